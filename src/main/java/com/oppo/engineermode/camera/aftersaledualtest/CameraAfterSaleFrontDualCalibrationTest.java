/*
 * Runs an after-sale calibration of the dual front camera. onCreate prepares working config files
 * and the camera controller. onResume opens the camera with two raw image readers. Two focus DAC
 * values are read from a file into the preview request, and capture is enabled only after a
 * capture result reports the same values back. One capture gives one raw frame per sensor. Once
 * both frames are dumped and converted, the calculate button is clicked in code, which queues the
 * native calibration on a background handler thread; the result goes back to the UI thread and, in
 * the two test launch modes, to setResult.
 */
package com.oppo.engineermode.camera.aftersaledualtest;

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
import com.oppo.engineermode.camera.utils.BackupInfo;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.camera.utils.OppoHalClientJNI;
import com.oppo.engineermode.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;

public class CameraAfterSaleFrontDualCalibrationTest extends Activity {
    private static final String TAG = "CameraAfterSaleFrontDualCalibrationTest";
    /**
     * Shared result flag: -1 while not yet computed (the calculate button resets it), 1 on pass, 0
     * on fail. It is written only inside the UI-thread runnable posted after calibration.
     */
    public static int calibrationResult = -1;

    private static final int MSG_CALCULATION = 0;
    private static final int MSG_CHECK_DAC_VALUE = 1;
    private static final int MSG_QUIT_HANDLER_THREAD = 2;

    /**
     * Delay between polls for the DAC file; together with the retry cap of 10 in
     * MSG_CHECK_DAC_VALUE it bounds the wait to about a second before the toast appears.
     */
    private static final int CHECK_DAC_VALUE_INTERVAL = 100;  //ms

    /**
     * Preferred sources for the working config and input-param files; onCreate copies them only
     * when the working copy is missing, and falls back to bundled assets when these are absent
     * too.
     */
    private static final String defaultCalibrationCfgPath = ConfigDataBase.primaryConfigDir + "frontDualCalibrationCfg.xml";
    private static final String defaultInputParamPath = ConfigDataBase.primaryConfigDir + "frontDualInputParam.xml";

    /**
     * Files copied from persist storage into /data/engineercamera while polling for the DAC file;
     * each entry gives source and destination paths, sometimes a third path, and an int. The
     * frontDAC_code.bin destination is the exact file loadDacIfPresent waits for, and the
     * frontStereoParams.bin destination is the stereo parameter input of the native calibration.
     */
    private static final BackupInfo[] snFileInfos = new BackupInfo[] {
        new BackupInfo("/mnt/vendor/persist/camera/front_camera_SN.bin", "/data/engineercamera/front_camera_SN.bin",
                "/sdcard/front_camera_SN.bin", 17),
        new BackupInfo("/mnt/vendor/persist/camera/front_second_camera_SN.bin",
                "/data/engineercamera/front_second_camera_SN.bin",
                "/sdcard/front_second_camera_SN.bin", 17),
        new BackupInfo("/mnt/vendor/persist/camera/frontDAC_code.bin", "/data/engineercamera/frontDAC_code.bin",
                8),
        new BackupInfo("/mnt/vendor/persist/camera/frontStereoParams_aftersale.bin",
                "/data/engineercamera/frontStereoParams.bin",
                CameraUtils.getRearPreviewHeight()),
    };

    /**
     * Main-looper handler used only for the delayed capture-button enable; onDestroy clears it so
     * that runnable cannot fire after teardown.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private CameraController cameraController = null;
    private TextureView previewView = null;
    private int firstWidth = 0;
    private int firstHeight = 0;
    private int secondWidth = 0;
    private int secondHeight = 0;
    private Button captureButton = null;
    private Button calculateButton = null;
    private TextView resultText = null;
    /**
     * Filled from the first and second int of the 8-byte DAC file; the same pair is written into
     * the preview request, compared with the capture result, and passed to the calibration in
     * main, sub order.
     */
    private int mainDacValue = 0;
    private int subDacValue = 0;

    private MmiReceiver mmiReceiver = null;
    private CalcHandler calcHandler = null;
    private HandlerThread calcThread = null;
    private String errMsg = "";

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts are acted on only while
     * the activity is in the foreground.
     */
    private class MmiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            CameraLog.debug(TAG, "MMIReceiver, onReceive action: " + intent.getAction());
            handleBroadcast(intent);
        }
    }

    /**
     * Runs on calcThread, so the native calibration, persist copies and file polling stay off the
     * UI thread; all UI work is posted back with runOnUiThread.
     */
    private class CalcHandler extends Handler {

        public CalcHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CALCULATION: {
                    CameraLog.info(TAG, "handleMessage, start to calibration");
                    // Both arrays are passed with their lengths; the DAC array holds the values
                    // most recently loaded by readAndUpdateDac, or 0 if none were loaded.
                    float[] markDistances = new float[] {1.0f, 2.0f};
                    int markDistanceCount = markDistances.length;
                    int[] dacValues = new int[] {0, 0};
                    dacValues[0] = mainDacValue;
                    dacValues[1] = subDacValue;
                    int dacValueCount = dacValues.length;
                    // Buffer of 1024 padding chars with the finish text inserted in front, so its
                    // length becomes 1024 plus that text; it is handed over as a String.
                    StringBuilder logResult = new StringBuilder();
                    logResult.ensureCapacity(1024);
                    logResult.setLength(1024);
                    logResult.insert(0, getResources().getString(R.string.camera_verifacation_finish));
                    // Arguments in order: working config, working input params, image directory,
                    // stereo parameter file copied from persist, and output directory. A return of
                    // 0 means pass; any other value is shown as the failure code and mapped to a
                    // message for the chart view.
                    int ret = CameraAfterSaleDualCalibrationJNI.DoCalibrationWithRetCode(
                            "/data/engineercamera/front_dual_calibration/calibrationCfg.xml",
                            "/data/engineercamera/front_dual_calibration/inputparam.xml",
                            "/data/engineercamera/front_dual_calibration/",
                            "/data/engineercamera/frontStereoParams.bin",
                            "/data/engineercamera/front_dual_calibration/",
                            markDistances, markDistanceCount, dacValues, dacValueCount, new String(logResult));
                    CameraLog.info(TAG, "handleMessage, caculate result is " + ret);
                    // On success the produced stereoParams.bin is copied to persist; if that copy
                    // reports failure, the bytes are read back and written through FileUtils
                    // instead. If even that read gives null, ret is forced to -1, so the run is
                    // reported as a failure.
                    if (ret == 0) {
                        if (!CameraUtils.writeFileToPersist(OppoHalClientJNI.getInstance(),
                                "/data/engineercamera/front_dual_calibration/stereoParams.bin",
                                "/mnt/vendor/persist/camera/front_dual_calibration/stereoParams.bin")) {
                            byte[] imgData = CameraUtils.readFileBytes("/data/engineercamera/front_dual_calibration/stereoParams.bin");
                            if (imgData == null) {
                                CameraLog.info(TAG, "handleMessage, a certain error happens, the img is null");
                                ret = -1;
                            } else {
                                FileUtils.writeBytes(
                                    "front_dual_calibration/stereoParams.bin",
                                    imgData, 0, imgData.length, true);
                            }
                        }
                    }
                    // The status is dispatched on the calc thread, before the UI runnable below
                    // runs.
                    AndroidTestHelper.dispatchStatus(ret == 0);
                    // Copied into a final local because the anonymous Runnable below can only
                    // capture effectively final values.
                    final int finalRet = ret;
                    // Pass or fail, capture is enabled again through the calibrate flag, so the
                    // operator can retry. In the two test modes only a pass sets result 80001 and
                    // finishes; a fail leaves the activity open.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (finalRet == 0) {
                                calibrationResult = 1;
                                resultText.setText(getResources().getString(R.string.pass));
                            } else {
                                calibrationResult = 0;
                                resultText.setText(getResources().getString(R.string.fail) + " " + finalRet);
                            }
                            chartRectView.setResultInfo(CameraUtils.getVerificationMessage(CameraAfterSaleFrontDualCalibrationTest.this, finalRet));
                            captureBtnEnableFlagCalibrate = true;
                            updateCaptureButtonEnable();
                            if (cameraController != null) {
                                cameraController.setRecordState(1);
                            }
                            if (extraModelTest || diagnosticModelTest) {
                                if (finalRet == 0) {
                                    setResult(80001);
                                    finish();
                                }
                            }
                        }
                    });
                    break;
                }
                // loadDacIfPresent(true) loads the file and reissues the preview once it exists,
                // which ends the polling. While it is missing, each poll counts a retry, pulls
                // files from persist (or the HAL dump fallback) and reschedules. Example:
                // onBeforePreview leaves retryCount at 1, polls raise it to 2 through 9 and
                // reschedule, and the poll that reaches 10 resets it and shows the toast instead.
                case MSG_CHECK_DAC_VALUE:
                    if (loadDacIfPresent(true)) {
                        retryCount++;
                        if (retryCount < 10) {
                            CameraLog.info(TAG, "handleMessage, OppoHalClientJNI.connect and copy sn");
                            if (!CameraUtils.readFilesFromPersist(OppoHalClientJNI.getInstance(), snFileInfos)) {
                                CameraLog.debug(TAG, "handleMessage, use engineermode hidl");
                                CameraUtils.dumpHalFiles(snFileInfos);
                            }
                            // Removing before sending keeps at most one poll pending, even if
                            // onBeforePreview scheduled one as well.
                            calcHandler.removeMessages(MSG_CHECK_DAC_VALUE);
                            calcHandler.sendEmptyMessageDelayed(MSG_CHECK_DAC_VALUE, CHECK_DAC_VALUE_INTERVAL);
                        } else {
                            retryCount = 0;
                            calcHandler.removeMessages(MSG_CHECK_DAC_VALUE);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(CameraAfterSaleFrontDualCalibrationTest.this,
                                        getString(R.string.camera_after_sale_front_dual_calibration_af_dac_file_not_exist,
                                        "/data/engineercamera/frontDAC_code.bin"), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                    break;
                // Sent from onDestroy after any queued calculation, so that work still runs;
                // quitSafely then drops messages not yet due, such as a pending DAC poll.
                case MSG_QUIT_HANDLER_THREAD:
                    calcThread.quitSafely();
                    break;
                default:
            }
        }
    }

    private CalibrationRectView chartRectView = null;

    private boolean extraModelTest = false;
    private boolean diagnosticModelTest = false;

    /**
     * Each reader listener sets its own flag, and whichever frame arrives second clicks calculate.
     * Both listeners use the main looper, so the flags are never raced. The capture button clears
     * both flags.
     */
    private boolean rgbCaptured = false;
    private boolean irCaptured = false;
    private CaptureRequest.Builder captureRequestBuilder = null;
    private int retryCount = 0;
    /**
     * Reset in onResume. dacWrittenToRequest turns on after a successful 8-byte DAC read, and
     * dacUpdatedInHal once a capture result echoes the same values; DacCaptureCallback checks
     * both.
     */
    private boolean dacUpdatedInHal = false;
    private boolean dacWrittenToRequest = false;
    /**
     * The capture button is enabled only when both flags are true. Init is false from onResume
     * until the HAL confirms the DAC values; Calibrate is false from a capture click until its
     * calculation result is shown.
     */
    private boolean captureBtnEnableFlagInit = true;
    private boolean captureBtnEnableFlagCalibrate = true;

    /**
     * The preview is full screen width with a 4:3 portrait height, for example 1080 wide gives
     * 1080 / 3 * 4 = 1440 tall. onCreate uses the same size to place the chart rectangle.
     */
    private void addPreviewView() {
        previewView = new TextureView(this);
        FrameLayout previewFrameLayout = (FrameLayout) findViewById(R.id.camera_preview_layout);
        int width = CameraUtils.getScreenWidth(this);
        FrameLayout.LayoutParams mainLayoutParams = new FrameLayout.LayoutParams(width, (int) (width / 3f * 4f));
        previewFrameLayout.addView(previewView, mainLayoutParams);
    }

    private void updateCaptureButtonEnable() {
        CameraLog.info(TAG, "updateCaptureButtonEnable, mbCaptureBtnEnableFlagInit: " + captureBtnEnableFlagInit
                + ", mbCaptureBtnEnableFlagCalibrate: " + captureBtnEnableFlagCalibrate);
        captureButton.setEnabled(captureBtnEnableFlagInit && captureBtnEnableFlagCalibrate);
    }

    /**
     * Logs an error when the path is missing, so each failed poll of the DAC file leaves a log
     * line.
     */
    private boolean fileExists(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            CameraLog.error(TAG, "isFileExist, the file is not exist. path: " + filePath);
            return false;
        }
        return true;
    }

    // Returns true while the DAC file is still missing.
    private boolean loadDacIfPresent(boolean updateImmediately) {
        if (fileExists("/data/engineercamera/frontDAC_code.bin")) {
            readAndUpdateDac(updateImmediately);
            return false;
        }
        return true;
    }

    /**
     * Needs captureRequestBuilder, which onBeforePreview sets before the first call. Only a read
     * of exactly 8 bytes is used; shorter files leave the DAC values and flags unchanged. Any
     * exception, including one from the builder, is logged, and the stream is closed in finally.
     */
    private void readAndUpdateDac(boolean updateImmediately) {
        FileInputStream fis = null;
        try {
            File file = new File("/data/engineercamera/frontDAC_code.bin");
            fis = new FileInputStream(file);
            byte[] buffer = new byte[8];
            int length = fis.read(buffer);
            if (length == 8) {
                mainDacValue = CameraUtils.readIntAt0(buffer);
                subDacValue = CameraUtils.readIntAt4(buffer);
                CameraLog.info(TAG, "readAndUpdateDac, mMainCameraDacValue: " + mainDacValue
                        + ", mSubCameraDacValue: " + subDacValue);
                // The builder is built only to list the keys it supports; the vendor DAC key is
                // matched by name because it has no public constant.
                CaptureRequest captureRequest = captureRequestBuilder.build();
                List<CaptureRequest.Key<?>> keysSet = captureRequest.getKeys();
                for (CaptureRequest.Key<?> key: keysSet) {
                    String keyName = key.getName();
                    if (keyName.equals("com.oplus.af.set.dac.value")) {
                        try {
                            captureRequestBuilder.set((CaptureRequest.Key<int[]>) key,
                                    new int[]{mainDacValue, subDacValue});
                            // From onBeforePreview the preview has not started yet, so no update
                            // is sent; from a poll the running preview must be reissued for the
                            // new values to reach the HAL.
                            if (updateImmediately) {
                                cameraController.updatePreview();
                            }
                            CameraLog.info(TAG, "readAndUpdateDac, update DAC mMainCameraDacValue: "
                                    + mainDacValue + ", mSubCameraDacValue: " + subDacValue);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                dacWrittenToRequest = true;
            }
        } catch (Exception e) {
            CameraLog.infoWithThrowable(TAG, "readAndUpdateDac, fail ", e);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates a new pair of RAW_SENSOR readers, sized from the configured first and second sizes
     * and holding up to 3 images each, on every onResume. A null handler runs the listeners on the
     * main looper, since onResume calls this.
     */
    private void setupImageReaders() {
        final ImageReader rawImageReader = ImageReader.newInstance(firstWidth, firstHeight, ImageFormat.RAW_SENSOR, 3);
        final ImageReader teleImageReader = ImageReader.newInstance(secondWidth, secondHeight, ImageFormat.RAW_SENSOR, 3);
        rawImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                CameraLog.info(TAG, "onImageAvailable, rgb image avaible listener");
                Image image = imageReader.acquireNextImage();
                if (image == null) {
                    CameraLog.debug(TAG, "onImageAvailable, rgb image is null, so return");
                } else {
                    String rawName = "/data/engineercamera/front_dual_calibration/test_RGB_0.raw";
                    // The plane-0 bytes are copied out before the image is closed, because the
                    // buffer is invalid after close.
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] data = new byte[buffer.remaining()];
                    buffer.get(data, 0, data.length);
                    String bmpName;
                    if (AndroidTestHelper.needAndroidTest) {
                        AndroidTestHelper.dispatchResult("/data/engineercamera/front_dual_calibration/",
                                "RGB_0.raw",
                                firstWidth, firstHeight,
                                "RGB_0.bmp");
                    } else {
                        rawName = "/data/engineercamera/front_dual_calibration/RGB_0.raw";
                    }
                    CameraUtils.dumpPreview(data, rawName);
                    bmpName = "/data/engineercamera/front_dual_calibration/RGB_0.bmp";
                    // The raw file is converted to a BMP using the configured first sensor size.
                    ImageProcessingUtilJNI.raw2rgb("/data/engineercamera/front_dual_calibration/RGB_0.raw",
                            firstWidth, firstHeight, 0, 10, bmpName, errMsg);
                    // Closing frees a slot in the reader, which holds only 3 images.
                    image.close();
                    CameraLog.debug(TAG, "onImageAvailable, rgb errMsg: " + errMsg);
                    rgbCaptured = true;
                    if (irCaptured) {
                        calculateButton.performClick();
                    }
                }
            }
        }, null);
        teleImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                CameraLog.info(TAG, "onImageAvailable, tele image avaible listener");
                Image image = imageReader.acquireNextImage();
                if (image == null) {
                    CameraLog.debug(TAG, "onImageAvailable, tele image is null, so return");
                } else {
                    String rawName = "/data/engineercamera/front_dual_calibration/test_IR_0.raw";
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] data = new byte[buffer.remaining()];
                    buffer.get(data, 0, data.length);
                    String bmpName;
                    if (AndroidTestHelper.needAndroidTest) {
                        AndroidTestHelper.dispatchResult("/data/engineercamera/front_dual_calibration/",
                                "IR_0.raw",
                                secondWidth, secondHeight,
                                "IR_0.bmp");
                    } else {
                        rawName = "/data/engineercamera/front_dual_calibration/IR_0.raw";
                    }
                    CameraUtils.dumpPreview(data, rawName);
                    bmpName = "/data/engineercamera/front_dual_calibration/IR_0.bmp";
                    // Same conversion for the second sensor, using secondWidth and secondHeight.
                    ImageProcessingUtilJNI.raw2rgb("/data/engineercamera/front_dual_calibration/IR_0.raw",
                            secondWidth, secondHeight, 0, 10, bmpName, errMsg);
                    image.close();
                    CameraLog.debug(TAG, "onImageAvailable, tele errMsg: " + errMsg);
                    irCaptured = true;
                    if (rgbCaptured) {
                        calculateButton.performClick();
                    }
                }
            }
        }, null);
        // Both readers go to the controller, which owns them from then on.
        cameraController.setSlotImageReaders(rawImageReader, teleImageReader);
    }

    /**
     * Listens for three actions: zero capture, calculation and exit, each handled in
     * handleBroadcast.
     */
    private void registerMmiReceiver() {
        CameraLog.debug(TAG, "registerMmiReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.oplus.engineercamera.action.AFTERSALE_CAMERA_CALIBRATION_ZERO_CAPTURE");
        filter.addAction("com.oplus.engineercamera.action.AFTERSALE_CAMERA_CALIBRATION_CALCULATION");
        filter.addAction("com.oplus.engineercamera.action.EXIT");
        mmiReceiver = new MmiReceiver();
        registerReceiver(mmiReceiver, filter);
    }

    public void unregisterMmiReceiver() {
        CameraLog.debug(TAG, "unregisterMmiRegister");
        if (mmiReceiver != null) {
            unregisterReceiver(mmiReceiver);
            mmiReceiver = null;
        }
    }

    /**
     * A capture broadcast is ignored while the button is disabled, that is before DAC confirmation
     * or during a calculation. A calculation broadcast is always forwarded to the calculate
     * button.
     */
    protected void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        CameraLog.debug(TAG, "handleBroadcast, action: " + action);
        if (TextUtils.equals(action, "com.oplus.engineercamera.action.AFTERSALE_CAMERA_CALIBRATION_ZERO_CAPTURE")) {
            if (captureButton.isEnabled()) {
                captureButton.performClick();
            }
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.AFTERSALE_CAMERA_CALIBRATION_CALCULATION")) {
            calculateButton.performClick();
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.EXIT")) {
            finish();
        }
    }

    /**
     * In the test modes, backing out returns 80002. Diagnostic mode also adds a PHENOMENON extra
     * and, being set second, wins when both modes are on.
     */
    @Override
    public void onBackPressed() {
        if (extraModelTest) {
            setResult(80002);
        }
        if (diagnosticModelTest) {
            Intent intent=new Intent();
            intent.putExtra("PHENOMENON",this.getResources().getString(R.string.diagnostic_test_backpressed));
            setResult(80002,intent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen and keep-screen-on for the duration of the test.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_aftersale_calibration_test);
        extraModelTest = getIntent().getBooleanExtra("EXTRA_MODEL_TEST", false);
        diagnosticModelTest = getIntent().getBooleanExtra("DIAGNOSTIC_MODEL_TEST", false);

        // Existing working copies are never overwritten, so edited config files in the working
        // directory are kept across runs.
        File calibrationFile = new File("/data/engineercamera/front_dual_calibration/");
        if (!calibrationFile.exists()) {
            calibrationFile.mkdirs();
        }
        File calibrationCfgFile = new File("/data/engineercamera/front_dual_calibration/calibrationCfg.xml");
        if (!calibrationCfgFile.exists()) {
            if (new File(defaultCalibrationCfgPath).exists()) {
                CameraUtils.copyFile(defaultCalibrationCfgPath, calibrationCfgFile.getAbsolutePath());
            } else {
                CameraLog.info(TAG, defaultCalibrationCfgPath + " not found! use default file");
                CameraUtils.copyAssetFile(this, "aftersale/camera_front_dual_calibration", "calibrationCfg.xml", "/data/engineercamera/front_dual_calibration/");
            }
        }
        File inputParamFile = new File("/data/engineercamera/front_dual_calibration/inputparam.xml");
        if (!inputParamFile.exists()) {
            if (new File(defaultInputParamPath).exists()) {
                CameraUtils.copyFile(defaultInputParamPath, inputParamFile.getAbsolutePath());
            } else {
                CameraLog.info(TAG, defaultInputParamPath + " not found! use default file");
                CameraUtils.copyAssetFile(this, "aftersale/camera_front_dual_calibration", "inputparam.xml", "/data/engineercamera/front_dual_calibration/");
            }
        }
        // With these files deleted, the DAC file is missing at first preview, so onBeforePreview
        // starts polling, and polling copies fresh files from persist.
        if (!CameraUtils.isTestModeEnabled() ||
                CameraConfig.getBoolean("com.oplus.engineercamera.configure.dump.hal.file.in.app.support") ) {
            if (fileExists("/data/engineercamera/frontDAC_code.bin")) {
                CameraUtils.deleteFile(new File("/data/engineercamera/frontDAC_code.bin"));
            }
            if (fileExists("/data/engineercamera/frontAfDistance.bin")) {
                CameraUtils.deleteFile(new File("/data/engineercamera/frontAfDistance.bin"));
            }
        }
        addPreviewView();

        resultText = (TextView) findViewById(R.id.tri_camera_calibration_result);
        // DacCaptureCallback receives per-frame capture results, and cameraCallback receives the
        // open, preview and capture hooks.
        cameraController = new CameraController(this, previewView, null,
                null, new DacCaptureCallback());
        cameraController.setCallbackListener(cameraCallback);
        // These sizes must match the sensors' raw output, since they size the readers and drive
        // raw2rgb.
        Size
             firstSize = CameraConfig.getSize("com.oplus.engineercamera.configure.calibration.first.front.size");
        firstWidth = firstSize.getWidth();
        firstHeight = firstSize.getHeight();
        Size secondSize = CameraConfig.getSize("com.oplus.engineercamera.configure.calibration.second.front.size");
        secondWidth = secondSize.getWidth();
        secondHeight = secondSize.getHeight();
        chartRectView = (CalibrationRectView) findViewById(R.id.chart_frame);
        // A ratio outside (0, 1] is only logged, and no chart rectangle is set. Example: width
        // 1080 and ratio 0.5 give previewHeight 1440 and rectSize 540, so left 270, right 810, top
        // 450 and bottom 990, a centred square.
        float chartSizeRatioInPicture = CameraAfterSaleDualCalibrationJNI.getChartRatio("/data/engineercamera/front_dual_calibration/calibrationCfg.xml");
        if (chartSizeRatioInPicture <= 0 || chartSizeRatioInPicture > 1) {
            CameraLog.error(TAG, "onCreate, getChartRatio error, chartSizeRatioInPicture: " + chartSizeRatioInPicture);
        } else {
            int previewWidth = CameraUtils.getScreenWidth(this);
            int previewHeight = (int) (4f / 3f * previewWidth);
            float rectSize = previewWidth * chartSizeRatioInPicture;
            float rectLeft = (previewWidth - rectSize) / 2f;
            float rectRight = rectLeft + rectSize;
            float rectTop = (previewHeight - rectSize) / 2f;
            float rectBottom = rectTop + rectSize;
            chartRectView.setRect(rectLeft, rectTop, rectRight, rectBottom, false);
            CameraLog.info(TAG, "onCreate, chartSizeRatioInPicture: " + chartSizeRatioInPicture
                    + ", rectSize: " + rectSize + ", rectLeft: " + rectLeft + ", rectRight: " + rectRight
                    + ", rectTop: " + rectTop + ", rectBottom: " + rectBottom + ", previewWidth: " + previewWidth);
        }
        cameraController.setOperationMode(36867);

        captureButton = (Button) findViewById(R.id.tof_calibrate_middle_capture);
        // Clearing both capture flags makes calculation wait for this capture's two frames. The
        // button stays disabled until the result runnable re-enables it.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rgbCaptured = false;
                irCaptured = false;
                captureBtnEnableFlagCalibrate = false;
                updateCaptureButtonEnable();
                chartRectView.setResultInfo(null);
                String filePath = "/data/engineercamera/front_dual_calibration/M.jpg";
                cameraController.takePicture(filePath);
            }
        });
        calculateButton = (Button) findViewById(R.id.tof_calibrate_calculation);
        // Clears the shown result and calibrationResult, then queues a single calculation,
        // dropping any still-queued duplicate.
        calculateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultText.setText(getResources().getString(R.string.camera_calibration_result));
                calibrationResult = -1;
                calcHandler.removeMessages(MSG_CALCULATION);
                calcHandler.sendEmptyMessage(MSG_CALCULATION);
            }
        });

        // Started once per activity and stopped through MSG_QUIT_HANDLER_THREAD in onDestroy, not
        // directly.
        calcThread = new HandlerThread("aftersale front dual calibration calculate thread");
        calcThread.start();
        calcHandler = new CalcHandler(calcThread.getLooper());

        AndroidTestHelper.readAndroidTestFlag(getIntent());
    }

    @Override
    protected void onDestroy() {
        // Drops the pending 3-second enable so it cannot touch the button after destroy.
        mainHandler.removeCallbacksAndMessages(null);

        // Quitting through a message lets work already queued on calcThread finish before the
        // looper stops.
        calcHandler.removeMessages(MSG_QUIT_HANDLER_THREAD);
        calcHandler.sendEmptyMessage(MSG_QUIT_HANDLER_THREAD);

        if (cameraController != null) {
            cameraController.release();
            cameraController = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Receiver and camera are released here and set up again in onResume.
        unregisterMmiReceiver();
        if (cameraController != null) {
            cameraController.closeCamera();
        }
        super.onPause();
    }

    /**
     * Resets the DAC handshake so each reopen waits for a fresh confirmation, then builds new
     * readers before opening the dual front camera. The capture button is disabled until
     * DacCaptureCallback confirms the DAC values.
     */
    @Override
    protected void onResume() {
        super.onResume();
        CameraLog.info(TAG, "onResume");
        registerMmiReceiver();
        if (cameraController != null) {
            dacUpdatedInHal = false;
            dacWrittenToRequest = false;
            setupImageReaders();
            cameraController.setCameraId(String.valueOf(Camera2Characteristics.getDualFrontCameraId()));
            cameraController.openCamera(String.valueOf(Camera2Characteristics.getDualFrontCameraId()));
        }
        captureBtnEnableFlagInit = false;
        updateCaptureButtonEnable();
    }

    private final CaptureCallback cameraCallback = new CaptureCallback() {
        @Override
        public void onBeforeOpenCamera(String cameraId) {
        }

        @Override
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.error(TAG, "onFailOpenCamera");
        }

        // Keeps the builder for readAndUpdateDac. If the DAC file is missing, polling starts on
        // the calc thread, and a later successful load updates the running preview.
        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onBeforePreview");
            captureRequestBuilder = builder;
            if (loadDacIfPresent(false)) {
                retryCount++;
                calcHandler.removeMessages(MSG_CHECK_DAC_VALUE);
                calcHandler.sendEmptyMessageDelayed(MSG_CHECK_DAC_VALUE, CHECK_DAC_VALUE_INTERVAL);
            }
        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onPreviewDone, rm zsl");
        }

        // In test mode each still-capture request also gets REQUEST_KEY set to {10}.
        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onBeforeCapture, rm zsl");
            if (CameraUtils.isTestModeEnabled()) {
                builder.set(CaptureKeys.REQUEST_KEY, new int[] {10});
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
     * Runs for every completed frame but does work only after the DAC values are written and
     * before they are confirmed. Example: with file values 120 and 135, a result of [120, 135]
     * confirms them, while [0, 0] keeps checking later frames. After confirmation it returns
     * early, so the 3-second delayed enable is posted once per resume.
     */
    private class DacCaptureCallback extends CameraCaptureSession.CaptureCallback {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            if (!dacWrittenToRequest || dacUpdatedInHal) {
                return;
            }
            List<CaptureResult.Key<?>> keyList = result.getKeys();
            for (CaptureResult.Key<?> key : keyList) {
                if (key.getName().contains("com.oplus.af.dac.value")) {
                    int[] dac = (int[]) result.get((CaptureResult.Key<int[]>) key);
                    if (dac != null && dac.length >= 2) {
                        dacUpdatedInHal = (dac[0] == mainDacValue && dac[1] == subDacValue);
                        CameraLog.debug(TAG, "onCaptureCompleted, mbDacValueUpdatedInHal: " + dacUpdatedInHal
                                + ", dacResult[0]: " + dac[0] + ", dacResult[1]: " + dac[1]);
                    }
                    break;
                }
            }
            if (dacUpdatedInHal) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        captureBtnEnableFlagInit = true;
                        updateCaptureButtonEnable();
                    }
                }, 3000);
            }
        }
    }
}
