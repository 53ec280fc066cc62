/*
 * Robolectric UI tests that check the rules behind the worker features: how filters combine and
 * come off one chip at a time, how salary bounds match ranges, what Apply keeps and Clear drops,
 * page size under data saver, the 3-day reminder rule, which actions each status offers, hiding
 * withdrawn rows, and the conditions for rating. Each test builds on the WorkerUi steps. Where a
 * state takes time or a company to reach, a test writes it straight into the demo client by
 * back-dating createdAt or changing the status.
 */
package com.valvivan.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valvivan.job.ui.SearchFragment;
import com.valvivan.job.util.TextUtils;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** The rules the worker jobs rest on: filters, paging, the reminder's 3 days, withdraw and hide, rating. */
public class WorkerRulesTest extends WorkerUi {

    /**
     * Compares titles regardless of order, and any repeats collapse.
     */
    private static Set<String> set(List<String> titles) {
        return new TreeSet<>(titles);
    }

    @Test
    public void filtersCombineAndEachChipRemovesOnlyItsOwn() {
        openSearch();
        click(R.id.btn_filters);
        type(R.id.input_province, "La Habana");
        click(R.id.check_verified);
        click(R.id.check_salary);
        click(R.id.btn_apply);
        // Province, verified and salary filters together leave 7 results.
        waitForText("7 resultados");
        assertFalse(allTitles().contains("Electricista residencial"));
        closeChip("Solo verificadas");
        // Each chip removes only its own filter: 7 becomes 8, then 9, and only after both
        // checkboxes are gone does the Habana electrician offer appear.
        waitForText("8 resultados");
        closeChip("Solo con salario");
        waitForText("9 resultados");
        assertTrue(allTitles().contains("Electricista residencial"));
        assertFalse(allTitles().contains("Diseñador/a gráfico/a"));
        closeChip("La Habana");
        waitForText("25 resultados");
    }

    @Test
    public void salaryBoundsDropOnlyRangesWhollyOutside() {
        openSearch();
        click(R.id.btn_filters);
        type(R.id.input_salary_min, "30000");
        click(R.id.btn_apply);
        // A minimum of 30000 keeps 5 offers.
        waitForText("5 resultados");
        assertTrue(shows("30000 – ∞ CUP"));
        assertEquals(set(List.of("Desarrollador Android (Java)", "Diseñador/a gráfico/a", "Soldador/a",
                "Chofer de camión", "Electricista residencial")), set(allTitles()));
        click(R.id.btn_filters);
        // The sheet reopens with the bound that is in use.
        assertEquals("30000", ((TextView) find(R.id.input_salary_min)).getText().toString());
        type(R.id.input_salary_min, "");
        type(R.id.input_salary_max, "5000");
        click(R.id.btn_apply);
        // With only a maximum of 5000, the chip shows 0 as the lower end; the electrician offer
        // passes both bounds, so its range spans from at most 5000 to at least 30000.
        waitForText("4 resultados");
        assertTrue(shows("0 – 5000 CUP"));
        assertEquals(set(List.of("Vendedor/a de tienda", "Cuidador/a de adulto mayor", "Estilista",
                "Electricista residencial")), set(allTitles()));
    }

    @Test
    public void modeAndMobilityComeFromTheirListsAndTheProfilePlace() {
        openSearch();
        click(R.id.btn_filters);
        // Mode and mobility are picked from their dropdown lists, not typed.
        choose(R.id.input_mode, "Remoto");
        click(R.id.btn_apply);
        waitForText("1 resultados");
        assertEquals(List.of("Diseñador/a gráfico/a"), allTitles());
        closeChip("Remoto");
        waitForText("25 resultados");
        click(R.id.btn_filters);
        choose(R.id.input_mobility, "Solo mi municipio");
        click(R.id.btn_apply);
        // This mobility choice keeps 4 offers.
        waitForText("4 resultados");
        assertTrue(shows("Solo mi municipio"));
        assertEquals(set(List.of("Desarrollador Android (Java)", "Enfermero/a general",
                "Albañil oficial de primera", "Recepcionista bilingüe")), set(allTitles()));
    }

    @Test
    public void applyKeepsTextAndSortWhileClearDropsThem() {
        openSearch();
        search("Habana");
        // The text search alone matches 9 offers.
        waitForText("9 resultados");
        click(R.id.btn_sort);
        clickText("Mayor salario");
        waitUntil("salary order", () -> titles().size() > 0 && titles().get(0).equals("Desarrollador Android (Java)"));
        click(R.id.btn_filters);
        type(R.id.input_category, "Tecnología");
        click(R.id.btn_apply);
        // Adding Tecnología through Apply narrows the 9 text matches to 1 while the query and the
        // sort stay in force.
        waitForText("1 resultados");
        assertEquals("Habana", ((TextView) find(R.id.input_query)).getText().toString());
        assertTrue(shows("“Habana”") && shows("Tecnología"));
        click(R.id.btn_filters);
        click(R.id.btn_clear);
        waitForText("25 resultados");
        // Clear empties the query field as well as the filters.
        assertEquals("", ((TextView) find(R.id.input_query)).getText().toString());
        assertFalse(shows("“Habana”"));
        // Back to newest first: one of the offers published today leads.
        assertTrue(Set.of("Técnico/a de mantenimiento", "Animador/a turístico/a", "Cocinero/a de línea")
                .contains(titles().get(0)));
    }

    @Test
    public void dataSaverPagesByFifteen() {
        loginAs("worker");
        click(R.id.nav_profile);
        click(R.id.switch_data_saver);
        click(R.id.nav_search);
        waitForScreen(SearchFragment.class);
        RecyclerView list = activity.findViewById(R.id.list_jobs);
        // With data saver on, the first page holds 15 of the 25 results counted in the header.
        waitUntil("the first page of 15", () -> list.getAdapter().getItemCount() == 15 && count().equals("25 resultados"));
        list.scrollBy(0, 100_000);
        waitUntil("the second page", () -> list.getAdapter().getItemCount() == 25);
    }

    @Test
    public void reminderNeedsThreeDaysSinceInterestAndSinceTheLastReminder() {
        applyToAndroidJob();
        // Back-dating the interest by 3 days makes the first reminder allowed.
        demoApplications().get(0).createdAt = TextUtils.daysAgoIso(3);
        openInterests();
        waitForText("Hace 3 días");
        click(applicationRow("Desarrollador Android (Java)").findViewById(R.id.btn_tracking));
        click(R.id.btn_reminder);
        waitForText("Recordatorio enviado.");
        // Sending stamps reminderSentAt, which then starts its own 3-day wait.
        assertNotNull(demoApplications().get(0).reminderSentAt);
        click(R.id.btn_reminder);
        // A second reminder right away is refused, because the last reminder is fresh.
        waitForText("Podrás enviar un recordatorio cuando pasen 3 días");
    }

    @Test
    public void reminderIsOfferedOnlyWhileSentAndWithdrawOnlyWhileNotWithdrawn() {
        applyToAndroidJob();
        // Moves the application to interview through the client, a step that only the company side
        // takes.
        repo().activeClient().changeApplicationStatus(demoApplications().get(0).applicationId, "interview", null);
        openInterests();
        clickText("Entrevista");
        waitForText("Ver seguimiento");
        click(R.id.btn_tracking);
        waitForText("La empresa quiere entrevistarte.");
        // Once the status has left sent, the reminder is no longer offered, but withdrawal still
        // is.
        assertFalse(shows("Enviar recordatorio"));
        assertTrue(shows("Retirar interés"));
        click(R.id.btn_withdraw);
        clickText("Retirar interés");
        waitUntil("the sheet closed", () -> !shows("La empresa quiere entrevistarte."));
        clickText("Cerradas");
        waitForText("Desarrollador Android (Java)");
        click(R.id.btn_tracking);
        waitForText("Retirado por ti");
        // After withdrawal, the sheet offers neither action.
        assertFalse(shows("Retirar interés") || shows("Enviar recordatorio"));
    }

    @Test
    public void swipingAWithdrawnApplicationOnlyHidesItOnThisDevice() {
        applyToAndroidJob();
        // The first application is withdrawn from the detail screen, so the swipe below acts on a
        // withdrawn row.
        click(R.id.btn_interest);
        waitForText("Interés retirado.");
        openInterests();
        clickText("Cerradas");
        waitForText("Desarrollador Android (Java)");
        swipeRight(applicationRow("Desarrollador Android (Java)"));
        // Swiping a withdrawn row only hides it from this list; its status stays withdrawn.
        waitForText("Interés oculto de esta lista");
        assertTrue(rowTitles().isEmpty());
        clickText("Deshacer");
        waitUntil("the row back", () -> rowTitles().equals(List.of("Desarrollador Android (Java)")));
        swipeRight(applicationRow("Desarrollador Android (Java)"));
        waitUntil("the row hidden", () -> rowTitles().isEmpty());
        assertEquals("withdrawn", demoApplications().get(0).status);
        // Switching tabs reloads the list, and the row stays hidden.
        clickText("Todo");
        clickText("Cerradas");
        waitUntil("the empty state", () -> activity.findViewById(R.id.empty_state).isShown());
    }

    @Test
    public void ratingNeedsTheCompanyAndAConnection() {
        applyToAndroidJob();
        // The Android application is hired with no company id.
        hireFirstApplication(null);
        openJob("inglés", "Profesor/a de inglés");
        click(R.id.btn_interest);
        waitForText("¡Listo! La empresa ya sabe que te interesa.");
        // Applications come newest first, so this hires the English teacher one, now with a
        // company.
        hireFirstApplication("demo-company");
        openInterests();
        clickText("Contratado");
        waitUntil("two hired rows", () -> rowTitles().size() == 2);
        click(applicationRow("Desarrollador Android (Java)").findViewById(R.id.btn_rate_work));
        // Rating without a company id fails at once with this toast.
        assertEquals("No se pudo identificar el perfil que vas a valorar.", ShadowToast.getTextOfLatestToast());
        // With the network marked inactive, rating the English job fails its check, and the rating
        // sheet never opens.
        Shadows.shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setDefaultNetworkActive(false);
        click(applicationRow("Profesor/a de inglés").findViewById(R.id.btn_rate_work));
        waitUntil("the offline answer", () -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith("No pudimos comprobar la valoración."));
        assertFalse(shows("Valora este trabajo"));
    }
}
