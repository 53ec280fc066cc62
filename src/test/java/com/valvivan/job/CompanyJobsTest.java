/*
 * Drives the company side of the app through its screens as a user would: log in as a company, tap
 * buttons, type into fields, wait for texts or fragments, then compare what is shown with the
 * seeded demo offers, candidates and workers. Every test begins with a login, either directly or
 * through an open… helper, and then moves only by taps, back presses and deep links. The private
 * helpers at the end build what the inherited ones lack: dropdown picks, finger-like swipes, raw
 * touches, chip lookup and reading the match rings. CompanyUi, declared after the test class,
 * holds the steps that CompanyRulesTest reuses.
 */
package com.valvivan.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.valvivan.job.ui.CandidatesFragment;
import com.valvivan.job.ui.CreateJobFragment;
import com.valvivan.job.ui.DashboardFragment;
import com.valvivan.job.ui.EditProfileFragment;
import com.valvivan.job.ui.JobDetailFragment;
import com.valvivan.job.ui.MyJobsFragment;
import com.valvivan.job.ui.NotificationsFragment;
import com.valvivan.job.ui.ProfileFragment;
import com.valvivan.job.ui.SavedJobsFragment;
import com.valvivan.job.ui.WorkerSearchFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Company jobs and the company Dashboard, each run from MainActivity as a user. */
public class CompanyJobsTest extends CompanyUi {

    /**
     * Used as the description wherever a test fills the form, and asserted back verbatim by the
     * preview test, so any change here reaches both.
     */
    private static final String DESCRIPTION = "Buscamos panadero/a con experiencia en pan cubano y dulces "
            + "para turno de madrugada en Miramar.";

    // ---- Dashboard, company side ----

    @Test
    public void dashboardIsTheStartTabWithItsFigures() {
        // A company login lands on the Dashboard. It is checked twice: by the fragment type and by
        // the checked bottom-navigation item.
        loginAs("company");
        assertTrue(current() instanceof DashboardFragment);
        assertTrue(activity.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(
                R.id.bottom_nav).getMenu().findItem(R.id.nav_dashboard).isChecked());
        // The local draft counter is expected to read 0 right after login, before this test saves
        // anything.
        waitForText("Borradores guardados en este teléfono: 0");
        // Demo metrics are {}: the panel says there are no figures yet.
        waitForText("Aún no hay estadísticas.");
    }

    @Test
    public void dashboardBellOpensNotifications() {
        loginAs("company");
        // The bell opens the notifications screen, whose welcome entry is part of the demo feed.
        click(R.id.btn_notifications);
        waitForScreen(NotificationsFragment.class);
        waitForText("Bienvenido a ValviVan");
    }

    @Test
    public void dashboardPublishOpensTheOfferFormAndBackReturns() {
        loginAs("company");
        // The Dashboard's publish button opens the empty form, titled "Nueva oferta". Back must
        // return to the Dashboard.
        click(R.id.btn_publish_job);
        waitForScreen(CreateJobFragment.class);
        assertTrue(shows("Nueva oferta"));
        click(R.id.btn_back);
        waitForScreen(DashboardFragment.class);
    }

    // ---- the offer form ----

    @Test
    public void publishOfferShowsInMyOffersAndNotifications() {
        loginAs("company");
        click(R.id.btn_publish_job);
        waitForScreen(CreateJobFragment.class);
        // Fills every required and location field but no salary, so the first publish attempt can
        // fail only on the phone check.
        fillOffer("Panadero/a");
        click(R.id.btn_publish_bottom);
        // The demo company has no phone yet: the snackbar leads to the profile editor.
        waitForText("Agrega tu número de teléfono para publicar");
        // The action is looked up by the Material library's own snackbar id, not an app id,
        // because the snackbar layout belongs to the library.
        click(find(com.google.android.material.R.id.snackbar_action));
        waitForScreen(EditProfileFragment.class);
        // Save is disabled until the profile has loaded. Typing only after that keeps the phone
        // from being entered into a form that is still filling in.
        waitUntil("the profile loaded", () -> find(R.id.btn_save).isEnabled());
        type(R.id.input_phone, "55551234");
        click(R.id.btn_save);
        // Saving the profile returns to the offer form with the typed title kept. The next
        // assertion depends on that.
        waitForScreen(CreateJobFragment.class);
        assertEquals("Panadero/a", this.<TextView>find(R.id.input_title).getText().toString());
        // The second attempt passes the phone check. It lands on My offers, with the new offer
        // marked "Activa".
        click(R.id.btn_publish_bottom);
        waitForScreen(MyJobsFragment.class);
        waitForText("Panadero/a");
        assertTrue(shows("Activa"));
        click(R.id.nav_dashboard);
        waitForScreen(DashboardFragment.class);
        click(R.id.btn_notifications);
        // The notification quotes the offer title. Tapping its entry opens that offer's detail
        // screen.
        waitForText("«Panadero/a» ya está visible para los trabajadores.");
        clickText("Oferta publicada");
        waitForScreen(JobDetailFragment.class);
        waitForText("Panadero/a");
    }

    @Test
    public void saveDraftShowsInMyOffersDrafts() {
        openNewOffer();
        type(R.id.input_title, "Repostero/a");
        type(R.id.input_description, DESCRIPTION);
        // Only the title and description are filled: enough for a draft, although publishing needs
        // more.
        click(R.id.btn_draft);
        waitForText("Borrador guardado.");
        // Opened from the Dashboard as a tab, the form returns there.
        waitForScreen(DashboardFragment.class);
        // Under the drafts chip, the new draft sits beside the seeded draft, and the published
        // seed offer is filtered out.
        click(R.id.nav_jobs);
        waitForScreen(MyJobsFragment.class);
        click(R.id.chip_drafts);
        waitForText("Repostero/a");
        assertTrue(shows("Mesero/a turno mañana"));
        assertFalse(shows("Cocinero/a de línea"));
    }

    @Test
    public void previewShowsTheOfferAsWorkersWillSeeIt() {
        openNewOffer();
        fillOffer("Panadero/a");
        // The amounts 9000 and 12000 come back formatted with a space as thousands separator: "9
        // 000 – 12 000 CUP/mes".
        type(R.id.input_salary_min, "9000");
        type(R.id.input_salary_max, "12000");
        type(R.id.input_contact_hours, "8:00–12:00");
        click(R.id.btn_preview);
        // The location line is municipality, province and locality in brackets, then mode and
        // contract, joined by middle dots.
        waitForText("Playa, La Habana (Miramar) · Presencial · Tiempo completo");
        assertTrue(shows("9 000 – 12 000 CUP/mes"));
        assertTrue(shows("Contacto: 8:00–12:00"));
        assertTrue(shows(DESCRIPTION));
    }

    @Test
    public void qualityBarDatePickerAndPhoto() throws Exception {
        openNewOffer();
        type(R.id.input_title, "Panadero/a");
        // A title alone scores 0/7. Description plus category give 2/7 and the food check gives
        // 3/7, so each of those three adds one point.
        assertTrue(shows("Calidad: 0/7"));
        type(R.id.input_description, DESCRIPTION);
        pick(R.id.input_category, "Gastronomía");
        assertTrue(shows("Calidad: 2/7"));
        click(R.id.check_food);
        assertTrue(shows("Calidad: 3/7"));

        click(R.id.input_start_date);
        // The newest dialog is the date picker. updateDate takes zero-based months, so (2026, 2,
        // 9) is 9 March and the field reads 09/03/2026.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, 2, 9);
        click(picker.getButton(DatePickerDialog.BUTTON_POSITIVE));
        assertEquals("09/03/2026", this.<TextView>find(R.id.input_start_date).getText().toString());

        // Choosing the gallery starts ACTION_OPEN_DOCUMENT for a result. The test answers it with
        // a real 64×48 PNG from photoFile, so the app receives a file it can read.
        click(R.id.btn_offer_photo);
        clickText("Elegir de la galería");
        ShadowActivity shadow = Shadows.shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(photoFile()));
        waitForText("Foto preparada para la oferta.");
    }

    @Test
    public void extractionPanelAnswersThatItNeedsAConnectedSession() {
        openNewOffer();
        // The extraction panel starts hidden, and the toggle reveals it.
        assertEquals(View.GONE, activity.findViewById(R.id.extract_panel).getVisibility());
        click(R.id.btn_extract_toggle);
        type(R.id.input_extract_text, "Se busca panadero en Miramar, 9000 CUP al mes.");
        click(R.id.btn_extract_job);
        // The demo answers extraction with this message. The title field must stay empty, showing
        // that nothing was filled in.
        waitForText("La extracción inteligente requiere una sesión conectada.");
        assertEquals("", this.<TextView>find(R.id.input_title).getText().toString());
    }

    // ---- My offers ----

    @Test
    public void myOffersByStatus() {
        // The draft shows on the first screenful. The paused offer sits lower and appears only
        // after scrollDown.
        openMyOffers();
        assertTrue(shows("Mesero/a turno mañana"));
        scrollDown(R.id.list_jobs);
        waitForText("Ayudante de cocina");
        // Each filter is checked with one title that must show and one that must not. waitUntil
        // covers the list reloading after the chip tap.
        click(R.id.chip_active);
        waitUntil("only the published offer", () -> shows("Cocinero/a de línea") && !shows("Mesero/a turno mañana"));
        click(R.id.chip_paused);
        waitUntil("only the paused offer", () -> shows("Ayudante de cocina") && !shows("Cocinero/a de línea"));
        click(R.id.chip_drafts);
        waitUntil("only the draft", () -> shows("Mesero/a turno mañana") && !shows("Ayudante de cocina"));
        click(R.id.chip_archived);
        // No seeded offer is archived, so this chip shows the empty state.
        waitForText("Todavía no tienes ofertas aquí");
    }

    @Test
    public void editAnOffer() {
        openMyOffers();
        // inRow finds the edit button inside the row that carries this title.
        click(inRow("Mesero/a turno mañana", R.id.btn_edit));
        waitForScreen(CreateJobFragment.class);
        waitForText("Editar");
        // The draft button is enabled once the offer has loaded into the form, so the title is
        // read only after that.
        waitUntil("the offer loaded", () -> find(R.id.btn_draft).isEnabled());
        assertEquals("Mesero/a turno mañana", this.<TextView>find(R.id.input_title).getText().toString());
        type(R.id.input_title, "Mesero/a turno tarde");
        click(R.id.btn_draft);
        // Opened from My offers, the form returns there, unlike the Dashboard case above. The old
        // title must disappear: the edit replaces the offer instead of adding one.
        waitForScreen(MyJobsFragment.class);
        waitForText("Mesero/a turno tarde");
        assertFalse(shows("Mesero/a turno mañana"));
    }

    @Test
    public void pauseAndReactivate() {
        openMyOffers();
        // The same button toggles the offer. On a published offer it pauses; tapped again on the
        // paused one it reactivates. The row's status label follows each time.
        click(inRow("Cocinero/a de línea", R.id.btn_pause));
        waitForText("Oferta pausada.");
        waitUntil("paused label", () -> rowShows("Cocinero/a de línea", "Pausada"));
        click(inRow("Cocinero/a de línea", R.id.btn_pause));
        waitForText("Oferta reactivada.");
        waitUntil("active label", () -> rowShows("Cocinero/a de línea", "Activa"));
    }

    @Test
    public void duplicate() {
        openMyOffers();
        // The copy keeps the title with " (copia)" appended and starts as a draft.
        click(inRow("Cocinero/a de línea", R.id.btn_duplicate));
        waitForText("Oferta duplicada.");
        waitUntil("the copy as a draft", () -> rowShows("Cocinero/a de línea (copia)", "Borrador"));
    }

    @Test
    public void publishADraftFromTheMenu() {
        openMyOffers();
        // For a draft, the overflow menu offers "Publicar oferta". Publishing from there also
        // posts the same notification as the form does.
        click(inRow("Mesero/a turno mañana", R.id.btn_more));
        clickText("Publicar oferta");
        waitForText("Oferta publicada.");
        waitUntil("active label", () -> rowShows("Mesero/a turno mañana", "Activa"));
        click(R.id.nav_dashboard);
        click(R.id.btn_notifications);
        waitForText("«Mesero/a turno mañana» ya está visible para los trabajadores.");
    }

    @Test
    public void shareAndCopyTheLink() {
        openMyOffers();
        click(inRow("Cocinero/a de línea", R.id.btn_more));
        clickText("Copiar enlace");
        waitForText("Enlace copiado.");
        // Copy link puts the offer address, built from the offer id demo-my1, on the clipboard as
        // the first item of the primary clip.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://jobsite.example/oferta.html?id=demo-my1",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(inRow("Cocinero/a de línea", R.id.btn_more));
        clickText("Compartir");
        // Share starts a chooser that wraps a send intent. The shared text starts with the offer
        // title.
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Cocinero/a de línea en "));
    }

    @Test
    public void closeAnOffer() {
        openMyOffers();
        click(inRow("Cocinero/a de línea", R.id.btn_more));
        clickText("Cerrar oferta");
        // The confirm button carries the same label as the menu item. The first clickText picks
        // the menu entry and the second confirms in the dialog.
        waitForText("¿Cerrar esta oferta?");
        clickText("Cerrar oferta");
        waitForText("Oferta cerrada.");
        waitUntil("closed label", () -> rowShows("Cocinero/a de línea", "Cerrada"));
    }

    @Test
    public void archiveThenReactivate() {
        openMyOffers();
        // The archive flow starts from the paused filter, because the paused offer only lists
        // there or after scrolling.
        click(R.id.chip_paused);
        waitUntil("the paused offer", () -> row("Ayudante de cocina") != null);
        click(inRow("Ayudante de cocina", R.id.btn_more));
        clickText("Archivar");
        waitForText("¿Archivar esta oferta?");
        clickText("Archivar");
        waitForText("Oferta archivada.");
        click(R.id.chip_archived);
        waitUntil("archived offer", () -> rowShows("Ayudante de cocina", "Archivada"));
        click(inRow("Ayudante de cocina", R.id.btn_more));
        // Reactivating an archived offer brings it back under the active chip as "Activa".
        clickText("Reactivar");
        waitForText("Oferta reactivada.");
        click(R.id.chip_active);
        waitUntil("reactivated offer", () -> rowShows("Ayudante de cocina", "Activa"));
    }

    @Test
    public void swipeDeletesADraft() {
        openMyOffers();
        // Direction 1 swipes right. Cancelling the delete dialog must bring the row back to
        // translation 0 instead of leaving it slid out.
        swipe(row("Mesero/a turno mañana"), 1);
        waitForText("¿Eliminar esta oferta?");
        // Cancel puts the swiped row back.
        clickText("Cancelar");
        waitUntil("row back", () -> row("Mesero/a turno mañana") != null
                && row("Mesero/a turno mañana").getTranslationX() == 0);
        swipe(row("Mesero/a turno mañana"), 1);
        waitForText("¿Eliminar esta oferta?");
        // Confirming the second swipe deletes the draft, and its row goes.
        clickText("Eliminar");
        waitForText("Oferta eliminada.");
        waitUntil("row gone", () -> !shows("Mesero/a turno mañana"));
    }

    // ---- candidates ----

    @Test
    public void allCandidatesNewestFirstAndPerOffer() {
        openCandidates();
        // screenTexts gives the whole screen as one string. The newer candidate must come earlier
        // in it.
        String all = screenTexts();
        assertTrue(all.indexOf("Carlos Pérez") < all.indexOf("María González"));
        // The status line joins the pipeline stage and whether a CV is attached.
        assertTrue(all.contains("Estado: En revisión · Tiene CV"));
        click(R.id.nav_jobs);
        waitForScreen(MyJobsFragment.class);
        click(R.id.chip_paused);
        waitUntil("the paused offer", () -> row("Ayudante de cocina") != null);
        // Opening candidates from one offer limits the list to that offer's applicants, so the
        // other offer's candidate is absent.
        click(inRow("Ayudante de cocina", R.id.btn_candidates));
        waitForScreen(CandidatesFragment.class);
        waitForText("Candidatos de: Ayudante de cocina");
        waitForText("Luis Martínez");
        assertFalse(shows("Carlos Pérez"));
    }

    @Test
    public void moveCandidatesThroughThePipeline() {
        openCandidates();
        // Moving to interview changes which buttons the row shows. Hire appears and interview
        // disappears.
        click(inRow("Carlos Pérez", R.id.btn_interview));
        waitForText("Carlos Pérez · Entrevista");
        waitUntil("Carlos in interview", () -> rowShows("Carlos Pérez", "Estado: Entrevista"));
        assertEquals(View.VISIBLE, row("Carlos Pérez").findViewById(R.id.btn_hire).getVisibility());
        assertEquals(View.GONE, row("Carlos Pérez").findViewById(R.id.btn_interview).getVisibility());
        click(inRow("María González", R.id.btn_hire));
        waitForText("María González · Contratado");
        waitUntil("María hired", () -> rowShows("María González", "Estado: Contratado · Tiene CV"));
        inRow("María González", R.id.btn_rate_work);
    }

    @Test
    public void internalNote() {
        openCandidates();
        // The note dialog holds a single text field. dialogField reads it from the topmost window.
        click(inRow("María González", R.id.btn_note));
        waitForText("Nota interna");
        dialogField().setText("Llamar el lunes");
        clickText("Guardar");
        waitForText("Nota guardada. Solo tu equipo la verá.");
        waitUntil("list reloaded", () -> row("María González") != null);
        // Reopening the note must show the saved text, proving the note was stored and not just
        // closed.
        click(inRow("María González", R.id.btn_note));
        assertEquals("Llamar el lunes", dialogField().getText().toString());
    }

    @Test
    public void saveACandidateShowsInSaved() {
        openCandidates();
        // A saved candidate is listed under the saved items reached from the Profile tab.
        click(inRow("Carlos Pérez", R.id.btn_save));
        waitForText("Candidato guardado.");
        openSaved();
        waitForText("Carlos Pérez");
    }

    @Test
    public void swipeDeletesAReceivedApplication() {
        openCandidates();
        // Direction -1 swipes left. A received application asks for a delete confirmation that
        // warns it cannot be undone.
        swipe(row("Carlos Pérez"), -1);
        waitForText("¿Quieres eliminar esta candidatura recibida? Esta acción no se puede deshacer.");
        clickText("Eliminar");
        waitForText("Candidatura eliminada.");
        waitUntil("Carlos gone", () -> !shows("Carlos Pérez") && shows("María González"));
    }

    @Test
    public void ratingAHiredWorkerNeedsAConnectedSession() {
        openCandidates();
        click(inRow("María González", R.id.btn_hire));
        waitUntil("María hired", () -> rowShows("María González", "Estado: Contratado · Tiene CV"));
        click(inRow("María González", R.id.btn_rate_work));
        waitForText("Valora este trabajo");
        // The stars view is taken from the rating dialog, the topmost window. A touch 2 px inside
        // its right edge selects 5 of 5.
        View stars = findByClass(roots().get(roots().size() - 1), com.valvivan.job.ui.RatingStarsView.class);
        touch(stars, stars.getWidth() - 2, stars.getHeight() / 2f);
        waitForText("5 de 5 estrellas");
        clickText("Enviar valoración");
        // The demo answer arrives only as a toast, so the wait polls the latest toast text.
        waitUntil("the demo answer", () -> "Las valoraciones requieren una sesión conectada."
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void candidateOpensTheWorkerProfile() {
        openCandidates();
        // Tapping a candidate row opens that worker's profile on the detail screen, with the
        // invite action.
        click(row("Carlos Pérez"));
        waitForScreen(JobDetailFragment.class);
        waitForText("Cocinero de línea");
        assertTrue(shows("Carlos Pérez"));
        assertTrue(shows("Invitar a trabajar"));
    }

    // ---- workers ----

    @Test
    public void searchWorkersSortFilterAndGrid() {
        openWorkerSearch();
        type(R.id.worker_query, "cocina");
        // Gives the typed query time to take effect before the result count is awaited.
        idle(800);
        waitForText("4 trabajadores");
        // The default order is not by match: 64 comes before 72. The sort control reorders the
        // list to descending match.
        assertEquals("[91, 78, 64, 72]", matchesInList().toString());
        click(R.id.worker_sort);
        waitForText("Mayor coincidencia");
        waitUntil("sorted by match", () -> "[91, 78, 72, 64]".equals(matchesInList().toString()));

        click(R.id.worker_filters);
        // A minimum match of 80 keeps only the 91 worker, so the count reads "1 trabajadores".
        type(R.id.input_min_match, "80");
        click(R.id.btn_apply);
        waitForText("1 trabajadores");
        assertTrue(shows("María González") && !shows("Carlos Pérez"));

        // The toggle switches to a two-column staggered grid. Its compact cells hide the bookmark
        // and must show the name with no ellipsis on its first line.
        click(R.id.worker_view_toggle);
        RecyclerView list = find(R.id.worker_list);
        assertTrue(list.getLayoutManager() instanceof StaggeredGridLayoutManager);
        assertEquals(2, ((StaggeredGridLayoutManager) list.getLayoutManager()).getSpanCount());
        // A compact cell: no bookmark, and the whole name fits.
        waitUntil("compact cell", () -> row("María González") != null
                && row("María González").findViewById(R.id.btn_recommended_save).getVisibility() == View.GONE);
        TextView name = row("María González").findViewById(R.id.recommended_name);
        assertEquals(0, name.getLayout().getEllipsisCount(0));
        // Toggling again restores a layout manager that is not the grid.
        click(R.id.worker_view_toggle);
        assertFalse(list.getLayoutManager() instanceof StaggeredGridLayoutManager);
    }

    @Test
    public void saveRunAndDeleteAWorkerSearch() {
        openWorkerSearch();
        type(R.id.worker_query, "cocina");
        // Leaving and returning to the tab shows the saved search as a chip. row("cocina") == null
        // makes sure the text found is a chip, not a list row.
        click(R.id.worker_save_search);
        waitForText("Búsqueda guardada.");
        click(R.id.nav_jobs);
        click(R.id.nav_search_workers);
        waitForScreen(WorkerSearchFragment.class);
        waitUntil("the saved search chip", () -> row("cocina") == null && chip("cocina") != null);
        // Tapping the chip loads its query back into the search field.
        click(chip("cocina"));
        assertEquals("cocina", this.<TextView>find(R.id.worker_query).getText().toString());
        // A long press on the chip asks to delete the saved search. Confirming removes the chip.
        chip("cocina").performLongClick();
        idle(500);
        waitForText("¿Eliminar esta búsqueda guardada?");
        clickText("Eliminar");
        waitUntil("chip gone", () -> chip("cocina") == null);
    }

    @Test
    public void saveAWorkerFromSearchAndDetail() {
        openWorkerSearch();
        // The bookmark is checked by the resource its drawable was created from, which must switch
        // to the filled icon.
        click(inRow("María González", R.id.btn_recommended_save));
        android.widget.ImageView bookmark = (android.widget.ImageView) inRow("María González", R.id.btn_recommended_save);
        assertEquals(R.drawable.ic_bookmark_filled, Shadows.shadowOf(bookmark.getDrawable()).getCreatedFromResId());
        // The profile area of a result opens the worker detail, where the bottom button saves a
        // second worker.
        click(inRow("Carlos Pérez", R.id.recommended_profile));
        waitForScreen(JobDetailFragment.class);
        waitForText("Guardar trabajador");
        click(R.id.btn_save_bottom);
        waitForText("Trabajador guardado");
        // Both workers, one saved from the list and one from the detail, must appear on the saved
        // screen.
        back();
        openSaved();
        waitForText("María González");
        assertTrue(shows("Carlos Pérez"));
    }

    @Test
    public void workerProfileInviteAndWithdraw() {
        // A deep link to worker demo-w1 first asks for a login. After it, the app lands on that
        // worker's detail.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("valvivan://trabajador/demo-w1")));
        submitLogin("company");
        waitForScreen(JobDetailFragment.class);
        waitForText("Cocinera con 5 años de experiencia");
        assertTrue(shows("Repostería"));
        // Demo workers carry no phone, so there is no way to contact them.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_whatsapp).getVisibility());
        // Inviting changes the button to "Invitación enviada · Retirar". Tapping it withdraws and
        // restores "Invitar a trabajar".
        clickText("Invitar a trabajar");
        waitForText("Invitación enviada al trabajador.");
        waitForText("Invitación enviada · Retirar");
        clickText("Invitación enviada · Retirar");
        waitForText("Invitar a trabajar");
        back();
        click(R.id.nav_dashboard);
        click(R.id.btn_notifications);
        // A notification confirming the invite is expected after the withdrawal.
        waitForText("Se avisó al trabajador.");
    }

    // ---- helpers ----

    private void openCandidates() {
        // Waits for a seeded candidate name, so the list has loaded before the test acts on it.
        loginAs("company");
        click(R.id.nav_candidates);
        waitForScreen(CandidatesFragment.class);
        waitForText("María González");
    }

    private void openWorkerSearch() {
        loginAs("company");
        click(R.id.nav_search_workers);
        waitForScreen(WorkerSearchFragment.class);
        // Waits for the result count, so the worker list is filled before the test acts on it.
        waitForText("4 trabajadores");
    }

    private void openSaved() {
        // The saved items are reached through the Profile tab's saved card.
        click(R.id.nav_profile);
        waitForScreen(ProfileFragment.class);
        click(R.id.card_saved_jobs);
        waitForScreen(SavedJobsFragment.class);
    }

    /** The match figures of the worker list, top to bottom, as the rings show them. */
    private List<Integer> matchesInList() {
        RecyclerView list = find(R.id.worker_list);
        List<Integer> out = new ArrayList<>();
        // Each position is scrolled into view and given time to bind. Without that,
        // findViewHolderForAdapterPosition can return null for a row that is off screen.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle(200);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            CharSequence ring = holder.itemView.findViewById(R.id.recommended_match_ring).getContentDescription();
            // Every non-digit is stripped, so a description whose only number is 91 yields 91. Two
            // numbers in it would be run together.
            out.add(Integer.parseInt(ring.toString().replaceAll("\\D", "")));
        }
        // Returning to the top lets later row lookups find the first rows on screen.
        list.scrollToPosition(0);
        idle(200);
        return out;
    }

    private View chip(String text) {
        // Chips are searched only inside the saved-searches row. A missing or hidden row counts as
        // no chip.
        View group = activity.findViewById(R.id.worker_saved_searches_row);
        if (group == null || !group.isShown()) return null;
        ArrayList<View> out = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring case.
        // The first match is taken.
        group.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        return out.isEmpty() ? null : out.get(0);
    }

    private android.widget.EditText dialogField() {
        // roots() lists windows bottom to top, so the last one is the open dialog.
        View field = findByClass(roots().get(roots().size() - 1), android.widget.EditText.class);
        assertNotNull("no field in the dialog", field);
        return (android.widget.EditText) field;
    }

    /**
     * Depth-first, in child order. Returns the first view of the type, or null if none is found.
     */
    private static View findByClass(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByClass(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart. Both are dispatched straight to the view,
        // which a tap handler reads as a tap at (x, y).
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        idle(300);
    }

    /** Drags a list row across most of the list's width as a finger does: -1 left, 1 right. */
    private void swipe(View rowView, int direction) {
        assertNotNull(rowView);
        // The row's parent must be the RecyclerView, because the touch stream goes to the list,
        // not the row.
        RecyclerView list = (RecyclerView) rowView.getParent();
        float y = rowView.getTop() + rowView.getHeight() / 2f;
        // Starts at 90% of the width for a left swipe or 10% for a right one, then makes ten moves
        // of 8% each. For a 360 px list swiping right: 36, then steps of 28.8, ending at 324.
        float startX = list.getWidth() * (direction < 0 ? 0.9f : 0.1f);
        float step = direction * list.getWidth() * 0.08f;
        long down = SystemClock.uptimeMillis();
        long t = down;
        list.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, startX, y, 0));
        for (int i = 1; i <= 10; i++) {
            t += 30;
            list.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, startX + step * i, y, 0));
            // Idling after each move lets the list's touch handling see every step, as it would
            // from a finger.
            idle(30);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, t + 30, MotionEvent.ACTION_UP, startX + step * 10, y, 0));
        // Time for the swipe animation to settle and any confirm dialog to appear.
        idle(1500);
    }

    /** Scrolls a list down by a screenful, as a user's swipe up does. */
    private void scrollDown(int listId) {
        RecyclerView list = find(listId);
        // Scrolls by one list height, bringing the next screenful of rows into view.
        list.scrollBy(0, list.getHeight());
        idle(500);
    }

    private void fillOffer(String title) {
        type(R.id.input_title, title);
        type(R.id.input_description, DESCRIPTION);
        pick(R.id.input_category, "Gastronomía");
        pick(R.id.input_mode, "Presencial");
        pick(R.id.input_contract, "Tiempo completo");
        pick(R.id.input_province, "La Habana");
        pick(R.id.input_municipality, "Playa");
        type(R.id.input_locality, "Miramar");
    }

    /** Opens a dropdown as a user taps it and chooses the entry with this text. */
    private void pick(int id, String value) {
        // The click opens the popup. Entries are matched by String.valueOf of each adapter item,
        // and the test fails if none matches.
        AutoCompleteTextView field = find(id);
        click(field);
        ListAdapter adapter = field.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (value.equals(String.valueOf(adapter.getItem(i)))) {
                // The popup must be showing, or selecting an entry would not come from what a user
                // sees.
                assertTrue("dropdown not open", field.isPopupShowing());
                field.setListSelection(i);
                // performCompletion applies the selected entry to the field. The text is then
                // checked against the wanted value.
                field.performCompletion();
                idle(300);
                assertEquals(value, field.getText().toString());
                return;
            }
        }
        fail("No \"" + value + "\" in the dropdown");
    }

    private static Uri photoFile() throws Exception {
        // Writes a real PNG into the cache folder, so the returned uri points at a file that can
        // be decoded.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "oferta.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}

/** Steps shared by the company job and rule tests. */
abstract class CompanyUi extends UiTestBase {

    /**
     * Waits for the published seed offer's title as the sign that the list has loaded.
     */
    protected void openMyOffers() {
        loginAs("company");
        click(R.id.nav_jobs);
        waitForScreen(MyJobsFragment.class);
        waitForText("Cocinero/a de línea");
    }

    /**
     * Finds the text only within one row, by substring, then keeps only a shown view whose whole
     * text equals it. So "Estado: Contratado" does not match "Estado: Contratado · Tiene CV".
     * Every match is assumed to be a TextView.
     */
    protected boolean rowShows(String rowText, String text) {
        View row = row(rowText);
        if (row == null) return false;
        ArrayList<View> out = new ArrayList<>();
        row.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : out) if (v.isShown() && text.contentEquals(((TextView) v).getText())) return true;
        return false;
    }

    /**
     * Opens the offer form from the Dashboard, so saving a draft returns there.
     */
    protected void openNewOffer() {
        loginAs("company");
        click(R.id.btn_publish_job);
        waitForScreen(CreateJobFragment.class);
    }
}
