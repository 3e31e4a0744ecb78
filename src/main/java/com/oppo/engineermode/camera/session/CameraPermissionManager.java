/*
 * Checks and requests the five runtime permissions in requiredPermissions for one Activity.
 * hasAllPermissions and getUngrantedPermissions query the current grant state, and
 * requestUngrantedPermissions asks only for the missing ones. showPrivacyPolicyDialog chains into
 * that request once the user confirms the dialog. hasDeniedResult and
 * isPermissionPermanentlyDenied read the outcome after the system answers.
 */
package com.oppo.engineermode.camera.session;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.oppo.engineermode.camera.DualSharedPreferences;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.ui.PrivacyPolicyDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 权限管理类，动态申请
 */
public class CameraPermissionManager {
    private static final String TAG = "CameraPermission";

    /**
     * The order here sets the order of the request array and of the log lines; every check walks
     * this whole list.
     */
    public static final String[] requiredPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WAKE_LOCK,
    };

    private Activity activity = null;
    private PrivacyPolicyDialog privacyPolicyDialog = null;
    /**
     * Built from the same Activity and passed to each PrivacyPolicyDialog.show call.
     */
    private DualSharedPreferences privacyPolicyChecker = null;

    public CameraPermissionManager(Activity activity) {
        this.activity = activity;
        this.privacyPolicyChecker = new DualSharedPreferences(this.activity);
    }

    public boolean hasAllPermissions() {
        for (String permission : requiredPermissions) {
            if (this.activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True as soon as any entry is not PERMISSION_GRANTED; an empty array gives false.
     */
    public boolean hasDeniedResult(int[] grantResults) {
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public List<String> getUngrantedPermissions() {
        List<String> ungrantedPermissionsList = new ArrayList<>();
        for (String permission : requiredPermissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                ungrantedPermissionsList.add(permission);
            }
        }
        return ungrantedPermissionsList;
    }

    public void requestUngrantedPermissions() {
        List<String> ungrantedPermissionsList = getUngrantedPermissions();
        if (!ungrantedPermissionsList.isEmpty()) {
            String[] ungrantedPermissions = ungrantedPermissionsList.toArray(new String[ungrantedPermissionsList.size()]);
            // Request code 1 is what the Activity's result callback will receive; with nothing
            // missing, no request is made and nothing is logged.
            activity.requestPermissions(ungrantedPermissions, 1);
            CameraLog.info(TAG, "requestPermissions, permissions: " + Arrays.toString(ungrantedPermissions));
        }
    }

    /**
     * For each still-missing permission, a false from shouldShowRequestPermissionRationale is
     * taken as permanent denial, so one such permission makes the whole result true; when all are
     * granted it returns false.
     */
    public boolean isPermissionPermanentlyDenied() {
        List<String> ungrantedPermissionsList = getUngrantedPermissions();
        if (ungrantedPermissionsList.size() > 0) {
            String[] ungrantedPermissionsArray = ungrantedPermissionsList.toArray(new String[ungrantedPermissionsList.size()]);
            CameraLog.info(TAG, "onRequestPermissionsResult, ungrantedPermissionsArray: " + Arrays.toString(ungrantedPermissionsArray));
            for (int i = 0; i < ungrantedPermissionsArray.length; i++) {
                boolean showRequestPermissionRationale = activity.shouldShowRequestPermissionRationale(ungrantedPermissionsArray[i]);
                if (!showRequestPermissionRationale) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean showPrivacyPolicyDialog() {
        // The dialog and its listener are built once and reused on later calls; confirming
        // triggers a fresh request for whatever is missing at that moment.
        if(privacyPolicyDialog == null) {
            privacyPolicyDialog = new PrivacyPolicyDialog(activity, new PrivacyPolicyDialog.PrivacyPolicyListener() {
                @Override
                public void onResult(boolean hasConfirm) {
                    if (hasConfirm) {
                        requestUngrantedPermissions();
                    }
                }
            });
        }
        boolean isShow = privacyPolicyDialog.show(privacyPolicyChecker);
        CameraLog.info(TAG, "showPrivacyPolicyAlertDialog, isShow: " + isShow);
        return isShow;
    }
}
