/*
 * Draws a circular percentage ring straight on the Canvas: a full background track, a coloured arc
 * running clockwise from the top, and the rounded number centred inside. setPercent clamps the
 * value, picks the colours, and either shows the value at once or animates up to it from 0.
 * onSizeChanged scales the stroke and text to the view's smaller side. onDraw renders only from
 * animatedPercent. The single animator field is cancelled before a new animation starts and when
 * the view is detached.
 */
package com.valvivan.job.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.valvivan.job.R;

/**
 * Anillo circular de porcentaje de compatibilidad, dibujado a mano con Canvas
 * (no usa ProgressBar circular). Se anima desde 0 hasta el valor final al
 * fijar el porcentaje, salvo que el usuario haya activado la reducción de movimiento.
 */
public class MatchRingView extends View {

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw so onDraw allocates no rectangle.
     */
    private final RectF arcRect = new RectF();

    /**
     * percent is the clamped target. animatedPercent is what is drawn, and it lags behind percent
     * while an animation runs.
     */
    private int percent = 0;
    private float animatedPercent = 0f;
    private ValueAnimator animator;

    public MatchRingView(Context context) {
        super(context);
        init();
    }

    public MatchRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Stroke widths and text size stay unset until onSizeChanged. Colours for the arc and the text
     * are only set in setPercent, so until it runs the text "0%" is drawn in Paint's default
     * colour.
     */
    private void init() {
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeCap(Paint.Cap.ROUND);
        bgPaint.setColor(resolveAttr(com.google.android.material.R.attr.colorSurfaceVariant));
        fgPaint.setStyle(Paint.Style.STROKE);
        fgPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    /**
     * With resolveRefs true, theme references are followed and tv.data holds the final value. If
     * the theme lacks the attribute, the border_light colour resource is used instead.
     */
    private int resolveAttr(int attr) {
        TypedValue tv = new TypedValue();
        if (getContext().getTheme().resolveAttribute(attr, tv, true)) {
            return tv.data;
        }
        return ContextCompat.getColor(getContext(), R.color.border_light);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float min = Math.min(w, h);
        // A zero size, as during a first layout pass, keeps the previous paint sizes.
        if (min <= 0) return;
        // Example: a 100 px view gives a stroke of max(4, 11) = 11 and 30 px text. A 30 px view
        // computes 3.3, which is raised to the 4 px minimum.
        float stroke = Math.max(4f, min * 0.11f);
        bgPaint.setStrokeWidth(stroke);
        fgPaint.setStrokeWidth(stroke);
        textPaint.setTextSize(min * 0.30f);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the update listener from invalidating a view that is no longer attached.
        if (animator != null) animator.cancel();
    }

    /** Establece el porcentaje (0-100) y lo anima a menos que se pida sin animar. */
    public void setPercent(int value, boolean animate) {
        // Example: -5 becomes 0 and 150 becomes 100.
        this.percent = Math.max(0, Math.min(100, value));
        setContentDescription(getContext().getString(R.string.match_percent_desc, percent));

        // At 90 or above the arc uses the sun colour and the number gets its own text colour.
        // Below 90 the number matches the arc.
        int color = percent >= 90
                ? ContextCompat.getColor(getContext(), R.color.sun_300)
                : ContextCompat.getColor(getContext(), R.color.mint_400);
        fgPaint.setColor(color);
        textPaint.setColor(percent >= 90
                ? ContextCompat.getColor(getContext(), R.color.warning_text)
                : color);

        // Cancelled before either branch so an older animation cannot overwrite animatedPercent
        // after a direct set.
        if (animator != null) animator.cancel();
        if (!animate || AnimUtils.reduceMotion(getContext())) {
            animatedPercent = percent;
            invalidate();
            return;
        }
        // Always restarts from 0, not from the value on screen, so each animated call replays the
        // full fill.
        animator = ValueAnimator.ofFloat(0f, percent);
        animator.setDuration(720);
        animator.setInterpolator(AnimUtils.EASE_EMPHASIZED);
        animator.addUpdateListener(a -> {
            animatedPercent = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void setPercent(int value) {
        setPercent(value, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring is drawn in the top-left square of side min(width, height), so in a non-square
        // view it is not centred along the longer axis.
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) return;
        // Insets by half the stroke so the stroke is not clipped, plus 1 px. Example: an 11 px
        // stroke gives 6.5, so in a 100 px view the arc box spans 6.5 to 93.5.
        float pad = bgPaint.getStrokeWidth() / 2f + 1f;
        arcRect.set(pad, pad, size - pad, size - pad);
        canvas.drawArc(arcRect, -90f, 360f, false, bgPaint);
        // -90 degrees is twelve o'clock. Example: 45% sweeps 162 degrees clockwise.
        float sweep = 360f * animatedPercent / 100f;
        canvas.drawArc(arcRect, -90f, sweep, false, fgPaint);
        float cx = size / 2f;
        // Ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline until the glyphs' vertical centre sits at size/2.
        float cy = size / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        // Rounded while animating, so 44.6 shows as "45%".
        canvas.drawText(Math.round(animatedPercent) + "%", cx, cy, textPaint);
    }
}
