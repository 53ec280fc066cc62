/*
 * Receives push messages, turns them into local notifications, and keeps the push token in sync.
 * onMessageReceived gathers title, body, route, id, type and entity id from the notification
 * payload and several alternative data keys. When logged in, it caches a copy in LocalDb and
 * broadcasts a change. showNotification then posts the item plus a summary for its category, on a
 * channel chosen from the type text. ensureChannels creates the channels once on Android 8 and
 * later. onNewToken stores each token locally and registers it only for logged-in, non-demo
 * sessions.
 */
package com.valvivan.job.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.valvivan.job.R;
import com.valvivan.job.data.LocalDb;
import com.valvivan.job.data.Repository;
import com.valvivan.job.data.SessionManager;
import com.valvivan.job.model.AppNotification;
import com.valvivan.job.ui.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Instant;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

public class ValviVanMessagingService extends FirebaseMessagingService {
    /**
     * channelForType never returns CHANNEL_ID, so this generic channel is created but not picked
     * by that method.
     */
    public static final String CHANNEL_ID = "valvivan";
    public static final String CHANNEL_UPDATES = "actualizaciones";

    private static final String CHANNEL_MESSAGES = "mensajes";
    private static final String CHANNEL_OFFERS = "ofertas";
    private static final String CHANNEL_APPLICATIONS = "candidaturas";
    private static final String CHANNEL_REPORTS = "reportes";
    /**
     * Combined with the category label to form one notification group per category.
     */
    private static final String GROUP_PREFIX = "com.valvivan.job.push.";

    /**
     * Keys of the extras put on the MainActivity intent when a notification is tapped.
     */
    public static final String EXTRA_PUSH_ROUTE = "push_route";
    public static final String EXTRA_PUSH_TYPE = "type";
    public static final String EXTRA_PUSH_ENTITY_ID = "entity_id";

    @Override
    public void onCreate() {
        super.onCreate();
        PushManager.initIfNeeded(this);
    }

    public static void ensureChannels(Context c) {
        // Channels exist only from API 26. On older versions the channel id passed to
        // NotificationCompat has no effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        createChannel(nm, CHANNEL_ID, c.getString(R.string.app_name), "Avisos de ValviVan.");
        createChannel(nm, CHANNEL_MESSAGES, "Mensajes", "Comentarios, respuestas y menciones en ValviVan.");
        createChannel(nm, CHANNEL_OFFERS, "Ofertas", "Nuevas ofertas de trabajo y oportunidades relevantes.");
        createChannel(nm, CHANNEL_APPLICATIONS, "Candidaturas", "Candidaturas, invitaciones, valoraciones y cambios de estado.");
        createChannel(nm, CHANNEL_UPDATES, "Actualizaciones", "Avisos cuando hay una nueva versión de ValviVan.");
        createChannel(nm, CHANNEL_REPORTS, "Reportes", "Avisos relacionados con reportes enviados a ValviVan.");
    }

    private static void createChannel(NotificationManager nm, String id, String name, String desc) {
        // An existing channel is left untouched, so edits to the settings below only reach
        // channels not yet created on the device.
        if (nm.getNotificationChannel(id) != null) return;
        NotificationChannel ch = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription(desc);
        ch.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
        );
        ch.enableVibration(true);
        // Pattern in milliseconds: wait 0, vibrate 180, pause 120, vibrate 180.
        ch.setVibrationPattern(new long[]{0, 180, 120, 180});
        nm.createNotificationChannel(ch);
    }

    /**
     * The first matching substring wins, so order matters. "report_job" goes to reports despite
     * containing "job". "message_update" goes to updates. "worker_match" goes to applications,
     * while "job_match" goes to offers. A null or unrecognised type also falls to applications.
     */
    public static String channelForType(String type) {
        String t = type == null ? "" : type.toLowerCase(Locale.ROOT);
        if (t.contains("report")) return CHANNEL_REPORTS;
        if (t.contains("update")) return CHANNEL_UPDATES;
        if (t.contains("message") || t.contains("comment") || t.contains("mention")
                || t.contains("reply") || t.contains("reaction")) {
            return CHANNEL_MESSAGES;
        }
        if (t.contains("worker") && t.contains("match")) return CHANNEL_APPLICATIONS;
        if (t.contains("offer") || t.contains("job")) return CHANNEL_OFFERS;
        return CHANNEL_APPLICATIONS;
    }

    /**
     * Channel ids match their labels, so only an unknown id, including CHANNEL_ID, yields
     * "avisos".
     */
    private static String categoryName(String channelId) {
        if (CHANNEL_MESSAGES.equals(channelId)) return "mensajes";
        if (CHANNEL_OFFERS.equals(channelId)) return "ofertas";
        if (CHANNEL_APPLICATIONS.equals(channelId)) return "candidaturas";
        if (CHANNEL_UPDATES.equals(channelId)) return "actualizaciones";
        if (CHANNEL_REPORTS.equals(channelId)) return "reportes";
        return "avisos";
    }

    @Override
    public void onNewToken(String token) {
        if (token == null || token.isEmpty()) return;
        // Guarda siempre el token en local, aunque no haya sesión iniciada.
        SessionManager.get(this).setFcmToken(token);

        Repository repo = Repository.get(this);
        // In demo mode or when logged out, the token is only kept locally.
        if (repo.isDemoMode() || !SessionManager.get(this).isLoggedIn()) {
            return;
        }
        // The registration result is ignored.
        repo.registerPushToken(token, r -> {
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        SessionManager session = SessionManager.get(this);
        // With notifications turned off, nothing is cached or shown.
        if (!session.isNotificationsEnabled()) return;

        Map<String, String> data = message.getData() == null ? Collections.emptyMap() : message.getData();
        String title = null;
        String body = null;
        String route = null;

        if (message.getNotification() != null) {
            title = message.getNotification().getTitle();
            body = message.getNotification().getBody();
        }

        if (!data.isEmpty()) {
            // The notification payload takes precedence. Data keys fill title or body only when
            // that field is missing or empty. The route comes only from data.
            title = firstNonEmpty(title, data.get("title"), data.get("notification_title"), data.get("notificationTitle"));
            body = firstNonEmpty(body, data.get("body"), data.get("notification_body"), data.get("notificationBody"));
            route = firstNonEmpty(data.get("route"), data.get("deep_link"), data.get("deepLink"));
        }

        // A message with neither title nor body is dropped entirely, including the cache.
        if ((title == null || title.isEmpty()) && (body == null || body.isEmpty())) return;

        // Fallback chain for the id: a data key, then the message id, then "push-" plus the
        // current time in milliseconds.
        String notificationId = firstNonEmpty(data.get("notificationId"), data.get("notification_id"));
        if (notificationId == null || notificationId.isEmpty()) notificationId = message.getMessageId();
        if (notificationId == null || notificationId.isEmpty()) notificationId = "push-" + System.currentTimeMillis();

        String type = firstNonEmpty(
                data.get("type"),
                data.get("notification_type"),
                data.get("notificationType")
        );
        String entityId = firstNonEmpty(data.get("entity_id"), data.get("entityId"));

        // Cachea la notificación localmente y avisa del cambio dentro de la app.
        if (session.isLoggedIn()) {
            AppNotification item = new AppNotification();
            item.notificationId = notificationId;
            item.type = type;
            item.title = title;
            item.body = body;
            item.entityId = entityId;
            item.route = route;
            item.read = false;
            item.createdAt = firstNonEmpty(data.get("created_at"), data.get("createdAt"));
            // Defaults to the current instant in ISO-8601 UTC.
            if (item.createdAt == null || item.createdAt.isEmpty()) item.createdAt = Instant.now().toString();
            LocalDb.get(this).cacheNotifications(Collections.singletonList(item));
            // Limiting the broadcast to this package keeps it from reaching other apps' receivers.
            Intent changed = new Intent("com.valvivan.job.NOTIFICATIONS_CHANGED").setPackage(getPackageName());
            sendBroadcast(changed);
        }

        showNotification(title, body, route, type, entityId, notificationId);
    }

    private void showNotification(String title, String body, String route, String type, String entityId, String notificationId) {
        ensureChannels(this);
        String channelId = channelForType(type);
        String category = categoryName(channelId);

        // Tapping targets the route if present, else the entity id, else the notification id.
        String targetKey = route != null && !route.isEmpty() ? route
                : (entityId != null && !entityId.isEmpty() ? entityId : notificationId);
        String groupKey = GROUP_PREFIX + category;
        // The same notification delivered again gets the same id and replaces itself instead of
        // stacking. setOnlyAlertOnce then keeps it from alerting again.
        int id = stableId(category + "|" + type + "|" + notificationId + "|" + targetKey);
        int summaryId = stableId(category + "|summary");
        // Keeps a child from overwriting the category summary: the id is bumped by one, and
        // Integer.MAX_VALUE wraps to 1.
        if (id == summaryId) id = id == Integer.MAX_VALUE ? 1 : id + 1;

        Intent intent = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (route != null && !route.isEmpty()) intent.putExtra(EXTRA_PUSH_ROUTE, route);
        if (type != null && !type.isEmpty()) intent.putExtra(EXTRA_PUSH_TYPE, type);
        if (entityId != null && !entityId.isEmpty()) intent.putExtra(EXTRA_PUSH_ENTITY_ID, entityId);

        // Using id as the request code gives each notification its own PendingIntent with its own
        // extras. FLAG_UPDATE_CURRENT refreshes the extras when an id is reused.
        PendingIntent pi = PendingIntent.getActivity(
                this,
                id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_bell)
                .setContentTitle(title == null || title.isEmpty() ? getString(R.string.app_name) : title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pi)
                .setGroup(groupKey)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // One request code per category, with no extras, so the summary just opens the main
        // screen.
        PendingIntent summaryIntent = PendingIntent.getActivity(
                this,
                summaryId,
                new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Reposting the summary on every message keeps a single summary per category, updated in
        // place.
        NotificationCompat.Builder summary = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_bell)
                .setContentTitle("Notificaciones de " + category)
                .setContentText("Tienes avisos nuevos de ValviVan.")
                .setStyle(new NotificationCompat.BigTextStyle().bigText("Tienes avisos nuevos de ValviVan."))
                .setContentIntent(summaryIntent)
                .setAutoCancel(true)
                .setGroup(groupKey)
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        try {
            NotificationManagerCompat nm = NotificationManagerCompat.from(this);
            nm.notify(id, builder.build());
            nm.notify(summaryId, summary.build());
        } catch (SecurityException ignored) {
            // Sin permiso para notificaciones el aviso se omite.
        }
    }

    /**
     * String.hashCode gives the same value on every run. Masking the sign bit and mapping 0 to 1
     * keeps ids in 1..Integer.MAX_VALUE, and a null key gives 1.
     */
    private static int stableId(String key) {
        int hash = key == null ? 1 : key.hashCode() & 0x7fffffff;
        return hash == 0 ? 1 : hash;
    }

    /**
     * Returns the first value that is neither null nor empty. If all are, it returns null.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) return null;
        for (String value : values) {
            if (value != null && !value.isEmpty()) return value;
        }
        return null;
    }
}
