/*
 * Draws a row of five stars, filled gold up to the current rating and outlined in grey after it,
 * and can let the user set the rating by tapping. setRating clamps the value to 0..5, updates the
 * accessibility description and redraws. In interactive mode, lifting a finger picks the star
 * under the touch, applies it and reports it to the listener.
 */
package com.valvivan.job.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class RatingStarsView extends View {

    public interface OnRatingChangedListener {
        void onRatingChanged(int rating);
    }

    private static final int STAR_COUNT = 5;
    private static final int GOLD = Color.rgb(0xF4, 0xB9, 0x42);
    private static final int EMPTY = Color.rgb(0x91, 0x91, 0x91);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Kept within 0..STAR_COUNT by setRating.
     */
    private int rating;
    /**
     * When false, touches go to the default View handling and the user cannot change the rating.
     */
    private boolean interactive;
    @Nullable private OnRatingChangedListener listener;

    public RatingStarsView(Context context) {
        super(context);
        init();
    }

    public RatingStarsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RatingStarsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setContentDescription("Valoración de 0 de 5 estrellas");
        setClickable(false);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setRating(int rating) {
        int next = Math.max(0, Math.min(STAR_COUNT, rating));
        // An unchanged value skips the description update and the redraw.
        if (this.rating == next) return;
        this.rating = next;
        setContentDescription("Valoración de " + this.rating + " de 5 estrellas");
        invalidate();
    }

    public int getRating() {
        return rating;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
        setClickable(interactive);
        setFocusable(interactive);
    }

    public void setOnRatingChangedListener(@Nullable OnRatingChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float slotWidth = width / STAR_COUNT;
        // The star size is limited by both slot width and height so stars fit either way; for
        // example a 500x60 view has 100-wide slots and radius min(37, 22.8) = 22.8.
        float outerRadius = Math.min(slotWidth * 0.37f, height * 0.38f);
        float innerRadius = outerRadius * 0.42f;
        float centerY = height / 2f;

        for (int index = 0; index < STAR_COUNT; index++) {
            // Each star is centred in its equal-width slot.
            float centerX = (index + 0.5f) * slotWidth;
            Path star = starPath(centerX, centerY, outerRadius, innerRadius);
            if (index < rating) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(GOLD);
                canvas.drawPath(star, paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                // The outline width scales with the star but never drops below one pixel.
                paint.setStrokeWidth(Math.max(1f, outerRadius * 0.12f));
                paint.setColor(EMPTY);
                canvas.drawPath(star, paint);
            }
        }
    }

    private Path starPath(float centerX, float centerY, float outerRadius, float innerRadius) {
        Path path = new Path();
        // Ten points alternate between outer and inner radius, starting straight up at -90 degrees
        // and stepping 36 degrees, which gives five tips.
        for (int point = 0; point < STAR_COUNT * 2; point++) {
            double angle = -Math.PI / 2 + point * Math.PI / STAR_COUNT;
            float radius = point % 2 == 0 ? outerRadius : innerRadius;
            float x = centerX + (float) Math.cos(angle) * radius;
            float y = centerY + (float) Math.sin(angle) * radius;
            if (point == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        path.close();
        return path;
    }

    @Override
    public boolean performClick() {
        // Calls super so click listeners and accessibility click events still run.
        super.performClick();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!interactive) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float slotWidth = Math.max(1f, getWidth() / STAR_COUNT);
            // The touch x is mapped to a slot and clamped to 1..5, so a tap never gives 0; for
            // example x=250 in a 500-wide view selects star 3.
            int selected = Math.max(1, Math.min(STAR_COUNT, (int) (event.getX() / slotWidth) + 1));
            setRating(selected);
            if (listener != null) listener.onRatingChanged(selected);
            performClick();
        }
        // In interactive mode every event is consumed, so the gesture keeps arriving until
        // ACTION_UP.
        return true;
    }
}
