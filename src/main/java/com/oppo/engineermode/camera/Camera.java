/*
 * Entry activity that checks runtime permissions on every resume and then passes an incoming test
 * command on to another activity. onRequestPermissionsResult handles the answer to the system
 * prompt that onResume may raise. Both callbacks share one settings dialog, which is created
 * lazily and cancelled once permissions are granted or the activity is destroyed.
 */
package com.oppo.engineermode.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraPermissionManager;
import com.oppo.engineermode.camera.ui.PermissionSettingsDialog;

public class Camera extends Activity {
    /**
     * Created in onCreate and used by onResume and onRequestPermissionsResult, so both rely on
     * onCreate having run first.
     */
    private CameraPermissionManager startupHelper = null;
    private boolean ready = false;
    /**
     * Holds the permission settings dialog despite its name; it is created on first need and
     * reused, so repeated resumes never stack dialogs.
     */
    private PermissionSettingsDialog previewController = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startupHelper = new CameraPermissionManager(Camera.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the dialog here keeps its window from outliving the activity.
        if (null != previewController) {
            previewController.cancel();
            previewController = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // show permission dialog if permission has been denied
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A permanent denial cannot be asked again, so the user is sent to the settings dialog
        // instead.
        if (startupHelper.isPermissionPermanentlyDenied()) {
            if (null == previewController) {
                previewController = new PermissionSettingsDialog(Camera.this);
            }
            previewController.show();
        } else {
            // An ordinary denial closes the activity; if nothing was denied, the next onResume
            // checks again.
            if (startupHelper.hasDeniedResult(grantResults)) {
                CameraLog.debug("Camera", "onRequestPermissionsResult, user deny permission, so finish");
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        ready = startupHelper.hasAllPermissions();

        if (ready) {
            // Clearing before initialize rebuilds the cached camera characteristics now that
            // access is granted.
            Camera2Characteristics.clear();
            Camera2Characteristics.initialize(this);
            if (null != previewController) {
                previewController.cancel();
                previewController = null;
            }

            // Without "mmi_action" the activity simply stays open; with it, the request is passed
            // on and this activity closes.
            String mmiCommand = getIntent().getStringExtra("mmi_action");
            if (null != mmiCommand) {
                CameraLog.debug("Camera", "onResume, mmiActon: " + mmiCommand);
                Intent mmiIntent = new Intent();
                mmiIntent.setAction(mmiCommand);

                // These three extras default to 0, so they are forwarded even when the caller left
                // them out, and only an explicit -1 suppresses one. An intent carrying only
                // "mmi_action" yields camera_mode, camera_type and test_type all set to 0.
                int cameraMode = getIntent().getIntExtra("camera_mode", 0);
                if (-1 != cameraMode) {
                    CameraLog.debug("Camera", "onResume, cameraModeExtraValue: " + cameraMode);
                    mmiIntent.putExtra("camera_mode", cameraMode);
                }
                int cameraType = getIntent().getIntExtra("camera_type", 0);
                if (-1 != cameraType) {
                    CameraLog.debug("Camera", "onResume, cameraTypeExtraValue: " + cameraType);
                    mmiIntent.putExtra("camera_type", cameraType);
                }
                int testType = getIntent().getIntExtra("test_type", 0);
                if (-1 != testType) {
                    CameraLog.debug("Camera", "onResume, testTypeExtraValue: " + testType);
                    mmiIntent.putExtra("test_type", testType);
                }
                // Focus distance instead defaults to -1, so it is forwarded only when the caller
                // supplied some other value.
                int distanceType = getIntent().getIntExtra("focus_distance", -1);
                if(-1 != distanceType){
                    CameraLog.debug("Camera", "onResume, focusDistanceType: " + distanceType);
                    mmiIntent.putExtra("focus_distance", distanceType);
                }
                mmiIntent.putExtra("mmi_test", getIntent().getBooleanExtra("mmi_test", false));
                startActivity(mmiIntent);
                finish();
            }
        } else {
            // A true result from the privacy-policy call skips both permission branches on this
            // resume.
            if (!startupHelper.showPrivacyPolicyDialog()) {
                if (startupHelper.isPermissionPermanentlyDenied()) {
                    if (null == previewController) {
                        previewController = new PermissionSettingsDialog(Camera.this);
                    }
                    previewController.show();
                } else {
                    startupHelper.requestUngrantedPermissions();
                }
            }
        }
    }
}
