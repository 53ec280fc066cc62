/*
 * Builds the profile screen: it fills name, role and completion details from SessionManager,
 * refreshes the completion figure and avatar through Repository, pages the user's received ratings
 * into a list, and wires the settings controls (theme, notifications, data saver, sync, cache,
 * logout) to SessionManager and Repository. Each asynchronous callback re-checks isAdded() and
 * getView() before touching views, because results can arrive after the view is gone. Avatar loads
 * are tagged with avatarLoadGeneration, so a load that finishes after a newer one has started is
 * ignored. onDestroyView bumps that counter and dismisses the dialogs opened through
 * showOwnedDialog.
 */
package com.valvivan.job.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.valvivan.job.ValviVanApp;
import com.valvivan.job.R;
import com.valvivan.job.data.Repository;
import com.valvivan.job.data.SessionManager;
import com.valvivan.job.model.User;
import com.valvivan.job.util.NetworkImageLoader;
import com.valvivan.job.util.PhotoPayload;
import com.valvivan.job.util.PhotoPicker;
import com.valvivan.job.util.PushManager;
import com.valvivan.job.util.TextUtils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ProfileFragment extends Fragment {

    /**
     * Kept as a field so the permission callback can turn it back off when the user denies the
     * request.
     */
    private SwitchMaterial notifSwitch;
    /**
     * Registered in onCreate because the Activity Result API needs registration before the
     * fragment starts; onNotifToggled launches it.
     */
    private ActivityResultLauncher<String> requestNotifications;

    @Nullable private User profileUser;
    /**
     * Created in onCreate and opened from both avatar click handlers; its callback prepares and
     * uploads the picked photo.
     */
    private PhotoPicker photoPicker;
    /**
     * Incremented by each refreshProfileAvatar call and by onDestroyView; a load keeps the value
     * it started with and drops its result once the counter has moved on. Example: a refresh on
     * resume makes it 2 while load 1 is still pending, so load 1's callback returns without
     * touching the views.
     */
    private int avatarLoadGeneration;
    private TextView pushStatus;
    private TextView syncStatus;
    private TextView ratingsSummary;
    private TextView ratingsEmpty;
    private TextView ratingsError;
    private LinearLayout ratingsList;
    private MaterialButton ratingsMore;
    private RatingStarsView ratingsStars;
    /**
     * Set from the session in onViewCreated, so the list shows the signed-in user's own ratings.
     */
    private String ratingsUserId = "";
    /**
     * Cursor for the next ratings page: "0" asks for the first page, and an empty string means the
     * server reported no further pages.
     */
    private String ratingsCursor = "0";
    /**
     * Stops overlapping ratings requests; it is cleared as soon as a response arrives.
     */
    private boolean ratingsLoading;
    /**
     * Dialogs shown through showOwnedDialog, kept in insertion order so onDestroyView can dismiss
     * the ones still showing.
     */
    private final Set<Dialog> activeDialogs = new LinkedHashSet<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A grant just stores the preference as enabled. A denial stores it as disabled, flips the
        // switch back and explains why in a snackbar.
        requestNotifications = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    SessionManager s = SessionManager.get(requireContext());
                    if (Boolean.TRUE.equals(granted)) {
                        s.setNotificationsEnabled(true);
                    } else {
                        s.setNotificationsEnabled(false);
                        if (notifSwitch != null) {
                            // Detaching the listener first keeps setChecked(false) from calling
                            // onNotifToggled again.
                            notifSwitch.setOnCheckedChangeListener(null);
                            notifSwitch.setChecked(false);
                            notifSwitch.setOnCheckedChangeListener(this::onNotifToggled);
                        }
                        // The permission result can arrive after the view is gone, and the
                        // snackbar needs a live view.
                        if (isAdded() && getView() != null) {
                            Snackbar.make(requireView(),
                                    R.string.notifications_permission_denied,
                                    Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
        photoPicker = new PhotoPicker(this, new PhotoPicker.Callback() {
            @Override
            public void onPhotoPicked(Uri uri) {
                // The picker can return after the view is destroyed; each nested callback below
                // repeats this check for the same reason.
                if (!isAdded() || getView() == null) return;
                // The picked image is first prepared asynchronously into detail and thumbnail
                // Base64 forms and then uploaded. The local URI is stored and the avatar refreshed
                // only after a successful upload.
                PhotoPayload.prepareAsync(requireContext(), uri, (payload, err) -> {
                    if (!isAdded() || getView() == null) return;
                    if (err != null || payload == null) {
                        Snackbar.make(requireView(), "No se pudo preparar la foto.", Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    Repository.get(requireContext()).uploadPhoto("profile", null,
                            payload.detailBase64, payload.thumbBase64, r -> {
                                if (!isAdded() || getView() == null) return;
                                if (r.ok) {
                                    // The local URI is saved so refreshProfileAvatar can show the
                                    // picked image at once, before it would fall back to server
                                    // URLs.
                                    SessionManager.get(requireContext()).setPhotoUri(uri.toString());
                                    refreshProfileAvatar();
                                    Snackbar.make(requireView(), "Foto de perfil actualizada.",
                                            Snackbar.LENGTH_SHORT).show();
                                } else {
                                    Snackbar.make(requireView(), r.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                                }
                            });
                });
            }

            @Override
            public void onPhotoDenied(String message) {
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // The cast requires this fragment to be hosted by MainActivity, whose navigation methods
        // the cards and buttons below call.
        MainActivity act = (MainActivity) requireActivity();
        SessionManager s = SessionManager.get(requireContext());
        Repository repo = Repository.get(requireContext());

        TextView avatar = v.findViewById(R.id.avatar);
        TextView displayName = v.findViewById(R.id.display_name);
        TextView email = v.findViewById(R.id.email_masked);
        TextView roleStatus = v.findViewById(R.id.role_status);

        // The initials are the placeholder avatar; the photo view stays hidden until
        // refreshProfileAvatar loads an image.
        avatar.setText(TextUtils.initials(s.getDisplayName()));
        ImageView avatarPhoto = v.findViewById(R.id.avatar_photo);
        UiUtils.setDebouncedClickListener(avatar, view -> photoPicker.showChoice());
        UiUtils.setDebouncedClickListener(avatarPhoto, view -> photoPicker.showChoice());
        avatarPhoto.setVisibility(View.GONE);
        avatar.setVisibility(View.VISIBLE);
        refreshProfileAvatar();
        displayName.setText(s.getDisplayName());
        email.setText(s.getUserId().isEmpty() ? "" : "Cuenta ValviVan");
        String role = s.getRole();
        // Any role other than "company", including null, is labelled as a worker.
        if ("company".equals(role)) {
            roleStatus.setText("Empresa · " + statusLabel(s.getStatus()));
        } else {
            roleStatus.setText("Trabajador · " + statusLabel(s.getStatus()));
        }

        // The company notifications entry is hidden whenever the layout contains it.
        View companyNotifBtn = v.findViewById(R.id.btn_company_notifications);
        if (companyNotifBtn != null) {
            companyNotifBtn.setVisibility(View.GONE);
        }

        ratingsUserId = s.getUserId();
        ratingsStars = v.findViewById(R.id.ratings_stars);
        ratingsSummary = v.findViewById(R.id.ratings_summary);
        ratingsEmpty = v.findViewById(R.id.ratings_empty);
        ratingsError = v.findViewById(R.id.ratings_error);
        ratingsList = v.findViewById(R.id.ratings_list);
        ratingsMore = v.findViewById(R.id.ratings_more);
        UiUtils.setDebouncedClickListener(ratingsMore, view -> {
            // Any label other than "Ver más" means the last load failed.
            boolean retry = !"Ver m\u00e1s".contentEquals(ratingsMore.getText());
            loadProfileRatings(true, retry);
        });
        // The first load resets the list and asks for the first page.
        loadProfileRatings(false);

        // The stored percentage is shown at once, then replaced by the server value that me()
        // returns.
        int pct = s.getProfilePercent();
        TextView pctText = v.findViewById(R.id.profile_percent_text);
        LinearProgressIndicator progress = v.findViewById(R.id.profile_progress);
        pctText.setText(getString(R.string.profile_percent, pct));
        progress.setProgress(pct);

        repo.me(r -> {
            if (!isAdded() || getView() == null || !r.ok || r.data == null) return;
            // The server value is clamped to 0..100 so the label and progress bar stay in range;
            // for example 120 becomes 100 and -5 becomes 0.
            int fresh = Math.max(0, Math.min(100, r.data.profilePercent));
            pctText.setText(getString(R.string.profile_percent, fresh));
            progress.setProgress(fresh);
        });

        UiUtils.setDebouncedClickListener(v.findViewById(R.id.card_profile_progress), view -> act.openEditProfile());

        UiUtils.setDebouncedClickListener(v.findViewById(R.id.card_saved_jobs), view -> act.openSavedJobs());

        // Saved searches are fetched again on each tap. A two-level dialog lets the user pick one,
        // then apply it in search or delete it.
        UiUtils.setDebouncedClickListener(v.findViewById(R.id.card_saved_searches), view ->
                repo.getSavedSearches(r -> {
                    if (!isAdded() || getView() == null) return;
                    // A failed request shows its error; an empty list gets the "nothing saved"
                    // message.
                    if (!r.ok) {
                        Snackbar.make(v, r.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    if (r.data == null || r.data.isEmpty()) {
                        Snackbar.make(v, "A\u00fan no guardaste ninguna b\u00fasqueda.", Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    // Names are copied in list order, so the index the dialog reports maps back to
                    // the same SavedSearch.
                    java.util.List<com.valvivan.job.model.SavedSearch> searches = r.data;
                    String[] names = new String[searches.size()];
                    for (int i = 0; i < searches.size(); i++) names[i] = searches.get(i).name;
                    // Checked again because the activity may have finished while the request was
                    // running.
                    if (!isAdded() || getView() == null || !isActivityAlive()) return;
                    showOwnedDialog(new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                            .setTitle(R.string.saved_searches)
                            .setItems(names, (dlg, which) -> {
                                com.valvivan.job.model.SavedSearch s2 = searches.get(which);
                                if (!isAdded() || getView() == null || !isActivityAlive()) return;
                                showOwnedDialog(new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                                        .setTitle(s2.name)
                                        .setMessage("Aplicar esta b\u00fasqueda en Buscar, o eliminarla.")
                                        .setPositiveButton("Aplicar",
                                                (d, w) -> act.openSearchWithFilter(s2.toFilter()))
                                        .setNegativeButton("Eliminar", (d, w) ->
                                                repo.deleteSavedSearch(s2.filterId, dr -> {
                                                    if (!isAdded() || getView() == null) return;
                                                    Snackbar.make(v, dr.ok
                                                                    ? "B\u00fasqueda eliminada."
                                                                    : dr.friendlyMessage(),
                                                            Snackbar.LENGTH_SHORT).show();
                                                }))
                                        .setNeutralButton(R.string.cancel, null)
                                        .create());
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create());
                }));

        pushStatus = v.findViewById(R.id.push_status);
        updatePushStatus();

        // Modo demo fijo en falso.
        s.setDemoMode(false);

        // The stored mode checks one radio button; an unrecognised stored value leaves all three
        // unchecked.
        RadioGroup themeGroup = v.findViewById(R.id.theme_group);
        String current = s.getThemeMode();
        ((RadioButton) v.findViewById(R.id.radio_theme_system)).setChecked("system".equals(current));
        ((RadioButton) v.findViewById(R.id.radio_theme_light)).setChecked("light".equals(current));
        ((RadioButton) v.findViewById(R.id.radio_theme_dark)).setChecked("dark".equals(current));
        // Any checked id other than light or dark falls back to "system". The mode is saved before
        // it is applied app-wide, and a fade is requested for the activity transition.
        themeGroup.setOnCheckedChangeListener((g, checkedId) -> {
            String mode = "system";
            if (checkedId == R.id.radio_theme_light) mode = "light";
            else if (checkedId == R.id.radio_theme_dark) mode = "dark";
            s.setThemeMode(mode);
            ValviVanApp.applyThemeMode(mode);
            requireActivity().overridePendingTransition(R.anim.fade_in_cp, R.anim.fade_out_cp);
        });

        // The listener is attached after setChecked, so setting the stored value does not fire
        // onNotifToggled.
        notifSwitch = v.findViewById(R.id.switch_notifications);
        notifSwitch.setChecked(s.isNotificationsEnabled());
        notifSwitch.setOnCheckedChangeListener(this::onNotifToggled);

        SwitchMaterial dataSaver = v.findViewById(R.id.switch_data_saver);
        dataSaver.setChecked(s.isDataSaver());
        dataSaver.setOnCheckedChangeListener((b, on) -> {
            s.setDataSaver(on);
            if (on) Snackbar.make(v, R.string.data_saver_hint, Snackbar.LENGTH_LONG).show();
        });

        syncStatus = v.findViewById(R.id.sync_status);
        refreshSyncStatus();
        // A loading label shows until syncNow reports its message or the error text.
        UiUtils.setDebouncedClickListener(v.findViewById(R.id.btn_sync), view -> {
            syncStatus.setText(R.string.loading);
            repo.syncNow(r -> {
                if (!isAdded() || getView() == null) return;
                syncStatus.setText(r.ok ? r.data : r.friendlyMessage());
            });
        });

        UiUtils.setDebouncedClickListener(v.findViewById(R.id.btn_clear_cache), view -> {
            repo.clearDownloadedCache();
            Snackbar.make(v, "Cach\u00e9 e informaci\u00f3n descargada eliminadas.", Snackbar.LENGTH_SHORT).show();
        });

        // Logout goes through a confirmation dialog; only its positive button calls
        // MainActivity.logout.
        UiUtils.setDebouncedClickListener(v.findViewById(R.id.btn_logout), view ->
                showOwnedDialog(new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                        .setTitle(R.string.logout)
                        .setMessage(R.string.logout_confirm)
                        .setPositiveButton(R.string.logout, (d, w) -> act.logout())
                        .setNegativeButton(R.string.cancel, null)
                        .create()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on resume so a photo changed elsewhere appears; the generation counter discards
        // any load still running from an earlier call.
        refreshProfileAvatar();
    }

    /**
     * Tries the stored local photo URI first, then the server thumbnail and full photo URLs. The
     * initials stay visible unless one of them loads.
     */
    private void refreshProfileAvatar() {
        if (!isAdded() || getView() == null) return;
        // Each call starts a new generation, which makes the callbacks of earlier calls stale.
        final int generation = ++avatarLoadGeneration;
        TextView avatar = getView().findViewById(R.id.avatar);
        ImageView avatarPhoto = getView().findViewById(R.id.avatar_photo);
        // The views go back to the initials before loading, so a failed attempt never leaves an
        // old photo showing.
        avatarPhoto.setImageDrawable(null);
        avatarPhoto.setVisibility(View.GONE);
        avatar.setVisibility(View.VISIBLE);

        String photoUri = SessionManager.get(requireContext()).getPhotoUri();
        if (photoUri == null || photoUri.trim().isEmpty()) {
            loadProfileServerAvatar(generation, avatarPhoto, avatar);
            return;
        }
        // If the local image cannot be loaded, the server sources are tried under the same
        // generation.
        NetworkImageLoader.loadLocal(avatarPhoto, Uri.parse(photoUri), ok -> {
            if (!isCurrentProfileAvatar(generation, avatarPhoto)) return;
            if (ok) {
                avatarPhoto.setVisibility(View.VISIBLE);
                avatar.setVisibility(View.GONE);
            } else {
                loadProfileServerAvatar(generation, avatarPhoto, avatar);
            }
        });
    }

    /**
     * A load is current only while the fragment has its view, no newer refresh has started, and
     * the ImageView passed in is still the one in that view. The last check rejects views left
     * from an earlier layout.
     */
    private boolean isCurrentProfileAvatar(int generation, ImageView view) {
        return isAdded() && getView() != null
                && generation == avatarLoadGeneration
                && getView().findViewById(R.id.avatar_photo) == view;
    }

    /**
     * Fetches the profile again to get the photo URLs; the generation is checked before the
     * request and again when it returns.
     */
    private void loadProfileServerAvatar(int generation, ImageView avatarPhoto, TextView avatarText) {
        if (!isCurrentProfileAvatar(generation, avatarPhoto)) return;
        Repository.get(requireContext()).me(r -> {
            if (!isCurrentProfileAvatar(generation, avatarPhoto) || r == null || !r.ok || r.data == null) return;
            // The thumbnail is added before the full photo, so the smaller image is tried first.
            java.util.ArrayList<String> candidates = new java.util.ArrayList<>();
            addProfileAvatarSource(candidates, r.data.photoThumbUrl);
            addProfileAvatarSource(candidates, r.data.photoUrl);
            loadProfileServerSource(candidates, 0, generation, avatarPhoto, avatarText);
        });
    }

    /**
     * Skips null, blank and repeated URLs, so equal thumbnail and full URLs are loaded only once.
     */
    private void addProfileAvatarSource(java.util.List<String> candidates, String value) {
        if (value != null && !value.trim().isEmpty() && !candidates.contains(value)) {
            candidates.add(value);
        }
    }

    /**
     * Tries the candidates in order and moves to the next on failure; when the list runs out the
     * initials remain. Example: with two URLs, a failed index 0 leads to index 1, and a failure
     * there stops at index 2 with nothing changed.
     */
    private void loadProfileServerSource(java.util.List<String> candidates, int index,
                                         int generation, ImageView avatarPhoto,
                                         TextView avatarText) {
        if (!isCurrentProfileAvatar(generation, avatarPhoto) || index >= candidates.size()) return;
        NetworkImageLoader.load(avatarPhoto, candidates.get(index), ok -> {
            if (!isCurrentProfileAvatar(generation, avatarPhoto)) return;
            if (ok) {
                avatarPhoto.setVisibility(View.VISIBLE);
                avatarText.setVisibility(View.GONE);
            } else {
                loadProfileServerSource(candidates, index + 1, generation, avatarPhoto, avatarText);
            }
        });
    }

    /**
     * Turning off is stored at once. On Android 13 (API 33) and later, turning on needs the
     * runtime POST_NOTIFICATIONS permission; if it is missing, the preference is set only when the
     * callback registered in onCreate reports a grant.
     */
    private void onNotifToggled(CompoundButton btn, boolean on) {
        SessionManager s = SessionManager.get(requireContext());
        if (!on) {
            s.setNotificationsEnabled(false);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestNotifications.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            s.setNotificationsEnabled(true);
        }
    }

    private void updatePushStatus() {
        // Null until onViewCreated has found the view.
        if (pushStatus == null) return;
        boolean configured = PushManager.isConfigured(requireContext());
        pushStatus.setText(configured ? R.string.push_configured : R.string.push_not_configured);
    }

    private void loadProfileRatings(boolean append) {
        loadProfileRatings(append, false);
    }

    /**
     * With append false, the cursor, list, error and empty state are reset before the first page
     * is fetched; with append true, the page at ratingsCursor is requested. retry is passed
     * through to Repository.getRatings, and each page asks for up to 20 ratings.
     */
    private void loadProfileRatings(boolean append, boolean retry) {
        // Calls made while a request is in flight are dropped.
        if (!isAdded() || ratingsLoading || ratingsList == null) return;
        final String requestedCursor = append ? ratingsCursor : "0";
        if (!append) {
            ratingsCursor = "0";
            ratingsList.removeAllViews();
            ratingsEmpty.setVisibility(View.GONE);
            ratingsError.setVisibility(View.GONE);
            ratingsSummary.setText("Cargando valoraciones\u2026");
        }
        ratingsLoading = true;
        // The button stays disabled while loading, so repeated taps cannot start a second request.
        ratingsMore.setEnabled(false);
        Repository.get(requireContext()).getRatings(ratingsUserId, 20, requestedCursor, retry, result -> {
            // Cleared before the view check, so a response that arrives after the view is gone
            // does not leave loading stuck on.
            ratingsLoading = false;
            if (!isAdded() || getView() == null) return;
            if (!result.ok || result.data == null) {
                String message = result.friendlyMessage();
                // An empty message falls back to a generic connection hint. The button label set
                // next tells the click handler that the following tap is a retry.
                ratingsError.setText(message.isEmpty()
                        ? "No se pudieron cargar las valoraciones. Comprueba tu conexi\u00f3n e int\u00e9ntalo de nuevo."
                        : message);
                ratingsError.setVisibility(View.VISIBLE);
                ratingsMore.setText(append ? "Reintentar" : "Cargar valoraciones");
                ratingsMore.setVisibility(View.VISIBLE);
                ratingsMore.setEnabled(true);
                return;
            }
            com.valvivan.job.model.RatingsPage page = result.data;
            ratingsError.setVisibility(View.GONE);
            // The average is rounded to whole stars and clamped to 0..5; for example 3.6 gives 4
            // and 2.5 gives 3.
            int rounded = (int) Math.max(0, Math.min(5, Math.round(page.average)));
            ratingsStars.setRating(rounded);
            ratingsSummary.setText(RatingUi.summaryText(page.average, page.total));
            // For a first-page load the list is cleared again, so that page always replaces
            // whatever is shown.
            if (!append) ratingsList.removeAllViews();
            RatingUi.appendRatingCards(requireContext(), ratingsList, page.ratings);
            // The empty message appears only when the server reports no ratings and the list has
            // no cards.
            ratingsEmpty.setVisibility(page.total == 0 && ratingsList.getChildCount() == 0
                    ? View.VISIBLE : View.GONE);
            // A null next cursor is stored as empty, which hides the "more" button and disables
            // it.
            ratingsCursor = page.nextCursor == null ? "" : page.nextCursor;
            boolean hasMore = !ratingsCursor.isEmpty();
            ratingsMore.setText("Ver m\u00e1s");
            ratingsMore.setVisibility(hasMore ? View.VISIBLE : View.GONE);
            ratingsMore.setEnabled(hasMore);
        });
    }

    /**
     * Shows the count of queued changes through the sync_summary string when there are any, and
     * the synced label otherwise.
     */
    private void refreshSyncStatus() {
        if (syncStatus == null) return;
        int pending = Repository.get(requireContext()).pendingCount();
        syncStatus.setText(pending > 0
                ? getString(R.string.sync_summary, 0, pending, 0) : getString(R.string.synced));
    }

    private void updateModeUi(boolean demoMode) {
    }

    /**
     * Maps known account states to display labels. Unknown values are shown unchanged, and null
     * gives an empty string.
     */
    private String statusLabel(String status) {
        if (status == null) return "";
        switch (status) {
            case "active":
                return "Activa";
            case "pending_verification":
                return "En revisión";
            case "suspended":
                return "Suspendida";
            case "incomplete":
                return "Incompleta";
            default:
                return status;
        }
    }

    /**
     * Shows the dialog and records it so onDestroyView can dismiss it. If the fragment has no view
     * or the activity is missing, finishing or destroyed, the dialog is dismissed instead of shown
     * and still returned; a null dialog returns null.
     */
    private <T extends Dialog> T showOwnedDialog(T dialog) {
        Activity activity = getActivity();
        if (dialog == null) {
            return null;
        }
        if (!isAdded() || getView() == null || activity == null
                || activity.isFinishing() || activity.isDestroyed()) {
            dialog.dismiss();
            return dialog;
        }
        activeDialogs.add(dialog);
        dialog.show();
        return dialog;
    }

    /**
     * Walks a copy of the set, dismisses only the dialogs still showing, then forgets all of them.
     */
    private void dismissOwnedDialogs() {
        for (Dialog dialog : new ArrayList<>(activeDialogs)) {
            if (dialog.isShowing()) dialog.dismiss();
        }
        activeDialogs.clear();
    }

    @Override
    public void onDestroyView() {
        // Bumping the generation makes any pending avatar load treat itself as stale before the
        // view goes away.
        avatarLoadGeneration++;
        dismissOwnedDialogs();
        super.onDestroyView();
    }

    /**
     * Checked before showing dialogs from asynchronous callbacks.
     */
    private boolean isActivityAlive() {
        Activity activity = getActivity();
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
