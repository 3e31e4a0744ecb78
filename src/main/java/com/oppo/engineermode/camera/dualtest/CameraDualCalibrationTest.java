/*
 * Runs a dual-camera calibration station as an Activity. Three capture buttons, or matching
 * broadcasts, trigger stills whose raw frames reach two ImageReaders. A calculate button then
 * hands the frames to a native calibration routine on a worker thread. The first capture press
 * only arms a DAC read: the next completed preview result supplies the two focus DAC values, locks
 * focus to them and fires the first still. Both reader listeners name their output by the shared
 * mCaptureAngle and count mCaptureCount down from 6, and calculation is accepted only at 0. After
 * a successful calculation the stereo parameters are stored and a request key is set to mode 1.
 * Later preview results carry the eeprom status that decides pass or fail, writes a marker file
 * and, two seconds on, opens a helper activity and finishes.
 */
package com.oppo.engineermode.camera.dualtest;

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
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlSerializer;

/**
 * 双摄 标定测试项：
 * 拍摄 rgb raw + ir raw
 * 调用算法接口计算标定参数
 * 算法生成结果文件同步数据到HAL；
 * HAL检查结果并写入eeprom
 */
public class CameraDualCalibrationTest extends Activity {
    /**
     * Persist directory that receives stereoParams.bin after a successful calculation; onCreate
     * creates it if it is missing.
     */
    private static final String PERSIST_DUAL_CALIBRATION_PATH = "/mnt/vendor/persist/camera/dual_calibration/";
    /**
     * Working directory for this test: the algorithm configuration and input files copied from
     * assets, the raw and bmp frames, the DAC xml, the calculated stereoParams.bin and the
     * pass/fail marker files.
     */
    public static final String SDCARD_DUAL_CALIBRATION_PATH = "/sdcard/dual_calibration/";
    /**
     * Only created in onCreate; a failure there is logged and start-up continues.
     */
    private static final String ENGINEER_CAMERA_DUAL_CALIBRATION_PATH = "/data/engineercamera/";
    /**
     * Calibration output in the sdcard directory, copied to the persist directory under the same
     * name.
     */
    private static final String STEREO_PARAMS_FILE = "stereoParams.bin";

    /**
     * createResultFile deletes both markers before writing one. onCreate writes the fail marker at
     * start-up, so a run that never reaches a verdict stays marked as failed.
     */
    private static final String RESULT_FILE_PASS = "eeprompass.txt";
    private static final String RESULT_FILE_FAIL = "eepromfail.txt";
    /**
     * Delay in milliseconds between showing a verdict and leaving for the helper activity.
     */
    private static final int RESULT_LAST_TIME = 2000;
    /**
     * Process-wide verdict: -1 while pending (reset on each calculation press), 0 after any
     * failure, 1 after the eeprom status reports success.
     */
    public static int sTestPass = -1;

    /**
     * Both algorithm files are copied from the assets folder only when missing, so copies edited
     * on the device survive restarts.
     */
    private static final String INPUT_PARAMS = "inputparam.xml";
    private static final String CALIBRATION_CONFIGURE = "calibrationCfg.xml";

    /**
     * Three angles times two readers: mCaptureCount starts at this value and each delivered frame
     * subtracts one.
     */
    private static final int TAKE_CAPTURE_NUM = 6;

    /**
     * capture angle values.
     */
    private static final int TAKE_PICTURE_NEGATIVE = 1;
    private static final int TAKE_PICTURE_ZERO = 2;
    private static final int TAKE_PICTURE_POSITIVE = 3;

    /**
     * The only message the calculation thread's handler acts on.
     */
    private static final int MSG_CALCULATION = 0;

    /**
     * dac state value.
     */
    private static final int DAC_STATUS_UNASSIGNED = -1;
    /**
     * DAC lifecycle: UNASSIGNED until the first capture press, ASSIGNING until the next preview
     * result is read, then ASSIGNED for the rest of the activity.
     */
    private static final int DAC_STATUS_ASSIGNING = 0;
    private static final int DAC_STATUS_ASSIGNED = 1;

    /**
     * Assets folder holding the default calibrationCfg.xml and inputparam.xml.
     */
    private static final String ASSETS_DUAL_CALIBRATION_PARAM_FOLDER = "dual_camera_calibration_param";

    /**
     * The data to be copied for each camera.
     */
    private static final BackupInfo[] DUMP_FILE_INFO_MODEL_ARR = {
            new BackupInfo("/mnt/vendor/persist/camera/rear_camera_SN.bin",
                    "/sdcard/rear_camera_SN.bin",
                    "/data/engineercamera/rear_camera_SN.bin",
                    0x11),
            new BackupInfo("/mnt/vendor/persist/camera/rear_second_camera_SN.bin",
                    "/sdcard/rear_second_camera_SN.bin",
                    "/data/engineercamera/rear_second_camera_SN.bin",
                    0x11)
    };

    private static final int IMAGE_PROCESSING_OUT_FORMAT = 0;
    /**
     * Output format argument for raw2bmp and raw2rgb; onCreate raises it from 10 to 12 when the
     * raw12 platform flag is configured.
     */
    private int mImageProcessingOutFormat = 10;

    private static final String TAG = "CameraDualCalibrationTest";
    private static final String HANDLER_THREAD_NAME = "dual calibration calculate thread";

    /**
     * Main-looper handler used for the delayed helper launch, so onDestroy can cancel a pending
     * launch by clearing its queue.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Its record state gates the capture buttons, and it supplies the preview request builder,
     * updatePreview and takePicture used throughout.
     */
    private CameraController mCameraManager = null;

    // immediately calculate the defaut value of dac  
    private int mInitializedDacState = DAC_STATUS_UNASSIGNED;

    /**
     * TextureView.
     */
    private TextureView mTextureView = null;

    /**
     * generate to store ir picture and rgb picture
     */
    private int mWidePicWidth = 0;
    private int mWidePicHeight = 0;
    /**
     * Sizes come from configuration in onCreate. The wide pair sizes the main reader and the main
     * picture fields of CalibParaInput. The tele pair sizes the auxiliary reader and the aux
     * fields.
     */
    private int mTelePicWidth = 0;
    private int mTelePicHeight = 0;

    /**
     * capture buttons and calculation button.
     */
    private Button mCaptureL = null;
    private Button mCaptureM = null;
    private Button mCaptureR = null;
    private Button mCalculation = null;

    private TextView mResultView = null;

    /**
     * Written by the button handlers on the UI thread and read by both reader threads to pick file
     * names and CalibParaInput fields. Changing it before both frames of the previous capture
     * arrive would file them under the new angle.
     */
    private int mCaptureAngle = TAKE_PICTURE_NEGATIVE;

    /**
     * Read once from the first preview result after arming, then set on every still request and
     * passed to the algorithm as the two VCM codes; both stay 0 if the key never appears.
     */
    private int mMainCameraDacValue = 0;
    private int mSubCameraDacValue = 0;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts drive the buttons only
     * while the activity is in the foreground.
     */
    private MMIReceiver mMmiReceiver = null;

    // dealwith result
    private Handler mCalculateHandler = null;
    /**
     * Worker thread for the native calculation, keeping it off the UI thread.
     */
    private HandlerThread mCalculateHandlerThread = null;
    private Activity mActivity = null;

    /**
     * Passed to the native image conversions and only logged afterwards.
     */
    private String errMsg = "";
    private ImageProcessingUtilJNI mImageProcessingUtilJNI = null;

    /**
     * Separate threads for the main and auxiliary reader callbacks, so frame copying and
     * conversion run off the UI thread and one sensor's work does not wait on the other.
     */
    private HandlerThread mRgbBackgroundThread = null;
    private Handler mRgbBackgroundHandler = null;

    private HandlerThread mTeleBackgroundThread = null;
    private Handler mTeleBackgroundHandler = null;

    /**
     * Set by the calculation thread once stereoParams.bin is stored; while true, each preview
     * result is checked for the eeprom calibration status.
     */
    private boolean mbEepromWriting = false;
    /**
     * Last eeprom status read: 2 gives a pass, 3 or 4 a fail, and any other value keeps the check
     * running.
     */
    private int mEepromCaliFinishValue = 0;

    /**
     * Captured in onPreviewDone together with mKey; setTag needs both and only logs if either is
     * missing.
     */
    private CaptureRequest.Builder mCaptureRequestBuilder = null;
    private CaptureRequest.Key mKey = null;
    /**
     * Created only when the improved algorithm is configured. The image listeners fill its picture
     * fields, and the calculation handler fills the rest.
     */
    private CalibParaInput mCalibParaInput = null;
    private CalibReport mCalibReport = null;
    /**
     * Chooses the struct-based DoDualCalibration path or the path-based DoCalibrationWithRetCode
     * path, both here and in the image listeners.
     */
    private boolean mbNewCalibAlgo = true;

    /**
     * Atomic because both reader threads decrement it while the UI thread reads it.
     */
    private AtomicInteger mCaptureCount = new AtomicInteger(0);

    /**
     * Forwards each registered MMI action to handleBroadcast, which clicks the matching button.
     */
    private class MMIReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            CameraLog.debug(TAG, "MMIReceiver, onReceive action: " + intent.getAction());
            handleBroadcast(intent);
        }
    }

    /**
     * A capture press is accepted only when the controller exists and reports record state 1; each
     * image listener sets state 1 again after handling its frame.
     */
    private boolean checkCameraDeviceState() {
        return mCameraManager != null && mCameraManager.getRecordState() == 1;
    }

    /**
     * Deletes both marker files, then creates the pass or fail one, so the chosen marker is the
     * only one left when the deletes succeed. Errors are printed or logged, not thrown.
     */
    private void createResultFile(boolean isPass) {
        File file = new File(SDCARD_DUAL_CALIBRATION_PATH + RESULT_FILE_PASS);
        if (file.exists()) {
            CameraLog.info(TAG, "createResultFile, delete file " + SDCARD_DUAL_CALIBRATION_PATH + RESULT_FILE_PASS);
            file.delete();
        }
        File dafaceFile = new File(SDCARD_DUAL_CALIBRATION_PATH + RESULT_FILE_FAIL);
        if (dafaceFile.exists()) {
            CameraLog.info(TAG, "createResultFile, delete file " + SDCARD_DUAL_CALIBRATION_PATH + RESULT_FILE_FAIL);
            dafaceFile.delete();
        }
        CameraLog.info(TAG, "createResultFile, create file is " + isPass);

        String path = isPass ?
                (SDCARD_DUAL_CALIBRATION_PATH + RESULT_FILE_PASS) : (SDCARD_DUAL_CALIBRATION_PATH + RESULT_FILE_FAIL);
        try {
            file = new File(path);
            file.createNewFile();
            if (!file.exists()) {
                CameraLog.info(TAG, "createResultFile, create file failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits RESULT_LAST_TIME (2000 ms) so the verdict stays on screen, then starts the wifi adb
     * helper component and finishes this activity. Posting through mMainHandler lets onDestroy
     * cancel the launch.
     */
    private void displayWifiHelper() {
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setComponent(ComponentNames.wifiAdbHelperComponent.clone());
                mActivity.startActivity(intent);
                mActivity.finish();
            }
        }, RESULT_LAST_TIME);
    }

    /**
     * Creates the calculation thread and its handler only if they do not exist yet, so repeated
     * calls reuse them.
     */
    private void initCaculateHandlerThread() {
        if (null == mCalculateHandlerThread) {
            mCalculateHandlerThread = new HandlerThread(HANDLER_THREAD_NAME);
            mCalculateHandlerThread.start();
        }
        if (null == mCalculateHandler) {
            mCalculateHandler = new Handler(mCalculateHandlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        // Runs on the calculation thread: builds the algorithm input, runs the
                        // native calibration, stores the result file and arms the eeprom check.
                        case MSG_CALCULATION:
                            int ret = 0;
                            boolean bOk = false;
                            if (mbNewCalibAlgo) {
                                // Improved algorithm: the image listeners have already set the
                                // picture fields; paths, sizes and both DAC values are added here.
                                // A return of 0 means success.
                                mCalibParaInput.mAlgoConfig = SDCARD_DUAL_CALIBRATION_PATH + CALIBRATION_CONFIGURE;
                                mCalibParaInput.mCalibBinSavePath = SDCARD_DUAL_CALIBRATION_PATH;
                                mCalibParaInput.mReportPath = SDCARD_DUAL_CALIBRATION_PATH;
                                mCalibParaInput.mOisCode = new float[]{0.0f, 0.0f};
                                mCalibParaInput.mMainPicWidth = mWidePicWidth;
                                mCalibParaInput.mMainPicHeight = mWidePicHeight;
                                mCalibParaInput.mAuxPicWidth = mTelePicWidth;
                                mCalibParaInput.mAuxPicHeight = mTelePicHeight;
                                mCalibParaInput.mOisCodeNum = mCalibParaInput.mOisCode.length;
                                // Main DAC first, then sub DAC, in the order they were read from
                                // the preview result.
                                mCalibParaInput.mVcmCode = new int[]{mMainCameraDacValue, mSubCameraDacValue};
                                mCalibParaInput.mVcmCodeNum = mCalibParaInput.mVcmCode.length;

                                mCalibReport.mRetRstCode = SDCARD_DUAL_CALIBRATION_PATH;

                                ret = CameraDualCalibrationJNI.DoDualCalibration(mCalibParaInput, mCalibReport);
                            } else {
                                // The path-based variant receives the configuration and input xml
                                // paths, the output directories and the OIS and DAC arrays as
                                // plain arguments.
                                CameraDualCalibrationJNI calibrationJni = new CameraDualCalibrationJNI();
                                float[] oisCodes = {1.0f, 2.0f};
                                int oisCodeLength = oisCodes.length;
                                int[] vcmCodes = new int[2];
                                vcmCodes[0] = mMainCameraDacValue;
                                vcmCodes[1] = mSubCameraDacValue;
                                ret = CameraDualCalibrationJNI.DoCalibrationWithRetCode(SDCARD_DUAL_CALIBRATION_PATH + "calibrationCfg.xml",
                                        SDCARD_DUAL_CALIBRATION_PATH + "inputparam.xml",
                                        SDCARD_DUAL_CALIBRATION_PATH,
                                        SDCARD_DUAL_CALIBRATION_PATH,
                                        oisCodes,
                                        oisCodeLength,
                                        vcmCodes,
                                        vcmCodes.length,
                                        SDCARD_DUAL_CALIBRATION_PATH);
                            }
                            // On success the stereo parameters go to persist through the HAL
                            // client. If that reports failure, the file bytes are written through
                            // FileUtils under a dual_calibration relative path instead. Only an
                            // unreadable file turns the result into -1.
                            if (ret == 0) {
                                CameraLog.info(TAG, "handleMessage, saved by EngineerHidlHelper");
                                bOk = CameraUtils.writeFileToPersist(OppoHalClientJNI.getInstance(),
                                        SDCARD_DUAL_CALIBRATION_PATH + STEREO_PARAMS_FILE,
                                        PERSIST_DUAL_CALIBRATION_PATH + STEREO_PARAMS_FILE);
                                if (!bOk) {
                                    byte[] img = CameraUtils.readFileBytes(SDCARD_DUAL_CALIBRATION_PATH + STEREO_PARAMS_FILE);
                                    if (img == null) {
                                        CameraLog.error(TAG, "handleMessage, error, img is null");
                                        ret = -1;
                                    } else {
                                        FileUtils.writeBytes("dual_calibration/" + STEREO_PARAMS_FILE,
                                                img, 0, img.length, true);
                                        // Either store path sets calibration mode 1 on the preview
                                        // request and raises mbEepromWriting, leaving the verdict
                                        // to the preview callback.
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

                            // Reports success to the test helper as soon as the file is stored,
                            // before the eeprom verdict arrives.
                            AndroidTestHelper.dispatchStatus(ret == 0);

                            // Only failures are shown from here, with the numeric code appended;
                            // success waits for the preview callback. Example: an unreadable
                            // stereoParams.bin gives ret -1, so the fail text plus " -1" is shown,
                            // eepromfail.txt is written and the activity leaves two seconds later.
                            final int finalResult = ret;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (0 != finalResult) {
                                        sTestPass = 0;
                                        createResultFile(false);
                                        mResultView.setText(getResources().getString(R.string.fail) + " " + finalResult);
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
     * Builds the two RAW_SENSOR readers, holding up to 3 images each, at the configured wide and
     * tele sizes and attaches them to the controller. It runs on every onResume, so each resume
     * creates a fresh pair.
     */
    private void initImageReader() {
        ImageReader readerRawRgbSensor = ImageReader.newInstance(mWidePicWidth, mWidePicHeight, ImageFormat.RAW_SENSOR,
                3);
        readerRawRgbSensor.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                CameraLog.info(TAG, "onImageAvailable, rgbYuv image avaible listener");
                // When acquireNextImage returns null the listener returns early: the frame is not
                // counted and the record state is not restored.
                Image image = imageReader.acquireNextImage();
                if (image == null) {
                    CameraLog.debug(TAG, "onImageAvailable, rgbYuv image is null, so return");
                    return;
                }
                // save raw data of rgb sensor
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] data = new byte[buffer.remaining()];
                buffer.get(data, 0, data.length);

                String rgbRawName = "";
                String rgbBmpName = "";
                // Names follow the angle set by the last button press: negative gives -20, zero
                // gives 0, positive gives 20. An unexpected angle leaves the names empty.
                switch (mCaptureAngle) {
                    case TAKE_PICTURE_NEGATIVE:
                        rgbRawName = "RGB_-20.raw";
                        rgbBmpName = "RGB_-20.bmp";
                        break;
                    case TAKE_PICTURE_ZERO:
                        rgbRawName = "RGB_0.raw";
                        rgbBmpName = "RGB_0.bmp";
                        break;
                    case TAKE_PICTURE_POSITIVE:
                        rgbRawName = "RGB_20.raw";
                        rgbBmpName = "RGB_20.bmp";
                        break;
                    default:
                        break;
                }
                if (mbNewCalibAlgo) {
                    if (AndroidTestHelper.needAndroidTest) {
                        AndroidTestHelper.dispatchResult(SDCARD_DUAL_CALIBRATION_PATH, rgbRawName,
                                mWidePicWidth, mWidePicHeight, rgbBmpName);
                        // use the raw file provided for the test instead
                        data = CameraUtils.readFileBytes(SDCARD_DUAL_CALIBRATION_PATH + rgbRawName);
                    }
                    // raw2bmp writes the bmp file, and its return value is stored in the
                    // CalibParaInput field for this angle; the calculation later uses all three.
                    String bmpFile = SDCARD_DUAL_CALIBRATION_PATH + rgbBmpName;
                    switch (mCaptureAngle) {
                        case TAKE_PICTURE_NEGATIVE:
                            // negative angle rgb data: mMainPicNegative20
                            mCalibParaInput.mMainPicNegative20 = mImageProcessingUtilJNI.raw2bmp(data,
                                    mWidePicWidth, mWidePicHeight, 0, mImageProcessingOutFormat, bmpFile, errMsg);
                            break;
                        case TAKE_PICTURE_ZERO:
                            // zero angle rgb data: mMainPic0
                            mCalibParaInput.mMainPic0 = mImageProcessingUtilJNI.raw2bmp(data,
                                    mWidePicWidth, mWidePicHeight, 0, mImageProcessingOutFormat, bmpFile, errMsg);
                            break;
                        case TAKE_PICTURE_POSITIVE:
                            // positive angle rgb data: mMainPicPositive20
                            mCalibParaInput.mMainPicPositive20 = mImageProcessingUtilJNI.raw2bmp(data,
                                    mWidePicWidth, mWidePicHeight, 0, mImageProcessingOutFormat, bmpFile, errMsg);
                            break;
                        default:
                            break;
                    }
                } else {
                    String saveDir = SDCARD_DUAL_CALIBRATION_PATH;
                    if (AndroidTestHelper.needAndroidTest) {
                        AndroidTestHelper.dispatchResult(SDCARD_DUAL_CALIBRATION_PATH, rgbRawName,
                                mWidePicWidth, mWidePicHeight, rgbBmpName);
                        // Under Android test the captured frame is saved with a test_ prefix.
                        // raw2rgb below therefore reads the unprefixed raw file already in the
                        // directory instead of the capture.
                        saveDir += "test_";
                    }
                    // write the data of rgb sensor to the specified path
                    CameraUtils.dumpPreview(data, saveDir + rgbRawName);
                    mImageProcessingUtilJNI.raw2rgb(SDCARD_DUAL_CALIBRATION_PATH + rgbRawName, mWidePicWidth, mWidePicHeight,
                            0, mImageProcessingOutFormat, SDCARD_DUAL_CALIBRATION_PATH + rgbBmpName, errMsg);
                }
                // Closing the image returns its buffer to the reader, which holds at most 3. The
                // listener then restores record state 1 so the next press is accepted, and counts
                // the frame.
                image.close();
                mCameraManager.setRecordState(1);
                onCaptureDone();
                CameraLog.debug(TAG, "onImageAvailable, rgbYuv errMsg: " + errMsg);
            }
        }, mRgbBackgroundHandler);

        // The auxiliary reader mirrors the main one, using the tele sizes, IR file names and aux
        // CalibParaInput fields on the tele thread.
        ImageReader readerRawIrSensor = ImageReader.newInstance(mTelePicWidth, mTelePicHeight, ImageFormat.RAW_SENSOR,
                3);
        readerRawIrSensor.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                CameraLog.info(TAG, "onImageAvailable, teleYuv image avaible listener");
                Image image = imageReader.acquireNextImage();
                if (image == null) {
                    CameraLog.debug(TAG, "onImageAvailable, teleYuv image is null, so return");
                    return;
                }
                // save raw data of IR sensor
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] data = new byte[buffer.remaining()];
                buffer.get(data, 0, data.length);

                String teleRawName = "";
                String teleBmpName = "";
                switch (mCaptureAngle) {
                    case TAKE_PICTURE_NEGATIVE:
                        teleRawName = "IR_-20.raw";
                        teleBmpName = "IR_-20.bmp";
                        break;
                    case TAKE_PICTURE_ZERO:
                        teleRawName = "IR_0.raw";
                        teleBmpName = "IR_0.bmp";
                        break;
                    case TAKE_PICTURE_POSITIVE:
                        teleRawName = "IR_20.raw";
                        teleBmpName = "IR_20.bmp";
                        break;
                    default:
                        break;
                }
                if (mbNewCalibAlgo) {
                    if (AndroidTestHelper.needAndroidTest) {
                        AndroidTestHelper.dispatchResult(SDCARD_DUAL_CALIBRATION_PATH, teleRawName,
                                mTelePicWidth, mTelePicHeight, teleBmpName);
                        // use the raw file provided for the test instead
                        data = CameraUtils.readFileBytes(SDCARD_DUAL_CALIBRATION_PATH + teleRawName);
                    }
                    String bmpFile = SDCARD_DUAL_CALIBRATION_PATH + teleBmpName;
                    switch (mCaptureAngle) {
                        case TAKE_PICTURE_NEGATIVE:
                            // negative angle ir process result: mAuxPicNegative20
                            mCalibParaInput.mAuxPicNegative20 = mImageProcessingUtilJNI.raw2bmp(data,
                                    mTelePicWidth, mTelePicHeight, 0, mImageProcessingOutFormat, bmpFile, errMsg);
                            break;
                        case TAKE_PICTURE_ZERO:
                            // zero angle ir data: mAuxPic0
                            mCalibParaInput.mAuxPic0 = mImageProcessingUtilJNI.raw2bmp(data,
                                    mTelePicWidth, mTelePicHeight, 0, mImageProcessingOutFormat, bmpFile, errMsg);
                            break;
                        case TAKE_PICTURE_POSITIVE:
                            // positive angle ir data: mAuxPicPositive20
                            mCalibParaInput.mAuxPicPositive20 = mImageProcessingUtilJNI.raw2bmp(data,
                                    mTelePicWidth, mTelePicHeight, 0, mImageProcessingOutFormat, bmpFile, errMsg);
                            break;
                        default:
                            break;
                    }
                } else {
                    String saveDir = SDCARD_DUAL_CALIBRATION_PATH;
                    if (AndroidTestHelper.needAndroidTest) {
                        AndroidTestHelper.dispatchResult(SDCARD_DUAL_CALIBRATION_PATH, teleRawName,
                                mTelePicWidth, mTelePicHeight, teleBmpName);
                        saveDir += "test_";
                    }
                    // write the IR sensor data to the specified path
                    CameraUtils.dumpPreview(data, saveDir + teleRawName);
                    mImageProcessingUtilJNI.raw2rgb(SDCARD_DUAL_CALIBRATION_PATH + teleRawName, mTelePicWidth,
                            mTelePicHeight, 0, mImageProcessingOutFormat, SDCARD_DUAL_CALIBRATION_PATH + teleBmpName, errMsg);
                }
                image.close();
                mCameraManager.setRecordState(1);
                onCaptureDone();
                CameraLog.debug(TAG, "onImageAvailable, teleYuv errMsg: " + errMsg);
            }
        }, mTeleBackgroundHandler);
        // With physical id support, the readers are bound to the main and sub physical ids of the
        // dual rear logical camera. Otherwise they are handed over as plain slots in main, aux
        // order.
        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.dual.physicalid.support")) {
            String dualCameraId = String.valueOf(Camera2Characteristics.getDualRearCameraId());
            String[] physicalCamerasIds = Camera2Characteristics.getPhysicalCameraIds(dualCameraId);
            String mainPhysicalId = Camera2Characteristics.getMainPhysicalId(physicalCamerasIds);
            String auxPhysicalId = Camera2Characteristics.getSubPhysicalId(physicalCamerasIds);
            mCameraManager.setSlotConfig(mainPhysicalId, readerRawRgbSensor, auxPhysicalId, readerRawIrSensor);
            CameraLog.info(TAG, "initImageReader, mainId: " + mainPhysicalId + ", subId: " + auxPhysicalId);
        } else {
            mCameraManager.setSlotImageReaders(readerRawRgbSensor, readerRawIrSensor);
        }
    }

    /**
     * Adds a preview TextureView that is as wide as the screen, with height = width / 3 * 4; a
     * 1080 px wide screen gives 1080 x 1440.
     */
    private void initTextureView() {
        mTextureView = new TextureView(this);
        FrameLayout textureFrameLayout = (FrameLayout) findViewById(R.id.camera_preview_layout);
        int screenWidth = CameraUtils.getScreenWidth(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                screenWidth, (int) (screenWidth / 3F * 4F));
        textureFrameLayout.addView(mTextureView, layoutParams);
    }

    /**
     * Counts one delivered frame; six calls, three angles for each of two readers, take the
     * counter from 6 to 0 and unlock calculation.
     */
    private synchronized void onCaptureDone() {
        CameraLog.info(TAG, "onCaptureDone, mCaptureCount: " + mCaptureCount.get());
        mCaptureCount.decrementAndGet();
    }

    /**
     * Runs for each completed preview request: it does the one-time DAC read when armed and polls
     * the eeprom status while a write is pending.
     */
    private CameraCaptureSession.CaptureCallback mPreviewCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // Armed by the first capture press. Index 0 of the DAC array is taken as the main
            // camera and index 1 as the sub camera, and both are saved to CameraParams.xml.
            if (mInitializedDacState == DAC_STATUS_ASSIGNING) {
                for (CaptureResult.Key<?> key : result.getKeys()) {
                    if (key.getName().contains("com.oplus.af.dac.value") && null != result.get((CaptureResult.Key<int[]>) key)) {
                        if (result.get((CaptureResult.Key<int[]>) key).length > 0) {
                            mMainCameraDacValue = result.get((CaptureResult.Key<int[]>) key)[0];
                            mSubCameraDacValue = result.get((CaptureResult.Key<int[]>) key)[1];
                            saveAfDac();
                            CameraLog.debug(TAG, "onCaptureCompleted, mMainCameraDacValue: " + mMainCameraDacValue +
                                    ", mSubCameraDacValue: " + mSubCameraDacValue);
                        }
                    }
                }

                // Marked assigned even when the key was absent, which keeps the values at 0. AF is
                // switched off and the DAC values set on the preview request before the first
                // still, the one the arming press skipped, is taken.
                mInitializedDacState = DAC_STATUS_ASSIGNED;
                CaptureRequest.Builder builder = mCameraManager.getRequestBuilder();
                for (CaptureRequest.Key<?> key : builder.build().getKeys()) {
                    if (key.getName().contains("com.oplus.af.set.dac.value")) {
                        try {
                            builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
                            builder.set((CaptureRequest.Key<int[]>) key, new int[]{mMainCameraDacValue, mSubCameraDacValue});
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        CameraLog.debug(TAG, "onCaptureCompleted, setLensDistance " +
                                "mMainCameraDistanceValue: " + mMainCameraDacValue + ", mSubCameraDistanceValue: " + mSubCameraDacValue);
                    }
                }
                mCameraManager.updatePreview();
                // This first still uses a generated file path rather than L.jpg, M.jpg or R.jpg.
                mCameraManager.takePicture(CameraUtils.newImageFilePath());
            }

            // Status 2 records a pass, 3 or 4 a fail, and each clears mbEepromWriting so the
            // verdict is applied once. Any other value is only logged and polling continues.
            if (mbEepromWriting) {
                for (CaptureResult.Key<?> key : result.getKeys()) {
                    if (key.getName().contains("com.oplus.engineercamera.eeprom.dualcam.calibration.mode")) {
                        if (null != result.get((CaptureResult.Key<int[]>) key)) {
                            if (result.get((CaptureResult.Key<int[]>) key).length > 0) {
                                mEepromCaliFinishValue = result.get((CaptureResult.Key<int[]>) key)[0];
                                if (2 == mEepromCaliFinishValue) {
                                    mbEepromWriting = false;
                                    sTestPass = 1;

                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            createResultFile(true);
                                            mResultView.setText(getResources().getString(R.string.pass));
                                        }
                                    });
                                    // Called from the callback thread; the delay itself runs on
                                    // the main handler.
                                    displayWifiHelper();
                                } else if ((3 == mEepromCaliFinishValue || 4 == mEepromCaliFinishValue)) {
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
                                CameraLog.info(TAG, "mEepromCaliFinishValue: " + mEepromCaliFinishValue
                                        + ", mbEepromWriting: " + mbEepromWriting);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Dispatches MMI broadcast actions to the matching buttons.
     */
    protected void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        CameraLog.debug(TAG, "handleBroadcast, action: " + action);
        // Each capture action clicks its button, so the same state check, disabling and DAC arming
        // apply as for a touch; EXIT is accepted but does nothing.
        if (TextUtils.equals(action, "com.oplus.engineercamera.action.DUAL_CALIBRATION_NEGATIVE_CAPTURE")) {
            mCaptureL.performClick();
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.DUAL_CALIBRATION_ZERO_CAPTURE")) {
            mCaptureM.performClick();
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.DUAL_CALIBRATION_POSITIVE_CAPTURE")) {
            mCaptureR.performClick();
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.DUAL_CALIBRATION_CALCULATION")) {
            mCalculation.performClick();
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.EXIT")) {
            // nothing to do on exit
        }
    }

    /**
     * Controller lifecycle callbacks; only preview-done and before-capture change state, the rest
     * log or are empty.
     */
    private CaptureCallback mOnCameraStateListener = new CaptureCallback() {
        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onPreviewDone");
            // Keeps the builder and the eeprom mode key so setTag can later set mode 1 on this
            // same preview request.
            mCaptureRequestBuilder = builder;
            for (CaptureRequest.Key<?> key : builder.build().getKeys()) {
                if (key.getName().contains("com.oplus.engineercamera.eeprom.dualcam.calibration.mode")) {
                    mKey = key;
                }
            }
            CameraLog.info(TAG, "onPreviewDone, OppoHalClientJNI.connect and copy sn");
            // Copies the two camera SN files listed in DUMP_FILE_INFO_MODEL_ARR through the HAL
            // client, falling back to dumpHalFiles when that reports failure.
            boolean isOk = CameraUtils.readFilesFromPersist(OppoHalClientJNI.getInstance(), DUMP_FILE_INFO_MODEL_ARR);
            if (!isOk) {
                CameraLog.debug(TAG, "onPreviewDone, use engineermode hidl");
                CameraUtils.dumpHalFiles(DUMP_FILE_INFO_MODEL_ARR);
            }
        }

        @Override
        public void onCaptureDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onCaptureDone");
        }

        @Override
        public void onVideoDone(String cameraId, CaptureRequest.Builder builder) {
        }

        @Override
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.error(TAG, "onFailOpenCamera");
        }

        @Override
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder builder) {
        }

        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onBeforePreview");
        }

        @Override
        public void onBeforeOpenCamera(String cameraId) {
        }

        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder builder) {
            // Each still request gets AF off and the stored DAC values, matching the preview. In
            // test mode REQUEST_KEY is also set to {10}.
            CameraLog.debug(TAG, "onBeforeCapture, rm zsl");
            for (CaptureRequest.Key<?> key : builder.build().getKeys()) {
                if (key.getName().contains("com.oplus.af.set.dac.value")) {
                    try {
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
                        builder.set((CaptureRequest.Key<int[]>) key, new int[]{mMainCameraDacValue, mSubCameraDacValue});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    CameraLog.debug(TAG, "onBeforeCapture, mMainCameraDistanceValue: " + mMainCameraDacValue +
                            ", mSubCameraDistanceValue: " + mSubCameraDacValue);
                }
            }
            if (CameraUtils.isTestModeEnabled()) {
                builder.set(CaptureKeys.REQUEST_KEY, new int[]{10});
            }
            mCameraManager.updatePreview();
        }
    };

    /**
     * Listens for the four calibration actions and EXIT, all handled by handleBroadcast.
     */
    private void registerMmiReceiver() {
        CameraLog.debug(TAG, "registerMmiReceiver");
        IntentFilter mmiFilter = new IntentFilter();
        mmiFilter.addAction("com.oplus.engineercamera.action.DUAL_CALIBRATION_NEGATIVE_CAPTURE");
        mmiFilter.addAction("com.oplus.engineercamera.action.DUAL_CALIBRATION_ZERO_CAPTURE");
        mmiFilter.addAction("com.oplus.engineercamera.action.DUAL_CALIBRATION_POSITIVE_CAPTURE");
        mmiFilter.addAction("com.oplus.engineercamera.action.DUAL_CALIBRATION_CALCULATION");
        mmiFilter.addAction("com.oplus.engineercamera.action.EXIT");
        mMmiReceiver = new MMIReceiver();
        registerReceiver(mMmiReceiver, mmiFilter);
    }

    /**
     * Arms a capture round: six expected frames and all three capture buttons enabled. It is
     * called only from onCreate.
     */
    private void resetCaptureState() {
        CameraLog.info(TAG, "resetCaptureState");
        mCaptureCount.set(TAKE_CAPTURE_NUM);
        mCaptureL.setEnabled(true);
        mCaptureM.setEnabled(true);
        mCaptureR.setEnabled(true);
    }

    /**
     * Saves the AF DAC values to CameraParams.xml.
     */
    private void saveAfDac() {
        // 1.create a new file
        try (FileOutputStream fos = new FileOutputStream(new File(SDCARD_DUAL_CALIBRATION_PATH, "CameraParams.xml"))) {
            // 2.Get serializer
            XmlSerializer serializer = Xml.newSerializer();
            // 3.start write to xml
            serializer.setOutput(fos, "utf-8");
            // Writes a Params element with two Param entries holding the main and sub DAC as
            // decimal text, overwriting any earlier CameraParams.xml. Errors are logged and the
            // test continues.
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, "Params");
            // Item 1
            serializer.startTag(null, "Param");
            serializer.attribute(null, "name", "MainCameraDacValue");
            serializer.text(String.valueOf(mMainCameraDacValue));
            serializer.endTag(null, "Param");
            // Item 2
            serializer.startTag(null, "Param");
            serializer.attribute(null, "name", "SubCameraDacValue");
            serializer.text(String.valueOf(mSubCameraDacValue));
            serializer.endTag(null, "Param");
            // Finished writing
            serializer.endTag(null, "Params");
            serializer.endDocument();
        } catch (Exception e) {
            CameraLog.infoWithThrowable(TAG, "saveAfDac exception", e);
        }
    }

    /**
     * Sets calibration mode 1 on the stored preview request and pushes it with updatePreview; the
     * preview callback then watches the eeprom status. If onPreviewDone has not yet supplied the
     * builder and key, it only logs.
     */
    private void setTag() {
        try {
            if (mCaptureRequestBuilder != null && mKey != null) {
                CameraLog.debug(TAG, "setTag");
                int[] mode = {1};
                mCaptureRequestBuilder.set(mKey, mode);
                mCameraManager.updatePreview();
            } else {
                CameraLog.debug(TAG, "setTag null");
            }
        } catch (Exception e) {
            CameraLog.infoWithThrowable(TAG, "setTag exception", e);
        }
    }

    /**
     * Reads configuration, prepares directories and default algorithm files, builds the controller
     * and threads, and wires the buttons. The fail marker is written and the capture round is
     * armed before any capture.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_dual_calibration_test);
        mActivity = this;

        // This flag decides whether CalibParaInput and CalibReport exist; the handler and
        // listeners use them only under the same flag.
        mbNewCalibAlgo = CameraConfig.getBoolean("com.oplus.engineercamera.configure.improved.dual.calibrate.algo.support");
        if (mbNewCalibAlgo) {
            mCalibParaInput = new CalibParaInput();
            mCalibReport = new CalibReport();
        }

        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.platform.use.raw12")) {
            mImageProcessingOutFormat = 12;
        }
        mImageProcessingUtilJNI = new ImageProcessingUtilJNI();
        File file = new File(PERSIST_DUAL_CALIBRATION_PATH);
        mCalculation = (Button) findViewById(R.id.tof_calibrate_calculation);
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(SDCARD_DUAL_CALIBRATION_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }

        try {
            file = new File(ENGINEER_CAMERA_DUAL_CALIBRATION_PATH);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception exception) {
            CameraLog.error(TAG, "onCreate, create after sale parameter path failed");
        }

        file = new File(SDCARD_DUAL_CALIBRATION_PATH + CALIBRATION_CONFIGURE);
        // just copy it when it does not exists in /sdcard/dual_calibration directory
        if (!file.exists()) {
            CameraUtils.copyAssetFile(this, ASSETS_DUAL_CALIBRATION_PARAM_FOLDER, CALIBRATION_CONFIGURE, SDCARD_DUAL_CALIBRATION_PATH);
        }
        file = new File(SDCARD_DUAL_CALIBRATION_PATH + INPUT_PARAMS);
        if (!file.exists()) {
            CameraUtils.copyAssetFile(this, ASSETS_DUAL_CALIBRATION_PARAM_FOLDER, INPUT_PARAMS, SDCARD_DUAL_CALIBRATION_PATH);
        }

        // Configured sizes fix the reader dimensions and the picture sizes passed to the
        // algorithm.
        Size dualRearSize = CameraConfig.getSize("com.oplus.engineercamera.configure.calibration.rear.size");
        mWidePicWidth = dualRearSize.getWidth();
        mWidePicHeight = dualRearSize.getHeight();
        dualRearSize = CameraConfig.getSize("com.oplus.engineercamera.configure.calibrate.second.rear.size");
        mTelePicWidth = dualRearSize.getWidth();
        mTelePicHeight = dualRearSize.getHeight();

        initTextureView();

        mResultView = (TextView) findViewById(R.id.tri_camera_calibration_result);
        mCameraManager = new CameraController(this, mTextureView, null, null, mPreviewCallback);
        mCameraManager.setCallbackListener(mOnCameraStateListener);
        mCameraManager.setOperationMode(36865);
        // Both kinds of thread must exist before onResume builds readers on the reader handlers.
        initCaculateHandlerThread();
        startBackgroundThread();

        mCaptureL = (Button) findViewById(R.id.tof_calibrate_left_capture);
        mCaptureL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CameraLog.info(TAG, "CaptureL, onClick ");
                if (checkCameraDeviceState() == false) {
                    CameraLog.info(TAG, "CaptureL, onClick, camera state is error, so return");
                    return;
                }
                mCaptureL.setEnabled(false);
                mCaptureAngle = TAKE_PICTURE_NEGATIVE;
                // The first press on any capture button only arms the DAC read, and the preview
                // callback takes that picture. Later presses capture directly.
                if (mInitializedDacState == DAC_STATUS_UNASSIGNED) {
                    mInitializedDacState = DAC_STATUS_ASSIGNING;
                } else {
                    mCameraManager.takePicture(SDCARD_DUAL_CALIBRATION_PATH + "L.jpg");
                }
            }
        });
        mCaptureM = (Button) findViewById(R.id.tof_calibrate_middle_capture);
        mCaptureM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CameraLog.info(TAG, "CaptureM, onClick ");
                if (checkCameraDeviceState() == false) {
                    CameraLog.info(TAG, "CaptureM, onClick, camera state is error, so return");
                    return;
                }
                mCaptureM.setEnabled(false);
                mCaptureAngle = TAKE_PICTURE_ZERO;
                if (mInitializedDacState == DAC_STATUS_UNASSIGNED) {
                    mInitializedDacState = DAC_STATUS_ASSIGNING;
                } else {
                    mCameraManager.takePicture(SDCARD_DUAL_CALIBRATION_PATH + "M.jpg");
                }
            }
        });
        mCaptureR = (Button) findViewById(R.id.tof_calibrate_right_capture);
        mCaptureR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CameraLog.info(TAG, "CaptureR, onClick ");
                if (checkCameraDeviceState() == false) {
                    CameraLog.info(TAG, "CaptureR, onClick, camera state is error, so return");
                    return;
                }
                mCaptureR.setEnabled(false);
                mCaptureAngle = TAKE_PICTURE_POSITIVE;
                if (mInitializedDacState == DAC_STATUS_UNASSIGNED) {
                    mInitializedDacState = DAC_STATUS_ASSIGNING;
                } else {
                    mCameraManager.takePicture(SDCARD_DUAL_CALIBRATION_PATH + "R.jpg");
                }
            }
        });
        mCalculation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CameraLog.info(TAG, "Calculation, onClick ");
                // Calculation starts only after all six frames arrived; an early press only logs.
                // Once started, the button stays disabled.
                if (mCaptureCount.get() != 0) {
                    CameraLog.info(TAG, "Calculation, onClick, Capture not completed, so return");
                    return;
                }
                mCalculation.setEnabled(false);
                mResultView.setText(getResources().getString(R.string.camera_calibration_result));
                sTestPass = -1;
                // Removing any queued message first keeps at most one calculation pending.
                mCalculateHandler.removeMessages(MSG_CALCULATION);
                mCalculateHandler.sendEmptyMessage(MSG_CALCULATION);
            }
        });
        createResultFile(false);
        resetCaptureState();
        AndroidTestHelper.readAndroidTestFlag(getIntent());
    }

    @Override
    protected void onDestroy() {
        CameraLog.info(TAG, "onDestroy");
        // Cancels a pending helper launch so it cannot start after the activity is gone.
        mMainHandler.removeCallbacksAndMessages(null);
        stopBackgroundThread();
        if (mCalculateHandlerThread != null) {
            // quitSafely still handles messages already due before the looper stops.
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

    @Override
    protected void onPause() {
        CameraLog.info(TAG, "onPause");
        super.onPause();
        // Broadcasts stop driving the buttons while the activity is paused.
        unregisterMmiRegister();
        if (mCameraManager != null) {
            mCameraManager.onPause();
        }
    }

    @Override
    protected void onResume() {
        CameraLog.info(TAG, "onResume");
        super.onResume();
        registerMmiReceiver();

        if (mCameraManager != null) {
            // The readers are attached before the camera id is set and the controller is resumed.
            initImageReader();
            mCameraManager.setCameraId(String.valueOf(Camera2Characteristics.getDualRearCameraId()));
            mCameraManager.onResume();
        }
    }

    /**
     * Start background thread.
     */
    public void startBackgroundThread() {
        CameraLog.info(TAG, "startDualBackgroundThread");
        // Must run before initImageReader, whose listeners are bound to these handlers.
        mRgbBackgroundThread = new HandlerThread("CameraRgbBackground");
        mRgbBackgroundThread.start();
        mRgbBackgroundHandler = new Handler(mRgbBackgroundThread.getLooper());

        mTeleBackgroundThread = new HandlerThread("CameraTeleBackground");
        mTeleBackgroundThread.start();
        mTeleBackgroundHandler = new Handler(mTeleBackgroundThread.getLooper());
    }

    /**
     * quitSafely still lets reader callbacks already due finish. The handler references are
     * cleared, so a later start creates new ones.
     */
    public void stopBackgroundThread() {
        if (mRgbBackgroundThread != null) {
            CameraLog.info(TAG, "stopRgbBackgroundThread");
            mRgbBackgroundThread.quitSafely();
            mRgbBackgroundThread = null;
            mRgbBackgroundHandler = null;
        }
        if (mTeleBackgroundThread != null) {
            CameraLog.info(TAG, "stopTeleBackgroundThread");
            mTeleBackgroundThread.quitSafely();
            mTeleBackgroundThread = null;
            mTeleBackgroundHandler = null;
        }
    }


    /**
     * The null check makes repeated calls harmless, for example a pause without a matching resume.
     */
    public void unregisterMmiRegister() {
        CameraLog.debug(TAG, "unregisterMmiRegister");
        if (mMmiReceiver != null) {
            unregisterReceiver(mMmiReceiver);
            mMmiReceiver = null;
        }
    }

}
