/*
 * Shows the user's job applications and received invitations in one list, filtered by a tab and
 * sorted newest first. load paints cached applications and invitations from Repository straight
 * away, then loadRemote and loadInvitations replace them with network results. A generation
 * counter makes callbacks from a superseded load return without touching the views. The
 * applications and invitations lists are merged into Row objects by buildRows, and each change
 * rebuilds the shown list and hands it to MixedAdapter. Swiping a row right withdraws or hides an
 * application or dismisses an invitation, and Undo restores it; hidden application ids are kept in
 * SharedPreferences.
 */
package com.valvivan.job.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvivan.job.R;
import com.valvivan.job.adapter.ApplicationAdapter;
import com.valvivan.job.data.Repository;
import com.valvivan.job.model.Application;
import com.valvivan.job.model.Invitation;
import com.valvivan.job.util.AnimUtils;
import com.valvivan.job.util.NetworkImageLoader;
import com.valvivan.job.util.TextUtils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The ApplicationAdapter.Listener callbacks are also called directly by AppHolder, so application
 * rows open details, tracking and rating through the same methods.
 */
public class InterestsFragment extends Fragment implements ApplicationAdapter.Listener {

    /**
     * Bundle key for the starting tab. It is read only when there is no saved instance state, and
     * the value is clamped to 0..5 in onViewCreated.
     */
    private static final String ARG_INITIAL_TAB = "initial_tab";

    /**
     * A list entry holding exactly one of an application or an invitation, with the other left
     * null. The two factories guarantee this, and getItemViewType, dateOf and onSwiped choose the
     * row kind by testing application != null.
     */
    private static final class Row {
        final Application application;
        final Invitation invitation;

        private Row(Application application, Invitation invitation) {
            this.application = application;
            this.invitation = invitation;
        }

        static Row forApplication(Application application) { return new Row(application, null); }
        static Row forInvitation(Invitation invitation) { return new Row(null, invitation); }
    }

    /**
     * SharedPreferences file in which each key is an application id mapped to true while that
     * application is hidden from this screen.
     */
    private static final String HIDDEN_PREFS = "interests_local_hidden";

    /**
     * Holds only applications that pass isHidden and applicationMatches for the current tab. It is
     * cleared and refilled by each load, and a failed network call leaves the previous contents in
     * place.
     */
    private final List<Application> applications = new ArrayList<>();
    private final List<Invitation> invitations = new ArrayList<>();
    /**
     * The rows currently given to the adapter. Swipe positions index into this list, so it is
     * always reassigned together with adapter.setRows to keep both in step.
     */
    private List<Row> shown = new ArrayList<>();
    /**
     * In-memory copy of hidden ids, checked before the preferences file so a hide takes effect at
     * once.
     */
    private final Set<String> locallyHidden = new HashSet<>();

    private RecyclerView list;
    private LinearLayout skeletonContainer;
    private LinearLayout emptyState;
    private LinearLayout errorState;
    /**
     * Tab index from 0 to 5. Tab 0 shows applications and invitations, tabs 1 to 4 show only
     * applications, and tab 5 shows only invitations.
     */
    private int currentTab;
    /**
     * Status filter for the current tab. It is null for tabs 0 and 5, where applicationMatches
     * then keeps every status except withdrawn.
     */
    private String currentStatus;
    /**
     * Incremented by every load. Each async callback compares the value it captured with this
     * field and returns when they differ, so a slow reply for an old tab cannot overwrite the rows
     * of a newer one.
     */
    private int generation;

    /**
     * Stores the requested tab in the arguments. Out-of-range values are accepted here and clamped
     * when the view is created.
     */
    public static InterestsFragment newInstance(int tab) {
        InterestsFragment fragment = new InterestsFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_INITIAL_TAB, tab);
        fragment.setArguments(b);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_interests, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list, its adapter and the three state views must all be assigned before any load
        // runs, because every load callback writes to them.
        list = view.findViewById(R.id.list_applications);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new MixedAdapter();
        list.setAdapter(adapter);
        skeletonContainer = view.findViewById(R.id.skeleton_container);
        emptyState = view.findViewById(R.id.empty_state);
        errorState = view.findViewById(R.id.error_state);

        // Swipe-only callback: no drag directions and a single swipe direction, to the right.
        ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
            { bg.setColor(Color.parseColor("#D94B4B")); txt.setColor(Color.WHITE);
              // The text size is multiplied by scaledDensity, so the 14 value behaves like 14sp
              // and follows the user's font scale.
              txt.setTextSize(14f * getResources().getDisplayMetrics().scaledDensity);
              txt.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); }

            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // The position is -1 while a holder is being removed or rebound. Such holders, and
                // any position past the end of shown, get no swipe flag.
                int position = viewHolder.getBindingAdapterPosition();
                boolean swipeable = position >= 0 && position < shown.size();
                return makeMovementFlags(0, swipeable ? ItemTouchHelper.RIGHT : 0);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                                  @NonNull RecyclerView.ViewHolder target) {
                // Returning false keeps rows from being reordered, since no drag direction is
                // enabled.
                return false;
            }

            // A row must be dragged past 35% of its width before it counts as swiped; a shorter
            // drag springs back.
            @Override
            public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder vh) { return 0.35f; }

            // Pintar la etiqueta roja "Eliminar" que se revela al deslizar hacia la derecha.
            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView rv,
                                    @NonNull RecyclerView.ViewHolder vh, float dX, float dY,
                                    int actionState, boolean isCurrentlyActive) {
                // dX is positive only while the row moves right, so the background rectangle grows
                // from the row's left edge by the same amount; a 120 px drag paints a band 120 px
                // wide.
                if (dX > 0) {
                    View it = vh.itemView;
                    c.drawRect(it.getLeft(), it.getTop(), it.getLeft() + dX, it.getBottom(), bg);
                    String label = "✕ Eliminar";
                    // The label starts 20dp from the left edge, and its baseline sits 5dp below
                    // the row's vertical centre so the text appears roughly centred.
                    c.drawText(label, it.getLeft() + dp(20),
                            it.getTop() + it.getHeight() / 2f + dp(5), txt);
                }
                // Passing 0 for dY keeps the row moving only horizontally.
                super.onChildDraw(c, rv, vh, dX, 0f, actionState, isCurrentlyActive);
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // When the position is stale nothing is removed, and notifyDataSetChanged rebinds
                // the list so the half-swiped view is drawn back in place.
                int position = viewHolder.getBindingAdapterPosition();
                if (position < 0 || position >= shown.size()) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                Row row = shown.get(position);
                // Application rows go through withdraw, which offers Undo; invitation rows are
                // dismissed on the server through respond.
                if (row.application != null) withdraw(row.application);
                else respond(row.invitation, "dismiss");
            }
        });
        helper.attachToRecyclerView(list);

        TabLayout tabs = view.findViewById(R.id.tabs);
        // Selecting a tab calls selectFilter, which resets the status filter and starts a
        // non-forced load.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) { selectFilter(tab.getPosition()); }
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });

        // The explore button switches the host activity to its search destination.
        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_explore),
                v -> ((MainActivity) requireActivity()).selectTab(R.id.nav_search));
        // Retry forces a network refresh instead of relying on cached data.
        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_retry),
                v -> load(true));
        // When the tracking sheet reports a withdrawal under "tracking_withdrawn", the list is
        // reloaded from the network so the changed status appears.
        getParentFragmentManager().setFragmentResultListener("tracking_withdrawn", this, (key, result) -> load(true));

        int initial;
        // Saved state takes precedence over the argument, so the tab survives recreation.
        if (savedInstanceState != null) initial = savedInstanceState.getInt("currentTab", 0);
        else initial = getArguments() == null ? 0 : getArguments().getInt(ARG_INITIAL_TAB, 0);
        // Clamps the tab to the six tabs, for example 9 becomes 5 and -1 becomes 0.
        currentTab = Math.max(0, Math.min(5, initial));
        // Si el estado inicial coincide con la pestaña "Todo" (por defecto), el
        // listener de selección no se disparará, así que disparamos la carga a mano.
        if (currentTab > 0) tabs.selectTab(tabs.getTabAt(currentTab));
        else selectFilter(0);
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(16) is 44 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    private void selectFilter(int tab) {
        currentTab = tab;
        // Maps tabs 1 to 4 to the statuses "reviewing", "interview", "hired" and "closed"; tabs 0
        // and 5 get null.
        currentStatus = tab == 1 ? "reviewing" : tab == 2 ? "interview" : tab == 3 ? "hired" : tab == 4 ? "closed" : null;
        // A non-forced load, so cached data may be shown before the network reply arrives.
        load(false);
    }

    private void load(boolean forceRefresh) {
        // Captures this load's generation before any async call, so each callback below can detect
        // that a later load has replaced it.
        int gen = ++generation;
        Repository repo = Repository.get(requireContext());
        // Hides the result views while loading. The skeleton is left alone here; only loadRemote
        // shows it, and only when nothing was painted from cache.
        emptyState.setVisibility(View.GONE); errorState.setVisibility(View.GONE); list.setVisibility(View.GONE);

        // First step: cached applications, which stay empty on tab 5 because that tab shows only
        // invitations.
        repo.getCachedApplicationsAsync(cachedResult -> {
            // Returns when the fragment is detached, its view is gone or a newer load has started.
            if (!isAdded() || getView() == null || gen != generation) return;
            applications.clear();
            if (currentTab != 5 && cachedResult.ok && cachedResult.data != null) {
                for (Application a : cachedResult.data) {
                    if (!isHidden(a.applicationId) && applicationMatches(a, currentStatus)) applications.add(a);
                }
            }
            // Cache counts as painted only when at least one application passed the filters. An
            // empty cached list falls through, so the skeleton can appear instead of a brief empty
            // state.
            boolean paintedCache = !applications.isEmpty();
            if (paintedCache) {
                AnimUtils.stopPulse(skeletonContainer);
                skeletonContainer.setVisibility(View.GONE); shown = buildRows(); adapter.setRows(shown);
                showRows(shown.isEmpty());
            }

            // Mirar si hay invitaciones en caché; si no hay nada, ir directo a red
            // con el skeleton, sin un tick vacío intermedio.
            repo.getInvitations(false, cachedInvites -> {
                // Same staleness check as above, repeated because this callback can arrive later.
                if (!isAdded() || getView() == null || gen != generation) return;
                // Unlike applications, any successful cached invitation result counts as painted,
                // even an empty list.
                boolean paintedInvites = cachedInvites.ok && cachedInvites.data != null;
                if (paintedInvites) {
                    invitations.clear(); invitations.addAll(cachedInvites.data);
                }

                if (!paintedCache && !paintedInvites) {
                    // No hay caché: red ahora (loadRemote muestra el skeleton).
                    loadRemote(repo, forceRefresh, gen, false);
                    // The network path handles all remaining painting, so nothing further happens
                    // here.
                    return;
                }

                // Hay caché: pintarlo de inmediato y confirmar/actualizar en red.
                AnimUtils.stopPulse(skeletonContainer);
                skeletonContainer.setVisibility(View.GONE); shown = buildRows(); adapter.setRows(shown);
                showRows(shown.isEmpty());
                // alreadyPainted is true, so loadRemote leaves the shown rows and state views in
                // place while it refreshes.
                loadRemote(repo, forceRefresh, gen, true);
            });
        });
    }

    /** Red. {@code alreadyPainted}: ya se pintó caché, así que no reabre skeleton ni
     *  borra nada; al volver reemplaza el caché por los datos frescos. */
    private void loadRemote(Repository repo, boolean forceRefresh, int gen, boolean alreadyPainted) {
        if (!alreadyPainted) {
            skeletonContainer.setVisibility(View.VISIBLE); AnimUtils.pulse(skeletonContainer);
            emptyState.setVisibility(View.GONE); errorState.setVisibility(View.GONE); list.setVisibility(View.GONE);
        }
        // One-element array so the lambda below can record the failure flag.
        boolean[] applicationsFailed = {false};

        // On the invitations tab the applications request is skipped and invitations are fetched
        // directly, with no applications failure recorded.
        if (currentTab == 5) {
            loadInvitations(repo, forceRefresh, gen, false, alreadyPainted);
            return;
        }

        // The status filter is sent with the request, and the results are filtered again locally
        // with isHidden and applicationMatches.
        repo.getApplications(currentStatus, forceRefresh, result -> {
            if (!isAdded() || gen != generation) return;
            if (result.ok && result.data != null) {
                applications.clear();
                for (Application a : result.data) {
                    if (!isHidden(a.applicationId) && (currentTab == 5 || applicationMatches(a, currentStatus))) applications.add(a);
                }
            } else {
                // On failure the applications list is left as it was, so rows painted from cache
                // stay visible.
                applicationsFailed[0] = true;
            }
            // Invitations are always fetched next, carrying the applications failure so
            // loadInvitations can choose between the error and empty states.
            loadInvitations(repo, forceRefresh, gen, applicationsFailed[0], alreadyPainted);
        });
    }

    /**
     * Shows either the empty state or the list, and always hides the error state.
     */
    private void showRows(boolean empty) {
        emptyState.setVisibility(empty ? View.VISIBLE : View.GONE);
        errorState.setVisibility(View.GONE);
        list.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * Examples: status "closed" accepts "rejected" and "withdrawn"; a null status accepts
     * "reviewing" but not "withdrawn"; any other status requires an exact match, so "hired"
     * accepts only "hired".
     */
    private boolean applicationMatches(Application application, String status) {
        if ("closed".equals(status)) return "rejected".equals(application.status) || "withdrawn".equals(application.status);
        if (status == null) return !"withdrawn".equals(application.status);
        return status.equals(application.status);
    }

    private void loadInvitations(Repository repo, boolean forceRefresh, int gen, boolean applicationsFailed, boolean alreadyPainted) {
        // Starts from the applications result. An invitation failure also sets it, but only on
        // tabs 0 and 5, where invitations are shown.
        boolean[] allFailed = {applicationsFailed};
        repo.getInvitations(forceRefresh, result -> {
            if (!isAdded() || getView() == null || gen != generation) return;
            // The skeleton is stopped only when this load opened it, that is when no cache was
            // painted.
            if (!alreadyPainted) {
                AnimUtils.stopPulse(skeletonContainer);
                skeletonContainer.setVisibility(View.GONE);
            }
            // A failed invitations request keeps the previous invitations, so cached invitation
            // rows remain.
            if (result.ok && result.data != null) { invitations.clear(); invitations.addAll(result.data); }
            else if (currentTab == 5 || currentTab == 0) allFailed[0] = true;
            shown = buildRows(); adapter.setRows(shown);
            // The error state appears only when there are no rows at all. With any row to show,
            // the list is shown even if a request failed.
            if (shown.isEmpty()) {
                if (allFailed[0]) {
                    // If the invitations call succeeded, the failure came from applications and
                    // the connection_slow string is shown; otherwise the invitations result's own
                    // message is shown.
                    errorState.setVisibility(View.VISIBLE);
                    ((TextView) requireView().findViewById(R.id.error_body))
                            .setText(result.ok ? getString(R.string.connection_slow) : result.friendlyMessage());
                    list.setVisibility(View.GONE); emptyState.setVisibility(View.GONE);
                } else { emptyState.setVisibility(View.VISIBLE); errorState.setVisibility(View.GONE); list.setVisibility(View.GONE); }
            } else { list.setVisibility(View.VISIBLE); emptyState.setVisibility(View.GONE); errorState.setVisibility(View.GONE); }
        });
    }

    /**
     * Tab 5 yields only invitations, tab 0 both kinds, and tabs 1 to 4 only applications. Rows are
     * sorted by the text of createdAt in descending order. Collections.sort is stable, so rows
     * with equal dates keep applications ahead of invitations.
     */
    private List<Row> buildRows() {
        List<Row> rows = new ArrayList<>();
        if (currentTab != 5) for (Application application : applications) rows.add(Row.forApplication(application));
        if (currentTab == 0 || currentTab == 5) for (Invitation invitation : invitations) rows.add(Row.forInvitation(invitation));
        Collections.sort(rows, (a, b) -> dateOf(b).compareTo(dateOf(a)));
        return rows;
    }

    /**
     * Turns createdAt into text for the sort, so ordering follows string comparison of these
     * values.
     */
    private String dateOf(Row row) { return String.valueOf(row.application != null ? row.application.createdAt : row.invitation.createdAt); }

    /**
     * A null id is never hidden. The in-memory set is checked before the preferences file.
     */
    private boolean isHidden(String applicationId) {
        return applicationId != null && (locallyHidden.contains(applicationId)
                || requireContext().getSharedPreferences(HIDDEN_PREFS, Context.MODE_PRIVATE).getBoolean(applicationId, false));
    }

    /**
     * Null or empty ids are ignored. Hiding writes true and unhiding removes the key, so the file
     * only holds hidden ids. apply writes to disk asynchronously.
     */
    private void setHidden(String applicationId, boolean hidden) {
        if (applicationId == null || applicationId.isEmpty()) return;
        if (hidden) locallyHidden.add(applicationId); else locallyHidden.remove(applicationId);
        SharedPreferences.Editor editor = requireContext().getSharedPreferences(HIDDEN_PREFS, Context.MODE_PRIVATE).edit();
        if (hidden) editor.putBoolean(applicationId, true); else editor.remove(applicationId);
        editor.apply();
    }

    /**
     * An application whose status is non-null and not yet withdrawn is withdrawn on the server.
     * One that is already withdrawn, or has no status, is only hidden locally, for example a
     * withdrawn entry swiped on the closed tab.
     */
    private void withdraw(Application application) {
        // Records the list position before removal so Undo or a failed request can put the row
        // back where it was. indexOf returns 0 when the id is not found.
        int oldPosition = indexOf(application);
        String oldStatus = application.status;
        boolean backendAction = oldStatus != null && !"withdrawn".equals(oldStatus);
        if (!backendAction) setHidden(application.applicationId, true);
        // The row is removed at once, before the server replies, and the empty state appears if it
        // was the last row.
        applications.remove(application); shown = buildRows(); adapter.setRows(shown); refreshVisibility();
        if (backendAction) Repository.get(requireContext()).changeApplicationStatus(application.applicationId, "withdrawn", null,
                result -> {
                    // On failure the status is restored and the row is reinserted unless Undo
                    // already put it back, then the server's message is shown.
                    if (!result.ok && isAdded()) {
                        // The insert index is clamped to the current size; with oldPosition 4 and
                        // two applications left, the row goes in at index 2.
                        application.status = oldStatus; if (!isListed(application)) applications.add(Math.min(Math.max(0, oldPosition), applications.size()), application);
                        shown = buildRows(); adapter.setRows(shown); refreshVisibility(); Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                    }
                });
        // The message depends on whether a server withdrawal was sent or the row was only hidden.
        Snackbar.make(requireView(), backendAction ? "Interés retirado" : "Interés oculto de esta lista", Snackbar.LENGTH_LONG)
                .setAction("Deshacer", v -> {
                    // Undo clears the local hide first, so isHidden no longer filters this id on
                    // later loads.
                    if (!backendAction) setHidden(application.applicationId, false);
                    application.status = oldStatus; if (!isListed(application)) applications.add(Math.min(Math.max(0, oldPosition), applications.size()), application);
                    shown = buildRows(); adapter.setRows(shown); refreshVisibility();
                    // For a server withdrawal, Undo sends the previous status back. The reply is
                    // not handled, so the row stays restored even if that call fails.
                    if (backendAction) Repository.get(requireContext()).changeApplicationStatus(application.applicationId, oldStatus, null, result -> {});
                }).show();
    }

    /**
     * Searches by id rather than by reference. When no id matches it returns 0, which places a
     * restored row at the top.
     */
    private int indexOf(Application application) {
        for (int i = 0; i < applications.size(); i++) if (Objects.equals(applications.get(i).applicationId, application.applicationId)) return i;
        return 0;
    }

    /**
     * Matches by id, so a row is not added twice when both Undo and a failed withdrawal try to
     * restore it.
     */
    private boolean isListed(Application application) {
        for (Application a : applications) if (Objects.equals(a.applicationId, application.applicationId)) return true;
        return false;
    }
    /**
     * Shows the empty state when no row is left, and the list again when a row came back (Undo
     * or a failed withdraw after the last row was swiped away).
     */
    private void refreshVisibility() { showRows(shown.isEmpty()); }

    // Ids de invitaciones cuya aceptación sigue en curso; su botón "Aceptar" queda deshabilitado.
    private final Set<String> pendingInvitationAccepts = new HashSet<>();
    /**
     * Created in onViewCreated before the first load, which every setRows call depends on.
     */
    private InterestsFragment.MixedAdapter adapter;

    /**
     * action is sent to the server as given. "accept" updates the card in place, "dismiss" and
     * "apply" remove the invitation once the server succeeds, and "apply" also reloads
     * applications.
     */
    private void respond(Invitation invitation, String action) {
        boolean accept = "accept".equals(action);
        // A null id becomes an empty string, so the pending set and the server call always get a
        // non-null value.
        String invitationId = invitation.invitationId == null ? "" : invitation.invitationId;
        // Acceptance is shown before the server replies: the invitation is marked accepted, its id
        // goes into the pending set, and the rebind shows the contact label with the button
        // disabled.
        if (accept) {
            pendingInvitationAccepts.add(invitationId);
            invitation.accepted = true;
            shown = buildRows();
            adapter.setRows(shown);
        }

        Repository.get(requireContext()).respondInvitation(invitationId, action, result -> {
            // A null result counts as a failure.
            boolean failed = result == null || !result.ok;
            // The rollback happens even when the view is gone, because the invitation object and
            // the pending set remain on the fragment.
            if (accept && failed) {
                pendingInvitationAccepts.remove(invitationId);
                invitation.accepted = false;
            }
            // When the fragment is detached, the pending id is cleared and the views are not
            // touched.
            if (!isAdded() || getView() == null) {
                if (accept) pendingInvitationAccepts.remove(invitationId);
                return;
            }

            // A failed accept is rebuilt so the card shows Accept again. A failed dismiss only
            // rebinds, which redraws a swiped row in place, because nothing was removed.
            if (failed) {
                if (accept) {
                    shown = buildRows();
                    adapter.setRows(shown);
                } else adapter.notifyDataSetChanged();
                String message = result == null ? "No se pudo responder a la invitación." : result.friendlyMessage();
                Snackbar.make(requireView(), message, Snackbar.LENGTH_LONG).show();
                return;
            }

            if (accept) {
                pendingInvitationAccepts.remove(invitationId);
                shown = buildRows();
                adapter.setRows(shown);
                Snackbar.make(requireView(), "Invitación aceptada.", Snackbar.LENGTH_SHORT).show();
            } else {
                // Dismissed and applied invitations are removed by id, so a copy of the object
                // from a newer list is also removed.
                invitations.removeIf(item -> Objects.equals(item.invitationId, invitation.invitationId));
                if ("apply".equals(action)) {
                    Toast.makeText(requireContext(), "Te postulaste a " + (invitation.offerTitle == null || invitation.offerTitle.trim().isEmpty() ? "la oferta" : invitation.offerTitle), Toast.LENGTH_LONG).show();
                    TabLayout tabs = requireView().findViewById(R.id.tabs);
                    // Switching to tab 0 triggers selectFilter and a non-forced load, and the
                    // forced load that follows starts a new generation, so the earlier load's
                    // callbacks are dropped.
                    if (currentTab != 0) tabs.selectTab(tabs.getTabAt(0));
                    loadApplicationsAfterApply();
                } else {
                    // Dismiss only rebuilds the rows, and refreshVisibility shows the empty state
                    // if this was the last one.
                    shown = buildRows();
                    adapter.setRows(shown);
                    refreshVisibility();
                }
            }

            // After any successful response the invitations are fetched again from the network. A
            // failed refresh keeps the local list unchanged.
            Repository.get(requireContext()).getInvitations(true, refreshedResult -> {
                if (!isAdded() || !refreshedResult.ok || refreshedResult.data == null) return;
                invitations.clear();
                invitations.addAll(refreshedResult.data);
                shown = buildRows();
                adapter.setRows(shown);
                refreshVisibility();
            });
        });
    }

    private void loadApplicationsAfterApply() { load(true); }

    /**
     * Opens the profile of the company that sent the invitation.
     */
    private void openCompany(Invitation invitation) {
        ((MainActivity) requireActivity()).pushFragment(CompanyProfileFragment.newInstance(invitation.companyId));
    }

    private void openContactSheet(Invitation invitation) {
        // An invitation tied to an offer asks for the job's contact options; one without an offer
        // asks for the company's.
        boolean directJob = invitation.offerId != null && !invitation.offerId.isEmpty();
        String targetKind = directJob ? "job" : "company";
        String targetId = directJob ? invitation.offerId : invitation.companyId;
        // Stops before the request when the chosen id is null or blank.
        if (targetId == null || targetId.trim().isEmpty()) {
            Snackbar.make(requireView(), "No se encontraron los datos de contacto de esta invitación.", Snackbar.LENGTH_LONG).show();
            return;
        }

        Repository.get(requireContext()).getContactOptions(targetKind, targetId, result -> {
            if (!isAdded() || getView() == null) return;
            // The phone is trimmed, and stays empty when the result failed, has no data or has no
            // public phone.
            String phone = result != null && result.ok && result.data != null && result.data.publicPhone != null
                    ? result.data.publicPhone.trim() : "";
            // Contact is possible only with a non-empty phone and either WhatsApp or phone calls
            // enabled.
            boolean phoneActionAvailable = result != null && result.ok && result.data != null
                    && !phone.isEmpty() && (result.data.whatsappEnabled || result.data.phoneEnabled);
            if (!phoneActionAvailable) {
                // A null result gets a generic message, a successful result with no usable channel
                // gets the "no public contact" message, and a failed result shows its own message.
                String message = result == null ? "No se pudieron cargar las opciones de contacto."
                        : result.ok && result.data != null ? "La empresa no tiene un medio de contacto público disponible."
                        : result.friendlyMessage();
                Snackbar.make(requireView(), message, Snackbar.LENGTH_LONG).show();
                return;
            }

            // Uses a generic company phrase when the name is null or blank.
            String companyName = invitation.companyName == null || invitation.companyName.trim().isEmpty()
                    ? "la empresa" : invitation.companyName.trim();
            // The prefilled text names the offer when the invitation has one, and otherwise
            // mentions only the company.
            String message = directJob
                    ? "Hola, acepté la invitación de " + companyName + " para la oferta de "
                    + (invitation.offerTitle == null || invitation.offerTitle.trim().isEmpty() ? "la oferta" : invitation.offerTitle.trim())
                    + ". Me interesa conversar sobre los próximos pasos."
                    : "Hola, acepté la invitación de " + companyName + ". Me interesa conversar sobre los próximos pasos.";
            // The tag check keeps a second contact sheet from opening when a late callback arrives
            // or the button is tapped again.
            if (getParentFragmentManager().findFragmentByTag("contact") != null) return;
            ContactSheetFragment.newInvitationInstance(invitation, result.data, message)
                    .show(getParentFragmentManager(), "contact");
        });
    }

    /**
     * Opens the job detail for the application's job.
     */
    @Override public void onApplicationClick(Application a) {
        ((MainActivity) requireActivity()).openJobDetail(a.jobId);
    }

    @Override public void onTrackingClick(Application a) {
        // The tag check keeps repeated taps from stacking tracking sheets.
        if (getParentFragmentManager().findFragmentByTag("tracking") == null)
            TrackingSheetFragment.newInstance(a).show(getParentFragmentManager(), "tracking");
    }

    /**
     * Rating is handed off to RatingUi with this fragment and the application.
     */
    @Override public void onRateClick(Application a) { RatingUi.promptForApplication(this, a); }

    /**
     * Adapter with two view types: application rows use an inflated layout, and invitation cards
     * are built in code.
     */
    private final class MixedAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder> {
        private static final int APPLICATION = 0;
        private static final int INVITATION = 1;
        /**
         * The adapter's own copy of the rows, changed only by setRows.
         */
        private List<Row> rows = new ArrayList<>();

        void setRows(List<Row> newRows) {
            // Copying means later reassignment or edits of the caller's list do not change what
            // the adapter shows until the next setRows.
            rows = new ArrayList<>(newRows);
            // A full rebind, so every visible card picks up changes such as the accepted flag.
            notifyDataSetChanged();
        }

        /**
         * The view type follows which field of the Row is set.
         */
        @Override public int getItemViewType(int position) {
            return rows.get(position).application != null ? APPLICATION : INVITATION;
        }

        @NonNull
        @Override public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder(
                @NonNull ViewGroup parent, int viewType) {
            if (viewType == APPLICATION) {
                View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_application, parent, false);
                return new AppHolder(row);
            }
            // Any type other than APPLICATION gets an invitation card.
            return new InviteHolder(createInvitationCard());
        }

        /**
         * The child views are stored in the card's tag in the order photo, initials, company,
         * offer, message, accept, view, dismiss. InviteHolder reads them back by these same
         * indices, so the two orders must match.
         */
        private View createInvitationCard() {
            MaterialCardView card = new MaterialCardView(requireContext());
            card.setRadius(dp(16));
            card.setCardElevation(dp(1));
            card.setUseCompatPadding(true);
            card.setCardBackgroundColor(UiUtils.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorSurface));
            card.setContentPadding(dp(12), dp(12), dp(12), dp(10));

            LinearLayout content = new LinearLayout(requireContext());
            content.setOrientation(LinearLayout.VERTICAL);
            card.addView(content);

            LinearLayout header = new LinearLayout(requireContext());
            header.setGravity(Gravity.CENTER_VERTICAL);
            content.addView(header);

            // The photo is stacked over the round initials badge in the same 48dp frame, and stays
            // hidden until an image has loaded.
            FrameLayout avatarFrame = new FrameLayout(requireContext());
            TextView initials = new TextView(requireContext());
            initials.setGravity(Gravity.CENTER);
            initials.setTextColor(UiUtils.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorOnPrimary));
            GradientDrawable round = new GradientDrawable();
            round.setShape(GradientDrawable.OVAL);
            round.setColor(UiUtils.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorPrimary));
            initials.setBackground(round);
            ShapeableImageView photo = new ShapeableImageView(requireContext());
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A 24dp corner on a 48dp square makes the photo a circle.
            photo.setShapeAppearanceModel(photo.getShapeAppearanceModel().toBuilder().setAllCornerSizes(dp(24)).build());
            photo.setVisibility(View.GONE);
            avatarFrame.addView(initials, new FrameLayout.LayoutParams(dp(48), dp(48)));
            avatarFrame.addView(photo, new FrameLayout.LayoutParams(dp(48), dp(48)));
            header.addView(avatarFrame, new LinearLayout.LayoutParams(dp(48), dp(48)));

            LinearLayout texts = new LinearLayout(requireContext());
            texts.setOrientation(LinearLayout.VERTICAL);
            // Zero width with weight 1 makes the text column fill the header space left beside the
            // avatar.
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            textParams.leftMargin = dp(12);
            header.addView(texts, textParams);

            TextView company = new TextView(requireContext());
            company.setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleMedium);
            texts.addView(company);
            TextView offer = new TextView(requireContext());
            offer.setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodyMedium);
            texts.addView(offer);

            TextView message = new TextView(requireContext());
            message.setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodyMedium);
            LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            messageParams.topMargin = dp(10);
            content.addView(message, messageParams);

            LinearLayout actions = new LinearLayout(requireContext());
            actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            actionParams.topMargin = dp(8);
            content.addView(actions, actionParams);

            MaterialButton accept = new MaterialButton(requireContext(), null,
                    com.google.android.material.R.attr.materialButtonStyle);
            MaterialButton view = new MaterialButton(requireContext(), null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle);
            MaterialButton dismiss = new MaterialButton(requireContext(), null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle);
            MaterialButton[] buttons = {accept, view, dismiss};
            // All three buttons get equal weight and reduced side padding, so they share the row
            // evenly, with a 4dp gap before the second and third.
            for (int i = 0; i < buttons.length; i++) {
                MaterialButton button = buttons[i];
                button.setMinWidth(0);
                button.setPadding(dp(4), button.getPaddingTop(), dp(4), button.getPaddingBottom());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                if (i > 0) params.leftMargin = dp(4);
                actions.addView(button, params);
            }

            card.setTag(new Object[]{photo, initials, company, offer, message, accept, view, dismiss});
            return card;
        }

        @Override public void onBindViewHolder(
                @NonNull androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position) {
            // The holder type decides which field of the row is bound.
            Row row = rows.get(position);
            if (holder instanceof AppHolder) ((AppHolder) holder).bind(row.application);
            else ((InviteHolder) holder).bind(row.invitation);
        }

        @Override public int getItemCount() { return rows.size(); }

        final class InviteHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
            final ShapeableImageView photo;
            final TextView initials;
            final TextView company;
            final TextView offer;
            final TextView message;
            final MaterialButton accept;
            final MaterialButton viewCompany;
            final MaterialButton dismiss;

            InviteHolder(View view) {
                super(view);
                // Indices 0 to 7 follow the order set in createInvitationCard.
                Object[] refs = (Object[]) view.getTag();
                photo = (ShapeableImageView) refs[0];
                initials = (TextView) refs[1];
                company = (TextView) refs[2];
                offer = (TextView) refs[3];
                message = (TextView) refs[4];
                accept = (MaterialButton) refs[5];
                viewCompany = (MaterialButton) refs[6];
                dismiss = (MaterialButton) refs[7];
            }

            void bind(Invitation invitation) {
                // An empty or null name falls back to "Empresa", and this name also feeds the
                // initials.
                String companyName = invitation.companyName == null || invitation.companyName.isEmpty()
                        ? "Empresa" : invitation.companyName;
                company.setText(companyName);
                // With no offerId the card reads "Interés general"; with an offerId but no title
                // it reads "Oferta".
                offer.setText(invitation.offerId == null || invitation.offerId.isEmpty()
                        ? "Interés general"
                        : (invitation.offerTitle == null || invitation.offerTitle.isEmpty()
                        ? "Oferta" : invitation.offerTitle));
                message.setText(invitation.message == null ? "" : invitation.message);
                // The message is hidden when it is null or blank after trimming.
                message.setVisibility(invitation.message == null || invitation.message.trim().isEmpty()
                        ? View.GONE : View.VISIBLE);

                initials.setText(TextUtils.initials(companyName));
                // Holders are recycled, so the initials are shown and the previous photo is
                // cleared before any new image loads.
                initials.setVisibility(View.VISIBLE);
                photo.setVisibility(View.GONE);
                photo.setImageDrawable(null);
                if (invitation.companyPhoto != null && !invitation.companyPhoto.isEmpty()) {
                    // The photo replaces the initials only after a successful load; on failure the
                    // initials stay visible.
                    NetworkImageLoader.load(photo, invitation.companyPhoto, loaded -> {
                        if (loaded) {
                            photo.setVisibility(View.VISIBLE);
                            initials.setVisibility(View.GONE);
                        }
                    });
                }

                // An accepted invitation turns the Accept button into a contact button.
                accept.setText(invitation.accepted ? R.string.invitation_contact : R.string.accept);
                viewCompany.setText(R.string.view_company);
                dismiss.setText(R.string.reject);
                String invitationId = invitation.invitationId == null ? "" : invitation.invitationId;
                // The button stays disabled while this invitation's accept request is pending.
                accept.setEnabled(!pendingInvitationAccepts.contains(invitationId));

                UiUtils.setDebouncedClickListener(itemView, v -> openCompany(invitation));
                // Before acceptance the button sends "accept"; afterwards it opens the contact
                // sheet.
                UiUtils.setDebouncedClickListener(accept, v -> {
                    if (invitation.accepted) openContactSheet(invitation);
                    else respond(invitation, "accept");
                });
                UiUtils.setDebouncedClickListener(viewCompany, v -> openCompany(invitation));
                UiUtils.setDebouncedClickListener(dismiss, v -> respond(invitation, "dismiss"));
            }
        }

        final class AppHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
            final TextView title;
            final TextView company;
            final TextView status;
            final TextView date;
            final TextView tracking;
            final View rate;
            final ImageView avatar;

            AppHolder(View view) {
                super(view);
                title = view.findViewById(R.id.job_title);
                company = view.findViewById(R.id.company_name);
                status = view.findViewById(R.id.status_chip);
                date = view.findViewById(R.id.date_text);
                tracking = view.findViewById(R.id.btn_tracking);
                rate = view.findViewById(R.id.btn_rate_work);
                avatar = view.findViewById(R.id.worker_avatar_photo);
            }

            void bind(Application application) {
                AnimUtils.resetItemState(itemView);
                title.setText(application.jobTitle);
                // The company name and location text are joined with a middle dot.
                company.setText(application.companyName + " · " + application.jobLocationText());
                status.setText(Application.statusLabel(application.status));
                // The creation time is shown relative to now through TextUtils.timeAgo.
                date.setText(TextUtils.timeAgo(application.createdAt));

                boolean hasAvatar = application.companyPhotoThumbUrl != null && !application.companyPhotoThumbUrl.isEmpty();
                // The avatar is hidden when there is no thumbnail URL, so a recycled row does not
                // keep an earlier image visible.
                avatar.setVisibility(hasAvatar ? View.VISIBLE : View.GONE);
                if (hasAvatar) NetworkImageLoader.load(avatar, application.companyPhotoThumbUrl);

                UiUtils.setDebouncedClickListener(itemView, v -> onApplicationClick(application));
                UiUtils.setDebouncedClickListener(tracking, v -> onTrackingClick(application));
                // Rating is offered only for hired applications, and visibility is set on every
                // bind because holders are recycled.
                rate.setVisibility("hired".equals(application.status) ? View.VISIBLE : View.GONE);
                UiUtils.setDebouncedClickListener(rate, v -> onRateClick(application));
            }
        }
    }

    @Override public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The tab stored here is read back in onViewCreated and takes precedence over the creation
        // argument.
        outState.putInt("currentTab", currentTab);
    }
}
