/*
 * Checks a remote JSON manifest for a newer app build, records it in shared preferences, tells the
 * user, and downloads the APK in a second run of the same worker. doWork branches on its input
 * data: a check run, gated by Wi-Fi and a once-a-day limit unless forced, or a download run that
 * enqueueDownload schedules. The check writes the pending URL, name and version code; the download
 * writes the file path, a ready flag and the version code it fetched. hasReadyDownloadedUpdate
 * treats a download as usable only while its version code still equals the pending one. Every
 * notification shares one ID, so each replaces the previous one, and each state change is
 * broadcast inside the app's own package.
 */
package com.valvivan.job.data;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.valvivan.job.R;
import com.valvivan.job.ui.MainActivity;
import com.valvivan.job.util.ValviVanMessagingService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

public final class UpdateWorker extends Worker {

    /**
     * Manifest endpoint; the code reads the keys versionCode, versionName and apkUrl from its JSON
     * body.
     */
    private static final String MANIFEST = "https://updates.example/version.json";
    /**
     * Name of the single SharedPreferences file that holds all update state, including the "last"
     * check time; it is public so other classes read the same file.
     */
    public static final String PREFS = "automatic_updates";
    private static final String LAST_CHECK = "automatic_updates";
    private static final String CHANNEL_ID = "actualizaciones";
    /**
     * Shared by the availability, progress, ready and failed notifications, and also used as the
     * PendingIntent request code, so posting one notification replaces whichever was showing.
     */
    private static final int NOTIFICATION_ID = 4200;
    public static final String ACTION_DOWNLOAD_UPDATE = "com.valvivan.job.ACTION_DOWNLOAD_UPDATE";
    public static final String ACTION_UPDATE_STATE_CHANGED = "com.valvivan.job.UPDATE_STATE_CHANGED";
    /**
     * Unique work name; with the KEEP policy, enqueuing again while a download is queued or
     * running is ignored.
     */
    public static final String DOWNLOAD_WORK_NAME = "valvivan-update-download";
    /**
     * When true in the input data, doWork skips the check and runs downloadPendingUpdate.
     */
    public static final String INPUT_DOWNLOAD = "download_after_tap";
    /**
     * When true, the check runs even off Wi-Fi and even if the last check was less than 24 hours
     * ago.
     */
    public static final String INPUT_FORCE_CHECK = "force_open_check";
    public static final String DOWNLOAD_REQUESTED = "download_requested_by_user";
    public static final String DOWNLOADED_APK = "downloaded_apk";
    public static final String DOWNLOADED_APK_PATH = "downloaded_apk_path";
    public static final String DOWNLOADED_VERSION_CODE = "downloaded_version_code";
    public static final String PROGRESS = "progress";
    /**
     * TOTAL_BYTES is -1 when the server sends no content length, because getContentLengthLong
     * returns -1 in that case.
     */
    public static final String DOWNLOADED_BYTES = "downloadedBytes";
    public static final String TOTAL_BYTES = "totalBytes";
    public static final String PENDING_VERSION_CODE = "pending_version_code";
    public static final String PENDING_VERSION_NAME = "pending_version_name";
    public static final String PENDING_APK_URL = "pending_apk_url";

    public UpdateWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        if (getInputData().getBoolean(INPUT_DOWNLOAD, false)) return downloadPendingUpdate(context);

        boolean forceCheck = getInputData().getBoolean(INPUT_FORCE_CHECK, false);
        // Off Wi-Fi an automatic check reports success, so the run counts as done rather than
        // being retried.
        if (!forceCheck && !isWifi(context)) return Result.success();
        long now = System.currentTimeMillis();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Automatic checks run at most once a day unless forced.
        if (!forceCheck && prefs.getLong("last", 0L) > now - 24L * 60L * 60L * 1000L) return Result.success();

        // Declared outside the try so the finally block can disconnect even when the read or parse
        // throws.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(MANIFEST).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                // Buffers the whole manifest in memory before parsing it.
                byte[] buffer = new byte[4096]; int read; while ((read = input.read(buffer)) != -1) bytes.write(buffer, 0, read);
            }
            JSONObject manifest = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            // optInt yields 0 when versionCode is missing or not numeric, which sends the manifest
            // down the "nothing newer" branch below.
            int version = manifest.optInt("versionCode");
            // Version codes of 77 or less clear any pending update and record the check time. For
            // example, 77 clears it, while 78 continues to the URL check.
            if (version <= 77) {
                clearPendingUpdate(context);
                prefs.edit().putLong("last", now).apply();
                notifyUpdateStateChanged(context);
                return Result.success();
            }
            String url = manifest.optString("apkUrl", "");
            // A non-https apkUrl returns without storing anything or updating "last", so the next
            // automatic run on Wi-Fi checks again.
            if (!url.startsWith("https://")) return Result.success();
            String name = manifest.optString("versionName", "");
            // apply() updates the in-memory preferences at once, so the hasReadyDownloadedUpdate
            // call below already compares against the new pending version code.
            prefs.edit().putString(PENDING_APK_URL, url).putString(PENDING_VERSION_NAME, name)
                    .putInt(PENDING_VERSION_CODE, version).putLong("last", now).apply();
            // If an APK for this same version code is already on disk, the user is told it is
            // ready rather than offered a download.
            if (hasReadyDownloadedUpdate(context)) showDownloadReadyNotification(context);
            else showUpdateNotification(context, name);
            notifyUpdateStateChanged(context);
            // Returns early inside enqueueDownload when the download is already ready, so a
            // finished APK is not fetched again.
            enqueueDownload(context);
            return Result.success();
        } catch (Exception ignored) {
            return Result.retry();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private Result downloadPendingUpdate(Context context) {
        HttpURLConnection connection = null;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String url = prefs.getString(PENDING_APK_URL, "");
        // Read before downloading and stored with the file, so a later change to the pending
        // version makes this file stale.
        int versionCode = prefs.getInt(PENDING_VERSION_CODE, 0);
        // A missing or non-https URL fails at once with the retry notification; nothing is
        // downloaded.
        if (url == null || !url.startsWith("https://")) {
            showDownloadFailedNotification(context);
            notifyUpdateStateChanged(context);
            return Result.failure();
        }
        try {
            // Uses the app-specific external directory, which is null when that storage is
            // unavailable.
            File directory = context.getExternalFilesDir(null);
            if (directory == null) throw new IOException("No hay almacenamiento disponible");
            directory = new File(directory, "updates");
            if (!directory.exists() && !directory.mkdirs()) throw new IOException("No se pudo crear la carpeta de actualización");
            // Fixed file name, so each download overwrites the previous APK.
            File destination = new File(directory, "ValviVan-update.apk");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(60_000);
            long total = connection.getContentLengthLong();
            long done = 0L;
            int lastPercent = -1;
            publishDownloadProgress(context, 0, done, total);
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(destination)) {
                byte[] buffer = new byte[16 * 1024]; int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    done += read;
                    // Capped at 99 so 100 is published only after the length check passes. For
                    // example, with a total of 2,000,000 bytes, 1,000,000 done gives 50, and
                    // 2,000,000 done gives min(99, 100) = 99. With no known total it stays 0.
                    int percent = total > 0 ? (int) Math.min(99, (done * 100L) / total) : 0;
                    // Publishing only when the percent changes limits updates to about 100 per
                    // download; with an unknown length only the first chunk triggers one.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        publishDownloadProgress(context, percent, done, total);
                    }
                }
            }
            // A body shorter than the advertised length is treated as a failure rather than being
            // marked ready.
            if (total > 0 && done < total) throw new IOException("La descarga quedó incompleta");
            // Runs after try-with-resources has closed the file, so the recorded path points to a
            // complete file.
            prefs.edit().putString(DOWNLOADED_APK_PATH, destination.getAbsolutePath())
                    .putBoolean(DOWNLOADED_APK, true).putInt(DOWNLOADED_VERSION_CODE, versionCode).apply();
            publishDownloadProgress(context, 100, done, total);
            showDownloadReadyNotification(context);
            notifyUpdateStateChanged(context);
            return Result.success();
        } catch (Exception ignored) {
            showDownloadFailedNotification(context);
            notifyUpdateStateChanged(context);
            return Result.failure();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Progress goes both to WorkManager observers through setProgressAsync and to the ongoing
     * notification.
     */
    private void publishDownloadProgress(Context context, int percent, long done, long total) {
        setProgressAsync(new Data.Builder()
                .putInt(PROGRESS, percent)
                .putLong(DOWNLOADED_BYTES, done)
                .putLong(TOTAL_BYTES, total)
                .build());
        showDownloadProgressNotification(context, percent, done, total);
    }

    private static String formatMegabytes(long bytes) {
        // Divides by 1,048,576, so 5,242,880 bytes gives "5.0", with the decimal separator of the
        // default locale.
        return String.format(Locale.getDefault(), "%.1f", bytes / 1_048_576d);
    }

    private static NotificationCompat.Builder downloadNotification(Context context, String title, String text) {
        // Called before every download notification is built, as showUpdateNotification also does.
        ValviVanMessagingService.ensureChannels(context);
        Intent open = new Intent(context, MainActivity.class)
                .setAction(ACTION_DOWNLOAD_UPDATE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT with the fixed request code means every notification reuses and
        // refreshes one PendingIntent.
        PendingIntent tap = PendingIntent.getActivity(context, NOTIFICATION_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_bell)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(tap)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
    }

    private static void showDownloadProgressNotification(Context context, int percent, long done, long total) {
        String detail = total > 0
                ? percent + "% · " + formatMegabytes(done) + " MB de " + formatMegabytes(total) + " MB"
                : percent + "% · " + formatMegabytes(done) + " MB descargados";
        NotificationCompat.Builder builder = downloadNotification(context, "Descargando actualización…", detail)
                .setProgress(100, percent, false)
                .setOngoing(true)
                .setAutoCancel(false);
        // If the system refuses to post the notification, the SecurityException is swallowed and
        // the download carries on.
        try { NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build()); }
        catch (SecurityException ignored) { }
    }

    private static void showDownloadReadyNotification(Context context) {
        NotificationCompat.Builder builder = downloadNotification(context,
                "Actualización lista. Toca para instalar",
                "La actualización está descargada.")
                .setProgress(0, 0, false)
                .setOngoing(false)
                .setAutoCancel(true);
        try { NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build()); }
        catch (SecurityException ignored) { }
    }

    private static void showDownloadFailedNotification(Context context) {
        NotificationCompat.Builder builder = downloadNotification(context,
                "No se pudo descargar la actualización",
                "Toca para reintentar.")
                .setProgress(0, 0, false)
                .setOngoing(false)
                .setAutoCancel(true);
        try { NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build()); }
        catch (SecurityException ignored) { }
    }

    /**
     * Purges stale state first, so a pending update that is no longer newer reports false.
     */
    public static boolean hasPendingUpdate(Context context) {
        clearStaleUpdateState(context);
        String url = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PENDING_APK_URL, "");
        return url != null && url.startsWith("https://");
    }

    public static void clearStaleUpdateState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int pendingVersion = prefs.getInt(PENDING_VERSION_CODE, 0);
        // Only drop a pending update that is not newer than the installed version.
        if (pendingVersion <= 0 || pendingVersion > 77) return;

        // Runs only for a stored pending code between 1 and 77. It wipes the pending and
        // downloaded keys, cancels any queued download and removes the notification. A code of 0
        // means nothing is stored, and 78 or more is kept.
        prefs.edit()
                .remove(PENDING_APK_URL)
                .remove(PENDING_VERSION_NAME)
                .remove(PENDING_VERSION_CODE)
                .remove(DOWNLOADED_APK)
                .remove(DOWNLOADED_APK_PATH)
                .remove(DOWNLOADED_VERSION_CODE)
                .remove(DOWNLOAD_REQUESTED)
                .apply();
        WorkManager.getInstance(context.getApplicationContext()).cancelUniqueWork(DOWNLOAD_WORK_NAME);
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }

    public static void cancelUpdateNotification(Context context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }

    public static void enqueueDownload(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A matching APK already on disk needs no new download, and its markers are left intact.
        if (hasReadyDownloadedUpdate(context)) return;
        // Old download markers are cleared before queuing, so a leftover file is not reported
        // ready during the new download. DOWNLOAD_REQUESTED is removed only by
        // clearStaleUpdateState.
        prefs.edit()
                .remove(DOWNLOADED_APK)
                .remove(DOWNLOADED_APK_PATH)
                .remove(DOWNLOADED_VERSION_CODE)
                .putBoolean(DOWNLOAD_REQUESTED, true)
                .apply();
        // Any connected network is enough for the download, unlike the Wi-Fi gate on automatic
        // checks.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UpdateWorker.class)
                .setConstraints(constraints)
                .setInputData(new Data.Builder().putBoolean(INPUT_DOWNLOAD, true).build())
                .build();
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(
                DOWNLOAD_WORK_NAME, ExistingWorkPolicy.KEEP, request);
    }

    /**
     * Ready only if the flag is set, the file still exists, and the downloaded code is positive
     * and equals the pending one. For example, downloaded 78 against pending 79 gives false, so a
     * new download gets enqueued.
     */
    public static boolean hasReadyDownloadedUpdate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(DOWNLOADED_APK, false)) return false;
        String path = prefs.getString(DOWNLOADED_APK_PATH, null);
        int downloadedVersion = prefs.getInt(DOWNLOADED_VERSION_CODE, 0);
        int pendingVersion = prefs.getInt(PENDING_VERSION_CODE, 0);
        return path != null && new File(path).isFile()
                && downloadedVersion > 0 && downloadedVersion == pendingVersion;
    }

    /**
     * True only when the active network reports Wi-Fi transport; no active network counts as
     * false.
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null || manager.getActiveNetwork() == null) return false;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * Unlike clearStaleUpdateState, this leaves the downloaded-APK keys and any queued download
     * untouched.
     */
    private static void clearPendingUpdate(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(PENDING_APK_URL)
                .remove(PENDING_VERSION_NAME)
                .remove(PENDING_VERSION_CODE)
                .apply();
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }

    private static void notifyUpdateStateChanged(Context context) {
        // setPackage limits delivery to receivers in this app.
        context.sendBroadcast(new Intent(ACTION_UPDATE_STATE_CHANGED).setPackage(context.getPackageName()));
    }

    /**
     * Uses the same notification ID and tap action as the download notifications. Sound and
     * vibration are requested, but setOnlyAlertOnce keeps re-posts silent while the notification
     * is still showing.
     */
    private static void showUpdateNotification(Context context, String versionName) {
        ValviVanMessagingService.ensureChannels(context);
        Intent open = new Intent(context, MainActivity.class)
                .setAction(ACTION_DOWNLOAD_UPDATE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent tap = PendingIntent.getActivity(context, NOTIFICATION_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A null or empty versionName falls back to a message without a version.
        String text = versionName == null || versionName.isEmpty()
                ? "Toca para descargar ValviVan."
                : "Toca para descargar ValviVan " + versionName + ".";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_bell)
                .setContentTitle("Nueva versión disponible")
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        try { NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build()); }
        catch (SecurityException ignored) { }
    }
}
