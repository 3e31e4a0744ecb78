/*
 * Runs an after-sale calibration screen for the dual rear camera. In onCreate it prepares working
 * config files, clears old DAC, distance and stereo outputs, and sizes a chart overlay; on resume
 * it opens the dual rear camera and keeps capture disabled until DAC values from a dumped file are
 * confirmed in a capture result. A capture delivers one YUV frame from each of two ImageReaders,
 * and once both are written as raw files the calculate button is clicked. A background
 * HandlerThread then runs the native calibration, stores stereoParams.bin in the persist area and
 * posts the verdict to the UI. Broadcast actions can trigger capture, calculation or exit, and
 * model-test or diagnostic runs return a result code and finish.
 */
package com.oppo.engineermode.camera.aftersaledualtest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oplus.engineercamera.callback.CaptureCallback;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.session.CaptureKeys;
import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.config.ConfigDataBase;
import com.oppo.engineermode.camera.utils.AndroidTestHelper;
import com.oppo.engineermode.camera.utils.BackupInfo;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.camera.utils.OppoHalClientJNI;
import com.oppo.engineermode.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 校准页面
 */
public class CameraAfterSaleYUVCalibrationTest extends Activity {

    /**
     * Broadcast action that presses the capture button, but only while it is enabled; see
     * handleBroadcast.
     */
    private static final String ACTION_AFTERSALE_CAMERA_CALIBRATION_ZERO_CAPTURE
            = "com.oplus.engineercamera.action.AFTERSALE_CAMERA_CALIBRATION_ZERO_CAPTURE";
    /**
     * Broadcast action that presses the calculate button without checking any state.
     */
    private static final String ACTION_AFTERSALE_CAMERA_CALIBRATION_CALCULATION
            = "com.oplus.engineercamera.action.AFTERSALE_CAMERA_CALIBRATION_CALCULATION";
    /**
     * Broadcast action that finishes the activity.
     */
    private static final String ACTION_EXIT
            = "com.oplus.engineercamera.action.EXIT";
    /**
     * Last calibration verdict, shared statically: -1 while a calculation is pending or none has
     * run, 1 on pass, 0 on fail; set on the UI thread after each calculation.
     */
    public static int calibrationResult = -1;
    private static final String TAG = "CameraAfterSaleYUVCalibrationTest";

    /**
     * Working directory for config copies, the raw frames and native calibration output; onCreate
     * creates it if absent.
     */
    private static final String ROOTDIR_PATH = "/data/engineercamera/aftersale_calibration/";
    /**
     * Persist-area directory; onCreate creates it, and the calculated stereoParams.bin is copied
     * here on success.
     */
    private static final String PERSISTDIR_PATH = "/mnt/vendor/persist/camera/dual_calibration/";
    /**
     * Passed to the native calibration and deleted in onCreate; once the DAC polls run out,
     * whether this file exists decides between pushing a wrong DAC and showing an error toast.
     */
    private static final String STEREO_FILE_PATH = "/data/engineercamera/stereoParams.bin";
    /**
     * Path handed to takePicture for each capture.
     */
    private static final String M_IMG_PATH = "/data/engineercamera/aftersale_calibration/M.jpg";

    /**
     * Preferred source of the calibration config; if it is missing, onCreate copies a bundled
     * asset instead, and the same holds for inputParamPath.
     */
    private static final String calibrationCfgPath = ConfigDataBase.primaryConfigDir
            + "calibrationCfg_Yuv.xml";
    private static final String inputParamPath = ConfigDataBase.primaryConfigDir
            + "inputparam.xml";

    /**
     * Worker-thread message that runs the native calibration.
     */
    private static final int CALIBRATION_CALC_MSG = 0;
    /**
     * Worker-thread message that polls for the dumped DAC file, rescheduling itself every 100 ms.
     */
    private static final int MSG_GET_DUMPED_FILE = 1;

    /**
     * Entries fetched from the persist area into /data/engineercamera, some with an sdcard path
     * too; the last argument is passed as given, and the stereo entry uses the rear preview width
     * for it, read when the class loads.
     */
    private static final BackupInfo[] cameraFileInfos = new BackupInfo[]{
            new BackupInfo("/mnt/vendor/persist/camera/rear_camera_SN.bin",
                    "/data/engineercamera/rear_camera_SN.bin",
                    "/sdcard/rear_camera_SN.bin", 17),
            new BackupInfo("/mnt/vendor/persist/camera/rear_second_camera_SN.bin",
                    "/data/engineercamera/rear_second_camera_SN.bin",
                    "/sdcard/rear_second_camera_SN.bin", 17),
            new BackupInfo("/mnt/vendor/persist/camera/DAC_code.bin",
                    "/data/engineercamera/DAC_code.bin", 8),
            new BackupInfo("/mnt/vendor/persist/camera/stereoParams_aftersale.bin",
                    "/data/engineercamera/stereoParams.bin", CameraUtils.getRearPreviewWidth())

    };
    /**
     * Main-looper handler used only to delay re-enabling the capture button; onDestroy clears its
     * callbacks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CameraController cameraController = null;
    private TextureView previewView = null;

    /**
     * Size of the first YUV reader, read from configuration in onCreate.
     */
    private int rgbWidth = 0;
    private int rgbHeight = 0;

    /**
     * Size of the second YUV reader, read from configuration in onCreate.
     */
    private int teleWidth = 0;
    private int teleHeight = 0;

    private Button captureButton = null;
    private Button calculateButton = null;
    private TextView resultText = null;

    /**
     * DAC values read from the first and second int of DAC_code.bin; set on the preview request,
     * compared with capture results and passed to the native calibration.
     */
    private int mainDacValue = 0;
    private int subDacValue = 0;

    private MmiReceiver mmiReceiver = null;
    /**
     * Handler on calcThread; it runs the calibration and DAC polling and also receives both
     * ImageReader callbacks, so all of these run one at a time.
     */
    private Handler workHandler = null;
    private HandlerThread calcThread = null;
    private String errMessage = "";
    /**
     * Overlay that draws the chart rectangle and shows the verification message.
     */
    private CalibrationRectView chartRectView = null;
    /**
     * Each is set by its image listener and both are cleared when capture is pressed; the listener
     * that finishes second starts the calculation.
     */
    private boolean rgbImageDone = false;
    private boolean teleImageDone = false;
    /**
     * Preview builder captured in onBeforePreview; readAndUpdateDac and the retry branch build and
     * set keys on it, so they must run after onBeforePreview.
     */
    private CaptureRequest.Builder requestBuilder = null;
    /**
     * Counts DAC-file polls; when it reaches 10 the polling stops and it is reset to 0.
     */
    private int retryCount = 0;
    /**
     * From the EXTRA_MODEL_TEST extra; a pass finishes with 80001 and a back press sets 80002.
     */
    private boolean modelTestMode = false;
    /**
     * From the DIAGNOSTIC_MODEL_TEST extra; turns on setResultAndFinish and the finish on pass.
     */
    private boolean diagnosticMode = false;
    /**
     * True once a capture result reported the same two DAC values that were pushed; after that,
     * capture results are no longer scanned.
     */
    private boolean dacUpdatedInHal = false;
    /**
     * Set when readAndUpdateDac has read a full 8-byte DAC file; until then capture results are
     * not checked for DAC values.
     */
    private boolean dacKeysScanned = false;
    /**
     * The capture button is enabled only while both flags are true: the Init flag waits for DAC
     * readiness and is cleared in onResume, the Calibrate flag is cleared during a capture and
     * restored after the calculation.
     */
    private boolean captureInitEnabled = true;
    private boolean captureCalibrateEnabled = true;
    /**
     * Passed to setSkipCaptureSurface; it is true and nothing here changes it.
     */
    private boolean previewFlag = true;
    /**
     * Set after a wrong DAC has been pushed; the next capture result re-enables the capture button.
     */
    private boolean waitingForDacResult = false;
    /**
     * Lifecycle hooks called by CameraController; only onBeforePreview and onBeforeCapture change
     * any state.
     */
    private CaptureCallback captureListener = new CaptureCallback() {
        @Override
        public void onBeforeOpenCamera(String cameraId) {

        }

        @Override
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.error(TAG, "onFailOpenCamera");
        }

        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onBeforePreview");
            // Keep the preview builder so DAC values can be set on it later.
            requestBuilder = builder;
            // False reads the file and sets the DAC key without refreshing the preview, which has
            // not started yet. If the file is absent, the first poll is queued 100 ms later;
            // removing pending polls first keeps only one queued.
            if (CameraAfterSaleYUVCalibrationTest.this.isDacFileMissing(false)) {
                CameraAfterSaleYUVCalibrationTest.this.retryCount++;
                CameraAfterSaleYUVCalibrationTest.this.workHandler
                        .removeMessages(MSG_GET_DUMPED_FILE);
                CameraAfterSaleYUVCalibrationTest.this.workHandler
                        .sendEmptyMessageDelayed(MSG_GET_DUMPED_FILE, 100L);
            }
        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onPreviewDone");
        }

        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onBeforeCapture");
            // Test mode sets a vendor request key to {10}; otherwise zero shutter lag is enabled
            // on the capture request.
            if (CameraUtils.isTestModeEnabled()) {
                builder.set(CaptureKeys.REQUEST_KEY, new int[]{10});
            } else {
                CameraLog.debug(TAG, "onBeforeCapture, set zsl true");
                builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);
            }
        }

        @Override
        public void onCaptureDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onCaptureDone");
        }

        @Override
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder builder) {

        }

        @Override
        public void onVideoDone(String cameraId, CaptureRequest.Builder builder) {

        }
    };

    /**
     * Per-frame callback that checks whether the HAL is using the pushed DAC values, then
     * re-enables capture after a 3 s delay.
     */
    private CameraCaptureSession.CaptureCallback captureCallback
            = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request,
                                       TotalCaptureResult result) {
            // With no DAC file applied yet, or the match already confirmed, no keys are scanned;
            // only a pending wrong-DAC push releases the button here, and only once because the
            // flag is cleared.
            if (!dacKeysScanned || dacUpdatedInHal) {
                if (waitingForDacResult) {
                    waitingForDacResult = false;
                    mainHandler.postDelayed(new Runnable() {
                        public void run() {
                            captureInitEnabled = true;
                            updateCaptureButton();
                        }
                    }, 3000L);
                }
            } else {
                // Find the result key that reports the DAC values in use; only the first key whose
                // name matches is checked.
                List<CaptureResult.Key<?>> mCaptureKeys = result.getKeys();
                for (CaptureResult.Key<?> key : mCaptureKeys) {
                    if (key.getName().contains("com.oplus.af.dac.value")) {
                        int[] dacResult = (int[]) result.get(key);
                        if (dacResult != null && dacResult.length >= 2) {
                            // Example: pushed 300 and 280, a result of {300, 280} sets true, while
                            // {300, 0} leaves it false and the next frame is checked again.
                            dacUpdatedInHal = (dacResult[0] == mainDacValue
                                    && dacResult[1] == subDacValue);
                            CameraLog.debug(TAG, "onCaptureCompleted, mbDacValueUpdatedInHal: "
                                    + dacUpdatedInHal + ", dacResult[0]: "
                                    + dacResult[0] + ", dacResult[1]: "
                                    + dacResult[1]);
                        }
                        break;
                    }
                }
                // Once the flag is true, later frames take the first branch, so this re-enable is
                // posted only on the frame that first matched.
                if (dacUpdatedInHal) {
                    mainHandler.postDelayed(new Runnable() {
                        public void run() {
                            captureInitEnabled = true;
                            updateCaptureButton();
                        }
                    }, 3000L);
                }
            }
        }
    };

    /**
     * 设置结果并退出
     */
    private void setResultAndFinish(int resultCode, String phenomenon) {
        // Acts only in diagnostic mode: 80001 is returned as is, 80002 carries the phenomenon text
        // as the PHENOMENON extra, and any other code becomes 80002 without it; then the activity
        // finishes. Outside diagnostic mode it does nothing.
        if (diagnosticMode) {
            switch (resultCode) {
                case 80001:
                    setResult(80001);
                    break;
                case 80002: {
                    Intent intent = new Intent();
                    intent.putExtra("PHENOMENON", phenomenon);
                    setResult(80002, intent);
                    break;
                }
                default:
                    setResult(80002);
                    break;
            }
            finish();
        }
    }

    /**
     * Logs an error when the path is absent, so callers that poll it produce a log line on each
     * miss.
     */
    private boolean isFileExist(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            CameraLog.error(TAG, "isFileExist, the file is not exist. path: " + filePath);
            return false;
        }
        return true;
    }

    /**
     * Returns true when DAC_code.bin is absent; otherwise it reads the file and applies its values
     * as a side effect, with updatePreview deciding whether the preview request is refreshed.
     */
    private boolean isDacFileMissing(boolean updatePreview) {
        String dacPath = "/data/engineercamera/DAC_code.bin";
        boolean fileExist = isFileExist(dacPath);
        if (!fileExist) {
            return true;
        }
        readAndUpdateDac(updatePreview);
        return false;
    }

    /**
     * Reads the first 8 bytes of the DAC file and sets them on the preview builder; needs
     * requestBuilder from onBeforePreview.
     */
    private void readAndUpdateDac(boolean updatePreview) {
        FileInputStream input = null;
        String dacPath = "/data/engineercamera/DAC_code.bin";
        File dacFile = new File(dacPath);
        try {
            input = new FileInputStream(dacFile);
            byte[] read = new byte[8];
            // A single read may return fewer than 8 bytes; then the previous DAC values and
            // dacKeysScanned stay as they were.
            if (input.read(read) == read.length) {
                // Two ints taken from offsets 0 and 4 of the buffer, with the byte order decided
                // by CameraUtils.
                mainDacValue = CameraUtils.readIntAt0(read);
                subDacValue = CameraUtils.readIntAt4(read);
                CameraLog.info(TAG, "readAndUpdateDac, mMainCameraDacValue: "
                        + mainDacValue + ", mSubCameraDacValue: " + subDacValue);
                // The vendor DAC key is found by name among the built request's keys; if it is
                // absent, nothing is set but dacKeysScanned still becomes true.
                List<CaptureRequest.Key<?>> mtkCaptureKeys = requestBuilder.build().getKeys();
                Iterator<CaptureRequest.Key<?>> captureKeys = mtkCaptureKeys.iterator();
                while (captureKeys.hasNext()) {
                    CaptureRequest.Key mKey = captureKeys.next();
                    if (mKey.getName().equals("com.oplus.af.set.dac.value")) {
                        try {
                            requestBuilder.set(mKey, new int[]{
                                    mainDacValue, subDacValue});
                            if (updatePreview) {
                                cameraController.updatePreview();
                            }
                            CameraLog.info(TAG, "readAndUpdateDac, update DAC mMainCameraDacValue: "
                                    + mainDacValue + ", mSubCameraDacValue: " + subDacValue);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Switches the capture callback from waiting to comparing reported DAC values.
                dacKeysScanned = true;
            }
        } catch (FileNotFoundException e) {
            CameraLog.infoWithThrowable(TAG, "readAndUpdateDac, fail ", e);
        } catch (IOException e) {
            CameraLog.infoWithThrowable(TAG, "readAndUpdateDac, fail ", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates the worker thread and its handler once each; onCreate calls it so that the handler
     * exists before onResume gives it to the readers and before preview queues DAC polls.
     */
    private void initCalcThread() {
        if (calcThread == null) {
            calcThread = new HandlerThread("aftersale calibration calculate thread");
            calcThread.start();
        }
        if (workHandler == null) {
            workHandler = new Handler(calcThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case CALIBRATION_CALC_MSG: {
                            CameraLog.info(TAG, "handleMessage, start to calibration");
                            // Two chessboard scales and the two DAC values are passed along with
                            // their counts.
                            float[] chessboardSquareScales = new float[]{1f, 2f};

                            int chessboardNum = chessboardSquareScales.length;
                            int[] dacValues = new int[]{0, 0};
                            dacValues[0] = mainDacValue;
                            dacValues[1] = subDacValue;
                            int dacNumber = dacValues.length;

                            // setLength pads the buffer with 1024 null characters, then the finish
                            // text is inserted in front, so the string passed is that text
                            // followed by the padding.
                            StringBuilder failedObjectNames = new StringBuilder();
                            failedObjectNames.ensureCapacity(1024);
                            failedObjectNames.setLength(1024);
                            failedObjectNames.insert(0,
                                    getResources().getString(R.string.camera_verifacation_finish));

                            // Native calibration gets the two config copies in ROOTDIR_PATH, the
                            // stereo file path and ROOTDIR_PATH as directories; 0 means pass, and
                            // any other value is shown after the fail text and mapped to a
                            // verification message.
                            int ret = CameraAfterSaleDualCalibrationJNI.DoCalibrationWithRetCode(
                                    ROOTDIR_PATH + "calibrationCfg_Yuv.xml",
                                    ROOTDIR_PATH + "inputparam.xml",
                                    ROOTDIR_PATH,
                                    STEREO_FILE_PATH,
                                    ROOTDIR_PATH,
                                    chessboardSquareScales,
                                    chessboardNum,
                                    dacValues,
                                    dacNumber,
                                    new String(failedObjectNames)
                            );
                            CameraLog.info(TAG, "handleMessage, caculate result is " + ret);

                            // On success, ROOTDIR_PATH/stereoParams.bin is copied to the persist
                            // directory through the HAL client; if that fails, FileUtils writes
                            // the bytes to a relative path, and the result becomes -1 only when
                            // the source file cannot be read.
                            if (ret == 0) {
                                CameraLog.info(TAG, "handleMessage, saved by EngineerHidlHelper");
                                String targetFile = ROOTDIR_PATH + "stereoParams.bin";
                                String mStereoFilePath = CameraAfterSaleYUVCalibrationTest.PERSISTDIR_PATH
                                        + "stereoParams.bin";
                                boolean writeFlag = CameraUtils.writeFileToPersist(
                                        OppoHalClientJNI.getInstance(), targetFile, mStereoFilePath);
                                if (!writeFlag) {
                                    byte[] bytes = CameraUtils.readFileBytes(targetFile);
                                    if (bytes == null) {
                                        CameraLog.error(TAG, "handleMessage, a certain error happens,"
                                                + " the img is null");
                                        ret = -1;
                                    } else {
                                        FileUtils.writeBytes("dual_calibration/stereoParams.bin",
                                                bytes, 0, bytes.length, true);
                                    }
                                }
                            } else {
                                CameraLog.info(TAG, "handleMessage, caculate failed");
                            }
                            // Reports pass or fail to the test helper before the UI update.
                            AndroidTestHelper.dispatchStatus(ret == 0);
                            final int result = ret;
                            // Views may only change on the main thread; this step also re-enables
                            // capture and sets record state 1 whatever the result.
                            CameraAfterSaleYUVCalibrationTest.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (result == 0) {
                                        CameraAfterSaleYUVCalibrationTest.calibrationResult = 1;
                                        resultText.setText(getResources().getString(R.string.pass));
                                    } else {
                                        CameraAfterSaleYUVCalibrationTest.calibrationResult = 0;
                                        resultText.setText(getResources().getString(R.string.fail)
                                                + " " + result);
                                    }
                                    chartRectView.setResultInfo(CameraUtils.getVerificationMessage(
                                            CameraAfterSaleYUVCalibrationTest.this, result));
                                    captureCalibrateEnabled = true;
                                    updateCaptureButton();
                                    if (cameraController != null) {
                                        cameraController.setRecordState(1);
                                    }
                                    // Model-test and diagnostic runs finish with 80001 only on
                                    // pass; a failure leaves the screen open so capture can be
                                    // retried.
                                    if ((modelTestMode || diagnosticMode) && result == 0) {
                                        setResult(80001);
                                        finish();
                                    }
                                }
                            });
                            break;
                        }
                        // Polls for DAC_code.bin; true refreshes the preview once the values are
                        // applied.
                        case MSG_GET_DUMPED_FILE: {
                            if (CameraAfterSaleYUVCalibrationTest.this.isDacFileMissing(true)) {
                                CameraAfterSaleYUVCalibrationTest.this.retryCount++;
                                // Below 10 polls, the persist files are requested through the HAL
                                // client, with a fallback dump if that fails, and the next poll
                                // comes 100 ms later. Example: onBeforePreview counts 1, polls
                                // counting 2 to 9 reschedule, and the poll that counts 10 stops.
                                if (CameraAfterSaleYUVCalibrationTest.this.retryCount < 10) {
                                    CameraLog.info(TAG, "handleMessage, mOppoHalClient.getHalDumpFileInThread");
                                    boolean readFlag = CameraUtils.readFilesFromPersist(
                                            OppoHalClientJNI.getInstance(), cameraFileInfos);
                                    if (!readFlag) {
                                        CameraLog.debug(TAG, "handleMessage, use engineermode hidl");
                                        CameraUtils.dumpHalFiles(cameraFileInfos);
                                    }
                                    CameraAfterSaleYUVCalibrationTest.this.workHandler
                                            .removeMessages(MSG_GET_DUMPED_FILE);
                                    CameraAfterSaleYUVCalibrationTest.this.workHandler
                                            .sendEmptyMessageDelayed(MSG_GET_DUMPED_FILE, 100L);
                                } else {
                                    // Polls used up: if stereoParams.bin was fetched, {-1, -1} is
                                    // pushed as DAC values and waitingForDacResult makes the next
                                    // capture result re-enable capture; otherwise a toast reports
                                    // the missing DAC file and capture stays disabled.
                                    if (CameraAfterSaleYUVCalibrationTest.this.isFileExist(
                                            CameraAfterSaleYUVCalibrationTest.STEREO_FILE_PATH)) {
                                        CameraAfterSaleYUVCalibrationTest.this.retryCount = 0;
                                        CameraAfterSaleYUVCalibrationTest.this.workHandler
                                                .removeMessages(MSG_GET_DUMPED_FILE);
                                        CameraAfterSaleYUVCalibrationTest.this.waitingForDacResult
                                                = true;
                                        List<CaptureRequest.Key<?>> mtkCaptureKeys
                                                = requestBuilder.build().getKeys();
                                        for (CaptureRequest.Key<?> key : mtkCaptureKeys) {
                                            if (key.getName().equals("com.oplus.af.set.dac.value")) {
                                                try {
                                                    requestBuilder.set(
                                                            (CaptureRequest.Key<int[]>) key,
                                                            new int[]{-1, -1});
                                                    cameraController.updatePreview();
                                                    CameraLog.info(TAG, "handleMessage, "
                                                            + "check dac fail, set wrong dac");
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    } else {
                                        CameraAfterSaleYUVCalibrationTest.this.retryCount = 0;
                                        CameraAfterSaleYUVCalibrationTest.this.workHandler
                                                .removeMessages(MSG_GET_DUMPED_FILE);
                                        // The message is formatted with the DAC file path.
                                        final String errorMsg = CameraAfterSaleYUVCalibrationTest
                                                .this.getString(
                                                R.string.camera_after_sale_dual_calibration_af_dac_file_not_exist,
                                                "/data/engineercamera/DAC_code.bin");
                                        CameraAfterSaleYUVCalibrationTest.this
                                                .runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(
                                                                CameraAfterSaleYUVCalibrationTest
                                                                        .this,
                                                                errorMsg,
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                    }
                                                });
                                    }
                                }
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    /**
     * Adds a TextureView sized screen width by four thirds of it, a 3:4 area; for example 1080
     * wide gives 1440 high.
     */
    private void initPreviewView() {
        previewView = new TextureView(this);
        FrameLayout mPreviewLayout = findViewById(R.id.camera_preview_layout);
        int screenWidth = CameraUtils.getScreenWidth(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth,
                (int) (screenWidth / 3.0f * 4.0f));
        mPreviewLayout.addView(previewView, params);
    }

    /**
     * Applies both enable flags to the button; every change of either flag goes through here.
     */
    private void updateCaptureButton() {
        CameraLog.info(TAG, "updateCaptureButtonEnable, mbCaptureBtnEnableFlagInit: "
                + captureInitEnabled + ", mbCaptureBtnEnableFlagCalibrate: "
                + captureCalibrateEnabled);
        captureButton.setEnabled(captureInitEnabled && captureCalibrateEnabled);
    }

    /**
     * Creates new YUV readers, three images deep, for the two configured sizes and hands them to
     * the controller. Their callbacks run on workHandler, so initCalcThread must have run;
     * onResume calls this on every resume.
     */
    private void setupImageReaders() {
        final ImageReader rgbImageReader = ImageReader
                .newInstance(rgbWidth, rgbHeight, ImageFormat.YUV_420_888, 3);

        final ImageReader teleImageReader = ImageReader
                .newInstance(teleWidth, teleHeight, ImageFormat.YUV_420_888, 3);

        rgbImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                CameraLog.info(TAG, "onImageAvailable, rgb image avaible listener");
                // acquireNextImage can return null when no new image is queued; the listener then
                // returns without setting rgbImageDone.
                Image img = imageReader.acquireNextImage();
                if (img == null) {
                    CameraLog.error(TAG, "onImageAvailable, rgb image is null, so return");
                    return;
                }
                String rgb0 = "test_" + "RGB_0.raw";
                // The frame is converted to NV21 without row padding and written as RGB_0.raw; in
                // android test mode a result is also dispatched and a test_ copy written.
                byte[] byteArray = CameraUtils.getYuvDataWithoutPadding(img,
                        ImageFormat.NV21, null);
                if (byteArray != null) {
                    if (AndroidTestHelper.needAndroidTest) {
                        AndroidTestHelper
                                .dispatchResult(ROOTDIR_PATH, "RGB_0.raw", rgbWidth, rgbHeight,
                                        "RGB_0.bmp");
                        CameraUtils.dumpPreview(byteArray, ROOTDIR_PATH + rgb0);
                    }
                    CameraUtils.dumpPreview(byteArray, ROOTDIR_PATH + "RGB_0.raw");
                }
                // An empty RGB_0.bmp is recreated each time, replacing any older file.
                File file = new File(ROOTDIR_PATH + "RGB_0.bmp");
                try {
                    if (file.exists()) {
                        file.delete();
                    }
                    file.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Closing returns the buffer to the reader, which holds at most three images.
                img.close();
                CameraLog.debug(TAG, "onImageAvailable, rgb errMsg: " + errMessage);
                // Both listeners run on the worker thread one after the other, so for one capture
                // only the second to finish sees the other flag set and posts a click to the
                // calculate button.
                rgbImageDone = true;
                if (teleImageDone) {
                    calculateButton.post(new Runnable() {
                        @Override
                        public void run() {
                            calculateButton.performClick();
                        }
                    });
                }
            }
        }, workHandler);

        // Same steps as the first reader, using the IR_0 file names and the second size.
        teleImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                CameraLog.info(TAG, "onImageAvailable, tele image avaible listener");
                Image img = imageReader.acquireNextImage();
                if (img == null) {
                    CameraLog.error(TAG, "onImageAvailable, tele image is null, so return");
                    return;
                }
                String ir0 = "test_" + "IR_0.raw";
                byte[] byteArray = CameraUtils.getYuvDataWithoutPadding(img,
                        ImageFormat.NV21, null);
                if (byteArray != null) {
                    if (AndroidTestHelper.needAndroidTest) {
                        AndroidTestHelper
                                .dispatchResult(ROOTDIR_PATH, "IR_0.raw", teleWidth, teleHeight,
                                        "IR_0.bmp");
                        CameraUtils.dumpPreview(byteArray, ROOTDIR_PATH + ir0);
                    }
                    CameraUtils.dumpPreview(byteArray, ROOTDIR_PATH + "IR_0.raw");
                }
                File file = new File(ROOTDIR_PATH + "IR_0.bmp");
                try {
                    if (file.exists()) {
                        file.delete();
                    }
                    file.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                img.close();
                CameraLog.debug(TAG, "onImageAvailable, tele errMsg: " + errMessage);
                teleImageDone = true;
                if (rgbImageDone) {
                    calculateButton.post(new Runnable() {
                        @Override
                        public void run() {
                            calculateButton.performClick();
                        }
                    });
                }
            }
        }, workHandler);
        // Both readers are given to the controller together.
        cameraController.setSlotImageReaders(rgbImageReader, teleImageReader);
    }

    /**
     * Called in onResume and undone in onPause, so remote commands act only while the screen is in
     * the foreground.
     */
    private void registerMmiReceiver() {
        CameraLog.debug(TAG, "registerMmiReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_AFTERSALE_CAMERA_CALIBRATION_ZERO_CAPTURE);
        filter.addAction(ACTION_AFTERSALE_CAMERA_CALIBRATION_CALCULATION);
        filter.addAction(ACTION_EXIT);
        mmiReceiver = new MmiReceiver();
        registerReceiver(mmiReceiver, filter);
    }

    /**
     * The null check and reset let it be called when nothing is registered.
     */
    public void unregisterMmiReceiver() {
        CameraLog.debug(TAG, "unregisterMmiRegister");
        if (mmiReceiver != null) {
            unregisterReceiver(mmiReceiver);
            mmiReceiver = null;
        }
    }

    /**
     * Maps each action to the click a user would make; capture is pressed only while enabled, so a
     * remote capture keeps the DAC and calculation gates.
     */
    protected void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        CameraLog.debug(TAG, "handleBroadcast, action: " + action);
        if (TextUtils.equals(action, ACTION_AFTERSALE_CAMERA_CALIBRATION_ZERO_CAPTURE)) {
            if (captureButton.isEnabled()) {
                captureButton.performClick();
            }
        } else if (TextUtils.equals(action, ACTION_AFTERSALE_CAMERA_CALIBRATION_CALCULATION)) {
            calculateButton.performClick();
        } else if (TextUtils.equals(action, ACTION_EXIT)) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Model-test mode sets 80002 here; in diagnostic mode setResultAndFinish also attaches the
        // back-press phenomenon and finishes before the default handling.
        if (modelTestMode) {
            setResult(80002);
        }
        setResultAndFinish(80002,
                getResources().getString(R.string.diagnostic_test_backpressed));
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen, and the screen is kept on during calibration.
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_aftersale_calibration_test);
        File dir = new File(PERSISTDIR_PATH);
        Intent intent = getIntent();
        // Both mode flags come from intent extras and default to false.
        modelTestMode = intent.getBooleanExtra("EXTRA_MODEL_TEST", false);
        diagnosticMode = intent
                .getBooleanExtra("DIAGNOSTIC_MODEL_TEST", false);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File rootDir = new File(ROOTDIR_PATH);
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }
        // Each working config copy is made once: an existing copy in ROOTDIR_PATH is kept,
        // otherwise the primary config dir is used, otherwise the bundled asset.
        File calibrationCfgFile = new File(ROOTDIR_PATH + "calibrationCfg_Yuv.xml");
        if (!calibrationCfgFile.exists()) {
            if (new File(calibrationCfgPath).exists()) {
                CameraUtils.copyFile(calibrationCfgPath, calibrationCfgFile.getAbsolutePath());
            } else {
                CameraLog.info(TAG, "onCreate, " + calibrationCfgPath + " not found! use default file");
                CameraUtils.copyAssetFile(CameraAfterSaleYUVCalibrationTest.this,
                        "aftersale_camera_calibration_param",
                        "calibrationCfg_Yuv.xml", ROOTDIR_PATH);
            }
        }
        File inputParamFile = new File(ROOTDIR_PATH + "inputparam.xml");
        if (!inputParamFile.exists()) {
            if (new File(inputParamPath).exists()) {
                CameraUtils.copyFile(inputParamPath, inputParamFile.getAbsolutePath());
            } else {
                CameraLog.info(TAG, "onCreate, " + inputParamPath + " not found! use default file");
                CameraUtils.copyAssetFile(this, "aftersale_camera_calibration_param",
                        "inputparam.xml", ROOTDIR_PATH);
            }
        }
        // Delete the DAC, distance and stereo outputs of an earlier run so that the DAC poll and
        // the stereo-file check start fresh.
        String stringBuilder = "/data/engineercamera/DAC_code.bin";
        if (isFileExist(stringBuilder)) {
            File dacFile = new File(stringBuilder);
            CameraUtils.deleteFile(dacFile);
        }
        stringBuilder = "/data/engineercamera/afDistance.bin";
        if (isFileExist(stringBuilder)) {
            File dacFile = new File(stringBuilder);
            CameraUtils.deleteFile(dacFile);
        }
        stringBuilder = STEREO_FILE_PATH;
        if (isFileExist(stringBuilder)) {
            File dacFile = new File(stringBuilder);
            CameraUtils.deleteFile(dacFile);
        }
        initPreviewView();
        resultText = findViewById(R.id.tri_camera_calibration_result);
        // The controller gets the preview view and the DAC-checking capture callback; the
        // lifecycle listener sets DAC keys on the preview builder.
        cameraController = new CameraController(this, previewView, null,
                null, captureCallback);
        cameraController.setCallbackListener(captureListener);
        cameraController.setSkipCaptureSurface(previewFlag);
        Size rgbSize = CameraConfig
                .getSize("com.oplus.engineercamera.configure.calibration.rear.size");
        rgbWidth = rgbSize.getWidth();
        rgbHeight = rgbSize.getHeight();

        Size teleSize = CameraConfig
                .getSize("com.oplus.engineercamera.configure.calibrate.second.rear.size");
        teleWidth = teleSize.getWidth();
        teleHeight = teleSize.getHeight();

        chartRectView = findViewById(R.id.chart_frame);
        // Chart side as a fraction of the preview width, read from the working config copy; values
        // outside (0, 1] fall back to a configured rectangle.
        float chartSizeRatioInPicture =
                CameraAfterSaleDualCalibrationJNI.getChartRatio(ROOTDIR_PATH
                        + "calibrationCfg_Yuv.xml");
        if (chartSizeRatioInPicture <= 0 || chartSizeRatioInPicture > 1) {
            Rect chartRect = CameraConfig
                    .getRect("com.oplus.engineercamera.configure.aftersale.chart.size.array");
            chartRectView.setRect(chartRect.left, chartRect.top, chartRect.right, chartRect.bottom, false);
            CameraLog.info(TAG, "onCreate, chartSizeRatioInPicture: "
                    + chartSizeRatioInPicture + ", chartRect: " + chartRect.toString());
        } else {
            // Centres a square of side ratio times screen width in the 3:4 area. Example: width
            // 1080 and ratio 0.5 give side 540, left 270, right 810, top (1440 - 540) / 2 = 450,
            // bottom 990.
            int rectWidth = CameraUtils.getScreenWidth(this);
            float rectSize = chartSizeRatioInPicture * rectWidth;
            float rectLeft = (rectWidth - rectSize) / 2.0f;
            float rectRight = rectLeft + rectSize;
            float rectTop = ((int) (4.0f / 3.0f * rectWidth) - rectSize) / 2.0f;
            float rectBottom = rectTop + rectSize;
            chartRectView.setRect(rectLeft, rectTop, rectRight, rectBottom, false);
            CameraLog.info(TAG, "onCreate, chartSizeRatioInPicture: "
                    + chartSizeRatioInPicture + ", rectSize: " + rectSize + ", rectLeft: "
                    + rectLeft + ", rectRight: " + rectRight + ", rectTop: " + rectTop
                    + ", rectBottom: " + rectBottom + ", previewWidth: " + rectWidth);
        }
        // The operation mode is set here, before onResume opens the camera.
        cameraController.setOperationMode(32805);
        captureButton = findViewById(R.id.tof_calibrate_middle_capture);
        // Capture clears both image flags, keeps the button disabled until the calculation
        // finishes, clears the overlay message and takes a picture; the image listeners start the
        // calculation once both frames are written.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rgbImageDone = false;
                teleImageDone = false;
                captureCalibrateEnabled = false;
                updateCaptureButton();
                chartRectView.setResultInfo(null);
                cameraController.takePicture(M_IMG_PATH);
            }
        });
        calculateButton = findViewById(R.id.tof_calibrate_calculation);
        // Resets the verdict to -1 and replaces any queued calculation with a single new one on
        // the worker thread.
        calculateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultText.setText(getResources().getString(R.string.camera_calibration_result));
                calibrationResult = -1;
                workHandler.removeMessages(CALIBRATION_CALC_MSG);
                workHandler.sendEmptyMessage(CALIBRATION_CALC_MSG);
            }
        });
        // Created here so workHandler exists before onResume and preview use it.
        initCalcThread();

        // Reads the android test flag from the intent, which the image listeners check.
        AndroidTestHelper.readAndroidTestFlag(intent);
    }

    @Override
    protected void onDestroy() {
        // quitSafely lets messages already due finish and drops delayed ones; the main handler's
        // delayed re-enables are then removed and the camera released.
        if (calcThread != null) {
            calcThread.quitSafely();
            calcThread = null;
            workHandler = null;
        }
        mainHandler.removeCallbacksAndMessages(null);
        if (cameraController != null) {
            cameraController.release();
            cameraController = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Remote commands stop before the camera is paused.
        unregisterMmiReceiver();
        if (cameraController != null) {
            cameraController.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CameraLog.info(TAG, "onResume");
        registerMmiReceiver();
        // DAC confirmation is reset so it runs again after each resume, and new readers are built
        // before the dual rear camera is selected and opened.
        if (cameraController != null) {
            dacUpdatedInHal = false;
            dacKeysScanned = false;
            setupImageReaders();
            cameraController.setCameraId(String.valueOf(
                    Camera2Characteristics.getDualRearCameraId()));
            cameraController.onResume();
        }
        // Capture stays disabled until DAC confirmation or the wrong-DAC fallback re-enables it.
        captureInitEnabled = false;
        updateCaptureButton();
    }

    /**
     * Forwards every received action to handleBroadcast; the receiver is registered without a
     * handler, so it runs on the main thread.
     */
    private class MmiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            CameraLog.debug(TAG, "MMIReceiver, onReceive action: " + intent.getAction());
            handleBroadcast(intent);
        }
    }
}
