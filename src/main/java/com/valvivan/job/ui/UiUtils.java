package com.valvivan.job.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvivan.job.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

/** Pequeñas utilidades de UI compartidas entre los fragmentos (anti spam-tap, feedback, etc.). */
public final class UiUtils {

    private UiUtils() {}

    /**
     * A null anchor shows nothing; it is not an error.
     */
    public static void snackbar(View anchor, String message) {
        if (anchor != null) Snackbar.make(anchor, message, Snackbar.LENGTH_LONG).show();
    }

    public static void snackbar(View anchor, int messageRes) {
        if (anchor != null) {
            Snackbar.make(anchor, messageRes, Snackbar.LENGTH_LONG).show();
        }
    }

    /** Añade un listener que ignora toques repetidos en una ventana corta. */
    public static void setDebouncedClickListener(View view, View.OnClickListener listener) {
        // A null view or listener leaves any existing click listener in place.
        if (view == null || listener == null) return;
        view.setOnClickListener(v -> {
            // The timestamp lives in a tag on the view itself. Direct calls to
            // allowDebouncedAction on the same view share the same window.
            if (!allowDebouncedAction(view)) return;
            listener.onClick(v);
        });
    }

    /**
     * Returns true and records the time when the view has no tap recorded or the last accepted tap
     * was at least 350 ms ago. Rejected taps do not refresh the timestamp, so a burst cannot
     * extend the window. Example: taps at 0, 200 and 400 ms are accepted, rejected and accepted.
     */
    public static boolean allowDebouncedAction(View view) {
        if (view == null) return false;

        Object lastTap = view.getTag(R.id.last_tap_tag);
        long now = System.currentTimeMillis();
        if (lastTap instanceof Long && now - (Long) lastTap < 350L) {
            return false;
        }

        view.setTag(R.id.last_tap_tag, now);
        return true;
    }

    public static void setLayoutManagerSafely(RecyclerView recyclerView, RecyclerView.LayoutManager requested) {
        if (recyclerView == null || requested == null) return;

        Runnable assign = new Runnable() {
            @Override
            public void run() {
                // Defers itself while a layout pass is running. It reposts until no layout is
                // being computed.
                if (recyclerView.isComputingLayout()) {
                    recyclerView.post(this);
                    return;
                }
                // An equivalent manager already in place is kept. Repeated calls with fresh
                // instances of the same configuration do not replace it.
                if (!sameLayoutManager(recyclerView.getLayoutManager(), requested)) {
                    recyclerView.setLayoutManager(requested);
                }
            }
        };

        // Off the main thread, the assignment is queued on the view instead of touching it
        // directly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            assign.run();
        } else {
            recyclerView.post(assign);
        }
    }

    private static boolean sameLayoutManager(RecyclerView.LayoutManager current, RecyclerView.LayoutManager requested) {
        if (current == requested) return true;
        if (current == null || requested == null || current.getClass() != requested.getClass()) return false;

        // This must be checked before LinearLayoutManager, which GridLayoutManager extends. The
        // class-equality check above guarantees both sides are grids here.
        if (current instanceof GridLayoutManager) {
            GridLayoutManager currentGrid = (GridLayoutManager) current;
            GridLayoutManager requestedGrid = (GridLayoutManager) requested;
            return currentGrid.getSpanCount() == requestedGrid.getSpanCount()
                    && currentGrid.getOrientation() == requestedGrid.getOrientation()
                    && currentGrid.getReverseLayout() == requestedGrid.getReverseLayout();
        }

        if (current instanceof LinearLayoutManager) {
            LinearLayoutManager currentLinear = (LinearLayoutManager) current;
            LinearLayoutManager requestedLinear = (LinearLayoutManager) requested;
            return currentLinear.getOrientation() == requestedLinear.getOrientation()
                    && currentLinear.getReverseLayout() == requestedLinear.getReverseLayout();
        }

        // Any other manager type counts as different even when the classes match, so it is always
        // replaced.
        return false;
    }

    public static void hideKeyboard(View view) {
        if (view == null) return;
        try {
            InputMethodManager imm = (InputMethodManager)
                    view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Any exception is swallowed, so hiding the keyboard never throws to the caller.
            if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception ignored) {}
    }

    /**
     * Configura un campo editable para seleccionar desde un catálogo fijo.
     */
    public static void setupDropdown(AutoCompleteTextView dropdown, String[] values) {
        // Requires a non-null dropdown.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                dropdown.getContext(),
                android.R.layout.simple_dropdown_item_1line,
                values);
        dropdown.setAdapter(adapter);
        dropdown.setThreshold(0);
        // The popup is opened explicitly on tap and focus, so the whole catalogue shows without
        // typing. Debouncing keeps a double tap from toggling it twice.
        setDebouncedClickListener(dropdown, v -> dropdown.showDropDown());
        dropdown.setOnFocusChangeListener((v, hasFocus) -> {
            // Posted so it runs after the focus change has finished.
            if (hasFocus) dropdown.post(dropdown::showDropDown);
        });
        if (dropdown.getParent() instanceof TextInputLayout) {
            ((TextInputLayout) dropdown.getParent()).setEndIconMode(TextInputLayout.END_ICON_DROPDOWN_MENU);
        }
    }

    // ===== Lectura de campos =====

    /** Lee el texto de un EditText normalizado con trim (nunca null). */
    public static String text(EditText et) {
        // Requires a non-null EditText.
        return et.getText() != null ? et.getText().toString().trim() : "";
    }

    /** Devuelve el entero de un campo de texto o {@code null} si está vacío/incorrecto. */
    public static Integer parseIntOrNull(String s) {
        // Integer.parseInt rejects surrounding spaces and values outside int range. For example,
        // "2147483648" yields null.
        if (s == null || s.isEmpty()) return null;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Normaliza un teléfono de Cuba al formato internacional de WhatsApp (53 + 8 dígitos). */
    public static String whatsappNumber(String phone) {
        // Only digits are kept. Examples: "1234-5678" gives "5312345678". "+53 1234 5678" is
        // already 10 digits and stays as is.
        String d = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        if (d.length() == 8) return "53" + d;
        if (d.length() == 10 && d.startsWith("53")) return d;
        // Runs after the 10-digit check. "0053 1234 5678" has 12 digits and loses only the leading
        // "00". Other lengths come back as bare digits.
        if (d.startsWith("0053")) d = d.substring(2); // quitar prefijo 00 internacional
        return d;
    }

    /**
     * Abre WhatsApp (chat directo) hacia un número de Cuba con un mensaje precargado.
     * No requiere permisos: lanza un intent ACTION_VIEW sobre https://wa.me.
     */
    public static boolean openWhatsApp(Context ctx, String phone, String message) {
        // With no digits there is nothing to dial, so no intent is launched. A null message
        // becomes empty text.
        if (phone == null || phone.replaceAll("[^0-9]", "").isEmpty()) return false;
        String url = "https://wa.me/" + whatsappNumber(phone)
                + "?text=" + Uri.encode(message == null ? "" : message);
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException e) {
            // Only a missing handler is caught. The user sees a toast and the call returns false.
            Toast.makeText(ctx, R.string.whatsapp_unavailable, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /** Valida el formato de un correo electrónico. */
    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Resuelve un atributo de color del tema (color directo o referencia a un recurso de color).
     */
    public static int resolveThemeColor(Context ctx, int attr) {
        TypedValue tv = new TypedValue();
        // If the attribute resolves to a literal color, that value is used. A reference to a color
        // resource is loaded through ContextCompat instead.
        if (ctx.getTheme().resolveAttribute(attr, tv, true)
                && tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return tv.data;
        }
        if (tv.resourceId != 0) {
            return ContextCompat.getColor(ctx, tv.resourceId);
        }
        // An unresolved attribute leaves the TypedValue untouched, so this returns 0.
        return tv.data;
    }

    /**
     * Feedback de éxito reutilizable para cualquier botón: fondo de éxito + icono check + texto e
     * icono en color ink, con la etiqueta indicada y el botón deshabilitado.
     *
     * <p>Devuelve un {@link Runnable} que restaura el estado original de todas las propiedades
     * cambiadas. Si {@code btn} es null devuelve un no-op.
     */
    public static Runnable buttonSuccess(MaterialButton btn, String label) {
        if (btn == null) return () -> {};

        final Context ctx = btn.getContext();
        // --- Capturar estado original ---
        final ColorStateList prevBgTint = btn.getBackgroundTintList();
        final Drawable prevIcon = btn.getIcon();
        final ColorStateList prevIconTint = btn.getIconTint();
        final CharSequence prevText = btn.getText();
        final ColorStateList prevTextColors = btn.getTextColors();
        final boolean prevEnabled = btn.isEnabled();

        btn.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.cpMint)));
        btn.setIconResource(R.drawable.ic_check_circle);
        int ink = ContextCompat.getColor(ctx, R.color.cpInk);
        btn.setIconTint(ColorStateList.valueOf(ink));
        // This collapses the text color to one value. The restore puts back the captured state
        // list, including per-state colors.
        btn.setTextColor(ink);
        btn.setText(label);
        // Restoring brings back the captured enabled flag, not simply true.
        btn.setEnabled(false);

        // --- El Runnable restaura todas las propiedades cambiadas ---
        return () -> {
            btn.setBackgroundTintList(prevBgTint);
            btn.setIcon(prevIcon);
            btn.setIconTint(prevIconTint);
            btn.setText(prevText);
            btn.setTextColor(prevTextColors);
            btn.setEnabled(prevEnabled);
        };
    }

}
