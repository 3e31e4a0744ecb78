/*
 * Shows one modal warning that lists which of the storage, camera and audio permissions are still
 * missing, and offers to open the app's permission settings. The dialog is cached in a field.
 * show() reuses it while it exists, and the positive button, the negative button and cancel() each
 * clear the field, so the next show() rebuilds the list from the current grant state. The back key
 * and the negative button finish the host activity.
 */
package com.oppo.engineermode.camera.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.feature.FeatureOptionsManager;

public class PermissionSettingsDialog {

    private Activity activity = null;

    private AlertDialog dialog = null;

    public PermissionSettingsDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        CameraLog.debug("PermissionSettingsWarningDialog", "show");
        // An existing dialog is reused as it is, without recomputing its permission list. It is
        // only shown again if it is hidden.
        if (dialog != null) {
            if (!dialog.isShowing()) {
                dialog.show();
            }
            CameraLog.debug("PermissionSettingsWarningDialog", "show， dialog is is showing, so return");
            return;
        }

        StringBuilder permissions = new StringBuilder();
        String separate = activity.getString(R.string.camera_runtime_permission_separator);
        // Each missing permission adds its label followed by the separator, and each granted one
        // adds an empty string. If everything is granted, the builder stays empty.
        permissions.append(
                (activity
                        .checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        ? activity.getString(R.string.camera_runtime_read_external_storage) + separate
                        : "") +
                        (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                ? activity.getString(R.string.camera_runtime_write_external_storage) + separate
                                : "") +
                        (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                                ? activity.getString(R.string.camera_runtime_camera) + separate
                                : "") +
                        (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                                ? activity.getString(R.string.camera_runtime_record_audio) + separate
                                : ""));

        // This cuts the text at the last separator. For labels A and B and separator S, the text
        // "ASBS" becomes "ASB". With nothing appended, lastIndexOf returns -1 and the empty text
        // is used as it is.
        int index = permissions.lastIndexOf(separate);
        String permissionsText = index != -1 ? permissions.substring(0, index) : permissions.toString();

        dialog = new AlertDialog.Builder(activity)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back finishes the activity instead of just closing the dialog. The
                        // listener returns true for every key, so no key reaches the dialog's own
                        // handling.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            activity.finish();
                        }
                        return true;
                    }
                })
                .setTitle(
                        activity.getString(R.string.camera_runtime_warning_dialog_title,
                                activity.getString(R.string.app_name)))
                .setMessage(
                        activity.getString(R.string.camera_runtime_warning_dialog_disc,
                                activity.getString(R.string.app_name),
                                permissionsText))
                .setPositiveButton(R.string.camera_runtime_warning_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // When this feature is reported as supported, the
                                // MANAGE_APP_PERMISSIONS action is started for a result with
                                // request code 101. Otherwise the standard application-details
                                // settings screen for this package is opened.
                                if (FeatureOptionsManager.isFeatureSupport("oppo.version.exp")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.MANAGE_APP_PERMISSIONS");
                                    intent.putExtra(Intent.EXTRA_PACKAGE_NAME, activity.getPackageName());
                                    activity.startActivityForResult(intent, 101);
                                } else {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.fromParts("package", activity.getPackageName(), null));
                                    activity.startActivity(intent);
                                }
                                dialog.dismiss();
                                // Clearing the field makes the next show() build a fresh dialog,
                                // so a return from settings checks the permissions again.
                                PermissionSettingsDialog.this.dialog = null;
                            }
                        })
                .setNegativeButton(R.string.camera_runtime_warning_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                PermissionSettingsDialog.this.dialog = null;
                                // Declining leaves the screen altogether, after the dialog is
                                // dismissed and forgotten.
                                activity.finish();
                            }
                        })
                .create();
        // The dialog is not cancelable, so touching outside it cannot close it. Only the two
        // buttons, the back-key listener or cancel() end it.
        dialog.setCancelable(false);
        dialog.show();
    }

    public void cancel() {
        CameraLog.debug("PermissionSettingsWarningDialog", "cancel");
        // Does nothing when no dialog exists. Unlike the negative button, it leaves the activity
        // running.
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
    }
}
