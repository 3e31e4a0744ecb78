/*
 * Runs a depth precision check for a time-of-flight camera. It shows a full-screen preview,
 * captures a burst of 15 depth frames into a folder for the current test type, and passes them to
 * a native test that yields pass or fail. The test type comes either from the launching intent
 * action, which runs unattended, or from the near/far buttons combined with the checked frequency
 * radio button. Every frequency change stops and reopens the camera through setTOFCameraMode. The
 * camera manager calls back into mOnCameraStateListener: in unattended mode, preview completion
 * starts the capture, and capture completion runs the test, records the result in static fields
 * and closes the activity; otherwise the result is shown as a toast.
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

import com.oplus.engineercamera.callback.CaptureCallback;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.util.ExternFunction;

import java.io.File;

public class TOFTest extends Activity {
    private static final String TAG = TOFTest.class.getName();
    // depth capture file path
    public static final String TOF_DEPTH_FOLDER = "sdcard/tof_depth/TestType_";
    private static final String SDCARD_TOF_DEPTH_PATH = "/sdcard/tof_depth/";
    // depth param file name
    private static final String TOF_DEPTH_PARAM = "DepthPrecisionTestConfig.xml";
    /**
     * Number of frames requested per burst, passed to every captureTofCamera call.
     */
    private static final int TOF_CAPTURE_NUM = 15;
    /**
     * Test type codes held in mDepthTestType and handed to the native test. Only codes 1 to 4 have
     * a stored result field, so a DEPTH_MIX result is shown but never recorded.
     */
    private static final int DEPTH_NEAR_60MHZ = 1;
    private static final int DEPTH_NEAR_100MHZ = 2;
    private static final int DEPTH_FAR_60MHZ = 3;
    private static final int DEPTH_FAR_100MHZ = 4;
    private static final int DEPTH_MIX = 5;
    private TOFCamera mCameraManager = null;
    private TextureView mTextureView = null;
    private RadioGroup mModelayout = null;
    private Button mTofDepthNearTest = null;
    private Button mTofDepthFarTest = null;
    private RadioButton mTofWorkMode_60MHZ = null;
    private RadioButton mTofWorkMode_100MHZ = null;
    private RadioButton mTofWorkMode_mix = null;
    private MMIReceiver mMmiReceiver = null;
    /**
     * Current test type. It starts as DEPTH_NEAR_100MHZ and is overwritten in onResume when a
     * launching intent is present, and by each test button.
     */
    private int mDepthTestType = 2;
    /**
     * True when the activity was launched by one of the test intent actions. In that case capture
     * starts automatically and the activity closes after the result.
     */
    private boolean mbMmiTest = false;
    /**
     * Per-type outcome readable from other classes: -1 means not yet run, 1 pass, 0 fail. The
     * fields are static, so the values outlive this activity instance.
     */
    public static int sTestNear60mhzPass = -1;
    public static int sTestNear100mhzPass = -1;
    public static int sTestFar60mhzPass = -1;
    public static int sTestFar100mhzPass = -1;

    // initial tof work mode radio buttons
    private void initTOFModeView() {

        mModelayout = (RadioGroup) findViewById(R.id.mode_group);
        mTofWorkMode_60MHZ = (RadioButton) findViewById(R.id.tof_mode1);
        // Each listener acts only on the checked transition, so the button that becomes unchecked
        // when another is chosen does not trigger a second camera restart.
        mTofWorkMode_60MHZ
                .setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        if (isChecked) {
                            // 60MHz frequency mode
                            setTOFCameraMode(32790);
                        }
                    }
                });

        mTofWorkMode_100MHZ = (RadioButton) findViewById(R.id.tof_mode2);
        mTofWorkMode_100MHZ
                .setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        if (isChecked) {
                            // 100MHz frequency mode
                            setTOFCameraMode(32789);
                        }
                    }
                });

        mTofWorkMode_mix = (RadioButton) findViewById(R.id.tof_mode3);
        mTofWorkMode_mix
                .setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        if (isChecked) {
                            // mixed frequency mode
                            setTOFCameraMode(32791);
                        }
                    }
                });
    }

    // initial textureview object
    private void initTextureView() {

        // The preview view is sized to the full screen and added to the layout in code. It must
        // exist before TOFCamera is constructed in onCreate, which receives it.
        int width = CameraUtils.getScreenWidth(this);
        int height = CameraUtils.getScreenHeight(this);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.camera_preview_layout);
        FrameLayout.LayoutParams
                layoutParams = new FrameLayout.LayoutParams(width, height);
        mTextureView = new TextureView(this);
        frameLayout.addView(mTextureView, layoutParams);

        CameraLog.debug(TAG, "initTextureView, width: " + width + ", height: " + height);
    }

    // register mmi receiver
    private void registerMmiReceiver() {

        CameraLog.debug(TAG, "registerMmiReceiver");
        // Listens only for the EXIT action, which handleBroadcast turns into finish().
        // Registration is paired with unregisterMmiRegister in onPause.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.oplus.engineercamera.action.EXIT");
        mMmiReceiver = new MMIReceiver();
        registerReceiver(mMmiReceiver, filter);
    }

    // camera state listener
    private CaptureCallback mOnCameraStateListener = new CaptureCallback() {

        @Override
        public void onBeforeOpenCamera(String cameraId) {
        }

        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder builder) {

            CameraLog.debug(TAG, "onBeforePreview");
        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder builder) {

            CameraLog.debug(TAG, "onPreviewDone");

            // Unattended runs start the capture as soon as preview is up, using the type chosen
            // from the intent. Manual runs wait for a button press instead.
            if (mbMmiTest) {
                mCameraManager.captureTofCamera(TOF_DEPTH_FOLDER + mDepthTestType + "/",TOF_CAPTURE_NUM);
            }
        }

        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder builder) {

            CameraLog.debug(TAG, "onBeforeCapture");
        }

        @Override
        public void onCaptureDone(String cameraId, CaptureRequest.Builder builder) {

            CameraLog.debug(TAG, "onCaptureDone, mDepthTestType: " + mDepthTestType);

            //	do depth test algrithm
            int result = new TOFDepthAccuracyPrecisionTest().TOFDepthAccuracyPrecisionTest(
                    ExternFunction.getPCBNumber(), SDCARD_TOF_DEPTH_PATH,
                    SDCARD_TOF_DEPTH_PATH + TOF_DEPTH_PARAM, mDepthTestType,
                    SDCARD_TOF_DEPTH_PATH);
            // A native return of 0 is mapped to 1 (pass); any other value, for example 3, becomes
            // 0 (fail).
            int depthResult = result == 0 ? 1 : 0;
            switch (mDepthTestType) {
                case DEPTH_NEAR_60MHZ:
                    sTestNear60mhzPass = depthResult;
                    break;
                case DEPTH_NEAR_100MHZ:
                    sTestNear100mhzPass = depthResult;
                    break;
                case DEPTH_FAR_60MHZ:
                    sTestFar60mhzPass = depthResult;
                    break;
                case DEPTH_FAR_100MHZ:
                    sTestFar100mhzPass = depthResult;
                    break;
                // DEPTH_MIX lands here and leaves every stored result unchanged.
                default:
                    break;
            }
            final String testResStr;
            // Unattended runs close the activity without a toast, so the outcome is kept only in
            // the static fields.
            if (mbMmiTest) {
                TOFTest.this.finish();
            } else {
                if (1 == depthResult) {
                    testResStr = TOFTest.this.getResources().getString(R.string.pass);
                } else {
                    testResStr = TOFTest.this.getResources().getString(R.string.fail);
                }
                Toast.makeText(TOFTest.this.getApplication(), testResStr,
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder builder) {

        }

        @Override
        public void onVideoDone(String cameraId, CaptureRequest.Builder builder) {

        }

        @Override
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder builder) {

            CameraLog.error(TAG, "onFailOpenCamera");
        }
    };


    /**
     * Called from the radio listeners and from onResume, so every mode change and every resume
     * reopens the camera with the id set in onResume.
     */
    private void setTOFCameraMode(int mode) {

        mCameraManager.setCameraFrequencyMode(mode);
        // Restart camera with new mode
        mCameraManager.stopCamera();
        mCameraManager.openCamera();
    }

    private class MMIReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            CameraLog.debug(TAG, "MMIReceiver, onReceive action: " + intent.getAction());
            handleBroadcast(intent);
        }
    }

    /**
     * Any action other than the EXIT string is logged and ignored.
     */
    protected void handleBroadcast(Intent intent) {

        String action = intent.getAction();

        CameraLog.debug(TAG, "handleBroadcast, action: " + action);

        if (TextUtils.equals(action, "com.oplus.engineercamera.action.EXIT")) {
            finish();
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_tof_test);

        // Creates the depth root folder when it is missing or when a plain file occupies that
        // path.
        File directoryTargetFile = new File(SDCARD_TOF_DEPTH_PATH);
        if (!directoryTargetFile.exists() || directoryTargetFile.isFile()) {
            directoryTargetFile.mkdirs();
        }
        // The config XML is copied from the asset folder only when absent, so a copy already on
        // storage is kept across launches.
        File attachmentFile=new File(SDCARD_TOF_DEPTH_PATH+TOF_DEPTH_PARAM);
        if(!attachmentFile.exists()){
            CameraUtils.copyAssetFile(TOFTest.this, "tof_depth_param", TOF_DEPTH_PARAM, SDCARD_TOF_DEPTH_PATH);
        }

        initTOFModeView();

        initTextureView();

        // create camera manager
        mCameraManager = new TOFCamera(this, mTextureView);
        mCameraManager.setOnCameraStateListener(mOnCameraStateListener);
        mCameraManager.setTestType(DEPTH_FAR_100MHZ);

        // test button
        mTofDepthNearTest = (Button) findViewById(R.id.tof_depth_near_test);
        mTofDepthNearTest
                .setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // The checked frequency picks the near code: tof_mode1 gives 1, tof_mode2
                        // gives 2, and tof_mode3 or no selection (id -1) gives 5, DEPTH_MIX.
                        if (mModelayout.getCheckedRadioButtonId() == R.id.tof_mode1) {
                            mDepthTestType = DEPTH_NEAR_60MHZ;
                        } else if (mModelayout.getCheckedRadioButtonId() == R.id.tof_mode2) {
                            mDepthTestType = DEPTH_NEAR_100MHZ;
                        } else {
                            mDepthTestType = DEPTH_MIX;
                        }
                        mCameraManager.captureTofCamera(TOF_DEPTH_FOLDER + mDepthTestType + "/", TOF_CAPTURE_NUM);
                    }
                });

        mTofDepthFarTest = (Button) findViewById(R.id.tof_depth_far_test);
        mTofDepthFarTest
                .setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // Same mapping for far tests: tof_mode1 gives 3, tof_mode2 gives 4, and
                        // anything else gives 5.
                        if (mModelayout.getCheckedRadioButtonId() == R.id.tof_mode1) {
                            mDepthTestType = DEPTH_FAR_60MHZ;
                        } else if (mModelayout.getCheckedRadioButtonId() == R.id.tof_mode2) {
                            mDepthTestType = DEPTH_FAR_100MHZ;
                        } else {
                            mDepthTestType = DEPTH_MIX;
                        }
                        mCameraManager.captureTofCamera(TOF_DEPTH_FOLDER + mDepthTestType + "/", TOF_CAPTURE_NUM);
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
        // Unregisters the EXIT receiver and closes the camera while the activity is hidden.
        // onResume registers the receiver again and reopens the camera through setTOFCameraMode.
        unregisterMmiRegister();
        if (mCameraManager != null) {
            mCameraManager.stopCamera();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        CameraLog.info(TAG, "onResume");
        registerMmiReceiver();

        // The camera id is set before setTOFCameraMode below reopens the camera, so the restart
        // uses this id.
        mCameraManager.setCameraId(3);

        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            // Each test action sets the type, the matching frequency mode and unattended mode. Any
            // other action, including a plain launch, falls back to a manual near test at 100MHz.
            if ("com.oplus.engineercamera.action.TOFTest.TOF_DEPTH_NEAR_60MHZ".equals(action)) {
                mDepthTestType = DEPTH_NEAR_60MHZ;
                setTOFCameraMode(32790);
                mbMmiTest = true;
            } else if ("com.oplus.engineercamera.action.TOFTest.TOF_DEPTH_NEAR_100MHZ".equals(action)) {
                mDepthTestType = DEPTH_NEAR_100MHZ;
                setTOFCameraMode(32789);
                mbMmiTest = true;
            } else if ("com.oplus.engineercamera.action.TOFTest.TOF_DEPTH_FAR_60MHZ".equals(action)) {
                mDepthTestType = DEPTH_FAR_60MHZ;
                // Only the far 60MHz action clears all four stored results before its run.
                sTestNear60mhzPass=-1;
                sTestNear100mhzPass=-1;
                sTestFar60mhzPass = -1;
                sTestFar100mhzPass=-1;
                setTOFCameraMode(32790);
                mbMmiTest = true;
            } else if ("com.oplus.engineercamera.action.TOFTest.TOF_DEPTH_FAR_100MHZ".equals(action)) {
                mDepthTestType = DEPTH_FAR_100MHZ;
                setTOFCameraMode(32789);
                mbMmiTest = true;
            } else {
                mDepthTestType = DEPTH_NEAR_100MHZ;
                setTOFCameraMode(32789);
                mbMmiTest = false;
            }

            CameraLog.info(TAG, "onResume, action: " + action + ", mDepthTestType: "
                    + mDepthTestType);
        }
    }

    public void unregisterMmiRegister() {

        CameraLog.debug(TAG, "unregisterMmiRegister");
        // The null check and the reset to null let onPause run repeatedly without unregistering
        // the same receiver twice.
        if (mMmiReceiver != null) {
            unregisterReceiver(mMmiReceiver);
            mMmiReceiver = null;
        }
    }
}
