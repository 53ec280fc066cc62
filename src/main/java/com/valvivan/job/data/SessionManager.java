package com.valvivan.job.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.time.Instant;

/**
 * Sesión y preferencias del dispositivo, guardadas en SharedPreferences privadas.
 * One instance per process over the application context. Every accessor is synchronized, because
 * the main thread, Repository's pool, WorkManager and FCM threads all use it.
 */
public class SessionManager {

    private static final String PREFS = "valvivan_session";

    private static final String K_USER_ID = "user_id";
    private static final String K_ROLE = "role";
    private static final String K_STATUS = "status";
    private static final String K_DISPLAY_NAME = "display_name";
    private static final String K_TOKEN = "token";
    private static final String K_REFRESH_TOKEN = "refresh_token";
    private static final String K_EXPIRES_AT = "expires_at";
    private static final String K_REMEMBER = "remember";
    private static final String K_AUTH_EXPIRED = "auth_expired";
    private static final String K_DEMO_MODE = "demo_mode";
    private static final String K_HAS_PROFILE = "has_profile";
    private static final String K_PROFILE_PERCENT = "profile_percent";
    private static final String K_PHOTO_URI = "photo_uri";
    private static final String K_FCM_TOKEN = "fcm_token";
    private static final String K_LAST_SYNC = "last_sync";
    private static final String K_DATA_SAVER = "data_saver";
    private static final String K_NOTIFICATIONS = "notifications_enabled";
    private static final String K_THEME_MODE = "theme_mode";
    private static final String K_INTEREST_CONFIRMED = "interest_confirmed";
    private static final String K_PENDING_ROLE = "pending_role";
    private static final String K_PENDING_ROLE_CHOSEN = "pending_role_chosen";
    private static final String K_PENDING_REGISTRATION = "pending_registration";
    private static final String K_PENDING_GOOGLE_EMAIL = "pending_google_email";
    private static final String K_PENDING_GOOGLE_NAME = "pending_google_name";
    private static final String K_PENDING_GOOGLE_ID_TOKEN = "pending_google_id_token";
    private static final String K_PKCE_VERIFIER = "pkce_verifier";
    private static final String K_RECOVERY_EMAIL = "recovery_email";

    private static SessionManager instance;

    private final Context appContext;
    private final SharedPreferences prefs;

    private SessionManager(Context appContext) {
        this.appContext = appContext;
        prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Every entry point (Application, activities, workers, FCM) creates the session first, so
        // the data-layer helpers that need a Context get it here.
        CryptoHelper.init(appContext);
        CubaCatalog.loadSaved(appContext);
        // A session saved without "recordarme" lasts only for the process that saved it.
        if (!prefs.getBoolean(K_REMEMBER, true)) {
            clearSession();
        }
    }

    /**
     * A new application context (each Robolectric test has its own) gets a new instance; on a
     * device the application context never changes.
     */
    public static synchronized SessionManager get(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.appContext != app) {
            instance = new SessionManager(app);
        }
        return instance;
    }

    // ----- Identidad y sesión -----

    /** A saved session needs both a user id and a token; tokens alone are not a session. */
    public synchronized boolean isLoggedIn() {
        return !getUserId().isEmpty() && !prefs.getString(K_TOKEN, "").isEmpty();
    }

    public synchronized String getUserId() {
        return prefs.getString(K_USER_ID, "");
    }

    public synchronized String getRole() {
        return prefs.getString(K_ROLE, "");
    }

    public synchronized String getStatus() {
        return prefs.getString(K_STATUS, "");
    }

    public synchronized void setStatus(String status) {
        prefs.edit().putString(K_STATUS, status).apply();
    }

    public synchronized String getDisplayName() {
        return prefs.getString(K_DISPLAY_NAME, "");
    }

    public synchronized void setDisplayName(String displayName) {
        prefs.edit().putString(K_DISPLAY_NAME, displayName).apply();
    }

    /** Null when there is no token. */
    public synchronized String getToken() {
        return prefs.getString(K_TOKEN, null);
    }

    public synchronized String getRefreshToken() {
        return prefs.getString(K_REFRESH_TOKEN, null);
    }

    /** ISO-8601 instant (Instant.toString()), or "" when unknown. */
    public synchronized String getExpiresAt() {
        return prefs.getString(K_EXPIRES_AT, "");
    }

    /**
     * With remember false the session is dropped at the next process start. An empty expiresAt
     * keeps the one saved with the tokens.
     */
    public synchronized void saveSession(Session s, boolean remember) {
        SharedPreferences.Editor e = prefs.edit()
                .putString(K_USER_ID, s.userId)
                .putString(K_ROLE, s.role)
                .putString(K_STATUS, s.status)
                .putString(K_DISPLAY_NAME, s.displayName)
                .putString(K_TOKEN, s.token)
                .putString(K_REFRESH_TOKEN, s.refreshToken)
                .putBoolean(K_REMEMBER, remember);
        if (s.expiresAt != null && !s.expiresAt.isEmpty()) e.putString(K_EXPIRES_AT, s.expiresAt);
        e.apply();
    }

    /** Saves new tokens without creating a session. An empty refresh token keeps the old one. */
    public synchronized void saveAuthTokens(String accessToken, String refreshToken, long expiresInSec) {
        SharedPreferences.Editor e = prefs.edit().putString(K_TOKEN, accessToken);
        if (refreshToken != null && !refreshToken.isEmpty()) e.putString(K_REFRESH_TOKEN, refreshToken);
        e.putString(K_EXPIRES_AT, expiresInSec > 0 ? Instant.now().plusSeconds(expiresInSec).toString() : "");
        e.apply();
    }

    /**
     * Clears the account's session. Device preferences, the FCM token, the onboarding state
     * (pending role, registration, Google data), the PKCE verifier and the recovery email stay;
     * callers clear those themselves.
     */
    public synchronized void logout() {
        clearSession();
    }

    private void clearSession() {
        prefs.edit()
                .remove(K_USER_ID)
                .remove(K_ROLE)
                .remove(K_STATUS)
                .remove(K_DISPLAY_NAME)
                .remove(K_TOKEN)
                .remove(K_REFRESH_TOKEN)
                .remove(K_EXPIRES_AT)
                .remove(K_REMEMBER)
                .remove(K_HAS_PROFILE)
                .remove(K_PROFILE_PERCENT)
                .remove(K_LAST_SYNC)
                .remove(K_PHOTO_URI)
                .apply();
    }

    public synchronized boolean isAuthExpired() {
        return prefs.getBoolean(K_AUTH_EXPIRED, false);
    }

    public synchronized void setAuthExpired(boolean expired) {
        prefs.edit().putBoolean(K_AUTH_EXPIRED, expired).apply();
    }

    public synchronized boolean hasProfile() {
        return prefs.getBoolean(K_HAS_PROFILE, false);
    }

    public synchronized void setHasProfile(boolean hasProfile) {
        prefs.edit().putBoolean(K_HAS_PROFILE, hasProfile).apply();
    }

    public synchronized int getProfilePercent() {
        return prefs.getInt(K_PROFILE_PERCENT, 0);
    }

    /** Clamped to 0–100. */
    public synchronized void setProfilePercent(int percent) {
        prefs.edit().putInt(K_PROFILE_PERCENT, Math.max(0, Math.min(100, percent))).apply();
    }

    /** Local content URI of the chosen profile photo, or null. */
    public synchronized String getPhotoUri() {
        return prefs.getString(K_PHOTO_URI, null);
    }

    public synchronized void setPhotoUri(String uri) {
        prefs.edit().putString(K_PHOTO_URI, uri).apply();
    }

    /** One line of non-secret state for crash reports: no tokens, ids or emails. */
    public synchronized String crashStateSummary() {
        return "Sesión: logueado=" + yesNo(isLoggedIn())
                + ", rol=" + getRole()
                + ", estado=" + getStatus()
                + ", demo=" + yesNo(isDemoMode())
                + ", perfil=" + getProfilePercent() + "%"
                + ", ahorroDatos=" + yesNo(isDataSaver())
                + ", notificaciones=" + yesNo(isNotificationsEnabled())
                + ", últimaSync=" + prefs.getString(K_LAST_SYNC, "");
    }

    private static String yesNo(boolean value) {
        return value ? "sí" : "no";
    }

    // ----- Configuración de la compilación -----
    // The backend URL, Supabase key, Supabase project URL and Google client id are build
    // configuration. This build has none, so they are empty and Repository runs in demo mode.

    public synchronized boolean isDemoMode() {
        return prefs.getBoolean(K_DEMO_MODE, false);
    }

    public synchronized void setDemoMode(boolean demo) {
        prefs.edit().putBoolean(K_DEMO_MODE, demo).apply();
    }

    public String getApiUrl() {
        return "";
    }

    public String getSupabaseApiKey() {
        return "";
    }

    public String getSupabaseProjectUrl() {
        return "";
    }

    public String getGoogleClientId() {
        return "";
    }

    // ----- Preferencias del dispositivo -----

    public synchronized String getThemeMode() {
        return prefs.getString(K_THEME_MODE, "system");
    }

    public synchronized void setThemeMode(String mode) {
        prefs.edit().putString(K_THEME_MODE, mode).apply();
    }

    public synchronized boolean isDataSaver() {
        return prefs.getBoolean(K_DATA_SAVER, false);
    }

    public synchronized void setDataSaver(boolean on) {
        prefs.edit().putBoolean(K_DATA_SAVER, on).apply();
    }

    public synchronized boolean isNotificationsEnabled() {
        return prefs.getBoolean(K_NOTIFICATIONS, true);
    }

    public synchronized void setNotificationsEnabled(boolean enabled) {
        prefs.edit().putBoolean(K_NOTIFICATIONS, enabled).apply();
    }

    public synchronized boolean isInterestConfirmed() {
        return prefs.getBoolean(K_INTEREST_CONFIRMED, false);
    }

    public synchronized void setInterestConfirmed() {
        prefs.edit().putBoolean(K_INTEREST_CONFIRMED, true).apply();
    }

    public synchronized String getFcmToken() {
        return prefs.getString(K_FCM_TOKEN, null);
    }

    public synchronized void setFcmToken(String token) {
        prefs.edit().putString(K_FCM_TOKEN, token).apply();
    }

    // ----- Sincronización -----

    /** Server time of the last complete download, or null for a full download. */
    public synchronized String getLastSync() {
        return prefs.getString(K_LAST_SYNC, null);
    }

    public synchronized void setLastSync(String serverTime) {
        prefs.edit().putString(K_LAST_SYNC, serverTime).apply();
    }

    // ----- Rol pendiente (registro) -----

    /** "worker" or "company"; "worker" until a role is chosen. */
    public synchronized String getPendingRole() {
        return prefs.getString(K_PENDING_ROLE, "worker");
    }

    /** Role chosen on the welcome screen. */
    public synchronized void setPendingRole(String role) {
        prefs.edit().putString(K_PENDING_ROLE, role).putBoolean(K_PENDING_ROLE_CHOSEN, true).apply();
    }

    /** Role chosen on the role picker. */
    public synchronized void setPendingRoleFromPicker(String role) {
        setPendingRole(role);
    }

    public synchronized boolean isPendingRoleChosen() {
        return prefs.getBoolean(K_PENDING_ROLE_CHOSEN, false);
    }

    // ----- Registro pendiente de confirmar el correo -----

    /** A new object on every call, or null. The password is never stored. */
    public synchronized RegisterRequest getPendingRegistration() {
        String json = prefs.getString(K_PENDING_REGISTRATION, null);
        if (json == null) return null;
        try {
            return RegisterRequest.fromProfileJson(new JSONObject(json));
        } catch (Exception e) {
            return null;
        }
    }

    /** Stored through toProfileJson, which leaves out the password and the Google token. */
    public synchronized void savePendingRegistration(RegisterRequest request) {
        try {
            prefs.edit().putString(K_PENDING_REGISTRATION, request.toProfileJson().toString()).apply();
        } catch (Exception e) {
            prefs.edit().remove(K_PENDING_REGISTRATION).apply();
        }
    }

    public synchronized void clearPendingRegistration() {
        prefs.edit().remove(K_PENDING_REGISTRATION).apply();
    }

    // ----- Alta pendiente con Google -----

    public synchronized boolean hasPendingGoogle() {
        return !getPendingGoogleEmail().isEmpty();
    }

    /** Never null; "" when there is none. */
    public synchronized String getPendingGoogleEmail() {
        return prefs.getString(K_PENDING_GOOGLE_EMAIL, "");
    }

    public synchronized String getPendingGoogleName() {
        return prefs.getString(K_PENDING_GOOGLE_NAME, null);
    }

    public synchronized String getPendingGoogleIdToken() {
        return prefs.getString(K_PENDING_GOOGLE_ID_TOKEN, null);
    }

    public synchronized void savePendingGoogle(String email, String displayName, String idToken) {
        prefs.edit()
                .putString(K_PENDING_GOOGLE_EMAIL, email)
                .putString(K_PENDING_GOOGLE_NAME, displayName)
                .putString(K_PENDING_GOOGLE_ID_TOKEN, idToken)
                .apply();
    }

    public synchronized void clearPendingGoogle() {
        prefs.edit()
                .remove(K_PENDING_GOOGLE_EMAIL)
                .remove(K_PENDING_GOOGLE_NAME)
                .remove(K_PENDING_GOOGLE_ID_TOKEN)
                .apply();
    }

    // ----- PKCE y recuperación de contraseña -----

    public synchronized String getPkceVerifier() {
        return prefs.getString(K_PKCE_VERIFIER, null);
    }

    public synchronized void savePkceVerifier(String verifier) {
        prefs.edit().putString(K_PKCE_VERIFIER, verifier).apply();
    }

    public synchronized void clearPkceVerifier() {
        prefs.edit().remove(K_PKCE_VERIFIER).apply();
    }

    public synchronized String getRecoveryEmail() {
        return prefs.getString(K_RECOVERY_EMAIL, null);
    }

    public synchronized void saveRecoveryEmail(String email) {
        prefs.edit().putString(K_RECOVERY_EMAIL, email).apply();
    }

    public synchronized void clearRecoveryEmail() {
        prefs.edit().remove(K_RECOVERY_EMAIL).apply();
    }
}
