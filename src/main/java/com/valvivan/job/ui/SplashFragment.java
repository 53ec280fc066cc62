/*
 * Shows a timed splash animation and then routes the user based on login state. onViewCreated sets
 * each view's starting offsets and posts one layout-dependent step that starts either an
 * AnimatorSet (startEntrance) or a self-reposting frame runnable (startReducedMotionEntrance).
 * Both paths use the same timing constants, so hands, shake, name and tagline move at the same
 * moments either way. Independently, the exit runnable is scheduled at NAVIGATE_MS; it fades the
 * root and then runs navigate EXIT_MS later. onDestroyView removes all of these callbacks and
 * cancels the animations, so nothing touches views or navigates once the view is gone.
 */
package com.valvivan.job.ui;

import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.valvivan.job.R;
import com.valvivan.job.data.SessionManager;
import com.valvivan.job.util.AnimUtils;

/** Animated splash: two hands slide in from the edges and shake while the app name rises in,
 *  then routes to Welcome (logged out) or the signed-in shell. The reduced-motion path drives
 *  every property from a single UI-thread progress clock. */
public class SplashFragment extends Fragment {

    // ~3.1 s total.
    private static final long HANDS_START_MS   = 200;
    private static final long HANDS_DURATION_MS = 600;
    private static final long SHAKE_START_MS   = 800;
    private static final long SHAKE_DURATION_MS = 800;  // 2 handshake oscillations
    private static final long NAME_START_MS    = 1600;
    private static final long TAGLINE_START_MS = 2200;
    private static final long NAVIGATE_MS      = 3100;   // route out
    private static final long EXIT_MS          = 300;    // fade-out before navigate
    private static final float SHAKE_AMPLITUDE_DP = 6f;
    private static final float TAGLINE_ALPHA = 0.7f;

    /**
     * Bound to the main looper so every posted runnable runs on the UI thread and may touch views;
     * onDestroyView removes callbacks through this same handler.
     */
    private final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
    /**
     * Only set on the animator path; stays null under reduced motion, which is why onDestroyView
     * null-checks it.
     */
    private AnimatorSet entrance;
    private Runnable reducedMotionFrame;

    /**
     * Runs EXIT_MS after exit, so at about 3400 ms from view creation; the isAdded/getActivity
     * guard skips routing if the fragment was detached meanwhile.
     */
    private final Runnable navigate = () -> {
        if (!isAdded() || getActivity() == null) return;
        // The cast assumes the host activity is MainActivity.
        MainActivity activity = (MainActivity) getActivity();
        if (SessionManager.get(requireContext()).isLoggedIn()) activity.enterMain();
        else activity.showFragment(new WelcomeFragment(), false);
    };

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup c, @Nullable Bundle b) {
        return inflater.inflate(R.layout.fragment_splash, c, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View root = view.findViewById(R.id.splash_root);
        View markStage = view.findViewById(R.id.mark_stage);
        ImageView handLeft = view.findViewById(R.id.hand_left);
        ImageView handRight = view.findViewById(R.id.hand_right);
        TextView appName = view.findViewById(R.id.app_name);
        TextView tagline = view.findViewById(R.id.tagline);

        // First four characters in the brand color, the rest in coral.
        SpannableString name = new SpannableString(getString(R.string.app_name));
        // Span indices 0 to 4 and 4 to length split the name into two colors, which requires the
        // string to have at least four characters.
        name.setSpan(new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.splash_brand_cuba)),
                0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        name.setSpan(new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.cpCoral)),
                4, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        appName.setText(name);

        // Initial states.
        float travel = getResources().getDisplayMetrics().widthPixels * 0.6f;
        boolean reduceMotion = AnimUtils.reduceMotion(requireContext());
        // Hands start 60% of the screen width off to each side; startEntrance reads these values
        // back as the animators' start points, so they must be set before that post runs.
        handLeft.setTranslationX(-travel);
        handRight.setTranslationX(travel);
        appName.setAlpha(1f);
        tagline.setAlpha(0f);

        // Posted so the name has been laid out and getHeight() is real; the offset is 1.05 times
        // that height, e.g. a 40 px tall name starts 42 px lower.
        appName.post(() -> {
            // Bails out unless the fragment is still added and its current view is the same object
            // captured as root, so a post that outlives this view does nothing.
            if (!isAdded() || getView() != root) return;
            float nameOffset = appName.getHeight() * 1.05f;
            appName.setTranslationY(nameOffset);
            if (reduceMotion) {
                startReducedMotionEntrance(markStage, handLeft, handRight, appName,
                        tagline, travel, nameOffset);
            } else {
                startEntrance(markStage, handLeft, handRight, appName, tagline);
            }
        });

        // Scheduled independently of either animation path, so routing happens on time even if an
        // animation is still running or never started.
        handler.postDelayed(exit, NAVIGATE_MS);
    }

    /** A single runnable re-posted every 16 ms computes all properties from one clock and stops
     *  once the navigate time is reached or the view is gone. */
    private void startReducedMotionEntrance(View markStage, View handLeft, View handRight,
                                            View appName, TextView tagline,
                                            float travel, float nameOffset) {
        // uptimeMillis is the single clock; each frame derives every property from elapsed time
        // rather than from the previous frame, so dropped or late frames never accumulate error.
        final long start = SystemClock.uptimeMillis();
        final float shakeAmplitude = SHAKE_AMPLITUDE_DP * getResources().getDisplayMetrics().density;
        final PathInterpolator nameRise = new PathInterpolator(0.2f, 0.7f, 0.1f, 1f);
        reducedMotionFrame = new Runnable() {
            @Override
            public void run() {
                if (!isAdded() || getView() == null) return;
                // Clamped to NAVIGATE_MS so the last frame lands exactly on the final pose; e.g.
                // at 500 ms the hands progress is (500-200)/600 = 0.5 before easing.
                long elapsed = Math.min(NAVIGATE_MS, SystemClock.uptimeMillis() - start);
                float handsProgress = progress(elapsed, HANDS_START_MS, HANDS_DURATION_MS);
                float handsValue = AnimUtils.EASE.getInterpolation(handsProgress);
                handLeft.setTranslationX(-travel * (1f - handsValue));
                handRight.setTranslationX(travel * (1f - handsValue));
                markStage.setTranslationY(shakeProgress(elapsed) * shakeAmplitude);

                float nameProgress = progress(elapsed, NAME_START_MS, 1000);
                appName.setTranslationY(nameOffset * (1f - nameRise.getInterpolation(nameProgress)));

                float taglineProgress = progress(elapsed, TAGLINE_START_MS, 900);
                tagline.setAlpha(TAGLINE_ALPHA
                        * AnimUtils.EASE.getInterpolation(taglineProgress));
                // Stops re-posting once the clamped time reaches NAVIGATE_MS, so the last frame
                // draws the final values and the loop ends on its own.
                if (elapsed < NAVIGATE_MS) handler.postDelayed(this, 16);
            }
        };
        handler.post(reducedMotionFrame);
    }

    /**
     * Maps elapsed time to 0..1 for a window starting at start; e.g. elapsed 2000, start 1600,
     * duration 1000 gives 0.4, and anything past the window clamps to 1.
     */
    private static float progress(long elapsed, long start, long duration) {
        if (elapsed <= start) return 0f;
        return Math.max(0f, Math.min(1f, (elapsed - start) / (float) duration));
    }

    private void startEntrance(View container, View hl, View hr, View name, TextView tagline) {
        // Hands: slide in from off-screen to 0, delayed.
        ObjectAnimator l = ObjectAnimator.ofFloat(hl, View.TRANSLATION_X, hl.getTranslationX(), 0f);
        ObjectAnimator r = ObjectAnimator.ofFloat(hr, View.TRANSLATION_X, hr.getTranslationX(), 0f);
        for (ObjectAnimator animator : new ObjectAnimator[]{l, r}) {
            animator.setStartDelay(HANDS_START_MS);
            animator.setDuration(HANDS_DURATION_MS);
            animator.setInterpolator(AnimUtils.EASE);
        }

        // Handshake shake: 0 → 1 → 0 → 1 → 0 across the shake duration.
        ValueAnimator shake = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofKeyframe("shake",
                        Keyframe.ofFloat(0f, 0f),
                        Keyframe.ofFloat(0.1875f, 1f),   // 0 → +intensity
                        Keyframe.ofFloat(0.5f, 0f),      // +intensity → 0
                        Keyframe.ofFloat(0.6875f, 1f),   // 2nd bounce
                        Keyframe.ofFloat(1f, 0f)));      // → 0
        // Keyframe fractions times the 800 ms duration give 150, 400 and 550 ms, the same
        // breakpoints shakeProgress uses, keeping both paths in step.
        shake.setStartDelay(SHAKE_START_MS);
        shake.setDuration(SHAKE_DURATION_MS);
        final float intensityPx = SHAKE_AMPLITUDE_DP * getResources().getDisplayMetrics().density;
        // The holder animates no view property itself; this listener turns the 0..1 value into
        // pixels on the whole mark stage.
        shake.addUpdateListener(animation -> {
            float v = (float) animation.getAnimatedValue("shake");
            container.setTranslationY(v * intensityPx);
        });

        // Wordmark: rise from its offset to 0 on a spring-like curve.
        ObjectAnimator nameUp = ObjectAnimator.ofFloat(name, View.TRANSLATION_Y, name.getTranslationY(), 0f);
        nameUp.setStartDelay(NAME_START_MS);
        nameUp.setDuration(1000);
        nameUp.setInterpolator(new android.view.animation.PathInterpolator(0.2f, 0.7f, 0.1f, 1f));

        // Tagline: fade to 0.7.
        ObjectAnimator tagIn = ObjectAnimator.ofFloat(tagline, View.ALPHA, 0f, TAGLINE_ALPHA);
        tagIn.setStartDelay(TAGLINE_START_MS);
        tagIn.setDuration(900);
        tagIn.setInterpolator(AnimUtils.EASE);

        entrance = new AnimatorSet();
        // All five start together, and their individual start delays stagger them along the shared
        // timeline.
        entrance.playTogether(l, r, shake, nameUp, tagIn);
        entrance.start();
    }

    private final Runnable exit = () -> {
        View root = getView();
        // Without a view there is nothing to fade, so it navigates at once instead of waiting
        // EXIT_MS.
        if (root == null || !isAdded()) { navigate.run(); return; }
        root.findViewById(R.id.splash_root).animate()
                .scaleX(1.05f).scaleY(1.05f).alpha(0f)
                .setDuration(EXIT_MS).setInterpolator(AnimUtils.EASE).start();
        handler.postDelayed(navigate, EXIT_MS);
    };

    /** Shake envelope: zero until {@link #SHAKE_START_MS}, two bounces, then back to zero. */
    private static float shakeProgress(long elapsed) {
        // Piecewise-linear triangle waves: up over 0–150 ms, down over 150–400, up over 400–550,
        // down over 550–800 of local time.
        long local = elapsed - SHAKE_START_MS;
        if (local <= 0 || local >= SHAKE_DURATION_MS) return 0f;
        if (local < 150) return local / 150f;
        // The absolute constants 950, 1200 and 1350 equal SHAKE_START_MS plus 150, 400 and 550, so
        // they must change together with that constant; e.g. elapsed 1000 gives local 200 and 1 -
        // 50/250 = 0.8.
        if (local < 400) return 1f - (elapsed - 950L) / 250f;
        if (local < 550) return (elapsed - 1200L) / 150f;
        return 1f - (elapsed - 1350L) / 250f;
    }

    @Override
    public void onDestroyView() {
        // Removing navigate means that if the view is destroyed before routing, this fragment
        // never routes.
        handler.removeCallbacks(navigate);
        handler.removeCallbacks(exit);
        if (reducedMotionFrame != null) handler.removeCallbacks(reducedMotionFrame);
        reducedMotionFrame = null;
        if (entrance != null) entrance.cancel();
        View root = getView();
        // Cancels the exit fade on splash_root if it is running.
        if (root != null) root.findViewById(R.id.splash_root).animate().cancel();
        super.onDestroyView();
    }
}
