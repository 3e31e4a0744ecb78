/*
 * Runs a factory calibration of the rear RGB, TELE and time-of-flight cameras, taking frames at
 * three angles and then feeding all of them to the native calibration routine. The operator
 * presses a capture button, or a broadcast presses it, and that sends DUAL_CAMERA_CAPTURE to
 * mHandler. On the very first press the autofocus DAC values are read from a preview result and
 * locked before the RGB and TELE raw frames are taken. saveDualFrame writes both frames to the SD
 * card folder; once both files exist the TOF camera (id 3) opens, captures one frame at the same
 * angle, and control returns to the dual camera. The calculation button runs TOFTriCalibration on
 * a background HandlerThread, posts pass or fail back to the UI thread, and onPause reports
 * sTestPass. The DAC state, mAngle and the two image paths are shared by the UI handler, the
 * preview callback and the image listeners, so one angle's capture must finish before the next
 * angle is chosen.
 */
package com.oppo.engineermode.camera.toftest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureRequest.Builder;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.heytap.compat.os.SystemPropertiesNative;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.modeltest.ModelTestBaseActivity;
import com.oplus.engineercamera.callback.CaptureCallback;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

public class TOFCalibrationTest extends ModelTestBaseActivity {
    private static final String TAG = TOFTest.class.getName();

    /**
     * Width and height of the RAW_SENSOR readers created in onCreate: the first for RGB frames,
     * the second for TELE frames.
     */
    private static final Size REAR_CAMERA_SIZE = new Size(4032, 3024);
    private static final Size SECOND_REAR_CAMERA_SIZE = new Size(2560, 1920);
    private static final Size TOF_CAMERA_SIZE = new Size(480, 180);

    /**
     * Working folder for every step: the configuration copied from assets, the RGB and TELE frames
     * saved per angle, the folder handed to captureTofCamera, and the input and output paths given
     * to the calibration routine.
     */
    public static final String SDCARD_TOF_CALIBRATION_PATH = "/sdcard/tof_calibration/";

    private static final String STEREO_PARAMS_PATH = "persist/camera/";

    /**
     * A relative path with no leading slash, so java.io.File resolves it against the process
     * working directory; getCalibrationData reads the TOF values from this file.
     */
    private static final String TOF_CAM_BIN_PATH = STEREO_PARAMS_PATH + "dualcam_def_cal.bin";
    private static final String TOF_CALIBRATION_CONFIGURE = "OPPOTofcalibrationCfg.xml";
    private static final String ASSETS_TOF_CALIBRATION_PARAM_FOLDER = "tof_calibration_param";
    private static final int MSG_CALCULATION = 0x0;
    private static final int FOCUS_WAITING_TIME = 3000;
    private static final int CAPTURE_WAITING_TIME = 2000;

    private static final String HANDLER_THREAD_NAME = "calibration calculate thread";
    private static final String CHMOD_777 = "chmod 777";

    /**
     * These values become part of the saved frame names, e.g. NEGATIVE_POSITION gives
     * RGB1_-20.raw, which must match the names listed in the calculation handler.
     */
    private static final int ZERO_POSITION = 0;
    private static final int POSITIVE_POSITION = 20;
    private static final int NEGATIVE_POSITION = -20;

    private static final String DUAL_IMG_SUFFIX = ".raw";

    /**
     * Each reader holds at most three images, so saveDualFrame closes every image it acquires to
     * keep the queue from filling.
     */
    private static final int MAX_IMAGES = 3;

    /**
     * One TOF frame is taken per angle. TOF_CAPTURE_ACTION is the launch action that makes the
     * activity open the TOF camera directly and finish after that single capture.
     */
    private static final int TOF_CAPTURE_NUM = 1;
    private static final String TOF_CAPTURE_ACTION =
            "com.oplus.engineercamera.action.TOFCalibrationTest.TOF_CALIBRATION_TOF_CAPTURE";

    private static final int TOF_CALIBRATION_PIC_COUNT = 0;
    private static final int DUAL_CAMERA_OPEN = 0x0;
    private static final int TOF_CAMERA_OPEN = 0x2;

    private static final int DUAL_CAMERA_CAPTURE = 0x1;
    /**
     * DAC lock states. UNASSIGNED (0xffffffff, which is -1 as an int) holds until the first
     * capture press, ASSIGNING while waiting for a preview result to read the values, and ASSIGNED
     * once they are locked; no shown code moves the state back.
     */
    private static final int DAC_STATUS_ASSIGNING = 0x0;
    private static final int DAC_STATUS_ASSIGNED = 0x1;
    private static final int DAC_STATUS_UNASSIGNED = 0xffffffff;

    /**
     * Values written to the vendor aperture key: checking the F1 radio button gives 1500, and any
     * other choice in the group gives 2400.
     */
    private static final int APERTURE_TYPE_1 = 1500;
    private static final int APERTURE_TYPE_2 = 2400;

    private static final int TOF_CAMERA_MODE_1 = 0X01;
    private static final int TOF_CAMERA_MODE_2 = 0X02;

    private static final float LENS_ENABLED = 1.0f;

    private TOFCamera mCameraManager = null;

    private Button mCaptureL = null;
    private Button mCaptureM = null;
    private Button mCaptureR = null;
    private Button mCalculation = null;
    private TextureView mTextureView = null;
    private RadioGroup mAperturelayout = null;
    private RadioGroup mModelayout = null;
    private RadioButton mApertureF1 = null;
    private RadioButton mTofWorkMode1 = null;
    /**
     * Result read by onPause: -1 until calculated and again each time a calculation starts, 1
     * after success, 0 after failure; onPause treats anything but 1 as a failure. Being static, it
     * outlives this activity instance.
     */
    public static int sTestPass = -1;
    private ImageReader mRGBImageReader = null;
    private ImageReader mTELEImageReader = null;
    private ImageReader mTOFImageReader = null;
    /**
     * Angle of the current capture. It names the saved frames and is handed to the camera manager
     * again just before the TOF capture.
     */
    private int mAngle = 0;
    private MMIReceiver mMmiReceiver = null;
    private ContentResolver mContentResolver = null;
    private boolean mbCaptureRaw = false;

    /**
     * DAC values read once from the first preview result. They are then written back on every
     * dual-camera preview so focus stays fixed across all three angles, and the calculation
     * receives them too.
     */
    private int mMainCameraDacValue = 0;
    private int mSubCameraDacValue = 0;
    private int mInitializedDacState = DAC_STATUS_UNASSIGNED;

    /**
     * Created lazily on the first calculation press and torn down in onDestroy.
     */
    private Handler mCalculateHandler = null;
    private HandlerThread mCalculateHandlerThread = null;
    private TextView mResultView = null;

    /**
     * Target files of the current dual capture; saveDualFrame writes to them and checks that both
     * exist before switching to the TOF camera.
     */
    private String mTeleImagePath = null;
    private String mRgbImagePath = null;

    private Activity mActivity = null;
    private boolean mbInModelTest = false;

    /**
     * Only the F1 button has a listener, so picking another button in the group fires it with
     * isChecked false, which sets APERTURE_TYPE_2.
     */
    private void initApertureView() {
        mAperturelayout = (RadioGroup) findViewById(R.id.aperture_group);
        mApertureF1 = (RadioButton) findViewById(R.id.aperture_f1);
        mApertureF1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setApertureValue(APERTURE_TYPE_1);
                } else {
                    setApertureValue(APERTURE_TYPE_2);
                }
            }
        });
    }

    /**
     * Starts the worker thread and its handler only when missing, so repeated calculation presses
     * reuse one thread.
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
                    // Runs on the worker thread, so the native calibration does not hold the UI
                    // thread; only the result display is posted back.
                    if (msg.what == MSG_CALCULATION) {
                        final TOFTriCalibration cameraCalibration = new TOFTriCalibration();
                        // Names are relative to the folder passed as calibBinPath: three RGB,
                        // three TOF and three TELE frames, each in the order 0, 20, -20. The RGB
                        // and TELE names match what the DUAL_CAMERA_CAPTURE case writes, e.g.
                        // angle 20 gives RGB1_20.raw.
                        String imagePath[] = {
                                "RGB1_0.raw",
                                "RGB1_20.raw",
                                "RGB1_-20.raw",
                                "TOF1_0.raw",
                                "TOF1_20.raw",
                                "TOF1_-20.raw",
                                "TELE1_0.raw",
                                "TELE1_20.raw",
                                "TELE1_-20.raw",
                        };
                        int imgNum = imagePath.length;
                        // Three DAC slots: the main camera value goes first, the sub camera value
                        // last, and the middle slot stays 0.
                        int dacData[] = {0, 0, 0};
                        dacData[0] = mMainCameraDacValue;
                        dacData[2] = mSubCameraDacValue;
                        int dacNum = dacData.length;
                        String calibCfgPath = SDCARD_TOF_CALIBRATION_PATH + TOF_CALIBRATION_CONFIGURE;
                        final TofCamIntrin tofCamIntrin = new TofCamIntrin();
                        CalibrationParam cameraParam = new CalibrationParam();
                        // If the persist folder, the bin file or its contents are missing,
                        // getCalibrationData returns early and every value copied below stays 0.
                        getCalibrationData(cameraParam);
                        tofCamIntrin.fx = cameraParam.mTOFFX;
                        tofCamIntrin.fy = cameraParam.mTOFFY;
                        tofCamIntrin.cx = cameraParam.mTOFCX;
                        tofCamIntrin.cy = cameraParam.mTOFCY;
                        tofCamIntrin.k1 = cameraParam.mTOFK1;
                        tofCamIntrin.k2 = cameraParam.mTOFK2;
                        tofCamIntrin.k3 = cameraParam.mTOFK3;
                        tofCamIntrin.k4 = cameraParam.mTOFK4;
                        tofCamIntrin.p1 = cameraParam.mTOFP1;
                        tofCamIntrin.p2 = cameraParam.mTOFP2;
                        String calibBinPath = SDCARD_TOF_CALIBRATION_PATH;
                        String calibBinSavePath = STEREO_PARAMS_PATH;
                        String engineerOutPath = SDCARD_TOF_CALIBRATION_PATH;
                        CameraLog.verbose(TAG, "handleMessage, calibBinSavePath: " + calibBinSavePath);
                        // The configuration is the SD card copy made in onCreate, frames and
                        // engineer output use the SD card folder, and the persist folder is passed
                        // as the save location. A return value of 0 means success.
                        final int result = cameraCalibration.tofDoCalibration(calibCfgPath, calibBinPath,
                                imagePath, imgNum, dacData, dacNum, tofCamIntrin, 0, engineerOutPath,
                                calibBinSavePath, SDCARD_TOF_CALIBRATION_PATH);
                        // The result view and the test callbacks are touched only on the UI
                        // thread.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Any non-zero code counts as a failure and is shown after the
                                // fail text, e.g. a code of 3 shows the fail string followed by "
                                // 3".
                                if (result == 0) {
                                    sTestPass = 1;
                                    mResultView.setText(getResources().getString(R.string.pass));
                                } else {
                                    sTestPass = 0;
                                    mResultView.setText(getResources().getString(R.string.fail) + " " + result);
                                }
                                // In model test mode the result is reported as soon as it is
                                // known, and onPause reports it again from sTestPass.
                                if (mbInModelTest) {
                                    if (result == 0) {
                                        onTestPassed();
                                    } else {
                                        onTestFailed();
                                    }
                                }
                            }
                        });
                    }
                }
            };
        }
    }

    /**
     * Same pattern as initApertureView: checking mode 1 writes work mode 1, and choosing any other
     * button writes mode 2.
     */
    private void initTOFModeView() {
        mModelayout = (RadioGroup) findViewById(R.id.mode_group);
        mTofWorkMode1 = (RadioButton) findViewById(R.id.tof_mode1);
        mTofWorkMode1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setTOFCameraMode(TOF_CAMERA_MODE_1);
                } else {
                    setTOFCameraMode(TOF_CAMERA_MODE_2);
                }
            }
        });
    }

    /**
     * Built during field initialization on the UI thread, so every message below runs there. It
     * switches between the dual rear camera and the TOF camera and starts dual captures.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            CameraLog.info(TAG, "handleMessage, msg.what: " + msg.what);
            switch (msg.what) {
                // Sent after a TOF capture completes; stopping first releases the TOF camera
                // before the dual rear camera is opened again.
                case DUAL_CAMERA_OPEN:
                    mCameraManager.stopCamera();
                    mCameraManager.setCameraId(Camera2Characteristics.getDualRearCameraId());
                    mCameraManager.openCamera();
                    break;
                case DUAL_CAMERA_CAPTURE:
                    // Files left from an earlier capture at this angle are removed so the
                    // both-files check in saveDualFrame only passes on fresh frames.
                    mRgbImagePath = SDCARD_TOF_CALIBRATION_PATH + "RGB1_" + mAngle + DUAL_IMG_SUFFIX;
                    File rgbfile = new File(mRgbImagePath);
                    if (rgbfile.exists()) {
                        rgbfile.delete();
                    }
                    mTeleImagePath = SDCARD_TOF_CALIBRATION_PATH + "TELE1_" + mAngle + DUAL_IMG_SUFFIX;
                    File telefile = new File(mTeleImagePath);
                    if (telefile.exists()) {
                        telefile.delete();
                    }
                    // The first capture press only arms the DAC read. The next completed preview
                    // result in mPreviewCallback reads and locks the DAC values and then starts
                    // the dual capture itself. Later presses capture at once with the locked
                    // values.
                    if (mInitializedDacState == DAC_STATUS_UNASSIGNED) {
                        mInitializedDacState = DAC_STATUS_ASSIGNING;
                    } else {
                        mCameraManager.captureDualCamera();
                    }
                    break;
                // Sent by saveDualFrame once both frames of this angle are on disk.
                case TOF_CAMERA_OPEN:
                    mCameraManager.stopCamera();
                    // 3 is the TOF camera id
                    mCameraManager.setCameraId(3);
                    mCameraManager.openCamera();
                    break;
                default:
                    break;
            }
        }
    };

    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return true;
        }

        // Opens the camera only once the preview surface exists; onResume installs this listener
        // when the texture is not yet available.
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            CameraLog.debug(TAG, "onSurfaceTextureAvailable");
            mCameraManager.openCamera();
        }
    };

    /**
     * The preview view fills the screen and is created in code, so it exists before TOFCamera is
     * constructed with it in onCreate.
     */
    private void initTextureView() {
        int width = CameraUtils.getScreenWidth(this);
        int height = CameraUtils.getScreenHeight(this);
        FrameLayout container = (FrameLayout) findViewById(R.id.camera_preview_layout);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(width, height);
        mTextureView = new TextureView(this);
        container.addView(mTextureView, containerParams);
        CameraLog.verbose(TAG, "initTextureView, width: " + width +
                ", height: " + height);
    }

    /**
     * Each capture action maps to one capture button and the calculation action to the calculation
     * button (see handleBroadcast), so remote control follows the same path as a tap. Registered
     * in onResume and removed in onPause.
     */
    private void registerMmiReceiver() {
        CameraLog.verbose(TAG, "registerMmiReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.oplus.engineercamera.action.TOF_CALIBRATION_NEGATIVE_CAPTURE");
        filter.addAction("com.oplus.engineercamera.action.TOF_CALIBRATION_ZERO_CAPTURE");
        filter.addAction("com.oplus.engineercamera.action.TOF_CALIBRATION_POSITIVE_CAPTURE");
        filter.addAction("com.oplus.engineercamera.action.TOF_CALIBRATION_CALCULATION");
        filter.addAction("com.oplus.engineercamera.action.EXIT");
        mMmiReceiver = new MMIReceiver();
        registerReceiver(mMmiReceiver, filter);
    }

    /**
     * Vendor keys are not public constants, so the key is found by name among the keys of a
     * request built from the current preview builder. If no key matches, nothing is set but the
     * preview is still restarted.
     */
    private void setApertureValue(final int apertureType) {
        CaptureRequest.Builder previewBuilder = mCameraManager.getCaptureRequestBuilder();
        CaptureRequest captureRequest = previewBuilder.build();
        List<CaptureRequest.Key<?>> requestKeyList = captureRequest.getKeys();
        for (CaptureRequest.Key key : requestKeyList) {
            String keyName = key.getName();
            if (keyName.contains("com.oplus.iris.aperture.value")) {
                CaptureRequest.Key<int[]> builderKey = key;
                // Read back only for the log line.
                previewBuilder.set(builderKey, new int[]{apertureType});
                int[] apertureValue = previewBuilder.get(builderKey);
                int aperturevalue = apertureValue[0];
                CameraLog.verbose(TAG, "setApertureValue, "
                        + "apertureType: " + aperturevalue);
            }
        }
        mCameraManager.restartPreview();
    }

    /**
     * Same key lookup as setApertureValue, but it writes a one-byte work mode: 1 for
     * TOF_CAMERA_MODE_1 and 2 for any other value.
     */
    private void setTOFCameraMode(final int tofCameraMode) {
        CaptureRequest.Builder previewBuilder = mCameraManager.getCaptureRequestBuilder();
        CaptureRequest captureRequest = previewBuilder.build();
        List<CaptureRequest.Key<?>> requestKeyList = captureRequest.getKeys();
        for (CaptureRequest.Key key : requestKeyList) {
            String keyName = key.getName();
            if (keyName.contains("com.oplus.tof.control.work.mode")) {
                CaptureRequest.Key<byte[]> builderKey = key;
                byte[] setTofMode = new byte[1];
                if (tofCameraMode == TOF_CAMERA_MODE_1) {
                    setTofMode[0] = (byte) 01;
                    previewBuilder.set(builderKey, setTofMode);
                } else {
                    setTofMode[0] = (byte) 02;
                    previewBuilder.set(builderKey, setTofMode);
                }
                byte[] TofMode = previewBuilder.get(builderKey);
                byte TofModevalue = TofMode[0];
                CameraLog.verbose(TAG, "setTOFCameraMode, "
                        + "workMode: " + TofModevalue);
            }
        }
        mCameraManager.restartPreview();
    }

    /**
     * Acts only while the DAC state is ASSIGNING, which is the first preview result after the
     * first capture press; every other result just logs.
     */
    private CameraCaptureSession.CaptureCallback mPreviewCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            CameraLog.info(TAG, "onCaptureCompleted");
            if (mInitializedDacState == DAC_STATUS_ASSIGNING) {
                List<CaptureResult.Key<?>> requestKeyList = result.getKeys();
                for (CaptureResult.Key key : requestKeyList) {
                    String keyName = key.getName();
                    // Entry 0 is taken as the main camera DAC and entry 1 as the sub camera DAC.
                    // If the key is absent or empty, the previous values (initially 0) are kept.
                    if (keyName.contains("com.oplus.af.dac.value")) {
                        CaptureResult.Key<int[]> resultKey = key;
                        if (result.get(resultKey) != null) {
                            if (result.get(resultKey).length > 0) {
                                mMainCameraDacValue = result.get(resultKey)[0];
                                mSubCameraDacValue = result.get(resultKey)[1];
                                CameraLog.verbose(TAG, "onCaptureCompleted, "
                                        + "mMainCameraDacValue: " + mMainCameraDacValue
                                        + ", mSubCameraDacValue: " + mSubCameraDacValue);
                            }
                        }
                    }
                }
                // Set to ASSIGNED before the preview restarts, so this branch does not run again
                // and onPreviewDone reapplies the values on later previews.
                mInitializedDacState = DAC_STATUS_ASSIGNED;
                CaptureRequest.Builder previewBuilder = mCameraManager.getCaptureRequestBuilder();
                CaptureRequest captureRequest = previewBuilder.build();
                List<CaptureRequest.Key<?>> builderKeyList = captureRequest.getKeys();
                for (CaptureRequest.Key key : builderKeyList) {
                    String keyName = key.getName();
                    if (keyName.contains("com.oplus.af.set.dac.value")) {
                        CaptureRequest.Key<int[]> builderKey = key;
                        try {
                            // Autofocus is switched off so the lens stays at the written DAC
                            // positions; onPreviewDone applies the same pair to every later
                            // dual-camera preview.
                            previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                            previewBuilder.set(builderKey,
                                    new int[]{mMainCameraDacValue, mSubCameraDacValue});
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        CameraLog.verbose(TAG, "onCaptureCompleted, "
                                + "mMainCameraDacValue: " + mMainCameraDacValue
                                + ", mSubCameraDacValue: " + mSubCameraDacValue);
                    }
                }
                mCameraManager.restartPreview();
                try {
                    // Waits FOCUS_WAITING_TIME (3000 ms) on the callback's thread before the dual
                    // capture, giving the restarted preview with fixed DAC values time to run.
                    Thread.sleep(FOCUS_WAITING_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mCameraManager.captureDualCamera();
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
                                        CaptureResult partialResult) {
            CameraLog.debug(TAG, "onCaptureProgressed");
        }
    };

    /**
     * Listener for camera state changes.
     */
    private CaptureCallback mOnCameraStateListener = new CaptureCallback() {

        @Override
        public void onBeforeOpenCamera(String cameraId) {
        }

        @Override
        public void onBeforeCapture(String cameraId, Builder previewBuilder) {
            CameraLog.verbose(TAG, "onBeforeCapture");
        }

        @Override
        public void onBeforeVideo(String cameraId, Builder previewBuilder) {
        }

        @Override
        public void onBeforePreview(String cameraId, Builder previewBuilder) {
            CameraLog.verbose(TAG, "onBeforePreview");
        }

        // Runs after each preview start. For the dual rear camera it reapplies the locked DAC pair
        // once assigned. For camera 3 it takes the TOF frame at the current angle at once, so
        // opening the TOF camera is enough to trigger its capture.
        @Override
        public void onPreviewDone(String cameraId, Builder previewBuilder) {
            CameraLog.verbose(TAG, "onPreviewDone");
            if (Camera2Characteristics.getDualRearCameraId() == Integer.parseInt(cameraId)) {
                if (mInitializedDacState == DAC_STATUS_ASSIGNED) {
                    CaptureRequest captureRequest = previewBuilder.build();
                    List<CaptureRequest.Key<?>> requestKeyList = captureRequest.getKeys();
                    for (CaptureRequest.Key key : requestKeyList) {
                        String keyName = key.getName();
                        if (keyName.contains("com.oplus.af.set.dac.value")) {
                            CaptureRequest.Key<int[]> builderKey = key;
                            try {
                                previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                                previewBuilder.set(builderKey,
                                        new int[]{mMainCameraDacValue, mSubCameraDacValue});
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            CameraLog.verbose(TAG, "onPreviewDone, "
                                    + "mMainCameraDacValue: " + mMainCameraDacValue
                                    + ", mSubCameraDacValue: " + mSubCameraDacValue);
                        }
                    }
                    mCameraManager.restartPreview();
                }
            }
            if (3 == Integer.parseInt(cameraId)) {
                mCameraManager.setCalibrateCaptureAngle(mAngle);
                mCameraManager.captureTofCamera(SDCARD_TOF_CALIBRATION_PATH, TOF_CAPTURE_NUM);
            }
        }

        @Override
        public void onVideoDone(String cameraId, Builder previewBuilder) {
        }

        @Override
        public void onCaptureDone(String cameraId, Builder previewBuilder) {
            CameraLog.verbose(TAG, "onCaptureDone");
            // When the activity was launched with TOF_CAPTURE_ACTION, it ends after that single
            // TOF frame instead of returning to the dual camera.
            if (3 == Integer.parseInt(cameraId) && TOF_CAPTURE_ACTION.equals(getIntent().getAction())) {
                finish();
            } else if (3 == Integer.parseInt(cameraId)) {
                // back to the RGB and TELE cameras for the next angle
                mHandler.sendEmptyMessage(DUAL_CAMERA_OPEN);
            }
        }

        @Override
        public void onFailOpenCamera(String cameraId, Builder previewBuilder) {
            CameraLog.error(TAG, "onFailOpenCamera");
        }
    };

    /**
     * Plain holder filled by getCalibrationData with float fields for the RGB camera, the TOF
     * camera and six R/T values. Only the TOF fields are copied into TofCamIntrin by the
     * calculation, and all fields stay 0 when the bin file cannot be read.
     */
    public class CalibrationParam {
        public float mRGBWidth = 0;
        public float mRGBHeight = 0;
        public float mRGBFX = 0;
        public float mRGBFY = 0;
        public float mRGBCX = 0;
        public float mRGBCY = 0;
        public float mRGBK1 = 0;
        public float mRGBK2 = 0;
        public float mRGBK3 = 0;
        public float mRGBK4 = 0;
        public float mRGBP1 = 0;
        public float mRGBP2 = 0;

        public float mTOFWidth = 0;
        public float mTOFHeight = 0;
        public float mTOFFX = 0;
        public float mTOFFY = 0;
        public float mTOFCX = 0;
        public float mTOFCY = 0;
        public float mTOFK1 = 0;
        public float mTOFK2 = 0;
        public float mTOFK3 = 0;
        public float mTOFK4 = 0;
        public float mTOFP1 = 0;
        public float mTOFP2 = 0;

        public float mRX = 0;
        public float mRY = 0;
        public float mRZ = 0;
        public float mTX = 0;
        public float mTY = 0;
        public float mTZ = 0;
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread, where the button clicks
     * in handleBroadcast belong.
     */
    private class MMIReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            CameraLog.verbose(TAG, "MMIReceiver, onReceive action: " + intent.getAction());
            handleBroadcast(intent);
        }
    }

    /**
     * Saves one RGB or TELE frame of the dual capture; once both frames of this angle are saved,
     * the ToF camera takes its frame at the same angle.
     */
    private void saveDualFrame(ImageReader reader, String path) {
        // When no frame is available it returns at once, with nothing to close.
        Image image = reader.acquireNextImage();
        if (image == null) {
            return;
        }
        // A null path, meaning no capture was pressed yet, skips saving, but the image is still
        // closed so the reader's three slots are freed.
        if (path != null) {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            CameraUtils.dumpPreview(bytes, path);
            // The RGB and TELE frames arrive through separate listeners, so whichever one is saved
            // second finds both files and opens the TOF camera.
            if (new File(mRgbImagePath).exists() && new File(mTeleImagePath).exists()) {
                mHandler.sendEmptyMessage(TOF_CAMERA_OPEN);
            }
        }
        image.close();
    }

    /**
     * True only when the RGB and TELE frames for all three angles exist; the TOF frames are not
     * checked.
     */
    public boolean checkPortraitImageIntegrity() {
        File calibration_L1 = new File(SDCARD_TOF_CALIBRATION_PATH + "RGB1_-20.raw");
        File calibration_M1 = new File(SDCARD_TOF_CALIBRATION_PATH + "RGB1_0.raw");
        File calibration_R1 = new File(SDCARD_TOF_CALIBRATION_PATH + "RGB1_20.raw");
        File calibration_L2 = new File(SDCARD_TOF_CALIBRATION_PATH + "TELE1_-20.raw");
        File calibration_M2 = new File(SDCARD_TOF_CALIBRATION_PATH + "TELE1_0.raw");
        File calibration_R2 = new File(SDCARD_TOF_CALIBRATION_PATH + "TELE1_20.raw");

        if (calibration_L1.exists() && calibration_M1.exists() && calibration_R1.exists()
                && calibration_L2.exists() && calibration_M2.exists() && calibration_R2.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Fills cameraParam from the dual camera bin file; each of the three early returns leaves the
     * caller's fields at their defaults.
     */
    public void getCalibrationData(CalibrationParam cameraParam) {
        File persistCameraPath = new File(STEREO_PARAMS_PATH);
        if (!persistCameraPath.exists()) {
            CameraLog.error(TAG, "getCalibrationData, persistCameraPath is not exist," +
                    " so return");
            return;
        }

        File dualCameraBin = new File(TOF_CAM_BIN_PATH);
        if (!dualCameraBin.exists()) {
            CameraLog.error(TAG, "getCalibrationData, dualCameraBin is not exist," +
                    " so return");
            return;
        }

        byte[] calibBuff = CameraUtils.readFileBytes(TOF_CAM_BIN_PATH);

        if (calibBuff == null) {
            CameraLog.error(TAG, "getCalibrationData, calibBuff is null," +
                    " so return");
            return;
        }

        // The offsets come in pairs three apart, and consecutive fields abut, e.g. FX ends at 29
        // and FY starts at 30. Height sits before width in the file (18 versus 22), and the TOF
        // block repeats this layout from 6324.
        cameraParam.mRGBWidth = CameraUtils.parseBitsToInt(calibBuff, 22, 25);
        cameraParam.mRGBHeight = CameraUtils.parseBitsToInt(calibBuff, 18, 21);
        cameraParam.mRGBFX = CameraUtils.readFloatAt(calibBuff, 26, 29);
        cameraParam.mRGBFY = CameraUtils.readFloatAt(calibBuff, 30, 33);
        cameraParam.mRGBCX = CameraUtils.readFloatAt(calibBuff, 34, 37);
        cameraParam.mRGBCY = CameraUtils.readFloatAt(calibBuff, 38, 41);
        cameraParam.mRGBK1 = CameraUtils.readFloatAt(calibBuff, 42, 45);
        cameraParam.mRGBK2 = CameraUtils.readFloatAt(calibBuff, 46, 49);
        cameraParam.mRGBK3 = CameraUtils.readFloatAt(calibBuff, 50, 53);
        cameraParam.mRGBK4 = CameraUtils.readFloatAt(calibBuff, 54, 57);
        cameraParam.mRGBP1 = CameraUtils.readFloatAt(calibBuff, 58, 61);
        cameraParam.mRGBP2 = CameraUtils.readFloatAt(calibBuff, 62, 65);

        cameraParam.mTOFWidth = CameraUtils.parseBitsToInt(calibBuff, 6328, 6331);
        cameraParam.mTOFHeight = CameraUtils.parseBitsToInt(calibBuff, 6324, 6327);
        cameraParam.mTOFFX = CameraUtils.readFloatAt(calibBuff, 6332, 6335);
        cameraParam.mTOFFY = CameraUtils.readFloatAt(calibBuff, 6336, 6339);
        cameraParam.mTOFCX = CameraUtils.readFloatAt(calibBuff, 6340, 6343);
        cameraParam.mTOFCY = CameraUtils.readFloatAt(calibBuff, 6344, 6347);
        cameraParam.mTOFK1 = CameraUtils.readFloatAt(calibBuff, 6348, 6351);
        cameraParam.mTOFK2 = CameraUtils.readFloatAt(calibBuff, 6352, 6355);
        cameraParam.mTOFK3 = CameraUtils.readFloatAt(calibBuff, 6356, 6359);
        cameraParam.mTOFK4 = CameraUtils.readFloatAt(calibBuff, 6360, 6363);
        cameraParam.mTOFP1 = CameraUtils.readFloatAt(calibBuff, 6364, 6367);
        cameraParam.mTOFP2 = CameraUtils.readFloatAt(calibBuff, 6368, 6371);

        // The six R/T values continue the same back-to-back packing from 7909 to 7932.
        cameraParam.mRX = CameraUtils.readFloatAt(calibBuff, 7909, 7912);
        cameraParam.mRY = CameraUtils.readFloatAt(calibBuff, 7913, 7916);
        cameraParam.mRZ = CameraUtils.readFloatAt(calibBuff, 7917, 7920);
        cameraParam.mTX = CameraUtils.readFloatAt(calibBuff, 7921, 7924);
        cameraParam.mTY = CameraUtils.readFloatAt(calibBuff, 7925, 7928);
        cameraParam.mTZ = CameraUtils.readFloatAt(calibBuff, 7929, 7932);

    }

    /**
     * Unknown actions return before performClick, which matters because nextButton would still be
     * null; EXIT finishes without pressing anything.
     */
    protected void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        CameraLog.verbose(TAG, "handleBroadcast, action: " + action);
        Button nextButton = null;
        if (TextUtils.equals(action, "com.oplus.engineercamera.action.TOF_CALIBRATION_NEGATIVE_CAPTURE")) {
            nextButton = mCaptureL;
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.TOF_CALIBRATION_ZERO_CAPTURE")) {
            nextButton = mCaptureM;
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.TOF_CALIBRATION_POSITIVE_CAPTURE")) {
            nextButton = mCaptureR;
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.TOF_CALIBRATION_CALCULATION")) {
            nextButton = mCalculation;
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.EXIT")) {
            finish();
            return;
        } else {
            return;
        }
        // performClick runs the button's listener directly on this thread, so a broadcast capture
        // takes exactly the path of a tap.
        nextButton.performClick();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_tof_calibrate_test);
        // This extra decides whether results go through onTestPassed and onTestFailed or are
        // stored with saveSingleItemResult in onPause.
        mbInModelTest = getIntent().getBooleanExtra("model_test", false);
        mActivity = this;
        mResultView = (TextView) findViewById(R.id.tri_camera_calibration_result);
        File sdcard_camera = new File(SDCARD_TOF_CALIBRATION_PATH);
        if (!sdcard_camera.exists()) {
            sdcard_camera.mkdirs();
        }
        // Copied only when absent, so an existing configuration on the SD card is kept rather than
        // overwritten.
        File oldCalibrationConfigureFile = new File(SDCARD_TOF_CALIBRATION_PATH + TOF_CALIBRATION_CONFIGURE);
        if (!oldCalibrationConfigureFile.exists()) {
            CameraUtils.copyAssetFile(this, ASSETS_TOF_CALIBRATION_PARAM_FOLDER, TOF_CALIBRATION_CONFIGURE, SDCARD_TOF_CALIBRATION_PATH);
        }
        initApertureView();
        initTOFModeView();
        initTextureView();
        // The camera manager receives the preview view, the state and preview callbacks and the
        // two raw readers here; the camera itself is opened from onResume.
        mCameraManager = new TOFCamera(this, mTextureView);
        mCameraManager.setOnCameraStateListener(mOnCameraStateListener);
        mCameraManager.setPreviewCallback(mPreviewCallback);
        mCameraManager.setTestType(1);
        mContentResolver = getContentResolver();

        // rgb raw image reader
        mRGBImageReader = ImageReader.newInstance(REAR_CAMERA_SIZE.getWidth(),
                REAR_CAMERA_SIZE.getHeight(), ImageFormat.RAW_SENSOR, MAX_IMAGES);
        // Both listeners pass a null handler, so their callbacks arrive on the UI thread's looper,
        // the same thread as mHandler.
        mRGBImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                CameraLog.debug(TAG, "onImageAvailable, rgbYuv image avaible listener");
                saveDualFrame(reader, mRgbImagePath);
            }
        }, null);

        // tele raw image reader
        mTELEImageReader = ImageReader.newInstance(SECOND_REAR_CAMERA_SIZE.getWidth(),
                SECOND_REAR_CAMERA_SIZE.getHeight(), ImageFormat.RAW_SENSOR, MAX_IMAGES);
        mTELEImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                CameraLog.debug(TAG, "onImageAvailable, teleYuv image avaible listener");
                saveDualFrame(reader, mTeleImagePath);
            }
        }, null);
        // The third reader slot is left null; TOF frames are saved by captureTofCamera into the
        // folder path instead.
        mCameraManager.setCalibrateImageReader(mRGBImageReader, mTELEImageReader, null);

        mCaptureL = (Button) findViewById(R.id.tof_calibrate_left_capture);
        mCaptureL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each capture button follows the same steps: set the angle, publish index 1, 2 or
                // 3 (for -20, 0 and 20) in the calibration angle property, pass the angle to the
                // camera manager and queue DUAL_CAMERA_CAPTURE. A missing property API is only
                // logged.
                mAngle = NEGATIVE_POSITION;
                try {
                    SystemPropertiesNative.set("oppo.tof.tri.calibration.angle", "1");
                } catch (UnSupportedApiVersionException e) {
                    CameraLog.error(TAG, "onClick, exception: " + e.toString());
                }
                mCameraManager.setCalibrateCaptureAngle(mAngle);
                mHandler.sendEmptyMessage(DUAL_CAMERA_CAPTURE);
            }
        });
        mCaptureM = (Button) findViewById(R.id.tof_calibrate_middle_capture);
        mCaptureM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAngle = ZERO_POSITION;
                try {
                    SystemPropertiesNative.set("oppo.tof.tri.calibration.angle", "2");
                } catch (UnSupportedApiVersionException e) {
                    CameraLog.error(TAG, "onClick, exception: " + e.toString());
                }
                mCameraManager.setCalibrateCaptureAngle(mAngle);
                mHandler.sendEmptyMessage(DUAL_CAMERA_CAPTURE);
            }
        });
        mCaptureR = (Button) findViewById(R.id.tof_calibrate_right_capture);
        mCaptureR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAngle = POSITIVE_POSITION;
                try {
                    SystemPropertiesNative.set("oppo.tof.tri.calibration.angle", "3");
                } catch (UnSupportedApiVersionException e) {
                    CameraLog.error(TAG, "onClick, exception: " + e.toString());
                }
                mCameraManager.setCalibrateCaptureAngle(mAngle);
                mHandler.sendEmptyMessage(DUAL_CAMERA_CAPTURE);
            }
        });
        mCalculation = (Button) findViewById(R.id.tof_calibrate_calculation);
        mCalculation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset so onPause reports failure if the activity pauses before the calculation
                // finishes.
                sTestPass = -1;
                initCaculateHandlerThread();
                // Drops a request still waiting in the queue, so presses made before the worker
                // picks it up add only one run.
                mCalculateHandler.removeMessages(MSG_CALCULATION);
                mCalculateHandler.sendEmptyMessage(MSG_CALCULATION);
                mResultView.setText(getResources().getString(R.string.camera_calibration_result));
            }
        });
    }

    /**
     * The angle property returns to -1, and the worker thread quits after messages already due.
     * The fields are cleared so a later calculation would start a fresh thread.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            SystemPropertiesNative.set("oppo.tof.tri.calibration.angle", "-1");
        } catch (UnSupportedApiVersionException e) {
            CameraLog.error(TAG, "onDestroy, " + "exception: " + e.toString());
        }
        if (mCalculateHandlerThread != null) {
            mCalculateHandlerThread.quitSafely();
            mCalculateHandlerThread = null;
            mCalculateHandler = null;
        }
        CameraLog.info(TAG, "onDestory");
    }

    /**
     * Mirrors onResume: status property 0, camera stopped, receiver removed, then sTestPass is
     * reported. Outside model test it is stored as item result 1 for a pass and 3 otherwise.
     */
    @Override
    protected void onPause() {
        super.onPause();
        CameraLog.info(TAG, "onPause");
        try {
            SystemPropertiesNative.set("oppo.tof.tri.calibration.status", "0");
        } catch (UnSupportedApiVersionException e) {
            CameraLog.error(TAG, "onPause, exception: " + e.toString());
        }
        if (mCameraManager != null) {
            mCameraManager.stopCamera();
        }
        unregisterMmiRegister();
        if (mbInModelTest) {
            if (sTestPass == 1) {
                onTestPassed();
            } else {
                onTestFailed();
            }
        } else {
            if (sTestPass == 1) {
                CameraUtils.saveSingleItemResult(92, 1);
            } else {
                CameraUtils.saveSingleItemResult(92, 3);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so broadcasts are handled only while the
        // activity is resumed.
        registerMmiReceiver();
        CameraLog.info(TAG, "onResume");
        try {
            SystemPropertiesNative.set("oppo.tof.tri.calibration.status", "1");
        } catch (UnSupportedApiVersionException e) {
            CameraLog.error(TAG, "onResume, exception: " + e.toString());
        }
        if (mCameraManager != null) {
            // When launched with TOF_CAPTURE_ACTION, the activity starts on the TOF camera, so
            // onPreviewDone captures one TOF frame and onCaptureDone finishes.
            if (TOF_CAPTURE_ACTION.equals(getIntent().getAction())) {
                mCameraManager.setCameraId(3);
            } else {
                mCameraManager.setCameraId(Camera2Characteristics.getDualRearCameraId());
            }
            // If the texture already exists, e.g. when returning from a pause, the camera opens
            // now; otherwise mSurfaceTextureListener opens it once the surface is ready.
            if (mTextureView.isAvailable()) {
                mCameraManager.openCamera();
            } else {
                mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
            }
        }
    }

    public void unregisterMmiRegister() {
        CameraLog.verbose(TAG, "unregisterMmiRegister");
        // The field is cleared after unregistering, so a second call does nothing.
        if (mMmiReceiver != null) {
            unregisterReceiver(mMmiReceiver);
            mMmiReceiver = null;
        }
    }
}
