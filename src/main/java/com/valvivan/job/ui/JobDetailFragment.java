/*
 * Shows one detail screen for either a job offer or a worker profile, chosen by which id the
 * factory methods put into the arguments bundle. onViewCreated wires the views and then starts
 * either loadWorker or loadJob. loadJob paints a cached copy first and then the network copy, and
 * a generation counter drops callbacks from superseded loads. Save, interest, invite and reaction
 * actions change the shared job or worker object optimistically, then keep the server answer or
 * roll back when the repository reports failure. Every repository callback checks isAdded and
 * getView first, and dialogs are tracked so onDestroyView can dismiss them.
 */
package com.valvivan.job.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvivan.job.R;
import com.valvivan.job.adapter.JobAdapter;
import com.valvivan.job.data.JobFilter;
import com.valvivan.job.data.Repository;
import com.valvivan.job.data.SessionManager;
import com.valvivan.job.model.Application;
import com.valvivan.job.model.ContactOptions;
import com.valvivan.job.model.Job;
import com.valvivan.job.model.ReactionSummary;
import com.valvivan.job.model.RecommendedWorker;
import com.valvivan.job.model.User;
import com.valvivan.job.util.AnimUtils;
import com.valvivan.job.util.MatchRingView;
import com.valvivan.job.util.MatchUtils;
import com.valvivan.job.util.NetworkImageLoader;
import com.valvivan.job.util.ShareUtils;
import com.valvivan.job.util.TextUtils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements JobAdapter.Listener because the similar-offers list built in onViewCreated passes
 * this fragment as its listener, so clicks, reactions, comment taps and saves on those rows come
 * back here.
 */
public class JobDetailFragment extends Fragment implements JobAdapter.Listener {
    /**
     * Bundle keys for the two modes. onViewCreated prefers the worker key whenever it holds a
     * non-empty value.
     */
    private static final String ARG_JOB_ID = "job_id";
    private static final String ARG_WORKER_ID = "worker_id";
    /**
     * Report codes sent to Repository.report. showReportMenu uses the tapped row index directly
     * into this array, so its length and order must match the seven labels and icons built there.
     */
    private static final String[] REPORT_REASONS = {
            "pide_dinero", "salario_enganoso", "ubicacion_falsa", "identidad_no_confirmada",
            "acoso", "duplicada", "otro"
    };

    /**
     * Read from the arguments in onViewCreated. It is null in worker mode, because
     * Bundle.getString returns null for a missing key.
     */
    private String jobId;
    /**
     * Assigned only by showJob, and replaced wholesale on each paint. It stays null in worker mode
     * and until the first cached or fresh result arrives.
     */
    private Job job;
    /**
     * A non-null worker switches interest, save, share, report and reaction handling into worker
     * mode, checked before the job branch in each method.
     */
    private RecommendedWorker worker;
    /**
     * Each loadJob takes the next value and onDestroyView bumps it again; callbacks compare their
     * captured value and return on mismatch. Example: the first load holds 1 and retry makes it 2,
     * so the first load's late responses see 1 != 2 and are ignored.
     */
    private int jobLoadGeneration;
    /**
     * Filled as a side effect of loadMatchReasons. It stays null for the company role or until
     * that request answers, and the contact messages then fall back to generic wording.
     */
    private User currentUser;
    private LinearLayout skeletonContainer;
    private LinearLayout errorState;
    private ScrollView contentScroll;
    private LinearLayout ctaBar;
    private MaterialButton btnInterest;
    private MaterialButton btnSaveBottom;
    private ImageButton btnSaveTop;
    private ImageView interestCheck;
    private JobAdapter similarAdapter;
    /**
     * Stamped when refreshJobSilently starts its request and compared with lastLocalMutationMs
     * when the response arrives.
     */
    private long refreshStartedMs = 0L;
    /**
     * Stamped by save toggles, interest sends and withdrawals, so a silent refresh that started
     * earlier does not overwrite the user's newer local state.
     */
    private long lastLocalMutationMs = 0L;
    /**
     * Time of the last accepted job save tap, used by toggleSave for its 350 ms throttle.
     */
    private long lastSaveTapMs = 0L;
    /**
     * Dialogs shown through showOwnedDialog. Entries are only removed in bulk by
     * dismissOwnedDialogs, and the set makes adding the same dialog twice a no-op.
     */
    private final Set<Dialog> activeDialogs = new LinkedHashSet<>();

    /**
     * Creates the fragment in job mode, with only the job id key in its arguments.
     */
    public static JobDetailFragment newInstance(String jobIdArg) {
        JobDetailFragment fragment = new JobDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_JOB_ID, jobIdArg);
        fragment.setArguments(args);
        return fragment;
    }

    public static JobDetailFragment newInstance(Job job) {
        // A null job becomes an empty id, so the fragment still starts in job mode with that empty
        // id.
        return newInstance(job == null ? "" : job.jobId);
    }

    public static JobDetailFragment newWorkerInstance(RecommendedWorker worker) {
        // A null worker becomes an empty id. onViewCreated treats an empty worker id as absent and
        // falls back to loadJob.
        return newWorkerInstance(worker == null ? "" : worker.workerId);
    }

    /**
     * Creates the fragment in worker mode. No job id is stored, so jobId reads as null.
     */
    public static JobDetailFragment newWorkerInstance(String workerIdArg) {
        JobDetailFragment fragment = new JobDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_WORKER_ID, workerIdArg);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_job_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle saved) {
        super.onViewCreated(view, saved);
        // The ternaries cover a fragment created without arguments. A bundle missing a key still
        // yields null from getString.
        jobId = getArguments() != null ? getArguments().getString(ARG_JOB_ID) : "";
        String workerId = getArguments() != null ? getArguments().getString(ARG_WORKER_ID) : null;
        skeletonContainer = view.findViewById(R.id.skeleton_container);
        errorState = view.findViewById(R.id.error_state);
        contentScroll = view.findViewById(R.id.content_scroll);
        ctaBar = view.findViewById(R.id.cta_bar);
        btnInterest = view.findViewById(R.id.btn_interest);
        btnSaveBottom = view.findViewById(R.id.btn_save_bottom);
        btnSaveTop = view.findViewById(R.id.btn_save);
        interestCheck = view.findViewById(R.id.interest_check);

        // Routes through the back dispatcher so any registered back callbacks run, rather than
        // popping the stack directly.
        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_back),
                v -> requireActivity().getOnBackPressedDispatcher().onBackPressed());
        // Retry repeats the same mode decision as the initial load at the end of this method.
        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_retry), v -> {
            if (workerId != null && !workerId.isEmpty()) loadWorker(workerId);
            else loadJob();
        });

        // The similar-offers list shows rows from JobAdapter, and row events come back through
        // this fragment's listener methods.
        RecyclerView similar = view.findViewById(R.id.list_similar);
        similar.setLayoutManager(new LinearLayoutManager(requireContext()));
        similarAdapter = new JobAdapter(this);
        similar.setAdapter(similarAdapter);

        UiUtils.setDebouncedClickListener(btnInterest, v -> onInterestClick());
        UiUtils.setDebouncedClickListener(btnSaveTop, v -> toggleSave());
        UiUtils.setDebouncedClickListener(btnSaveBottom, v -> toggleSave());
        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_share), v -> shareJob());
        ImageButton report = view.findViewById(R.id.btn_report);
        // The report icon, its theme tint and its visibility are set in code, so they apply
        // whatever the layout declares.
        report.setImageResource(R.drawable.ic_gpp_maybe);
        report.setColorFilter(UiUtils.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorControlNormal));
        report.setVisibility(View.VISIBLE);
        UiUtils.setDebouncedClickListener(report, v -> showReportMenu());
        // Each collapsible section pairs a header button with the text it shows or hides, and all
        // three start expanded.
        setupSection(view, R.id.btn_section_resp, R.id.job_responsibilities);
        setupSection(view, R.id.btn_section_req, R.id.job_requirements);
        setupSection(view, R.id.btn_section_benefits, R.id.job_benefits);
        // Worker mode wins when a non-empty worker id was passed; otherwise the job id drives
        // loadJob.
        if (workerId != null && !workerId.isEmpty()) loadWorker(workerId);
        else loadJob();
    }

    /**
     * Only job seekers get match reasons; the company role returns before any request. The reasons
     * come from MatchUtils.reasons as string resource ids, and each becomes one styled chip.
     */
    private void loadMatchReasons() {
        if ("company".equals(SessionManager.get(requireContext()).getRole())) return;
        Repository.get(requireContext()).me(result -> {
            // Besides the lifecycle checks, job must already be set, since the reasons are
            // computed against it. Callers only run this after showJob has assigned it.
            if (!isAdded() || getView() == null || !result.ok || result.data == null || job == null) return;
            currentUser = result.data;
            List<Integer> reasons = MatchUtils.reasons(job, currentUser);
            View v = requireView();
            LinearLayout chips = v.findViewById(R.id.match_reasons_row);
            // Clears old chips first so repeated calls, one per fresh paint, do not stack
            // duplicates. When the list is empty the label and scroll keep whatever visibility
            // they already had.
            chips.removeAllViews();
            if (reasons.isEmpty()) return;
            v.findViewById(R.id.match_reasons_label).setVisibility(View.VISIBLE);
            v.findViewById(R.id.match_reasons_scroll).setVisibility(View.VISIBLE);
            for (int res : reasons) {
                TextView chip = new TextView(requireContext());
                chip.setText(res);
                chip.setBackgroundResource(R.drawable.bg_chip_soft);
                chip.setTextColor(UiUtils.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorOnSurface));
                chip.setTextSize(13);
                // Converts dp to pixels by truncation, unlike dp(), which rounds. Example: at
                // density 2.75, 10 dp gives 27.5, stored as 27 px.
                int pad = (int) (10 * getResources().getDisplayMetrics().density);
                int padv = (int) (4 * getResources().getDisplayMetrics().density);
                chip.setPadding(pad, padv, pad, padv);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMarginEnd((int) (8 * getResources().getDisplayMetrics().density));
                chips.addView(chip, lp);
            }
        });
    }

    /**
     * Hides content, error and the CTA bar behind the pulsing skeleton while the public worker
     * profile loads. Failure shows errorState, whose retry button calls this again.
     */
    private void loadWorker(String workerId) {
        skeletonContainer.setVisibility(View.VISIBLE);
        AnimUtils.pulse(skeletonContainer);
        contentScroll.setVisibility(View.GONE);
        errorState.setVisibility(View.GONE);
        ctaBar.setVisibility(View.GONE);
        Repository.get(requireContext()).getPublicWorker(workerId, result -> {
            if (!isAdded() || getView() == null) return;
            AnimUtils.stopPulse(skeletonContainer);
            skeletonContainer.setVisibility(View.GONE);
            if (!result.ok || result.data == null) {
                errorState.setVisibility(View.VISIBLE);
                return;
            }
            worker = result.data;
            // Binds with the entrance animation, then wires the contact buttons, which read
            // worker.phone and so need the worker assigned first.
            bindWorker(true);
            loadWorkerContact();
        });
    }

    /**
     * Reuses the job layout for a worker profile: hides job-only badges, relabels the three
     * section headers and fills them from worker fields. toggleSave calls it again with
     * animateView false to refresh the buttons without replaying the entrance.
     */
    private void bindWorker(boolean animateView) {
        View v = requireView();
        ((TextView) v.findViewById(R.id.job_title)).setText(worker.workerName);
        ((TextView) v.findViewById(R.id.company_name)).setText(
                worker.headline == null || worker.headline.isEmpty() ? "Perfil profesional" : worker.headline);
        v.findViewById(R.id.verified_icon).setVisibility(View.GONE);
        v.findViewById(R.id.match_block).setVisibility(View.VISIBLE);
        ((MatchRingView) v.findViewById(R.id.match_ring)).setPercent(worker.matchPercent);
        v.findViewById(R.id.trust_verified).setVisibility(View.GONE);
        v.findViewById(R.id.trust_today).setVisibility(View.GONE);
        // The contact badge follows whether a phone value is present at all.
        v.findViewById(R.id.trust_contact).setVisibility(worker.phone == null || worker.phone.isEmpty() ? View.GONE : View.VISIBLE);
        v.findViewById(R.id.closed_label).setVisibility(View.GONE);

        ImageView photo = v.findViewById(R.id.job_photo);
        photo.setVisibility(worker.photoUrl == null || worker.photoUrl.isEmpty() ? View.GONE : View.VISIBLE);
        // The image is requested only when a photo URL exists, so no load starts for an empty URL.
        if (photo.getVisibility() == View.VISIBLE) NetworkImageLoader.load(photo, worker.photoUrl);

        // The joined modes feed both the meta line and the experience list. The fallback label
        // only reaches the meta line, because the experience entry is skipped when the list is
        // empty.
        String workModes = worker.workModes == null || worker.workModes.isEmpty()
                ? "Modalidad no especificada"
                : TextUtils.joinComma(worker.workModes);
        ((TextView) v.findViewById(R.id.job_meta)).setText(worker.locationText() + " · " + workModes);
        ((TextView) v.findViewById(R.id.job_salary)).setText(worker.salaryText());
        ((TextView) v.findViewById(R.id.job_date)).setText("Perfil profesional");
        ((TextView) v.findViewById(R.id.job_description)).setText(
                worker.description == null || worker.description.isEmpty()
                        ? (worker.headline == null || worker.headline.isEmpty() ? "Trabajador disponible para nuevas oportunidades." : worker.headline)
                        : worker.description);

        v.findViewById(R.id.btn_section_resp).setVisibility(View.VISIBLE);
        ((MaterialButton) v.findViewById(R.id.btn_section_resp)).setText("Disponibilidad");
        // Availability is a single string, so it is wrapped in a one-item list to reuse the bullet
        // formatting of setListText.
        setListText(v, R.id.job_responsibilities, worker.availability == null || worker.availability.isEmpty()
                ? Collections.singletonList("Consultar disponibilidad")
                : Collections.singletonList(worker.availability));
        ((MaterialButton) v.findViewById(R.id.btn_section_req)).setText("Habilidades");
        setListText(v, R.id.job_requirements, worker.skills);
        ((MaterialButton) v.findViewById(R.id.btn_section_benefits)).setText("Experiencia");
        // Built from optional parts and may end up empty, in which case setListText shows its
        // placeholder.
        List<String> experience = new ArrayList<>();
        if (worker.experienceYears != null) experience.add(worker.experienceYears + " años de experiencia");
        if (worker.workModes != null && !worker.workModes.isEmpty()) experience.add("Modalidades: " + workModes);
        setListText(v, R.id.job_benefits, experience);

        // Chips are rebuilt from the worker's own reason strings rather than the resource ids used
        // for jobs. The else branch hides the row again so a rebind without reasons leaves no
        // stale label.
        LinearLayout chips = v.findViewById(R.id.match_reasons_row);
        chips.removeAllViews();
        if (worker.matchReasons != null && !worker.matchReasons.isEmpty()) {
            v.findViewById(R.id.match_reasons_label).setVisibility(View.VISIBLE);
            v.findViewById(R.id.match_reasons_scroll).setVisibility(View.VISIBLE);
            for (String reason : worker.matchReasons) {
                TextView chip = new TextView(requireContext());
                chip.setText(reason);
                chip.setBackgroundResource(R.drawable.bg_chip_soft);
                chip.setTextColor(UiUtils.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorOnSurface));
                chip.setTextSize(13);
                chip.setPadding(dp(10), dp(4), dp(10), dp(4));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMarginEnd(dp(8));
                chips.addView(chip, lp);
            }
        } else {
            v.findViewById(R.id.match_reasons_label).setVisibility(View.GONE);
            v.findViewById(R.id.match_reasons_scroll).setVisibility(View.GONE);
        }

        // Similar offers apply only to jobs, so both the title and the list are hidden for
        // workers.
        v.findViewById(R.id.similar_title).setVisibility(View.GONE);
        v.findViewById(R.id.list_similar).setVisibility(View.GONE);
        v.findViewById(R.id.btn_report).setVisibility(View.VISIBLE);
        contentScroll.setVisibility(View.VISIBLE);
        // In worker mode the CTA bar is shown only to the company role, the inverse of bindJob,
        // where companies get no CTA bar.
        boolean isCompany = "company".equals(SessionManager.get(requireContext()).getRole());
        ctaBar.setVisibility(isCompany ? View.VISIBLE : View.GONE);
        if (worker != null && worker.invited) {
            // The invite button doubles as a withdraw action once an invitation exists;
            // onInterestClick reads worker.invited to choose the call.
            btnInterest.setText("Invitación enviada · Retirar");
            btnInterest.setIconResource(R.drawable.ic_check_circle);
        } else {
            btnInterest.setText("Invitar a trabajar");
            btnInterest.setIconResource(R.drawable.ic_send);
        }
        btnSaveBottom.setText(worker.saved ? "Trabajador guardado" : "Guardar trabajador");
        btnSaveTop.setImageResource(worker.saved ? R.drawable.ic_bookmark_filled : R.drawable.ic_bookmark);
        // Reaction counters are rebound on every bind so optimistic changes and rollbacks show
        // immediately.
        bindDetailReactions();
        if (animateView) AnimUtils.fadeSlideIn(contentScroll);
    }

    /**
     * Both contact buttons open the same contact sheet, prefilled with workerContactMessage. A
     * blank or whitespace-only phone hides both buttons and leaves their listeners unset.
     */
    private void loadWorkerContact() {
        View v = requireView();
        MaterialButton btnWhatsApp = v.findViewById(R.id.btn_whatsapp);
        MaterialButton btnCall = v.findViewById(R.id.btn_call);
        boolean hasPhone = worker.phone != null && !worker.phone.trim().isEmpty();
        btnWhatsApp.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
        btnCall.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
        if (hasPhone) {
            View.OnClickListener open = view -> {
                // The tag lookup keeps a second sheet from opening over one that is already
                // showing.
                if (getParentFragmentManager().findFragmentByTag("contact") != null) return;
                ContactSheetFragment.newWorkerInstance(worker, true, true, workerContactMessage())
                        .show(getParentFragmentManager(), "contact");
            };
            UiUtils.setDebouncedClickListener(btnWhatsApp, open);
            UiUtils.setDebouncedClickListener(btnCall, open);
        }
    }

    /**
     * Refreshes only saved state, application status, publication status and match score, updating
     * the two buttons without rebinding the whole layout.
     */
    private void refreshJobSilently() {
        // Stamped before the request, so any local mutation stamped during the round trip is
        // newer. Example: a refresh starts at 1000 and a save tap at 1200 stamps 1200, so the
        // response is dropped.
        refreshStartedMs = System.currentTimeMillis();
        Repository.get(requireContext()).getJob(jobId, result -> {
            if (!isAdded() || getView() == null || !result.ok || result.data == null) return;
            // A local change made after this refresh started takes precedence over the server copy.
            if (lastLocalMutationMs > refreshStartedMs) return;
            // Writes into the existing job object; title, description and other bound fields keep
            // their current values.
            job.saved = result.data.saved;
            job.applicationStatus = result.data.applicationStatus;
            job.status = result.data.status;
            job.matchScore = result.data.matchScore;
            updateInterestButton();
            updateSaveButton();
        });
    }

    /**
     * Shows the content and rotates the header chevron to the up position; each tap then flips
     * visibility.
     */
    private void setupSection(View root, int headerId, int contentId) {
        View content = root.findViewById(contentId);
        MaterialButton header = root.findViewById(headerId);
        content.setVisibility(View.VISIBLE);
        // The rotation is deferred with post instead of running during onViewCreated.
        header.post(() -> rotateChevron(header, true));
        UiUtils.setDebouncedClickListener(header, v -> {
            // The new state is the inverse of the current visibility, so the view itself holds the
            // expanded flag.
            boolean expanded = content.getVisibility() != View.VISIBLE;
            content.setVisibility(expanded ? View.VISIBLE : View.GONE);
            if (expanded) AnimUtils.fadeSlideIn(content);
            rotateChevron(header, expanded);
        });
    }

    /**
     * Wraps the header icon in a RotateDrawable on first use and reuses it afterwards, because
     * header.getIcon then returns the wrapper. Drawable levels run from 0 to 10000, mapped here
     * onto 0 to 180 degrees, so level 5000 points the chevron sideways at 90 degrees.
     */
    private void rotateChevron(MaterialButton header, boolean up) {
        Drawable icon = header.getIcon();
        if (icon == null) return;
        RotateDrawable rd;
        if (icon instanceof RotateDrawable) {
            rd = (RotateDrawable) icon;
        } else {
            rd = new RotateDrawable();
            rd.setDrawable(icon);
            rd.setFromDegrees(0f);
            rd.setToDegrees(180f);
            rd.setPivotXRelative(true);
            rd.setPivotX(0.5f);
            rd.setPivotYRelative(true);
            rd.setPivotY(0.5f);
            header.setIcon(rd);
        }
        // Animates from the current level, not from a fixed end, so a toggle during a running
        // animation continues from where the chevron is.
        ValueAnimator anim = ValueAnimator.ofInt(rd.getLevel(), up ? 10000 : 0);
        anim.setDuration(220);
        RotateDrawable target = rd;
        anim.addUpdateListener(a -> target.setLevel((int) a.getAnimatedValue()));
        anim.start();
    }

    /**
     * Two-stage load: the cached job is fetched first, and the network request starts only inside
     * that callback. With both results, the cached copy paints without animation and the fresh
     * copy repaints, also unanimated, and loads the extras. With only the cached copy it stays on
     * screen silently; with only fresh data it animates in; with neither the error state appears.
     */
    private void loadJob() {
        final int generation = ++jobLoadGeneration;
        skeletonContainer.setVisibility(View.VISIBLE);
        AnimUtils.pulse(skeletonContainer);
        contentScroll.setVisibility(View.GONE);
        errorState.setVisibility(View.GONE);
        ctaBar.setVisibility(View.GONE);
        // Captured once so the nested network call uses the same repository instance as the cached
        // lookup.
        final Repository repository = Repository.get(requireContext());

        repository.getCachedJobAsync(jobId, result -> {
            if (!isAdded() || getView() == null || generation != jobLoadGeneration) return;
            // Remembered so the fresh result knows whether to animate the first paint and whether
            // a failure must fall back to the error view.
            final boolean cachedShown = result.ok && result.data != null;
            if (cachedShown) showJob(result.data, false, false);
            repository.getJob(jobId, fresh -> {
                if (!isAdded() || getView() == null || generation != jobLoadGeneration) return;
                if (fresh.ok && fresh.data != null) {
                    // Extras such as similar offers, contact options and match reasons are loaded
                    // only from fresh data, never from the cached paint.
                    showJob(fresh.data, !cachedShown, true);
                } else if (!cachedShown) {
                    AnimUtils.stopPulse(skeletonContainer);
                    skeletonContainer.setVisibility(View.GONE);
                    errorState.setVisibility(View.VISIBLE);
                }
            });
        });
    }

    /**
     * Replaces job with the loaded object, so optimistic edits made on the previous object are not
     * carried over. It hides the skeleton and error state before binding.
     */
    private void showJob(Job loaded, boolean animateFirstPaint, boolean loadExtras) {
        if (loaded == null || !isAdded() || getView() == null) return;
        job = loaded;
        AnimUtils.stopPulse(skeletonContainer);
        skeletonContainer.setVisibility(View.GONE);
        errorState.setVisibility(View.GONE);
        bindJob(animateFirstPaint);
        if (loadExtras) {
            loadSimilar();
            loadContactOptions();
            loadMatchReasons();
        }
    }

    /**
     * Binds every job field into the shared layout and sets role-dependent visibility. System
     * offers show a brand label instead of a company and are not clickable, while company accounts
     * get no CTA bar and no match ring.
     */
    private void bindJob(boolean animateFirstPaint) {
        View v = requireView();
        boolean isCompany = "company".equals(SessionManager.get(requireContext()).getRole());
        TextView title = v.findViewById(R.id.job_title);
        TextView company = v.findViewById(R.id.company_name);
        // Falls back to a fixed brand name when the job carries no brand label.
        String systemName = job.brandLabel == null || job.brandLabel.isEmpty() ? "ValviVan" : job.brandLabel;
        title.setText(job.title);
        company.setText(job.isSystem ? systemName : job.companyName);
        company.setContentDescription(job.isSystem ? "Oferta de " + systemName : "Ver valoraciones de " + job.companyName);
        // The listener is cleared for system offers so that rebinding does not keep a ratings
        // handler from an earlier non-system paint.
        if (!job.isSystem) UiUtils.setDebouncedClickListener(company, v2 -> RatingUi.showRatings(this, job.companyId, job.companyName));
        else company.setOnClickListener(null);
        TextView systemBadge = v.findViewById(R.id.system_badge);
        systemBadge.setVisibility(job.isSystem ? View.VISIBLE : View.GONE);
        if (job.isSystem) systemBadge.setText(systemName);
        v.findViewById(R.id.verified_icon).setVisibility(job.companyVerified ? View.VISIBLE : View.GONE);

        MatchRingView ring = v.findViewById(R.id.match_ring);
        // The match block needs a positive score and a non-company role; a score of 0 hides it and
        // leaves the ring untouched.
        v.findViewById(R.id.match_block).setVisibility(job.matchScore > 0 && !isCompany ? View.VISIBLE : View.GONE);
        if (job.matchScore > 0) ring.setPercent(job.matchScore);

        v.findViewById(R.id.trust_verified).setVisibility(job.companyVerified ? View.VISIBLE : View.GONE);
        // Shown through showOwnedDialog so the explanation dialog is dismissed together with the
        // view.
        UiUtils.setDebouncedClickListener(v.findViewById(R.id.trust_verified), x ->
                showOwnedDialog(new AlertDialog.Builder(requireContext())
                        .setTitle(R.string.verified_what)
                        .setMessage(R.string.verified_body)
                        .setPositiveButton(R.string.accept, null)
                        .create()));
        v.findViewById(R.id.trust_today).setVisibility(TextUtils.isToday(job.publishedAt) ? View.VISIBLE : View.GONE);
        // Contact counts as available when WhatsApp is enabled or a non-empty contact phone
        // exists.
        boolean hasContact = job.whatsappEnabled || (job.contactPhone != null && !job.contactPhone.isEmpty());
        v.findViewById(R.id.trust_contact).setVisibility(hasContact ? View.VISIBLE : View.GONE);
        // Any status other than "published", including null, counts as closed.
        boolean closed = !"published".equals(job.status);
        v.findViewById(R.id.closed_label).setVisibility(closed ? View.VISIBLE : View.GONE);

        TextView meta = v.findViewById(R.id.job_meta);
        String loc = job.locationText();
        // Meta line format: location, optional locality, work mode, contract type and category,
        // separated by middle dots.
        if (job.locality != null && !job.locality.isEmpty()) loc += " · " + job.locality;
        meta.setText(loc + " · " + Job.workModeLabel(job.workMode) + " · "
                + Job.contractLabel(job.contractType) + " · " + job.category);

        ((TextView) v.findViewById(R.id.job_salary)).setText(job.salaryText());
        ((TextView) v.findViewById(R.id.job_date)).setText("Publicada " + TextUtils.timeAgo(job.publishedAt).toLowerCase());
        ((TextView) v.findViewById(R.id.job_description)).setText(job.description);

        ImageView photo = v.findViewById(R.id.job_photo);
        photo.setVisibility(job.photoUrl == null || job.photoUrl.isEmpty() ? View.GONE : View.VISIBLE);
        if (photo.getVisibility() == View.VISIBLE) NetworkImageLoader.load(photo, job.photoUrl);

        setListText(v, R.id.job_responsibilities, job.responsibilities);
        setListText(v, R.id.job_requirements, job.requirements);
        setListText(v, R.id.job_benefits, job.benefits);

        // Shows the content. The CTA bar is hidden for the company role and visible otherwise, the
        // inverse of bindWorker.
        contentScroll.setVisibility(View.VISIBLE);
        ctaBar.setVisibility(isCompany ? View.GONE : View.VISIBLE);
        updateInterestButton();
        updateSaveButton();
        // Only the first visible paint slides in; a repaint calls AnimUtils.resetItemState instead
        // of fadeSlideIn.
        if (animateFirstPaint) AnimUtils.fadeSlideIn(contentScroll);
        else AnimUtils.resetItemState(contentScroll);
        bindDetailReactions();
    }

    /**
     * Renders a list as bullet lines. Example: ["A", "B"] builds "• A\n• B\n", and trim drops the
     * final newline. Null or empty lists show a fixed placeholder.
     */
    private void setListText(View root, int id, List<String> items) {
        TextView tv = root.findViewById(id);
        if (items == null || items.isEmpty()) {
            tv.setText("No especificado.");
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String item : items) sb.append("• ").append(item).append("\n");
        tv.setText(sb.toString().trim());
    }

    /**
     * Requests up to five offers in the same category and removes the current job, so at most five
     * rows remain, or four if the current one came back. The title is shown only when something is
     * left.
     */
    private void loadSimilar() {
        JobFilter filter = new JobFilter();
        filter.category = job.category;
        filter.limit = 5;
        Repository.get(requireContext()).getJobs(filter, null, result -> {
            if (!isAdded() || getView() == null || result.data == null) return;
            List<Job> items = new ArrayList<>();
            // Matching is by jobId, so the offer on screen never appears in its own similar list.
            for (Job item : result.data.items) if (!item.jobId.equals(job.jobId)) items.add(item);
            if (!items.isEmpty()) {
                requireView().findViewById(R.id.similar_title).setVisibility(View.VISIBLE);
                similarAdapter.setJobs(items);
            }
        });
    }

    /**
     * Fetches contact options again on every tap instead of reusing loadContactOptions. The phone
     * is trimmed, and the sheet opens only when it is non-empty and at least one channel is
     * enabled. Example: WhatsApp on, calls off, phone " 555 " trims to "555" and opens the sheet
     * with WhatsApp ready.
     */
    private void openSystemContactSheet() {
        Repository.get(requireContext()).getContactOptions("job", job.jobId, result -> {
            if (!isAdded() || getView() == null) return;
            if (result == null || !result.ok || result.data == null) {
                Snackbar.make(requireView(), "No se pudieron cargar las opciones de contacto. Inténtalo de nuevo.",
                        Snackbar.LENGTH_LONG).show();
                return;
            }
            String phone = result.data.publicPhone == null ? "" : result.data.publicPhone.trim();
            boolean whatsAppReady = result.data.whatsappEnabled && !phone.isEmpty();
            boolean phoneReady = result.data.phoneEnabled && !phone.isEmpty();
            if (phone.isEmpty() || (!whatsAppReady && !phoneReady)) {
                Snackbar.make(requireView(), "No se pudo cargar el contacto de esta oferta.", Snackbar.LENGTH_LONG).show();
                return;
            }
            // The tag check keeps repeated taps from stacking contact sheets.
            if (getParentFragmentManager().findFragmentByTag("contact") == null) {
                ContactSheetFragment.newInstance(job, phone, whatsAppReady, contactMessage())
                        .show(getParentFragmentManager(), "contact");
            }
        });
    }

    /**
     * Hides both contact buttons before the request, so they stay hidden when it fails. Each
     * button is shown only when its channel is enabled and a non-empty public phone exists.
     */
    private void loadContactOptions() {
        View v = requireView();
        MaterialButton btnWhatsApp = v.findViewById(R.id.btn_whatsapp);
        MaterialButton btnCall = v.findViewById(R.id.btn_call);
        btnWhatsApp.setVisibility(View.GONE);
        btnCall.setVisibility(View.GONE);

        Repository.get(requireContext()).getContactOptions("job", job.jobId, result -> {
            if (!isAdded() || getView() == null) return;
            View current = requireView();
            if (!result.ok || result.data == null) {
                Snackbar.make(current, "No se pudieron cargar las opciones de contacto. Inténtalo de nuevo.",
                        Snackbar.LENGTH_LONG).show();
                return;
            }
            boolean waOk = result.ok && result.data != null && result.data.whatsappEnabled
                    && result.data.publicPhone != null && !result.data.publicPhone.isEmpty();
            boolean phoneOk = result.ok && result.data != null && result.data.phoneEnabled
                    && result.data.publicPhone != null && !result.data.publicPhone.isEmpty();

            btnWhatsApp.setVisibility(waOk ? View.VISIBLE : View.GONE);
            btnCall.setVisibility(phoneOk ? View.VISIBLE : View.GONE);
            // The phone and the WhatsApp flag are copied into finals so the click lambdas use the
            // values from this response.
            final String phone = result.data.publicPhone;
            final boolean whatsapp = waOk;
            UiUtils.setDebouncedClickListener(btnWhatsApp, x -> {
                if (getParentFragmentManager().findFragmentByTag("contact") != null) return;
                ContactSheetFragment.newInstance(job, phone, whatsapp, contactMessage())
                        .show(getParentFragmentManager(), "contact");
            });
            UiUtils.setDebouncedClickListener(btnCall, x -> {
                // The call is reported to the repository before the dialer opens, so it is
                // recorded even if no dialer starts.
                Repository.get(requireContext()).contactEvent("job", job.jobId, "call");
                // Starting ACTION_DIAL throws when no app can handle it; the catch turns that into
                // a message instead of a crash.
                try {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
                } catch (Exception e) {
                    Snackbar.make(requireView(), "No pudimos abrir el marcador.", Snackbar.LENGTH_LONG).show();
                }
            });
        });
    }

    /**
     * Builds the prefilled contact text. The municipality is preferred over the general location
     * text. The message is then personalized with the user's first skill, else the lowercased
     * headline, else a generic interest line. currentUser is null before loadMatchReasons answers
     * and for company accounts, which always get the generic form.
     */
    private String contactMessage() {
        String where = job.municipalityName != null && !job.municipalityName.isEmpty()
                ? job.municipalityName : job.locationText();
        String base = "Hola, vi en ValviVan la oferta de " + job.title + " en " + where + ".";
        if (currentUser != null && currentUser.skills != null && !currentUser.skills.isEmpty()) {
            String topSkill = currentUser.skills.get(0);
            return base + " Tengo experiencia en " + topSkill + " y quisiera conocer los próximos pasos.";
        }
        if (currentUser != null && currentUser.headline != null && !currentUser.headline.isEmpty()) {
            return base + " Soy " + currentUser.headline.toLowerCase() + " y quisiera conocer los próximos pasos.";
        }
        return base + " Me interesa y quisiera conocer los próximos pasos.";
    }

    /**
     * Builds the company-to-worker opener. Each missing piece falls back to neutral wording, and
     * the location clause and headline sentence are left out when blank. The sender name comes
     * from currentUser.displayName.
     */
    private String workerContactMessage() {
        String workerName = worker.workerName == null || worker.workerName.trim().isEmpty()
                ? "trabajador" : worker.workerName.trim();
        String companyName = currentUser != null && currentUser.displayName != null && !currentUser.displayName.trim().isEmpty()
                ? currentUser.displayName.trim() : "una empresa";
        String offerTitle = worker.matchedOfferTitle == null || worker.matchedOfferTitle.trim().isEmpty()
                ? "una oportunidad laboral" : worker.matchedOfferTitle.trim();
        String where = worker.locationText();
        String headline = worker.headline == null || worker.headline.trim().isEmpty()
                ? "" : " Nos interesa tu experiencia como " + worker.headline.trim() + ".";
        return "Hola " + workerName + ", somos " + companyName
                + " y vimos tu perfil en ValviVan. Queremos conversar contigo sobre la oferta de "
                + offerTitle + (where == null || where.trim().isEmpty() ? "." : " en " + where + ".")
                + headline;
    }

    /**
     * Mirrors the invite labels and icons used by bindWorker, for refreshing after invite or
     * withdraw without a full rebind.
     */
    private void updateWorkerInviteButton() {
        if (worker == null) return;
        btnInterest.setText(worker.invited ? "Invitación enviada · Retirar" : "Invitar a trabajar");
        btnInterest.setIconResource(worker.invited ? R.drawable.ic_check_circle : R.drawable.ic_send);
    }

    /**
     * Message sent with inviteWorker. It names the matched offer, or falls back to a generic
     * phrase when no offer title exists.
     */
    private String inviteMessage() {
        String offer = worker.matchedOfferTitle == null || worker.matchedOfferTitle.trim().isEmpty()
                ? "nuestra empresa" : worker.matchedOfferTitle.trim();
        return "Hola " + worker.workerName + ", te invitamos a trabajar en " + offer + ".";
    }

    /**
     * System offers turn the button into a contact action, enabled only while the status is
     * "published". For normal offers, any application status except null, "withdrawn" or
     * "rejected" counts as active interest. Example: "sent" shows the withdraw action, while
     * "rejected" allows a new expression of interest.
     */
    private void updateInterestButton() {
        if (job != null && job.isSystem) {
            btnInterest.setEnabled("published".equals(job.status));
            btnInterest.setText(R.string.invitation_contact);
            btnInterest.setIconResource(R.drawable.ic_phone);
            interestCheck.setVisibility(View.GONE);
            return;
        }
        boolean interested = job.applicationStatus != null
                && !"withdrawn".equals(job.applicationStatus)
                && !"rejected".equals(job.applicationStatus);
        boolean closed = !"published".equals(job.status);
        // Withdrawing stays possible on closed offers; only new interest is blocked.
        btnInterest.setEnabled(interested || !closed);
        if (interested) {
            btnInterest.setText(R.string.withdraw_interest);
            btnInterest.setIconResource(R.drawable.ic_check_circle);
            interestCheck.setVisibility(View.VISIBLE);
        } else {
            btnInterest.setText(R.string.interested);
            btnInterest.setIconResource(R.drawable.ic_send);
            interestCheck.setVisibility(View.GONE);
        }
    }

    /**
     * The top icon and the bottom button text both follow job.saved, so every change to that flag
     * is followed by this call.
     */
    private void updateSaveButton() {
        btnSaveTop.setImageResource(job.saved ? R.drawable.ic_bookmark_filled : R.drawable.ic_bookmark);
        btnSaveBottom.setText(job.saved ? R.string.saved : R.string.save_offer);
    }

    /**
     * Picks the action by mode. In worker mode it invites, or withdraws an existing invite. System
     * offers open the contact sheet. An active application is withdrawn, and anything else sends
     * interest, after a one-time confirmation stored in the session.
     */
    private void onInterestClick() {
        if (worker != null) {
            if (worker.invited) {
                // Withdraws using the offer the invite was made for, falling back to the matched
                // offer when no invited offer id was recorded.
                Repository.get(requireContext()).uninviteWorker(worker.workerId,
                        worker.invitedOfferId == null || worker.invitedOfferId.isEmpty()
                                ? worker.matchedOfferId : worker.invitedOfferId,
                        result -> {
                    if (!isAdded() || getView() == null) return;
                    if (result.ok) {
                        worker.invited = false;
                        worker.invitedOfferId = "";
                        updateWorkerInviteButton();
                    }
                    if (!result.ok) Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                });
                return;
            }
            Repository.get(requireContext()).inviteWorker(worker.workerId, worker.matchedOfferId, inviteMessage(), result -> {
                if (!isAdded() || getView() == null) return;
                if (result.ok) {
                    worker.invited = true;
                    worker.invitedOfferId = worker.matchedOfferId == null ? "" : worker.matchedOfferId;
                    updateWorkerInviteButton();
                    Snackbar.make(requireView(), "Invitación enviada al trabajador.", Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                }
            });
            return;
        }
        if (job != null && job.isSystem) {
            openSystemContactSheet();
            return;
        }
        if (job == null) return;
        if (job.applicationStatus != null && !"withdrawn".equals(job.applicationStatus) && !"rejected".equals(job.applicationStatus)) {
            // Disabled for the whole lookup and withdrawal so a second tap cannot start a parallel
            // withdraw. Both completion paths enable it again.
            btnInterest.setEnabled(false);
            Repository.get(requireContext()).getApplications(null, applications -> {
                if (!isAdded() || getView() == null) return;
                String applicationId = null;
                if (!applications.ok) {
                    btnInterest.setEnabled(true);
                    Snackbar.make(requireView(), applications.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                    return;
                }
                if (applications.data != null) {
                    // The withdraw call needs an application id, so the user's applications are
                    // searched for an active one on this job.
                    for (Application item : applications.data) {
                        if (item.jobId.equals(job.jobId) && !"withdrawn".equals(item.status) && !"rejected".equals(item.status)) {
                            applicationId = item.applicationId;
                            break;
                        }
                    }
                }
                // No active application was found, so the local status is cleared and the button
                // offers interest again.
                if (applicationId == null) {
                    job.applicationStatus = null;
                    btnInterest.setEnabled(true);
                    updateInterestButton();
                    Snackbar.make(requireView(), "No encontramos esta candidatura. Puede que ya no esté activa.", Snackbar.LENGTH_LONG).show();
                    return;
                }
                // Stamped before the withdrawal so an earlier silent refresh cannot restore the
                // old status.
                lastLocalMutationMs = System.currentTimeMillis();
                Repository.get(requireContext()).withdrawInterest(applicationId, result -> {
                    if (!isAdded() || getView() == null) return;
                    btnInterest.setEnabled(true);
                    if (result.ok) {
                        job.applicationStatus = null;
                        updateInterestButton();
                        Snackbar.make(requireView(), R.string.interest_withdrawn, Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                    }
                });
            });
            return;
        }
        SessionManager session = SessionManager.get(requireContext());
        // The confirmation shows only until the user accepts once; setInterestConfirmed skips it
        // on later taps.
        if (!session.isInterestConfirmed()) {
            showOwnedDialog(new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.interest_confirm_title)
                    .setMessage(R.string.interest_confirm_body)
                    .setPositiveButton(R.string.interested, (d, w) -> {
                        session.setInterestConfirmed();
                        sendInterest();
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create());
        } else {
            sendInterest();
        }
    }

    /**
     * Sends interest and updates the button from the outcome. A queued request is shown
     * optimistically as "sent" with a pending-sync notice. A failure leaves the status unchanged,
     * and success takes the server's status and plays the check animation.
     */
    private void sendInterest() {
        lastLocalMutationMs = System.currentTimeMillis();
        btnInterest.setEnabled(false);
        Repository.get(requireContext()).expressInterest(job.jobId, result -> {
            if (!isAdded() || getView() == null) return;
            btnInterest.setEnabled(true);
            if (result.queued) {
                job.applicationStatus = "sent";
                updateInterestButton();
                Snackbar.make(requireView(), R.string.pending_sync, Snackbar.LENGTH_LONG).show();
                return;
            }
            if (!result.ok || result.data == null) {
                Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                return;
            }
            job.applicationStatus = result.data.status;
            updateInterestButton();
            interestCheck.setVisibility(View.VISIBLE);
            interestCheck.setImageResource(R.drawable.avd_check);
            AnimUtils.playAnimated(interestCheck);
            AnimUtils.hapticTick(requireView());
            // The snackbar action casts the host to MainActivity to switch to the interests tab,
            // so this screen assumes that host.
            Snackbar.make(requireView(), R.string.interest_success, Snackbar.LENGTH_LONG)
                    .setAction(R.string.view_tracking, v -> ((MainActivity) requireActivity()).selectTab(R.id.nav_interests))
                    .show();
        });
    }

    /**
     * Toggles saved state optimistically in both modes. A failure that was not queued reverts the
     * flag and shows the error, and a successful response carrying a value replaces the local flag
     * with the server's.
     */
    private void toggleSave() {
        if (worker != null) {
            boolean next = !worker.saved;
            worker.saved = next;
            bindWorker(false);
            Repository.get(requireContext()).saveCandidate(worker.workerId, null, next, result -> {
                if (!isAdded() || getView() == null) return;
                if (!result.ok && !result.queued) {
                    worker.saved = !next;
                    bindWorker(false);
                    Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                } else if (result.ok && result.data != null) {
                    worker.saved = result.data;
                    bindWorker(false);
                }
            });
            return;
        }
        if (job == null) return;
        long now = System.currentTimeMillis();
        // A 350 ms throttle on top of the debounced listener, counted from the last accepted tap.
        // Example: taps at 1000, 1200 and 1400 ms, where 1200 is dropped (200 < 350) and 1400 is
        // accepted (400 >= 350).
        if (now - lastSaveTapMs < 350) return;
        lastSaveTapMs = now;
        lastLocalMutationMs = now;
        boolean next = !job.saved;
        // The animated bookmark and haptic tick play only when saving, not when unsaving.
        if (next) {
            btnSaveTop.setImageResource(R.drawable.avd_bookmark);
            AnimUtils.playAnimated(btnSaveTop);
            AnimUtils.hapticTick(btnSaveTop);
        }
        job.saved = next;
        updateSaveButton();
        Repository.get(requireContext()).saveJob(job.jobId, next, result -> {
            if (!isAdded() || getView() == null) return;
            if (!result.ok && !result.queued) {
                job.saved = !next;
                updateSaveButton();
                Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                return;
            }
            if (result.ok && result.data != null) {
                job.saved = result.data;
                updateSaveButton();
            }
            // The undo snackbar appears only after a save that succeeded or was queued. Undo
            // clears the flag locally and sends an unsave whose result is ignored.
            if (next) Snackbar.make(requireView(), R.string.offer_saved, Snackbar.LENGTH_LONG)
                    .setAction(R.string.undo, v -> {
                        job.saved = false;
                        updateSaveButton();
                        Repository.get(requireContext()).saveJob(job.jobId, false, x -> {});
                    }).show();
        });
    }

    /**
     * Offers three share choices for workers and five for jobs. The dialog index selects the
     * action, so the icon, label and branch order must stay aligned. For jobs, index 0 falls
     * through to the system share sheet via the default case.
     */
    private void shareJob() {
        if (worker != null) {
            showIconChoiceDialog(R.string.share,
                    new int[]{R.drawable.ic_share, R.drawable.ic_copy, R.drawable.ic_whatsapp},
                    new String[]{getString(R.string.share), getString(R.string.copy_link), getString(R.string.whatsapp)},
                    which -> {
                        if (which == 0) ShareUtils.shareWorkerSystem(requireContext(), worker);
                        else if (which == 1) {
                            // Copies the public worker link as plain text; the snackbar is shown
                            // even when no clipboard service was returned.
                            ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("ValviVan", ShareUtils.workerUrl(worker.workerId)));
                            Snackbar.make(requireView(), R.string.link_copied, Snackbar.LENGTH_SHORT).show();
                        } else ShareUtils.shareWorkerWhatsApp(requireContext(), worker);
                    });
            return;
        }
        if (job == null) return;
        showIconChoiceDialog(R.string.share,
                new int[]{R.drawable.ic_share, R.drawable.ic_copy, R.drawable.ic_whatsapp, R.drawable.ic_send, R.drawable.ic_mail},
                new String[]{getString(R.string.share), getString(R.string.copy_link), getString(R.string.whatsapp),
                        getString(R.string.share_via_telegram), getString(R.string.share_via_email)},
                which -> {
                    switch (which) {
                        case 1:
                            ShareUtils.copyLink(requireContext(), job);
                            Snackbar.make(requireView(), R.string.link_copied, Snackbar.LENGTH_SHORT).show();
                            break;
                        case 2:
                            ShareUtils.shareWhatsApp(requireContext(), job);
                            break;
                        case 3:
                            ShareUtils.shareTelegram(requireContext(), job);
                            break;
                        case 4:
                            ShareUtils.shareEmail(requireContext(), job);
                            break;
                        default:
                            ShareUtils.shareSystem(requireContext(), job);
                            break;
                    }
                });
    }

    /**
     * Reports the worker in worker mode, otherwise the job, and does nothing when neither has
     * loaded. The tapped index picks the code from REPORT_REASONS, so the labels here must follow
     * that array's order.
     */
    private void showReportMenu() {
        String type;
        String id;
        if (worker != null) {
            type = "worker";
            id = worker.workerId;
        } else if (job != null) {
            type = "job";
            id = job.jobId;
        } else {
            return;
        }
        final String targetType = type;
        final String targetId = id;
        showIconChoiceDialog(R.string.report,
                new int[]{R.drawable.ic_money, R.drawable.price_check_24px, R.drawable.location_off_24px,
                        R.drawable.ic_verified_badge, R.drawable.person_off_24px, R.drawable.ic_copy, R.drawable.ic_gpp_maybe},
                new String[]{getString(R.string.report_money), getString(R.string.report_salary),
                        getString(R.string.report_location), getString(R.string.report_identity),
                        getString(R.string.report_harassment), getString(R.string.report_duplicate), "Otro motivo"},
                which -> Repository.get(requireContext()).report(targetType, targetId, REPORT_REASONS[which], result -> {
                    if (!isAdded() || getView() == null) return;
                    Snackbar.make(requireView(), result.ok ? getString(R.string.report_sent) : result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                }));
    }

    /**
     * Callback for showIconChoiceDialog with the zero-based index of the tapped row.
     */
    private interface ChoiceListener {
        void onChoice(int which);
    }

    /**
     * Builds a dialog with one card row per label. icons must have at least as many entries as
     * labels, since both are read with the same index. The dialog does not exist yet when the
     * click lambdas are made, so they read it through the one-element holder array.
     */
    private void showIconChoiceDialog(int titleResId, int[] icons, String[] labels, ChoiceListener listener) {
        Context ctx = requireContext();
        LinearLayout container = new LinearLayout(ctx);
        container.setOrientation(LinearLayout.VERTICAL);
        int sideMargin = dp(20);
        container.setPadding(sideMargin, dp(8), sideMargin, dp(4));
        AlertDialog[] holder = new AlertDialog[1];
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            MaterialCardView card = new MaterialCardView(ctx);
            card.setUseCompatPadding(false);
            card.setRadius(dp(14));
            card.setCardElevation(dp(1));
            card.setStrokeWidth(dp(1));
            card.setStrokeColor(themeColor(com.google.android.material.R.attr.colorOutlineVariant));
            card.setCardBackgroundColor(themeColor(com.google.android.material.R.attr.colorSurface));

            LinearLayout row = new LinearLayout(ctx);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(14), dp(12), dp(14), dp(12));
            ImageView icon = new ImageView(ctx);
            icon.setImageResource(icons[index]);
            // The WhatsApp icon keeps its own colors; every other icon is tinted with the theme's
            // control color.
            if (icons[index] != R.drawable.ic_whatsapp) {
                icon.setColorFilter(themeColor(com.google.android.material.R.attr.colorControlNormal));
            }
            LinearLayout.LayoutParams iparams = new LinearLayout.LayoutParams(dp(24), dp(24));
            row.addView(icon, iparams);
            TextView text = new TextView(ctx);
            text.setText(labels[index]);
            text.setTextColor(themeColor(com.google.android.material.R.attr.colorOnSurface));
            text.setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodyLarge);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            p.setMarginStart(dp(14));
            row.addView(text, p);
            card.addView(row);
            UiUtils.setDebouncedClickListener(card, view -> {
                // Dismisses the dialog before running the choice, so follow-up UI such as a
                // snackbar or share sheet is not covered by it.
                if (holder[0] != null) holder[0].dismiss();
                listener.onChoice(index);
            });
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.bottomMargin = dp(8);
            container.addView(card, cp);
        }
        holder[0] = new AlertDialog.Builder(ctx)
                .setTitle(titleResId)
                .setView(container)
                .setNegativeButton(R.string.cancel, null)
                .create();
        for (int index = 0; index < container.getChildCount(); index++) {
            container.getChildAt(index).setTag(holder[0]);
        }
        // Shown through showOwnedDialog so it is dismissed when the view is destroyed.
        showOwnedDialog(holder[0]);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. Example: 1 dp at density 1.5 gives 1.5
     * + 0.5 = 2 px.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * Resolves a theme attribute to a color. A reference to a color resource is loaded through
     * ContextCompat; otherwise the attribute's raw data holds the color value.
     */
    private int themeColor(int attr) {
        TypedValue value = new TypedValue();
        requireContext().getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0
                ? ContextCompat.getColor(requireContext(), value.resourceId)
                : value.data;
    }

    /**
     * A tapped similar offer opens its own detail screen through the host activity.
     */
    @Override
    public void onJobClick(Job item) {
        ((MainActivity) requireActivity()).openJobDetail(item);
    }

    /**
     * Binds the shared reaction bar from whichever object is active, worker first. The callbacks
     * capture the type and id current at bind time, so every rebind refreshes them.
     */
    private void bindDetailReactions() {
        View v = requireView();
        String type = worker != null ? "worker" : "job";
        String id = worker != null ? worker.workerId : job == null ? "" : job.jobId;
        String reaction = worker != null ? worker.myReaction : job.myReaction;
        int likes = worker != null ? worker.likeCount : job.likeCount;
        int dislikes = worker != null ? worker.dislikeCount : job.dislikeCount;
        int comments = worker != null ? worker.commentCount : job.commentCount;
        ReactionUi.bind(v, reaction, likes, dislikes, comments, new ReactionUi.Actions() {
            @Override public void onReaction(String value) { reactDetail(type, id, value); }
            @Override public void onComments() { showDetailComments(type, id); }
        });
    }

    /**
     * Snapshots the old reaction and counts, applies the optimistic change, then sends it. On
     * success the server summary replaces all counts. On failure the snapshot is restored, but the
     * comment count is not touched because reacting never changes it locally.
     */
    private void reactDetail(String type, String id, String reaction) {
        String old = worker != null ? worker.myReaction : job.myReaction;
        int likes = worker != null ? worker.likeCount : job.likeCount;
        int dislikes = worker != null ? worker.dislikeCount : job.dislikeCount;
        if (worker != null) updateReaction(worker, old, reaction);
        else updateReaction(job, old, reaction);
        bindDetailReactions();
        Repository.get(requireContext()).react(type, id, reaction, result -> {
            if (!isAdded() || getView() == null) return;
            if (result.ok && result.data != null) applyReaction(result.data);
            else {
                if (worker != null) {
                    worker.myReaction = old;
                    worker.likeCount = likes;
                    worker.dislikeCount = dislikes;
                } else {
                    job.myReaction = old;
                    job.likeCount = likes;
                    job.dislikeCount = dislikes;
                }
                bindDetailReactions();
                Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Opens the comments sheet with the current count; count changes reported back by the sheet
     * are stored on the active object and rebound.
     */
    private void showDetailComments(String type, String id) {
        CommentsBottomSheet.newInstance(type, id, worker != null ? worker.commentCount : job.commentCount)
                .setOnCountChanged(count -> {
                    if (worker != null) worker.commentCount = count;
                    else if (job != null) job.commentCount = count;
                    bindDetailReactions();
                }).show(getParentFragmentManager(), "comments");
    }

    /**
     * Applies a reaction tap locally. Repeating the current reaction removes it, and a different
     * one moves the vote. Example: old null, next "like", 4 likes gives 5. Then "like" again gives
     * null and 4. Switching to "dislike" from "like" gives 3 likes and one more dislike. Any value
     * other than "like" counts as a dislike, and Math.max keeps counts from dropping below zero.
     */
    private static void updateReaction(Job target, String old, String next) {
        if (next.equals(old)) {
            target.myReaction = null;
            if ("like".equals(next)) target.likeCount = Math.max(0, target.likeCount - 1);
            else target.dislikeCount = Math.max(0, target.dislikeCount - 1);
        } else {
            if ("like".equals(old)) target.likeCount = Math.max(0, target.likeCount - 1);
            if ("dislike".equals(old)) target.dislikeCount = Math.max(0, target.dislikeCount - 1);
            target.myReaction = next;
            if ("like".equals(next)) target.likeCount++;
            else target.dislikeCount++;
        }
    }

    /**
     * Same toggle rules as the Job overload, applied to a worker's reaction fields.
     */
    private static void updateReaction(RecommendedWorker target, String old, String next) {
        if (next.equals(old)) {
            target.myReaction = null;
            if ("like".equals(next)) target.likeCount = Math.max(0, target.likeCount - 1);
            else target.dislikeCount = Math.max(0, target.dislikeCount - 1);
        } else {
            if ("like".equals(old)) target.likeCount = Math.max(0, target.likeCount - 1);
            if ("dislike".equals(old)) target.dislikeCount = Math.max(0, target.dislikeCount - 1);
            target.myReaction = next;
            if ("like".equals(next)) target.likeCount++;
            else target.dislikeCount++;
        }
    }

    /**
     * Trusts the server summary completely, including the comment count, then rebinds the bar.
     */
    private void applyReaction(ReactionSummary reaction) {
        if (worker != null) {
            worker.likeCount = reaction.likeCount;
            worker.dislikeCount = reaction.dislikeCount;
            worker.commentCount = reaction.commentCount;
            worker.myReaction = reaction.myReaction;
        } else if (job != null) {
            job.likeCount = reaction.likeCount;
            job.dislikeCount = reaction.dislikeCount;
            job.commentCount = reaction.commentCount;
            job.myReaction = reaction.myReaction;
        }
        bindDetailReactions();
    }

    @Override
    public void onReaction(Job item, String reaction) {
        // Applies the reaction to the tapped similar row and refreshes that row.
        String old = item.myReaction;
        int likes = item.likeCount;
        int dislikes = item.dislikeCount;
        updateReaction(item, old, reaction);
        similarAdapter.updateJob(item);
        Repository.get(requireContext()).react("job", item.jobId, reaction, result -> {
            if (!isAdded() || getView() == null) return;
            if (result.ok && result.data != null) {
                item.likeCount = result.data.likeCount;
                item.dislikeCount = result.data.dislikeCount;
                item.commentCount = result.data.commentCount;
                item.myReaction = result.data.myReaction;
            } else {
                item.myReaction = old;
                item.likeCount = likes;
                item.dislikeCount = dislikes;
                Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
            }
            similarAdapter.updateJob(item);
        });
    }

    @Override
    public void onCommentsClick(Job item) {
        // Opens comments for the tapped similar offer by its id.
        CommentsBottomSheet.newInstance("job", item.jobId, item.commentCount)
                .setOnCountChanged(count -> {
                    item.commentCount = count;
                    similarAdapter.updateJob(item);
                }).show(getParentFragmentManager(), "comments");
    }

    /**
     * Optimistic save for a similar row. A failure that was not queued reverts the flag. The
     * adapter row is refreshed after every response, so it matches the final flag.
     */
    @Override
    public void onSaveClick(Job item, ImageButton button) {
        boolean next = !item.saved;
        item.saved = next;
        Repository.get(requireContext()).saveJob(item.jobId, next, result -> {
            if (!isAdded() || getView() == null) return;
            if (!result.ok && !result.queued) {
                item.saved = !next;
                Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
            }
            similarAdapter.updateJob(item);
        });
    }

    @Override
    public void onDestroyView() {
        // Dismisses owned dialogs and bumps the load generation so loadJob callbacks still in
        // flight return early, then stops the skeleton pulse before the views are released.
        dismissOwnedDialogs();
        jobLoadGeneration++;
        AnimUtils.stopPulse(skeletonContainer);
        super.onDestroyView();
    }

    /**
     * Shows the dialog and tracks it only while the fragment has a view and its activity is
     * neither finishing nor destroyed. Otherwise it dismisses the dialog instead of showing it.
     * The dialog is returned in both cases, and a null argument returns null.
     */
    private <T extends Dialog> T showOwnedDialog(T dialog) {
        Activity activity = getActivity();
        if (dialog == null) return null;
        if (!isAdded() || getView() == null || activity == null
                || activity.isFinishing() || activity.isDestroyed()) {
            dialog.dismiss();
            return dialog;
        }
        activeDialogs.add(dialog);
        dialog.show();
        return dialog;
    }

    private void dismissOwnedDialogs() {
        // Iterates over a copy, so the loop does not depend on the set while dialogs are being
        // dismissed. The set is then cleared.
        for (Dialog dialog : new ArrayList<>(activeDialogs)) {
            if (dialog.isShowing()) dialog.dismiss();
        }
        activeDialogs.clear();
    }
}
