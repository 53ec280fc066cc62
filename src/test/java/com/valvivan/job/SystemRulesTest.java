package com.valvivan.job;

import static com.valvivan.job.SystemJobsTest.app;
import static com.valvivan.job.SystemJobsTest.goOffline;
import static com.valvivan.job.SystemJobsTest.posted;
import static com.valvivan.job.SystemJobsTest.postedTitled;
import static com.valvivan.job.SystemJobsTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.valvivan.job.data.ApiResult;
import com.valvivan.job.data.LocalDb;
import com.valvivan.job.data.PendingAction;
import com.valvivan.job.data.Repository;
import com.valvivan.job.data.Session;
import com.valvivan.job.data.SessionManager;
import com.valvivan.job.data.SupabaseApiClient;
import com.valvivan.job.data.SyncWorker;
import com.valvivan.job.data.UpdateWorker;
import com.valvivan.job.ui.HomeFragment;
import com.valvivan.job.ui.InterestsFragment;
import com.valvivan.job.ui.JobDetailFragment;
import com.valvivan.job.ui.MainActivity;
import com.valvivan.job.ui.MessagesFragment;
import com.valvivan.job.ui.NotificationsFragment;
import com.valvivan.job.ui.WelcomeFragment;
import com.valvivan.job.util.CrashHandler;
import com.valvivan.job.util.ValviVanMessagingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** The rules behind the system jobs: push routes, metrics queue, crash flag, update state. */
public class SystemRulesTest extends UiTestBase {

    @Before
    public void prepare() throws Exception {
        SystemJobsTest.prepareDevice();
    }

    @After
    public void cleanUp() {
        SystemJobsTest.cleanUpDevice();
    }

    /**
     * The build configuration of a build with a backend (this one has none): Repository leaves
     * demo mode. No request leaves the device: the tests run offline or with {@link Backend}.
     */
    @Implements(SessionManager.class)
    public static class ShadowBackendBuild {
        @Implementation
        public String getApiUrl() {
            return "https://project-ref.supabase.example/api";
        }

        @Implementation
        public String getSupabaseApiKey() {
            return "clave-publica";
        }
    }

    /** The backend's answer to metric events, counted; it can drop the network after some. */
    static class Backend extends SupabaseApiClient {
        final AtomicInteger metrics = new AtomicInteger();
        int offlineAfter = Integer.MAX_VALUE;

        Backend() {
            super(app(), "https://project-ref.supabase.example/api");
        }

        @Override
        public ApiResult<Void> logMetric(JSONObject metric) {
            if (metrics.incrementAndGet() == offlineAfter) goOffline(true);
            return ApiResult.success(null);
        }
    }

    static Backend backend(Repository repo) throws Exception {
        Backend backend = new Backend();
        Field field = Repository.class.getDeclaredField("remoteClient");
        field.setAccessible(true);
        field.set(repo, backend);
        return backend;
    }

    static void signedIn(String userId) {
        SessionManager.get(app()).saveSession(new Session(userId, "worker", "active", "Ana", "token-" + userId), true);
    }

    static JSONArray metricsQueue() throws Exception {
        return new JSONArray(app().getSharedPreferences("valvivan_pending_metrics", 0).getString("items", "[]"));
    }

    /** Waits for Repository's background work to finish. */
    void settle(Repository repo) {
        waitUntil("repository idle", () -> repositoryIdle(repo));
        idle(200);
    }

    static JSONObject event(String name) throws Exception {
        return new JSONObject().put("eventType", "screen_view").put("screen", name);
    }

    // ----- Push routes -----

    private void openPush(String route, String type, String entity) {
        controller.newIntent(new Intent(activity, MainActivity.class)
                .putExtra("push_route", route).putExtra("type", type).putExtra("entity_id", entity));
        idle(1500);
    }

    @Test
    public void pushRoutesOpenOnlySafeIds() {
        loginAs("worker");
        for (String unsafe : new String[]{"job/demo-j5/x", "job/ demo-j5", "job/demo\u0007j5", "job/",
                "job/" + "j".repeat(129), "oferta/demo-j5"}) {
            openPush(unsafe, "new_job", "demo-j5");
            assertTrue(unsafe, current() instanceof HomeFragment);
        }
        openPush("job/demo-j1", "comment_received", "bad/comment");
        assertTrue(current() instanceof HomeFragment);
        openPush("job/demo-j1", "comment_received", "comment-1");
        assertTrue(current() instanceof MessagesFragment);
        openPush("invitations", "invitation", "");
        assertTrue(current() instanceof InterestsFragment);
    }

    @Test
    public void pushTappedWhileLoggedOutOpensAfterLogin() {
        launch(new Intent(app(), MainActivity.class).putExtra("push_route", "job/demo-j5"));
        assertTrue(current() instanceof WelcomeFragment);
        submitLogin("worker");
        waitForScreen(JobDetailFragment.class);
        waitForText("Profesor/a de inglés");
    }

    @Test
    public void pushTappedOnAColdStartOpensAfterTheSplash() {
        loginAs("worker");
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)
                .putExtra("push_route", "job/demo-j5").putExtra("type", "new_job")).setup();
        activity = controller.get();
        waitForScreen(JobDetailFragment.class);
        waitForText("Profesor/a de inglés");
    }

    @Test
    public void mutedNotificationsDropThePush() {
        loginAs("worker");
        SessionManager.get(app()).setNotificationsEnabled(false);
        Robolectric.setupService(ValviVanMessagingService.class)
                .onMessageReceived(push("push-muted", "Silenciada", "job/demo-j5", "new_job", "demo-j5"));
        assertTrue(posted().isEmpty());
        assertTrue(LocalDb.get(app()).getCachedNotifications().stream()
                .noneMatch(n -> "push-muted".equals(n.notificationId)));
    }

    // ----- Crash report -----

    @Test
    public void crashReportStaysWhenCancelledAndGoesWhenDeleted() throws Exception {
        try (FileOutputStream out = new FileOutputStream(CrashHandler.crashFile(app()))) {
            out.write("java.lang.IllegalStateException: guardado\n".getBytes());
        }
        launch();
        assertTrue(shows("java.lang.IllegalStateException: guardado"));
        ShadowDialog.getLatestDialog().onBackPressed();
        idle(500);
        assertFalse(shows("La app se cerró la vez anterior"));
        assertTrue(CrashHandler.hasReport(app()));
        controller.pause().stop().destroy();
        launch();
        clickText("Borrar");
        assertFalse(CrashHandler.hasReport(app()));
    }

    // ----- Metrics queue and offline queue (a build with a backend, offline) -----

    @Test
    @Config(shadows = ShadowBackendBuild.class, instrumentedPackages = "com.valvivan.job.data")
    public void metricsQueueKeeps200AndFlushesInBatchesOf50() throws Exception {
        signedIn("u1");
        goOffline(true);
        Repository repo = Repository.get(app());
        for (int i = 0; i < 230; i++) repo.logMetric(event("s" + i), false);
        settle(repo);
        assertEquals(200, metricsQueue().length());

        // The network drops after the 50th send: one batch went out, the rest waits.
        Backend backend = backend(repo);
        backend.offlineAfter = 50;
        goOffline(false);
        repo.flushMetricsQueue();
        settle(repo);
        assertEquals(50, backend.metrics.get());
        assertEquals(150, metricsQueue().length());
    }

    @Test
    @Config(shadows = ShadowBackendBuild.class, instrumentedPackages = "com.valvivan.job.data")
    public void onlyOneCrashMetricIsInFlightUntilItIsSent() throws Exception {
        try (FileOutputStream out = new FileOutputStream(CrashHandler.crashFile(app()))) {
            out.write("java.lang.IllegalStateException: x\n".getBytes());
        }
        signedIn("u1");
        goOffline(true);
        Repository repo = Repository.get(app());
        repo.logMetric(event("crash-u1"), true);
        settle(repo);
        // Another account's crash is not even queued while the first one waits.
        signedIn("u2");
        repo.logMetric(event("crash-u2"), true);
        settle(repo);
        JSONArray queue = metricsQueue();
        assertEquals(1, queue.length());
        assertEquals("u1", queue.getJSONObject(0).getString("ownerId"));
        assertTrue(queue.getJSONObject(0).getBoolean("clearCrashFile"));

        // Sent by its owner: the report is deleted and the next crash metric goes out again.
        Backend backend = backend(repo);
        signedIn("u1");
        goOffline(false);
        repo.flushMetricsQueue();
        settle(repo);
        assertEquals(0, metricsQueue().length());
        assertFalse(CrashHandler.hasReport(app()));
        repo.logMetric(event("crash-again"), true);
        settle(repo);
        assertEquals(2, backend.metrics.get());
    }

    @Test
    @Config(shadows = ShadowBackendBuild.class, instrumentedPackages = "com.valvivan.job.data")
    public void offlineWritesAreQueuedInLocalDb() throws Exception {
        signedIn("u1");
        goOffline(true);
        Repository repo = Repository.get(app());
        ApiResult<?>[] saved = new ApiResult<?>[1];
        repo.saveJob("demo-j1", true, result -> saved[0] = result);
        repo.contactEvent("job", "demo-j1", "whatsapp");
        settle(repo);
        assertTrue(saved[0].ok && saved[0].queued);
        assertTrue(LocalDb.get(app()).isSaved("demo-j1"));
        assertEquals(2, repo.pendingCount());
        StringBuilder types = new StringBuilder();
        for (PendingAction action : LocalDb.get(app()).getPendingActions()) types.append(action.actionType).append(' ');
        assertTrue(types.toString(), types.toString().contains("saveJob") && types.toString().contains("contactEvent"));
        // The save is also counted as a metric, queued for later.
        assertTrue(metricsQueue().toString().contains("save_job"));
    }

    // ----- Background sync skip rules -----

    @Test
    @Config(shadows = ShadowBackendBuild.class, instrumentedPackages = "com.valvivan.job.data")
    public void syncWorkerSkipsOrRetries() throws Exception {
        goOffline(true);
        assertEquals(ListenableWorker.Result.success(), runSyncWorker());
        signedIn("u1");
        assertEquals(ListenableWorker.Result.retry(), runSyncWorker());
        SessionManager.get(app()).setDataSaver(true);
        assertEquals(ListenableWorker.Result.success(), runSyncWorker());
        SessionManager.get(app()).setDataSaver(false);
        SessionManager.get(app()).setDemoMode(true);
        assertEquals(ListenableWorker.Result.success(), runSyncWorker());
    }

    private static ListenableWorker.Result runSyncWorker() {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
        return new SyncWorker(app(), params).doWork();
    }

    // ----- Update state -----

    @Test
    public void updateNotNewerThanTheInstalledOneIsCleared() throws Exception {
        File apk = SystemJobsTest.storeDownloadedUpdate();
        app().getSharedPreferences(UpdateWorker.PREFS, 0).edit()
                .putInt(UpdateWorker.PENDING_VERSION_CODE, 77).putInt(UpdateWorker.DOWNLOADED_VERSION_CODE, 77).commit();
        SystemJobsTest.allowInstaller();
        launch();
        assertFalse(UpdateWorker.hasPendingUpdate(app()));
        assertFalse(app().getSharedPreferences(UpdateWorker.PREFS, 0).contains(UpdateWorker.PENDING_APK_URL));
        Intent started = org.robolectric.Shadows.shadowOf(app()).getNextStartedActivity();
        assertTrue(started == null || !Intent.ACTION_VIEW.equals(started.getAction()));
        assertTrue(apk.exists());
    }

    @Test
    public void failedUpdateDownloadOffersToRetry() {
        // Nothing listens on port 1 here: the connection is refused.
        SystemJobsTest.storePendingUpdate("https://127.0.0.1:1/ValviVan.apk");
        loginAs("worker");
        click(R.id.nav_notifications);
        waitForScreen(NotificationsFragment.class);
        click(R.id.btn_download_update);
        waitUntil("failure notification", () -> postedTitled("No se pudo descargar la actualización") != null);
        idle(1000);
        assertTrue(shows("Nueva versión disponible. Toca para descargar."));
        assertTrue(find(R.id.btn_download_update).isEnabled());
        assertTrue(UpdateWorker.hasPendingUpdate(app()));
    }

    // ----- Web links -----

    @Test
    public void onlyWebLinksWithAuthMaterialGoBackToTheBrowser() {
        for (String link : new String[]{"https://profile-pages.example/auth?code=abc", "https://jobsite.example/#access_token=t",
                "https://jobsite.example/cb?type=recovery"}) {
            assertTrue(link, Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get().isFinishing());
        }
        MainActivity jobLink = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://jobsite.example/ofertas/demo-j5"))).create().get();
        assertFalse(jobLink.isFinishing());
        int toChrome = 0;
        for (Intent next; (next = org.robolectric.Shadows.shadowOf(app()).getNextStartedActivity()) != null; ) {
            if ("com.android.chrome".equals(next.getPackage())) toChrome++;
        }
        assertEquals(3, toChrome);
    }
}
