package com.valvivan.job.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvivan.job.R;
import com.valvivan.job.adapter.JobAdapter;
import com.valvivan.job.data.JobFilter;
import com.valvivan.job.data.Repository;
import com.valvivan.job.data.UpdateWorker;
import com.valvivan.job.model.Job;
import com.valvivan.job.model.PublicComment;
import com.valvivan.job.model.User;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Inicio del trabajador: aviso de actualización lista, acceso a los mensajes con su punto de no
 * leídos y las ofertas desde las que empezar a explorar.
 */
public class HomeFragment extends Fragment {

    private View updateReady;
    private View messagesDot;
    private TextView jobsState;
    private JobAdapter adapter;

    public HomeFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainActivity activity = (MainActivity) requireActivity();

        updateReady = view.findViewById(R.id.update_ready_indicator);
        UiUtils.setDebouncedClickListener(updateReady, v -> activity.startUpdateDownload());
        messagesDot = view.findViewById(R.id.messages_dot);
        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_messages),
                v -> activity.pushFragment(new MessagesFragment()));

        jobsState = view.findViewById(R.id.home_jobs_state);
        // Tapping the state text loads again, e.g. after an error.
        UiUtils.setDebouncedClickListener(jobsState, v -> loadJobs());
        RecyclerView list = view.findViewById(R.id.list_home_jobs);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new JobAdapter(new JobAdapter.Listener() {
            @Override public void onJobClick(Job job) { activity.openJobDetail(job); }
            @Override public void onSaveClick(Job job, ImageButton button) { toggleSaved(job); }
        });
        list.setAdapter(adapter);
        loadJobs();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUpdateReadyIndicator();
        refreshMessagesDot(this, messagesDot);
    }

    /** Called by MainActivity on every update-state broadcast. */
    void refreshUpdateReadyIndicator() {
        refreshUpdateReady(this, updateReady);
    }

    /**
     * Shows {@code indicator} while UpdateWorker reports a ready or pending update. Shared with
     * DashboardFragment.
     */
    static void refreshUpdateReady(Fragment host, View indicator) {
        if (!host.isAdded() || host.getView() == null || indicator == null) return;
        Context context = host.requireContext();
        indicator.setVisibility(UpdateWorker.hasReadyDownloadedUpdate(context)
                || UpdateWorker.hasPendingUpdate(context) ? View.VISIBLE : View.GONE);
    }

    private void loadJobs() {
        jobsState.setText(R.string.home_jobs_loading);
        jobsState.setVisibility(View.VISIBLE);
        // A null filter means the default feed.
        Repository.get(requireContext()).getJobs(null, null, r -> {
            if (!isAdded() || getView() == null) return;
            if (r.ok && r.data != null && !r.data.items.isEmpty()) {
                adapter.setJobs(r.data.items);
                jobsState.setVisibility(View.GONE);
            } else {
                adapter.setJobs(null);
                jobsState.setText(r.ok ? getString(R.string.home_jobs_empty) : r.friendlyMessage());
            }
        });
    }

    private void toggleSaved(Job job) {
        // Optimistic: the flag flips now and flips back only when the request is neither done
        // nor queued.
        boolean next = !job.saved;
        job.saved = next;
        Repository.get(requireContext()).saveJob(job.jobId, next, r -> {
            if (!isAdded() || getView() == null) return;
            if (!r.ok && !r.queued) {
                job.saved = !next;
                Snackbar.make(requireView(), r.friendlyMessage(), Snackbar.LENGTH_SHORT).show();
            } else if (r.ok && r.data != null) {
                job.saved = r.data;
            }
            adapter.updateJob(job);
        });
    }

    /**
     * Shows {@code dot} while there is a comment newer than the last one MessagesFragment
     * recorded in "messages_seen". Like MessagesFragment, workers look at their own profile and
     * everyone else at their company's offers. A result younger than 60 s is reused; a failed
     * load leaves the dot as it is. Shared with DashboardFragment.
     */
    static void refreshMessagesDot(Fragment host, View dot) {
        if (dot == null || !host.isAdded()) return;
        Repository repo = Repository.get(host.requireContext());
        Repository.UnreadCheckResult fresh = repo.getFreshUnreadCheckResult();
        if (fresh != null) {
            dot.setVisibility(fresh.unread ? View.VISIBLE : View.GONE);
            return;
        }
        Repository.UnreadCheckToken token = repo.newUnreadCheckToken();
        repo.me(me -> {
            if (!host.isAdded() || host.getView() == null || !me.ok || me.data == null) return;
            User owner = me.data;
            // [0] newest comment id, [1] its createdAt.
            String[] latest = {"", ""};
            Runnable done = () -> {
                SharedPreferences seen = host.requireContext()
                        .getSharedPreferences("messages_seen", Context.MODE_PRIVATE);
                boolean unread = latest[1].compareTo(seen.getString(owner.userId + "_date", "")) > 0
                        && !latest[0].equals(seen.getString(owner.userId + "_id", ""));
                repo.saveUnreadCheckResult(token, unread, latest[0], latest[1]);
                dot.setVisibility(unread ? View.VISIBLE : View.GONE);
            };
            if ("worker".equals(owner.role)) {
                scanLatest(host, "worker", Collections.singletonList(owner.workerId), 0, latest, done);
                return;
            }
            JobFilter filter = new JobFilter();
            filter.limit = 100;
            repo.getJobs(filter, null, jobs -> {
                if (!host.isAdded() || host.getView() == null || !jobs.ok || jobs.data == null) return;
                List<String> ids = new ArrayList<>();
                for (Job job : jobs.data.items) {
                    if (job != null && owner.companyId != null && owner.companyId.equals(job.companyId)) {
                        ids.add(job.jobId);
                    }
                }
                scanLatest(host, "job", ids, 0, latest, done);
            });
        });
    }

    /** Reads the first page of comments of each entity in turn, keeping the newest one. */
    private static void scanLatest(Fragment host, String type, List<String> ids, int index,
                                   String[] latest, Runnable done) {
        if (index >= ids.size()) {
            done.run();
            return;
        }
        String id = ids.get(index);
        if (id == null || id.isEmpty()) {
            scanLatest(host, type, ids, index + 1, latest, done);
            return;
        }
        Repository.get(host.requireContext()).listComments(type, id, 100, null, r -> {
            if (!host.isAdded() || host.getView() == null || !r.ok || r.data == null) return;
            for (PublicComment comment : r.data.comments) {
                if (comment != null && comment.createdAt != null
                        && comment.createdAt.compareTo(latest[1]) > 0) {
                    latest[0] = comment.commentId == null ? "" : comment.commentId;
                    latest[1] = comment.createdAt;
                }
            }
            scanLatest(host, type, ids, index + 1, latest, done);
        });
    }
}
