/*
 * Binds a card row so its photo starts hidden and is revealed either by the eye button or by
 * dragging the row left past a threshold. A touch listener on the content view keeps its gesture
 * state in small arrays captured by the lambda: start point, whether a horizontal swipe is active,
 * and whether this gesture is still being handled. Vertical movement hands the gesture back to the
 * scrolling parent.
 */
package com.valvivan.job.util;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.valvivan.job.ui.UiUtils;

/** Une swipe-left y botón ojo para revelar la foto en cualquier card. */
public final class PhotoSwipeBinder {
    private PhotoSwipeBinder() {}

    /**
     * Views may be recycled, so the photo is hidden again on every bind, and the eye is shown
     * only when there is a photo URL. Both the eye button and a left swipe reveal the photo.
     */
    public static void bind(View content, ImageView image, ImageButton eye, String url) {
        if (content == null || image == null || eye == null) return;
        image.setVisibility(View.GONE);
        eye.setVisibility(url == null || url.trim().isEmpty() ? View.GONE : View.VISIBLE);
        UiUtils.setDebouncedClickListener(eye, ignored -> reveal(content, image, eye, url));

        final float[] start = new float[2];
        final boolean[] swiping = new boolean[1];
        final boolean[] capturing = new boolean[1];
        // Movement under the system touch slop counts as neither a swipe nor a scroll.
        final int slop = ViewConfiguration.get(content.getContext()).getScaledTouchSlop();
        content.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN -> {
                    start[0] = event.getX();
                    start[1] = event.getY();
                    swiping[0] = false;
                    capturing[0] = true;
                    // Returning true on ACTION_DOWN is what lets this listener receive the later
                    // MOVE and UP events.
                    requestParent(v, false);
                    return true;
                }
                case MotionEvent.ACTION_MOVE -> {
                    if (!capturing[0]) return false;
                    float dx = event.getX() - start[0];
                    float dy = event.getY() - start[1];
                    if (!swiping[0] && Math.max(Math.abs(dx), Math.abs(dy)) < slop) return true;
                    if (!swiping[0]) {
                        if (Math.abs(dy) >= Math.abs(dx)) {
                            // Scroll vertical: dejamos que ListView/RecyclerView gobiernen.
                            capturing[0] = false;
                            requestParent(v, false);
                            return false;
                        }
                        swiping[0] = true;
                        // Once the drag is horizontal, the parent is told not to intercept, so the
                        // list does not take over the drag.
                        requestParent(v, true);
                    }
                    // Only leftward drags move the row, capped at 38% of its width; on a 500 px
                    // row it stops at -190 px.
                    if (dx < 0) v.setTranslationX(Math.max(dx, -v.getWidth() * 0.38f));
                    return true;
                }
                case MotionEvent.ACTION_UP -> {
                    if (!capturing[0]) return false;
                    float dx = event.getX() - start[0];
                    capturing[0] = false;
                    requestParent(v, false);
                    // A swipe past 22% of the width (110 px on a 500 px row) reveals the photo, a
                    // shorter swipe springs back, and a tap without a swipe goes to performClick
                    // because this listener consumes the touch.
                    if (swiping[0] && dx < -v.getWidth() * 0.22f) reveal(v, image, eye, url);
                    else if (swiping[0]) v.animate().translationX(0).setDuration(180).start();
                    else v.performClick();
                    return true;
                }
                case MotionEvent.ACTION_CANCEL -> {
                    capturing[0] = false;
                    requestParent(v, false);
                    v.animate().translationX(0).setDuration(180).start();
                    return false;
                }
            }
            return true;
        });
    }

    private static void requestParent(View view, boolean disallow) {
        if (view.getParent() != null) view.getParent().requestDisallowInterceptTouchEvent(disallow);
    }

    /**
     * A blank URL only resets the row position; otherwise the eye stays visible, the image view is
     * shown and filled by NetworkImageLoader, and the row slides back to 0.
     */
    private static void reveal(View content, ImageView image, ImageButton eye, String url) {
        if (url == null || url.trim().isEmpty()) {
            content.animate().translationX(0).setDuration(180).start();
            return;
        }
        eye.setVisibility(View.VISIBLE);
        image.setVisibility(View.VISIBLE);
        NetworkImageLoader.load(image, url);
        content.animate().translationX(0).setDuration(180).start();
    }
}
