/*
 * Lets the user edit a job filter in a bottom sheet and hands the result back through the parent
 * fragment manager. newInstance stores a copy of the caller's filter as a nested Bundle in the
 * arguments. onViewCreated rebuilds it into current, fills the dropdowns, text fields and check
 * boxes from it, and wires the two buttons. Apply builds a new filter from the widgets, carrying
 * over only the search text and sort order from current. Clear sends an empty filter. Both buttons
 * publish through deliver and then dismiss the sheet.
 */
package com.valvivan.job.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valvivan.job.R;
import com.valvivan.job.data.CubaCatalog;
import com.valvivan.job.data.JobFilter;
import com.valvivan.job.data.SeedData;
import com.valvivan.job.model.Job;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Panel de filtros avanzados en BottomSheet. Usa la provincia -> municipio.
 *
 * <ul>
 *   <li>Trabaja sobre una <b>copia</b> del {@link JobFilter} actual.</li>
 *   <li>Aplicar publica el filtro completo (incluida provincia) como resultado de fragmento;
 *       la búsqueda y el orden se conservan de la copia.</li>
 *   <li>Limpiar entrega un {@link JobFilter} vacío.</li>
 * </ul>
 */
public class FilterSheetFragment extends BottomSheetDialogFragment {

    /**
     * Argument key for the bundled filter; it has the same string as KEY_FILTER but is used in the
     * arguments Bundle, not in the result.
     */
    private static final String ARG_FILTER = "filter";

    /**
     * A listener must register on the parent fragment manager under REQUEST_KEY and read the
     * nested filter Bundle under KEY_FILTER.
     */
    public static final String KEY_FILTER = "filter";
    public static final String REQUEST_KEY = "filters_applied";

    /**
     * Filter rebuilt from the arguments in onViewCreated; Apply reads only q and sort from it, and
     * the widgets supply every other field.
     */
    private JobFilter current;
    /**
     * The location fields are kept as fields because onViewStateRestored needs them after
     * onViewCreated has assigned them.
     */
    private AutoCompleteTextView municipality;
    private AutoCompleteTextView province;

    /** Crea el panel con una copia del filtro actual (búsqueda/orden incluidos). */
    public static FilterSheetFragment newInstance(JobFilter current) {
        FilterSheetFragment f = new FilterSheetFragment();
        Bundle args = new Bundle();
        // A null filter becomes a fresh JobFilter, so the arguments hold a filter even when the
        // caller has none.
        JobFilter copy = current != null ? current.copy() : new JobFilter();
        args.putBundle(ARG_FILTER, copy.toBundle());
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sheet_filters, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        current = JobFilter.fromBundle(getArguments() != null ? getArguments().getBundle(ARG_FILTER) : null);

        AutoCompleteTextView inCategory = view.findViewById(R.id.input_category);
        province = view.findViewById(R.id.input_province);
        municipality = view.findViewById(R.id.input_municipality);
        AutoCompleteTextView inMobility = view.findViewById(R.id.input_mobility);
        AutoCompleteTextView inMode = view.findViewById(R.id.input_mode);
        AutoCompleteTextView inContract = view.findViewById(R.id.input_contract);
        TextInputEditText inMin = view.findViewById(R.id.input_salary_min);
        TextInputEditText inMax = view.findViewById(R.id.input_salary_max);
        TextInputEditText inMatch = view.findViewById(R.id.input_min_match);
        CheckBox chkVerified = view.findViewById(R.id.check_verified);
        CheckBox chkWithSalary = view.findViewById(R.id.check_salary);

        UiUtils.setupDropdown(inCategory, SeedData.CATEGORIES);
        LocationPicker.setup(province, municipality);
        UiUtils.setupDropdown(inMobility, new String[]{
                getString(R.string.mobility_my_municipality),
                getString(R.string.mobility_my_province),
                getString(R.string.mobility_anywhere),
                getString(R.string.mobility_remote)});
        UiUtils.setupDropdown(inMode, new String[]{"Presencial", "Híbrido", "Remoto", "Por zonas"});
        UiUtils.setupDropdown(inContract, new String[]{"Tiempo completo", "Medio tiempo", "Temporal",
                "Por proyecto", "Indefinido", "Prácticas"});

        if (current.category != null) inCategory.setText(current.category, false);
        // Location is restored only for a non-empty province code. The municipality name is found
        // by searching that province's list for the stored code, and a null or unmatched code
        // gives an empty name, which setSelection skips.
        if (current.provinceCode != null && !current.provinceCode.isEmpty()) {
            LocationPicker.setSelection(province, municipality, current.provinceCode,
                    current.municipalityCode == null ? ""
                            : municipalityNameFromCode(current.provinceCode, current.municipalityCode));
        }
        // The filter stores internal codes, so they are turned back into the labels the dropdowns
        // show; passing false keeps the suggestion list from filtering and popping up.
        if (current.mobilityScope != null) inMobility.setText(JobFilter.mobilityScopeLabel(current.mobilityScope), false);
        if (current.workMode != null) inMode.setText(Job.workModeLabel(current.workMode), false);
        if (current.contractType != null) inContract.setText(Job.contractLabel(current.contractType), false);
        if (current.minSalary != null) inMin.setText(String.valueOf(current.minSalary));
        if (current.maxSalary != null) inMax.setText(String.valueOf(current.maxSalary));
        // A minimum match of 0 leaves the field blank, so zero and no minimum look the same to the
        // user.
        if (current.minMatch > 0) inMatch.setText(String.valueOf(current.minMatch));
        chkVerified.setChecked(current.verifiedOnly);
        chkWithSalary.setChecked(current.onlyWithSalary);

        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_clear), v -> {
            // Unlike Apply, Clear also drops the search text and sort order because it delivers a
            // brand-new JobFilter.
            JobFilter cleared = new JobFilter();
            deliver(cleared);
            dismiss();
        });

        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_apply), v -> {
            JobFilter f = new JobFilter();
            // Conservar búsqueda y orden de la copia actual.
            f.q = current.q;
            f.sort = current.sort;

            // Blank text maps to null, so an empty field means no restriction.
            String c = UiUtils.text(inCategory);
            f.category = c.isEmpty() ? null : c;

            // Province and municipality are read back as catalog codes, not typed text; a name the
            // catalog does not resolve gives an empty code and so null. The municipality code also
            // depends on the province field, so a municipality without a valid province is
            // dropped.
            String prov = LocationPicker.provinceCode(province);
            f.provinceCode = prov.isEmpty() ? null : prov;
            String mun = LocationPicker.municipalityCode(province, municipality);
            f.municipalityCode = mun.isEmpty() ? null : mun;

            String mobility = UiUtils.text(inMobility);
            // Labels are matched against the same localized strings used to fill the dropdown;
            // text that matches none leaves mobilityScope as the new filter set it.
            if (mobility.equals(getString(R.string.mobility_my_municipality))) {
                f.mobilityScope = "mi_municipio";
            } else if (mobility.equals(getString(R.string.mobility_my_province))) {
                f.mobilityScope = "mi_provincia";
            } else if (mobility.equals(getString(R.string.mobility_anywhere))) {
                f.mobilityScope = "cualquier_lugar";
            } else if (mobility.equals(getString(R.string.mobility_remote))) {
                f.mobilityScope = "remoto";
            }

            // Labels are lowercased and two need mapping: "Híbrido" becomes "hibrido" and "Por
            // zonas" becomes "por_zonas". "Presencial" and "Remoto" pass through as "presencial"
            // and "remoto", and any other typed text is stored lowercased as is.
            String mode = UiUtils.text(inMode).toLowerCase();
            if (mode.isEmpty()) f.workMode = null;
            else if (mode.equals("híbrido")) f.workMode = "hibrido";
            else if (mode.equals("por zonas")) f.workMode = "por_zonas";
            else f.workMode = mode;

            // Each listed label maps to its snake_case code; any other text leaves contractType as
            // the new filter set it.
            String contract = UiUtils.text(inContract);
            if (contract.equals("Tiempo completo")) f.contractType = "tiempo_completo";
            else if (contract.equals("Medio tiempo")) f.contractType = "medio_tiempo";
            else if (contract.equals("Temporal")) f.contractType = "temporal";
            else if (contract.equals("Por proyecto")) f.contractType = "por_proyecto";
            else if (contract.equals("Indefinido")) f.contractType = "indefinido";
            else if (contract.equals("Prácticas")) f.contractType = "practicas";

            f.minSalary = UiUtils.parseIntOrNull(UiUtils.text(inMin));
            f.maxSalary = UiUtils.parseIntOrNull(UiUtils.text(inMax));
            Integer match = UiUtils.parseIntOrNull(UiUtils.text(inMatch));
            // The percentage is clamped to 0..100: 150 becomes 100, -5 becomes 0, and blank or
            // unparsable text becomes 0.
            f.minMatch = match == null ? 0 : Math.max(0, Math.min(100, match));
            f.verifiedOnly = chkVerified.isChecked();
            f.onlyWithSalary = chkWithSalary.isChecked();

            deliver(f);
            dismiss();
        });
    }

    /**
     * Searches the province's municipalities one by one, deriving each code and comparing it with
     * the stored one; it returns the matching display name, or an empty string when none matches.
     */
    private static String municipalityNameFromCode(String provinceCode, String municipalityCode) {
        for (String municipality : CubaCatalog.municipalities(provinceCode)) {
            if (CubaCatalog.municipalityCode(provinceCode, municipality).equals(municipalityCode)) {
                return municipality;
            }
        }
        return "";
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // This runs after the framework has restored the province text, so the municipality
        // suggestions are reloaded for that province without clearing the restored municipality
        // text.
        LocationPicker.refreshMunicipalities(province, municipality);
    }

    private void deliver(JobFilter result) {
        Bundle out = new Bundle();
        out.putBundle(KEY_FILTER, result.toBundle());
        // The outer Bundle wraps the filter Bundle under KEY_FILTER and is posted under
        // REQUEST_KEY for the listener on the parent fragment manager.
        getParentFragmentManager().setFragmentResult(REQUEST_KEY, out);
    }
}
