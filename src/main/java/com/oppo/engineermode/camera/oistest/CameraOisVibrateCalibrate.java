/*
 * Runs an OIS vibration calibration on a live camera preview and measures how far OIS reduces
 * image blur. After a three-second countdown, each preview frame goes through a native
 * center-point detector; a batch of points is taken with OIS on and another with OIS off, and the
 * two blur values give a suppression ratio in dB. Stage 0 is a single pass/fail check against
 * srThreshold; a fail moves to stage 1, which steps the VCM gains by 350 per round, keeps the
 * best-scoring gains and sends them to the HAL through vendor request keys. Every sampled frame is
 * handed to a work thread that writes it under /sdcard/ois_test, and UI changes go through
 * UiHandler messages 1 to 3. The outcome is kept in the static testResult.
 */
package com.oppo.engineermode.camera.oistest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Range;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.utils.BackgroundExecutor;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.camera.utils.FlagRecord;
import com.oplus.engineercamera.callback.CaptureCallback;

import java.io.File;
import java.util.Arrays;

public class CameraOisVibrateCalibrate extends Activity {
    /**
     * Replaced in onResume with flag -1 and set to null in onPause; the image listener writes flag
     * and values into it as each round ends.
     */
    public static FlagRecord testResult = null;
    /**
     * Fixed 60 fps target range, set on the preview request in onBeforePreview.
     */
    private static final Range<Integer> fpsRange = Range.create(60, 60);
    /**
     * Default gain range as {min, max}; loadGainRange overwrites these static arrays in place, so
     * a configured range stays for any later instance in the same process.
     */
    private static int[] gainRangeX = {10350, 14200};
    private static int[] gainRangeY = {8750, 12600};
    /**
     * X and Y delays; updateOisParameters resets the current delays to these on every call, so
     * delays are not swept, only gains.
     */
    private static final int[] defaultDelays = {7, 7};
    private boolean mmiTest = false;
    private boolean thirdCameraOisTest = false;
    private boolean modelTest = false;

    /**
     * Set once the X sweep has passed its upper bound; isGainCalibrated needs both flags.
     */
    private boolean gainXReached = false;
    private boolean gainYReached = false;
    private boolean ready = false;
    private boolean started = false;
    private float arrowOffsetX = 0.0f;
    private float arrowOffsetY = 0.0f;

    /**
     * Latest suppression ratios in dB; the max fields hold the best ratios seen in stage 1 only.
     */
    private double oisSrX = 0.0d;
    private double oisSrY = 0.0d;
    private double maxOisSrX = 0.0d;
    private double maxOisSrY = 0.0d;

    /**
     * Stays -1 until a capture result carries the vendor DAC key.
     */
    private int mainDacValue = -1;
    /**
     * 0 for the single threshold check, 1 for the gain sweep; the code only ever moves it from 0
     * to 1.
     */
    private int stage = 0;

    private int vcmGainX = gainRangeX[0];
    private int vcmGainY = gainRangeY[0];

    private int vcmDelayX = defaultDelays[0];
    private int vcmDelayY = defaultDelays[1];

    /**
     * Best gains found so far; if no stage-1 round scores above 0 dB, 12000 is what the sweep
     * falls back to and reports.
     */
    private int maxVcmGainX = 12000;
    private int maxVcmGainY = 12000;

    private int maxVcmDelayX = defaultDelays[0];
    private int maxVcmDelayY = defaultDelays[1];

    /**
     * Reloaded from configuration in every onResume.
     */
    private int srThreshold = 10;
    /**
     * Index 0 holds the mode written by setOisOpen, 5 and 6 the Y and X gains, 7 and 8 the Y and X
     * delays; the other indices stay 0.
     */
    private int[] oisParams = {0, 0, 0, 0, 0, 10000, 10000, 6, 6};

    private long lastCountdownSeconds = 0L;
    private TextView gainResultView = null;
    private TextView delayResultView = null;
    private TextView srResultView = null;
    private TextView resultView = null;
    private TextureView previewTexture = null;
    private CameraController engineerCameraManager = null;
    private OisCenterArrowView arrowView = null;
    private ExitReceiver exitReceiver = null;

    private final OisImageListener imageListener = new OisImageListener();
    private final UiHandler uiHandler = new UiHandler();

    /**
     * Only the first stage-1 round skips 120 frames; later rounds skip 15.
     */
    private boolean isFirstRun = true;
    /**
     * Grants one extra round, started after 3 s, when the finished sweep is still below threshold.
     */
    private boolean retryAllowed = true;
    /**
     * Both frame counters only ever increase; they number the dumped files. roundCount goes up
     * once per finished on/off comparison.
     */
    private int srFrameCount = 0;
    private int stageFrameCount = 0;
    private int roundCount = 0;

    private SaveHandler saveHandler = null;
    private HandlerThread workThread = null;

    /**
     * Lifecycle hooks called by CameraController; only onBeforePreview and onPreviewDone do work.
     */
    private CaptureCallback cameraCallback = new CaptureCallback() {
        @Override
        public void onCaptureDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug("CameraOisVibrateCalibrate", "onCaptureDone");
        }

        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug("CameraOisVibrateCalibrate", "onBeforePreview");
            final Size previewSize = engineerCameraManager.getPreviewSize();
            // Three YUV buffers; with a null handler, the listener runs on the looper of the
            // thread that calls this hook.
            final ImageReader imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(),
                    ImageFormat.YUV_420_888, 3);
            imageReader.setOnImageAvailableListener(imageListener, null);
            engineerCameraManager.setPreviewImageReader(imageReader);
            // Leaves the listener idle, so frames are dropped until the countdown calls
            // startCalibrate.
            imageListener.resetCalibration(previewSize);
            final ViewGroup.LayoutParams layoutParams = arrowView.getLayoutParams();
            layoutParams.width = CameraUtils.getScreenWidth(CameraOisVibrateCalibrate.this);
            // The overlay is as wide as the screen, and its height scales by preview width over
            // height, e.g. a 1920x1080 preview on a 1080-wide screen gives 1080*1920/1080 = 1920.
            layoutParams.height =
                    (int) (layoutParams.width * previewSize.getWidth() / (float) previewSize.getHeight());
            arrowView.setLayoutParams(layoutParams);
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
        }

        @Override
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.error("CameraOisVibrateCalibrate", "onFailOpenCamera");
        }

        @Override
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug("CameraOisVibrateCalibrate", "onBeforeVideo");
        }

        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug("CameraOisVibrateCalibrate", "onBeforeCapture");
        }

        @Override
        public void onBeforeOpenCamera(String cameraId) {
        }

        @Override
        public void onVideoDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug("CameraOisVibrateCalibrate", "onVideoDone");
        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug("CameraOisVibrateCalibrate", "onPreviewDone");
            // Count down before the calibration starts
            new CountDownTimer(3000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Updates the text only when the whole-second value changes, e.g. 2999 ms and
                    // 2001 ms both show 2.
                    if (lastCountdownSeconds != millisUntilFinished / 1000) {
                        String unit = getString(R.string.second);
                        lastCountdownSeconds = millisUntilFinished / 1000;
                        if (lastCountdownSeconds >= 0) {
                            String txt = getResources().getString(R.string.camera_ois_prepare_reminder)
                                    + (lastCountdownSeconds - 0) + unit;
                            resultView.setText(txt);
                        } else {
                            resultView.setText(R.string.camera_ois_vibrater_operation_reminder);
                        }
                    }
                }

                @Override
                public void onFinish() {
                    CameraLog.debug("CameraOisVibrateCalibrate", "CountDownTimer, onFinish");
                    resultView.setText(R.string.gyro_prompt);
                    imageListener.startCalibrate();
                }
            }.start();
        }
    };

    /**
     * Reads the autofocus DAC from each completed capture and pins focus there, so focus does not
     * move while blur is measured.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // Vendor keys have no framework constants, so they are found by matching their names;
            // the first element of the array is taken.
            for (CaptureResult.Key<?> key : result.getKeys()) {
                if (key.getName().contains("com.oplus.af.dac.value")
                        && result.get((CaptureResult.Key<int[]>) key) != null
                        && ((int[]) result.get((CaptureResult.Key<int[]>) key)).length > 0) {
                    mainDacValue = ((int[]) result.get((CaptureResult.Key<int[]>) key))[0];
                    CameraLog.debug("CameraOisVibrateCalibrate",
                            "onCaptureCompleted, mMainCameraDacValue: " + mainDacValue);
                }
            }

            // Lock the focus at the reported DAC value
            final CaptureRequest.Builder builder = engineerCameraManager.getRequestBuilder();
            // Only the request builder is changed here; if no key name matches, AF mode is left as
            // it was.
            for (CaptureRequest.Key<?> key : builder.build().getKeys()) {
                if (key.getName().contains("com.oplus.af.set.dac.value")) {
                    try {
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
                        builder.set((CaptureRequest.Key<int[]>) key, new int[]{mainDacValue});
                        CameraLog.debug("CameraOisVibrateCalibrate",
                                "onCaptureCompleted, set dac mMainCameraDacValue: " + mainDacValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Sends state byte 2 for OIS on and 1 for off, then sets params[0]: in stage 0 it is 0 for on
     * and 1 for off, in stage 1 it is 14 for on and 1 for off; both requests refresh the preview.
     */
    private void setOisOpen(boolean open) {
        CameraLog.info("CameraOisVibrateCalibrate", "switchOisOpenState");
        final byte[] oisState = {open ? (byte) 2 : (byte) 1};
        sendStateControl(oisState);
        if (stage == 0) {
            oisParams[0] = !open ? 1 : 0;
        } else {
            oisParams[0] = open ? 14 : 1;
        }
        setOisCalibParams(oisParams);
    }

    /**
     * Sets the OIS state-control vendor key on the shared builder and refreshes the preview; does
     * nothing after onDestroy has cleared the controller.
     */
    private void sendStateControl(byte[] oisState) {
        if (engineerCameraManager == null) {
            CameraLog.error("CameraOisVibrateCalibrate", "mEngineerCameraManager is null, so return");
            return;
        }
        final CaptureRequest.Builder builder = engineerCameraManager.getRequestBuilder();
        for (CaptureRequest.Key<?> key : builder.build().getKeys()) {
            if (key.getName().contains("com.oplus.engineercamera.ois.calibration.stateCtrl")) {
                builder.set((CaptureRequest.Key<byte[]>) key, oisState);
                CameraLog.debug("CameraOisVibrateCalibrate",
                        "setStateControlRequest, state control oisState[0]: " + oisState[0]);
            }
        }
        engineerCameraManager.updatePreview();
    }

    /**
     * Writes the final gains and delays to the results vendor key and refreshes the preview;
     * called only when a finished sweep passes.
     */
    private void sendOisResult(int[] oisParams) {
        final CaptureRequest.Builder builder = engineerCameraManager.getRequestBuilder();
        for (CaptureRequest.Key<?> key : builder.build().getKeys()) {
            if (key.getName().contains("com.oplus.engineercamera.sois.calibration.results")) {
                try {
                    builder.set((CaptureRequest.Key<int[]>) key, oisParams);
                } catch (Exception e) {
                    CameraLog.error("CameraOisVibrateCalibrate", "sendOisResultToHal, e: " + e.toString());
                }
                CameraLog.debug("CameraOisVibrateCalibrate",
                        "sendOisResultToHal, mMaxVcmGainX: " + maxVcmGainX + ", mMaxVcmGainY: " + maxVcmGainY
                                + ", mMaxVcmDelayX: " + maxVcmDelayX + ", mMaxVcmDelayY" + maxVcmDelayY);
            }
        }
        engineerCameraManager.updatePreview();
    }

    /**
     * Same key lookup as sendOisResult, but for the parameters key that carries the current mode,
     * gains and delays for each round.
     */
    private void setOisCalibParams(int[] params) {
        if (engineerCameraManager == null) {
            CameraLog.error("CameraOisVibrateCalibrate", "mEngineerCameraManager is null, so return");
            return;
        }

        final CaptureRequest.Builder builder = engineerCameraManager.getRequestBuilder();
        for (CaptureRequest.Key<?> key : builder.build().getKeys()) {
            if (key.getName().contains("com.oplus.engineercamera.sois.calibration.parameters")) {
                try {
                    builder.set((CaptureRequest.Key<int[]>) key, params);
                } catch (Exception e) {
                    CameraLog.error("CameraOisVibrateCalibrate", "setOisCalibParamerers, e: " + e.toString());
                }
                CameraLog.debug("CameraOisVibrateCalibrate", "setOisCalibParamerers");
            }
        }
        engineerCameraManager.updatePreview();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(0x400, 0x400);
        getWindow().addFlags(128);
        setContentView(R.layout.activity_camera_ois_vibrate_calibrate);
        getActionBar().setTitle(R.string.camera_ois_vibrate_title);
        // Intent flags must be read before onResume chooses the camera; the views must be bound
        // before the preview container and the callbacks use them.
        parseIntent();
        bindViews();
        initPreview();
        loadGainRange();
        // Needs previewTexture from initPreview, and needs the gain range loaded so the first
        // params match the configured minimum.
        engineerCameraManager = new CameraController(this, previewTexture, null, null, captureCallback);
        engineerCameraManager.setCallbackListener(cameraCallback);
        engineerCameraManager.setOperationMode(36869);
        cleanOisFiles();
        // The save handler must exist before frames arrive, because onImageAvailable posts every
        // sampled frame to it.
        startWorkThread();
    }

    /**
     * Deletes earlier dumps on a background executor, so onCreate does not wait for file I/O.
     */
    private void cleanOisFiles() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final File oisFileDir = new File("/sdcard/ois_test/");
                if (oisFileDir.exists()) {
                    CameraUtils.deleteFile(oisFileDir);
                }
            }
        });
    }

    private void startWorkThread() {
        workThread = new HandlerThread("WorkThread");
        workThread.start();
        saveHandler = new SaveHandler(workThread.getLooper());
    }

    /**
     * Posting quitSafely as a message lets saves already queued be written first; join then blocks
     * the caller until the thread ends.
     */
    private void stopWorkThread() {
        saveHandler.post(new Runnable() {
            @Override
            public void run() {
                saveHandler.getLooper().quitSafely();
            }
        });
        try {
            workThread.join();
            workThread = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the controller makes later state and parameter sends return early.
        engineerCameraManager.release();
        engineerCameraManager = null;
        stopWorkThread();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Flag -1 means no result yet; showTestResult shows the prompt until a round sets 0 or 1.
        testResult = new FlagRecord((byte) -1, 0, 0, 0, 0);
        srThreshold = CameraConfig.getInt("com.oplus.engineercamera.configure.ois.sr.thresh");
        if (mmiTest) {
            registerMmiReceiver();
        }
        // Picks the third OIS camera when requested by extra or camera type, otherwise camera "0";
        // this must be set before the controller resumes.
        if (thirdCameraOisTest) {
            engineerCameraManager.setCameraId(Camera2Characteristics.getThirdOisCameraId());
        } else {
            engineerCameraManager.setCameraId(Integer.toString(0));
        }
        engineerCameraManager.onResume();
    }

    @Override
    public void onPause() {
        engineerCameraManager.onPause();
        // Drops pending result, arrow and restart messages, so no round restarts on a paused
        // activity.
        uiHandler.removeMessages(1);
        uiHandler.removeMessages(2);
        uiHandler.removeMessages(3);
        if (mmiTest) {
            unregisterMmiReceiver();
        }
        testResult = null;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        CameraLog.info("CameraOisVibrateCalibrate", "onBackPressed");
        setResult(4);
        finish();
    }

    /**
     * Needs at least four ints in the order x min, x max, y min, y max; otherwise the defaults
     * stay. Either way the current gains restart at the minimums.
     */
    private void loadGainRange() {
        int[] gainRanges = CameraConfig.getIntArray("com.oplus.engineercamera.configure.ois.vibrate.calibrate.gain.range");
        if (gainRanges != null && 4 <= gainRanges.length) {
            gainRangeX[0] = gainRanges[0];
            gainRangeX[1] = gainRanges[1];
            gainRangeY[0] = gainRanges[2];
            gainRangeY[1] = gainRanges[3];
        }

        vcmGainX = gainRangeX[0];
        vcmGainY = gainRangeY[0];
        CameraLog.info("CameraOisVibrateCalibrate",
                "initGainValue, gain x_min: " + gainRangeX[0] + ",gain x_max: " + gainRangeX[1] + ",gain y_min: "
                        + gainRangeY[0] + ",gain y_max: " + gainRangeY[1]);
    }

    /**
     * Collects detected center points per OIS state, turns them into a blur value and drives the
     * stage logic when both states are measured.
     */
    private class OisImageListener implements ImageReader.OnImageAvailableListener {
        /**
         * 240 ints hold 120 (x, y) pairs, enough for the stage-0 sample count; stage 1 uses 60.
         */
        private int[] centerPointArr = new int[240];
        private int[] oisOffsetOpen = null;
        private int[] oisOffsetClose = null;
        private int centerPointCount = 0;
        private boolean calibrateOisOpen = true;
        private int imageWidth = 0;
        private int imageHeight = 0;
        private boolean calibrateIdle = true;
        private int skipPreviewFrames = 0;

        /**
         * Applies the current OIS state, then leaves idle and sets the settle frames: 120 in stage
         * 0 or the first stage-1 round, 15 otherwise.
         */
        public void startCalibrate() {
            CameraLog.info("CameraOisVibrateCalibrate", "startCalibrate");
            final File oisFileDir = new File("/sdcard/ois_test/");
            if (!oisFileDir.exists()) {
                oisFileDir.mkdirs();
            }
            setOisOpen(calibrateOisOpen);
            calibrateIdle = false;
            skipPreviewFrames = stage == 0 || (1 == stage && isFirstRun) ? 120 : 15;
        }

        /**
         * Starts a round with OIS on. oisOffsetClose is not cleared here, so after the first round
         * the earlier OIS-off blur is reused and each later round samples only with OIS on.
         */
        public void resetCalibration(Size size) {
            centerPointCount = 0;
            calibrateOisOpen = true;
            calibrateIdle = true;
            skipPreviewFrames = 0;
            oisOffsetOpen = null;
            imageWidth = size.getWidth();
            imageHeight = size.getHeight();
            centerPointArr = new int[240];
            Arrays.fill(centerPointArr, 0);
        }

        @Override
        public void onImageAvailable(ImageReader imageReader) {
            final Image image = imageReader.acquireNextImage();
            // While idle the counter keeps falling below zero; that has no effect, because
            // startCalibrate overwrites it before sampling.
            if (calibrateIdle || skipPreviewFrames > 0) {
                skipPreviewFrames--;
                if (image != null) {
                    image.close();
                }
                CameraLog.info("CameraOisVibrateCalibrate", "onImageAvailable, mbCalibrateIdle or mSkipPreviewFrameNum > 0, so return");
                return;
            }

            // Copies the frame to an NV21 array with row padding removed, so the image can be
            // closed at once.
            final byte[] data = CameraUtils.getYuvDataWithoutPadding(image,
                    ImageFormat.NV21, null);
            image.close();
            if (data == null) {
                CameraLog.info("CameraOisVibrateCalibrate", "onImageAvailable, data is null, so return");
                return;
            }

            int[] centerPoint = CameraOisAlgorithmJni.detectCenterPoint(data, imageWidth, imageHeight);
            // Swaps axes for the portrait overlay: on a 1920x1080 frame, center (540, 960) gives x
            // = 1 - 540/1080 = 0.5 and y = 960/1920 = 0.5.
            arrowOffsetX = 1.0f - ((float) centerPoint[0]) / imageHeight;
            arrowOffsetY = ((float) centerPoint[1]) / imageWidth;
            // Removing the pending message first keeps only the latest arrow position queued.
            uiHandler.removeMessages(2);
            uiHandler.obtainMessage(2).sendToTarget();

            centerPointArr[centerPointCount * 2] = centerPoint[0];
            centerPointArr[(centerPointCount * 2) + 1] = centerPoint[1];
            centerPointCount++;
            stageFrameCount++;
            srFrameCount++;

            // Each frame is dumped, but blur is computed only when 120 points (stage 0) or 60
            // points (stage 1) are collected.
            int sampleFrameNum = stage == 0 ? 120 : 60;
            final FrameData frameData = new FrameData(srFrameCount, stageFrameCount, data, centerPoint,
                    calibrateOisOpen);
            frameData.frameStage = stage;
            frameData.roundIndex = roundCount;
            final Message message = saveHandler.obtainMessage();
            message.obj = frameData;
            message.sendToTarget();

            if (sampleFrameNum > centerPointCount) {
                return;
            }

            // Returns per-axis blur; indices 0 and 1 are used as X and Y below.
            final int[] offset = CameraOisAlgorithmJni.calculateBlurPix(centerPointArr, centerPointCount,
                    imageWidth, imageHeight);
            CameraLog.info("CameraOisVibrateCalibrate", "onImageAvailable, mbCalibrateOisOpen: "
                    + calibrateOisOpen + ", offset: " + Arrays.toString(offset)
                    + ", mCenterPointArr: " + Arrays.toString(centerPointArr));
            if (calibrateOisOpen) {
                oisOffsetOpen = offset;
            } else {
                oisOffsetClose = offset;
            }

            // Measure the other OIS state before comparing
            if (oisOffsetOpen == null || oisOffsetClose == null) {
                centerPointCount = 0;
                skipPreviewFrames = 30;
                calibrateOisOpen = !calibrateOisOpen;
                setOisOpen(calibrateOisOpen);
                Arrays.fill(centerPointArr, 0);
                return;
            }
            calibrateIdle = true;
            roundCount++;
            try {
                // Suppression ratio in dB: blur with OIS off against blur with OIS on
                oisSrX = 20.0d * Math.log10(((float) (oisOffsetClose[0] - 1)) / (oisOffsetOpen[0] - 1));
                oisSrY = 20.0d * Math.log10(((float) (oisOffsetClose[1] - 1)) / (oisOffsetOpen[1] - 1));
                if (stage == 0) {
                    testResult.flag = (oisSrX >= ((double) srThreshold)
                            && oisSrY >= ((double) srThreshold)) ? (byte) 1 : (byte) 0;
                    // Stored as truncated whole dB times 100, e.g. 20.7 dB becomes 2000.
                    testResult.primaryValue = ((int) oisSrX) * 100;
                    testResult.secondaryValue = ((int) oisSrY) * 100;
                } else {
                    testResult.flag = -1;
                    testResult.primaryValue = 0;
                    testResult.secondaryValue = 0;
                }
                CameraLog.info("CameraOisVibrateCalibrate",
                        "onImageAvailable, mTestResult.mResult: " + testResult.flag + ", mOisSrX: "
                                + oisSrX + ", mOisSrY: " + oisSrY);
            } catch (Exception e) {
                CameraLog.infoWithThrowable("CameraOisVibrateCalibrate", "onImageAvailable, calculate ois sr exception", e);
                testResult.flag = 0;
            }
            // Each axis keeps its own best ratio and the gain and delay that produced it, so the X
            // and Y winners can come from different rounds.
            if (1 == stage) {
                isFirstRun = false;
                if (maxOisSrX < oisSrX) {
                    maxOisSrX = oisSrX;
                    maxVcmGainX = vcmGainX;
                    maxVcmDelayX = vcmDelayX;
                }
                if (maxOisSrY < oisSrY) {
                    maxOisSrY = oisSrY;
                    maxVcmGainY = vcmGainY;
                    maxVcmDelayY = vcmDelayY;
                }
            }
            CameraOisVibrateCalibrate.this.dumpOisLog();
            // A stage-0 pass ends the test here. A stage-0 fail or any stage-1 round steps the
            // gains, pushes them, and then either starts another round after 200 ms or, once the
            // sweep is done, judges the best ratios.
            if ((stage == 0 && testResult.flag == 0) || 1 == stage) {
                stage = 1;
                updateOisParameters();
                setOisCalibParams(oisParams);
                if (!isGainCalibrated()) {
                    uiHandler.removeMessages(3);
                    uiHandler.sendEmptyMessageDelayed(3, 200);
                } else if (maxOisSrX < srThreshold || maxOisSrY < srThreshold) {
                    CameraLog.info("CameraOisVibrateCalibrate", "onImageAvailable, test completed and test fail");
                    if (!retryAllowed) {
                        testResult.flag = 0;
                        testResult.primaryValue = ((int) maxOisSrX) * 100;
                        testResult.secondaryValue = ((int) maxOisSrY) * 100;
                        testResult.extraValue1 = maxVcmGainX;
                        testResult.extraValue2 = maxVcmGainY;
                    } else {
                        // The retry round starts with both gains already at their best values;
                        // updateOisParameters no longer changes them, so the next completion is
                        // judged again with retryAllowed false.
                        retryAllowed = false;
                        uiHandler.removeMessages(3);
                        uiHandler.sendEmptyMessageDelayed(3, 3000);
                    }
                } else {
                    CameraLog.info("CameraOisVibrateCalibrate", "onImageAvailable, test completed and test pass");
                    testResult.flag = 1;
                    testResult.primaryValue = ((int) maxOisSrX) * 100;
                    testResult.secondaryValue = ((int) maxOisSrY) * 100;
                    testResult.extraValue1 = maxVcmGainX;
                    testResult.extraValue2 = maxVcmGainY;
                    // On a pass the best gains and delays replace the swept values in params 5 to
                    // 8 before being sent as results.
                    oisParams[5] = maxVcmGainY;
                    oisParams[6] = maxVcmGainX;
                    oisParams[7] = maxVcmDelayY;
                    oisParams[8] = maxVcmDelayX;
                    sendOisResult(oisParams);
                }
            }
            // Refreshes the result text after every finished comparison, including rounds in the
            // middle of the sweep.
            uiHandler.removeMessages(1);
            uiHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Created with the activity, so it runs on the looper of the thread that constructs the
     * activity; it handles message 1 (show result), 2 (move arrow) and 3 (start a new round).
     */
    private class UiHandler extends Handler {
        private UiHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    arrowView.hideArrow();
                    showTestResult();
                    return;
                case 2:
                    arrowView.setArrowOffset(arrowOffsetX, arrowOffsetY);
                    return;
                case 3:
                    // Starts a new round from the current preview size and hides the earlier
                    // result lines.
                    imageListener.resetCalibration(engineerCameraManager.getPreviewSize());
                    imageListener.startCalibrate();
                    gainResultView.setVisibility(View.INVISIBLE);
                    delayResultView.setVisibility(View.INVISIBLE);
                    srResultView.setVisibility(View.INVISIBLE);
                    resultView.setText(R.string.gyro_prompt);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Snapshot of one sampled frame. Stage and round are copied at capture time because the work
     * thread may write the file after they have changed; frameIndex and calibIndex come from
     * counters that are never reset.
     */
    private class FrameData {
        private int frameIndex = 0;
        private int calibIndex = 0;
        private byte[] yuvData = null;
        private int[] centerPoint = {0, 0};
        private boolean calibrateOisOpen = false;
        private int frameStage = 0;
        private int roundIndex = 0;

        public FrameData(int frameIndex, int calibIndex, byte[] yuvData, int[] centerPoint, boolean calibrateOisOpen) {
            this.frameIndex = frameIndex;
            this.calibIndex = calibIndex;
            this.yuvData = yuvData;
            this.centerPoint = centerPoint;
            this.calibrateOisOpen = calibrateOisOpen;
        }
    }

    /**
     * Runs on the work thread. Stage 0 frames go to sr_ files, and stage 1 frames go to files
     * prefixed with the round number. The stage is the one recorded when the frame was taken.
     */
    private class SaveHandler extends Handler {
        public SaveHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // E.g. a stage-0 frame 12 with center (540, 960) and OIS on is written as
            // sr_ois_540_960_12_on.yuv.
            final FrameData frameData = (FrameData) msg.obj;
            final String oisState = frameData.calibrateOisOpen ? "on" : "off";
            if (frameData.frameStage == 0) {
                CameraUtils.dumpPreview(frameData.yuvData, "/sdcard/ois_test/sr_ois_" + frameData.centerPoint[0]
                        + "_" + frameData.centerPoint[1] + "_" + frameData.frameIndex + "_" + oisState + ".yuv");
            }
            if (1 == frameData.frameStage) {
                CameraUtils.dumpPreview(frameData.yuvData, "/sdcard/ois_test/" + frameData.roundIndex + "_calib_ois_"
                        + frameData.centerPoint[0] + "_" + frameData.centerPoint[1] + "_" + frameData.calibIndex + "_"
                        + oisState + ".yuv");
            }
        }
    }

    /**
     * Ends the activity on the EXIT broadcast; it is registered only in MMI mode, between onResume
     * and onPause.
     */
    private class ExitReceiver extends BroadcastReceiver {
        private ExitReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            CameraLog.debug("CameraOisVibrateCalibrate", "onReceive, MMIReceiver, action: " + action);
            if (TextUtils.equals(action, "com.oplus.engineercamera.action.EXIT")) {
                finish();
            }
        }
    }

    private void parseIntent() {
        final Intent intent = getIntent();
        mmiTest = intent.getBooleanExtra("mmi_test", false);
        thirdCameraOisTest = intent.getBooleanExtra("isThirdCameraOisTest", false);
        // A camera_type of 6 also selects the third OIS camera, whatever the boolean extra says.
        int cameraType = intent.getIntExtra("camera_type", 0);
        if (cameraType == 6) {
            thirdCameraOisTest = true;
        }
        modelTest = intent.getBooleanExtra("model_test", false);
        CameraLog.info("CameraOisVibrateCalibrate", "parseIntent, mbMmiTest: " + mmiTest + ", mbThirdCameraOisTest: "
                + thirdCameraOisTest);
    }

    private void bindViews() {
        arrowView = (OisCenterArrowView) findViewById(R.id.ois_center_arrow_view_vibrate);
        gainResultView = (TextView) findViewById(R.id.tv_gain_calibration);
        delayResultView = (TextView) findViewById(R.id.tv_delay_calibration);
        srResultView = (TextView) findViewById(R.id.tv_sr_calibration);
        resultView = (TextView) findViewById(R.id.tv_result_vibrate);
    }

    /**
     * Sizes the preview to the screen width and the full real display height, which includes
     * system bars.
     */
    private void initPreview() {
        previewTexture = new TextureView(this);
        final FrameLayout previewLayout = (FrameLayout) findViewById(R.id.camera_preview_layout_vibrate);
        final int screenWidth = CameraUtils.getScreenWidth(this);
        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        final FrameLayout.LayoutParams previewLayoutParams = new FrameLayout.LayoutParams(screenWidth, dm.heightPixels);
        previewLayout.addView(previewTexture, previewLayoutParams);
    }

    private void registerMmiReceiver() {
        CameraLog.debug("CameraOisVibrateCalibrate", "registerMmiReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.oplus.engineercamera.action.EXIT");
        exitReceiver = new ExitReceiver();
        registerReceiver(exitReceiver, filter);
    }

    private void dumpOisLog() {
        final String log = ("mOisSrX: " + oisSrX) + ", mVcmGainX: " + vcmGainX + ", mVcmDelayX: " + vcmDelayX + ", mMaxOisSrX: " + maxOisSrX
                + ", mMaxVcmGainX: " + maxVcmGainX + ", mMaxVcmDelayX: " + maxVcmDelayX + ", mOisSrY: " + oisSrY
                + ", mVcmGainY: " + vcmGainY + ", mVcmDelayY: " + vcmDelayY + ", mMaxOisSrY: " + maxOisSrY
                + ", mMaxVcmGainY: " + maxVcmGainY + ", mMaxVcmDelayY: " + maxVcmDelayY;
        CameraLog.info("CameraOisVibrateCalibrate", "dumpOisLog, " + log);
    }

    /**
     * True only after both axes have gone past their range maximums and been set back to their
     * best gains.
     */
    private boolean isGainCalibrated() {
        return gainXReached && gainYReached;
    }

    // Steps the VCM gains through their ranges; once past the maximum, the best gain found is kept
    private void updateOisParameters() {
        // With the default ranges, 10350 + 11*350 = 14200 and 8750 + 11*350 = 12600, so both axes
        // reach their bounds on the same call: 11 stage-1 rounds at 10700..14200 and 9100..12600,
        // then the best gains are restored.
        vcmDelayX = defaultDelays[0];
        vcmDelayY = defaultDelays[1];
        if (!gainXReached) {
            // Hitting or passing the maximum swaps in the best gain instead of stepping further,
            // so the final rounds run at the chosen value.
            if (gainRangeX[1] <= vcmGainX) {
                vcmGainX = maxVcmGainX;
                gainXReached = true;
            } else if (gainRangeX[0] <= vcmGainX) {
                vcmGainX += 350;
            }
        }

        if (!gainYReached) {
            if (gainRangeY[1] <= vcmGainY) {
                vcmGainY = maxVcmGainY;
                gainYReached = true;
            } else if (gainRangeY[0] <= vcmGainY) {
                vcmGainY += 350;
            } else {
                CameraLog.info("CameraOisVibrateCalibrate",
                        "updateOisParameterWithParallel, gain and delay has change completed");
            }
        }
        // Pushes gains and delays in Y-then-X order at indices 5 to 8, the same order
        // sendOisResult uses.
        if (oisParams != null && 7 < oisParams.length) {
            oisParams[5] = vcmGainY;
            oisParams[6] = vcmGainX;
            oisParams[7] = vcmDelayY;
            oisParams[8] = vcmDelayX;
        }
        CameraLog.info("CameraOisVibrateCalibrate",
                "updateOisParameterWithParallel, mVcmGainX: " + vcmGainX + ", mVcmGainY: "
                        + vcmGainY + ", mVcmDelayX: " + vcmDelayX + ", mVcmDelayY: " + vcmDelayY);
    }

    /**
     * Shows the stage-0 ratio on a stage-0 pass, all best values once the sweep is done, and hides
     * the lines otherwise.
     */
    private void updateResultViews() {
        if (stage == 0 && 1 == testResult.flag) {
            srResultView.setVisibility(View.VISIBLE);
            srResultView.setText(getString(R.string.gyro_sr_result_show, oisSrX, oisSrY));
        } else if (isGainCalibrated()) {
            srResultView.setVisibility(View.VISIBLE);
            gainResultView.setVisibility(View.VISIBLE);
            delayResultView.setVisibility(View.VISIBLE);
            srResultView.setText(getString(R.string.gyro_sr_result_show, maxOisSrX, maxOisSrY));
            gainResultView.setText(getString(R.string.gyro_gain_result_show, maxVcmGainX,
                    maxVcmGainY));
            delayResultView.setText(getString(R.string.gyro_delay_result_show, maxVcmDelayX,
                    maxVcmDelayY));
        } else {
            gainResultView.setVisibility(View.INVISIBLE);
            delayResultView.setVisibility(View.INVISIBLE);
            srResultView.setVisibility(View.INVISIBLE);
        }
    }

    public void unregisterMmiReceiver() {
        CameraLog.debug("CameraOisVibrateCalibrate", "unregisterMmiRegister");
        if (exitReceiver != null) {
            unregisterReceiver(exitReceiver);
            exitReceiver = null;
        }
    }

    /**
     * A pass or fail is shown only when it is final, meaning stage 0 or a finished sweep; during
     * sweep rounds and a pending retry the flag is -1, so the prompt stays.
     */
    public void showTestResult() {
        updateResultViews();
        if (testResult.flag == 0 && (stage == 0 || isGainCalibrated())) {
            resultView.setText(R.string.test_failed);
            if (modelTest) {
                setResult(3);
            }
        } else if (1 == testResult.flag && (stage == 0 || isGainCalibrated())) {
            resultView.setText(R.string.test_suc);
            if (modelTest) {
                // With model_test, only a pass closes the activity by itself; a fail sets the
                // result code and leaves the screen open.
                setResult(1);
                finish();
            }
        } else {
            resultView.setText(R.string.gyro_prompt);
        }
    }
}
