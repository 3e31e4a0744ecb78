/*
 * Measures how strongly optical image stabilization (OIS) damps image motion, using the camera
 * preview. When the preview starts, a four-second countdown runs and then calibration begins.
 * CalibrationFrameListener collects OIS_CALIBRATION_CNT detected center points and stores the
 * native blur offsets as the OIS-open result. It then flips the OIS state through the capture
 * request, skips frames, and collects a second batch as the OIS-closed result. The two results
 * give a suppression ratio in decibels per axis, written into the static testResult record and
 * CameraOisCalibrate.oisResult. Frame and result changes reach the views only through UiHandler
 * messages.
 */
package com.oppo.engineermode.camera.oistest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Size;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.oplus.engineercamera.callback.CaptureCallback;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.camera.utils.FlagRecord;

import java.util.Arrays;
import java.util.List;

public class CameraOisSuppressionRatioTest extends Activity {

    private final static String TAG = "CameraOisSuppressionRatioTest";

    /**
     * preview frames skipped after switching the ois state.
     */
    private static final int OIS_IMAGE_SKIP = 15;

    /**
     * minimal suppression ratio on both axes for a pass.
     */
    private static final int OIS_THRESHOLD = 10;

    /**
     * Number of center points per batch; centerPoints holds twice this many ints, stored as
     * interleaved x,y pairs.
     */
    private static final int OIS_CALIBRATION_CNT = 120;

    private static final int MSG_UPDATE_RESULT = 1;

    private static final int MSG_UPDATE_FRAME = 2;

    /**
     * Static and shared with CameraOisCalibrate.oisResult; onResume replaces it and onPause sets
     * both to null.
     */
    public static FlagRecord testResult;
    private final UiHandler uiHandler = new UiHandler();
    private final CalibrationFrameListener frameListener =
            new CalibrationFrameListener();
    private TextView srXText = null;
    private TextView srYText = null;
    private TextView resultText = null;
    private double srX = 0;
    private double srY = 0;
    private boolean mmiTest = false;
    private CameraController previewManager = null;
    private TextureView textureView = null;
    private OisCenterArrowView centerArrowView = null;
    private long lastSecond = 0;
    private MmiExitReceiver exitReceiver = null;
    private boolean modelTest = false;
    /**
     * judge is thirdCamera or other camera ois test.
     */
    private boolean thirdCameraTest = false;
    /**
     * Crosshair position as fractions of the overlay size, written by the frame listener and read
     * by UiHandler on MSG_UPDATE_FRAME.
     */
    private float centerOffsetX = 0;
    private float centerOffsetY = 0;


    /**
     * Scans every key of a request built from the current builder and matches the vendor OIS state
     * key by name substring. The one-byte value is set on the builder, so updatePreview is
     * required before the repeating preview uses it. If no key matches, nothing is set, but the
     * preview is still refreshed.
     */
    private void setOisOpenState(boolean isOisOpen) {
        CameraLog.debug(TAG, "switchOisOpenState");
        CaptureRequest.Builder builder = previewManager.getRequestBuilder();
        List<CaptureRequest.Key<?>> keySet = builder.build().getKeys();
        for (CaptureRequest.Key key : keySet) {
            if (key.getName().contains("com.oplus.engineercamera.ois.calibration.stateCtrl")) {
                byte[] btValue = new byte[1];
                // 2 when ois is open, 1 when it is closed
                btValue[0] = (byte) (isOisOpen ? 2 : 1);
                builder.set(key, btValue);
                CameraLog.info(TAG, "switchOisOpenState, isOisOpen: " + isOisOpen);
            }
        }
        previewManager.updatePreview();
    }

    private void initTextureView() {
        textureView = new TextureView(this);
        FrameLayout container = findViewById(R.id.camera_preview_layout);
        int screenWidth = CameraUtils.getScreenWidth(this);
        // The preview is given a 3:4 portrait box, for example 1080 wide by 1440 high.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(screenWidth,
                (int) (screenWidth * 1.3333334F));
        container.addView(textureView, param);
    }

    private void registerMmiReceiver() {
        CameraLog.info(TAG, "registerMmiReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.oplus.engineercamera.action.EXIT");
        exitReceiver = new MmiExitReceiver();
        // Only called when mmi_test is set; unregisterMmiReceiver in onPause must pair with this
        // call in onResume.
        registerReceiver(exitReceiver, filter);
    }

    private CaptureCallback callback = new CaptureCallback() {
        @Override
        public void onBeforeOpenCamera(String cameraId) {
        }

        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onBeforePreview");
            Size previewSize = previewManager.getPreviewSize();
            // Holds at most three images, so every acquired image must be closed in the listener
            // or the reader stalls.
            ImageReader imageReader = ImageReader.newInstance(previewSize.getWidth(),
                    previewSize.getHeight(), ImageFormat.YUV_420_888, 3);
            imageReader.setOnImageAvailableListener(frameListener, null);
            previewManager.setPreviewImageReader(imageReader);

            // Clears any partial batch and records the preview size that the native calls and
            // offset math use, so each new preview starts a clean two-phase run in the idle state.
            frameListener.resetCalibration(previewSize);
            ViewGroup.LayoutParams viewParams = centerArrowView.getLayoutParams();
            viewParams.width = CameraUtils.getScreenWidth(CameraOisSuppressionRatioTest.this);
            // The overlay is sized to the preview turned to portrait: width equals the screen
            // width and height equals width times previewWidth over previewHeight, for example
            // 1080 * 640 / 480 = 1440.
            viewParams.height = (int) ((float) (viewParams.width * previewSize.getWidth())
                    / previewSize.getHeight());
            centerArrowView.setLayoutParams(viewParams);
        }

        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onBeforeCapture");
        }

        @Override
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder builder) {
        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onPreviewDone");
            // Counts down four seconds in one-second ticks before frames are used. Until then the
            // listener stays idle and discards them.
            new CountDownTimer(4000L, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    long seconds = millisUntilFinished / 1000;
                    // Integer division can give the same second on two ticks; comparing with
                    // lastSecond keeps the text from being reset needlessly.
                    if (lastSecond != seconds) {
                        String unit = getString(R.string.second);
                        lastSecond = seconds;

                        if (lastSecond >= 0) {
                            String string = lastSecond + unit;
                            String reminder = getResources()
                                    .getString(R.string.camera_ois_prepare_reminder) + string;
                            resultText.setText(reminder);
                        } else {
                            resultText.setText(R.string.camera_ois_vibrater_operation_reminder);
                        }
                    }
                }

                @Override
                public void onFinish() {
                    CameraLog.info(TAG, "CountDownTimer, onFinish");
                    resultText.setText(R.string.gyro_prompt);
                    // Calibration starts only here; until this call every frame is closed and
                    // ignored.
                    frameListener.startCalibrate();
                }
            }.start();
        }

        @Override
        public void onVideoDone(String cameraId, CaptureRequest.Builder builder) {
        }

        @Override
        public void onCaptureDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onCaptureDone");
        }

        @Override
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.error(TAG, "onFailOpenCamera");
        }
    };

    private class CalibrationFrameListener implements ImageReader.OnImageAvailableListener {

        /**
         * Point buffer for one batch; it is zeroed and reused for the second OIS state.
         */
        private final int[] centerPoints = new int[OIS_CALIBRATION_CNT * 2];
        private int previewWidth;
        private int previewHeight;
        private int[] oisOpenOffsets = null;
        private int[] oisCloseOffsets = null;
        private int frameCount = 0;
        /**
         * True while the current batch belongs to the OIS-open result; toggled after the first
         * batch.
         */
        private boolean calibratingOisOpen = true;
        private boolean calibrateIdle = true;
        /**
         * Frames still to be discarded after an OIS switch so the new state can settle; set to
         * OIS_IMAGE_SKIP.
         */
        private int skipFrameNum = 0;

        public void startCalibrate() {
            CameraLog.debug(TAG, "startCalibrate");
            calibrateIdle = false;
        }

        public void resetCalibration(Size size) {
            frameCount = 0;
            calibratingOisOpen = true;
            calibrateIdle = true;
            skipFrameNum = 0;
            oisOpenOffsets = null;
            oisCloseOffsets = null;
            previewWidth = size.getWidth();
            previewHeight = size.getHeight();
            Arrays.fill(centerPoints, 0);
        }

        @Override
        public void onImageAvailable(ImageReader reader) {
            String printLog = "";
            Image image = reader.acquireNextImage();
            // While idle or skipping, each frame is closed at once to return the reader's buffer,
            // and the skip count goes down.
            if (calibrateIdle || (skipFrameNum > 0)) {
                skipFrameNum--;
                if (image != null) {
                    image.close();
                }
                printLog = "onImageAvailable, mbCalibrateIdle or mSkipPreviewFrameNum > 0, "
                        + "so return";
                CameraLog.debug(TAG, printLog);
                return;
            }

            byte[] yuvDataWithoutPadding = CameraUtils.getYuvDataWithoutPadding(image,
                    ImageFormat.NV21, null);
            // The image is closed as soon as its bytes are copied, freeing the reader buffer
            // before the native detection runs.
            image.close();
            if (yuvDataWithoutPadding == null) {
                printLog = "onImageAvailable, data is null, so return";
                CameraLog.debug(TAG, printLog);
                return;
            }

            int[] arrCenterPoint = CameraOisAlgorithmJni.detectCenterPoint(
                    yuvDataWithoutPadding, previewWidth, previewHeight);
            // Maps the detected point into overlay fractions with the axes swapped. For a 640x480
            // preview, a point (120, 320) gives offsetX = 1 - 120/480 = 0.75 and offsetY = 320/640
            // = 0.5.
            centerOffsetX = 1.0f - (float) arrCenterPoint[0] / previewHeight;
            centerOffsetY = (float) arrCenterPoint[1] / previewWidth;
            // Removing any queued frame message first means the crosshair shows only the newest
            // point when frames outpace the UI.
            uiHandler.removeMessages(MSG_UPDATE_FRAME);
            uiHandler.obtainMessage(MSG_UPDATE_FRAME).sendToTarget();

            centerPoints[frameCount * 2] = arrCenterPoint[0];
            centerPoints[frameCount * 2 + 1] = arrCenterPoint[1];
            frameCount++;
            // A batch is complete once frameCount reaches OIS_CALIBRATION_CNT; earlier frames only
            // store their point.
            if (frameCount < OIS_CALIBRATION_CNT) {
                return;
            }
            int[] offsets = CameraOisAlgorithmJni.calculateBlurPix(centerPoints, frameCount,
                    previewWidth, previewHeight);
            printLog = "onImageAvailable, mbCalibrateOisOpen: " + calibratingOisOpen
                    + ", offset: " + Arrays.toString(offsets) + ", mCenterPointArr: "
                    + Arrays.toString(centerPoints);
            CameraLog.debug(TAG, printLog);
            // The first batch always lands in oisOpenOffsets because calibratingOisOpen starts
            // true after resetCalibration.
            if (calibratingOisOpen) {
                oisOpenOffsets = offsets;
            } else {
                oisCloseOffsets = offsets;
            }
            // Both results present means both phases are done; setting idle stops further frames
            // from being processed.
            if ((oisOpenOffsets != null) && (oisCloseOffsets != null)) {
                calibrateIdle = true;
                try {
                    // Suppression ratio in decibels, 20*log10(closed/open). With a closed offset
                    // of 50 and an open offset of 5, the ratio is 10, giving 20 dB, which meets
                    // OIS_THRESHOLD; primaryValue then stores 2000.
                    srX = 20 * Math.log10((float) (oisCloseOffsets[0]) / oisOpenOffsets[0]);
                    srY = 20 * Math.log10((float) (oisCloseOffsets[1]) / oisOpenOffsets[1]);

                    testResult.flag = (srX >= OIS_THRESHOLD && srY >= OIS_THRESHOLD)
                            ? (byte) 1 : (byte) 0;
                    testResult.primaryValue = (int) (srX * 100);
                    testResult.secondaryValue = (int) (srY * 100);
                    CameraOisCalibrate.oisResult = testResult;

                    printLog = "onImageAvailable, mTestResult.mResult: " + testResult.flag
                            + ", mOisSrX: " + srX + ", mOisSrY: " + srY;
                    CameraLog.debug(TAG, printLog);
                } catch (Exception e) {
                    CameraLog.debugWithThrowable(TAG, "onImageAvailable, calculate ois sr exception", e);
                    testResult.flag = 0;
                }
                uiHandler.removeMessages(MSG_UPDATE_RESULT);
                uiHandler.sendEmptyMessage(MSG_UPDATE_RESULT);
            } else {
                // Prepares the second phase: empty batch, skip frames, OIS switched to the other
                // state (byte 1, closed, after the first batch).
                frameCount = 0;
                skipFrameNum = OIS_IMAGE_SKIP;
                calibratingOisOpen = !calibratingOisOpen;
                setOisOpenState(calibratingOisOpen);
                Arrays.fill(centerPoints, 0);
            }
        }
    }

    /**
     * Created with the activity, so messages run on the thread that built the activity, where
     * touching views is allowed.
     */
    private class UiHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_RESULT:
                    centerArrowView.hideArrow();
                    showResult();
                    break;

                case MSG_UPDATE_FRAME:
                    centerArrowView.setArrowOffset(centerOffsetX, centerOffsetY);
                    break;

                default:
            }
        }
    }

    /**
     * Three states: flag 0 fails, 1 passes, and anything else, such as the initial (byte) 0xff
     * read back as -1, means no result yet. In model_test mode a pass sets result 1 and finishes;
     * a failure sets result 3 but keeps the screen open.
     */
    public void showResult() {
        srXText.setText("SR X = " + srX);
        srYText.setText("SR Y = " + srY);
        if (testResult.flag == 0) {
            resultText.setText(R.string.test_failed);
            if (modelTest) {
                setResult(3);
            }
        } else if (1 == testResult.flag) {
            resultText.setText(R.string.test_suc);
            if (modelTest) {
                setResult(1);
                finish();
            }
        } else {
            resultText.setText(R.string.gyro_prompt);
        }
    }

    private class MmiExitReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            CameraLog.info(TAG, "onReceive, MMIReceiver, action: " + action);
            if (TextUtils.equals(action, "com.oplus.engineercamera.action.EXIT")) {
                finish();
            }
        }
    }

    public void unregisterMmiReceiver() {
        CameraLog.info(TAG, "unregisterMmiRegister");
        if (exitReceiver != null) {
            unregisterReceiver(exitReceiver);
            exitReceiver = null;
        }
    }

    @Override
    public void onBackPressed() {
        CameraLog.debug(TAG, "onBackPressed");
        // Back sets result code 4 before finishing, separate from the pass and fail codes in
        // showResult.
        setResult(4);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mmiTest = intent.getBooleanExtra("mmi_test", false);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.camera_ois_calibrate_test_new);
        final String action = intent.getAction();
        // The telephoto OIS path is chosen either by the TELE_OIS_SR action or by the
        // isThirdCameraOisTest extra that CameraOisTest adds.
        thirdCameraTest = "com.oplus.engineercamera.action.CameraOisSuppressionRatioTest.TELE_OIS_SR"
                .equals(action) || (intent.getBooleanExtra("isThirdCameraOisTest", false));
        modelTest = intent.getBooleanExtra("model_test", false);

        srXText = findViewById(R.id.tv_calibrate_sr_x);
        srYText = findViewById(R.id.tv_calibrate_sr_y);
        resultText = findViewById(R.id.tv_result);

        initTextureView();
        // The controller must exist before onResume, which sets its camera id and starts it.
        previewManager = new CameraController(this, textureView, null, null, null);
        previewManager.setCallbackListener(callback);

        centerArrowView = findViewById(R.id.ois_center_arrow_view);
        CameraLog.debug(TAG, "onCreate, mbMmiTest: " + mmiTest + ", action: " + action
                + ", mbThirdCameraOisTest: " + thirdCameraTest);
    }

    @Override
    protected void onDestroy() {
        previewManager.release();
        previewManager = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        previewManager.onPause();
        // Pending UI messages are dropped so none touch views or the result after pausing.
        uiHandler.removeMessages(MSG_UPDATE_RESULT);
        uiHandler.removeMessages(MSG_UPDATE_FRAME);
        if (mmiTest) {
            unregisterMmiReceiver();
        }
        testResult = null;
        CameraOisCalibrate.oisResult = null;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh record with flag 0xff marks the result as pending; showResult treats it as
        // neither pass nor fail.
        testResult = new FlagRecord((byte) 0xff, 0, 0);
        CameraOisCalibrate.oisResult = testResult;
        if (mmiTest) {
            registerMmiReceiver();
        }
        if (thirdCameraTest) {
            // The camera id must be set before previewManager.onResume opens the camera.
            previewManager.setCameraId(Camera2Characteristics.getThirdOisCameraId());
        } else {
            previewManager.setCameraId(Integer.toString(0));
        }
        previewManager.onResume();
    }
}
