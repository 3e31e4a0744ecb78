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
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.oplus.engineercamera.callback.CaptureCallback;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.util.ExternFunction;

import java.io.File;

/**
 * ToF verification, driven by the MMI server: a near or far calculation broadcast captures ToF
 * frames on the ToF camera (TOFCamera's verification mode) and checks them against the ToF
 * calibration with the align precision test, as dual verification does. The verdict is kept in
 * sTestPass (-1 not run, 1 pass, 0 fail) for the server to read.
 */
public class TOFVerificationTest extends Activity {
    private static final String TAG = "TOFVerificationTest";
    private static final String SDCARD_TOF_VERIFICATION_PATH = "/sdcard/tof_verification/";
    private static final String TOF_VERIFICATION_CONFIGURE = "AlignPreConfig.xml";
    private static final String TOF_STEREO_PARAMS_PATH =
            TOFCalibrationTest.SDCARD_TOF_CALIBRATION_PATH + "stereoParams.bin";
    private static final String ACTION_NEAR_CALCULATION =
            "com.oplus.engineercamera.action.TOF_VERIFICATION_NEAR_CALCULATION";
    private static final String ACTION_FAR_CALCULATION =
            "com.oplus.engineercamera.action.TOF_VERIFICATION_FAR_CALCULATION";
    private static final String ACTION_EXIT = "com.oplus.engineercamera.action.EXIT";
    private static final int TOF_CAPTURE_NUM = 5;
    private static final int ALIGN_TEST_TYPE_NEAR = 1;
    private static final int ALIGN_TEST_TYPE_FAR = 3;

    public static int sTestPass = -1;

    private TOFCamera mCameraManager = null;
    private TextView mResultView = null;
    private MMIReceiver mMmiReceiver = null;
    private int mAlignTestType = ALIGN_TEST_TYPE_NEAR;
    private String mCapturePath = null;

    private CaptureCallback mOnCameraStateListener = new CaptureCallback() {
        @Override
        public void onBeforeOpenCamera(String cameraId) {
        }

        @Override
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.error(TAG, "onFailOpenCamera");
        }

        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder builder) {
        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onPreviewDone");
        }

        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder builder) {
        }

        @Override
        public void onCaptureDone(String cameraId, CaptureRequest.Builder builder) {
            int result = doVerification();
            sTestPass = (result == 0) ? 1 : 0;
            CameraLog.info(TAG, "onCaptureDone, type: " + mAlignTestType + ", result: " + result);
            mResultView.setText(result == 0 ? getString(R.string.pass)
                    : getString(R.string.fail) + " " + result);
        }

        @Override
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder builder) {
        }

        @Override
        public void onVideoDone(String cameraId, CaptureRequest.Builder builder) {
        }
    };

    private int doVerification() {
        AlignPreInput input = new AlignPreInput();
        input.szRgb1CamFile = mCapturePath;
        input.szRgb2camFile = mCapturePath;
        input.szTeleCamFile = mCapturePath;
        input.szTofCamFile = mCapturePath;
        input.szDepthImgFile = mCapturePath;
        input.szConfigFile = SDCARD_TOF_VERIFICATION_PATH + TOF_VERIFICATION_CONFIGURE;
        input.szReportPath = mCapturePath;
        input.phoneID = ExternFunction.getPCBNumber();
        input.arrchCamStereoParams = "";
        input.szCamStereoParamsBinFile = TOF_STEREO_PARAMS_PATH;
        input.nTofImgCnt = TOF_CAPTURE_NUM;
        input.nAlignTestType = mAlignTestType;
        return TOFTriVerificationJNI.AlignPrecisionTest(input, new AlignPreReport());
    }

    private void startVerification(int alignTestType, String folder) {
        sTestPass = -1;
        mAlignTestType = alignTestType;
        mCapturePath = SDCARD_TOF_VERIFICATION_PATH + folder;
        mResultView.setText(getString(R.string.camera_verification_result));
        mCameraManager.captureTofCamera(mCapturePath, TOF_CAPTURE_NUM);
    }

    private class MMIReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            CameraLog.debug(TAG, "onReceive, action: " + action);
            if (TextUtils.equals(action, ACTION_NEAR_CALCULATION)) {
                startVerification(ALIGN_TEST_TYPE_NEAR, "near/");
            } else if (TextUtils.equals(action, ACTION_FAR_CALCULATION)) {
                startVerification(ALIGN_TEST_TYPE_FAR, "far/");
            } else if (TextUtils.equals(action, ACTION_EXIT)) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_tof_verification_test);
        mResultView = (TextView) findViewById(R.id.tof_verification_result);
        File dir = new File(SDCARD_TOF_VERIFICATION_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (!new File(SDCARD_TOF_VERIFICATION_PATH + TOF_VERIFICATION_CONFIGURE).exists()) {
            CameraUtils.copyAssetFile(this, "tof_align_param", TOF_VERIFICATION_CONFIGURE,
                    SDCARD_TOF_VERIFICATION_PATH);
        }
        TextureView textureView = new TextureView(this);
        ((FrameLayout) findViewById(R.id.camera_preview_layout)).addView(textureView,
                new FrameLayout.LayoutParams(CameraUtils.getScreenWidth(this),
                        CameraUtils.getScreenHeight(this)));
        mCameraManager = new TOFCamera(this, textureView);
        mCameraManager.setOnCameraStateListener(mOnCameraStateListener);
        mCameraManager.setTestType(TOFCamera.TOF_VERIFICATION);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NEAR_CALCULATION);
        filter.addAction(ACTION_FAR_CALCULATION);
        filter.addAction(ACTION_EXIT);
        mMmiReceiver = new MMIReceiver();
        registerReceiver(mMmiReceiver, filter);
        mCameraManager.setCameraId(TOFCamera.TOF_CAMERA_ID);
        mCameraManager.openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMmiReceiver != null) {
            unregisterReceiver(mMmiReceiver);
            mMmiReceiver = null;
        }
        mCameraManager.stopCamera();
    }
}
