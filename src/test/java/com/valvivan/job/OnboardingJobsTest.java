/*
 * Walks every onboarding and sign-in path of the app through MainActivity in demo mode, with
 * Robolectric and UiTestBase's helpers (launch, click, type, waitForScreen, expectMessage and the
 * like). Each test starts at the welcome screen or from a deep link, acts like a user and then
 * checks the screen reached, the visible text or what SessionManager recorded, such as the pending
 * role or the role after sign-up. Pickers and Google sign-in are answered by handing results to
 * the activity directly; pickImage writes a real PNG to the cache for the photo and logo steps.
 * activityDialogEmail and findEdit search dialog view trees for an EditText the layout ids cannot
 * reach.
 */
package com.valvivan.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.valvivan.job.data.Session;
import com.valvivan.job.data.SessionManager;
import com.valvivan.job.ui.DashboardFragment;
import com.valvivan.job.ui.HomeFragment;
import com.valvivan.job.ui.LoginFragment;
import com.valvivan.job.ui.MainActivity;
import com.valvivan.job.ui.ProfileFragment;
import com.valvivan.job.ui.RegisterCompanyFragment;
import com.valvivan.job.ui.RegisterWorkerFragment;
import com.valvivan.job.ui.RolePickerFragment;
import com.valvivan.job.ui.SplashFragment;
import com.valvivan.job.ui.WelcomeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.ZoneOffset;

/** Onboarding and sign-in jobs, each acted from MainActivity in demo mode. */
public class OnboardingJobsTest extends UiTestBase {

    /**
     * The welcome headline, checked both on arrival and after the how-it-works sheet closes.
     */
    private static final String WELCOME = "Encuentra trabajo o a quien contratar";

    @Test
    public void startShowsSplashThenWelcome_andALoggedInUserLandsOnHisTab() {
        // Built by hand and stopped after start, so the splash can be seen before resume lets the
        // app move on to the welcome screen.
        controller = Robolectric.buildActivity(MainActivity.class).create().start();
        activity = controller.get();
        assertTrue(current() instanceof SplashFragment);
        assertTrue(shows("ValviVan") && shows("Trabajo cerca de ti"));
        controller.resume().visible();
        waitForScreen(WelcomeFragment.class);
        assertTrue(shows(WELCOME) && shows("Busco trabajo") && shows("Quiero contratar") && shows("Ya tengo cuenta"));

        // With a company session saved, a fresh launch skips welcome and lands on the company
        // dashboard with the bottom navigation.
        loginAs("company");
        launch();
        waitForScreen(DashboardFragment.class);
        assertTrue(find(R.id.bottom_nav).isShown());
    }

    @Test
    public void howItWorksOpensOnceAndCloses() {
        launch();
        click(R.id.btn_how);
        // A second tap through the looked-up view must not stack a second sheet: exactly one
        // fragment tagged "how" may exist.
        click(activity.findViewById(R.id.btn_how));
        waitForText("1. Crea tu cuenta");
        assertTrue(shows("2. Busca o publica") && shows("3. Contacta"));
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> "how".equals(f.getTag())).count());
        click(R.id.btn_close);
        waitUntil("sheet closed", () -> !shows("1. Crea tu cuenta"));
        assertTrue(shows(WELCOME));
    }

    @Test
    public void choosingARoleOpensItsSignUp() {
        launch();
        click(R.id.card_worker);
        waitForScreen(RegisterWorkerFragment.class);
        assertTrue(shows("Tus datos") && shows("Paso 1 de 3"));
        // Picking a card records the pending role in SessionManager, which later screens read.
        assertEquals("worker", session().getPendingRole());
        back();
        click(R.id.card_company);
        waitForScreen(RegisterCompanyFragment.class);
        assertTrue(shows("Datos de la cuenta"));
        assertEquals("company", session().getPendingRole());
    }

    @Test
    public void workerRegistersThroughThreeSteps() throws Exception {
        launch();
        click(R.id.card_worker);
        waitForScreen(RegisterWorkerFragment.class);
        type(R.id.input_first_name, "Ana");
        type(R.id.input_last_name, "Pérez");
        type(R.id.input_email, "ana@demo.cu");
        type(R.id.input_password, "secreto123");
        type(R.id.input_phone, "55551234");
        this.<AutoCompleteTextView>find(R.id.input_gender).setText("Mujer", false);
        click(R.id.input_birth_date);
        // Confirming the date picker untouched takes its default, which the next assertion shows
        // is today minus 25 years in UTC.
        click(com.google.android.material.R.id.confirm_button);
        EditText birth = find(R.id.input_birth_date);
        assertEquals(LocalDate.now(ZoneOffset.UTC).minusYears(25).toString(), birth.getText().toString());
        click(R.id.check_terms);
        clickThenLeave(R.id.btn_next, R.id.input_last_name, R.id.input_phone);
        waitForText("Tu perfil profesional");
        assertTrue(shows("Paso 2 de 3") && shows("Omitir"));
        type(R.id.input_headline, "Cocinera con experiencia");
        type(R.id.input_skills, "Cocina, Repostería");
        click(R.id.btn_next);
        waitForText("Salario y contacto");
        // The CV button only announces the feature; no picker is opened.
        expectMessage("El CV se subirá a tu Drive conectado en la próxima versión.", () -> click(R.id.btn_cv));
        click(R.id.btn_photo);
        clickText("Elegir de la galería");
        pickImage();
        waitForPicture(R.id.photo_preview);
        assertTrue(shows("Crear mi cuenta"));
        click(R.id.btn_next);

        waitForScreen(HomeFragment.class);
        openProfile();
        // The profile header joins the full name with the role and account status.
        assertTrue(shows("Ana Pérez") && shows("Trabajador · Activa"));
        click(R.id.card_profile_progress);
        // The saved headline, gender and birth date must reappear in the editor, proving the
        // wizard's three steps were stored.
        waitForText("Cocinera con experiencia");
        assertEquals("Mujer", this.<TextView>find(R.id.input_gender).getText().toString());
        assertEquals(birth.getText().toString(), this.<TextView>find(R.id.input_birth_date).getText().toString());
    }

    @Test
    public void companyRegistersThroughThreeSteps() throws Exception {
        launch();
        click(R.id.card_company);
        waitForScreen(RegisterCompanyFragment.class);
        type(R.id.input_legal_name, "Panadería Sol");
        type(R.id.input_email, "sol@demo.cu");
        type(R.id.input_password, "secreto123");
        click(R.id.check_terms);
        clickThenLeave(R.id.btn_next, R.id.input_legal_name, R.id.input_email);
        waitForText("Sobre tu empresa");
        type(R.id.input_description, "Pan artesanal");
        click(R.id.btn_logo);
        clickText("Elegir de la galería");
        pickImage();
        waitForPicture(R.id.logo_preview);
        click(R.id.btn_next);
        waitForText("Ubicación y contacto");
        type(R.id.input_phone, "55551234");
        assertTrue(shows("Crear cuenta de empresa"));
        // Creating the account shows this message and then opens the company dashboard.
        expectMessage("Tu cuenta de empresa está activa. Ya puedes publicar ofertas.", () -> click(R.id.btn_next));

        waitForScreen(DashboardFragment.class);
        openProfile();
        assertTrue(shows("Panadería Sol") && shows("Empresa · En revisión"));
    }

    @Test
    public void loginByEmailTakesThePendingRole() {
        launch();
        // Tapping the card and going back leaves "company" as the pending role, which the e-mail
        // login below adopts.
        click(R.id.card_company);
        back();
        click(R.id.btn_login);
        waitForScreen(LoginFragment.class);
        type(R.id.input_email, "sol@demo.cu");
        // Demo login accepts any password.
        type(R.id.input_password, "x");
        click(R.id.btn_login);
        waitForScreen(DashboardFragment.class);
        openProfile();
        // The display name comes from the e-mail's local part, here "sol" read as "Sol".
        assertEquals("Sol", ((TextView) find(R.id.display_name)).getText().toString());
        assertTrue(shows("Empresa · Activa"));
    }

    @Test
    public void googleSignInErrorThenAnAccountWhoseDataLogoutDrops() {
        launch();
        click(R.id.btn_login);
        waitForScreen(LoginFragment.class);
        // No Google account answers here: the picker returns without an account.
        expectMessage("No se pudo entrar con Google. Revisa tu conexión.",
                () -> answerGoogle(Activity.RESULT_OK, new Intent()));
        assertTrue(find(R.id.btn_google).isEnabled());
        assertTrue(current() instanceof LoginFragment);

        // An OK result carrying an account signs in and goes to the worker home screen.
        answerGoogle(Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount",
                GoogleSignInAccount.fromAccount(new Account("yanet.rios.hab@gmail.com", "com.google"))));
        waitForScreen(HomeFragment.class);
        openProfile();
        click(R.id.btn_logout);
        // Logout asks for confirmation; only the dialog's positive button signs out.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        waitForScreen(WelcomeFragment.class);
        click(R.id.card_worker);
        waitForScreen(RegisterWorkerFragment.class);
        // After logout the worker form holds no Google e-mail and shows the password field again,
        // so nothing from that account was kept.
        assertEquals("", this.<TextView>find(R.id.input_email).getText().toString());
        assertEquals(View.VISIBLE, find(R.id.layout_password).getVisibility());
    }

    @Test
    public void passwordResetAnswersWithTheDemoMessage() {
        launch();
        click(R.id.btn_login);
        type(R.id.input_email, "ana@demo.cu");
        expectMessage("En el modo demo no hay cuentas reales: entra con cualquier correo.",
                () -> click(R.id.btn_forgot));
    }

    @Test
    public void resendConfirmationFromTheLinkErrorScreen() {
        // A callback link with an error parameter opens login with a verification message instead
        // of signing in.
        launch(link("valvivan://auth/callback?error=access_denied&error_description=expired"));
        waitForScreen(LoginFragment.class);
        assertTrue(shows("No se pudo completar la verificación. Solicita un enlace nuevo."));
        type(R.id.input_email, "ana@demo.cu");
        expectMessage("En el modo demo no existen cuentas de correo para confirmar.",
                () -> click(R.id.btn_resend_confirmation));
    }

    @Test
    public void signupLinkStartedInTheBrowserSendsBackToIt() {
        // A signup link holding a code but started outside the app sends the user back to the
        // browser and offers a new confirmation e-mail.
        launch(link("valvivan://auth/callback?code=abc&type=signup"));
        waitForText("Este inicio de sesión empezó en el navegador.");
        assertTrue(current() instanceof LoginFragment);
        assertTrue(find(R.id.btn_resend_confirmation).isShown());
    }

    @Test
    public void recoveryLinkWithoutVerifierOffersANewLink() {
        launch(link("valvivan://auth/callback?code=abc&type=recovery"));
        waitForText("Volver a enviarte el enlace");
        // Asking with the dialog's field still empty only shows the invalid-address message.
        clickText("Enviarme otro enlace");
        assertTrue(shows("Escribe un correo válido."));
        EditText email = activityDialogEmail();
        email.setText("ana@demo.cu");
        clickText("Enviarme otro enlace");
        waitForText("Te enviamos un enlace nuevo. Revisa tu correo.");
        clickText("Entendido");
        waitForScreen(LoginFragment.class);
        // The address typed in the dialog is carried over to the login form, and the dialog is
        // gone.
        assertEquals("ana@demo.cu", ((EditText) find(R.id.input_email)).getText().toString());
        assertFalse(shows("Volver a enviarte el enlace"));
    }

    @Test
    public void incompleteProfileChoosesARoleAndFinishes() {
        // A session whose account has no profile yet, as a remote sign-in leaves it.
        session().saveSession(new Session("u-incomplete", "", "incomplete", "Nuevo", "tok"), true);
        // An empty role with "incomplete" status routes to the role picker rather than to a home
        // screen.
        launch();
        waitForScreen(RolePickerFragment.class);
        assertTrue(shows("¿Cómo quieres usar la app?"));
        back();
        waitForScreen(WelcomeFragment.class);

        // Saved again so the second launch starts from the same incomplete session as the first.
        session().saveSession(new Session("u-incomplete", "", "incomplete", "Nuevo", "tok"), true);
        launch();
        waitForScreen(RolePickerFragment.class);
        click(R.id.card_worker);
        waitForScreen(RegisterWorkerFragment.class);
        type(R.id.input_first_name, "Luis");
        type(R.id.input_email, "luis@demo.cu");
        type(R.id.input_password, "secreto123");
        click(R.id.check_terms);
        click(R.id.btn_next);
        waitForText("Tu perfil profesional");
        // Skipping the later steps still finishes sign-up, and the session's role becomes the one
        // chosen in the picker.
        click(R.id.btn_skip);
        waitForScreen(HomeFragment.class);
        assertEquals("worker", session().getRole());
    }

    @Test
    public void loginGoesToSignUp() {
        launch();
        click(R.id.btn_login);
        click(R.id.btn_register);
        waitForScreen(RolePickerFragment.class);
        click(R.id.card_company);
        waitForScreen(RegisterCompanyFragment.class);
        // Backing out of the company form and the picker returns to login, with the chosen role
        // still pending.
        back();
        back();
        waitForScreen(LoginFragment.class);
        // The pending company role lets the register button skip the role picker and open the
        // company form.
        click(R.id.btn_register);
        waitForScreen(RegisterCompanyFragment.class);
        assertTrue(shows("Datos de la cuenta"));
    }

    // ---- helpers ----

    private SessionManager session() {
        return SessionManager.get(RuntimeEnvironment.getApplication());
    }

    private static Intent link(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Naming the package makes the link resolve to this app's activity and not to another
        // handler.
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        return intent;
    }

    private void openProfile() {
        click(R.id.nav_profile);
        waitForScreen(ProfileFragment.class);
    }

    /** Answers the system document picker with a small picture file. */
    private void pickImage() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        // A real 40 by 40 PNG is written, so the preview decodes actual image data from the file.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // Takes the most recent activity-for-result request; it must be a document picker or the
        // test fails here.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertNotNull("no picker opened", request);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        // Answers that request as OK with the file's URI, as the picker would after a user's
        // choice.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Gives the fragment time to load the image before the preview is checked.
        idle(300);
    }

    /** The picked picture shows in its preview (the "añadida" snackbar is too brief to wait for). */
    private void waitForPicture(int previewId) {
        waitUntil("the picked picture", () -> {
            android.widget.ImageView preview = activity.findViewById(previewId);
            // The preview counts only once it is visible and holds a drawable.
            return preview.isShown() && preview.getDrawable() != null;
        });
    }

    /**
     * Looks through dialogs that are still showing and returns the first EditText in one of them,
     * failing the test if none has one.
     */
    private EditText activityDialogEmail() {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                EditText e = findEdit(d.getWindow().getDecorView());
                if (e != null) return e;
            }
        }
        throw new AssertionError("no e-mail field in the dialog");
    }

    /**
     * Depth-first search in child order, so when a view tree holds several fields the first in
     * that order is returned.
     */
    private static EditText findEdit(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEdit(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
