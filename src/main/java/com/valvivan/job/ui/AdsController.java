/*
 * Shows server-defined ads in a Dialog for users whose session role is "worker" or "company".
 * refresh fetches the ad list through Repository; if that fails, it falls back to the cached JSON,
 * keeping only ads already shown online. showNext then renders the first ad that passes the role,
 * screen, date-window and per-user, per-day and per-session cap checks. For video ads, render
 * plays the URL in a FullScreenVideoView and starts a background download into the app files
 * directory, recorded per role in SharedPreferences so later renders play the local copy. The
 * showing flag and the active* fields tie one dialog's video, poster and close button together
 * until releaseActiveVideo clears them on dismiss. The host calls pauseAndRelease,
 * resumeActiveVideo and destroy to follow its lifecycle.
 */
package com.valvivan.job.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.valvivan.job.R;
import com.valvivan.job.data.Repository;
import com.valvivan.job.data.SessionManager;
import com.valvivan.job.util.FullScreenVideoView;
import com.valvivan.job.util.NetworkImageLoader;
import com.google.android.material.button.MaterialButton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is bound to one Activity. The download worker touches only the two concurrent
 * collections, the preferences and its own locals. It hands path deletions back through the
 * main-looper handler, so the other fields are only used from the UI path and handler callbacks.
 */
final class AdsController {
    /**
     * Holds the cached ad payload and the cached-video metadata for each role; seen flags and
     * impression counters live in the separate "server_ads" file.
     */
    private static final String AD_CACHE_PREFS = "server_ads_cache";
    /**
     * Static, so per-session caps are counted per process, not per controller: a new AdsController
     * for a recreated Activity still sees earlier impressions. It is keyed by adId and incremented
     * in countShown.
     */
    private static final Map<String, Integer> sessionCounts = new HashMap<>();
    /**
     * A single thread runs downloads one at a time in submission order; as a daemon it does not
     * keep the process alive on its own.
     */
    private static final ExecutorService videoCacheExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ad-video-cache");
        thread.setDaemon(true);
        return thread;
    });
    private final Activity activity;
    /**
     * Maps role to the key of the most recently started download for that role; a finished
     * download whose key no longer matches throws its file away instead of recording it.
     */
    private final Map<String, String> latestVideoRequest = new ConcurrentHashMap<>();
    /**
     * Keys of the form role, adId and URL joined by newlines that are queued or running; a failed
     * add means the same download is already pending, so it is not started twice.
     */
    private final Set<String> videoDownloadsInFlight = ConcurrentHashMap.newKeySet();
    /**
     * Cached files replaced while they were being played; releaseActiveVideo deletes them once
     * playback has stopped.
     */
    private final Set<String> pendingVideoDeletes = new HashSet<>();
    private String role;
    private String screen = "home";
    /**
     * The ad list from the latest refresh, either live from the server or filtered from cache;
     * array order decides priority in showNext.
     */
    private JSONArray ads = new JSONArray();
    /**
     * True from render until the dialog's dismiss listener runs; while set, showNext does nothing,
     * so only one ad dialog exists at a time.
     */
    private boolean showing;
    /**
     * Set when ads came from the offline cache, so markSeenOnline does not mark replays as seen
     * online.
     */
    private boolean usingCachedAds;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Dialog activeDialog;
    private FullScreenVideoView activeVideo;
    private ImageView activePoster;
    private View activeOverlay;
    private ImageButton activeCloseButton;
    /**
     * The pending delayed reveal of the close button, kept so it can be cancelled on release or
     * replaced by a newer schedule.
     */
    private Runnable closeShowRunnable;
    /**
     * Absolute path of the local cached file being played, or null while streaming from the
     * network; the error retry and deferred deletes depend on it.
     */
    private String activeVideoPath;
    /**
     * Whether the current ad allows closing at all; showCloseNow refuses to reveal the button
     * without it.
     */
    private boolean activeCloseEnabled;
    private boolean activeVideoCompleted;
    private boolean activeVideoRetried;
    /**
     * Set by pauseAndRelease and destroy, cleared by resumeActiveVideo; the prepared listener
     * checks it so a video that finishes preparing in the background does not start playing.
     */
    private boolean lifecyclePaused;

    AdsController(Activity activity) {
        this.activity = activity;
    }

    /**
     * Cancels every handler callback first (countdown ticks, auto-dismiss, close reveal), so none
     * fires against a dismissed dialog. releaseActiveVideo is called directly, so the player is
     * stopped here and does not wait for the dismiss listener.
     */
    void destroy() {
        lifecyclePaused = true;
        handler.removeCallbacksAndMessages(null);
        Dialog dialog = activeDialog;
        activeDialog = null;
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (RuntimeException ignored) {
            }
        }
        releaseActiveVideo();
        showing = false;
    }

    /**
     * Only pauses: the dialog, the video view and their references stay in place, so
     * resumeActiveVideo can continue the same playback.
     */
    void pauseAndRelease() {
        lifecyclePaused = true;
        FullScreenVideoView video = activeVideo;
        if (video != null) {
            try {
                video.pause();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Restarts playback only while the dialog is still showing and the video has not completed; a
     * finished video stays on its poster.
     */
    void resumeActiveVideo() {
        lifecyclePaused = false;
        Dialog dialog = activeDialog;
        if (dialog == null || !dialog.isShowing() || activeVideo == null || activeVideoCompleted) return;
        try {
            activeVideo.start();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Called from the dismiss listener, from destroy and when render aborts. The poster is brought
     * back before the references are cleared, and a cached file replaced during playback is
     * deleted only now that the player has let it go. Resetting the completed and retried flags
     * leaves no state for the next ad.
     */
    private void releaseActiveVideo() {
        if (closeShowRunnable != null) {
            handler.removeCallbacks(closeShowRunnable);
            closeShowRunnable = null;
        }
        if (activeVideo != null) {
            try {
                activeVideo.pause();
            } catch (RuntimeException ignored) {
            }
            try {
                activeVideo.stopPlayback();
            } catch (RuntimeException ignored) {
            }
            activeVideo.setVisibility(View.GONE);
            activeVideo = null;
        }
        String videoPath = activeVideoPath;
        activeVideoPath = null;
        if (videoPath != null && pendingVideoDeletes.remove(videoPath)) deleteVideoFile(videoPath);
        showPoster();
        activePoster = null;
        activeOverlay = null;
        activeCloseButton = null;
        activeCloseEnabled = false;
        activeDialog = null;
        activeVideoCompleted = false;
        activeVideoRetried = false;
    }

    /**
     * Replaces any earlier pending reveal, so at most one is queued; a negative delay is clamped
     * to zero and runs on the next loop.
     */
    private void scheduleCloseShow(long delayMs) {
        if (closeShowRunnable != null) handler.removeCallbacks(closeShowRunnable);
        closeShowRunnable = () -> {
            closeShowRunnable = null;
            showCloseNow();
        };
        handler.postDelayed(closeShowRunnable, Math.max(0, delayMs));
    }

    /**
     * Reached from the delayed runnable, from video completion or error, and when the video URL is
     * unusable. It cancels any still-pending reveal. Besides showing the button, it makes the
     * dialog cancelable by Back and by outside touch, which render disabled unless the close mode
     * was "start".
     */
    private void showCloseNow() {
        if (closeShowRunnable != null) {
            handler.removeCallbacks(closeShowRunnable);
            closeShowRunnable = null;
        }
        if (!activeCloseEnabled || activeCloseButton == null) return;
        activeCloseButton.setVisibility(View.VISIBLE);
        if (activeDialog != null) {
            activeDialog.setCancelable(true);
            activeDialog.setCanceledOnTouchOutside(true);
        }
    }

    /**
     * Within the FrameLayout, the poster is lifted above the video, then the overlay above the
     * poster, so the title, label and button stay on top.
     */
    private void showPoster() {
        if (activePoster != null) {
            activePoster.setVisibility(View.VISIBLE);
            activePoster.bringToFront();
            if (activeOverlay != null) activeOverlay.bringToFront();
        }
    }

    private Uri safeVideoUri(String raw) {
        try {
            Uri uri = Uri.parse(raw == null ? "" : raw.trim());
            String scheme = uri.getScheme();
            if (uri.getHost() == null) return null;
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) return uri;
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /**
     * Each key carries the role, so worker and company caches never overwrite each other.
     */
    private String adsCacheKey(String role) { return "ads_json_" + role; }
    private String videoPathKey(String role) { return "video_path_" + role; }
    private String videoAdIdKey(String role) { return "video_ad_id_" + role; }
    private String videoUrlKey(String role) { return "video_url_" + role; }
    private String videoSizeKey(String role) { return "video_size_" + role; }

    /**
     * Deletes the file and removes all four metadata entries in one edit, so a partial record
     * pointing at a missing file is never left behind.
     */
    private void clearCachedVideo(String role, String path, SharedPreferences prefs) {
        if (path != null && !path.isEmpty()) deleteVideoFile(path);
        prefs.edit()
                .remove(videoPathKey(role))
                .remove(videoAdIdKey(role))
                .remove(videoUrlKey(role))
                .remove(videoSizeKey(role))
                .apply();
    }

    /**
     * The byte count recorded at download time must equal the file's current length. A missing
     * size (read as 0), an empty file or a truncated file is rejected.
     */
    private boolean isValidCachedVideo(File file, SharedPreferences prefs, String role) {
        long expectedSize = prefs.getLong(videoSizeKey(role), 0L);
        return file.isFile() && file.length() > 0L && expectedSize > 0L && file.length() == expectedSize;
    }

    /**
     * Returns null unless the payload has an "ads" array; otherwise it returns a new object parsed
     * from its text, detached from result.data.
     */
    private JSONObject validAdPayload(JSONObject payload) {
        if (payload == null || payload.optJSONArray("ads") == null) return null;
        try {
            return new JSONObject(payload.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * With no cache entry, getString yields an empty string, the JSONObject constructor throws,
     * and the catch leaves ads empty, so nothing is shown. Any failure during reading has the same
     * effect.
     */
    private void useCachedAds(String role) {
        JSONArray seenAds = new JSONArray();
        try {
            SharedPreferences cache = activity.getSharedPreferences(AD_CACHE_PREFS, Context.MODE_PRIVATE);
            JSONObject payload = new JSONObject(cache.getString(adsCacheKey(role), ""));
            JSONArray cachedAds = payload.optJSONArray("ads");
            SharedPreferences seen = activity.getSharedPreferences("server_ads", Context.MODE_PRIVATE);
            if (cachedAds != null) {
                // Sin conexión solo se repiten anuncios ya mostrados en línea
                for (int i = 0; i < cachedAds.length(); i++) {
                    JSONObject ad = cachedAds.optJSONObject(i);
                    if (ad != null && seen.getBoolean("seen_online_" + role + "_" + ad.optString("adId", ""), false)) {
                        seenAds.put(ad);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        ads = seenAds;
        usingCachedAds = true;
    }

    /**
     * The local file is used only when the stored adId and URL both match this ad and the size
     * check passes. In that case activeVideoPath is set so error handling knows playback is from
     * cache. Otherwise any stale record is cleared and the remote URL is returned through
     * safeVideoUri, which may be null.
     */
    private Uri videoUriForAd(JSONObject ad, String remoteUrl) {
        String role = this.role == null ? "" : this.role;
        String adId = ad.optString("adId", "");
        SharedPreferences prefs = activity.getSharedPreferences(AD_CACHE_PREFS, Context.MODE_PRIVATE);
        String path = prefs.getString(videoPathKey(role), "");
        if (!path.isEmpty()) {
            File file = new File(path);
            if (adId.equals(prefs.getString(videoAdIdKey(role), ""))
                    && remoteUrl.equals(prefs.getString(videoUrlKey(role), ""))
                    && isValidCachedVideo(file, prefs, role)) {
                activeVideoPath = file.getAbsolutePath();
                return Uri.fromFile(file);
            }
            clearCachedVideo(role, path, prefs);
        }
        return safeVideoUri(remoteUrl);
    }

    /**
     * SHA-256 over role, adId and URL joined by newlines, written as 64 lowercase hex digits, so
     * each ad and URL pair gets its own file name. If hashing fails, the fallback uses the hex
     * String.hashCode of adId plus URL.
     */
    private String videoCacheFileName(String role, String adId, String remoteUrl) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((role + "\n" + adId + "\n" + remoteUrl).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte value : hash) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return "video_" + role + "_" + hex + ".mp4";
        } catch (Exception ignored) {
            return "video_" + role + "_" + Integer.toHexString((adId + remoteUrl).hashCode()) + ".mp4";
        }
    }

    /**
     * Downloads only for the two ad roles, a non-empty adId, an http or https URL and an online
     * Repository. If the stored record already matches and validates, nothing is done. Otherwise
     * the role's old cached video is cleared first, so each role keeps at most one recorded video.
     */
    private void cacheVideoForAd(JSONObject ad, String remoteUrl) {
        String role = this.role;
        String adId = ad.optString("adId", "");
        if (!"worker".equals(role) && !"company".equals(role)) return;
        if (adId.isEmpty() || safeVideoUri(remoteUrl) == null || !Repository.get(activity).isOnline()) return;
        SharedPreferences prefs = activity.getSharedPreferences(AD_CACHE_PREFS, Context.MODE_PRIVATE);
        String currentPath = prefs.getString(videoPathKey(role), "");
        if (adId.equals(prefs.getString(videoAdIdKey(role), ""))
                && remoteUrl.equals(prefs.getString(videoUrlKey(role), ""))
                && !currentPath.isEmpty()
                && isValidCachedVideo(new File(currentPath), prefs, role)) return;
        if (!currentPath.isEmpty()) clearCachedVideo(role, currentPath, prefs);
        String requestKey = role + "\n" + adId + "\n" + remoteUrl;
        if (!videoDownloadsInFlight.add(requestKey)) return;
        latestVideoRequest.put(role, requestKey);
        // Runs on the single cache thread; prefs and role are captured locals, so later changes to
        // this.role do not affect this download.
        videoCacheExecutor.execute(() -> {
            HttpURLConnection connection = null;
            File temporary = null;
            try {
                File cacheDir = new File(activity.getApplicationContext().getFilesDir(), "ad_cache");
                // If the cache directory cannot be created, the download is silently skipped; the
                // finally block still frees the request key.
                if (!cacheDir.exists() && !cacheDir.mkdirs()) return;
                File target = new File(cacheDir, videoCacheFileName(role, adId, remoteUrl));
                if (target.exists() && !target.delete()) throw new IOException("No se pudo reemplazar el video anterior");
                // Data goes to a ".part" temporary file that is renamed only after all checks
                // pass, so the recorded path never names a partly written video.
                temporary = File.createTempFile("ad_" + role + "_", ".part", cacheDir);
                connection = (HttpURLConnection) new URL(remoteUrl).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(25000);
                connection.setInstanceFollowRedirects(true);
                connection.connect();
                int code = connection.getResponseCode();
                // Any non-2xx status, including after followed redirects, aborts the download and
                // deletes the temporary file.
                if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
                long expectedBytes = connection.getContentLengthLong();
                // The limit is 100 MiB, 104,857,600 bytes. It is checked up front when
                // Content-Length is known (it is -1 when unknown) and again while streaming, for
                // servers that omit or understate the length.
                if (expectedBytes > 100L * 1024L * 1024L) throw new IOException("Video demasiado grande");
                long total = 0L;
                try (InputStream in = new BufferedInputStream(connection.getInputStream());
                     BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(temporary))) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        total += read;
                        if (total > 100L * 1024L * 1024L) throw new IOException("Video demasiado grande");
                        out.write(buffer, 0, read);
                    }
                }
                if (total <= 0) throw new IOException("Video vacío");
                // When the server declared a length, receiving fewer or more bytes counts as a
                // broken download.
                if (expectedBytes > 0 && total != expectedBytes) throw new IOException("Video incompleto");
                if (target.exists() && !target.delete()) throw new IOException("No se pudo reemplazar el video anterior");
                if (!temporary.renameTo(target)) throw new IOException("No se pudo guardar el video completo");
                // Una petición más reciente para este rol reemplaza a esta
                if (!requestKey.equals(latestVideoRequest.get(role))) {
                    // The file is kept only if preferences already record this exact path;
                    // otherwise it is deleted, so files superseded by a newer request do not pile
                    // up.
                    if (!target.getAbsolutePath().equals(prefs.getString(videoPathKey(role), ""))) target.delete();
                    return;
                }
                // Read before the edit overwrites it, so the replaced file can be removed
                // afterwards.
                String previousPath = prefs.getString(videoPathKey(role), "");
                prefs.edit()
                        .putString(videoPathKey(role), target.getAbsolutePath())
                        .putString(videoAdIdKey(role), adId)
                        .putString(videoUrlKey(role), remoteUrl)
                        .putLong(videoSizeKey(role), target.length())
                        .apply();
                if (!previousPath.isEmpty() && !previousPath.equals(target.getAbsolutePath())) {
                    // Posted to the main looper because activeVideoPath and pendingVideoDeletes
                    // are main-thread state; if the old file is playing now, its deletion is
                    // deferred.
                    handler.post(() -> deleteCachedVideoWhenSafe(previousPath));
                }
            } catch (Exception ignored) {
                if (temporary != null) temporary.delete();
            } catch (Error error) {
                if (temporary != null) temporary.delete();
                throw error;
            } finally {
                if (connection != null) connection.disconnect();
                // Frees the key in every outcome, so a later render of the same ad can try again.
                videoDownloadsInFlight.remove(requestKey);
            }
        });
    }

    /**
     * A file currently playing is only queued; releaseActiveVideo deletes it once playback stops.
     */
    private void deleteCachedVideoWhenSafe(String path) {
        if (path == null || path.isEmpty()) return;
        if (path.equals(activeVideoPath)) {
            pendingVideoDeletes.add(path);
        } else {
            deleteVideoFile(path);
        }
    }

    private void deleteVideoFile(String path) {
        try {
            if (path != null && !path.isEmpty()) new File(path).delete();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Records the flag that useCachedAds later requires before an ad may be replayed offline;
     * skipped for cached ads and ads without an id.
     */
    private void markSeenOnline(JSONObject ad) {
        String id = ad.optString("adId", "");
        if (usingCachedAds || id.isEmpty()) return;
        activity.getSharedPreferences("server_ads", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("seen_online_" + role + "_" + id, true)
                .apply();
    }

    /**
     * A null screen becomes "home". Roles other than worker and company get no ads and no network
     * call. The callback is ignored if the activity is finishing or the session role changed while
     * the request was in flight. A valid payload is stored as that role's offline cache; otherwise
     * the cached ads are used, then showNext runs.
     */
    void refresh(String screen) {
        this.screen = screen == null ? "home" : screen;
        role = SessionManager.get(activity).getRole();
        if (!"worker".equals(role) && !"company".equals(role)) return;
        String requestRole = role;
        Repository.get(activity).getAds(requestRole, result -> {
            if (!activityUsable() || !requestRole.equals(role)) return;
            JSONObject payload = result != null && result.ok
                    ? validAdPayload((JSONObject) result.data)
                    : null;
            if (payload != null) {
                usingCachedAds = false;
                ads = payload.optJSONArray("ads");
                if (ads == null) ads = new JSONArray();
                activity.getSharedPreferences(AD_CACHE_PREFS, Context.MODE_PRIVATE)
                        .edit()
                        .putString(adsCacheKey(requestRole), payload.toString())
                        .apply();
            } else {
                useCachedAds(requestRole);
            }
            showNext();
        });
    }

    private boolean activityUsable() {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Renders only the first eligible ad in array order, so at most one ad is shown per call; the
     * rest wait for a later refresh.
     */
    private void showNext() {
        if (showing || !activityUsable()) return;
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.optJSONObject(i);
            if (ad != null && eligible(ad)) {
                render(ad);
                return;
            }
        }
    }

    /**
     * "roles" may be an array or a single string and defaults to "all". For example, roles
     * ["company"] rejects a worker, while "roles":"all" accepts everyone. A missing screens array
     * allows every screen. A missing or negative cap means no limit: maxPerDay 2 with two
     * impressions today rejects the ad. The day key uses the device's local date.
     */
    private boolean eligible(JSONObject ad) {
        JSONArray roles = ad.optJSONArray("roles");
        String rawRole = ad.optString("roles", "all");
        if (roles != null ? !contains(roles, "all") && !contains(roles, role) : !"all".equals(rawRole) && !role.equals(rawRole)) return false;
        JSONArray screens = ad.optJSONArray("screens");
        if (screens != null && !contains(screens, "all") && !contains(screens, screen)) return false;
        long now = System.currentTimeMillis();
        if (!dateOk(ad.optString("startsAt", ""), now, true) || !dateOk(ad.optString("endsAt", ""), now, false)) return false;
        String id = ad.optString("adId", "");
        if (id.isEmpty()) return false;
        SharedPreferences prefs = activity.getSharedPreferences("server_ads", Context.MODE_PRIVATE);
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        int total = prefs.getInt(id + "_total", 0);
        int today = prefs.getInt(id + "_" + day, 0);
        int session = sessionCounts.containsKey(id) ? sessionCounts.get(id) : 0;
        int maxUser = ad.optInt("maxPerUser", -1);
        int maxDay = ad.optInt("maxPerDay", -1);
        int maxSession = ad.optInt("maxPerSession", -1);
        return (maxUser < 0 || total < maxUser) && (maxDay < 0 || today < maxDay) && (maxSession < 0 || session < maxSession);
    }

    /**
     * Empty, "null" or unparseable dates impose no limit; both bounds are inclusive, so the ad is
     * eligible at exactly startsAt and exactly endsAt.
     */
    private boolean dateOk(String value, long now, boolean start) {
        if (value.isEmpty() || "null".equals(value)) return true;
        Date date = parseIsoDate(value);
        if (date == null) return true;
        long time = date.getTime();
        return start ? now >= time : now <= time;
    }

    /**
     * Tries ISO-8601 forms with and without milliseconds and with a colon or compact zone offset,
     * or Z. Strict parsing plus the full-length check rejects trailing text, so a value with extra
     * characters returns null and dateOk treats it as unbounded.
     */
    private Date parseIsoDate(String value) {
        String[] formats = {
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSSX",
                "yyyy-MM-dd'T'HH:mm:ssX"
        };
        for (String format : formats) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date parsed = parser.parse(value, position);
            if (parsed != null && position.getIndex() == value.length()) return parsed;
        }
        return null;
    }

    private boolean contains(JSONArray array, String value) {
        if (array == null) return false;
        for (int i = 0; i < array.length(); i++) if (value.equals(array.optString(i))) return true;
        return false;
    }

    /**
     * A missing key yields an empty string, which parseColor rejects, so the fallback is used;
     * invalid color strings fall back the same way.
     */
    private int color(JSONObject object, String key, int fallback) {
        try { return Color.parseColor(object.optString(key)); } catch (Exception ignored) { return fallback; }
    }

    private int colorValue(String value, int fallback) {
        try { return value == null || value.trim().isEmpty() ? fallback : Color.parseColor(value); }
        catch (Exception ignored) { return fallback; }
    }

    private void render(JSONObject ad) {
        if (!activityUsable()) return;
        // Set before any view is built, so a second refresh arriving meanwhile cannot open another
        // dialog.
        showing = true;
        JSONObject colors = ad.optJSONObject("colors");
        if (colors == null) colors = new JSONObject();
        int background = color(colors, "background", Color.WHITE), text = color(colors, "text", Color.BLACK),
                button = color(colors, "button", 0xFF123B5D), buttonText = color(colors, "buttonText", Color.WHITE);
        int titleColor = colorValue(ad.optString("titleColor", ""), text), labelColor = colorValue(ad.optString("labelColor", ""), text);
        int titleSize = ad.optInt("titleSizeSp", 22), bodySize = ad.optInt("bodySizeSp", 16); boolean titleBold = ad.optBoolean("titleBold", true);
        // optString returns "null" for a JSON null value, so that text is treated the same as no
        // video.
        String videoUrl = ad.optString("videoUrl", ""); boolean hasVideo = !videoUrl.trim().isEmpty() && !"null".equals(videoUrl);
        // The URI is resolved first, so this render streams when no valid cache exists; the
        // download then started may serve later renders.
        Uri videoUri = hasVideo ? videoUriForAd(ad, videoUrl) : null; if (hasVideo) cacheVideoForAd(ad, videoUrl);
        // False only when a video was requested but neither a valid cache nor an http or https URL
        // is available.
        boolean canPlayVideo = !hasVideo || videoUri != null;
        // Any video ad is forced to full screen whatever its format; a missing or negative
        // heightPercent means wrap content.
        boolean fullscreen = "fullscreen".equals(ad.optString("format", "dialog")) || hasVideo; int widthPct = ad.optInt("widthPercent", 92), heightPct = ad.optInt("heightPercent", -1);
        int maxWidth = activity.getResources().getDisplayMetrics().widthPixels, maxHeight = activity.getResources().getDisplayMetrics().heightPixels;
        String imagePosition = ad.optString("imagePosition", "top"); int imageHeight = ad.optInt("imageHeightDp", 180); String imageFit = ad.optString("imageFit", "crop");
        boolean showLabel = ad.optBoolean("showLabel", true), showCountdown = ad.optBoolean("showCountdown", false);
        int duration = ad.isNull("durationSeconds") ? 0 : ad.optInt("durationSeconds", 0); String buttonTextValue = ad.optString("buttonText", "");
        boolean showButton = !buttonTextValue.trim().isEmpty();
        // An explicit non-null showButton overrides the default derived from whether the button
        // text is blank.
        if (ad.has("showButton") && !ad.isNull("showButton")) showButton = ad.optBoolean("showButton", showButton);
        String closeMode = ad.optString("closeMode", "start"); if (closeMode == null || closeMode.trim().isEmpty()) closeMode = "start"; closeMode = closeMode.trim();
        // Any close mode other than "start", "afterVideo" or "delay" falls back to "start".
        if (!"start".equals(closeMode) && !"afterVideo".equals(closeMode) && !"delay".equals(closeMode)) closeMode = "start";
        int closeDelaySeconds = Math.max(0, ad.optInt("closeDelaySeconds", 5));
        boolean requestedShowClose = ad.optBoolean("showClose", true);
        // Sin duración ni botón, el anuncio siempre necesita poder cerrarse
        boolean showClose = requestedShowClose || (duration <= 0 && !showButton);
        // Only in "start" mode does the close button appear, and Back and outside touch work, from
        // the first frame.
        boolean immediateClose = showClose && "start".equals(closeMode);
        String buttonWidth = ad.optString("buttonWidth", "full"); int ctaTextSize = ad.optInt("buttonTextSizeSp", 16); boolean textCenter = "center".equals(ad.optString("textAlign", "left"));
        // -1 marks padding as unset, in which case fixed raw pixel padding of 22, 14, 22 and 22 is
        // used instead of dp.
        int padding = ad.has("contentPaddingDp") && !ad.isNull("contentPaddingDp") ? dpToPx(ad.optInt("contentPaddingDp", 22)) : -1; int radius = dpToPx(Math.max(0, ad.optInt("cornerRadiusDp", 0)));
        LinearLayout overlay = new LinearLayout(activity); overlay.setOrientation(LinearLayout.VERTICAL); if (padding >= 0) overlay.setPadding(padding, padding, padding, padding); else overlay.setPadding(22, 14, 22, 22); overlay.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        TextView label = new TextView(activity); label.setText("PUBLICIDAD"); label.setTextColor(labelColor); label.setTextSize(11); if (showLabel) header.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The button is added only when closing is allowed and starts hidden unless close is
        // immediate; showCloseNow reveals it later through activeCloseButton.
        ImageButton closeButton = new ImageButton(activity); closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel); closeButton.setBackgroundColor(Color.TRANSPARENT); closeButton.setContentDescription("Cerrar anuncio"); closeButton.setVisibility(immediateClose ? View.VISIBLE : View.GONE); if (showClose) header.addView(closeButton, new LinearLayout.LayoutParams(44, 44)); if (showLabel || showClose) overlay.addView(header, new LinearLayout.LayoutParams(-1, -2));
        String imageUrl = ad.optString("imageUrl", ""); boolean hasImage = !imageUrl.isEmpty() && !"null".equals(imageUrl);
        // For video ads, the image becomes a full-size poster behind the video and is always
        // cropped; "fit" applies only to plain image ads.
        ImageView image = new ImageView(activity); image.setScaleType(hasVideo || !"fit".equals(imageFit) ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            if (hasVideo) {
                if (hasImage) NetworkImageLoader.load(image, imageUrl);
            } else if (hasImage && "top".equals(imagePosition)) {
                overlay.addView(image, new LinearLayout.LayoutParams(-1, dpToPx(imageHeight)));
                NetworkImageLoader.load(image, imageUrl);
            }
        TextView title = new TextView(activity); title.setText(ad.optString("title", "")); title.setTextColor(titleColor); title.setTextSize(titleSize); title.setTypeface(null, titleBold ? Typeface.BOLD : Typeface.NORMAL); title.setGravity(textCenter ? Gravity.CENTER : Gravity.START); title.setPadding(0, 12, 0, 6); overlay.addView(title);
        TextView body = new TextView(activity); body.setText(ad.optString("body", "")); body.setTextColor(text); body.setTextSize(bodySize); body.setGravity(textCenter ? Gravity.CENTER : Gravity.START); overlay.addView(body);
        // The countdown view is always created, so the delayed tick lambdas can reference it, but
        // it is added only when a duration and showCountdown are both set.
        TextView countdown = new TextView(activity); if (duration > 0 && showCountdown) { countdown.setText(duration + "s"); countdown.setTextColor(text); overlay.addView(countdown); }
            if (!hasVideo && hasImage && "bottom".equals(imagePosition)) {
                overlay.addView(image, new LinearLayout.LayoutParams(-1, dpToPx(imageHeight)));
                NetworkImageLoader.load(image, imageUrl);
            }
        // In full screen, the weighted Space takes the remaining height and pushes the CTA to the
        // bottom.
        if (fullscreen) { Space push = new Space(activity); overlay.addView(push, new LinearLayout.LayoutParams(-1, 0, 1)); }
        MaterialButton cta = new MaterialButton(activity); cta.setText(buttonTextValue); cta.setTextColor(buttonText); cta.setTextSize(ctaTextSize); cta.setBackgroundTintList(ColorStateList.valueOf(button)); if (ad.has("buttonRadiusDp") && !ad.isNull("buttonRadiusDp")) cta.setCornerRadius(dpToPx(ad.optInt("buttonRadiusDp"))); if (showButton) {
            LinearLayout.LayoutParams ctaParams = new LinearLayout.LayoutParams("wrap".equals(buttonWidth) ? -2 : -1, -2); if ("wrap".equals(buttonWidth)) ctaParams.gravity = Gravity.CENTER; overlay.addView(cta, ctaParams);
        }
        GradientDrawable surface = new GradientDrawable(); surface.setColor(background); surface.setCornerRadius(radius);
        FrameLayout adView = new FrameLayout(activity);
        adView.setBackground(surface);
        if (radius > 0) adView.setClipToOutline(true);
        FullScreenVideoView videoView = null;
            // The FrameLayout stacks poster, video and then the overlay added below, which gives
            // showPoster the order it restores.
            if (hasVideo) {
                if (hasImage) {
                    adView.addView(image, new FrameLayout.LayoutParams(-1, -1));
                    NetworkImageLoader.load(image, imageUrl);
                }
                videoView = new FullScreenVideoView(activity);
                adView.addView(videoView, new FrameLayout.LayoutParams(-1, -1));
                activeVideo = videoView;
                activePoster = hasImage ? image : null;
                activeOverlay = overlay;
                activeVideoCompleted = false;
                activeVideoRetried = false;
                showPoster();
            } else if (hasImage && "background".equals(imagePosition)) {
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                adView.addView(image, new FrameLayout.LayoutParams(-1, -1));
                NetworkImageLoader.load(image, imageUrl);
            }
        adView.addView(overlay, new FrameLayout.LayoutParams(-1, fullscreen ? -1 : -2));
        Dialog dialog = new Dialog(activity); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setContentView(adView); dialog.setCancelable(immediateClose); dialog.setCanceledOnTouchOutside(immediateClose);
        // Dialog size as a share of the screen: 92 percent of a 1080 px width is 993.6, rounded to
        // 994 px; the height wraps unless heightPercent is positive.
        Window window = dialog.getWindow(); int width = fullscreen ? -1 : Math.round(maxWidth * widthPct / 100f); int height = fullscreen ? -1 : (heightPct > 0 ? Math.round(maxHeight * heightPct / 100f) : -2);
        // Turning off the dim only applies to non-fullscreen dialogs with dimBehind set to false.
        if (window != null) { window.setBackgroundDrawableResource(android.R.color.transparent); window.setLayout(width, height); if (!fullscreen && !ad.optBoolean("dimBehind", true)) { WindowManager.LayoutParams params = window.getAttributes(); params.dimAmount = 0f; window.setAttributes(params); window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); } }
        Runnable dismiss = () -> { if (dialog.isShowing()) dialog.dismiss(); };
        activeCloseButton = closeButton; activeCloseEnabled = showClose; UiUtils.setDebouncedClickListener(closeButton, v -> dismiss.run());
        // The CTA closes the dialog before navigating, so the dismiss listener releases the video
        // and counts the impression.
        UiUtils.setDebouncedClickListener(cta, v -> { dismiss.run(); target(ad.optJSONObject("buttonTarget")); });
        // Impressions are counted when the dialog is dismissed, whichever way that happens, and
        // clearing showing here lets the next refresh show another ad.
        dialog.setOnDismissListener(d -> { releaseActiveVideo(); showing = false; countShown(ad); }); activeDialog = dialog;
        // The activity may have started finishing while the views were built; in that case the
        // partly set-up state is released and nothing is shown.
        if (!activityUsable()) { releaseActiveVideo(); showing = false; return; }
        // Marked as seen online only once the dialog is actually shown.
        dialog.show(); markSeenOnline(ad);
        if (window != null) window.setLayout(width, height);
        if (videoView != null) {
            // An unusable URL skips playback entirely: the poster stays visible and closing is
            // enabled at once.
            if (!canPlayVideo) {
                videoView.setVisibility(View.GONE);
                showPoster();
                showCloseNow();
            } else {
            FullScreenVideoView currentVideo = videoView;
            // The poster is hidden when the first video frame renders, and only for the video that
            // is still active.
            currentVideo.setOnInfoListener((mp, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && activeVideo == currentVideo && activePoster != null) {
                    activePoster.setVisibility(View.GONE);
                }
                return false;
            });
            currentVideo.setOnErrorListener((mp, what, extra) -> {
                // Si falla el video en caché, se reintenta una vez desde la red
                if (!activeVideoRetried && activeVideoPath != null) {
                    activeVideoRetried = true;
                    String cachedPath = activeVideoPath;
                    activeVideoPath = null;
                    String roleName = role == null ? "" : role;
                    clearCachedVideo(roleName, cachedPath, activity.getSharedPreferences(AD_CACHE_PREFS, Context.MODE_PRIVATE));
                    try {
                        currentVideo.setVisibility(View.VISIBLE);
                        // Retries once from the network. activeVideoPath is already null, so a
                        // second error, or an error while streaming, falls through to the poster.
                        currentVideo.setVideoURI(safeVideoUri(videoUrl));
                        return true;
                    } catch (RuntimeException ignored) {
                    }
                }
                // The final fallback hides the video, shows the poster and enables closing, so the
                // ad never blocks the user.
                currentVideo.setVisibility(View.GONE);
                showPoster();
                showCloseNow();
                return true;
            });
            // Completion of a video that is no longer active is ignored. Otherwise the poster is
            // shown again and closing enabled, which is what "afterVideo" relies on.
            currentVideo.setOnCompletionListener(mp -> {
                if (activeVideo != currentVideo) return;
                activeVideoCompleted = true;
                try { currentVideo.pause(); } catch (RuntimeException ignored) {}
                showPoster();
                showCloseNow();
            });
            // A stale video, or one whose dialog is already closed, is stopped. Looping is off so
            // completion fires. While the lifecycle is paused the video is made visible but not
            // started, leaving that to resumeActiveVideo. The 500 ms check hides the poster if the
            // render-start info was not delivered.
            currentVideo.setOnPreparedListener(mp -> {
                if (activeVideo != currentVideo || !dialog.isShowing()) {
                    try { currentVideo.stopPlayback(); } catch (RuntimeException ignored) {}
                    return;
                }
                mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                mp.setLooping(false);
                currentVideo.setVisibility(View.VISIBLE);
                if (lifecyclePaused) return;
                currentVideo.start();
                handler.postDelayed(() -> {
                    if (activeVideo == currentVideo && dialog.isShowing() && currentVideo.isPlaying() && activePoster != null) {
                        activePoster.setVisibility(View.GONE);
                    }
                }, 500);
            });
            // If the URI is rejected synchronously, the same poster-and-close fallback as an error
            // is used.
            try {
                currentVideo.setVideoURI(videoUri);
            } catch (RuntimeException e) {
                currentVideo.setVisibility(View.GONE);
                showPoster();
                showCloseNow();
            }
            }
        }
        // "delay" reveals the close button after closeDelaySeconds (default 5, so 5000 ms).
        // "afterVideo" without a video acts like "delay", while with a video it waits for
        // completion or error. An unplayable video has already enabled closing.
        if (showClose && canPlayVideo) {
            if ("delay".equals(closeMode) || ("afterVideo".equals(closeMode) && !hasVideo)) {
                scheduleCloseShow(closeDelaySeconds * 1000L);
            }
        }
        // Only the window's decor view is animated. An unknown animation name gets the 320 ms
        // fade, and "none" shows the ad instantly.
        String animation = ad.optString("animation", "fade"); View decor = dialog.getWindow() == null ? null : dialog.getWindow().getDecorView(); if (decor != null) { if ("scale".equals(animation)) { decor.setScaleX(.82f); decor.setScaleY(.82f); decor.setAlpha(0f); decor.animate().scaleX(1).scaleY(1).alpha(1).setDuration(320).start(); } else if ("slide".equals(animation)) { decor.setTranslationY(120f); decor.setAlpha(0f); decor.animate().translationY(0).alpha(1).setDuration(320).start(); } else if (!"none".equals(animation)) { decor.setAlpha(0f); decor.animate().alpha(1).setDuration(320).start(); } }
        // With a duration of 3, ticks at 1000, 2000 and 3000 ms show "2s", "1s" and "0s", and the
        // dismiss posted at 3000 ms closes the ad, even in the middle of a video. The ticks check
        // isShowing so a closed dialog is not updated.
        if (duration > 0) { if (showCountdown) { for (int s = 1; s <= duration; s++) { int left = duration - s; handler.postDelayed(() -> { if (dialog.isShowing()) countdown.setText(left + "s"); }, s * 1000L); } } handler.postDelayed(dismiss, duration * 1000L); }
    }

    /**
     * Rounds to the nearest pixel: 22 dp at density 2.75 is 60.5, giving 61 px.
     */
    private int dpToPx(int dp) { return Math.round(dp * activity.getResources().getDisplayMetrics().density); }

    /**
     * Writes the same total and daily keys, and the same static session map, that eligible reads,
     * so caps take effect on the next showNext.
     */
    private void countShown(JSONObject ad) {
        String id = ad.optString("adId");
        SharedPreferences prefs = activity.getSharedPreferences("server_ads", Context.MODE_PRIVATE);
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        sessionCounts.put(id, (sessionCounts.containsKey(id) ? sessionCounts.get(id) : 0) + 1);
        prefs.edit()
                .putInt(id + "_total", prefs.getInt(id + "_total", 0) + 1)
                .putInt(id + "_" + day, prefs.getInt(id + "_" + day, 0) + 1)
                .apply();
    }

    /**
     * The host Activity is cast to MainActivity, so the cast throws for any other host. An unknown
     * type or a null target does nothing.
     */
    private void target(JSONObject t) {
        if (t == null) return;
        String type = t.optString("type"), value = t.optString("value");
        MainActivity host = (MainActivity) activity;
        if ("job".equals(type)) host.openJobDetail(value);
        else if ("worker".equals(type)) host.openWorkerById(value);
        else if ("url".equals(type)) try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value))); } catch (Exception ignored) {}
        else if ("screen".equals(type)) {
            // "nav_home" and "home" are treated alike. "messages" opens a pushed fragment instead
            // of a tab, and unknown screen names leave navId at 0 and do nothing.
            if (value.startsWith("nav_")) value = value.substring(4);
            if ("messages".equals(value)) {
                host.pushFragment(new MessagesFragment());
                return;
            }
            int navId = 0;
            if ("home".equals(value)) navId = R.id.nav_home;
            else if ("dashboard".equals(value)) navId = R.id.nav_dashboard;
            else if ("search".equals(value)) navId = R.id.nav_search;
            else if ("jobs".equals(value)) navId = R.id.nav_jobs;
            else if ("interests".equals(value)) navId = R.id.nav_interests;
            else if ("notifications".equals(value)) navId = R.id.nav_notifications;
            else if ("profile".equals(value)) navId = R.id.nav_profile;
            else if ("candidates".equals(value)) navId = R.id.nav_candidates;
            if (navId != 0) host.selectTab(navId);
        }
    }
}
