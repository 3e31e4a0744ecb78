/*
 * Checks two rear LEDs in turn by capturing a RAW_SENSOR frame under each and scoring its
 * brightness, then may launch flash calibration. A shutter click or SHUTTER broadcast captures
 * with led value 2, and captureListener scores the frame and sends message 0. resultHandler then
 * switches the led key to 3 and captures again a second later. The second score sends message 1,
 * which either resets for another run or, in model or MMI mode with both passes, starts
 * FlashLightCalibrate and chains it through onActivityResult. The flags, flashlightId and
 * resultBuilder carry state between these steps.
 */
package com.oppo.engineermode.camera.flashlighttest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.oplus.engineercamera.callback.CaptureCallback;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.aesynctest.CameraAeSyncJNI;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.manualtest.FlashLightCalibrate;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.util.ExternFunction;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraRearSingleFlashlightTest extends Activity {
    private static final String TAG = "CameraRearSingleFlashlightTest";

    /**
     * Static outcome of the latest run, shared by all instances: -1 while unset or running, 0
     * after any failure, 1 when both stages pass.
     */
    public static int lastTestResult = -1;

    private TextureView previewView = null;
    private CameraController cameraController = null;
    private TextView resultView = null;
    private ImageButton shutterButton = null;
    private MmiReceiver mmiReceiver = null;
    private boolean modelTest = false;
    private boolean mmiTest = false;
    /**
     * Value written into the led request key, 2 for the first stage and 3 for the second.
     * captureListener also uses it to tell which stage a frame belongs to.
     */
    private int flashlightId = 2;
    private boolean firstPassed = false;
    private boolean secondPassed = false;
    private StringBuilder resultBuilder = new StringBuilder();

    /**
     * True from scheduling the calibration launch until startActivityForResult returns. While it
     * is set, onBackPressed ignores Back.
     */
    private boolean calibrating = false;
    private int cameraId = 0;

    private class MmiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            CameraLog.info(TAG, "MMIReceiver, onReceive action: " + intent.getAction());
            handleBroadcast(intent);
        }
    }

    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    resultView.setText(Html.fromHtml(resultBuilder.toString()));
                    if (firstPassed) {
                        flashlightId = 3;
                        // Turns the torch off, changes the led key, then turns the torch back on,
                        // the same order onPreviewDone uses.
                        cameraController.setFlashMode("off");
                        switchFlashlight(flashlightId);
                        cameraController.setFlashMode("torch");
                        setTitle(R.string.camera_rear_second_flashlight_test);

                        Runnable r = new Runnable() {

                            @Override
                            public void run() {
                                if (cameraController != null) {
                                    cameraController.takePicture("/sdcard/camera_rear_flashlight/rear_flashlight2.bmp");
                                }
                            }

                        };

                        // Uses the Handler's own postDelayed for a capture one second later. The
                        // null check covers onDestroy clearing cameraController in between. The
                        // return keeps the shutter disabled.
                        postDelayed(r, 1000);

                        return;
                    }
                    break;

                case 1:
                    resultView.setText(Html.fromHtml(resultBuilder.toString()));
                    // Outside model and MMI mode, or when either stage failed, the test resets to
                    // led value 2 and the first title, then breaks to re-enable the shutter. A
                    // normal run with both passes also ends here.
                    if ((!modelTest && !mmiTest) ||
                            !firstPassed || !secondPassed) {
                        flashlightId = 2;
                        cameraController.setFlashMode("off");
                        switchFlashlight(flashlightId);
                        cameraController.setFlashMode("torch");
                        setTitle(R.string.camera_rear_first_flashlight_test);
                        break;
                    }

                    // Only a model or MMI run with both passes reaches this point. The flag blocks
                    // Back until the delayed launch, and the return keeps the shutter disabled.
                    calibrating = true;

                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(CameraRearSingleFlashlightTest.this, FlashLightCalibrate.class);
                            intent.putExtra("camera_type", 0);
                            intent.putExtra("model_test", true);
                            intent.putExtra("ActivityStartFrom", 1);
                            intent.putExtra("mmi_test", mmiTest);
                            // Request code 100 lets onActivityResult chain the next calibration
                            // step.
                            startActivityForResult(intent, 100);
                            calibrating = false;
                        }

                    };
                    postDelayed(r, 1000);
                    return;

                default:
                    return;
            }

            // Reached only through the break paths: a first-stage fail, or a finished run that
            // does not calibrate.
            shutterButton.setEnabled(true);
        }
    };

    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request, TotalCaptureResult result) {
            CameraLog.verbose(TAG, "onCaptureCompleted");
        }

    };

    private CaptureCallback cameraListener = new CaptureCallback() {
        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder previewBuilder) {
            CameraLog.info(TAG, "onBeforeCapture");
        }

        @Override
        public void onCaptureDone(String cameraId, CaptureRequest.Builder previewBuilder) {
            CameraLog.info(TAG, "onCaptureDone");
        }

        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder previewRequestBuilder) {
            CameraLog.info(TAG, "onBeforePreview");
        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder previewBuilder) {
            CameraLog.info(TAG, "onPreviewDone");
            // Each time the preview starts, re-applies the current flashlightId to the new request
            // and turns the torch on.
            cameraController.setFlashMode("off");
            switchFlashlight(flashlightId);
            cameraController.setFlashMode("torch");
        }

        @Override
        public void onBeforeOpenCamera(String cameraId) {
        }

        @Override
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder previewBuilder) {
            CameraLog.error(TAG, "onFailOpenCamera");
        }

        @Override
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder captureRequestBuilder) {

        }

        @Override
        public void onVideoDone(String cameraId, CaptureRequest.Builder previewRequestBuilder) {

        }
    };

    private CameraController.CameraImageListener captureListener = new CameraController.CameraImageListener() {
        @Override
        public void onCaptureAvailable(String cameraId, Image image, int width, int height, int format) {
            CameraLog.info(TAG, "onCaptureAvailable");
            // Copies every remaining byte of the first plane into yData. That copy is dumped to a
            // file named after the stage and passed to the native average.
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer yBuffer = planes[0].getBuffer();
            byte[] yData = new byte[yBuffer.remaining()];
            yBuffer.get(yData, 0, yData.length);
            String filePath = "/sdcard/camera_rear_flashlight/";
            if (flashlightId == 2) {
                filePath += "first_flashlight.yuv";
            } else {
                filePath += "second_flashlight.yuv";
            }
            CameraUtils.dumpPreview(yData, filePath);

            // The native routine gets the colour filter arrangement for camera 0. The image is
            // closed only after yData holds its own copy.
            int colorFilterArrangement = Camera2Characteristics.getColorFilterArrangement(CameraRearSingleFlashlightTest.this.cameraId, 0);
            float result = CameraAeSyncJNI.CalculateRGAverage(yData, width, height, 64, colorFilterArrangement);
            image.close();
            CameraLog.info(TAG, "onCaptureAvailable result: " + result + ", mFlashlightId: " + flashlightId);
            if (flashlightId == 2) {
                // A score of 100 or more passes, so 99.5 fails and 100.0 passes.
                firstPassed = result >= 100 ? true : false;

                if (firstPassed) {
                    resultBuilder.append("<font color=\"#00FF00\">").append("Flashlight1: ").append(getResources().getString(R.string.pass)).append("</font>");
                } else {
                    resultBuilder.append("<font color=\"#FF0000\">").append("Flashlight1: ").append(getResources().getString(R.string.fail)).append("</font>");
                    // A first-stage fail is recorded at once because the second stage never runs
                    // after it.
                    lastTestResult = 0;
                    saveTestResult(107, 3);
                }

                // Removing pending messages with the same code first keeps at most one update per
                // stage queued.
                resultHandler.removeMessages(0);
                resultHandler.sendEmptyMessage(0);
            } else {
                secondPassed = result >= 100 ? true : false;
                if (secondPassed) {
                    resultBuilder.append("<br />")
                            .append("<font color=\"#00FF00\">")
                            .append("Flashlight2: ")
                            .append(getResources().getString(R.string.pass))
                            .append("</font>");
                } else {
                    resultBuilder.append("<br />")
                            .append("<font color=\"#FF0000\">")
                            .append("Flashlight2: ")
                            .append(getResources().getString(R.string.fail))
                            .append("</font>");
                }

                // The overall result is written here after the second stage, and it is a pass only
                // when both stages passed.
                if (firstPassed && secondPassed) {
                    lastTestResult = 1;
                    saveTestResult(107, 1);
                } else {
                    lastTestResult = 0;
                    saveTestResult(107, 3);
                }

                resultHandler.removeMessages(1);
                resultHandler.sendEmptyMessage(1);
            }
        }
    };

    /**
     * Maps result 1 to extra byte 1 and result 3 to extra byte 2 for the given item. Any other
     * result writes nothing.
     */
    private void saveTestResult(int item, int result) {
        if (result == 1) {
            CameraLog.info(TAG, "saveSingleItemTestResult, PASS");
            ExternFunction.setProductLineTestFlagExtraByte(item, (byte) 1);
        } else if (result == 3) {
            CameraLog.info(TAG, "saveSingleItemTestResult, FAIL");
            ExternFunction.setProductLineTestFlagExtraByte(item, (byte) 2);
        }
    }

    private void setupPreview() {
        previewView = new TextureView(this);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.camera_preview_layout);
        int screenWidth = CameraUtils.getScreenWidth(this);
        // Height is width / 3 * 4 in float arithmetic, a 3:4 box. For example, 1080 px wide gives
        // 1440 px high, and 1000 px gives 1333 after truncation.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(screenWidth, (int) (((float) screenWidth) / 3 * 4));
        frameLayout.addView(previewView, layoutParams);
    }

    /**
     * Registered in onResume and removed in onPause, so broadcasts are handled only while the
     * activity is resumed.
     */
    private void registerMmiReceiver() {
        CameraLog.info(TAG, "registerMmiReceiver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.oplus.engineercamera.action.SHUTTER");
        intentFilter.addAction("com.oplus.engineercamera.action.EXIT");
        mmiReceiver = new MmiReceiver();
        registerReceiver(mmiReceiver, intentFilter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.camera_rear_single_flashlight_test);

        setTitle(R.string.camera_rear_first_flashlight_test);

        // Every capture and dump path lives under this directory, so it is created before any
        // capture can run.
        File file = new File("/sdcard/camera_rear_flashlight/");
        if (!file.exists()) {
            file.mkdirs();
        }
        setupPreview();

        resultView = (TextView) findViewById(R.id.tv_result);
        cameraController = new CameraController(this, previewView, null, null, captureCallback);
        cameraController.setCallbackListener(cameraListener);
        cameraController.setImageFormat(ImageFormat.RAW_SENSOR);
        cameraController.setCaptureListener(captureListener);

        shutterButton = (ImageButton) findViewById(R.id.camera_shutter_btn);
        shutterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts a fresh run by clearing the result text and both flags, and leaves the
                // shutter disabled until resultHandler enables it.
                lastTestResult = -1;
                shutterButton.setEnabled(false);

                resultBuilder.setLength(0);
                resultView.setText(R.string.gyro_prompt);

                firstPassed = false;
                secondPassed = false;

                cameraController.takePicture("/sdcard/camera_rear_flashlight/rear_flashlight1.bmp");

            }
        });

        modelTest = getIntent().getBooleanExtra("model_test", false);
        mmiTest = getIntent().getBooleanExtra("mmi_test", false);

        if (modelTest) {
            // Clears the calibration's static result to -1 before this run can launch it.
            FlashLightCalibrate.calibrationResult = -1;
        }
    }

    @Override
    protected void onDestroy() {
        if (cameraController != null) {
            cameraController.release();
            cameraController = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cameraController != null) {
            cameraController.onPause();
        }
        unregisterMmiReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerMmiReceiver();
        if (cameraController != null) {
            // Set on every resume, and always "0" because cameraId is never reassigned here.
            cameraController.setCameraId(String.valueOf(cameraId));
            cameraController.onResume();
        }
    }

    public void unregisterMmiReceiver() {
        CameraLog.info(TAG, "unregisterMmiRegister");
        if (mmiReceiver != null) {
            unregisterReceiver(mmiReceiver);
            mmiReceiver = null;
        }
    }

    /**
     * Builds a request only to list the builder's keys and writes the id as a one-element int
     * array into any key whose name contains the led tag. The preview is refreshed even if no key
     * matched.
     */
    public void switchFlashlight(int flashlightId) {
        CaptureRequest.Builder previewBuilder = cameraController.getRequestBuilder();
        List<CaptureRequest.Key<?>> keys = previewBuilder.build().getKeys();
        for (CaptureRequest.Key<?> key : keys) {
            if (key.getName().contains("com.oplus.customization.control.led")) {
                int[] flashlightCameraId = new int[1];
                flashlightCameraId[0] = flashlightId;
                previewBuilder.set((CaptureRequest.Key<int[]>) key,
                        flashlightCameraId);
                CameraLog.info(TAG, "onPreviewDone, flashlight selected: " + flashlightId);
            }
        }
        cameraController.updatePreview();
    }

    protected void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        CameraLog.info(TAG, "handleBroadcast, action: " + action);

        if (TextUtils.equals(action, "com.oplus.engineercamera.action.SHUTTER")) {
            // Clicks only while the shutter is enabled, so a SHUTTER broadcast during a run is
            // ignored.
            if (shutterButton.isEnabled()) {
                shutterButton.performClick();
            }
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.EXIT")) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        CameraLog.debug(TAG, "onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode);
        // After request 100, if the second rear calibration is configured, request 101 follows one
        // second later and the activity stays open. Otherwise, as after 101, the calibration's
        // result code is passed on and the activity finishes.
        if (100 == requestCode) {
            if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.second.rear.flash.light.calibrate.support")) {
                resultHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(CameraRearSingleFlashlightTest.this, FlashLightCalibrate.class);
                        intent.putExtra("camera_type", 2);
                        intent.putExtra("model_test", true);
                        intent.putExtra("ActivityStartFrom", 1);
                        intent.putExtra("mmi_test", mmiTest);
                        startActivityForResult(intent, 101);
                    }
                }, 1000);
                return;
            }
        } else if (101 == requestCode) {
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        setResult(resultCode);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (calibrating) {
            return;
        }
        // Returns 1 only if both stages passed, and 3 in every other case, including when no run
        // was made.
        setResult(firstPassed && secondPassed ? 1 : 3);
        super.onBackPressed();
    }

}
