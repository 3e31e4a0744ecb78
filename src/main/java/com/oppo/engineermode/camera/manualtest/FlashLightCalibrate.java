/*
 * Runs a flash LED calibration capture on a rear or microscope camera and records a pass or fail
 * verdict. onCreate reads the intent to pick the camera and mode, builds the preview and a
 * CameraController, and gives the controller one of two result callbacks depending on
 * CameraUtils.isTestModeEnabled(). The controller's hooks put the preview into always-flash mode
 * and enable the shutter, and in MMI or startFrom 1 runs they press it automatically. A press sets
 * captureStarted and takes a picture; the active result callback then reads the calibration result
 * key, turns the flash request off and opens a success or fail dialog. Depending on the mode and
 * the per-camera results, that dialog ends the test or reopens the camera for another run.
 */
package com.oppo.engineermode.camera.manualtest;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.oplus.engineercamera.callback.CaptureCallback;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.thumbnail.ThumbnailManager;
import com.oppo.engineermode.camera.utils.AndroidTestHelper;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.modeltest.ModelTestBaseActivity;
import com.oppo.engineermode.util.EngineerManagerReflect;
import com.oppo.engineermode.util.ExternFunction;
import com.oppo.engineermode.util.ReflectionHelper;

// oplus flashlight calibration test
public class FlashLightCalibrate extends ModelTestBaseActivity implements ThumbnailManager.ThumbnailListener {
    /**
     * Static verdict of the last MMI run, so it outlives the activity: onCreate sets -1,
     * showSuccessDialog sets 1 and showFailDialog sets 0.
     */
    public static int calibrationResult = -1;
    private ImageButton shutterButton = null;
    /**
     * Camera id as an int, turned into a string for openCamera and setCameraId; set by parseIntent
     * and changed by the selector.
     */
    private int cameraType = 0;
    private boolean isModelTest = false;
    private boolean isMmiTest = false;
    private CameraController cameraHelper = null;

    private TextureView textureView = null;
    /**
     * True from a shutter press until the first verdict; both result callbacks drop every result
     * while it is false, so preview frames before a press never produce a verdict.
     */
    private boolean captureStarted = false;
    /**
     * Test item id given to saveTestResult: 67 for the main rear and default actions, 101 for the
     * second rear camera, 102 for the microscope.
     */
    private int calibrationType = 67;
    /**
     * Value of the ActivityStartFrom extra; 1 turns on the automatic shutter press and makes one
     * camera's verdict final in a model test.
     */
    private int startFrom = 0;
    /**
     * Model-test verdicts per camera: index 0 is the main rear camera, index 1 the second rear
     * camera; -1 means not yet run, 1 pass, 0 fail.
     */
    private int[] calibrationResults = new int[]{-1, -1};
    private RadioGroup cameraSelector = null;
    private final boolean secondRearFlashSupported = CameraConfig.getBoolean(
            "com.oplus.engineercamera.configure.second.rear.flash.light.calibrate.support");
    private boolean isMicroscope = false;

    /**
     * Writes the product-line flag byte for testItemId: result 1 stores byte 1, result 3 stores
     * byte 2, and any other result writes nothing.
     */
    private void saveTestResult(int testItemId, int testResult) {
        if (1 == testResult) {
            CameraLog.debug("FlashLightCalibrate", "saveSingleItemTestResult, PASS");
            ExternFunction.setProductLineTestFlagExtraByte(testItemId, (byte) 1);
        } else if (3 == testResult) {
            CameraLog.debug("FlashLightCalibrate", "saveSingleItemTestResult, FAIL");
            ExternFunction.setProductLineTestFlagExtraByte(testItemId, (byte) 2);
        }
    }

    /**
     * Hooks the CameraController calls around opening, preview and capture; they set up the flash
     * and calibration request keys that the result callbacks later read.
     */
    private CaptureCallback cameraListener =
            new CaptureCallback() {
                @Override
                public void onBeforeOpenCamera(String id) {
                }

                @Override
                public void onPreviewDone(String id, CaptureRequest.Builder builder) {
                    CameraLog.debug("FlashLightCalibrate", "onPreviewDone");
                    // The shutter is enabled only once a preview is running; a press disables it
                    // again until the next preview.
                    updateShutterButton(View.VISIBLE, true);

                    // Vendor keys are matched by a substring of their name, so a request without
                    // the key is left unchanged; when present, the mode key is set to 1 on the
                    // preview request.
                    if (CameraUtils.isTestModeEnabled()) {
                        boolean ledCalibrationMode;
                        for (CaptureRequest.Key key : builder.build().getKeys()) {
                            if (key.getName().contains("com.oplus.engineercamera.led.calibration.mode")) {
                                ledCalibrationMode = true;
                                builder.set(key, new int[]{ledCalibrationMode ? 1 : 0});
                                CameraLog.debug("FlashLightCalibrate",
                                        "onPreviewDone, ledCalibrationMode: "
                                                + ((int[]) builder.get(key))[0]);
                            }
                        }
                    }

                    cameraHelper.updatePreview();

                    // MMI and startFrom 1 runs press the shutter themselves 500 ms after the
                    // preview starts; the null check skips the click when onDestroy has already
                    // released the controller.
                    if (isMmiTest || startFrom == 1) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (cameraHelper != null) {
                                    shutterButton.performClick();
                                }
                            }
                        }, 500);
                    }
                }

                @Override
                public void onBeforePreview(String id, CaptureRequest.Builder builder) {
                    CameraLog.debug("FlashLightCalibrate", "onBeforePreview");
                    // Always-flash auto exposure with a single flash on the preview request;
                    // resetPreviewRequest turns both off again after a verdict.
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);

                    boolean ledCalibrationResult;
                    // The calibration result key is written as 15 here, the value that
                    // qcomCaptureCallback skips as no verdict.
                    for (CaptureRequest.Key key : builder.build().getKeys()) {
                        if (key.getName().contains("com.oplus.engineercamera.led.calibration.result")) {
                            ledCalibrationResult = true;
                            builder.set(key, new int[]{ledCalibrationResult ? 15 : 0});
                            CameraLog.debug("FlashLightCalibrate",
                                    "beforeTakePicture, beforeCaliResult: "
                                            + ((int[]) builder.get(key))[0]);
                        }
                    }
                }

                @Override
                public void onFailOpenCamera(String id, CaptureRequest.Builder builder) {
                    CameraLog.error("FlashLightCalibrate", "onFailOpenCamera");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    R.string.camera_open_camera_fail, Toast.LENGTH_LONG).show();
                        }
                    });

                    // An open failure fails a model test at once; other runs leave through
                    // onBackPressed on the UI thread, and MMI runs first set sys.flash.calibrate
                    // to 0.
                    if (isModelTest) {
                        onTestFailed();
                    } else {
                        if (isMmiTest) {
                            EngineerManagerReflect.setSystemProperty("sys.flash.calibrate", "0");
                        }
                        runOnUiThread(FlashLightCalibrate.this::onBackPressed);
                    }
                }

                @Override
                public void onBeforeCapture(String id, CaptureRequest.Builder builder) {
                    CameraLog.debug("FlashLightCalibrate", "onBeforeCapture");

                    // The capture request always gets mode key 1, whether or not test mode is on,
                    // unlike the preview request in onPreviewDone.
                    for (CaptureRequest.Key key : builder.build().getKeys()) {
                        if (key.getName().contains("com.oplus.engineercamera.led.calibration.mode")) {
                            boolean ledCalibrationMode = true;
                            builder.set(key, new int[]{ledCalibrationMode ? 1 : 0});
                        }
                    }
                }

                @Override
                public void onBeforeVideo(String id, CaptureRequest.Builder builder) {
                }

                @Override
                public void onCaptureDone(String id, CaptureRequest.Builder builder) {
                    CameraLog.debug("FlashLightCalibrate", "onCaptureDone");
                }

                @Override
                public void onVideoDone(String id, CaptureRequest.Builder builder) {
                }
            };

    // For Qcom platform.
    private CameraCaptureSession.CaptureCallback qcomCaptureCallback
            = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request,
                                       TotalCaptureResult result) {
            // Results that arrive before a shutter press, or after a verdict has cleared
            // captureStarted, are logged and dropped.
            if (null == result || false == captureStarted) {
                CameraLog.error("FlashLightCalibrate",
                        "onCaptureCompleted, qcom result is null or not captured, "
                                +"so return");
            } else {
                for (CaptureResult.Key key : result.getKeys()) {
                    if (key.getName().contains("com.oplus.engineercamera.led.calibration.result")
                            && null != result.get(key)
                            && ((int[]) result.get(key)).length > 0) {
                        int value = ((int[])result.get(key))[0];
                        // Value 1 passes, 15 is skipped and captureStarted stays true, and any
                        // other value fails; for example, results 15, 15, 1 give a single success
                        // dialog on the third result.
                        if (1 == value) {
                            // One verdict per capture, though later results repeat the value.
                            captureStarted = false;
                            AndroidTestHelper.dispatchStatus(true);
                            resetPreviewRequest();
                            showSuccessDialog();
                        } else if (15 == value) {
                            // Just ignore this value.
                        } else {
                            captureStarted = false;
                            AndroidTestHelper.dispatchStatus(false);
                            resetPreviewRequest();
                            showFailDialog();
                        }

                        CameraLog.info("FlashLightCalibrate",
                                "onCaptureCompleted, qcom flash light calibration result value: "
                                        + value);
                    }
                }
            }
        }
    };

    // For MTK platform.
    private CameraCaptureSession.CaptureCallback mtkCaptureCallback
            = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request,
                                       TotalCaptureResult result) {
            if (null == result || false == captureStarted) {
                CameraLog.error("FlashLightCalibrate",
                        "onCaptureCompleted, mtk result is null or not captured, "
                                +"so return");
            } else {
                for (CaptureResult.Key key : result.getKeys()) {
                    if (key.getName().contains("com.oplus.engineercamera.led.calibration.result")
                            && null != result.get(key)
                            && ((int[]) result.get(key)).length > 0) {
                        int value = ((int[])result.get(key))[0];
                        // Unlike the qcom callback, captureStarted is cleared for any value, 0
                        // passes and every non-zero value fails; a value of 1 here leads to the
                        // fail dialog.
                        captureStarted = false;
                        if (0 == value) {
                            AndroidTestHelper.dispatchStatus(true);
                            resetPreviewRequest();
                            showSuccessDialog();
                        } else {
                            AndroidTestHelper.dispatchStatus(false);
                            resetPreviewRequest();
                            showFailDialog();
                        }

                        CameraLog.info("FlashLightCalibrate",
                                "onCaptureCompleted, mtk flash light calibration result value: "
                                        +value);
                    }
                }
            }
        }
    };

    private View.OnClickListener mShutterBtnClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // captureStarted is raised before takePicture so the result callbacks accept the
            // results of this capture; disabling the shutter blocks a second press until the next
            // preview.
            captureStarted = true;
            updateShutterButton(View.VISIBLE, false);
            String filePath = CameraUtils.newImageFilePath();
            cameraHelper.takePicture(filePath);
        }
    };

    private void updateShutterButton(int visibility, boolean enable) {
        if (shutterButton != null) {
            shutterButton.setVisibility(visibility);
            shutterButton.setEnabled(enable);
        }
    }

    @Override
    public void onUpdate(Uri uri, Bitmap bitmap) {
    }

    private void initViews() {
        shutterButton = findViewById(R.id.oppo_dlc_shutter_btn);
        shutterButton.setOnClickListener(mShutterBtnClickListner);

        cameraSelector = findViewById(R.id.flash_calibration_selector);
        // The selector is hidden when no second rear flash is configured or for the microscope,
        // but it is still set up below.
        if (!secondRearFlashSupported || isMicroscope) {
            cameraSelector.setVisibility(View.GONE);
        }
        // The radio button is checked before the listener is attached, so this preselection does
        // not call closeCamera on cameraHelper, which is still null during onCreate.
        if (Camera2Characteristics.getMainRearCameraId() == cameraType) {
            cameraSelector.check(R.id.flash_calibration_main);
        } else if (Camera2Characteristics.getSecondRearCameraId() == cameraType) {
            cameraSelector.check(R.id.flash_calibration_wide);
        }
        cameraSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switching closes the current camera, picks the new id and calibration type, and
                // reopens; an unknown checkedId reopens the same camera.
                cameraHelper.closeCamera();
                if (R.id.flash_calibration_main == checkedId) {
                    cameraType = Camera2Characteristics.getMainRearCameraId();
                    calibrationType = 67;
                } else if (R.id.flash_calibration_wide == checkedId) {
                    cameraType = Camera2Characteristics.getSecondRearCameraId();
                    calibrationType = 101;
                }
                cameraHelper.openCamera(String.valueOf(cameraType));
            }
        });
    }

    private void setupPreview() {
        int width = CameraUtils.getScreenWidth(this);
        // A 4:3 portrait preview at full screen width: a width of 1080 gives 1080 × 1.3333334,
        // truncated to 1440, placed 38 dp from the top.
        int height = (int)(width * 1.3333334f);
        FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(width, height);
        previewParams.topMargin = CameraUtils.dpToPx(this, 38);
        textureView = new TextureView(this);
        FrameLayout previewContainer = findViewById(R.id.preview_layout_id);
        previewContainer.addView(textureView, previewParams);
    }

    private void parseIntent() {
        Intent intent = getIntent();
        isModelTest = intent.getBooleanExtra("model_test", false);
        isMmiTest = intent.getBooleanExtra("mmi_test", false);
        startFrom = intent.getIntExtra("ActivityStartFrom", 0);

        // REAR_MAIN and the fallback branch keep calibrationType 67; the fallback maps the
        // camera_type extra, default 0, through getCameraIdByType.
        if ("com.oplus.engineercamera.action.FlashLightCalibrate.REAR_MAIN".equals(intent.getAction())) {
            cameraType = Camera2Characteristics.getMainRearCameraId();
        } else if ("com.oplus.engineercamera.action.FlashLightCalibrate.REAR_WIDE".equals(intent.getAction())) {
            cameraType = Camera2Characteristics.getSecondRearCameraId();
            calibrationType = 101;
        } else if ("com.oplus.engineercamera.action.FlashLightCalibrate.MICROSCOPE".equals(intent.getAction())) {
            cameraType = Camera2Characteristics.getCameraIdByType(19);
            calibrationType = 102;
            isMicroscope = true;
        } else {
            cameraType = Camera2Characteristics.getCameraIdByType(intent.getIntExtra("camera_type", 0));
        }
    }

    /**
     * MMI runs only store 1 and finish; model tests mark the slot of the current camera, where an
     * id matching neither rear camera marks nothing; other runs persist the pass through
     * saveTestResult.
     */
    private void showSuccessDialog() {
        if (isMmiTest) {
            calibrationResult = 1;
            finish();
            return;
        }

        if (isModelTest) {
            if (cameraType == Camera2Characteristics.getMainRearCameraId()) {
                calibrationResults[0] = 1;
            } else if (cameraType == Camera2Characteristics.getSecondRearCameraId()) {
                calibrationResults[1] = 1;
            }
        } else {
            saveTestResult(calibrationType, 1);
        }
        // The dialog theme is looked up by reflection; when the field is not found, the builder
        // falls back to the default theme.
        Object object = ReflectionHelper.getDeclaredFieldValue(null, "oppo.R$style",
                "Theme_OPPO_Dialog_Alert");
        AlertDialog.Builder builder = null;
        if (null != object) {
            builder = new AlertDialog.Builder(this, (Integer) object);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(R.string.camera_flashlight_calibration_success_promtion);
        builder.setMessage(R.string.camera_flashlight_calibration_success_promtion);
        builder.setPositiveButton(R.string.camera_flashlight_calibration_ok,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                // With startFrom 1 or no second rear flash, one pass ends the test. Otherwise both
                // slots must be filled: {1,-1} reopens the camera for another run, {1,1} passes,
                // and {0,1} fails even though this dialog reports success.
                if (isModelTest) {
                    if (1 == startFrom
                            || !secondRearFlashSupported) {
                        onTestPassed();
                    } else if (-1 != calibrationResults[0] && -1 != calibrationResults[1]){
                        if (calibrationResults[0] != 0
                                && calibrationResults[1] != 0) {
                            onTestPassed();
                        } else {
                            onTestFailed();
                        }
                    } else {
                        restartCalibration();
                    }
                } else {
                    restartCalibration();
                }
            }
        });

        // Not cancelable, so the OK button is the only way past the dialog.
        builder.setCancelable(false);
        builder.create().show();
    }

    private void showFailDialog() {
        if (isMmiTest) {
            calibrationResult = 0;
            finish();
            return;
        }

        if (isModelTest) {
            if (cameraType == Camera2Characteristics.getMainRearCameraId()) {
                calibrationResults[0] = 0;
            } else if (cameraType == Camera2Characteristics.getSecondRearCameraId()) {
                calibrationResults[1] = 0;
            }
        } else {
            saveTestResult(calibrationType, 3);
        }
        Object object = ReflectionHelper.getDeclaredFieldValue(null, "oppo.R$style",
                "Theme_OPPO_Dialog_Alert");
        AlertDialog.Builder builder = null;
        if (null != object) {
            builder = new AlertDialog.Builder(this, (Integer) object);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(R.string.camera_flashlight_calibration_fail_promtion);
        builder.setMessage(R.string.camera_flashlight_calibration_fail_promtion);
        builder.setPositiveButton(R.string.camera_flashlight_calibration_ok,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                // A model test fails at once when startFrom is 1, when there is no second rear
                // flash, or when both slots are filled; otherwise the camera reopens so the other
                // camera can still be run. Other runs always reopen.
                if (isModelTest) {
                    if (1 == startFrom) {
                        onTestFailed();
                    } else {
                        if (!secondRearFlashSupported) {
                            onTestFailed();
                        } else if (-1 != calibrationResults[0] && -1 != calibrationResults[1]){
                            onTestFailed();
                        } else {
                            restartCalibration();
                        }
                    }
                } else {
                    restartCalibration();
                }
            }
        });

        builder.setCancelable(false);
        AlertDialog dialog = builder.create();

        // On a secure, locked keyguard the dialog window gets FLAG_SHOW_WHEN_LOCKED so it can
        // appear over the lock screen.
        KeyguardManager keyguardManager =
                (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null && keyguardManager.isKeyguardSecure()
                && keyguardManager.isKeyguardLocked()) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        }
        dialog.show();
    }

    /**
     * Reopens the same cameraType; onPreviewDone then enables the shutter again, or presses it in
     * MMI and startFrom 1 runs.
     */
    private void restartCalibration() {
        cameraHelper.closeCamera();
        cameraHelper.openCamera(String.valueOf(cameraType));
    }

    /**
     * Called by both result callbacks before the dialogs: turns off auto exposure and flash and
     * sets the mode key to 0, so the preview after a verdict no longer fires the flash.
     */
    public void resetPreviewRequest() {
        CameraLog.info("FlashLightCalibrate", "resetPreviewCaptureRequest");

        CaptureRequest.Builder builder = cameraHelper.getRequestBuilder();

        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
        builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);

        boolean ledCalibrationMode;
        for (CaptureRequest.Key key : builder.build().getKeys()) {
            if (key.getName().contains("com.oplus.engineercamera.led.calibration.mode")) {
                ledCalibrationMode = false;
                builder.set(key, new int[]{ledCalibrationMode ? 1 : 0});
                CameraLog.debug("FlashLightCalibrate",
                        "resetPreviewCaptureRequest, ledCalibrationMode: "
                                + ((int[]) builder.get(key))[0]);
            }
        }

        cameraHelper.updatePreview();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to come before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.dual_led_calibration_test);
        // parseIntent runs before initViews because the selector reads cameraType and
        // isMicroscope, and setupPreview runs before the controller is built because the
        // controller is handed textureView.
        parseIntent();
        initViews();
        calibrationResult = -1;
        setupPreview();

        // In test mode the mtk callback is passed and the qcom slot is null; otherwise the
        // reverse, so only one result callback is ever active. Test mode also sets flash mode
        // "on".
        cameraHelper = new CameraController(this, textureView, this,
                CameraUtils.isTestModeEnabled() ? mtkCaptureCallback : null,
                CameraUtils.isTestModeEnabled() ? null : qcomCaptureCallback);
        cameraHelper.setCallbackListener(cameraListener);
        if (CameraUtils.isTestModeEnabled()) {
            cameraHelper.setFlashMode("on");
        }

        // Reads the flag from the intent for the AndroidTestHelper.dispatchStatus calls that the
        // result callbacks make.
        AndroidTestHelper.readAndroidTestFlag(getIntent());
    }

    @Override
    protected void onDestroy() {
        if (cameraHelper != null) {
            // Nulling the field makes the delayed auto-click and the onPause and onResume guards
            // skip the released controller.
            cameraHelper.release();
            cameraHelper = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (cameraHelper != null) {
            cameraHelper.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (cameraHelper != null) {
            // The id is set before onResume so the camera reopens on the last choice made by the
            // intent or the selector.
            cameraHelper.setCameraId(String.valueOf(cameraType));
            cameraHelper.onResume();
        }
        super.onResume();
    }
}
