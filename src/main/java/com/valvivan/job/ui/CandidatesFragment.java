/*
 * Shows received job applications, optionally narrowed to one job, in a list with skeleton, empty
 * and error panels, and hands each row action to the Repository. onViewCreated reads the job id
 * argument into jobFilter, wires the list, the swipe-to-delete helper and the refresh controls,
 * then calls loadCandidates. Several actions call loadCandidates again with a forced refresh
 * afterwards to rebuild the list. Repository callbacks check that the fragment is still attached
 * before touching views, since replies can arrive after it has left. The host activity must be a
 * MainActivity, because it is cast to one.
 */
package com.valvivan.job.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valvivan.job.R;
import com.valvivan.job.adapter.CandidateAdapter;
import com.valvivan.job.data.Repository;
import com.valvivan.job.model.Application;
import com.valvivan.job.util.AnimUtils;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementing CandidateAdapter.Listener lets the adapter report row taps and buttons straight
 * back to this fragment.
 */
public class CandidatesFragment extends Fragment implements CandidateAdapter.Listener {

    /**
     * When this argument is absent or null, every loaded application is shown.
     */
    private static final String ARG_JOB_ID = "job_id";

    private CandidateAdapter adapter;
    private RecyclerView list;
    private LinearLayout skeletonContainer;
    private LinearLayout emptyState;
    private LinearLayout errorState;
    private TextView errorBody;
    /**
     * A null value means no filter; it is set from the arguments in onViewCreated and read again
     * on each load.
     */
    private String jobFilter;

    /**
     * The job id goes into the arguments so it survives when the framework recreates the fragment;
     * passing null gives the unfiltered list.
     */
    public static CandidatesFragment newInstance(String jobId) {
        CandidatesFragment f = new CandidatesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_JOB_ID, jobId);
        f.setArguments(args);
        return f;
    }

    /**
     * Reads the arguments directly, so it gives the right answer even before onViewCreated has
     * run.
     */
    public boolean isFilteredByJob() {
        return getArguments() != null && getArguments().getString(ARG_JOB_ID) != null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_candidates, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        jobFilter = getArguments() != null ? getArguments().getString(ARG_JOB_ID) : null;

        MainActivity host = (MainActivity) requireActivity();
        list = v.findViewById(R.id.list_candidates);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new CandidateAdapter(this);
        list.setAdapter(adapter);
        SwipeRefreshLayout swipeRefresh = v.findViewById(R.id.swipe_refresh);
        // Drag flags of 0 turn off reordering, and LEFT is the only swipe direction accepted.
        ItemTouchHelper.SimpleCallback swipeDelete = new ItemTouchHelper.SimpleCallback(
                0, ItemTouchHelper.LEFT) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // Pull-to-refresh is turned off while a row is being swiped, so the same gesture
                // cannot also start a refresh; it comes back once the row is idle.
                swipeRefresh.setEnabled(actionState == ItemTouchHelper.ACTION_STATE_IDLE);
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView,
                                  @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // Turns refresh back on when the row's interaction ends, whatever state
                // onSelectedChanged last set.
                swipeRefresh.setEnabled(true);
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // ItemTouchHelper leaves a swiped row off screen until the list changes, so a
                // stale position or missing item triggers a reload to draw it again.
                int pos = viewHolder.getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    loadCandidates(true);
                    return;
                }
                Application item = adapter.getItemAt(pos);
                if (item == null) {
                    loadCandidates(true);
                    return;
                }
                if (direction == ItemTouchHelper.LEFT) {
                    // Nothing is deleted here; the confirm dialog decides, and every outcome of
                    // that dialog reloads the list.
                    onDeleteClick(item);
                }
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                                    @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                    int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;
                // Only a left swipe (negative dX) paints the red background and label behind the
                // row.
                if (dX < 0) {
                    paint.setColor(Color.rgb(198, 40, 40));
                    c.drawRect(itemView.getLeft(), itemView.getTop(), itemView.getRight(), itemView.getBottom(), paint);
                    paint.setColor(Color.WHITE);
                    // A size of 15 times scaledDensity follows the user's font scale, for example
                    // 15 × 2.0 = 30 px.
                    paint.setTextSize(15 * getResources().getDisplayMetrics().scaledDensity);
                    paint.setFakeBoldText(true);
                    // Right-aligns the label 32 px from the row's right edge, with its baseline at
                    // mid-height; on a 1080 px row with 120 px of text, x = 928.
                    c.drawText("Eliminar", itemView.getRight() - 32f - paint.measureText("Eliminar"), itemView.getTop() + itemView.getHeight() / 2f, paint);
                }
                // dY is forced to 0 so the row only moves sideways.
                super.onChildDraw(c, recyclerView, viewHolder, dX, 0f, actionState, isCurrentlyActive);
            }

            @Override
            public float getSwipeEscapeVelocity(float defaultValue) {
                // A fling must be 25% faster than the default before it counts as a swipe, so a
                // quick flick dismisses a row less easily.
                return defaultValue * 1.25f;
            }

            // At 0.35 the row must travel 35% of its width, which is 378 px on a 1080 px row.
            @Override
            public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
                // A shorter swipe than the default is enough to trigger delete.
                return 0.35f;
            }

            @Override
            public float getSwipeVelocityThreshold(float defaultValue) {
                // Raises the top fling speed that ItemTouchHelper will take into account by the
                // same 25%.
                return defaultValue * 1.25f;
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView,
                                  @NonNull RecyclerView.ViewHolder viewHolder,
                                  @NonNull RecyclerView.ViewHolder target) {
                // Returning false rejects every move, so rows are never reordered.
                return false;
            }
        };
        new ItemTouchHelper(swipeDelete).attachToRecyclerView(list);

        skeletonContainer = v.findViewById(R.id.skeleton_container);
        emptyState = v.findViewById(R.id.empty_state);
        errorState = v.findViewById(R.id.error_state);
        errorBody = v.findViewById(R.id.error_body);

        // Retry and pull-to-refresh both force a fresh fetch, and the debounce drops repeated
        // triggers that come in quick succession.
        UiUtils.setDebouncedClickListener(v.findViewById(R.id.btn_retry), view -> loadCandidates(true));
        swipeRefresh.setOnRefreshListener(() -> {
            if (!UiUtils.allowDebouncedAction(swipeRefresh)) {
                // The spinner is stopped at once in both branches, because loadCandidates shows
                // its own skeleton while it loads.
                swipeRefresh.setRefreshing(false);
                return;
            }
            loadCandidates(true);
            swipeRefresh.setRefreshing(false);
        });
        UiUtils.setDebouncedClickListener(v.findViewById(R.id.btn_my_jobs), view ->
                ((MainActivity) requireActivity()).selectTab(R.id.nav_jobs));

        TextView filterLabel = v.findViewById(R.id.filter_label);
        // The label appears only when a filter is set. The job title is fetched separately and
        // written only if the fragment is still attached and the lookup succeeded; otherwise the
        // label keeps its layout text.
        if (jobFilter != null) {
            filterLabel.setVisibility(View.VISIBLE);
            Repository.get(requireContext()).getJob(jobFilter, jr -> {
                if (isAdded() && jr.ok && jr.data != null) {
                    filterLabel.setText("Candidatos de: " + jr.data.title);
                }
            });
        }

        // The first load does not force a refresh, so the Repository may answer from what it
        // already holds.
        loadCandidates(false);
    }

    /**
     * Shows the pulsing skeleton and hides the other panels. It then asks for applications with
     * null as the first argument and filters them here by jobFilter. When it finishes, exactly one
     * of the list, the empty panel or the error panel is visible.
     */
    private void loadCandidates(boolean forceRefresh) {
        skeletonContainer.setVisibility(View.VISIBLE);
        AnimUtils.pulse(skeletonContainer);
        emptyState.setVisibility(View.GONE);
        errorState.setVisibility(View.GONE);
        list.setVisibility(View.GONE);

        Repository.get(requireContext()).getApplications(null, forceRefresh, result -> {
            // The skeleton is stopped before the attachment check, so the animation also halts
            // when the fragment has already gone.
            AnimUtils.stopPulse(skeletonContainer);
            skeletonContainer.setVisibility(View.GONE);
            if (!isAdded()) return;
            if (result.ok && result.data != null) {
                List<Application> filtered = new ArrayList<>();
                for (Application a : result.data) {
                    // Matching is an exact string comparison, so an application with a null jobId
                    // never matches an active filter.
                    if (jobFilter == null || jobFilter.equals(a.jobId)) {
                        filtered.add(a);
                    }
                }
                if (filtered.isEmpty()) {
                    // When nothing matches, the adapter keeps its old items but the list stays
                    // hidden.
                    emptyState.setVisibility(View.VISIBLE);
                } else {
                    list.setVisibility(View.VISIBLE);
                    adapter.setItems(filtered);
                }
            } else {
                errorBody.setText(result.friendlyMessage());
                errorState.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onCandidateClick(Application app) {
        // Taps on rows whose worker id is null or empty are ignored.
        if (app != null && app.workerId != null && !app.workerId.isEmpty()) {
            ((MainActivity) requireActivity()).openWorkerById(app.workerId);
        }
    }

    @Override
    public void onStatusClick(Application app, String newStatus) {
        // No note is passed. On success a snackbar shows the worker name with the new status label
        // and the list reloads; on failure only the error is shown.
        Repository.get(requireContext()).changeApplicationStatus(app.applicationId, newStatus, null, result -> {
            // The getView check matters because the view can be destroyed while the fragment is
            // still added, and requireView would then throw.
            if (!isAdded() || getView() == null) return;
            if (result.ok) {
                Snackbar.make(requireView(),
                        app.workerName + " · " + Application.statusLabel(newStatus),
                        Snackbar.LENGTH_SHORT).show();
                loadCandidates(true);
            } else {
                Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onRateClick(Application app) {
        RatingUi.promptForApplication(this, app);
    }

    @Override
    public void onNoteClick(Application app) {
        // The dialog is prefilled with any existing note.
        EditText input = new EditText(requireContext());
        input.setHint(R.string.internal_note_hint);
        if (app.internalNote != null) input.setText(app.internalNote);
        input.setMinHeight(120);

        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.internal_note)
                .setView(input)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    // The trimmed note is sent through changeApplicationStatus together with the
                    // application's current status.
                    String note = input.getText().toString().trim();
                    Repository.get(requireContext()).changeApplicationStatus(
                            app.applicationId, app.status, note, result -> {
                                if (!isAdded() || getView() == null) return;
                                if (result.ok) {
                                    Snackbar.make(requireView(), "Nota guardada. Solo tu equipo la verá.", Snackbar.LENGTH_SHORT).show();
                                    loadCandidates(true);
                                } else {
                                    Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                                }
                            });
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> loadCandidates(true))
                .setOnCancelListener(dialog -> loadCandidates(true))
                .show();
    }

    @Override
    public void onSaveClick(Application app) {
        // The outcome is only announced; the list is not reloaded.
        Repository.get(requireContext()).saveCandidate(app.workerId, app.applicationId, true, result -> {
            if (!isAdded() || getView() == null) return;
            Snackbar.make(requireView(),
                    result.ok ? getString(R.string.candidate_saved) : result.friendlyMessage(),
                    Snackbar.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onDeleteClick(Application app) {
        // A confirmation is required; cancelling or dismissing also reloads the list, which
        // restores a row that was swiped away.
        new AlertDialog.Builder(requireContext())
                .setTitle("Eliminar candidatura")
                .setMessage("¿Quieres eliminar esta candidatura recibida? Esta acción no se puede deshacer.")
                .setPositiveButton(R.string.delete, (dialog, which) ->
                        Repository.get(requireContext()).deleteApplication(app.applicationId, result -> {
                            if (!isAdded() || getView() == null) return;
                            Snackbar.make(requireView(),
                                    result.ok ? "Candidatura eliminada." : result.friendlyMessage(),
                                    Snackbar.LENGTH_SHORT).show();
                            // The list is reloaded on success and on failure, so a row that was
                            // not deleted is shown again.
                            loadCandidates(true);
                        }))
                .setNegativeButton(R.string.cancel, (dialog, which) -> loadCandidates(true))
                .setOnCancelListener(dialog -> loadCandidates(true))
                .show();
    }

    @Override
    public void onDestroyView() {
        // Stops the pulse before the view is torn down, since a load started earlier may still be
        // running.
        AnimUtils.stopPulse(skeletonContainer);
        super.onDestroyView();
    }
}
