/*
 * Runs the jobs both roles share, such as a job's detail, reactions, comments, sharing, reports,
 * saved jobs, notifications, the profile and its settings, links, layout toggles, shake reporting
 * and the update card, each from MainActivity as a logged-in worker. SharedSteps supplies the
 * steps these tests share. They include searching and opening a job, walking view trees by text,
 * type, id or content description, and finding the topmost dialog. They also wait until Repository
 * is idle, send accelerometer events and seed update preferences. Most tests tap, then wait for a
 * text or condition before asserting, because the repository answers off the main thread. After
 * each test the night mode goes back to following the system, since AppCompat holds it for the
 * whole process.
 */
package com.valvivan.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.ComponentDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.valvivan.job.data.Repository;
import com.valvivan.job.ui.EditProfileFragment;
import com.valvivan.job.ui.JobDetailFragment;
import com.valvivan.job.ui.MessagesFragment;
import com.valvivan.job.ui.ProfileFragment;
import com.valvivan.job.ui.SavedJobsFragment;
import com.valvivan.job.ui.WelcomeFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The jobs both roles share, each done from MainActivity as a user does it. */
public class SharedJobsTest extends SharedSteps {

    // ---- a job's detail and what is done on it ------------------------------------

    @Test
    public void jobDetailShowsBadgesSectionsSimilarOffersAndMatchReasons() {
        // Each test starts from a fresh login as the worker role and reaches the screen under test
        // by taps.
        loginAs("worker");
        openJob("Android", "Desarrollador Android (Java)");
        waitForText("Diseñador/a gráfico/a");
        waitForText("Por qué encaja contigo");
        waitForText("Llamar");
        // The match ring exposes its score only through its content description, so the 92 is
        // checked there.
        assertTrue(find(R.id.match_ring).getContentDescription().toString().contains("92"));
        assertTrue(shows("Verificada") && shows("Contacto disponible") && shows("Ofertas similares"));
        assertTrue(shows("WhatsApp") && shows("En tu provincia"));
        // Tapping the requirements header collapses that section, hiding its items.
        click(R.id.btn_section_req);
        assertFalse(shows("Experiencia con REST y SQLite"));
        // Taken before liking a similar offer, so the main offer's counts can be shown unchanged
        // afterwards.
        String counts = counts();
        click(inRow("Diseñador/a gráfico/a", R.id.btn_like));
        // The similar card's like button flips its description to the remove-like label once the
        // like lands.
        waitUntil("the similar offer liked", () -> "Quitar Me gusta".contentEquals(
                inRow("Diseñador/a gráfico/a", R.id.btn_like).getContentDescription()));
        // The answer is awaited too: it may not apply to the shown offer, nor outlive this test.
        waitForRepository();
        // Liking a similar offer must not move the counts of the offer being viewed.
        assertEquals(counts, counts());
        click(R.id.trust_verified);
        waitForText("¿Qué significa verificada?");
    }

    @Test
    public void likeAndDislikeAJob() {
        loginAs("worker");
        openJob("inglés", "Profesor/a de inglés");
        click(R.id.btn_like);
        // Counts read likes/dislikes: a like gives 1/0, a dislike then moves it to 0/1, and a
        // second dislike clears it to 0/0.
        waitUntil("1 like", () -> counts().equals("1/0"));
        click(R.id.btn_dislike);
        waitUntil("moved to dislike", () -> counts().equals("0/1"));
        click(R.id.btn_dislike);
        waitUntil("no reaction", () -> counts().equals("0/0"));
    }

    @Test
    public void commentReplyAndMention() {
        loginAs("worker");
        openJob("línea", "Cocinero/a de línea");
        click(R.id.btn_comments);
        waitForText("Aún no hay comentarios.");
        sendComment("Hola");
        waitForText("Comentarios (1)");
        // Waits for the reply action of the first comment before tapping it.
        waitForText("↪  Responder");
        clickText("↪  Responder");
        waitForText("Respondiendo a @Maria ×");
        // Replying prefills the author's mention followed by one space, ready for the text.
        assertEquals("@Maria ", sheetInput().getText().toString());
        sendComment("@Maria ok");
        waitForText("Comentarios (2)");
        waitForText("@Maria ok");
        // Reply mode stays on after sending, so the banner is still shown.
        assertTrue(shows("Respondiendo a @Maria"));
        // A partial mention makes the matching name appear as a suggestion; tapping it completes
        // the mention and adds a space.
        sheetInput().setText("Gracias @Ma");
        waitForText("@Maria");
        clickText("@Maria");
        assertEquals("Gracias @Maria ", sheetInput().getText().toString());
        closeSheet();
        // After the sheet closes, the detail's counter must show both comments.
        assertEquals("2", this.<TextView>find(R.id.comment_count).getText().toString());
    }

    @Test
    public void deleteMyCommentWithItsReplies() {
        loginAs("worker");
        openJob("línea", "Cocinero/a de línea");
        click(R.id.btn_comments);
        waitForText("Aún no hay comentarios.");
        sendComment("Hola");
        waitForText("↪  Responder");
        clickText("↪  Responder");
        sendComment("@Maria ok");
        waitForText("Comentarios (2)");
        waitForText("@Maria ok");
        clickText("Eliminar");
        // Deleting the parent asks first and names its reply count, here one.
        waitForText("Se borrarán también sus 1 respuestas. ¿Quieres continuar?");
        clickText("Borrar");
        // Confirming removes the parent and its reply, so the count falls from 2 to 0.
        waitForText("Comentarios (0)");
        waitForText("Aún no hay comentarios.");
    }

    @Test
    public void messagesInboxOfAWorkerHoldsTheCommentsOnTheirProfile() {
        loginAs("worker");
        click(R.id.btn_messages);
        waitForScreen(MessagesFragment.class);
        waitForText("Aún no hay comentarios recibidos.");
        type(R.id.message_input, "Hola perfil");
        click(R.id.message_send);
        // A comment sent here must appear in the inbox and replace the empty-state text.
        waitForText("Hola perfil");
        assertFalse(shows("Aún no hay comentarios recibidos."));
    }

    @Test
    public void shareAJobCopiesItsLinkAndOpensTheChooser() {
        loginAs("worker");
        openJob("Android", "Desarrollador Android (Java)");
        click(R.id.btn_share);
        clickText("Copiar enlace");
        waitForText("Enlace copiado.");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied link ends with the job's id query, which the later link call opens again.
        assertTrue(copied.endsWith("?id=demo-j2"));
        click(R.id.btn_share);
        // clickChoice takes the last match in the top window, so it hits the option rather than a
        // title with the same text.
        clickChoice("Compartir");
        // Sharing must start a chooser intent, not a target app directly.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        back();
        // Reopening the copied link must land on the same job's detail.
        link(copied);
        waitForScreen(JobDetailFragment.class);
        waitForText("Desarrollador Android (Java)");
    }

    @Test
    public void reportAJob() {
        loginAs("worker");
        openJob("Android", "Desarrollador Android (Java)");
        click(R.id.btn_report);
        clickText("Pide dinero por adelantado");
        // Picking a reason sends the report at once, with no further confirmation.
        waitForText("Reporte enviado. Gracias por avisarnos.");
    }

    @Test
    public void savedJobsListAndRemove() {
        loginAs("worker");
        openJob("inglés", "Profesor/a de inglés");
        click(R.id.btn_save_bottom);
        waitForText("Oferta guardada.");
        back();
        click(R.id.nav_profile);
        click(R.id.card_saved_jobs);
        waitForScreen(SavedJobsFragment.class);
        waitForText("Profesor/a de inglés");
        // In the saved list the save button removes the offer, and the list falls back to its
        // empty state.
        click(R.id.btn_save);
        waitForText("Oferta quitada de guardadas.");
        waitUntil("empty state", () -> visible(R.id.empty_state) && !shows("Profesor/a de inglés"));
    }

    // ---- notifications -----------------------------------------------------------

    @Test
    public void openANotification() {
        loginAs("worker");
        click(R.id.nav_notifications);
        waitForText("Nueva oferta que combina contigo");
        // Two notifications start unread; opening one must leave exactly one dot.
        assertEquals(2, visibleCount(R.id.unread_dot));
        clickText("Nueva oferta que combina contigo");
        waitForScreen(JobDetailFragment.class);
        waitForText("Desarrollador Android (Java)");
        back();
        waitForText("Bienvenido a ValviVan");
        waitUntil("one unread dot", () -> visibleCount(R.id.unread_dot) == 1);
        clickText("Bienvenido a ValviVan");
        // This notification leads to profile editing, not to a job.
        waitForScreen(EditProfileFragment.class);
    }

    @Test
    public void markAllNotificationsRead() {
        loginAs("worker");
        click(R.id.nav_notifications);
        waitForText("Nueva oferta que combina contigo");
        assertEquals(2, visibleCount(R.id.unread_dot));
        click(R.id.btn_mark_all);
        // The wait checks a row is shown too, so zero dots cannot pass on an empty screen.
        waitUntil("no unread dot", () -> shows("Bienvenido a ValviVan") && visibleCount(R.id.unread_dot) == 0);
    }

    @Test
    public void deleteOneNotification() {
        loginAs("worker");
        click(R.id.nav_notifications);
        waitForText("Bienvenido a ValviVan");
        // Lets the cached list's refresh finish first, so it cannot bring the row back after the
        // delete.
        waitForRepository();
        click(rowOf("Bienvenido a ValviVan").findViewById(R.id.btn_delete_notification));
        waitForText("¿Quieres borrar esta notificación?");
        clickText("Borrar");
        waitForText("Notificación borrada");
        waitUntil("one row left", () -> !shows("Bienvenido a ValviVan") && shows("Nueva oferta que combina contigo"));
    }

    @Test
    public void clearNotificationHistory() {
        loginAs("worker");
        click(R.id.nav_notifications);
        waitForText("Bienvenido a ValviVan");
        waitForRepository(); // the cached list is shown first; its refresh must not land after the clear
        click(R.id.btn_clear_history);
        clickText("Borrar");
        waitForText("Historial vaciado");
        assertFalse(shows("Bienvenido a ValviVan") || shows("Nueva oferta que combina contigo"));
        // Only the lookup matters here: the empty state must exist after the clear.
        find(R.id.empty_state);
    }

    @Test
    public void muteAndUnmuteNotifications() {
        loginAs("worker");
        click(R.id.nav_notifications);
        click(R.id.btn_prefs);
        waitForText("Notificaciones desactivadas");
        // Muted notifications dim the bell to 0.4 alpha; unmuting restores 1, and the profile
        // switch mirrors the state.
        assertEquals(0.4f, find(R.id.btn_prefs).getAlpha(), 0.01f);
        click(R.id.nav_profile);
        assertFalse(this.<android.widget.CompoundButton>find(R.id.switch_notifications).isChecked());
        click(R.id.nav_notifications);
        click(R.id.btn_prefs);
        waitForText("Notificaciones activadas");
        assertEquals(1f, find(R.id.btn_prefs).getAlpha(), 0.01f);
    }

    @Test
    public void openTheSystemNotificationSettings() {
        loginAs("worker");
        click(R.id.nav_notifications);
        click(R.id.btn_open_notification_settings);
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        // The settings intent must name this app's package, or the system page would not know
        // which app to show.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals(activity.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    // ---- the profile -----------------------------------------------------------

    @Test
    public void profileWithItsRatings() {
        loginAs("worker");
        click(R.id.nav_profile);
        waitForScreen(ProfileFragment.class);
        assertTrue(shows("Maria") && shows("Trabajador · Activa") && shows("Cuenta ValviVan"));
        // A profile without ratings shows a zero average and a zero count, and an empty-list
        // message.
        waitForText("0.0 · 0 valoraciones");
        waitForText("Aún no tienes valoraciones.");
    }

    @Test
    public void editTheProfile() {
        loginAs("worker");
        click(R.id.nav_profile);
        click(R.id.card_profile_progress);
        waitForScreen(EditProfileFragment.class);
        // Save stays disabled until the profile has loaded, and typing earlier could be
        // overwritten.
        waitUntil("profile loaded", () -> find(R.id.btn_save).isEnabled());
        type(R.id.input_display_name, "Mariela");
        type(R.id.input_phone, "55551234");
        clickThenLeave(R.id.btn_save, R.id.input_display_name, R.id.input_phone);
        waitForText("Perfil actualizado. ¡Gracias por cuidarlo!");
        waitForScreen(ProfileFragment.class);
        assertEquals("Mariela", this.<TextView>find(R.id.display_name).getText().toString());
    }

    @Test
    public void changeTheProfilePhotoFromTheGallery() throws Exception {
        loginAs("worker");
        click(R.id.nav_profile);
        click(R.id.avatar);
        clickText("Elegir de la galería");
        ShadowActivity shadow = Shadows.shadowOf(activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Answers the document picker with a file URI to a PNG written into the cache dir.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("galeria.png"))));
        waitForText("Foto de perfil actualizada.");
        find(R.id.avatar_photo);
    }

    @Test
    public void darkThemeRecreatesTheActivityInNightMode() throws Exception {
        loginAs("worker");
        click(R.id.nav_profile);
        // Must run before the theme change, or AppCompat would also recreate the activities of
        // earlier tests.
        forgetActivitiesOfEarlierTests();
        click(R.id.radio_theme_dark);
        // Night mode recreates the activity, so the controller hands back a new instance.
        waitUntil("recreated", () -> controller.get() != activity);
        // Later lookups search the activity field, so it must point at the recreated instance.
        activity = controller.get();
        idle(1000);
        // Masking keeps only the night bits of uiMode, which also holds the device type.
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        waitForScreen(ProfileFragment.class);
        assertTrue(this.<android.widget.RadioButton>find(R.id.radio_theme_dark).isChecked());
    }

    @Test
    public void dataSaverLoadsPagesOf15() {
        loginAs("worker");
        click(R.id.nav_profile);
        click(R.id.switch_data_saver);
        waitForText("Ahorro de datos activado");
        click(R.id.nav_search);
        // With data saver on, the first search page holds 15 offers.
        waitUntil("first page", () -> jobsInSearch() == 15);
    }

    @Test
    public void syncNow() {
        loginAs("worker");
        click(R.id.nav_profile);
        click(R.id.btn_sync);
        // With nothing queued, a sync reports zero synced, pending and to review.
        waitForText("Sincronizado: 0 · Pendiente: 0 · Revisar: 0");
    }

    @Test
    public void clearTheDownloadedCache() {
        loginAs("worker");
        click(R.id.nav_profile);
        click(R.id.btn_clear_cache);
        waitForText("Caché e información descargada eliminadas.");
    }

    @Test
    public void logOut() {
        loginAs("worker");
        click(R.id.nav_profile);
        click(R.id.btn_logout);
        waitForText("¿Seguro que quieres cerrar sesión?");
        clickChoice("Cerrar sesión");
        waitForScreen(WelcomeFragment.class);
        find(R.id.card_worker);
        // After logout the bottom navigation is hidden on the welcome screen.
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_nav).getVisibility());
    }

    // ---- links, layout toggles, shake, update ----------------------------------

    @Test
    public void deepLinkToAJobOpensAfterLogin() {
        // The job link arrives before login; it must still open the job once the worker signs in.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("valvivan://oferta/demo-j5")));
        submitLogin("worker");
        waitForScreen(JobDetailFragment.class);
        waitForText("Profesor/a de inglés");
    }

    @Test
    public void listLayoutAndPhotoToggles() {
        loginAs("worker");
        click(R.id.nav_search);
        waitUntil("cards", () -> jobsInSearch() > 0);
        RecyclerView list = find(R.id.list_jobs);
        // The default search layout uses view type 0 for its cards.
        assertEquals(0, list.getAdapter().getItemViewType(0));
        click(R.id.btn_view_toggle);
        // The first toggle switches to detail rows, which have a description view.
        waitUntil("detail rows", () -> list.getChildCount() > 0
                && list.getChildAt(0).findViewById(R.id.job_description) != null);
        click(R.id.btn_view_toggle);
        // The second toggle switches to a staggered grid whose cards hide the save button.
        assertTrue(list.getLayoutManager() instanceof StaggeredGridLayoutManager);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.btn_save).getVisibility());
        assertEquals("Mostrar fotos", find(R.id.btn_photo_toggle_save).getContentDescription());
        click(R.id.btn_photo_toggle_save);
        assertEquals("Ocultar fotos", find(R.id.btn_photo_toggle_save).getContentDescription());
    }

    @Test
    public void shakeOpensTheReportDialogAndSendsIt() {
        // Robolectric starts with no accelerometer, so one is registered before the app looks for
        // it.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Shadows.shadowOf(sensors).addSensor(accelerometer);
        loginAs("worker");
        shake(sensors, accelerometer);
        // Real sleep, because each shake is stamped with System.nanoTime and 400 ms lies inside
        // the window.
        sleep(400); // the peaks must be 250–900 ms apart on the clock the app reads
        shake(sensors, accelerometer);
        waitForText("Tu mensaje llega directo al equipo de ValviVan");
        sheetInput().setText("La lista no carga");
        clickText("Enviar");
        waitForText("Reporte enviado. Gracias, lo revisaremos.");
    }

    @Test
    public void updateCardDownloadButton() throws Exception {
        // Seeded before login, so the update card is already there when notifications open.
        prefsWithPendingUpdate();
        loginAs("worker");
        click(R.id.nav_notifications);
        find(R.id.update_available_card);
        click(R.id.btn_download_update);
        List<WorkInfo> work = WorkManager.getInstance(activity)
                .getWorkInfosForUniqueWork("valvivan-update-download").get();
        // The download runs as unique work, so one tap must queue exactly one item.
        assertEquals(1, work.size());
        waitForText("Nueva versión disponible. Toca para descargar.");
        WorkManager.getInstance(activity).pruneWork(); // WorkManager outlives the test in this JVM
    }
}

/** Steps shared by SharedJobsTest and SharedRulesTest. */
abstract class SharedSteps extends UiTestBase {

    @After
    public void followSystemTheme() {
        // AppCompat's default night mode is process-wide, so a test that turns on dark mode would
        // otherwise leave it for the next tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    // ---- helpers --------------------------------------------------------------------------

    /** Hands the running activity a VIEW intent for this link, as another app opening it does. */
    void link(String uri) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        // Gives the app 1.5 s to route the intent before the test looks at the screen.
        idle(1500);
    }

    /** Search tab → query → tap the card with this title → its detail. */
    void openJob(String query, String title) {
        click(R.id.nav_search);
        type(R.id.input_query, query);
        // Checks the fragment and its view first, since both can be null while screens change.
        waitUntil("card " + title, () -> current() != null && current().getView() != null
                && shows(title));
        clickText(title);
        waitForScreen(JobDetailFragment.class);
        // Waits for the title to match as well, so a detail still showing an earlier job cannot
        // pass.
        waitUntil("detail of " + title, () -> visible(R.id.content_scroll)
                && title.contentEquals(((TextView) current().getView().findViewById(R.id.job_title)).getText()));
    }

    /** Taps the last view showing this text in the topmost window (a choice, not the title). */
    void clickChoice(String text) {
        // The last root is taken as the topmost window; with no match, the get with index -1
        // throws and fails the test.
        List<View> windows = roots();
        List<TextView> matches = new java.util.ArrayList<>();
        collectTexts(windows.get(windows.size() - 1), text, matches);
        View target = matches.get(matches.size() - 1);
        while (!target.isClickable()) target = (View) target.getParent();
        click(target);
    }

    /** The list row (direct RecyclerView child) that shows this text. */
    View rowOf(String text) {
        List<TextView> matches = new java.util.ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), text, matches);
        // The first match wins, and the climb stops at the direct child of a RecyclerView; the
        // text must therefore sit inside a list row.
        View row = matches.get(0);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        return row;
    }

    boolean visible(int id) {
        return visibleCount(id) > 0;
    }

    /**
     * Earlier tests in this JVM leave their activities undestroyed and registered with AppCompat,
     * which would recreate them too when the night mode changes; only this test's activity stays.
     */
    @SuppressWarnings("unchecked")
    void forgetActivitiesOfEarlierTests() throws Exception {
        // Reads AppCompat's private static set of weak references to live delegates through
        // reflection.
        java.lang.reflect.Field field = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        field.setAccessible(true);
        AppCompatDelegate mine = activity.getDelegate();
        ((java.util.Collection<java.lang.ref.WeakReference<AppCompatDelegate>>) field.get(null))
                .removeIf(ref -> ref.get() != mine);
    }

    /** Waits until the repository's threads have no call running or queued, then delivers the answers. */
    void waitForRepository() {
        Repository repo = Repository.get(activity);
        // repositoryIdle is polled until no call is running or queued.
        waitUntil("repository idle", () -> repositoryIdle(repo));
        // Then 300 ms lets the answers posted back to the main thread reach the views.
        idle(300);
    }

    /** Likes/dislikes shown in the detail's reaction bar. */
    String counts() {
        // Joins the two counters as likes/dislikes, for example "1/0".
        return this.<TextView>find(R.id.like_count).getText() + "/" + this.<TextView>find(R.id.dislike_count).getText();
    }

    Dialog topDialog() {
        Dialog top = null;
        // Shown dialogs are kept in showing order, so the last one still showing is taken as
        // topmost; the result is null if none is showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) top = dialog;
        return top;
    }

    /** The text field of the topmost window (comments sheet, report dialog). */
    EditText sheetInput() {
        // Takes the first visible EditText in depth-first order.
        return firstOf(topDialog().getWindow().getDecorView(), EditText.class);
    }

    void sendComment(String text) {
        sheetInput().setText(text);
        // The short idle lets the field's listeners react to the new text before send is tapped.
        idle(100);
        // The send button has no text, so it is found by its content description.
        click(firstWithDescription(topDialog().getWindow().getDecorView(), "Enviar"));
    }

    void closeSheet() {
        ((ComponentDialog) topDialog()).getOnBackPressedDispatcher().onBackPressed();
        idle(700);
    }

    int visibleCount(int id) {
        // A one-element array serves as a counter the recursion can change.
        int[] count = {0};
        countVisible(activity.getWindow().getDecorView(), id, count);
        return count[0];
    }

    int jobsInSearch() {
        // Returns -1 when the fragment, its view or the list is missing or hidden, so an unshown
        // list cannot pass for an empty one.
        View list = current() == null || current().getView() == null ? null : current().getView().findViewById(R.id.list_jobs);
        return list instanceof RecyclerView && list.getVisibility() == View.VISIBLE
                ? ((RecyclerView) list).getAdapter().getItemCount() : -1;
    }


    void shake(SensorManager sensors, Sensor accelerometer) {
        // Sends one event now with 30 on the y axis and 0 on the others.
        Shadows.shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setTimestamp(System.nanoTime())
                .setValues(new float[]{0f, 30f, 0f}).build());
    }

    static void prefsWithPendingUpdate() {
        // commit, unlike apply, writes before it returns, so the values are there when the app
        // starts reading.
        RuntimeEnvironment.getApplication().getSharedPreferences("automatic_updates", Context.MODE_PRIVATE).edit()
                .putString("pending_apk_url", "https://127.0.0.1:9/ValviVan.apk")
                .putString("pending_version_name", "2.12.0").putInt("pending_version_code", 78).commit();
    }

    static File picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A 64×48 bitmap filled with one colour and saved as PNG; the quality argument has no
        // effect on PNG.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void countVisible(View view, int id, int[] count) {
        // A hidden view ends the walk for its whole subtree, so ids under a gone parent are never
        // counted.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getId() == id) count[0]++;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) countVisible(((ViewGroup) view).getChildAt(i), id, count);
        }
    }

    private static void collectTexts(View view, String text, List<TextView> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        // contentEquals compares the shown CharSequence with the text exactly, case included.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), text, out);
        }
    }

    static <T extends View> T firstOf(View view, Class<T> type) {
        // Same pre-order walk as countVisible: hidden subtrees are skipped, and the first match is
        // returned.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = firstOf(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View firstWithDescription(View view, String description) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // String.valueOf turns a missing description into the string "null", so such a view never
        // matches a real description.
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstWithDescription(((ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }
}
