/*
 * Starts the app's background and system entry points the way Android would, under Robolectric:
 * the crash handler, the push messaging service, connectivity callbacks, WorkManager workers, the
 * update download and installer, session expiry, contact tracking and the web auth callback.
 * prepare and cleanUp wrap every test: prepareDevice sends https to a dead local proxy port,
 * resets WorkManager's static instances and fakes a validated mobile network, and cleanUpDevice
 * undoes the proxy and the TLS default. Static helpers shared by the tests swap in a recording
 * demo backend, build push messages, read posted notifications and WorkInfo, toggle connectivity,
 * and seed or serve updates.
 */
package com.valvivan.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.valvivan.job.data.DemoApiClient;
import com.valvivan.job.data.LocalDb;
import com.valvivan.job.data.PendingAction;
import com.valvivan.job.data.Repository;
import com.valvivan.job.data.SessionManager;
import com.valvivan.job.data.UpdateWorker;
import com.valvivan.job.model.AppNotification;
import com.valvivan.job.model.Job;
import com.valvivan.job.ui.JobDetailFragment;
import com.valvivan.job.ui.MainActivity;
import com.valvivan.job.ui.NotificationsFragment;
import com.valvivan.job.ui.WelcomeFragment;
import com.valvivan.job.util.CrashHandler;
import com.valvivan.job.util.ValviVanMessagingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** The background and system jobs (B1–B21), each started as the system starts it. */
public class SystemJobsTest extends UiTestBase {

    @Before
    public void prepare() throws Exception {
        // Runs before every test, so each one starts with a fresh WorkManager and a validated
        // network.
        prepareDevice();
    }

    @After
    public void cleanUp() {
        // Restores the proxy properties and TLS default after every test, including those that
        // never touched them.
        cleanUpDevice();
    }

    /**
     * Captured when the class loads, before updateServer replaces the default, so cleanUpDevice
     * can put the JVM's original factory back.
     */
    private static final SSLSocketFactory DEFAULT_TLS = HttpsURLConnection.getDefaultSSLSocketFactory();

    static void cleanUpDevice() {
        // Clearing the proxy properties lets later tests or classes reach hosts directly again.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(DEFAULT_TLS);
    }

    /**
     * https to other hosts than this machine goes to a proxy port here where nothing listens, so
     * the update server and backend are refused without a look-up. WorkManager keeps a static
     * instance bound to the first test's Application, and runs work in-process only in the app's
     * default process (named after the package) on a validated network.
     */
    static void prepareDevice() throws Exception {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        // Nulling both static fields makes the next WorkManager.getInstance build a new instance
        // for the current test's Application. The names must match fields of WorkManagerImpl, or
        // Class.forName or getDeclaredField throws and the test fails before it starts.
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            Field field = Class.forName("androidx.work.impl.WorkManagerImpl").getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active Network is kept in a static field so goOffline can pass that same object to
        // every registered callback.
        network = cm.getActiveNetwork();
        app().getApplicationInfo().processName = app().getPackageName();
        // A connected mobile NetworkInfo, also kept so goOffline can restore it when coming back
        // online.
        networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(networkInfo);
        // The capabilities are read, given INTERNET and VALIDATED, and written back for the same
        // network, which is what the javadoc's validated network needs.
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(network, caps);
    }

    /**
     * Set by prepareDevice before each test and read by goOffline.
     */
    static Network network;
    /**
     * The connected info that goOffline(false) puts back as the active network info.
     */
    static NetworkInfo networkInfo;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The demo backend, recording the calls that leave no trace in demo mode. */
    static class RecordingDemo extends DemoApiClient {
        /**
         * Synchronized because worker threads add entries while the test thread polls the list
         * with contains.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        RecordingDemo(Context context) {
            super(context);
        }

        @Override
        public com.valvivan.job.data.ApiResult<JSONObject> uploadPhoto(String kind, String jobId, String image, String thumb) {
            // Records only whether an image was passed, never its content: a profile photo with
            // data becomes "uploadPhoto profile true".
            calls.add("uploadPhoto " + kind + " " + (image != null && !image.isEmpty()));
            // Delegates to the demo client so the app gets its usual demo answer.
            return super.uploadPhoto(kind, jobId, image, thumb);
        }

        @Override
        public com.valvivan.job.data.ApiResult<Void> contactEvent(String type, String id, String channel) {
            // One entry per call, for example "contactEvent job demo-j1 whatsapp".
            calls.add("contactEvent " + type + " " + id + " " + channel);
            return super.contactEvent(type, id, channel);
        }
    }

    /**
     * Replaces the private demoClient field of the Repository singleton through reflection and
     * returns the recorder. Tests call it before launching or logging in, so the calls they wait
     * for go through the recorder.
     */
    static RecordingDemo recordDemoCalls() throws Exception {
        RecordingDemo demo = new RecordingDemo(app());
        Field field = Repository.class.getDeclaredField("demoClient");
        field.setAccessible(true);
        field.set(Repository.get(app()), demo);
        return demo;
    }

    /**
     * Builds the push that FCM would deliver, with every field in the data map; the message id is
     * "fcm-" plus the notification id, and the body text is always the same.
     */
    static RemoteMessage push(String id, String title, String route, String type, String entity) {
        return new RemoteMessage.Builder("valvivan@fcm.googleapis.com")
                .setMessageId("fcm-" + id)
                .addData("notificationId", id)
                .addData("title", title)
                .addData("body", "Toca para verlo")
                .addData("route", route)
                .addData("type", type)
                .addData("entity_id", entity)
                .build();
    }

    /**
     * Every notification currently held by the shadow NotificationManager, in one list.
     */
    static List<Notification> posted() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /**
     * Returns the first posted notification whose EXTRA_TITLE equals title, or null when none
     * does, which tests use both to fetch and to check absence.
     */
    static Notification postedTitled(String title) {
        for (Notification n : posted()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        return null;
    }

    /**
     * unique true queries work by unique name, false by tag. The futures are awaited with get, and
     * any failure is rethrown as AssertionError, so it fails the test even from inside a waitUntil
     * condition.
     */
    static List<WorkInfo> work(String uniqueNameOrTag, boolean unique) {
        try {
            WorkManager wm = WorkManager.getInstance(app());
            return unique ? wm.getWorkInfosForUniqueWork(uniqueNameOrTag).get()
                    : wm.getWorkInfosByTag(uniqueNameOrTag).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Simulates losing or regaining the network. Offline marks the default network inactive, drops
     * the active network info and calls onLost; online restores networkInfo and calls onAvailable.
     */
    static void goOffline(boolean offline) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(cm);
        shadow.setDefaultNetworkActive(!offline);
        shadow.setActiveNetworkInfo(offline ? null : networkInfo);
        // Iterates over a copy, so a callback that registers or unregisters during the loop does
        // not change the list being walked.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadow.getNetworkCallbacks())) {
            if (offline) callback.onLost(network); else callback.onAvailable(network);
        }
    }

    @Test
    public void crashIsWrittenAndShownOnTheNextStart() throws Exception {
        // The thread dies with an uncaught exception, and join waits for it to end before the
        // crash file is checked.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("fallo de prueba");
        }, "hilo-de-prueba");
        crashing.start();
        crashing.join();
        File report = CrashHandler.crashFile(app());
        assertTrue(report.exists());

        // The next start must turn the stored report into a dialog with the app version, the
        // thread name and the exception line.
        launch();
        assertTrue(shows("La app se cerró la vez anterior"));
        assertTrue(shows("ValviVan 2.11.52 (77)"));
        assertTrue(shows("Hilo: hilo-de-prueba"));
        assertTrue(shows("java.lang.IllegalStateException: fallo de prueba"));
        // Sharing opens a chooser that wraps a text intent containing the report. Afterwards the
        // report file is gone, so it is shown only once.
        clickText("Compartir");
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("fallo de prueba"));
        assertFalse(report.exists());
    }

    @Test
    public void crashMetricIsSkippedInDemoAndTheReportKept() throws Exception {
        loginAs("worker");
        // A one-line report is written after login, and pause/resume gives the activity a chance
        // to handle it.
        try (FileOutputStream out = new FileOutputStream(CrashHandler.crashFile(app()))) {
            out.write("java.lang.IllegalStateException: x\n".getBytes());
        }
        controller.pause().resume();
        idle(1500);
        // In demo mode the report survives, since the crash metric is not sent.
        assertTrue(CrashHandler.hasReport(app()));
    }

    @Test
    public void pushIsCachedNotifiedAndBroadcast() {
        loginAs("worker");
        // setupService creates the service as the system would, and the message is then delivered
        // directly to onMessageReceived.
        Robolectric.setupService(ValviVanMessagingService.class)
                .onMessageReceived(push("push-n1", "Nueva oferta cerca de ti", "job/demo-j5", "new_job", "demo-j5"));

        // True if any cached notification has this id, this route and is still unread.
        boolean cached = false;
        for (AppNotification n : LocalDb.get(app()).getCachedNotifications()) {
            cached |= "push-n1".equals(n.notificationId) && "job/demo-j5".equals(n.route) && !n.read;
        }
        assertTrue(cached);
        Notification child = postedTitled("Nueva oferta cerca de ti");
        Notification summary = postedTitled("Notificaciones de ofertas");
        // Exactly two: the offer notification and the group summary created alongside it.
        assertEquals(2, posted().size());
        assertEquals("ofertas", child.getChannelId());
        assertEquals(child.getGroup(), summary.getGroup());
        // The summary carries the group-summary flag bit and shares the child's group key.
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        boolean broadcast = false;
        // At least one ACTION_NOTIFICATIONS_CHANGED broadcast must have been sent.
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            broadcast |= MainActivity.ACTION_NOTIFICATIONS_CHANGED.equals(sent.getAction());
        }
        assertTrue(broadcast);
    }

    @Test
    public void tappingAPushOpensItsRoute() {
        loginAs("worker");
        Robolectric.setupService(ValviVanMessagingService.class)
                .onMessageReceived(push("push-n2", "Tu oferta guardada", "job/demo-j5", "new_job", "demo-j5"));
        // getSavedIntent unwraps the PendingIntent that a tap would fire; its push_route extra
        // carries the push route.
        Intent tap = shadowOf(postedTitled("Tu oferta guardada").contentIntent).getSavedIntent();
        assertEquals("job/demo-j5", tap.getStringExtra("push_route"));
        // Delivering it through newIntent mimics a tap while the activity is running.
        controller.newIntent(tap);
        waitForScreen(JobDetailFragment.class);
        waitForText("Profesor/a de inglés");
    }

    @Test
    public void pushTokenIsKeptLocallyInDemo() {
        loginAs("worker");
        // In demo mode the new token only has to land in SessionManager.
        Robolectric.setupService(ValviVanMessagingService.class).onNewToken("token-de-prueba");
        assertEquals("token-de-prueba", SessionManager.get(app()).getFcmToken());
    }

    @Test
    public void notificationPermissionIsAskedOnce() {
        // With the permission denied, the activity has a reason to ask for it.
        shadowOf(app()).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        loginAs("worker");
        controller.pause().resume();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        assertEquals(1301, asked.requestCode);
        // A second resume must not ask again: the last request is still the very same object.
        controller.pause().resume();
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void offlineBannerAndSyncOnReconnect() {
        loginAs("worker");
        View banner = activity.findViewById(R.id.offline_banner);
        TextView text = activity.findViewById(R.id.offline_banner_text);
        assertEquals(View.GONE, banner.getVisibility());
        // Losing the network shows the banner with the offline text.
        goOffline(true);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(activity.getString(R.string.offline_banner), text.getText().toString());
        // Reconnecting swaps to the online text while the banner stays up until sync ends.
        goOffline(false);
        assertEquals(activity.getString(R.string.online_banner), text.getText().toString());
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The demo sync answers at once and hides the banner; nothing needs review.
        waitUntil("sync done", () -> banner.getVisibility() == View.GONE);
        // No sync failure message may be visible once the banner is gone.
        assertFalse(shows(activity.getString(R.string.sync_failed)));
    }

    @Test
    public void manualSyncShowsTheDemoSummary() {
        loginAs("worker");
        click(R.id.nav_profile);
        click(R.id.btn_sync);
        // The demo sync reports zero items in each of the three counts.
        waitForText("Sincronizado: 0 · Pendiente: 0 · Revisar: 0");
    }

    @Test
    public void syncWorkerRunsAfterEnteringTheApp() {
        loginAs("worker");
        waitUntil("sync worker finished", () -> {
            // Exactly one run of the unique work "valvivan-sync", and it must reach SUCCEEDED;
            // in-process execution relies on the setup in prepareDevice.
            List<WorkInfo> infos = work("valvivan-sync", true);
            return infos.size() == 1 && infos.get(0).getState() == WorkInfo.State.SUCCEEDED;
        });
    }

    @Test
    public void updateCheckAtStartRetriesWhenTheManifestIsUnreachable() {
        launch();
        waitUntil("update check retried", () -> {
            // Work tagged with UpdateWorker's class name. At least one run attempt while back in
            // ENQUEUED means the run failed and was scheduled again; the proxy set up in
            // prepareDevice makes the manifest unreachable.
            List<WorkInfo> infos = work(UpdateWorker.class.getName(), false);
            return !infos.isEmpty() && infos.get(0).getRunAttemptCount() >= 1
                    && infos.get(0).getState() == WorkInfo.State.ENQUEUED;
        });
        // The failed check stored no pending update.
        assertFalse(UpdateWorker.hasPendingUpdate(app()));
    }

    @Test
    public void pendingUpdateDownloadsWithProgressAndOpensTheInstaller() throws Exception {
        // 300,000 bytes, so the handler sends 150,000 and then waits for the latch.
        byte[] apk = new byte[300_000];
        CountDownLatch rest = new CountDownLatch(1);
        HttpsServer server = updateServer(apk, rest);
        try {
            // The URL points at the test server's ephemeral port.
            storePendingUpdate("https://127.0.0.1:" + server.getAddress().getPort() + "/ValviVan.apk");
            allowInstaller();
            loginAs("worker");
            click(R.id.nav_notifications);
            waitForScreen(NotificationsFragment.class);
            assertTrue(shows("Actualización disponible"));
            click(R.id.btn_download_update);
            // Half the file has come: the card and the notification show the progress.
            TextView percent = current().getView().findViewById(R.id.update_download_percent);
            // The pattern needs two digits from 10 to 99 before "% · "; with half the bytes sent
            // and the full length declared, the client can reach about 50%, but not 100%.
            waitUntil("download progress", () -> percent.getText().toString().matches("[1-9][0-9]% · .*")
                    && postedTitled("Descargando actualización…") != null);
            assertTrue(shows("Descargando actualización…"));
            // The download button stays disabled while a download runs.
            assertFalse(((TextView) find(R.id.btn_download_update)).isEnabled());
            // Releases the second half so the download can finish.
            rest.countDown();
            waitUntil("download ready", () -> shows("Actualización lista para instalar."));
            assertTrue(shows("100% · "));
            assertNotNull(postedTitled("Actualización lista. Toca para instalar"));
            clickText("Instalar");
            Intent install = shadowOf(app()).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("com.valvivan.job.fileprovider", install.getData().getAuthority());
        } finally {
            // Counted down again in finally so a failed test does not leave the handler waiting up
            // to 20 seconds; counting down an already open latch does nothing.
            rest.countDown();
            server.stop(0);
        }
    }

    /**
     * Writes the pending-update keys with commit, which writes synchronously, so they are in place
     * before the app reads them.
     */
    static void storePendingUpdate(String apkUrl) {
        app().getSharedPreferences(UpdateWorker.PREFS, 0).edit()
                .putInt(UpdateWorker.PENDING_VERSION_CODE, 78)
                .putString(UpdateWorker.PENDING_VERSION_NAME, "2.12.0")
                .putString(UpdateWorker.PENDING_APK_URL, apkUrl)
                .commit();
    }

    /**
     * The update file served over https from 127.0.0.1 with a certificate made for the test; the
     * second half waits for the latch so the progress can be seen.
     */
    static HttpsServer updateServer(byte[] body, CountDownLatch rest) throws Exception {
        // createTempFile leaves an empty file; it is deleted so keytool creates the keystore
        // itself at that path.
        File store = File.createTempFile("update-server", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "local", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "secreto", "-keypass", "secreto")
                .redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secreto".toCharArray());
        }
        // One store serves as both key and trust material: the server presents the certificate and
        // the client trusts it because it is in the same store.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secreto".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Replacing the JVM-wide default makes the app's HttpsURLConnection trust this
        // certificate; cleanUpDevice restores the original.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        // Port 0 lets the system pick a free port, which the test reads back through getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // A cached pool keeps an exchange blocked on the latch from stalling other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/ValviVan.apk", exchange -> {
            // The full length is declared up front, so the client knows the total size and can
            // compute a percentage from the first half.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                // If the latch is not released within 20 seconds, await returns false and the rest
                // is still sent.
                rest.await(20, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which catching InterruptedException clears.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        return server;
    }

    @Test
    public void downloadedUpdateOpensTheInstallerOnStart() throws Exception {
        // Stores a file already marked as downloaded, so on start the app can hand it to the
        // installer without any network.
        File apk = storeDownloadedUpdate();
        allowInstaller();
        launch();
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.valvivan.job.fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith(apk.getName()));
        // Once the installer is opened, the downloaded flag is cleared.
        assertFalse(app().getSharedPreferences(UpdateWorker.PREFS, 0).getBoolean(UpdateWorker.DOWNLOADED_APK, false));
    }

    /**
     * Writes a two-byte file to the app's external "updates" folder and commits every pending and
     * downloaded key, pointing DOWNLOADED_APK_PATH at that file.
     */
    static File storeDownloadedUpdate() throws Exception {
        File dir = new File(app().getExternalFilesDir(null), "updates");
        dir.mkdirs();
        File apk = new File(dir, "ValviVan-update.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[]{'P', 'K'});
        }
        app().getSharedPreferences(UpdateWorker.PREFS, 0).edit()
                .putInt(UpdateWorker.PENDING_VERSION_CODE, 78)
                .putString(UpdateWorker.PENDING_VERSION_NAME, "2.12.0")
                .putString(UpdateWorker.PENDING_APK_URL, "https://updates.example/ValviVan.apk")
                .putBoolean(UpdateWorker.DOWNLOADED_APK, true)
                .putString(UpdateWorker.DOWNLOADED_APK_PATH, apk.getAbsolutePath())
                .putInt(UpdateWorker.DOWNLOADED_VERSION_CODE, 78)
                .putBoolean(UpdateWorker.DOWNLOAD_REQUESTED, true)
                .commit();
        return apk;
    }

    /**
     * Registers an installer activity with a VIEW filter for the content scheme and the APK MIME
     * type, so the install intent resolves to an activity in the shadow package manager.
     */
    static void allowInstaller() throws Exception {
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("application/vnd.android.package-archive");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(installer, filter);
    }

    @Test
    public void unreadBadgeOnTheBottomBar() {
        loginAs("worker");
        BottomNavigationView nav = activity.findViewById(R.id.bottom_nav);
        // The badge must exist and be visible; getBadge returns null until one has been created.
        waitUntil("unread badge", () -> nav.getBadge(R.id.nav_notifications) != null
                && nav.getBadge(R.id.nav_notifications).isVisible());
    }

    @Test
    public void companyDotAndBellAnimateEveryTenSeconds() {
        loginAs("company");
        waitUntil("unread dot", () -> current().getView().findViewById(R.id.company_notification_dot)
                .getVisibility() == View.VISIBLE);
        // Animations end at once here: the pulse leaves the dot at scale 1, and the bell's drawable
        // (a still PNG in the app) is swapped for an animatable one to see it started.
        View dot = find(R.id.company_notification_dot);
        // Shrinking the dot first makes the pulse observable, since the pulse ends at scale 1.
        dot.setScaleX(0.5f);
        AnimationDrawable ring = new AnimationDrawable();
        ring.addFrame(new ColorDrawable(Color.RED), 100);
        ring.addFrame(new ColorDrawable(Color.BLUE), 100);
        ((ImageView) find(R.id.btn_notifications)).setImageDrawable(ring);
        // 10.5 seconds runs just past one ten-second period, so both the pulse and the bell
        // animation have started.
        idle(10_500);
        assertEquals(1f, dot.getScaleX(), 0.001f);
        assertTrue(ring.isRunning());
    }

    @Test
    public void expiredSessionReturnsToWelcome() {
        loginAs("worker");
        // What Repository does after a refresh fails on AUTH_REQUIRED.
        SessionManager.get(app()).logout();
        // With the flag set, pause/resume gives the activity the moment to notice that the session
        // expired.
        SessionManager.get(app()).setAuthExpired(true);
        controller.pause().resume();
        idle(1000);
        assertTrue(current() instanceof WelcomeFragment);
        assertTrue(shows("Tu sesión caducó. Vuelve a iniciar sesión."));
        // The flag is cleared once the message has been shown, so it appears only once.
        assertFalse(SessionManager.get(app()).isAuthExpired());
    }

    @Test
    public void pendingProfilePhotoIsUploadedAfterLogin() throws Exception {
        // A real 64×64 PNG in the cache dir, so the stored photo uri points at an image that
        // exists.
        File photo = new File(app().getCacheDir(), "perfil.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The photo uri is stored before launch, so it is already waiting when the login happens.
        SessionManager.get(app()).setPhotoUri(Uri.fromFile(photo).toString());
        RecordingDemo demo = recordDemoCalls();
        launch();
        logIn("worker");
        // "true" in the recorded call shows that a non-empty image was sent.
        waitUntil("photo upload", () -> demo.calls.contains("uploadPhoto profile true"));
    }

    @Test
    public void anotherAccountWipesTheOfflineData() {
        loginAs("company");
        String first = SessionManager.get(app()).getUserId();
        LocalDb db = LocalDb.get(app());
        // A draft and a queued action make up the offline work, both owned by the first user as
        // the meta entry shows.
        Job draft = new Job("draft-1", "Borrador guardado", "Empresa", "La Habana");
        db.saveDraft(draft);
        db.enqueue(new PendingAction("action-1", "saveJob", "{}", "2024-01-01T00:00:00Z"));
        assertEquals(first, db.getMeta("offline_owner_user_id"));
        click(R.id.nav_profile);
        click(R.id.btn_logout);
        // Logging out needs confirming through the dialog's positive button.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        waitForScreen(WelcomeFragment.class);
        logIn("worker");
        String second = SessionManager.get(app()).getUserId();
        assertFalse(first.equals(second));
        // A different account logging in leaves no offline work behind and becomes the new owner.
        assertEquals(0, db.getOfflineWorkCount());
        assertEquals(second, db.getMeta("offline_owner_user_id"));
    }

    @Test
    public void contactTapIsRecorded() throws Exception {
        RecordingDemo demo = recordDemoCalls();
        loginAs("worker");
        activity.openJobDetail("demo-j1");
        waitForScreen(JobDetailFragment.class);
        // The first WhatsApp button opens a sheet tagged "contact"; the contact event is waited
        // for after the button is clicked again once that sheet is up.
        waitUntil("contact options", () -> current().getView().findViewById(R.id.btn_whatsapp).getVisibility() == View.VISIBLE);
        click(R.id.btn_whatsapp);
        waitUntil("contact sheet", () -> activity.getSupportFragmentManager().findFragmentByTag("contact") != null);
        idle(800);
        click(R.id.btn_whatsapp);
        waitUntil("contact event", () -> demo.calls.contains("contactEvent job demo-j1 whatsapp"));
    }

    @Test
    public void webAuthLinkGoesBackToTheBrowser() {
        Uri link = Uri.parse("https://jobsite.example/auth/callback?code=abc123");
        // Only create is run: the activity must already be finishing, having passed the link on.
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, link)).create();
        assertTrue(started.get().isFinishing());
        Intent browser = shadowOf(app()).getNextStartedActivity();
        assertEquals(link, browser.getData());
        // The link goes to a fixed browser package, and the activity clears its own intent data so
        // the link is not handled again.
        assertEquals("com.android.chrome", browser.getPackage());
        assertNull(started.get().getIntent().getData());
        // Destroying the controller releases the activity built only for this test.
        started.destroy();
    }
}
