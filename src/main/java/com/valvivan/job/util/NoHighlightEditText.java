/*
 * Text field that keeps autofill but clears the view's autofilled state after values are filled in
 * and whenever it gains focus. Each trigger posts the clearing call twice. That call reaches a
 * non-public View method, which is looked up once by reflection and cached in static fields shared
 * by all instances.
 */
package com.valvivan.job.util;

import android.view.View;

import java.lang.reflect.Method;

/**
 * EditText con autofill habilitado pero SIN el highlight amarillo/verde
 * que Android pone en los campos autofilled.
 */
public class NoHighlightEditText extends com.google.android.material.textfield.TextInputEditText {

    /**
     * Set once the lookup has been tried, so a missing method is not searched for again; if
     * addedViewMethod is then null, the method is absent.
     */
    private static boolean addedViewLookedUp;
    private static Method addedViewMethod;

    public NoHighlightEditText(android.content.Context context) {
        super(context);
    }

    public NoHighlightEditText(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }

    public NoHighlightEditText(android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void autofill(android.view.autofill.AutofillValue value) {
        super.autofill(value);
        clearAutofilledHighlight();
    }

    @Override
    public void autofill(android.util.SparseArray<android.view.autofill.AutofillValue> values) {
        super.autofill(values);
        clearAutofilledHighlight();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) clearAutofilledHighlight();
    }

    private void clearAutofilledHighlight() {
        // Clears once on the next pass of the message queue and again after 100 ms, so state set
        // after the first pass is also cleared.
        post(this::invokeSetAutofilledFalse);
        postDelayed(this::invokeSetAutofilledFalse, 100);
    }

    // setAutofilled(boolean) no es API pública: se resuelve por reflexión una
    // sola vez contra View.class y se invoca si existe.
    private void invokeSetAutofilledFalse() {
        try {
            if (!addedViewLookedUp) {
                addedViewLookedUp = true;
                try {
                    addedViewMethod = View.class.getMethod("setAutofilled", boolean.class);
                } catch (Exception e) {
                    addedViewMethod = null;
                }
            }
            // Invocation errors are swallowed, which leaves the highlight in place rather than
            // failing the fill.
            if (addedViewMethod != null) addedViewMethod.invoke(this, false);
        } catch (Exception ignored) {
        }
    }
}
