/*
 * A three-step sign-up wizard for a company account. Step 1 is checked locally and then the
 * display name is checked with the Repository; step 2 moves on without checks; step 3 checks the
 * name again, builds a RegisterRequest and registers. The current step, a generation counter for
 * name checks and the visibility of the progress bar (used as a busy flag) are shared by all the
 * check paths. A picked logo URI is kept in SessionManager and uploaded only after registration
 * succeeds.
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
import com.valvivan.job.data.SeedData;
import com.valvivan.job.data.SessionManager;
import com.valvivan.job.model.User;
import com.valvivan.job.util.AnimUtils;
import com.valvivan.job.util.NetworkImageLoader;
import com.valvivan.job.util.PhotoPayload;
import com.valvivan.job.util.PhotoPicker;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class RegisterCompanyFragment extends Fragment {

    /**
     * The same constant is used to set the error and to recognise it in
     * clearDuplicateCompanyNameError, so other errors on the name field are never cleared by a
     * name check.
     */
    private static final String DISPLAY_NAME_TAKEN_MESSAGE = "Ese nombre ya existe. Elige otro.";

    /**
     * Ranges over 1 to 3. Only this value is written in onSaveInstanceState, and onViewCreated
     * restores it through showStep.
     */
    private int step = 1;
    private View step1;
    private View step2;
    private View step3;
    private MaterialButton btnNext;
    private TextView stepLabel;
    private LinearProgressIndicator stepProgress;
    /**
     * Besides showing progress, its visibility tells checkCompanyDisplayNameOnBlur that a Next or
     * submit check is already running.
     */
    private android.widget.ProgressBar progress;
    // Bumped on each name check so that stale responses are ignored.
    private int displayNameCheckGeneration;

    private TextInputEditText legalName;
    private TextInputEditText email;
    private TextInputEditText password;
    private TextInputEditText country;
    private TextInputEditText description;
    private TextInputEditText locality;
    private TextInputEditText phone;
    private TextInputEditText website;
    private TextInputEditText contactHours;
    private AutoCompleteTextView province;
    private AutoCompleteTextView municipality;
    private AutoCompleteTextView industry;
    private AutoCompleteTextView size;
    private AutoCompleteTextView orgType;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    private CheckBox terms;
    private android.widget.ImageView logoPreview;
    private PhotoPicker photoPicker;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picker is created in onCreate, before any view exists, so each callback first checks
        // that the fragment is attached and has a view.
        photoPicker = new PhotoPicker(this, new PhotoPicker.Callback() {
            @Override
            public void onPhotoPicked(Uri uri) {
                if (!isAdded() || getView() == null) return;
                if (uri != null) {
                    // The URI goes into the session rather than a field, so onViewCreated can show
                    // it again as a preview and uploadRegistrationPhoto can read it after
                    // registration.
                    SessionManager.get(requireContext()).setPhotoUri(uri.toString());
                    if (logoPreview != null) {
                        NetworkImageLoader.loadLocal(logoPreview, uri, null);
                        logoPreview.setVisibility(View.VISIBLE);
                    }
                    Snackbar.make(requireView(), R.string.logo_added, Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onPhotoDenied(String reason) {
                if (!isAdded() || getView() == null) return;
                // Only the exact reason "camera_error" gives the camera error message; any other
                // reason, null included, gives the denied message.
                int msgRes = "camera_error".equals(reason) ? R.string.camera_error : R.string.camera_denied;
                Snackbar.make(requireView(), msgRes, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register_company, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("step", step);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        step1 = view.findViewById(R.id.step1);
        step2 = view.findViewById(R.id.step2);
        step3 = view.findViewById(R.id.step3);
        btnNext = view.findViewById(R.id.btn_next);
        stepLabel = view.findViewById(R.id.step_label);
        stepProgress = view.findViewById(R.id.step_progress);
        progress = view.findViewById(R.id.progress);

        legalName = view.findViewById(R.id.input_legal_name);
        email = view.findViewById(R.id.input_email);
        password = view.findViewById(R.id.input_password);
        country = view.findViewById(R.id.input_country);
        description = view.findViewById(R.id.input_description);
        locality = view.findViewById(R.id.input_locality);
        phone = view.findViewById(R.id.input_phone);
        website = view.findViewById(R.id.input_website);
        contactHours = view.findViewById(R.id.input_contact_hours);
        province = view.findViewById(R.id.input_province);
        municipality = view.findViewById(R.id.input_municipality);
        industry = view.findViewById(R.id.input_industry);
        size = view.findViewById(R.id.input_size);
        orgType = view.findViewById(R.id.input_org_type);
        emailLayout = view.findViewById(R.id.layout_email);
        passwordLayout = view.findViewById(R.id.layout_password);
        terms = view.findViewById(R.id.check_terms);

        // The name is checked each time the field loses focus, so a taken name is flagged before
        // the user presses Next.
        legalName.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) checkCompanyDisplayNameOnBlur();
        });

        LocationPicker.setup(province, municipality);

        UiUtils.setupDropdown(industry, SeedData.CATEGORIES);
        // These size labels are sent as the typed text, with no mapping to codes.
        UiUtils.setupDropdown(size, new String[]{"1-10", "11-50", "51-200", "Más de 200"});
        // The labels keep the order of User.ORG_TYPES; submitRegistration turns the chosen label
        // back into its code by comparing labels.
        String[] orgTypeLabels = new String[User.ORG_TYPES.length];
        for (int i = 0; i < User.ORG_TYPES.length; i++) {
            orgTypeLabels[i] = User.orgTypeLabel(User.ORG_TYPES[i]);
        }
        UiUtils.setupDropdown(orgType, orgTypeLabels);

        // On steps 2 and 3 this goes back one panel; on step 1 it hands the press to the
        // activity's back dispatcher.
        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_back), v -> {
            if (step > 1) showStep(step - 1);
            else requireActivity().getOnBackPressedDispatcher().onBackPressed();
        });
        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_logo), v -> photoPicker.showChoice());
        logoPreview = view.findViewById(R.id.logo_preview);
        String existingLogo = SessionManager.get(requireContext()).getPhotoUri();
        // Shows a logo picked earlier in the session. Any parse or load failure is ignored and the
        // preview stays hidden.
        if (existingLogo != null && !existingLogo.isEmpty()) {
            try {
                NetworkImageLoader.loadLocal(logoPreview, Uri.parse(existingLogo), null);
                logoPreview.setVisibility(View.VISIBLE);
            } catch (Exception ignored) {}
        }
        // On step 1, moving to step 2 happens later, in the callback of the name check. Step 3
        // submits instead of advancing.
        UiUtils.setDebouncedClickListener(btnNext, v -> {
            if (step == 1) {
                if (validateStep1()) {
                    checkCompanyDisplayNameBeforeNext();
                }
            } else if (step == 2) {
                showStep(3);
            } else {
                finishRegistration();
            }
        });

        // On a fresh start showStep is not called, so step stays 1 and the panels keep their
        // layout visibility.
        prefillFromGoogle();
        if (savedInstanceState != null) {
            showStep(savedInstanceState.getInt("step", 1));
        }
    }

    private boolean isGoogleRegistration() {
        return SessionManager.get(requireContext()).hasPendingGoogle();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after the views have restored their text, so the municipality list is rebuilt for
        // the restored province.
        LocationPicker.refreshMunicipalities(province, municipality);
    }

    private void prefillFromGoogle() {
        SessionManager session = SessionManager.get(requireContext());
        // For a Google sign-up the email is prefilled and the password field is hidden;
        // validateStep1 then skips the password rules.
        if (!session.hasPendingGoogle()) return;
        email.setText(session.getPendingGoogleEmail());
        passwordLayout.setVisibility(View.GONE);
    }

    private boolean validateStep1() {
        // The name field's error is not reset here, so a taken-name message stays until a name
        // check clears it or the required-field error replaces it.
        emailLayout.setError(null);
        passwordLayout.setError(null);
        // Every check runs even after one fails, so all errors appear at once.
        boolean ok = true;
        if (UiUtils.text(legalName).isEmpty()) {
            legalName.setError(getString(R.string.required_field));
            ok = false;
        }
        if (!UiUtils.isValidEmail(UiUtils.text(email))) {
            emailLayout.setError(getString(R.string.invalid_email));
            ok = false;
        }
        if (!isGoogleRegistration()) {
            String pwd = UiUtils.text(password);
            String loginEmail = UiUtils.text(email);
            if (!loginEmail.isEmpty() && pwd.equalsIgnoreCase(loginEmail)) {
                passwordLayout.setError("La contraseña no puede ser igual al correo.");
                ok = false;
            } else if (pwd.length() < 8) {
                passwordLayout.setError("La contraseña debe tener al menos 8 caracteres.");
                ok = false;
            }
        }
        if (!terms.isChecked()) {
            Snackbar.make(requireView(), R.string.terms_required, Snackbar.LENGTH_LONG).show();
            ok = false;
        }
        return ok;
    }

    private void checkCompanyDisplayNameOnBlur() {
        String displayName = UiUtils.text(legalName).trim();
        // A check already running from Next or submit would clash with this one, so the blur check
        // is skipped while the progress bar is visible.
        if (displayName.isEmpty()) return;
        // A check started by Next or submit is already running and will report the name.
        if (progress.getVisibility() == View.VISIBLE) return;
        // Incrementing the counter makes every earlier callback stale, so only the latest check
        // may touch the UI.
        int generation = ++displayNameCheckGeneration;
        Repository.get(requireContext()).checkDisplayName(displayName, result -> {
            if (!isAdded() || getView() == null || generation != displayNameCheckGeneration) return;
            // The text is compared as well, because the user may have edited the name since this
            // check started.
            if (!displayName.equals(UiUtils.text(legalName).trim())) return;
            // Network failures are silent on blur; the Next and submit paths report them.
            if (!result.ok) return;
            // Only an explicit TRUE means the name is free. FALSE, or an ok result with null data,
            // marks the name as taken.
            if (Boolean.TRUE.equals(result.data)) {
                clearDuplicateCompanyNameError();
            } else {
                legalName.setError(DISPLAY_NAME_TAKEN_MESSAGE);
            }
        });
    }

    private void checkCompanyDisplayNameBeforeNext() {
        // No empty check is needed here because validateStep1 already required the name.
        String displayName = UiUtils.text(legalName).trim();
        int generation = ++displayNameCheckGeneration;
        setLoading(true);
        Repository.get(requireContext()).checkDisplayName(displayName, result -> {
            // A stale callback returns before setLoading(false), because a newer check now owns
            // the loading state.
            if (!isAdded() || getView() == null || generation != displayNameCheckGeneration) return;
            setLoading(false);
            if (!result.ok) {
                Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                return;
            }
            if (!Boolean.TRUE.equals(result.data)) {
                legalName.setError(DISPLAY_NAME_TAKEN_MESSAGE);
                return;
            }
            clearDuplicateCompanyNameError();
            showStep(2);
        });
    }

    private void clearDuplicateCompanyNameError() {
        CharSequence error = legalName.getError();
        if (error != null && DISPLAY_NAME_TAKEN_MESSAGE.contentEquals(error)) {
            legalName.setError(null);
        }
    }

    /**
     * The label is filled through the step_of string with the step and a total of 3, for example
     * step 2 of 3. The progress bar is set to the step number.
     */
    private void showStep(int newStep) {
        step = newStep;
        step1.setVisibility(step == 1 ? View.VISIBLE : View.GONE);
        step2.setVisibility(step == 2 ? View.VISIBLE : View.GONE);
        step3.setVisibility(step == 3 ? View.VISIBLE : View.GONE);
        stepLabel.setText(getString(R.string.step_of, step, 3));
        stepProgress.setProgress(step);
        btnNext.setText(step == 3 ? R.string.create_company_account : R.string.next);
        AnimUtils.fadeSlideIn(step == 1 ? step1 : step == 2 ? step2 : step3);
    }

    /**
     * The name is checked again before submitting, since it can be taken after step 1 passed. On
     * success, loading stays on until the register callback ends it.
     */
    private void finishRegistration() {
        String displayName = UiUtils.text(legalName).trim();
        int generation = ++displayNameCheckGeneration;
        setLoading(true);
        Repository.get(requireContext()).checkDisplayName(displayName, result -> {
            if (!isAdded() || getView() == null || generation != displayNameCheckGeneration) return;
            if (!result.ok) {
                setLoading(false);
                Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                return;
            }
            if (!Boolean.TRUE.equals(result.data)) {
                setLoading(false);
                // A taken name sends the user back to step 1 with the error, and Next must pass
                // validation again.
                showStep(1);
                legalName.setError(DISPLAY_NAME_TAKEN_MESSAGE);
                return;
            }
            clearDuplicateCompanyNameError();
            submitRegistration(displayName);
        });
    }

    private void submitRegistration(String displayName) {
        RegisterRequest req = new RegisterRequest();
        req.role = "company";
        req.email = UiUtils.text(email);
        req.password = UiUtils.text(password);
        if (isGoogleRegistration()) {
            req.googleIdToken = SessionManager.get(requireContext()).getPendingGoogleIdToken();
        }
        // Both the legal and display names come from the same trimmed text that was just checked.
        req.legalName = displayName;
        req.displayName = displayName;
        // Step 3 can only be reached through validateStep1, which requires the terms box to be
        // checked.
        req.termsAccepted = true;
        req.country = UiUtils.text(country);
        req.industry = UiUtils.text(industry);
        req.size = UiUtils.text(size);
        req.description = UiUtils.text(description);
        req.phone = UiUtils.text(phone);
        req.provinceCode = LocationPicker.provinceCode(province);
        req.provinceName = LocationPicker.provinceName(province);
        req.municipalityCode = LocationPicker.municipalityCode(province, municipality);
        req.municipalityName = LocationPicker.municipalityName(province, municipality);
        req.locality = UiUtils.text(locality);
        req.contactHours = UiUtils.text(contactHours);
        String orgTypeLabel = UiUtils.text(orgType);
        // If no label matches, for example when no type was picked, the loop assigns nothing and
        // req.orgType keeps its initial value.
        for (String code : User.ORG_TYPES) {
            if (User.orgTypeLabel(code).equals(orgTypeLabel)) {
                req.orgType = code;
                break;
            }
        }
        req.website = UiUtils.text(website);

        Repository.get(requireContext()).register(req, result -> {
            // This callback has no generation check; it only needs the fragment to still have a
            // view.
            if (!isAdded() || getView() == null) return;
            setLoading(false);
            if (!result.ok || result.data == null) {
                // The server can still reject the name if it was taken after the local check, so
                // that error code is handled the same way as a local rejection.
                if ("DISPLAY_NAME_TAKEN".equals(result.errorCode)) {
                    showStep(1);
                    legalName.setError(DISPLAY_NAME_TAKEN_MESSAGE);
                } else {
                    Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                }
                return;
            }
            // The pending Google state is cleared only after success, so a failed attempt can be
            // retried with the same token.
            SessionManager.get(requireContext()).clearPendingGoogle();
            uploadRegistrationPhoto();
            MainActivity main = (MainActivity) requireActivity();
            main.enterMainAfterCeremony();
            // The success snackbar is anchored on the activity's fragment container, because this
            // fragment's view may be replaced when the main screen is entered.
            View snackHost = main.findViewById(R.id.fragment_container);
            Snackbar.make(snackHost, R.string.company_active_ready,
                    Snackbar.LENGTH_LONG).show();
        });
    }

    private void uploadRegistrationPhoto() {
        String uriStr = SessionManager.get(requireContext()).getPhotoUri();
        // With no stored logo, registration finishes without an upload.
        if (uriStr == null || uriStr.trim().isEmpty()) {
            return;
        }
        Repository repo = Repository.get(requireContext());
        Uri uri = Uri.parse(uriStr);
        // The payload is prepared off the UI path. Preparation errors and the upload result are
        // both ignored, so the registration outcome never depends on the logo.
        PhotoPayload.prepareAsync(requireContext(), uri, (payload, err) -> {
            if (err != null || payload == null) {
                return;
            }
            repo.uploadPhoto("profile", null, payload.detailBase64, payload.thumbBase64, result -> {
            });
        });
    }

    private void setLoading(boolean loading) {
        // Disabling Next while busy blocks a second check or submit from starting on top of the
        // running one.
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnNext.setEnabled(!loading);
    }

    @Override
    public void onDestroyView() {
        // Incrementing the counter here makes any pending name-check callback stale, in addition
        // to its isAdded and getView guards.
        displayNameCheckGeneration++;
        super.onDestroyView();
    }
}
