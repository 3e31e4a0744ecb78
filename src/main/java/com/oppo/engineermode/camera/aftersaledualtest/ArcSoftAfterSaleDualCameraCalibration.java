/*
 * Runs an after-sale dual-camera calibration on a full-screen preview and reports pass or fail.
 * onCreate builds the TextureView, creates the CameraController with a capture callback and a
 * listener, and picks the operation mode from CameraConfig. onResume sets the camera ID and
 * resumes the controller. Once the preview is done the shutter is enabled, and pressing it sets
 * CALIBRATION_TRIGGER. Each completed capture then reports CALIBRATION_STATUS, and the first pass
 * or fail status opens a dialog whose OK sets the result and finishes. finishWithResult sets
 * results only when the DIAGNOSTIC_MODEL_TEST extra is set.
 */
package com.oppo.engineermode.camera.aftersaledualtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.session.CaptureKeys;
import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.util.FileUtils;
import com.oplus.engineercamera.callback.CaptureCallback;

import java.io.File;

public class ArcSoftAfterSaleDualCameraCalibration extends Activity {
    private static final String TAG = "ArcSoftAfterSaleDualCameraCalibration";
    private static final int RESULT_PASS = 80001;
    private static final int RESULT_FAIL = 80002;
    private static final String DIAGNOSTIC_MODEL_TEST = "DIAGNOSTIC_MODEL_TEST";
    /**
     * Operation modes given to setOperationMode in startCamera; dualCalibrationSupported decides
     * which one is used.
     */
    private static final int OPERATION_MODE_DUAL_CALIBRATION = 36865;
    private static final int OPERATION_MODE_DEPTH_CALIBRATION = 32802;
    // calibration status values reported in the capture result
    private static final int ARCSOFT_CALIBRATION_OK = 4;
    private static final int ARCSOFT_CALIBRATION_FAIL = 3;
    // request value that starts a calibration run
    private static final int ARCSOFT_CALIBRATION_RUN = 1;
    /**
     * Evaluated once, when the class loads. The dual mode needs both the calibration key and the
     * verification key to be true.
     */
    private static final boolean dualCalibrationSupported = CameraConfig.getBoolean("com.oplus.engineercamera.configure.arcsoft.dual.cal.support")
            && CameraConfig.getBoolean("com.oplus.engineercamera.configure.arcsoft.dual.ver.support");

    private TextureView mTextureView = null;
    private CameraController mCameraController = null;
    private int mCameraMode = -1;
    /**
     * Set while a result dialog is showing, so captures that keep reporting a status don't open
     * more dialogs. Only a cancel clears it.
     */
    private boolean mIsDialogShowing = false;
    private ImageButton mShutterButton = null;
    private final String CALIBRATION_DIR = "dual_calibration";
    private final String FILE_NAME = "stereoParams.bin";
    /**
     * Taken from the DIAGNOSTIC_MODEL_TEST extra; finishWithResult does nothing unless it is true.
     */
    private boolean fromDiagnostic = false;
    /**
     * Holds the verdict of the last dialog shown, for the dialog's OK button and for onStop.
     */
    private boolean mIsCalibrationPassed = false;
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession
            .CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            CameraLog.verbose(TAG, "onCaptureCompleted");
            try {
                // Runs for every completed capture. If the key is missing, unboxing it to int
                // throws, and the catch only logs, so no dialog appears.
                int status = result.get(CaptureKeys.CALIBRATION_STATUS);
                CameraLog.verbose(TAG, "onCaptureCompleted, status：" + status);
                showResultDialog(status);
            } catch (Exception e) {
                CameraLog.error(TAG, "onCaptureCompleted, Exception：" + e.getMessage());
            }
        }
    };

    private void startCamera() {
        // Needs mTextureView to exist already, which is why onCreate calls initTextureView first.
        mCameraController = new CameraController(this, mTextureView, null,
                null, mCaptureCallback);
        mCameraController.setCallbackListener(mCameraListener);
        if (dualCalibrationSupported) {
            mCameraController.setOperationMode(OPERATION_MODE_DUAL_CALIBRATION);
        } else {
            mCameraController.setOperationMode(OPERATION_MODE_DEPTH_CALIBRATION);
        }
    }

    private void showResultDialog(int status) {
        // Only OK (4) and FAIL (3) open a dialog. Any other status, for example 0, is just logged,
        // so the dialog waits for a final verdict.
        if (mIsDialogShowing) {
            CameraLog.verbose(TAG, "AlertDialog is showing");
            return;
        }
        String message;
        if (ARCSOFT_CALIBRATION_OK == status) {
            message = getString(R.string.camera_after_sale_exit_dialog_msg_calibration_pass);
            mIsCalibrationPassed = true;
        } else if (ARCSOFT_CALIBRATION_FAIL == status) {
            message = getString(R.string.camera_after_sale_exit_dialog_msg_calibration_fail);
            mIsCalibrationPassed = false;
        } else {
            CameraLog.verbose(TAG, "showAlertDialog, status: " + status);
            return;
        }
        mIsDialogShowing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(getString(R.string.camera_calibration_aftersale_title));
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The result must stand before finish() to reach the starter.
                        if (mIsCalibrationPassed) {
                            // In diagnostic mode finishWithResult already finishes the activity,
                            // and the finish() below covers the other case.
                            finishWithResult(RESULT_PASS, "");
                        } else {
                            setResult(RESULT_FAIL);
                        }
                        finish();
                    }
                });
        // Canceling clears the guard, so the next capture that reports a final status opens a new
        // dialog.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mIsDialogShowing = false;
                CameraLog.verbose(TAG, "AlertDialog, onCancel");
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Without the diagnostic flag this only logs and returns, leaving the result and finishing to
     * the caller. With the flag, PASS sets RESULT_PASS, and FAIL sets RESULT_FAIL with the
     * phenomenon text as the "PHENOMENON" extra. Any other code sets RESULT_FAIL without data, and
     * then the activity finishes.
     */
    private void finishWithResult(int result, String phenomenon) {
        CameraLog.debug(TAG, "DiagnosticResult: " + result);
        if (!fromDiagnostic) {
            return;
        }
        switch (result) {
            case RESULT_PASS:
                setResult(RESULT_PASS);
                break;
            case RESULT_FAIL:
                Intent data = new Intent();
                data.putExtra("PHENOMENON", phenomenon);
                setResult(RESULT_FAIL, data);
                break;
            default:
                setResult(RESULT_FAIL);
                break;
        }
        finish();
    }

    /**
     * Of these hooks only onPreviewDone does anything: it enables the shutter, which starts
     * disabled, so no trigger can be sent before the preview runs.
     */
    private CaptureCallback mCameraListener = new CaptureCallback() {
        @Override
        public void onBeforeOpenCamera(String cameraId) {
        }

        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.verbose(TAG, "onBeforePreview");
        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.verbose(TAG, "onPreviewDone");
            if (mShutterButton != null) {
                mShutterButton.setEnabled(true);
            }
        }

        @Override
        public void onFailOpenCamera(String cameraId,
                                     CaptureRequest.Builder builder) {
            CameraLog.error(TAG, "onFailOpenCamera");
        }

        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.verbose(TAG, "onBeforeCapture");
        }

        @Override
        public void onCaptureDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.verbose(TAG, "onCaptureDone");
        }

        @Override
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder builder) {

        }

        @Override
        public void onVideoDone(String cameraId, CaptureRequest.Builder builder) {

        }
    };

    @Override
    public void onBackPressed() {
        CameraLog.debug(TAG, "onBackPressed: " + fromDiagnostic);
        // In diagnostic mode this reports a fail with the back-pressed text. super.onBackPressed
        // then handles back as usual in either mode.
        finishWithResult(RESULT_FAIL,
                getResources().getString(R.string.diagnostic_test_backpressed));
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must be called before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_aftersale_dualcameracalibration);
        fromDiagnostic = getIntent().getBooleanExtra(DIAGNOSTIC_MODEL_TEST, false);
        initTextureView();
        startCamera();
        // Read after startCamera, but used only in onResume, which runs after onCreate returns.
        mCameraMode = Camera2Characteristics.getDualRearCameraId();
        initShutterButton();
    }

    /**
     * Sizes the preview to the full screen width and height and adds it to the camera_layout_id
     * frame.
     */
    private void initTextureView() {
        final int width = CameraUtils.getScreenWidth(this);
        final int height = CameraUtils.getScreenHeight(this);
        FrameLayout frameLayout = findViewById(R.id.camera_layout_id);
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(width, height);
        mTextureView = new TextureView(this);
        frameLayout.addView(mTextureView, layoutParams);
        CameraLog.verbose(TAG, "initTextureView, width: "
                + width + ", height: " + height);
    }

    private void initShutterButton() {
        mShutterButton = findViewById(R.id.shutter_button_id);
        // Stays disabled until the listener's onPreviewDone enables it.
        mShutterButton.setEnabled(false);
        mShutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CameraLog.verbose(TAG, "initShutterButton, mShutterButton click");
                takeShot(view);
            }
        });
    }

    private void takeShot(View view) {
        CameraLog.verbose(TAG, "onShutterClick");
        if (mCameraController != null) {
            CameraLog.verbose(TAG, "onShutterClick, cameraDeviceState: "
                    + mCameraController.getRecordState());
            // Sets the trigger on the controller's request builder. If setting the key throws, the
            // error is logged and updatePreview is still called.
            if (mCameraController.getRequestBuilder() != null) {
                try {
                    mCameraController.getRequestBuilder()
                            .set(CaptureKeys.CALIBRATION_TRIGGER,
                                    ARCSOFT_CALIBRATION_RUN);
                } catch (Exception e) {
                    CameraLog.error(TAG, "Exception: " + e.getMessage());
                }
                mCameraController.updatePreview();
            }
        }
    }

    /**
     * Writes the current time in milliseconds, as decimal text, through FileUtils to
     * stereoParams.bin under dual_calibration.
     */
    private void writeTimestampFile() {
        byte[] bytesTime = Long.toString(System.currentTimeMillis()).getBytes();
        FileUtils.writeBytes(CALIBRATION_DIR + File.separator + FILE_NAME, bytesTime, 0, bytesTime.length, true);
    }

    @Override
    protected void onDestroy() {
        CameraLog.verbose(TAG, "onDestroy");
        if (null != mCameraController) {
            mCameraController.release();
            mCameraController = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        CameraLog.verbose(TAG, "onPause");
        if (null != mCameraController) {
            mCameraController.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        CameraLog.verbose(TAG, "onResume");
        // Runs on every resume, before the controller resumes.
        writeTimestampFile();
        if (null != mCameraController) {
            mCameraController.setCameraMode(1);
            // Uses the dual rear camera ID read in onCreate, passed as a string.
            mCameraController.setCameraId(Integer.toString(mCameraMode));
            mCameraController.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        CameraLog.verbose(TAG, "onStop");
        // Sets the result every time the activity stops, so a result stands even when the user
        // leaves without the dialog. On a pass in diagnostic mode, finishWithResult also finishes
        // the activity.
        if (mIsCalibrationPassed) {
            finishWithResult(RESULT_PASS, "");
        } else {
            setResult(RESULT_FAIL);
        }
        super.onStop();
    }
}
