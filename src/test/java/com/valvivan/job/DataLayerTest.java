/*
 * Checks the data layer's rules directly against its classes, without screens, except for one test
 * that drives the province picker through the UI. The rules covered are ApiResult's message
 * choice, SessionManager persistence, the demo Repository's login and job filtering,
 * CryptoHelper's round trip, CubaCatalog lookups and the ISO-stamp helpers in TextUtils.
 * Repository calls answer through callbacks, so the tests collect results in an AtomicReference
 * and pump the main looper with await until the callback fires. Because SessionManager is a
 * singleton, newSessionManager clears its static instance by reflection so that the next get()
 * must rebuild it from persisted state.
 */
package com.valvivan.job;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.valvivan.job.data.ApiResult;
import com.valvivan.job.data.CryptoHelper;
import com.valvivan.job.data.CubaCatalog;
import com.valvivan.job.data.DemoApiClient;
import com.valvivan.job.data.JobFilter;
import com.valvivan.job.data.Page;
import com.valvivan.job.data.Repository;
import com.valvivan.job.data.Session;
import com.valvivan.job.data.SessionManager;
import com.valvivan.job.model.Job;
import com.valvivan.job.util.TextUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Rules the jobs rest on in the data layer: results, session, crypto, catalog, dates. */
public class DataLayerTest extends UiTestBase {

    /**
     * Robolectric's application; every singleton under test is fetched with it, so they all share
     * one Context and one store.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The message the user sees comes first from the failure's own text, trimmed, and only when
     * that text is null or blank from a default tied to the code.
     */
    @Test
    public void friendlyMessageChoosesOwnTextThenCodeDefault() {
        assertEquals("", ApiResult.success("x").friendlyMessage());
        assertEquals("Guardado sin conexión. Se enviará cuando vuelva la conexión.",
                ApiResult.queued().friendlyMessage());
        // The surrounding spaces go: the own text is trimmed before use.
        assertEquals("Correo ya usado", ApiResult.fail("CONFLICT", "  Correo ya usado ").friendlyMessage());
        assertEquals("Sin conexión. Revisa tu internet e inténtalo de nuevo.",
                ApiResult.fail("NO_CONNECTION", "").friendlyMessage());
        assertEquals("Tu sesión caducó. Vuelve a iniciar sesión.",
                ApiResult.fail("AUTH_REQUIRED", null).friendlyMessage());
        // HTTP_503 has its own wording, while another HTTP_ code such as HTTP_404 gets the generic
        // wording with the status number put back in.
        assertEquals("El servidor no está disponible. Inténtalo más tarde.",
                ApiResult.fail("HTTP_503", "").friendlyMessage());
        assertEquals("El servidor respondió HTTP 404.", ApiResult.fail("HTTP_404", " ").friendlyMessage());
        // Codes that always carry a message, unknown codes and no code leave the fallback to the caller.
        assertEquals("", ApiResult.fail("CONFLICT", "").friendlyMessage());
        // An empty result, not a guess, tells the screen to supply its own fallback text.
        assertEquals("", ApiResult.fail("SOMETHING_NEW", "").friendlyMessage());
        assertEquals("", ApiResult.fail(null, null).friendlyMessage());
    }

    /**
     * saveSession's second argument decides whether the session outlives the SessionManager
     * instance that holds it.
     */
    @Test
    public void sessionOutlivesInstanceOnlyWhenRemembered() throws Exception {
        SessionManager.get(app).saveSession(new Session("u1", "company", "active", "Ana", "t1"), true);
        // A fresh instance can only know about u1 by reading what the remembered save persisted.
        SessionManager again = newSessionManager();
        assertTrue(again.isLoggedIn());
        assertEquals("u1", again.getUserId());
        assertEquals("company", again.getRole());
        assertEquals("t1", again.getToken());

        // With remember false the new session stays in memory only, and the rebuilt instance below
        // finds neither it nor the earlier remembered one.
        again.saveSession(new Session("u2", "worker", "active", "Luis", "t2"), false);
        assertTrue("kept for this process", again.isLoggedIn());
        SessionManager next = newSessionManager();
        assertFalse(next.isLoggedIn());
        assertEquals("", next.getUserId());
        assertNull(next.getToken());

        // Tokens alone are not a session.
        next.saveAuthTokens("t3", "r3", 3600);
        assertFalse(next.isLoggedIn());
        // A positive lifetime turns into an expiry stamp that parses as an ISO instant later than
        // now.
        assertTrue(Instant.parse(next.getExpiresAt()).isAfter(Instant.now()));
    }

    @Test
    public void demoLoginThenFilteredJobs() {
        // Turning demo mode off is not enough to leave it, as the next assertion shows.
        SessionManager.get(app).setDemoMode(false);
        Repository repo = Repository.get(app);
        // No API URL is configured in this build, so the app runs in demo mode all the same.
        assertTrue(repo.isDemoMode());
        assertTrue(repo.activeClient() instanceof DemoApiClient);

        AtomicReference<ApiResult<Session>> login = new AtomicReference<>();
        // Demo login accepts any credentials, and the assertions below show the display name taken
        // from the e-mail's local part with its first letter capitalised.
        repo.login("maria@demo.cu", "secreto1", "worker", true, login::set);
        assertTrue(await(login).ok);
        SessionManager session = SessionManager.get(app);
        assertTrue(session.isLoggedIn());
        assertEquals("worker", session.getRole());
        assertEquals("Maria", session.getDisplayName());

        JobFilter all = new JobFilter();
        // The limit is set high so that all 25 demo jobs fit in one page; total counts every match
        // in either case.
        all.limit = 50;
        AtomicReference<ApiResult<Page<Job>>> everything = new AtomicReference<>();
        repo.getJobs(all, null, everything::set);
        assertEquals(25, await(everything).data.total);

        JobFilter filter = new JobFilter();
        // Province and municipality must both match, and the municipality is given as its catalog
        // code, not as its name.
        filter.provinceCode = "HAB";
        filter.municipalityCode = CubaCatalog.municipalityCode("HAB", "Playa");
        AtomicReference<ApiResult<Page<Job>>> page = new AtomicReference<>();
        repo.getJobs(filter, null, page::set);
        ApiResult<Page<Job>> result = await(page);
        assertTrue(result.ok);
        List<String> ids = new ArrayList<>();
        for (Job job : result.data.items) ids.add(job.jobId);
        assertEquals(new HashSet<>(Arrays.asList("demo-j2", "demo-j3", "demo-j4", "demo-j6")), new HashSet<>(ids));
        assertEquals(4, result.data.total);
        // Newest first, comparing the ISO stamps as text.
        for (int i = 1; i < result.data.items.size(); i++) {
            // Text comparison works only because every stamp has the same format and length, which
            // isoStampsSortAsTextAndReadInSpanish checks.
            assertTrue(result.data.items.get(i - 1).publishedAt.compareTo(result.data.items.get(i).publishedAt) >= 0);
        }
    }

    @Test
    public void cryptoRoundTripAndFailedDecrypt() {
        // The returned manager is unused; the call only ensures one exists before the first
        // encryption.
        SessionManager.get(app);
        String stored = CryptoHelper.encrypt("María · +53 5555 1111");
        assertTrue(stored.startsWith("v1:"));
        assertFalse(stored.contains("María"));
        // Two encryptions of the same text differ, so equal plaintexts cannot be spotted by
        // comparing stored values.
        assertNotEquals("a fresh IV each time", stored, CryptoHelper.encrypt("María · +53 5555 1111"));
        assertEquals("María · +53 5555 1111", CryptoHelper.decrypt(stored));

        // Changes exactly one character after the "v1:" prefix, always to a different letter, so
        // the stored value is damaged in one place only.
        String damaged = stored.substring(0, 10) + (stored.charAt(10) == 'A' ? 'B' : 'A') + stored.substring(11);
        // A damaged or bogus payload gives null instead of throwing.
        assertNull(CryptoHelper.decrypt(damaged));
        assertNull(CryptoHelper.decrypt("v1:AAAA"));
        // Rows written before encryption are read as they are.
        assertEquals("texto plano", CryptoHelper.decrypt("texto plano"));
        assertNull(CryptoHelper.encrypt(null));
    }

    @Test
    public void catalogLookupsAndUnknownCode() {
        String[] codes = CubaCatalog.provinceCodes();
        String[] names = CubaCatalog.provinceNames();
        assertEquals(16, codes.length);
        // codes and names are parallel arrays: the name at each index maps back to the code at
        // that index.
        for (int i = 0; i < codes.length; i++) assertEquals(codes[i], CubaCatalog.provinceCodeByName(names[i]));
        assertEquals("La Habana", CubaCatalog.provinceName("HAB"));
        assertEquals("PRI", CubaCatalog.provinceCodeByName("  pinar DEL rio "));
        // A municipality code is the province code, a hyphen, and the name lowercased with accents
        // dropped and spaces turned into hyphens.
        assertEquals("HAB-plaza-de-la-revolucion", CubaCatalog.municipalityCode("HAB", "Plaza de la Revolución"));
        assertEquals("Viñales", CubaCatalog.municipalityName("PRI", CubaCatalog.municipalityCode("PRI", "vinales")));
        assertTrue(CubaCatalog.isValidMunicipality("MAY", "guines"));
        assertFalse("belongs to another province", CubaCatalog.isValidMunicipality("HAB", "Viñales"));

        assertEquals("", CubaCatalog.provinceName("XYZ"));
        // No partial match: a name must equal a whole catalog name, so "Habana" does not find "La
        // Habana".
        assertEquals("", CubaCatalog.provinceCodeByName("Habana"));
        assertFalse(CubaCatalog.isValidProvince("XYZ"));
        assertFalse(CubaCatalog.isValidProvince(""));
        // Unknown input gives an empty string or an empty array, never null, so callers need no
        // null checks.
        assertArrayEquals(new String[0], CubaCatalog.municipalities("XYZ"));
        assertEquals("", CubaCatalog.municipalityCode("XYZ", "Playa"));
        assertEquals("", CubaCatalog.municipalityName("HAB", "HAB-nada"));
    }

    @Test
    public void isoStampsSortAsTextAndReadInSpanish() {
        String older = TextUtils.daysAgoIso(12);
        String old = TextUtils.daysAgoIso(3);
        String now = TextUtils.nowIso();
        // All stamps share one length, which is what lets later code sort them as plain text.
        assertEquals(now.length(), older.length());
        assertTrue(older.compareTo(old) < 0 && old.compareTo(now) < 0);
        assertTrue(TextUtils.isToday(TextUtils.daysAgoIso(0)));
        assertEquals(3, TextUtils.daysSince(old));

        Instant t = Instant.now();
        assertEquals("Ahora", TextUtils.timeAgo(now));
        // Each bucket's number comes from the elapsed time: 5 minutes, 3 hours, then 15 days read
        // as 2 weeks and 95 days as 3 months.
        assertEquals("Hace 5 min", TextUtils.timeAgo(t.minus(5, ChronoUnit.MINUTES).toString()));
        assertEquals("Hace 3 h", TextUtils.timeAgo(t.minus(3, ChronoUnit.HOURS).toString()));
        assertEquals("Ayer", TextUtils.timeAgo(TextUtils.daysAgoIso(1)));
        assertEquals("Hace 3 días", TextUtils.timeAgo(old));
        assertEquals("Hace 2 semanas", TextUtils.timeAgo(TextUtils.daysAgoIso(15)));
        assertEquals("Hace 3 meses", TextUtils.timeAgo(TextUtils.daysAgoIso(95)));
        // Old stamps fall back to a short Spanish date, and the parser accepts a microsecond
        // fraction and an explicit offset.
        assertEquals("1 jun 2020", TextUtils.timeAgo("2020-06-01T12:00:00.123456+00:00"));
        assertEquals("", TextUtils.timeAgo(null));
        // Unparseable text or null yields an empty string rather than an exception.
        assertEquals("", TextUtils.timeAgo("ayer"));

        // Built in the device's zone, so displayTime must render local time for the expected
        // "12:05".
        ZonedDateTime noon = ZonedDateTime.now().withHour(12).withMinute(5);
        assertEquals("12:05", TextUtils.displayTime(noon.toInstant().toString()));
        assertEquals("Ayer 12:05", TextUtils.displayTime(noon.minusDays(1).toInstant().toString()));
        // A space-separated date-time without zone is accepted as well.
        assertEquals("1 jun 2020", TextUtils.displayTime("2020-06-01 12:00:00"));
        assertEquals("", TextUtils.displayTime(""));
    }

    /** Typing a prefix filters the list: the municipalities must be those of the chosen name. */
    @Test
    public void filteredProvinceChoiceLoadsItsMunicipalities() {
        loginAs("worker");
        click(R.id.nav_search);
        click(R.id.btn_filters);
        AutoCompleteTextView province = find(R.id.input_province);
        // The prefix narrows the adapter to a single province before a choice is made.
        type(R.id.input_province, "Mat");
        waitUntil("the filtered provinces", () -> province.isPopupShowing() && province.getAdapter().getCount() == 1);
        // Selecting the row and completing it goes through the same path as a user's tap, which is
        // what must trigger the municipality reload.
        province.setListSelection(0);
        province.performCompletion();
        // Lets the selection listener finish refilling the municipality adapter before it is read.
        idle(300);
        assertEquals("Matanzas", province.getText().toString());
        ListAdapter municipalities = ((AutoCompleteTextView) find(R.id.input_municipality)).getAdapter();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < municipalities.getCount(); i++) items.add(municipalities.getItem(i));
        assertTrue(items.toString(), items.contains("Cárdenas"));
        // Would fail if the municipality list were built for a different province than the one
        // shown.
        assertFalse(items.contains("Viñales"));
    }

    /**
     * Throws NoSuchFieldException if SessionManager's static field is no longer named "instance".
     */
    private SessionManager newSessionManager() throws Exception {
        Field instance = SessionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return SessionManager.get(app);
    }

    /** Repository answers on the main looper: run it until the callback has been called. */
    private static <T> T await(AtomicReference<T> ref) {
        // Checks for an answer about every 20 ms, roughly 500 times within the 10-second limit,
        // before the assertion below fails.
        long end = System.currentTimeMillis() + 10_000;
        while (ref.get() == null && System.currentTimeMillis() < end) {
            // Idling runs callbacks already posted to the main looper; the sleep gives background
            // work time to post its own.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        assertNotNull("no answer from Repository", ref.get());
        return ref.get();
    }
}
