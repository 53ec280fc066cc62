/*
 * Runs a three-step worker sign-up form: step 1 holds the account fields, and later steps collect
 * optional profile data that Skip leaves out. Next on step 1 validates locally, then asks the
 * server whether the combined first and last name is free before moving on. Submitting checks the
 * name again, builds a RegisterRequest from the fields and calls Repository.register. The step
 * number and a generation counter are shared state: every name check bumps the counter, and
 * callbacks drop results from older checks. A pending Google sign-in in SessionManager prefills
 * the form and removes the password. A picked photo's URI is kept there and uploaded after a
 * successful registration.
 */
package com.valvivan.job.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.valvivan.job.R;
import com.valvivan.job.data.RegisterRequest;
import com.valvivan.job.data.Repository;
import com.valvivan.job.data.SessionManager;
import com.valvivan.job.model.Job;
import com.valvivan.job.util.AnimUtils;
import com.valvivan.job.util.NetworkImageLoader;
import com.valvivan.job.util.PhotoPayload;
import com.valvivan.job.util.PhotoPicker;
import com.valvivan.job.util.TextUtils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class RegisterWorkerFragment extends Fragment {

    /**
     * Current visible step, from 1 to 3. Only showStep assigns it, and it is the only form state
     * saved in onSaveInstanceState.
     */
    private int step = 1;
    private View step1;
    private View step2;
    private View step3;
    private MaterialButton btnNext;
    private View btnSkip;
    private TextView stepLabel;
    private LinearProgressIndicator stepProgress;
    private ProgressBar progress;
    private TextInputEditText firstName;

    /**
     * Built in onCreate, before any view exists, so its callbacks must check that the fragment is
     * still added and still has a view.
     */
    private PhotoPicker photoPicker;
    private ImageView photoPreview;
    private TextInputEditText lastName;
    private TextInputEditText email;
    private TextInputEditText password;
    private TextInputEditText phone;
    private AutoCompleteTextView gender;
    private TextInputEditText birthDate;
    private TextInputEditText headline;
    private TextInputEditText skills;
    private TextInputEditText experience;
    private TextInputEditText salaryMin;
    private TextInputEditText salaryMax;
    private TextInputEditText locality;
    private TextInputEditText contactHours;
    private AutoCompleteTextView province;
    private AutoCompleteTextView municipality;
    private AutoCompleteTextView workMode;
    private AutoCompleteTextView availability;
    private AutoCompleteTextView mobility;
    private AutoCompleteTextView salaryPeriod;
    private AutoCompleteTextView contactPreference;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    private CheckBox terms;
    private CheckBox relocate;
    private CheckBox remote;

    /**
     * Used both as the error text and as a marker: clearDuplicateWorkerNameError removes
     * firstName's error only when it is exactly this text, so a required-field error stays in
     * place.
     */
    private static final String DISPLAY_NAME_TAKEN_MESSAGE = "Ese nombre ya existe. Elige otro.";

    // Incremented per name check so stale async results are ignored.
    private int displayNameCheckGeneration;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photoPicker = new PhotoPicker(this, new PhotoPicker.Callback() {
            @Override
            public void onPhotoPicked(Uri uri) {
                // A result can arrive after the view is gone, and a null URI gives nothing to
                // show.
                if (!isAdded() || getView() == null || uri == null) return;
                // The URI goes into SessionManager rather than a field, so onViewCreated and
                // uploadRegistrationPhoto can read it back later.
                SessionManager.get(requireContext()).setPhotoUri(uri.toString());
                if (photoPreview != null) {
                    NetworkImageLoader.loadLocal(photoPreview, uri, null);
                    photoPreview.setVisibility(View.VISIBLE);
                }
                Snackbar.make(requireView(), R.string.photo_added, Snackbar.LENGTH_SHORT).show();
            }

            @Override
            public void onPhotoDenied(String errorCode) {
                if (!isAdded() || getView() == null) return;
                // Only the code "camera_error" gets the error message; any other code, null
                // included, is shown as a denial.
                int msg = "camera_error".equals(errorCode) ? R.string.camera_error : R.string.camera_denied;
                Snackbar.make(requireView(), msg, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register_worker, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Field texts are not put into this bundle; only the step number is.
        outState.putInt("step", step);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainActivity activity = (MainActivity) requireActivity();

        step1 = view.findViewById(R.id.step1);
        step2 = view.findViewById(R.id.step2);
        step3 = view.findViewById(R.id.step3);
        btnNext = view.findViewById(R.id.btn_next);
        btnSkip = view.findViewById(R.id.btn_skip);
        stepLabel = view.findViewById(R.id.step_label);
        stepProgress = view.findViewById(R.id.step_progress);
        progress = view.findViewById(R.id.progress);
        firstName = view.findViewById(R.id.input_first_name);
        lastName = view.findViewById(R.id.input_last_name);
        email = view.findViewById(R.id.input_email);
        password = view.findViewById(R.id.input_password);
        phone = view.findViewById(R.id.input_phone);
        gender = view.findViewById(R.id.input_gender);
        birthDate = view.findViewById(R.id.input_birth_date);
        headline = view.findViewById(R.id.input_headline);
        skills = view.findViewById(R.id.input_skills);
        experience = view.findViewById(R.id.input_experience);
        salaryMin = view.findViewById(R.id.input_salary_min);
        salaryMax = view.findViewById(R.id.input_salary_max);
        locality = view.findViewById(R.id.input_locality);
        contactHours = view.findViewById(R.id.input_contact_hours);
        province = view.findViewById(R.id.input_province);
        municipality = view.findViewById(R.id.input_municipality);
        workMode = view.findViewById(R.id.input_work_mode);
        availability = view.findViewById(R.id.input_availability);
        mobility = view.findViewById(R.id.input_mobility);
        salaryPeriod = view.findViewById(R.id.input_salary_period);
        contactPreference = view.findViewById(R.id.input_contact_preference);
        emailLayout = view.findViewById(R.id.layout_email);
        passwordLayout = view.findViewById(R.id.layout_password);
        terms = view.findViewById(R.id.check_terms);
        relocate = view.findViewById(R.id.check_relocate);
        remote = view.findViewById(R.id.check_remote);

        // Leaving the last-name field starts a background check of the full display name.
        lastName.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) checkWorkerDisplayNameOnBlur();
        });

        LocationPicker.setup(province, municipality);
        UiUtils.setupDropdown(gender, new String[]{
                getString(R.string.gender_man),
                getString(R.string.gender_woman)
        });
        UiUtils.setDebouncedClickListener(birthDate, v -> showBirthDatePicker(birthDate));
        // Fixed labels; Job.workModeFromLabel turns the chosen label back into a value at submit.
        UiUtils.setupDropdown(workMode, new String[]{
                "Presencial",
                "Híbrido",
                "Remoto",
                "Por zonas"
        });
        UiUtils.setupDropdown(availability, new String[]{
                "Inmediata",
                "En 2 semanas",
                "En 1 mes"
        });
        UiUtils.setupDropdown(mobility, new String[]{
                getString(R.string.mobility_my_municipality),
                getString(R.string.mobility_my_province),
                getString(R.string.mobility_anywhere),
                getString(R.string.mobility_remote)
        });
        // Labels come from Job, and Job.salaryPeriodFromLabel maps the chosen one back when the
        // request is built.
        UiUtils.setupDropdown(salaryPeriod, Job.salaryPeriodLabels());
        UiUtils.setupDropdown(contactPreference, new String[]{
                getString(R.string.contact_whatsapp),
                getString(R.string.contact_call),
                getString(R.string.contact_email)
        });

        // Goes back one step, and on step 1 hands the press to the activity's back dispatcher,
        // which leaves the form.
        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_back), v -> {
            if (step > 1) {
                showStep(step - 1);
            } else {
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }
        });

        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_photo), v -> photoPicker.showChoice());
        photoPreview = view.findViewById(R.id.photo_preview);
        // Shows a photo picked earlier. Any parse or load failure is swallowed and the preview
        // stays hidden.
        String savedPhoto = SessionManager.get(requireContext()).getPhotoUri();
        if (savedPhoto != null && !savedPhoto.isEmpty()) {
            try {
                NetworkImageLoader.loadLocal(photoPreview, Uri.parse(savedPhoto), null);
                photoPreview.setVisibility(View.VISIBLE);
            } catch (Exception ignored) {
            }
        }
        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_cv),
                v -> Snackbar.make(view, "El CV se subirá a tu Drive conectado en la próxima versión.", Snackbar.LENGTH_SHORT).show());
        // Skip submits with skipOptional true, so none of the optional profile fields go into the
        // request.
        UiUtils.setDebouncedClickListener(btnSkip, v -> finishRegistration(true));
        // On step 1, the async name check moves to step 2, not this handler. Step 2 moves on with
        // no checks, and step 3 submits.
        UiUtils.setDebouncedClickListener(btnNext, v -> {
            if (step == 1) {
                if (validateStep1()) checkWorkerDisplayNameBeforeNext();
            } else if (step == 2) {
                showStep(3);
            } else {
                finishRegistration(false);
            }
        });

        prefillFromGoogle();

        // On a first creation showStep is not called, so which step container is visible comes
        // from the layout.
        if (savedInstanceState != null) {
            showStep(savedInstanceState.getInt("step", 1));
        }
    }

    private boolean isGoogleRegistration() {
        // A pending Google sign-in marks this as a Google registration. The password is hidden and
        // not validated, and the Google id token is attached to the request.
        return SessionManager.get(requireContext()).hasPendingGoogle();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Refreshes the municipality list after the super call has put restored view state back.
        LocationPicker.refreshMunicipalities(province, municipality);
    }

    private void prefillFromGoogle() {
        SessionManager sm = SessionManager.get(requireContext());
        if (!sm.hasPendingGoogle()) return;
        email.setText(sm.getPendingGoogleEmail());
        String name = sm.getPendingGoogleName();
        if (name != null && !name.isEmpty()) {
            // Splits at the first run of whitespace into at most two parts. For example, "A  B C"
            // gives first name "A" and last name "B C". A one-word name fills only the first name.
            String[] parts = name.trim().split("\\s+", 2);
            firstName.setText(parts[0]);
            if (parts.length > 1) lastName.setText(parts[1]);
        }
        // The password field is hidden here, and validateStep1 skips it by the same test.
        passwordLayout.setVisibility(View.GONE);
    }

    private boolean validateStep1() {
        boolean valid = true;
        // Clears old layout errors so fields that are now correct lose their messages. Every check
        // below runs even after a failure, so all errors show at once.
        emailLayout.setError(null);
        passwordLayout.setError(null);

        if (UiUtils.text(firstName).isEmpty()) {
            firstName.setError(getString(R.string.required_field));
            valid = false;
        }
        // The email is validated in the Google flow too, even though it was prefilled.
        if (!UiUtils.isValidEmail(UiUtils.text(email))) {
            emailLayout.setError(getString(R.string.invalid_email));
            valid = false;
        }
        if (!isGoogleRegistration()) {
            String pass = UiUtils.text(password);
            String mail = UiUtils.text(email);
            // The equal-to-email test comes first and ignores case, so a password equal to the
            // email gets that message even if it is short. An empty email skips it, so an empty
            // password gets the length error.
            if (!mail.isEmpty() && pass.equalsIgnoreCase(mail)) {
                passwordLayout.setError("La contraseña no puede ser igual al correo.");
                valid = false;
            } else if (pass.length() < 8) {
                passwordLayout.setError("La contraseña debe tener al menos 8 caracteres.");
                valid = false;
            }
        }
        // The checkbox has no error slot, so a missing acceptance is reported in a Snackbar.
        if (!terms.isChecked()) {
            Snackbar.make(requireView(), R.string.terms_required, Snackbar.LENGTH_LONG).show();
            valid = false;
        }
        return valid;
    }

    private String workerDisplayName() {
        // An empty last name leaves only the first name: "A" + " " + "" trims to "A".
        return (UiUtils.text(firstName) + " " + UiUtils.text(lastName)).trim();
    }

    private void checkWorkerDisplayNameOnBlur() {
        String fullName = workerDisplayName();
        if (fullName.isEmpty()) return;
        // A check started by Next or submit is already running and will report the name.
        if (progress.getVisibility() == View.VISIBLE) return;
        // Bumping the counter makes any earlier pending check's callback return early.
        final int generation = ++displayNameCheckGeneration;
        Repository.get(requireContext()).checkDisplayName(fullName, result -> {
            if (!isAdded() || getView() == null || generation != displayNameCheckGeneration) return;
            // A result for a name the user has since edited is dropped, even if this is still the
            // newest check.
            if (!fullName.equals(workerDisplayName())) return;
            // A failed request is ignored on blur; the Next and submit paths show its message
            // instead.
            if (!result.ok) return;
            // Data of TRUE means the name is available. Any other value, null included, is treated
            // as taken.
            if (Boolean.TRUE.equals(result.data)) clearDuplicateWorkerNameError();
            else firstName.setError(DISPLAY_NAME_TAKEN_MESSAGE);
        });
    }

    private void checkWorkerDisplayNameBeforeNext() {
        // No empty check is needed here because validateStep1 already requires a first name.
        String fullName = workerDisplayName();
        final int generation = ++displayNameCheckGeneration;
        // Loading shows the progress bar and disables the buttons. The blur check reads that
        // visibility and skips itself while this check runs.
        setLoading(true);
        Repository.get(requireContext()).checkDisplayName(fullName, result -> {
            if (!isAdded() || getView() == null || generation != displayNameCheckGeneration) return;
            // Loading is cleared only after the stale test, so a superseded callback leaves the
            // spinner to the newer check.
            setLoading(false);
            if (!result.ok) {
                Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                return;
            }
            if (!Boolean.TRUE.equals(result.data)) {
                firstName.setError(DISPLAY_NAME_TAKEN_MESSAGE);
                return;
            }
            clearDuplicateWorkerNameError();
            showStep(2);
        });
    }

    private void clearDuplicateWorkerNameError() {
        CharSequence error = firstName.getError();
        // getError returns a CharSequence, so contentEquals compares its characters with the
        // message.
        if (error != null && DISPLAY_NAME_TAKEN_MESSAGE.contentEquals(error)) {
            firstName.setError(null);
        }
    }

    private void showStep(int s) {
        step = s;
        step1.setVisibility(step == 1 ? View.VISIBLE : View.GONE);
        step2.setVisibility(step == 2 ? View.VISIBLE : View.GONE);
        step3.setVisibility(step == 3 ? View.VISIBLE : View.GONE);
        // The label gets the current step and the total of 3. The progress indicator is set to the
        // step number.
        stepLabel.setText(getString(R.string.step_of, step, 3));
        stepProgress.setProgress(step);
        btnNext.setText(step == 3 ? R.string.create_my_account : R.string.next);
        // Skip is offered only on step 2.
        btnSkip.setVisibility(step == 2 ? View.VISIBLE : View.GONE);
        // Animates only the container that was just made visible.
        View first = step == 1 ? step1 : step == 2 ? step2 : step3;
        AnimUtils.fadeSlideIn(first);
    }

    /**
     * The name is checked again right before submitting, because it may have been taken since step
     * 1. If so, the user is sent back to step 1 with the error.
     */
    private void finishRegistration(boolean skipOptional) {
        final String displayName = workerDisplayName();
        final int generation = ++displayNameCheckGeneration;
        setLoading(true);
        // On success, loading stays on while submitRegistration runs; its register callback clears
        // it.
        Repository.get(requireContext()).checkDisplayName(displayName, result -> {
            if (!isAdded() || getView() == null || generation != displayNameCheckGeneration) return;
            if (!result.ok) {
                setLoading(false);
                Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                return;
            }
            if (!Boolean.TRUE.equals(result.data)) {
                setLoading(false);
                showStep(1);
                firstName.setError(DISPLAY_NAME_TAKEN_MESSAGE);
                return;
            }
            clearDuplicateWorkerNameError();
            submitRegistration(skipOptional, displayName);
        });
    }

    private void submitRegistration(boolean skipOptional, String displayName) {
        RegisterRequest request = new RegisterRequest();
        // Role, accepted terms and country are fixed values. Terms can be true because step 1
        // cannot be passed without the checkbox.
        request.role = "worker";
        request.email = UiUtils.text(email);
        request.password = UiUtils.text(password);
        if (isGoogleRegistration()) {
            request.googleIdToken = SessionManager.get(requireContext()).getPendingGoogleIdToken();
        }
        request.displayName = displayName;
        request.termsAccepted = true;

        request.phone = UiUtils.text(phone);
        String genderValue = UiUtils.text(gender);
        // Labels are mapped to fixed values. Empty or unmatched text leaves gender unset.
        if (genderValue.equals(getString(R.string.gender_man))) request.gender = "hombre";
        else if (genderValue.equals(getString(R.string.gender_woman))) request.gender = "mujer";
        request.birthDate = UiUtils.text(birthDate);
        request.country = "Cuba";

        // With skipOptional, this whole block is skipped, and those request fields keep their
        // defaults.
        if (!skipOptional) {
            request.headline = UiUtils.text(headline);
            request.skills = TextUtils.splitComma(UiUtils.text(skills));
            request.experienceYears = UiUtils.parseIntOrNull(UiUtils.text(experience));
            request.provinceCode = LocationPicker.provinceCode(province);
            request.provinceName = LocationPicker.provinceName(province);
            request.municipalityCode = LocationPicker.municipalityCode(province, municipality);
            request.municipalityName = LocationPicker.municipalityName(province, municipality);
            request.locality = UiUtils.text(locality);
            String modeValue = Job.workModeFromLabel(UiUtils.text(workMode));
            // An empty value from workModeFromLabel adds nothing to the list.
            if (!modeValue.isEmpty()) request.workModes.add(modeValue);
            request.availability = UiUtils.text(availability);

            String mobilityValue = UiUtils.text(mobility);
            // Mobility and contact labels are compared with the same string resources used to fill
            // the dropdowns. Any other text leaves the field unset.
            if (mobilityValue.equals(getString(R.string.mobility_my_municipality))) request.mobilityScope = "mi_municipio";
            else if (mobilityValue.equals(getString(R.string.mobility_my_province))) request.mobilityScope = "mi_provincia";
            else if (mobilityValue.equals(getString(R.string.mobility_anywhere))) request.mobilityScope = "cualquier_lugar";
            else if (mobilityValue.equals(getString(R.string.mobility_remote))) request.mobilityScope = "remoto";

            request.canRelocate = relocate.isChecked();
            request.remoteAvailable = remote.isChecked();
            request.salaryMin = UiUtils.parseIntOrNull(UiUtils.text(salaryMin));
            request.salaryMax = UiUtils.parseIntOrNull(UiUtils.text(salaryMax));
            request.preferredSalaryPeriod = Job.salaryPeriodFromLabel(UiUtils.text(salaryPeriod));
            String contactValue = UiUtils.text(contactPreference);
            if (contactValue.equals(getString(R.string.contact_whatsapp))) request.contactPreference = "whatsapp";
            else if (contactValue.equals(getString(R.string.contact_call))) request.contactPreference = "llamada";
            else if (contactValue.equals(getString(R.string.contact_email))) request.contactPreference = "correo";
            request.contactHours = UiUtils.text(contactHours);
        }

        Repository.get(requireContext()).register(request, result -> {
            if (!isAdded() || getView() == null) return;
            setLoading(false);
            if (result.ok && result.data != null) {
                // The pending Google data is cleared only on success, so a failed attempt keeps
                // the token for a retry.
                SessionManager.get(requireContext()).clearPendingGoogle();
                // The photo upload starts in the background, and navigation goes on without
                // waiting for it.
                uploadRegistrationPhoto();
                ((MainActivity) requireActivity()).enterMainAfterCeremony();
            } else if ("DISPLAY_NAME_TAKEN".equals(result.errorCode)) {
                showStep(1);
                firstName.setError(DISPLAY_NAME_TAKEN_MESSAGE);
            } else {
                Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    private void uploadRegistrationPhoto() {
        String photoUri = SessionManager.get(requireContext()).getPhotoUri();
        // With no stored photo, nothing is uploaded.
        if (photoUri == null || photoUri.trim().isEmpty()) return;
        Repository repository = Repository.get(requireContext());
        PhotoPayload.prepareAsync(requireContext(), Uri.parse(photoUri), (payload, error) -> {
            // If the photo cannot be prepared, the upload is dropped; the account already exists
            // at this point.
            if (error != null || payload == null) return;
            repository.uploadPhoto("profile", null, payload.detailBase64, payload.thumbBase64, result -> {
            });
        });
    }

    private void setLoading(boolean loading) {
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnNext.setEnabled(!loading);
        if (btnSkip != null) btnSkip.setEnabled(!loading);
    }

    private void showBirthDatePicker(TextInputEditText target) {
        // MaterialDatePicker selections are UTC milliseconds, so every calendar here works in UTC.
        TimeZone utc = TimeZone.getTimeZone("UTC");
        Calendar utcCal = Calendar.getInstance(utc, Locale.US);
        utcCal.set(Calendar.HOUR_OF_DAY, 0);
        utcCal.set(Calendar.MINUTE, 0);
        utcCal.set(Calendar.SECOND, 0);
        utcCal.set(Calendar.MILLISECOND, 0);
        long todayUtcMillis = utcCal.getTimeInMillis();
        // Midnight plus 86,400,000 ms minus 1 is the last millisecond of today, so today itself
        // can be chosen.
        long endOfTodayUtc = todayUtcMillis + 24L * 60L * 60L * 1000L - 1L;

        Calendar openAt = (Calendar) utcCal.clone();
        // With no usable date already entered, the picker opens 25 years before today.
        openAt.add(Calendar.YEAR, -25);

        String existing = UiUtils.text(target);
        // Reads back the field's own yyyy-MM-dd format; Calendar months are zero-based, hence the
        // minus 1. The calendar is non-lenient, so "1990-13-01" throws when getTimeInMillis runs.
        // NumberFormatException is an IllegalArgumentException, so non-numeric parts are caught
        // too. A future date is ignored.
        String[] parts = existing.split("-");
        if (parts.length == 3) {
            try {
                Calendar existingCal = Calendar.getInstance(utc, Locale.US);
                existingCal.clear();
                existingCal.setLenient(false);
                existingCal.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
                if (existingCal.getTimeInMillis() <= todayUtcMillis) openAt = existingCal;
            } catch (IllegalArgumentException ignored) {
            }
        }
        Calendar start = Calendar.getInstance(utc, Locale.US);
        start.clear();
        // The earliest selectable date is 1 January 1900.
        start.set(1900, Calendar.JANUARY, 1);
        CalendarConstraints constraints = new CalendarConstraints.Builder()
                .setStart(start.getTimeInMillis())
                .setEnd(endOfTodayUtc)
                .setOpenAt(openAt.getTimeInMillis())
                .setValidator(DateValidatorPointBackward.before(endOfTodayUtc))
                .build();
        MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker()
                .setTitleText(R.string.birth_date)
                .setSelection(openAt.getTimeInMillis())
                .setCalendarConstraints(constraints)
                .build();
        picker.addOnPositiveButtonClickListener((MaterialPickerOnPositiveButtonClickListener<Long>) selection -> {
            Calendar picked = Calendar.getInstance(utc, Locale.US);
            picked.setTimeInMillis(selection);
            // Zero-padded year, month and day, the format the parser above expects.
            target.setText(String.format(Locale.US, "%04d-%02d-%02d",
                    picked.get(Calendar.YEAR), picked.get(Calendar.MONTH) + 1, picked.get(Calendar.DAY_OF_MONTH)));
        });
        picker.show(getParentFragmentManager(), "birth-date-register");
    }

    @Override
    public void onDestroyView() {
        // Bumping the counter makes every pending name-check callback return early, including ones
        // that would otherwise reach a recreated view.
        displayNameCheckGeneration++;
        super.onDestroyView();
    }
}
