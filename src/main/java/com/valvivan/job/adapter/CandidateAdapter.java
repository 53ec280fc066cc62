/*
 * Shows job applications as cards in a RecyclerView and sends each card's actions to a Listener.
 * setItems swaps in a copy of the list. onBindViewHolder fills a recycled Holder from one
 * Application: avatar or photo, rating, badges, match ring, skills, and which status buttons are
 * shown for the current status. The Holder inflates the card, then wraps the rating badge in a
 * horizontal row and adds an experience badge built in code. lastAnimatedPosition is shared across
 * binds so each position fades in only once per loaded list.
 */
package com.valvivan.job.adapter;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.valvivan.job.R;
import com.valvivan.job.model.Application;
import com.valvivan.job.ui.RatingStarsView;
import com.valvivan.job.ui.RatingUi;
import com.valvivan.job.ui.UiUtils;
import com.valvivan.job.util.AnimUtils;
import com.valvivan.job.util.MatchRingView;
import com.valvivan.job.util.NetworkImageLoader;
import com.valvivan.job.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CandidateAdapter extends SafeRecyclerViewAdapter<CandidateAdapter.Holder> {

    /**
     * Owned by the adapter and replaced only inside setItems, so callers' lists never alias it.
     */
    private final List<Application> items = new ArrayList<>();
    private final Listener listener;
    /**
     * Highest position already animated since the last setItems; -1 means none yet.
     */
    private int lastAnimatedPosition = -1;

    /**
     * Each callback gets the Application bound to the tapped card; onStatusClick also passes the
     * target status string ("reviewing", "interview", "hired" or "rejected").
     */
    public interface Listener {
        void onCandidateClick(Application a);
        void onStatusClick(Application a, String status);
        void onNoteClick(Application a);
        void onSaveClick(Application a);
        void onRateClick(Application a);
        void onDeleteClick(Application a);
    }

    public CandidateAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * A null list is treated as empty. The copy is taken before the update so later edits to the
     * caller's list do not change what the adapter shows.
     */
    public void setItems(List<Application> newItems) {
        final List<Application> snapshot = newItems == null
                ? new ArrayList<>()
                : new ArrayList<>(newItems);
        runAdapterUpdate(() -> {
            items.clear();
            items.addAll(snapshot);
            // Resetting here lets the rows of the new list animate in again from the top.
            lastAnimatedPosition = -1;
        }, this::notifyDataSetChanged);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int v) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_candidate, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder h, int position) {
        // Holders are reused, so any leftover animation state from a previous item is cleared
        // first.
        AnimUtils.resetItemState(h.itemView);
        Application a = items.get(position);
        h.avatar.setText(TextUtils.initials(a.workerName));
        // Initials are shown by default and the photo is cleared, so a recycled card never shows
        // the previous worker's picture while the new one loads.
        h.avatar.setVisibility(View.VISIBLE);
        h.avatarPhoto.setVisibility(View.GONE);
        h.avatarPhoto.setImageDrawable(null);
        // The photo replaces the initials only when the loader reports success; on failure the
        // initials stay.
        NetworkImageLoader.load(h.avatarPhoto, a.workerPhotoThumbUrl, loaded -> {
            if (!loaded) return;
            h.avatarPhoto.setVisibility(View.VISIBLE);
            h.avatar.setVisibility(View.GONE);
        });
        h.name.setText(a.workerName);
        // An empty or null headline falls back to the worker's location text.
        h.headline.setText(a.workerHeadline != null && !a.workerHeadline.isEmpty()
                ? a.workerHeadline : a.workerLocationText());
        // Stars and summary text appear only when at least one rating exists.
        boolean hasRating = a.ratingTotal > 0;
        h.ratingStars.setVisibility(hasRating ? View.VISIBLE : View.GONE);
        h.ratingText.setVisibility(hasRating ? View.VISIBLE : View.GONE);
        if (hasRating) {
            // The star count is the rounded average, e.g. 4.4 gives 4 stars and 4.5 gives 5.
            h.ratingStars.setRating((int) Math.round(a.ratingAverage));
            h.ratingText.setText(RatingUi.summaryText(a.ratingAverage, a.ratingTotal));
        } else {
            // Cleared as well as hidden, so a recycled holder keeps no old rating.
            h.ratingStars.setRating(0);
            h.ratingText.setText("");
        }
        // The gold badge needs an average of at least 4.5 and at least one rating.
        boolean excellent = a.ratingAverage >= 4.5 && a.ratingTotal > 0;
        h.ratingBadge.setVisibility(excellent ? View.VISIBLE : View.GONE);
        if (excellent) {
            GradientDrawable badge = new GradientDrawable();
            badge.setColor(ContextCompat.getColor(h.ratingBadge.getContext(), R.color.highlight_gold));
            // A 999dp radius is far larger than the badge height, which rounds the ends into a
            // pill shape.
            badge.setCornerRadius((int) (999 * h.ratingBadge.getResources().getDisplayMetrics().density + 0.5f));
            h.ratingBadge.setBackground(badge);
            h.ratingBadge.setTextColor(ContextCompat.getColor(
                    h.ratingBadge.getContext(), R.color.highlight_gold_text));
        } else {
            // The background is cleared when the badge is hidden, so no gold drawable carries over
            // to the next item.
            h.ratingBadge.setBackground(null);
        }
        Integer years = a.workerExperienceYears;
        // A null experience count is treated as 0, which hides the badge.
        int yrs = years != null ? years : 0;
        if (yrs > 0) {
            // Singular text for exactly 1 year, plural otherwise, e.g. 3 gives "3 años de
            // experiencia".
            h.experienceBadge.setText(yrs + (yrs == 1 ? " a\u00f1o de experiencia" : " a\u00f1os de experiencia"));
            h.experienceBadge.setVisibility(View.VISIBLE);
        } else {
            h.experienceBadge.setText("");
            h.experienceBadge.setVisibility(View.GONE);
        }
        // A null or zero match score hides the ring; the ring still gets the value so it does not
        // keep an old percent.
        int match = a.matchScore != null ? a.matchScore : 0;
        h.ring.setVisibility(match > 0 ? View.VISIBLE : View.GONE);
        h.ring.setPercent(match, false);
        h.jobInfo.setText(a.jobTitle + " · " + TextUtils.timeAgo(a.createdAt));
        String skills = TextUtils.joinComma(a.workerSkills);
        // The prefix is added only when joinComma returns text; otherwise the line is hidden.
        h.skills.setText(skills.isEmpty() ? "" : "Habilidades: " + skills);
        h.skills.setVisibility(skills.isEmpty() ? View.GONE : View.VISIBLE);
        h.status.setText("Estado: " + Application.statusLabel(a.status) + (a.hasCv ? " · Tiene CV" : ""));
        // Rating the work is offered only after the candidate is hired.
        h.rate.setVisibility("hired".equals(a.status) ? View.VISIBLE : View.GONE);

        // Buttons follow the status flow: "sent" shows reviewing, interview and reject;
        // "reviewing" shows interview, hire and reject; "interview" shows hire and reject. Any
        // other status, such as hired or rejected, shows none of these four.
        boolean sent = "sent".equals(a.status);
        boolean reviewing = "reviewing".equals(a.status);
        boolean interview = "interview".equals(a.status);
        h.reviewing.setVisibility(sent ? View.VISIBLE : View.GONE);
        h.interview.setVisibility(sent || reviewing ? View.VISIBLE : View.GONE);
        h.hire.setVisibility(reviewing || interview ? View.VISIBLE : View.GONE);
        h.reject.setVisibility(sent || reviewing || interview ? View.VISIBLE : View.GONE);

        // Listeners are set on every bind because each lambda captures this position's
        // Application. A null listener makes every tap do nothing.
        UiUtils.setDebouncedClickListener(h.itemView, v -> {
            if (listener != null) listener.onCandidateClick(a);
        });
        UiUtils.setDebouncedClickListener(h.reviewing, v -> {
            if (listener != null) listener.onStatusClick(a, "reviewing");
        });
        UiUtils.setDebouncedClickListener(h.interview, v -> {
            if (listener != null) listener.onStatusClick(a, "interview");
        });
        UiUtils.setDebouncedClickListener(h.hire, v -> {
            if (listener != null) listener.onStatusClick(a, "hired");
        });
        UiUtils.setDebouncedClickListener(h.reject, v -> {
            if (listener != null) listener.onStatusClick(a, "rejected");
        });
        UiUtils.setDebouncedClickListener(h.note, v -> {
            if (listener != null) listener.onNoteClick(a);
        });
        UiUtils.setDebouncedClickListener(h.save, v -> {
            if (listener != null) listener.onSaveClick(a);
        });
        UiUtils.setDebouncedClickListener(h.rate, v -> {
            if (listener != null) listener.onRateClick(a);
        });

        // Only a position greater than the highest one animated so far animates, so scrolling back
        // up does not replay the effect.
        int animPos = h.getBindingAdapterPosition();
        if (animPos != RecyclerView.NO_POSITION && animPos > lastAnimatedPosition) {
            lastAnimatedPosition = animPos;
            // The delay is 40 ms per position, capped at position 6. Position 3 waits 120 ms;
            // position 10 waits 240 ms.
            AnimUtils.fadeSlideIn(h.itemView, Math.min(animPos, 6) * 40L);
        }
    }

    @Override
    public void onViewRecycled(Holder holder) {
        super.onViewRecycled(holder);
        // The animated view state is reset again when the holder leaves the screen, so it is clean
        // before its next bind.
        AnimUtils.resetItemState(holder.itemView);
    }

    /**
     * Returns null instead of throwing when the position is out of range.
     */
    public Application getItemAt(int position) {
        if (position < 0 || position >= items.size()) return null;
        return items.get(position);
    }

    @Override public int getItemCount() { return items.size(); }

    /**
     * Finds the card's views once per inflated layout. It also changes the layout tree, so every
     * holder has the extra badge row.
     */
    static class Holder extends RecyclerView.ViewHolder {
        TextView avatar, name, headline, ratingBadge, experienceBadge, ratingText, jobInfo, skills, status;
        LinearLayout badgeRow;
        RatingStarsView ratingStars;
        MatchRingView ring;
        ImageView avatarPhoto;
        TextView reviewing, interview, hire, reject, note, save, rate;

        Holder(View v) {
            super(v);
            avatar = v.findViewById(R.id.worker_avatar);
            avatarPhoto = v.findViewById(R.id.worker_avatar_photo);
            name = v.findViewById(R.id.worker_name);
            headline = v.findViewById(R.id.worker_headline);
            ratingBadge = v.findViewById(R.id.worker_rating_badge);

            // Wrap the rating badge in a horizontal row so the experience badge can sit next to it.
            ViewGroup badgeParent = (ViewGroup) ratingBadge.getParent();
            int index = badgeParent.indexOfChild(ratingBadge);
            ViewGroup.LayoutParams ratingLp = ratingBadge.getLayoutParams();
            // The badge is removed from its parent before it is added to badgeRow, because a view
            // can have only one parent at a time.
            badgeParent.removeViewAt(index);

            badgeRow = new LinearLayout(v.getContext());
            badgeRow.setOrientation(LinearLayout.HORIZONTAL);
            badgeRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
            // The row takes the badge's old slot and old layout params, so it sits where the badge
            // sat.
            badgeParent.addView(badgeRow, index, ratingLp);
            // The badge needs new LinearLayout params because its old ones belong to the original
            // parent's layout type.
            ratingBadge.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            badgeRow.addView(ratingBadge);

            // Built in code with the same gold colors as the rating badge, so the two badges
            // match.
            experienceBadge = new TextView(v.getContext());
            experienceBadge.setTextSize(11f);
            experienceBadge.setTypeface(null, android.graphics.Typeface.BOLD);
            experienceBadge.setTextColor(ContextCompat.getColor(v.getContext(), R.color.highlight_gold_text));
            int hPad = dp(v, 8);
            int vPad = dp(v, 3);
            experienceBadge.setPadding(hPad, vPad, hPad, vPad);
            GradientDrawable expBg = new GradientDrawable();
            expBg.setColor(ContextCompat.getColor(v.getContext(), R.color.highlight_gold));
            expBg.setCornerRadius(dp(v, 999));
            experienceBadge.setBackground(expBg);
            // Hidden until onBindViewHolder finds a positive experience count.
            experienceBadge.setVisibility(View.GONE);
            LinearLayout.LayoutParams expLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            expLp.setMarginStart(dp(v, 4));
            badgeRow.addView(experienceBadge, expLp);

            ratingStars = v.findViewById(R.id.worker_rating_stars);
            ratingText = v.findViewById(R.id.worker_rating_rating_text);
            jobInfo = v.findViewById(R.id.job_info);
            skills = v.findViewById(R.id.skills_text);
            status = v.findViewById(R.id.status_text);
            ring = v.findViewById(R.id.match_ring);
            reviewing = v.findViewById(R.id.btn_reviewing);
            interview = v.findViewById(R.id.btn_interview);
            hire = v.findViewById(R.id.btn_hire);
            reject = v.findViewById(R.id.btn_reject);
            note = v.findViewById(R.id.btn_note);
            save = v.findViewById(R.id.btn_save);
            rate = v.findViewById(R.id.btn_rate_work);
        }

        /**
         * Converts dp to pixels using the display density, e.g. 8dp at density 2.0 gives 16px.
         */
        private int dp(View v, int value) {
            return Math.round(value * v.getResources().getDisplayMetrics().density);
        }
    }
}
