package com.valvivan.job.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.valvivan.job.R;
import com.valvivan.job.data.SessionManager;
import com.valvivan.job.util.AnimUtils;

/**
 * Pantalla de bienvenida: marca arriba, dos cartas de acción (trabajador y empresa) unidas por
 * un conector, y accesos a iniciar sesión y a "cómo funciona".
 */
public class WelcomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requires hosting by MainActivity; any other activity fails with ClassCastException.
        MainActivity activity = (MainActivity) requireActivity();
        SessionManager sm = SessionManager.get(requireContext());
        View routeDot = view.findViewById(R.id.route_connector);

        // --- Apertura: la marca entra escalonada y luego se dibuja la ruta ---
        AnimUtils.staggerIn(view.findViewById(R.id.logo), view.findViewById(R.id.app_name),
                view.findViewById(R.id.title), view.findViewById(R.id.subtitle));
        // Delays rise in order: worker card, connector, company card, then buttons. The connector
        // is traced between the two cards.
        AnimUtils.springIn(view.findViewById(R.id.card_worker), 240);
        AnimUtils.drawDown(routeDot, 420, 0.6f); // el conector se traza
        AnimUtils.springIn(view.findViewById(R.id.card_company), 480);
        AnimUtils.fadeSlideIn(view.findViewById(R.id.btn_login), 560);
        AnimUtils.fadeSlideIn(view.findViewById(R.id.btn_how), 620);

        // Elección de rol explícita: cada carta guarda el rol pendiente y, tras la animación de
        // pulsación, abre su registro.
        UiUtils.setDebouncedClickListener(view.findViewById(R.id.card_worker), clicked -> {
            AnimUtils.hapticTick(clicked);
            // Each card lights the shared connector before its press animation starts.
            lightRoute(routeDot);
            AnimUtils.elegantPress(clicked, () -> {
                // The role is stored only when the press animation finishes, right before opening
                // registration.
                sm.setPendingRole("worker");
                activity.showFragment(new RegisterWorkerFragment(), true);
            });
        });
        UiUtils.setDebouncedClickListener(view.findViewById(R.id.card_company), clicked -> {
            AnimUtils.hapticTick(clicked);
            lightRoute(routeDot);
            AnimUtils.elegantPress(clicked, () -> {
                sm.setPendingRole("company");
                activity.showFragment(new RegisterCompanyFragment(), true);
            });
        });
        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_login),
                clicked -> AnimUtils.elegantPress(clicked, () -> activity.showFragment(new LoginFragment(), true)));
        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_how), clicked -> {
            // The tag check keeps a second tap after the debounce window from stacking another
            // dialog.
            if (getParentFragmentManager().findFragmentByTag("how") == null) {
                new HowItWorksFragment().show(getParentFragmentManager(), "how");
            }
        });
    }

    /** El conector se vuelve totalmente opaco — la ruta se activa. */
    private void lightRoute(View dot) {
        if (dot == null) return;
        // Cancels pending animations on the dot so the fade to full opacity starts from its
        // current alpha.
        dot.animate().cancel();
        dot.animate().alpha(1f).setDuration(160).setInterpolator(AnimUtils.EASE).start();
    }
}
