/*
 * Lets the signed-in user edit their profile. onViewCreated binds the fields and dropdowns and
 * shows the worker or company section based on the session role. loadProfile then fetches the
 * server profile into currentUser and fills only the fields that are still empty, switching
 * sections if the server role differs. The save click copies field values onto that same object
 * and maps dropdown labels back to stored codes. If the display name changed, it first asks the
 * server whether the name is free and only then calls saveProfile. displayNameCheckGeneration is
 * shared by the blur check, the save check and onDestroyView, so that only the newest name-check
 * reply acts. A picked photo is previewed, encoded and uploaded on its own, apart from the profile
 * save.
 */
package com.valvivan.job.ui;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.valvivan.job.R;
import com.valvivan.job.data.JobFilter;
import com.valvivan.job.data.Repository;
import com.valvivan.job.data.SessionManager;
import com.valvivan.job.model.Job;
import com.valvivan.job.model.User;
import com.valvivan.job.util.NetworkImageLoader;
import com.valvivan.job.util.PhotoPayload;
import com.valvivan.job.util.PhotoPicker;
import com.valvivan.job.util.TextUtils;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Edicion del perfil. Los datos se cargan del servidor y solo se rellenan los campos
 * que aun esten vacios; al guardar se envia el perfil cargado con los cambios.
 */
public class EditProfileFragment extends Fragment {

    /**
     * Set as the field error for a taken name. clearDuplicateDisplayNameError compares against
     * this exact text, so it removes only this error and leaves any other error on the field.
     */
    private static final String DISPLAY_NAME_TAKEN_MESSAGE = "Ese nombre ya existe. Elige otro.";

    private TextInputEditText displayName, headline, skills, experience, availability, workModes;
    private TextInputEditText salaryMin, locality, phone, contactHours;
    private AutoCompleteTextView gender;
    private TextInputEditText birthDate;
    private TextInputEditText description, industry, website;
    private AutoCompleteTextView orgType, province, municipality, mobility, contactPreference, salaryPeriod;
    private ProgressBar progress;
    private View btnSave;
    /**
     * Holds the profile returned by loadProfile and stays null until then, so the save click and
     * the blur check do nothing before it arrives. The save click edits this object in place and
     * sends it, so fields the form does not show keep their server values.
     */
    private User currentUser;
    private boolean company;
    /**
     * Set once a profile arrives; setLoading keeps the save button disabled until then, even when
     * loading ends with an error.
     */
    private boolean profileLoaded;
    /**
     * True only while loadProfile writes the server name into the field, so the text watcher does
     * not count that write as a user edit.
     */
    private boolean assigningServerName;
    /**
     * Set by any other change to the name field; once set, loadProfile no longer replaces the name
     * with the server value.
     */
    private boolean displayNameTouched;
    /**
     * Incremented before each availability request and in onDestroyView, and each reply compares
     * it with the value it captured. For example, blur starts check 1 and then save starts check
     * 2; when check 1 answers it sees 2 and returns without acting.
     */
    private int displayNameCheckGeneration;
    /**
     * Server display name used as the baseline for deciding whether the name changed; it is set in
     * loadProfile.
     */
    private String originalDisplayName;
    private PhotoPicker photoPicker;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each stage of the callback re-checks isAdded and getView, because the pick result, the
        // encoded payload and the upload reply can arrive after the view is gone.
        photoPicker = new PhotoPicker(this, new PhotoPicker.Callback() {
            @Override public void onPhotoPicked(android.net.Uri uri) {
                if (!isAdded() || getView() == null) return;
                ImageView preview = getView().findViewById(R.id.edit_profile_photo_preview);
                NetworkImageLoader.loadLocal(preview, uri, null);
                preview.setVisibility(View.VISIBLE);
                // The preview already shows the local image at this point. If encoding or upload
                // fails, it keeps showing the picked image while a Snackbar reports the error.
                PhotoPayload.prepareAsync(requireContext(), uri, (payload, error) -> {
                    if (!isAdded() || getView() == null) return;
                    if (error != null || payload == null) {
                        Snackbar.make(requireView(), "No se pudo preparar la foto.", Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    // Uploads both encodings as the "profile" photo. On success the local URI is
                    // stored in the session, and bindProfilePhoto prefers that URI over server
                    // URLs when the screen is opened again.
                    Repository.get(requireContext()).uploadPhoto("profile", null,
                            payload.detailBase64, payload.thumbBase64, r -> {
                        if (!isAdded() || getView() == null) return;
                        if (r.ok) {
                            com.valvivan.job.data.SessionManager.get(requireContext())
                                    .setPhotoUri(uri.toString());
                            Snackbar.make(requireView(), "Foto de perfil actualizada.", Snackbar.LENGTH_SHORT).show();
                        } else {
                            Snackbar.make(requireView(), r.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                        }
                    });
                });
            }
            // A denial is ignored and shows no message.
            @Override public void onPhotoDenied(String reason) { }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SessionManager session = SessionManager.get(requireContext());
        // The initial role comes from the session, so a section is visible before the server
        // answers; loadProfile may switch it.
        company = "company".equals(session.getRole());

        displayName = view.findViewById(R.id.input_display_name);
        headline = view.findViewById(R.id.input_headline);
        skills = view.findViewById(R.id.input_skills);
        experience = view.findViewById(R.id.input_experience);
        availability = view.findViewById(R.id.input_availability);
        workModes = view.findViewById(R.id.input_work_modes);
        salaryMin = view.findViewById(R.id.input_salary_min);
        locality = view.findViewById(R.id.input_locality);
        phone = view.findViewById(R.id.input_phone);
        contactHours = view.findViewById(R.id.input_contact_hours);
        gender = view.findViewById(R.id.input_gender);
        birthDate = view.findViewById(R.id.input_birth_date);
        description = view.findViewById(R.id.input_description);
        industry = view.findViewById(R.id.input_industry);
        website = view.findViewById(R.id.input_website);
        orgType = view.findViewById(R.id.input_org_type);
        province = view.findViewById(R.id.input_province);
        municipality = view.findViewById(R.id.input_municipality);
        mobility = view.findViewById(R.id.input_mobility);
        salaryPeriod = view.findViewById(R.id.input_salary_period);
        contactPreference = view.findViewById(R.id.input_contact_preference);
        progress = view.findViewById(R.id.progress);
        btnSave = view.findViewById(R.id.btn_save);

        ImageView photoPreview = view.findViewById(R.id.edit_profile_photo_preview);
        // The user is null here, so only a photo URI stored in the session or the default icon can
        // show until the profile loads.
        bindProfilePhoto(photoPreview, session, null);

        LocationPicker.setup(province, municipality);
        UiUtils.setupDropdown(gender, new String[]{
                getString(R.string.gender_man),
                getString(R.string.gender_woman),
                getString(R.string.gender_unspecified)});
        UiUtils.setDebouncedClickListener(birthDate,
                v -> showBirthDatePicker(birthDate));
        UiUtils.setupDropdown(mobility, new String[]{
                getString(R.string.mobility_my_municipality),
                getString(R.string.mobility_my_province),
                getString(R.string.mobility_anywhere),
                getString(R.string.mobility_remote)});
        UiUtils.setupDropdown(salaryPeriod, Job.salaryPeriodLabels());
        UiUtils.setupDropdown(contactPreference, new String[]{
                getString(R.string.contact_whatsapp),
                getString(R.string.contact_call),
                getString(R.string.contact_email)});
        // Labels are built in User.ORG_TYPES order; the save click maps a label back to its code
        // by searching the same array.
        String[] orgLabels = new String[User.ORG_TYPES.length];
        for (int i = 0; i < orgLabels.length; i++) orgLabels[i] = User.orgTypeLabel(User.ORG_TYPES[i]);
        UiUtils.setupDropdown(orgType, orgLabels);

        view.findViewById(R.id.worker_fields).setVisibility(company ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.company_fields).setVisibility(company ? View.VISIBLE : View.GONE);
        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_back),
                v -> requireActivity().getOnBackPressedDispatcher().onBackPressed());

        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_profile_photo),
                v -> photoPicker.showChoice());

        // The session name is shown first; loadProfile replaces it with the server name unless the
        // user has already typed.
        displayName.setText(session.getDisplayName());
        displayName.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!assigningServerName) displayNameTouched = true;
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // Checking when focus leaves gives early feedback about a taken name; the save click still
        // runs its own check.
        displayName.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) checkDisplayNameOnBlur();
        });
        // loadProfile calls setLoading(true) while profileLoaded is still false, so save stays
        // disabled until the profile arrives.
        loadProfile(view);   // trae todos los datos del servidor

        // Returns until a server profile exists. nameChanged compares canonical forms, so "Ana
        // Perez" and "ana perez" count as unchanged and skip the server check, while the trimmed
        // text as typed is what gets stored.
        UiUtils.setDebouncedClickListener(btnSave, v -> {
        if (currentUser == null) return;
        String submittedName = UiUtils.text(displayName).trim();
        boolean nameChanged = !canonicalDisplayName(submittedName).equals(canonicalDisplayName(originalDisplayName));
        currentUser.displayName = submittedName;
        // Location, locality, phone and contact hours are written for both roles; the remaining
        // fields depend on company.
        currentUser.provinceCode = LocationPicker.provinceCode(province);
        currentUser.provinceName = LocationPicker.provinceName(province);
        currentUser.municipalityCode = LocationPicker.municipalityCode(province, municipality);
        currentUser.municipalityName = LocationPicker.municipalityName(province, municipality);
        currentUser.locality = UiUtils.text(locality);
        currentUser.phone = UiUtils.text(phone);
        currentUser.contactHours = UiUtils.text(contactHours);

        if (company) {
            currentUser.description = UiUtils.text(description);
            currentUser.industry = UiUtils.text(industry);
            currentUser.website = UiUtils.text(website);
            // If the text matches no label, the loop finds nothing and orgType keeps its previous
            // value.
            String org = UiUtils.text(orgType);
            for (String code : User.ORG_TYPES) {
                if (User.orgTypeLabel(code).equals(org)) { currentUser.orgType = code; break; }
            }
        } else {
            // Unlike the other dropdowns, an empty or unmatched gender selection overwrites the
            // stored value with "".
            String g = UiUtils.text(gender);
            if (g.equals(getString(R.string.gender_man))) currentUser.gender = "hombre";
            else if (g.equals(getString(R.string.gender_woman))) currentUser.gender = "mujer";
            else currentUser.gender = "";
            currentUser.birthDate = UiUtils.text(birthDate);
            currentUser.headline = UiUtils.text(headline);
            // Skills and work modes are entered as comma-separated text and stored as lists via
            // TextUtils; experience and salary go through UiUtils.parseIntOrNull.
            currentUser.skills = TextUtils.splitComma(UiUtils.text(skills));
            currentUser.experienceYears = UiUtils.parseIntOrNull(UiUtils.text(experience));
            currentUser.availability = UiUtils.text(availability);
            currentUser.workModes = TextUtils.splitComma(UiUtils.text(workModes));
            currentUser.salaryMin = UiUtils.parseIntOrNull(UiUtils.text(salaryMin));
            String m = UiUtils.text(mobility);
            if (m.equals(getString(R.string.mobility_my_municipality))) currentUser.mobilityScope = "mi_municipio";
            else if (m.equals(getString(R.string.mobility_my_province))) currentUser.mobilityScope = "mi_provincia";
            else if (m.equals(getString(R.string.mobility_anywhere))) currentUser.mobilityScope = "cualquier_lugar";
            else if (m.equals(getString(R.string.mobility_remote))) currentUser.mobilityScope = "remoto";
            // Un texto que no reconozcamos se ignora en vez de borrar el dato anterior.
            currentUser.preferredSalaryPeriod = Job.salaryPeriodFromLabel(UiUtils.text(salaryPeriod));
            // Contact preference also keeps its previous value when the text matches none of the
            // three labels.
            String p = UiUtils.text(contactPreference);
            if (p.equals(getString(R.string.contact_whatsapp))) currentUser.contactPreference = "whatsapp";
            else if (p.equals(getString(R.string.contact_call))) currentUser.contactPreference = "llamada";
            else if (p.equals(getString(R.string.contact_email))) currentUser.contactPreference = "correo";
        }

        // An unchanged name needs no availability check; only a leftover taken-name error is
        // cleared before saving.
        if (!nameChanged) {
            clearDuplicateDisplayNameError();
            saveProfile(currentUser, view);
            return;
        }

        // The captured generation lets this reply be dropped if onDestroyView or a newer check ran
        // first. Loading stays on through the check and into saveProfile, so the button stays
        // disabled the whole time.
        int checkGeneration = ++displayNameCheckGeneration;
        setLoading(true);
        Repository.get(requireContext()).checkDisplayName(submittedName, result -> {
            if (!isAdded() || checkGeneration != displayNameCheckGeneration) return;
            // When the request fails, nothing is saved and the user stays on the screen with the
            // message.
            if (!result.ok) {
                setLoading(false);
                Snackbar.make(view, result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                return;
            }
            // Only Boolean.TRUE counts as available; a null or false result both mark the name as
            // taken.
            if (!Boolean.TRUE.equals(result.data)) {
                setLoading(false);
                displayName.setError(DISPLAY_NAME_TAKEN_MESSAGE);
                return;
            }
            clearDuplicateDisplayNameError();
            saveProfile(currentUser, view);
        });
        });
    }

    /**
     * Normalises a name for comparison. Null becomes "", the ends are trimmed, runs of whitespace
     * collapse to one space, and the text is lower-cased with Locale.ROOT so the device language
     * does not change the result. For example, " Ana\tPérez " becomes "ana pérez".
     */
    private String canonicalDisplayName(String value) {
        return (value == null ? "" : value.trim().replaceAll("\\s+", " ")).toLowerCase(Locale.ROOT);
    }

    /**
     * Skipped while the progress bar is visible. Incrementing the generation during a save check
     * would make that save's reply return early, leaving loading on.
     */
    private void checkDisplayNameOnBlur() {
        if (currentUser == null || progress.getVisibility() == View.VISIBLE) return;
        String submittedName = UiUtils.text(displayName).trim();
        // An empty name starts no check and leaves any error in place.
        if (submittedName.isEmpty()) return;
        if (canonicalDisplayName(submittedName).equals(canonicalDisplayName(originalDisplayName))) {
            clearDuplicateDisplayNameError();
            return;
        }
        int checkGeneration = ++displayNameCheckGeneration;
        Repository.get(requireContext()).checkDisplayName(submittedName, result -> {
            if (!isAdded() || checkGeneration != displayNameCheckGeneration) return;
            // The reply is also ignored if the field text changed since the request or the request
            // failed; failures show nothing here.
            if (!submittedName.equals(UiUtils.text(displayName).trim()) || !result.ok) return;
            if (Boolean.TRUE.equals(result.data)) clearDuplicateDisplayNameError();
            else displayName.setError(DISPLAY_NAME_TAKEN_MESSAGE);
        });
    }

    /**
     * Removes only the taken-name error, so other error text set on the field stays.
     */
    private void clearDuplicateDisplayNameError() {
        CharSequence error = displayName.getError();
        if (error == null || !DISPLAY_NAME_TAKEN_MESSAGE.contentEquals(error)) return;
        displayName.setError(null);
    }

    /**
     * On success it stores a non-negative profilePercent in the session, shows a message and
     * leaves the screen through the back dispatcher. A DISPLAY_NAME_TAKEN code covers a name taken
     * between the availability check and the save.
     */
    private void saveProfile(User updatedProfile, View view) {
        setLoading(true);
        Repository.get(requireContext()).updateProfile(updatedProfile, result -> {
            if (!isAdded() || getView() == null) return;
            setLoading(false);
            if (result.ok) {
                // A negative percent is treated as absent, and the session keeps its previous
                // value.
                if (result.data != null && result.data.profilePercent >= 0) {
                    SessionManager.get(requireContext()).setProfilePercent(result.data.profilePercent);
                }
                // El Snackbar se ancla al contenedor de la actividad, que sigue visible al cerrar esta pantalla.
                View anchor = requireActivity().findViewById(R.id.fragment_container);
                Snackbar.make(anchor != null ? anchor : view,
                        "Perfil actualizado. ¡Gracias por cuidarlo!", Snackbar.LENGTH_SHORT).show();
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
            } else if ("DISPLAY_NAME_TAKEN".equals(result.errorCode)) {
                displayName.setError(DISPLAY_NAME_TAKEN_MESSAGE);
            } else {
                Snackbar.make(view, result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Once restored state is applied, LocationPicker refreshes the municipality options from the
     * province field.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        LocationPicker.refreshMunicipalities(province, municipality);
    }

    /**
     * Any reply after the view is gone is dropped. On success it fills only empty fields, so text
     * restored from saved state or typed before the reply arrived is kept.
     */
    private void loadProfile(View root) {
        setLoading(true);
        Repository.get(requireContext()).me(r -> {
            if (!isAdded() || getView() == null) return;
            if (r.ok && r.data != null) {
                currentUser = r.data;
                originalDisplayName = currentUser.displayName;
                bindProfilePhoto(root.findViewById(R.id.edit_profile_photo_preview),
                        com.valvivan.job.data.SessionManager.get(requireContext()), currentUser);
                profileLoaded = true;
                // La cuenta manda: si el servidor dice que es otro rol, se adapta la pantalla.
                boolean serverCompany = !currentUser.isWorker();
                if (company != serverCompany) {
                    company = serverCompany;
                    root.findViewById(R.id.worker_fields).setVisibility(company ? View.GONE : View.VISIBLE);
                    root.findViewById(R.id.company_fields).setVisibility(company ? View.VISIBLE : View.GONE);
                }
                // The server name replaces the session name only if the user has not typed and the
                // server value is not blank.
                if (!displayNameTouched && currentUser.displayName != null
                        && !currentUser.displayName.trim().isEmpty()) {
                    assigningServerName = true;
                    displayName.setText(currentUser.displayName);
                    assigningServerName = false;
                }
                // profileLoaded is already true here, so this call enables the save button.
                setLoading(false);

                if (currentUser.provinceCode != null && !currentUser.provinceCode.isEmpty()
                        && UiUtils.text(province).isEmpty()) {
                    LocationPicker.setSelection(province, municipality,
                            currentUser.provinceCode, currentUser.municipalityName);
                }
                setIfEmpty(locality, currentUser.locality);
                setIfEmpty(phone, currentUser.phone);
                setIfEmpty(contactHours, currentUser.contactHours);

                // This isWorker branch matches the company value set above, so only fields of the
                // visible section are filled.
                if (currentUser.isWorker()) {
                    if (currentUser.gender != null && !currentUser.gender.isEmpty()
                            && UiUtils.text(gender).isEmpty()) {
                        // Passing false to setText keeps the dropdown from filtering and opening
                        // while the value is filled in.
                        gender.setText(genderLabel(currentUser.gender), false);
                    }
                    setIfEmpty(birthDate, currentUser.birthDate);
                    setIfEmpty(headline, currentUser.headline);
                    setIfEmpty(skills, TextUtils.joinComma(currentUser.skills));
                    // A null number leaves the field untouched rather than writing "null".
                    if (currentUser.experienceYears != null) setIfEmpty(experience, String.valueOf(currentUser.experienceYears));
                    setIfEmpty(availability, currentUser.availability);
                    setIfEmpty(workModes, TextUtils.joinComma(currentUser.workModes));
                    if (currentUser.salaryMin != null) setIfEmpty(salaryMin, String.valueOf(currentUser.salaryMin));
                    if (currentUser.mobilityScope != null && !currentUser.mobilityScope.isEmpty()
                            && UiUtils.text(mobility).isEmpty()) {
                        mobility.setText(JobFilter.mobilityScopeLabel(currentUser.mobilityScope), false);
                    }
                    if (currentUser.preferredSalaryPeriod != null && !currentUser.preferredSalaryPeriod.isEmpty()
                            && UiUtils.text(salaryPeriod).isEmpty()) {
                        salaryPeriod.setText(Job.salaryPeriodLabel(currentUser.preferredSalaryPeriod), false);
                    }
                    if (currentUser.contactPreference != null && !currentUser.contactPreference.isEmpty()
                            && UiUtils.text(contactPreference).isEmpty()) {
                        contactPreference.setText(contactPreferenceLabel(currentUser.contactPreference), false);
                    }
                } else {
                    setIfEmpty(description, currentUser.description);
                    setIfEmpty(industry, currentUser.industry);
                    setIfEmpty(website, currentUser.website);
                    if (currentUser.orgType != null && !currentUser.orgType.isEmpty()
                            && UiUtils.text(orgType).isEmpty()) {
                        orgType.setText(User.orgTypeLabel(currentUser.orgType), false);
                    }
                }
            } else {
                // profileLoaded stays false, so save remains disabled; the Retry action runs
                // loadProfile again with the same root.
                setLoading(false);
                Snackbar.make(root, r.friendlyMessage(), Snackbar.LENGTH_LONG)
                        .setAction(R.string.retry, v -> loadProfile(root)).show();
            }
        });
    }

    /**
     * Maps a stored code to its label. An unknown code is shown as is; on save it matches no
     * label, so the stored code stays unchanged.
     */
    private String contactPreferenceLabel(String value) {
        switch (value) {
            case "llamada": return getString(R.string.contact_call);
            case "correo": return getString(R.string.contact_email);
            case "whatsapp": return getString(R.string.contact_whatsapp);
            default: return value;
        }
    }

    /**
     * An unknown code gives "", leaving the field empty; saving then writes "" through the save
     * click's gender branch.
     */
    private String genderLabel(String value) {
        switch (value) {
            case "hombre": return getString(R.string.gender_man);
            case "mujer": return getString(R.string.gender_woman);
            default: return "";
        }
    }

    /**
     * Works in UTC because MaterialDatePicker selections are UTC-midnight milliseconds. The picker
     * opens 25 years before today unless the field holds a valid yyyy-MM-dd date that is not after
     * today, and it limits choices to 1900-01-01 through today.
     */
    private void showBirthDatePicker(TextInputEditText target) {
        TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
        Calendar today = Calendar.getInstance(utcTimeZone, Locale.US);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long todayStart = today.getTimeInMillis();
        // 86,399,999 ms is one day minus one millisecond (24 × 60 × 60 × 1000 − 1), so todayEnd is
        // the last millisecond of today in UTC.
        long todayEnd = todayStart + 86_399_999L;

        Calendar minAge = (Calendar) today.clone();
        minAge.add(Calendar.YEAR, -25);
        Long selectedBirthDate = minAge.getTimeInMillis();

        String currentDate = UiUtils.text(target);
        String[] parts = currentDate.split("-");
        if (parts.length == 3) {
            try {
                Calendar savedDate = Calendar.getInstance(utcTimeZone, Locale.US);
                // clear() zeroes the time so the value is UTC midnight, as picker selections are.
                // Non-lenient mode makes getTimeInMillis throw for dates like 2001-02-30;
                // NumberFormatException is also an IllegalArgumentException, so bad numbers are
                // caught below too.
                savedDate.clear();
                savedDate.setLenient(false);
                savedDate.set(Integer.parseInt(parts[0]),
                        Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
                // A future date is ignored and the default open date is used.
                if (savedDate.getTimeInMillis() <= todayStart) {
                    selectedBirthDate = savedDate.getTimeInMillis();
                }
            } catch (IllegalArgumentException ignored) {
                // Si una edicion parcial dejo una fecha incompleta, se abre en el rango permitido.
            }
        }

        Calendar minimumDate = Calendar.getInstance(utcTimeZone, Locale.US);
        minimumDate.clear();
        minimumDate.set(1900, Calendar.JANUARY, 1);
        CalendarConstraints constraints = new CalendarConstraints.Builder()
                .setStart(minimumDate.getTimeInMillis())
                .setEnd(todayEnd)
                .setOpenAt(selectedBirthDate)
                .setValidator(DateValidatorPointBackward.before(todayEnd))
                .build();

        MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker()
                .setTitleText(R.string.birth_date)
                .setSelection(selectedBirthDate)
                .setCalendarConstraints(constraints)
                .build();
        // Formats the selection back in UTC as yyyy-MM-dd, for example 2000-03-07, which is the
        // same format parsed above when the picker reopens.
        picker.addOnPositiveButtonClickListener((MaterialPickerOnPositiveButtonClickListener<Long>) selection -> {
            Calendar selectedDate = Calendar.getInstance(utcTimeZone, Locale.US);
            selectedDate.setTimeInMillis(selection);
            target.setText(String.format(Locale.US, "%04d-%02d-%02d",
                    selectedDate.get(Calendar.YEAR),
                    selectedDate.get(Calendar.MONTH) + 1,
                    selectedDate.get(Calendar.DAY_OF_MONTH)));
        });
        picker.show(getParentFragmentManager(), "birth-date-edit");
    }

    /**
     * Tries the session's local photo first. If loading it throws, it falls back to the server
     * thumbnail, then the full photo URL, then the default icon.
     */
    private void bindProfilePhoto(ImageView preview, SessionManager session, @Nullable User currentUser) {
        String localUri = session.getPhotoUri();
        if (localUri != null && !localUri.isEmpty()) {
            try {
                NetworkImageLoader.loadLocal(preview, android.net.Uri.parse(localUri), null);
                preview.setVisibility(View.VISIBLE);
                return;
            } catch (RuntimeException ignored) {
                // A stale local file should not prevent showing the server-side photo below.
            }
        }
        // The thumbnail is used when non-empty; otherwise photoUrl, which may itself be null or
        // empty and then leads to the default icon.
        String remoteUrl = currentUser == null ? "" :
                currentUser.photoThumbUrl != null && !currentUser.photoThumbUrl.isEmpty()
                ? currentUser.photoThumbUrl : currentUser.photoUrl;
        if (remoteUrl != null && !remoteUrl.isEmpty()) {
            preview.setVisibility(View.VISIBLE);
            NetworkImageLoader.load(preview, remoteUrl);
        } else {
            preview.setImageResource(R.drawable.ic_user);
            preview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes only when the field is empty, so text already present is never overwritten.
     */
    private static void setIfEmpty(TextView field, String value) {
        if (field.getText() == null || field.getText().toString().isEmpty()) {
            field.setText(value);
        }
    }

    /**
     * Called with true before every server request and with false on each reply that the screen
     * handles.
     */
    private void setLoading(boolean loading) {
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        // No se permite guardar mientras carga ni antes de tener el perfil del servidor.
        btnSave.setEnabled(!loading && profileLoaded);
    }

    @Override
    public void onDestroyView() {
        // Invalidates pending name checks. Their callbacks check isAdded, but a fragment kept on
        // the back stack can stay added after its view is destroyed, and the generation check
        // stops them touching the old view.
        displayNameCheckGeneration++;
        super.onDestroyView();
    }
}
