/*
 * Shows a company's own job posts as cards in a RecyclerView and sends each card's actions to a
 * Listener. setItems loads a copy of the list, and updateJob swaps in a changed Job and refreshes
 * only the matching rows. onBindViewHolder colors the status, picks which date to show, tints
 * reaction icons by the user's own reaction, and shows the pause button only for published or
 * paused jobs. lastAnimatedPosition makes each position fade in once per loaded list.
 */
package com.valvivan.job.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.valvivan.job.R;
import com.valvivan.job.model.Job;
import com.valvivan.job.ui.UiUtils;
import com.valvivan.job.util.AnimUtils;
import com.valvivan.job.util.NetworkImageLoader;
import com.valvivan.job.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CompanyJobAdapter extends SafeRecyclerViewAdapter<CompanyJobAdapter.Holder> {

    /**
     * onCommentsClick and onReaction have empty defaults, so implementers may leave them out;
     * onMoreClick also gets the tapped view to use as a menu anchor.
     */
    public interface Listener {
        void onJobClick(Job job);
        void onEditClick(Job job);
        void onPauseClick(Job job);
        void onDuplicateClick(Job job);
        void onCandidatesClick(Job job);
        default void onCommentsClick(Job job) {}
        default void onReaction(Job job, String reaction) {}
        void onMoreClick(Job job, View anchor);
    }

    /**
     * Owned by the adapter; changed only through setItems and updateJob.
     */
    private final List<Job> items = new ArrayList<>();
    private final Listener listener;
    private int lastAnimatedPosition = -1;

    public CompanyJobAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * A null list counts as empty, and a copy is stored so later edits to the caller's list have
     * no effect.
     */
    public void setItems(List<Job> newItems) {
        final List<Job> snapshot = newItems == null
                ? new ArrayList<>()
                : new ArrayList<>(newItems);
        runAdapterUpdate(() -> {
            items.clear();
            items.addAll(snapshot);
            lastAnimatedPosition = -1;
        }, this::notifyDataSetChanged);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_company_job, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder h, int position) {
        // Clears animation state left on a recycled holder from its previous item.
        AnimUtils.resetItemState(h.itemView);
        Job j = items.get(position);
        h.title.setText(j.title);
        h.status.setText(Job.statusLabel(j.status));
        int statusColor = 0;
        boolean themed = false;
        // A null status is mapped to "" so the switch does not throw and falls to the themed
        // default.
        switch (j.status != null ? j.status : "") {
            case "published":
                statusColor = R.color.confirm_green;
                break;
            case "paused":
                statusColor = R.color.amber_notice;
                break;
            case "closed":
            case "expired":
                statusColor = R.color.error_red;
                break;
            default:
                // Archived and unknown statuses use the theme's neutral color.
                themed = true;
                break;
        }
        // statusColor is read only when themed is false, so its initial 0 is never used as a
        // color.
        h.status.setTextColor(themed
                ? UiUtils.resolveThemeColor(h.itemView.getContext(),
                com.google.android.material.R.attr.colorOnSurfaceVariant)
                : ContextCompat.getColor(h.itemView.getContext(), statusColor));
        h.meta.setText(j.locationText() + " · " + Job.workModeLabel(j.workMode) + " · " + j.salaryText());
        // Published jobs show time since publishing; every other status shows time since the last
        // update.
        h.date.setText("published".equals(j.status)
                ? "Publicada " + TextUtils.timeAgo(j.publishedAt).toLowerCase()
                : "Actualizada " + TextUtils.timeAgo(j.updatedAt).toLowerCase());
        h.likeCount.setText(String.valueOf(j.likeCount));
        h.dislikeCount.setText(String.valueOf(j.dislikeCount));
        h.commentCount.setText(String.valueOf(j.commentCount));
        // Both reaction icons start from this neutral tint. Only the one matching myReaction gets
        // the tertiary or error color, and recycled icons always get a filter set.
        int defaultTint = UiUtils.resolveThemeColor(h.itemView.getContext(),
                com.google.android.material.R.attr.colorOnSurfaceVariant);
        h.likeIcon.setColorFilter("like".equals(j.myReaction)
                ? UiUtils.resolveThemeColor(h.itemView.getContext(), com.google.android.material.R.attr.colorTertiary)
                : defaultTint);
        h.dislikeIcon.setColorFilter("dislike".equals(j.myReaction)
                ? UiUtils.resolveThemeColor(h.itemView.getContext(), com.google.android.material.R.attr.colorError)
                : defaultTint);
        h.commentIcon.setColorFilter(defaultTint);

        // The photo is loaded only for a non-empty URL; otherwise it is hidden.
        boolean hasPhoto = j.photoThumbUrl != null && !j.photoThumbUrl.isEmpty();
        h.photo.setVisibility(hasPhoto ? View.VISIBLE : View.GONE);
        if (hasPhoto) {
            NetworkImageLoader.load(h.photo, j.photoThumbUrl);
        }

        // Pause only applies to published or paused jobs.
        h.pause.setText("paused".equals(j.status) ? "Reactivar" : h.itemView.getContext().getString(R.string.pause));
        // Any status other than published or paused, including null, hides the button, so the
        // "Reactivar" label is seen only on paused jobs.
        h.pause.setVisibility(("published".equals(j.status) || "paused".equals(j.status))
                ? View.VISIBLE : View.GONE);

        // Listeners are set on every bind because each lambda captures this row's Job. Each icon
        // and its count share one action.
        UiUtils.setDebouncedClickListener(h.itemView, v -> { if (listener != null) listener.onJobClick(j); });
        UiUtils.setDebouncedClickListener(h.edit, v -> { if (listener != null) listener.onEditClick(j); });
        UiUtils.setDebouncedClickListener(h.pause, v -> { if (listener != null) listener.onPauseClick(j); });
        UiUtils.setDebouncedClickListener(h.duplicate, v -> { if (listener != null) listener.onDuplicateClick(j); });
        UiUtils.setDebouncedClickListener(h.candidates, v -> { if (listener != null) listener.onCandidatesClick(j); });
        UiUtils.setDebouncedClickListener(h.likeIcon, v ->
                { if (listener != null) listener.onReaction(j, "like"); });
        UiUtils.setDebouncedClickListener(h.likeCount, v ->
                { if (listener != null) listener.onReaction(j, "like"); });
        UiUtils.setDebouncedClickListener(h.dislikeIcon, v ->
                { if (listener != null) listener.onReaction(j, "dislike"); });
        UiUtils.setDebouncedClickListener(h.dislikeCount, v ->
                { if (listener != null) listener.onReaction(j, "dislike"); });
        UiUtils.setDebouncedClickListener(h.commentIcon, v ->
                { if (listener != null) listener.onCommentsClick(j); });
        UiUtils.setDebouncedClickListener(h.commentCount, v ->
                { if (listener != null) listener.onCommentsClick(j); });
        UiUtils.setDebouncedClickListener(h.more, v -> { if (listener != null) listener.onMoreClick(j, v); });

        // Only positions past the highest one already animated fade in, with a delay of 40 ms per
        // position capped at 240 ms.
        int animPos = h.getBindingAdapterPosition();
        if (animPos != RecyclerView.NO_POSITION && animPos > lastAnimatedPosition) {
            lastAnimatedPosition = animPos;
            AnimUtils.fadeSlideIn(h.itemView, Math.min(animPos, 6) * 40L);
        }
    }

    @Override
    public void onViewRecycled(Holder holder) {
        super.onViewRecycled(holder);
        // Resets the view state again when the holder leaves the screen.
        AnimUtils.resetItemState(holder.itemView);
    }

    /**
     * Returns null for any position out of range instead of throwing.
     */
    public Job getItem(int position) {
        if (position < 0 || position >= items.size()) return null;
        return items.get(position);
    }

    /**
     * Replaces every row holding the same instance or the same non-null jobId. Indices are
     * collected during the update and notified afterward, e.g. matches at 2 and 5 give
     * notifyItemChanged(2) and (5). A job with a null jobId matches only by identity.
     */
    public void updateJob(Job job) {
        if (job == null) return;
        List<Integer> changed = new ArrayList<>();
        runAdapterUpdate(() -> {
            for (int i = 0; i < items.size(); i++) {
                Job old = items.get(i);
                if (old == job || (old.jobId != null && old.jobId.equals(job.jobId))) {
                    items.set(i, job);
                    changed.add(i);
                }
            }
        }, () -> {
            // Nothing is notified when no row matched, so a job that is not in the list leaves the
            // view unchanged.
            for (Integer idx : changed) notifyItemChanged(idx);
        });
    }

    @Override
    public int getItemCount() { return items.size(); }

    /**
     * Looks up every card view once per inflated layout, so bind does no view lookups.
     */
    static class Holder extends RecyclerView.ViewHolder {
        TextView title, status, meta, date;
        ImageView likeIcon, dislikeIcon, commentIcon;
        TextView likeCount, dislikeCount, commentCount;
        ImageView photo;
        TextView edit, pause, duplicate, candidates;
        View more;

        Holder(View v) {
            super(v);
            title = v.findViewById(R.id.job_title);
            status = v.findViewById(R.id.status_chip);
            meta = v.findViewById(R.id.job_meta);
            date = v.findViewById(R.id.job_date);
            likeIcon = v.findViewById(R.id.job_like_icon);
            dislikeIcon = v.findViewById(R.id.job_dislike_icon);
            commentIcon = v.findViewById(R.id.job_comment_icon);
            likeCount = v.findViewById(R.id.job_like_count);
            dislikeCount = v.findViewById(R.id.job_dislike_count);
            commentCount = v.findViewById(R.id.job_comment_count);
            photo = v.findViewById(R.id.job_publication_photo);
            edit = v.findViewById(R.id.btn_edit);
            pause = v.findViewById(R.id.btn_pause);
            duplicate = v.findViewById(R.id.btn_duplicate);
            candidates = v.findViewById(R.id.btn_candidates);
            more = v.findViewById(R.id.btn_more);
        }
    }
}
