/*
 * Runs a front dual-camera calibration screen. On resume it opens the dual front camera through a
 * CameraController and attaches two RAW ImageReaders; their listeners save each frame under
 * /sdcard/dual_calibration/ and convert it to a bitmap named after the current capture angle. The
 * first press of any capture button only arms DAC reading. The next preview result then stores the
 * two focus DAC values, locks focus to them and captures, while later presses capture directly.
 * The calculation button runs the native calibration on a worker thread and persists
 * stereoParams.bin, after which preview results are polled for the EEPROM state that decides pass
 * or fail.
 */
package com.oppo.engineermode.camera.dualtest;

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
import android.util.Xml;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.oplus.engineercamera.callback.CaptureCallback;
import com.oplus.engineercamera.utils.ImageProcessingUtilJNI;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.session.CaptureKeys;
import com.oppo.engineermode.camera.session.ComponentNames;
import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.utils.AndroidTestHelper;
import com.oppo.engineermode.camera.utils.BackupInfo;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.camera.utils.OppoHalClientJNI;
import com.oppo.engineermode.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.xmlpull.v1.XmlSerializer;

public class CameraFrontDualCalibrationTest extends Activity {
    private static final String TAG = "CameraFrontDualCalibrationTest";
    // Necessary parameters
    public static final String SDCARD_DUAL_CALIBRATION_PATH = "/sdcard/dual_calibration/";
    // for after sale
    private static final String ENGINEER_CAMERA_DUAL_CALIBRATION_PATH = "/data/engineercamera/";
    /**
     * Both XML inputs are copied from the assets folder in onCreate only when absent, then passed
     * to the native calibration by full path.
     */
    private static final String CALIBRATION_CONFIGURE = "calibrationCfg.xml";
    private static final String INPUT_PARAMS = "inputparam.xml";
    /**
     * Output the native calibration is expected to leave in the sdcard folder; the worker thread
     * reads it back and writes it to persist storage.
     */
    private static final String STEREO_PARAMS_FILE = "stereoParams.bin";
    /**
     * Pass and fail marker files; createResultFile deletes both before creating one, so at most
     * one of them exists after each call.
     */
    private static final String RESULT_FILE_PASS = "eeprompass.txt";
    private static final String RESULT_FILE_FAIL = "eepromfail.txt";

    /**
     * The worker thread handles only MSG_CALCULATION; any other message falls through to the
     * default branch and is ignored.
     */
    private static final String HANDLER_THREAD_NAME = "dual calibration calculate thread";
    private static final int MSG_CALCULATION = 0;
    /**
     * Each entry pairs a persist source path with two copy destinations; onPreviewDone copies both
     * entries every time a preview starts.
     */
    private static final BackupInfo[] DUMP_FILE_INFO_MODEL_ARR = new BackupInfo[]{
            new BackupInfo("/mnt/vendor/persist/camera/front_camera_SN.bin",
                    "/sdcard/front_camera_SN.bin",
                    "/data/engineercamera/front_camera_SN.bin",
                    17),
            new BackupInfo("/mnt/vendor/persist/camera/front_second_camera_SN.bin",
                    "/sdcard/front_second_camera_SN.bin",
                    "/data/engineercamera/front_second_camera_SN.bin",
                    17),};

    /**
     * Both values go unchanged into every raw2rgb call, for the RGB and the IR frames alike.
     */
    private static final int IMAGE_PROCESSING_BITS = 10;
    private static final int IMAGE_PROCESSING_OUT_FORMAT = 0;

    /**
     * DAC reading moves UNASSIGNED to ASSIGNING on the first capture click and ASSIGNING to
     * ASSIGNED on the next preview result. Nothing resets it, so the DAC values are read once per
     * activity instance.
     */
    private static final int DAC_STATUS_UNASSIGNED = -1;
    private static final int DAC_STATUS_ASSIGNING = 0;
    private static final int DAC_STATUS_ASSIGNED = 1;
    /**
     * Used only for the delayed hand-off in displayWifiHelper; onDestroy clears its queue so the
     * hand-off cannot fire after the activity is gone.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Delay before leaving, so the pass or fail text stays on screen for this long.
     */
    private final static int RESULT_LAST_TIME = 2000; // 2000ms
    /**
     * -1 while undecided (also reset on each calculation click), 0 after a failure, 1 after the
     * EEPROM reports written. It is static, so it outlives the instance.
     */
    public static int sTestPass = -1; //qc cal , Status
    private CameraController mCameraManager = null;
    private int mInitializedDacState = DAC_STATUS_UNASSIGNED;
    private static final String ASSETS_DUAL_CALIBRATION_PARAM_FOLDER = "dual_camera_calibration_param";
    // preview TextureView
    private TextureView mTextureView = null;

    // preview pic width && height
    private int mWidePicWidth = 0;
    /**
     * Filled in onCreate from CameraConfig. The wide pair sizes the reader that writes RGB_* files
     * and the tele pair sizes the reader that writes IR_* files; both pairs are reused in the
     * raw2rgb calls.
     */
    private int mWidePicHeight = 0;
    private int mTelePicWidth = 0;
    private int mTelePicHeight = 0;

    // UI elements
    private Button mCaptureL = null;
    private Button mCaptureM = null;
    private Button mCaptureR = null;
    private Button mCalculation = null;
    private TextView mResultView = null;
    /**
     * Set by a button just before a capture and read later on the reader threads to choose file
     * names, so each capture must finish before the next button sets another angle.
     */
    private int mCaptureAngle = 1; //NEGATIVE_CAPTURE: 1; ZERO_CAPTURE: 2; POSITIVE_CAPTURE: 3
    private static final int TAKE_PICTURE_NEGATIVE = 1;
    private static final int TAKE_PICTURE_ZERO = 2;
    private static final int TAKE_PICTURE_POSITIVE = 3;
    /**
     * Read from the first preview result after arming, saved to CameraParams.xml, forced onto
     * every still request in onBeforeCapture and passed as the DAC array to the native
     * calibration.
     */
    private int mMainCameraDacValue = 0;
    private int mSubCameraDacValue = 0;

    // for mmi test
    private MMIReceiver mMmiReceiver = null;
    private Handler mCalculateHandler = null;
    private HandlerThread mCalculateHandlerThread = null;
    /**
     * Lets the anonymous callbacks reach runOnUiThread and startActivity without qualifying the
     * outer class.
     */
    private Activity mActivity = null;

    private String errMsg = "";
    private ImageProcessingUtilJNI mImageProcessingUtilJNI = null;

    /**
     * Each ImageReader listener runs on its own thread, so file dumps and raw2rgb conversions stay
     * off the main thread and the two cameras do not wait on each other.
     */
    private HandlerThread mRgbBackgroundThread = null;
    private Handler mRgbBackgroundHandler = null;
    private HandlerThread mTeleBackgroundThread = null;
    private Handler mTeleBackgroundHandler = null;

    /**
     * Set once stereo parameters are persisted and the tag request is sent; while true,
     * mPreviewCallback checks each preview result for the EEPROM state and clears it on a final
     * state.
     */
    private boolean mbEepromWriting = false;
    /**
     * Both are captured in onPreviewDone and used by setTag; if the key is never found, setTag
     * sends nothing.
     */
    private CaptureRequest.Builder mCaptureRequestBuilder = null;
    private CaptureRequest.Key mKey = null;

    /**
     * Deletes both marker files first and then creates only the requested one. For example,
     * pass=true leaves only eeprompass.txt. Exceptions are caught and printed, so a failed write
     * never aborts the caller.
     */
    private void createResultFile(boolean pass) {
        File file = new File(SDCARD_DUAL_CALIBRATION_PATH + RESULT_FILE_PASS);
        if (file.exists()) {
            CameraLog.info(TAG, "createResultFile, delete file " + SDCARD_DUAL_CALIBRATION_PATH + RESULT_FILE_PASS);
            file.delete();
        }
        File file1 = new File(SDCARD_DUAL_CALIBRATION_PATH + RESULT_FILE_FAIL);
        if (file1.exists()) {
            CameraLog.info(TAG, "createResultFile, delete file " + SDCARD_DUAL_CALIBRATION_PATH + RESULT_FILE_FAIL);
            file1.delete();
        }
        CameraLog.info(TAG, "createResultFile, create file is " + pass);
        String fileName = pass ? SDCARD_DUAL_CALIBRATION_PATH + RESULT_FILE_PASS :
                SDCARD_DUAL_CALIBRATION_PATH + RESULT_FILE_FAIL;
        try {
            File resultFile = new File(fileName);
            resultFile.createNewFile();
            // Creation failure is only logged; there is no retry and no change to sTestPass.
            if (!resultFile.exists()) {
                CameraLog.info(TAG, "createResultFile, create file failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After RESULT_LAST_TIME ms, starts the activity named by a clone of the shared ComponentName
     * and finishes this one. It posts to the main handler, so any thread may call it.
     */
    private void displayWifiHelper() {
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent toWifiHelperActivity = new Intent();
                toWifiHelperActivity.setComponent(ComponentNames.wifiAdbHelperComponent.clone());
                mActivity.startActivity(toWifiHelperActivity);
                mActivity.finish();
            }
        }, RESULT_LAST_TIME);
    }

    /**
     * Creates the thread and handler only when they are null, so repeated calls reuse them;
     * onDestroy quits the thread and nulls both.
     */
    private void initCaculateHandlerThread() {
        if (mCalculateHandlerThread == null) {
            mCalculateHandlerThread = new HandlerThread(HANDLER_THREAD_NAME);
            mCalculateHandlerThread.start();
        }
        if (mCalculateHandler == null) {
            mCalculateHandler = new Handler(mCalculateHandlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case MSG_CALCULATION:
                            // The created instance is not kept; the calibration call below is
                            // static.
                            new CameraDualCalibrationJNI();
                            // The distance array and the DAC array are passed together with their
                            // lengths; the DAC array holds the main value first and the sub value
                            // second.
                            float nIntervalDistance[] = { 1,2};
                            int nIntervalDistanceLens = nIntervalDistance.length;
                            int nDAC[] = {0, 0};
                            nDAC[0] = mMainCameraDacValue;
                            nDAC[1] = mSubCameraDacValue;
                            // The sdcard folder is passed for every directory argument, so inputs
                            // and outputs share one place. A return of 0 means success; any other
                            // value is shown after the fail text, e.g. -3 displays as "fail -3" in
                            // the device language.
                            int ret = CameraDualCalibrationJNI.DoCalibrationWithRetCode(
                                    SDCARD_DUAL_CALIBRATION_PATH + CALIBRATION_CONFIGURE,
                                    SDCARD_DUAL_CALIBRATION_PATH + INPUT_PARAMS,
                                    SDCARD_DUAL_CALIBRATION_PATH,
                                    SDCARD_DUAL_CALIBRATION_PATH,
                                    nIntervalDistance, nIntervalDistanceLens,
                                    nDAC, nDAC.length,
                                    SDCARD_DUAL_CALIBRATION_PATH);
                            if (ret == 0) {
                                CameraLog.info(TAG, "handleMessage, saved by EngineerHidlHelper");
                                // Tries the HAL client write first. If it returns false, the file
                                // bytes are read and written through FileUtils under a relative
                                // path. A null read turns the result into -1, so it is reported as
                                // a failure.
                                if (!CameraUtils.writeFileToPersist(OppoHalClientJNI.getInstance(),
                                        SDCARD_DUAL_CALIBRATION_PATH + STEREO_PARAMS_FILE,
                                        "/mnt/vendor/persist/camera/front_dual_calibration/" + STEREO_PARAMS_FILE)) {
                                    // if use EngineerHidl failed, then use engineermode hidl
                                    CameraLog.info(TAG, "handleMessage, use EngineerHidlHelper");
                                    byte[] imgData = CameraUtils.readFileBytes(SDCARD_DUAL_CALIBRATION_PATH + STEREO_PARAMS_FILE);
                                    if (imgData == null) {
                                        CameraLog.error(TAG, "handleMessage, error, img is null");
                                        ret = -1;
                                    } else {
                                        FileUtils.writeBytes("front_dual_calibration/" + STEREO_PARAMS_FILE,
                                                imgData, 0, imgData.length, true);
                                        // Success here only starts the EEPROM write; pass is
                                        // decided later by mPreviewCallback when the state key
                                        // reports a final value.
                                        setTag();
                                        mbEepromWriting = true;
                                    }
                                } else {
                                    setTag();
                                    mbEepromWriting = true;
                                }
                            } else {
                                CameraLog.info(TAG, "handleMessage, caculate failed");
                            }
                            // Reports the calibration return code alone, before the EEPROM outcome
                            // is known.
                            AndroidTestHelper.dispatchStatus((ret == 0) ? true : false);
                            // ret is reassigned above, so it cannot be captured by the anonymous
                            // Runnable; this effectively final copy can.
                            int finalResult = ret;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only failures finish the test from here; a successful
                                    // calculation waits for the EEPROM state in mPreviewCallback.
                                    if (finalResult != 0) {
                                        sTestPass = 0;
                                        createResultFile(false);
                                        mResultView.setText(getResources().getString(R.string.fail)
                                                + " " + finalResult);
                                        displayWifiHelper();
                                    }
                                }
                            });
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    /**
     * Called on every onResume, so each resume builds two new RAW_SENSOR readers holding up to 3
     * images. Each listener runs on its background handler, and both readers are handed to the
     * controller.
     */
    private void initImageReader() {
        ImageReader rgbYuvReader = ImageReader.newInstance(mWidePicWidth, mWidePicHeight,
                ImageFormat.RAW_SENSOR,
                3);
        ImageReader.OnImageAvailableListener rgbYuvListener =
                new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        CameraLog.info(TAG, "onImageAvailable, rgbYuv image avaible listener");
                        Image image = reader.acquireNextImage();
                        if (image == null) {
                            CameraLog.debug(TAG, "onImageAvailable, rgbYuv image is null, so return");
                            return;
                        }
                        // Copies plane 0 into an array so the bytes can be written and converted;
                        // the Image is closed only after the conversion.
                        ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
                        byte[] bufferBytes = new byte[byteBuffer.remaining()];
                        byteBuffer.get(bufferBytes, 0, bufferBytes.length);
                        String fileName = "";
                        String bmpName = "";
                        // The angle picks the names, e.g. TAKE_PICTURE_ZERO gives RGB_0.raw and
                        // RGB_0.bmp in the sdcard folder.
                        switch (mCaptureAngle) {
                            case TAKE_PICTURE_NEGATIVE:
                                fileName = "RGB_-20.raw";
                                bmpName = "RGB_-20.bmp";
                                break;
                            case TAKE_PICTURE_ZERO:
                                fileName = "RGB_0.raw";
                                bmpName = "RGB_0.bmp";
                                break;
                            case TAKE_PICTURE_POSITIVE:
                                fileName = "RGB_20.raw";
                                bmpName = "RGB_20.bmp";
                            default:
                                break;
                        }
                        // With needAndroidTest set, the names are reported through dispatchResult
                        // and the raw bytes are written under a test_ prefix; otherwise they go to
                        // the plain name that raw2rgb reads next.
                        if (AndroidTestHelper.needAndroidTest) {
                            AndroidTestHelper.dispatchResult(SDCARD_DUAL_CALIBRATION_PATH, fileName,
                                    mWidePicWidth, mWidePicHeight, bmpName);
                            CameraUtils.dumpPreview(bufferBytes,
                                    SDCARD_DUAL_CALIBRATION_PATH + "test_" + fileName);
                        } else {
                            CameraUtils.dumpPreview(bufferBytes,
                                    SDCARD_DUAL_CALIBRATION_PATH + fileName);
                        }
                        mImageProcessingUtilJNI.raw2rgb(SDCARD_DUAL_CALIBRATION_PATH + fileName,
                                mWidePicWidth, mWidePicHeight,
                                IMAGE_PROCESSING_OUT_FORMAT, IMAGE_PROCESSING_BITS,
                                SDCARD_DUAL_CALIBRATION_PATH + bmpName, errMsg);
                        image.close();
                        // Called once per delivered frame from each reader, after the conversion
                        // and after the Image is closed.
                        mCameraManager.setRecordState(1);
                        CameraLog.debug(TAG, "onImageAvailable, rgbYuv errMsg: " + errMsg);
                    }
                };
        // Requires mRgbBackgroundHandler, which startBackgroundThread in onCreate creates before
        // the first onResume.
        rgbYuvReader.setOnImageAvailableListener(rgbYuvListener, mRgbBackgroundHandler);

        // Mirrors the RGB reader but uses the tele size and IR_ file names; for example,
        // TAKE_PICTURE_NEGATIVE gives IR_-20.raw and IR_-20.bmp.
        ImageReader teleYuvReader = ImageReader.newInstance(mTelePicWidth, mTelePicHeight,
                ImageFormat.RAW_SENSOR, 3);
        ImageReader.OnImageAvailableListener teleYuvListener =
                new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        CameraLog.info(TAG, "onImageAvailable, teleYuv image avaible listener");
                        Image image = reader.acquireNextImage();
                        if (image == null) {
                            CameraLog.debug(TAG, "onImageAvailable, teleYuv image is null, so return");
                            return;
                        }
                        ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
                        byte[] bufferBytes = new byte[byteBuffer.remaining()];
                        byteBuffer.get(bufferBytes, 0, bufferBytes.length);
                        String fileName = "";
                        String bmpName = "";
                        switch (mCaptureAngle) {
                            case TAKE_PICTURE_NEGATIVE:
                                fileName = "IR_-20.raw";
                                bmpName = "IR_-20.bmp";
                                break;
                            case TAKE_PICTURE_ZERO:
                                fileName = "IR_0.raw";
                                bmpName = "IR_0.bmp";
                                break;
                            case TAKE_PICTURE_POSITIVE:
                                fileName = "IR_20.raw";
                                bmpName = "IR_20.bmp";
                            default:
                                break;
                        }
                        if (AndroidTestHelper.needAndroidTest) {
                            AndroidTestHelper.dispatchResult(SDCARD_DUAL_CALIBRATION_PATH, fileName,
                                    mTelePicWidth, mTelePicHeight, bmpName);
                            CameraUtils.dumpPreview(bufferBytes,
                                    SDCARD_DUAL_CALIBRATION_PATH + "test_" + fileName);
                        } else {
                            CameraUtils.dumpPreview(bufferBytes,
                                    SDCARD_DUAL_CALIBRATION_PATH + fileName);
                        }

                        mImageProcessingUtilJNI.raw2rgb(SDCARD_DUAL_CALIBRATION_PATH + fileName,
                                mTelePicWidth, mTelePicHeight,
                                IMAGE_PROCESSING_OUT_FORMAT, IMAGE_PROCESSING_BITS,
                                SDCARD_DUAL_CALIBRATION_PATH + bmpName, errMsg);
                        image.close();
                        mCameraManager.setRecordState(1);
                        CameraLog.debug(TAG, "onImageAvailable, teleYuv errMsg: " + errMsg);
                    }
                };
        teleYuvReader.setOnImageAvailableListener(teleYuvListener, mTeleBackgroundHandler);

        // The controller receives the RGB reader first and the tele reader second; the slot order
        // decides which camera fills which reader.
        mCameraManager.setSlotImageReaders(rgbYuvReader, teleYuvReader);
    }

    /**
     * The preview is screen width wide with a 3:4 portrait height, e.g. 1080 px wide gives
     * int(1080 / 3 * 4) = 1440 px tall.
     */
    private void initTextureView() {
        // preview textureView
        mTextureView = new TextureView(this);
        FrameLayout cameraLayout = (FrameLayout) findViewById(R.id.camera_preview_layout);
        int screenWidth = CameraUtils.getScreenWidth(this);
        int screenHeight = (int) (screenWidth / 3.0f * 4.0f);
        FrameLayout.LayoutParams textureParam = new FrameLayout.LayoutParams(screenWidth, screenHeight);
        cameraLayout.addView(mTextureView, textureParam);
    }

    /**
     * BroadcastReceiver for receiver command from mmi
     */
    private class MMIReceiver extends BroadcastReceiver {
        /**
         * Registered without a handler, so onReceive runs on the main thread and may click views
         * directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            CameraLog.debug(TAG, "MMIReceiver, onReceive action: " + intent.getAction());
            handleBroadcast(intent);
        }
    }

    /**
     * Maps each action to performClick, so a broadcast follows the same path as a touch, including
     * the first click that only arms DAC reading. Unknown actions do nothing.
     */
    protected void handleBroadcast(Intent intent) {
        final String action = intent.getAction();
        CameraLog.debug(TAG, "handleBroadcast, action: " + action);
        if (TextUtils.equals(action, "com.oplus.engineercamera.action.DUAL_CALIBRATION_NEGATIVE_CAPTURE")) {
            mCaptureL.performClick();
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.DUAL_CALIBRATION_ZERO_CAPTURE")) {
            mCaptureM.performClick();
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.DUAL_CALIBRATION_POSITIVE_CAPTURE")) {
            mCaptureR.performClick();
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.DUAL_CALIBRATION_CALCULATION")) {
            mCalculation.performClick();
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.EXIT")) {
            // exit action is received but not handled
        }
    }

    /**
     * Lifecycle hooks called by CameraController; only preview done and before capture do real
     * work.
     */
    private CaptureCallback mOnCameraStateListener =
            new CaptureCallback() {
        @Override
        public void onBeforeOpenCamera(String cameraId) {

        }

        @Override
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder requestBuilder) {
            CameraLog.error(TAG, "onFailOpenCamera");
        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onPreviewDone");

            mCaptureRequestBuilder = builder;
            // Builds a request only to list its keys and keeps the last key whose name contains
            // the calibration mode string; setTag needs this key and the stored builder.
            for (CaptureRequest.Key key : builder.build().getKeys()) {
                if(key.getName().contains("com.oplus.engineercamera.eeprom.dualcam.calibration.mode")) {
                    mKey = key;
                }
            }

            CameraLog.info(TAG, "onPreviewDone, OppoHalClientJNI.connect and copy sn");
            // Copies the two serial-number files from persist on each preview start, falling back
            // to dumpHalFiles when the HAL client reports failure.
            if(!CameraUtils.readFilesFromPersist(OppoHalClientJNI.getInstance(), DUMP_FILE_INFO_MODEL_ARR)) {
                // if OppoHalClientJNI failed, then use engineermode hidl
                CameraLog.debug(TAG, "onPreviewDone, use engineermode hidl");
                CameraUtils.dumpHalFiles(DUMP_FILE_INFO_MODEL_ARR);
            }
        }


        @Override
        public void onVideoDone(String cameraId, CaptureRequest.Builder builder) {

        }

        @Override
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder builder) {

        }

        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onBeforePreview");
        }

        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onBeforeCapture");
            // For each request key containing the set-DAC name, turns autofocus off and writes the
            // stored main and sub DAC pair. The still is therefore taken at the locked focus.
            // Failures of set are caught and printed.
            for (CaptureRequest.Key key : builder.build().getKeys()) {
                if (key.getName().contains("com.oplus.af.set.dac.value")) {
                    try {
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                        builder.set(key, new int[]{mMainCameraDacValue, mSubCameraDacValue});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    CameraLog.debug(TAG, "onBeforeCapture, " + "mMainCameraDacValue: "
                            + mMainCameraDacValue + ", mSubCameraDacValue: " + mSubCameraDacValue);
                }
            }
            // Applied only when test mode is on, and before updatePreview pushes the builder.
            if (CameraUtils.isTestModeEnabled()) {
                builder.set(CaptureKeys.REQUEST_KEY, new int[]{10}); //enabled
            }
            mCameraManager.updatePreview();
        }

        @Override
        public void onCaptureDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onCaptureDone");
        }
    };

    /**
     * Runs for every completed preview request. It serves two one-shot jobs, DAC reading after
     * arming and EEPROM polling after calculation, which can both run on the same result.
     */
    private CameraCaptureSession.CaptureCallback mPreviewCallback =
            new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request, TotalCaptureResult result) {
            // Takes element 0 as main and element 1 as sub from the matching result key, then
            // saves both to CameraParams.xml. For example, {512, 498} sets main 512 and sub 498.
            if (mInitializedDacState == DAC_STATUS_ASSIGNING) {
                for (CaptureResult.Key key : result.getKeys()) {
                    if (key.getName().contains("com.oplus.af.dac.value")
                            && result.get(key) != null
                            && ((int[]) result.get(key)).length > 0) {
                        mMainCameraDacValue = ((int[])result.get(key))[0];
                        mSubCameraDacValue = ((int[])result.get(key))[1];
                        saveAfDac();
                        CameraLog.debug(TAG, "onCaptureCompleted, "
                                + "mMainCameraDacValue: " + mMainCameraDacValue
                                + ", mSubCameraDacValue: " + mSubCameraDacValue);
                    }
                }
                // Moves to ASSIGNED even when no result key carried values; the capture then uses
                // the earlier values, which are 0 and 0 initially.
                mInitializedDacState = DAC_STATUS_ASSIGNED;
                // Locks the controller's own builder to the same DAC pair and then takes the
                // capture the arming click skipped. That capture is written to a path from
                // newImageFilePath, not to L, M or R.jpg.
                CaptureRequest.Builder builder = mCameraManager.getRequestBuilder();
                for (CaptureRequest.Key key : builder.build().getKeys()) {
                    if (key.getName().contains("com.oplus.af.set.dac.value")) {
                        try {
                            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                            builder.set(key, new int[]{mMainCameraDacValue, mSubCameraDacValue});
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        CameraLog.debug(TAG, "onCaptureCompleted, setLensDistance "
                                + "mMainCameraDacValue: " + mMainCameraDacValue
                                + ", mSubCameraDacValue: " + mSubCameraDacValue);
                    }
                }
                mCameraManager.updatePreview();
                mCameraManager.takePicture(CameraUtils.newImageFilePath());
            }

            // Polls every preview result until a final EEPROM state arrives. Values other than
            // those named below leave the flag set, so polling continues.
            if (mbEepromWriting) {
                for (CaptureResult.Key key : result.getKeys()) {
                    if (key.getName().contains("com.oplus.engineercamera.eeprom.dualcam.calibration.mode")) {
                        int[] values = (int[]) result.get(key);
                        if (values != null && values.length > 0) {
                            int eepromState = values[0];
                            // 2: written, 3 and 4: failed
                            if (2 == eepromState) {
                                mbEepromWriting = false;
                                sTestPass = 1;
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        createResultFile(true);
                                        mResultView.setText(getResources().getString(R.string.pass));
                                    }
                                });
                                // Safe to call from this callback thread because the hand-off is
                                // posted to the main handler.
                                displayWifiHelper();
                            } else if (3 == eepromState
                                    || 4 == eepromState) {
                                mbEepromWriting = false;
                                sTestPass = 0;
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        createResultFile(false);
                                        mResultView.setText(getResources().getString(R.string.fail));
                                    }
                                });
                                displayWifiHelper();
                            }
                            // Logged for every reported state, including intermediate ones that
                            // keep polling.
                            CameraLog.info(TAG, "status: " + eepromState + ",mbEepromWriting: " + mbEepromWriting);
                        }
                    }
                }
            }
        }
    };

    /**
     * Order matters: directories and default XMLs come first, then sizes before the ImageReaders
     * need them in onResume. The controller, worker thread and reader threads all exist before the
     * buttons that use them are wired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* full screen windows */
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        /* always bright screen */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_dual_calibration_test);
        mActivity = this;
        mImageProcessingUtilJNI = new ImageProcessingUtilJNI();
        mCalculation = (Button) findViewById(R.id.tof_calibrate_calculation);
        // mkdirs failure is not checked; later writes to the folder would fail on their own.
        File tofDir = new File(SDCARD_DUAL_CALIBRATION_PATH);
        if (!tofDir.exists()) {
            tofDir.mkdirs();
        }
        try {
            File afterSaleTofDir = new File(ENGINEER_CAMERA_DUAL_CALIBRATION_PATH);
            if (!afterSaleTofDir.exists()) {
                afterSaleTofDir.mkdirs();
            }
        } catch (Exception e) {
            CameraLog.error(TAG, "onCreate, create after sale parameter path failed");
        }
        // Defaults are copied only when missing, so edited XML files in the folder are kept across
        // runs.
        File xmlFile0 = new File(SDCARD_DUAL_CALIBRATION_PATH + CALIBRATION_CONFIGURE);
        if (!xmlFile0.exists()) {
            CameraUtils.copyAssetFile(this, ASSETS_DUAL_CALIBRATION_PARAM_FOLDER,
                    CALIBRATION_CONFIGURE, SDCARD_DUAL_CALIBRATION_PATH);
        }
        File xmlFile1 = new File(SDCARD_DUAL_CALIBRATION_PATH + INPUT_PARAMS);
        if (!xmlFile1.exists()) {
            CameraUtils.copyAssetFile(this, ASSETS_DUAL_CALIBRATION_PARAM_FOLDER,
                    INPUT_PARAMS, SDCARD_DUAL_CALIBRATION_PATH);
        }

        // Sizes are read once here; the readers built on each resume reuse them.
        Size wideSize = CameraConfig.getSize("com.oplus.engineercamera.configure.calibration.first.front.size");
        mWidePicWidth = wideSize.getWidth();
        mWidePicHeight = wideSize.getHeight();
        Size teleSize = CameraConfig.getSize("com.oplus.engineercamera.configure.calibration.second.front.size");
        mTelePicWidth = teleSize.getWidth();
        mTelePicHeight = teleSize.getHeight();

        initTextureView();

        mResultView = (TextView) findViewById(R.id.tri_camera_calibration_result);
        mCameraManager = new CameraController(this, mTextureView, null, null, mPreviewCallback);
        mCameraManager.setCallbackListener(mOnCameraStateListener);
        // operation mode of the front dual calibration
        mCameraManager.setOperationMode(36866);
        // Both thread setups run here, before onResume creates readers that need the background
        // handlers.
        initCaculateHandlerThread();
        startBackgroundThread();

        // start capture left picture
        mCaptureL = (Button) findViewById(R.id.tof_calibrate_left_capture);
        mCaptureL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraLog.info(TAG, "CaptureL, onClick ");
                mCaptureAngle = TAKE_PICTURE_NEGATIVE;
                // The first click of any button only arms DAC reading and returns;
                // mPreviewCallback then captures. The angle is set before returning, so that
                // capture is still named for this button.
                if (mInitializedDacState == DAC_STATUS_UNASSIGNED) {
                    mInitializedDacState = DAC_STATUS_ASSIGNING;
                    return;
                }
                mCameraManager.takePicture(SDCARD_DUAL_CALIBRATION_PATH + "L.jpg");
            }
        });

        mCaptureM = (Button) findViewById(R.id.tof_calibrate_middle_capture);
        mCaptureM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraLog.info(TAG, "CaptureM, onClick ");
                mCaptureAngle = TAKE_PICTURE_ZERO;
                if (mInitializedDacState == DAC_STATUS_UNASSIGNED) {
                    mInitializedDacState = DAC_STATUS_ASSIGNING;
                    return;
                }
                mCameraManager.takePicture(SDCARD_DUAL_CALIBRATION_PATH + "M.jpg");
            }
        });

        mCaptureR = (Button) findViewById(R.id.tof_calibrate_right_capture);
        mCaptureR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraLog.info(TAG, "CaptureR, onClick ");
                mCaptureAngle = TAKE_PICTURE_POSITIVE;
                if (mInitializedDacState == DAC_STATUS_UNASSIGNED) {
                    mInitializedDacState = DAC_STATUS_ASSIGNING;
                    return;
                }
                mCameraManager.takePicture(SDCARD_DUAL_CALIBRATION_PATH + "R.jpg");
            }
        });

        mCalculation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraLog.info(TAG, "Calculation, onClick ");
                mResultView.setText(getResources().getString(R.string.camera_calibration_result));
                sTestPass = -1;
                // Removing a queued message first keeps at most one calculation pending; a run
                // already executing is not interrupted.
                mCalculateHandler.removeMessages(MSG_CALCULATION);
                mCalculateHandler.sendEmptyMessage(MSG_CALCULATION);
            }
        });

        // Leaves a fail marker from the start, so an interrupted run is never read as a pass.
        createResultFile(false);
        // Reads the test flag from the launch intent, which decides how the reader listeners name
        // and report files.
        AndroidTestHelper.readAndroidTestFlag(getIntent());
    }

    /**
     * Cancels the pending hand-off, stops the reader threads and the worker thread, then releases
     * the camera controller.
     */
    @Override
    protected void onDestroy() {
        CameraLog.info(TAG, "onDestroy");
        mMainHandler.removeCallbacksAndMessages(null);
        stopBackgroundThread();
        if (mCalculateHandlerThread != null) {
            mCalculateHandlerThread.quitSafely();
            mCalculateHandlerThread = null;
            mCalculateHandler = null;
        }
        if (mCameraManager != null) {
            mCameraManager.release();
            mCameraManager = null;
        }
        super.onDestroy();
    }

    /**
     * Unregisters the receiver before pausing the camera, so no broadcast can click a button while
     * the camera is paused.
     */
    @Override
    protected void onPause() {
        CameraLog.info(TAG, "onPause");
        super.onPause();
        unregisterMmiRegister();
        if (mCameraManager != null) {
            mCameraManager.onPause();
        }
    }

    /**
     * Registers the receiver and builds fresh ImageReaders before the camera id is set and the
     * controller resumes.
     */
    @Override
    protected void onResume() {
        CameraLog.info(TAG, "onResume");
        super.onResume();
        registerMmiReceiver();
        if (mCameraManager != null) {
            initImageReader();
            mCameraManager.setCameraId(String.valueOf(Camera2Characteristics.getDualFrontCameraId()));
            mCameraManager.onResume();
        }
    }

    /**
     * Creates new threads on every call without checking old ones; onCreate is the only caller.
     */
    public void startBackgroundThread() {
        CameraLog.info(TAG,"startDualBackgroundThread");
        mRgbBackgroundThread = new HandlerThread("CameraRgbBackground");
        mRgbBackgroundThread.start();
        mRgbBackgroundHandler = new Handler(mRgbBackgroundThread.getLooper());

        mTeleBackgroundThread = new HandlerThread("CameraTeleBackground");
        mTeleBackgroundThread.start();
        mTeleBackgroundHandler = new Handler(mTeleBackgroundThread.getLooper());
    }

    /**
     * quitSafely lets already queued listener work finish before each thread stops; the handlers
     * are nulled with their threads.
     */
    public void stopBackgroundThread() {
        if (mRgbBackgroundThread != null) {
            CameraLog.info(TAG,"stopRgbBackgroundThread");
            mRgbBackgroundThread.quitSafely();
            mRgbBackgroundThread = null;
            mRgbBackgroundHandler = null;
        }
        if (mTeleBackgroundThread != null) {
            CameraLog.info(TAG,"stopTeleBackgroundThread");
            mTeleBackgroundThread.quitSafely();
            mTeleBackgroundThread = null;
            mTeleBackgroundHandler = null;
        }
    }

    /**
     * Paired with unregisterMmiRegister in onPause, so broadcasts reach the activity only while it
     * is in the foreground.
     */
    private void registerMmiReceiver() {
        CameraLog.debug(TAG, "registerMmiReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.oplus.engineercamera.action.DUAL_CALIBRATION_NEGATIVE_CAPTURE");
        filter.addAction("com.oplus.engineercamera.action.DUAL_CALIBRATION_ZERO_CAPTURE");
        filter.addAction("com.oplus.engineercamera.action.DUAL_CALIBRATION_POSITIVE_CAPTURE");
        filter.addAction("com.oplus.engineercamera.action.DUAL_CALIBRATION_CALCULATION");
        filter.addAction("com.oplus.engineercamera.action.EXIT");
        mMmiReceiver = new MMIReceiver();
        registerReceiver(mMmiReceiver, filter);
    }

    /**
     * The null check and reset make a second call, or a call before any registration, a no-op.
     */
    public void unregisterMmiRegister() {
        CameraLog.debug(TAG, "unregisterMmiRegister");
        if (mMmiReceiver != null) {
            unregisterReceiver(mMmiReceiver);
            mMmiReceiver = null;
        }
    }

    /**
     * Overwrites CameraParams.xml each time, e.g. main 512 and sub 498 give Params with two Param
     * children named MainCameraDacValue (text 512) and SubCameraDacValue (text 498). Any exception
     * is logged and the file may be left partial.
     */
    private void saveAfDac() {
        try (FileOutputStream fos = new FileOutputStream(new File(
                SDCARD_DUAL_CALIBRATION_PATH, "CameraParams.xml"))) {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(fos, "utf-8");
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, "Params");
            serializer.startTag(null, "Param");
            serializer.attribute(null, "name", "MainCameraDacValue");
            serializer.text(String.valueOf(mMainCameraDacValue));
            serializer.endTag(null, "Param");
            serializer.startTag(null, "Param");
            serializer.attribute(null, "name", "SubCameraDacValue");
            serializer.text(String.valueOf(mSubCameraDacValue));
            serializer.endTag(null, "Param");
            serializer.endTag(null, "Params");
            serializer.endDocument();
        } catch (Exception e) {
            CameraLog.infoWithThrowable(TAG,"saveAfDac exception", e);
        }
    }

    /**
     * Called from the worker thread after stereo parameters are persisted. It writes {10} to the
     * calibration mode key on the builder kept from onPreviewDone and pushes it with
     * updatePreview; if either the builder or the key is missing, only a log line results.
     */
    private void setTag() {
        try {
            if (mCaptureRequestBuilder != null && mKey != null) {
                CameraLog.debug(TAG, "setTag");
                mCaptureRequestBuilder.set(mKey, new int[]{10});
                mCameraManager.updatePreview();
            } else {
                CameraLog.debug(TAG, "setTag null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
