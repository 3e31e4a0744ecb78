/*
 * Runs a front-flash test on camera id 1. Once preview is done the torch is turned on. A capture
 * is then taken either after a 4-second countdown started by the shutter button or straight away
 * on a calculation broadcast. The capture listener joins the image's first two planes, dumps them,
 * passes them to the native check, maps its return code to a message and the static testResult,
 * stores a product-line flag for item 95, and posts a UI update. In model-test mode the shutter is
 * hidden and pass/reset/fail buttons end the activity with a result code. The broadcast receiver
 * lives between onResume and onPause.
 */
package com.oppo.engineermode.camera.frontflashtest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oplus.engineercamera.callback.CaptureCallback;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.util.ExternFunction;

import java.io.File;
import java.nio.ByteBuffer;

public class CameraFrontFlashTest extends Activity implements View.OnClickListener {
    private final static String TAG = "CameraFrontFlashTest";

    private final static String ACTION_FRONT_FLASH_CALCULATION = "com.oplus.engineercamera.action.FRONT_FLASH_CALCULATION";
    private final static String ACTION_EXIT = "com.oplus.engineercamera.action.EXIT";

    /**
     * These codes serve both as Activity result codes in onClick and as input to saveItemResult,
     * which ignores CODE_RESET.
     */
    private final static int CODE_PASS = 1;
    private final static int CODE_RESET = 2;
    private final static int CODE_FAIL = 3;

    /**
     * Static, so the value outlives this activity instance. The shutter press resets it to -1 and
     * the capture listener sets it.
     */
    public static int testResult = -1; // -1: not tested, 0: fail, 1: pass

    private TextureView previewView = null;
    private CameraController cameraController = null;
    private TextView resultText = null;
    private String resultMessage = null;
    private ImageButton shutterButton = null;
    private MMIReceiver mmiReceiver = null;

    private boolean modelTest = false;
    /**
     * Holds the last whole second shown, so the prompt text changes only once per second.
     */
    private long lastCountdownSecond = 0;
    private CountDownTimer countDownTimer = null;

    private final static int MSG_UPDATE_RESULT = 0;
    /**
     * Built on the thread that constructs the activity, so the result TextView is updated there
     * even when the capture listener runs on another thread.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
            case MSG_UPDATE_RESULT:
                resultText.setText(resultMessage);
                break;
            }
        }
    };

    private CaptureCallback cameraListener = new CaptureCallback() {
        @Override
        public void onBeforeOpenCamera(String cameraID) {
        }

        @Override
        public void onCaptureDone(String cameraID, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onCaptureDone");
        }

        @Override
        public void onPreviewDone(String cameraID, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onPreviewDone");
            // The torch goes on once preview is running, so the scene is lit before any capture
            // request.
            cameraController.setFlashMode("torch");
        }

        @Override
        public void onVideoDone(String cameraID, CaptureRequest.Builder builder) {
        }

        @Override
        public void onBeforePreview(String cameraID, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onBeforePreview");
        }

        @Override
        public void onBeforeCapture(String cameraID, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onBeforeCapture");
        }

        @Override
        public void onBeforeVideo(String cameraID, CaptureRequest.Builder builder) {
        }

        @Override
        public void onFailOpenCamera(String cameraID, CaptureRequest.Builder builder) {
            CameraLog.error(TAG, "onFailOpenCamera");
        }
    };

    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
                CaptureResult partialResult) {
            CameraLog.verbose(TAG, "onCaptureProgressed");
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                TotalCaptureResult result) {
            CameraLog.debug(TAG, "onCaptureCompleted");

        }
    };

    /**
     * PASS writes flag byte 1 and FAIL writes byte 2; any other code, such as CODE_RESET, writes
     * nothing.
     */
    private void saveItemResult(int testItem, int testResult) {
        if (testResult == CODE_PASS) {
            CameraLog.info(TAG, "saveSingleItemTestResult, PASS");
            ExternFunction.setProductLineTestFlagExtraByte(testItem, (byte) 1);
        } else if (testResult == CODE_FAIL) {
            CameraLog.info(TAG, "saveSingleItemTestResult, FAIL");
            ExternFunction.setProductLineTestFlagExtraByte(testItem, (byte) 2);
        }
    }


    private CameraController.CameraImageListener imageListener = new CameraController.CameraImageListener() {
        @Override
        public void onCaptureAvailable(String cameraid, Image image, int width, int height, int format) {
            CameraLog.info(TAG, "onCaptureAvailable");

            // Only planes 0 and 1 are copied; plane 2 is never read. The merged array is the Y
            // bytes followed by plane 1's remaining bytes.
            ByteBuffer bufferY = image.getPlanes()[0].getBuffer();
            byte[] dataY = new byte[bufferY.remaining()];
            bufferY.get(dataY, 0, dataY.length);
            ByteBuffer bufferUV = image.getPlanes()[1].getBuffer();
            byte[] dataUV = new byte[bufferUV.remaining()];
            bufferUV.get(dataUV, 0, dataUV.length);
            byte[] dataYUV = mergeYuv(dataY, dataUV);
            CameraLog.info(TAG, "onImageAvailable, dataY length: " + dataY.length + ", dataUV length: " + dataUV.length + ", dataYUV length: " + dataYUV.length);
            // The raw buffer is dumped before the native check, so a file exists whatever the
            // verdict.
            CameraUtils.dumpPreview(dataYUV, "sdcard/camera_front_flash/front_flash_test.yuv");

            CameraFlashPhotographyCheckJni cameraFlashPhotographyCheckJni = new CameraFlashPhotographyCheckJni();
            // The camera id string must parse as an int. onResume sets it to "1", so 1 is passed
            // here.
            int result = cameraFlashPhotographyCheckJni.FlashPhotographyCheck("sdcard/camera_front_flash/", Integer.parseInt(cameraid), dataYUV, width, height);
            // Known codes are 1 for pass and -3, -2, -1 for colour cast, underexposure and
            // overexposure. Any other code, for example -4, matches no case, so testResult stays
            // at the -1 set by the shutter and resultMessage keeps its earlier value.
            if (result == 1) {
                resultMessage = getResources().getString(R.string.pass);
                testResult = 1;
            } else {
                switch (result) {
                    case -3:
                        resultMessage = getResources().getString(R.string.camera_front_flash_colourcast);
                        testResult = 0;
                        break;
                    case -2:
                        resultMessage = getResources().getString(R.string.camera_front_flash_underexposure);
                        testResult = 0;
                        break;
                    case -1:
                        resultMessage = getResources().getString(R.string.camera_front_flash_overexposure);
                        testResult = 0;
                        break;
                }

            }

            // The image is closed only after its plane buffers have been copied into arrays,
            // because those buffers belong to the image.
            image.close();
            cameraController.stopPreview();
            // Anything but a pass is stored as a fail, including unmapped return codes that left
            // testResult at -1.
            if (testResult == 1) {
                saveItemResult(95, CODE_PASS);
            } else {
                saveItemResult(95, CODE_FAIL);
            }
            // The text is set through the handler, not here, because this listener does not touch
            // views directly.
            uiHandler.sendEmptyMessage(MSG_UPDATE_RESULT);

        }
    };

    /**
     * Concatenates the arrays without reordering. For example, a 4-byte y and a 2-byte uv give 6
     * bytes, with y at indices 0 to 3 and uv at 4 to 5.
     */
    public static byte[] mergeYuv(byte[] y, byte[] uv) {
        byte[] result = new byte[y.length + uv.length];
        System.arraycopy(y, 0, result, 0, y.length);
        System.arraycopy(uv, 0, result, y.length, uv.length);
        return result;
    }

    private void initPreview() {
        previewView = new TextureView(this);

        FrameLayout previewLayout = (FrameLayout) findViewById(R.id.camera_preview_layout);

        int screenWidth = CameraUtils.getScreenWidth(this);
        // Height is set for a 4:3 frame; a 1080-pixel-wide screen gives 1440.
        int previewHeight = (int) (screenWidth / 3.0f * 4.0f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, previewHeight);
        previewLayout.addView(previewView, params);
    }

    private void registerMmiReceiver() {
        CameraLog.info(TAG, "registerMmiReceiver");
        IntentFilter intent = new IntentFilter();
        intent.addAction(ACTION_FRONT_FLASH_CALCULATION);
        intent.addAction(ACTION_EXIT);
        mmiReceiver = new MMIReceiver();
        // Matched by unregisterMmiReceiver in onPause, so broadcasts are handled only while the
        // activity is resumed.
        registerReceiver(mmiReceiver, intent);
    }

    private class MMIReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            CameraLog.info(TAG, "MMIReceiver, onReceive action: " + intent.getAction());
            handleBroadcast(intent);
        }
    }

    private void bindButtons() {
        ((Button) findViewById(R.id.pass)).setOnClickListener(this);
        ((Button) findViewById(R.id.reset)).setOnClickListener(this);
        ((Button) findViewById(R.id.fail)).setOnClickListener(this);
    }

    public void unregisterMmiReceiver() {
        CameraLog.info(TAG, "unregisterMmiRegister");

        // The null check and reset let this run more than once without unregistering twice.
        if (mmiReceiver != null) {
            unregisterReceiver(mmiReceiver);
            mmiReceiver = null;
        }
    }

    protected void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        CameraLog.info(TAG, "handleBroadcast, action: " + action);

        // TextUtils.equals also accepts a null action, which then matches neither branch.
        if (TextUtils.equals(action, ACTION_FRONT_FLASH_CALCULATION)) {
            // A calculation broadcast captures at once, skipping the countdown and the testResult
            // reset done by the shutter.
            cameraController.takePicture("sdcard/camera_front_flash/front_flash_picture.bmp");
        } else if (TextUtils.equals(action, ACTION_EXIT)) {
            finish();
        } 
    }

    /**
     * Handles only the pass, reset and fail buttons bound in model-test mode; the shutter has its
     * own listener, and other ids return without finishing.
     */
    @Override
    public void onClick(View view) {
        Log.i(TAG, "onClick");

        int result;
        switch (view.getId()) {
        case R.id.pass:
            result = CODE_PASS;
            break;
        case R.id.fail:
            result = CODE_FAIL;
            break;
        case R.id.reset:
            result = CODE_RESET;
            break;
        default:
            return;
        }
        // Reports the custom code 1, 2 or 3 to the caller; nothing is saved as a product-line flag
        // on this path.
        setResult(result);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int fullScreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(fullScreen, fullScreen);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_front_flash_test);
        // Creates the folder used by the YUV dump, the native check and the picture path.
        File dir = new File("sdcard/camera_front_flash/");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Must run before the CameraController is constructed, which takes previewView as an
        // argument.
        initPreview();

        resultText = (TextView) findViewById(R.id.tv_result);

        cameraController = new CameraController(this, previewView, null, null, captureCallback);
        cameraController.setCallbackListener(cameraListener);
        cameraController.setImageFormat(ImageFormat.YUV_420_888);
        cameraController.setCaptureListener(imageListener);

        shutterButton = (ImageButton) findViewById(R.id.camera_shutter_btn);
        shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any earlier verdict so a stale pass cannot carry into this run.
                testResult = -1;
                // Counts down 4000 ms in 1000 ms ticks, then captures.
                countDownTimer = new CountDownTimer(4000, 1000) {
                    @Override
                    public void onFinish() {
                        CameraLog.info(TAG, "CountDownTimer, onFinish");
                        // Cleared here so that onResume restarts the timer only when it was paused
                        // mid-countdown.
                        countDownTimer = null;
                        resultText.setText(R.string.gyro_prompt);
                        cameraController.takePicture("sdcard/camera_front_flash/front_flash_picture.bmp");
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Integer division turns the remaining time into whole seconds, e.g. 3998
                        // ms gives 3 and 2997 ms gives 2. The text changes only when that number
                        // differs from the last one shown.
                        if (lastCountdownSecond != millisUntilFinished / 1000) {
                            String second = getString(R.string.second);
                            lastCountdownSecond = millisUntilFinished / 1000;
                            String prompt = getResources().getString(R.string.camera_ois_prepare_reminder)
                                    + lastCountdownSecond + second;
                            resultText.setText(prompt);
                        }
                    }
                };
                countDownTimer.start();
            }
        });

        // The model_test extra, false by default, chooses between manual judgment buttons and the
        // shutter-driven flow.
        modelTest = getIntent().getBooleanExtra("model_test", false);
        if (modelTest) {
            shutterButton.setVisibility(View.GONE);
            bindButtons();
        } else {
            RelativeLayout judgmentLayout = (RelativeLayout) findViewById(R.id.judgetment_layout);
            judgmentLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // The controller is released and nulled, so the onPause and onResume guards skip it
        // afterward.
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
        // Stops a running countdown so no capture fires while paused. A timer that has finished is
        // already null here.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        unregisterMmiReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerMmiReceiver();
        if (cameraController != null) {
            // The camera id is set before every resume, so the front-flash camera is always the
            // one reopened.
            cameraController.setCameraId(String.valueOf(1));
            cameraController.onResume();
        }
        if (countDownTimer != null) {
            // Restarting begins a full 4-second countdown again, not the time that was left when
            // paused.
            countDownTimer.start();
        }
    }
}
