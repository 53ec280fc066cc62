/*
 * Drives the login screen: it checks the email and password form, signs in with a password or with
 * Google through Repository, and routes new users to role picking or registration. Each async call
 * brackets its work with setLoading, and every callback first checks isAdded before touching
 * views. After a wrong-credential failure, recordCredentialFailure starts a growing cooldown that
 * keeps the login button disabled; setLoading and onDestroyView both take account of that pending
 * timer. The factory methods pass a prefilled email or a confirmation-help flag through arguments,
 * and onViewCreated reads them back.
 */
package com.valvivan.job.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.valvivan.job.R;
import com.valvivan.job.data.Repository;
import com.valvivan.job.data.SessionManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Login fragment with email/password and Google sign-in, confirmation-email help and a retry
 * cooldown; its host activity must be MainActivity, since onViewCreated and handleGoogleAccount
 * cast to it.
 */
public class LoginFragment extends Fragment {

    private TextInputEditText emailInput, passwordInput;
    private TextInputLayout emailLayout, passwordLayout;
    private ProgressBar progress;
    private View btnLogin, btnGoogle, btnRegister, btnForgot, btnResendConfirmation;
    private TextView authErrorText, confirmationInstructions;
    private ActivityResultLauncher<Intent> googleLauncher;
    private GoogleSignInClient googleClient;
    /**
     * Counts wrong-credential results in a row and picks the cooldown index; held only in this
     * instance and reset to 0 by either kind of successful login.
     */
    private int consecutiveLoginFailures;
    /**
     * Bound to the main looper so the cooldown runnable runs on the UI thread and may touch views
     * directly.
     */
    private final Handler loginHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null exactly while a cooldown is pending; setLoading reads it to keep the login button
     * disabled.
     */
    private Runnable loginCooldown;
    // Lockout after each consecutive wrong-credential attempt; the last entry repeats.
    private static final long[] LOGIN_RETRY_DELAYS_MS = {
            2_000L, 5_000L, 10_000L, 20_000L
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate because the Activity Result API requires registration before the
        // fragment is started, not from a click.
        googleLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
            // The result may arrive after the fragment is detached; in that case nothing is done.
            if (!isAdded()) return;
            setLoading(false);
            // A non-OK result or missing data only clears the spinner, with no message.
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                Task<GoogleSignInAccount> task = GoogleSignIn
                        .getSignedInAccountFromIntent(result.getData());
                try {
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    // An account without an email is ignored silently.
                    if (account != null && account.getEmail() != null) {
                        handleGoogleAccount(account);
                    }
                } catch (ApiException e) {
                    // A user cancellation stays silent; DEVELOPER_ERROR gets a configuration
                    // message and every other status code gets a generic connection message.
                    if (e.getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                        String message = e.getStatusCode() == GoogleSignInStatusCodes.DEVELOPER_ERROR
                                ? "La configuraci\u00f3n OAuth de esta compilaci\u00f3n no coincide. "
                                + "Revisa el cliente web y las huellas SHA registradas."
                                : "No se pudo entrar con Google. Revisa tu conexi\u00f3n.";
                        Snackbar.make(requireView(), message, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cast to MainActivity for showFragment and enterMainAfterCeremony; the click lambdas
        // below capture this reference.
        MainActivity host = (MainActivity) requireActivity();
        emailInput = view.findViewById(R.id.input_email);
        passwordInput = view.findViewById(R.id.input_password);
        emailLayout = view.findViewById(R.id.layout_email);
        passwordLayout = view.findViewById(R.id.layout_password);
        progress = view.findViewById(R.id.progress);
        btnLogin = view.findViewById(R.id.btn_login);
        authErrorText = view.findViewById(R.id.auth_error_text);
        confirmationInstructions = view.findViewById(R.id.confirmation_instructions);
        btnResendConfirmation = view.findViewById(R.id.btn_resend_confirmation);
        CheckBox remember = view.findViewById(R.id.check_remember);

        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_back),
                v -> requireActivity().getOnBackPressedDispatcher().onBackPressed());
        btnRegister = view.findViewById(R.id.btn_register);
        // Registration goes to the role picker until a pending role exists; then "company" opens
        // company registration and any other role opens worker registration.
        UiUtils.setDebouncedClickListener(btnRegister, v -> {
            SessionManager session = SessionManager.get(requireContext());
            if (!session.isPendingRoleChosen()) {
                host.showFragment(new RolePickerFragment(), true);
            } else {
                Fragment next = "company".equals(session.getPendingRole())
                        ? new RegisterCompanyFragment()
                        : new RegisterWorkerFragment();
                host.showFragment(next, true);
            }
        });

        UiUtils.setDebouncedClickListener(btnResendConfirmation, v -> resendConfirmation());

        // The keys read here must match those written by newConfirmationHelp and
        // newWithPrefilledEmail.
        Bundle args = getArguments();
        if (args != null) {
            String prefillEmail = args.getString("prefill_email", "");
            if (!prefillEmail.isEmpty()) {
                emailInput.setText(prefillEmail);
            }
            if (args.getBoolean("show_confirmation_help", false)) {
                showConfirmationHelp(args.getString("confirmation_error", ""));
            }
        }

        btnGoogle = view.findViewById(R.id.btn_google);
        UiUtils.setDebouncedClickListener(btnGoogle, v -> startGoogleSignIn());

        btnForgot = view.findViewById(R.id.btn_forgot);
        // Password recovery checks the email first, so a bad address only marks the field and
        // makes no request.
        UiUtils.setDebouncedClickListener(btnForgot, v -> {
            String email = UiUtils.text(emailInput);
            if (!UiUtils.isValidEmail(email)) {
                emailLayout.setError(getString(R.string.invalid_email));
                return;
            }
            emailLayout.setError(null);
            // Demo mode has no real accounts, so a message is shown instead of calling
            // resetPassword.
            if (Repository.get(requireContext()).isDemoMode()) {
                Snackbar.make(view, "En el modo demo no hay cuentas reales: entra con cualquier correo.",
                        Snackbar.LENGTH_LONG).show();
                return;
            }
            setLoading(true);
            Repository.get(requireContext()).resetPassword(email, result -> {
                // Both checks are needed because the callback uses requireView, which throws once
                // the view is gone.
                if (!isAdded() || getView() == null) return;
                setLoading(false);
                Snackbar.make(requireView(),
                        result.ok ? getString(R.string.recovery_sent) : result.friendlyMessage(),
                        Snackbar.LENGTH_LONG).show();
            });
        });

        UiUtils.setDebouncedClickListener(btnLogin, v -> {
            String email = UiUtils.text(emailInput);
            String pass = UiUtils.text(passwordInput);
            // Errors and confirmation help from an earlier attempt are cleared before the new
            // check.
            emailLayout.setError(null);
            passwordLayout.setError(null);
            hideConfirmationHelp();

            // Both fields are checked before returning, so an invalid email and an empty password
            // are flagged together.
            boolean ok = true;
            if (!UiUtils.isValidEmail(email)) {
                emailLayout.setError(getString(R.string.invalid_email));
                ok = false;
            }
            if (pass.isEmpty()) {
                passwordLayout.setError(getString(R.string.empty_password));
                ok = false;
            }
            if (!ok) return;

            UiUtils.hideKeyboard(view);
            setLoading(true);
            // The pending role from the session goes with the credentials, together with the
            // remember-me choice.
            String role = SessionManager.get(requireContext()).getPendingRole();
            Repository.get(requireContext()).login(email, pass, role, remember.isChecked(), result -> {
                if (!isAdded()) return;
                setLoading(false);
                // A result that is ok but carries no data does not count as success and falls
                // through to the error-code branches.
                if (result.ok && result.data != null) {
                    consecutiveLoginFailures = 0;
                    host.enterMainAfterCeremony();
                } else if ("EMAIL_CONFIRMATION_REQUIRED".equals(result.errorCode)) {
                    showConfirmationHelp(result.friendlyMessage());
                } else if ("AUTH_REQUIRED".equals(result.errorCode)) {
                    // Only AUTH_REQUIRED starts the cooldown; network and other errors leave the
                    // failure counter unchanged.
                    recordCredentialFailure();
                } else {
                    hideConfirmationHelp();
                    Snackbar.make(view, result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
                }
            });
        });
    }

    /**
     * Builds a fragment that opens with the confirmation help visible; a null message is stored as
     * "", which showConfirmationHelp replaces with the default confirmation_required text.
     */
    public static LoginFragment newConfirmationHelp(String message) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putBoolean("show_confirmation_help", true);
        args.putString("confirmation_error", message != null ? message : "");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a fragment whose email field is prefilled; null is stored as "", and onViewCreated
     * skips an empty value.
     */
    public static LoginFragment newWithPrefilledEmail(String email) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString("prefill_email", email != null ? email : "");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public but returns silently until onViewCreated has bound the three views, so calling it
     * earlier has no effect.
     */
    public void showConfirmationHelp(String message) {
        if (authErrorText == null || confirmationInstructions == null || btnResendConfirmation == null) {
            return;
        }
        authErrorText.setText(message == null || message.isEmpty()
                ? getString(R.string.confirmation_required)
                : message);
        authErrorText.setVisibility(View.VISIBLE);
        confirmationInstructions.setVisibility(View.VISIBLE);
        btnResendConfirmation.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a credential error, hides the confirmation widgets and keeps the forgot-password and
     * Google buttons visible as alternatives.
     */
    private void showAuthError(String message) {
        if (authErrorText == null) return;
        authErrorText.setText(message == null || message.isEmpty()
                ? "Correo o contrase\u00f1a incorrectos."
                : message);
        authErrorText.setVisibility(View.VISIBLE);
        if (confirmationInstructions != null) {
            confirmationInstructions.setVisibility(View.GONE);
        }
        if (btnResendConfirmation != null) {
            btnResendConfirmation.setVisibility(View.GONE);
        }
        if (btnForgot != null) {
            btnForgot.setVisibility(View.VISIBLE);
        }
        if (btnGoogle != null) {
            btnGoogle.setVisibility(View.VISIBLE);
        }
    }

    private void hideConfirmationHelp() {
        if (authErrorText != null) authErrorText.setVisibility(View.GONE);
        if (confirmationInstructions != null) confirmationInstructions.setVisibility(View.GONE);
        if (btnResendConfirmation != null) btnResendConfirmation.setVisibility(View.GONE);
    }

    /**
     * Resends the confirmation email to the address currently typed, using the same email check
     * and view-lifetime guard as password recovery.
     */
    private void resendConfirmation() {
        String email = UiUtils.text(emailInput);
        if (!UiUtils.isValidEmail(email)) {
            emailLayout.setError(getString(R.string.invalid_email));
            return;
        }
        emailLayout.setError(null);
        setLoading(true);
        Repository.get(requireContext()).resendEmailConfirmation(email, result -> {
            if (!isAdded() || getView() == null) return;
            setLoading(false);
            if (result.ok) {
                Snackbar.make(requireView(), R.string.confirmation_resent, Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Resolves the web client id from the session first, then from a default_web_client_id string
     * resource looked up by name at run time; getIdentifier returns 0 when no such resource
     * exists.
     */
    private void startGoogleSignIn() {
        SessionManager session = SessionManager.get(requireContext());
        boolean demoMode = Repository.get(requireContext()).isDemoMode();
        String webClientId = session.getGoogleClientId();
        if (webClientId.isEmpty()) {
            int stringId = getResources().getIdentifier(
                    "default_web_client_id", "string", requireContext().getPackageName());
            if (stringId != 0) {
                webClientId = getString(stringId);
            }
        }
        // Outside demo mode a client id is required; demo mode may go ahead without one, and then
        // no ID token is requested.
        if (!demoMode && webClientId.isEmpty()) {
            Snackbar.make(requireView(),
                    "Google Sign-In no est\u00e1 configurado en esta compilaci\u00f3n. Pide una versi\u00f3n configurada.",
                    Snackbar.LENGTH_LONG).show();
            return;
        }
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail();
        if (!webClientId.isEmpty()) {
            builder.requestIdToken(webClientId);
        }
        GoogleSignInOptions gso = builder.build();
        googleClient = GoogleSignIn.getClient(requireActivity(), gso);
        setLoading(true);
        // The client's previous account is signed out before the sign-in intent is launched, and
        // the spinner covers that async step.
        googleClient.signOut().addOnCompleteListener(task -> {
            if (!isAdded()) return;
            setLoading(false);
            googleLauncher.launch(googleClient.getSignInIntent());
        });
    }

    /**
     * Sends the Google ID token and email to the backend with remember-me always true; the role is
     * read before the async call.
     */
    private void handleGoogleAccount(@NonNull GoogleSignInAccount account) {
        MainActivity host = (MainActivity) requireActivity();
        SessionManager session = SessionManager.get(requireContext());
        String role = session.getPendingRole();
        setLoading(true);
        Repository.get(requireContext()).loginWithGoogle(account.getIdToken(), account.getEmail(), role, true, result -> {
            if (!isAdded()) return;
            setLoading(false);
            if (result.ok && result.data != null) {
                consecutiveLoginFailures = 0;
                // On success, the Google details are saved as pending only when no profile is
                // stored yet.
                if (!session.hasProfile()) {
                    session.savePendingGoogle(account.getEmail(), account.getDisplayName(), account.getIdToken());
                }
                host.enterMainAfterCeremony();
            } else if ("NOT_FOUND".equals(result.errorCode)) {
                session.savePendingGoogle(account.getEmail(), account.getDisplayName(), account.getIdToken());
                if (!session.isPendingRoleChosen()) {
                    host.showFragment(new RolePickerFragment(), true);
                } else {
                    Fragment next = "company".equals(role)
                            ? new RegisterCompanyFragment()
                            : new RegisterWorkerFragment();
                    host.showFragment(next, true);
                }
            } else {
                Snackbar.make(requireView(), result.friendlyMessage(), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Starts the cooldown after a wrong password: the entry at min(failures, 3) is used before the
     * counter is raised, so attempts one to four wait 2, 5, 10 and 20 s, and every later one waits
     * 20 s.
     */
    private void recordCredentialFailure() {
        showAuthError("Correo o contraseña incorrectos.");
        if (passwordInput != null) {
            // The rejected password is cleared so the next attempt must be typed again.
            passwordInput.setText("");
        }
        long delayMs = LOGIN_RETRY_DELAYS_MS[
                Math.min(consecutiveLoginFailures, LOGIN_RETRY_DELAYS_MS.length - 1)];
        consecutiveLoginFailures++;
        // For example, a second failure reads index 1, 5000 ms, and shows "5 s".
        long delaySeconds = delayMs / 1000;
        authErrorText.setText("Correo o contraseña incorrectos. Espera "
                + delaySeconds + " s antes de volver a intentarlo.");
        if (btnLogin != null) btnLogin.setEnabled(false);
        // Any earlier pending cooldown is cancelled so only the newest delay re-enables the
        // button.
        if (loginCooldown != null) {
            loginHandler.removeCallbacks(loginCooldown);
        }
        loginCooldown = () -> {
            // Cleared first so setLoading stops treating the button as cooling down, even if the
            // fragment is no longer added.
            loginCooldown = null;
            if (!isAdded()) return;
            if (btnLogin != null) {
                btnLogin.setEnabled(true);
                if (authErrorText != null) {
                    authErrorText.setText("Correo o contraseña incorrectos.");
                    authErrorText.setVisibility(View.VISIBLE);
                }
            }
        };
        loginHandler.postDelayed(loginCooldown, delayMs);
    }

    @Override
    public void onDestroyView() {
        // The pending cooldown is removed with the view so it cannot run against a destroyed view
        // hierarchy.
        if (loginCooldown != null) {
            loginHandler.removeCallbacks(loginCooldown);
            loginCooldown = null;
        }
        super.onDestroyView();
    }

    /**
     * Disables all five action buttons while a request runs; afterwards the login button stays
     * disabled as long as a cooldown is pending.
     */
    private void setLoading(boolean loading) {
        if (progress != null) progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        View[] buttons = {btnLogin, btnGoogle, btnRegister, btnForgot, btnResendConfirmation};
        for (View b : buttons) {
            if (b != null) b.setEnabled(!loading && !(b == btnLogin && loginCooldown != null));
        }
    }
}
