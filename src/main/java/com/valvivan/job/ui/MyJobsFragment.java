/*
 * Lists the company's job offers in a RecyclerView, filtered by status chips, combining locally
 * stored drafts with offers fetched through Repository. Each load runs in two steps: loadJobs
 * reads the drafts and shows them or a pulsing skeleton, then loadNetworkJobs fetches the remote
 * list and appends it after the drafts, while a 15-second watchdog reports a slow connection if no
 * answer has arrived. The shared loadGeneration counter lets both callbacks drop answers from a
 * load that a newer one has replaced, and requestDone tells the watchdog that the answer came. Row
 * actions arrive through the CompanyJobAdapter.Listener methods, the swipe-right gesture and the
 * dialog built in onMoreClick, and the status-changing actions call loadJobs(true) from their
 * Repository callbacks to redraw the list.
 */
package com.valvivan.job.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.valvivan.job.adapter.CompanyJobAdapter;
import com.valvivan.job.data.JobFilter;
import com.valvivan.job.data.Repository;
import com.valvivan.job.data.SessionManager;
import com.valvivan.job.model.Job;
import com.valvivan.job.model.ReactionSummary;
import com.valvivan.job.util.AnimUtils;
import com.valvivan.job.util.ShareUtils;
import com.google.android.material.chip.Chip;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter receives this fragment as its Listener, so every row tap, reaction, comment, edit,
 * pause, duplicate, candidates and overflow tap comes back into the methods below with the Job of
 * that row.
 */
public class MyJobsFragment extends Fragment implements CompanyJobAdapter.Listener {

    private static final int MENU_PUBLISH = 1;
    private static final int MENU_SHARE = 2;
    private static final int MENU_COPY_LINK = 3;
    private static final int MENU_WHATSAPP = 4;
    private static final int MENU_TELEGRAM = 5;
    private static final int MENU_EMAIL = 6;
    private static final int MENU_CLOSE = 7;
    private static final int MENU_ARCHIVE = 8;
    private static final int MENU_REACTIVATE = 9;
    private static final int MENU_DELETE = 10;

    private CompanyJobAdapter adapter;
    private RecyclerView list;
    private LinearLayout skeletonContainer, emptyState, errorState;
    private TextView errorBody;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Null means every status; the chips set it to "draft", "published", "paused", "closed" or
     * "archived". It is passed to the network filter and also decides whether local drafts are
     * shown, and it survives recreation through onSaveInstanceState.
     */
    private String statusFilter = null;
    /**
     * Reset to false when a network request starts and set to true when an answer for the current
     * generation arrives; the watchdog reads it to know whether it still has anything to do.
     */
    private boolean requestDone;
    /**
     * Incremented by each loadJobs call; callbacks capture the value at start and ignore their
     * answer if it no longer matches, so a slow earlier request can't overwrite a newer list.
     */
    private int loadGeneration;

    /**
     * The one pending timeout task; it is replaced on every network load and removed when the
     * answer arrives or the view is destroyed.
     */
    private Runnable watchdog;
    /**
     * Bound to the main looper so the watchdog touches views on the UI thread.
     */
    private final Handler watchdogHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle state) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_my_jobs, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle state) {
        super.onViewCreated(v, state);
        // The cast requires the hosting activity to be MainActivity, which supplies the navigation
        // calls used below; any other host throws ClassCastException here.
        MainActivity host = (MainActivity) requireActivity();

        list = v.findViewById(R.id.list_jobs);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new CompanyJobAdapter(this);
        list.setAdapter(adapter);

        // No drag directions (0) and only a right swipe, so rows can be swiped in one direction
        // and never reordered.
        ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView,
                    @NonNull RecyclerView.ViewHolder viewHolder,
                    @NonNull RecyclerView.ViewHolder target) {
                // Returning false keeps any move from being accepted.
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // NO_POSITION means the holder is no longer bound to an adapter row, so there is
                // no job to delete; a reload repopulates the list so the row that slid away is not
                // left off-screen.
                int position = viewHolder.getBindingAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    loadJobs(true);
                    return;
                }
                // getItem may yield null, which takes the same reload path as a lost position.
                Job job = adapter.getItem(position);
                if (job != null) {
                    // The reload runs when the confirmation is cancelled or the delete fails.
                    // After a successful delete, the delete callback does the reload.
                    confirmDelete(job, () -> loadJobs(true));
                } else {
                    loadJobs(true);
                }
            }

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder,
                    int actionState) {
                // Pull-to-refresh is turned off while a swipe is in progress and back on when the
                // state returns to idle, so the parent SwipeRefreshLayout can't react to the same
                // gesture.
                super.onSelectedChanged(viewHolder, actionState);
                if (refreshLayout != null) {
                    refreshLayout.setEnabled(actionState == ItemTouchHelper.ACTION_STATE_IDLE);
                }
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView,
                    @NonNull RecyclerView.ViewHolder viewHolder) {
                // clearView runs when the interaction is over, so pull-to-refresh is re-enabled
                // here as well, even if no idle state change was reported.
                super.clearView(recyclerView, viewHolder);
                if (refreshLayout != null) {
                    refreshLayout.setEnabled(true);
                }
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                    @NonNull RecyclerView.ViewHolder viewHolder,
                    float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Only a rightward offset draws the red strip, from the row's left edge to left +
                // dX, so it grows with the swipe. Text size is 14 times scaledDensity, i.e. 14sp:
                // at scaledDensity 2.0 that is 28px. The label sits 24px from the left, with its
                // baseline 5px below the row's vertical middle.
                if (dX > 0) {
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(Color.rgb(190, 35, 55));
                    c.drawRect(viewHolder.itemView.getLeft(), viewHolder.itemView.getTop(),
                            viewHolder.itemView.getLeft() + dX,
                            viewHolder.itemView.getBottom(), paint);
                    paint.setColor(Color.WHITE);
                    paint.setTextSize(recyclerView.getResources().getDisplayMetrics().scaledDensity * 14);
                    paint.setFakeBoldText(true);
                    c.drawText("Eliminar", viewHolder.itemView.getLeft() + 24,
                            viewHolder.itemView.getTop() + viewHolder.itemView.getHeight() / 2f + 5,
                            paint);
                }
                // The default implementation moves the item view by dX, which uncovers the strip
                // drawn underneath.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState,
                        isCurrentlyActive);
            }
        };
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(list);

        skeletonContainer = v.findViewById(R.id.skeleton_container);
        emptyState = v.findViewById(R.id.empty_state);
        errorState = v.findViewById(R.id.error_state);
        errorBody = v.findViewById(R.id.error_body);
        // Retry reloads with refresh set to true, like every user-triggered reload.
        UiUtils.setDebouncedClickListener(v.findViewById(R.id.btn_retry), x -> loadJobs(true));

        refreshLayout = v.findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(() -> {
            // When UiUtils.allowDebouncedAction returns false the spinner is cleared and no load
            // starts.
            if (!UiUtils.allowDebouncedAction(refreshLayout)) {
                refreshLayout.setRefreshing(false);
                return;
            }
            loadJobs(true);
            // The spinner is cleared as soon as the load begins, not when data arrives; from then
            // on the skeleton, list, empty and error views show progress.
            refreshLayout.setRefreshing(false);
        });

        UiUtils.setDebouncedClickListener(v.findViewById(R.id.btn_new), x -> host.openCreateJob(null));
        UiUtils.setDebouncedClickListener(v.findViewById(R.id.btn_create_first), x -> host.openCreateJob(null));

        // Each chip sets one status value, and the "all" chip sets null; setFilter then updates
        // the checked chips and reloads.
        UiUtils.setDebouncedClickListener(v.findViewById(R.id.chip_all), x -> setFilter(null));
        UiUtils.setDebouncedClickListener(v.findViewById(R.id.chip_drafts), x -> setFilter("draft"));
        UiUtils.setDebouncedClickListener(v.findViewById(R.id.chip_active), x -> setFilter("published"));
        UiUtils.setDebouncedClickListener(v.findViewById(R.id.chip_paused), x -> setFilter("paused"));
        UiUtils.setDebouncedClickListener(v.findViewById(R.id.chip_closed), x -> setFilter("closed"));
        UiUtils.setDebouncedClickListener(v.findViewById(R.id.chip_archived), x -> setFilter("archived"));

        // The saved filter is restored before the chips are updated and the first load runs, so
        // both reflect the restored value.
        if (state != null) {
            statusFilter = state.getString("statusFilter");
        }
        updateChipStates();
        // The first load passes false, unlike the retry, pull-to-refresh and post-action reloads,
        // which pass true.
        loadJobs(false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onViewCreated under the same "statusFilter" key.
        outState.putString("statusFilter", statusFilter);
    }

    /**
     * Checks exactly the chip whose value equals statusFilter; a value outside the six known ones
     * leaves every chip unchecked. requireView throws if no view exists, so it may only run while
     * the view is alive.
     */
    private void updateChipStates() {
        ((Chip) requireView().findViewById(R.id.chip_all)).setChecked(statusFilter == null);
        ((Chip) requireView().findViewById(R.id.chip_drafts)).setChecked("draft".equals(statusFilter));
        ((Chip) requireView().findViewById(R.id.chip_active)).setChecked("published".equals(statusFilter));
        ((Chip) requireView().findViewById(R.id.chip_paused)).setChecked("paused".equals(statusFilter));
        ((Chip) requireView().findViewById(R.id.chip_closed)).setChecked("closed".equals(statusFilter));
        ((Chip) requireView().findViewById(R.id.chip_archived)).setChecked("archived".equals(statusFilter));
    }

    private void setFilter(String status) {
        statusFilter = status;
        updateChipStates();
        loadJobs(true);
    }

    /**
     * Hides the empty, error and list views first so only the state chosen by the callbacks ends
     * up visible; the skeleton is shown or hidden later by the draft and network steps.
     */
    private void loadJobs(boolean refresh) {
        emptyState.setVisibility(View.GONE);
        errorState.setVisibility(View.GONE);
        list.setVisibility(View.GONE);

        JobFilter f = new JobFilter();
        f.status = statusFilter;

        // The pre-increment gives this load a new number, which the draft callback here and the
        // network callback in loadNetworkJobs both compare against.
        final int generation = ++loadGeneration;
        Repository repo = Repository.get(requireContext());
        repo.getDrafts(drafts -> {
            // Answers from a load that a newer one has replaced are ignored.
            if (!isAdded() || generation != loadGeneration) return;
            List<Job> local = new ArrayList<>();
            // Drafts are included only with no filter or the "draft" filter, and a failed draft
            // read counts as no drafts. With the "paused" filter, for example, local stays empty
            // and the skeleton is shown until the network answers.
            if (drafts.ok && drafts.data != null && (statusFilter == null || "draft".equals(statusFilter))) {
                local.addAll(drafts.data);
            }

            if (!local.isEmpty()) {
                // Drafts known → show them at once, even before the
                // network answers. The skeleton only covers the wait
                // when there is truly nothing to show yet.
                list.setVisibility(View.VISIBLE);
                // A fresh list is handed to the adapter, so the adapter's list and the local list
                // passed to the network step are separate objects.
                adapter.setItems(new ArrayList<>(local));
            } else {
                skeletonContainer.setVisibility(View.VISIBLE);
                AnimUtils.pulse(skeletonContainer);
            }
            // local is passed on so the network result is appended after the drafts rather than
            // replacing them.
            loadNetworkJobs(f, local, refresh);
        });
    }

    /** Trae de la red y une el resultado a los borradores locales. */
    private void loadNetworkJobs(JobFilter filter, List<Job> local, boolean refresh) {
        // The generation is read, not incremented, so it matches the value loadJobs just created
        // for this load.
        requestDone = false;
        final int generation = loadGeneration;
        // Any timer from a previous load is removed, so only the latest load's watchdog can fire.
        if (watchdog != null) watchdogHandler.removeCallbacks(watchdog);
        // Fires only if no answer has arrived: it stops the skeleton and shows the slow-connection
        // error only when no drafts are on screen, leaving drafts visible otherwise. The request
        // itself keeps running, and a late answer still fills the list.
        watchdog = () -> {
            if (requestDone || !isAdded()) return;
            AnimUtils.stopPulse(skeletonContainer);
            skeletonContainer.setVisibility(View.GONE);
            if (local.isEmpty()) {
                errorBody.setText(R.string.connection_slow);
                errorState.setVisibility(View.VISIBLE);
            }
        };
        // 15000 ms is a 15-second limit before the watchdog runs.
        watchdogHandler.postDelayed(watchdog, 15000);

        Repository.get(requireContext()).getJobs(filter, null, refresh, res -> {
            // Answers from a load that a newer one has replaced are ignored.
            if (generation != loadGeneration) return;
            // Marking the request done and removing the timer keeps the watchdog from showing an
            // error after data has arrived.
            requestDone = true;
            if (watchdog != null) watchdogHandler.removeCallbacks(watchdog);
            AnimUtils.stopPulse(skeletonContainer);
            skeletonContainer.setVisibility(View.GONE);
            if (!isAdded()) return;

            // Drafts come first and network items follow: 2 drafts and 3 remote jobs give 5 rows
            // with the drafts on top. A failed request still shows the drafts, the error appears
            // only when there is nothing at all to show, and a successful empty answer shows the
            // empty state.
            List<Job> merged = new ArrayList<>(local);
            if (res.ok && res.data != null) {
                merged.addAll(res.data.items);
            }
            if (!merged.isEmpty()) {
                // The error view is hidden again because the watchdog may have shown it before
                // this late answer arrived.
                errorState.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
                adapter.setItems(merged);
            } else if (!res.ok) {
                errorBody.setText(res.friendlyMessage());
                errorState.setVisibility(View.VISIBLE);
            } else {
                emptyState.setVisibility(View.VISIBLE);
            }
        });
    }

    private static boolean isLocalDraft(Job job) {
        // Ids prefixed "draft-" mark drafts stored only on the device; a null id counts as a
        // backend job.
        return job.jobId != null && job.jobId.startsWith("draft-");
    }

    @Override
    public void onJobClick(Job job) {
        // A local draft opens in the editor by its id, while a backend job opens its detail
        // screen.
        if (isLocalDraft(job)) {
            ((MainActivity) requireActivity()).openCreateJob(job.jobId);
        } else {
            ((MainActivity) requireActivity()).openJobDetail(job);
        }
    }

    @Override
    public void onReaction(Job job, String reaction) {
        if (isLocalDraft(job)) return; // a local draft isn't on the backend yet
        // Optimistic update, rolled back if the request fails.
        String oldMine = job.myReaction;
        int oldLike = job.likeCount, oldDislike = job.dislikeCount;
        // A repeat of the current reaction removes it; any other replaces it. With myReaction
        // "like" and likeCount 5, tapping like gives null and 4, while tapping dislike gives
        // likeCount 4, dislikeCount +1 and "dislike". Math.max keeps counts from going below 0,
        // and any value other than "like" is counted as a dislike.
        if (reaction.equals(oldMine)) {
            job.myReaction = null;
            if ("like".equals(reaction)) job.likeCount = Math.max(0, job.likeCount - 1);
            else job.dislikeCount = Math.max(0, job.dislikeCount - 1);
        } else {
            if ("like".equals(oldMine)) job.likeCount = Math.max(0, job.likeCount - 1);
            if ("dislike".equals(oldMine)) job.dislikeCount = Math.max(0, job.dislikeCount - 1);
            job.myReaction = reaction;
            if ("like".equals(reaction)) job.likeCount++; else job.dislikeCount++;
        }
        // The row is redrawn with the guessed counts before the request is sent.
        adapter.updateJob(job);
        Repository.get(requireContext()).react("job", job.jobId, reaction, res -> {
            if (!isAdded()) return;
            // On success the server's summary overwrites all four fields, including commentCount;
            // on a null or failed answer the saved values are restored and a message explains why.
            if (res != null && res.ok && res.data != null) apply(job, res.data);
            else {
                job.myReaction = oldMine; job.likeCount = oldLike; job.dislikeCount = oldDislike;
                com.google.android.material.snackbar.Snackbar.make(requireView(),
                        res == null ? "No se pudo actualizar la reacción." : res.friendlyMessage(),
                        com.google.android.material.snackbar.Snackbar.LENGTH_LONG).show();
            }
            // Redraws the row in both cases, showing either the server's counts or the rolled-back
            // ones.
            adapter.updateJob(job);
        });
    }

    @Override
    public void onCommentsClick(Job job) {
        // Comments are not available for local drafts; when the sheet reports a new count, the job
        // and its row are updated without a reload.
        if (isLocalDraft(job)) return;
        CommentsBottomSheet.newInstance("job", job.jobId, job.commentCount)
                .setOnCountChanged(n -> { job.commentCount = n; adapter.updateJob(job); })
                .show(getParentFragmentManager(), "comments");
    }

    /**
     * Copies the server's reaction summary into the job in place, so the adapter row holding the
     * same object shows it after updateJob.
     */
    private static void apply(Job job, ReactionSummary s) {
        job.likeCount = s.likeCount; job.dislikeCount = s.dislikeCount;
        job.commentCount = s.commentCount; job.myReaction = s.myReaction;
    }

    @Override
    public void onEditClick(Job job) {
        ((MainActivity) requireActivity()).openCreateJob(job.jobId);
    }

    @Override
    public void onPauseClick(Job job) {
        // Solo una oferta publicada se pausa; solo una pausada se
        // reactiva. Cualquier otro estado no tiene a dónde ir con este botón.
        if (!"published".equals(job.status) && !"paused".equals(job.status)) {
            Snackbar.make(requireView(), "Esta oferta no se puede pausar ni reactivar.",
                    Snackbar.LENGTH_SHORT).show();
            return;
        }
        // The button toggles: "paused" goes to "published" and "published" goes to "paused".
        String nextStatus = "paused".equals(job.status)
                ? "published" : "paused";
        // Only the move back to published is blocked while the company awaits verification;
        // pausing is always allowed.
        if ("published".equals(nextStatus) && isPendingVerification()) {
            // A company pending verification can't publish yet.
            Snackbar.make(requireView(),
                    "Tu empresa está pendiente de verificación: aún no puedes publicar ofertas.",
                    Snackbar.LENGTH_LONG).show();
            return;
        }
        // On success the message matches the new state and the list reloads; on failure only the
        // error is shown.
        Repository.get(requireContext()).changeJobStatus(job.jobId, nextStatus, res -> {
            if (!isAdded() || getView() == null) return;
            if (res.ok) {
                Snackbar.make(requireView(), "paused".equals(nextStatus)
                        ? getString(R.string.job_paused) : "Oferta reactivada.",
                        Snackbar.LENGTH_SHORT).show();
                loadJobs(true);
            } else {
                Snackbar.make(requireView(), res.friendlyMessage(), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onDuplicateClick(Job job) {
        // Builds a new Job from the content fields only; id, status and counts keep whatever a new
        // Job has, and the publish and expiry dates are cleared. Each list field is copied into a
        // new ArrayList so edits to the copy don't change the original, which requires those
        // fields to be non-null.
        Job copy = new Job();
        // For example "Camarero" becomes "Camarero (copia)".
        copy.title = job.title + " (copia)";
        copy.category = job.category;
        copy.description = job.description;
        copy.responsibilities = new ArrayList<>(job.responsibilities);
        copy.requirements = new ArrayList<>(job.requirements);
        copy.benefits = new ArrayList<>(job.benefits);
        copy.city = job.city;
        copy.provinceCode = job.provinceCode; copy.provinceName = job.provinceName;
        copy.municipalityCode = job.municipalityCode; copy.municipalityName = job.municipalityName;
        copy.locality = job.locality; copy.workMode = job.workMode;
        copy.contractType = job.contractType;
        copy.salaryMin = job.salaryMin; copy.salaryMax = job.salaryMax;
        copy.salaryPeriod = job.salaryPeriod;
        copy.includesFood = job.includesFood;
        copy.includesTransport = job.includesTransport;
        copy.includesAccommodation = job.includesAccommodation;
        copy.includesTips = job.includesTips;
        copy.paymentNotes = job.paymentNotes;
        copy.contactHours = job.contactHours;
        copy.startDate = job.startDate;
        copy.experienceMin = job.experienceMin;
        copy.languages = new ArrayList<>(job.languages);
        copy.keywords = new ArrayList<>(job.keywords);
        copy.publishedAt = null;
        copy.expiresAt = null;

        Repository repo = Repository.get(requireContext());
        // A local draft is duplicated as another local draft through saveDraft; a backend job
        // through createJob. Both reload the list only on success.
        if (isLocalDraft(job)) {
            repo.saveDraft(copy, res -> {
                if (!isAdded() || getView() == null) return;
                if (res.ok) { Snackbar.make(requireView(), R.string.job_duplicated, Snackbar.LENGTH_SHORT).show(); loadJobs(true); }
                else Snackbar.make(requireView(), res.friendlyMessage(), Snackbar.LENGTH_LONG).show();
            });
        } else {
            repo.createJob(copy, res -> {
                if (!isAdded() || getView() == null) return;
                if (res.ok) { Snackbar.make(requireView(), R.string.job_duplicated, Snackbar.LENGTH_SHORT).show(); loadJobs(true); }
                else Snackbar.make(requireView(), res.friendlyMessage(), Snackbar.LENGTH_LONG).show();
            });
        }
    }

    @Override
    public void onCandidatesClick(Job job) {
        ((MainActivity) requireActivity()).openCandidates(job.jobId);
    }

    private boolean isPendingVerification() {
        // The session's status string decides whether publishing and reactivation are offered.
        return "pending_verification"
                .equals(SessionManager.get(requireContext()).getStatus());
    }

    @Override
    public void onMoreClick(Job job, View anchor) {
        // Which actions appear depends on where the job lives and its status. A published backend
        // job gets the five share actions, close, archive and delete; an archived one gets share,
        // reactivate (when verified) and delete; a paused one gets publish (when verified), share,
        // close, archive and delete. Publish does not check isLocal, so a local draft can also be
        // published.
        boolean isLocal = isLocalDraft(job);
        // "Publicar" depende también de la verificación de la empresa,
        // no sólo del estado de la oferta.
        boolean showPublish = ("draft".equals(job.status) || "paused".equals(job.status))
                && !isPendingVerification();
        boolean showShare = !isLocal && !"draft".equals(job.status);
        boolean showClose = !isLocal && !"closed".equals(job.status)
                && !"expired".equals(job.status) && !"archived".equals(job.status)
                && !"draft".equals(job.status);
        boolean showArchive = !isLocal
                && !"archived".equals(job.status)
                && !"draft".equals(job.status);
        boolean showReactivate = !isLocal
                && "archived".equals(job.status)
                && !isPendingVerification();

        // Cada acción = una tarjeta tocable (icono + texto + línea fina).
        final AlertDialog[] dialog = new AlertDialog[1];
        LinearLayout sheet = new LinearLayout(requireContext());
        sheet.setOrientation(LinearLayout.VERTICAL);
        // 8dp converted to pixels: at density 3.0 this is 24px.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        sheet.setPadding(pad, 0, pad, pad);

        if (showPublish) addActionCard(sheet, R.drawable.ic_cp_mark, R.string.publish_job, dismissThen(dialog, () -> publish(job)));

        if (showShare) {
            addActionCard(sheet, R.drawable.ic_share, R.string.share, dismissThen(dialog, () -> ShareUtils.shareSystem(requireContext(), job)));
            addActionCard(sheet, R.drawable.ic_copy, R.string.copy_link, dismissThen(dialog, () -> {
                ShareUtils.copyLink(requireContext(), job);
                Snackbar.make(requireView(), R.string.link_copied, Snackbar.LENGTH_SHORT).show();
            }));
            addActionCard(sheet, R.drawable.ic_whatsapp, R.string.whatsapp, dismissThen(dialog, () -> ShareUtils.shareWhatsApp(requireContext(), job)));
            addActionCard(sheet, R.drawable.ic_send, R.string.share_via_telegram, dismissThen(dialog, () -> ShareUtils.shareTelegram(requireContext(), job)));
            addActionCard(sheet, R.drawable.ic_mail, R.string.share_via_email, dismissThen(dialog, () -> ShareUtils.shareEmail(requireContext(), job)));
        }

        if (showClose) addActionCard(sheet, R.drawable.ic_check_circle, R.string.close, dismissThen(dialog, () -> confirmClose(job)));
        if (showArchive) addActionCard(sheet, R.drawable.ic_archive, R.string.archive, dismissThen(dialog, () -> confirmArchive(job)));
        if (showReactivate) addActionCard(sheet, R.drawable.ic_play, R.string.reactivate, dismissThen(dialog, () -> reactivate(job)));

        // Delete is added for every job, whatever its status.
        addActionCard(sheet, R.drawable.ic_trash, R.string.delete,
                dismissThen(dialog, () -> confirmDelete(job)));

        AlertDialog shown = new AlertDialog.Builder(requireContext())
                .setTitle(job.title)
                .setView(sheet)
                .setNegativeButton(R.string.cancel, null)
                .show();
        // The dialog is styled after show() because the negative button is only available once the
        // dialog has been shown.
        dialog[0] = shown;
        // The window gets a rounded background with a 20dp radius in the theme's colorSurface, set
        // through an instance initializer of an anonymous GradientDrawable.
        shown.getWindow().setBackgroundDrawable(new GradientDrawable() {{
            setColor(com.google.android.material.color.MaterialColors.getColor(
                    sheet, com.google.android.material.R.attr.colorSurface));
            setCornerRadius(20 * getResources().getDisplayMetrics().density);
        }});
        // The cancel button is restyled as an outline: transparent fill, 18dp corners, a 1dp
        // stroke and text in colorControlNormal, and 16dp horizontal padding.
        Button cancel = shown.getButton(AlertDialog.BUTTON_NEGATIVE);
        int outline = com.google.android.material.color.MaterialColors.getColor(
                sheet, com.google.android.material.R.attr.colorControlNormal);
        GradientDrawable cancelBackground = new GradientDrawable();
        cancelBackground.setColor(0);
        cancelBackground.setCornerRadius(18 * getResources().getDisplayMetrics().density);
        cancelBackground.setStroke((int) (1 * getResources().getDisplayMetrics().density), outline);
        cancel.setTextColor(outline);
        cancel.setBackground(cancelBackground);
        cancel.setPadding((int) (16 * getResources().getDisplayMetrics().density), 0,
                (int) (16 * getResources().getDisplayMetrics().density), 0);
    }

    /** Ejecuta una acción de una tarjeta cerrando antes el diálogo que
     *  la contiene (si todavía sigue abierto). */
    private Runnable dismissThen(AlertDialog[] dialog, Runnable action) {
        // The sheet is dismissed before the action runs, so a confirmation dialog opened by the
        // action is not stacked on top of it; the isShowing check skips a dialog that is already
        // closed.
        return () -> {
            if (dialog[0] != null && dialog[0].isShowing()) dialog[0].dismiss();
            action.run();
        };
    }

    /** Tarjeta tocable "icono + texto + línea fina". */
    private void addActionCard(LinearLayout sheet, int drawableRes, int labelRes, Runnable onClick) {
        // Each card is a horizontal row: a 32dp tinted icon, then the label with weight 1 filling
        // the rest of the width after a 12dp start margin, and a divider appended below it in the
        // sheet.
        float dp = getResources().getDisplayMetrics().density;
        LinearLayout card = new LinearLayout(requireContext());
        card.setGravity(Gravity.CENTER_VERTICAL);
        int cardPad = (int) (12 * dp);
        card.setPadding(cardPad, (int) (8 * dp), cardPad, (int) (8 * dp));
        card.setClickable(true);
        card.setFocusable(true);

        android.widget.ImageView icon = new android.widget.ImageView(requireContext());
        icon.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(
                getResources(), drawableRes, requireContext().getTheme()));
        icon.setImageTintList(android.content.res.ColorStateList.valueOf(
                com.google.android.material.color.MaterialColors.getColor(
                        card, com.google.android.material.R.attr.colorControlNormal)));
        card.addView(icon, new LinearLayout.LayoutParams((int) (32 * dp), (int) (32 * dp)));

        TextView text = new TextView(requireContext());
        text.setText(labelRes);
        text.setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleMedium);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        textParams.setMarginStart(cardPad);
        card.addView(text, textParams);
        sheet.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Línea fina debajo de cada tarjeta.
        android.view.View divider = new android.view.View(requireContext());
        divider.setBackgroundColor(com.google.android.material.color.MaterialColors.getColor(
                sheet, com.google.android.material.R.attr.colorOutlineVariant));
        // The divider is one dp tall but never under 1px: at density 0.75, (int) 0.75 is 0, so
        // Math.max raises it to 1.
        sheet.addView(divider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, (int) dp)));

        // The card's click is routed through UiUtils.setDebouncedClickListener to the Runnable
        // built by dismissThen.
        com.valvivan.job.ui.UiUtils.setDebouncedClickListener(card, x -> onClick.run());
    }

    private void publish(Job job) {
        Repository repo = Repository.get(requireContext());
        // Local drafts are published through publishDraft by their local id, backend jobs through
        // publishJob; both paths show the result and reload whether or not it succeeded.
        if (isLocalDraft(job)) {
            repo.publishDraft(job.jobId, res -> {
                if (!isAdded() || getView() == null) return;
                Snackbar.make(requireView(),
                        res.ok ? getString(R.string.job_published) : res.friendlyMessage(),
                        Snackbar.LENGTH_LONG).show();
                loadJobs(true);
            });
            return;
        }
        repo.publishJob(job.jobId, res -> {
            if (!isAdded() || getView() == null) return;
            Snackbar.make(requireView(),
                    res.ok ? getString(R.string.job_published) : res.friendlyMessage(),
                    Snackbar.LENGTH_LONG).show();
            loadJobs(true);
        });
    }

    private void confirmClose(Job job) {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.close_confirm_title)
                .setMessage(R.string.close_confirm_body)
                .setPositiveButton(R.string.close, (d, w) -> {
                    // The status before closing is captured so Undo can restore it exactly, for
                    // example "paused" rather than assuming "published".
                    String previousStatus = job.status;
                    Repository.get(requireContext()).changeJobStatus(job.jobId, "closed", res -> {
                        if (!isAdded()) return;
                        if (res.ok) {
                            // Undo sends the previous status back and reloads once that request
                            // answers; the close itself reloads right away.
                            Snackbar.make(requireView(), R.string.job_closed, Snackbar.LENGTH_LONG)
                                    .setAction(R.string.undo, view -> {
                                        // Deshacer: vuelve la oferta a su estado anterior.
                                        Repository.get(requireContext()).changeJobStatus(job.jobId, previousStatus,
                                                u -> { if (isAdded()) loadJobs(true); });
                                    }).show();
                            loadJobs(true);
                        } else {
                            Snackbar.make(requireView(), res.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                        }
                    });
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void confirmArchive(Job job) {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.archive_confirm_title)
                .setMessage(R.string.archive_confirm_body)
                .setPositiveButton(R.string.archive, (d, w) -> {
                    // As with closing, the earlier status is kept so Undo can restore it through
                    // changeJobStatus.
                    String previousStatus = job.status;
                    Repository.get(requireContext()).archiveJob(job.jobId, null, res -> {
                        if (!isAdded() || getView() == null) return;
                        if (res.ok) {
                            Snackbar.make(requireView(), R.string.job_archived, Snackbar.LENGTH_LONG)
                                    .setAction(R.string.undo, view -> Repository.get(requireContext())
                                            .changeJobStatus(job.jobId, previousStatus,
                                                    u -> { if (isAdded()) loadJobs(true); }))
                                    .show();
                            loadJobs(true);
                        } else {
                            Snackbar.make(requireView(), res.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                        }
                    });
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void reactivate(Job job) {
        // Reactivation sets the status straight to "published"; the list reloads whether or not
        // the request succeeded.
        Repository.get(requireContext()).changeJobStatus(job.jobId, "published", res -> {
            if (!isAdded() || getView() == null) return;
            Snackbar.make(requireView(),
                    res.ok ? "Oferta reactivada." : res.friendlyMessage(),
                    Snackbar.LENGTH_LONG).show();
            loadJobs(true);
        });
    }

    private void confirmDelete(Job job) {
        // Same confirmation with nothing to run when the user backs out, as used from the action
        // sheet.
        confirmDelete(job, null);
    }

    /**
     * onCancel runs when the user taps cancel, cancels the dialog by back or outside touch, or the
     * delete fails; it is not run on success, where loadJobs reloads instead. The cancel button
     * dismisses rather than cancels, so a single close runs onCancel only once.
     */
    private void confirmDelete(Job job, Runnable onCancel) {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.delete_draft_title)
                .setMessage(R.string.delete_draft_body)
                .setPositiveButton(R.string.delete, (d, w) -> {
                    Repository repo = Repository.get(requireContext());
                    // Local drafts are removed through deleteDraft and backend jobs through
                    // deleteJob, each with the same success and failure handling.
                    if (isLocalDraft(job)) {
                        repo.deleteDraft(job.jobId, res -> {
                            if (!isAdded() || getView() == null) return;
                            if (res.ok) {
                                Snackbar.make(requireView(), R.string.job_deleted, Snackbar.LENGTH_SHORT).show();
                                loadJobs(true);
                            } else {
                                Snackbar.make(requireView(), res.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                                if (onCancel != null) onCancel.run();
                            }
                        });
                        return;
                    }
                    repo.deleteJob(job.jobId, res -> {
                        if (!isAdded() || getView() == null) return;
                        if (res.ok) {
                            Snackbar.make(requireView(), R.string.job_deleted, Snackbar.LENGTH_SHORT).show();
                            loadJobs(true);
                        } else {
                            Snackbar.make(requireView(), res.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                            if (onCancel != null) onCancel.run();
                        }
                    });
                })
                .setNegativeButton(R.string.cancel, (d, w) -> { if (onCancel != null) onCancel.run(); })
                .setOnCancelListener(d -> { if (onCancel != null) onCancel.run(); })
                .show();
    }

    @Override
    public void onDestroyView() {
        // Removing the timer keeps the watchdog from touching views after they are destroyed;
        // Repository callbacks that arrive later check isAdded and getView themselves.
        if (watchdog != null) watchdogHandler.removeCallbacks(watchdog);
        AnimUtils.stopPulse(skeletonContainer);
        super.onDestroyView();
    }
}
