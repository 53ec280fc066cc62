/*
 * Offers a two-choice dialog for getting an image from the camera or from the system document
 * picker, and hands the result to Callback.onPhotoPicked or a reason string to onPhotoDenied. The
 * constructor registers three activity-result launchers. showChoice then leads either to
 * askCamera, an optional permission request, launchCamera and the TakePicture result, or to the
 * OpenDocument launcher. Entry points and result handlers first check fragmentUsable. The dialog
 * being shown is tracked in activeDialog and dismissed when the fragment's view lifecycle reaches
 * ON_DESTROY.
 */
package com.valvivan.job.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.valvivan.job.R;
import com.valvivan.job.ui.UiUtils;
import com.google.android.material.card.MaterialCardView;

import java.io.File;

/**
 * Diálogo "Tomar foto / Elegir de galería" para que el usuario elija de dónde
 * quiere la imagen. Encapsula tanto el lanzador de la cámara (con permiso
 * runtime) como el SAF (Storage Access Framework) para la galería sin
 * permisos de almacenamiento. Devuelve el Uri de la foto vía callback a
 * {@link Callback#onPhotoPicked}; quien llama es responsable de procesarla.
 */
public class PhotoPicker {

    /**
     * onPhotoDenied receives "camera" when the permission is refused but can still be asked for
     * again, and "camera_error" when the capture cannot be started; cancelling either picker calls
     * neither method.
     */
    public interface Callback {
        void onPhotoPicked(Uri uri);
        void onPhotoDenied(String reason);
    }

    private final Fragment fragment;
    private final Callback callback;
    private final androidx.activity.result.ActivityResultLauncher<android.net.Uri> takePicture;
    private final androidx.activity.result.ActivityResultLauncher<String> requestCamera;
    private final androidx.activity.result.ActivityResultLauncher<String[]> pickImage;
    /**
     * Every showDialog call shares this one instance, so it can be removed when the view owner
     * changes or the view is destroyed.
     */
    private final LifecycleEventObserver viewLifecycleObserver = (source, event) -> {
        if (event == Lifecycle.Event.ON_DESTROY) dismissDialogs();
    };
    /**
     * A recreated fragment view yields a new owner, which showDialog swaps in here.
     */
    private LifecycleOwner observedViewOwner;
    private AlertDialog activeDialog;
    private Uri pendingCameraUri;

    /**
     * Launchers are registered here, so under the fragment result API this has to run before the
     * fragment is created (field initializer, onAttach or onCreate); registering later throws
     * IllegalStateException.
     */
    public PhotoPicker(Fragment fragment, Callback callback) {
        this.fragment = fragment;
        this.callback = callback;

        requestCamera = fragment.registerForActivityResult(
                new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(), isGranted -> {
                    if (!fragmentUsable()) return;
                    if (Boolean.TRUE.equals(isGranted)) launchCamera();
                    else {
                        // After a denial, a false rationale answer means the system will no longer
                        // show the prompt, so the user gets the settings dialog instead of a
                        // denied callback.
                        boolean shouldAsk = fragment.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                        if (!shouldAsk) showCameraSettingsDialog(); else callback.onPhotoDenied("camera");
                    }
                });

        takePicture = fragment.registerForActivityResult(
                new androidx.activity.result.contract.ActivityResultContracts.TakePicture(), success -> {
                    if (!fragmentUsable()) return;
                    // A null pendingCameraUri is rebuilt with cameraUri, which gives the same Uri
                    // because the file name is fixed; a false result, such as a cancelled capture,
                    // delivers nothing.
                    if (Boolean.TRUE.equals(success)) callback.onPhotoPicked(pendingCameraUri == null ? cameraUri() : pendingCameraUri);
                });

        pickImage = fragment.registerForActivityResult(
                new androidx.activity.result.contract.ActivityResultContracts.OpenDocument(), uri -> {
                    if (uri != null && fragmentUsable()) {
                        try {
                            // Asks to keep read access beyond this session; providers without
                            // persistable grants throw, and the Uri is still delivered with its
                            // temporary grant.
                            fragment.requireContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (Exception ignored) {
                        }
                        callback.onPhotoPicked(uri);
                    }
                });
    }

    /**
     * Dialog content is built in code: two cards in a vertical layout with 8 dp side and bottom
     * padding, for example 16 px at density 2.0.
     */
    public void showChoice() {
        if (!fragmentUsable()) return;
        Context context = fragment.requireContext();
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        card.setPadding(padding, 0, padding, padding);
        // A one-slot array lets the card click lambdas reach the dialog, which is created only
        // after they are.
        AlertDialog[] dialogRef = new AlertDialog[1];
        addChoiceCard(card, R.drawable.ic_camera, R.string.photo_take, () -> {
            if (dialogRef[0] != null) dialogRef[0].dismiss();
            askCamera();
        });
        addChoiceCard(card, R.drawable.photo_library_24px, R.string.photo_gallery, () -> {
            if (dialogRef[0] != null) dialogRef[0].dismiss();
            if (fragmentUsable()) pickImage.launch(new String[]{"image/*"});
        });
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.photo_choice_title)
                .setView(card)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialogRef[0] = dialog;
        showDialog(dialog);
    }

    /**
     * getViewLifecycleOwner throws when the fragment has no view; in that case the dialog is
     * dismissed and never shown.
     */
    private void showDialog(AlertDialog dialog) {
        if (!fragmentUsable() || dialog == null) return;
        LifecycleOwner owner;
        try {
            owner = fragment.getViewLifecycleOwner();
        } catch (IllegalStateException e) {
            dialog.dismiss();
            return;
        }
        // The observer moves only when the owner differs, so repeated dialogs on the same view do
        // not register it twice.
        if (observedViewOwner != owner) {
            if (observedViewOwner != null) observedViewOwner.getLifecycle().removeObserver(viewLifecycleObserver);
            observedViewOwner = owner;
            observedViewOwner.getLifecycle().addObserver(viewLifecycleObserver);
        }
        activeDialog = dialog;
        // The identity check stops a late dismissal of an older dialog from clearing a newer
        // activeDialog.
        dialog.setOnDismissListener(ignored -> {
            if (activeDialog == dialog) activeDialog = null;
        });
        dialog.show();
    }

    /**
     * activeDialog is cleared before dismiss so its dismiss listener finds no match, and the
     * observer is removed so the next showDialog registers on the new view owner.
     */
    private void dismissDialogs() {
        if (activeDialog != null) {
            AlertDialog dialog = activeDialog;
            activeDialog = null;
            if (dialog.isShowing()) dialog.dismiss();
        }
        if (observedViewOwner != null) {
            observedViewOwner.getLifecycle().removeObserver(viewLifecycleObserver);
            observedViewOwner = null;
        }
    }

    /**
     * Sizes are dp values times density: 18 dp corner radius and a 40 dp icon, plus a label with
     * width 0 and weight 1 that takes the row width left after the icon and its 12 dp margin.
     */
    private void addChoiceCard(LinearLayout parent, int iconRes, int labelRes, Runnable onClick) {
        Context context = fragment.requireContext();
        float density = context.getResources().getDisplayMetrics().density;
        MaterialCardView card = new MaterialCardView(context);
        card.setRadius(18 * density);
        card.setCardElevation(density);
        card.setClickable(true);
        card.setFocusable(true);

        LinearLayout content = new LinearLayout(context);
        content.setGravity(android.view.Gravity.CENTER_VERTICAL);
        int pad = (int) (18 * density); content.setPadding(pad, (int) (6 * density), pad, (int) (6 * density));
        ImageView icon = new ImageView(context);
        icon.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(context.getResources(), iconRes, context.getTheme()));
        icon.setImageTintList(android.content.res.ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(context, R.color.brand_primary)));
        int iconSize = (int) (40 * density); content.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
        TextView label = new TextView(context);
        label.setText(labelRes);
        label.setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleMedium);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        labelParams.setMarginStart((int) (12 * density));
        content.addView(label, labelParams);
        card.addView(content);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, (int) (4 * density), 0, (int) (4 * density));
        parent.addView(card, cardParams);
        UiUtils.setDebouncedClickListener(card, ignored -> onClick.run());
    }

    private void askCamera() {
        if (!fragmentUsable()) return;
        if (ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) launchCamera();
        else requestCamera.launch(Manifest.permission.CAMERA);
    }

    /**
     * A failure while building the Uri or launching, such as an uncreatable cache folder or an
     * unconfigured provider path, is reported as camera_error instead of being thrown.
     */
    private void launchCamera() {
        if (!fragmentUsable()) return;
        try {
            pendingCameraUri = cameraUri();
            takePicture.launch(pendingCameraUri);
        } catch (Exception e) { callback.onPhotoDenied("camera_error"); }
    }

    /**
     * Captures always target images/camera_photo.jpg in the cache directory, so each new photo
     * overwrites the previous one. The authority is the package name plus .fileprovider and has to
     * match the provider declared for the app.
     */
    private Uri cameraUri() {
        if (!fragmentUsable()) throw new IllegalStateException("El selector ya no está activo.");
        Context context = fragment.requireContext();
        File dir = new File(context.getCacheDir(), "images");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("No se pudo preparar la carpeta de la cámara.");
        File file = new File(dir, "camera_photo.jpg");
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    private boolean fragmentUsable() {
        if (!fragment.isAdded()) return false;
        Activity activity = fragment.getActivity();
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Shown after a permanent denial; the positive button opens the system app details screen for
     * this package, where the permission can be turned on.
     */
    private void showCameraSettingsDialog() {
        if (!fragmentUsable()) return;
        Context context = fragment.requireContext();
        showDialog(new AlertDialog.Builder(context).setMessage(R.string.camera_denied_forever)
                .setPositiveButton(R.string.settings, (dialog, which) -> {
                    if (!fragmentUsable()) return;
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            android.net.Uri.parse("package:" + context.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }).setNegativeButton(R.string.cancel, null).create());
    }
}
