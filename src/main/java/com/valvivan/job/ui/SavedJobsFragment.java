/*
 * Shows the user's saved job offers and saved workers as two stacked lists, each filled by its own
 * Repository call. A skeleton placeholder stays visible until both callbacks have answered. This
 * is tracked with jobsLoaded and candidatesLoaded, and the empty state appears only when both
 * result flags are empty. Likes and dislikes are applied to the model at once, then replaced by
 * the server's summary or rolled back if the call fails. Removing a saved job reloads both
 * sections, while removing a saved worker is removed from the list first and reloads only on
 * failure. A single eye button switches photo visibility in both adapters.
 */
package com.valvivan.job.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvivan.job.R;
import com.valvivan.job.adapter.JobAdapter;
import com.valvivan.job.adapter.RecommendedWorkerAdapter;
import com.valvivan.job.data.Repository;
import com.valvivan.job.data.SessionManager;
import com.valvivan.job.model.Job;
import com.valvivan.job.model.ReactionSummary;
import com.valvivan.job.model.RecommendedWorker;
import com.valvivan.job.util.AnimUtils;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

/**
 * Guardados: dos secciones con lógica propia.
 *   - Ofertas guardadas.
 *   - Trabajadores guardados.
 *
 * Cada una se carga por separado; se renderizan contiguas.
 */
public class SavedJobsFragment extends Fragment
        implements JobAdapter.Listener, RecommendedWorkerAdapter.Listener {

    private RecyclerView list;
    private JobAdapter adapter;

    private RecyclerView candidatesList;
    private RecommendedWorkerAdapter candidateAdapter;
    private TextView candidatesTitle;

    private LinearLayout skeletonContainer;
    private LinearLayout emptyState;
    private LinearLayout errorState;
    private TextView errorBody;

    private ImageButton photoToggle;
    /**
     * Starts false; onViewCreated reapplies it to the new adapters, so a toggled state carries
     * over when the view is rebuilt within the same fragment instance.
     */
    private boolean showAllPhotos;

    /**
     * Both flags are reset in loadSaved and set by the matching callback; updateEmptyState does
     * nothing until both are true.
     */
    private boolean jobsLoaded;
    private boolean candidatesLoaded;
    /**
     * These start true and keep their last value when a response fails or is not yet in.
     */
    private boolean jobsEmpty = true;
    private boolean candidatesEmpty = true;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_saved_jobs, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainActivity activity = (MainActivity) requireActivity();

        photoToggle = view.findViewById(R.id.btn_saved_photo_toggle);
        syncEye(photoToggle);
        // Both adapters and the icon are updated from one flag, so photos in the two lists never
        // disagree.
        UiUtils.setDebouncedClickListener(photoToggle, b -> {
            showAllPhotos = !showAllPhotos;
            adapter.setPhotosVisible(showAllPhotos);
            candidateAdapter.setPhotosVisible(showAllPhotos);
            syncEye((ImageButton) b);
        });

        // Ofertas guardadas
        list = view.findViewById(R.id.list_saved);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new JobAdapter(this);
        adapter.setPhotosVisible(showAllPhotos);
        list.setAdapter(adapter);

        // Candidatos guardados
        candidatesList = view.findViewById(R.id.list_saved_candidates);
        candidatesList.setLayoutManager(new LinearLayoutManager(requireContext()));
        candidateAdapter = new RecommendedWorkerAdapter(this);
        candidateAdapter.setPhotosVisible(showAllPhotos);
        candidatesList.setAdapter(candidateAdapter);
        candidatesTitle = view.findViewById(R.id.saved_candidates_title);

        skeletonContainer = view.findViewById(R.id.skeleton_container);
        emptyState = view.findViewById(R.id.empty_state);
        errorState = view.findViewById(R.id.error_state);
        errorBody = view.findViewById(R.id.error_body);

        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_retry),
                v -> loadSaved());
        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_back),
                v -> requireActivity().getOnBackPressedDispatcher().onBackPressed());

        // Companies get the worker search pushed onto the stack; any other role, including a null
        // one, switches to the search tab.
        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_explore), v -> {
            String role = SessionManager.get(requireContext()).getRole();
            if ("company".equals(role)) {
                activity.pushFragment(new WorkerSearchFragment());
            } else {
                activity.selectTab(R.id.nav_search);
            }
        });

        loadSaved();
    }

    /** Refleja el toggle en el ícono del botón de todo-o-nada. */
    private void syncEye(@Nullable ImageButton b) {
        if (b == null) return;
        // The icon, tint, visibility and content description are all derived from showAllPhotos
        // each time, so calling this again is harmless.
        b.setImageResource(showAllPhotos
                ? R.drawable.ic_visibility : R.drawable.ic_visibility_off);
        b.setColorFilter(UiUtils.resolveThemeColor(requireContext(),
                com.google.android.material.R.attr.colorControlNormal));
        b.setVisibility(View.VISIBLE);
        b.setContentDescription(showAllPhotos ? "Ocultar fotos" : "Mostrar fotos");
    }

    @Override
    public void onResume() {
        super.onResume();
        // This re-applies the icon when the screen returns; the isAdded check keeps requireContext
        // from throwing.
        if (photoToggle != null && isAdded()) syncEye(photoToggle);
    }

    private void loadSaved() {
        // Every section is hidden and both loaded flags are cleared, so a retry or reload waits
        // for two fresh responses in whichever order they arrive.
        skeletonContainer.setVisibility(View.VISIBLE);
        AnimUtils.pulse(skeletonContainer);
        emptyState.setVisibility(View.GONE);
        errorState.setVisibility(View.GONE);
        list.setVisibility(View.GONE);
        candidatesList.setVisibility(View.GONE);
        candidatesTitle.setVisibility(View.GONE);

        jobsLoaded = false;
        candidatesLoaded = false;

        Repository repo = Repository.get(requireContext());

        // 1) Ofertas guardadas
        repo.getSavedJobs(r -> {
            // A late response after the fragment is detached is ignored, because the views and
            // requireContext would no longer be usable.
            if (!isAdded()) return;
            jobsLoaded = true;
            if (r.ok && r.data != null) {
                jobsEmpty = r.data.isEmpty();
                if (!jobsEmpty) {
                    list.setVisibility(View.VISIBLE);
                    // An empty result leaves the adapter's previous items in place, but the list
                    // stays hidden.
                    adapter.setJobs(r.data);
                }
            } else {
                // A failed job load shows the error panel, while the candidates section still
                // renders normally.
                errorBody.setText(r.friendlyMessage());
                errorState.setVisibility(View.VISIBLE);
            }
            updateEmptyState();
        });

        // 2) Trabajadores guardados; un error aquí deja la sección colapsada.
        repo.getSavedCandidates(50, null, r -> {
            if (!isAdded()) return;
            candidatesLoaded = true;
            if (r.ok && r.data != null) {
                candidatesEmpty = r.data.isEmpty();
                if (!candidatesEmpty) {
                    // Los marcamos como guardados para que el corazón refleje estado.
                    for (RecommendedWorker wc : r.data) wc.saved = true;
                    candidatesTitle.setVisibility(View.VISIBLE);
                    candidatesList.setVisibility(View.VISIBLE);
                    candidateAdapter.setItems(r.data);
                }
            }
            updateEmptyState();
        });
    }

    private void updateEmptyState() {
        // No revelamos el estado contradictorio (empty + section visible) hasta
        // que ambas pools hayan respondido.
        if (!jobsLoaded || !candidatesLoaded) return;
        AnimUtils.stopPulse(skeletonContainer);
        skeletonContainer.setVisibility(View.GONE);
        if (jobsEmpty && candidatesEmpty) {
            emptyState.setVisibility(View.VISIBLE);
        }
    }

    // ── JobAdapter.Listener ────────────────────────────────────────────────

    @Override
    public void onJobClick(Job job) {
        ((MainActivity) requireActivity()).openJobDetail(job);
    }

    @Override
    public void onReaction(Job job, String type) {
        // These values are kept so a failed server call can restore the exact prior state.
        String prevReaction = job.myReaction;
        int prevLike = job.likeCount;
        int prevDislike = job.dislikeCount;

        // Tapping the current reaction clears it, for example like with 5 likes becomes no
        // reaction with 4. Switching reactions moves one count, for example like with 5 likes to
        // dislike gives 4 likes and one more dislike. Math.max keeps the counts from dropping
        // below zero.
        if (type.equals(prevReaction)) {
            job.myReaction = null;
            if ("like".equals(type)) job.likeCount = Math.max(0, job.likeCount - 1);
            else job.dislikeCount = Math.max(0, job.dislikeCount - 1);
        } else {
            if ("like".equals(prevReaction)) {
                job.likeCount = Math.max(0, job.likeCount - 1);
            }
            if ("dislike".equals(prevReaction)) {
                job.dislikeCount = Math.max(0, job.dislikeCount - 1);
            }
            job.myReaction = type;
            if ("like".equals(type)) job.likeCount++;
            else job.dislikeCount++;
        }
        adapter.notifyDataSetChangedSafely();

        // On success, the server's summary replaces the local guess, including commentCount.
        Repository.get(requireContext()).react("job", job.jobId, type, r -> {
            // The view check keeps requireView and the adapter refresh from running after the view
            // is destroyed.
            if (!isAdded() || getView() == null) return;
            if (r.ok && r.data != null) {
                ReactionSummary data = r.data;
                job.likeCount = data.likeCount;
                job.dislikeCount = data.dislikeCount;
                job.myReaction = data.myReaction;
                job.commentCount = data.commentCount;
            } else {
                job.myReaction = prevReaction;
                job.likeCount = prevLike;
                job.dislikeCount = prevDislike;
                Snackbar.make(requireView(), r.friendlyMessage(), Snackbar.LENGTH_LONG).show();
            }
            adapter.notifyDataSetChangedSafely();
        });
    }

    @Override
    public void onCommentsClick(Job job) {
        CommentsBottomSheet.newInstance("job", job.jobId, job.commentCount)
                .setOnCountChanged(n -> {
                    // The sheet reports the new comment count, which is written back to the model
                    // so the card shows it.
                    job.commentCount = n;
                    adapter.notifyDataSetChangedSafely();
                })
                .show(getParentFragmentManager(), "comments");
    }

    @Override
    public void onSaveClick(Job job, ImageButton btn) {
        // En guardados, "save" significa "quitar de guardados" explícitamente.
        Repository.get(requireContext()).saveJob(job.jobId, false, r -> {
            if (!isAdded() || getView() == null) return;
            if (r.ok) {
                Snackbar.make(requireView(), "Oferta quitada de guardadas.",
                        Snackbar.LENGTH_SHORT).show();
                // A successful removal reloads both sections, so the skeleton shows again while
                // they refresh.
                loadSaved();
            } else {
                Snackbar.make(requireView(), r.friendlyMessage(),
                        Snackbar.LENGTH_LONG).show();
            }
        });
    }

    // ── RecommendedWorkerAdapter.Listener ──────────────────────────────────

    @Override
    public void onReaction(RecommendedWorker worker, String type) {
        // This is the same optimistic update and rollback as the job version, sent with the
        // "worker" target type and the worker's id.
        String prevReaction = worker.myReaction;
        int prevLike = worker.likeCount;
        int prevDislike = worker.dislikeCount;

        if (type.equals(prevReaction)) {
            worker.myReaction = null;
            if ("like".equals(type)) worker.likeCount = Math.max(0, worker.likeCount - 1);
            else worker.dislikeCount = Math.max(0, worker.dislikeCount - 1);
        } else {
            if ("like".equals(prevReaction)) {
                worker.likeCount = Math.max(0, worker.likeCount - 1);
            }
            if ("dislike".equals(prevReaction)) {
                worker.dislikeCount = Math.max(0, worker.dislikeCount - 1);
            }
            worker.myReaction = type;
            if ("like".equals(type)) worker.likeCount++;
            else worker.dislikeCount++;
        }
        candidateAdapter.notifyDataSetChangedSafely();

        Repository.get(requireContext()).react("worker", worker.workerId, type, r -> {
            if (!isAdded() || getView() == null) return;
            if (r.ok && r.data != null) {
                ReactionSummary data = r.data;
                worker.likeCount = data.likeCount;
                worker.dislikeCount = data.dislikeCount;
                worker.myReaction = data.myReaction;
                worker.commentCount = data.commentCount;
            } else {
                worker.myReaction = prevReaction;
                worker.likeCount = prevLike;
                worker.dislikeCount = prevDislike;
                Snackbar.make(requireView(), r.friendlyMessage(), Snackbar.LENGTH_LONG).show();
            }
            candidateAdapter.notifyDataSetChangedSafely();
        });
    }

    @Override
    public void onCommentsClick(RecommendedWorker worker) {
        CommentsBottomSheet.newInstance("worker", worker.workerId, worker.commentCount)
                .setOnCountChanged(n -> {
                    worker.commentCount = n;
                    candidateAdapter.notifyDataSetChangedSafely();
                })
                .show(getParentFragmentManager(), "comments");
    }

    /**
     * Interest and WhatsApp actions do nothing on this screen.
     */
    @Override
    public void onInterestClick(RecommendedWorker worker) { }

    @Override
    public void onWhatsAppClick(RecommendedWorker worker) { }

    @Override
    public void onWorkerClick(RecommendedWorker worker) {
        ((MainActivity) requireActivity()).openWorkerDetail(worker);
    }

    @Override
    public void onProfileClick(RecommendedWorker worker) {
        // Tocar la foto abre el detalle.
        onWorkerClick(worker);
    }

    @Override
    public void onSaveClick(RecommendedWorker worker) {
        // Solo actúa si ya no está marcado como guardado: lo quita de guardados.
        if (worker.saved) return;
        // Quitar de la lista local + de la base
        candidateAdapter.remove(worker);
        // The empty flag is recomputed from the adapter so updateEmptyState sees the local
        // removal.
        candidatesEmpty = (candidateAdapter.getItemCount() == 0);
        if (candidatesEmpty) {
            candidatesList.setVisibility(View.GONE);
            candidatesTitle.setVisibility(View.GONE);
            // The empty state appears only if the jobs side is also empty and both loads have
            // finished.
            updateEmptyState();
        }
        Repository.get(requireContext()).saveCandidate(worker.workerId, null, false,
                r -> {
                    if (!isAdded() || getView() == null) return;
                    if (!r.ok) {
                        // On failure, a full reload brings back the locally removed worker from
                        // the server's list.
                        loadSaved();
                        Snackbar.make(requireView(), r.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    /** Une las partes no vacías separadas por comas. */
    private static String join(List<String> parts) {
        // Null and empty parts are skipped before separators are added, so ["a", null, "", "b"]
        // gives "a, b" and an empty list gives "".
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p == null || p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(p);
        }
        return sb.toString();
    }

    @Override
    public void onDestroyView() {
        // The pulse on the skeleton is stopped so the animation does not keep running on a view
        // that is being torn down.
        AnimUtils.stopPulse(skeletonContainer);
        super.onDestroyView();
    }
}
