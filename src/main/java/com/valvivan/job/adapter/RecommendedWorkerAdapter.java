/*
 * Shows recommended workers as cards in a RecyclerView and sizes each card for a list or a grid,
 * depending on the layout manager of the list it was created in. Each bind fills in the text
 * fields, the rating, the match ring, the reaction counts and a top-rated badge. It then decides
 * whether to show the photo from a global showAllPhotos switch and a per-worker choice kept in
 * PhotoVisibilityStore. Changes to the item list and to showAllPhotos go through runAdapterUpdate
 * from the base class. Taps on the card, avatar, save button, reactions and photo eye are passed
 * to the Listener.
 */
package com.valvivan.job.adapter;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.valvivan.job.R;
import com.valvivan.job.model.RecommendedWorker;
import com.valvivan.job.ui.RatingStarsView;
import com.valvivan.job.ui.RatingUi;
import com.valvivan.job.ui.ReactionUi;
import com.valvivan.job.ui.UiUtils;
import com.valvivan.job.util.AnimUtils;
import com.valvivan.job.util.MatchRingView;
import com.valvivan.job.util.NetworkImageLoader;
import com.valvivan.job.util.PhotoVisibilityStore;
import com.valvivan.job.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class RecommendedWorkerAdapter extends SafeRecyclerViewAdapter<RecommendedWorkerAdapter.Holder> {

    /**
     * onProfileClick falls back to onWorkerClick unless it is overridden, and onReaction and
     * onCommentsClick do nothing by default.
     */
    public interface Listener {
        void onWorkerClick(RecommendedWorker item);
        default void onProfileClick(RecommendedWorker item) {
            onWorkerClick(item);
        }
        void onInterestClick(RecommendedWorker item);
        void onSaveClick(RecommendedWorker item);
        default void onReaction(RecommendedWorker item, String reactionType) {}
        default void onCommentsClick(RecommendedWorker item) {}
        void onWhatsAppClick(RecommendedWorker item);
    }

    private final List<RecommendedWorker> items = new ArrayList<>();
    private int lastAnimatedPosition = -1;
    private final Listener listener;
    /**
     * When true, every photo is shown whatever the per-worker choice stored in
     * PhotoVisibilityStore.
     */
    private boolean showAllPhotos;

    public RecommendedWorkerAdapter(Listener listener) {
        this.listener = listener;
    }

    public void setPhotosVisible(boolean visible) {
        // A one-element array lets the mutation tell the notify step whether anything changed;
        // both may run later on the main thread, after this method returns. Passing the current
        // value leaves it false, so no refresh happens.
        boolean[] changed = {false};
        runAdapterUpdate(() -> {
            if (showAllPhotos == visible) return;
            showAllPhotos = visible;
            changed[0] = true;
        }, () -> {
            if (changed[0]) notifyDataSetChanged();
        });
    }

    public boolean arePhotosVisible() {
        return showAllPhotos;
    }

    public void setItems(List<RecommendedWorker> list) {
        // The list is copied before the update is queued, and null becomes an empty list.
        List<RecommendedWorker> snapshot = list == null ? new ArrayList<>() : new ArrayList<>(list);
        runAdapterUpdate(() -> {
            items.clear();
            items.addAll(snapshot);
            lastAnimatedPosition = -1;
        }, this::notifyDataSetChanged);
    }

    /**
     * Quita un trabajador de la lista y le avisa al RecyclerView solo de
     * esa posición.
     */
    public void remove(RecommendedWorker worker) {
        // Holds the index found inside the mutation so the notify step can report that exact
        // position. indexOf uses equals and removes only the first match; a worker not in the list
        // leaves -1, so no notification is sent.
        int[] removedIndex = {-1};
        runAdapterUpdate(() -> {
            removedIndex[0] = items.indexOf(worker);
            if (removedIndex[0] >= 0) items.remove(removedIndex[0]);
        }, () -> {
            if (removedIndex[0] >= 0) notifyItemRemoved(removedIndex[0]);
        });
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Holder holder = new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_recommended_worker, parent, false));
        // Keeps the parent so isGridLayout can ask its layout manager at bind time.
        holder.list = parent;
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        // Rows are reused, so the avatar goes back to initials and the photo is cleared before any
        // new load; otherwise the previous worker's photo could stay on this row.
        AnimUtils.resetItemState(h.itemView);
        RecommendedWorker w = items.get(position);
        h.avatar.setText(TextUtils.initials(w.workerName));
        h.avatar.setVisibility(View.VISIBLE);
        h.avatarPhoto.setImageDrawable(null);
        h.avatarPhoto.setTag(null);
        h.avatarPhoto.setVisibility(View.GONE);
        h.name.setText(w.workerName);
        h.headline.setText(w.headline != null && !w.headline.isEmpty() ? w.headline : "Perfil profesional");
        h.location.setText(w.locationText());

        // Stars show only when at least one rating exists, and the average is rounded to whole
        // stars: 3.5 becomes 4 and 4.4 stays 4.
        boolean hasRating = w.ratingTotal > 0;
        h.ratingStars.setVisibility(hasRating ? View.VISIBLE : View.GONE);
        h.ratingText.setVisibility(hasRating ? View.VISIBLE : View.GONE);
        if (hasRating) {
            h.ratingStars.setRating((int)Math.round(w.ratingAverage));
            h.ratingText.setText(RatingUi.summaryText(w.ratingAverage, w.ratingTotal));
        } else {
            h.ratingStars.setRating(0);
            h.ratingText.setText("");
        }

        h.mode.setText(readableMode(w.workModes));
        h.salary.setText(w.salaryText());
        h.date.setVisibility(View.GONE);
        h.ring.setPercent(w.matchPercent, true);
        // Ajusta los tamaños de la celda según el RecyclerView use una cuadrícula.
        h.bindGridLayout(h.isGridLayout());
        ReactionUi.bind(h.itemView, w.myReaction, w.likeCount, w.dislikeCount, w.commentCount,
                new ReactionUi.Actions() {
                    @Override public void onReaction(String reactionType) { listener.onReaction(w, reactionType); }
                    @Override public void onComments() { listener.onCommentsClick(w); }
                });

        // The badge needs an average of at least 4.5 and at least one rating. Its pill background
        // is built in code on each bind, with a very large corner radius so the ends are fully
        // round.
        boolean topRated = w.ratingAverage >= 4.5 && w.ratingTotal > 0;
        h.matchLabel.setText(topRated ? "Mejor valorado" : "");
        h.matchLabel.setVisibility(topRated ? View.VISIBLE : View.GONE);
        if (topRated) {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(ContextCompat.getColor(h.matchLabel.getContext(), R.color.highlight_gold));
            bg.setCornerRadius(h.dp(999));
            h.matchLabel.setBackground(bg);
            h.matchLabel.setTextColor(ContextCompat.getColor(h.matchLabel.getContext(), R.color.highlight_gold_text));
            h.matchLabel.setTextSize(11f);
            h.matchLabel.setTypeface(null, android.graphics.Typeface.BOLD);
            h.matchLabel.setSingleLine(true);
            h.matchLabel.setEllipsize(android.text.TextUtils.TruncateAt.END);
            h.matchLabel.setPadding(h.dp(8), h.dp(4), h.dp(8), h.dp(4));
        } else {
            // Without the badge the background is removed, so a reused row doesn't keep the gold
            // pill.
            h.matchLabel.setBackground(null);
        }

        UiUtils.setDebouncedClickListener(h.profile, v -> listener.onProfileClick(w));
        UiUtils.setDebouncedClickListener(h.avatar, v -> listener.onProfileClick(w));
        UiUtils.setDebouncedClickListener(h.avatarPhoto, v -> listener.onProfileClick(w));
        h.save.setImageResource(w.saved ? R.drawable.ic_bookmark_filled : R.drawable.ic_bookmark);
        h.save.setContentDescription(w.saved ? "Quitar de guardados" : "Guardar trabajador");

        h.photoEye.setVisibility(View.VISIBLE);
        // A null result counts as visible below. The callback ignores its argument and refreshes
        // this row only while the global switch is off and the holder still shows the same worker,
        // checked against the current items by workerId.
        Boolean storedVisible = PhotoVisibilityStore.get(
                h.photoEye.getContext(), "worker", w.workerId,
                value -> {
                    int currentPos = h.getBindingAdapterPosition();
                    if (!showAllPhotos && currentPos != RecyclerView.NO_POSITION
                            && currentPos < items.size()
                            && w.workerId.equals(items.get(currentPos).workerId)) {
                        notifyItemChangedSafely(currentPos);
                    }
                });
        // The photo shows when the switch is on, when no choice is stored, or when the stored
        // choice is true; with the switch off and a stored false it stays hidden.
        boolean visible = showAllPhotos || storedVisible == null || storedVisible;
        if (visible && w.photoThumbUrl != null && !w.photoThumbUrl.isEmpty()) {
            // The initials stay visible until the loader reports success, so a failed load leaves
            // the text avatar in place.
            NetworkImageLoader.load(h.avatarPhoto, w.photoThumbUrl, loaded -> {
                if (loaded) {
                    h.avatarPhoto.setVisibility(View.VISIBLE);
                    h.avatar.setVisibility(View.GONE);
                }
            });
        }
        h.photoEye.setImageResource(visible ? R.drawable.ic_visibility : R.drawable.ic_visibility_off);
        h.photoEye.setColorFilter(UiUtils.resolveThemeColor(h.photoEye.getContext(),
                com.google.android.material.R.attr.colorControlNormal));
        h.photoEye.setContentDescription(visible ? "Ocultar foto" : "Mostrar foto");
        UiUtils.setDebouncedClickListener(h.photoEye, v -> {
            // next inverts the visibility worked out at bind time. It is stored, and the row is
            // refreshed so that a new bind recomputes both photos and the eye icon.
            boolean next = !visible;
            PhotoVisibilityStore.set(v.getContext(), "worker", w.workerId, next);
            h.photoEye.setImageResource(next ? R.drawable.ic_visibility : R.drawable.ic_visibility_off);
            h.photoEye.setColorFilter(UiUtils.resolveThemeColor(v.getContext(),
                    com.google.android.material.R.attr.colorControlNormal));
            h.photoEye.setVisibility(View.VISIBLE);
            int pos = h.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) notifyItemChangedSafely(pos);
        });
        h.photo.setVisibility(visible && w.photoThumbUrl != null && !w.photoThumbUrl.isEmpty()
                ? View.VISIBLE : View.GONE);
        // The large photo loads only when it is visible, from the same thumbnail URL as the
        // avatar.
        if (h.photo.getVisibility() == View.VISIBLE) NetworkImageLoader.load(h.photo, w.photoThumbUrl);
        UiUtils.setDebouncedClickListener(h.itemView, v -> listener.onWorkerClick(w));
        UiUtils.setDebouncedClickListener(h.save, v -> {
            AnimUtils.pop(h.save);
            // Flips saved on the model object and updates the icon before the listener is told, so
            // the change shows without waiting for a rebind.
            w.saved = !w.saved;
            h.save.setImageResource(w.saved ? R.drawable.ic_bookmark_filled : R.drawable.ic_bookmark);
            h.save.setContentDescription(w.saved ? "Quitar de guardados" : "Guardar trabajador");
            listener.onSaveClick(w);
        });

        int adapterPosition = h.getBindingAdapterPosition();
        // Uses the same once-per-position entrance as the notifications list, with the delay
        // capped at position 6; position 3 waits 120.
        if (adapterPosition != RecyclerView.NO_POSITION && adapterPosition > lastAnimatedPosition) {
            lastAnimatedPosition = adapterPosition;
            AnimUtils.fadeSlideIn(h.itemView, Math.min(adapterPosition, 6) * 40L);
        }
    }

    @Override
    public int getItemCount() { return items.size(); }

    /**
     * Only the first mode is shown. A null or empty list reads as Presencial, known codes get
     * Spanish labels, and any other code just has underscores turned into spaces, so
     * "tiempo_parcial" becomes "tiempo parcial".
     */
    private static String readableMode(List<String> modes) {
        if (modes == null || modes.isEmpty()) return "Presencial";
        String raw = modes.get(0);
        if ("por_zonas".equals(raw)) return "Por zonas";
        if ("hibrido".equals(raw)) return "Híbrido";
        if ("remoto".equals(raw)) return "Remoto";
        if ("presencial".equals(raw)) return "Presencial";
        return raw.replace("_", " ");
    }

    /**
     * Looks up the row's views once in the constructor; list is set afterwards by
     * onCreateViewHolder.
     */
    static class Holder extends RecyclerView.ViewHolder {
        TextView avatar, name, headline, location, salary, mode, date;
        ImageView avatarPhoto, photo;
        TextView profile;
        TextView matchLabel;
        MatchRingView ring;
        ImageButton save;
        ImageButton photoEye;
        RatingStarsView ratingStars;
        TextView ratingText;
        /** The RecyclerView this row was created for. */
        ViewGroup list;

        Holder(@NonNull View v) {
            super(v);
            avatar    = v.findViewById(R.id.recommended_avatar);
            avatarPhoto = v.findViewById(R.id.recommended_avatar_photo);
            name      = v.findViewById(R.id.recommended_name);
            headline  = v.findViewById(R.id.recommended_headline);
            ratingStars = v.findViewById(R.id.worker_rating_stars);
            ratingText  = v.findViewById(R.id.worker_rating_rating_text);
            location  = v.findViewById(R.id.recommended_location);
            salary    = v.findViewById(R.id.recommended_salary);
            mode      = v.findViewById(R.id.recommended_mode);
            date      = v.findViewById(R.id.recommended_date);
            profile   = v.findViewById(R.id.recommended_profile);
            matchLabel = v.findViewById(R.id.recommended_match_label);
            ring      = v.findViewById(R.id.recommended_match_ring);
            save      = v.findViewById(R.id.btn_recommended_save);
            photoEye  = v.findViewById(R.id.btn_worker_photo_eye);
            photo     = v.findViewById(R.id.worker_photo);
        }

        boolean isGridLayout() {
            // The row is detached while it is bound, so the list it was created for is asked.
            if (!(list instanceof RecyclerView)) return false;
            RecyclerView parent = (RecyclerView) list;
            // Grid and staggered grid managers both count as a grid, while a null or linear
            // manager gives false.
            return parent.getLayoutManager() instanceof GridLayoutManager
                    || parent.getLayoutManager() instanceof StaggeredGridLayoutManager;
        }

        /**
         * Grids get compact sizes: a 40 dp avatar instead of 48, smaller eye and reaction buttons,
         * and a hidden save button. The avatar's parent box is resized too so it matches the
         * avatar.
         */
        void bindGridLayout(boolean compact) {
            int avatarSize = compact ? 40 : 48;
            int avatarDp = dp(avatarSize);
            ViewGroup avatarBox = (ViewGroup) avatar.getParent();
            ViewGroup.LayoutParams boxLp = avatarBox.getLayoutParams();
            boxLp.width = avatarDp;
            boxLp.height = avatarDp;
            avatarBox.setLayoutParams(boxLp);

            setSize(avatar, avatarSize);
            setSize(avatarPhoto, avatarSize);
            setSize(photoEye, compact ? 32 : 40);
            setSize(save, compact ? 32 : 44);
            save.setVisibility(compact ? View.GONE : View.VISIBLE);

            // The reaction buttons are looked up by id on each bind, and setSize skips any that
            // the layout lacks.
            setSize(itemView.findViewById(R.id.btn_like), compact ? 28 : 40);
            setSize(itemView.findViewById(R.id.btn_dislike), compact ? 28 : 40);
            setSize(itemView.findViewById(R.id.btn_comments), compact ? 28 : 40);
        }

        private void setSize(View target, int sizeDp) {
            if (target == null) return;
            ViewGroup.LayoutParams lp = target.getLayoutParams();
            lp.width = dp(sizeDp);
            lp.height = dp(sizeDp);
            target.setLayoutParams(lp);
        }

        /**
         * Converts dp to pixels, rounding to the nearest pixel: 41 dp at density 2.75 gives 112.75
         * + 0.5 = 113.25, which becomes 113.
         */
        int dp(int value) {
            return (int)(value * itemView.getResources().getDisplayMetrics().density + 0.5f);
        }
    }
}
