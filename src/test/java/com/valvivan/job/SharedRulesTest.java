/*
 * Drives the app through the inherited SharedSteps helpers to check input limits and error paths:
 * comment length and reply targets, the company inbox, muted notifications, data-saver paging,
 * deep-link checks, the camera permission, and the shake-to-report sheet with the update intent.
 * Every test logs in with loginAs; the report test does so only after registering a shadow
 * accelerometer. Tests act either through the UI or straight on the Repository via the comment
 * helper, and assert on visible text, toasts, field errors or error codes.
 */
package com.valvivan.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.valvivan.job.data.ApiResult;
import com.valvivan.job.data.Repository;
import com.valvivan.job.model.AddCommentResult;
import com.valvivan.job.ui.JobDetailFragment;
import com.valvivan.job.ui.MessagesFragment;
import com.valvivan.job.ui.SearchFragment;
import com.valvivan.job.util.ShareUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;


/** The rules and error paths behind the shared jobs. */
public class SharedRulesTest extends SharedSteps {

    /** Blank text is refused in the sheet, the field stops at 1000 characters, the repository refuses more. */
    @Test
    public void commentLengthLimits() {
        loginAs("worker");
        openJob("línea", "Cocinero/a de línea");
        click(R.id.btn_comments);
        waitForText("Aún no hay comentarios.");
        // Three spaces count as blank: the sheet puts a field error on the input instead of
        // sending anything.
        sendComment("   ");
        assertEquals("Escribe un comentario", String.valueOf(sheetInput().getError()));
        // new char[1001] is filled with '\0', and replace turns each into 'a', giving a string one
        // character over the 1000 limit.
        String longText = new String(new char[1001]).replace('\0', 'a');
        sheetInput().setText(longText);
        // The field itself truncates the 1001 characters to 1000, so what the user can send never
        // exceeds the limit.
        assertEquals(1000, sheetInput().length());
        // Sending the truncated 1000 characters succeeds, which the counter moving to one comment
        // confirms.
        sendComment(sheetInput().getText().toString());
        waitForText("Comentarios (1)");
        // Going straight to the repository skips the field's cap, so the full 1001 characters
        // reach validation and come back refused.
        ApiResult<AddCommentResult> refused = comment("job", "demo-j1", longText, null);
        assertEquals("El comentario debe tener entre 1 y 1000 caracteres.", refused.friendlyMessage());
    }

    /** A reply names a comment of the same entity; one on another offer is not found. */
    @Test
    public void replyMustTargetACommentOfTheSameEntity() {
        loginAs("worker");
        // A top-level comment has no parent id; its returned commentId becomes the parent of the
        // replies below.
        ApiResult<AddCommentResult> first = comment("job", "demo-j1", "Hola", null);
        assertTrue(first.ok);
        assertTrue(comment("job", "demo-j1", "@Maria sí", first.data.commentId).ok);
        // Same parent id, but on another job id: the parent is looked up within that entity, so
        // the lookup fails with NOT_FOUND.
        ApiResult<AddCommentResult> elsewhere = comment("job", "demo-j2", "@Maria no", first.data.commentId);
        assertEquals("NOT_FOUND", elsewhere.errorCode);
        assertEquals("No encontramos el comentario al que respondes.", elsewhere.friendlyMessage());
    }

    /** A company's inbox gathers the comments on the offers of its companyId. */
    @Test
    public void companyInboxListsCommentsOnItsOwnOffers() {
        loginAs("company");
        click(R.id.nav_jobs);
        waitForText("Cocinero/a de línea");
        // The company opens the comment sheet from the comment icon in its own offer's row, not
        // from the detail screen.
        click(rowOf("Cocinero/a de línea").findViewById(R.id.job_comment_icon));
        waitForText("Aún no hay comentarios.");
        sendComment("¿Alguien con experiencia en parrilla?");
        waitForText("Comentarios (1)");
        closeSheet();
        click(R.id.nav_dashboard);
        click(R.id.btn_messages);
        waitForScreen(MessagesFragment.class);
        // The comment just posted on the company's offer must show up in the messages inbox.
        waitForText("¿Alguien con experiencia en parrilla?");
        // With no conversation selected, sending is refused with a toast instead of posting
        // anywhere.
        type(R.id.message_input, "Respuesta sin elegir");
        click(R.id.message_send);
        assertEquals("Selecciona una conversación para responder.", ShadowToast.getTextOfLatestToast());
    }

    /** While muted the demo records no notification; unmuted it does again. */
    @Test
    public void muteStopsDemoNotifications() {
        loginAs("worker");
        click(R.id.nav_notifications);
        // The first tap on the preferences button mutes notifications, as the text waited for
        // confirms.
        click(R.id.btn_prefs);
        waitForText("Notificaciones desactivadas");
        openJob("inglés", "Profesor/a de inglés");
        click(R.id.btn_interest);
        clickChoice("Me interesa");
        waitForText("¡Listo! La empresa ya sabe que te interesa.");
        back();
        click(R.id.nav_notifications);
        // A second tap unmutes, so the interest sent next should produce a notification.
        click(R.id.btn_prefs);
        waitForText("Notificaciones activadas");
        openJob("Android", "Desarrollador Android (Java)");
        click(R.id.btn_interest);
        waitForText("¡Listo! La empresa ya sabe que te interesa.");
        back();
        click(R.id.nav_notifications);
        waitForText("Interés enviado");
        // Only the interest sent while unmuted is listed; the one sent while muted left no entry.
        assertTrue(shows("«Desarrollador Android (Java)»") && !shows("«Profesor/a de inglés»"));
    }

    /** Pages hold 20 offers, 15 with data saver; scrolling brings the other 10. */
    @Test
    public void dataSaverCutsPagesTo15() {
        loginAs("worker");
        click(R.id.nav_search);
        waitUntil("page of 20", () -> jobsInSearch() == 20);
        click(R.id.nav_profile);
        // Turning data saver on in the profile changes the page size used by later searches.
        click(R.id.switch_data_saver);
        click(R.id.nav_search);
        // Clearing the filters reloads the list, so the first page is fetched again at the smaller
        // size of 15.
        click(R.id.btn_clear_filters);
        waitUntil("page of 15", () -> jobsInSearch() == 15);
        RecyclerView list = find(R.id.list_jobs);
        // The scroll sits inside the polled condition because the next page loads asynchronously;
        // each poll scrolls another 5000 px until 15 + 10 = 25 offers are bound.
        waitUntil("the other 10", () -> {
            list.scrollBy(0, 5000);
            return jobsInSearch() == 25;
        });
    }

    /** Link ids longer than 128 or with "/" and foreign hosts open nothing; others open from any tab. */
    @Test
    public void deepLinksCheckTheIdAndTheHost() {
        loginAs("worker");
        click(R.id.nav_search);
        // 129 characters, one over the 128 limit.
        link("valvivan://oferta/" + new String(new char[129]).replace('\0', 'x'));
        // %2F decodes to a slash inside the id, which the id check refuses.
        link("valvivan://oferta/demo-j5%2Fx");
        link("https://otra.example/ofertas/demo-j5");
        // None of the three refused links left the search screen.
        assertTrue(current() instanceof SearchFragment);
        // The https form on the accepted host opens the same offer as the custom-scheme link.
        link("https://jobsite.example/ofertas/demo-j5");
        waitForScreen(JobDetailFragment.class);
        waitForText("Profesor/a de inglés");
        back();
        // A well-formed but unknown id is not refused up front: the detail screen opens and then
        // reports that loading failed.
        link("valvivan://oferta/demo-zz");
        waitForScreen(JobDetailFragment.class);
        waitForText("No se pudo cargar");
        back();
        link("valvivan://trabajador/demo-zz");
        waitForText("Trabajador no encontrado.");
        // A worker share link built by ShareUtils opens on JobDetailFragment and shows the
        // worker's name.
        link(ShareUtils.workerUrl("demo-w1"));
        waitForScreen(JobDetailFragment.class);
        waitForText("María González");
    }

    /** A camera refused for good offers the settings; allowed, it is asked for a picture file. */
    @Test
    public void profilePhotoFromTheCameraAndCameraRefused() throws Exception {
        loginAs("worker");
        click(R.id.nav_profile);
        // The shadow records permission requests and activities started for result, both read back
        // below.
        ShadowActivity shadow = Shadows.shadowOf(activity);
        click(R.id.avatar);
        clickText("Tomar foto");
        // The request code is read back so the denial is delivered to the very request the
        // activity made.
        int request = shadow.getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(request, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle(700);
        waitForText("El permiso de cámara está desactivado. Actívalo en los ajustes de la aplicación para tomar fotos.");
        clickText("Cancelar");
        // Granting at application level means the second tap finds the permission already held and
        // goes straight to the camera.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.avatar);
        clickText("Tomar foto");
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        // The intent must be an image capture carrying the app's FileProvider uri as its output
        // extra.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The picture goes to the app's FileProvider; reading it back needs java.io opened to
        // Robolectric (surefire argLine), so the test stops at the camera request.
        assertEquals(Uri.parse("content://com.valvivan.job.fileprovider/images/camera_photo.jpg"),
                camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    /** An empty report is refused; the update action without a pending update says so. */
    @Test
    public void emptyReportAndUpdateWithoutPendingVersion() {
        // A shadow accelerometer is registered before login so the app has a sensor to listen to.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Shadows.shadowOf(sensors).addSensor(accelerometer);
        loginAs("worker");
        // Two shakes are sent 400 ms apart before the report sheet is expected.
        shake(sensors, accelerometer);
        sleep(400);
        shake(sensors, accelerometer);
        waitForText("Tu mensaje llega directo al equipo de ValviVan");
        EditText message = sheetInput();
        // Whitespace only is refused in the report sheet, with the 1–2000 character range in the
        // message.
        message.setText("  ");
        clickText("Enviar");
        waitForText("Escribe entre 1 y 2000 caracteres");
        clickText("Cancelar");
        // newIntent hands the download-update action to the running activity; with no pending
        // update stored, it only reports that.
        controller.newIntent(new Intent("com.valvivan.job.ACTION_DOWNLOAD_UPDATE"));
        waitForText("No hay una actualización pendiente para descargar.");
    }

    /**
     * Calls Repository.addComment and blocks the test by polling until its callback fires, then
     * returns that result. The one-element array lets the callback lambda store the result, since
     * a local it captures must be effectively final; the generic array creation is why the
     * unchecked warning is suppressed. type and id pick the commented entity, parentId is null for
     * a top-level comment.
     */
    private ApiResult<AddCommentResult> comment(String type, String id, String text, String parentId) {
        @SuppressWarnings("unchecked") ApiResult<AddCommentResult>[] result = new ApiResult[1];
        Repository.get(activity).addComment(type, id, text, null, parentId, r -> result[0] = r);
        waitUntil("comment answer", () -> result[0] != null);
        return result[0];
    }
}
