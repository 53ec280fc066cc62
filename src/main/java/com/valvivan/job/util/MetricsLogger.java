/*
 * Sends usage events as JSON through Repository.logMetric: screen views, actions, errors and
 * pending crash reports. Events are sent only while a session is logged in. screenView stores the
 * current screen name in a private preferences file. action and error read that name back, so each
 * event is tagged with the last screen recorded, or carries no screen if none was. Any exception
 * while building or sending an event is swallowed.
 */
package com.valvivan.job.util;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.valvivan.job.data.Repository;
import com.valvivan.job.data.SessionManager;

import org.json.JSONObject;

public final class MetricsLogger {
    /**
     * Preferences file whose only stored value is the last screen name.
     */
    private static final String STATE_PREFS = "valvivan_metrics_state";
    private static final String KEY_CURRENT_SCREEN = "current_screen";

    private MetricsLogger() {
    }

    public static void screenView(Context context, String screen) {
        if (context == null || screen == null || screen.isEmpty()) return;
        context.getApplicationContext().getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_CURRENT_SCREEN, screen).apply();
        log(context, "screen_view", screen, null, null, false);
    }

    /**
     * Turns a fragment's class name into a snake_case screen name. Example: "JobDetailFragment"
     * loses its suffix to "JobDetail" and becomes "job_detail". Search and WorkerSearch map to
     * "jobs", and Dashboard maps to "home".
     */
    public static String screenName(Fragment fragment) {
        if (fragment == null) return "";
        String name = fragment.getClass().getSimpleName();
        if (name.endsWith("Fragment")) name = name.substring(0, name.length() - "Fragment".length());
        if ("Search".equals(name) || "WorkerSearch".equals(name)) return "jobs";
        if ("Dashboard".equals(name)) return "home";
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char letter = name.charAt(i);
            // An underscore goes before every capital except the first, so consecutive capitals
            // split one by one: "CVEditor" becomes "c_v_editor".
            if (Character.isUpperCase(letter) && i > 0) names.append('_');
            names.append(Character.toLowerCase(letter));
        }
        return names.toString();
    }

    public static void action(Context context, String action) {
        action(context, action, null);
    }

    public static void action(Context context, String action, JSONObject details) {
        if (context == null || action == null || action.isEmpty()) return;
        // Empty when no screen has been recorded yet. log then leaves the screen field out.
        String screen = context.getApplicationContext()
                .getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
                .getString(KEY_CURRENT_SCREEN, "");
        log(context, "action", screen, action, details, false);
    }

    public static void error(Context context, Throwable error) {
        // Uses the fully qualified class name, such as "java.io.IOException".
        String type = error == null ? "unknown" : error.getClass().getName();
        error(context, type);
    }

    public static void error(Context context, String type) {
        if (context == null) return;
        String screen = context.getApplicationContext()
                .getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
                .getString(KEY_CURRENT_SCREEN, "");
        if (type == null) type = "unknown";
        // Only 1 to 120 characters of letters, digits, underscore, dot, dollar or hyphen pass.
        // This allows nested class names such as "a.B$C". Anything else, like text with spaces, is
        // reported as "internal_error".
        if (!type.matches("[A-Za-z0-9_.$-]{1,120}")) type = "internal_error";
        log(context, "error", screen, null, type, false);
    }

    public static void sendPendingCrashReport(Context context) {
        // Needs both a stored report and a logged-in session. The report is summarized before
        // sending and flagged with resendCrash.
        if (context == null || !CrashHandler.hasReport(context)) return;
        if (!SessionManager.get(context).isLoggedIn()) return;
        String report = CrashHandler.readReport(context);
        if (report.isEmpty()) return;
        String screen = context.getApplicationContext()
                .getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
                .getString(KEY_CURRENT_SCREEN, "");
        log(context, "error", screen, null, CrashHandler.summarizeReport(report), true);
    }

    private static void log(Context context, String eventType, String screen, String action,
                            Object details, boolean resendCrash) {
        // This check covers every public entry point, since they all end here.
        if (!SessionManager.get(context).isLoggedIn()) return;
        try {
            JSONObject event = new JSONObject();
            event.put("eventType", eventType);
            if (screen != null && !screen.isEmpty()) event.put("screen", screen);
            if (action != null && !action.isEmpty()) event.put("action", action);
            // An empty string in details is treated as absent, so no "details" key is written.
            // details may also be a JSONObject from action.
            if (details instanceof String && ((String) details).isEmpty()) details = null;
            if (details != null) event.put("details", details);
            // A fixed app version label is attached to every event.
            event.put("appVersion", "2.11.52");
            Repository.get(context).logMetric(event, resendCrash);
        } catch (Exception ignored) {
        }
    }
}
