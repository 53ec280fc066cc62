package com.valvivan.job.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.valvivan.job.R;
import com.valvivan.job.data.Repository;

import java.util.Iterator;

/**
 * Panel de la empresa: campana de avisos con su punto, aviso de actualización lista, mensajes con
 * su punto de no leídos, publicar oferta y las cifras (borradores y métricas de 7 días).
 */
public class DashboardFragment extends Fragment {

    private View updateReady;
    private View messagesDot;

    public DashboardFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainActivity activity = (MainActivity) requireActivity();

        // Opened as MainActivity opens the inbox tab. The company menu has no such item, so the
        // dashboard item stays checked and tapping it comes back here.
        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_notifications),
                v -> activity.showTab(new NotificationsFragment()));
        updateReady = view.findViewById(R.id.update_ready_indicator);
        UiUtils.setDebouncedClickListener(updateReady, v -> activity.startUpdateDownload());
        messagesDot = view.findViewById(R.id.messages_dot);
        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_messages),
                v -> activity.pushFragment(new MessagesFragment()));
        // Shown as a tab; syncCheckedTab keeps the dashboard item checked meanwhile.
        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_publish_job),
                v -> activity.showTab(CreateJobFragment.newTabInstance()));

        Repository repo = Repository.get(requireContext());
        TextView drafts = view.findViewById(R.id.dashboard_drafts);
        drafts.setText(getString(R.string.dashboard_drafts, repo.draftCount()));
        TextView metrics = view.findViewById(R.id.dashboard_metrics);
        repo.getMetrics(7, r -> {
            if (!isAdded() || getView() == null) return;
            if (!r.ok || r.data == null) {
                metrics.setText(r.friendlyMessage());
                return;
            }
            // The server decides the figures, so each one is shown as "name: value".
            StringBuilder text = new StringBuilder();
            Iterator<String> keys = r.data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (text.length() > 0) text.append('\n');
                text.append(key).append(": ").append(r.data.opt(key));
            }
            // Demo mode returns no figures.
            if (text.length() == 0) metrics.setText(R.string.dashboard_metrics_empty);
            else metrics.setText(text);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUpdateReadyIndicator();
        HomeFragment.refreshMessagesDot(this, messagesDot);
        // The view now exists, so the activity can show company_notification_dot.
        ((MainActivity) requireActivity()).updateNotificationBadge();
    }

    /** Called by MainActivity on every update-state broadcast. */
    void refreshUpdateReadyIndicator() {
        HomeFragment.refreshUpdateReady(this, updateReady);
    }
}
