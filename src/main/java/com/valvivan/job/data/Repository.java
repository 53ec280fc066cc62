/*
 * Mediates data requests between the UI and the API layer: a process-wide singleton runs each
 * public call on a three-thread pool against the demo or remote client chosen from the session,
 * and posts the ApiResult to the main thread through the callback. Reads consult a freshness map
 * keyed by scope, user, role and detail, over LocalDb and small in-memory caches, so repeats
 * within a window skip the network; server-applied writes drop matching key prefixes. Offline
 * writes become PendingAction rows that syncNowSync pushes before pulling changes, while metrics
 * and feedback use separate SharedPreferences queues. Calls routed through run refresh the token
 * once on AUTH_REQUIRED and end the session if it persists.
 */
package com.valvivan.job.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valvivan.job.model.AddCommentResult;
import com.valvivan.job.model.AppNotification;
import com.valvivan.job.model.Application;
import com.valvivan.job.model.CommentsPage;
import com.valvivan.job.model.ContactOptions;
import com.valvivan.job.model.DeletedCommentResult;
import com.valvivan.job.model.Invitation;
import com.valvivan.job.model.Job;
import com.valvivan.job.model.RatingSubmission;
import com.valvivan.job.model.RatingsPage;
import com.valvivan.job.model.ReactionSummary;
import com.valvivan.job.model.RecommendedWorker;
import com.valvivan.job.model.SavedSearch;
import com.valvivan.job.model.SearchUsersResult;
import com.valvivan.job.model.User;
import com.valvivan.job.util.CrashHandler;
import com.valvivan.job.util.MetricsLogger;
import com.valvivan.job.util.NetworkImageLoader;
import com.valvivan.job.util.NetworkUtil;
import com.valvivan.job.util.PhotoPayload;
import com.valvivan.job.util.TextUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

public class Repository {
    /**
     * Freshness windows in milliseconds: a key marked at time t counts as fresh while now minus t
     * is below the window, so under FRESH_WINDOW_MS a jobs page marked at t = 0 is reused up to
     * 119999 ms and refetched from 120000 ms on. Notifications and the unread check use the
     * shorter 60000 ms windows.
     */
    private static final long FRESH_NOTIF_WINDOW_MS = 60000L;
    private static final long FRESH_UNREAD_WINDOW_MS = 60000L;
    private static final long FRESH_WINDOW_MS = 120000L;
    /**
     * Upper bound on queued metric items; enqueueMetric removes the oldest non-crash item to make
     * room, and drops the new event when every stored item is a crash report.
     */
    private static final int MAX_PENDING_METRICS = 200;
    /**
     * Most events one flushMetricsQueue run sends; a run that sends exactly this many schedules
     * another run to continue through the queue.
     */
    private static final int METRICS_BATCH_SIZE = 50;
    private static final String METRICS_KEY_ITEMS = "items";
    /**
     * SharedPreferences file holding the pending-metrics queue as one JSON array string under
     * METRICS_KEY_ITEMS; each element wraps an event with its id, owner and crash flag.
     */
    private static final String METRICS_PREFS = "valvivan_pending_metrics";
    /**
     * Set once by get(), which is synchronized on the class, so every caller shares the same
     * executor, locks and caches.
     */
    private static Repository instance;
    /**
     * True while a crash-report metric is being sent or waits in the queue; guarded by
     * metricsLock, it stops logMetric from starting a second crash send, and is cleared when the
     * send ends without queueing or when flushMetricsQueue confirms a crash item.
     */
    private boolean crashMetricInFlight;
    private DemoApiClient demoClient;
    /**
     * Checked and set under metricsLock so at most one metrics flush task exists; volatile because
     * the flush task resets it from a pool thread.
     */
    private volatile boolean metricsFlushRunning;
    /**
     * Single-run guard for flushFeedbackQueue, checked and set while holding the Repository
     * monitor rather than metricsLock.
     */
    private volatile boolean feedbackFlushRunning;
    private SupabaseApiClient remoteClient;
    /**
     * Lets syncNowSync answer a second concurrent request with an in-progress message instead of
     * pushing the same pending actions twice.
     */
    private volatile boolean syncRunning;
    /**
     * Generation counter for unread checks: each invalidation or clearFresh adds one, and a token
     * carrying an older value is ignored by saveUnreadCheckResult. Example: a token issued at 4,
     * then logout raises the counter to 5, so the late result is discarded.
     */
    private long unreadCheckEpoch;
    /**
     * Three workers mean up to three calls run at once against the remote client, which is why the
     * shared maps are synchronized and the flags below are guarded.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Guards lazy creation of demoClient and, through executeWork, makes demo calls run one at a
     * time.
     */
    private final Object demoClientLock = new Object();
    /**
     * Every callback is posted through this handler, so ApiCallback.onResult runs on the main
     * thread even though the work ran on the executor.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Maps a freshness key to the System.currentTimeMillis() value of its last markFresh; a key
     * that is absent is never fresh.
     */
    private final Map<String, Long> freshAt = Collections.synchronizedMap(new HashMap<>());
    /**
     * Next-page cursor returned with the first jobs page for a key, reattached when that page is
     * later served from LocalDb so paging can continue from the server.
     */
    private final Map<String, String> lastCursorByKey = Collections.synchronizedMap(new HashMap<>());
    /**
     * Plain HashMap: it is read and written only inside methods synchronized on the Repository,
     * which supplies the locking the other maps get from synchronizedMap.
     */
    private final Map<String, UnreadCheckResult> cachedUnreadResults = new HashMap<>();
    /**
     * In-memory caches for data LocalDb does not hold, keyed by full freshKey strings and served
     * only while the matching freshAt entry is fresh. invalidateFresh empties the invitation,
     * saved-search, rating and contact-option maps when its prefix starts with their scope;
     * cachedPublicCompanies is emptied only by clearFresh, so its entries otherwise just age out
     * of the window.
     */
    private final Map<String, List<Invitation>> cachedInvitations = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, JSONObject> cachedPublicCompanies = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, List<SavedSearch>> cachedSavedSearches = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, RatingsPage> cachedRatings = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, ContactOptions> cachedContactOptions = Collections.synchronizedMap(new HashMap<>());
    /**
     * Guards every read-modify-write of the pending-metrics preferences plus the
     * crashMetricInFlight and metricsFlushRunning flags, so enqueueMetric and the flush merge
     * never interleave.
     */
    private final Object metricsLock = new Object();
    private final Context appContext;
    private final SessionManager session;
    private final LocalDb db;

    /**
     * Private so instances come only from get(); SessionManager and LocalDb are obtained from the
     * same application context.
     */
    private Repository(Context appContext) {
        this.appContext = appContext;
        session = SessionManager.get(appContext);
        db = LocalDb.get(appContext);
    }

    /**
     * Keeps the application context rather than the one passed in, so the singleton never holds an
     * Activity; contexts passed on later calls are ignored.
     */
    public static synchronized Repository get(Context context) {
        if (instance == null) {
            instance = new Repository(context.getApplicationContext());
        }
        return instance;
    }

    // Clave de frescura ligada al usuario y rol actuales.
    private String freshKey(String scope, String detail) {
        // Example: scope "apps", user "u1", role "worker", detail "closed" gives
        // "apps|u1|worker|closed". Because the scope comes first, invalidateFresh("apps|") reaches
        // every account's entries, while passing a complete freshKey reaches only the current
        // account's.
        return scope + "|" + session.getUserId() + "|" + session.getRole() + "|" + detail;
    }

    /**
     * Reads only the local profile row, off the main thread, and never contacts the server; a
     * missing row becomes a NOT_FOUND failure rather than a null success.
     */
    public void getCachedProfile(String userId, ApiCallback<User> callback) {
        executor.execute(() -> {
            User cachedProfile = db.getCachedProfile(userId);
            ApiResult<User> result = cachedProfile == null
                    ? ApiResult.fail("NOT_FOUND", "Perfil no encontrado en cach\u00e9.")
                    : ApiResult.success(cachedProfile);
            main.post(() -> callback.onResult(result));
        });
    }

    /**
     * Returns null in demo mode, when nothing was saved, or once the 60000 ms unread window has
     * passed; null tells the caller to ask the server and then store the answer through
     * saveUnreadCheckResult.
     */
    public synchronized UnreadCheckResult getFreshUnreadCheckResult() {
        if (isDemoMode()) {
            return null;
        }
        String key = freshKey("unread", "");
        return isFresh(key, FRESH_UNREAD_WINDOW_MS) ? cachedUnreadResults.get(key) : null;
    }

    /**
     * Take a token before starting an unread check: it records the current key and epoch, and
     * saveUnreadCheckResult compares both when the answer arrives.
     */
    public synchronized UnreadCheckToken newUnreadCheckToken() {
        return new UnreadCheckToken(freshKey("unread", ""), unreadCheckEpoch);
    }

    /**
     * Storing marks the key fresh, so getFreshUnreadCheckResult returns this result for the next
     * 60000 ms unless invalidateUnreadCheck or clearFresh runs first. A null token is ignored, as
     * is every save in demo mode.
     */
    public synchronized void saveUnreadCheckResult(UnreadCheckToken token, boolean unread, String latestId,
            String latestDate) {
        String key = freshKey("unread", "");
        // Se descarta si la cuenta cambió o se invalidó la comprobación desde que se pidió el token.
        if (!isDemoMode() && token != null && key.equals(token.key) && token.epoch == unreadCheckEpoch) {
            cachedUnreadResults.put(key, new UnreadCheckResult(unread, latestId, latestDate));
            markFresh(key);
        }
    }

    /**
     * Raising the epoch makes every outstanding token stale, so a check started before this call
     * cannot store its result; the current account's cached result and its freshness mark are
     * dropped as well.
     */
    public synchronized void invalidateUnreadCheck() {
        unreadCheckEpoch += 1L;
        String key = freshKey("unread", "");
        freshAt.remove(key);
        cachedUnreadResults.remove(key);
    }

    /**
     * Example with a 60000 ms window: marked at 1000, the key is fresh while now is 60999 or less
     * and stale from 61000; a key never marked, or removed, returns false.
     */
    private boolean isFresh(String key, long windowMs) {
        Long markedAt = freshAt.get(key);
        return markedAt != null && System.currentTimeMillis() - markedAt < windowMs;
    }

    /**
     * Called only after a successful server read or a server-applied update; it restarts the
     * window for that key.
     */
    private void markFresh(String key) {
        freshAt.put(key, System.currentTimeMillis());
    }

    /**
     * Removes every freshness and cursor entry whose key starts with the prefix. Iterating the
     * view of a synchronizedMap needs the map's own monitor, hence the explicit synchronized
     * blocks. The typed caches are emptied only when the prefix names their scope, so
     * invalidateFresh("jobs|") leaves invitations and ratings untouched.
     */
    private void invalidateFresh(String prefix) {
        synchronized (freshAt) {
            freshAt.keySet().removeIf(key -> key.startsWith(prefix));
        }
        synchronized (lastCursorByKey) {
            lastCursorByKey.keySet().removeIf(key -> key.startsWith(prefix));
        }
        if (prefix.startsWith("invitations|")) {
            synchronized (cachedInvitations) {
                cachedInvitations.keySet().removeIf(key -> key.startsWith(prefix));
            }
        }
        if (prefix.startsWith("savedSearches|")) {
            synchronized (cachedSavedSearches) {
                cachedSavedSearches.keySet().removeIf(key -> key.startsWith(prefix));
            }
        }
        if (prefix.startsWith("ratings|")) {
            synchronized (cachedRatings) {
                cachedRatings.keySet().removeIf(key -> key.startsWith(prefix));
            }
        }
        if (prefix.startsWith("contactOptions|")) {
            synchronized (cachedContactOptions) {
                cachedContactOptions.keySet().removeIf(key -> key.startsWith(prefix));
            }
        }
    }

    /**
     * Forgets every freshness mark, cursor and in-memory cache for all accounts and bumps the
     * unread epoch; used on logout and when the downloaded cache is cleared. Synchronized so it
     * cannot interleave with the unread-check methods that share cachedUnreadResults.
     */
    private synchronized void clearFresh() {
        unreadCheckEpoch += 1L;
        freshAt.clear();
        lastCursorByKey.clear();
        cachedUnreadResults.clear();
        cachedInvitations.clear();
        cachedPublicCompanies.clear();
        cachedSavedSearches.clear();
        cachedRatings.clear();
        cachedContactOptions.clear();
    }

    /**
     * After a job is created, edited, published, archived or deleted, the list pages, single-job
     * entries and saved-job lists of every account are made stale together.
     */
    private void invalidateJobFreshness() {
        invalidateFresh("jobs|");
        invalidateFresh("job|");
        invalidateFresh("savedJobs|");
    }

    /**
     * Builds the detail part of a jobs freshness key from every filter field, joined by a control
     * character so adjacent values cannot run together: without it, q "ab" with category "c" and q
     * "a" with category "bc" would give the same text. Null fields appear as "null", and any
     * change to limit, sort or companyId yields a separate key.
     */
    private String jobsFilterFingerprint(JobFilter filter) {
        return filter.q + "\u001f" + filter.category + "\u001f" + filter.workMode + "\u001f" + filter.contractType
                + "\u001f" + filter.city + "\u001f" + filter.provinceCode + "\u001f" + filter.municipalityCode
                + "\u001f" + filter.mobilityScope + "\u001f" + filter.minSalary + "\u001f" + filter.maxSalary + "\u001f"
                + filter.verifiedOnly + "\u001f" + filter.onlyWithSalary + "\u001f" + filter.status + "\u001f"
                + filter.sort + "\u001f" + filter.minMatch + "\u001f" + filter.limit + "\u001f" + filter.companyId;
    }

    /**
     * Works on a copy so the caller's list is unchanged. Status "closed" keeps rejected and
     * withdrawn applications, null or empty keeps all, any other value keeps exact matches; e.g.
     * statuses [pending, rejected, withdrawn] filtered by "closed" leave the last two.
     */
    private List<Application> filterCachedApplications(List<Application> apps, String status) {
        List<Application> filtered = new ArrayList<>(apps);
        if ("closed".equals(status)) {
            filtered.removeIf(application -> !"rejected".equals(application.status)
                    && !"withdrawn".equals(application.status));
        } else if (status != null && !status.isEmpty()) {
            filtered.removeIf(application -> !status.equals(application.status));
        }
        return filtered;
    }

    /**
     * unreadCount counts every unread item even when only unread ones are returned, while total
     * counts the items placed on the page. Example: three notifications with one unread give items
     * 1, unreadCount 1, total 1 when unreadOnly is true, and items 3, unreadCount 1, total 3
     * otherwise.
     */
    private NotificationPage cachedNotificationPage(List<AppNotification> items, boolean unreadOnly) {
        NotificationPage page = new NotificationPage();
        int unreadCount = 0;
        for (AppNotification notification : items) {
            if (!notification.read) {
                unreadCount++;
            }
            if (unreadOnly && notification.read) {
                continue;
            }
            page.items.add(notification);
        }
        page.unreadCount = unreadCount;
        page.total = page.items.size();
        return page;
    }

    /**
     * Keeps input order and stops as soon as limit items are kept; a limit of zero or below means
     * no cap. Example: match values 90, 70, 85 with minMatch 80 and limit 1 return only the 90
     * entry, and with limit 0 return 90 and 85.
     */
    private List<RecommendedWorker> filterRecommendedWorkers(List<RecommendedWorker> items, int minMatch, int limit) {
        List<RecommendedWorker> filtered = new ArrayList<>();
        for (RecommendedWorker worker : items) {
            if (worker.matchPercent >= minMatch) {
                filtered.add(worker);
            }
            if (limit > 0 && filtered.size() >= limit) {
                break;
            }
        }
        return filtered;
    }

    /**
     * Cliente API activo (demo o Supabase).
     */
    public ApiClient activeClient() {
        // The remote client is chosen under the same condition isDemoMode tests. It is built
        // lazily under the Repository monitor with the URL current at that moment and reused
        // afterwards, so a new URL takes effect only after resetRemoteClient; the demo client is
        // built under demoClientLock instead.
        if (!session.isDemoMode() && !session.getApiUrl().isEmpty()) {
            synchronized (this) {
                if (remoteClient == null) {
                    remoteClient = new SupabaseApiClient(appContext, session.getApiUrl());
                }
                return remoteClient;
            }
        }
        synchronized (demoClientLock) {
            if (demoClient == null) {
                demoClient = new DemoApiClient(appContext);
            }
            return demoClient;
        }
    }

    /**
     * The next activeClient call builds a new remote client; run and syncNowSync do this when a
     * session expires, and logout does it during sign-out.
     */
    public void resetRemoteClient() {
        remoteClient = null;
    }

    /**
     * Drops the demo client under its lock so the next demo call starts from a newly built client.
     */
    public void resetDemoClient() {
        synchronized (demoClientLock) {
            demoClient = null;
        }
    }

    /**
     * A missing API URL also counts as demo mode, matching the branch activeClient takes, so
     * callers never treat the demo client as a remote one.
     */
    public boolean isDemoMode() {
        return session.isDemoMode() || session.getApiUrl().isEmpty();
    }

    public boolean isOnline() {
        return NetworkUtil.isOnline(appContext);
    }

    public LocalDb db() {
        return db;
    }

    public SessionManager session() {
        return session;
    }

    /**
     * One token refresh and resend on AUTH_REQUIRED outside demo mode; unlike run, this never logs
     * the user out, so a metric cannot end a session.
     */
    private ApiResult<Void> sendMetricEvent(JSONObject event) {
        ApiResult<Void> result = activeClient().logMetric(event);
        return !result.ok && "AUTH_REQUIRED".equals(result.errorCode) && !isDemoMode() && tryRefreshSession()
                ? activeClient().logMetric(event) : result;
    }

    /**
     * Registra un evento de métrica. Con clearCrash solo hay un envío de crash en curso a la vez.
     */
    public void logMetric(JSONObject event, boolean clearCrash) {
        // Does nothing in demo mode or while signed out. The user id is captured now so the
        // background task can detect an account switch before sending.
        if (event != null && !isDemoMode() && session.isLoggedIn()) {
            String userId = session.getUserId();
            JSONObject eventCopy;
            try {
                // Round-tripping through JSON text gives an independent copy, so later changes by
                // the caller cannot alter what is sent or queued; an event that fails to reparse
                // is dropped.
                eventCopy = new JSONObject(event.toString());
            } catch (Exception e) {
                return;
            }
            if (clearCrash) {
                synchronized (metricsLock) {
                    // A crash send already running or queued means this one is dropped, not
                    // queued; the flag is claimed under metricsLock before the task is scheduled.
                    if (crashMetricInFlight) {
                        return;
                    }
                    crashMetricInFlight = true;
                }
            }
            executor.execute(() -> {
                // Si el crash queda encolado, la marca de envío en curso se libera al vaciar la cola.
                boolean keepInFlight = false;
                try {
                    try {
                        // The event belongs to the account that logged it; if that account signed
                        // out or another one signed in before the task ran, it is discarded.
                        if (!session.isLoggedIn() || !userId.equals(session.getUserId())) {
                            return;
                        }
                        // Offline: queue the event, then check connectivity once more so a
                        // connection that came back meanwhile flushes at once instead of waiting
                        // for the next trigger.
                        if (!isOnline()) {
                            enqueueMetric(eventCopy, userId, clearCrash);
                            keepInFlight = clearCrash;
                            if (isOnline()) {
                                flushMetricsQueue();
                            }
                            return;
                        }
                        ApiResult<Void> result = sendMetricEvent(eventCopy);
                        if (result.ok) {
                            // The stored crash report is cleared only after the server accepted
                            // the event, so a failed send leaves it for a later attempt.
                            if (clearCrash) {
                                CrashHandler.clearReport(appContext);
                            }
                        } else if ("NO_CONNECTION".equals(result.errorCode)) {
                            enqueueMetric(eventCopy, userId, clearCrash);
                            keepInFlight = clearCrash;
                            if (isOnline()) {
                                flushMetricsQueue();
                            }
                        }
                    } catch (Exception e) {
                        // An unexpected error still queues the event, but only while the same
                        // account is signed in.
                        if (session.isLoggedIn() && userId.equals(session.getUserId())) {
                            enqueueMetric(eventCopy, userId, clearCrash);
                            keepInFlight = clearCrash;
                            if (isOnline()) {
                                flushMetricsQueue();
                            }
                        }
                    }
                } finally {
                    // Releases the crash flag unless the crash event was handed to the queue, in
                    // which case flushMetricsQueue clears it once it sends a crash item.
                    // keepInFlight is also set when enqueueMetric skipped the event because a
                    // crash item for this user was already stored, leaving the flag to that same
                    // flush.
                    if (clearCrash && !keepInFlight) {
                        synchronized (metricsLock) {
                            crashMetricInFlight = false;
                        }
                    }
                }
            });
        }
    }

    private void enqueueMetric(JSONObject event, String ownerId, boolean clearCrash) {
        // The whole read, modify and write runs under metricsLock so concurrent logMetric tasks
        // and the flush merge cannot overwrite each other's changes to the stored array.
        synchronized (metricsLock) {
            SharedPreferences prefs = appContext.getSharedPreferences(METRICS_PREFS, Context.MODE_PRIVATE);
            JSONArray items;
            try {
                // Unparseable stored text is replaced by an empty queue, so the earlier items are
                // lost when this call writes.
                items = new JSONArray(prefs.getString(METRICS_KEY_ITEMS, "[]"));
            } catch (Exception e) {
                items = new JSONArray();
            }
            if (clearCrash) {
                // Solo un reporte de crash pendiente por usuario.
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item != null && item.optBoolean("clearCrashFile", false)
                            && ownerId.equals(item.optString("ownerId", ""))) {
                        return;
                    }
                }
            }
            try {
                // Al llegar al tope se descartan primero los eventos que no son de crash.
                while (items.length() >= MAX_PENDING_METRICS) {
                    // Example: with 200 stored items whose first two are crash reports, the third
                    // item is removed and the loop ends at 199; if all 200 are crash reports,
                    // removable stays -1 and the new event is not stored.
                    int removable = -1;
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item != null && !item.optBoolean("clearCrashFile", false)) {
                            removable = i;
                            break;
                        }
                    }
                    if (removable < 0) {
                        return;
                    }
                    items.remove(removable);
                }
                // Each queued item wraps the event with a random id, which the flush uses to
                // remove exactly the items it sent or dropped, plus the owner id and the crash
                // flag.
                JSONObject item = new JSONObject();
                item.put("id", UUID.randomUUID().toString());
                item.put("ownerId", ownerId);
                item.put("clearCrashFile", clearCrash);
                item.put("event", event);
                items.put(item);
                // apply() writes to disk asynchronously, but the in-memory SharedPreferences value
                // updates at once, so a later read under the lock sees this item.
                prefs.edit().putString(METRICS_KEY_ITEMS, items.toString()).apply();
            } catch (Exception e) {
                // La métrica se pierde si no se puede guardar.
            }
        }
    }

    /**
     * Reintenta eventos de métrica encolados (sin borrar el crash local hasta confirmar envío).
     */
    public void flushMetricsQueue() {
        // Starts nothing in demo mode, while signed out or offline; otherwise it claims
        // metricsFlushRunning under metricsLock so at most one flush task exists.
        if (!isDemoMode() && session.isLoggedIn() && isOnline()) {
            synchronized (metricsLock) {
                if (metricsFlushRunning) {
                    return;
                }
                metricsFlushRunning = true;
            }
            executor.execute(() -> {
                List<String> sentIds = new ArrayList<>();
                List<String> droppedIds = new ArrayList<>();
                List<Boolean> sentClearFlags = new ArrayList<>();
                // Queued items are matched against the account signed in when the task starts.
                String userId = session.getUserId();
                boolean stopped = false;
                boolean failed = false;
                try {
                    SharedPreferences prefs = appContext.getSharedPreferences(METRICS_PREFS, Context.MODE_PRIVATE);
                    JSONArray items;
                    // Only the read is locked; sending happens outside metricsLock so logMetric
                    // can keep enqueueing, and the final merge re-reads the stored array instead
                    // of writing this snapshot back.
                    synchronized (metricsLock) {
                        try {
                            items = new JSONArray(prefs.getString(METRICS_KEY_ITEMS, "[]"));
                        } catch (Exception e) {
                            items = new JSONArray();
                        }
                    }
                    int sentCount = 0;
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item == null) {
                            continue;
                        }
                        String id = item.optString("id", "");
                        if (!userId.equals(item.optString("ownerId", ""))) {
                            // Eventos de otra cuenta: se descartan salvo los de crash.
                            if (!item.optBoolean("clearCrashFile", false) && !id.isEmpty()) {
                                // An item without an id cannot be matched in the final merge, so
                                // it stays stored whatever happens here.
                                droppedIds.add(id);
                            }
                        } else {
                            // A sign-out or account switch mid-flush stops sending; items already
                            // sent are still removed in the finally block.
                            if (!session.isLoggedIn() || !userId.equals(session.getUserId())) {
                                stopped = true;
                                break;
                            }
                            // Only sent events count toward the batch; dropped items do not use it
                            // up.
                            if (sentCount >= METRICS_BATCH_SIZE) {
                                break;
                            }
                            JSONObject event = item.optJSONObject("event");
                            // An item without an event object can never be sent, so it is dropped.
                            if (event == null) {
                                if (!id.isEmpty()) {
                                    droppedIds.add(id);
                                }
                            } else {
                                // The first failed send stops the run, so the remaining items keep
                                // their queue order for the next flush.
                                if (!sendMetricEvent(event).ok) {
                                    stopped = true;
                                    break;
                                }
                                if (!id.isEmpty()) {
                                    sentIds.add(id);
                                }
                                sentClearFlags.add(item.optBoolean("clearCrashFile", false));
                                sentCount++;
                            }
                        }
                    }
                    // The crash report is cleared once if any sent item carried the crash flag.
                    if (!sentClearFlags.isEmpty() && sentClearFlags.contains(Boolean.TRUE)) {
                        CrashHandler.clearReport(appContext);
                    }
                } catch (Exception e) {
                    failed = true;
                } finally {
                    // The merge re-reads the stored array under metricsLock and keeps every item
                    // whose id is in neither sentIds nor droppedIds, so events enqueued during the
                    // flush survive. It also runs after an exception, removing whatever was sent
                    // before the error.
                    SharedPreferences prefs = appContext.getSharedPreferences(METRICS_PREFS, Context.MODE_PRIVATE);
                    synchronized (metricsLock) {
                        JSONArray items;
                        try {
                            items = new JSONArray(prefs.getString(METRICS_KEY_ITEMS, "[]"));
                        } catch (Exception e) {
                            items = new JSONArray();
                        }
                        JSONArray remaining = new JSONArray();
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (item != null) {
                                String id = item.optString("id", "");
                                if (!sentIds.contains(id) && !droppedIds.contains(id)) {
                                    remaining.put(item);
                                }
                            }
                        }
                        prefs.edit().putString(METRICS_KEY_ITEMS, remaining.toString()).apply();
                        // Reset inside the lock and before the possible recursive call below, so
                        // that call can claim the flag again.
                        metricsFlushRunning = false;
                        // A crash item reached the server, so logMetric may start a new crash
                        // send.
                        if (sentClearFlags.contains(Boolean.TRUE)) {
                            crashMetricInFlight = false;
                        }
                    }
                }
                // Example: 120 queued events of this user give runs of 50, 50 and 20; the third
                // run sent fewer than METRICS_BATCH_SIZE and schedules nothing. A stopped or
                // failed run never chains.
                if (!failed && !stopped && sentIds.size() >= METRICS_BATCH_SIZE) {
                    flushMetricsQueue();
                }
            });
        }
    }

    // En modo demo las llamadas se serializan sobre el cliente demo.
    private <T> ApiResult<T> executeWork(Supplier<ApiResult<T>> supplier) {
        // Remote calls run in parallel on up to three pool threads; only work done while demo mode
        // holds demoClientLock is serialized.
        if (isDemoMode()) {
            synchronized (demoClientLock) {
                return supplier.get();
            }
        }
        return supplier.get();
    }

    private <T> void run(Supplier<ApiResult<T>> supplier, ApiCallback<T> callback) {
        // Main path for API calls. An AUTH_REQUIRED reply outside demo mode triggers one token
        // refresh and reruns the whole supplier, so any local write or queued action inside it
        // happens again; suppliers must tolerate running twice.
        executor.execute(() -> {
            ApiResult<T> result;
            try {
                result = executeWork(supplier);
                if (!result.ok && "AUTH_REQUIRED".equals(result.errorCode) && !isDemoMode() && tryRefreshSession()) {
                    result = executeWork(supplier);
                }
                // Still unauthorized after the retry, or the refresh failed: the session is ended
                // and flagged as expired so the UI can ask for a new sign-in, and the remote
                // client is discarded.
                if (!result.ok && "AUTH_REQUIRED".equals(result.errorCode) && !isDemoMode()) {
                    session.logout();
                    session.setAuthExpired(true);
                    resetRemoteClient();
                }
            } catch (Exception e) {
                Log.w("Repository", "Error ejecutando llamada", e);
                result = ApiResult.fail("INTERNAL_ERROR", "Algo no sali\u00f3 como esper\u00e1bamos.");
            }
            // Covers both caught exceptions and INTERNAL_ERROR results a supplier returns itself,
            // before the result is posted.
            if (!result.ok && "INTERNAL_ERROR".equals(result.errorCode)) {
                MetricsLogger.error(appContext, "internal_error");
            }
            ApiResult<T> finalResult = result;
            main.post(() -> callback.onResult(finalResult));
        });
    }

    private <T> void runPlain(Supplier<ApiResult<T>> supplier, ApiCallback<T> callback) {
        // Same threading and error handling as run but with no refresh, retry or logout, so
        // sign-in flows and local-only operations see AUTH_REQUIRED exactly as produced and a
        // failed login cannot end the stored session.
        executor.execute(() -> {
            ApiResult<T> result;
            try {
                result = executeWork(supplier);
            } catch (Exception e) {
                Log.w("Repository", "Error ejecutando llamada", e);
                result = ApiResult.fail("INTERNAL_ERROR", "Algo no sali\u00f3 como esper\u00e1bamos.");
            }
            if (!result.ok && "INTERNAL_ERROR".equals(result.errorCode)) {
                MetricsLogger.error(appContext, "internal_error");
            }
            ApiResult<T> finalResult = result;
            main.post(() -> callback.onResult(finalResult));
        });
    }

    /**
     * Intenta renovar el JWT usando el refresh_token guardado.
     * Retorna true si se obtuvo un nuevo access_token y se actualizó la sesión.
     */
    private synchronized boolean tryRefreshSession() {
        // Synchronized on the Repository, so concurrent workers that all got AUTH_REQUIRED refresh
        // one after another, each with the refresh token stored at that moment. The monitor is
        // held during the network call, so the remote branch of activeClient and the other
        // synchronized methods wait until it returns. Returns false without a stored refresh token
        // or API key.
        String refreshToken = session.getRefreshToken();
        if (refreshToken != null && !refreshToken.isEmpty() && !session.getSupabaseApiKey().isEmpty()) {
            ApiResult<SupabaseAuthRest.AuthTokens> result = SupabaseAuthRest.refresh(session.getSupabaseProjectUrl(),
                    session.getSupabaseApiKey(), refreshToken);
            if (result.ok && result.data != null && result.data.hasSession()) {
                // Stores the new access and refresh tokens with their lifetime; callers then rerun
                // the request that failed.
                session.saveAuthTokens(result.data.accessToken, result.data.refreshToken, result.data.expiresInSec);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Construye una nueva sesión con datos del auth de Supabase + perfil del API,
     * usando los tokens recién obtenidos.
     */
    private Session sessionFromAuthAndUser(SupabaseAuthRest.AuthTokens tokens, User user) {
        // Combines identity fields from the backend profile with tokens from the auth service.
        // Expiry prefers the absolute time, then now plus the lifetime, then an empty string:
        // expiresInSec 3600 at epoch second 1000 gives the ISO instant of second 4600. It also
        // updates the profile percent and sets hasProfile when the user has a worker or company
        // id.
        Session newSession = new Session();
        newSession.userId = user.userId;
        newSession.role = user.role;
        newSession.status = user.status;
        newSession.displayName = user.displayName;
        newSession.token = tokens.accessToken;
        newSession.refreshToken = tokens.refreshToken;
        long expiresAtEpochSec;
        if (tokens.expiresAtEpochSec > 0L) {
            expiresAtEpochSec = tokens.expiresAtEpochSec;
        } else if (tokens.expiresInSec > 0L) {
            expiresAtEpochSec = Instant.now().getEpochSecond() + tokens.expiresInSec;
        } else {
            expiresAtEpochSec = 0L;
        }
        newSession.expiresAt = expiresAtEpochSec > 0L ? Instant.ofEpochSecond(expiresAtEpochSec).toString() : "";
        session.setProfilePercent(user.profilePercent);
        session.setHasProfile(user.workerId != null && !user.workerId.isEmpty()
                || user.companyId != null && !user.companyId.isEmpty());
        return newSession;
    }

    /**
     * Best effort: avisa al backend del token FCM guardado. No bloquea el login.
     */
    private void registerDeviceBestEffort() {
        // Only attempted when a push token was stored earlier; errors are swallowed so sign-in
        // never fails because of it.
        try {
            String fcmToken = session.getFcmToken();
            if (fcmToken != null && !fcmToken.isEmpty()) {
                activeClient().registerDevice(fcmToken);
            }
        } catch (Exception e) {
            // Se reintenta en el próximo inicio de sesión.
        }
    }

    public void registerPushToken(String fcmToken, ApiCallback<Void> callback) {
        // Goes through run so this registration gets the token-refresh retry, unlike the
        // best-effort call made during sign-in.
        run(() -> activeClient().registerDevice(fcmToken), callback);
    }

    // Borra los datos locales si la sesión pertenece a otra cuenta que la dueña del trabajo offline.
    private void saveSessionChecked(Session newSession, boolean remember) {
        // The owner is the recorded offline owner or, if none, the signed-in user. Local account
        // data and drafts are wiped when the new user differs from that owner, or when offline
        // work exists with no owner recorded and the new user is not the current one. Example:
        // owner "u1" and a new session for "u2" clears both stores, records "u2" as owner, then
        // saves the session.
        String currentUserId = session.getUserId();
        String offlineOwner = db.getMeta("offline_owner_user_id");
        String owner;
        if (offlineOwner != null && !offlineOwner.isEmpty()) {
            owner = offlineOwner;
        } else {
            owner = currentUserId;
        }
        boolean unownedOfflineWork = (offlineOwner == null || offlineOwner.isEmpty()) && db.getOfflineWorkCount() > 0;
        if (owner != null && !owner.isEmpty() && newSession.userId != null && !newSession.userId.isEmpty()
                && !newSession.userId.equals(owner)
                || unownedOfflineWork && (currentUserId == null || currentUserId.isEmpty()
                        || !String.valueOf(newSession.userId).equals(currentUserId))) {
            db.clearAccountData();
            db.clearPendingAndDrafts();
        }
        if (newSession.userId != null && !newSession.userId.isEmpty()) {
            db.setMeta("offline_owner_user_id", newSession.userId);
        }
        session.saveSession(newSession, remember);
    }

    /**
     * Demo mode signs in through the demo client with demoCode and ignores the password. Otherwise
     * it signs in by email, stores the tokens in the session before any backend call below, and
     * either completes a registration left pending for this same email or loads the profile with
     * me() to build the session.
     */
    public void login(String email, String password, String demoCode, boolean remember,
            ApiCallback<Session> callback) {
        runPlain(() -> {
            if (isDemoMode()) {
                ApiResult<Session> result = activeClient().login(email, demoCode);
                if (result.ok && result.data != null) {
                    saveSessionChecked(result.data, remember);
                }
                return result;
            }
            String supabaseApiKey = session.getSupabaseApiKey();
            if (supabaseApiKey.isEmpty()) {
                return ApiResult.fail("SUPABASE_KEY_REQUIRED",
                        "La configuraci\u00f3n de Supabase no est\u00e1 disponible en esta compilaci\u00f3n.");
            }
            ApiResult<SupabaseAuthRest.AuthTokens> auth = SupabaseAuthRest.signIn(session.getSupabaseProjectUrl(),
                    supabaseApiKey, email, password);
            if (auth.ok && auth.data != null) {
                session.saveAuthTokens(auth.data.accessToken, auth.data.refreshToken, auth.data.expiresInSec);
                RegisterRequest pendingRegistration = session.getPendingRegistration();
                // The typed email is trimmed and compared to the pending request's email ignoring
                // case.
                if (pendingRegistration != null && pendingRegistration.email != null
                        && pendingRegistration.email.equalsIgnoreCase(email.trim())) {
                    // Registro pendiente de confirmación de correo: se completa ahora.
                    pendingRegistration.password = null;
                    // The result is returned whether or not registration succeeded; the pending
                    // request is cleared only on success, so a failure leaves it for another
                    // attempt.
                    ApiResult<Session> registered = activeClient().register(pendingRegistration);
                    if (registered.ok && registered.data != null) {
                        registered.data.token = auth.data.accessToken;
                        registered.data.refreshToken = auth.data.refreshToken;
                        saveSessionChecked(registered.data, remember);
                        session.setHasProfile(true);
                        session.clearPendingRegistration();
                        registerDeviceBestEffort();
                    }
                    return registered;
                }
                ApiResult<User> profile = activeClient().me();
                if (profile.ok && profile.data != null) {
                    Session newSession = sessionFromAuthAndUser(auth.data, profile.data);
                    saveSessionChecked(newSession, remember);
                    // Only this path clears the expired flag explicitly; the other sign-in paths
                    // leave it untouched.
                    session.setAuthExpired(false);
                    registerDeviceBestEffort();
                    return ApiResult.success(newSession);
                }
                // A failed profile load returns its error, while the tokens saved above stay in
                // the session.
                return ApiResult.fail(profile.errorCode, profile.errorMessage);
            }
            return ApiResult.fail(auth.errorCode, auth.errorMessage);
        }, callback);
    }

    /**
     * Same shape as login using a Google ID token. In demo mode demoEmail and demoCode sign in
     * through the demo client; otherwise demoEmail is used only as the email saved with a pending
     * Google sign-up.
     */
    public void loginWithGoogle(String idToken, String demoEmail, String demoCode, boolean remember,
            ApiCallback<Session> callback) {
        runPlain(() -> {
            if (isDemoMode()) {
                ApiResult<Session> result = activeClient().login(demoEmail, demoCode);
                if (result.ok && result.data != null) {
                    saveSessionChecked(result.data, remember);
                }
                return result;
            }
            String supabaseApiKey = session.getSupabaseApiKey();
            if (supabaseApiKey.isEmpty()) {
                return ApiResult.fail("SUPABASE_KEY_REQUIRED",
                        "La configuraci\u00f3n de Supabase no est\u00e1 disponible en esta compilaci\u00f3n.");
            }
            if (idToken != null && !idToken.isEmpty()) {
                ApiResult<SupabaseAuthRest.AuthTokens> auth = SupabaseAuthRest.signInWithGoogle(
                        session.getSupabaseProjectUrl(), supabaseApiKey, idToken);
                if (auth.ok && auth.data != null) {
                    session.saveAuthTokens(auth.data.accessToken, auth.data.refreshToken, auth.data.expiresInSec);
                    ApiResult<User> profile = activeClient().me();
                    if (profile.ok && profile.data != null) {
                        Session newSession = sessionFromAuthAndUser(auth.data, profile.data);
                        saveSessionChecked(newSession, remember);
                        registerDeviceBestEffort();
                        return ApiResult.success(newSession);
                    }
                    if ("NOT_FOUND".equals(profile.errorCode)) {
                        // Cuenta de Google sin perfil: se guarda para completar el registro.
                        session.savePendingGoogle(demoEmail, auth.data.displayName, idToken);
                        // register() later reuses the tokens now in the session when its request's
                        // email and ID token match this pending entry, instead of signing in
                        // again.
                        return ApiResult.fail("NOT_FOUND", "Completa tu perfil para crear la cuenta de ValviVan.");
                    }
                    return ApiResult.fail(profile.errorCode, profile.errorMessage);
                }
                return ApiResult.fail(auth.errorCode, auth.errorMessage);
            }
            // Reached when the sign-in flow produced no ID token; reported as AUTH_REQUIRED
            // although nothing was sent.
            return ApiResult.fail("AUTH_REQUIRED",
                    "Google no devolvi\u00f3 un ID token. Revisa la configuraci\u00f3n OAuth.");
        }, callback);
    }

    /**
     * Crea la cuenta en el proveedor de autenticación y luego completa el perfil en el backend.
     */
    public void register(RegisterRequest request, ApiCallback<Session> callback) {
        runPlain(() -> {
            // Works on a copy so the caller's request is not changed when the password and ID
            // token are cleared below.
            RegisterRequest copy = request.copy();
            if (isDemoMode()) {
                ApiResult<Session> result = activeClient().register(copy);
                if (result.ok && result.data != null) {
                    saveSessionChecked(result.data, true);
                    session.setHasProfile(true);
                }
                return result;
            }
            String supabaseApiKey = session.getSupabaseApiKey();
            if (supabaseApiKey.isEmpty()) {
                return ApiResult.fail("SUPABASE_KEY_REQUIRED",
                        "La configuraci\u00f3n de Supabase no est\u00e1 disponible en esta compilaci\u00f3n.");
            }
            if (!copy.termsAccepted) {
                return ApiResult.fail("VALIDATION_ERROR", "Debes aceptar los t\u00e9rminos para crear la cuenta.");
            }
            // Saved before any auth call so that, if email confirmation is required, login() or
            // completePendingRegistration can finish the profile later on this device.
            session.savePendingRegistration(copy);
            String token = session.getToken();
            String refreshToken = session.getRefreshToken();
            ApiResult<SupabaseAuthRest.AuthTokens> auth;
            // Token source, in order: an open session with an incomplete profile reuses its
            // tokens; a Google request reuses the tokens of a matching pending Google sign-in or
            // signs in with the ID token; anything else signs up by email with a new PKCE
            // verifier.
            if ("incomplete".equals(session.getStatus()) && !session.hasPendingGoogle() && token != null
                    && !token.isEmpty() && refreshToken != null && !refreshToken.isEmpty()) {
                // Sesión ya abierta con perfil incompleto: se reutilizan sus tokens.
                auth = ApiResult.success(new SupabaseAuthRest.AuthTokens());
                auth.data.accessToken = token;
                auth.data.refreshToken = refreshToken;
            } else if (copy.googleIdToken != null && !copy.googleIdToken.isEmpty()) {
                if (session.hasPendingGoogle()
                        && session.getPendingGoogleEmail().equalsIgnoreCase(copy.email.trim())
                        && copy.googleIdToken.equals(session.getPendingGoogleIdToken()) && token != null
                        && !token.isEmpty() && refreshToken != null && !refreshToken.isEmpty()) {
                    auth = ApiResult.success(new SupabaseAuthRest.AuthTokens());
                    auth.data.accessToken = token;
                    auth.data.refreshToken = refreshToken;
                    auth.data.displayName = session.getPendingGoogleName();
                    // Carries over the stored expiry as epoch seconds; a missing or unparseable
                    // value leaves the field unset.
                    try {
                        String expiresAt = session.getExpiresAt();
                        if (expiresAt != null && !expiresAt.isEmpty()) {
                            auth.data.expiresAtEpochSec = Instant.parse(expiresAt).getEpochSecond();
                        }
                    } catch (Exception e) {
                        // Sin fecha de expiración válida.
                    }
                } else {
                    auth = SupabaseAuthRest.signInWithGoogle(session.getSupabaseProjectUrl(), supabaseApiKey,
                            copy.googleIdToken);
                }
            } else {
                String verifier = SupabaseAuthRest.createPkceVerifier();
                // The verifier is kept so exchangeAuthCode can finish the flow when the
                // confirmation link returns with a code.
                session.savePkceVerifier(verifier);
                auth = SupabaseAuthRest.signUp(session.getSupabaseProjectUrl(), supabaseApiKey, copy, verifier);
            }
            // An account that already exists, reported as DUPLICATE, gets one password sign-in
            // with the same credentials; requests without a password skip this.
            if ((!auth.ok || auth.data == null) && "DUPLICATE".equals(auth.errorCode) && copy.password != null
                    && !copy.password.isEmpty()) {
                auth = SupabaseAuthRest.signIn(session.getSupabaseProjectUrl(), supabaseApiKey, copy.email,
                        copy.password);
            }
            if (auth.ok && auth.data != null) {
                // Signed up but without a session means confirmation is pending; the request saved
                // above lets a later login with the same email complete the profile.
                if (!auth.data.hasSession()) {
                    return ApiResult.fail("EMAIL_CONFIRMATION_REQUIRED",
                            "Te enviamos un correo para confirmar tu cuenta. Cuando lo confirmes, inicia sesi\u00f3n con ese correo y contrase\u00f1a para completar el perfil.");
                }
                // A session exists now, so the verifier is no longer needed; tokens are stored
                // before the backend register call.
                session.clearPkceVerifier();
                session.saveAuthTokens(auth.data.accessToken, auth.data.refreshToken, auth.data.expiresInSec);
                // Credentials are removed from the copy so they are not sent to the backend.
                copy.password = null;
                copy.googleIdToken = null;
                ApiResult<Session> registered = activeClient().register(copy);
                // runPlain does no auth retry, so this path refreshes once itself and resends; the
                // refreshed tokens are copied into auth.data.
                if (!registered.ok && "AUTH_REQUIRED".equals(registered.errorCode) && tryRefreshSession()) {
                    auth.data.accessToken = session.getToken();
                    auth.data.refreshToken = session.getRefreshToken();
                    registered = activeClient().register(copy);
                }
                if (registered.ok && registered.data != null) {
                    // Tokens are read back from the session, which holds the refreshed pair if the
                    // retry above ran.
                    registered.data.token = session.getToken();
                    registered.data.refreshToken = session.getRefreshToken();
                    saveSessionChecked(registered.data, true);
                    session.setHasProfile(true);
                    session.clearPendingRegistration();
                    session.clearPendingGoogle();
                    registerDeviceBestEffort();
                }
                return registered;
            }
            return ApiResult.fail(auth.errorCode, auth.errorMessage);
        }, callback);
    }

    public void logout(ApiCallback<Void> callback) {
        // Server-side steps run only when a remote session may exist; each is wrapped separately
        // so an unregister failure does not prevent the server logout.
        runPlain(() -> {
            if (!isDemoMode() && isOnline() && session.getToken() != null) {
                try {
                    String fcmToken = session.getFcmToken();
                    if (fcmToken != null && !fcmToken.isEmpty()) {
                        activeClient().unregisterDevice(fcmToken);
                    }
                } catch (Exception e) {
                    // El cierre de sesión local continúa aunque falle el servidor.
                }
                try {
                    activeClient().logout();
                } catch (Exception e) {
                    // El cierre de sesión local continúa aunque falle el servidor.
                }
            }
            // Local sign-out always happens, in this order: session and pending Google data,
            // freshness and in-memory caches, user rows in LocalDb, then both clients, so the next
            // call builds new ones.
            session.logout();
            session.clearPendingGoogle();
            clearFresh();
            db.clearUserData();
            resetDemoClient();
            resetRemoteClient();
            return ApiResult.success(null);
        }, callback);
    }

    public void resendEmailConfirmation(String email, ApiCallback<Void> callback) {
        // Demo accounts have no email, so this fails with a validation message instead of calling
        // the auth service.
        runPlain(() -> {
            if (isDemoMode()) {
                return ApiResult.fail("VALIDATION_ERROR",
                        "En el modo demo no existen cuentas de correo para confirmar.");
            }
            String supabaseApiKey = session.getSupabaseApiKey();
            if (supabaseApiKey.isEmpty()) {
                return ApiResult.fail("SUPABASE_KEY_REQUIRED",
                        "La configuraci\u00f3n de Supabase no est\u00e1 disponible en esta compilaci\u00f3n.");
            }
            return SupabaseAuthRest.resendSignupConfirmation(session.getSupabaseProjectUrl(), supabaseApiKey, email);
        }, callback);
    }

    public void resetPassword(String email, ApiCallback<Void> callback) {
        // Demo mode reports success without sending anything. The verifier and email are saved
        // before the request so the recovery link's code can be exchanged later, and both are
        // cleared again if the request fails.
        runPlain(() -> {
            if (isDemoMode()) {
                return ApiResult.success(null);
            }
            String supabaseApiKey = session.getSupabaseApiKey();
            if (supabaseApiKey.isEmpty()) {
                return ApiResult.fail("SUPABASE_KEY_REQUIRED",
                        "La configuraci\u00f3n de Supabase no est\u00e1 disponible en esta compilaci\u00f3n.");
            }
            String verifier = SupabaseAuthRest.createPkceVerifier();
            session.savePkceVerifier(verifier);
            session.saveRecoveryEmail(email);
            ApiResult<Void> result = SupabaseAuthRest.resetPassword(session.getSupabaseProjectUrl(), supabaseApiKey,
                    email, verifier);
            if (!result.ok) {
                session.clearPkceVerifier();
                session.clearRecoveryEmail();
            }
            return result;
        }, callback);
    }

    /**
     * Intercambia el code del deep link por tokens de sesión (PKCE).
     */
    public void exchangeAuthCode(String code, ApiCallback<SupabaseAuthRest.AuthTokens> callback) {
        // Needs the verifier saved by register or resetPassword; it is cleared after a successful
        // exchange, so a repeated call then fails with PKCE_VERIFIER_MISSING.
        runPlain(() -> {
            String pkceVerifier = session.getPkceVerifier();
            if (pkceVerifier != null && !pkceVerifier.isEmpty()) {
                ApiResult<SupabaseAuthRest.AuthTokens> result = SupabaseAuthRest.exchangeCode(
                        session.getSupabaseProjectUrl(), session.getSupabaseApiKey(), code, pkceVerifier);
                if (result.ok && result.data != null) {
                    session.saveAuthTokens(result.data.accessToken, result.data.refreshToken,
                            result.data.expiresInSec);
                    session.clearPkceVerifier();
                }
                return result;
            }
            return ApiResult.fail("PKCE_VERIFIER_MISSING",
                    "No encontramos la verificaci\u00f3n segura del enlace. Solicita uno nuevo.");
        }, callback);
    }

    public void completePendingRegistration(ApiCallback<Session> callback) {
        // Finishes a registration saved by register or login once a token exists, for example
        // after exchangeAuthCode; on success it clears both pending stores and registers the push
        // token.
        runPlain(() -> {
            RegisterRequest pendingRegistration = session.getPendingRegistration();
            if (pendingRegistration == null) {
                return ApiResult.fail("NOT_FOUND", "No hay un registro pendiente en este dispositivo.");
            }
            if (session.getToken() != null && !session.getToken().isEmpty()) {
                ApiResult<Session> result = activeClient().register(pendingRegistration);
                if (result.ok && result.data != null) {
                    result.data.token = session.getToken();
                    result.data.refreshToken = session.getRefreshToken();
                    saveSessionChecked(result.data, true);
                    session.setHasProfile(true);
                    session.clearPendingRegistration();
                    session.clearPendingGoogle();
                    registerDeviceBestEffort();
                }
                return result;
            }
            return ApiResult.fail("AUTH_REQUIRED", "Inicia sesi\u00f3n para terminar el registro.");
        }, callback);
    }

    public void updatePassword(String password, ApiCallback<Void> callback) {
        // A null password or one shorter than 6 characters fails before any network call; the
        // stored access token authorizes the change, and without one the user is sent back to the
        // recovery link.
        runPlain(() -> {
            if (password != null && password.length() >= 6) {
                if (session.getToken() != null && !session.getToken().isEmpty()) {
                    return SupabaseAuthRest.updatePassword(session.getSupabaseProjectUrl(), session.getSupabaseApiKey(),
                            session.getToken(), password);
                }
                return ApiResult.fail("AUTH_REQUIRED", "Abre de nuevo el enlace de recuperaci\u00f3n.");
            }
            return ApiResult.fail("VALIDATION_ERROR", "La contrase\u00f1a debe tener al menos 6 caracteres.");
        }, callback);
    }

    public void me(ApiCallback<User> callback) {
        // Respects the freshness window; me(true, ...) forces a server read.
        me(false, callback);
    }

    /**
     * @param forceRefresh Ignora la frescura local y consulta al servidor.
     */
    public void me(boolean forceRefresh, ApiCallback<User> callback) {
        // Three sources in order: offline outside demo uses the cached profile even when
        // forceRefresh is set; a fresh key reuses it; otherwise the server is called, the profile
        // cached and the key marked. Cached paths can only set hasProfile to true, while a server
        // result can also set it to false.
        run(() -> {
            String key = freshKey("me", "");
            if (!isDemoMode() && !isOnline()) {
                User cachedProfile = db.getCachedProfile(session.getUserId());
                if (cachedProfile != null) {
                    session.setProfilePercent(cachedProfile.profilePercent);
                    if (cachedProfile.status != null && !cachedProfile.status.isEmpty()) {
                        session.setStatus(cachedProfile.status);
                    }
                    if (cachedProfile.workerId != null && !cachedProfile.workerId.isEmpty()
                            || cachedProfile.companyId != null && !cachedProfile.companyId.isEmpty()) {
                        session.setHasProfile(true);
                    }
                }
                return cachedProfile == null
                        ? ApiResult.fail("NO_CONNECTION", "Necesitas conexi\u00f3n para cargar tu perfil.")
                        : ApiResult.success(cachedProfile);
            }
            if (!isDemoMode() && !forceRefresh && isFresh(key, FRESH_WINDOW_MS)) {
                User cachedProfile = db.getCachedProfile(session.getUserId());
                if (cachedProfile != null) {
                    session.setProfilePercent(cachedProfile.profilePercent);
                    if (cachedProfile.status != null && !cachedProfile.status.isEmpty()) {
                        session.setStatus(cachedProfile.status);
                    }
                    if (cachedProfile.workerId != null && !cachedProfile.workerId.isEmpty()
                            || cachedProfile.companyId != null && !cachedProfile.companyId.isEmpty()) {
                        session.setHasProfile(true);
                    }
                    return ApiResult.success(cachedProfile);
                }
            }
            ApiResult<User> result = activeClient().me();
            if (result.ok && result.data != null) {
                User user = result.data;
                db.cacheProfile(user);
                session.setProfilePercent(user.profilePercent);
                if (user.status != null && !user.status.isEmpty()) {
                    session.setStatus(user.status);
                }
                session.setHasProfile(user.workerId != null && !user.workerId.isEmpty()
                        || user.companyId != null && !user.companyId.isEmpty());
                if (!isDemoMode()) {
                    markFresh(key);
                }
            }
            return result;
        }, callback);
    }

    public void updateProfile(User user, ApiCallback<User> callback) {
        // Offline, the profile body is queued and no profile comes back, so caching and session
        // updates run only for a server reply. Company contact options are invalidated on any ok
        // result, queued or not.
        run(() -> {
            ApiResult<User> result = offlineOr(() -> activeClient().updateProfile(user), "updateProfile",
                    SupabaseApiClient.profileBody(user));
            if (result.ok && "company".equals(session.getRole())) {
                invalidateFresh("contactOptions|");
            }
            if (result.ok && !result.queued && result.data != null) {
                db.cacheProfile(result.data);
                session.setHasProfile(true);
                if (result.data.status != null && !result.data.status.isEmpty()) {
                    session.setStatus(result.data.status);
                }
                session.setProfilePercent(result.data.profilePercent);
                // Marking me fresh after caching the server copy lets me() within 120000 ms return
                // this profile without another request.
                if (!isDemoMode()) {
                    markFresh(freshKey("me", ""));
                }
            }
            return result;
        }, callback);
    }

    public void extractJob(String text, ApiCallback<JSONObject> callback) {
        // Text is trimmed before checking: null or blank fails, and more than 4000 characters
        // fails, e.g. 4002 characters with one space at each end pass as 4000. Offline outside
        // demo fails without queueing.
        run(() -> {
            if (text != null && !text.trim().isEmpty()) {
                if (text.trim().length() > 4000) {
                    return ApiResult.fail("VALIDATION_ERROR", "El texto no puede superar 4000 caracteres.");
                }
                if (!isDemoMode() && !isOnline()) {
                    return ApiResult.fail("NO_CONNECTION", "Necesitas conexi\u00f3n para extraer los datos.");
                }
                return activeClient().extractJob(text.trim());
            }
            return ApiResult.fail("VALIDATION_ERROR", "Pega el texto de la oferta primero.");
        }, callback);
    }

    public void health(String url, ApiCallback<String> callback) {
        // Probes the given URL with a throwaway client, leaving the active remote client and its
        // URL unchanged.
        runPlain(() -> new SupabaseApiClient(appContext, url).health(), callback);
    }

    public void getCachedJobsPageAsync(JobFilter filter, ApiCallback<Page<Job>> callback) {
        // The filter is copied on the calling thread, so changes the caller makes after this
        // returns do not affect the cached query.
        JobFilter filterCopy = filter != null ? filter.copy() : new JobFilter();
        runPlain(() -> ApiResult.success(getCachedJobsPage(filterCopy)), callback);
    }

    public void getCachedJobAsync(String jobId, ApiCallback<Job> callback) {
        // Reads only LocalDb; a blank id fails with an empty message, and an id that is not cached
        // yields a success whose data may be null.
        runPlain(() -> jobId != null && !jobId.trim().isEmpty() ? ApiResult.success(db.getCachedJob(jobId))
                : ApiResult.fail("VALIDATION_ERROR", ""), callback);
    }

    // Para empresas solo se muestran sus propios puestos (no de sistema) desde la caché.
    private List<Job> filterCompanyCachedJobs(List<Job> jobs, boolean publicFeed) {
        // In the public feed every job passes. Otherwise a job needs a non-blank company id and
        // must not be a system job; when the cached profile has a company id only jobs with the
        // same trimmed id pass, and when it has none every such company job passes.
        if (publicFeed) {
            return jobs;
        }
        User cachedProfile = db.getCachedProfile(session.getUserId());
        String companyId;
        if (cachedProfile == null) {
            companyId = null;
        } else {
            companyId = cachedProfile.companyId;
        }
        List<Job> visible = new ArrayList<>();
        for (Job job : jobs) {
            if (job != null && !job.isSystem && job.companyId != null && !job.companyId.trim().isEmpty()
                    && (companyId == null || companyId.trim().isEmpty()
                            || companyId.trim().equals(job.companyId.trim()))) {
                visible.add(job);
            }
        }
        return visible;
    }

    private Page<Job> getCachedJobsPage(JobFilter filter) {
        // Applies the filtering DemoApiClient uses, with the current profile's province and
        // municipality codes (blank treated as absent), then trims to filter.limit. total is the
        // trimmed size, e.g. 40 matches with limit 20 give 20 items and total 20; nextCursor stays
        // unset.
        JobFilter filterCopy;
        if (filter != null) {
            filterCopy = filter.copy();
        } else {
            filterCopy = new JobFilter();
        }
        boolean publicFeed = !"company".equals(session.getRole());
        User cachedProfile = db.getCachedProfile(session.getUserId());
        String provinceCode;
        if (cachedProfile == null) {
            provinceCode = null;
        } else {
            provinceCode = cachedProfile.provinceCode;
        }
        if (provinceCode != null && provinceCode.trim().isEmpty()) {
            provinceCode = null;
        }
        String municipalityCode;
        if (cachedProfile == null) {
            municipalityCode = null;
        } else {
            municipalityCode = cachedProfile.municipalityCode;
        }
        if (municipalityCode != null && municipalityCode.trim().isEmpty()) {
            municipalityCode = null;
        }
        List<Job> jobs = filterCompanyCachedJobs(DemoApiClient.filterCachedJobs(db.getCachedJobs(), filterCopy,
                publicFeed, provinceCode, municipalityCode), publicFeed);
        if (filterCopy.limit > 0 && jobs.size() > filterCopy.limit) {
            jobs = new ArrayList<>(jobs.subList(0, filterCopy.limit));
        }
        Page<Job> page = new Page<>();
        page.items.addAll(jobs);
        page.total = jobs.size();
        return page;
    }

    public void getCachedNotificationsAsync(ApiCallback<List<AppNotification>> callback) {
        // Both helpers read LocalDb only, off the main thread, and return the stored list as a
        // success.
        runPlain(() -> ApiResult.success(db.getCachedNotifications()), callback);
    }

    public void getCachedApplicationsAsync(ApiCallback<List<Application>> callback) {
        runPlain(() -> ApiResult.success(db.getCachedApplications()), callback);
    }

    public void logJobView(String jobId) {
        // Fire-and-forget: skipped for blank ids, demo mode or signed-out users, silently dropped
        // when offline or after an account switch, and never queued; one refresh and resend on
        // AUTH_REQUIRED.
        if (jobId != null && !jobId.trim().isEmpty() && !isDemoMode() && session.isLoggedIn()) {
            String userId = session.getUserId();
            executor.execute(() -> {
                if (session.isLoggedIn() && userId.equals(session.getUserId()) && isOnline()) {
                    ApiResult<Void> result = activeClient().logJobView(jobId);
                    if (!result.ok && "AUTH_REQUIRED".equals(result.errorCode) && tryRefreshSession()) {
                        activeClient().logJobView(jobId);
                    }
                }
            });
        }
    }

    public void getMetrics(int days, ApiCallback<JSONObject> callback) {
        // Demo mode returns an empty object. The day count is clamped to 1..14, so 30 becomes 14
        // and 0 becomes 1; the supplier refreshes and retries once itself before run applies its
        // own handling.
        run(() -> {
            if (isDemoMode()) {
                return ApiResult.success(new JSONObject());
            }
            ApiResult<JSONObject> metrics = activeClient().getMetrics(Math.max(1, Math.min(14, days)));
            return !metrics.ok && "AUTH_REQUIRED".equals(metrics.errorCode) && tryRefreshSession()
                    ? activeClient().getMetrics(Math.max(1, Math.min(14, days))) : metrics;
        }, callback);
    }

    public void getJobs(JobFilter filter, String cursor, ApiCallback<Page<Job>> callback) {
        // Respects freshness; pass forceRefresh true to always query the server.
        getJobs(filter, cursor, false, callback);
    }

    /**
     * @param forceRefresh Ignora la frescura local y consulta al servidor.
     */
    public void getJobs(JobFilter filter, String cursor, boolean forceRefresh, ApiCallback<Page<Job>> callback) {
        // Works on a copy, so the caller's filter is unchanged; with data saver on, a limit above
        // 15 becomes 15 while smaller limits stay.
        run(() -> {
            JobFilter effective;
            if (filter != null) {
                effective = filter.copy();
            } else {
                effective = new JobFilter();
            }
            if (session.isDataSaver() && effective.limit > 15) {
                effective.limit = 15;
            }
            User cachedProfile = db.getCachedProfile(session.getUserId());
            String provinceCode;
            if (cachedProfile == null) {
                provinceCode = null;
            } else {
                provinceCode = cachedProfile.provinceCode;
            }
            if (provinceCode != null && provinceCode.trim().isEmpty()) {
                provinceCode = null;
            }
            String municipalityCode;
            if (cachedProfile == null) {
                municipalityCode = null;
            } else {
                municipalityCode = cachedProfile.municipalityCode;
            }
            if (municipalityCode != null && municipalityCode.trim().isEmpty()) {
                municipalityCode = null;
            }
            // Sin ubicación en el perfil, los filtros "mi provincia/municipio" no aplican.
            if ("mi_provincia".equals(effective.mobilityScope) && provinceCode == null) {
                effective.mobilityScope = null;
            }
            if ("mi_municipio".equals(effective.mobilityScope) && municipalityCode == null) {
                effective.mobilityScope = null;
            }
            if (!isDemoMode() && !isOnline()) {
                // Offline outside demo, jobs come from LocalDb with the same company visibility
                // rules as getCachedJobsPage, but with no limit trimming and no cursor.
                boolean publicFeed = !"company".equals(session.getRole());
                List<Job> jobs = filterCompanyCachedJobs(DemoApiClient.filterCachedJobs(db.getCachedJobs(), effective,
                        publicFeed, provinceCode, municipalityCode), publicFeed);
                Page<Job> page = new Page<>();
                page.items.addAll(jobs);
                page.total = jobs.size();
                return ApiResult.success(page);
            }
            // The key is built after the limit and scope adjustments, so a request whose scope was
            // cleared shares freshness with one that never had it.
            String key = freshKey("jobs", jobsFilterFingerprint(effective));
            // Only the first page (no cursor) is served from cache, and an empty cached result
            // falls through to the server.
            if (!isDemoMode() && !forceRefresh && (cursor == null || cursor.isEmpty()) && isFresh(key, FRESH_WINDOW_MS)) {
                Page<Job> cachedJobsPage = getCachedJobsPage(effective);
                if (cachedJobsPage != null && cachedJobsPage.items != null && !cachedJobsPage.items.isEmpty()) {
                    // Restores the server cursor saved with this key so scrolling past the cached
                    // page continues remotely.
                    cachedJobsPage.nextCursor = lastCursorByKey.get(key);
                    return ApiResult.success(cachedJobsPage);
                }
            }
            ApiResult<Page<Job>> jobs = activeClient().getJobs(effective, cursor);
            // Only first-page responses are cached and marked; later pages are returned without
            // touching freshness. A missing next cursor removes the stored one, so a last page
            // never carries a stale cursor.
            if (jobs.ok && jobs.data != null && (cursor == null || cursor.isEmpty())) {
                db.cacheJobs(jobs.data.items);
                if (jobs.data.nextCursor != null) {
                    lastCursorByKey.put(key, jobs.data.nextCursor);
                } else {
                    lastCursorByKey.remove(key);
                }
                if (!isDemoMode()) {
                    markFresh(key);
                }
            }
            return jobs;
        }, callback);
    }

    public void getJob(String jobId, ApiCallback<Job> callback) {
        // Respects freshness; the overload with forceRefresh skips it.
        getJob(jobId, false, callback);
    }

    /**
     * @param forceRefresh Ignora la frescura local y consulta al servidor.
     */
    public void getJob(String jobId, boolean forceRefresh, ApiCallback<Job> callback) {
        run(() -> {
            // Offline outside demo this never calls the server: a missing cached job fails with
            // NO_CONNECTION and an empty message. A null id makes the key detail "null".
            if (!isDemoMode() && !isOnline()) {
                Job cachedJob = db.getCachedJob(jobId);
                if (cachedJob != null) {
                    return ApiResult.success(cachedJob);
                }
                return ApiResult.fail("NO_CONNECTION", "");
            }
            String key = freshKey("job", String.valueOf(jobId));
            if (!isDemoMode() && !forceRefresh && isFresh(key, FRESH_WINDOW_MS)) {
                Job cachedJob = db.getCachedJob(jobId);
                if (cachedJob != null) {
                    return ApiResult.success(cachedJob);
                }
            }
            ApiResult<Job> job = activeClient().getJob(jobId);
            if (job.ok && job.data != null) {
                List<Job> toCache = new ArrayList<>();
                toCache.add(job.data);
                db.cacheJobs(toCache);
                if (!isDemoMode()) {
                    markFresh(key);
                }
            }
            return job;
        }, callback);
    }

    public void getPublicCompany(String companyId, ApiCallback<JSONObject> callback) {
        // Respects freshness; the overload with forceRefresh skips it.
        getPublicCompany(companyId, false, callback);
    }

    public void getPublicCompany(String companyId, boolean forceRefresh, ApiCallback<JSONObject> callback) {
        // Blank ids fail validation. Freshness is checked before connectivity, so a fresh cached
        // company is returned even offline. Entries are stored and returned as JSON copies, so a
        // caller editing its object cannot alter the cache.
        run(() -> {
            if (companyId != null && !companyId.trim().isEmpty()) {
                String trimmedId = companyId.trim();
                String key = freshKey("company", trimmedId);
                if (!isDemoMode() && !forceRefresh && isFresh(key, FRESH_WINDOW_MS)) {
                    JSONObject cached = cachedPublicCompanies.get(key);
                    if (cached != null) {
                        try {
                            return ApiResult.success(new JSONObject(cached.toString()));
                        } catch (Exception e) {
                            // Copia inválida: se consulta al servidor.
                        }
                    }
                }
                if (!isDemoMode() && !isOnline()) {
                    return ApiResult.fail("NO_CONNECTION",
                            "Necesitas conexi\u00f3n para cargar el perfil de la empresa.");
                }
                ApiResult<JSONObject> publicCompany = activeClient().getPublicCompany(trimmedId);
                if (publicCompany.ok && publicCompany.data != null && !isDemoMode()) {
                    try {
                        cachedPublicCompanies.put(key, new JSONObject(publicCompany.data.toString()));
                        markFresh(key);
                    } catch (Exception e) {
                        // Sin caché si la copia falla.
                    }
                }
                return publicCompany;
            }
            return ApiResult.fail("VALIDATION_ERROR", "La empresa solicitada no es v\u00e1lida.");
        }, callback);
    }

    public void getSavedJobs(ApiCallback<List<Job>> callback) {
        // Respects freshness; the overload with forceRefresh skips it.
        getSavedJobs(false, callback);
    }

    public void getSavedJobs(boolean forceRefresh, ApiCallback<List<Job>> callback) {
        // The cached shortcut applies only online and when not forced. Otherwise each saved id is
        // resolved from LocalDb or fetched and cached, and unresolved ids are left out. The key is
        // marked only when every id resolved and the list is non-empty, e.g. three saved ids with
        // one failed fetch return two jobs and leave the key stale.
        run(() -> {
            String key = freshKey("savedJobs", "");
            if (!isDemoMode() && isOnline() && !forceRefresh && isFresh(key, FRESH_WINDOW_MS)) {
                List<Job> cachedJobs = new ArrayList<>();
                for (String jobId : db.getSavedJobIds()) {
                    Job cachedJob = db.getCachedJob(jobId);
                    if (cachedJob != null) {
                        cachedJob.saved = true;
                        cachedJobs.add(cachedJob);
                    }
                }
                if (!cachedJobs.isEmpty()) {
                    return ApiResult.success(cachedJobs);
                }
            }
            List<Job> jobs = new ArrayList<>();
            boolean complete = true;
            for (String jobId : db.getSavedJobIds()) {
                Job job = db.getCachedJob(jobId);
                if (job == null) {
                    ApiResult<Job> fetched = activeClient().getJob(jobId);
                    if (fetched.ok && fetched.data != null) {
                        job = fetched.data;
                        List<Job> toCache = new ArrayList<>();
                        toCache.add(job);
                        db.cacheJobs(toCache);
                    } else {
                        complete = false;
                    }
                }
                if (job != null) {
                    job.saved = true;
                    jobs.add(job);
                    continue;
                }
                complete = false;
            }
            if (!isDemoMode() && isOnline() && complete && !jobs.isEmpty()) {
                markFresh(key);
            }
            return ApiResult.success(jobs);
        }, callback);
    }

    /**
     * Encola la acción si no hay conexión (y no es demo), o la ejecuta contra el cliente activo.
     */
    private <T> ApiResult<T> offlineOr(Supplier<ApiResult<T>> online, String type, JSONObject body) {
        // Outside demo and offline, the action is stored with a random client id, its type and the
        // JSON body as text; a storage failure becomes LOCAL_STORAGE_ERROR and success becomes a
        // queued result, which callers tell apart through result.queued. Online the supplier runs
        // unchanged.
        if (!isDemoMode() && !isOnline()) {
            PendingAction action = new PendingAction(UUID.randomUUID().toString(), type,
                    body != null ? body.toString() : "{}", TextUtils.nowIso());
            if (!db.enqueue(action)) {
                return ApiResult.fail("LOCAL_STORAGE_ERROR",
                        "No se pudo guardar la acci\u00f3n sin conexi\u00f3n. Libera espacio e int\u00e9ntalo de nuevo.");
            }
            return ApiResult.queued();
        }
        return online.get();
    }

    public void expressInterest(String jobId, ApiCallback<Application> callback) {
        // Queued offline as "expressInterest" with only the job id; online a new random UUID is
        // passed on every attempt. Caches are invalidated only when the server applied the change,
        // while the "apply" action is logged whenever result.ok is true, without checking queued.
        run(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("jobId", jobId);
                ApiResult<Application> result = offlineOr(
                        () -> activeClient().expressInterest(jobId, UUID.randomUUID().toString()), "expressInterest",
                        body);
                if (result.ok && !result.queued) {
                    invalidateFresh("apps|");
                    invalidateFresh("job|");
                    invalidateFresh("jobs|");
                }
                if (result.ok) {
                    MetricsLogger.action(appContext, "apply");
                }
                return result;
            } catch (Exception e) {
                return ApiResult.fail("INTERNAL_ERROR", "");
            }
        }, callback);
    }

    public void withdrawInterest(String applicationId, ApiCallback<Void> callback) {
        // Same pattern as expressInterest without the action metric: queued offline with the
        // application id, and application and job freshness dropped only after a server-applied
        // withdrawal.
        run(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("applicationId", applicationId);
                ApiResult<Void> result = offlineOr(() -> activeClient().withdrawInterest(applicationId),
                        "withdrawInterest", body);
                if (result.ok && !result.queued) {
                    invalidateFresh("apps|");
                    invalidateFresh("job|");
                    invalidateFresh("jobs|");
                }
                return result;
            } catch (Exception e) {
                return ApiResult.fail("INTERNAL_ERROR", "");
            }
        }, callback);
    }

    public void sendReminder(String applicationId, ApiCallback<Void> callback) {
        // Queued offline like the other application actions; no freshness entry is invalidated
        // afterwards.
        run(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("applicationId", applicationId);
                return offlineOr(() -> activeClient().sendReminder(applicationId), "sendReminder", body);
            } catch (Exception e) {
                return ApiResult.fail("INTERNAL_ERROR", "");
            }
        }, callback);
    }

    public void changeApplicationStatus(String applicationId, String status, String note,
            ApiCallback<Application> callback) {
        // The internal note is added to the queued body only when non-null, and application, job
        // and job-list freshness drop after a server-applied change.
        run(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("applicationId", applicationId);
                body.put("status", status);
                if (note != null) {
                    body.put("internalNote", note);
                }
                ApiResult<Application> result = offlineOr(
                        () -> activeClient().changeApplicationStatus(applicationId, status, note),
                        "changeApplicationStatus", body);
                if (result.ok && !result.queued) {
                    invalidateFresh("apps|");
                    invalidateFresh("job|");
                    invalidateFresh("jobs|");
                }
                return result;
            } catch (Exception e) {
                return ApiResult.fail("INTERNAL_ERROR", "");
            }
        }, callback);
    }

    public void deleteApplication(String applicationId, ApiCallback<Void> callback) {
        // Needs a connection outside demo mode; deletions are never queued.
        run(() -> {
            if (!isDemoMode() && !isOnline()) {
                return ApiResult.fail("NO_CONNECTION", "");
            }
            ApiResult<Void> result = activeClient().deleteApplication(applicationId);
            if (result.ok && !result.queued) {
                invalidateFresh("apps|");
                invalidateFresh("job|");
                invalidateFresh("jobs|");
            }
            return result;
        }, callback);
    }

    public void saveJob(String jobId, boolean active, ApiCallback<Boolean> callback) {
        // Optimistic: LocalDb is updated first and restored to the previous value on failure, and
        // a boolean returned by the server overrides the local state. Offline, the change is
        // queued here directly rather than through offlineOr so a storage failure can roll it
        // back.
        run(() -> {
            boolean wasSaved = db.isSaved(jobId);
            db.setSaved(jobId, active);
            if (isDemoMode()) {
                ApiResult<Boolean> result = activeClient().saveJob(jobId, active);
                if (!result.ok) {
                    db.setSaved(jobId, wasSaved);
                } else if (result.data != null) {
                    db.setSaved(jobId, result.data);
                }
                if (active && result.ok) {
                    MetricsLogger.action(appContext, "save_job");
                }
                return result;
            }
            if (!isOnline()) {
                try {
                    JSONObject body = new JSONObject();
                    body.put("jobId", jobId);
                    body.put("active", active);
                    PendingAction action = new PendingAction(UUID.randomUUID().toString(), "saveJob", body.toString(),
                            TextUtils.nowIso());
                    if (!db.enqueue(action)) {
                        db.setSaved(jobId, wasSaved);
                        return ApiResult.fail("LOCAL_STORAGE_ERROR",
                                "No se pudo guardar la acci\u00f3n sin conexi\u00f3n. Libera espacio e int\u00e9ntalo de nuevo.");
                    }
                } catch (Exception e) {
                    db.setSaved(jobId, wasSaved);
                    return ApiResult.fail("LOCAL_STORAGE_ERROR", "No se pudo guardar el cambio localmente.");
                }
                if (active) {
                    MetricsLogger.action(appContext, "save_job");
                }
                return ApiResult.queued();
            }
            ApiResult<Boolean> result = activeClient().saveJob(jobId, active);
            if (!result.ok) {
                db.setSaved(jobId, wasSaved);
            } else if (result.data != null) {
                db.setSaved(jobId, result.data);
            }
            if (!result.queued && result.ok) {
                invalidateFresh("savedJobs|");
                invalidateFresh("job|");
            }
            // The save metric is logged only when the final state is saved: active true with a
            // server reply of false leaves the job unsaved and logs nothing.
            if (active && result.ok && (result.data == null || result.data)) {
                MetricsLogger.action(appContext, "save_job");
            }
            return result;
        }, callback);
    }

    /**
     * Guarda o retira un candidato.
     */
    public void saveCandidate(String workerId, String applicationId, boolean active, ApiCallback<Boolean> callback) {
        // Finds the fullest local copy of the worker, first among saved candidates (which also
        // tells whether it was saved), then among recommended workers, else a stub holding only
        // the id; the local state changes before the request.
        run(() -> {
            boolean wasSaved = false;
            try {
                RecommendedWorker worker = null;
                for (RecommendedWorker savedWorker : db.getSavedCandidates()) {
                    if (workerId != null && workerId.equals(savedWorker.workerId)) {
                        worker = savedWorker;
                        wasSaved = true;
                        break;
                    }
                }
                if (worker == null) {
                    for (RecommendedWorker recommended : db.getCachedRecommendedWorkers()) {
                        if (workerId != null && workerId.equals(recommended.workerId)) {
                            worker = recommended;
                            break;
                        }
                    }
                }
                if (worker == null) {
                    worker = new RecommendedWorker();
                    worker.workerId = workerId;
                }
                db.setSavedCandidate(worker, active);
                JSONObject body = new JSONObject();
                body.put("workerId", workerId);
                if (applicationId != null && !applicationId.isEmpty()) {
                    body.put("applicationId", applicationId);
                }
                body.put("active", active);
                ApiResult<Boolean> result = offlineOr(
                        () -> activeClient().saveCandidate(workerId, applicationId, active), "saveCandidate", body);
                // Rolls back only on a failure that was not queued; a server boolean becomes the
                // local state, and freshness drops only after a server-applied change.
                if (!result.ok && !result.queued) {
                    db.setSavedCandidate(worker, wasSaved);
                } else if (result.ok && result.data != null) {
                    db.setSavedCandidate(worker, result.data);
                }
                if (result.ok && !result.queued) {
                    invalidateFresh("savedCands|");
                    invalidateFresh("recWorkers|");
                }
                return result;
            } catch (Exception e) {
                // On an unexpected error the earlier saved state is restored through a stub
                // carrying only the worker id.
                try {
                    RecommendedWorker worker = new RecommendedWorker();
                    worker.workerId = workerId;
                    db.setSavedCandidate(worker, wasSaved);
                } catch (Exception e1) {
                    // No se pudo restaurar el estado local.
                }
                return ApiResult.fail("INTERNAL_ERROR", "No se pudo guardar el perfil. Int\u00e9ntalo de nuevo.");
            }
        }, callback);
    }

    public void getSavedCandidates(int limit, String cursor, ApiCallback<List<RecommendedWorker>> callback) {
        // Respects freshness; the overload with forceRefresh skips it.
        getSavedCandidates(limit, cursor, false, callback);
    }

    public void getSavedCandidates(int limit, String cursor, boolean forceRefresh,
            ApiCallback<List<RecommendedWorker>> callback) {
        // Offline outside demo returns every locally saved candidate, ignoring limit and cursor.
        // The key includes the limit, and the cached shortcut serves only the first page,
        // trimming, say, 12 saved candidates with limit 5 down to the first 5.
        run(() -> {
            if (!isDemoMode() && !isOnline()) {
                return ApiResult.success(db.getSavedCandidates());
            }
            String key = freshKey("savedCands", String.valueOf(limit));
            if (!isDemoMode() && !forceRefresh && (cursor == null || cursor.isEmpty()) && isFresh(key, FRESH_WINDOW_MS)) {
                List<RecommendedWorker> savedCandidates = db.getSavedCandidates();
                if (!savedCandidates.isEmpty()) {
                    return ApiResult.success(limit > 0 && savedCandidates.size() > limit
                            ? new ArrayList<RecommendedWorker>(savedCandidates.subList(0, limit)) : savedCandidates);
                }
            }
            ApiResult<List<RecommendedWorker>> savedCandidates = activeClient().getSavedCandidates(limit, cursor);
            // Server results are added to the local saved set one by one; candidates absent from
            // this reply are not removed locally.
            if (savedCandidates.ok && savedCandidates.data != null) {
                for (RecommendedWorker worker : savedCandidates.data) {
                    db.setSavedCandidate(worker, true);
                }
                if (!isDemoMode() && (cursor == null || cursor.isEmpty()) && !savedCandidates.data.isEmpty()) {
                    markFresh(key);
                }
            }
            return savedCandidates;
        }, callback);
    }

    public void clearDownloadedCache() {
        // Freshness marks go first, so reads after this fetch from the server instead of trusting
        // emptied tables; then downloaded rows and the image cache are cleared.
        clearFresh();
        db.clearDownloadedCache();
        NetworkImageLoader.clearCache(appContext);
    }

    /**
     * Sube la foto de perfil guardada localmente si el perfil aún no tiene foto.
     */
    public void uploadPendingProfilePhoto() {
        // Needs a stored local photo URI and a cached profile without a photo URL; with no cached
        // profile nothing happens. The image is prepared asynchronously and uploaded through
        // uploadPhoto with an ignored callback, so failures stay silent.
        String photoUri = session.getPhotoUri();
        if (photoUri != null && !photoUri.trim().isEmpty()) {
            User cachedProfile = db.getCachedProfile(session.getUserId());
            if (cachedProfile != null && (cachedProfile.photoUrl == null || cachedProfile.photoUrl.trim().isEmpty())) {
                PhotoPayload.prepareAsync(appContext, Uri.parse(photoUri), (payload, e) -> {
                    if (e == null && payload != null) {
                        uploadPhoto("profile", null, payload.detailBase64, payload.thumbBase64, result -> {});
                    }
                });
            }
        }
    }

    public void uploadPhoto(String type, String jobId, String detailBase64, String thumbBase64,
            ApiCallback<JSONObject> callback) {
        // No offline check or queue. A server-applied upload drops the "me" freshness so the next
        // me() reloads the profile with the new photo.
        run(() -> {
            ApiResult<JSONObject> result = activeClient().uploadPhoto(type, jobId, detailBase64, thumbBase64);
            if (result.ok && !result.queued) {
                invalidateFresh("me|");
            }
            return result;
        }, callback);
    }

    public void getRecommendedWorkers(int minMatch, int limit, ApiCallback<List<RecommendedWorker>> callback) {
        // No location, category or skill filters, which keeps the call eligible for the freshness
        // cache.
        getRecommendedWorkers(null, null, null, null, minMatch, limit, false, callback);
    }

    public void getRecommendedWorkers(int minMatch, int limit, boolean forceRefresh,
            ApiCallback<List<RecommendedWorker>> callback) {
        getRecommendedWorkers(null, null, null, null, minMatch, limit, forceRefresh, callback);
    }

    public void getRecommendedWorkers(String provinceCode, String municipalityCode, String category, String skill,
            int minMatch, int limit, ApiCallback<List<RecommendedWorker>> callback) {
        getRecommendedWorkers(provinceCode, municipalityCode, category, skill, minMatch, limit, false, callback);
    }

    /**
     * Offline outside demo returns the whole local list, without applying minMatch or limit, or
     * NO_CONNECTION if it is empty. The key holds minMatch and limit, e.g. 80 and 10 give detail
     * "80|10"; a fresh unfiltered call filters the local list and falls through to the server when
     * nothing passes.
     */
    public void getRecommendedWorkers(String provinceCode, String municipalityCode, String category, String skill,
            int minMatch, int limit, boolean forceRefresh, ApiCallback<List<RecommendedWorker>> callback) {
        run(() -> {
            if (!isDemoMode() && !isOnline()) {
                List<RecommendedWorker> cachedRecommendedWorkers = db.getCachedRecommendedWorkers();
                return cachedRecommendedWorkers.isEmpty()
                        ? ApiResult.fail("NO_CONNECTION",
                        "Necesitas conexi\u00f3n para cargar trabajadores recomendados.")
                        : ApiResult.success(cachedRecommendedWorkers);
            }
            // Solo las consultas sin filtros usan la caché de frescura.
            boolean unfiltered = !(provinceCode != null && !provinceCode.trim().isEmpty()
                    || municipalityCode != null && !municipalityCode.trim().isEmpty()
                    || category != null && !category.trim().isEmpty() || skill != null && !skill.trim().isEmpty());
            String key = freshKey("recWorkers", minMatch + "|" + limit);
            if (!isDemoMode() && unfiltered && !forceRefresh && isFresh(key, FRESH_WINDOW_MS)) {
                List<RecommendedWorker> cached = filterRecommendedWorkers(db.getCachedRecommendedWorkers(), minMatch,
                        limit);
                if (!cached.isEmpty()) {
                    return ApiResult.success(cached);
                }
            }
            ApiResult<List<RecommendedWorker>> recommendedWorkers = activeClient().getRecommendedWorkers(provinceCode,
                    municipalityCode, category, skill, minMatch, limit);
            if (recommendedWorkers.ok && recommendedWorkers.data != null) {
                db.cacheRecommendedWorkers(recommendedWorkers.data);
                if (!isDemoMode() && unfiltered && !recommendedWorkers.data.isEmpty()) {
                    markFresh(key);
                }
            }
            return recommendedWorkers;
        }, callback);
    }

    public void searchUsers(String query, ApiCallback<SearchUsersResult> callback) {
        // The query is trimmed and must be 1 to 100 characters; longer input fails rather than
        // being shortened.
        run(() -> {
            String trimmed;
            if (query == null) {
                trimmed = "";
            } else {
                trimmed = query.trim();
            }
            if (!trimmed.isEmpty() && trimmed.length() <= 100) {
                if (!isDemoMode() && !isOnline()) {
                    return ApiResult.fail("NO_CONNECTION", "Necesitas conexi\u00f3n para buscar usuarios.");
                }
                return activeClient().searchUsers(trimmed);
            }
            return ApiResult.fail("VALIDATION_ERROR", "La b\u00fasqueda debe tener entre 1 y 100 caracteres.");
        }, callback);
    }

    /**
     * Comprueba si el nombre de usuario está disponible.
     */
    public void checkDisplayName(String displayName, ApiCallback<Boolean> callback) {
        // Same bounds as searchUsers; the server receives the trimmed name.
        run(() -> {
            String trimmed;
            if (displayName == null) {
                trimmed = "";
            } else {
                trimmed = displayName.trim();
            }
            if (!trimmed.isEmpty() && trimmed.length() <= 100) {
                if (!isDemoMode() && !isOnline()) {
                    return ApiResult.fail("NO_CONNECTION",
                            "Necesitas conexi\u00f3n para comprobar si el nombre est\u00e1 disponible.");
                }
                return activeClient().checkDisplayName(trimmed);
            }
            return ApiResult.fail("VALIDATION_ERROR", "Escribe un nombre de usuario v\u00e1lido.");
        }, callback);
    }

    public void uninviteWorker(String workerId, String jobId, ApiCallback<Boolean> callback) {
        // Network-only: offline outside demo fails without queueing.
        run(() -> {
            if (!isDemoMode() && !isOnline()) {
                return ApiResult.fail("NO_CONNECTION", "Necesitas conexi\u00f3n para retirar la invitaci\u00f3n.");
            }
            return activeClient().uninviteWorker(workerId, jobId);
        }, callback);
    }

    public void getPublicWorker(String workerId, ApiCallback<RecommendedWorker> callback) {
        // Direct pass-through with no validation, connectivity check or cache.
        run(() -> activeClient().getPublicWorker(workerId), callback);
    }

    public void getInvitations(ApiCallback<List<Invitation>> callback) {
        // Respects freshness; the overload with forceRefresh skips it.
        getInvitations(false, callback);
    }

    public void getInvitations(boolean forceRefresh, ApiCallback<List<Invitation>> callback) {
        // Freshness is checked before connectivity, so fresh invitations are returned even
        // offline. Lists are copied into and out of the cache so callers cannot change the cached
        // list.
        run(() -> {
            String key = freshKey("invitations", "");
            if (!isDemoMode() && !forceRefresh && isFresh(key, FRESH_WINDOW_MS)) {
                List<Invitation> cached = cachedInvitations.get(key);
                if (cached != null) {
                    return ApiResult.success(new ArrayList<>(cached));
                }
            }
            if (!isDemoMode() && !isOnline()) {
                return ApiResult.fail("NO_CONNECTION", "Necesitas conexi\u00f3n para cargar las solicitudes.");
            }
            ApiResult<List<Invitation>> invitations = activeClient().getInvitations();
            if (invitations.ok && invitations.data != null && !isDemoMode()) {
                cachedInvitations.put(key, new ArrayList<>(invitations.data));
                markFresh(key);
            }
            return invitations;
        }, callback);
    }

    public void respondInvitation(String invitationId, String action, ApiCallback<Boolean> callback) {
        run(() -> {
            // Only apply, dismiss and accept are accepted; after any success the current account's
            // invitations key is dropped so the next read refetches.
            if (invitationId != null && !invitationId.trim().isEmpty()
                    && ("apply".equals(action) || "dismiss".equals(action) || "accept".equals(action))) {
                if (!isDemoMode() && !isOnline()) {
                    return ApiResult.fail("NO_CONNECTION", "Necesitas conexi\u00f3n para responder la solicitud.");
                }
                ApiResult<Boolean> result = activeClient().respondInvitation(invitationId.trim(), action);
                if (result.ok) {
                    invalidateFresh(freshKey("invitations", ""));
                }
                return result;
            }
            return ApiResult.fail("VALIDATION_ERROR", "La solicitud no es v\u00e1lida.");
        }, callback);
    }

    public void inviteWorker(String workerId, String jobId, String message, ApiCallback<Boolean> callback) {
        // Network-only like uninviteWorker; nothing is invalidated afterwards.
        run(() -> {
            if (!isDemoMode() && !isOnline()) {
                return ApiResult.fail("NO_CONNECTION", "Necesitas conexi\u00f3n para enviar la invitaci\u00f3n.");
            }
            return activeClient().inviteWorker(workerId, jobId, message);
        }, callback);
    }

    public void getApplications(String status, ApiCallback<List<Application>> callback) {
        // Respects freshness; the overload with forceRefresh skips it.
        getApplications(status, false, callback);
    }

    public void getApplications(String status, boolean forceRefresh, ApiCallback<List<Application>> callback) {
        run(() -> {
            // Offline filtering repeats the rules of filterCachedApplications in place on the list
            // LocalDb returned. Online, an empty server list is never marked fresh, and the fresh
            // path falls through to the server when its filtered cache is empty.
            if (!isDemoMode() && !isOnline()) {
                List<Application> cachedApplications = db.getCachedApplications();
                if ("closed".equals(status)) {
                    cachedApplications.removeIf(application -> !"rejected".equals(application.status)
                            && !"withdrawn".equals(application.status));
                } else if (status != null && !status.isEmpty()) {
                    cachedApplications.removeIf(application -> !status.equals(application.status));
                }
                return ApiResult.success(cachedApplications);
            }
            String key = freshKey("apps", status == null ? "" : status);
            if (!isDemoMode() && !forceRefresh && isFresh(key, FRESH_WINDOW_MS)) {
                List<Application> cached = filterCachedApplications(db.getCachedApplications(), status);
                if (!cached.isEmpty()) {
                    return ApiResult.success(cached);
                }
            }
            ApiResult<List<Application>> applications = activeClient().getApplications(status);
            if (applications.ok && applications.data != null) {
                db.cacheApplications(applications.data);
                if (!isDemoMode() && !applications.data.isEmpty()) {
                    markFresh(key);
                }
            }
            return applications;
        }, callback);
    }

    public void getRatings(String entityId, int limit, String cursor, ApiCallback<RatingsPage> callback) {
        // Respects freshness; the overload with forceRefresh skips it.
        getRatings(entityId, limit, cursor, false, callback);
    }

    public void getRatings(String entityId, int limit, String cursor, boolean forceRefresh,
            ApiCallback<RatingsPage> callback) {
        run(() -> {
            // Solo la primera página se guarda en caché.
            boolean firstPage = cursor == null || "0".equals(cursor);
            // A null cursor or "0" counts as the first page. The cached page object itself is
            // returned, not a copy. The connectivity check comes after the cache check and, unlike
            // most reads here, also applies in demo mode.
            String key = freshKey("ratings", entityId);
            if (!isDemoMode() && !forceRefresh && firstPage && isFresh(key, FRESH_WINDOW_MS)) {
                RatingsPage cached = cachedRatings.get(key);
                if (cached != null) {
                    return ApiResult.success(cached);
                }
            }
            if (!isOnline()) {
                return ApiResult.fail("NO_CONNECTION", "Necesitas conexi\u00f3n para cargar valoraciones.");
            }
            ApiResult<RatingsPage> ratings = activeClient().getRatings(entityId, limit, cursor);
            if (ratings.ok && ratings.data != null && !isDemoMode() && firstPage) {
                cachedRatings.put(key, ratings.data);
                markFresh(key);
            }
            return ratings;
        }, callback);
    }

    /**
     * Like/dislike persistente.
     */
    public void react(String targetType, String targetId, String reaction, ApiCallback<ReactionSummary> callback) {
        // Checks run in order: target, reaction value, sign-in, connectivity; nothing is queued,
        // and the react action is logged only after success.
        run(() -> {
            if (!validEntity(targetType, targetId)) {
                return ApiResult.fail("VALIDATION_ERROR", "La entidad solicitada no es v\u00e1lida.");
            }
            if (!"like".equals(reaction) && !"dislike".equals(reaction)) {
                return ApiResult.fail("VALIDATION_ERROR", "La reacci\u00f3n no es v\u00e1lida.");
            }
            if (!session.isLoggedIn()) {
                return ApiResult.fail("AUTH_REQUIRED", "Inicia sesi\u00f3n para reaccionar.");
            }
            if (!isOnline()) {
                return ApiResult.fail("NO_CONNECTION", "Necesitas conexi\u00f3n para reaccionar.");
            }
            ApiResult<ReactionSummary> result = activeClient().react(targetType, targetId.trim(), reaction);
            if (result.ok) {
                MetricsLogger.action(appContext, "react");
            }
            return result;
        }, callback);
    }

    public void getReactions(String targetType, String targetId, ApiCallback<ReactionSummary> callback) {
        // Validation only: no sign-in or connectivity check and no caching; the id is trimmed
        // before sending.
        run(() -> !validEntity(targetType, targetId)
                ? ApiResult.fail("VALIDATION_ERROR", "La entidad solicitada no es v\u00e1lida.")
                : activeClient().getReactions(targetType, targetId.trim()), callback);
    }

    public void getAds(String placement, ApiCallback<JSONObject> callback) {
        // Pass-through to the active client with no checks.
        run(() -> activeClient().getAds(placement), callback);
    }

    public void listComments(String targetType, String targetId, int limit, String cursor,
            ApiCallback<CommentsPage> callback) {
        // The limit is clamped to 1..100, so 0 becomes 1 and 500 becomes 100; the target id is
        // trimmed before sending.
        run(() -> !validEntity(targetType, targetId)
                ? ApiResult.fail("VALIDATION_ERROR", "La entidad solicitada no es v\u00e1lida.")
                : activeClient().listComments(targetType, targetId.trim(), Math.max(1, Math.min(100, limit)), cursor),
                callback);
    }

    public void addComment(String targetType, String targetId, String text, ApiCallback<AddCommentResult> callback) {
        // Top-level comment with no attachments.
        addComment(targetType, targetId, text, null, null, callback);
    }

    public void addComment(String targetType, String targetId, String text, List<String> attachments,
            ApiCallback<AddCommentResult> callback) {
        addComment(targetType, targetId, text, attachments, null, callback);
    }

    public void addComment(String targetType, String targetId, String text, List<String> attachments,
            String parentCommentId, ApiCallback<AddCommentResult> callback) {
        // Computed on the calling thread: a blank parent id becomes null, making the comment
        // top-level. Text must be 1 to 1000 characters after trimming, and the trimmed text is
        // what gets sent.
        String parentId = parentCommentId != null && !parentCommentId.trim().isEmpty() ? parentCommentId.trim() : null;
        run(() -> {
            if (!validEntity(targetType, targetId)) {
                return ApiResult.fail("VALIDATION_ERROR", "La entidad solicitada no es v\u00e1lida.");
            }
            String trimmed = text == null ? "" : text.trim();
            if (!trimmed.isEmpty() && trimmed.length() <= 1000) {
                if (!session.isLoggedIn()) {
                    return ApiResult.fail("AUTH_REQUIRED", "Inicia sesi\u00f3n para comentar.");
                }
                if (!isOnline()) {
                    return ApiResult.fail("NO_CONNECTION", "Necesitas conexi\u00f3n para comentar.");
                }
                ApiResult<AddCommentResult> result = activeClient().addComment(targetType, targetId.trim(), trimmed,
                        attachments, parentId);
                if (result.ok) {
                    MetricsLogger.action(appContext, "comment");
                }
                return result;
            }
            return ApiResult.fail("VALIDATION_ERROR", "El comentario debe tener entre 1 y 1000 caracteres.");
        }, callback);
    }

    /**
     * Reporta un error o sugerencia. Sin conexión se encola para reenviarlo más tarde.
     */
    public void reportFeedback(String feedbackType, String text, String appVersion, String deviceModel,
            String androidVersion, String screen, String screenshotUrl, ApiCallback<JSONObject> callback) {
        run(() -> {
            // Sign-in is required even for queueing. The type must be "error" or "sugerencia" and
            // the trimmed text 1 to 2000 characters, but the untrimmed text is what gets sent or
            // stored. Offline returns a queued result; a server NO_CONNECTION also queues but
            // still returns the failure.
            if (!session.isLoggedIn()) {
                return ApiResult.fail("AUTH_REQUIRED", "Inicia sesi\u00f3n para enviar un reporte.");
            }
            if (feedbackType != null && (feedbackType.equals("error") || feedbackType.equals("sugerencia"))
                    && text != null && !text.trim().isEmpty() && text.trim().length() <= 2000) {
                if (!isOnline()) {
                    enqueueFeedback(feedbackType, text, appVersion, deviceModel, androidVersion, screen,
                            screenshotUrl);
                    return ApiResult.queued();
                }
                ApiResult<JSONObject> result = activeClient().reportFeedback(feedbackType, text, appVersion,
                        deviceModel, androidVersion, screen, screenshotUrl);
                if (!result.ok && "NO_CONNECTION".equals(result.errorCode)) {
                    enqueueFeedback(feedbackType, text, appVersion, deviceModel, androidVersion, screen,
                            screenshotUrl);
                }
                return result;
            }
            return ApiResult.fail("VALIDATION_ERROR", "Escribe un reporte de hasta 2000 caracteres.");
        }, callback);
    }

    /**
     * Encola un reporte de feedback en SharedPreferences para enviarlo al recuperar conexión.
     */
    private synchronized void enqueueFeedback(String feedbackType, String text, String appVersion,
            String deviceModel, String androidVersion, String screen, String screenshotUrl) {
        // Synchronized on the Repository, the monitor flushFeedbackQueue holds while reading and
        // rewriting the same preferences, so an enqueue cannot fall between that read and write.
        // Unparseable stored text is replaced by an empty list.
        SharedPreferences prefs = appContext.getSharedPreferences("pending_feedback", Context.MODE_PRIVATE);
        JSONArray items;
        try {
            items = new JSONArray(prefs.getString("items", "[]"));
        } catch (Exception e) {
            items = new JSONArray();
        }
        try {
            JSONObject item = new JSONObject();
            item.put("type", feedbackType);
            item.put("text", text);
            item.put("appVersion", appVersion);
            item.put("deviceModel", deviceModel);
            item.put("androidVersion", androidVersion);
            item.put("screen", screen);
            item.put("screenshotUrl", screenshotUrl);
            items.put(item);
            prefs.edit().putString("items", items.toString()).apply();
        } catch (Exception e) {
            // El reporte se pierde si no se puede guardar.
        }
    }

    /**
     * Reintenta enviar los reportes de feedback encolados; los que fallan se conservan.
     */
    public void flushFeedbackQueue() {
        // Runs only online and signed in, one run at a time. The snapshot is sent item by item
        // without the lock, and failed items are kept. The rewrite then appends items stored after
        // the snapshot by position: a snapshot of 3 with 1 failure plus 2 new entries stores 3. An
        // unreadable snapshot ends the run, and the finally block still resets the flag.
        if (isOnline() && session.isLoggedIn()) {
            synchronized (this) {
                if (feedbackFlushRunning) {
                    return;
                }
                feedbackFlushRunning = true;
            }
            executor.execute(() -> {
                try {
                    SharedPreferences prefs = appContext.getSharedPreferences("pending_feedback", Context.MODE_PRIVATE);
                    JSONArray items;
                    synchronized (this) {
                        try {
                            items = new JSONArray(prefs.getString("items", "[]"));
                        } catch (Exception e) {
                            return;
                        }
                    }
                    JSONArray remaining = new JSONArray();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item != null && !activeClient()
                                .reportFeedback(item.optString("type"), item.optString("text"),
                                        item.optString("appVersion"), item.optString("deviceModel"),
                                        item.optString("androidVersion"), item.optString("screen"),
                                        item.optString("screenshotUrl")).ok) {
                            remaining.put(item);
                        }
                    }
                    synchronized (this) {
                        JSONArray current;
                        try {
                            current = new JSONArray(prefs.getString("items", "[]"));
                        } catch (Exception e) {
                            current = new JSONArray();
                        }
                        for (int i = items.length(); i < current.length(); i++) {
                            remaining.put(current.opt(i));
                        }
                        prefs.edit().putString("items", remaining.toString()).apply();
                    }
                } finally {
                    feedbackFlushRunning = false;
                }
            });
        }
    }

    public void deleteComment(String commentId, ApiCallback<DeletedCommentResult> callback) {
        // A trimmed non-blank id is required, then sign-in and connectivity; deletion is never
        // queued.
        run(() -> {
            if (commentId != null && !commentId.trim().isEmpty()) {
                if (!session.isLoggedIn()) {
                    return ApiResult.fail("AUTH_REQUIRED", "Inicia sesi\u00f3n para borrar el comentario.");
                }
                if (!isOnline()) {
                    return ApiResult.fail("NO_CONNECTION", "Necesitas conexi\u00f3n para borrar el comentario.");
                }
                return activeClient().deleteComment(commentId.trim());
            }
            return ApiResult.fail("VALIDATION_ERROR", "El comentario no es v\u00e1lido.");
        }, callback);
    }

    private static boolean validEntity(String target, String id) {
        // Only "job" and "worker" targets pass, and only with a non-blank id; callers trim the id
        // before using it.
        return ("job".equals(target) || "worker".equals(target)) && id != null && !id.trim().isEmpty();
    }

    public void rateApplication(String applicationId, int stars, String comment,
            ApiCallback<RatingSubmission> callback) {
        // Stars must be 1 to 5 and the trimmed comment at most 1000 characters; a null comment is
        // sent as an empty string. Validation comes before the sign-in and connectivity checks.
        run(() -> {
            if (applicationId != null && !applicationId.trim().isEmpty() && stars >= 1 && stars <= 5) {
                String trimmedComment;
                if (comment == null) {
                    trimmedComment = "";
                } else {
                    trimmedComment = comment.trim();
                }
                if (trimmedComment.length() > 1000) {
                    return ApiResult.fail("VALIDATION_ERROR", "El comentario no puede superar 1000 caracteres.");
                }
                if (!session.isLoggedIn()) {
                    return ApiResult.fail("AUTH_REQUIRED", "Inicia sesi\u00f3n para valorar este trabajo.");
                }
                if (!isOnline()) {
                    return ApiResult.fail("NO_CONNECTION", "Necesitas conexi\u00f3n para enviar la valoraci\u00f3n.");
                }
                return activeClient().rateApplication(applicationId.trim(), stars, trimmedComment);
            }
            return ApiResult.fail("VALIDATION_ERROR", "Revisa los datos: estrellas de 1 a 5.");
        }, callback);
    }

    public void getNotifications(boolean unreadOnly, ApiCallback<NotificationPage> callback) {
        // Respects freshness; the overload with forceRefresh skips it.
        getNotifications(unreadOnly, false, callback);
    }

    public void getNotifications(boolean unreadOnly, boolean forceRefresh, ApiCallback<NotificationPage> callback) {
        // Offline outside demo builds the page from cache the same way cachedNotificationPage
        // does. Each unreadOnly value has its own key under the 60000 ms window, and empty server
        // results are never marked fresh.
        run(() -> {
            if (!isDemoMode() && !isOnline()) {
                List<AppNotification> cachedNotifications = db.getCachedNotifications();
                NotificationPage page = new NotificationPage();
                int unreadCount = 0;
                for (AppNotification notification : cachedNotifications) {
                    if (!notification.read) {
                        unreadCount++;
                    }
                    if (unreadOnly && notification.read) {
                        continue;
                    }
                    page.items.add(notification);
                }
                page.unreadCount = unreadCount;
                page.total = page.items.size();
                return ApiResult.success(page);
            }
            String key = freshKey("notifs", String.valueOf(unreadOnly));
            if (!isDemoMode() && !forceRefresh && isFresh(key, FRESH_NOTIF_WINDOW_MS)) {
                List<AppNotification> cachedNotifications = db.getCachedNotifications();
                if (!cachedNotifications.isEmpty()) {
                    return ApiResult.success(cachedNotificationPage(cachedNotifications, unreadOnly));
                }
            }
            ApiResult<NotificationPage> notifications = activeClient().getNotifications(unreadOnly);
            if (notifications.ok && notifications.data != null) {
                db.cacheNotifications(notifications.data.items);
                if (!isDemoMode() && !notifications.data.items.isEmpty()) {
                    markFresh(key);
                }
            }
            return notifications;
        }, callback);
    }

    public void markNotificationRead(String notificationId, ApiCallback<Void> callback) {
        // Queued offline with the notification id; notification freshness of every account drops
        // after a server-applied change.
        run(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("notificationId", notificationId);
                ApiResult<Void> result = offlineOr(() -> activeClient().markNotificationRead(notificationId),
                        "markNotificationRead", body);
                if (result.ok && !result.queued) {
                    invalidateFresh("notifs|");
                }
                return result;
            } catch (Exception e) {
                return ApiResult.fail("INTERNAL_ERROR", "");
            }
        }, callback);
    }

    public void markAllNotificationsRead(ApiCallback<Void> callback) {
        // Queued under the same action type as a single mark-read, with body {"all": true} in
        // place of an id.
        run(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("all", true);
                ApiResult<Void> result = offlineOr(() -> activeClient().markAllNotificationsRead(),
                        "markNotificationRead", body);
                if (result.ok && !result.queued) {
                    invalidateFresh("notifs|");
                }
                return result;
            } catch (Exception e) {
                return ApiResult.fail("INTERNAL_ERROR", "");
            }
        }, callback);
    }

    /**
     * Borra una notificación o todas (all = true).
     */
    public void deleteNotifications(String notificationId, boolean all, ApiCallback<Void> callback) {
        // The local cache is changed before the request and not restored if it fails, so the
        // notification disappears locally even when the server call fails.
        run(() -> {
            if (all) {
                db.clearCachedNotifications();
            } else {
                db.deleteCachedNotification(notificationId);
            }
            try {
                JSONObject body = new JSONObject();
                if (all) {
                    body.put("all", true);
                } else {
                    body.put("notificationId", notificationId);
                }
                ApiResult<Void> result = offlineOr(() -> activeClient().deleteNotifications(notificationId, all),
                        "deleteNotifications", body);
                if (result.ok && !result.queued) {
                    invalidateFresh("notifs|");
                }
                return result;
            } catch (Exception e) {
                return ApiResult.fail("INTERNAL_ERROR", "");
            }
        }, callback);
    }

    /**
     * This and the job writes below need a connection outside demo mode and are never queued; a
     * server-applied change makes every job freshness scope stale.
     */
    public void createJob(Job job, ApiCallback<Job> callback) {
        run(() -> {
            if (!isDemoMode() && !isOnline()) {
                return ApiResult.fail("NO_CONNECTION", "");
            }
            ApiResult<Job> result = activeClient().createJob(job);
            if (result.ok && !result.queued) {
                invalidateJobFreshness();
            }
            return result;
        }, callback);
    }

    public void updateJob(Job job, ApiCallback<Job> callback) {
        run(() -> {
            if (!isDemoMode() && !isOnline()) {
                return ApiResult.fail("NO_CONNECTION", "");
            }
            ApiResult<Job> result = activeClient().updateJob(job);
            if (result.ok && !result.queued) {
                invalidateJobFreshness();
            }
            return result;
        }, callback);
    }

    public void publishJob(String jobId, ApiCallback<Job> callback) {
        run(() -> {
            if (!isDemoMode() && !isOnline()) {
                return ApiResult.fail("NO_CONNECTION", "");
            }
            ApiResult<Job> result = activeClient().publishJob(jobId);
            if (result.ok && !result.queued) {
                invalidateJobFreshness();
            }
            return result;
        }, callback);
    }

    /**
     * Also removes the job's cached row, so offline reads no longer return it until it is fetched
     * again.
     */
    public void changeJobStatus(String jobId, String status, ApiCallback<Job> callback) {
        run(() -> {
            if (!isDemoMode() && !isOnline()) {
                return ApiResult.fail("NO_CONNECTION", "");
            }
            ApiResult<Job> result = activeClient().changeJobStatus(jobId, status);
            if (result.ok && !result.queued) {
                db.deleteCachedJob(jobId);
                invalidateJobFreshness();
            }
            return result;
        }, callback);
    }

    /**
     * Archiva un puesto y lo retira de la caché offline.
     */
    public void archiveJob(String jobId, String reason, ApiCallback<Job> callback) {
        run(() -> {
            if (!isDemoMode() && !isOnline()) {
                return ApiResult.fail("NO_CONNECTION", "");
            }
            ApiResult<Job> result = activeClient().archiveJob(jobId, reason);
            if (result.ok && !result.queued) {
                db.deleteCachedJob(jobId);
                invalidateJobFreshness();
            }
            return result;
        }, callback);
    }

    /**
     * Elimina un puesto propio. Requiere conexión.
     */
    public void deleteJob(String jobId, ApiCallback<Void> callback) {
        run(() -> {
            if (!isDemoMode() && !isOnline()) {
                return ApiResult.fail("NO_CONNECTION", "");
            }
            ApiResult<Void> result = activeClient().deleteJob(jobId);
            if (result.ok && !result.queued) {
                db.deleteCachedJob(jobId);
                invalidateJobFreshness();
            }
            return result;
        }, callback);
    }

    /**
     * Local only. The job is copied through JSON; a missing id becomes "draft-" plus a random
     * UUID, status is forced to "draft", an existing creation time is kept, and the update time is
     * always now.
     */
    public void saveDraft(Job job, ApiCallback<Job> callback) {
        runPlain(() -> {
            Job draft = Job.fromJson(job.toJson());
            if (draft.jobId == null || draft.jobId.isEmpty()) {
                draft.jobId = "draft-" + UUID.randomUUID().toString();
            }
            draft.status = "draft";
            if (draft.createdAt == null || draft.createdAt.isEmpty()) {
                draft.createdAt = TextUtils.nowIso();
            }
            draft.updatedAt = TextUtils.nowIso();
            db.saveDraft(draft);
            return ApiResult.success(draft);
        }, callback);
    }

    public void getDrafts(ApiCallback<List<Job>> callback) {
        runPlain(() -> ApiResult.success(db.getDrafts()), callback);
    }

    public void deleteDraft(String draftId, ApiCallback<Void> callback) {
        runPlain(() -> {
            db.deleteDraft(draftId);
            return ApiResult.success(null);
        }, callback);
    }

    /**
     * Publica un borrador online. Guarda en meta el id del puesto creado para que
     * los reintentos no lo dupliquen.
     */
    public void publishDraft(String draftId, ApiCallback<Job> callback) {
        // Two server steps: create, then publish. The created id is stored in meta under
        // "publish:" plus the draft id before publishing, so if publishing fails a retry publishes
        // that job instead of creating another. Example: create returns "j9", publish fails, the
        // next call publishes "j9" directly. Success removes the draft and empties the meta value.
        run(() -> {
            Job draft = db.getDraft(draftId);
            if (draft == null) {
                return ApiResult.fail("NOT_FOUND", "No encontramos este borrador.");
            }
            if (!isDemoMode() && !isOnline()) {
                return ApiResult.fail("NO_CONNECTION", "");
            }
            String createdJobId = db.getMeta("publish:" + draftId);
            ApiResult<Job> result;
            if (createdJobId == null || createdJobId.isEmpty()) {
                Job job = Job.fromJson(draft.toJson());
                // The id is cleared so the server assigns one rather than receiving the local
                // draft id.
                job.jobId = null;
                result = activeClient().createJob(job);
                if (!result.ok || result.data == null) {
                    return result;
                }
                createdJobId = result.data.jobId;
                db.setMeta("publish:" + draftId, createdJobId);
            }
            result = activeClient().publishJob(createdJobId);
            if (!result.ok) {
                return result;
            }
            db.deleteDraft(draftId);
            db.setMeta("publish:" + draftId, "");
            if (!result.queued) {
                invalidateJobFreshness();
            }
            return result;
        }, callback);
    }

    public int draftCount() {
        // Runs on the calling thread and reads LocalDb directly.
        return db.getDraftCount();
    }

    /**
     * Refresca catálogos desde el backend. Ignora fallos en silencio.
     */
    public void refreshCatalogs() {
        // An empty catalog object is ignored, so local catalogs are only replaced by a non-empty
        // server set.
        executor.execute(() -> {
            try {
                if (!isDemoMode() && isOnline()) {
                    ApiResult<JSONObject> result = activeClient().listCatalogs();
                    if (result.ok && result.data != null && result.data.length() > 0) {
                        CubaCatalog.saveOverrides(appContext, result.data);
                    }
                }
            } catch (Exception e) {
                // Se mantienen los catálogos locales.
            }
        });
    }

    public void saveFilter(SavedSearch filter, ApiCallback<SavedSearch> callback) {
        // Uses offlineOr, and the current account's saved-search key is dropped on any ok result,
        // queued or not.
        run(() -> {
            ApiResult<SavedSearch> result = offlineOr(() -> activeClient().saveFilter(filter), "saveFilter",
                    SupabaseApiClient.filterBody(filter));
            if (result.ok) {
                invalidateFresh(freshKey("savedSearches", ""));
            }
            return result;
        }, callback);
    }

    public void getSavedSearches(ApiCallback<List<SavedSearch>> callback) {
        // No offline branch: a stale or missing entry goes to the client even without a
        // connection. Lists are copied into and out of the cache.
        run(() -> {
            String key = freshKey("savedSearches", "");
            if (!isDemoMode() && isFresh(key, FRESH_WINDOW_MS)) {
                List<SavedSearch> cached = cachedSavedSearches.get(key);
                if (cached != null) {
                    return ApiResult.success(new ArrayList<>(cached));
                }
            }
            ApiResult<List<SavedSearch>> savedSearches = activeClient().getSavedSearches();
            if (savedSearches.ok && savedSearches.data != null && !isDemoMode()) {
                cachedSavedSearches.put(key, new ArrayList<>(savedSearches.data));
                markFresh(key);
            }
            return savedSearches;
        }, callback);
    }

    public void deleteSavedSearch(String searchId, ApiCallback<Void> callback) {
        // Not queued offline; the saved-search key is dropped only on success.
        run(() -> {
            ApiResult<Void> result = activeClient().deleteSavedSearch(searchId);
            if (result.ok) {
                invalidateFresh(freshKey("savedSearches", ""));
            }
            return result;
        }, callback);
    }

    public void getContactOptions(String entityType, String entityId, ApiCallback<ContactOptions> callback) {
        // Keyed by entity type and id; updateProfile drops every contactOptions entry after a
        // company profile change.
        run(() -> {
            String key = freshKey("contactOptions", entityType + "|" + entityId);
            if (!isDemoMode() && isFresh(key, FRESH_WINDOW_MS)) {
                ContactOptions cached = cachedContactOptions.get(key);
                if (cached != null) {
                    return ApiResult.success(cached);
                }
            }
            ApiResult<ContactOptions> contactOptions = activeClient().getContactOptions(entityType, entityId);
            if (contactOptions.ok && contactOptions.data != null && !isDemoMode()) {
                cachedContactOptions.put(key, contactOptions.data);
                markFresh(key);
            }
            return contactOptions;
        }, callback);
    }

    /**
     * Métrica de contacto. No bloquea la UI; se encola si no hay red o falla el envío.
     */
    public void contactEvent(String entityType, String entityId, String channel) {
        // Offline outside demo, or after a failed send, the event is stored as a "contactEvent"
        // pending action for the next sync; every error is swallowed.
        executor.execute(() -> {
            try {
                if (!isDemoMode() && !isOnline()) {
                    enqueueContactEvent(entityType, entityId, channel);
                    return;
                }
                if (!activeClient().contactEvent(entityType, entityId, channel).ok) {
                    enqueueContactEvent(entityType, entityId, channel);
                }
            } catch (Exception e) {
                // Métrica best effort.
            }
        });
    }

    private void enqueueContactEvent(String entityType, String entityId, String channel) throws Exception {
        // JSON errors propagate to the catch in contactEvent.
        JSONObject body = new JSONObject();
        body.put("entityType", entityType);
        body.put("entityId", entityId);
        body.put("channel", channel);
        db.enqueue(new PendingAction(UUID.randomUUID().toString(), "contactEvent", body.toString(),
                TextUtils.nowIso()));
    }

    public void report(String entityType, String entityId, String reason, ApiCallback<Void> callback) {
        // Pass-through; run gives it the auth retry.
        run(() -> activeClient().report(entityType, entityId, reason), callback);
    }

    public void syncNow(ApiCallback<String> callback) {
        // Asynchronous wrapper; run applies its own auth handling after syncNowSync's.
        run(this::syncNowSync, callback);
    }

    /**
     * Versión síncrona de la sincronización.
     */
    public ApiResult<String> syncNowSync() {
        // Demo mode returns a fixed all-zero summary, and offline fails before the single-run
        // guard. A concurrent call gets a success message saying sync is running, not a result.
        // AUTH_REQUIRED gets one refresh and a full rerun of doSyncNow, then ends the session if
        // it persists; the finally block always releases the guard.
        if (isDemoMode()) {
            return ApiResult.success("Sincronizado: 0 \u00b7 Pendiente: 0 \u00b7 Revisar: 0");
        }
        if (!isOnline()) {
            return ApiResult.fail("NO_CONNECTION", "");
        }
        synchronized (this) {
            if (syncRunning) {
                return ApiResult.success("Sincronizaci\u00f3n en curso\u2026");
            }
            syncRunning = true;
        }
        ApiResult<String> result;
        try {
            result = doSyncNow();
            if (!result.ok && "AUTH_REQUIRED".equals(result.errorCode) && tryRefreshSession()) {
                result = doSyncNow();
            }
            if (!result.ok && "AUTH_REQUIRED".equals(result.errorCode)) {
                session.logout();
                session.setAuthExpired(true);
                resetRemoteClient();
            }
        } finally {
            syncRunning = false;
        }
        return result;
    }

    private ApiResult<String> doSyncNow() {
        // Push phase: pending actions go out in slices of 50, e.g. 120 actions make batches of 50,
        // 50 and 20. Each action is marked sent, conflict or rejected from the server's per-action
        // result, and otherwise stays pending with the server's code, or UNKNOWN when the reply
        // omits it.
        List<PendingAction> pendingActions = db.getPendingActions();
        int sentCount = 0;
        int start = 0;
        while (start < pendingActions.size()) {
            List<PendingAction> batch = new ArrayList<>(
                    pendingActions.subList(start, Math.min(start + 50, pendingActions.size())));
            ApiResult<List<SyncActionResult>> result = activeClient().syncActions(batch);
            if (result.ok && result.data != null) {
                Map<String, SyncActionResult> resultsById = new HashMap<>();
                for (SyncActionResult actionResult : result.data) {
                    resultsById.put(actionResult.clientActionId, actionResult);
                }
                for (PendingAction action : batch) {
                    SyncActionResult actionResult = resultsById.get(action.clientActionId);
                    if (actionResult != null && actionResult.isApplied()) {
                        db.markActionDone(action.clientActionId, "sent", null);
                        sentCount++;
                        continue;
                    }
                    if (actionResult != null && "conflict".equals(actionResult.result)) {
                        db.markActionDone(action.clientActionId, "conflict", actionResult.errorCode);
                        continue;
                    }
                    if (actionResult != null && "rejected".equals(actionResult.result)) {
                        db.markActionDone(action.clientActionId, "rejected", actionResult.errorCode);
                        continue;
                    }
                    db.markActionDone(action.clientActionId, "pending",
                            actionResult != null ? actionResult.errorCode : "UNKNOWN");
                }
                start += 50;
                continue;
            }
            // A failed batch keeps all its actions pending with the error code and stops pushing;
            // only AUTH_REQUIRED aborts the whole sync so the caller can refresh and rerun.
            for (PendingAction action : batch) {
                db.markActionDone(action.clientActionId, "pending", result.errorCode);
            }
            if ("AUTH_REQUIRED".equals(result.errorCode)) {
                return ApiResult.fail(result.errorCode, result.errorMessage);
            }
            break;
        }
        // Read after the push phase has finished.
        int reviewCount = db.getReviewCount();
        // Pull phase: up to five pages from the same lastSync, moving the offset by 100 while the
        // server reports more. The sync mark moves to the server time only on a page with no more
        // data, so 230 changes read at offsets 0, 100 and 200 then save it, while five full pages
        // leave it unchanged for the next run.
        String lastSync = session.getLastSync();
        int offset = 0;
        for (int pageIndex = 0; pageIndex < 5; pageIndex++) {
            ApiResult<SyncResult> result = activeClient().sync(lastSync, offset);
            if (!result.ok || result.data == null) {
                if ("AUTH_REQUIRED".equals(result.errorCode)) {
                    return ApiResult.fail(result.errorCode, result.errorMessage);
                }
                break;
            }
            SyncResult data = result.data;
            if (!data.jobs.isEmpty()) {
                db.cacheJobs(data.jobs);
            }
            if (!data.applications.isEmpty()) {
                db.cacheApplications(data.applications);
            }
            if (!data.notifications.isEmpty()) {
                db.cacheNotifications(data.notifications);
            }
            if (data.hasMore) {
                offset += 100;
                continue;
            }
            if (data.serverTime != null && !data.serverTime.isEmpty()) {
                session.setLastSync(data.serverTime);
            }
            break;
        }
        // Pending count is read after both phases; catalogs refresh in the background and do not
        // delay the returned summary.
        int pendingCount = db.getPendingCount();
        refreshCatalogs();
        return ApiResult.success("Sincronizado: " + sentCount + " \u00b7 Pendiente: " + pendingCount
                + " \u00b7 Revisar: " + reviewCount);
    }

    public int pendingCount() {
        // Runs on the calling thread and reads LocalDb directly.
        return db.getPendingCount();
    }

    /**
     * Identifica una comprobación de no leídos para descartar resultados obsoletos.
     */
    public static final class UnreadCheckToken {
        /**
         * Opaque to callers: key and epoch are private and compared only by saveUnreadCheckResult,
         * and the private constructor means tokens come only from newUnreadCheckToken.
         */
        private final String key;
        private final long epoch;

        private UnreadCheckToken(String key, long epoch) {
            this.key = key;
            this.epoch = epoch;
        }
    }

    /**
     * Immutable snapshot of one unread check; null ids and dates become empty strings so readers
     * need no null checks.
     */
    public static final class UnreadCheckResult {
        public final boolean unread;
        public final String latestId;
        public final String latestDate;

        private UnreadCheckResult(boolean unread, String latestId, String latestDate) {
            this.unread = unread;
            this.latestId = latestId == null ? "" : latestId;
            this.latestDate = latestDate == null ? "" : latestDate;
        }
    }
}
