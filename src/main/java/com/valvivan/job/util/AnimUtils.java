package com.valvivan.job.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.valvivan.job.R;

/**
 * Micro-animaciones reutilizables. Todas son un APOYO
 * opcional de la UX ya existente — nunca dependen de una para
 * operar — y respetan siempre la preferencia de usuario "Reducir
 * movimiento" (un animator de duración 0): si está activa, todo
 * se limita a un cambio inmediato de estado sin ninguna animación.
 *
 * <p>Tiempos canónicos usados por la UI compartida.</p>
 */
public final class AnimUtils {

    /**
     * Durations are in milliseconds. Several names share a value (160, 220) so that call sites can
     * be retuned independently.
     */
    public static final long DURATION_MICRO = 160L;
    public static final long DURATION_FAST = 160L;
    public static final long DURATION_SHORT = 180L;
    public static final long DURATION_MEDIUM = 220L;
    public static final long DURATION_ACTION = 220L;
    public static final long DURATION_LONG = 240L;
    public static final long DURATION_EMPHASIS = 320L;
    public static final long DURATION_SCREEN = 300L;
    public static final long DURATION_STAGGER_STEP = 60L;

    public static final FastOutSlowInInterpolator EASE = new FastOutSlowInInterpolator();
    /**
     * Cubic-bezier control points (0.2, 0) and (0, 1): a fairly quick start that settles slowly
     * into the final value.
     */
    public static final PathInterpolator EASE_EMPHASIZED = new PathInterpolator(0.2f, 0f, 0f, 1f);

    private AnimUtils() {}

    /** true (sin animar, solo cambiar estado) si Android/accesibilidad tiene "quitar animaciones". */
    public static boolean reduceMotion(Context context) {
        try {
            // Only an exact 0 counts as reduced motion. A scale such as 0.5 still animates, just
            // faster.
            float scale = Settings.Global.getFloat(context.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
            return scale == 0f;
        } catch (Exception ignored) {
            // If the setting cannot be read, animations run normally.
            return false;
        }
    }

    /**
     * Muestra una vista que estaba oculta (visibility=GONE) con un
     * pequeño fade+slide. Con reduce-motion activo, la muestra sin
     * animar con alpha 1.
     */
    public static void fadeSlideIn(final View v, final long startDelayMs) {
        fadeSlideIn(v, startDelayMs, 1f);
    }

    /** Igual que fadeSlideIn, pero termina en un alpha específico (para vistas que no son alpha 1). */
    public static void fadeSlideIn(final View v, final long startDelayMs, final float targetAlpha) {
        if (v == null) return;
        final Context ctx = v.getContext();
        // Cancel first so a running animation cannot overwrite the start values set below.
        v.animate().cancel();
        if (reduceMotion(ctx)) {
            v.setAlpha(targetAlpha);
            v.setTranslationY(0f);
            v.setVisibility(View.VISIBLE);
            return;
        }
        // Start values are applied before VISIBLE so no frame is drawn at full alpha in the final
        // position.
        v.setAlpha(0f);
        // The offset is in raw pixels and is not scaled by density.
        v.setTranslationY(16f);
        v.setVisibility(View.VISIBLE);
        v.animate()
                .alpha(targetAlpha)
                .translationY(0f)
                .setDuration(DURATION_MEDIUM)
                .setStartDelay(startDelayMs)
                .setInterpolator(EASE_EMPHASIZED)
                .start();
    }

    /** Deja una vista interactiva en su estado visible/neutral antes de animarla. */
    public static void resetItemState(final View v) {
        if (v == null) return;
        v.animate().cancel();
        v.setAlpha(1f);
        v.setTranslationY(0f);
        v.setScaleX(1f);
        v.setScaleY(1f);
        v.setVisibility(View.VISIBLE);
    }

    /** Entrada estructural: más suave y más lenta que una retroalimentación de contenido. */
    public static void elegantReveal(final View v, final long startDelayMs, final long durationMs) {
        if (v == null) return;
        final Context ctx = v.getContext();
        v.animate().cancel();
        if (reduceMotion(ctx)) {
            v.setAlpha(1f);
            v.setScaleX(1f);
            v.setScaleY(1f);
            v.setVisibility(View.VISIBLE);
            return;
        }
        v.setAlpha(0f);
        v.setScaleX(0.97f);
        v.setScaleY(0.97f);
        v.setVisibility(View.VISIBLE);
        v.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(durationMs)
                .setStartDelay(startDelayMs).setInterpolator(EASE_EMPHASIZED).start();
    }

    /**
     * Fades a view in from alpha 0 to 1 without moving or scaling it. With reduce-motion it shows
     * the view at alpha 1 at once.
     */
    public static void elegantFade(final View v, final long startDelayMs, final long durationMs) {
        if (v == null) return;
        final Context ctx = v.getContext();
        v.animate().cancel();
        if (reduceMotion(ctx)) {
            v.setAlpha(1f);
            v.setVisibility(View.VISIBLE);
            return;
        }
        v.setAlpha(0f);
        v.setVisibility(View.VISIBLE);
        v.animate().alpha(1f).setDuration(durationMs).setStartDelay(startDelayMs)
                .setInterpolator(EASE_EMPHASIZED).start();
    }

    /** Version de un solo argumento (retraso 0) — null-seguro por construcción. */
    public static void fadeSlideIn(View v) {
        fadeSlideIn(v, 0L);
    }

    /**
     * Hace la entrada escalonada de varias vistas, con un paso fijo de
     * retraso entre cada una. Ignora vistas nulas en cualquier posición
     * sin lanzar.
     */
    public static void staggerIn(View... views) {
        // The delay grows only for non-null views. For (a, null, c), a starts at 0 ms and c at 60
        // ms.
        long delay = 0L;
        for (View v : views) {
            if (v == null) continue;
            fadeSlideIn(v, delay);
            delay += DURATION_STAGGER_STEP;
        }
    }

    /** Pequeña entrada con sobrepaso para elementos destacados. */
    public static void springIn(final View v, final long startDelayMs) {
        if (v == null) return;
        if (reduceMotion(v.getContext())) {
            v.setAlpha(1f);
            v.setScaleX(1f);
            v.setScaleY(1f);
            v.setTranslationY(0f);
            return;
        }
        v.animate().cancel();
        v.setAlpha(0f);
        v.setScaleX(0.94f);
        v.setScaleY(0.94f);
        // The 18 dp offset is converted to pixels. At density 2 that is 36 px.
        v.setTranslationY(18f * v.getResources().getDisplayMetrics().density);
        // Overshoot tension 0.7 goes slightly past scale 1 before settling.
        v.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f)
                .setStartDelay(startDelayMs).setDuration(DURATION_EMPHASIS)
                .setInterpolator(new OvershootInterpolator(0.7f)).start();
    }

    /** Despliega una vista hacia abajo desde su borde superior. */
    public static void drawDown(final View v, final long startDelayMs, final float targetAlpha) {
        if (v == null) return;
        if (reduceMotion(v.getContext())) {
            v.setAlpha(targetAlpha);
            v.setScaleY(1f);
            return;
        }
        v.animate().cancel();
        // The pivot is the top edge, so the view grows downward instead of from its centre.
        v.setPivotY(0f);
        v.setScaleY(0f);
        v.setAlpha(0f);
        v.animate().scaleY(1f).alpha(targetAlpha).setStartDelay(startDelayMs)
                .setDuration(DURATION_SCREEN).setInterpolator(EASE_EMPHASIZED).start();
    }

    /** Aparición corta para una selección discreta como un chip de destino. */
    public static void chipPop(final View v) {
        // With reduce-motion the view keeps its current scale untouched.
        if (v == null || reduceMotion(v.getContext())) return;
        v.animate().cancel();
        v.setScaleX(0.96f);
        v.setScaleY(0.96f);
        v.animate().scaleX(1f).scaleY(1f).setDuration(DURATION_MEDIUM)
                .setInterpolator(EASE_EMPHASIZED).start();
    }

    /** Breve aparición desde una escala reducida para elementos que aparecen de cero. */
    public static void pop(final View v) {
        if (v == null || reduceMotion(v.getContext())) return;
        v.animate().cancel();
        v.setScaleX(0.85f);
        v.setScaleY(0.85f);
        v.animate().scaleX(1f).scaleY(1f).setDuration(DURATION_MEDIUM)
                .setInterpolator(EASE_EMPHASIZED).start();
    }

    /**
     * Feedback táctil sutil para acciones principales (pulsaciones
     * importantes de la UX) sin diálogos. No-op sin permiso/hardware.
     */
    public static void hapticTick(View v) {
        if (v == null) return;
        try {
            Vibrator vibrator = (Vibrator) v.getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // A 12 ms one-shot at the default amplitude. Below API 26 the legacy millisecond
                // call is used.
                vibrator.vibrate(VibrationEffect.createOneShot(12, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                //noinspection deprecation
                vibrator.vibrate(12);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Quita un elemento con fade corto y lo oculta al terminar —
     * reemplazo animado de un REMOVE brusco en las listas.
     * Con reduce-motion, lo oculta sin animar.
     */
    public static void fadeOut(final View v, final Runnable onEnd) {
        if (v == null) {
            return;
        }
        v.animate().cancel();
        if (reduceMotion(v.getContext())) {
            // onEnd runs synchronously here, before this method returns.
            v.setVisibility(View.GONE);
            if (onEnd != null) onEnd.run();
            return;
        }
        // On the animated path, onEnd runs later, on the end or cancel notification.
        v.animate()
                .alpha(0f)
                .setDuration(DURATION_SHORT)
                .setInterpolator(EASE)
                .setListener(new AnimatorListenerAdapter() {
                    private boolean done;

                    @Override
                    public void onAnimationEnd(Animator animation) { finish(); }

                    @Override
                    public void onAnimationCancel(Animator animation) { finish(); }

                    private void finish() {
                        // Una cancelación notifica tanto onAnimationCancel como
                        // onAnimationEnd; done evita ejecutar onEnd dos veces.
                        if (done) return;
                        done = true;
                        v.setVisibility(View.GONE);
                        // Alpha goes back to 1 after hiding, so making the view VISIBLE again
                        // later does not leave it invisible.
                        v.setAlpha(1f);
                        if (onEnd != null) onEnd.run();
                    }
                }).start();
    }

    /**
     * Presión premium: la vista desciende una fracción y se aclara ligeramente.
     * La acción se ejecuta al finalizar la bajada, antes de volver al estado
     * de reposo, para que la respuesta sea perceptible sin retrasar el flujo.
     */
    public static void elegantPress(final View v, final Runnable onPressed) {
        // With no view, or with reduce-motion, the action still runs immediately. Only the visual
        // is skipped.
        if (v == null) {
            if (onPressed != null) {
                onPressed.run();
            }
            return;
        }
        if (reduceMotion(v.getContext())) {
            if (onPressed != null) {
                onPressed.run();
            }
            return;
        }
        v.animate().cancel();
        v.animate()
                .scaleX(0.97f)
                .scaleY(0.97f)
                .alpha(0.88f)
                .setDuration(120L)
                .setInterpolator(EASE_EMPHASIZED)
                .setListener(new AnimatorListenerAdapter() {
                    private boolean done;

                    // A cancellation of the press is followed by an end notification, so onPressed
                    // still runs if the press is interrupted.
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // done evita ejecutar onPressed más de una vez si el
                        // listener recibe varias notificaciones de fin.
                        if (done) {
                            return;
                        }
                        done = true;
                        // The animator keeps its listener for later animations. Clearing it stops
                        // the release animation from calling back into this method.
                        v.animate().setListener(null);
                        if (onPressed != null) {
                            onPressed.run();
                        }
                        // The action runs before the 180 ms release starts, right after the 120 ms
                        // press-down.
                        v.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .alpha(1f)
                                .setDuration(180L)
                                .setInterpolator(EASE_EMPHASIZED)
                                .start();
                    }
                }).start();
    }

    // ────────────────────────────────────────────────────────────
    // Indicador de carga breve: pulsación suave de la alfa, sin
    // dependencia externa (~1.2s por ciclo completo).
    // ────────────────────────────────────────────────────────────

    private static final int PULSE_TAG = R.id.pulse_animator_tag;
    private static final long DURATION_PULSE = 1200L;

    /**
     * Comienza a pulsar suavemente `v` (alfa 1 → 0.45 → 1, en bucle)
     * hasta que se llame stopPulse(v). Idempotente: si ya pulsaba, lo
     * reinicia. Con "reducir movimiento" activo, no hace nada animado —
     * el indicador se queda estático en alfa 1.
     */
    public static ObjectAnimator pulse(View v) {
        if (v == null) return null;
        // This clears any previous pulse first, so a view never has two pulse animators, and it
        // resets alpha to 1.
        stopPulse(v);
        if (reduceMotion(v.getContext())) {
            // Callers must handle null: no animator exists when the view is null or reduce-motion
            // is on.
            return null;
        }
        // One 1200 ms cycle goes 1 → 0.45 → 1. The easing applies across the whole keyframe set,
        // not to each half.
        ObjectAnimator oa = ObjectAnimator.ofFloat(v, View.ALPHA, 1f, 0.45f, 1f);
        oa.setDuration(DURATION_PULSE);
        oa.setRepeatCount(ValueAnimator.INFINITE);
        oa.setInterpolator(EASE);
        // The animator is stored on the view under PULSE_TAG so stopPulse can find and cancel it
        // later.
        v.setTag(PULSE_TAG, oa);
        oa.start();
        return oa;
    }

    /** Detiene cualquier pulsación iniciada con pulse() y restaura la
     *  alfa a 1. No-op idempotente si nunca pulsó. */
    public static void stopPulse(View v) {
        if (v == null) return;
        Object existing = v.getTag(PULSE_TAG);
        if (existing instanceof ObjectAnimator) {
            ((ObjectAnimator) existing).cancel();
            v.setTag(PULSE_TAG, null);
        }
        // Alpha is forced to 1 even if no pulse was running, replacing any alpha set elsewhere.
        v.setAlpha(1f);
    }

    /**
     * Arranca el drawable animado (p.ej. <animated-vector>) de un ImageView,
     * si su drawable es Animatable.
     */
    public static void playAnimated(ImageView iv) {
        if (iv == null) return;
        Drawable drawable = iv.getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }
}
