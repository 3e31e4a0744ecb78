/*
 * Runs a time-of-flight depth calibration in four capture steps and one calculation step. The
 * operator picks a modulation mode with a radio button. At each of four target distances, a button
 * writes a mode-and-distance code to a system property and asks TOFCamera for 13 depth captures;
 * onCaptureDone then stops the camera and shows a toast. The calibrate button runs the native
 * calibration over the working folder and, on a zero result, copies the produced file into the
 * persist camera folder. Broadcast actions, received only while the activity is resumed, drive the
 * same buttons and radio group.
 */
package com.oppo.engineermode.camera.toftest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.heytap.compat.os.SystemPropertiesNative;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;
import com.oplus.engineercamera.callback.CaptureCallback;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.utils.CameraUtils;

import java.io.File;
import java.io.IOException;

public class TOFDepthCalibrationTest extends Activity {
    private static final String TAG = TOFDepthCalibrationTest.class.getName();
    private TOFCamera mCameraManager = null;
    private TextureView mTextureView = null;
    private RadioGroup mModelayout = null;
    private Button mTofDepth400Test = null;
    private Button mTofDepth740Test = null;
    private Button mTofDepth1060Test = null;
    private Button mTofDepth1400Test = null;
    private Button mTofDepthCalibration = null;
    private RadioButton mTofWorkMode1 = null;
    /**
     * Distance in millimetres of the last capture button pressed; it is read only for the
     * onCaptureDone toast.
     */
    private int mDepthTestType = DEPTH_1400MM;

    private static final String SDCARD_TOF_DEPTH_CALIBRATE = "/sdcard/tof_depth_calibrate/";
    private static final String SDCARD_TOF_DEPTH_CALIBRATE_60HZ = "/sdcard/tof_depth_calibrate/60HZ";
    private static final String SDCARD_TOF_DEPTH_CALIBRATE_100HZ = "/sdcard/tof_depth_calibrate/100HZ";
    private static final String TOF_DEPTH_CALIBRATION_PARAM = "TOFCalibrationAlgorithm.xml";
    private static final String TOF_DEPTH_CAM_RESULT_PATH = "/sdcard/tof_depth_calibrate/sunny_calibration.mp";
    /**
     * Relative folder path; the calibration output is copied to tof_cal.bin inside it.
     */
    private static final String TOF_DEPTH_CAM_BIN_PERSIST_PATH = "persist/camera/";
    private static final String TOF_DEPTH_CAM_BIN_PATH = TOF_DEPTH_CAM_BIN_PERSIST_PATH + "tof_cal.bin";
    private static final int DEPTH_400MM = 400;
    private static final int DEPTH_740MM = 740;
    private static final int DEPTH_1060MM = 1060;
    private static final int DEPTH_1400MM = 1400;
    private static final String CHMOD_777 = "chmod 777";
    /**
     * Frame count passed to captureTofDepthCamera at each distance.
     */
    private static final int TOF_DEPTH_CALIBRATION_NUM = 13;
    /**
     * System property set to a mode-and-distance code before each capture and reset to -1 in
     * onPause.
     */
    private static final String PROP_TOF_DEPTH_CALIBRATION = "oppo.tof.depth.calibration";
    private static final String ACTION_TOF_DEPTH_CALIBRATION_60MHZ = "com.oplus.engineercamera.action.TOF_DEPTH_CALIBRATION_60MHZ";
    private static final String ACTION_TOF_DEPTH_CALIBRATION_100MHZ = "com.oplus.engineercamera.action.TOF_DEPTH_CALIBRATION_100MHZ";
    private static final String ACTION_TOF_DEPTH_CALIBRATION_1400MM_SHUTTER = "com.oplus.engineercamera.action.TOF_DEPTH_CALIBRATION_1400MM_SHUTTER";
    private static final String ACTION_TOF_DEPTH_CALIBRATION_1060MM_SHUTTER = "com.oplus.engineercamera.action.TOF_DEPTH_CALIBRATION_1060MM_SHUTTER";
    private static final String ACTION_TOF_DEPTH_CALIBRATION_740MM_SHUTTER = "com.oplus.engineercamera.action.TOF_DEPTH_CALIBRATION_740MM_SHUTTER";
    private static final String ACTION_TOF_DEPTH_CALIBRATION_400MM_SHUTTER = "com.oplus.engineercamera.action.TOF_DEPTH_CALIBRATION_400MM_SHUTTER";
    private static final String ACTION_TOF_DEPTH_CALIBRATION_CALCULATION = "com.oplus.engineercamera.action.TOF_DEPTH_CALIBRATION_CALCULATION";
    private static final String ACTION_EXIT = "com.oplus.engineercamera.action.EXIT";
    /**
     * Verdict of the current run: -1 after each capture button, 0 once calibration has been
     * attempted, and 1 only after the output file is copied to the persist path.
     */
    public static int sTestPass = -1;
    /**
     * Non-null only between registerMmiReceiver and unregisterMmiRegister.
     */
    private MMIReceiver mMmiReceiver = null;

    /**
     * Only tof_mode1 has a listener, so the frequency mode changes only when that button gains or
     * loses its check: checked selects 32795, unchecked 32794. Selecting tof_mode2 in the group
     * unchecks tof_mode1 and so reaches the 32794 branch.
     */
    private void initTOFModeView() {
        mModelayout = (RadioGroup) findViewById(R.id.mode_group);
        mTofWorkMode1 = (RadioButton) findViewById(R.id.tof_mode1);
        mTofWorkMode1.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mCameraManager.setCameraFrequencyMode(32795);
                } else {
                    mCameraManager.setCameraFrequencyMode(32794);
                }
            }
        });
    }

    /**
     * Adds a screen-sized TextureView; onCreate builds the TOFCamera on it, so this has to run
     * first.
     */
    private void initTextureView() {
        int width = CameraUtils.getScreenWidth(this);
        int height = CameraUtils.getScreenHeight(this);
        FrameLayout cameraView = findViewById(R.id.camera_preview_layout);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        mTextureView = new TextureView(this);
        cameraView.addView(mTextureView, params);
        CameraLog.verbose(TAG, "initTextureView, width: " + width + ", height: " + height);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_tof_depth_calibrate_test);
        File tofDepthCalibrateDir = new File(SDCARD_TOF_DEPTH_CALIBRATE);
        // Each working folder is created when absent, before anything is copied into it.
        if (!tofDepthCalibrateDir.exists() || tofDepthCalibrateDir.isFile()) {
            tofDepthCalibrateDir.mkdirs();
        }
        File tofDepthCalibrate60hzDir = new File(SDCARD_TOF_DEPTH_CALIBRATE_60HZ);
        if (!tofDepthCalibrate60hzDir.exists() || tofDepthCalibrate60hzDir.isFile()) {
            tofDepthCalibrate60hzDir.mkdirs();
        }
        File tofDepthCalibrate100hzDir = new File(SDCARD_TOF_DEPTH_CALIBRATE_100HZ);
        if (!tofDepthCalibrate100hzDir.exists() || tofDepthCalibrate100hzDir.isFile()) {
            tofDepthCalibrate100hzDir.mkdirs();
        }
        File calibrationAlgorithm = new File(SDCARD_TOF_DEPTH_CALIBRATE + TOF_DEPTH_CALIBRATION_PARAM);
        // The parameter XML is copied from assets only when missing, so a file already in the
        // folder is kept.
        if (!calibrationAlgorithm.exists()) {
            CameraUtils.copyAssetFile(this, "tof_depth_calibration_param", TOF_DEPTH_CALIBRATION_PARAM, SDCARD_TOF_DEPTH_CALIBRATE);
        }
        // The mode listener refers to mCameraManager, which is set two lines later; it only fires
        // on a tap or a broadcast after onCreate has finished.
        initTOFModeView();
        initTextureView();
        mCameraManager = new TOFCamera(this, mTextureView);
        // Starts in the mode that the tof_mode1 listener uses for its unchecked state.
        mCameraManager.setCameraFrequencyMode(32794);
        // Capture progress arrives through mOnCameraStateListener, whose onCaptureDone stops the
        // camera.
        mCameraManager.setOnCameraStateListener(mOnCameraStateListener);
        mTofDepth400Test = (Button) findViewById(R.id.tof_depth_400_test);
        mTofDepth400Test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDepthTestType = DEPTH_400MM;
                // Each distance button clears the previous verdict, writes its code, then starts
                // the capture. The four handlers differ only in distance and code pair: 1400 uses
                // 601/1001, 1060 uses 602/1002, 740 uses 603/1003, and 400 uses 604/1004, taking
                // the first code of each pair when tof_mode1 is checked.
                sTestPass = -1;
                try {
                    // A failure to set the property is only logged; the capture below still runs.
                    SystemPropertiesNative.set(PROP_TOF_DEPTH_CALIBRATION, mTofWorkMode1.isChecked() ? "604" : "1004");
                } catch (Exception e) {
                    CameraLog.error(TAG, "onClick, Exception: " + e.toString());
                }
                mCameraManager.captureTofDepthCamera(TOF_DEPTH_CALIBRATION_NUM);
            }
        });
        mTofDepth740Test = (Button) findViewById(R.id.tof_depth_740_test);
        mTofDepth740Test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDepthTestType = DEPTH_740MM;
                sTestPass = -1;
                try {
                    SystemPropertiesNative.set(PROP_TOF_DEPTH_CALIBRATION, mTofWorkMode1.isChecked() ? "603" : "1003");
                } catch (Exception e) {
                    CameraLog.error(TAG, "onClick, Exception: " + e.toString());
                }
                mCameraManager.captureTofDepthCamera(TOF_DEPTH_CALIBRATION_NUM);
            }
        });
        mTofDepth1060Test = (Button) findViewById(R.id.tof_depth_1060_test);
        mTofDepth1060Test.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDepthTestType = DEPTH_1060MM;
                sTestPass = -1;
                try {
                    SystemPropertiesNative.set(PROP_TOF_DEPTH_CALIBRATION, mTofWorkMode1.isChecked() ? "602" : "1002");
                } catch (Exception e) {
                    CameraLog.error(TAG, "onClick, Exception: " + e.toString());
                }
                mCameraManager.captureTofDepthCamera(TOF_DEPTH_CALIBRATION_NUM);
            }
        });
        mTofDepth1400Test = (Button) findViewById(R.id.tof_depth_1400_test);
        mTofDepth1400Test.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDepthTestType = DEPTH_1400MM;
                sTestPass = -1;
                try {
                    SystemPropertiesNative.set(PROP_TOF_DEPTH_CALIBRATION, mTofWorkMode1.isChecked() ? "601" : "1001");
                } catch (Exception e) {
                    CameraLog.error(TAG, "onClick, Exception: " + e.toString());
                }
                mCameraManager.captureTofDepthCamera(TOF_DEPTH_CALIBRATION_NUM);
            }
        });
        mTofDepthCalibration = (Button) findViewById(R.id.tof_depth_calibration);
        mTofDepthCalibration.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The static native method is called through an instance. All four arguments name
                // the same working folder, which holds the parameter XML copied in onCreate.
                TOFDepthCalibrationJNI test = new TOFDepthCalibrationJNI();
                String camera_param_path = SDCARD_TOF_DEPTH_CALIBRATE;
                String camera_input_path = SDCARD_TOF_DEPTH_CALIBRATE;
                String temperature_path = SDCARD_TOF_DEPTH_CALIBRATE;
                String camera_output_calibration_path = SDCARD_TOF_DEPTH_CALIBRATE;
                int depthCalibrationResult = test.TOFDepthCalibrationTest(camera_param_path, camera_input_path, temperature_path, camera_output_calibration_path);

                Toast.makeText(getApplication(), "tof depth calibrate reslut: " + depthCalibrationResult, Toast.LENGTH_LONG).show();
                // From here sTestPass stays 0 unless every later step succeeds; a nonzero native
                // result ends the flow at 0.
                sTestPass = 0;
                if (depthCalibrationResult != 0) {
                    return;
                }

                File depthCalibrationResultFile = new File(TOF_DEPTH_CAM_RESULT_PATH);
                // Even with a zero result, a missing output file ends the flow with sTestPass at
                // 0.
                if (!depthCalibrationResultFile.exists()) {
                    CameraLog.error(TAG, "onClick, depthCalibrationResult is not exist, so return");
                    return;
                }

                File persistDir = new File(TOF_DEPTH_CAM_BIN_PERSIST_PATH);
                if (!persistDir.exists()) {
                    persistDir.mkdirs();
                }
                File persistFile = new File(TOF_DEPTH_CAM_BIN_PATH);
                // An empty target file is created when absent; a failure here is only printed, and
                // the copy below is still attempted.
                if (!persistFile.exists()) {
                    try {
                        persistFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Only a copy that copyFileChecked reports as successful marks the test as passed.
                if (CameraUtils.copyFileChecked(TOF_DEPTH_CAM_RESULT_PATH, TOF_DEPTH_CAM_BIN_PATH)) {
                    sTestPass = 1;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CameraLog.info(TAG, "onDestory");
    }

    @Override
    protected void onPause() {
        super.onPause();
        CameraLog.info(TAG, "onPause");
        try {
            // Resets the property to -1 whenever the activity leaves the foreground; an
            // unsupported API is only logged.
            SystemPropertiesNative.set(PROP_TOF_DEPTH_CALIBRATION, "-1");
        } catch (UnSupportedApiVersionException e) {
            CameraLog.error(TAG, "onPause, Exception: " + e.toString());
        }

        // Pairs with registerMmiReceiver in onResume, so broadcasts are handled only while the
        // activity is resumed.
        unregisterMmiRegister();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CameraLog.info(TAG, "onResume");
        registerMmiReceiver();
        if (mCameraManager != null) {
            // Only selects camera id 3; this method does not open the camera.
            mCameraManager.setCameraId(3);
        }
    }

    /**
     * Registers one receiver for all eight actions; a new instance is created on every resume and
     * released in onPause.
     */
    private void registerMmiReceiver() {
        CameraLog.verbose(TAG, "registerMmiReceiver");

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_TOF_DEPTH_CALIBRATION_60MHZ);
        filter.addAction(ACTION_TOF_DEPTH_CALIBRATION_100MHZ);
        filter.addAction(ACTION_TOF_DEPTH_CALIBRATION_1400MM_SHUTTER);
        filter.addAction(ACTION_TOF_DEPTH_CALIBRATION_1060MM_SHUTTER);
        filter.addAction(ACTION_TOF_DEPTH_CALIBRATION_740MM_SHUTTER);
        filter.addAction(ACTION_TOF_DEPTH_CALIBRATION_400MM_SHUTTER);
        filter.addAction(ACTION_TOF_DEPTH_CALIBRATION_CALCULATION);
        filter.addAction(ACTION_EXIT);

        mMmiReceiver = new MMIReceiver();
        registerReceiver(mMmiReceiver, filter);
    }

    private class MMIReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            CameraLog.verbose(TAG, "MMIReceiver, onReceive action: " + intent.getAction());
            handleBroadcast(intent);
        }
    }

    /**
     * Maps each action onto the matching on-screen control, so a broadcast takes the same code
     * path as a tap. TextUtils.equals also accepts a null action, and actions that match nothing
     * are ignored.
     */
    protected void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        CameraLog.verbose(TAG, "handleBroadcast, action: " + action);

        if (TextUtils.equals(action, ACTION_TOF_DEPTH_CALIBRATION_400MM_SHUTTER)) {
            mTofDepth400Test.performClick();

        } else if (TextUtils.equals(action, ACTION_TOF_DEPTH_CALIBRATION_740MM_SHUTTER)) {
            mTofDepth740Test.performClick();

        } else if (TextUtils.equals(action, ACTION_TOF_DEPTH_CALIBRATION_1060MM_SHUTTER)) {
            mTofDepth1060Test.performClick();

        } else if (TextUtils.equals(action, ACTION_TOF_DEPTH_CALIBRATION_1400MM_SHUTTER)) {
            mTofDepth1400Test.performClick();

        } else if (TextUtils.equals(action, ACTION_TOF_DEPTH_CALIBRATION_60MHZ)) {
            // check() fires the tof_mode1 listener only when its state changes, which sets 32795.
            mModelayout.check(R.id.tof_mode1);

        } else if (TextUtils.equals(action, ACTION_TOF_DEPTH_CALIBRATION_100MHZ)) {
            // Selecting tof_mode2 unchecks tof_mode1, whose listener then sets 32794; if tof_mode2
            // was already checked, nothing changes.
            mModelayout.check(R.id.tof_mode2);

        } else if (TextUtils.equals(action, ACTION_TOF_DEPTH_CALIBRATION_CALCULATION)) {
            mTofDepthCalibration.performClick();

        } else if (TextUtils.equals(action, ACTION_EXIT)) {
            finish();
        }

    }

    public void unregisterMmiRegister() {
        CameraLog.verbose(TAG, "unregisterMmiRegister");
        // The null check and reset make a second call do nothing, instead of calling
        // unregisterReceiver on a receiver that is no longer registered.
        if (null != mMmiReceiver) {
            unregisterReceiver(mMmiReceiver);
            mMmiReceiver = null;
        }
    }

    /**
     * A field initialiser, so it already exists when onCreate passes it to
     * setOnCameraStateListener; most of its callbacks only log.
     */
    private CaptureCallback mOnCameraStateListener = new CaptureCallback() {


        @Override
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder request) {
            CameraLog.error(TAG, "onFailOpenCamera");
        }

        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder request) {
            CameraLog.verbose(TAG, "onBeforePreview");
        }

        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder request) {
            CameraLog.verbose(TAG, "onBeforeCapture");
        }

        @Override
        public void onCaptureDone(String cameraId, CaptureRequest.Builder request) {
            CameraLog.verbose(TAG, "onCaptureDone");
            if (mCameraManager != null) {
                // The camera is stopped after each completed capture, and the toast reports the
                // distance held in mDepthTestType.
                mCameraManager.stopCamera();
            }
            Toast.makeText(getApplication(), "tof depth " + mDepthTestType + "mm capture success", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder request) {

        }

        @Override
        public void onVideoDone(String cameraId, CaptureRequest.Builder request) {

        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder request) {
            CameraLog.verbose(TAG, "onPreviewDone");
        }

        @Override
        public void onBeforeOpenCamera(String cameraId) {

        }
    };
}
