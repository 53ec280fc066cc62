/*
 * Drives the login screen, the two registration screens and the auth callback link through
 * Robolectric, and checks which messages each bad input or backend answer shows. A shadow of
 * SessionManager makes its URL and key getters return two static strings. A @Before resets both
 * strings before every test, so no test inherits another's backend. Tests that need answers call
 * serve, which starts a local HttpServer on a free port, points the shadow at it and records each
 * request line. The tests then assert on that log. After each test the server, if one was started,
 * is stopped.
 */
package com.valvivan.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.common.api.Status;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valvivan.job.data.SessionManager;
import com.valvivan.job.ui.LoginFragment;
import com.valvivan.job.ui.RegisterCompanyFragment;
import com.valvivan.job.ui.RegisterWorkerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The checks the onboarding jobs rest on: input rules, link errors, Google's error answers, and
 * the answers of a Supabase backend (served from 127.0.0.1, or missing its key).
 */
@Config(shadows = OnboardingRulesTest.ShadowBackendConfig.class)
public class OnboardingRulesTest extends UiTestBase {

    /** This build has no backend configured; these tests give it one on this machine. */
    @Implements(SessionManager.class)
    public static class ShadowBackendConfig {
        /**
         * Static, so every SessionManager instance the app creates reads whatever the running test
         * last wrote; that sharing across tests is why demoBuild resets them.
         */
        static String url = "";
        static String key = "";

        @Implementation
        public String getApiUrl() { return url; }

        @Implementation
        public String getSupabaseApiKey() { return key; }

        /**
         * Returns the same url as getApiUrl, so both getters lead to the one test server.
         */
        @Implementation
        public String getSupabaseProjectUrl() { return url; }
    }

    /**
     * Stays null unless serve ran, which is why stopServer checks before stopping.
     */
    private HttpServer server;
    /**
     * Synchronized because the server's handler thread appends while the test thread reads size,
     * elements or toString.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void demoBuild() {
        ShadowBackendConfig.url = "";
        ShadowBackendConfig.key = "";
    }

    @After
    public void stopServer() {
        // A delay of zero returns at once without waiting for open exchanges to finish.
        if (server != null) server.stop(0);
    }

    @Test
    public void loginNeedsAValidEmailAndAPassword() {
        launch();
        click(R.id.btn_login);
        type(R.id.input_email, "maria@");
        // The e-mail has no domain and the password is empty, so both field errors must show
        // together after one submit.
        click(R.id.btn_login);
        assertTrue(shows("Escribe un correo válido.") && shows("Escribe tu contraseña."));
        // The forgot-password tap with the same bad e-mail must keep the user on Login, signed
        // out, with no demo-mode text.
        click(R.id.btn_forgot);
        assertFalse(shows("En el modo demo"));
        assertTrue(current() instanceof LoginFragment);
        assertFalse(SessionManager.get(activity).isLoggedIn());
    }

    @Test
    public void workerStepOneRules() {
        launch();
        click(R.id.card_worker);
        waitForScreen(RegisterWorkerFragment.class);
        type(R.id.input_email, "ana@");
        type(R.id.input_password, "corta");
        // A missing terms checkbox shows as a message, while the other faults show inline on their
        // fields.
        expectMessage("Debes aceptar los términos y condiciones.", () -> click(R.id.btn_next));
        assertTrue(shows("Campo obligatorio") && shows("Escribe un correo válido."));
        assertTrue(shows("La contraseña debe tener al menos 8 caracteres."));

        type(R.id.input_first_name, "Ana");
        type(R.id.input_email, "ana.perez@demo.cu");
        // This is the e-mail in upper case, so the equality check must ignore case to reject it.
        type(R.id.input_password, "ANA.PEREZ@demo.cu");
        click(R.id.check_terms);
        click(R.id.btn_next);
        assertTrue(shows("La contraseña no puede ser igual al correo."));
        // A rejected step one keeps the "1 of 3" header and never shows the next step's title.
        assertTrue(shows("Paso 1 de 3") && !shows("Tu perfil profesional"));
    }

    @Test
    public void companyStepOneRules() {
        launch();
        click(R.id.card_company);
        waitForScreen(RegisterCompanyFragment.class);
        type(R.id.input_email, "sol@demo.cu");
        // The password is the e-mail itself, so the equality error shows alongside the empty
        // legal-name error.
        type(R.id.input_password, "sol@demo.cu");
        expectMessage("Debes aceptar los términos y condiciones.", () -> click(R.id.btn_next));
        assertTrue(shows("Campo obligatorio") && shows("La contraseña no puede ser igual al correo."));
        type(R.id.input_legal_name, "Panadería Sol");
        // Seven characters, one short of the eight-character minimum.
        type(R.id.input_password, "1234567");
        click(R.id.check_terms);
        click(R.id.btn_next);
        assertTrue(shows("La contraseña debe tener al menos 8 caracteres.") && shows("Datos de la cuenta"));
    }

    @Test
    public void linkWithoutCodeAsksForANewOne() {
        // The callback link has a type but no code parameter.
        launch(link("valvivan://auth/callback?type=signup"));
        waitForText("El enlace no contiene un código seguro válido. Solicita uno nuevo.");
        assertTrue(current() instanceof LoginFragment);
        // Asking to resend with an empty e-mail field stops at the e-mail check.
        click(R.id.btn_resend_confirmation);
        assertTrue(shows("Escribe un correo válido."));
        assertFalse(shows("En el modo demo no existen cuentas"));
    }

    @Test
    public void googleErrorsAndCancel() {
        launch();
        click(R.id.btn_login);
        // A cancelled Google result must show no error and leave the login button usable again.
        answerGoogle(Activity.RESULT_CANCELED, new Intent());
        assertFalse(shows("No se pudo entrar con Google") || shows("OAuth"));
        assertTrue(find(R.id.btn_login).isEnabled());
        // An OK result whose status extra carries this code must map to the OAuth-configuration
        // message.
        expectMessage("La configuración OAuth de esta compilación no coincide.",
                () -> answerGoogle(Activity.RESULT_OK, new Intent().putExtra("googleSignInStatus", new Status(10))));
    }

    @Test
    public void backendWithoutKeyAnswersSupabaseKeyRequired() {
        // Only the URL is set and the key keeps its reset value, so login must report missing
        // Supabase configuration, not a connection error.
        ShadowBackendConfig.url = "http://127.0.0.1:9";
        launch();
        click(R.id.btn_login);
        type(R.id.input_email, "ana@demo.cu");
        type(R.id.input_password, "secreto123");
        expectMessage("La configuración de Supabase no está disponible en esta compilación.",
                () -> click(R.id.btn_login));
        assertTrue(current() instanceof LoginFragment);
        assertFalse(SessionManager.get(activity).isLoggedIn());
    }

    @Test
    public void unreachableBackendSaysThereIsNoConnection() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port; closing the socket at once leaves nothing listening
        // there, so the login request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ShadowBackendConfig.url = "http://127.0.0.1:" + closedPort;
        ShadowBackendConfig.key = "test-key";
        launch();
        click(R.id.btn_login);
        type(R.id.input_email, "ana@demo.cu");
        type(R.id.input_password, "secreto123");
        expectMessage("Comprueba tu conexión e inténtalo de nuevo.", () -> click(R.id.btn_login));
    }

    @Test
    public void wrongPasswordLocksTheButtonForAWhile() throws Exception {
        // Arguments are (prefix, status, body) triples; a wrong password gets invalid_credentials,
        // and the recover call succeeds.
        serve("/auth/v1/token", 400, "{\"code\":400,\"error_code\":\"invalid_credentials\",\"msg\":\"Invalid login credentials\"}",
                "/auth/v1/recover", 200, "{}");
        launch();
        click(R.id.btn_login);
        type(R.id.input_email, "ana@demo.cu");
        type(R.id.input_password, "mala");
        click(R.id.btn_login);
        // After this answer the password field is emptied and the login button locks for two
        // seconds.
        waitForText("Correo o contraseña incorrectos. Espera 2 s antes de volver a intentarlo.");
        assertFalse(find(R.id.btn_login).isEnabled());
        assertEquals("", ((EditText) find(R.id.input_password)).getText().toString());
        // A password reset sent meanwhile does not end the wait early.
        find(R.id.btn_forgot).performClick();
        // The forgot button re-enables once the recover request has its answer; the login lock
        // must still hold then.
        waitUntil("the reset answered", () -> find(R.id.btn_forgot).isEnabled());
        assertFalse(find(R.id.btn_login).isEnabled());
        // 2100 ms passes the 2 s lock by a small margin.
        idle(2100);
        assertTrue(find(R.id.btn_login).isEnabled());
        // The log keeps the query string, which shows that login used the password grant.
        assertTrue(requests.toString().contains("POST /auth/v1/token?grant_type=password"));
    }

    @Test
    public void unconfirmedEmailOffersToResendTheConfirmation() throws Exception {
        serve("/auth/v1/token", 400, "{\"code\":400,\"error_code\":\"email_not_confirmed\",\"msg\":\"Email not confirmed\"}",
                "/auth/v1/resend", 200, "{}");
        launch();
        click(R.id.btn_login);
        type(R.id.input_email, "ana@demo.cu");
        type(R.id.input_password, "secreto123");
        click(R.id.btn_login);
        waitForText("Confirma tu correo y luego inicia sesión para terminar el registro.");
        expectMessage("Te enviamos otro correo de confirmación.", () -> click(R.id.btn_resend_confirmation));
        assertTrue(requests.get(requests.size() - 1).startsWith("POST /auth/v1/resend"));
    }

    @Test
    public void recoveryLinkOpensTheNewPasswordDialog() throws Exception {
        // The token entry comes first because the first prefix match wins; the broad auth prefix
        // after it answers every other auth call, such as recover and PUT user, with 200 and an
        // empty object.
        serve("/auth/v1/token", 200, "{\"access_token\":\"at\",\"refresh_token\":\"rt\",\"expires_in\":3600,"
                        + "\"user\":{\"id\":\"u1\",\"email\":\"ana@demo.cu\"}}",
                "/auth/v1/", 200, "{}");
        launch();
        click(R.id.btn_login);
        type(R.id.input_email, "ana@demo.cu");
        expectMessage("Te enviamos un correo para restablecer tu contraseña.", () -> click(R.id.btn_forgot));

        // Delivers the recovery link to the running activity, which exchanges the code with the
        // pkce grant.
        controller.newIntent(link("valvivan://auth/callback?code=abc&type=recovery"));
        waitForText("Restablecer contraseña");
        assertTrue(requests.get(requests.size() - 1).startsWith("POST /auth/v1/token?grant_type=pkce"));
        // Index 0 is the new password and index 1 its confirmation, in view-tree order.
        List<EditText> fields = dialogFields();
        // Three characters fail this dialog's six-character minimum, which is lower than
        // registration's eight.
        fields.get(0).setText("123");
        clickText("Guardar contraseña");
        assertTrue(shows("La contraseña debe tener al menos 6 caracteres."));
        fields.get(0).setText("nueva123");
        fields.get(1).setText("nueva124");
        clickText("Guardar contraseña");
        assertTrue(shows("Las contraseñas no coinciden."));
        fields.get(1).setText("nueva123");
        // The password is saved (PUT /user); signing in then finds no profile here, so the app
        // goes back to Login with the e-mail filled in.
        expectMessage("Contraseña actualizada. Inicia sesión.", () -> clickText("Guardar contraseña"));
        assertTrue(requests.toString().contains("PUT /auth/v1/user"));
        assertFalse(shows("Restablecer contraseña"));
        assertEquals("ana@demo.cu", ((EditText) find(R.id.input_email)).getText().toString());
    }

    // ---- helpers ----

    private static Intent link(String uri) {
        // Pinning the package keeps the VIEW intent inside this app.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        return intent;
    }

    /**
     * A Supabase stand-in on this machine. Answers are given as (path prefix, status, body)
     * triples, first match wins; any other path gets 404.
     */
    private void serve(Object... answers) throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            // The URI string includes the query, so a prefix such as the token path also matches
            // its grant_type variants.
            String path = exchange.getRequestURI().toString();
            // Logged before matching, so requests that get 404 still show in the log.
            requests.add(exchange.getRequestMethod() + " " + path);
            int code = 404;
            String body = "{}";
            // Steps over triples in order, and the first prefix that matches sets both code and
            // body; with no match the defaults are 404 and an empty object.
            for (int i = 0; i < answers.length; i += 3) {
                if (path.startsWith((String) answers[i])) {
                    code = (Integer) answers[i + 1];
                    body = (String) answers[i + 2];
                    break;
                }
            }
            // The declared length must count UTF-8 bytes, not characters, or non-ASCII bodies
            // would be cut short.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The real port is known only after binding, so the shadow URL is set here, before the
        // test calls launch.
        ShadowBackendConfig.url = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowBackendConfig.key = "test-key";
    }

    /**
     * Gathers the EditText fields of every dialog still showing, each in depth-first order.
     */
    private List<EditText> dialogFields() {
        List<EditText> fields = new ArrayList<>();
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) collectFields(d.getWindow().getDecorView(), fields);
        }
        return fields;
    }

    /**
     * Pre-order walk: a view is added before its children, so fields come out in the order the
     * layout declares them.
     */
    private static void collectFields(android.view.View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectFields(g.getChildAt(i), out);
        }
    }
}
