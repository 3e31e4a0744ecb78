/*
 * Relays a diagnostic request to a camera calibration screen and hands its result back. onCreate
 * reads the incoming action and the DIAGNOSTIC_MODEL_TEST flag, maps the diagnostic action to a
 * calibration action, and launches that for a result. Whatever result code and data come back are
 * passed unchanged to the caller, and this activity then finishes. The action and modelTest fields
 * are the only shared state, and they must be filled before initActionDistribution runs.
 */
package com.oppo.engineermode.camera.diagnostic;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.log.CameraLog;

import java.util.Locale;

public class DiagnosticAfterActivity extends Activity {

    private static final String TAG = "DiagnosticAfterActivity";

    /**
     * Request code for the launched calibration screen; onActivityResult does not compare against
     * it, so any result it receives is forwarded.
     */
    private static final int REQUEST_CODE = 10001;

    private String action = null;
    private boolean modelTest = false;


    /**
     * Maps the incoming diagnostic action to the calibration action to launch. A null or empty
     * action does nothing, and an unrecognised one is logged and returns without launching
     * anything or finishing.
     */
    private void initActionDistribution() {
        if (!TextUtils.isEmpty(action)) {
            String intentAction = null;

            if (TextUtils.equals(action,
                    "com.oplus.engineercamera.action.diagnostic.CameraAfterSaleCalibrationTest")) {
                // The rear calibration has two targets: when this config flag is true the
                // dual-camera variant is launched, otherwise the plain after-sale test.
                boolean isSupport = CameraConfig.getBoolean(
                        "com.oplus.engineercamera.configure.arcsoft.dual.calibrate.aftersale.support");

                if (isSupport) {
                    intentAction = "com.oplus.engineercamera.action.ArcSoftAfterSaleDualCameraCalibration";
                } else {
                    intentAction = "com.oplus.engineercamera.action.CameraAfterSaleCalibrationTest";
                }
            } else if (TextUtils.equals(action,
                    "com.oplus.engineercamera.action.diagnostic.CameraAfterSaleFrontDualCalibrationTest")) {
                intentAction = "com.oplus.engineercamera.action.CameraAfterSaleFrontDualCalibrationTest";
            } else if (TextUtils.equals(action,
                    "com.oplus.engineercamera.action.diagnostic.CameraAfterSaleTripleCalibrationTest")) {
                intentAction = "com.oplus.engineercamera.action.CameraAfterSaleTripleCalibrationTest";
            } else {
                CameraLog.info(TAG, "initActionDistribution, Action is not support");
                return;
            }

            handlerAction(intentAction);
        }

    }


    /**
     * The parameter shadows the action field, so the intent is built from the mapped calibration
     * action, not the incoming one.
     */
    private void handlerAction(String action) {
        Intent intent = new Intent(action);
        String content = null;
        PackageManager packageManager = getPackageManager();

        if (packageManager != null) {
            // A null from resolveActivity means nothing on the device handles the action, so the
            // activity finishes instead of calling startActivityForResult, which would throw
            // ActivityNotFoundException.
            if (packageManager.resolveActivity(intent, 0) != null) {
                // Forwards the model-test flag received in onCreate so the calibration screen runs
                // in the same mode.
                intent.putExtra("DIAGNOSTIC_MODEL_TEST", modelTest);
                startActivityForResult(intent, REQUEST_CODE);

                content = "handlerAction, intent :" + intent.toString();
            } else {
                content = "handlerAction, not intent";
                finish();
            }

            CameraLog.info(TAG, content);
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // setResult has to come before finish for the caller to receive the relayed code and data.
        setResult(resultCode, data);
        finish();

        // A null data gives an empty string for the log instead of a NullPointerException.
        String result = data == null ? "" : data.getStringExtra("PHENOMENON");
        String content = String.format(Locale.US, "onActivityResult, request=%d,result=%d,data=%s",
                requestCode, resultCode, result);
        CameraLog.info(TAG, content);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Both fields are set before initActionDistribution because it reads them.
        action = intent.getAction();
        modelTest = intent.getBooleanExtra("DIAGNOSTIC_MODEL_TEST", false);
        initActionDistribution();

        String content = "initIntent, Action: " + action + ", mbDiagnosticModelTest: " + modelTest;
        CameraLog.info(TAG, content);
    }

}
