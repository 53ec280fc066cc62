/*
 * Binds a card's reaction row: it finds the like, dislike and comments buttons and the count
 * labels by id, tints and labels the buttons from the user's current reaction, and writes the
 * counts. Clicks on the three buttons are routed to the Actions callback passed in.
 */
package com.valvivan.job.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valvivan.job.R;

/** Estado compartido de reacciones y comentarios en una tarjeta. */
public final class ReactionUi {
    /**
     * Receives clicks from the bound row; onReaction gets either "like" or "dislike".
     */
    public interface Actions {
        void onReaction(String reaction);

        void onComments();
    }

    private ReactionUi() {
    }

    public static void bind(View itemView, String myReaction, int likes, int dislikes,
                            int comments, Actions actions) {
        if (itemView == null) return;
        ImageButton likeBtn = itemView.findViewById(R.id.btn_like);
        ImageButton dislikeBtn = itemView.findViewById(R.id.btn_dislike);
        View commentsBtn = itemView.findViewById(R.id.btn_comments);
        TextView likeCount = itemView.findViewById(R.id.like_count);
        TextView dislikeCount = itemView.findViewById(R.id.dislike_count);
        TextView commentCount = itemView.findViewById(R.id.comment_count);
        // Missing count labels are tolerated, but if any of the three buttons is missing the
        // method returns before changing anything.
        if (likeBtn == null || dislikeBtn == null || commentsBtn == null) return;

        // Any other myReaction value, null included, leaves both buttons in the inactive color.
        boolean liked = "like".equals(myReaction);
        boolean disliked = "dislike".equals(myReaction);
        int inactive = UiUtils.resolveThemeColor(itemView.getContext(),
                com.google.android.material.R.attr.colorOnSurfaceVariant);
        likeBtn.setColorFilter(liked
                ? UiUtils.resolveThemeColor(itemView.getContext(), com.google.android.material.R.attr.colorTertiary)
                : inactive);
        dislikeBtn.setColorFilter(disliked
                ? UiUtils.resolveThemeColor(itemView.getContext(), com.google.android.material.R.attr.colorError)
                : inactive);
        likeBtn.setContentDescription(liked ? "Quitar Me gusta" : "Me gusta");
        dislikeBtn.setContentDescription(disliked ? "Quitar No me gusta" : "No me gusta");

        // Negative counts are shown as zero; -2 displays "0".
        if (likeCount != null) likeCount.setText(String.valueOf(Math.max(0, likes)));
        if (dislikeCount != null) dislikeCount.setText(String.valueOf(Math.max(0, dislikes)));
        if (commentCount != null) commentCount.setText(String.valueOf(Math.max(0, comments)));

        // The same reaction string is sent whether or not it is already active. Listeners are set
        // again on each bind, so a reused view calls the latest actions, and a null actions makes
        // clicks do nothing.
        UiUtils.setDebouncedClickListener(likeBtn, view -> {
            if (actions != null) actions.onReaction("like");
        });
        UiUtils.setDebouncedClickListener(dislikeBtn, view -> {
            if (actions != null) actions.onReaction("dislike");
        });
        UiUtils.setDebouncedClickListener(commentsBtn, view -> {
            if (actions != null) actions.onComments();
        });
    }
}
