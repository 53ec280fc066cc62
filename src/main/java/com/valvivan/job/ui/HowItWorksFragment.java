/*
 * Shows a bottom sheet with three usage steps that animate in one after another, and a close
 * button that dismisses it.
 */
package com.valvivan.job.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valvivan.job.R;
import com.valvivan.job.util.AnimUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/** Hoja inferior que muestra los pasos de uso con una animación escalonada. */
public class HowItWorksFragment extends BottomSheetDialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_how, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The step views are passed in order from step1 to step3 for the staggered entry.
        AnimUtils.staggerIn(
                view.findViewById(R.id.step1), view.findViewById(R.id.step2), view.findViewById(R.id.step3));
        UiUtils.setDebouncedClickListener(view.findViewById(R.id.btn_close), v -> dismiss());
    }
}
