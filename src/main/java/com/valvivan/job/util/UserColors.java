package com.valvivan.job.util;

import android.content.Context;
import android.graphics.Color;

/**
 * Color estable por usuario: se deriva del userId (igual para todos los
 * dispositivos), así cada persona conserva siempre el mismo color.
 */
public final class UserColors {

    /**
     * Index-aligned with both text palettes. slot() uses this length, so the other arrays must be
     * at least as long.
     */
    private static final int[] BLOCK_COLORS = {
            Color.parseColor("#123B5D"),
            Color.parseColor("#1D5D85"),
            Color.parseColor("#21A6A6"),
            Color.parseColor("#F4B942"),
            Color.parseColor("#2E8B57"),
            Color.parseColor("#C74343"),
    };

    private static final int[] LIGHT_TEXT_COLORS = {
            Color.parseColor("#123B5D"),
            Color.parseColor("#1D5D85"),
            Color.parseColor("#0E7C7C"),
            Color.parseColor("#8A6D1B"),
            Color.parseColor("#256B44"),
            Color.parseColor("#C74343"),
    };

    private static final int[] DARK_TEXT_COLORS = {
            Color.parseColor("#97B6C7"),
            Color.parseColor("#B8C7D2"),
            Color.parseColor("#4DBFBF"),
            Color.parseColor("#F4B942"),
            Color.parseColor("#6FBF8F"),
            Color.parseColor("#E57373"),
    };

    private static final int DARK_INK = Color.parseColor("#17212B");

    private UserColors() {}

    /**
     * String.hashCode is fixed by the Java spec, so the slot is the same on every device. floorMod
     * keeps it non-negative: hash -7 gives 5, where % would give -1. A null or empty id gets slot
     * 0.
     */
    private static int slot(String userId) {
        return userId == null || userId.isEmpty()
                ? 0 : Math.floorMod(userId.hashCode(), BLOCK_COLORS.length);
    }

    /** Color de bloque estable para avatares y fondos. */
    public static int colorForUser(String userId) {
        return BLOCK_COLORS[slot(userId)];
    }

    /**
     * Versión legible para texto sobre cards/fondos del tema actual (claro u
     * oscuro).
     */
    public static int textColorForUser(Context context, String userId) {
        // Follows the current night-mode configuration, not the system default.
        boolean dark = (context.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        int[] palette = dark ? DARK_TEXT_COLORS : LIGHT_TEXT_COLORS;
        return palette[slot(userId)];
    }

    /**
     * Color de texto que siempre lee sobre {@link #colorForUser}: tinta oscura
     * en los colores claros y blanco en el resto.
     */
    public static int initialsColorForUser(String userId) {
        // Slots 2 and 3 are the #21A6A6 and #F4B942 entries. Reordering BLOCK_COLORS requires
        // updating this check.
        int slot = slot(userId);
        // Amarillo y aguamarina son luminosos; el resto usa blanco.
        return slot == 2 || slot == 3 ? DARK_INK : Color.WHITE;
    }
}
