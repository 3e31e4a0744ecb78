/*
 * Runs the after-sale calibration screen for the dual rear cameras. onCreate copies the
 * calibration config files into a working directory, builds the preview and chart overlay, and
 * wires the capture and calculate buttons. Each capture writes one raw frame per sensor through
 * two ImageReaders. When both frames have arrived, the native calibration runs on a background
 * HandlerThread, and a successful result is written to the persist partition and shown on screen.
 * Without the golden bin, DAC values read from a dumped file are pushed into the preview requests,
 * and capture stays disabled until the HAL reports them back. With the golden bin, the pass or
 * fail state is read from a capture-result tag, with a five-second timeout.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oplus.engineercamera.callback.CaptureCallback;
import com.oplus.engineercamera.utils.ImageProcessingUtilJNI;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.session.CaptureKeys;
import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.config.ConfigDataBase;
import com.oppo.engineermode.camera.utils.AndroidTestHelper;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.camera.utils.BackupInfo;
import com.oppo.engineermode.camera.utils.OppoHalClientJNI;
import com.oppo.engineermode.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The lifecycle order matters. onCreate creates the controller, buttons and calibration handler.
 * onResume rebuilds the image readers and opens the camera. onPause and onDestroy undo these steps
 * in reverse.
 */
public class CameraAfterSaleCalibrationTest extends Activity {
    private static final String TAG = "CameraAfterSaleCalibrationTest";

    /**
     * Raw frame names under PERSIST_DIR. When the Android test flag is set, the dump is written
     * with a "test_" prefix instead. The raw2rgb conversion always reads the unprefixed name.
     */
    private static final String TEST_RGB_NAME = "RGB_0.raw";
    private static final String TEST_IR_NAME = "IR_0.raw";

    /**
     * Bitmap outputs produced by raw2rgb from the raw frames, written next to them in PERSIST_DIR.
     */
    private static final String TEST_DISPLAY_RGB_NAME = "RGB_0.bmp";
    private static final String TEST_DISPLAY_IR_NAME = "IR_0.bmp";


    /**
     * Picture path passed to takePicture. The calibration input comes from the raw ImageReaders,
     * not from this file.
     */
    private static final String CAPTURE_PATH = "/data/engineercamera/aftersale_calibration/M.jpg";

    /**
     * What codes for mCalibrationHandler. RUN_PROCESS runs the native calibration.
     * MSG_GET_ZERO_BIN polls for the DAC file. MSG_TIMEOUT_CHECK_GOLDENBIN_STATE fails the
     * golden-bin check.
     */
    private static final int RUN_PROCESS = 0;
    private static final int MSG_GET_ZERO_BIN = 1;
    private static final int MSG_TIMEOUT_CHECK_GOLDENBIN_STATE = 2;
    /**
     * Delays in milliseconds: 100 ms between DAC file polls and 5000 ms before a golden-bin result
     * counts as timed out.
     */
    private static final int GET_ZERO_BIN_DELAY_TIME = 100;
    private static final int TIMEOUT_CHECK_GOLDENBIN_STATE_DELAY_TIME = 5000;

    /**
     * Activity result codes sent back to the launching component in model or diagnostic runs.
     */
    private static final int RESULT_PASS = 80001;
    private static final int RESULT_FAIL = 80002;

    /**
     * Broadcast actions accepted by MmiReceiver while the activity is resumed. They let an
     * external tool press capture, press calculate, or close the screen.
     */
    private static final String ACTION_ZERO_CAPTURE =
            "com.oplus.engineercamera.action.AFTERSALE_CAMERA_CALIBRATION_ZERO_CAPTURE";
    private static final String ACTION_CALIBRATION_CALCULATION =
            "com.oplus.engineercamera.action.AFTERSALE_CAMERA_CALIBRATION_CALCULATION";
    private static final String ACTION_EXIT = "com.oplus.engineercamera.action.EXIT";

    /**
     * PERSIST_DIR is the working directory for configs, raw frames and calibration output.
     * PERSIST_DUAL_CALIBRATION_DIR is where the final stereoParams.bin is written on success.
     */
    private static final String PERSIST_DIR = "/data/engineercamera/aftersale_calibration/";
    private static final String PERSIST_DUAL_CALIBRATION_DIR = "/mnt/vendor/persist/camera/dual_calibration/";
    /**
     * Both files are deleted in onCreate under the test-mode condition. DAC_CODE_FILE is then
     * polled until the HAL dump recreates it.
     */
    private static final String DAC_CODE_FILE = "/data/engineercamera/DAC_code.bin";
    private static final String AFDISTANCE_FILE = "/data/engineercamera/afDistance.bin";

    /**
     * Main-looper handler for the three-second delayed finish and button re-enable. All its
     * callbacks are cleared in onDestroy so none run after teardown.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CameraController cameraController = null;

    /**
     * Source copies of the two XML configs. onCreate copies them into PERSIST_DIR only when the
     * working copy is missing. If the source is also absent, it falls back to the bundled asset.
     */
    private static final String CONFIG_PATH = ConfigDataBase.primaryConfigDir;

    private static final String CAIBRATION_CFG = CONFIG_PATH + "calibrationCfg.xml";
    private static final String INPUT_PARAM = CONFIG_PATH + "inputparam.xml";

    // files fetched from the HAL while waiting for the DAC code file
    private static final BackupInfo[] HAL_DUMP_FILES = {
            new BackupInfo("/mnt/vendor/persist/camera/rear_camera_SN.bin",
                    "/data/engineercamera/rear_camera_SN.bin", "/sdcard/rear_camera_SN.bin", 17),
            new BackupInfo("/mnt/vendor/persist/camera/rear_second_camera_SN.bin",
                    "/data/engineercamera/rear_second_camera_SN.bin", "/sdcard/rear_second_camera_SN.bin", 17),
            new BackupInfo("/mnt/vendor/persist/camera/DAC_code.bin", "/data/engineercamera/DAC_code.bin", 8),
            new BackupInfo("/mnt/vendor/persist/camera/stereoParams_aftersale.bin",
                    "/data/engineercamera/stereoParams.bin", CameraUtils.getRearPreviewWidth())};

    /**
     * File names of the working copies under PERSIST_DIR that the native calibration reads.
     */
    private static final String TARGET_CALIBRATION_CFG = "calibrationCfg.xml";
    private static final String TARGET_INPUT_PARAM = "inputparam.xml";

    /**
     * Calibration output name. The native call writes it under PERSIST_DIR, and the success path
     * copies it to PERSIST_DUAL_CALIBRATION_DIR.
     */
    private static final String RECALIBRATION_BIN = "stereoParams.bin";



    private TextureView previewView = null;

    /**
     * Raw capture sizes for the main and second sensor, loaded from CameraConfig in onCreate. They
     * size the ImageReaders and tell raw2rgb the frame dimensions.
     */
    private int mainWidth = 0;
    private int mainHeight = 0;
    private int subWidth = 0;
    private int subHeight = 0;
    private Button captureButton = null;
    private Button calculateButton = null;
    private TextView resultText = null;
    /**
     * Main and second DAC values decoded from DAC_CODE_FILE. They are written into the preview
     * request, compared with the HAL result tag, and passed as the two int inputs of the
     * calibration.
     */
    private int mMainCameraDacValue = 0;
    private int mSubCameraDacValue = 0;

    //Android Test
    private MmiReceiver mMMIReceiver = null;

    /**
     * The background thread and its handler are created once in initCalibrationHandler and torn
     * down in onDestroy. The native calibration and DAC file polling run here, off the UI thread.
     */
    private Handler mCalibrationHandler = null;
    private HandlerThread mCalibrationThread = null;
    private String errMsg = "";

    /**
     * Shared state for the current attempt: -1 while pending, 1 for pass, 0 for fail. The
     * golden-bin callback uses -1 to accept only the first state it sees.
     */
    public static int calibrationResult = -1;


    /**
     * Overlay that draws the chart target rectangle over the preview and shows verification
     * messages after a calculation.
     */
    private CalibrationRectView mChartRectView = null;

    /**
     * Set by the two image listeners. The calculation starts from whichever listener sees the
     * other flag already set. The capture click clears both flags.
     */
    private boolean rgbReady = false;
    private boolean irReady = false;

    /**
     * Preview builder handed over in onBeforePreview. readAndUpdateDac dereferences it, so the DAC
     * file must not be read before preview setup has run.
     */
    private CaptureRequest.Builder mPreviewRequestBuilder = null;

    /**
     * Poll counter for the missing DAC file. It is incremented on each miss and reset only when it
     * reaches the limit of 10.
     */
    private int mStopAfDacCount = 0;
    private boolean isModelTest = false;
    private boolean isDiagnosticTest = false;

    /**
     * mbHasFocusDacValueTag becomes true once DAC values are loaded. mbDacValueUpdatedInHal
     * becomes true once a capture result echoes them back. Both are reset in onResume.
     */
    private boolean mbDacValueUpdatedInHal = false;
    private boolean mbHasFocusDacValueTag = false;
    /**
     * The capture button is enabled only when both flags are true. Init waits for the HAL to
     * confirm the DAC values, and Calibrate is false while a capture or calculation is in flight.
     */
    private boolean mbCaptureBtnEnableFlagInit = true;
    private boolean mbCaptureBtnEnableFlagCalibrate = true;

    /**
     * Golden-bin mode, read from config in onCreate. It hides the capture controls, skips the DAC
     * file, and judges pass or fail from the capture-result state tag instead of a local
     * calculation.
     */
    private boolean useGoldenBin = false;

    /**
     * Per-frame result handler with two modes. In golden-bin mode it looks for the state tag and
     * settles the result once. In DAC mode it waits until the HAL reports the same DAC pair that
     * was requested.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            CameraLog.info(TAG, "onCaptureCompleted");
            if (useGoldenBin) {
                // Later frames keep arriving after a verdict. Without this guard, a later frame
                // could overwrite the result or reset the activity result.
                if(-1 != calibrationResult) {
                    CameraLog.info(TAG, "onCaptureCompleted, result has already been called back, so return");
                    return;
                }

                List<CaptureResult.Key<?>> keys = result.getKeys();
                for (CaptureResult.Key<?> key : keys) {
                    String keyName = key.getName();
                    // Vendor tag keys are matched by substring on their names, because no typed
                    // key is declared for them here.
                    if (keyName.contains("com.oplus.engineercamera.copy.aftersale.goldenbin.state")) {
                        int[] state = (int[]) result.get(key);
                        if (null != state) {
                            CameraLog.info(TAG, "onCaptureCompleted, state[0]: " + state[0]);
                            // Only states 1 and 0 settle the check. Any other value leaves
                            // calibrationResult at -1, so the pending timeout message still
                            // decides.
                            if (state[0] == 1) {
                                if (isModelTest || isDiagnosticTest) {
                                    mainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    }, 3000);
                                }
                                calibrationResult = 1;
                                setResult(RESULT_PASS);
                                resultText.setText(getResources().getString(R.string.pass));
                                // Cancels the five-second timeout so it cannot overwrite this
                                // verdict with the out-of-time text.
                                mCalibrationHandler.removeMessages(MSG_TIMEOUT_CHECK_GOLDENBIN_STATE);
                            } else if (state[0] == 0) {
                                if (isModelTest || isDiagnosticTest) {
                                    mainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    }, 3000);
                                }
                                calibrationResult = 0;
                                setResult(RESULT_FAIL);
                                resultText.setText(getResources().getString(R.string.fail));
                                mCalibrationHandler.removeMessages(MSG_TIMEOUT_CHECK_GOLDENBIN_STATE);
                            }
                        } else {
                            CameraLog.info(TAG, "onCaptureCompleted, state is null");
                        }
                    }
                }
            } else {
                // Nothing to compare until readAndUpdateDac has run. After a match, every later
                // frame returns here, so the re-enable below is posted at most once per resume.
                if (!mbHasFocusDacValueTag || mbDacValueUpdatedInHal) {
                    // no dac tag, or dac already updated in hal
                    return;
                }

                List<CaptureResult.Key<?>> keys = result.getKeys();
                for (CaptureResult.Key<?> key : keys) {
                    String keyName = key.getName();
                    if (keyName.contains("com.oplus.af.dac.value")) {
                        int[] dacValue = (int[]) result.get(key);
                        if (null != dacValue && dacValue.length >= 2) {
                            // Both entries must match. With file values 300 and 250, a result of
                            // {300, 250} sets the flag. A result of {300, 0} leaves it false, and
                            // the next frame is checked again.
                            mbDacValueUpdatedInHal = dacValue[0] == mMainCameraDacValue && dacValue[1] == mSubCameraDacValue;
                            CameraLog.debug(TAG, "onCaptureCompleted, mbDacValueUpdatedInHal: "
                                    + mbDacValueUpdatedInHal + ", dacResult[0]: " + dacValue[0] + ", dacResult[1]: " + dacValue[1]);
                        }
                        // Stops at the first DAC key found, even when its array is null or shorter
                        // than two entries.
                        break;
                    }
                }

                // Waits three seconds after the confirmed match before allowing capture.
                if (mbDacValueUpdatedInHal) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mbCaptureBtnEnableFlagInit = true;
                            updateCaptureButton();
                        }
                    }, 3000);
                }
            }
        }
    };

    /**
     * Has an effect only in diagnostic runs. A fail result carries the message under the
     * PHENOMENON extra, and any code other than pass or fail is reported as a plain fail. In other
     * modes the call does nothing, and the activity stays open.
     */
    private void finishWithResult(int resultCode, String message) {
        if (isDiagnosticTest) {
            switch (resultCode) {
                case RESULT_PASS:
                    setResult(RESULT_PASS);
                    break;
                case RESULT_FAIL:
                    Intent result = new Intent();
                    result.putExtra("PHENOMENON", message);
                    setResult(RESULT_FAIL, result);
                    break;
                default:
                    setResult(RESULT_FAIL);
                    break;
            }
            finish();
        }
    }

    private boolean isFileExist(String filePath) {
        File fileItem = new File(filePath);
        if(!fileItem.exists()){
            CameraLog.error(TAG, "isFileExist, the file is not exist. path: " + filePath);
            return false;
        } else {
            return true;
        }
    }

    /**
     * The return value is inverted. It returns true when the DAC file is still missing and the
     * caller should poll again. It returns false after the file has been read and applied.
     */
    private boolean prepareDacFile(boolean bSendRequest) {
        if (isFileExist(DAC_CODE_FILE)) {
            readAndUpdateDac(bSendRequest);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads exactly 8 bytes and decodes two ints from offsets 0 and 4. A shorter file leaves the
     * DAC values and mbHasFocusDacValueTag untouched. Read and open failures are only logged.
     */
    private void readAndUpdateDac(boolean bSendRequest) {
        FileInputStream fis = null;
        try {
            File file = new File(DAC_CODE_FILE);
            fis = new FileInputStream(file);
            byte[] buffer = new byte[8];
            int result = fis.read(buffer);
            if (result == buffer.length) {
                mMainCameraDacValue = CameraUtils.readIntAt0(buffer);
                mSubCameraDacValue = CameraUtils.readIntAt4(buffer);
                CameraLog.info(TAG, "readAndUpdateDac, mMainCameraDacValue: " + mMainCameraDacValue + ", mSubCameraDacValue: " + mSubCameraDacValue);

                // Builds a throwaway request to list the keys the builder supports. The vendor DAC
                // key is set only if it is present. With bSendRequest true, the preview is
                // reissued so the running session picks up the new values.
                CaptureRequest request = mPreviewRequestBuilder.build();
                for (CaptureRequest.Key<?> key : request.getKeys()) {
                    if (key.getName().equals("com.oplus.af.set.dac.value")) {
                        try {
                            mPreviewRequestBuilder.set((CaptureRequest.Key<int[]>) key, new int[]{mMainCameraDacValue, mSubCameraDacValue});
                            if (bSendRequest) {
                                cameraController.updatePreview();
                            }
                            CameraLog.info(TAG, "readAndUpdateDac, update DAC mMainCameraDacValue: " + mMainCameraDacValue + ", mSubCameraDacValue: " + mSubCameraDacValue);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The flag is set after a full read whether or not the DAC key was found. From
                // then on, onCaptureCompleted starts comparing results.
                mbHasFocusDacValueTag = true;

            }
        } catch (FileNotFoundException e) {
            CameraLog.infoWithThrowable(TAG, "readAndUpdateDac, fail ", e);
        } catch (IOException e) {
            CameraLog.infoWithThrowable(TAG, "readAndUpdateDac, fail ", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Safe to call more than once. The thread and handler are each created only when null, and the
     * handler is bound to that thread's looper.
     */
    private void initCalibrationHandler() {
        if (mCalibrationThread == null) {
            mCalibrationThread = new HandlerThread("aftersale calibration calculate thread");
            mCalibrationThread.start();
        }
        if (mCalibrationHandler == null) {
            mCalibrationHandler = new Handler(mCalibrationThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case RUN_PROCESS:
                            CameraLog.info(TAG, "handleMessage, start to calibration");
                            //begin to calculate
                            int resultCode;
                            float[] inputfloat = new float[]{1.0f, 2.0f};
                            int inputfloatnum = inputfloat.length;
                            // The int inputs are the two DAC values in main, sub order. Each count
                            // passed to the native call is the length of its array.
                            int[] inputint = new int[2];
                            inputint[0] = mMainCameraDacValue;
                            inputint[1] = mSubCameraDacValue;
                            int inputintnum = inputint.length;
                            // setLength(1024) pads the builder with NUL characters, and insert(0,
                            // ...) puts the finish message in front. The string passed is that
                            // message followed by 1024 NULs.
                            StringBuilder OutputStringPtr;
                            OutputStringPtr = new StringBuilder();
                            OutputStringPtr.ensureCapacity(1024);
                            OutputStringPtr.setLength(1024);
                            OutputStringPtr.insert(0, getResources().getString(R.string.camera_verifacation_finish));

                            // Runs the native calibration with the working config, input params
                            // and directories. Its return code is 0 on success, and any other
                            // value is shown as a failure.
                            resultCode = CameraAfterSaleDualCalibrationJNI.DoCalibrationWithRetCode(PERSIST_DIR + TARGET_CALIBRATION_CFG,
                                    PERSIST_DIR + TARGET_INPUT_PARAM,
                                    PERSIST_DIR,
                                    "/data/engineercamera/stereoParams.bin",
                                    PERSIST_DIR,
                                    inputfloat, inputfloatnum,
                                    inputint, inputintnum, new String(OutputStringPtr));

                            CameraLog.info(TAG, "handleMessage, caculate result is " + resultCode);
                            // On success, the output is first written to the persist directory
                            // through the HAL client. If that fails, the bytes are reread and
                            // written through FileUtils with a relative path. An unreadable output
                            // turns the result into -1.
                            if (resultCode == 0) {
                                CameraLog.info(TAG, "handleMessage, saved by EngineerHidlHelper");
                                // fall back to writing through the engineer mode helper
                                if (!CameraUtils.writeFileToPersist(OppoHalClientJNI.getInstance(), PERSIST_DIR + RECALIBRATION_BIN, PERSIST_DUAL_CALIBRATION_DIR + RECALIBRATION_BIN)) {
                                    byte[] bytes = CameraUtils.readFileBytes(PERSIST_DIR + RECALIBRATION_BIN);
                                    if (bytes == null) {
                                        CameraLog.error(TAG, "handleMessage, a certain error happens, the img is null");
                                        resultCode = -1;
                                    } else {
                                        FileUtils.writeBytes("dual_calibration/" + RECALIBRATION_BIN, bytes, 0, bytes.length, true);
                                    }
                                }
                            } else {
                                CameraLog.info(TAG, "handleMessage, caculate failed");
                            }
                            // Reports the outcome to the Android test helper before the UI update
                            // is posted.
                            AndroidTestHelper.dispatchStatus(resultCode == 0);
                            // The UI runnable needs an effectively final copy because resultCode
                            // may have been changed to -1 above.
                            final int finalResultCode = resultCode;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String message = "";
                                    if (finalResultCode == 0) {
                                        calibrationResult = 1;
                                        message = getResources().getString(R.string.pass);
                                    } else {
                                        calibrationResult = 0;
                                        // The fail text is followed by the numeric code, so a
                                        // missing output shows the fail string and then -1.
                                        message = getResources().getString(R.string.fail) + " " + finalResultCode;
                                    }
                                    resultText.setText(message);
                                    mChartRectView.setResultInfo(CameraUtils.getVerificationMessage(
                                            CameraAfterSaleCalibrationTest.this, finalResultCode));
                                    // Calculation finished, so this half of the capture enable
                                    // condition is restored whether the result passed or failed.
                                    mbCaptureBtnEnableFlagCalibrate = true;
                                    updateCaptureButton();
                                    if (cameraController != null) {
                                        cameraController.setRecordState(1);
                                    }

                                    // Only a pass closes model or diagnostic runs automatically. A
                                    // failure leaves the screen open for another capture.
                                    if (isModelTest || isDiagnosticTest) {
                                        if (finalResultCode == 0) {
                                            setResult(RESULT_PASS);
                                            finish();
                                        }
                                    }
                                }
                            });
                            break;
                        // DAC file poll. If the file now exists, prepareDacFile applies it and
                        // reissues the preview. Otherwise it dumps the HAL files and retries after
                        // 100 ms. onBeforePreview leaves the counter at 1, so the dump runs at
                        // counts 2 to 9 (eight times). At 10 the counter resets and a toast
                        // reports the missing file.
                        case MSG_GET_ZERO_BIN:
                            boolean shouldDelay = prepareDacFile(true);
                            if (shouldDelay) {
                                mStopAfDacCount++;
                                if(mStopAfDacCount < 10) {
                                    CameraLog.info(TAG, "handleMessage, mOppoHalClient.getHalDumpFileInThread");
                                    // Tries the HAL client first to copy the persist files listed
                                    // in HAL_DUMP_FILES, and uses dumpHalFiles when that returns
                                    // false.
                                    boolean isHidlSuccess = CameraUtils.readFilesFromPersist(OppoHalClientJNI.getInstance(), HAL_DUMP_FILES);
                                    if (!isHidlSuccess) {
                                        CameraLog.debug(TAG, "handleMessage, use engineermode hidl");
                                        CameraUtils.dumpHalFiles(HAL_DUMP_FILES);
                                    }

                                    // Removing before sending keeps at most one poll pending.
                                    mCalibrationHandler.removeMessages(MSG_GET_ZERO_BIN);
                                    mCalibrationHandler.sendEmptyMessageDelayed(MSG_GET_ZERO_BIN, GET_ZERO_BIN_DELAY_TIME);

                                } else {
                                    mStopAfDacCount = 0;
                                    mCalibrationHandler.removeMessages(MSG_GET_ZERO_BIN);
                                    final String message = getString(R.string.camera_after_sale_dual_calibration_af_dac_file_not_exist,
                                            DAC_CODE_FILE);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            Toast.makeText(CameraAfterSaleCalibrationTest.this, message, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                            break;
                        // No state 0 or 1 arrived within five seconds of opening the camera. The
                        // attempt is marked failed with the out-of-time text, and model or
                        // diagnostic runs close three seconds later.
                        case MSG_TIMEOUT_CHECK_GOLDENBIN_STATE:
                            if (isModelTest || isDiagnosticTest) {
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                }, 3000);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    calibrationResult = 0;
                                    setResult(RESULT_FAIL);
                                    resultText.setText(getResources().getString(R.string.camera_out_of_time));
                                }
                            });
                            break;

                    }
                }
            };
        }
    }

    /**
     * Adds a 3:4 portrait preview sized to the screen width. For example, a width of 1080 gives a
     * height of 1440.
     */
    private void initPreview() {
        previewView = new TextureView(this);
        final FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview_layout);
        int width = CameraUtils.getScreenWidth(this);
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                width, (int) (width / 3f * 4f));
        preview.addView(previewView, layoutParams);
    }

    /**
     * Called after any change to the two enable flags. Both must be true to enable the button.
     */
    private void updateCaptureButton() {
        CameraLog.info(TAG, "updateCaptureButtonEnable, mbCaptureBtnEnableFlagInit: " + mbCaptureBtnEnableFlagInit
                + ", mbCaptureBtnEnableFlagCalibrate: " + mbCaptureBtnEnableFlagCalibrate);
        boolean enable = mbCaptureBtnEnableFlagInit && mbCaptureBtnEnableFlagCalibrate;
        captureButton.setEnabled(enable);
    }

    /**
     * Controller lifecycle hooks. Only the preview, capture and camera-open hooks do any work.
     */
    private CaptureCallback cameraCallback = new CaptureCallback() {
        @Override
        public void onCaptureDone(String picturePath, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onCaptureDone");
        }


        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onPreviewDone");
        }

        @Override
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.error(TAG, "onFailOpenCamera");
        }

        // Stores the preview builder before the preview starts. The file is applied without
        // reissuing the preview because this builder has not been sent yet. A missing file starts
        // the poll loop with the counter at 1.
        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onBeforePreview");
            mPreviewRequestBuilder = builder;
            if (useGoldenBin) {
                CameraLog.debug(TAG, "onBeforePreview, use golden bin, no need to check file");
            } else if (prepareDacFile(false)) {
                mStopAfDacCount++;
                mCalibrationHandler.removeMessages(MSG_GET_ZERO_BIN);
                mCalibrationHandler.sendEmptyMessageDelayed(MSG_GET_ZERO_BIN, GET_ZERO_BIN_DELAY_TIME);
            }
        }

        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onBeforeCapture");

            // In test mode, each still capture carries the request key value expected by the HAL.
            if(CameraUtils.isTestModeEnabled()) {
                builder.set(CaptureKeys.REQUEST_KEY, new int[]{10});
            }
        }

        @Override
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder builder) {

        }

        @Override
        public void onVideoDone(String cameraId, CaptureRequest.Builder builder) {

        }

        // Each camera open in golden-bin mode starts a fresh attempt. The result is reset to
        // pending, and the five-second timeout is rearmed.
        @Override
        public void onBeforeOpenCamera(String cameraId) {
            if (useGoldenBin) {
                calibrationResult = -1;
                mCalibrationHandler.removeMessages(MSG_TIMEOUT_CHECK_GOLDENBIN_STATE);
                mCalibrationHandler.sendEmptyMessageDelayed(MSG_TIMEOUT_CHECK_GOLDENBIN_STATE, TIMEOUT_CHECK_GOLDENBIN_STATE_DELAY_TIME);
            }
        }
    };

    /**
     * Creates one RAW_SENSOR reader per sensor, each holding up to three images. A null handler
     * means the listeners run on the looper of the calling thread, which is the main thread from
     * onResume. A new pair is created on every resume.
     */
    private void initImageReaders() {
        ImageReader mainReader = ImageReader.newInstance(mainWidth, mainHeight, ImageFormat.RAW_SENSOR, 3);
        ImageReader subReader = ImageReader.newInstance(subWidth, subHeight, ImageFormat.RAW_SENSOR, 3);
        ImageReader.OnImageAvailableListener rgbAvailableListener = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                CameraLog.info(TAG, "onImageAvailable, rgb image avaible listener");
                Image img = reader.acquireNextImage();
                if(img == null) {
                    CameraLog.debug(TAG, "onImageAvailable, rgb image is null, so return");
                    return;
                }

                // When the Android test flag is set, the dump goes to the "test_" path and the
                // test helper is told where the result files are. Otherwise the dump goes to the
                // plain name.
                String rgbRawPath = PERSIST_DIR + "test_" + TEST_RGB_NAME;
                ByteBuffer buffer = img.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes, 0, bytes.length);
                if (AndroidTestHelper.needAndroidTest) {
                    AndroidTestHelper.dispatchResult(PERSIST_DIR, TEST_RGB_NAME, mainWidth, mainHeight, TEST_DISPLAY_RGB_NAME);
                } else {
                    rgbRawPath = PERSIST_DIR + TEST_RGB_NAME;
                }
                CameraUtils.dumpPreview(bytes, rgbRawPath);
                ImageProcessingUtilJNI.raw2rgb(PERSIST_DIR + TEST_RGB_NAME, mainWidth, mainHeight, 0, 10, PERSIST_DIR  + TEST_DISPLAY_RGB_NAME, errMsg);
                // Closing the image returns its slot to the reader. Without it, at most three
                // frames could be acquired before the reader stalls.
                img.close();
                CameraLog.debug(TAG, "onImageAvailable, rgb errMsg: " + errMsg);
                rgbReady = true;
                // Whichever frame lands second starts the calculation through the calculate
                // button. The same path is used by the manual button and the broadcast.
                if (irReady) {
                    calculateButton.performClick();
                }
            }
        };
        ImageReader.OnImageAvailableListener irAvailableListener = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                CameraLog.info(TAG, "onImageAvailable, tele image avaible listener");
                Image img = reader.acquireNextImage();
                if(img == null) {
                    CameraLog.debug(TAG, "onImageAvailable, tele image is null, so return");
                    return;
                }
                // Same steps as the main-sensor listener, using the second sensor's size and file
                // names.
                String irRawPath = PERSIST_DIR + "test_" + TEST_IR_NAME;
                ByteBuffer buffer = img.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes, 0, bytes.length);
                if (AndroidTestHelper.needAndroidTest) {
                    AndroidTestHelper.dispatchResult(PERSIST_DIR, TEST_IR_NAME, subWidth, subHeight, TEST_DISPLAY_IR_NAME);
                } else {
                    irRawPath = PERSIST_DIR + TEST_IR_NAME;
                }
                CameraUtils.dumpPreview(bytes, irRawPath);
                ImageProcessingUtilJNI.raw2rgb(PERSIST_DIR + TEST_IR_NAME, subWidth, subHeight, 0, 10, PERSIST_DIR  + TEST_DISPLAY_IR_NAME, errMsg);
                img.close();
                CameraLog.debug(TAG, "onImageAvailable, tele errMsg: " + errMsg);
                irReady = true;
                // Triggers the calculation if the main frame has already been saved.
                if (rgbReady) {
                    calculateButton.performClick();
                }
            }
        };
        mainReader.setOnImageAvailableListener(rgbAvailableListener, null);
        subReader.setOnImageAvailableListener(irAvailableListener, null);

        // With physical-ID support, each reader is bound to a physical camera of the dual logical
        // camera, using the main and sub physical IDs. Otherwise the readers are attached as the
        // two slot readers.
        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.dual.physicalid.support")) {
            String[] physicalIds = Camera2Characteristics.getPhysicalCameraIds(String.valueOf(Camera2Characteristics.getDualRearCameraId()));
            String mainPhysicalId = Camera2Characteristics.getMainPhysicalId(physicalIds);
            String subPhysicalId = Camera2Characteristics.getSubPhysicalId(physicalIds);
            cameraController.setSlotConfig(mainPhysicalId, mainReader, subPhysicalId, subReader);
            CameraLog.info(TAG, "initImageReader, mainId: "+ mainPhysicalId + ", subId: " + subPhysicalId);
        } else {
            cameraController.setSlotImageReaders(mainReader, subReader);
        }
    }


    /**
     * Registered in onResume and unregistered in onPause, so broadcasts are handled only while the
     * screen is in front.
     */
    private void registerMmiReceiver() {
        CameraLog.debug(TAG, "registerMmiReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ZERO_CAPTURE);
        filter.addAction(ACTION_CALIBRATION_CALCULATION);
        filter.addAction(ACTION_EXIT);
        mMMIReceiver = new MmiReceiver();
        registerReceiver(mMMIReceiver, filter);
    }

    /**
     * Null-checked so repeated pauses do not unregister twice.
     */
    public void unregisterMmiReceiver() {
        CameraLog.debug(TAG, "unregisterMmiRegister");
        if (mMMIReceiver != null) {
            unregisterReceiver(mMMIReceiver);
            mMMIReceiver = null;
        }
    }

    /**
     * A capture broadcast is ignored while the capture button is disabled, so the same enable
     * rules apply to manual and remote capture. Calculate and exit run unconditionally.
     */
    protected void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        CameraLog.debug(TAG, "handleBroadcast, action: " + action);
        if (TextUtils.equals(action, ACTION_ZERO_CAPTURE)) {
            if (!captureButton.isEnabled()) {
                return;
            } else {
                captureButton.performClick();
            }

        } else if (TextUtils.equals(action, ACTION_CALIBRATION_CALCULATION)) {
            calculateButton.performClick();
        } else if (TextUtils.equals(action, ACTION_EXIT)) {
            finish();
        }
    }

    private class MmiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            CameraLog.debug(TAG, "MMIReceiver, onReceive action: " + intent.getAction());
            handleBroadcast(intent);
        }
    }

    /**
     * Backing out counts as a failure. Model runs set the fail code, and diagnostic runs also
     * attach the back-pressed message and finish.
     */
    @Override
    public void onBackPressed() {
        if (isModelTest) {
            setResult(RESULT_FAIL);
        }
        finishWithResult(RESULT_FAIL, getResources().getString(R.string.diagnostic_test_backpressed));
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.camera_aftersale_calibration_test);

        // Ensures both the persist output directory and the working directory exist before files
        // are copied or written into them.
        File persist = new File(PERSIST_DUAL_CALIBRATION_DIR);
        useGoldenBin = CameraConfig.getBoolean("com.oplus.engineercamera.configure.aftersale.rear.dual.calibration.use.goldenbin");
        isModelTest = getIntent().getBooleanExtra("EXTRA_MODEL_TEST", false);
        isDiagnosticTest = getIntent().getBooleanExtra("DIAGNOSTIC_MODEL_TEST", false);
        if (!persist.exists()) {
            persist.mkdirs();
        }

        File aftersaleCalibration = new File(PERSIST_DIR);
        if (!aftersaleCalibration.exists()) {
            aftersaleCalibration.mkdirs();
        }

        // The working config is kept once present. It is copied from the primary config directory
        // if that exists, or from the bundled asset otherwise.
        File calibrationCfg = new File(PERSIST_DIR  + TARGET_CALIBRATION_CFG);
        if(!calibrationCfg.exists()) {
            if (new File(CAIBRATION_CFG).exists()) {
                CameraUtils.copyFile(CAIBRATION_CFG, calibrationCfg.getAbsolutePath());
            } else {
                CameraLog.info(TAG, CAIBRATION_CFG +" not found! use default file");
                CameraUtils.copyAssetFile(this, "aftersale_camera_calibration_param",
                        TARGET_CALIBRATION_CFG, PERSIST_DIR);
            }
        }

        File inputparam = new File(PERSIST_DIR + TARGET_INPUT_PARAM);
        if(!inputparam.exists()) {
            if (new File(INPUT_PARAM).exists()) {
                CameraUtils.copyFile(INPUT_PARAM, inputparam.getAbsolutePath());
            } else {
                CameraLog.info(TAG, INPUT_PARAM + " not found! use default file");
                CameraUtils.copyAssetFile(this, "aftersale_camera_calibration_param",
                        TARGET_INPUT_PARAM, PERSIST_DIR);
            }
        }

        // Runs outside test mode, or when in-app HAL dumping is supported. Removing the old files
        // means the existence checks wait for a fresh dump instead of using a previous one.
        if(!CameraUtils.isTestModeEnabled()
                || CameraConfig.getBoolean("com.oplus.engineercamera.configure.dump.hal.file.in.app.support")) {
            if(isFileExist(DAC_CODE_FILE)) {
                CameraUtils.deleteFile(new File(DAC_CODE_FILE));
            }
            if(isFileExist(AFDISTANCE_FILE)) {
                CameraUtils.deleteFile(new File(AFDISTANCE_FILE));
            }
        }

        initPreview();
        resultText = (TextView) findViewById(R.id.tri_camera_calibration_result);
        // The controller draws into the preview TextureView and delivers per-frame results to
        // mCaptureCallback. Lifecycle hooks go to cameraCallback.
        cameraController = new CameraController(this, previewView, null, null,mCaptureCallback);
        cameraController.setCallbackListener(cameraCallback);
        Size mainSize = CameraConfig.getSize("com.oplus.engineercamera.configure.calibration.rear.size");
        mainWidth = mainSize.getWidth();
        mainHeight = mainSize.getHeight();

        Size subSize = CameraConfig.getSize("com.oplus.engineercamera.configure.calibrate.second.rear.size");
        subWidth = subSize.getWidth();
        subHeight = subSize.getHeight();

        mChartRectView = (CalibrationRectView) findViewById(R.id.chart_frame);
        float chartSizeRatioInPicture = 0.0f;
        // The chart ratio comes from the working config. Values outside (0, 1] fall back to the
        // configured rectangle. With ratio 0.5 on a 1080-wide screen, the chart is 540 wide, left
        // and right are 270 and 810, the height is 1440, and top and bottom are 450 and 990.
        chartSizeRatioInPicture = CameraAfterSaleDualCalibrationJNI.getChartRatio(PERSIST_DIR + TARGET_CALIBRATION_CFG);
        if(chartSizeRatioInPicture <= 0.0f || chartSizeRatioInPicture > 1.0f) {
            Rect chartRect = CameraConfig.getRect("com.oplus.engineercamera.configure.aftersale.chart.size.array");
            mChartRectView.setRect(chartRect.left, chartRect.top, chartRect.right, chartRect.bottom, false);

            CameraLog.info(TAG, "onCreate, chartSizeRatioInPicture: "+ chartSizeRatioInPicture + ", chartRect: " + chartRect.toString());

        } else {
            int previewWidth = CameraUtils.getScreenWidth(this);
            float chartSize = chartSizeRatioInPicture * (float)previewWidth;

            float marginLeft = ((float)previewWidth - chartSize) / 2.0f;
            float marginRight = marginLeft + chartSize;

            // Uses the same 4:3 height as initPreview, so the rectangle is centred on the preview
            // rather than the whole screen.
            float previewHeight = (int)(1.3333334f * (float)previewWidth);
            float marginTop = (previewHeight - chartSize) / 2.0f;
            float marginBottom = marginTop + chartSize;

            mChartRectView.setRect(marginLeft, marginTop, marginRight, marginBottom, false);

            CameraLog.info(TAG, "onCreate, chartSizeRatioInPicture: "+ chartSizeRatioInPicture + ", rectSize: " + chartSize + ", rectLeft: "
                    + marginLeft + ", rectRight: " + marginRight + ", rectTop: " + marginTop + ", rectBottom: " + marginBottom
                    + ", previewWidth: " + previewWidth);

        }

        cameraController.setOperationMode(32805);
        captureButton = (Button) findViewById(R.id.tof_calibrate_middle_capture);
        // Starting a capture clears both readiness flags, disables capture until the calculation
        // ends, and clears the old result text on the overlay.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // calculation starts once both images have arrived
                rgbReady = false;
                irReady = false;

                mbCaptureBtnEnableFlagCalibrate = false;
                updateCaptureButton();

                mChartRectView.setResultInfo(null);
                cameraController.takePicture(CAPTURE_PATH);
            }
        });
        calculateButton = (Button) findViewById(R.id.tof_calibrate_calculation);
        // Marks the result pending and queues one calibration run, dropping any run not yet
        // started.
        calculateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultText.setText(getResources().getString(R.string.camera_calibration_result));
                calibrationResult = -1;
                mCalibrationHandler.removeMessages(RUN_PROCESS);
                mCalibrationHandler.sendEmptyMessage(RUN_PROCESS);
            }
        });

        // Must run before onResume opens the camera, because the camera callbacks post to
        // mCalibrationHandler.
        initCalibrationHandler();

        // Reads the Android test flag from the launch intent. The image listeners check it to pick
        // the dump path.
        AndroidTestHelper.readAndroidTestFlag(getIntent());

        // In golden-bin mode there is no local capture or chart, and the screen shows only the
        // pending result text.
        if (useGoldenBin) {
            captureButton.setVisibility(View.GONE);
            mChartRectView.setVisibility(View.GONE);
            resultText.setText(getResources().getString(R.string.camera_calibration_result));
        }
    }

    @Override
    protected void onDestroy() {
        if (mCalibrationThread != null) {
            mCalibrationThread.quitSafely();
            mCalibrationThread = null;
            mCalibrationHandler = null;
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
        if (cameraController != null) {
            mbDacValueUpdatedInHal = false;
            mbHasFocusDacValueTag = false;
            initImageReaders();
            cameraController.setCameraId(String.valueOf(Camera2Characteristics.getDualRearCameraId()));
            cameraController.onResume();
        }

        mbCaptureBtnEnableFlagInit = false;
        updateCaptureButton();
    }
}
