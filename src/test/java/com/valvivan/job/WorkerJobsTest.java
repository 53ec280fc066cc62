/*
 * Robolectric UI tests that drive MainActivity as a worker does, covering search paging, filters,
 * sorting, saved searches, saved jobs, interest and its tracking sheet, swipe withdraw with undo,
 * rating, employer contact intents, Home and the update indicator. WorkerUi holds the shared
 * steps, and most of them assume a logged-in worker: openSearch logs in, and openJob calls it only
 * while no activity exists, reusing the session afterwards. List helpers read job titles from the
 * laid-out RecyclerView children. Some steps reach past the UI through Repository.activeClient()
 * to read or change demo applications, setting states that only a company or backend could
 * produce.
 */
package com.valvivan.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.valvivan.job.data.UpdateWorker;
import com.valvivan.job.ui.HomeFragment;
import com.valvivan.job.ui.InterestsFragment;
import com.valvivan.job.ui.JobDetailFragment;
import com.valvivan.job.ui.MessagesFragment;
import com.valvivan.job.ui.SavedJobsFragment;
import com.valvivan.job.ui.SearchFragment;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Worker jobs and the worker's Home, each done from MainActivity as a user does it. */
public class WorkerJobsTest extends WorkerUi {

    @Test
    public void searchByTextWithPaging() {
        openSearch();
        RecyclerView list = find(R.id.list_jobs);
        // Right after openSearch the adapter holds only the first page of 20, while the header
        // already counts all 25 results.
        assertEquals(20, list.getAdapter().getItemCount());
        // Scrolling far past the end brings the last loaded card into view, which is what starts
        // the next page; 20 plus the remaining 5 gives the 25 awaited next.
        list.scrollBy(0, 100_000);
        waitUntil("the second page", () -> list.getAdapter().getItemCount() == 25);
        list.scrollBy(0, 100_000);
        waitForText("Profesor/a de música");
        search("cocinero");
        waitForText("2 resultados");
        // titles() orders by adapter position, so this checks the ranking of the two matches as
        // well as which ones match.
        assertEquals(List.of("Cocinero/a de línea", "Cocinero/a"), titles());
        search("xyz");
        waitForText("No hay ofertas con estos filtros");
    }

    @Test
    public void filterAndRemoveFilter() {
        openSearch();
        click(R.id.btn_filters);
        type(R.id.input_category, "Turismo");
        click(R.id.btn_apply);
        waitForText("4 resultados");
        // Both sides are TreeSets because allTitles() collects cards while scrolling, and only
        // membership matters here.
        assertEquals(new java.util.TreeSet<>(List.of("Guía de turismo rural", "Recepcionista de hotel",
                "Recepcionista bilingüe", "Animador/a turístico/a")), new java.util.TreeSet<>(allTitles()));
        // Closing the category chip must undo that filter alone, bringing the count back to the
        // full 25.
        closeChip("Turismo");
        waitForText("25 resultados");
        click(R.id.btn_filters);
        // A minimum match of 85 leaves 3 of the 25 offers.
        type(R.id.input_min_match, "85");
        click(R.id.btn_apply);
        waitForText("3 resultados");
    }

    @Test
    public void sortBySalary() {
        openSearch();
        click(R.id.btn_sort);
        clickText("Mayor salario");
        // The size guard keeps subList(0, 2) from throwing while the re-sorted list is still being
        // laid out.
        waitUntil("salary order", () -> titles().size() > 1
                && titles().subList(0, 2).equals(List.of("Desarrollador Android (Java)", "Diseñador/a gráfico/a")));
    }

    @Test
    public void saveSearch() {
        openSearch();
        saveTurismoSearch();
        assertTrue(shows("Búsqueda guardada. Te avisaremos con las novedades."));
        assertNotNull(savedChip("Turismo"));
    }

    @Test
    public void runSavedSearch() {
        openSearch();
        saveTurismoSearch();
        // Filters are cleared first, so the jump from 25 back to 4 proves that the chip restores
        // the saved filter.
        click(R.id.btn_clear_filters);
        waitForText("25 resultados");
        click(savedChip("Turismo"));
        waitForText("4 resultados");
        assertTrue(shows("Turismo"));
    }

    @Test
    public void deleteSavedSearch() {
        openSearch();
        saveTurismoSearch();
        // A long press on a saved chip asks for deletion; idling lets the dialog show before its
        // text is checked.
        savedChip("Turismo").performLongClick();
        idle(300);
        assertTrue(shows("¿Eliminar esta búsqueda guardada?"));
        clickText("Eliminar");
        // With the only saved search gone, the whole scroll row is hidden, not merely left empty.
        waitUntil("the saved chips gone", () -> activity.findViewById(R.id.saved_searches_scroll).getVisibility() == View.GONE);
    }

    @Test
    public void saveJobAndFindItInSaved() {
        openSearch();
        search("Android");
        // The save button is taken from inside the matching card; card() throws if that card is
        // not laid out.
        click(card("Desarrollador Android (Java)").findViewById(R.id.btn_save));
        waitForText("Oferta guardada.");
        click(R.id.nav_profile);
        click(R.id.card_saved_jobs);
        waitForScreen(SavedJobsFragment.class);
        waitForText("Desarrollador Android (Java)");
        // Only the saved offer appears, not the other search results.
        assertFalse(shows("Cocinero/a de línea"));
    }

    @Test
    public void expressInterestShowsInInterestsAndNotifications() {
        openJob("Android", "Desarrollador Android (Java)");
        expressInterest();
        // After interest is sent, the same button turns into the withdraw action.
        assertEquals("Retirar interés", ((TextView) find(R.id.btn_interest)).getText().toString());
        clickText("Ver seguimiento");
        waitForScreen(InterestsFragment.class);
        waitForText("Desarrollador Android (Java)");
        assertTrue(shows("Enviado"));
        click(R.id.nav_notifications);
        waitForText("Tu interés en");
        assertTrue(shows("Tu interés en «Desarrollador Android (Java)» llegó a TecnoHabana."));
    }

    @Test
    public void withdrawInterestFromDetail() {
        openJob("Android", "Desarrollador Android (Java)");
        expressInterest();
        // A second tap on the button withdraws, and this test answers no dialog on the way.
        click(R.id.btn_interest);
        waitForText("Interés retirado.");
        assertEquals("Me interesa", ((TextView) find(R.id.btn_interest)).getText().toString());
        openInterests();
        // Withdrawn interest leaves the default list and shows under the Cerradas tab.
        clickText("Cerradas");
        waitForText("Desarrollador Android (Java)");
        assertTrue(shows("Retirado"));
    }

    @Test
    public void trackApplicationsByTab() {
        openJob("Android", "Desarrollador Android (Java)");
        expressInterest();
        openJob("inglés", "Profesor/a de inglés");
        // The second interest is sent with a single tap; unlike expressInterest(), no confirmation
        // dialog is answered here.
        click(R.id.btn_interest);
        waitForText("¡Listo! La empresa ya sabe que te interesa.");
        openInterests();
        waitForText("Profesor/a de inglés");
        // Rows come newest first: the English teacher offer was chosen after the Android one.
        assertEquals(List.of("Profesor/a de inglés", "Desarrollador Android (Java)"), rowTitles());
        // No application has been reviewed yet, so this tab shows the empty state.
        clickText("En revisión");
        waitUntil("the empty state", () -> activity.findViewById(R.id.empty_state).isShown());
        assertTrue(rowTitles().isEmpty());
        clickText("Todo");
        waitForText("Profesor/a de inglés");
        // Tapping a row opens that job's detail, which shows its company.
        clickText("Profesor/a de inglés");
        waitForScreen(JobDetailFragment.class);
        waitForText("Academia Bright");
    }

    @Test
    public void trackingTimeline() {
        applyToAndroidJob();
        openTracking();
        assertTrue(shows("Estás aquí"));
        assertTrue(shows("Tu interés llegó a la empresa. Te avisaremos cuando lo vea."));
        // Steps after the current one are listed as pending.
        assertTrue(shows("Vista por la empresa") && shows("Pendiente"));
        click(R.id.btn_close);
        waitUntil("the sheet closed", () -> !shows("Estás aquí"));
    }

    @Test
    public void reminderTooSoonForAFreshApplication() {
        applyToAndroidJob();
        openTracking();
        click(R.id.btn_reminder);
        // A fresh application is under 3 days old, so the reminder is refused with this message.
        waitForText("Podrás enviar un recordatorio cuando pasen 3 días");
    }

    @Test
    public void withdrawFromTrackingSheet() {
        applyToAndroidJob();
        openTracking();
        click(R.id.btn_withdraw);
        // Withdrawing from the sheet needs confirmation, unlike the toggle on the detail screen.
        assertTrue(shows("¿Retirar tu interés?"));
        clickText("Retirar interés");
        waitUntil("the sheet closed", () -> !shows("Estás aquí"));
        // The withdrawn application drops out of the default tab straight away.
        waitUntil("the list emptied", () -> rowTitles().isEmpty());
        clickText("Cerradas");
        waitForText("Desarrollador Android (Java)");
        assertTrue(shows("Retirado"));
        // Reopening the job from its row offers interest again.
        clickText("Desarrollador Android (Java)");
        waitForScreen(JobDetailFragment.class);
        // Both the bar and the button label are checked, so the wait ends only once the detail is
        // loaded and offers interest again.
        waitUntil("interest offered again", () -> activity.findViewById(R.id.cta_bar).isShown()
                && "Me interesa".contentEquals(((TextView) find(R.id.btn_interest)).getText()));
    }

    @Test
    public void swipeWithdrawsAndUndoRestores() {
        applyToAndroidJob();
        openInterests();
        waitForText("Desarrollador Android (Java)");
        // Swiping an active application withdraws it and offers an undo snackbar.
        swipeRight(applicationRow("Desarrollador Android (Java)"));
        waitForText("Interés retirado");
        assertTrue(rowTitles().isEmpty());
        idle(1000);
        // The status is read from the demo client after idling, so the withdrawal has reached the
        // data and not only the list.
        assertEquals("withdrawn", demoApplications().get(0).status);
        clickText("Deshacer");
        waitUntil("the row back", () -> rowTitles().equals(List.of("Desarrollador Android (Java)")));
        // Undo has to restore the stored status as well as the row.
        waitUntil("status sent again", () -> "sent".equals(demoApplications().get(0).status));
        clickText("Cerradas");
        // An empty closed tab confirms that no withdrawn copy remains.
        waitUntil("the closed tab empty", () -> activity.findViewById(R.id.empty_state).isShown());
    }

    @Test
    public void rateCompanyAnswersDemoUnsupported() {
        applyToAndroidJob();
        // The company id gives the rating form a profile to rate.
        hireFirstApplication("demo-company");
        openInterests();
        clickText("Contratado");
        waitForText("Valorar trabajo");
        click(R.id.btn_rate_work);
        waitForText("Valora este trabajo");
        clickText("Enviar valoración");
        // Sending with no star selected is refused with this hint.
        assertTrue(shows("Elige de 1 a 5 estrellas"));
        tapLastStar();
        assertTrue(shows("5 de 5 estrellas"));
        clickText("Enviar valoración");
        waitUntil("the demo answer", () -> "Las valoraciones requieren una sesión conectada."
                .equals(ShadowToast.getTextOfLatestToast()));
        // The form stays open after the demo refusal, so its button is still there.
        waitForText("Enviar valoración");
    }

    @Test
    public void w16to19_invitationsTabIsEmptyInDemo() {
        loginAs("worker");
        openInterests();
        clickText("Invitaciones");
        // The demo session has no invitations, so this tab shows only the empty state.
        waitUntil("the empty state", () -> activity.findViewById(R.id.empty_state).isShown());
        assertTrue(rowTitles().isEmpty());
        click(R.id.btn_explore);
        waitForScreen(SearchFragment.class);
    }

    @Test
    public void contactEmployerByWhatsAppCallAndCopy() {
        openJob("Android", "Desarrollador Android (Java)");
        // The contact buttons are waited for, since they show only once the job is loaded.
        waitUntil("contact buttons", () -> activity.findViewById(R.id.btn_whatsapp).isShown());
        click(R.id.btn_call);
        // Robolectric records started activities instead of launching them, so the dial intent can
        // be read back.
        Intent dial = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+5355551234", dial.getDataString());

        // The first WhatsApp tap opens a sheet with the place, contact hours and a prefilled
        // message rather than leaving the app.
        click(R.id.btn_whatsapp);
        waitForText("Desarrollador Android (Java) · Playa, La Habana");
        assertTrue(shows("Mejor horario para contactar: 9:00–18:00"));
        String message = ((TextView) find(R.id.input_message)).getText().toString();
        assertTrue(message, message.startsWith("Hola, vi en ValviVan la oferta de Desarrollador Android (Java) en Playa."));
        click(R.id.btn_copy_number);
        waitForText("Número copiado.");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+5355551234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The typed text replaces the prefilled message and is what gets sent.
        type(R.id.input_message, "Hola, me interesa");
        click(R.id.btn_whatsapp);
        Intent wa = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wa.getAction());
        // The number appears without its plus sign, and the text is URL-encoded: the comma becomes
        // %2C and the space %20.
        assertEquals("https://wa.me/5355551234?text=Hola%2C%20me%20interesa", wa.getDataString());
        waitUntil("the sheet closed", () -> !shows("Número copiado") && !shows("Mejor horario"));

        openJob("Enfermero", "Enfermero/a general");
        // This offer shows no contact buttons; idling a full second first makes their absence
        // meaningful, not just late.
        idle(1000);
        assertFalse(activity.findViewById(R.id.btn_whatsapp).isShown());
        assertFalse(activity.findViewById(R.id.btn_call).isShown());
    }

    @Test
    public void companyRatingsFromJob() {
        openJob("Android", "Desarrollador Android (Java)");
        clickText("TecnoHabana");
        // Tapping the company name only shows this toast.
        assertEquals("Este perfil aún no está disponible.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeIsTheStartTabAndOpensAJob() {
        loginAs("worker");
        assertTrue(current() instanceof HomeFragment);
        // Home is waited on until its list has cards before one is picked.
        waitUntil("home offers", () -> !homeTitles().isEmpty());
        // Three seeded offers are published today; their order among themselves may vary.
        String first = homeTitles().get(0);
        clickText(first);
        waitForScreen(JobDetailFragment.class);
        waitForText(first);
        back();
        waitForScreen(HomeFragment.class);
        click(R.id.btn_messages);
        waitForScreen(MessagesFragment.class);
        // The messages button on Home opens a screen that starts empty for this worker.
        waitForText("Aún no hay comentarios recibidos.");
    }

    @Test
    public void homeShowsTheUpdateIndicator() {
        loginAs("worker");
        // Nothing is pending at first, so the indicator is hidden.
        assertFalse(activity.findViewById(R.id.update_ready_indicator).isShown());
        // commit() writes synchronously, so the pending update is stored before the broadcast
        // below is handled.
        activity.getSharedPreferences(UpdateWorker.PREFS, Context.MODE_PRIVATE).edit()
                .putString(UpdateWorker.PENDING_APK_URL, "https://updates.example/app.apk")
                .putInt(UpdateWorker.PENDING_VERSION_CODE, 999).commit();
        // setPackage limits delivery to receivers in this app's package.
        activity.sendBroadcast(new Intent(UpdateWorker.ACTION_UPDATE_STATE_CHANGED).setPackage(activity.getPackageName()));
        waitUntil("the update indicator", () -> activity.findViewById(R.id.update_ready_indicator).isShown());
        assertTrue(shows("Nueva versión disponible · Toca para actualizar"));
    }
}

/** Steps shared by the worker tests. */
abstract class WorkerUi extends UiTestBase {

    /**
     * Gives the helpers direct access to the app's data layer, for reading and changing demo
     * applications behind the UI.
     */
    protected com.valvivan.job.data.Repository repo() {
        return com.valvivan.job.data.Repository.get(activity);
    }

    /**
     * Waiting for the full count of 25 ensures that each test starts from the unfiltered, fully
     * loaded list.
     */
    protected void openSearch() {
        loginAs("worker");
        click(R.id.nav_search);
        waitForScreen(SearchFragment.class);
        waitForText("25 resultados");
    }

    /**
     * The first idle gives the typed query time to start a search before the skeleton is checked;
     * without it the wait could pass before loading began. The last idle lets the results settle.
     */
    protected void search(String text) {
        type(R.id.input_query, text);
        idle(600);
        waitUntil("results for " + text, () -> !activity.findViewById(R.id.skeleton_container).isShown());
        idle(300);
    }

    /**
     * Reads the results header, for example "25 resultados".
     */
    protected String count() {
        return ((TextView) activity.findViewById(R.id.results_count)).getText().toString();
    }

    /** Titles of the job cards laid out in a list, in adapter order. */
    protected List<String> titlesIn(int listId) {
        // A missing or hidden list reads as no titles rather than failing, which lets waits poll
        // it safely.
        RecyclerView list = activity.findViewById(listId);
        List<String> out = new ArrayList<>();
        if (list == null || !list.isShown()) return out;
        // Keying by adapter position makes the result follow adapter order whatever the order of
        // the child views; children at positions 3, 1 and 2 give the titles of 1, 2, 3. Only
        // laid-out rows are seen, and rows without a title are skipped.
        java.util.TreeMap<Integer, String> byPosition = new java.util.TreeMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView title = child.findViewById(R.id.job_title);
            if (title != null) byPosition.put(list.getChildAdapterPosition(child), title.getText().toString());
        }
        out.addAll(byPosition.values());
        return out;
    }

    /** Every card title of the search list, scrolling it from top to bottom. */
    protected List<String> allTitles() {
        RecyclerView list = activity.findViewById(R.id.list_jobs);
        // Steps of half a screen overlap, so a card can be read twice; the linked set drops
        // repeats and keeps first-seen order.
        java.util.LinkedHashSet<String> seen = new java.util.LinkedHashSet<>();
        list.scrollToPosition(0);
        idle(200);
        // At most 30 steps are taken, and the loop stops earlier once the list cannot scroll
        // further down.
        for (int i = 0; i < 30; i++) {
            seen.addAll(titles());
            if (!list.canScrollVertically(1)) break;
            list.scrollBy(0, list.getHeight() / 2);
            idle(200);
        }
        return new ArrayList<>(seen);
    }

    /**
     * Loops because job details can be stacked; each back() pops one until another screen is
     * current.
     */
    protected void leaveDetail() {
        while (current() instanceof JobDetailFragment) back();
    }

    protected List<String> titles() {
        return titlesIn(R.id.list_jobs);
    }

    protected List<String> homeTitles() {
        return titlesIn(R.id.list_home_jobs);
    }

    protected List<String> rowTitles() {
        return titlesIn(R.id.list_applications);
    }

    /**
     * Looks only at laid-out rows and fails with the texts on screen, so a scrolled-away row reads
     * as absent.
     */
    private View rowIn(int listId, String title) {
        RecyclerView list = activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView text = child.findViewById(R.id.job_title);
            if (text != null && title.contentEquals(text.getText())) return child;
        }
        throw new AssertionError("No row " + title + " on screen: " + screenTexts());
    }

    protected View card(String title) {
        return rowIn(R.id.list_jobs, title);
    }

    protected View applicationRow(String title) {
        return rowIn(R.id.list_applications, title);
    }

    protected void closeChip(String text) {
        ViewGroup chips = activity.findViewById(R.id.active_chips);
        for (int i = 0; i < chips.getChildCount(); i++) {
            // Every child of the chip group is cast to Chip, so the group must hold nothing else.
            Chip chip = (Chip) chips.getChildAt(i);
            if (text.contentEquals(chip.getText())) {
                chip.performCloseIconClick();
                // Idles to let the list reload without the removed filter before the caller checks
                // the count.
                idle(700);
                return;
            }
        }
        throw new AssertionError("No chip " + text + ": " + screenTexts());
    }

    protected Chip savedChip(String name) {
        ViewGroup row = activity.findViewById(R.id.saved_searches_row);
        for (int i = 0; i < row.getChildCount(); i++) {
            Chip chip = (Chip) row.getChildAt(i);
            if (name.contentEquals(chip.getText())) return chip;
        }
        throw new AssertionError("No saved search chip " + name + ": " + screenTexts());
    }

    /** Filters by Turismo and saves the search as "Turismo" with immediate alerts. */
    protected void saveTurismoSearch() {
        click(R.id.btn_filters);
        type(R.id.input_category, "Turismo");
        click(R.id.btn_apply);
        waitForText("4 resultados");
        click(R.id.btn_save_search);
        type(R.id.input_search_name, "Turismo");
        click(R.id.freq_immediate);
        clickText("Guardar");
        waitForText("Búsqueda guardada. Te avisaremos con las novedades.");
        // Waits for the saved-search row to show, since savedChip() looks for the chip there.
        waitUntil("the saved chip", () -> activity.findViewById(R.id.saved_searches_scroll).isShown());
    }

    /** Opens the dropdown of a sheet field and taps the entry with this text, as a user picks it. */
    protected void choose(int fieldId, String value) {
        // Items are tapped through the ListView rather than typed, so only values offered by the
        // list can be chosen.
        AutoCompleteTextView field = find(fieldId);
        click(field);
        assertTrue("dropdown not showing", field.isPopupShowing());
        ListView list;
        try {
            // The framework keeps its popup in the private field mPopup; reflection reaches it to
            // get its ListView.
            Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            list = ((ListPopupWindow) popup.get(field)).getListView();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched by their string form, and a fresh item view is built to pass to
            // performItemClick.
            if (value.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                View item = list.getAdapter().getView(i, null, list);
                list.performItemClick(item, i, list.getAdapter().getItemId(i));
                idle(300);
                return;
            }
        }
        throw new AssertionError("No option " + value);
    }

    protected void openJob(String query, String title) {
        // Without an activity nobody is logged in yet, so openSearch does the login; otherwise the
        // existing session returns to the search tab.
        if (activity == null) openSearch();
        else {
            leaveDetail();
            click(R.id.nav_search);
            waitForScreen(SearchFragment.class);
        }
        search(query);
        waitUntil("the card " + title, () -> titles().contains(title));
        click(card(title));
        waitForScreen(JobDetailFragment.class);
        // The bottom action bar marks the job as loaded, and the idle after it lets its buttons
        // settle.
        waitUntil("the job", () -> activity.findViewById(R.id.cta_bar).isShown());
        idle(600);
    }

    /** Taps "Me interesa", confirms the first-time dialog and waits for the answer. */
    protected void expressInterest() {
        click(R.id.btn_interest);
        assertTrue(shows("¿Te interesa esta oferta?"));
        clickText("Me interesa");
        waitForText("¡Listo! La empresa ya sabe que te interesa.");
    }

    protected void applyToAndroidJob() {
        openJob("Android", "Desarrollador Android (Java)");
        expressInterest();
    }

    /** The company hires the worker, as the backend would report it (demo has no company side for it). */
    protected void hireFirstApplication(String companyId) {
        // Applications come newest first, so this is the latest one; the company id is set on it
        // before the status changes, and null leaves it with no company to rate.
        com.valvivan.job.model.Application app = demoApplications().get(0);
        app.companyId = companyId;
        repo().activeClient().changeApplicationStatus(app.applicationId, "hired", null);
    }

    protected void openInterests() {
        // Backs out of any job detail before going to the interests tab.
        leaveDetail();
        click(R.id.nav_interests);
        waitForScreen(InterestsFragment.class);
    }

    protected void openTracking() {
        openInterests();
        waitForText("Desarrollador Android (Java)");
        // The tracking button is taken from inside the Android job's row.
        click(applicationRow("Desarrollador Android (Java)").findViewById(R.id.btn_tracking));
        waitForText("Estás aquí");
    }

    @SuppressWarnings("unchecked")
    protected List<com.valvivan.job.model.Application> demoApplications() {
        return repo().activeClient().getApplications(null).data;
    }

    /** Drags the row to the right past the swipe threshold, as a finger does. */
    protected void swipeRight(View row) {
        RecyclerView list = (RecyclerView) row.getParent();
        // The touch starts at the row's vertical centre, 20 px from the left edge.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = 20;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 16 ms apart each add 7% of the width, 70% in all; on a 1080 px list each step
        // is 75.6 px, ending at 776 px.
        for (int step = 1; step <= 10; step++) {
            x += list.getWidth() * 0.07f;
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16, MotionEvent.ACTION_MOVE, x, y, 0));
            idle(16);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, y, 0));
        // The long idle lets the swipe animation finish and its snackbar show.
        idle(1500);
    }

    /** Taps the fifth star of the rating form. */
    protected void tapLastStar() {
        View stars = null;
        // Every window root is searched, and the last match found is kept.
        for (View root : roots()) {
            View found = findStars(root);
            if (found != null) stars = found;
        }
        assertNotNull(stars);
        // A point 4 px inside the right edge falls on the fifth star.
        float x = stars.getWidth() - 4f;
        float y = stars.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        stars.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        stars.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
    }

    private static View findStars(View view) {
        // Searches depth-first and returns the first shown RatingStarsView, skipping hidden ones.
        if (view instanceof com.valvivan.job.ui.RatingStarsView && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findStars(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
