/*
 * Calls the Supabase Auth REST endpoints for password sign-in, Google ID-token sign-in, sign-up,
 * token refresh, PKCE code exchange, resending the confirmation, password recovery and password
 * update, and turns each outcome into an ApiResult. Each public call builds a JSON body and hands
 * it to authRequestRaw, which sends it with the apikey header and returns either the parsed JSON
 * or an error from mapError. Calls that return tokens go through authRequest, which builds an
 * AuthTokens and can require a session. Thrown exceptions become NO_CONNECTION or INTERNAL_ERROR
 * through failOf. The PKCE helpers let a caller keep a verifier, send only its challenge, and
 * later pass the same verifier to exchangeCode.
 */
package com.valvivan.job.data;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONObject;

public final class SupabaseAuthRest {
    private static final String TAG = "SupabaseAuthRest";
    /**
     * Used for both the connect timeout and the read timeout, each 25 seconds.
     */
    private static final int TIMEOUT_MS = 25000;
    /**
     * Redirect target for sign-up and recovery emails; it is URL-encoded into the redirect_to
     * query parameter.
     */
    public static final String CALLBACK_URL = "valvivan://auth/callback";

    /**
     * Fields start as empty strings and zero, and parseTokens fills them with optString/optLong
     * defaults, so missing JSON keys never leave nulls here.
     */
    public static class AuthTokens {
        public String accessToken = "";
        public String refreshToken = "";
        public long expiresInSec;
        public long expiresAtEpochSec;
        public String userId = "";
        public String email = "";
        public String displayName = "";

        /**
         * A session needs both tokens to be non-empty; expiry and user fields are not checked.
         */
        public boolean hasSession() {
            return !accessToken.isEmpty() && !refreshToken.isEmpty();
        }
    }

    private SupabaseAuthRest() {
    }

    /**
     * 32 random bytes give 43 URL-safe Base64 characters without padding (256 bits / 6 rounded
     * up), which is within the 43–128 character range PKCE allows for a verifier.
     */
    public static String createPkceVerifier() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * S256 challenge: the SHA-256 of the verifier's ASCII bytes, encoded the same way as the
     * verifier, so the 32-byte hash also becomes 43 characters. A null verifier throws, and the
     * calling methods catch it.
     */
    public static String createPkceChallenge(String verifier) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * The email is trimmed but the password is sent exactly as given.
     */
    public static ApiResult<AuthTokens> signIn(String baseUrl, String apiKey, String email, String password) {
        try {
            JSONObject body = new JSONObject();
            body.put("email", email.trim());
            body.put("password", password);
            // requireSession is true, so a 2xx reply without both tokens still fails with
            // AUTH_REQUIRED.
            return authRequest(baseUrl, apiKey, "POST", "/token?grant_type=password", body, null, true);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    public static ApiResult<AuthTokens> signUp(String baseUrl, String apiKey, RegisterRequest req, String codeVerifier) {
        try {
            JSONObject body = new JSONObject();
            body.put("email", req.email.trim());
            body.put("password", req.password);
            JSONObject data = new JSONObject();
            // A null display name or role is sent as an empty string inside the user metadata
            // object.
            data.put("display_name", req.displayName != null ? req.displayName : "");
            data.put("role", req.role != null ? req.role : "");
            body.put("data", data);
            body.put("code_challenge", createPkceChallenge(codeVerifier));
            body.put("code_challenge_method", "s256");

            // requireSession is false here, so a successful sign-up without tokens still returns
            // ok with an AuthTokens whose hasSession() is false. Exchanging the code from the
            // emailed link later needs the same codeVerifier.
            return authRequest(baseUrl, apiKey, "POST",
                    "/signup?redirect_to=" + Uri.encode(CALLBACK_URL), body, null, false);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    public static ApiResult<AuthTokens> signInWithGoogle(String baseUrl, String apiKey, String googleIdToken) {
        try {
            JSONObject body = new JSONObject();
            body.put("provider", "google");
            body.put("id_token", googleIdToken);
            return authRequest(baseUrl, apiKey, "POST", "/token?grant_type=id_token", body, null, true);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    public static ApiResult<AuthTokens> refresh(String baseUrl, String apiKey, String refreshToken) {
        try {
            JSONObject body = new JSONObject();
            body.put("refresh_token", refreshToken);
            return authRequest(baseUrl, apiKey, "POST", "/token?grant_type=refresh_token", body, null, true);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    /**
     * Only success or failure is passed on; the response body is discarded.
     */
    public static ApiResult<Void> resendSignupConfirmation(String baseUrl, String apiKey, String email) {
        try {
            JSONObject body = new JSONObject();
            body.put("type", "signup");
            body.put("email", email.trim());
            ApiResult<JSONObject> result = authRequestRaw(baseUrl, apiKey, "POST", "/resend", body, null);
            if (!result.ok) {
                return ApiResult.fail(result.errorCode, result.errorMessage);
            }
            return ApiResult.success(null);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    public static ApiResult<Void> resetPassword(String baseUrl, String apiKey, String email) {
        try {
            JSONObject body = new JSONObject();
            body.put("email", email.trim());
            ApiResult<JSONObject> result = authRequestRaw(baseUrl, apiKey, "POST",
                    "/recover?redirect_to=" + Uri.encode(CALLBACK_URL), body, null);
            if (!result.ok) {
                return ApiResult.fail(result.errorCode, result.errorMessage);
            }
            return ApiResult.success(null);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    /**
     * Same as the overload above, but it also sends a PKCE challenge, so the code from the
     * recovery link can be redeemed through exchangeCode with this verifier.
     */
    public static ApiResult<Void> resetPassword(String baseUrl, String apiKey, String email, String codeVerifier) {
        try {
            JSONObject body = new JSONObject();
            body.put("email", email.trim());
            body.put("code_challenge", createPkceChallenge(codeVerifier));
            body.put("code_challenge_method", "s256");
            ApiResult<JSONObject> result = authRequestRaw(baseUrl, apiKey, "POST",
                    "/recover?redirect_to=" + Uri.encode(CALLBACK_URL), body, null);
            if (!result.ok) {
                return ApiResult.fail(result.errorCode, result.errorMessage);
            }
            return ApiResult.success(null);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    /**
     * Redeems a code from a link that came back through CALLBACK_URL; codeVerifier must be the one
     * whose challenge was sent when the link was requested.
     */
    public static ApiResult<AuthTokens> exchangeCode(String baseUrl, String apiKey, String authCode, String codeVerifier) {
        try {
            JSONObject body = new JSONObject();
            body.put("auth_code", authCode);
            body.put("code_verifier", codeVerifier);
            return authRequest(baseUrl, apiKey, "POST", "/token?grant_type=pkce", body, null, true);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    /**
     * Authenticates as the user with the access token as a bearer token, unlike the other calls,
     * which send only the apikey.
     */
    public static ApiResult<Void> updatePassword(String baseUrl, String apiKey, String accessToken, String password) {
        try {
            JSONObject body = new JSONObject();
            body.put("password", password);
            ApiResult<JSONObject> result = authRequestRaw(baseUrl, apiKey, "PUT", "/user", body, accessToken);
            if (!result.ok) {
                return ApiResult.fail(result.errorCode, result.errorMessage);
            }
            return ApiResult.success(null);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    /**
     * Wraps authRequestRaw. A failure passes its code and message through unchanged, and a success
     * is parsed into AuthTokens.
     */
    private static ApiResult<AuthTokens> authRequest(String baseUrl, String apiKey, String method,
                                                     String authPath, JSONObject body, String bearerToken,
                                                     boolean requireSession) {
        ApiResult<JSONObject> raw = authRequestRaw(baseUrl, apiKey, method, authPath, body, bearerToken);
        if (!raw.ok || raw.data == null) {
            return ApiResult.fail(raw.errorCode, raw.errorMessage);
        }
        AuthTokens tokens = parseTokens(raw.data);
        if (requireSession && !tokens.hasSession()) {
            return ApiResult.fail("AUTH_REQUIRED", "Supabase no devolvió una sesión válida.");
        }
        return ApiResult.success(tokens);
    }

    private static ApiResult<JSONObject> authRequestRaw(String baseUrl, String apiKey, String method,
                                                       String authPath, JSONObject body, String bearerToken) {
        HttpURLConnection conn = null;
        try {
            // Checked before any connection is opened, so a missing key never reaches the network.
            if (apiKey == null || apiKey.trim().isEmpty()) {
                return ApiResult.fail("SUPABASE_KEY_REQUIRED",
                        "La configuración de Supabase no está disponible en esta compilación.");
            }
            String base = baseUrl != null ? baseUrl.trim().replaceAll("/+$", "") : "";
            URL url = new URL(base + "/auth/v1" + authPath);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("apikey", apiKey.trim());
            // The Authorization header is added only when a non-empty token is passed. Only
            // updatePassword passes one.
            if (bearerToken != null && !bearerToken.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }

            // Setting doOutput and writing the body must happen before getResponseCode, which
            // sends the request.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }

            // A 2xx reply is read from the input stream and anything else from the error stream.
            // The error stream can be null, and readStream then returns "".
            int code = conn.getResponseCode();
            String text = readStream(code >= 200 && code < 300
                    ? conn.getInputStream() : conn.getErrorStream());
            // An empty body becomes an empty object, so mapError still runs on an error with no
            // body. A body that is not JSON throws and ends in failOf.
            JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);

            if (code < 200 || code >= 300) {
                return mapError(json, code);
            }

            return ApiResult.success(json);
        } catch (Exception e) {
            Log.w(TAG, "Auth request failed", e);
            return failOf(e);
        } finally {
            // Runs on every path, including the early return for a missing key, where conn is
            // still null.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * The display name comes from the first of display_name, full_name or name that is present in
     * user_metadata, falling back to "". A key that is present but empty still wins.
     */
    private static AuthTokens parseTokens(JSONObject json) {
        AuthTokens tokens = new AuthTokens();
        tokens.accessToken = json.optString("access_token", "");
        tokens.refreshToken = json.optString("refresh_token", "");
        tokens.expiresInSec = json.optLong("expires_in", 0L);
        tokens.expiresAtEpochSec = json.optLong("expires_at", 0L);
        JSONObject user = json.optJSONObject("user");
        if (user != null) {
            tokens.userId = user.optString("id", "");
            tokens.email = user.optString("email", "");
            JSONObject meta = user.optJSONObject("user_metadata");
            if (meta != null) {
                tokens.displayName = meta.optString("display_name", meta.optString("full_name",
                        meta.optString("name", "")));
            }
        }
        return tokens;
    }

    /**
     * The error code comes from error_code, then code, then error.code inside a nested object. The
     * message comes from msg, then message, then error.message. Both are lowercased together and
     * matched in the order below, and the first match wins. For example, a 400 with error_code
     * "invalid_credentials" becomes AUTH_REQUIRED.
     */
    private static <T> ApiResult<T> mapError(JSONObject json, int httpCode) {
        JSONObject err = json.optJSONObject("error");
        // Supabase Auth puts its machine code in "error_code"; "code" then holds the HTTP status.
        String code = json.optString("error_code", json.optString("code", ""));
        if (code.isEmpty() && err != null) {
            code = err.optString("code", "");
        }
        String message = json.optString("msg", json.optString("message", ""));
        if (message.isEmpty() && err != null) {
            message = err.optString("message", "");
        }
        String merged = (code + " " + message).toLowerCase(Locale.US);
        // Checked before the credential rules so that a sign-in blocked by an unconfirmed email is
        // not reported as a wrong password.
        if (merged.contains("email_not_confirmed")) {
            return ApiResult.fail("EMAIL_CONFIRMATION_REQUIRED",
                    "Confirma tu correo y luego inicia sesión para terminar el registro.");
        }
        // A 400 whose text mentions "credentials" is also treated as a wrong email or password,
        // even without the exact error code.
        if (merged.contains("invalid_credentials") || merged.contains("invalid login")
                || (httpCode == 400 && merged.contains("credentials"))) {
            return ApiResult.fail("AUTH_REQUIRED",
                    "Correo o contraseña incorrectos. Si entraste con Google, usa "
                            + "«Continuar con Google» o crea una contraseña desde «Recuperar cuenta».");
        }
        if (merged.contains("already registered") || merged.contains("user_already_exists")
                || merged.contains("email_exists")) {
            return ApiResult.fail("DUPLICATE", "Ya existe una cuenta con ese correo. Inicia sesión.");
        }
        if (merged.contains("weak_password") || merged.contains("password should be")
                || merged.contains("password is too short")) {
            return ApiResult.fail("VALIDATION_ERROR", "La contraseña debe tener al menos 6 caracteres.");
        }
        // A 429 status counts as rate-limited whatever the body says.
        if (merged.contains("rate limit") || merged.contains("too many requests") || httpCode == 429) {
            return ApiResult.fail("RATE_LIMITED", "Demasiados intentos. Espera un poco y vuelve a intentarlo.");
        }
        // Refresh-token failures ask the user to sign in again, under the same AUTH_REQUIRED code
        // as bad credentials.
        if (merged.contains("refresh_token_not_found") || merged.contains("invalid refresh token")) {
            return ApiResult.fail("AUTH_REQUIRED", "La sesión caducó. Inicia sesión de nuevo.");
        }
        // Fallback: a 401 becomes AUTH_REQUIRED and any other status becomes INTERNAL_ERROR. The
        // server's message is used when there is one.
        return ApiResult.fail(httpCode == 401 ? "AUTH_REQUIRED" : "INTERNAL_ERROR",
                message.isEmpty() ? "No se pudo completar la solicitud de autenticación." : message);
    }

    /**
     * Errors are classified by the exception's type or message text. Only these types and
     * substrings give NO_CONNECTION.
     */
    private static <T> ApiResult<T> failOf(Exception e) {
        // The message text is checked as well as the type, so an exception of another class whose
        // message names one of these network errors also becomes NO_CONNECTION.
        String msg = e.getMessage() == null ? "" : e.getMessage();
        if (e instanceof UnknownHostException || e instanceof ConnectException
                || e instanceof SocketTimeoutException || e instanceof NoRouteToHostException
                || msg.contains("UnknownHost") || msg.contains("ConnectException")
                || msg.contains("SocketTimeout") || msg.contains("No route")) {
            return ApiResult.fail("NO_CONNECTION", "Comprueba tu conexión e inténtalo de nuevo.");
        }
        return ApiResult.fail("INTERNAL_ERROR", "No pudimos contactar con Supabase Auth.");
    }

    /**
     * Lines are joined with no separator, so line breaks in the body are dropped. The reader, and
     * with it the stream, is closed when this returns.
     */
    private static String readStream(InputStream stream) throws Exception {
        if (stream == null) {
            return "";
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        }
    }
}
