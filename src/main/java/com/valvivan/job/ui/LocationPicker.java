/*
 * Links a province field and a municipality field to the catalog. setup fills the province
 * dropdown. Choosing a province replaces the municipality suggestions with that province's list
 * and clears the municipality text, and an optional callback runs after either choice. The
 * remaining static methods read the fields back as catalog names or codes, returning an empty
 * string when the text does not resolve, or restore a saved selection.
 */
package com.valvivan.job.ui;

import android.widget.AutoCompleteTextView;

import androidx.annotation.Nullable;

import com.valvivan.job.data.CubaCatalog;

/**
 * Conecta los campos editables de provincia y municipio. Al elegir una provincia se cargan
 * sus municipios como sugerencias y se vacía el campo de municipio.
 */
public final class LocationPicker {

    private LocationPicker() { }

    public static void setup(AutoCompleteTextView province, AutoCompleteTextView municipality) {
        // Same wiring, with no change callback.
        setup(province, municipality, null);
    }

    public static void setup(AutoCompleteTextView province, AutoCompleteTextView municipality,
                             @Nullable Runnable onLocationChanged) {
        UiUtils.setupDropdown(province, CubaCatalog.provinceNames());

        province.setOnItemClickListener((parent, view, position, id) -> {
            // The list is filtered by what was typed, so the code is looked up by the chosen name.
            String chosen = String.valueOf(parent.getItemAtPosition(position));
            // Replacing the text here discards a municipality that belonged to the previously
            // chosen province.
            loadMunicipalities(municipality, CubaCatalog.provinceCodeByName(chosen));
            if (onLocationChanged != null) onLocationChanged.run();
        });

        municipality.setOnItemClickListener((parent, view, position, id) -> {
            if (onLocationChanged != null) onLocationChanged.run();
        });

        // If the province field already holds a resolvable name, its suggestions are loaded
        // without touching the municipality text.
        refreshMunicipalities(province, municipality);
    }

    /** Actualiza sugerencias tras restaurar un BottomSheet sin modificar el texto existente. */
    public static void refreshMunicipalities(AutoCompleteTextView province,
                                             AutoCompleteTextView municipality) {
        // An empty code, from blank or unresolved province text, leaves the municipality
        // suggestions as they were.
        String provinceCode = provinceCode(province);
        if (!provinceCode.isEmpty()) {
            loadMunicipalities(municipality, provinceCode, false);
        }
    }

    private static void loadMunicipalities(AutoCompleteTextView municipality, String provinceCode) {
        loadMunicipalities(municipality, provinceCode, true);
    }

    private static void loadMunicipalities(AutoCompleteTextView municipality, String provinceCode,
                                           boolean replaceText) {
        String[] municipalities = CubaCatalog.municipalities(provinceCode);
        UiUtils.setupDropdown(municipality, municipalities);
        municipality.setEnabled(true);
        if (replaceText) municipality.setText("");
    }

    /** Restaura la provincia a partir de su código y el municipio a partir de su nombre. */
    public static void setSelection(AutoCompleteTextView province, AutoCompleteTextView municipality,
                                    String provinceCode, String municipalityName) {
        String provinceName = CubaCatalog.provinceName(provinceCode);
        // An unknown code leaves both fields untouched.
        if (provinceName.isEmpty()) return;
        // Passing false stops the dropdown from filtering and showing suggestions while the text
        // is set in code.
        province.setText(provinceName, false);
        UiUtils.setupDropdown(municipality, CubaCatalog.municipalities(provinceCode));
        municipality.setEnabled(true);
        if (municipalityName != null && !municipalityName.isEmpty()) {
            municipality.setText(municipalityName, false);
        }
    }

    public static String provinceCode(AutoCompleteTextView province) {
        return CubaCatalog.provinceCodeByName(UiUtils.text(province));
    }

    public static String provinceName(AutoCompleteTextView province) {
        String text = UiUtils.text(province);
        return CubaCatalog.isValidProvince(CubaCatalog.provinceCodeByName(text)) ? text : "";
    }

    public static String municipalityName(AutoCompleteTextView province,
                                          AutoCompleteTextView municipality) {
        String provinceCode = provinceCode(province);
        String text = UiUtils.text(municipality);
        if (provinceCode.isEmpty() || text.isEmpty()) return "";
        // Only a name the catalog accepts for the current province is returned; other text typed
        // into the field counts as no municipality.
        return CubaCatalog.isValidMunicipality(provinceCode, text) ? text : "";
    }

    public static String municipalityCode(AutoCompleteTextView province,
                                          AutoCompleteTextView municipality) {
        String provinceCode = provinceCode(province);
        String name = municipalityName(province, municipality);
        // The code is derived from the province code and the validated name, so a name that is
        // valid only under another province yields an empty string.
        return name.isEmpty() ? "" : CubaCatalog.municipalityCode(provinceCode, name);
    }
}
