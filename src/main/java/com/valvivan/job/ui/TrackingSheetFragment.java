/*
 * Presents a bottom sheet that tracks one application through five fixed stages. The caller's
 * Application is serialized into a JSON argument by newInstance and parsed again in onViewCreated,
 * so the sheet can be recreated from its arguments alone. From the status string it builds the
 * timeline rows, the guidance text and which action buttons appear. The reminder action is
 * rate-limited on the client, and the withdraw action goes through a confirmation dialog. Dialogs
 * are opened only through showOwnedDialog, which records them so onDestroyView can dismiss them. A
 * successful withdrawal posts REQUEST_KEY to the parent FragmentManager and closes the sheet
 * through dismissWhenSafe.
 */
package com.valvivan.job.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.valvivan.job.R;
import com.valvivan.job.data.Repository;
import com.valvivan.job.model.Application;
import com.valvivan.job.util.AnimUtils;
import com.valvivan.job.util.TextUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Bottom sheet: follow-up timeline for a submitted interest, with reminder and withdraw actions. */
public class TrackingSheetFragment extends BottomSheetDialogFragment {

    /**
     * Set with an empty Bundle on the parent FragmentManager only after a successful withdrawal;
     * listeners get no payload, only the signal.
     */
    public static final String REQUEST_KEY = "tracking_withdrawn";
    private static final String ARG_APP_JSON = "application_json";
    /**
     * Both the application date and the last reminder must be at least this many days old before a
     * reminder is sent.
     */
    private static final long REMINDER_DAYS = 3L;

    private Application current;
    /**
     * Insertion-ordered set of dialogs shown by this sheet; adding the same dialog twice keeps one
     * entry.
     */
    private final Set<Dialog> activeDialogs = new LinkedHashSet<>();

    public static TrackingSheetFragment newInstance(@Nullable Application application) {
        TrackingSheetFragment fragment = new TrackingSheetFragment();
        Bundle args = new Bundle();
        // A null application still yields an empty JSON object as the argument; parseApp then
        // decides whether the sheet can show anything.
        JSONObject tracking = new JSONObject();
        if (application != null) {
            try {
                tracking.put("applicationId", shortText(application.applicationId));
                tracking.put("jobId", shortText(application.jobId));
                tracking.put("jobTitle", shortText(application.jobTitle));
                tracking.put("jobCity", shortText(application.jobCity));
                tracking.put("jobProvinceName", shortText(application.jobProvinceName));
                tracking.put("jobMunicipalityName", shortText(application.jobMunicipalityName));
                tracking.put("companyName", shortText(application.companyName));
                tracking.put("status", shortText(application.status));
                tracking.put("reminderSentAt", shortText(application.reminderSentAt));
                tracking.put("createdAt", shortText(application.createdAt));
            } catch (JSONException ignored) { }
        }
        args.putString(ARG_APP_JSON, tracking.toString());
        fragment.setArguments(args);
        return fragment;
    }

    /** Maps null to empty text and caps each stored field at 256 characters. */
    private static String shortText(@Nullable String value) {
        if (value == null) return "";
        return value.length() > 256 ? value.substring(0, 256) : value;
    }

    /**
     * Returns null for missing or empty text and for any parse exception, which makes
     * onViewCreated dismiss the sheet.
     */
    private static Application parseApp(@Nullable String json) {
        if (json == null || json.isEmpty()) return null;
        try { return Application.fromJson(new JSONObject(json)); } catch (Exception e) { return null; }
    }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sheet_tracking, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        current = parseApp(getArguments() != null ? getArguments().getString(ARG_APP_JSON) : null);
        if (current == null) { dismiss(); return; }

        TextView title = view.findViewById(R.id.tracking_title);
        TextView subtitle = view.findViewById(R.id.tracking_subtitle);
        title.setText(current.jobTitle);
        subtitle.setText(current.companyName + " · " + current.jobLocationText());

        LinearLayout timeline = view.findViewById(R.id.timeline);
        String status = current.status;
        // Withdrawn is treated like rejected for the timeline, and they differ only in the extra
        // row's subtitle and guidance text.
        boolean rejected = "rejected".equals(status) || "withdrawn".equals(status);

        // Index 1 (seen) is never the active step by itself; reviewing marks it done along with
        // sent, e.g. interview checks steps 0 to 3 and leaves hired pending.
        int activeIndex;
        switch (status != null ? status : "") {
            case "reviewing": activeIndex = 2; break;
            case "interview": activeIndex = 3; break;
            case "hired":     activeIndex = 4; break;
            case "sent":      activeIndex = 0; break;
            default:          activeIndex = 0;
        }
        // A closed process shows only the first step as done, followed by the extra rejection row.
        if (rejected) activeIndex = 0;

        String[] titles = new String[]{
                getString(R.string.timeline_sent),
                getString(R.string.timeline_seen),
                getString(R.string.timeline_reviewing),
                getString(R.string.timeline_interview),
                getString(R.string.timeline_hired)
        };
        LayoutInflater inf = LayoutInflater.from(requireContext());
        for (int i = 0; i < titles.length; i++) {
            View row = inf.inflate(R.layout.item_timeline_step, timeline, false);
            TextView stepTitle = row.findViewById(R.id.step_title);
            TextView stepSubtitle = row.findViewById(R.id.step_subtitle);
            ImageView stepIcon = row.findViewById(R.id.step_icon);
            View line = row.findViewById(R.id.step_line);
            stepTitle.setText(titles[i]);
            boolean done = i <= activeIndex;
            // This local shadows the field of the same name inside the loop.
            boolean current = i == activeIndex;

            // The connector below the last stage is hidden so the line does not run past the
            // timeline.
            if (i == titles.length - 1) line.setVisibility(View.INVISIBLE);

            if (done) {
                stepIcon.setImageResource(R.drawable.ic_check);
                stepIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.confirm_green));
                stepTitle.setTextColor(UiUtils.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorOnSurface));
                // When rejected, step 0 is done but reads as completed rather than as the current
                // position.
                stepSubtitle.setText(current && !rejected ? "Estás aquí" : "Completado");
            } else {
                stepIcon.setImageResource(R.drawable.ic_clock);
                stepIcon.setColorFilter(UiUtils.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorOnSurfaceVariant));
                stepTitle.setTextColor(UiUtils.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorOnSurfaceVariant));
                stepSubtitle.setText("Pendiente");
            }
            timeline.addView(row);
        }

        if (rejected) {
            View row = inf.inflate(R.layout.item_timeline_step, timeline, false);
            TextView stepTitle = row.findViewById(R.id.step_title);
            TextView stepSubtitle = row.findViewById(R.id.step_subtitle);
            ImageView stepIcon = row.findViewById(R.id.step_icon);
            // The appended rejection row is last, so its connector line is hidden too.
            row.findViewById(R.id.step_line).setVisibility(View.INVISIBLE);
            stepTitle.setText(R.string.timeline_rejected);
            stepSubtitle.setText("withdrawn".equals(status) ? "Retirado por ti" : "La empresa cerró el proceso");
            stepIcon.setImageResource(R.drawable.ic_info);
            stepIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.error_red));
            timeline.addView(row);
        }

        TextView guidance = view.findViewById(R.id.guidance_text);
        int guidanceRes;
        switch (status != null ? status : "") {
            case "sent":        guidanceRes = R.string.guidance_sent; break;
            case "reviewing":   guidanceRes = R.string.guidance_reviewing; break;
            case "interview":   guidanceRes = R.string.guidance_interview; break;
            case "hired":       guidanceRes = R.string.guidance_hired; break;
            case "rejected":    guidanceRes = R.string.guidance_rejected; break;
            case "withdrawn":   guidanceRes = R.string.guidance_withdrawn; break;
            // An unknown or null status falls back to the sent guidance.
            default:            guidanceRes = R.string.guidance_sent; break;
        }
        guidance.setText(guidanceRes);

        View reminder = view.findViewById(R.id.btn_reminder);
        // Reminders are offered only while the application is still at sent.
        boolean showReminder = "sent".equals(status);
        reminder.setVisibility(showReminder ? View.VISIBLE : View.GONE);
        UiUtils.setDebouncedClickListener(reminder, v -> {
            long daysSinceApply = TextUtils.daysSince(current.createdAt);
            long daysSinceReminder = current.reminderSentAt != null && !current.reminderSentAt.isEmpty()
                    ? TextUtils.daysSince(current.reminderSentAt) : Long.MAX_VALUE;
            if (daysSinceApply < REMINDER_DAYS || daysSinceReminder < REMINDER_DAYS) {
                Snackbar.make(requireView(), R.string.reminder_too_soon, Snackbar.LENGTH_LONG).show();
                return;
            }
            Repository.get(requireContext()).sendReminder(current.applicationId, result -> {
                // The callback can arrive after the sheet is gone; without this check requireView
                // would throw.
                if (!isAdded() || getView() == null) return;
                if (result.ok) {
                    // Updates the parsed copy so later taps in this sheet are blocked by the
                    // three-day rule without reloading.
                    current.reminderSentAt = TextUtils.nowIso();
                    Snackbar.make(requireView(), R.string.reminder_sent, Snackbar.LENGTH_LONG).show();
                    AnimUtils.hapticTick(v);
                } else {
                    Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                }
            });
        });

        View withdraw = view.findViewById(R.id.btn_withdraw);
        // Shown for rejected applications as well; hidden only when the status is null or already
        // withdrawn.
        boolean showWithdraw = status != null && !"withdrawn".equals(status);
        withdraw.setVisibility(showWithdraw ? View.VISIBLE : View.GONE);
        UiUtils.setDebouncedClickListener(withdraw, v -> {
            // Shown through showOwnedDialog so the confirmation cannot outlive the sheet's view.
            showOwnedDialog(new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.withdraw_confirm_title)
                    .setMessage(R.string.withdraw_confirm_body)
                    .setPositiveButton(R.string.withdraw_interest, (d, w) ->
                            Repository.get(requireContext()).withdrawInterest(current.applicationId, result -> {
                                if (!isAdded() || getView() == null) return;
                                if (result.ok) {
                                    Snackbar.make(requireView(), R.string.interest_withdrawn, Snackbar.LENGTH_LONG).show();
                                    AnimUtils.hapticTick(v);
                                    getParentFragmentManager().setFragmentResult(REQUEST_KEY, new Bundle());
                                    // The fragment result is set before dismissing, so the parent
                                    // receives it even if the sheet closes at once.
                                    dismissWhenSafe();
                                } else {
                                    Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                                }
                            }))
                    .setNegativeButton(R.string.cancel, null)
                    .create());
        });

        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_close), v -> dismiss());
    }

    /**
     * Returns null for a null dialog; when the fragment or host activity can no longer show
     * windows, it dismisses the dialog instead of showing it and does not track it.
     */
    private <T extends Dialog> T showOwnedDialog(@Nullable T dialog) {
        Activity host = getActivity();
        if (dialog == null) return null;
        if (!isAdded() || getView() == null || host == null
                || host.isFinishing() || host.isDestroyed()) {
            dialog.dismiss();
            return dialog;
        }
        activeDialogs.add(dialog);
        dialog.show();
        return dialog;
    }

    private void dismissOwnedDialogs() {
        // Iterates over a snapshot, then clears every entry, including dialogs that were already
        // closed.
        for (Dialog dialog : new ArrayList<>(activeDialogs)) {
            if (dialog.isShowing()) dialog.dismiss();
        }
        activeDialogs.clear();
    }

    @Override
    public void onDestroyView() {
        // Runs before super so owned dialogs close while the host view still exists.
        dismissOwnedDialogs();
        super.onDestroyView();
    }

    /** Dismisses now, or retries every 50 ms while the parent FragmentManager has saved its state. */
    private void dismissWhenSafe() {
        // Captured once and reused by each retry.
        FragmentManager manager = getParentFragmentManager();
        // dismiss commits a fragment transaction, which the manager does not allow after its state
        // is saved, so it waits instead.
        if (!manager.isStateSaved()) {
            dismiss();
            return;
        }
        View anchor = getView();
        // With no view there is nowhere to post the retry, so the sheet stays open.
        if (anchor == null) return;
        anchor.postDelayed(() -> {
            if (!isAdded() || getView() == null) return;
            if (manager.isStateSaved()) dismissWhenSafe();
            else dismiss();
        }, 50L);
    }

}
