/*
 * Checks the rules behind company offers at two levels. Some tests call a new DemoApiClient
 * directly and assert its ApiResult: the resulting status, NOT_FOUND and CONFLICT codes, and their
 * messages. Others drive the UI and check that menus, pipeline buttons, form errors and snackbars
 * offer only what those rules allow. Every test logs in first. assertConflict, assertButtons and
 * topTexts turn each of these checks into one line.
 */
package com.valvivan.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valvivan.job.data.ApiResult;
import com.valvivan.job.data.DemoApiClient;
import com.valvivan.job.model.Job;
import com.valvivan.job.ui.CandidatesFragment;
import com.valvivan.job.ui.CreateJobFragment;
import com.valvivan.job.ui.DashboardFragment;
import com.valvivan.job.ui.MyJobsFragment;
import com.valvivan.job.ui.NotificationsFragment;

import org.junit.Test;

import java.util.ArrayList;

/** The rules behind the company jobs: form checks, the phone check, and what the demo allows. */
public class CompanyRulesTest extends CompanyUi {

    /**
     * demo-my1 is published and demo-my2 is a draft, so each call below traces one allowed or
     * refused move from those starting statuses.
     */
    @Test
    public void jobStatusTransitionsTheDemoAllowsAndRefuses() {
        loginAs("company");
        DemoApiClient demo = new DemoApiClient(activity);
        String refused = "Este cambio de estado no está permitido.";
        // published ↔ paused, both ways; the same status again is refused.
        assertEquals("paused", demo.changeJobStatus("demo-my1", "paused").data.status);
        assertConflict(refused, demo.changeJobStatus("demo-my1", "paused"));
        assertEquals("published", demo.changeJobStatus("demo-my1", "published").data.status);
        // A draft is only published through publishJob; it can still be closed.
        assertConflict(refused, demo.changeJobStatus("demo-my2", "published"));
        assertEquals("closed", demo.changeJobStatus("demo-my2", "closed").data.status);
        // Closed is final except for archiving.
        assertConflict(refused, demo.changeJobStatus("demo-my2", "published"));
        assertEquals("archived", demo.archiveJob("demo-my2", null).data.status);
        assertConflict("Esta oferta no se puede archivar.", demo.archiveJob("demo-my2", null));
        // Once archived, a move to paused is accepted.
        assertEquals("paused", demo.changeJobStatus("demo-my2", "paused").data.status);
        // publishJob publishes from any status; unknown offers are not found.
        assertEquals("published", demo.publishJob("demo-my3").data.status);
        // An unknown id fails with NOT_FOUND rather than CONFLICT.
        assertEquals("NOT_FOUND", demo.changeJobStatus("demo-zz", "closed").errorCode);
    }

    @Test
    public void menuOffersOnlyTheMovesTheStatusAllows() {
        openMyOffers();
        click(inRow("Mesero/a turno mañana", R.id.btn_more));
        // topTexts lists the menu title, then its actions in order. A draft gets only publish,
        // delete and cancel, and its row has no pause button.
        assertEquals("[Mesero/a turno mañana, Publicar oferta, Eliminar, Cancelar]", topTexts().toString());
        clickText("Cancelar");
        assertEquals(View.GONE, row("Mesero/a turno mañana").findViewById(R.id.btn_pause).getVisibility());
        click(inRow("Cocinero/a de línea", R.id.btn_more));
        // A published offer adds the share actions, close and archive.
        assertEquals("[Cocinero/a de línea, Compartir, Copiar enlace, WhatsApp, Compartir por Telegram, Compartir por correo, "
                + "Cerrar oferta, Archivar, Eliminar, Cancelar]", topTexts().toString());
        // Two clicks on the same label: the menu entry, then the confirm button.
        clickText("Cerrar oferta");
        clickText("Cerrar oferta");
        waitForText("Oferta cerrada.");
        // Undo asks to go from closed back to published, which the demo refuses: it stays closed.
        clickText("Deshacer");
        // Gives the undo attempt time to fail before the test checks that the row is still closed
        // and still has no pause button.
        idle(1500);
        waitUntil("closed offer", () -> rowShows("Cocinero/a de línea", "Cerrada"));
        assertEquals(View.GONE, row("Cocinero/a de línea").findViewById(R.id.btn_pause).getVisibility());
    }

    @Test
    public void publishingWithoutAPhoneCreatesNothing() {
        // The top publish button fails the phone check the same way. Afterwards there is no new
        // row in My offers and no "Oferta publicada" notification.
        openNewOffer();
        type(R.id.input_title, "Panadero/a");
        type(R.id.input_description, "Panadería de barrio en Playa.");
        click(R.id.btn_publish_top);
        waitForText("Agrega tu número de teléfono para publicar");
        click(R.id.nav_jobs);
        waitForScreen(MyJobsFragment.class);
        waitForText("Cocinero/a de línea");
        assertFalse(shows("Panadero/a"));
        click(R.id.nav_dashboard);
        click(R.id.btn_notifications);
        waitForScreen(NotificationsFragment.class);
        waitForText("Bienvenido a ValviVan");
        assertFalse(shows("Oferta publicada"));
    }

    @Test
    public void offerFormChecks() {
        openNewOffer();
        // Title and description are required, for drafts as for publishing.
        click(R.id.btn_draft);
        // error() returns "" when a field has no error, so these two lines show that both fields
        // carry one.
        assertEquals("Campo obligatorio", error(R.id.layout_title));
        assertEquals("Campo obligatorio", error(R.id.layout_description));
        type(R.id.input_title, "Panadero/a");
        type(R.id.input_description, "Panadería de barrio en Playa.");
        // A minimum above the maximum is refused.
        type(R.id.input_salary_min, "5000");
        type(R.id.input_salary_max, "3000");
        click(R.id.btn_preview);
        assertEquals("El salario máximo debe ser mayor que el mínimo.", error(R.id.layout_salary_max));
        // The title error clears once the title is valid. Only the salary error remains.
        assertEquals("", error(R.id.layout_title));
        // The salary error also blocks a draft: the form stays open.
        click(R.id.btn_draft);
        assertTrue(current() instanceof CreateJobFragment);
        // "A convenir" hides the salary row and drops both amounts.
        android.widget.AutoCompleteTextView period = find(R.id.input_salary_period);
        click(period);
        // The index of the "a_convenir" label is looked up in salaryPeriodLabels, so the choice
        // holds if the label order changes.
        period.setListSelection(java.util.Arrays.asList(Job.salaryPeriodLabels())
                .indexOf(Job.salaryPeriodLabel("a_convenir")));
        period.performCompletion();
        idle(300);
        assertEquals(View.GONE, activity.findViewById(R.id.salary_row).getVisibility());
        click(R.id.btn_preview);
        // The preview opens: the amounts no longer block it.
        assertTrue(topTexts().toString(), topTexts().get(1).contains("\nA convenir\n"));
    }

    @Test
    public void extractionInputChecks() {
        openNewOffer();
        click(R.id.btn_extract_toggle);
        // Whitespace alone counts as empty text.
        type(R.id.input_extract_text, "   ");
        click(R.id.btn_extract_job);
        waitForText("Pega el texto de la oferta primero.");
        // Material queues a second snackbar by weak reference only: let the first one go first.
        waitUntil("first message gone", () -> !shows("Pega el texto de la oferta primero."));
        // 4001 characters, one over the limit: a string of 4001 NUL chars, each replaced by 'a'.
        type(R.id.input_extract_text, new String(new char[4001]).replace('\0', 'a'));
        click(R.id.btn_extract_job);
        waitForText("El texto no puede superar 4000 caracteres.");
    }

    @Test
    public void onlyDraftsWithoutCandidatesCanBeDeleted() {
        openMyOffers();
        // Deleting a published offer is refused with a message, and its row stays.
        click(inRow("Cocinero/a de línea", R.id.btn_more));
        clickText("Eliminar");
        clickText("Eliminar");
        waitForText("Solo se puede eliminar un borrador. Las ofertas con historial se archivan.");
        assertNotNull(row("Cocinero/a de línea"));
        // A draft that already has candidates (the demo's seeded ones point at demo-my1).
        DemoApiClient demo = new DemoApiClient(activity);
        // demo-my1 is set back to draft through updateJob. Its seeded candidates still block the
        // delete, while the candidate-free draft demo-my2 deletes.
        Job offer = demo.getJob("demo-my1").data;
        offer.status = "draft";
        demo.updateJob(offer);
        assertConflict("Este borrador tiene candidaturas y no se puede eliminar.", demo.deleteJob("demo-my1"));
        assertTrue(demo.deleteJob("demo-my2").ok);
    }

    @Test
    public void editingAnOfferWithCandidatesWarnsOnce() {
        openMyOffers();
        click(inRow("Cocinero/a de línea", R.id.btn_edit));
        waitForScreen(CreateJobFragment.class);
        waitForText("Esta oferta ya tiene candidaturas");
        clickText("Aceptar");
        assertFalse(shows("Esta oferta ya tiene candidaturas"));
        back();
        waitUntil("my offers again", () -> row("Mesero/a turno mañana") != null);
        click(inRow("Mesero/a turno mañana", R.id.btn_edit));
        waitForScreen(CreateJobFragment.class);
        waitUntil("the draft loaded", () -> find(R.id.btn_draft).isEnabled());
        // Gives any warning time to appear, proving a draft without candidates gets none.
        idle(1500);
        assertFalse(shows("Esta oferta ya tiene candidaturas"));
    }

    @Test
    public void pipelineOffersOnlyForwardMoves() {
        loginAs("company");
        click(R.id.nav_candidates);
        waitForScreen(CandidatesFragment.class);
        waitForText("María González");
        // Each pipeline stage shows only the buttons for later moves. The rows differ by stage, so
        // each has its own set.
        assertButtons("Carlos Pérez", R.id.btn_reviewing, R.id.btn_interview, R.id.btn_reject);
        assertButtons("María González", R.id.btn_interview, R.id.btn_hire, R.id.btn_reject);
        RecyclerView list = find(R.id.list_candidates);
        // The third candidate is below the first screenful. The list is scrolled back to the top
        // before acting on the first row.
        list.scrollBy(0, list.getHeight());
        waitForText("Ana Rodríguez");
        assertButtons("Ana Rodríguez", R.id.btn_hire, R.id.btn_reject);
        list.scrollToPosition(0);
        idle(500);
        click(inRow("Carlos Pérez", R.id.btn_reject));
        waitForText("Carlos Pérez · Cerrado");
        waitUntil("Carlos closed", () -> rowShows("Carlos Pérez", "Estado: Cerrado"));
        // After a rejection, all five move buttons are hidden.
        assertButtons("Carlos Pérez");
    }

    // ---- helpers ----

    private static final int[] MOVES = {R.id.btn_reviewing, R.id.btn_interview, R.id.btn_hire,
            R.id.btn_reject, R.id.btn_rate_work};

    /**
     * For each of the five move buttons, it must be visible exactly when its id is among shown.
     * The failure message names the row and the button's resource entry. Every id must exist in
     * the row.
     */
    private void assertButtons(String name, int... shown) {
        View row = row(name);
        assertNotNull(row);
        for (int id : MOVES) {
            boolean expected = false;
            for (int s : shown) expected |= s == id;
            assertEquals(name + " " + activity.getResources().getResourceEntryName(id),
                    expected, row.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }

    /**
     * A refusal must be not ok, carry CONFLICT, and give this user-facing message.
     */
    private static void assertConflict(String message, ApiResult<?> result) {
        assertFalse(result.ok);
        assertEquals("CONFLICT", result.errorCode);
        assertEquals(message, result.friendlyMessage());
    }

    /** The texts of the topmost window (a dialog over the screen), in order. */
    private java.util.List<String> topTexts() {
        java.util.List<String> out = new ArrayList<>();
        // roots() lists windows bottom to top, so the last one is the dialog over the screen.
        texts(roots().get(roots().size() - 1), out);
        return out;
    }

    private static void texts(View view, java.util.List<String> out) {
        // Depth-first. A subtree whose root is not VISIBLE is skipped whole. Only non-empty texts
        // are kept.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private String error(int layoutId) {
        // A TextInputLayout with no error returns null, which is mapped to "" so it can be
        // compared directly.
        CharSequence error = this.<com.google.android.material.textfield.TextInputLayout>find(layoutId).getError();
        return error == null ? "" : error.toString();
    }

}
