package com.valvivan.job.util;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Inicializa Firebase y mantiene al día el token FCM del backend. Si Firebase
 * no está configurado correctamente, initIfNeeded() devuelve false sin lanzar
 * y el resto de la app funciona igual — solo no recibirá pushes.
 */
public final class PushManager {

    private PushManager() {}

    public static boolean initIfNeeded(Context context) {
        if (context == null) return false;
        Context app = context.getApplicationContext();
        try {
            // getInstance throws IllegalStateException until the default app exists. initializeApp
            // returns null when no Firebase options are found.
            try { FirebaseApp.getInstance(); return true; }
            catch (IllegalStateException e) {
                return FirebaseApp.initializeApp(app) != null;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Calling this also initializes Firebase as a side effect.
     */
    public static boolean isConfigured(Context context) {
        return initIfNeeded(context);
    }

    /**
     * Obtiene el token FCM actual y, si existe sesión activa, lo registra en
     * el backend. El envío a servidor es best-effort y no bloquea la app.
     */
    public static void refreshToken(Context context) {
        if (!initIfNeeded(context)) return;
        Context app = context.getApplicationContext();
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(token -> {
                        if (token == null || token.isEmpty()) return;
                        com.valvivan.job.data.SessionManager session =
                                com.valvivan.job.data.SessionManager.get(app);
                        // The token is always stored locally. It goes to the backend only outside
                        // demo mode and with a session, and any result is ignored.
                        session.setFcmToken(token);
                        // En modo demo no se registra el token en el backend.
                        if (!com.valvivan.job.data.Repository.get(app).isDemoMode()
                                && session.isLoggedIn())
                            com.valvivan.job.data.Repository.get(app).registerPushToken(token, res -> {});
                    })
                    .addOnFailureListener(e -> {});
        } catch (Exception ignored) {
        }
    }
}
