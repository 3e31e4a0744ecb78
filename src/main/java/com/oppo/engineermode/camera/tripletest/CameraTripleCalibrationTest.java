/*
 * Runs a factory calibration of the main rear camera paired with either the second rear camera
 * (type 8, written as wide) or the third (type 11, written as tele), driven by on-screen buttons
 * or by matching broadcasts. On the first capture press of a session, the next preview result is
 * read for AF DAC and OIS hall values. Those values go into camera.xml and are fixed on the
 * request, and a capture follows whose two RAW frames arrive on separate ImageReaders, where each
 * is dumped and converted to a bitmap in the pair's sdcard folder. When all six frames are
 * counted, the calculation runs the native dual calibration on a background thread. On success it
 * asks the HAL, through a request key, to write the result bin. Later preview results are then
 * polled for the write status to set sTestPass, write a result file and hand over to the Wi-Fi ADB
 * helper. mCameraType, mCaptureAngle, the DAC state and the picture sizes are shared between the
 * UI thread, two handler threads and the camera callbacks.
 */
package com.oppo.engineermode.camera.tripletest;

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
import android.os.Message;
import android.util.Size;
import android.util.Xml;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.oplus.engineercamera.callback.CaptureCallback;
import com.oplus.engineercamera.utils.ImageProcessingUtilJNI;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.dualtest.CameraDualCalibrationJNI;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.session.CaptureKeys;
import com.oppo.engineermode.camera.session.ComponentNames;
import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.utils.AndroidTestHelper;
import com.oppo.engineermode.camera.utils.BackupInfo;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlSerializer;

/**
 * Camera triple calibration
 */
public class CameraTripleCalibrationTest extends Activity {
    private static final String TAG = "CameraTripleCalibrationTest";

    /**
     * Files passed to CameraUtils.dumpHalFiles from onPreviewDone when the dump-in-app
     * configuration flag is set; each BackupInfo holds a persist path, an sdcard path, an app data
     * path and a count, in the order its constructor takes them.
     */
    private static final BackupInfo[] DUMP_FILE_INFO_MODEL_ARR = new BackupInfo[] {
            // camera SN dump files
            new BackupInfo("/mnt/vendor/persist/camera/rear_camera_SN.bin",
                    "/sdcard/rear_camera_SN.bin",
                    "/data/engineercamera/rear_camera_SN.bin",
                    17),
            new BackupInfo("/mnt/vendor/persist/camera/rear_second_camera_SN.bin",
                    "/sdcard/rear_second_camera_SN.bin",
                    "/data/engineercamera/rear_second_camera_SN.bin",
                    17),
            new BackupInfo("/mnt/vendor/persist/camera/rear_third_camera_SN.bin",
                    "/sdcard/rear_third_camera_SN.bin",
                    "/data/engineercamera/rear_third_camera_SN.bin",
                    17),
    };
    /**
     * States of mInitializedDacState: UNASSIGNED until a capture button is pressed, ASSIGNING
     * while the next preview result is awaited so the DAC and OIS values can be read from it,
     * ASSIGNED once that result was handled; onPause and updateState return it to UNASSIGNED so a
     * resumed or switched session reads the values again.
     */
    private static final int DAC_STATUS_UNASSIGNED = -1;
    private static final int DAC_STATUS_ASSIGNING = 0;
    private static final int DAC_STATUS_ASSIGNED = 1;
    /**
     * Result bins written by the native calibration and copied by file name through
     * FileUtils.writeBytes after a successful run: the mw one for the main/wide pair, the mt one
     * for main/tele, the distortion one for any other calibration type.
     */
    private static final String MW_STEREO_PARAMS_FILE = "mwStereoParams.bin";
    private static final String MT_STEREO_PARAMS_FILE = "mtStereoParams.bin";
    private static final String W_DISTORTION_PARAMS_FILE = "distortionParams.bin";

    /**
     * Output format and bit depth handed to ImageProcessingUtilJNI.raw2rgb for every RAW-to-bitmap
     * conversion in both image listeners.
     */
    private static final int IMAGE_PROCESSING_OUT_FORMAT = 0;
    private static final int IMAGE_PROCESSING_BITS = 10;
    private CameraController mCameraManager = null;
    /**
     * Only message the background handlers act on; msg.obj carries one of the CALCULATION_TYPE
     * values below, boxed as an Integer and unboxed in handleMessage.
     */
    private static final int MSG_CALCULATION = 0;
    /**
     * Chosen in the calculation button from mCameraType: 8 gives MAIN_WIDE, 11 gives MAIN_TELE and
     * any other type falls back to OTHERS.
     */
    private static final int CALCULATION_TYPE_MAIN_WIDE = 0;
    private static final int CALCULATION_TYPE_MAIN_TELE = 1;
    private static final int CALCULATION_TYPE_OTHERS = 2;
    /**
     * Queue depth of each RAW ImageReader; the listeners close each Image right after copying its
     * bytes, so a slot is freed per frame.
     */
    private static final int MAX_IMAGE_COUNT = 3;
    /**
     * Minimum array lengths accepted from the preview result: three DAC values (main, wide, tele)
     * and four hall values (main X, main Y, tele X, tele Y); a shorter array is logged and the
     * previously held values are kept.
     */
    private static final int GET_AF_DAC_SIZE = 3;
    private static final int GET_OIS_HALL_SIZE = 4;

    /**
     * Inputs the native calibration reads from the working folder; updateState copies them from
     * the assets only when the file is absent, so a copy already on the sdcard is used as it is.
     */
    private static final String CALIBRATION_CONFIGURE = "calibrationCfg.xml";
    private static final String INPUT_PARAMS = "inputparam.xml";
    /**
     * Working folders picked by updateState: the mw folder for type 8, the mt folder for type 11;
     * other types keep whatever path is current, initially the default folder.
     */
    private static final String SDCARD_TRIPLE_CALIBRATION_MW_PATH = "/sdcard/triple_calibration_mw/";
    private static final String SDCARD_TRIPLE_CALIBRATION_MT_PATH = "/sdcard/triple_calibration_mt/";
    private static final String SDCARD_TRIPLE_CALIBRATION_DEFAULT_PATH =
            "/sdcard/triple_calibration/";
    /**
     * Created in onCreate when missing so the folder exists before any calibration runs.
     */
    private static final String PERSIST_TRIPLE_CALIBRATION_PATH =
            "/mnt/vendor/persist/camera/triple_calibration/";
    /**
     * Asset folders holding the default calibrationCfg.xml and inputparam.xml for each pair,
     * copied by updateState.
     */
    private static final String ASSETS_TRIPLE_CALIBRATION_MW_PARAM_FOLDER =
            "triple_camera_calibration_plan_b_mw_param";
    private static final String ASSETS_TRIPLE_CALIBRATION_MT_PARAM_FOLDER =
            "triple_camera_calibration_plan_b_mt_param";
    /**
     * Values of mCaptureAngle, each mapped to a file suffix in the image listeners: NEGATIVE to
     * _1, ZERO to _0 and POSITIVE to _2.
     */
    private static final int TAKE_PICTURE_NEGATIVE = 1;
    private static final int TAKE_PICTURE_ZERO = 2;
    private static final int TAKE_PICTURE_POSITIVE = 3;
    /**
     * Frames expected before calculating: three angles, each capture yielding one main and one sub
     * RAW frame, so 3 × 2 = 6; every image listener call counts one down.
     */
    private static final int TAKE_CAPTURE_NUM = 6;
    private int mInitializedDacState = DAC_STATUS_UNASSIGNED;
    private TextureView mTextureView = null;
    private Size mRearSize = null;
    private Size mSecondRearSize = null;
    private Size mThirdRearSize = null;
    /**
     * Sizes for the two ImageReaders and for raw2rgb; the "wide" pair holds the sub camera size,
     * which updateState sets to the third rear size when the sub camera is tele.
     */
    private int mMainPicWidth = 0;
    private int mMainPicHeight = 0;
    private int mWidePicWidth = 0;
    private int mWidePicHeight = 0;
    private Button mCaptureL = null;
    private Button mCaptureM = null;
    private Button mCaptureR = null;
    private Button mCalculationBtn = null;
    private TextView mResultView = null;
    /**
     * Set by a capture button before the capture starts and read later on the background threads
     * by both image listeners to name the dumped files.
     */
    private int mCaptureAngle = TAKE_PICTURE_NEGATIVE;
    /**
     * DAC values taken from the preview result during ASSIGNING; they are written back through the
     * set-dac key on each capture, stored in camera.xml and passed to the native calibration. All
     * stay 0 until a result carries the key.
     */
    private int mMainCameraDacValue = 0;
    private int mWideCameraDacValue = 0;
    private int mTeleCameraDacValue = 0;
    /**
     * OIS hall values from the same preview result; the main pair goes to the native calibration
     * as floats, and camera.xml also records the tele pair for type 11.
     */
    private int mMainCameraOisXHallValue = 0;
    private int mMainCameraOisYHallValue = 0;
    private int mTeleCameraOisXHallValue = 0;
    private int mTeleCameraOisYHallValue = 0;
    private MMIReceiver mMmiReceiver = null;
    private Activity mActivity = null;
    /**
     * Outcome flag readable from outside: reset to -1 when a calculation starts, set to 1 when the
     * HAL reports the EEPROM write finished, and to 0 on a failed calculation or a failed write.
     */
    public static int sTestPass = -1;
    private String errMsg = "";
    /**
     * Logical camera id from Camera2Characteristics.getCameraIdByType, looked up with type 12 when
     * physical id support is configured and with mCameraType otherwise.
     */
    private int mCameraId = 0;
    /**
     * 8 selects main/wide and 11 selects main/tele; it comes from the intent extra "camera_type"
     * (default 8) and is changed by the radio group.
     */
    private int mCameraType = 0;
    /**
     * The RGB thread runs the main image listener and the calculation message, so a calculation
     * queued behind a main frame starts only after that frame is converted; the tele thread runs
     * the sub image listener.
     */
    private HandlerThread mRgbBackgroundThread = null;
    private Handler mRgbBackgroundHandler = null;
    private HandlerThread mTeleBackgroundThread = null;
    private Handler mTeleBackgroundHandler = null;
    private String mSdcardTripleCalibrationPath = SDCARD_TRIPLE_CALIBRATION_DEFAULT_PATH;
    private RadioGroup mCameraSelector = null;
    /**
     * Set after a successful calculation requests the EEPROM write; while true, each preview
     * result is checked for the HAL status, and the flag is cleared on status 2, 3 or 4.
     */
    private boolean mbInWritingEeprom = false;
    /**
     * Frames still to arrive before calculation is allowed; atomic because the main and sub
     * listeners decrement it from two different handler threads.
     */
    private AtomicInteger mCaptureCount = new AtomicInteger(0);

    private ImageReader mMainImageReader = null;
    /**
     * Copies the single RAW plane, dumps it as main_N.raw in the working folder and converts it to
     * main_N.bmp with the main size. In Android test mode it instead hands the names to
     * AndroidTestHelper.
     */
    private ImageReader.OnImageAvailableListener mMainOnImageAvailableListener =
            new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            CameraLog.debug(TAG, "onImageAvailable, main raw start");
            // acquireNextImage can return null when no frame is queued; returning then leaves the
            // capture count and record state unchanged.
            Image img = reader.acquireNextImage();
            if (img == null) {
                CameraLog.info(TAG, "onImageAvailable, image is null, so return");
                return;
            }

            ByteBuffer dst = img.getPlanes()[0].getBuffer();

            // The bytes are copied out of the plane buffer because that buffer belongs to the
            // Image, which is closed below.
            byte[] data = new byte[dst.remaining()];
            dst.get(data, 0, data.length);

            String rawPath = "";
            String rgbPath = "";
            // Example: the left button sets NEGATIVE, so this frame becomes main_1.raw and
            // main_1.bmp.
            switch (mCaptureAngle) {
                case TAKE_PICTURE_POSITIVE:
                    rawPath = "main_2.raw"; // Plan B, main camera as main2
                    rgbPath = "main_2.bmp";
                    break;

                case TAKE_PICTURE_ZERO:
                    rawPath = "main_0.raw"; // Plan B, main camera as main0
                    rgbPath = "main_0.bmp";
                    break;

                case TAKE_PICTURE_NEGATIVE:
                    rawPath = "main_1.raw"; // Plan B, main camera as main1
                    rgbPath = "main_1.bmp";
                    break;
            }

            CameraUtils.dumpPreview(data, mSdcardTripleCalibrationPath
                    + rawPath);

            // needAndroidTest is read from the launching intent in onCreate; in that mode the
            // native conversion is skipped.
            if (AndroidTestHelper.needAndroidTest) {
                AndroidTestHelper.dispatchResult(mSdcardTripleCalibrationPath
                        , rawPath, mMainPicWidth, mMainPicHeight, rgbPath);
                CameraLog.info(TAG, "onImageAvailable, use the raw of produce line instead");
            } else {
                ImageProcessingUtilJNI.raw2rgb(mSdcardTripleCalibrationPath + rawPath
                        , mMainPicWidth, mMainPicHeight, IMAGE_PROCESSING_OUT_FORMAT,
                        IMAGE_PROCESSING_BITS, mSdcardTripleCalibrationPath + rgbPath, errMsg);
            }

            // Closing frees a reader slot. setRecordState(1) lets checkCameraDeviceState accept
            // the next capture button, and onCaptureDone counts this frame toward the six.
            img.close();
            mCameraManager.setRecordState(1);
            onCaptureDone();
            CameraLog.info(TAG, "onImageAvailable, main raw end");
        }
    };

    private ImageReader mSubImageReader = null;
    /**
     * Same steps as the main listener for the sub camera's frame, using the sub size; the file
     * prefix follows the camera type, wide_N for type 8 and tele_N for type 11.
     */
    private ImageReader.OnImageAvailableListener mSubOnImageAvailableListener =
            new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            CameraLog.debug(TAG, "onImageAvailable, sub raw start");
            Image img = reader.acquireNextImage();
            if (img == null) {
                CameraLog.info(TAG, "onImageAvailable, image is null, so return");
                return;
            }

            ByteBuffer dst = img.getPlanes()[0].getBuffer();

            byte[] data = new byte[dst.remaining()];
            dst.get(data, 0, data.length);

            String rawPath = "";
            String rgbPath = "";
            // Example: type 11 with the right button (POSITIVE) gives tele_2.raw and tele_2.bmp.
            if (8 == mCameraType) {
                switch (mCaptureAngle) {
                    case TAKE_PICTURE_POSITIVE:
                        rawPath = "wide_2.raw";
                        rgbPath = "wide_2.bmp";
                        break;

                    case TAKE_PICTURE_ZERO:
                        rawPath = "wide_0.raw";
                        rgbPath = "wide_0.bmp";
                        break;

                    case TAKE_PICTURE_NEGATIVE:
                        rawPath = "wide_1.raw";
                        rgbPath = "wide_1.bmp";
                        break;
                }
            } else if (11 == mCameraType) {
                switch (mCaptureAngle) {
                    case TAKE_PICTURE_POSITIVE:
                        rawPath = "tele_2.raw";
                        rgbPath = "tele_2.bmp";
                        break;

                    case TAKE_PICTURE_ZERO:
                        rawPath = "tele_0.raw";
                        rgbPath = "tele_0.bmp";
                        break;

                    case TAKE_PICTURE_NEGATIVE:
                        rawPath = "tele_1.raw";
                        rgbPath = "tele_1.bmp";
                        break;
                }
            }

            CameraUtils.dumpPreview(data, mSdcardTripleCalibrationPath
                    + rawPath);

            if (AndroidTestHelper.needAndroidTest) {
                // mWidePicWidth and mWidePicHeight hold the sub size, so a tele frame is converted
                // with the third rear camera's size.
                AndroidTestHelper.dispatchResult(mSdcardTripleCalibrationPath
                        , rawPath, mWidePicWidth, mWidePicHeight, rgbPath);
                CameraLog.info(TAG, "onImageAvailable, use the raw of produce line instead ");
            } else {
                ImageProcessingUtilJNI.raw2rgb(mSdcardTripleCalibrationPath + rawPath
                        , mWidePicWidth, mWidePicHeight, IMAGE_PROCESSING_OUT_FORMAT,
                        IMAGE_PROCESSING_BITS, mSdcardTripleCalibrationPath + rgbPath, errMsg);
            }
            img.close();
            mCameraManager.setRecordState(1);
            onCaptureDone();
            CameraLog.info(TAG, "onImageAvailable, sub raw end");
        }
    };

    /**
     * Hooks that CameraController calls around opening, preview and capture. They swap the sizes
     * when the fitted sensor is the second-supply one, fix the DAC values on every capture request
     * and switch OIS off once preview runs.
     */
    private CaptureCallback mOnCameraStateListener = new CaptureCallback() {
        @Override
        public void onBeforeOpenCamera(String cameraId) {
            CameraLog.debug(TAG, "onBeforeOpenCamera, camera type: "
                    + mCameraType + ", in fact cameraId: " + cameraId);
            String supplySensorName = CameraConfig.getString(
                    "com.oplus.engineercamera.configure.calibration.secondsupply.sensorname");
            // With no second-supply sensor name configured, the sizes set in onCreate and
            // updateState stay in force.
            if ((null == supplySensorName) || (0 >= supplySensorName.length())) {
                CameraLog.error(TAG, "onBeforeOpenCamera, " +
                        "this project has no second supply, so return");
                return;
            }
            // The OTP data of the opened camera is read as a UTF-8 string of names separated by
            // ';'. NULs and spaces are removed from each entry, so "A ;B\0" yields "A" and "B".
            byte[] namesBytes = Camera2Characteristics.getOtpData(Integer.parseInt(cameraId));
            String namesString = new String(namesBytes, StandardCharsets.UTF_8);
            CameraLog.debug(TAG, "namesString: " + namesString);

            //0: rear real camera name
            //1: rear_2nd real camera name
            //2: rear_3rd real camera name
            String[] namesStringArray = namesString.split(";");
            for (int i = 0; i < namesStringArray.length; i++) {
                namesStringArray[i] = namesStringArray[i].replace("\0", "");
                namesStringArray[i] = namesStringArray[i].replace(" ", "");
                CameraLog.debug(TAG, "namesStringArray: " + namesStringArray[i]);
            }

            // Only the first (rear) entry is compared. On a match, the main and second rear sizes
            // come from the rear_2nd keys and the readers are rebuilt with them before the camera
            // opens.
            if (supplySensorName.equals(namesStringArray[0])) {
                // add for second supply
                mRearSize = CameraConfig.getSize(
                        "com.oplus.engineercamera.configure.calibration.rear_2nd.size");
                mSecondRearSize = CameraConfig.getSize(
                        "com.oplus.engineercamera.configure.calibrate.second.rear_2nd.size");
                mMainPicWidth = mRearSize.getWidth();
                mMainPicHeight = mRearSize.getHeight();

                // For type 11 the sub size still comes from mThirdRearSize, which keeps the value
                // read in onCreate.
                if (11 == mCameraType) {
                    mWidePicWidth = mThirdRearSize.getWidth();
                    mWidePicHeight = mThirdRearSize.getHeight();
                } else if (8 == mCameraType) {
                    mWidePicWidth = mSecondRearSize.getWidth();
                    mWidePicHeight = mSecondRearSize.getHeight();
                }
                initImageReader();
                CameraLog.debug(TAG, "onBeforeOpenCamera, 2nd supply width: "
                        + mWidePicWidth + ", height: " + mWidePicHeight);
            }
        }

        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onBeforePreview");
        }

        @Override
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder builder) {
            //do nothing
        }

        // Scans the keys of the built request for the set-dac key by name. If it is there, AF mode
        // is set to 0 (CONTROL_AF_MODE_OFF) and the three stored DAC values are written, so the
        // capture uses the lens positions read from preview.
        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onBeforeCapture");
            int[] value = null;
            // build() is used here only to list the keys the request carries; matching by contains
            // finds the key without a typed constant.
            for (Iterator<CaptureRequest.Key<?>> it = builder.build().
                    getKeys().iterator(); it.hasNext(); ) {
                final CaptureRequest.Key<?> descriptor = it.next();
                String info = descriptor.getName();
                if (info.contains("com.oplus.af.set.dac.value")) {
                    try {
                        builder.set(
                                CaptureRequest.CONTROL_AF_MODE, 0);
                        value = new int[3];
                        value[0] = mMainCameraDacValue;
                        value[1] = mWideCameraDacValue;
                        value[2] = mTeleCameraDacValue;
                        CaptureRequest.Key<int[]> afdacKey =
                                (CaptureRequest.Key<int[]>) descriptor;
                        builder.set(afdacKey, value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    CameraLog.info(TAG, "onBeforeCapture, set dac");
                }
            }

            if (CameraUtils.isTestModeEnabled()) {
                builder.set(CaptureKeys.REQUEST_KEY, new int[]{10});
            }

            // Pushes the changed builder to the running request so the DAC settings take effect.
            mCameraManager.updatePreview();
        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onPreviewDone");
            //disable OIS in preview
            byte[] value = null;
            for (Iterator<CaptureRequest.Key<?>> it = builder.build().
                    getKeys().iterator(); it.hasNext(); ) {
                final CaptureRequest.Key<?> descriptor = it.next();
                String info = descriptor.getName();
                if (info.contains("com.oplus.engineercamera.ois.calibration.stateCtrl")) {
                    try {
                        value = new byte[1];
                        value[0] = 0; //0: disable; 1: enable
                        CaptureRequest.Key<byte[]> sateCtrlKey =
                                (CaptureRequest.Key<byte[]>) descriptor;
                        builder.set(sateCtrlKey, value);
                        CameraLog.info(TAG, "onPreviewDone, ois off");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Applied even when the key is absent; the HAL file dump afterwards depends only on
            // the configuration flag.
            mCameraManager.updatePreview();
            //HAL connect and copy sn
            CameraLog.debug(TAG, "onPreviewDone, OppoHalClientJNI.connect and copy sn");
            if (CameraConfig.getBoolean(
                    "com.oplus.engineercamera.configure.dump.hal.file.in.app.support")) {
                CameraUtils.dumpHalFiles(DUMP_FILE_INFO_MODEL_ARR);
            }
        }

        @Override
        public void onCaptureDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onCaptureDone");
        }

        @Override
        public void onVideoDone(String cameraId, CaptureRequest.Builder builder) {
            //do nothing
        }

        @Override
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.error(TAG, "onFailOpenCamera");
        }
    };

    // AF DAC daemon part
    private CameraCaptureSession.CaptureCallback mPreviewCallback =
            new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request, TotalCaptureResult result) {
            //Step 1.get af dac and ois hall value
            //Once get the af dac Value Complete, initial Done.
            if (mInitializedDacState == DAC_STATUS_ASSIGNING) {
                int[] afDacValue = null;
                int[] oisHallValue = null;
                // Keys are matched by name; if a result lacks either key, the matching fields keep
                // their previous values (0 at start).
                for (Iterator<CaptureResult.Key<?>> it = result.getKeys().iterator();
                     it.hasNext(); ) {
                    final CaptureResult.Key<?> descriptor = it.next();
                    String info = descriptor.getName();
                    //get af dac value
                    if (info.contains("com.oplus.af.dac.value")) {
                        CaptureResult.Key<int[]> valueKey =
                                (CaptureResult.Key<int[]>) descriptor;
                        CameraLog.info(TAG, "onCaptureCompleted, "
                                + "contains set af dac key");
                        afDacValue = result.get(valueKey);
                        if ((afDacValue == null) || (afDacValue.length < GET_AF_DAC_SIZE)) {
                            CameraLog.error(TAG, "onCaptureCompleted, "
                                    + "get af dac exception, " + "afDacValue: "
                                    + Arrays.toString(afDacValue));
                        } else {
                            // Example: a result of [120, 95, 300] gives main 120, wide 95 and tele
                            // 300.
                            mMainCameraDacValue = afDacValue[0];
                            mWideCameraDacValue = afDacValue[1];
                            mTeleCameraDacValue = afDacValue[2];
                            CameraLog.info(TAG, "onCaptureCompleted, get af dac"
                                    + " mMainCameraDacValue: "
                                    + mMainCameraDacValue
                                    + ", mWideCameraDacValue: "
                                    + mWideCameraDacValue
                                    + ", mTeleCameraDacValue: "
                                    + mTeleCameraDacValue);
                        }
                    }
                    //get ois hall value
                    if (info.contains("com.oplus.ois.hall.value")) {
                        CaptureResult.Key<int[]> oisKey =
                                (CaptureResult.Key<int[]>) descriptor;
                        CameraLog.info(TAG, "onCaptureCompleted, "
                                + "contains ois hall key");
                        oisHallValue = result.get(oisKey);
                        if ((oisHallValue == null) ||
                                (oisHallValue.length < GET_OIS_HALL_SIZE)) {
                            CameraLog.error(TAG, "onCaptureCompleted, "
                                    + "get ois hall exception, " + "oisHallValue: "
                                    + Arrays.toString(oisHallValue));
                        } else {
                            mMainCameraOisXHallValue = oisHallValue[0];
                            mMainCameraOisYHallValue = oisHallValue[1];
                            mTeleCameraOisXHallValue = oisHallValue[2];
                            mTeleCameraOisYHallValue = oisHallValue[3];
                            CameraLog.info(TAG, "onCaptureCompleted, ois is: "
                                    + mMainCameraOisXHallValue + ", "
                                    + ", " + mMainCameraOisYHallValue
                                    + ", "
                                    + mTeleCameraOisXHallValue + ", "
                                    + mTeleCameraOisYHallValue);
                        }
                    }
                }

                // Set before saving and capturing so the following preview results skip this block
                // even when neither key was present.
                mInitializedDacState = DAC_STATUS_ASSIGNED;
                //Step 2.Recording values of the camera.xml
                //Step 2.1 record the camera.xml values
                if (mCameraType == 8) {
                    saveCamera4Params();
                } else if (mCameraType == 11) {
                    saveCamera5Params();
                }
                //Step 2.2 apply the dac values and capture
                CaptureRequest.Builder builder = mCameraManager.getRequestBuilder();
                int[] value = null;
                for (Iterator<CaptureRequest.Key<?>> it = builder.build().
                        getKeys().iterator(); it.hasNext(); ) {
                    final CaptureRequest.Key<?> descriptor = it.next();
                    String info = descriptor.getName();
                    if (info.contains("com.oplus.af.set.dac.value")) {
                        try {
                            builder.set(CaptureRequest.CONTROL_AF_MODE, 0);
                            value = new int[3];
                            value[0] = mMainCameraDacValue;
                            value[1] = mWideCameraDacValue;
                            value[2] = mTeleCameraDacValue;
                            CaptureRequest.Key<int[]> afdacKey =
                                    (CaptureRequest.Key<int[]>) descriptor;
                            builder.set(afdacKey, value);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        CameraLog.info(TAG, "onCaptureCompleted, tag: com.oplus.af.set.dac.value");
                    }
                }
                mCameraManager.updatePreview();
                mCameraManager.takePicture(CameraUtils.newImageFilePath());
            }

            //Step 3. Get camera status from HAL when write Eeprom
            if (mbInWritingEeprom) {
                for (Iterator<CaptureResult.Key<?>> it = result.getKeys().iterator();
                     it.hasNext(); ) {
                    final CaptureResult.Key<?> descriptor = it.next();
                    String info = descriptor.getName();
                    if (info.contains("com.oplus.engineercamera.eeprom.dualcam.calibration.mode")) {
                        CaptureResult.Key<int[]> tagKey =
                                (CaptureResult.Key<int[]>) descriptor;
                        int calibrationTag[] = result.get(tagKey);
                        if ((calibrationTag != null) && (calibrationTag.length > 0)) {
                            int status = calibrationTag[0];
                            //HAL process finished
                            if (2 == status) {
                                // Cleared first so later preview results do not report the outcome
                                // twice.
                                mbInWritingEeprom = false;
                                CameraUtils.createResultFile(mSdcardTripleCalibrationPath, true);
                                sTestPass = 1;
                                // The result text and the helper launch are posted with
                                // runOnUiThread because view updates must run on the UI thread.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mResultView.setText(getResources()
                                                .getString(R.string.pass));
                                        displayWifiHelper();
                                    }
                                });

                                //HAL process failed
                            } else if ((3 == status) || (4 == status)) {
                                mbInWritingEeprom = false;
                                CameraUtils.createResultFile(mSdcardTripleCalibrationPath, false);
                                sTestPass = 0;
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mResultView.setText(getResources()
                                                .getString(R.string.fail));
                                        displayWifiHelper();
                                    }
                                });
                            }
                            CameraLog.debug(TAG, "onCaptureCompleted, status: " + status
                                    + ", mbInWritingEeprom: " + mbInWritingEeprom);
                        }
                    }
                }
            }
        }
    };

    /**
     * Starts the Wi-Fi ADB helper component and finishes this activity, ending the test once a
     * pass or fail has been shown.
     */
    private void displayWifiHelper() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setComponent(ComponentNames.wifiAdbHelperComponent.clone());
                mActivity.startActivity(intent);
                mActivity.finish();
            }
        });
    }

    /**
     * True only when the controller exists and its record state is 1, which the image listeners
     * set after each frame; a press that fails this check returns before disabling its button.
     */
    private boolean checkCameraDeviceState() {
        boolean result = mCameraManager != null
                && (mCameraManager.getRecordState() == 1);
        return result;
    }

    /**
     * Runs on the RGB background thread. It fills the main hall X/Y, the main DAC and the sub DAC
     * (wide for MAIN_WIDE, tele for MAIN_TELE) and calls the native DoCalibrationWithRetCode on
     * the working folder's config, input params and images. A return code of 0 means success; for
     * OTHERS the arrays stay null with size 0.
     */
    private void doCalculation(int calibType) {
        float[] oisHall = null;
        int oisHallSize = 0;
        int[] afDac = null;
        int afDacSize = 0;

        CameraDualCalibrationJNI cameraDualCalibration = new CameraDualCalibrationJNI();
        int finalResult;
        String configPath = mSdcardTripleCalibrationPath + CALIBRATION_CONFIGURE;
        String inputParamPath = mSdcardTripleCalibrationPath + INPUT_PARAMS;
        String mainImgFolderPath = mSdcardTripleCalibrationPath;
        String subImgFolderPath = mSdcardTripleCalibrationPath;
        if (calibType == CALCULATION_TYPE_MAIN_WIDE) {
            // Hall readings are held as ints but the native call takes floats, so they are widened
            // here.
            oisHall = new float[2];
            oisHall[0] = mMainCameraOisXHallValue;
            oisHall[1] = mMainCameraOisYHallValue;
            oisHallSize = 2;
            afDac = new int[2];
            afDac[0] = mMainCameraDacValue; //main camera dac value
            afDac[1] = mWideCameraDacValue; //sub camera dac value
            afDacSize = 2;
        } else if (calibType == CALCULATION_TYPE_MAIN_TELE) {
            oisHall = new float[2];
            oisHall[0] = mMainCameraOisXHallValue;
            oisHall[1] = mMainCameraOisYHallValue;
            oisHallSize = 2;
            afDac = new int[2];
            afDac[0] = mMainCameraDacValue; //main camera dac value
            afDac[1] = mTeleCameraDacValue; //sub camera dac value
            afDacSize = 2;
        }

        //DAC path
        String dacIniPath = mSdcardTripleCalibrationPath;
        CameraLog.debug(TAG, "handleMessage, do dual calibrate algo");
        finalResult = cameraDualCalibration.DoCalibrationWithRetCode(
                configPath, inputParamPath, mainImgFolderPath,
                subImgFolderPath, oisHall, oisHallSize, afDac, afDacSize, dacIniPath);
        // On success the result bin is copied into app storage and writeBin2Eeprom sends the write
        // request: dataType 11 for MAIN_WIDE, 12 for MAIN_TELE and 13 for OTHERS.
        if (finalResult == 0) {
            CameraLog.debug(TAG,
                    "handleMessage, saved by EngineerHidlHelper, calibType: " + calibType);
            if (calibType == CALCULATION_TYPE_MAIN_WIDE) {
                int[] dataType = new int[1];
                // The main/wide bin is read from the fixed mw folder, which is the working folder
                // whenever type 8 is selected.
                String mMwStereoParams = SDCARD_TRIPLE_CALIBRATION_MW_PATH + MW_STEREO_PARAMS_FILE;
                CameraLog.debug(TAG, "handleMessage, path: " + mMwStereoParams);
                byte[] img = CameraUtils.readFileBytes(mMwStereoParams);
                // A missing bin is only logged; the EEPROM write request below is still sent.
                if (img != null) {
                    FileUtils.writeBytes(MW_STEREO_PARAMS_FILE, img, 0, img.length, true);
                } else {
                    CameraLog.debug(TAG, "handleMessage, error, img is null");
                }
                dataType[0] = 11;
                writeBin2Eeprom(dataType);
            } else if (calibType == CALCULATION_TYPE_MAIN_TELE) {
                byte[] img = CameraUtils.readFileBytes(
                        mSdcardTripleCalibrationPath + MT_STEREO_PARAMS_FILE);
                if (img != null) {
                    FileUtils.writeBytes(MT_STEREO_PARAMS_FILE, img, 0,
                            img.length, true);
                } else {
                    CameraLog.debug(TAG, "handleMessage, error, img is null");
                }
                int[] dataType = new int[1];
                dataType[0] = 12;
                writeBin2Eeprom(dataType);
            } else if (CALCULATION_TYPE_OTHERS == calibType) {
                byte[] img = CameraUtils.readFileBytes(
                        mSdcardTripleCalibrationPath + W_DISTORTION_PARAMS_FILE);
                if (img != null) {
                    FileUtils.writeBytes(W_DISTORTION_PARAMS_FILE, img, 0,
                            img.length, true);
                } else {
                    CameraLog.debug(TAG, "handleMessage, error, img is null");
                }
                int[] dataType = new int[1];
                dataType[0] = 13;
                writeBin2Eeprom(dataType);
            }
            // Set after the request so mPreviewCallback starts polling for the HAL status; pass is
            // shown only from there.
            mbInWritingEeprom = true;
        } else {
            CameraLog.debug(TAG, "handleMessage, caculate failed");
        }
        final boolean success = (finalResult == 0);
        // Reports whether the calculation itself succeeded; the EEPROM outcome is reported
        // separately through sTestPass and the result file.
        AndroidTestHelper.dispatchStatus(success);

        final int type = calibType;
        final int result = finalResult;
        // Showing specific cause of failure
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result != 0) {
                    sTestPass = 0;
                    mResultView
                            .setText(
                                    getResources().getString(R.string.fail)
                                            + ", calibType: "
                                            + type + "\uff0c fail type: " + result);
                    displayWifiHelper();
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void initImageReader() {
        if (mMainImageReader != null) {
            mMainImageReader.close();
        }
        if (mSubImageReader != null) {
            mSubImageReader.close();
        }
        mMainImageReader = ImageReader.newInstance(mMainPicWidth,
                mMainPicHeight, ImageFormat.RAW_SENSOR, MAX_IMAGE_COUNT);
        mMainImageReader.setOnImageAvailableListener(mMainOnImageAvailableListener,
                mRgbBackgroundHandler);

        mSubImageReader = ImageReader.newInstance(mWidePicWidth,
                mWidePicHeight, ImageFormat.RAW_SENSOR, MAX_IMAGE_COUNT);
        mSubImageReader.setOnImageAvailableListener(mSubOnImageAvailableListener,
                mTeleBackgroundHandler);

        if (CameraConfig.getBoolean(
                "com.oplus.engineercamera.configure.dual.physicalid.support")) {
            String[] physicalids =
                    Camera2Characteristics
                            .getPhysicalCameraIds(Integer.toString(mCameraId));
            String mainPhysicalId = Camera2Characteristics.getMainPhysicalId(physicalids);
            String subPhysicalId = null;
            if (8 == mCameraType) {
                subPhysicalId = Camera2Characteristics.getSubPhysicalId(physicalids);
            } else if (11 == mCameraType) {
                subPhysicalId = Camera2Characteristics.getThirdPhysicalId(physicalids);
            }
            mCameraManager.setSlotConfig(mainPhysicalId, mMainImageReader, subPhysicalId,
                    mSubImageReader);
        } else {
            mCameraManager.setSlotImageReaders(mMainImageReader, mSubImageReader);
        }
    }

    /**
     * Adds a preview TextureView sized for a 3:4 portrait frame: for a 1080-pixel-wide screen,
     * 1080 / 3 = 360 and 360 × 4 = 1440 pixels high.
     */
    private void initTextureView() {
        mTextureView = new TextureView(this);
        FrameLayout fLayout = (FrameLayout) findViewById(R.id.camera_preview_layout);
        int screenWidth = CameraUtils.getScreenWidth(this);
        float features = (float) screenWidth / 3;
        float vfeatures = 4 * features;
        int surfaceHeight = (int) vfeatures;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, surfaceHeight);
        fLayout.addView(mTextureView, params);
    }

    /**
     * Binds the pair selector, the result text, the three angle buttons and the calculation
     * button; the selector's initial check follows mCameraType and its listener reopens the camera
     * for the other pair.
     */
    private void initialView() {
        mCameraSelector = (RadioGroup) findViewById(R.id.camera_selector);
        if (8 == mCameraType) {
            mCameraSelector.check(R.id.open_camera_mw);
        } else if (11 == mCameraType) {
            mCameraSelector.check(R.id.open_camera_mt);
        }

        // Switching pairs closes the camera, sets the type, looks up the id and calls updateState
        // for the path, sub size and DAC reset. It then resets the capture count and buttons and
        // rebuilds the readers before opening, since the readers need the new sub size and must be
        // set before the camera opens.
        mCameraSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mCameraManager.closeCamera();
                if (R.id.open_camera_mw == checkedId) {
                    mCameraType = 8;
                } else if (R.id.open_camera_mt == checkedId) {
                    mCameraType = 11;
                }

                if (CameraConfig
                        .getBoolean("com.oplus.engineercamera.configure.dual.physicalid.support")) {
                    // With physical ids, type 12 serves both pairs from one logical camera; only
                    // the sub physical id chosen in initImageReader differs.
                    mCameraId = Camera2Characteristics.getCameraIdByType(12);
                } else {
                    mCameraId = Camera2Characteristics.getCameraIdByType(mCameraType);
                }
                updateState();
                resetCaptureState();
                initImageReader();
                mCameraManager.openCamera(String.valueOf(mCameraId));
            }
        });

        mResultView = (TextView) findViewById(R.id.tri_camera_calibration_result);
        mCaptureL = (Button) findViewById(R.id.triple_calibration_left_capture);
        mCaptureM = (Button) findViewById(R.id.triple_calibration_middle_capture);
        mCaptureR = (Button) findViewById(R.id.triple_calibration_right_capture);
        mCalculationBtn = (Button) findViewById(R.id.triple_calibration_calculation);

        // Each angle button disables itself so each angle is captured once per session and sets
        // mCaptureAngle before any capture starts. The first press of a session only arms the DAC
        // read, and the capture itself follows from mPreviewCallback.
        mCaptureL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkCameraDeviceState()) {
                    CameraLog.debug(TAG, "CaptureL, onClick, camera state is error, so return");
                    return;
                }

                mCaptureL.setEnabled(false);
                mCaptureAngle = TAKE_PICTURE_NEGATIVE;
                if (mInitializedDacState == DAC_STATUS_UNASSIGNED) {
                    // AF init: read the dac value first, the capture follows in the preview callback
                    mInitializedDacState = DAC_STATUS_ASSIGNING;
                } else {
                    //step 1: capture pictures
                    mCameraManager.takePicture(CameraUtils.newImageFilePath());
                }
            }
        });

        mCaptureM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkCameraDeviceState()) {
                    CameraLog.debug(TAG, "CaptureM, onClick, camera state is error, so return");
                    return;
                }

                mCaptureM.setEnabled(false);
                mCaptureAngle = TAKE_PICTURE_ZERO;
                if (mInitializedDacState == DAC_STATUS_UNASSIGNED) {
                    // AF init: read the dac value first, the capture follows in the preview callback
                    mInitializedDacState = DAC_STATUS_ASSIGNING;
                } else {
                    //step 1: capture pictures
                    mCameraManager.takePicture(CameraUtils.newImageFilePath());
                }
            }
        });

        mCaptureR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkCameraDeviceState()) {
                    CameraLog.debug(TAG, "CaptureR, onClick, camera state is error, so return");
                    return;
                }

                mCaptureR.setEnabled(false);
                mCaptureAngle = TAKE_PICTURE_POSITIVE;
                if (mInitializedDacState == DAC_STATUS_UNASSIGNED) {
                    // AF init: read the dac value first, the capture follows in the preview callback
                    mInitializedDacState = DAC_STATUS_ASSIGNING;
                } else {
                    //step 1: capture pictures
                    mCameraManager.takePicture(CameraUtils.newImageFilePath());
                }
            }
        });

        mCalculationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calculation is refused until all six frames are counted; a count that differs
                // from 0 in either direction blocks it.
                if (mCaptureCount.get() != 0) {
                    CameraLog.debug(TAG, "Calculation, onClick, Capture not completed, so return");
                    return;
                }
                mCalculationBtn.setEnabled(false);
                mResultView.setText(getResources().getString(R.string.camera_calibration_result));
                sTestPass = -1;
                // Drops any calculation still queued on the RGB thread before posting the new one.
                mRgbBackgroundHandler.removeMessages(MSG_CALCULATION);
                Message msg = mRgbBackgroundHandler.obtainMessage();
                msg.what = MSG_CALCULATION;
                int calibType = CALCULATION_TYPE_OTHERS;
                if (8 == mCameraType) {
                    calibType = CALCULATION_TYPE_MAIN_WIDE;
                } else if (11 == mCameraType) {
                    calibType = CALCULATION_TYPE_MAIN_TELE;
                }
                msg.obj = calibType;
                mRgbBackgroundHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Counts one frame down; there is no floor at zero, so frames beyond six make the count
     * negative.
     */
    private synchronized void onCaptureDone() {
        CameraLog.debug(TAG, "onCaptureDone, mCaptureCount: " + mCaptureCount.get());
        mCaptureCount.decrementAndGet();
    }

    // regist MMI Camera Broadcast Event and init processing
    private void registerMmiReceiver() {
        CameraLog.info(TAG, "registerMmiReceiver");
        IntentFilter intent = new IntentFilter();
        intent.addAction("com.oplus.engineercamera.action.TRIPLE_CALIBRATION_MAIN_WIDE_NEGATIVE_CAPTURE");
        intent.addAction("com.oplus.engineercamera.action.TRIPLE_CALIBRATION_MAIN_WIDE_ZERO_CAPTURE");
        intent.addAction("com.oplus.engineercamera.action.TRIPLE_CALIBRATION_MAIN_WIDE_POSITIVE_CAPTURE");
        intent.addAction("com.oplus.engineercamera.action.TRIPLE_CALIBRATION_MAIN_WIDE_CALCULATION");
        intent.addAction("com.oplus.engineercamera.action.TRIPLE_CALIBRATION_MAIN_TELE_CALCULATION");
        intent.addAction("com.oplus.engineercamera.action.EXIT");
        mMmiReceiver = new MMIReceiver();
        registerReceiver(mMmiReceiver, intent);
    }

    /**
     * Restarts a capture round: six frames expected and all three angle buttons enabled. The
     * calculation button is not re-enabled here.
     */
    private void resetCaptureState() {
        CameraLog.debug(TAG, "resetCaptureState");
        mCaptureCount.set(TAKE_CAPTURE_NUM);
        mCaptureL.setEnabled(true);
        mCaptureM.setEnabled(true);
        mCaptureR.setEnabled(true);
    }

    /**
     * Sets the calibration mode request key to the data type on the controller's builder and
     * pushes it with updatePreview. The HAL then reports progress under the same key name in
     * preview results. If the request has no such key, nothing is sent.
     */
    private void writeBin2Eeprom(int[] dataType) {
        CameraLog.debug(TAG, "writeBin2Eeprom dataType: " + Arrays.toString(dataType));
        CaptureRequest.Builder builder = mCameraManager.getRequestBuilder();

        for (Iterator<CaptureRequest.Key<?>> it = builder.build().getKeys().iterator();
             it.hasNext(); ) {
            final CaptureRequest.Key<?> descriptor = it.next();
            String info = descriptor.getName();
            if (info.contains("com.oplus.engineercamera.eeprom.dualcam.calibration.mode")) {
                try {
                    CaptureRequest.Key<int[]> tagKey =
                            (CaptureRequest.Key<int[]>) descriptor;
                    builder.set(tagKey, dataType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                CameraLog.info(TAG, "writeBin2Eeprom, success");
            }
        }

        mCameraManager.updatePreview();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_new_triple_calibration_test);

        // The handler threads must exist before initImageReader hands their handlers to the
        // readers.
        startBackgroundThread();

        mActivity = this;

        //ensure the persist folder exists
        File file = new File(PERSIST_TRIPLE_CALIBRATION_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }

        // The main and second rear sizes are the defaults; updateState replaces the sub size with
        // the third rear size when the type is 11.
        mRearSize = CameraConfig.getSize(
                "com.oplus.engineercamera.configure.calibration.rear.size");
        mSecondRearSize = CameraConfig.getSize(
                "com.oplus.engineercamera.configure.calibrate.second.rear.size");
        mThirdRearSize = CameraConfig.getSize(
                "com.oplus.engineercamera.configure.calibrate.third.rear.size");
        mMainPicWidth = mRearSize.getWidth();
        mMainPicHeight = mRearSize.getHeight();
        mWidePicWidth = mSecondRearSize.getWidth();
        mWidePicHeight = mSecondRearSize.getHeight();
        initTextureView();
        // The controller draws preview into the TextureView and reports each preview result to
        // mPreviewCallback, which drives the DAC read and the EEPROM polling.
        mCameraManager = new CameraController(this,
                mTextureView, null, null, mPreviewCallback);
        mCameraManager.setCallbackListener(mOnCameraStateListener);
        mCameraManager.setOperationMode(32802);
        mCameraType = getIntent().getIntExtra("camera_type", 8);
        if (CameraConfig.getBoolean(
                "com.oplus.engineercamera.configure.dual.physicalid.support")) {
            mCameraId = Camera2Characteristics.getCameraIdByType(12);
        } else {
            mCameraId = Camera2Characteristics.getCameraIdByType(mCameraType);
        }
        initialView();
        updateState();
        resetCaptureState();
        // Sets AndroidTestHelper.needAndroidTest from the intent, which switches the image
        // listeners to the test path.
        AndroidTestHelper.readAndroidTestFlag(getIntent());
    }

    @Override
    protected void onDestroy() {
        stopBackgroundThread();
        if (mCameraManager != null) {
            mCameraManager.release();
            mCameraManager = null;
        }

        if (mMainImageReader != null) {
            mMainImageReader.close();
            mMainImageReader = null;
        }

        if (mSubImageReader != null) {
            mSubImageReader.close();
            mSubImageReader = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterMmiRegister();
        //reset dac state
        mInitializedDacState = DAC_STATUS_UNASSIGNED;
        if (mCameraManager != null) {
            mCameraManager.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerMmiReceiver();
        if (mCameraManager != null) {
            initImageReader();
            mCameraManager.setCameraId(String.valueOf(mCameraId));
            mCameraManager.onResume();
        }
    }

    /**
     * Rewrites camera.xml in the working folder with a Cameras root holding two Camera entries.
     * Entry "4_0" has the main AfDac, OisX and OisY; entry "4_2" has the wide AfDac with both hall
     * values 0. Any failure is logged and the file may be left partial.
     */
    public void saveCamera4Params() {
        try {
            File file = new File(mSdcardTripleCalibrationPath, "camera.xml");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // FileOutputStream truncates an existing file, so each call replaces the previous
            // camera.xml.
            FileOutputStream fos = new FileOutputStream(file);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(fos, "utf-8");
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, "Cameras");
            //Camera 4_0
            serializer.startTag(null, "Camera");
            serializer.attribute(null, "id", "4_0");

            serializer.startTag(null, "AfDac");
            serializer.text("" + mMainCameraDacValue);
            serializer.endTag(null, "AfDac");

            serializer.startTag(null, "OisX");
            serializer.text("" + mMainCameraOisXHallValue);
            serializer.endTag(null, "OisX");

            serializer.startTag(null, "OisY");
            serializer.text("" + mMainCameraOisYHallValue);
            serializer.endTag(null, "OisY");

            serializer.endTag(null, "Camera");

            //Camera4_2
            serializer.startTag(null, "Camera");
            serializer.attribute(null, "id", "4_2");

            serializer.startTag(null, "AfDac");
            serializer.text("" + mWideCameraDacValue);
            serializer.endTag(null, "AfDac");

            serializer.startTag(null, "OisX");
            serializer.text("" + 0);
            serializer.endTag(null, "OisX");

            serializer.startTag(null, "OisY");
            serializer.text("" + 0);
            serializer.endTag(null, "OisY");

            serializer.endTag(null, "Camera");

            serializer.endTag(null, "Cameras");
            serializer.endDocument();
            fos.close();
        } catch (Exception e) {
            CameraLog.infoWithThrowable(TAG, "saveCamera4Params", e);
        }
    }

    /**
     * Same layout as saveCamera4Params for the main/tele pair: entry "5_0" carries the main values
     * and entry "5_3" carries the tele DAC and the tele hall X/Y.
     */
    public void saveCamera5Params() {
        try {
            File file = new File(mSdcardTripleCalibrationPath, "camera.xml");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            FileOutputStream fos = new FileOutputStream(file);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(fos, "utf-8");
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, "Cameras");
            //Camera 5_0
            serializer.startTag(null, "Camera");
            serializer.attribute(null, "id", "5_0");

            serializer.startTag(null, "AfDac");
            serializer.text("" + mMainCameraDacValue);
            serializer.endTag(null, "AfDac");

            serializer.startTag(null, "OisX");
            serializer.text("" + mMainCameraOisXHallValue);
            serializer.endTag(null, "OisX");

            serializer.startTag(null, "OisY");
            serializer.text("" + mMainCameraOisYHallValue);
            serializer.endTag(null, "OisY");

            serializer.endTag(null, "Camera");

            //Camera 5_3
            serializer.startTag(null, "Camera");
            serializer.attribute(null, "id", "5_3");

            serializer.startTag(null, "AfDac");
            serializer.text("" + mTeleCameraDacValue);
            serializer.endTag(null, "AfDac");

            serializer.startTag(null, "OisX");
            serializer.text("" + mTeleCameraOisXHallValue);
            serializer.endTag(null, "OisX");

            serializer.startTag(null, "OisY");
            serializer.text("" + mTeleCameraOisYHallValue);
            serializer.endTag(null, "OisY");

            serializer.endTag(null, "Camera");

            serializer.endTag(null, "Cameras");
            serializer.endDocument();
            fos.close();
        } catch (Exception e) {
            CameraLog.infoWithThrowable(TAG, "saveCamera5Params", e);
        }
    }

    /**
     * Starts two looper threads. Both handlers accept MSG_CALCULATION, but the calculation button
     * posts only to the RGB handler, and the tele handler otherwise serves the sub image listener.
     */
    public void startBackgroundThread() {
        CameraLog.debug(TAG, "startDualBackgroundThread");
        mRgbBackgroundThread = new HandlerThread("CameraRgbBackground");
        mRgbBackgroundThread.start();
        mRgbBackgroundHandler = new Handler(mRgbBackgroundThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == MSG_CALCULATION) {
                    // The Integer in msg.obj is unboxed into the calibration type set by the
                    // calculation button.
                    doCalculation((Integer) msg.obj);
                }
            }
        };

        mTeleBackgroundThread = new HandlerThread("CameraTeleBackground");
        mTeleBackgroundThread.start();
        mTeleBackgroundHandler = new Handler(mTeleBackgroundThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == MSG_CALCULATION) {
                    doCalculation((Integer) msg.obj);
                }
            }
        };
    }

    /**
     * Quits each thread and drops its handler reference; null checks make a repeated call do
     * nothing.
     */
    public void stopBackgroundThread() {
        if (mRgbBackgroundThread != null) {
            CameraLog.debug(TAG, "stopRgbBackgroundThread");
            mRgbBackgroundThread.quitSafely();
            mRgbBackgroundThread = null;
            mRgbBackgroundHandler = null;
        }

        if (mTeleBackgroundThread != null) {
            CameraLog.debug(TAG, "stopTeleBackgroundThread");
            mTeleBackgroundThread.quitSafely();
            mTeleBackgroundThread = null;
            mTeleBackgroundHandler = null;
        }
    }

    /**
     * The null check and reset mean a second call without a new registration does nothing.
     */
    public void unregisterMmiRegister() {
        CameraLog.info(TAG, "unregisterMmiRegister");
        if (mMmiReceiver != null) {
            unregisterReceiver(mMmiReceiver);
            mMmiReceiver = null;
        }
    }

    //common method to read general configure
    public void updateState() {
        mInitializedDacState = DAC_STATUS_UNASSIGNED;
        //common setting for configure file.
        if (11 == mCameraType) {
            mWidePicWidth = mThirdRearSize.getWidth();
            mWidePicHeight = mThirdRearSize.getHeight();
            mSdcardTripleCalibrationPath = SDCARD_TRIPLE_CALIBRATION_MT_PATH;
            ensureTripleCalibrationDirectoryExist();
            File configFile = new File(mSdcardTripleCalibrationPath + CALIBRATION_CONFIGURE);
            if (!configFile.exists()) {
                CameraUtils.copyAssetFile(this,
                        ASSETS_TRIPLE_CALIBRATION_MT_PARAM_FOLDER,
                        CALIBRATION_CONFIGURE, mSdcardTripleCalibrationPath);

            }
            File inputParamFile = new File(mSdcardTripleCalibrationPath + INPUT_PARAMS);
            if (!(inputParamFile.exists())) {
                CameraUtils.copyAssetFile(this,
                        ASSETS_TRIPLE_CALIBRATION_MT_PARAM_FOLDER,
                        INPUT_PARAMS, mSdcardTripleCalibrationPath);
            }
        } else if (8 == mCameraType) {
            mWidePicWidth = mSecondRearSize.getWidth();
            mWidePicHeight = mSecondRearSize.getHeight();
            mSdcardTripleCalibrationPath = SDCARD_TRIPLE_CALIBRATION_MW_PATH;
            ensureTripleCalibrationDirectoryExist();
            File configFile = new File(mSdcardTripleCalibrationPath + CALIBRATION_CONFIGURE);
            if (!configFile.exists()) {
                CameraUtils.copyAssetFile(this,
                        ASSETS_TRIPLE_CALIBRATION_MW_PARAM_FOLDER,
                        CALIBRATION_CONFIGURE, mSdcardTripleCalibrationPath);
            }
            File inputParamFile = new File(mSdcardTripleCalibrationPath + INPUT_PARAMS);
            if (!(inputParamFile.exists())) {
                CameraUtils.copyAssetFile(this,
                        ASSETS_TRIPLE_CALIBRATION_MW_PARAM_FOLDER,
                        INPUT_PARAMS, mSdcardTripleCalibrationPath);
            }
        } else {
            ensureTripleCalibrationDirectoryExist();
        }
    }

    /**
     * mkdirs also creates missing parents, so the full sdcard path is built at once.
     */
    private void ensureTripleCalibrationDirectoryExist() {
        File saveFileDirectory = new File(mSdcardTripleCalibrationPath);
        if (!saveFileDirectory.exists()) {
            saveFileDirectory.mkdirs();
        }
    }

    // MMI Camera Broadcast Event processing
    private class MMIReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            CameraLog.info(TAG, "onReceive, action: " + action);
            if ("com.oplus.engineercamera.action.TRIPLE_CALIBRATION_MAIN_WIDE_NEGATIVE_CAPTURE".equals(action)) {
                mCaptureL.performClick();
            } else if ("com.oplus.engineercamera.action.TRIPLE_CALIBRATION_MAIN_WIDE_ZERO_CAPTURE".equals(action)) {
                mCaptureM.performClick();
            } else if ("com.oplus.engineercamera.action.TRIPLE_CALIBRATION_MAIN_WIDE_POSITIVE_CAPTURE".equals(action)) {
                mCaptureR.performClick();
            } else if ("com.oplus.engineercamera.action.TRIPLE_CALIBRATION_MAIN_WIDE_CALCULATION".equals(action)
                    || "com.oplus.engineercamera.action.TRIPLE_CALIBRATION_MAIN_TELE_CALCULATION".equals(action)) {
                mCalculationBtn.performClick();
            } else if ("com.oplus.engineercamera.action.EXIT".equals(action)) {
                finish();
            }
        }
    }
}
