/*
 * Shows the user's in-app notifications with a loading skeleton, empty and error states, and two
 * cards: one for a pending app update and one for when system notifications are off. When the view
 * is created, loadFromCacheOrNetwork shows cached rows and then refreshes them quietly from the
 * network. If the cache is empty it falls back to a full load, which shows a skeleton and arms a
 * 15-second watchdog. The shared counter cacheLoadGeneration lets any newer load void a cache
 * callback that has not yet arrived. The shown field mirrors what the adapter holds, so swipe
 * positions and change checks match the screen. Taps mark a notification read and route through
 * MainActivity; deletions go through confirmation dialogs that are tracked and dismissed with the
 * view.
 */
package com.valvivan.job.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valvivan.job.R;
import com.valvivan.job.adapter.NotificationAdapter;
import com.valvivan.job.data.NotificationPage;
import com.valvivan.job.data.Repository;
import com.valvivan.job.data.SessionManager;
import com.valvivan.job.data.UpdateWorker;
import com.valvivan.job.model.AppNotification;
import com.valvivan.job.util.AnimUtils;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class NotificationsFragment extends Fragment implements NotificationAdapter.Listener {

    private RecyclerView list;
    private NotificationAdapter adapter;
    private LinearLayout skeletonContainer;
    private LinearLayout emptyState;
    private LinearLayout errorState;
    private TextView errorBody;
    private View updateAvailableCard;
    private View notificationPermissionCard;
    private TextView updateSubtitle;
    private TextView updateDownloadButton;
    private ProgressBar updateDownloadProgress;
    private TextView updateDownloadPercent;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Bound to the main looper so the watchdog runnable can touch views directly.
     */
    private final Handler watchdogHandler = new Handler(Looper.getMainLooper());
    private Runnable watchdog;
    /**
     * Set to true by the load callback so that a watchdog firing late, after the response, does
     * nothing.
     */
    private boolean requestDone;

    /**
     * The list last handed to the adapter; swipe positions index into it, and quiet refreshes
     * compare against it to skip rebinding.
     */
    private List<AppNotification> shown;
    // Bumped on every load so that stale cache callbacks are ignored.
    private int cacheLoadGeneration;
    /**
     * Dialogs shown through showOwnedDialog; insertion-ordered and free of duplicates, and emptied
     * only by dismissOwnedDialogs.
     */
    private final Set<Dialog> activeDialogs = new LinkedHashSet<>();
    /**
     * Kept in a field so its show listener can reach its own positive button.
     */
    private AlertDialog historyDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notifications, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast assumes the host is always MainActivity; the update-download and navigation
        // calls below rely on it.
        MainActivity activity = (MainActivity) requireActivity();
        updateAvailableCard = view.findViewById(R.id.update_available_card);
        notificationPermissionCard = view.findViewById(R.id.notification_permission_card);
        updateSubtitle = view.findViewById(R.id.update_available_subtitle);
        updateDownloadButton = view.findViewById(R.id.btn_download_update);
        updateDownloadProgress = view.findViewById(R.id.update_download_progress);
        updateDownloadPercent = view.findViewById(R.id.update_download_percent);
        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_open_notification_settings),
                clickedView -> openNotificationSettings());
        // The permission and update cards are set up before the list so that their visibility is
        // right on the first frame.
        refreshNotificationPermissionCard();
        UiUtils.setDebouncedClickListener(updateAvailableCard, clickedView -> requestUpdateDownload());
        UiUtils.setDebouncedClickListener(updateDownloadButton, clickedView -> requestUpdateDownload());
        refreshUpdateAvailableCard();
        // Asks the activity to start pushing download progress, which comes back through
        // showUpdateDownloadProgress and showUpdateDownloadFailed.
        activity.observeUpdateDownloadProgress();

        list = view.findViewById(R.id.list_notifications);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new NotificationAdapter(this);
        list.setAdapter(adapter);
        // Swipe right to delete a notification.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView,
                                  @NonNull RecyclerView.ViewHolder viewHolder,
                                  @NonNull RecyclerView.ViewHolder target) {
                // Dragging to reorder is not supported; only the rightward swipe is handled.
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // A row that is still animating or was removed can report NO_POSITION or a stale
                // index; in that case the list is reloaded so the swiped-away row reappears
                // instead of leaving a gap.
                int position = viewHolder.getBindingAdapterPosition();
                if (position == RecyclerView.NO_POSITION || shown == null
                        || position >= shown.size()) {
                    loadFromCacheOrNetwork();
                    return;
                }
                // The row stays visually swiped until the dialog outcome triggers a reload, either
                // restoring or removing it.
                onNotificationDelete(shown.get(position));
            }

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                if (refreshLayout != null) {
                    // Pull-to-refresh is disabled while a swipe is active so that the two gestures
                    // do not fight.
                    refreshLayout.setEnabled(actionState == ItemTouchHelper.ACTION_STATE_IDLE);
                }
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView,
                                  @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                if (refreshLayout != null) {
                    // Restores pull-to-refresh once the swiped view is settled, whatever state the
                    // swipe ended in.
                    refreshLayout.setEnabled(true);
                }
            }

            @Override
            public void onChildDraw(@NonNull Canvas canvas, @NonNull RecyclerView recyclerView,
                                    @NonNull RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // The red background is drawn only for rightward movement; its width equals dX, so
                // it grows with the finger.
                if (dX > 0) {
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(requireContext().getColor(R.color.delete_action_red));
                    canvas.drawRect(viewHolder.itemView.getLeft(), viewHolder.itemView.getTop(),
                            viewHolder.itemView.getLeft() + dX, viewHolder.itemView.getBottom(), paint);
                    paint.setColor(Color.WHITE);
                    // Multiplying by scaledDensity makes the label 14sp, so it honors the user's
                    // font scale.
                    paint.setTextSize(14f * recyclerView.getResources().getDisplayMetrics().scaledDensity);
                    paint.setFakeBoldText(true);
                    // The label sits 24 px in from the left edge; the +5 nudges the baseline so
                    // the text looks vertically centred.
                    canvas.drawText("Eliminar", viewHolder.itemView.getLeft() + 24,
                            viewHolder.itemView.getTop() + viewHolder.itemView.getHeight() / 2f + 5f, paint);
                }
                // The superclass moves the item view itself by dX; it is called after the
                // background so the row draws on top of it.
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        }).attachToRecyclerView(list);

        skeletonContainer = view.findViewById(R.id.skeleton_container);
        emptyState = view.findViewById(R.id.empty_state);
        errorState = view.findViewById(R.id.error_state);
        errorBody = view.findViewById(R.id.error_body);
        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_retry),
                clickedView -> loadNotifications());

        refreshLayout = view.findViewById(R.id.swipe_refresh);
        // The refresh spinner is cleared at once because loadNotifications shows its own skeleton
        // as the progress indicator.
        refreshLayout.setOnRefreshListener(() -> {
            // A refresh inside the debounce window is dropped, but the spinner must still be
            // stopped or it would stay visible.
            if (!UiUtils.allowDebouncedAction(refreshLayout)) {
                refreshLayout.setRefreshing(false);
                return;
            }
            loadNotifications();
            refreshLayout.setRefreshing(false);
        });

        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_explore),
                clickedView -> ((MainActivity) requireActivity()).selectTab(R.id.nav_home));

        ImageView bellIcon = view.findViewById(R.id.bell_icon);
        // The 300 ms delay lets the layout settle before the bell animation plays.
        bellIcon.postDelayed(() -> AnimUtils.playAnimated(bellIcon), 300L);

        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_mark_all), clickedView ->
                Repository.get(requireContext()).markAllNotificationsRead(result -> {
                    // The callback may arrive after the view is destroyed; reloading then would
                    // touch views that no longer exist.
                    if (!isAdded() || getView() == null) return;
                    loadNotifications();
                    ((MainActivity) requireActivity()).updateNotificationBadge();
                }));

        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_clear_history),
                clickedView -> confirmClearHistory());

        View prefsBtn = view.findViewById(R.id.btn_prefs);
        updatePrefsButton(prefsBtn);
        UiUtils.setDebouncedClickListener(prefsBtn, clickedView -> {
            // Toggles the stored in-app preference only; the system permission card is handled
            // separately.
            boolean enabled = SessionManager.get(requireContext()).isNotificationsEnabled();
            SessionManager.get(requireContext()).setNotificationsEnabled(!enabled);
            updatePrefsButton(clickedView);
            // The message reflects the new state, which is the opposite of the value read before
            // the toggle.
            Snackbar.make(view, !enabled ? R.string.notifications_on : R.string.notifications_off,
                    Snackbar.LENGTH_SHORT).show();
        });

        // Runs last, once every view the load callbacks touch has been bound.
        loadFromCacheOrNetwork();
    }

    private void requestUpdateDownload() {
        if (!isAdded() || getView() == null) return;
        ((MainActivity) requireActivity()).startUpdateDownload();
    }

    /**
     * Called from onResume and, being package-private, likely also from the host; the card shows
     * only while UpdateWorker reports a pending update.
     */
    void refreshUpdateAvailableCard() {
        if (!isAdded() || getView() == null || updateAvailableCard == null) return;
        updateAvailableCard.setVisibility(UpdateWorker.hasPendingUpdate(requireContext())
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Progress is clamped to 0..100; for example 130 becomes 100, which counts as complete and
     * enables the button for installing. Byte counts are shown in MiB with one decimal: 5,242,880
     * bytes reads as 5.0 MB. A total of zero or less means the size is unknown, so only the
     * downloaded amount is shown.
     */
    void showUpdateDownloadProgress(int progress, long downloadedBytes, long totalBytes) {
        if (!isAdded() || getView() == null || updateAvailableCard == null
                || updateDownloadProgress == null || updateDownloadPercent == null
                || updateDownloadButton == null || updateSubtitle == null) return;
        int safeProgress = Math.max(0, Math.min(100, progress));
        updateAvailableCard.setVisibility(View.VISIBLE);
        updateDownloadProgress.setVisibility(View.VISIBLE);
        updateDownloadProgress.setProgress(safeProgress);
        updateDownloadPercent.setVisibility(View.VISIBLE);
        double mb = 1024d * 1024d;
        String downloaded = String.format(Locale.getDefault(), "%.1f MB", downloadedBytes / mb);
        if (totalBytes > 0) {
            String total = String.format(Locale.getDefault(), "%.1f MB", totalBytes / mb);
            updateDownloadPercent.setText(safeProgress + "% · " + downloaded + " de " + total);
        } else {
            updateDownloadPercent.setText(safeProgress + "% · " + downloaded + " descargados");
        }
        boolean complete = safeProgress >= 100;
        updateSubtitle.setText(complete
                ? "Actualización lista para instalar."
                : "Descargando actualización…");
        updateDownloadButton.setText(complete ? "Instalar" : "Descargando…");
        // While downloading, the button is disabled, so a second tap cannot start another
        // download; it becomes tappable again only at 100.
        updateDownloadButton.setEnabled(complete);
    }

    /**
     * Returns the card to its initial state, with the progress views hidden and the download
     * button enabled again, so the user can retry.
     */
    void showUpdateDownloadFailed() {
        if (!isAdded() || getView() == null || updateAvailableCard == null
                || updateDownloadProgress == null || updateDownloadPercent == null
                || updateDownloadButton == null || updateSubtitle == null) return;
        updateAvailableCard.setVisibility(View.VISIBLE);
        updateDownloadProgress.setVisibility(View.GONE);
        updateDownloadPercent.setVisibility(View.GONE);
        updateSubtitle.setText("Nueva versión disponible. Toca para descargar.");
        updateDownloadButton.setText("Descargar");
        updateDownloadButton.setEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both cards are rechecked on resume because the user may have just come back from system
        // settings or the update state may have changed in the background.
        refreshNotificationPermissionCard();
        refreshUpdateAvailableCard();
    }

    private void refreshNotificationPermissionCard() {
        if (!isAdded() || getView() == null || notificationPermissionCard == null) return;
        boolean enabled = NotificationManagerCompat.from(requireContext()).areNotificationsEnabled();
        // From Android 13 on, notifications also need the POST_NOTIFICATIONS runtime grant, so the
        // app-level switch alone is not enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            enabled = enabled && ContextCompat.checkSelfPermission(
                    requireContext(), Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        notificationPermissionCard.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    private void openNotificationSettings() {
        if (!isAdded() || getView() == null) return;
        String packageName = requireContext().getPackageName();
        // Android 8.0 and later have a page for the app's notification settings; older versions
        // only offer the general app details page.
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + packageName));
        // Some devices lack the requested settings screen, so the app details page is tried next
        // and a message is shown if that fails too.
        try {
            startActivity(intent);
        } catch (Exception e) {
            try {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + packageName)));
            } catch (Exception ignored) {
                Snackbar.make(requireView(), "No se pudieron abrir los ajustes del sistema.",
                        Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The generation is captured before the async call; if anything bumps cacheLoadGeneration
     * first, say from 3 to 4 after a retry tap, the callback sees 3 != 4 and is dropped, so stale
     * cache cannot overwrite fresher content.
     */
    private void loadFromCacheOrNetwork() {
        final int generation = ++cacheLoadGeneration;
        Repository.get(requireContext()).getCachedNotificationsAsync(result -> {
            if (!isAdded() || getView() == null || generation != cacheLoadGeneration) return;
            // A failed cache read is treated the same as an empty cache.
            List<AppNotification> cached = result.ok && result.data != null
                    ? result.data : new ArrayList<>();
            if (cached.isEmpty()) {
                // With nothing cached, a full load with the skeleton runs, but without forcing a
                // refresh.
                loadNotifications(false);
            } else {
                shown = cached;
                list.setVisibility(View.VISIBLE);
                adapter.setItems(cached);
                // Cached rows are already on screen, so the network refresh runs without a
                // skeleton or error UI.
                loadNotificationsQuiet();
            }
        });
    }

    /**
     * Bumps the generation so any cache callback still pending is ignored. Failures are swallowed,
     * leaving the cached rows in place. The adapter is rebound only if the order, IDs or read
     * flags changed.
     */
    private void loadNotificationsQuiet() {
        cacheLoadGeneration++;
        Repository.get(requireContext()).getNotifications(false, result -> {
            if (!isAdded() || getView() == null) return;
            if (!result.ok || result.data == null) return;
            List<AppNotification> notifications = result.data.items;
            if (notifications.isEmpty()) {
                shown = notifications;
                list.setVisibility(View.GONE);
                // The empty state stays hidden while an update is pending, leaving the update card
                // as the only content.
                emptyState.setVisibility(UpdateWorker.hasPendingUpdate(requireContext())
                        ? View.GONE : View.VISIBLE);
                return;
            }
            if (!sameSignature(notifications, shown)) {
                shown = notifications;
                list.setVisibility(View.VISIBLE);
                emptyState.setVisibility(View.GONE);
                adapter.setItems(notifications);
            }
        });
    }

    /**
     * Two lists match when both are null, or when they have the same size and, at each index, the
     * same ID (compared as strings, so two null IDs match as "null") and the same read flag. A
     * single read flag flipping is enough to return false and force a rebind.
     */
    private static boolean sameSignature(List<AppNotification> a, List<AppNotification> b) {
        if (a == null || b == null) return a == b;
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            AppNotification x = a.get(i);
            AppNotification y = b.get(i);
            if (!String.valueOf(x.notificationId).equals(String.valueOf(y.notificationId)) ||
                    x.read != y.read) {
                return false;
            }
        }
        return true;
    }

    private void updatePrefsButton(View btn) {
        boolean enabled = SessionManager.get(requireContext()).isNotificationsEnabled();
        // Dimmed to 40% when notifications are turned off.
        btn.setAlpha(enabled ? 1f : 0.4f);
        btn.setContentDescription(getString(
                enabled ? R.string.notifications_on : R.string.notifications_off));
    }

    /**
     * User-triggered reloads, such as retry, pull-to-refresh and actions that change the data,
     * always force a refresh.
     */
    private void loadNotifications() {
        loadNotifications(true);
    }

    private void loadNotifications(boolean forceRefresh) {
        // Voids any pending cache callback so it cannot replace the result of this load.
        cacheLoadGeneration++;
        skeletonContainer.setVisibility(View.VISIBLE);
        AnimUtils.pulse(skeletonContainer);
        emptyState.setVisibility(View.GONE);
        errorState.setVisibility(View.GONE);
        list.setVisibility(View.GONE);

        requestDone = false;
        // Removes the previous watchdog first, so repeated loads never leave more than one timer
        // pending.
        if (watchdog != null) watchdogHandler.removeCallbacks(watchdog);
        // Shows the slow-connection error if the request has not answered in time.
        watchdog = () -> {
            if (!requestDone && isAdded() && getView() != null) {
                AnimUtils.stopPulse(skeletonContainer);
                skeletonContainer.setVisibility(View.GONE);
                errorBody.setText(R.string.connection_slow);
                errorState.setVisibility(View.VISIBLE);
            }
        };
        // After 15 seconds with no response, the slow-connection error replaces the skeleton. The
        // request itself is not cancelled, and a later response still fills the screen.
        watchdogHandler.postDelayed(watchdog, 15000);

        Repository.get(requireContext()).getNotifications(false, forceRefresh, result -> {
            // Set before the isAdded check so that a watchdog still queued is neutralised even
            // when the view is gone.
            requestDone = true;
            if (watchdog != null) watchdogHandler.removeCallbacks(watchdog);
            if (!isAdded() || getView() == null) return;

            AnimUtils.stopPulse(skeletonContainer);
            skeletonContainer.setVisibility(View.GONE);

            if (result.ok && result.data != null) {
                errorState.setVisibility(View.GONE);
                // Tracks the result even when it is empty, so swipe lookups never use an older
                // list.
                shown = result.data.items;
                if (result.data.items.isEmpty()) {
                    emptyState.setVisibility(UpdateWorker.hasPendingUpdate(requireContext())
                            ? View.GONE : View.VISIBLE);
                } else {
                    list.setVisibility(View.VISIBLE);
                    adapter.setItems(result.data.items);
                }
            } else {
                // On failure the list stays hidden and the error panel offers retry.
                errorBody.setText(result.friendlyMessage());
                errorState.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onNotificationClick(AppNotification notification) {
        // Marking as read runs in parallel with navigation; its callback reloads the list and the
        // badge.
        Repository.get(requireContext()).markNotificationRead(notification.notificationId, result -> {
            if (!isAdded() || getView() == null) return;
            ((MainActivity) requireActivity()).updateNotificationBadge();
            loadNotifications();
        });

        // Report notifications are marked read but lead nowhere.
        if ("report_received".equals(notification.type)) return;
        // Comment and mention notifications on a job or worker open that thread, passing entityId
        // so the comment can be targeted. The order of the checks matters: these must be tested
        // before the plain job/ and worker/ routes.
        if (("comment_received".equals(notification.type) || "mention".equals(notification.type))
                && notification.route != null
                && (notification.route.startsWith("job/") || notification.route.startsWith("worker/"))) {
            openMessageFromRoute(notification.route, notification.entityId);
        } else if (notification.route != null && notification.route.startsWith("job/")) {
            ((MainActivity) requireActivity()).openJobDetail(notification.route.substring("job/".length()));
        } else if (notification.route != null && notification.route.startsWith("worker/")) {
            // Worker details are fetched first because openWorkerDetail takes the loaded worker,
            // not its ID; if the fetch fails, nothing opens.
            String workerId = notification.route.substring("worker/".length());
            Repository.get(requireContext()).getPublicWorker(workerId, result -> {
                if (!isAdded() || getView() == null) return;
                if (result.ok && result.data != null) {
                    ((MainActivity) requireActivity()).openWorkerDetail(result.data);
                }
            });
        } else if ("profile".equals(notification.route)) {
            ((MainActivity) requireActivity()).openEditProfile();
        } else if ("invitations".equals(notification.route)) {
            // The invitations screen is skipped for the company role, while the candidates tab
            // below opens only for it.
            if (!"company".equals(SessionManager.get(requireContext()).getRole())) {
                ((MainActivity) requireActivity()).openInvitations();
            }
        } else if (notification.route != null && notification.route.startsWith("application/")) {
            ((MainActivity) requireActivity()).selectTab(R.id.nav_interests);
        } else if (notification.route != null && notification.route.startsWith("candidate/")) {
            if ("company".equals(SessionManager.get(requireContext()).getRole())) {
                ((MainActivity) requireActivity()).selectTab(R.id.nav_candidates);
            }
        }
    }

    /**
     * The type is taken from the route prefix, and the ID is whatever follows the slash. For
     * example "worker/7" gives type "worker" and ID "7", while "job/" gives an empty ID and
     * returns without navigating.
     */
    private void openMessageFromRoute(String route, @Nullable String commentId) {
        String type = route.startsWith("job/") ? "job" : "worker";
        String id = route.substring(type.length() + 1);
        if (id.isEmpty()) return;
        ((MainActivity) requireActivity()).pushFragment(
                MessagesFragment.newInstance(type, id, commentId));
    }

    @Override
    public void onNotificationDelete(AppNotification notification) {
        // Every outcome (cancel, back or dismiss, failure, success) ends in
        // loadFromCacheOrNetwork, which puts the list back in sync after a swipe that had visually
        // removed the row.
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle("Borrar notificación")
                .setMessage("¿Quieres borrar esta notificación?")
                .setNegativeButton("Cancelar", (dlg, which) -> loadFromCacheOrNetwork())
                .setOnCancelListener(dlg -> loadFromCacheOrNetwork())
                .setPositiveButton("Borrar", (dlg, which) ->
                        Repository.get(requireContext()).deleteNotifications(
                                notification.notificationId, false, result -> {
                            if (!isAdded() || getView() == null) return;
                            if (!result.ok) {
                                loadFromCacheOrNetwork();
                                Snackbar.make(requireView(), result.friendlyMessage(),
                                        Snackbar.LENGTH_LONG).show();
                                return;
                            }
                            ((MainActivity) requireActivity()).updateNotificationBadge();
                            loadFromCacheOrNetwork();
                            Snackbar.make(requireView(), "Notificación borrada",
                                    Snackbar.LENGTH_SHORT).show();
                        }))
                .create();
        // The positive button exists only once the dialog is shown, so its color is set in the
        // show listener.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(requireContext().getColor(R.color.delete_action_red)));
        showOwnedDialog(dialog);
    }

    /**
     * Deletes every notification on the server and, on success, empties the list locally without
     * reloading. The badge is updated afterwards. Cancelling simply closes the dialog.
     */
    private void confirmClearHistory() {
        historyDialog = new AlertDialog.Builder(requireContext())
                .setTitle("Borrar historial")
                .setMessage("Se eliminarán todas tus notificaciones. Esta acción no se puede deshacer.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Borrar", (dlg, which) ->
                        Repository.get(requireContext()).deleteNotifications(null, true, result -> {
                            if (!isAdded() || getView() == null) return;
                            if (!result.ok) {
                                Snackbar.make(requireView(), result.friendlyMessage(),
                                        Snackbar.LENGTH_LONG).show();
                                return;
                            }
                            // An immutable empty list is safe here because the code only reads
                            // shown, through get, size and isEmpty.
                            shown = Collections.emptyList();
                            adapter.setItems(shown);
                            list.setVisibility(View.GONE);
                            emptyState.setVisibility(View.VISIBLE);
                            ((MainActivity) requireActivity()).updateNotificationBadge();
                            Snackbar.make(requireView(), "Historial vaciado", Snackbar.LENGTH_SHORT).show();
                        }))
                .create();
        historyDialog.setOnShowListener(d -> historyDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(requireContext().getColor(R.color.delete_action_red)));
        showOwnedDialog(historyDialog);
    }

    @Override
    public void onDestroyView() {
        // Owned dialogs are closed and the watchdog is unscheduled so that nothing refers to the
        // destroyed views; the skeleton pulse is stopped as well.
        dismissOwnedDialogs();
        historyDialog = null;
        if (watchdog != null) watchdogHandler.removeCallbacks(watchdog);
        AnimUtils.stopPulse(skeletonContainer);
        super.onDestroyView();
    }

    @Nullable
    private <T extends Dialog> T showOwnedDialog(@Nullable T dialog) {
        Activity activity = getActivity();
        if (dialog == null) return null;
        if (!isAdded() || getView() == null || activity == null || activity.isFinishing()
                || activity.isDestroyed()) {
            dialog.dismiss();
            return dialog;
        }
        activeDialogs.add(dialog);
        dialog.show();
        return dialog;
    }

    private void dismissOwnedDialogs() {
        // Loops over a copy, so any change to the set while dialogs are dismissed cannot break the
        // loop; the set is cleared afterwards.
        for (Dialog dialog : new ArrayList<>(activeDialogs)) {
            if (dialog.isShowing()) dialog.dismiss();
        }
        activeDialogs.clear();
    }
}
