/*
 * Feeds a RecyclerView with job listings, bound either as compact cards or as a longer detail row.
 * The list and the view mode live in this adapter. Each change goes through runAdapterUpdate as a
 * state step followed by a notify step. Every list change recomputes three sets of top-three job
 * ids; these drive a coloured badge on cards. The holders bind their views from a Job. They route
 * clicks, save, reactions and comments to the single Listener. Per-job photo visibility comes from
 * PhotoVisibilityStore, unless the adapter-wide showAllPhotos flag overrides it.
 */
package com.valvivan.job.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.valvivan.job.R;
import com.valvivan.job.model.Job;
import com.valvivan.job.ui.RatingStarsView;
import com.valvivan.job.ui.ReactionUi;
import com.valvivan.job.ui.UiUtils;
import com.valvivan.job.util.AnimUtils;
import com.valvivan.job.util.MatchRingView;
import com.valvivan.job.util.NetworkImageLoader;
import com.valvivan.job.util.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class JobAdapter extends SafeRecyclerViewAdapter<RecyclerView.ViewHolder> {

    public static final int VIEW_CARD = 0;
    public static final int VIEW_DETAIL = 1;
    public static final int VIEW_GRID = 2;

    /**
     * Only onJobClick and onSaveClick must be implemented; reaction, comment and rating callbacks
     * default to doing nothing.
     */
    public interface Listener {
        void onJobClick(Job job);
        void onSaveClick(Job job, ImageButton view);
        default void onReaction(Job job, String action) {}
        default void onCommentsClick(Job job) {}
        default void onRatingClick(Job job) {}
    }

    private final List<Job> jobs = new ArrayList<>();
    private final Listener listener;
    /**
     * Highest position that has played the entry animation; -1 means none yet, so position 0
     * animates on the next bind.
     */
    private int lastAnimatedPosition = -1;
    private int viewMode = VIEW_CARD;
    /**
     * When true, every card shows its photo whatever its stored per-job visibility is.
     */
    private boolean showAllPhotos;
    /**
     * Rebuilt from the whole list by rebuildHighlights after every list change, so they never
     * describe a list that has since changed.
     */
    private final Set<String> topPaidIds = new HashSet<>();
    private final Set<String> topDemandedIds = new HashSet<>();
    private final Set<String> topViewedIds = new HashSet<>();

    public JobAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * The flag is set inside the state step and read in the notify step, so an unchanged mode
     * triggers no rebind. A real change also resets lastAnimatedPosition so visible rows animate
     * again.
     */
    public void setViewMode(int mode) {
        final boolean[] changed = new boolean[] { false };
        runAdapterUpdate(() -> {
            if (viewMode != mode) {
                viewMode = mode;
                lastAnimatedPosition = -1;
                changed[0] = true;
            }
        }, () -> {
            if (changed[0]) notifyDataSetChanged();
        });
    }

    /**
     * Same pattern as setViewMode: only an actual change of the flag rebinds all rows.
     */
    public void setPhotosVisible(boolean visible) {
        final boolean[] changed = new boolean[] { false };
        runAdapterUpdate(() -> {
            if (showAllPhotos != visible) {
                showAllPhotos = visible;
                changed[0] = true;
            }
        }, () -> {
            if (changed[0]) notifyDataSetChanged();
        });
    }

    public boolean arePhotosVisible() {
        return showAllPhotos;
    }

    public int getViewMode() { return viewMode; }

    public void setJobs(List<Job> list) {
        // The copy is made before the update runs, so later changes to the caller's list do not
        // reach the adapter; null becomes an empty list.
        final List<Job> next = list != null
                ? new ArrayList<>(list)
                : Collections.<Job>emptyList();
        runAdapterUpdate(() -> {
            jobs.clear();
            jobs.addAll(next);
            rebuildHighlights();
            lastAnimatedPosition = -1;
        }, () -> notifyDataSetChanged());
    }

    /**
     * Null or empty input returns early without touching state or notifying. Appended rows keep
     * lastAnimatedPosition, so only positions past it animate.
     */
    public void appendJobs(List<Job> more) {
        if (more == null || more.isEmpty()) return;
        final List<Job> next = new ArrayList<>(more);
        runAdapterUpdate(() -> {
            jobs.addAll(next);
            rebuildHighlights();
        }, () -> notifyDataSetChanged());
    }

    /**
     * Replaces the first job whose jobId equals updated.jobId, null ids matching each other. If
     * nothing matches, no highlight rebuild and no notify happen. The lookup reads updated.jobId,
     * so a non-empty list needs a non-null argument.
     */
    public void updateJob(Job updated) {
        final boolean[] changed = new boolean[] { false };
        runAdapterUpdate(() -> {
            for (int i = 0; i < jobs.size(); i++) {
                if (Objects.equals(jobs.get(i).jobId, updated.jobId)) {
                    jobs.set(i, updated);
                    rebuildHighlights();
                    changed[0] = true;
                    break;
                }
            }
        }, () -> {
            if (changed[0]) notifyDataSetChanged();
        });
    }

    /**
     * One job can land in several sets; highlightFor decides which badge wins.
     */
    private void rebuildHighlights() {
        topPaidIds.clear();
        topDemandedIds.clear();
        topViewedIds.clear();
        collectTopIds(topPaidIds, 0);
        collectTopIds(topDemandedIds, 1);
        collectTopIds(topViewedIds, 2);
    }

    // kind: 0 = highest max salary, 1 = most applications, 2 = most views; keeps the top three ids
    private void collectTopIds(Set<String> target, int kind) {
        // Items that are null or have a blank id are skipped, as are those with a score of zero or
        // less. A null salaryMax scores 0.
        java.util.List<Job> candidates = new java.util.ArrayList<>();
        for (Job item : jobs) {
            if (item == null || item.jobId == null || item.jobId.trim().isEmpty()) continue;
            int score = 0;
            if (kind == 0) score = item.salaryMax != null ? item.salaryMax : 0;
            else if (kind == 1) score = item.applicationCount;
            else score = item.viewCount;
            if (score > 0) candidates.add(item);
        }
        // Descending by score, ties broken by ascending id so the result does not depend on list
        // order. Example for salary: ids b=5000, a=3000, c=5000, d=0. d is dropped, giving b, c,
        // a.
        java.util.Collections.sort(candidates, (a, b) -> {
            int sa = kind == 0 ? (a.salaryMax != null ? a.salaryMax : 0)
                    : kind == 1 ? a.applicationCount : a.viewCount;
            int sb = kind == 0 ? (b.salaryMax != null ? b.salaryMax : 0)
                    : kind == 1 ? b.applicationCount : b.viewCount;
            int cmp = Integer.compare(sb, sa);
            if (cmp == 0) return a.jobId.compareTo(b.jobId);
            return cmp;
        });
        for (int i = 0; i < Math.min(3, candidates.size()); i++)
            target.add(candidates.get(i).jobId);
    }

    /**
     * Precedence is salary, then applications, then views. A job in both topPaidIds and
     * topViewedIds shows only the salary badge.
     */
    private String highlightFor(Job job) {
        if (job == null || job.jobId == null) return null;
        if (topPaidIds.contains(job.jobId)) return "Mejor pagada";
        if (topDemandedIds.contains(job.jobId)) return "Más demandada";
        if (topViewedIds.contains(job.jobId)) return "Más vista";
        return null;
    }

    /**
     * The badge's text selects its colours, so text must be one of the three strings highlightFor
     * returns. Any other text gets the blue style.
     */
    private void styleHighlight(TextView badge, String text) {
        // Clearing text, background and visibility matters because holders are recycled; a badge
        // from a previous job would otherwise stay visible.
        if (text == null) {
            badge.setText("");
            badge.setVisibility(View.GONE);
            badge.setBackground(null);
            return;
        }
        int background;
        int foreground;
        if ("Mejor pagada".equals(text)) {
            background = androidx.core.content.ContextCompat.getColor(badge.getContext(), R.color.highlight_gold);
            foreground = androidx.core.content.ContextCompat.getColor(badge.getContext(), R.color.highlight_gold_text);
        } else if ("Más demandada".equals(text)) {
            background = androidx.core.content.ContextCompat.getColor(badge.getContext(), R.color.highlight_turquoise);
            foreground = android.graphics.Color.WHITE;
        } else {
            background = androidx.core.content.ContextCompat.getColor(badge.getContext(), R.color.highlight_blue);
            foreground = android.graphics.Color.WHITE;
        }
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(background);
        // A radius far larger than the badge height gives fully rounded pill ends.
        bg.setCornerRadius(dp(badge, 999));
        badge.setBackground(bg);
        badge.setTextColor(foreground);
        badge.setTextSize(11);
        badge.setTypeface(null, android.graphics.Typeface.BOLD);
        badge.setSingleLine(true);
        badge.setEllipsize(android.text.TextUtils.TruncateAt.END);
        badge.setPadding(dp(badge, 8), dp(badge, 4), dp(badge, 8), dp(badge, 4));
        badge.setText(text);
        badge.setVisibility(View.VISIBLE);
    }

    /**
     * Converts dp to pixels, rounding to nearest. Example: 48 dp at density 2.75 is 132 + 0.5,
     * giving 132 px.
     */
    private int dp(View view, int value) {
        return (int) (value * view.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The view type is the adapter-wide mode, so all rows share one type. A mode change plus
     * notifyDataSetChanged makes RecyclerView create holders of the new type.
     */
    @Override
    public int getItemViewType(int position) {
        return viewMode;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Only VIEW_DETAIL gets its own layout; VIEW_CARD and VIEW_GRID both use the card layout.
        // Grid sizing is then chosen from the parent's layout manager, not from the mode.
        if (viewType == VIEW_DETAIL) {
            View v = inflater.inflate(R.layout.item_job_detail, parent, false);
            return new DetailHolder(v);
        }
        View v = inflater.inflate(R.layout.item_job_card, parent, false);
        CardHolder card = new CardHolder(v);
        // Stored so isGridLayout can inspect the owning RecyclerView's layout manager during later
        // binds.
        card.parentList = parent;
        return card;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Animation state is reset before every bind and again on recycle, so a reused view never
        // starts from what fadeSlideIn left on it.
        AnimUtils.resetItemState(holder.itemView);
        Job job = jobs.get(position);
        if (holder instanceof CardHolder) {
            ((CardHolder) holder).bind(job, position);
        } else {
            ((DetailHolder) holder).bind(job, position);
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        AnimUtils.resetItemState(holder.itemView);
    }

    @Override
    public int getItemCount() { return jobs.size(); }

    // ── Shared helpers ────────────────────────────────────────

    private void bindSaveButton(ImageButton btn, Job job) {
        // Icon and tint reflect job.saved at bind time; the click handler does not change
        // job.saved itself. The new state shows up when the caller supplies an updated job.
        btn.setImageResource(job.saved ? R.drawable.ic_bookmark_filled : R.drawable.ic_bookmark);
        btn.setColorFilter(job.saved
                ? UiUtils.resolveThemeColor(btn.getContext(), com.google.android.material.R.attr.colorTertiary)
                : UiUtils.resolveThemeColor(btn.getContext(), com.google.android.material.R.attr.colorOnSurfaceVariant));
        UiUtils.setDebouncedClickListener(btn, view -> {
            // Saving plays the animated bookmark drawable with a haptic tick; unsaving only pops
            // the button. The listener is called after the local animation starts either way.
            if (!job.saved) {
                btn.setImageResource(R.drawable.avd_bookmark);
                AnimUtils.playAnimated(btn);
                AnimUtils.hapticTick(btn);
            } else {
                AnimUtils.pop(btn);
            }
            if (listener != null) listener.onSaveClick(job, btn);
        });
    }

    /**
     * Counts and the current reaction are passed as read at bind time. Actions forward to the
     * listener together with the job captured here.
     */
    private void bindReactions(View root, Job job) {
        ReactionUi.bind(root, job.myReaction, job.likeCount, job.dislikeCount, job.commentCount,
            new ReactionUi.Actions() {
                @Override public void onReaction(String action) {
                    if (listener != null) listener.onReaction(job, action);
                }
                @Override public void onComments() {
                    if (listener != null) listener.onCommentsClick(job);
                }
            });
    }

    /**
     * Both the whole row and the explicit view button call this, so both open the same job.
     */
    private void bindClick(View view, Job job) {
        UiUtils.setDebouncedClickListener(view, v -> {
            if (listener != null) listener.onJobClick(job);
        });
    }

    // ── Card ViewHolder ───────────────────────────────────────

    class CardHolder extends RecyclerView.ViewHolder {
        TextView avatar;
        ImageView avatarPhoto;
        TextView title, company, location, mode, salary, date, matchLabel, systemBadge;
        TextView closedLabel;
        ImageView verified, photo;
        MatchRingView ring;
        ImageButton saveBtn;
        ImageButton photoEye;
        View photoContainer, btnView;
        RatingStarsView ratingStars;
        /**
         * Set once by onCreateViewHolder; null if the holder is built any other way, in which case
         * isGridLayout returns false.
         */
        ViewGroup parentList;

        CardHolder(@NonNull View v) {
            super(v);
            avatar = v.findViewById(R.id.company_avatar);
            avatarPhoto = v.findViewById(R.id.company_avatar_photo);
            title = v.findViewById(R.id.job_title);
            company = v.findViewById(R.id.company_name);
            ratingStars = v.findViewById(R.id.company_rating_stars);
            verified = v.findViewById(R.id.verified_icon);
            systemBadge = v.findViewById(R.id.system_badge);
            location = v.findViewById(R.id.job_location);
            mode = v.findViewById(R.id.job_mode);
            salary = v.findViewById(R.id.job_salary);
            date = v.findViewById(R.id.job_date);
            matchLabel = v.findViewById(R.id.match_label);
            closedLabel = v.findViewById(R.id.closed_label);
            saveBtn = v.findViewById(R.id.btn_save);
            photoEye = v.findViewById(R.id.btn_job_photo_eye);
            photo = v.findViewById(R.id.job_photo);
            photoContainer = v.findViewById(R.id.job_photo_container);
            btnView = v.findViewById(R.id.btn_view);
            ring = v.findViewById(R.id.match_ring);
        }

        /**
         * Reads the layout manager of the RecyclerView that created this holder, so the result
         * does not depend on the view being attached at bind time.
         */
        boolean isGridLayout() {
            return parentList instanceof RecyclerView
                    && (((RecyclerView) parentList).getLayoutManager() instanceof GridLayoutManager
                        || ((RecyclerView) parentList).getLayoutManager() instanceof StaggeredGridLayoutManager);
        }

        /**
         * Shrinks the avatar, photo-eye and reaction buttons for grid cells and hides the save
         * button there. The avatar's parent gets the same size as the initials view, so the photo
         * avatar drawn inside it matches.
         */
        void bindGridLayout(boolean grid) {
            int px = dp(grid ? 40 : 48);
            android.view.ViewGroup.LayoutParams initials = avatar.getLayoutParams();
            initials.width = px;
            initials.height = px;
            avatar.setLayoutParams(initials);
            android.view.ViewGroup.LayoutParams photoSize = ((ViewGroup) avatar.getParent()).getLayoutParams();
            photoSize.width = px;
            photoSize.height = px;
            ((ViewGroup) avatar.getParent()).setLayoutParams(photoSize);
            setSize(photoEye, grid ? 32 : 40);
            setSize(saveBtn, grid ? 32 : 44);
            saveBtn.setVisibility(grid ? View.GONE : View.VISIBLE);
            setSize(itemView.findViewById(R.id.btn_like), grid ? 28 : 40);
            setSize(itemView.findViewById(R.id.btn_dislike), grid ? 28 : 40);
            setSize(itemView.findViewById(R.id.btn_comments), grid ? 28 : 40);
        }

        int dp(int value) {
            return (int) (value * itemView.getResources().getDisplayMetrics().density + 0.5f);
        }

        /**
         * Skips null views, so layouts without the like, dislike or comments buttons still bind.
         */
        void setSize(View view, int dp) {
            if (view == null) return;
            android.view.ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = dp(dp);
            params.height = dp(dp);
            view.setLayoutParams(params);
        }

        /**
         * Every view state is set on each bind, including the hidden ones, because the holder may
         * carry state from another job.
         */
        void bind(Job job, int position) {
            android.content.Context ctx = itemView.getContext();

            // Label + avatar
            String brand = (job.brandLabel != null && !job.brandLabel.isEmpty())
                    ? job.brandLabel : "ValviVan";
            // System jobs show the brand in both the badge and the company line, falling back to a
            // fixed default label when brandLabel is empty.
            systemBadge.setVisibility(job.isSystem ? View.VISIBLE : View.GONE);
            if (job.isSystem) systemBadge.setText(brand);
            company.setText(job.isSystem ? brand : job.companyName);

            // The initials avatar is shown first. The photo avatar replaces it only when the
            // loader reports success, so a failed or missing image leaves the initials.
            avatarPhoto.setTag(null);
            if (job.isSystem) {
                this.avatar.setText("CP");
                this.avatar.setBackgroundResource(R.drawable.bg_system_avatar);
                this.avatar.setTextColor(ctx.getResources().getColor(R.color.highlight_gold_text, null));
                avatarPhoto.setImageDrawable(null);
                avatarPhoto.setVisibility(View.GONE);
                this.avatar.setVisibility(View.VISIBLE);
                if (job.brandPhotoUrl != null && !job.brandPhotoUrl.isEmpty()) {
                    NetworkImageLoader.load(avatarPhoto, job.brandPhotoUrl, ok -> {
                        if (ok) { avatarPhoto.setVisibility(View.VISIBLE); this.avatar.setVisibility(View.GONE); }
                    });
                }
            } else {
                this.avatar.setText(TextUtils.initials(job.companyName));
                this.avatar.setBackgroundResource(R.drawable.bg_avatar_circle);
                this.avatar.setTextColor(ctx.getResources().getColor(android.R.color.white, null));
                avatarPhoto.setImageDrawable(null);
                avatarPhoto.setVisibility(View.GONE);
                this.avatar.setVisibility(View.VISIBLE);
                if (job.companyPhotoThumbUrl != null && !job.companyPhotoThumbUrl.isEmpty()) {
                    NetworkImageLoader.load(avatarPhoto, job.companyPhotoThumbUrl, ok -> {
                        if (ok) { avatarPhoto.setVisibility(View.VISIBLE); this.avatar.setVisibility(View.GONE); }
                    });
                }
            }

            // Title + verified
            title.setText(job.title);
            // Location, mode and salary text come from Job's own formatters. The date falls back
            // to createdAt when publishedAt is null or empty.
            verified.setVisibility(job.companyVerified ? View.VISIBLE : View.GONE);

            // Meta
            location.setText(job.locationText());
            mode.setText(Job.workModeLabel(job.workMode));
            salary.setText(job.salaryText());
            String prettyDate = TextUtils.timeAgo(job.publishedAt != null && !job.publishedAt.isEmpty()
                    ? job.publishedAt : job.createdAt);
            date.setText(prettyDate);
            // Any status other than exactly "published", null included, shows the closed label.
            boolean closed = !"published".equals(job.status);
            closedLabel.setVisibility(closed ? View.VISIBLE : View.GONE);

            // Match ring + highlight badge for the best paid, most applied-to
            // and most viewed listings.
            if (job.matchScore > 0) {
                // A score of zero or less hides the ring; the ring's second argument is false on
                // both holders.
                ring.setVisibility(View.VISIBLE);
                ring.setPercent(job.matchScore, false);
            } else {
                ring.setVisibility(View.GONE);
            }
            styleHighlight(matchLabel, highlightFor(job));

            bindSaveButton(saveBtn, job);
            bindReactions(itemView, job);

            // Grid sizing is recalculated on every bind, so a layout-manager switch is picked up
            // by the next rebind.
            boolean grid = isGridLayout();
            bindGridLayout(grid);

            // Photo visibility — per-item state from PhotoVisibilityStore
            photoEye.setVisibility(View.VISIBLE);
            // The store may answer now or later through the callback. A late answer rebinds this
            // row only when the global override is off and the holder is still bound to the same
            // job id.
            Boolean stored = com.valvivan.job.util.PhotoVisibilityStore.get(
                    ctx, "job", job.jobId, visible -> {
                        int pos = getBindingAdapterPosition();
                        if (!showAllPhotos && pos != RecyclerView.NO_POSITION
                                && pos < jobs.size()
                                && job.jobId.equals(jobs.get(pos).jobId)) {
                            notifyItemChangedSafely(pos);
                        }
                    });
            // A null stored value counts as visible, so photos show by default until the user
            // hides one.
            boolean isVisible = showAllPhotos || stored == null || Boolean.TRUE.equals(stored);

            photoEye.setImageResource(isVisible
                    ? R.drawable.ic_visibility : R.drawable.ic_visibility_off);
            photoEye.setColorFilter(com.valvivan.job.ui.UiUtils.resolveThemeColor(ctx, com.google.android.material.R.attr.colorControlNormal));
            photoEye.setContentDescription(isVisible ? "Ocultar foto" : "Mostrar foto");
            // Copied into a final local so the click lambda can flip it. Each rebind installs a
            // new listener with the current value.
            boolean eyeNext = isVisible;
            UiUtils.setDebouncedClickListener(photoEye, v -> {
                // The new value is saved and the icon updated at once. The rebind then recomputes
                // photo visibility from the store.
                boolean next = !eyeNext;
                com.valvivan.job.util.PhotoVisibilityStore.set(v.getContext(), "job", job.jobId, next);
                photoEye.setImageResource(next ? R.drawable.ic_visibility : R.drawable.ic_visibility_off);
                photoEye.setColorFilter(com.valvivan.job.ui.UiUtils.resolveThemeColor(v.getContext(), com.google.android.material.R.attr.colorControlNormal));
                photoEye.setVisibility(View.VISIBLE);
                int p = getBindingAdapterPosition();
                if (p != RecyclerView.NO_POSITION) notifyItemChangedSafely(p);
            });

            // The photo needs both visibility and a non-empty thumbnail URL; an empty URL hides
            // the container even when the eye shows visible.
            boolean showPhoto = isVisible
                    && job.photoThumbUrl != null && !job.photoThumbUrl.isEmpty();
            photoContainer.setVisibility(showPhoto ? View.VISIBLE : View.GONE);
            photo.setVisibility(showPhoto ? View.VISIBLE : View.GONE);
            // The skeleton background stands in while the image loads; hidden photos get a
            // transparent background and no drawable, so a recycled image cannot flash.
            photo.setBackgroundResource(showPhoto ? R.drawable.bg_skeleton : android.R.color.transparent);
            if (!showPhoto) photo.setImageDrawable(null);
            // Loading is only started for visible photos, so hidden rows make no network request.
            if (photo.getVisibility() == View.VISIBLE) {
                NetworkImageLoader.load(photo, job.photoThumbUrl);
            }

            // Click
            bindClick(itemView, job);
            bindClick(btnView, job);

            // Each position animates once while scrolling forward. Scrolling back to a lower
            // position does not replay it until setJobs or a mode change resets the marker.
            if (position > lastAnimatedPosition) {
                lastAnimatedPosition = position;
                // Delay grows 40 ms per position and is capped at position 6. Position 2 waits 80
                // ms; position 10 waits 240 ms.
                AnimUtils.fadeSlideIn(itemView, Math.min(position, 6) * 40L);
            }
        }
    }

    // ── Detail ViewHolder ─────────────────────────────────────

    class DetailHolder extends RecyclerView.ViewHolder {
        /**
         * The detail layout has no photo, avatar or highlight badge; it adds description,
         * requirements and contract type.
         */
        TextView title, company, systemBadge, meta, salary, date, description, requirements;
        ImageView verified;
        MatchRingView ring;
        ImageButton saveBtn;
        View btnView;

        DetailHolder(@NonNull View v) {
            super(v);
            title = v.findViewById(R.id.job_title);
            company = v.findViewById(R.id.company_name);
            verified = v.findViewById(R.id.verified_icon);
            systemBadge = v.findViewById(R.id.system_badge);
            meta = v.findViewById(R.id.job_meta);
            salary = v.findViewById(R.id.job_salary);
            description = v.findViewById(R.id.job_description);
            requirements = v.findViewById(R.id.job_requirements);
            date = v.findViewById(R.id.job_date);
            saveBtn = v.findViewById(R.id.btn_save);
            btnView = v.findViewById(R.id.btn_view);
            ring = v.findViewById(R.id.match_ring);
        }

        void bind(Job job, int position) {
            title.setText(job.title);

            String brand = (job.brandLabel != null && !job.brandLabel.isEmpty())
                    ? job.brandLabel : "ValviVan";
            systemBadge.setVisibility(job.isSystem ? View.VISIBLE : View.GONE);
            if (job.isSystem) systemBadge.setText(brand);
            company.setText(job.isSystem ? brand : job.companyName);

            verified.setVisibility(job.companyVerified ? View.VISIBLE : View.GONE);
            // Location, work mode and contract type are joined with " · " into one meta line.
            meta.setText(job.locationText() + " · " + Job.workModeLabel(job.workMode)
                    + " · " + Job.contractLabel(job.contractType));
            salary.setText(job.salaryText());
            description.setText(job.description);

            // An empty or null requirements list hides the field instead of showing an empty
            // prefix.
            if (job.requirements != null && !job.requirements.isEmpty()) {
                requirements.setVisibility(View.VISIBLE);
                requirements.setText("Requisitos: " + TextUtils.joinComma(job.requirements));
            } else {
                requirements.setVisibility(View.GONE);
            }

            String prettyDate = TextUtils.timeAgo(job.publishedAt != null && !job.publishedAt.isEmpty()
                    ? job.publishedAt : job.createdAt);
            date.setText(prettyDate);

            // Unlike the card, the percent is set even when the ring is hidden.
            ring.setVisibility(job.matchScore > 0 ? View.VISIBLE : View.GONE);
            ring.setPercent(job.matchScore, false);

            bindSaveButton(saveBtn, job);
            bindReactions(itemView, job);
            bindClick(itemView, job);
            bindClick(btnView, job);

            // Shares lastAnimatedPosition with the card holder, with the same once-per-position
            // rule and 240 ms delay cap.
            if (position > lastAnimatedPosition) {
                lastAnimatedPosition = position;
                AnimUtils.fadeSlideIn(itemView, Math.min(position, 6) * 40L);
            }
        }
    }
}
