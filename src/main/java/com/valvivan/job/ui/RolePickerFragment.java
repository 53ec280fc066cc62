/*
 * Lets the user choose between a worker and a company role. It animates the title, the two role
 * cards and a connector view into place. Tapping a card lights the connector, stores the chosen
 * role in SessionManager as pending, and asks the host MainActivity to show the matching
 * registration screen. When built through forIncompleteProfile, the back button clears the whole
 * back stack and shows WelcomeFragment instead of returning to the previous screen.
 */
package com.valvivan.job.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.valvivan.job.R;
import com.valvivan.job.data.SessionManager;
import com.valvivan.job.util.AnimUtils;

public class RolePickerFragment extends Fragment {

    /**
     * Only forIncompleteProfile stores this flag as true. A fragment made with the plain
     * constructor has no arguments, so the back-press override below is skipped.
     */
    private static final String ARG_INCOMPLETE_PROFILE = "incomplete_profile";

    public static RolePickerFragment forIncompleteProfile() {
        RolePickerFragment f = new RolePickerFragment();
        Bundle b = new Bundle();
        b.putBoolean(ARG_INCOMPLETE_PROFILE, true);
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_role_picker, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must be MainActivity; any other activity makes this cast throw
        // ClassCastException.
        MainActivity activity = (MainActivity) requireActivity();
        SessionManager session = SessionManager.get(requireContext());
        View conector = view.findViewById(R.id.route_connector);

        if (getArguments() != null && getArguments().getBoolean(ARG_INCOMPLETE_PROFILE, false)) {
            // The callback is bound to the view lifecycle owner, so it is dropped when the view is
            // destroyed and not registered twice when the view is recreated.
            requireActivity().getOnBackPressedDispatcher().addCallback(
                    getViewLifecycleOwner(),
                    new OnBackPressedCallback(true) {
                        @Override
                        public void handleOnBackPressed() {
                            // Passing null with POP_BACK_STACK_INCLUSIVE pops every entry, so
                            // nothing stacked under this screen stays reachable.
                            getParentFragmentManager().popBackStack(
                                    null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            activity.showFragment(new WelcomeFragment(), false);
                        }
                    });
        }

        AnimUtils.staggerIn(view.findViewById(R.id.title),
                view.findViewById(R.id.subtitle));
        // The numeric arguments order the entrances: worker card at 240, connector at 420, company
        // card at 480.
        AnimUtils.springIn(view.findViewById(R.id.card_worker), 240L);
        // El conector entre el título y las opciones se traza tras el título.
        AnimUtils.drawDown(conector, 420L, 0.6f);
        AnimUtils.springIn(view.findViewById(R.id.card_company), 480L);

        UiUtils.setDebouncedClickListener(view.findViewById(R.id.card_worker), c -> {
            AnimUtils.hapticTick(c);
            // The connector is lit before elegantPress runs, so its fade starts together with the
            // press animation rather than after it.
            lightRoute(conector);
            AnimUtils.elegantPress(c, () -> {
                // The pending role is stored before the registration fragment is created, so it is
                // already set when that screen starts.
                session.setPendingRoleFromPicker("worker");
                activity.showFragment(new RegisterWorkerFragment(), true);
            });
        });

        UiUtils.setDebouncedClickListener(view.findViewById(R.id.card_company), c -> {
            AnimUtils.hapticTick(c);
            lightRoute(conector);
            AnimUtils.elegantPress(c, () -> {
                session.setPendingRoleFromPicker("company");
                activity.showFragment(new RegisterCompanyFragment(), true);
            });
        });
    }

    /** La elección "enciende" el conector. */
    private void lightRoute(View view) {
        // The connector lookup returns null if the layout has no view with that id.
        if (view == null) return;
        // Cancelling first stops any running animation on the connector, such as the drawDown
        // entrance, so it cannot override the fade to full opacity.
        view.animate().cancel();
        view.animate().alpha(1f).setDuration(160)
                .setInterpolator(AnimUtils.EASE).start();
    }
}
