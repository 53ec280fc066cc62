package com.valvivan.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valvivan.job.data.LocalDb;
import com.valvivan.job.data.Repository;
import com.valvivan.job.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the UI tests: starts MainActivity as the launcher does, waits for the demo
 * answers (real background threads) while the main looper runs, and acts on what is on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public abstract class UiTestBase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /**
     * Each test gets a new Application, so the app's singletons must not outlive it; nor may
     * Material's static snackbar queue, where a snackbar left by an earlier test blocks ours.
     */
    @Before
    public void resetSingletons() throws Exception {
        // Work that an earlier test left queued would call Repository.get with that test's app.
        Field repository = Repository.class.getDeclaredField("instance");
        repository.setAccessible(true);
        Repository previous = (Repository) repository.get(null);
        long end = System.currentTimeMillis() + 20_000;
        while (previous != null && !repositoryIdle(previous) && System.currentTimeMillis() < end) {
            sleep(20);
        }
        for (Class<?> type : new Class<?>[]{Repository.class, LocalDb.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                .getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        // FileProvider keeps the folders of the first test that used it in this JVM.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
    }

    /** Whether the repository has no work queued or running on its threads. */
    protected static boolean repositoryIdle(Repository repo) {
        try {
            Field field = Repository.class.getDeclaredField("executor");
            field.setAccessible(true);
            ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(repo);
            return executor.getActiveCount() == 0 && executor.getQueue().isEmpty();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** An activity left alive would be recreated by a later test's night-mode change. */
    @After
    public void finishActivity() {
        if (controller == null || controller.get().isDestroyed()) return;
        try {
            controller.pause().stop().destroy();
        } catch (RuntimeException ignored) {
            // A test that already moved the activity through its lifecycle.
        }
    }

    /** Starts the app from the launcher intent, or from the given one, and lets the splash finish. */
    protected MainActivity launch(Intent intent) {
        if (intent == null) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle(4000);
        return activity;
    }

    protected MainActivity launch() {
        return launch(null);
    }

    /** Runs the main looper for the given app time, with short real pauses for background work. */
    protected void idle(long millis) {
        for (long done = 0; done < millis; done += 100) {
            sleep(5);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Waits up to 10 s of real time for a condition, running the main looper meanwhile. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            sleep(20);
        }
        fail("Timed out waiting for: " + what + "\nOn screen: " + screenTexts());
    }

    protected void waitForText(String text) {
        waitUntil("text \"" + text + "\"", () -> shows(text));
    }

    protected Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected <T extends Fragment> T waitForScreen(Class<T> type) {
        waitUntil(type.getSimpleName(), () -> type.isInstance(current()) && current().getView() != null);
        idle(600);
        return type.cast(current());
    }

    /** The windows on screen: the activity and every dialog or bottom sheet shown over it. */
    protected List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) roots.add(dialog.getWindow().getDecorView());
        }
        return roots;
    }

    /** A visible view with the id, topmost window first. */
    @SuppressWarnings("unchecked")
    protected <T extends View> T find(int id) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = findVisible(roots.get(i), id);
            if (found != null) return (T) found;
        }
        fail("No visible view " + activity.getResources().getResourceEntryName(id) + " on screen: " + screenTexts());
        return null;
    }

    private static View findVisible(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.getId() == id) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findVisible(group.getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A tap as a user makes it, after a pause, so the app's 350 ms debounce lets it through. */
    protected void click(View view) {
        view.setTag(R.id.last_tap_tag, null);
        assertTrue("not clickable: " + view, view.isEnabled());
        view.performClick();
        idle(700);
    }

    protected void click(int id) {
        click(find(id));
    }

    /** Taps the visible view that shows exactly this text (or its clickable parent). */
    protected void clickText(String text) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = findText(roots.get(i), text);
            if (found != null) {
                while (!found.isClickable() && found.getParent() instanceof View) found = (View) found.getParent();
                click(found);
                return;
            }
        }
        fail("No \"" + text + "\" on screen: " + screenTexts());
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The list row (RecyclerView child) that shows this exact text, or null. */
    protected View row(String text) {
        for (View root : roots()) {
            View row = rowIn(root, text);
            if (row != null) return row;
        }
        return null;
    }

    private static View rowIn(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View child = view;
            while (child.getParent() instanceof View && !(child.getParent() instanceof RecyclerView)) {
                child = (View) child.getParent();
            }
            return child.getParent() instanceof RecyclerView ? child : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = rowIn(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The visible view with the id inside the row that shows this text. */
    protected View inRow(String text, int id) {
        View row = row(text);
        assertNotNull("No row \"" + text + "\" on screen: " + screenTexts(), row);
        View view = row.findViewById(id);
        assertNotNull(view);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view;
    }

    /** Taps a button with the focus in one field, then moves the focus on before any answer. */
    protected void clickThenLeave(int button, int field, int nextField) {
        find(field).requestFocus();
        find(button).performClick();
        find(nextField).requestFocus();
    }

    protected void type(int id, String text) {
        EditText field = find(id);
        field.requestFocus();
        field.setText(text);
        idle(100);
    }

    /** Every visible text in every window, joined by " | ". */
    protected String screenTexts() {
        StringBuilder out = new StringBuilder();
        for (View root : roots()) collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) out.append(text).append(" | ");
            CharSequence error = view instanceof EditText ? ((EditText) view).getError() : null;
            if (error != null) out.append(error).append(" | ");
        }
        if (view instanceof com.google.android.material.textfield.TextInputLayout) {
            CharSequence error = ((com.google.android.material.textfield.TextInputLayout) view).getError();
            if (error != null) out.append(error).append(" | ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    protected boolean shows(String text) {
        return screenTexts().contains(text);
    }

    protected void back() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle(700);
    }

    /**
     * Logs in from the start as a user does: the role's card on Welcome (which stores the role
     * and opens its sign-up), back, "Ya tengo cuenta", then e-mail and password.
     */
    protected MainActivity loginAs(String role) {
        launch();
        logIn(role);
        idle(1500);
        return activity;
    }

    /** The steps of loginAs from the Welcome screen, without starting the app. */
    protected void logIn(String role) {
        submitLogin(role);
        waitUntil("the start tab", () -> current() != null && current().getClass().getSimpleName()
                .equals("company".equals(role) ? "DashboardFragment" : "HomeFragment"));
    }

    /** Taps "Entrar con Google" and answers the Google picker with this result. */
    protected void answerGoogle(int resultCode, Intent data) {
        click(R.id.btn_google);
        ShadowActivity shadow = Shadows.shadowOf(activity);
        waitUntil("the Google picker", () -> shadow.peekNextStartedActivityForResult() != null);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, data);
        idle(500);
    }

    /** Welcome: the role's card, back, "Ya tengo cuenta", e-mail and password, "Entrar". */
    protected void submitLogin(String role) {
        click("company".equals(role) ? R.id.card_company : R.id.card_worker);
        back();
        click(R.id.btn_login);
        type(R.id.input_email, "company".equals(role) ? "empresa@demo.cu" : "maria@demo.cu");
        type(R.id.input_password, "secreto1");
        click(R.id.btn_login);
    }

    private final List<String> snackbars = new ArrayList<>();

    /**
     * Runs the action and waits for its message. Snackbars are also caught as they are added, since
     * under Robolectric an animation elsewhere can run a short one out between two looks.
     */
    protected void expectMessage(String message, Runnable action) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override public void onChildViewAdded(View parent, View child) {
                TextView text = child.findViewById(com.google.android.material.R.id.snackbar_text);
                if (text != null) snackbars.add(text.getText().toString());
            }
            @Override public void onChildViewRemoved(View parent, View child) { }
        });
        action.run();
        waitUntil("message \"" + message + "\"",
                () -> shows(message) || snackbars.stream().anyMatch(m -> m.contains(message)));
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
