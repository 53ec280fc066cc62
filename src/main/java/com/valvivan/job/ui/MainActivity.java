/*
 * Hosts every screen of the app in one fragment container and routes all navigation through
 * showFragment, showTab and pushFragment. These funnel into runNavigationWhenSafe, which defers
 * commits while state is saved and collapses repeated taps for the same screen and entity.
 * Bottom-bar taps, push routes, deep links and auth callbacks all end in those three methods. Job
 * and worker links and a stored push route wait until a logged-in tab root is current;
 * updateBottomNavVisibility, onResume and enterMain then apply them. Startup shows the splash, and
 * enterMain, once called, hydrates the profile, picks the role's menu and start tab, and starts
 * the periodic ad refresh. Alongside this the activity keeps an offline banner, a cached unread
 * badge, the update download and install flow, and a shake-triggered feedback dialog whose dialogs
 * onDestroy dismisses.
 */
package com.valvivan.job.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.valvivan.job.R;
import com.valvivan.job.data.ApiResult;
import com.valvivan.job.data.JobFilter;
import com.valvivan.job.data.Repository;
import com.valvivan.job.data.SessionManager;
import com.valvivan.job.data.SyncScheduler;
import com.valvivan.job.data.UpdateWorker;
import com.valvivan.job.model.Job;
import com.valvivan.job.model.RecommendedWorker;
import com.valvivan.job.model.User;
import com.valvivan.job.util.AnimUtils;
import com.valvivan.job.util.CrashHandler;
import com.valvivan.job.util.MetricsLogger;
import com.valvivan.job.util.NetworkUtil;
import com.valvivan.job.util.PushManager;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.json.JSONObject;

/**
 * Implements SensorEventListener itself, so accelerometer readings for shake detection arrive in
 * onSensorChanged. The listener is registered on every onResume and removed in onPause.
 */
public class MainActivity extends AppCompatActivity implements SensorEventListener {

    /**
     * Any broadcast with this action reaches the receiver registered in onCreate, which then drops
     * the cached unread count and fetches a fresh one. The receiver is registered as not exported,
     * so only broadcasts from inside the app arrive.
     */
    public static final String ACTION_NOTIFICATIONS_CHANGED =
            "com.valvivan.job.NOTIFICATIONS_CHANGED";

    /**
     * Static, so it survives activity recreation within a process but starts false after process
     * death. onCreate reads it before setting it. A saved state combined with a false value
     * therefore means a restarted process, and the activity starts over with the splash instead of
     * restoring the tab bar.
     */
    private static boolean mainActivityCreatedInProcess;
    /**
     * Preferences file holding at most one deferred push route, together with its type and entity
     * id under the three keys below. Each save overwrites the previous route, and
     * processPendingPushRoute clears the whole file before applying it.
     */
    private static final String PUSH_PENDING_PREFS = "valvivan_pending_push";
    private static final String PUSH_PENDING_ROUTE = "route";
    private static final String PUSH_PENDING_TYPE = "type";
    private static final String PUSH_PENDING_ENTITY = "entity_id";

    private Repository repository;
    private SessionManager session;
    private AdsController adsController;
    /**
     * Set once by scheduleInitialAdsRefresh so repeated calls from enterMain or recreation do not
     * post a second first refresh. Nothing in this class resets it.
     */
    private boolean adsRefreshScheduled;
    /**
     * Becomes true only when initialAdsRefresh runs after its 1.2 second delay. Until then
     * refreshAdsForCurrentScreen and adsRefresh refresh nothing.
     */
    private boolean initialAdsDelayElapsed;
    private BottomNavigationView bottomNav;
    private LinearLayout offlineBanner;
    private TextView offlineBannerText;
    private ImageView offlineBannerIcon;
    private final Handler bannerHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted with a 2.5 second delay only when reconnecting in data-saver mode. It is removed
     * before the banner is hidden directly and again in onDestroy.
     */
    private final Runnable hideBanner = () -> offlineBanner.setVisibility(View.GONE);
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Starts false, so the first online report after launch is not treated as a reconnection. Only
     * an online report that follows an offline one shows the sync banner and starts a sync.
     */
    private boolean wasOffline = false;
    /**
     * Ids waiting for a logged-in tab root. They survive recreation through onSaveInstanceState
     * and are cleared by their open method just before it acts on them.
     */
    private String pendingDeepLinkJobId;
    private String pendingDeepLinkWorkerId;
    /**
     * One-shot handoff from openSearchWithFilter to the search screen; takePendingSearchFilter
     * reads it and clears it.
     */
    private JobFilter pendingSearchFilter;
    /**
     * Name of the last screen sent to metrics. A repeated resume of the same screen, such as
     * returning from the background, is not logged twice in a row.
     */
    private String lastMetricsScreen = "";

    /**
     * Last bottom-bar item the user picked, updated even when the tap leaves the screen unchanged.
     * returnFromCreateJobTab goes back to it and falls back to the dashboard when the current menu
     * lacks that item.
     */
    private int previousCompanyTabId = R.id.nav_dashboard;

    private Sensor shakeSensor;
    private SensorManager shakeSensorManager;
    /**
     * Time of the last reading that counted as a shake. Peaks within 250 ms of it are ignored, so
     * one physical jolt is not counted twice.
     */
    private long lastShakeAt;
    /**
     * True while the feedback dialog is showing and cleared by its dismiss listener, so continued
     * shaking cannot stack several dialogs.
     */
    private boolean feedbackDialogOpen;
    /**
     * False while the splash runs or after enterMainAfterCeremony restarts it; enterMain sets it
     * to true. It is saved across recreation because the ad timers only run while it is true.
     */
    private boolean splashFinished;
    private AlertDialog crashDialog;
    /**
     * Navigations requested while fragment transactions cannot be committed.
     * drainPendingNavigation runs them in order from onResume.
     */
    private final Queue<Runnable> pendingNavigation = new ArrayDeque<>();
    /**
     * Keys already waiting in pendingNavigation, so a repeated request for the same screen and
     * entity is queued only once.
     */
    private final Set<String> pendingNavigationKeys = new HashSet<>();
    /**
     * Keys of navigations run within the last 350 ms. A second request with the same key in that
     * time is dropped.
     */
    private final Set<String> navigationInProgressKeys = new HashSet<>();
    /**
     * A value of -1 means no valid count. The receiver resets it to -1 so the next badge update
     * fetches from the repository instead of reusing the cache.
     */
    private int cachedUnreadCount = -1;
    /**
     * Wall-clock time of the last successful unread-count fetch, compared against the 30 second
     * cache window in updateNotificationBadge.
     */
    private long lastBadgeFetchMs = 0;
    private final Handler notificationAnimationHandler = new Handler(Looper.getMainLooper());
    /**
     * Self-reposting pulse that runs every 10 seconds from onCreate until onDestroy removes it. It
     * looks the views up on each run because the current fragment changes between runs.
     */
    private final Runnable notificationAnimation = new Runnable() {
        @Override
        public void run() {
            Fragment fragment = currentFragment();
            View companyDot = fragment == null || fragment.getView() == null ? null
                    : fragment.getView().findViewById(R.id.company_notification_dot);
            ImageView dashboardBell = fragment == null || fragment.getView() == null ? null
                    : fragment.getView().findViewById(R.id.btn_notifications);
            if (companyDot != null && companyDot.getVisibility() == View.VISIBLE) {
                companyDot.animate().cancel();
                // Cancels any running animation first so pulses never overlap. The dot then scales
                // to 112% over 180 ms and back to 100% over another 180 ms.
                companyDot.animate().scaleX(1.12f).scaleY(1.12f).setDuration(180)
                        .withEndAction(() -> companyDot.animate().scaleX(1f).scaleY(1f)
                                .setDuration(180).start())
                        .start();
            }
            // The bell animates only while the cached count is positive; a cache value of -1 or 0
            // leaves it still.
            if (dashboardBell != null && cachedUnreadCount > 0) {
                AnimUtils.playAnimated(dashboardBell);
            }
            // Reposting at the end keeps the loop alive even on screens where neither view exists.
            notificationAnimationHandler.postDelayed(this, 10_000L);
        }
    };

    /**
     * Shakes counted inside the current 900 ms window that starts at shakeWindowAt; two of them
     * open the feedback dialog.
     */
    private int shakeCount;
    private long shakeWindowAt;
    /**
     * Serves both actions of the filter built in onCreate, and picks the branch by the action
     * string.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Update-state changes go to whichever of the three update-aware screens is current
            // and leave the badge alone; on any other screen they are ignored.
            if ("com.valvivan.job.UPDATE_STATE_CHANGED".equals(intent.getAction())) {
                Fragment fragment = currentFragment();
                if (fragment instanceof NotificationsFragment) {
                    ((NotificationsFragment) fragment).refreshUpdateAvailableCard();
                } else if (fragment instanceof HomeFragment) {
                    ((HomeFragment) fragment).refreshUpdateReadyIndicator();
                } else if (fragment instanceof DashboardFragment) {
                    ((DashboardFragment) fragment).refreshUpdateReadyIndicator();
                }
                return;
            }
            // Every other action invalidates the badge cache so the fetch happens even inside the
            // 30 second window.
            cachedUnreadCount = -1;
            lastBadgeFetchMs = 0;
            updateNotificationBadge();
        }
    };
    /**
     * Dialogs shown through showOwnedDialog, plus the feedback dialog. Each one removes itself on
     * dismiss, and onDestroy dismisses whatever is left.
     */
    private final Set<Dialog> ownedDialogs = new HashSet<>();

    private final Handler adsHandler = new Handler(Looper.getMainLooper());
    /**
     * Repeats every 30 minutes (1,800,000 ms) while splashFinished holds. A run that finds
     * splashFinished false neither refreshes nor reschedules, so the loop ends until scheduled
     * again.
     */
    private final Runnable adsRefresh = new Runnable() {
        @Override public void run() {
            if (splashFinished && initialAdsDelayElapsed) refreshAdsForCurrentScreen();
            if (splashFinished) adsHandler.postDelayed(this, 1_800_000L);
        }
    };
    /**
     * First refresh after the 1.2 second delay. It opens the gate and then runs the periodic task,
     * which refreshes ads and schedules the next run.
     */
    private final Runnable initialAdsRefresh = () -> {
        initialAdsDelayElapsed = true;
        adsRefresh.run();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A web auth callback delivered here is handed back to the browser and
        // this instance closes without rendering.
        if (returnWebAuthCallbackToBrowser(getIntent())) {
            finish();
            return;
        }
        // Stale update state is cleared and a forced check queued before any view exists, so the
        // check can proceed while the splash is still showing.
        UpdateWorker.clearStaleUpdateState(this);
        enqueueImmediateUpdateCheck();
        // Content draws behind the system bars, leaving inset handling to the views.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_main);
        // The crash report dialog appears only on a fresh start and not on recreation, so rotation
        // does not show the same report twice.
        if (savedInstanceState == null && CrashHandler.hasReport(this)) showCrashReport();

        repository = Repository.get(this);
        session = SessionManager.get(this);
        // Logs one screen view per change of the container's fragment. The false argument keeps
        // child fragments out. Each logged view also tries to send a stored crash report.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                        if (f.getId() != R.id.fragment_container) return;
                        String screen = MetricsLogger.screenName(f);
                        if (screen.isEmpty() || screen.equals(lastMetricsScreen)) return;
                        lastMetricsScreen = screen;
                        MetricsLogger.screenView(MainActivity.this, screen);
                        MetricsLogger.sendPendingCrashReport(MainActivity.this);
                    }
                }, false);
        adsController = new AdsController(this);
        // These three keys mirror the ones written in onSaveInstanceState; absent keys read back
        // as false or null.
        if (savedInstanceState != null) {
            splashFinished = savedInstanceState.getBoolean("ads_splash_finished", false);
            pendingDeepLinkJobId = savedInstanceState.getString("pending_deep_link_job_id");
            pendingDeepLinkWorkerId = savedInstanceState.getString("pending_deep_link_worker_id");
        }

        bottomNav = findViewById(R.id.bottom_nav);
        offlineBanner = findViewById(R.id.offline_banner);
        offlineBannerIcon = findViewById(R.id.offline_banner_icon);
        offlineBannerText = findViewById(R.id.offline_banner_text);

        // The receiver is registered only after the web-auth early exit, which is why onDestroy
        // checks session before unregistering it.
        IntentFilter notificationFilter = new IntentFilter(ACTION_NOTIFICATIONS_CHANGED);
        notificationFilter.addAction("com.valvivan.job.UPDATE_STATE_CHANGED");
        ContextCompat.registerReceiver(this, notificationReceiver,
                notificationFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Each branch builds a new screen only when the current fragment is of a different type.
        // Reselecting the tab already shown returns false and leaves the screen alone. Candidates
        // opens with a null job id so it is an unfiltered tab root.
        bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            previousCompanyTabId = id;
            Fragment current = currentFragment();
            if (id == R.id.nav_home && !(current instanceof HomeFragment)) {
                showTab(new HomeFragment());
            } else if (id == R.id.nav_search && !(current instanceof SearchFragment)) {
                showTab(new SearchFragment());
            } else if (id == R.id.nav_interests && !(current instanceof InterestsFragment)) {
                showTab(new InterestsFragment());
            } else if (id == R.id.nav_notifications && !(current instanceof NotificationsFragment)) {
                showTab(new NotificationsFragment());
            } else if (id == R.id.nav_profile && !(current instanceof ProfileFragment)) {
                showTab(new ProfileFragment());
            } else if (id == R.id.nav_dashboard && !(current instanceof DashboardFragment)) {
                showTab(new DashboardFragment());
            } else if (id == R.id.nav_search_workers && !(current instanceof WorkerSearchFragment)) {
                showTab(new WorkerSearchFragment());
            } else if (id == R.id.nav_jobs && !(current instanceof MyJobsFragment)) {
                showTab(new MyJobsFragment());
            } else if (id == R.id.nav_candidates && !(current instanceof CandidatesFragment)) {
                showTab(CandidatesFragment.newInstance(null));
            } else {
                return false;
            }
            // The pop animation plays only when the content actually changed.
            View selectedTab = bottomNav.findViewById(id);
            if (selectedTab != null) AnimUtils.pop(selectedTab);
            return true;
        });

        // Keeps the bottom bar in sync with every back stack change.
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateBottomNavVisibility);

        // Reading the static before setting it separates process death from a configuration
        // change: a saved state with the static still false means the process was restarted.
        boolean firstCreationInProcess = !mainActivityCreatedInProcess;
        mainActivityCreatedInProcess = true;
        // A same-process recreation keeps the screen the fragment manager restored; a logged-in
        // session only needs its menu, checked item, visibility and badge back.
        if (savedInstanceState != null && !firstCreationInProcess) {
            if (session.isLoggedIn()) {
                restoreBottomNav();
                if (splashFinished) scheduleInitialAdsRefresh();
            }
        } else {
            // A fresh launch or a restarted process resets splashFinished and shows the splash
            // without a back stack entry.
            splashFinished = false;
            showFragment(new SplashFragment(), false);
        }
        // Sets the banner from the current connectivity before the callback reports any change.
        updateOfflineBanner(NetworkUtil.isOnline(this));

        notificationAnimationHandler.postDelayed(notificationAnimation, 10_000L);
        // The callback may arrive off the main thread, so all of its work is moved to the UI
        // thread.
        networkCallback = NetworkUtil.registerCallback(this, online ->
                runOnUiThread(() -> {
                    updateOfflineBanner(online);
                    // The feedback and metrics queues are flushed on every online report, not only
                    // on reconnection.
                    if (online) {
                        repository.flushFeedbackQueue();
                        repository.flushMetricsQueue();
                    }
                    if (online && wasOffline) {
                        // Back online: show the sync banner and sync unless data saver is on.
                        wasOffline = false;
                        offlineBannerIcon.setImageResource(R.drawable.ic_sync);
                        offlineBannerText.setText(R.string.online_banner);
                        offlineBanner.setVisibility(View.VISIBLE);
                        if (!session.isDataSaver()) {
                            // The sync banner stays until the result arrives and is then hidden
                            // whatever the outcome.
                            repository.syncNow(offlineResult -> {
                                if (isFinishing() || isDestroyed()) return;
                                bannerHandler.removeCallbacks(hideBanner);
                                offlineBanner.setVisibility(View.GONE);
                                // A failed sync shows an error. A successful one shows its
                                // summary, or the generic synced text, only when work remains
                                // pending or the summary lacks the text Revisar: 0; otherwise it
                                // stays silent.
                                if (!offlineResult.ok) {
                                    Snackbar.make(findViewById(R.id.fragment_container),
                                            R.string.sync_failed, Snackbar.LENGTH_LONG).show();
                                } else if (repository.pendingCount() > 0
                                        || offlineResult.data != null
                                        && !offlineResult.data.contains("Revisar: 0")) {
                                    Snackbar.make(findViewById(R.id.fragment_container),
                                            offlineResult.data != null ? offlineResult.data : getString(R.string.synced),
                                            Snackbar.LENGTH_LONG).show();
                                }
                            });
                        } else {
                            // With data saver on, no sync runs and the reconnection banner hides
                            // itself after 2.5 seconds.
                            bannerHandler.postDelayed(hideBanner, 2_500);
                        }
                    } else if (!online) {
                        wasOffline = true;
                    }
                }));
        // getIntent is read again after the auth handler, so a consumed auth callback, whose data
        // was removed, has nothing left for handleDeepLink.
        handleSupabaseAuthCallback(getIntent());
        handleDeepLink(getIntent());
        // On a fresh launch the push route is only stored, because the splash is showing.
        // processPendingPushRoute applies it later, once a tab root is visible. A same-process
        // recreation applies the route at once; an intent without one keeps the restored screen.
        if (savedInstanceState != null && !firstCreationInProcess) {
            if (getIntent().hasExtra("push_route")) handlePushRoute(getIntent());
        } else {
            savePendingPushRouteIfPresent(getIntent());
        }
        handleUpdateDownloadIntent(getIntent());
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null ids are left out and read back as null in onCreate; these keys must match the ones
        // read there.
        outState.putBoolean("ads_splash_finished", splashFinished);
        if (pendingDeepLinkJobId != null) {
            outState.putString("pending_deep_link_job_id", pendingDeepLinkJobId);
        }
        if (pendingDeepLinkWorkerId != null) {
            outState.putString("pending_deep_link_worker_id", pendingDeepLinkWorkerId);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so that later getIntent calls, and the intent cleaning done by the
        // handlers, apply to this intent rather than the launch intent.
        setIntent(intent);
        if (returnWebAuthCallbackToBrowser(intent)) {
            finish();
            return;
        }
        handleSupabaseAuthCallback(intent);
        handleDeepLink(intent);
        // While the splash is showing, the push route is saved and applied later. A link without a
        // route skips it, since the start tab would replace the link's screen.
        if ((intent.getData() == null || intent.hasExtra("push_route"))
                && (!(currentFragment() instanceof SplashFragment)
                || !savePendingPushRouteIfPresent(intent))) {
            handlePushRoute(intent);
        }
        handleUpdateDownloadIntent(intent);
    }

    /**
     * Handles the download-update action: it is cleared from the intent so a
     * recreation does not repeat it, then the download starts.
     */
    private void handleUpdateDownloadIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        if (!"com.valvivan.job.ACTION_DOWNLOAD_UPDATE".equals(action)) return;

        Intent cleaned = new Intent(intent);
        cleaned.setAction(null);
        setIntent(cleaned);

        startUpdateDownload();
    }

    /**
     * Returns true only when a route was stored. Blank routes and routes over 256 characters after
     * trimming are rejected outright. The type falls back to notification_type, and both type and
     * entity id go through boundedPushText, so an invalid value is stored as an empty string
     * rather than dropped.
     */
    private boolean savePendingPushRouteIfPresent(Intent intent) {
        if (intent == null) return false;
        String route = intent.getStringExtra("push_route");
        if (route == null || route.trim().isEmpty()) return false;
        route = route.trim();
        if (route.length() > 256) return false;
        String type = intent.getStringExtra("type");
        if (type == null) type = intent.getStringExtra("notification_type");
        type = boundedPushText(type, 64);
        getSharedPreferences(PUSH_PENDING_PREFS, MODE_PRIVATE)
                .edit()
                .putString(PUSH_PENDING_ROUTE, route)
                .putString(PUSH_PENDING_TYPE, type)
                .putString(PUSH_PENDING_ENTITY,
                        boundedPushText(intent.getStringExtra("entity_id"), 128))
                .apply();
        return true;
    }

    /**
     * Dispatches on the route. A logged-out session stores the route for processPendingPushRoute
     * instead of acting, and every id taken from a route must pass isSafePushId before anything
     * opens.
     */
    private void handlePushRoute(Intent intent) {
        if (intent == null) return;
        String route = intent.getStringExtra("push_route");

        // An intent without a route sends a logged-in user to the role's start tab: dashboard for
        // companies, home otherwise. It happens only if the current menu contains that item.
        if (route == null || route.trim().isEmpty()) {
            if (!session.isLoggedIn()) return;
            int startTabId = "company".equals(session.getRole())
                    ? R.id.nav_dashboard : R.id.nav_home;
            if (bottomNav != null && bottomNav.getMenu().findItem(startTabId) != null) {
                selectTab(startTabId);
            }
            return;
        }
        route = route.trim();
        if (route.length() > 256) return;
        String type = intent.getStringExtra("type");
        if (type == null) type = intent.getStringExtra("notification_type");
        type = boundedPushText(type, 64);
        if (!session.isLoggedIn()) {
            getSharedPreferences(PUSH_PENDING_PREFS, MODE_PRIVATE)
                    .edit()
                    .putString(PUSH_PENDING_ROUTE, route)
                    .putString(PUSH_PENDING_TYPE, type)
                    .putString(PUSH_PENDING_ENTITY,
                            boundedPushText(intent.getStringExtra("entity_id"), 128))
                    .apply();
            return;
        }

        // A route such as job/42 with type mention yields entity type job and id 42. The entity_id
        // extra is used as the comment id, and both ids must pass isSafePushId, so a missing
        // comment id ends the push here without opening anything.
        if (("comment_received".equals(type) || "mention".equals(type))
                && (route.startsWith("job/") || route.startsWith("worker/"))) {
            String entityType = route.startsWith("job/") ? "job" : "worker";
            String entityId = route.substring(entityType.length() + 1);
            String commentId = boundedPushText(
                    intent.getStringExtra("entity_id"), 128);
            if (isSafePushId(entityId) && isSafePushId(commentId)) {
                pushFragment(MessagesFragment.newInstance(entityType, entityId, commentId));
            }
            return;
        }
        // Worker and job routes go through the pending fields. They open immediately only when a
        // tab root is current; otherwise updateBottomNavVisibility or onResume opens them later.
        if (route.startsWith("worker/")) {
            String workerId = route.substring("worker/".length());
            if (!isSafePushId(workerId)) return;
            pendingDeepLinkWorkerId = workerId;
            openPendingWorkerDeepLink();
            return;
        }
        // Companies have no interests tab, so for them this route does nothing.
        if ("invitations".equals(route)) {
            if (!"company".equals(session.getRole())) {
                bottomNav.getMenu().findItem(R.id.nav_interests).setChecked(true);
                showTab(InterestsFragment.newInstance(5));
            }
            return;
        }
        // Application routes only switch tabs: companies get candidates, others get interests. The
        // id after the slash is not used.
        if (route.startsWith("application/")) {
            selectTab("company".equals(session.getRole())
                    ? R.id.nav_candidates : R.id.nav_interests);
            return;
        }
        if (route.startsWith("candidate/")) {
            if ("company".equals(session.getRole())) selectTab(R.id.nav_candidates);
            return;
        }
        // Any remaining route without the job/ prefix is ignored.
        if (!route.startsWith("job/")) return;
        String jobId = route.substring("job/".length());
        if (!isSafePushId(jobId)) return;
        pendingDeepLinkJobId = jobId;
        openPendingDeepLink();
    }

    /** Keeps remote push-controlled values compact and free of control chars. */
    private static String boundedPushText(String value, int maxLen) {
        if (value == null) return "";
        String trimmed = value.trim();
        if (trimmed.length() > maxLen) return "";
        for (int i = 0; i < trimmed.length(); i++) {
            if (Character.isISOControl(trimmed.charAt(i))) return "";
        }
        return trimmed;
    }

    /**
     * Accepts 1 to 128 characters with no slash and no control character. The value must also
     * equal its own bounded form, which rules out leading or trailing whitespace. So 42 passes,
     * while a leading space fails because trimming changes it, and a/b fails for the slash.
     */
    private static boolean isSafePushId(String value) {
        return value != null && !value.isEmpty() && value.length() <= 128
                && value.indexOf('/') < 0
                && value.equals(boundedPushText(value, 128));
    }

    /** Applies the saved push route once a session exists. */
    private void processPendingPushRoute() {
        if (!session.isLoggedIn()) return;
        android.content.SharedPreferences prefs =
                getSharedPreferences(PUSH_PENDING_PREFS, MODE_PRIVATE);
        String route = prefs.getString(PUSH_PENDING_ROUTE, null);
        if (route == null || route.isEmpty()) return;
        // Preservar el tipo para aplicar la misma rama que un push real.
        String type = prefs.getString(PUSH_PENDING_TYPE, null);
        String entityId = prefs.getString(PUSH_PENDING_ENTITY, null);
        prefs.edit().clear().apply();
        handlePushRoute(new Intent()
                .putExtra("push_route", route)
                .putExtra("type", type)
                .putExtra("entity_id", entityId));
    }

    private void openPushComments(String route) {
        String entityType = route.startsWith("job/") ? "job" : "worker";
        String entityId = route.substring(entityType.length() + 1);
        if (entityId.isEmpty()) return;
        Repository.get(this).getReactions(entityType, entityId, result -> {
            if (isFinishing() || isDestroyed()) return;
            int commentCount = result.ok && result.data != null
                    ? result.data.commentCount : 0;
            runWhenSafe(() -> {
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (!fragmentManager.isStateSaved()
                        && fragmentManager.findFragmentByTag("push_comments") == null) {
                    CommentsBottomSheet.newInstance(entityType, entityId, commentCount)
                            .show(fragmentManager, "push_comments");
                }
            });
        });
    }

    /**
     * Hands an https auth callback back to the browser instead of handling it
     * here; the callback is stripped from this activity's intent.
     */
    private boolean returnWebAuthCallbackToBrowser(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())
                || intent.getData() == null) return false;
        Uri data = intent.getData();
        String host = data.getHost();
        if (!"https".equalsIgnoreCase(data.getScheme())
                || !("profile-pages.example".equalsIgnoreCase(host)
                || "jobsite.example".equalsIgnoreCase(host))) return false;

        String type = data.getQueryParameter("type");
        String fragment = data.getFragment();
        if (data.getQueryParameter("code") == null
                && (fragment == null || !fragment.startsWith("access_token="))
                && !"recovery".equalsIgnoreCase(type)
                && !"signup".equalsIgnoreCase(type)) return false;
        // The activity intent loses its action and data before the browser opens, so a recreation
        // cannot process the callback a second time.
        Intent stripped = new Intent(intent);
        stripped.setAction(null);
        stripped.setData(null);
        setIntent(stripped);

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, data);
        // Prefer Chrome; fall back to a chooser if Chrome is unavailable.
        browserIntent.setPackage("com.android.chrome");
        try {
            startActivity(browserIntent);
        } catch (ActivityNotFoundException ignored) {
            // The chooser wraps a fresh VIEW intent with no package, so any app that handles the
            // link can take it; a failure of this second start is not caught.
            startActivity(Intent.createChooser(
                    new Intent(Intent.ACTION_VIEW, data), null));
        }
        return true;
    }

    /**
     * Acts only on links with the app's custom scheme, host auth and path /callback. An error,
     * read from error_description first and error second, or a missing code clears the stored PKCE
     * verifier and shows login help. Otherwise the code is exchanged, and the result leads to
     * continuing the flow, the browser notice, the recovery resend dialog or plain login.
     */
    private void handleSupabaseAuthCallback(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())
                || intent.getData() == null) return;
        Uri data = intent.getData();
        if (!"valvivan".equals(data.getScheme())
                || !"auth".equals(data.getHost())
                || !"/callback".equals(data.getPath())) return;

        String code = data.getQueryParameter("code");
        String type = data.getQueryParameter("type");
        String error = data.getQueryParameter("error_description");
        if (error == null || error.isEmpty()) error = data.getQueryParameter("error");

        // Do not keep the raw callback data in the stored Activity intent.
        Intent sanitized = new Intent(intent);
        sanitized.setAction(null);
        sanitized.setData(null);
        setIntent(sanitized);

        if (error != null && !error.isEmpty()) {
            session.clearPkceVerifier();
            showFragment(LoginFragment.newConfirmationHelp(
                    "No se pudo completar la verificación. Solicita un enlace nuevo."),
                    false);
            return;
        }
        if (code == null || code.isEmpty()) {
            session.clearPkceVerifier();
            showFragment(LoginFragment.newConfirmationHelp(
                    "El enlace no contiene un código seguro válido. Solicita uno nuevo."),
                    false);
            return;
        }

        // A missing type becomes empty, which continueAuthCallback treats as a non-recovery flow.
        String authType = type == null ? "" : type;
        repository.exchangeAuthCode(code, result -> {
            if (isFinishing() || isDestroyed()) return;
            if (result.ok && result.data != null) {
                continueAuthCallback(authType, result.data.email);
                return;
            }
            if ("PKCE_VERIFIER_MISSING".equals(result.errorCode)) {
                // Without the local PKCE verifier this code cannot be exchanged here.
                session.clearPkceVerifier();
                if ("recovery".equalsIgnoreCase(authType)) {
                    showRecoveryResendDialog();
                } else {
                    showFragment(LoginFragment.newConfirmationHelp(
                            "Este inicio de sesión empezó en el navegador. "
                                    + "Vuelve al navegador para completarlo, no hace falta pedir otro enlace."),
                            false);
                }
                return;
            }
            // Any other exchange failure returns to login with the repository's friendly message.
            showFragment(new LoginFragment(), false);
            Snackbar.make(findViewById(R.id.fragment_container),
                    result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
        });
    }

    /**
     * Three outcomes. A recovery type saves a non-blank email and asks for a new password. A
     * locally reserved registration is completed and, on success, enters the app through the
     * splash. Anything else also saves a non-blank email and shows the password dialog.
     */
    private void continueAuthCallback(String type, String email) {
        if ("recovery".equalsIgnoreCase(type)) {
            if (email != null && !email.trim().isEmpty()) {
                session.saveRecoveryEmail(email);
            }
            showPasswordResetDialog();
            return;
        }
        // Registro pendiente: se completa con los datos reservados localmente.
        if (session.getPendingRegistration() != null) {
            repository.completePendingRegistration(result -> {
                if (isFinishing() || isDestroyed()) return;
                if (result.ok && result.data != null) {
                    session.setAuthExpired(false);
                    enterMainAfterCeremony();
                } else {
                    showFragment(new LoginFragment(), false);
                    String message = result.errorMessage != null
                            && !result.errorMessage.isEmpty()
                            ? result.errorMessage
                            : "Correo confirmado. Ya puedes iniciar sesión para continuar.";
                    Snackbar.make(findViewById(R.id.fragment_container), message,
                            Snackbar.LENGTH_LONG).show();
                }
            });
            return;
        }
        // Solo se conserva un correo no vacío.
        if (email != null && !email.trim().isEmpty()) {
            session.saveRecoveryEmail(email);
        }
        showPasswordResetDialog();
    }

    /**
     * Builds the dialog in code from the createAuth helpers. recoveryEmail is read when the dialog
     * opens and serves as the auto-login fallback when the session's email is blank after the
     * update.
     */
    private void showPasswordResetDialog() {
        final String recoveryEmail = session.getRecoveryEmail();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        MaterialCardView card = createAuthCard();
        LinearLayout body = createAuthContent(card);
        body.addView(createAuthText("Restablecer contraseña", 22,
                com.google.android.material.R.attr.colorOnSurface));
        body.addView(createAuthText("Elige una contraseña nueva y confírmala para proteger tu cuenta.",
                14, com.google.android.material.R.attr.colorOnSurfaceVariant),
                authLayoutParams(8, 0));

        TextInputLayout passwordLayout = addAuthInput(body,
                "Contraseña nueva (mínimo 6 caracteres)",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, true, 20);
        TextInputLayout confirmLayout = addAuthInput(body, "Confirmar contraseña",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, true, 12);
        final TextInputEditText password =
                (TextInputEditText) passwordLayout.getEditText();
        final TextInputEditText confirmation =
                (TextInputEditText) confirmLayout.getEditText();
        final TextView error = createAuthText("", 13,
                com.google.android.material.R.attr.colorError);
        error.setVisibility(View.GONE);
        body.addView(error, authLayoutParams(10, 0));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        MaterialButton later = createAuthButton("Ahora no", false);
        MaterialButton save = createAuthButton("Guardar contraseña", true);
        buttons.addView(save, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams laterParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        laterParams.topMargin = dp(12);
        buttons.addView(later, laterParams);
        body.addView(buttons, authLayoutParams(20, 0));
        dialog.setContentView(card);
        // Not cancelable, so the user must either save or choose Ahora no, and both paths decide
        // the session state.
        dialog.setCancelable(false);

        // Skipping signs out and returns to login with the email prefilled.
        UiUtils.setDebouncedClickListener(later, v -> {
            session.logout();
            session.clearRecoveryEmail();
            dialog.dismiss();
            showFragment(LoginFragment.newWithPrefilledEmail(recoveryEmail), false);
        });

        UiUtils.setDebouncedClickListener(save, v -> {
            // Earlier errors are cleared first. A password shorter than 6 characters or a
            // mismatched confirmation stops before any network call.
            String newPassword = password != null && password.getText() != null
                    ? password.getText().toString() : "";
            String confirmedPassword = confirmation != null && confirmation.getText() != null
                    ? confirmation.getText().toString() : "";
            passwordLayout.setError(null);
            confirmLayout.setError(null);
            error.setVisibility(View.GONE);
            if (newPassword.length() < 6) {
                passwordLayout.setError("La contraseña debe tener al menos 6 caracteres.");
                return;
            }
            if (!newPassword.equals(confirmedPassword)) {
                confirmLayout.setError("Las contraseñas no coinciden.");
                return;
            }
            // The button stays disabled during the request and is re-enabled only on failure, so
            // repeated taps cannot send two updates.
            save.setEnabled(false);
            save.setText("Actualizando…");
            repository.updatePassword(newPassword, result -> {
                if (isFinishing() || isDestroyed()) return;
                if (!result.ok) {
                    save.setEnabled(true);
                    save.setText("Guardar contraseña");
                    error.setText(result.friendlyMessage());
                    error.setVisibility(View.VISIBLE);
                    return;
                }

                // The session's stored email takes precedence, and the email captured when the
                // dialog opened is the fallback.
                String effectiveRecoveryEmail = session.getRecoveryEmail();
                if (effectiveRecoveryEmail == null || effectiveRecoveryEmail.trim().isEmpty()) {
                    effectiveRecoveryEmail = recoveryEmail;
                }
                if (effectiveRecoveryEmail == null || effectiveRecoveryEmail.trim().isEmpty()) {
                    // Sin el correo asociado al enlace no se inicia sesión automáticamente.
                    finishPasswordResetFallback(dialog, "");
                    return;
                }
                final String autoLoginEmail = effectiveRecoveryEmail.trim();

                // Con la clave nueva se inicia sesión; si falla, se vuelve al login.
                error.setText("Contraseña actualizada. Iniciando sesión…");
                error.setVisibility(View.VISIBLE);
                save.setText("Iniciando sesión…");
                // Logs in with the new password and the pending role. Success clears the recovery
                // email and enters through the splash; failure signs out and prefills the email on
                // login.
                repository.login(autoLoginEmail, newPassword,
                        session.getPendingRole(), true, loginResult -> {
                    if (isFinishing() || isDestroyed()) return;
                    if (loginResult.ok && loginResult.data != null) {
                        session.clearRecoveryEmail();
                        dialog.dismiss();
                        enterMainAfterCeremony();
                    } else {
                        finishPasswordResetFallback(dialog, autoLoginEmail);
                    }
                });
            });
        });
        showOwnedDialog(dialog);
        styleAuthDialog(dialog);
    }

    /**
     * Shared end of the reset flow when auto-login is impossible or fails. An empty email leaves
     * the login field blank.
     */
    private void finishPasswordResetFallback(Dialog dialog, String email) {
        session.logout();
        session.clearRecoveryEmail();
        dialog.dismiss();
        showFragment(LoginFragment.newWithPrefilledEmail(email), false);
        Snackbar.make(findViewById(R.id.fragment_container),
                "Contraseña actualizada. Inicia sesión.", Snackbar.LENGTH_LONG).show();
    }

    /**
     * Offers to resend the recovery link when this device lacks the PKCE
     * verifier needed to complete it.
     */
    private void showRecoveryResendDialog() {
        String storedEmail = session.getRecoveryEmail();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        MaterialCardView card = createAuthCard();
        LinearLayout body = createAuthContent(card);
        body.addView(createAuthText("Volver a enviarte el enlace", 22,
                com.google.android.material.R.attr.colorOnSurface));
        // With a non-blank stored email the field is filled and locked; without one the user types
        // the address used for recovery.
        body.addView(createAuthText(storedEmail == null || storedEmail.trim().isEmpty()
                        ? "Este enlace ya no es válido en este teléfono. Escribe el mismo correo "
                        + "con el que pediste la recuperación y te enviaremos uno nuevo."
                        : "Este enlace ya no es válido en este teléfono. "
                        + "Enviaremos uno nuevo al mismo correo.",
                14, com.google.android.material.R.attr.colorOnSurfaceVariant),
                authLayoutParams(8, 0));
        TextInputLayout emailLayout = addAuthInput(body, "Correo electrónico",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                false, 20);
        final TextInputEditText emailInput =
                (TextInputEditText) emailLayout.getEditText();
        if (emailInput != null && storedEmail != null) {
            emailInput.setText(storedEmail);
        }
        if (emailInput != null && storedEmail != null && !storedEmail.trim().isEmpty()) {
            emailInput.setEnabled(false);
        }
        TextView status = createAuthText("", 13,
                com.google.android.material.R.attr.colorOnSurfaceVariant);
        status.setVisibility(View.GONE);
        body.addView(status, authLayoutParams(8, 0));
        MaterialButton resend = createAuthButton("Enviarme otro enlace", true);
        LinearLayout.LayoutParams resendParams = authLayoutParams(20, 0);
        resendParams.gravity = Gravity.END;
        body.addView(resend, resendParams);
        dialog.setContentView(card);
        dialog.setCancelable(true);
        // The typed email is trimmed and validated first, and the button is disabled while the
        // request runs.
        UiUtils.setDebouncedClickListener(resend, v -> {
            String email = emailInput != null && emailInput.getText() != null
                    ? emailInput.getText().toString().trim() : "";
            if (!UiUtils.isValidEmail(email)) {
                emailLayout.setError(getString(R.string.invalid_email));
                return;
            }
            emailLayout.setError(null);
            resend.setEnabled(false);
            resend.setText("Enviando…");
            repository.resetPassword(email, result -> {
                if (isFinishing() || isDestroyed()) return;
                // On success the same button becomes the acknowledgement. Its listener is
                // replaced, so the next tap closes the dialog and opens login prefilled with the
                // sent address.
                if (result.ok) {
                    status.setText("Te enviamos un enlace nuevo. Revisa tu correo.");
                    status.setVisibility(View.VISIBLE);
                    emailInput.setEnabled(false);
                    resend.setEnabled(true);
                    resend.setText("Entendido");
                    UiUtils.setDebouncedClickListener(resend, ok -> {
                        dialog.dismiss();
                        showFragment(LoginFragment.newWithPrefilledEmail(email), false);
                    });
                } else {
                    // On failure the button returns to its resend role and the friendly message is
                    // shown in the status line.
                    resend.setEnabled(true);
                    resend.setText("Enviarme otro enlace");
                    status.setText(result.friendlyMessage());
                    status.setVisibility(View.VISIBLE);
                }
            });
        });
        showOwnedDialog(dialog);
        styleAuthDialog(dialog);
    }

    /**
     * Rounded, outlined card colored from theme attributes, so it follows light and dark themes.
     */
    private MaterialCardView createAuthCard() {
        MaterialCardView card = new MaterialCardView(this);
        card.setCardBackgroundColor(UiUtils.resolveThemeColor(
                this, com.google.android.material.R.attr.colorSurface));
        card.setRadius(dp(22));
        card.setCardElevation(dp(6));
        card.setStrokeWidth(dp(1));
        card.setStrokeColor(ColorStateList.valueOf(UiUtils.resolveThemeColor(
                this, com.google.android.material.R.attr.colorSurfaceVariant)));
        card.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return card;
    }

    /**
     * Adds the padded column to the card and returns the column; callers add their views to it,
     * not to the card.
     */
    private LinearLayout createAuthContent(MaterialCardView card) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(24), dp(24), dp(24), dp(24));
        card.addView(column);
        return column;
    }

    /**
     * setTextSize with one argument takes sp, and the color is resolved from a theme attribute.
     */
    private TextView createAuthText(String value, float sizeSp, int colorAttr) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(sizeSp);
        text.setTextColor(UiUtils.resolveThemeColor(this, colorAttr));
        return text;
    }

    /**
     * Adds the field to parent with the given top margin and returns the layout; callers read the
     * text field back through getEditText.
     */
    private TextInputLayout addAuthInput(LinearLayout parent, String hint,
                                         int inputType, boolean passwordToggle, int topDp) {
        TextInputLayout layout = new TextInputLayout(this);
        layout.setHint(hint);
        layout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        if (passwordToggle) layout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        TextInputEditText input = new TextInputEditText(this);
        input.setSingleLine(true);
        input.setInputType(inputType);
        input.setTextColor(UiUtils.resolveThemeColor(
                this, com.google.android.material.R.attr.colorOnSurface));
        layout.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        parent.addView(layout, authLayoutParams(topDp, 0));
        return layout;
    }

    /**
     * Primary buttons use the primary color pair; others use the surface-variant pair.
     */
    private MaterialButton createAuthButton(String value, boolean primary) {
        MaterialButton button = new MaterialButton(this);
        button.setText(value);
        button.setCornerRadius(dp(14));
        button.setMinHeight(dp(48));
        button.setPadding(dp(16), button.getPaddingTop(), dp(16),
                button.getPaddingBottom());
        int background = UiUtils.resolveThemeColor(
                this, primary ? com.google.android.material.R.attr.colorPrimary
                        : com.google.android.material.R.attr.colorSurfaceVariant);
        int foreground = UiUtils.resolveThemeColor(
                this, primary ? com.google.android.material.R.attr.colorOnPrimary
                        : com.google.android.material.R.attr.colorOnSurface);
        button.setBackgroundTintList(ColorStateList.valueOf(background));
        button.setTextColor(foreground);
        return button;
    }

    private LinearLayout.LayoutParams authLayoutParams(int topDp, int bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        params.bottomMargin = dp(bottomDp);
        return params;
    }

    /**
     * Rounds to the nearest pixel: with density 2.75, dp(22) is 60.5 and becomes 61.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Called after the dialog is shown. Width is the smaller of 440 dp and the screen width minus
     * 32 dp: on a 1080 px screen at density 2.75 that is min(1210, 992) = 992 px.
     */
    private void styleAuthDialog(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        int maxWidth = dp(440);
        int screenMargin = dp(32);
        int width = Math.min(maxWidth,
                getResources().getDisplayMetrics().widthPixels - screenMargin);
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Extracts either a worker id or a job id. Links with the custom scheme and host trabajador or
     * oferta use the last path segment. On the two https hosts the id query parameter is a worker
     * id when the path ends in /trabajador.html; otherwise it is a job id, and a path ending in
     * ofertas/77 supplies 77 when the parameter is missing.
     */
    private void handleDeepLink(Intent intent) {
        if (intent == null || intent.getData() == null) return;
        Uri data = intent.getData();
        if (!Intent.ACTION_VIEW.equals(intent.getAction())) return;
        String jobId = null;
        String workerId = null;
        if ("valvivan".equals(data.getScheme()) && "trabajador".equals(data.getHost())) {
            workerId = data.getLastPathSegment();
        } else if ("valvivan".equals(data.getScheme()) && "oferta".equals(data.getHost())) {
            jobId = data.getLastPathSegment();
        } else if ("https".equals(data.getScheme()) &&
                ("profile-pages.example".equals(data.getHost())
                        || "jobsite.example".equals(data.getHost()))) {
            jobId = data.getQueryParameter("id");
            String path = data.getPath();
            if (path != null && path.endsWith("/trabajador.html")) {
                workerId = jobId;
                jobId = null;
            } else if (jobId == null || jobId.isEmpty()) {
                java.util.List<String> segments = data.getPathSegments();
                if (segments.size() >= 2
                        && "ofertas".equals(segments.get(segments.size() - 2))) {
                    jobId = segments.get(segments.size() - 1);
                }
            }
        }
        // A valid worker id wins. An invalid or absent one falls through to the job id, which must
        // also pass isSafePushId.
        if (isSafePushId(workerId)) {
            pendingDeepLinkWorkerId = workerId;
            openPendingWorkerDeepLink();
            return;
        }
        if (!isSafePushId(jobId)) return;

        pendingDeepLinkJobId = jobId;
        openPendingDeepLink();
    }

    /**
     * Does nothing until the session is logged in and a tab root is current, which leaves the id
     * pending. Once it proceeds the id is cleared before the fetch, so a failed fetch shows its
     * message once and is not retried.
     */
    private void openPendingWorkerDeepLink() {
        if (pendingDeepLinkWorkerId == null || !session.isLoggedIn()) return;
        Fragment current = currentFragment();
        if (current == null || !isTabRoot(current)) return;
        String workerId = pendingDeepLinkWorkerId;
        pendingDeepLinkWorkerId = null;
        repository.getPublicWorker(workerId, result -> {
            if (!isFinishing() && result.ok && result.data != null) {
                openWorkerDetail(result.data);
            } else if (!isFinishing()) {
                Snackbar.make(findViewById(R.id.fragment_container),
                        result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Uses the same waiting rule as the worker link; openJobDetail validates the id again and
     * pushes the detail screen onto the back stack.
     */
    private void openPendingDeepLink() {
        if (pendingDeepLinkJobId == null) return;
        if (!session.isLoggedIn()) return;
        Fragment current = currentFragment();
        if (current == null || !isTabRoot(current)) return;
        String jobId = pendingDeepLinkJobId;
        pendingDeepLinkJobId = null;
        openJobDetail(jobId);
    }

    /**
     * An empty report is cleared without a dialog. Sharing or Borrar clears the stored report;
     * simply cancelling leaves it stored, so it appears again on the next fresh start.
     */
    private void showCrashReport() {
        final String report = CrashHandler.readReport(this);
        if (report.isEmpty()) {
            CrashHandler.clearReport(this);
            return;
        }
        TextView reportText = new TextView(this);
        reportText.setText(report);
        reportText.setTextIsSelectable(true);
        reportText.setTextSize(11);
        // Converts 16 dp to pixels by truncating, not rounding.
        int padding = (int) (getResources().getDisplayMetrics().density * 16);
        reportText.setPadding(padding, padding, padding, padding);
        ScrollView reportScroller = new ScrollView(this);
        reportScroller.addView(reportText);
        crashDialog = new AlertDialog.Builder(this)
                .setTitle("La app se cerró la vez anterior")
                .setMessage("Este es el error exacto. Compártelo con ValviVan para corregirlo.")
                .setView(reportScroller)
                .setPositiveButton("Compartir", (d, w) -> {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, report);
                    startActivity(Intent.createChooser(share, "Compartir el error"));
                    CrashHandler.clearReport(this);
                })
                .setNegativeButton("Borrar", (d, w) -> CrashHandler.clearReport(this))
                .setCancelable(true)
                .create();
        showOwnedDialog(crashDialog);
    }

    /**
     * Shows a dialog tracked in ownedDialogs so onDestroy can dismiss it; if the
     * Activity is finishing or destroyed it is dismissed instead of shown.
     */
    private <T extends Dialog> T showOwnedDialog(T dialog) {
        if (dialog == null) return null;
        if (isFinishing() || isDestroyed()) {
            dialog.dismiss();
            return dialog;
        }
        ownedDialogs.add(dialog);
        dialog.setOnDismissListener(d -> ownedDialogs.remove(dialog));
        dialog.show();
        return dialog;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the ad video that onPause paused and released.
        if (adsController != null) adsController.resumeActiveVideo();
        // Drop update state that no longer applies.
        UpdateWorker.clearStaleUpdateState(this);
        // An update downloaded while the app was away is installed on return, but only when the
        // user asked for it.
        consumeDownloadedUpdate();
        observeUpdateDownloadProgress();
        // The sensor service is looked up once; registration repeats on every resume because
        // onPause unregisters.
        if (shakeSensorManager == null) {
            shakeSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            if (shakeSensorManager != null) shakeSensor = shakeSensorManager.getDefaultSensor(
                    Sensor.TYPE_ACCELEROMETER);
        }
        if (shakeSensorManager != null && shakeSensor != null) {
            shakeSensorManager.registerListener(this, shakeSensor,
                    SensorManager.SENSOR_DELAY_UI);
        }
        // Envía las colas pendientes al volver a primer plano.
        if (repository != null) {
            repository.flushFeedbackQueue();
            repository.flushMetricsQueue();
        }
        MetricsLogger.sendPendingCrashReport(this);
        // The token refresh and the permission prompt only run for a logged-in session.
        if (session.isLoggedIn()) {
            PushManager.refreshToken(this);
            // Android 13+ exige permiso para notificaciones; se pide una sola vez.
            boolean needsNotificationPermission = Build.VERSION.SDK_INT >= 33
                    && ContextCompat.checkSelfPermission(this,
                            Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED;
            // The flag lives in this activity's own preferences and is set before asking, so after
            // a denial this code never prompts again.
            android.content.SharedPreferences prompts = getPreferences(MODE_PRIVATE);
            if (needsNotificationPermission
                    && !prompts.getBoolean("post_notifications_requested", false)) {
                prompts.edit().putBoolean("post_notifications_requested", true).apply();
                requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1301);
            }
        }
        // Queued navigations run before pending links, so the links see the screen the drained
        // navigations left.
        updateNotificationBadge();
        drainPendingNavigation();
        openPendingDeepLink();
        openPendingWorkerDeepLink();
        // Session flagged as expired: clear the stack and return to Welcome.
        if (session.isAuthExpired()) {
            session.setAuthExpired(false);
            getSupportFragmentManager().popBackStack(null,
                    androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            bottomNav.setVisibility(View.GONE);
            showFragment(new WelcomeFragment(), false);
            Snackbar.make(findViewById(R.id.fragment_container),
                    "Tu sesión caducó. Vuelve a iniciar sesión.",
                    Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Queued without a unique name on every onCreate. It runs once a network is connected and
     * passes force_open_check to the worker.
     */
    private void enqueueImmediateUpdateCheck() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UpdateWorker.class)
                .setConstraints(constraints)
                .setInputData(new Data.Builder().putBoolean("force_open_check", true).build())
                .build();
        WorkManager.getInstance(getApplicationContext()).enqueue(request);
    }

    /**
     * Removing this activity's observers first keeps a single observer, although onResume and
     * startUpdateDownload both call this method.
     */
    public void observeUpdateDownloadProgress() {
        LiveData<List<WorkInfo>> liveData = WorkManager.getInstance(getApplicationContext())
                .getWorkInfosForUniqueWorkLiveData("valvivan-update-download");
        liveData.removeObservers(this);
        liveData.observe(this, workInfos -> {
            if (isFinishing() || isDestroyed() || workInfos == null || workInfos.isEmpty()) return;
            WorkInfo running = null;
            WorkInfo succeeded = null;
            boolean hasUnfinished = false;
            boolean hasFailed = false;
            // Scans all work under the unique name. A running item supplies progress and any other
            // unfinished item means waiting. Among finished items the last succeeded one is kept
            // and any failure is noted.
            for (WorkInfo workInfo : workInfos) {
                if (workInfo.getState().isFinished()) {
                    if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                        succeeded = workInfo;
                    } else if (workInfo.getState() == WorkInfo.State.FAILED) {
                        hasFailed = true;
                    }
                    continue;
                }
                hasUnfinished = true;
                if (workInfo.getState() == WorkInfo.State.RUNNING) {
                    running = workInfo;
                }
            }
            Fragment fragment = currentFragment();
            // Only the notifications screen shows download state; elsewhere the change is ignored.
            if (!(fragment instanceof NotificationsFragment)) return;
            NotificationsFragment notifications = (NotificationsFragment) fragment;
            if (running != null) {
                Data progress = running.getProgress();
                notifications.showUpdateDownloadProgress(
                        progress.getInt("progress", 0),
                        progress.getLong("downloadedBytes", 0L),
                        progress.getLong("totalBytes", 0L));
                return;
            }
            // Nothing is running but work is still queued, so the screen keeps what it shows.
            if (hasUnfinished) return;

            SharedPreferences preferences = getSharedPreferences(
                    "automatic_updates", MODE_PRIVATE);
            // When all work has finished, a ready file wins over a failure. Progress shows 100%
            // with the byte counts of the succeeded run, or zeros when none is in the list.
            if (UpdateWorker.hasReadyDownloadedUpdate(this)) {
                Data progress = succeeded == null ? Data.EMPTY : succeeded.getProgress();
                notifications.showUpdateDownloadProgress(100,
                        progress.getLong("downloadedBytes", 0L),
                        progress.getLong("totalBytes", 0L));
            } else if (hasFailed) {
                notifications.showUpdateDownloadFailed();
            }
        });
    }

    /**
     * Once downloaded_apk is set, the downloaded_* keys are removed on every path, whether or not
     * an install starts, so one download leads to at most one install prompt. Downloads the user
     * did not request are dropped from the preferences without prompting.
     */
    private void consumeDownloadedUpdate() {
        SharedPreferences prefs = getSharedPreferences("automatic_updates", MODE_PRIVATE);
        if (!prefs.getBoolean("downloaded_apk", false)) return;
        if (!UpdateWorker.hasReadyDownloadedUpdate(this)) {
            prefs.edit()
                    .remove("downloaded_apk")
                    .remove("downloaded_apk_path")
                    .remove("downloaded_version_code")
                    .apply();
            return;
        }
        if (!prefs.getBoolean("download_requested_by_user", false)) {
            prefs.edit()
                    .remove("downloaded_apk")
                    .remove("downloaded_apk_path")
                    .remove("downloaded_version_code")
                    .apply();
            return;
        }

        String path = prefs.getString("downloaded_apk_path", null);
        prefs.edit()
                .remove("downloaded_apk")
                .remove("downloaded_apk_path")
                .remove("downloaded_version_code")
                .remove("download_requested_by_user")
                .apply();
        if (path == null || isFinishing() || isDestroyed()) return;

        try {
            java.io.File apk = new java.io.File(path);
            // The file must sit directly in the updates folder of the app's external files
            // directory. The comparison uses canonical paths, which resolve dot segments and
            // symbolic links first.
            java.io.File updateDir = new java.io.File(getExternalFilesDir(null), "updates");
            if (!apk.isFile()
                    || !apk.getCanonicalFile().getParentFile().equals(updateDir.getCanonicalFile())) {
                return;
            }
            // The URI comes from this app's FileProvider with read permission granted to the
            // installer. The update notification is cancelled only when an installer activity
            // exists.
            Uri apkUri = FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", apk);
            Intent installIntent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(apkUri,
                            "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (installIntent.resolveActivity(getPackageManager()) == null) return;
            UpdateWorker.cancelUpdateNotification(this);
            startActivity(installIntent);
        } catch (Exception ignored) {
        }
    }

    /**
     * A ready file is installed at once; otherwise a download starts only when an update is
     * pending, and the observer is attached so progress reaches the notifications screen.
     */
    public void startUpdateDownload() {
        if (UpdateWorker.hasReadyDownloadedUpdate(this)) {
            // Already downloaded: go straight to install.
            consumeDownloadedUpdate();
            return;
        }
        if (!UpdateWorker.hasPendingUpdate(this)) {
            Snackbar.make(findViewById(R.id.fragment_container),
                    "No hay una actualización pendiente para descargar.",
                    Snackbar.LENGTH_SHORT).show();
            return;
        }
        UpdateWorker.enqueueDownload(this);
        observeUpdateDownloadProgress();
    }

    @Override
    protected void onPause() {
        // The ad controller releases its player and the sensor listener is removed before the
        // activity leaves the foreground.
        if (adsController != null) adsController.pauseAndRelease();
        if (shakeSensorManager != null) shakeSensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // gForce is the acceleration magnitude in multiples of standard gravity, about 1 at rest.
        if (event == null || event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;
        float gForce = (float) Math.sqrt(
                (event.values[0] * event.values[0]
                        + event.values[1] * event.values[1]
                        + event.values[2] * event.values[2])
                        / (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH));
        long now = System.currentTimeMillis();
        // A reading counts as a shake only above 2.35 and at least 250 ms after the previous
        // counted shake.
        if (gForce <= 2.35f || now - lastShakeAt <= 250) return;
        lastShakeAt = now;
        // The first shake opens a 900 ms window and a second one inside it opens the dialog. Peaks
        // at 0 ms and 400 ms give two counts, while peaks 1,000 ms apart restart the window each
        // time and never reach two.
        if (now - shakeWindowAt > 900) {
            shakeWindowAt = now;
            shakeCount = 0;
        }
        shakeCount++;
        if (shakeCount >= 2 && now - shakeWindowAt < 900) {
            shakeCount = 0;
            showFeedbackDialog();
        }
    }

    /**
     * Needs a logged-in session. The screenshot is taken before any dialog view exists, so it
     * shows the screen the user was looking at.
     */
    private void showFeedbackDialog() {
        if (feedbackDialogOpen || isFinishing() || !session.isLoggedIn()) return;
        Bitmap captured = null;
        try {
            View root = getWindow().getDecorView().getRootView();
            // A root that is not laid out has no valid bitmap size; the dialog
            // then opens without a screenshot.
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                captured = Bitmap.createBitmap(
                        root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(captured));
            }
        } catch (Exception ignored) {
            // The feedback dialog remains usable without its optional screenshot.
        }
        final Bitmap screenshot = captured;
        feedbackDialogOpen = true;

        float density = getResources().getDisplayMetrics().density;
        // Local density converter for this dialog, which rounds exactly like dp.
        java.util.function.IntUnaryOperator dp =
                value -> Math.round(value * density);
        int surface = UiUtils.resolveThemeColor(this,
                com.google.android.material.R.attr.colorSurface);
        int onSurface = UiUtils.resolveThemeColor(this,
                com.google.android.material.R.attr.colorOnSurface);
        int onSurfaceVariant = UiUtils.resolveThemeColor(this,
                com.google.android.material.R.attr.colorOnSurfaceVariant);
        int primary = UiUtils.resolveThemeColor(this,
                com.google.android.material.R.attr.colorPrimary);
        int onPrimary = UiUtils.resolveThemeColor(this,
                com.google.android.material.R.attr.colorOnPrimary);
        int tertiary = UiUtils.resolveThemeColor(this,
                com.google.android.material.R.attr.colorTertiary);
        int onTertiary = UiUtils.resolveThemeColor(this,
                com.google.android.material.R.attr.colorOnTertiary);
        int strongLine = UiUtils.resolveThemeColor(this,
                com.google.android.material.R.attr.colorSurfaceVariant);

        MaterialCardView card = new MaterialCardView(this);
        card.setCardBackgroundColor(surface);
        card.setRadius(dp.applyAsInt(20));
        card.setStrokeWidth(dp.applyAsInt(1));
        card.setStrokeColor(strongLine);
        card.setCardElevation(dp.applyAsInt(1));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp.applyAsInt(22), dp.applyAsInt(22),
                dp.applyAsInt(22), dp.applyAsInt(18));
        card.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        MaterialCardView iconBadge = new MaterialCardView(this);
        iconBadge.setRadius(dp.applyAsInt(24));
        iconBadge.setCardBackgroundColor(tertiary);
        iconBadge.setCardElevation(0);
        ImageView flag = new ImageView(this);
        flag.setImageResource(R.drawable.ic_flag_report);
        flag.setColorFilter(onTertiary);
        flag.setContentDescription("Icono de reporte");
        iconBadge.addView(flag, new FrameLayout.LayoutParams(
                dp.applyAsInt(44), dp.applyAsInt(44)));
        header.addView(iconBadge, new LinearLayout.LayoutParams(
                dp.applyAsInt(44), dp.applyAsInt(44)));

        LinearLayout title = new LinearLayout(this);
        title.setOrientation(LinearLayout.VERTICAL);
        title.setPadding(dp.applyAsInt(12), 0, 0, 0);
        TextView titleText = new TextView(this);
        titleText.setText("Reportar");
        TypedValue appearance = new TypedValue();
        if (getTheme().resolveAttribute(
                com.google.android.material.R.attr.textAppearanceTitleLarge,
                appearance, true)) {
            titleText.setTextAppearance(appearance.resourceId);
        }
        titleText.setTextColor(onSurface);
        title.addView(titleText);
        TextView subtitle = new TextView(this);
        subtitle.setText("Tu mensaje llega directo al equipo de ValviVan");
        subtitle.setTextSize(13);
        subtitle.setTextColor(onSurfaceVariant);
        title.addView(subtitle);
        header.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        MaterialCardView typeCard = new MaterialCardView(this);
        typeCard.setCardBackgroundColor(surface);
        typeCard.setRadius(dp.applyAsInt(12));
        typeCard.setStrokeWidth(dp.applyAsInt(1));
        typeCard.setStrokeColor(strongLine);
        typeCard.setCardElevation(0);
        LinearLayout.LayoutParams typeCardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp.applyAsInt(52));
        typeCardParams.topMargin = dp.applyAsInt(20);
        MaterialButtonToggleGroup type = new MaterialButtonToggleGroup(this);
        type.setSingleSelection(true);
        type.setSelectionRequired(true);
        type.setOrientation(LinearLayout.HORIZONTAL);
        type.setPadding(dp.applyAsInt(2), dp.applyAsInt(2),
                dp.applyAsInt(2), dp.applyAsInt(2));
        MaterialButton error = new MaterialButton(this);
        error.setId(View.generateViewId());
        error.setText("Error");
        error.setCheckable(true);
        error.setCornerRadius(dp.applyAsInt(10));
        error.setStrokeWidth(0);
        error.setInsetTop(0);
        error.setInsetBottom(0);
        error.setElevation(0);
        MaterialButton suggestion = new MaterialButton(this);
        suggestion.setId(View.generateViewId());
        suggestion.setText("Sugerencia");
        suggestion.setCheckable(true);
        suggestion.setCornerRadius(dp.applyAsInt(10));
        suggestion.setStrokeWidth(0);
        suggestion.setInsetTop(0);
        suggestion.setInsetBottom(0);
        suggestion.setElevation(0);
        type.addView(error, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        type.addView(suggestion, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        Runnable refreshTypeVisual = () -> {
            boolean isError = type.getCheckedButtonId() == error.getId();
            // Active state uses the primary color; inactive has no tint so
            // the toggle group surface provides the neutral background.
            error.setBackgroundTintList(ColorStateList.valueOf(
                    isError ? primary : Color.TRANSPARENT));
            error.setTextColor(isError ? onPrimary : onSurface);
            suggestion.setBackgroundTintList(ColorStateList.valueOf(
                    isError ? Color.TRANSPARENT : primary));
            suggestion.setTextColor(isError ? onSurface : onPrimary);
        };
        // The group is single-selection with selection required, so exactly one button is checked
        // at a time and Error is the default.
        type.addOnButtonCheckedListener((group, checkedId, checked) ->
                refreshTypeVisual.run());
        type.check(error.getId());
        refreshTypeVisual.run();
        typeCard.addView(type, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(typeCard, typeCardParams);

        TextInputLayout messageLayout = new TextInputLayout(this);
        messageLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        messageLayout.setBoxCornerRadii(dp.applyAsInt(12), dp.applyAsInt(12),
                dp.applyAsInt(12), dp.applyAsInt(12));
        messageLayout.setBoxStrokeColorStateList(new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_focused},
                        new int[0]
                },
                new int[]{primary, onSurfaceVariant}));
        messageLayout.setHint("Cuéntanos qué ocurrió o qué mejorarías");
        messageLayout.setCounterEnabled(true);
        // The counter only displays the limit; the send handler enforces the same 2000 characters
        // on the trimmed text.
        messageLayout.setCounterMaxLength(2000);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = dp.applyAsInt(18);
        messageLayout.addView(new TextInputEditText(this),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        EditText message = messageLayout.getEditText();
        message.setGravity(Gravity.TOP | Gravity.START);
        message.setMinLines(3);
        message.setMaxLines(7);
        message.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Clear the error as soon as the text becomes valid; sending revalidates.
        message.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(
                    CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(
                    CharSequence s, int start, int before, int count) {
                // Measures the trimmed text, so a message of only spaces counts as 0 and keeps its
                // error.
                int valid = s == null ? 0 : s.toString().trim().length();
                if (valid >= 1 && valid <= 2000) messageLayout.setError(null);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        content.addView(messageLayout, messageParams);

        MaterialCardView captureCard = new MaterialCardView(this);
        captureCard.setCardBackgroundColor(strongLine);
        captureCard.setRadius(dp.applyAsInt(14));
        captureCard.setStrokeWidth(dp.applyAsInt(1));
        captureCard.setStrokeColor(strongLine);
        captureCard.setCardElevation(0);
        LinearLayout captureRow = new LinearLayout(this);
        captureRow.setGravity(Gravity.CENTER_VERTICAL);
        captureRow.setPadding(
                dp.applyAsInt(10),
                dp.applyAsInt(8),
                dp.applyAsInt(12),
                dp.applyAsInt(8));

        ShapeableImageView preview = new ShapeableImageView(this);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        preview.setShapeAppearanceModel(
                preview.getShapeAppearanceModel().toBuilder()
                        .setAllCornerSizes(dp.applyAsInt(12))
                        .build());
        preview.setContentDescription(screenshot == null
                ? "Captura no disponible"
                : "Vista previa de la captura");
        if (screenshot != null) {
            preview.setImageBitmap(screenshot);
        } else {
            preview.setImageResource(R.drawable.ic_flag_report);
            preview.setColorFilter(tertiary);
        }
        captureRow.addView(preview, new LinearLayout.LayoutParams(
                dp.applyAsInt(56), dp.applyAsInt(56)));

        LinearLayout captureText = new LinearLayout(this);
        captureText.setOrientation(LinearLayout.VERTICAL);
        captureText.setPadding(dp.applyAsInt(12), 0, 0, 0);
        TextView captureTitle = new TextView(this);
        captureTitle.setText(screenshot == null
                ? "Captura no disponible en esta pantalla"
                : "Adjuntar captura de pantalla (opcional)");
        captureTitle.setTextSize(14);
        captureTitle.setTextColor(onSurface);
        captureText.addView(captureTitle);
        TextView captureHint = new TextView(this);
        captureHint.setText(screenshot == null
                ? ""
                : "Toca para incluirla en el reporte");
        captureHint.setTextSize(12);
        captureHint.setTextColor(onSurfaceVariant);
        captureText.addView(captureHint);
        captureRow.addView(captureText, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        captureCard.addView(captureRow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams captureParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        captureParams.topMargin = dp.applyAsInt(14);
        captureParams.bottomMargin = dp.applyAsInt(4);
        content.addView(captureCard, captureParams);

        // Single-element array so the click lambda can flip it; the screenshot is excluded until
        // the user taps the card.
        boolean[] includeCapture = {false};
        captureCard.setEnabled(screenshot != null);
        if (screenshot == null) captureCard.setAlpha(0.65f);
        // Each tap toggles inclusion, with the hint text and the primary-colored outline showing
        // the state.
        UiUtils.setDebouncedClickListener(captureCard, v -> {
            if (screenshot == null) return;
            includeCapture[0] = !includeCapture[0];
            captureHint.setText(includeCapture[0]
                    ? "Captura adjunta al reporte"
                    : "Toca para incluirla en el reporte");
            captureCard.setStrokeColor(includeCapture[0] ? primary : strongLine);
        });

        // Caps the dialog height so only the form content scrolls.
        ScrollView formScroller = new ScrollView(this) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int maxHeight = Math.round(
                        getResources().getDisplayMetrics().heightPixels * 0.82f);
                int mode = MeasureSpec.getMode(heightSpec);
                int available = mode == MeasureSpec.UNSPECIFIED
                        ? maxHeight
                        : MeasureSpec.getSize(heightSpec);
                super.onMeasure(widthSpec,
                        MeasureSpec.makeMeasureSpec(
                                Math.min(available, maxHeight),
                                MeasureSpec.AT_MOST));
            }
        };
        formScroller.setFillViewport(true);
        formScroller.addView(card, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Both buttons get null listeners and the send handler is installed after show.
        // AlertDialog creates its buttons only when shown, and a builder listener would close the
        // dialog before validation could run.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(formScroller)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Enviar", null)
                .create();
        // A finishing activity frees the screenshot and shows nothing.
        if (isFinishing() || isDestroyed()) {
            if (screenshot != null && !screenshot.isRecycled()) screenshot.recycle();
            return;
        }
        ownedDialogs.add(dialog);
        // Dismissal by a button, back press or onDestroy resets the open flag and recycles the
        // screenshot. Encoding runs synchronously before the send handler's dismiss, so the bitmap
        // is still valid while it is read.
        dialog.setOnDismissListener(ignored -> {
            ownedDialogs.remove(dialog);
            feedbackDialogOpen = false;
            if (screenshot != null && !screenshot.isRecycled()) screenshot.recycle();
        });
        dialog.show();
        if (dialog.getWindow() != null) {
            // Dialog width is the smaller of the screen width minus 32 dp and 560 dp.
            dialog.getWindow().setLayout(
                    Math.min(getResources().getDisplayMetrics().widthPixels
                            - dp.applyAsInt(32), dp.applyAsInt(560)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        MaterialButton send = (MaterialButton)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        cancel.setTextColor(primary);
        cancel.setMinHeight(dp.applyAsInt(48));
        send.setBackgroundTintList(ColorStateList.valueOf(primary));
        send.setTextColor(onPrimary);
        send.setCornerRadius(dp.applyAsInt(12));
        send.setMinHeight(dp.applyAsInt(48));
        send.setPadding(dp.applyAsInt(18), send.getPaddingTop(),
                dp.applyAsInt(18), send.getPaddingBottom());
        // Both dialog buttons get a 48dp height and a small gap between them.
        ViewGroup.LayoutParams cancelLayout = cancel.getLayoutParams();
        if (cancelLayout instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams cancelParams =
                    (LinearLayout.LayoutParams) cancelLayout;
            cancelParams.height = dp.applyAsInt(48);
            cancelParams.rightMargin = dp.applyAsInt(4);
            cancel.setLayoutParams(cancelLayout);
        }
        ViewGroup.LayoutParams sendLayout = send.getLayoutParams();
        if (sendLayout instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams sendParams =
                    (LinearLayout.LayoutParams) sendLayout;
            sendParams.height = dp.applyAsInt(48);
            sendParams.leftMargin = dp.applyAsInt(4);
            send.setLayoutParams(sendLayout);
        }
        Button sendButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        UiUtils.setDebouncedClickListener(sendButton, v -> {
            // Validates the trimmed message against the same 1 to 2000 characters the counter
            // shows.
            String text = message.getText().toString().trim();
            if (text.isEmpty() || text.length() > 2000) {
                messageLayout.setError("Escribe entre 1 y 2000 caracteres");
                return;
            }
            messageLayout.setError(null);
            Fragment current = currentFragment();
            // The screen label is the fragment's simple class name without Fragment, so
            // HomeFragment becomes Home.
            String screen = current == null ? ""
                    : current.getClass().getSimpleName().replace("Fragment", "");
            String selectedType = type.getCheckedButtonId() == error.getId()
                    ? "error" : "sugerencia";
            String device = android.os.Build.MANUFACTURER + " "
                    + android.os.Build.MODEL;
            String osRelease = android.os.Build.VERSION.RELEASE;
            // The screenshot is only uploaded when the user chose to attach it.
            Runnable submit = () -> repository.reportFeedback(selectedType, text,
                    "2.11.52", device, osRelease, screen, "",
                    this::showFeedbackReportResult);
            if (!includeCapture[0] || screenshot == null) {
                submit.run();
                dialog.dismiss();
                return;
            }
            try {
                // Full image up to 200 KiB and a separate thumbnail up to 50 KiB.
                byte[] imageBytes = encodeFeedbackImage(
                        screenshot, 1280, 200 * 1024, 70);
                byte[] thumbnailBytes = encodeFeedbackImage(
                        screenshot, 320, 50 * 1024, 63);
                String encoded = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
                String thumbnail = Base64.encodeToString(
                        thumbnailBytes, Base64.NO_WRAP);
                // A thumbnail equal to the full image is rejected by throwing, which reaches the
                // catch below and sends the report without a photo.
                if (imageBytes == thumbnailBytes || encoded.equals(thumbnail)) {
                    throw new IllegalArgumentException(
                            "La miniatura debe ser distinta de la foto completa.");
                }
                repository.uploadPhoto("feedback", null, encoded, thumbnail, uploaded -> {
                    // If the upload fails, the report is still sent without the image.
                    String photoUrl = uploaded != null && uploaded.ok && uploaded.data != null
                            ? uploaded.data.optString(
                                    "photoUrl",
                                    uploaded.data.optString("url", ""))
                            : "";
                    repository.reportFeedback(selectedType, text,
                            "2.11.52", device, osRelease, screen, photoUrl,
                            this::showFeedbackReportResult);
                });
            } catch (Exception | OutOfMemoryError ignored) {
                submit.run(); // Never discard a written report because rendering failed.
            }
            // The dialog closes as soon as the upload is started. The result arrives later through
            // showFeedbackReportResult, which checks that the activity is still alive.
            dialog.dismiss();
        });
    }

    /**
     * Three outcomes: delivered shows a confirmation dialog and logs report_sent, queued offline
     * shows a snackbar, and a failure shows the friendly message.
     */
    private void showFeedbackReportResult(ApiResult<JSONObject> result) {
        if (isFinishing() || isDestroyed() || result == null) {
            return;
        }
        if (result.ok && !result.queued) {
            MetricsLogger.action(this, "report_sent");
            showOwnedDialog(new MaterialAlertDialogBuilder(this)
                    .setTitle("Reporte enviado")
                    .setMessage("Reporte enviado. Gracias, lo revisaremos.")
                    .setPositiveButton("Entendido", null)
                    .create());
        } else if (result.ok) {
            Snackbar.make(findViewById(R.id.fragment_container),
                    "Guardado para enviar cuando vuelva la conexión.",
                    Snackbar.LENGTH_LONG).show();
        } else {
            Snackbar.make(findViewById(R.id.fragment_container),
                    result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Only the width is capped by maxEdge; the height follows the aspect ratio. For each width it
     * tries JPEG qualities from startQuality down by 7 while at least 28, which is seven tries for
     * 70, and returns the first result within maxBytes. If none fits, the width drops to 75%
     * floored, 1080 to 810 to 607, until width 1 has been tried, then it throws.
     */
    private static byte[] encodeFeedbackImage(
            Bitmap source, int maxEdge, int maxBytes, int startQuality)
            throws java.io.IOException {
        // Try the requested dimensions first; on OutOfMemoryError or when the
        // size limit is not met, retry with a smaller raster.
        for (int targetEdge = Math.min(source.getWidth(), maxEdge); targetEdge > 0;
             targetEdge = Math.max(1, (int) Math.floor(targetEdge * 0.75))) {
            // The height is computed as a long so a very tall source fails with an IOException
            // instead of overflowing the int cast.
            long scaledHeight = Math.max(1L, Math.round(
                    (double) source.getHeight()
                            * ((double) targetEdge / source.getWidth())));
            if (scaledHeight > Integer.MAX_VALUE) {
                throw new java.io.IOException("Captura demasiado alta.");
            }
            Bitmap scaled = null;
            try {
                // When no scaling is needed the source itself is compressed, and the finally block
                // skips recycling it because the caller still owns it.
                scaled = source.getWidth() == targetEdge
                        ? source
                        : Bitmap.createScaledBitmap(
                                source, targetEdge, (int) scaledHeight, true);
                for (int quality = startQuality; quality >= 28; quality -= 7) {
                    // The initial buffer holds at most 16 KiB and grows as needed, so small limits
                    // do not pre-allocate large arrays.
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream(
                            Math.min(maxBytes, 16 * 1024));
                    if (!scaled.compress(Bitmap.CompressFormat.JPEG, quality, bytes)) {
                        throw new java.io.IOException("No se pudo comprimir la captura.");
                    }
                    byte[] encoded = bytes.toByteArray();
                    if (encoded.length <= maxBytes) return encoded;
                }
            } catch (OutOfMemoryError ignored) {
                // Fall through to a smaller raster instead of crashing the dialog.
            } finally {
                if (scaled != null && scaled != source && !scaled.isRecycled()) scaled.recycle();
            }
            // Width 1 maps to 1 again, so the loop must stop explicitly after trying it.
            if (targetEdge == 1) break;
        }
        throw new java.io.IOException("No se pudo reducir la captura al tamaño permitido.");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    protected void onDestroy() {
        // Dismiss every tracked dialog so none outlives this Activity.
        for (Dialog owned : new ArrayList<>(ownedDialogs)) {
            try {
                if (owned.isShowing()) owned.dismiss();
            } catch (RuntimeException ignored) {
                // La ventana del diálogo puede estar ya desprendida del WindowManager.
            }
        }
        ownedDialogs.clear();
        if (adsController != null) {
            adsController.destroy();
            adsController = null;
        }
        super.onDestroy();
        // Removing the ad callbacks stops the 30 minute loop and any pending first refresh.
        adsHandler.removeCallbacks(initialAdsRefresh);
        adsHandler.removeCallbacks(adsRefresh);
        if (crashDialog != null && crashDialog.isShowing()) crashDialog.dismiss();
        bannerHandler.removeCallbacks(hideBanner);
        notificationAnimationHandler.removeCallbacks(notificationAnimation);
        NetworkUtil.unregisterCallback(this, networkCallback);
        // A web auth link handed back to the browser ends onCreate before the receiver is
        // registered (session is still null then).
        if (session != null) unregisterReceiver(notificationReceiver);
    }

    /**
     * Going online hides the banner at once and cancels a delayed hide; the network callback then
     * shows the reconnection banner itself when needed.
     */
    private void updateOfflineBanner(boolean online) {
        if (online) {
            bannerHandler.removeCallbacks(hideBanner);
            offlineBanner.setVisibility(View.GONE);
        } else {
            offlineBannerIcon.setImageResource(R.drawable.ic_cloud_offline);
            offlineBannerText.setText(R.string.offline_banner);
            offlineBanner.setVisibility(View.VISIBLE);
        }
    }


    private Fragment currentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Screens not listed here, such as worker search or detail screens, map to an empty name,
     * which is still passed to the ads controller.
     */
    private String adsScreenName(Fragment fragment) {
        if (fragment instanceof HomeFragment) return "home";
        if (fragment instanceof DashboardFragment) return "dashboard";
        if (fragment instanceof ProfileFragment) return "profile";
        if (fragment instanceof MessagesFragment) return "messages";
        if (fragment instanceof SearchFragment) return "search";
        if (fragment instanceof MyJobsFragment) return "jobs";
        if (fragment instanceof InterestsFragment) return "interests";
        if (fragment instanceof NotificationsFragment) return "notifications";
        if (fragment instanceof CandidatesFragment) return "candidates";
        return "";
    }

    /**
     * Every gate must hold: splash finished, first delay elapsed, controller alive and a logged-in
     * session.
     */
    private void refreshAdsForCurrentScreen() {
        if (!splashFinished || !initialAdsDelayElapsed || adsController == null
                || session == null || !session.isLoggedIn()) return;
        adsController.refresh(adsScreenName(currentFragment()));
    }

    private void scheduleInitialAdsRefresh() {
        if (adsRefreshScheduled) return;
        adsRefreshScheduled = true;
        adsHandler.postDelayed(initialAdsRefresh, 1_200L);
    }

    /**
     * Job creation counts as a root only when not editing, and candidates only when not filtered
     * by a job. These are the screens where the bottom bar shows and pending links may open.
     */
    private boolean isTabRoot(Fragment fragment) {
        if (fragment instanceof CreateJobFragment) return !((CreateJobFragment) fragment).isEditing();
        if (fragment instanceof CandidatesFragment) return !((CandidatesFragment) fragment).isFilteredByJob();
        return fragment instanceof HomeFragment || fragment instanceof SearchFragment
                || fragment instanceof InterestsFragment
                || fragment instanceof NotificationsFragment
                || fragment instanceof ProfileFragment
                || fragment instanceof DashboardFragment
                || fragment instanceof MyJobsFragment
                || fragment instanceof WorkerSearchFragment;
    }

    /**
     * Besides toggling the bar, this is where deferred work resolves. Whenever a logged-in tab
     * root is current, the saved push route and any pending job or worker link are applied.
     */
    private void updateBottomNavVisibility() {
        Fragment fragment = currentFragment();
        boolean visible = fragment != null && isTabRoot(fragment)
                && session.isLoggedIn();
        bottomNav.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            processPendingPushRoute();
            openPendingDeepLink();
            openPendingWorkerDeepLink();
        }
    }

    /**
     * Commits are refused while finishing, after destruction, or once the fragment manager has
     * saved its state.
     */
    private boolean canCommit() {
        return !isFinishing() && !isDestroyed()
                && !getSupportFragmentManager().isStateSaved();
    }

    /**
     * Unlike runNavigationWhenSafe it has no key, so each deferred call is queued separately, even
     * repeated ones.
     */
    private void runWhenSafe(Runnable navigation) {
        if (canCommit()) {
            navigation.run();
        } else {
            pendingNavigation.add(navigation);
        }
    }

    /**
     * Builds a key from the class name plus the sorted arguments whose lowercased names contain id
     * and whose values are strings or numbers of 1 to 128 characters. A job detail with job_id 42
     * gives the class name followed by |job_id=42, so two taps on job 42 collide while job 43 gets
     * another key.
     */
    private String navigationKeyFor(Fragment fragment) {
        StringBuilder key = new StringBuilder(fragment.getClass().getName());
        Bundle arguments = fragment.getArguments();
        if (arguments == null) return key.toString();
        java.util.List<String> names = new java.util.ArrayList<>(arguments.keySet());
        names.sort(String::compareTo);
        for (String name : names) {
            // Only id-like arguments take part in the key, so taps for the same
            // entity collapse while different entity IDs stay distinct.
            if (!name.toLowerCase(java.util.Locale.ROOT).contains("id")) continue;
            Object value = arguments.get(name);
            if (!(value instanceof String) && !(value instanceof Number)) continue;
            String valueText = value.toString();
            if (valueText.isEmpty() || valueText.length() > 128) continue;
            key.append('|').append(name).append('=').append(valueText);
        }
        return key.toString();
    }

    private void runNavigationWhenSafe(Fragment fragment, Runnable navigation) {
        // Calls from other threads are reposted to the main looper, because the key sets and the
        // fragment manager are only touched there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            bannerHandler.post(() -> runNavigationWhenSafe(fragment, navigation));
            return;
        }
        String key = navigationKeyFor(fragment);
        // Ignore the same screen/entity while its navigation is still settling.
        if (navigationInProgressKeys.contains(key)) {
            return;
        }
        if (!canCommit()) {
            // A blocked navigation is queued once per key. The queued wrapper frees the key and
            // re-enters this method, so the checks run again when it drains.
            if (pendingNavigationKeys.add(key)) {
                pendingNavigation.add(() -> {
                    pendingNavigationKeys.remove(key);
                    runNavigationWhenSafe(fragment, navigation);
                });
            }
            return;
        }

        navigationInProgressKeys.add(key);
        try {
            navigation.run();
            // The key is released 350 ms after the navigation ran, through the decor view's
            // message queue. An exception releases it at once and is rethrown.
            getWindow().getDecorView().postDelayed(
                    () -> navigationInProgressKeys.remove(key), 350L);
        } catch (RuntimeException error) {
            navigationInProgressKeys.remove(key);
            throw error;
        }
    }

    /**
     * Runs each queued navigation in order while commits are allowed.
     */
    private void drainPendingNavigation() {
        while (!pendingNavigation.isEmpty()) {
            Runnable navigation = pendingNavigation.poll();
            if (navigation != null && canCommit()) navigation.run();
        }
    }

    /**
     * Reduced motion turns transitions off. Forward transactions also set pop animations for when
     * the back stack returns; tab switches clear the stack, so only enter and exit are set for
     * them.
     */
    private void applyFragmentAnimations(FragmentTransaction transaction, boolean forward) {
        if (AnimUtils.reduceMotion(this)) {
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        } else if (forward) {
            transaction.setCustomAnimations(R.anim.fade_in_cp, R.anim.fade_out_cp,
                    R.anim.fade_in_cp, R.anim.fade_out_cp);
        } else {
            transaction.setCustomAnimations(R.anim.fade_in_cp, R.anim.fade_out_cp);
        }
    }

    /**
     * Replaces the content with a fade, and with addToBack the previous screen returns on back.
     * Requests for the same class and ids within 350 ms are collapsed by runNavigationWhenSafe.
     */
    public void showFragment(Fragment fragment, boolean addToBack) {
        runNavigationWhenSafe(fragment, () -> {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            applyFragmentAnimations(t, true);
            t.replace(R.id.fragment_container, fragment);
            if (addToBack) t.addToBackStack(null);
            t.commit();
            // Barra inferior y anuncios se actualizan tras aplicar la transacción.
            getWindow().getDecorView().post(() -> {
                updateBottomNavVisibility();
                refreshAdsForCurrentScreen();
            });
        });
    }

    /**
     * Pops the whole back stack before replacing, so no earlier screen stays underneath the new
     * tab.
     */
    public void showTab(Fragment fragment) {
        runNavigationWhenSafe(fragment, () -> {
            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction t = fm.beginTransaction();
            applyFragmentAnimations(t, false);
            t.replace(R.id.fragment_container, fragment);
            t.commit();
            getWindow().getDecorView().post(() -> {
                updateBottomNavVisibility();
                refreshAdsForCurrentScreen();
            });
        });
    }

    /**
     * Always adds a back stack entry, with slide animations in both directions, so back returns to
     * the screen that pushed it.
     */
    public void pushFragment(Fragment fragment) {
        runNavigationWhenSafe(fragment, () -> {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            if (AnimUtils.reduceMotion(this)) {
                t.setTransition(FragmentTransaction.TRANSIT_NONE);
            } else {
                t.setCustomAnimations(
                        R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right);
            }
            t.replace(R.id.fragment_container, fragment);
            t.addToBackStack(null);
            t.commit();
            // The decor view post runs after the asynchronous commit is applied, so
            // currentFragment already returns the new screen.
            getWindow().getDecorView().post(() -> {
                updateBottomNavVisibility();
                refreshAdsForCurrentScreen();
            });
        });
    }

    /**
     * Clears the menu before inflating, because inflateMenu adds to the existing items. The
     * company role gets the company menu and every other role the worker menu.
     */
    private void inflateBottomNavMenu() {
        boolean company = "company".equals(session.getRole());
        bottomNav.getMenu().clear();
        bottomNav.inflateMenu(company ? R.menu.menu_bottom_company : R.menu.menu_bottom_worker);
    }

    /**
     * Maps the current fragment to its menu item, treating job creation as part of the dashboard
     * tab when it is not editing.
     */
    private void syncCheckedTab() {
        Fragment current = currentFragment();
        int id = -1;
        if (current instanceof HomeFragment) id = R.id.nav_home;
        else if (current instanceof SearchFragment) id = R.id.nav_search;
        else if (current instanceof WorkerSearchFragment) id = R.id.nav_search_workers;
        else if (current instanceof InterestsFragment) id = R.id.nav_interests;
        else if (current instanceof NotificationsFragment) id = R.id.nav_notifications;
        else if (current instanceof ProfileFragment) id = R.id.nav_profile;
        else if (current instanceof DashboardFragment) id = R.id.nav_dashboard;
        else if (current instanceof MyJobsFragment) id = R.id.nav_jobs;
        else if (current instanceof CreateJobFragment && !((CreateJobFragment) current).isEditing()) {
            id = R.id.nav_dashboard;
        }
        else if (current instanceof CandidatesFragment
                && !((CandidatesFragment) current).isFilteredByJob()) {
            id = R.id.nav_candidates;
        }
        // Only items present in the current menu are checked; on other screens the selection stays
        // as it was.
        if (id != -1 && bottomNav.getMenu().findItem(id) != null) bottomNav.getMenu().findItem(id).setChecked(true);
    }

    /**
     * The menu must be inflated before an item can be checked, and visibility and badge are
     * applied to that menu.
     */
    private void restoreBottomNav() {
        inflateBottomNavMenu();
        syncCheckedTab();
        updateBottomNavVisibility();
        updateNotificationBadge();
    }

    // Vuelve a mostrar el splash desde el principio.
    public void enterMainAfterCeremony() {
        runWhenSafe(() -> {
            splashFinished = false;
            showFragment(new SplashFragment(), false);
        });
    }

    // Abre la pestaña principal según el rol.
    public void enterMain() {
        runWhenSafe(() -> {
            // Sin perfil confirmado localmente se consulta /me (y el caché como
            // respaldo) una sola vez antes de decidir si mostrar el selector de rol.
            boolean retryLocalFallback = profileHydrationFallbackOnce;
            profileHydrationFallbackOnce = false;
            if (!retryLocalFallback && !session.hasProfile()
                    && !profileHydrationAttempted) {
                if (profileHydrationInProgress) return;
                profileHydrationInProgress = true;
                profileHydrationAttempted = true;
                String expectedUserId = session.getUserId();
                repository.me(true, result -> {
                    // A failed or empty lookup falls back to the cached profile for the same user
                    // id.
                    if (result == null || !result.ok || result.data == null) {
                        repository.getCachedProfile(expectedUserId,
                                fallback -> completeProfileHydration(
                                        fallback == null || !fallback.ok
                                                ? null : fallback.data));
                        return;
                    }
                    completeProfileHydration(result.data);
                });
                return;
            }
            if (profileHydrationInProgress) return;
            // The fallback pass trusts the stored status; a normal pass shows the picker whenever
            // no profile is known.
            boolean showRolePicker = retryLocalFallback
                    ? "incomplete".equals(session.getStatus())
                    : !session.hasProfile();
            if (showRolePicker) {
                showFragment(RolePickerFragment.forIncompleteProfile(), true);
                return;
            }

            // The main path clears the back stack and installs the role's menu before showing its
            // start tab, so the checked item matches the new screen.
            splashFinished = true;
            scheduleInitialAdsRefresh();
            getSupportFragmentManager().popBackStack(null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            boolean company = "company".equals(session.getRole());
            inflateBottomNavMenu();
            bottomNav.getMenu().findItem(company ? R.id.nav_dashboard : R.id.nav_home).setChecked(true);
            showTab(company ? new DashboardFragment() : new HomeFragment());
            updateNotificationBadge();
            SyncScheduler.syncSoon(this);
            openPendingDeepLink();
            // Reintenta subir la foto de perfil pendiente.
            Repository.get(this).uploadPendingProfilePhoto();
        });
    }

    /**
     * Set when a lookup starts and reset only by logout, so each signed-in account is looked up at
     * most once.
     */
    private boolean profileHydrationAttempted;
    // Set when the profile lookup found no complete profile; enterMain then
    // decides once from the locally stored status.
    private boolean profileHydrationFallbackOnce;
    /**
     * True while the lookup runs; every enterMain call in that time returns without acting.
     */
    private boolean profileHydrationInProgress;

    /**
     * A profile counts as complete when it has a non-empty worker id or company id. That result is
     * stored even if the activity is finishing; only the re-entry into enterMain is skipped then.
     */
    private void completeProfileHydration(User hydrated) {
        profileHydrationInProgress = false;
        boolean complete = hydrated != null && ((hydrated.workerId != null
                && !hydrated.workerId.isEmpty())
                || (hydrated.companyId != null
                        && !hydrated.companyId.isEmpty()));
        if (complete) {
            session.setHasProfile(true);
        }
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Sin perfil completo, se reintenta una vez con el estado local.
        if (hydrated == null || !complete) {
            profileHydrationFallbackOnce = true;
        }
        enterMain();
    }

    /**
     * Goes through the bottom bar, so its item listener builds the screen; the screen is left
     * unchanged when that item's fragment is already current.
     */
    public void selectTab(int navItemId) {
        bottomNav.setSelectedItemId(navItemId);
    }

    /** Opens the invitations list; companies are ignored. */
    public void openInvitations() {
        if ("company".equals(session.getRole())) return;
        bottomNav.getMenu().findItem(R.id.nav_interests).setChecked(true);
        showTab(InterestsFragment.newInstance(5));
    }

    /**
     * Returns to the last bottom-bar item chosen, or the dashboard when the current menu lacks it.
     */
    public void returnFromCreateJobTab() {
        int target = previousCompanyTabId;
        if (bottomNav.getMenu().findItem(target) == null) target = R.id.nav_dashboard;
        selectTab(target);
    }

    // Aplica el filtro en la búsqueda abierta, o lo deja pendiente y cambia a la
    // pestaña de búsqueda.
    public void openSearchWithFilter(JobFilter filter) {
        Fragment current = currentFragment();
        if (current instanceof SearchFragment) {
            ((SearchFragment) current).applyFilter(filter);
        } else {
            this.pendingSearchFilter = filter;
            selectTab(R.id.nav_search);
        }
    }

    public JobFilter takePendingSearchFilter() {
        JobFilter f = pendingSearchFilter;
        pendingSearchFilter = null;
        return f;
    }

    /**
     * The id is logged as an open_job metric and a job view before the detail screen is pushed.
     */
    public void openJobDetail(String jobId) {
        // Reject malformed/control-character ids before opening detail or logging.
        if (!isSafePushId(jobId)) return;
        logJobDetailOpen(jobId);
        pushFragment(JobDetailFragment.newInstance(jobId));
    }

    /**
     * Same checks and logging as the id overload, but the detail screen receives the whole job
     * object.
     */
    public void openJobDetail(Job job) {
        if (job == null || !isSafePushId(job.jobId)) return;
        logJobDetailOpen(job.jobId);
        pushFragment(JobDetailFragment.newInstance(job));
    }

    /**
     * If building the JSON fails, the action is still logged without properties. A blank id is
     * left out of both the metric and the view log.
     */
    private void logJobDetailOpen(String jobId) {
        try {
            JSONObject props = new JSONObject();
            if (jobId != null && !jobId.trim().isEmpty()) props.put("jobId", jobId);
            MetricsLogger.action(this, "open_job", props);
        } catch (Exception ignored) {
            MetricsLogger.action(this, "open_job");
        }
        if (jobId != null && !jobId.trim().isEmpty()) {
            repository.logJobView(jobId);
        }
    }

    /**
     * The worker id must pass isSafePushId before the worker detail screen is pushed.
     */
    public void openWorkerDetail(RecommendedWorker worker) {
        if (worker == null || !isSafePushId(worker.workerId)) return;
        pushFragment(JobDetailFragment.newWorkerInstance(worker));
    }

    public void openWorkerById(String workerId) {
        if (!isSafePushId(workerId) || isFinishing() || isDestroyed()) return;
        pushFragment(JobDetailFragment.newWorkerInstance(workerId));
    }

    public void openSavedJobs() {
        pushFragment(new SavedJobsFragment());
    }

    public void openEditProfile() {
        pushFragment(new EditProfileFragment());
    }

    public void openCreateJob(String editJobId) {
        pushFragment(CreateJobFragment.newInstance(editJobId));
    }

    public void openCandidates(@Nullable String jobId) {
        pushFragment(CandidatesFragment.newInstance(jobId));
    }

    public void logout() {
        // The reset runs in the repository callback whatever its result, and through runWhenSafe
        // so it still applies after state is saved.
        repository.logout(result -> runWhenSafe(() -> {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            bottomNav.setVisibility(View.GONE);
            // The next account's profile is looked up again when it enters the app.
            profileHydrationAttempted = false;
            // Regresa a la pantalla de bienvenida.
            showFragment(new WelcomeFragment(), false);
        }));
    }

    // Actualiza el indicador de no leídas; reutiliza el conteo en caché durante 30 s.
    public void updateNotificationBadge() {
        if (!session.isLoggedIn()) return;
        long now = System.currentTimeMillis();
        if (cachedUnreadCount >= 0 && now - lastBadgeFetchMs < 30_000) {
            applyBadgeCount(cachedUnreadCount);
            return;
        }
        repository.getNotifications(true, result -> {
            if (isFinishing() || isDestroyed()) return;
            if (!result.ok || result.data == null) return;
            cachedUnreadCount = result.data.unreadCount;
            lastBadgeFetchMs = System.currentTimeMillis();
            applyBadgeCount(cachedUnreadCount);
        });
    }

    /**
     * Dashboard and profile show a dot near their bell. The bottom bar, when it has a
     * notifications item, shows a red numberless badge for any positive count and removes it at
     * zero.
     */
    private void applyBadgeCount(int unreadCount) {
        // En Dashboard y Perfil se muestra el punto junto a la campana; en la barra
        // inferior, el badge de la pestaña de notificaciones si existe.
        Fragment current = currentFragment();
        if (current instanceof DashboardFragment || current instanceof ProfileFragment) {
            View dot = current.getView() == null ? null
                    : current.getView().findViewById(R.id.company_notification_dot);
            if (dot != null) dot.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
        }
        if (bottomNav.getMenu().findItem(R.id.nav_notifications) != null) {
            if (unreadCount > 0) {
                BadgeDrawable badge = bottomNav.getOrCreateBadge(R.id.nav_notifications);
                badge.clearNumber();
                badge.setVisible(true);
                badge.setBackgroundColor(ContextCompat.getColor(this, R.color.error_red));
            } else {
                bottomNav.removeBadge(R.id.nav_notifications);
            }
        }
    }
}
