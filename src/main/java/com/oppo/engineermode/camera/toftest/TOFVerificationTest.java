/*
 * Runs ToF verification on request from broadcasts. A near or far action resets the verdict,
 * deletes the previous RGB and TELE raw files and asks TOFCamera for a capture on the dual rear
 * camera. Each RAW_SENSOR frame reaches an ImageReader and is dumped to the capture folder; once
 * both files exist, the camera switches to the ToF sensor, and its finished preview starts a
 * capture of TOF_CAPTURE_NUM frames. When that capture completes, doVerification passes the files
 * and the AF DACs last seen in preview results to the native align precision test, which sets
 * sTestPass and the on-screen text. The dual rear camera is then reopened for the next request.
 */
package com.oppo.engineermode.camera.toftest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.oplus.engineercamera.callback.CaptureCallback;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.util.ExternFunction;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * ToF verification, driven by the MMI server. A near or far calculation broadcast captures the
 * chart as the ToF calibration does, with the RGB and TELE cameras and then ToF frames in
 * TOFCamera's verification mode, and checks them against the calibration's stereo parameters
 * with the align precision test, as dual verification does. The verdict stays in sTestPass
 * (-1 not run, 1 pass, 0 fail) for the server to read.
 */
public class TOFVerificationTest extends Activity {
    private static final String TAG = "TOFVerificationTest";
    /**
     * Holds AlignPreConfig.xml and, below it, the near/ or far/ capture folder for each run, which
     * also receives the native report.
     */
    private static final String SDCARD_TOF_VERIFICATION_PATH = "/sdcard/tof_verification/";
    private static final String TOF_VERIFICATION_CONFIGURE = "AlignPreConfig.xml";
    /**
     * This path points into TOFCalibrationTest's folder, not into this activity's folder.
     */
    private static final String TOF_STEREO_PARAMS_PATH =
            TOFCalibrationTest.SDCARD_TOF_CALIBRATION_PATH + "stereoParams.bin";
    private static final String ACTION_NEAR_CALCULATION =
            "com.oplus.engineercamera.action.TOF_VERIFICATION_NEAR_CALCULATION";
    private static final String ACTION_FAR_CALCULATION =
            "com.oplus.engineercamera.action.TOF_VERIFICATION_FAR_CALCULATION";
    private static final String ACTION_EXIT = "com.oplus.engineercamera.action.EXIT";
    private static final String RGB_IMAGE = "RGB.raw";
    private static final String TELE_IMAGE = "TELE.raw";
    /**
     * The same count is requested from captureTofCamera and passed as nTofImgCnt, so the native
     * test expects as many ToF frames as were captured.
     */
    private static final int TOF_CAPTURE_NUM = 5;
    /**
     * The near action selects 1 and the far action selects 3; the value is passed unchanged as
     * nAlignTestType.
     */
    private static final int ALIGN_TEST_TYPE_NEAR = 1;
    private static final int ALIGN_TEST_TYPE_FAR = 3;

    /**
     * The field is static, so it can be read without a reference to this activity.
     * startVerification sets it back to -1 at each request, so a reader sees "not run" until the
     * new verdict arrives.
     */
    public static int sTestPass = -1;

    /**
     * Camera switches are posted here from the capture and image callbacks, so each switch runs
     * after the callback that asked for it has returned.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TOFCamera mCameraManager = null;
    private TextureView mTextureView = null;
    private TextView mResultView = null;
    private ImageReader mRGBImageReader = null;
    private ImageReader mTELEImageReader = null;
    private MMIReceiver mMmiReceiver = null;
    private int mAlignTestType = ALIGN_TEST_TYPE_NEAR;
    /**
     * This stays null until the first near or far broadcast; while it is null, saveDualFrame
     * closes incoming images without writing them.
     */
    private String mCapturePath = null;
    /**
     * Each preview result that carries the DAC key overwrites both values, so doVerification
     * receives the latest pair seen before the capture, or 0 if none was seen.
     */
    private int mMainCameraDacValue = 0;
    private int mSubCameraDacValue = 0;

    /** Keeps the AF DACs the HAL reports, as the calibration records them. */
    private CameraCaptureSession.CaptureCallback mPreviewCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                TotalCaptureResult result) {
            // The key is matched by a substring of its name instead of a typed key, so if several
            // keys match, the last one in the iteration wins.
            for (CaptureResult.Key<?> key : result.getKeys()) {
                if (key.getName().contains("com.oplus.af.dac.value")) {
                    int[] dac = (int[]) result.get(key);
                    // A missing array, or one with fewer than two entries, leaves the previous DAC
                    // values in place.
                    if (dac != null && dac.length > 1) {
                        mMainCameraDacValue = dac[0];
                        mSubCameraDacValue = dac[1];
                    }
                }
            }
        }
    };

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
            // Only the ToF camera's preview starts a capture; the dual rear preview waits for a
            // broadcast. A non-numeric camera id would make parseInt throw.
            if (TOFCamera.TOF_CAMERA_ID == Integer.parseInt(cameraId)) {
                mCameraManager.captureTofCamera(mCapturePath, TOF_CAPTURE_NUM);
            }
        }

        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder builder) {
        }

        @Override
        public void onCaptureDone(String cameraId, CaptureRequest.Builder builder) {
            // Captures on the dual rear camera end here, because their frames are handled by the
            // ImageReaders instead.
            if (TOFCamera.TOF_CAMERA_ID != Integer.parseInt(cameraId)) {
                return;
            }
            // A return code of 0 counts as a pass, and any other code counts as a fail. For
            // example, a code of 3 sets sTestPass to 0 and shows the fail text followed by " 3".
            int result = doVerification();
            sTestPass = (result == 0) ? 1 : 0;
            CameraLog.info(TAG, "onCaptureDone, type: " + mAlignTestType + ", result: " + result);
            mResultView.setText(result == 0 ? getString(R.string.pass)
                    : getString(R.string.fail) + " " + result);
            // Going back to the dual rear camera makes the next near or far broadcast capture from
            // the right sensor.
            mHandler.post(() -> openCamera(Camera2Characteristics.getDualRearCameraId()));
        }

        @Override
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder builder) {
        }

        @Override
        public void onVideoDone(String cameraId, CaptureRequest.Builder builder) {
        }
    };

    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // This opens whichever camera id onResume set, which is the dual rear camera.
            mCameraManager.openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    /**
     * Builds the native input from the current run's folder. The RGB and TELE entries name files
     * in the folder; the second RGB, ToF, depth and report entries name the folder itself. The
     * stereo parameters come from the .bin file rather than from the empty inline string. Only the
     * returned code is used.
     */
    private int doVerification() {
        AlignPreInput input = new AlignPreInput();
        input.szRgb1CamFile = mCapturePath + RGB_IMAGE;
        input.szRgb2camFile = mCapturePath;
        input.szTeleCamFile = mCapturePath + TELE_IMAGE;
        input.szTofCamFile = mCapturePath;
        input.szDepthImgFile = mCapturePath;
        input.szConfigFile = SDCARD_TOF_VERIFICATION_PATH + TOF_VERIFICATION_CONFIGURE;
        input.szReportPath = mCapturePath;
        input.phoneID = ExternFunction.getPCBNumber();
        input.arrchCamStereoParams = "";
        input.szCamStereoParamsBinFile = TOF_STEREO_PARAMS_PATH;
        input.nTofImgCnt = TOF_CAPTURE_NUM;
        input.nRGB1AFCode = mMainCameraDacValue;
        input.nTELEAFCode = mSubCameraDacValue;
        input.nAlignTestType = mAlignTestType;
        return TOFTriVerificationJNI.AlignPrecisionTest(input, new AlignPreReport());
    }

    /**
     * Stops the current camera before changing the id and opening again; every camera switch in
     * this class goes through this order.
     */
    private void openCamera(int cameraId) {
        mCameraManager.stopCamera();
        mCameraManager.setCameraId(cameraId);
        mCameraManager.openCamera();
    }

    /** Saves the RGB or TELE frame; the ToF frames follow once both are saved. */
    private void saveDualFrame(ImageReader reader, String name) {
        // acquireNextImage gives null when no image is queued, and nothing is saved in that case.
        Image image = reader.acquireNextImage();
        if (image == null) {
            return;
        }
        if (mCapturePath != null) {
            // Copies all remaining bytes of the first plane, row padding included, as the dump
            // contents.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            CameraUtils.dumpPreview(bytes, mCapturePath + name);
            // The first of the two frames finds only its own file, while the second finds both and
            // starts the switch to ToF. This relies on startVerification having deleted both files
            // beforehand.
            if (new File(mCapturePath + RGB_IMAGE).exists() && new File(mCapturePath + TELE_IMAGE).exists()) {
                // after the frames of this capture still queued, as the still picture's
                mHandler.post(() -> openCamera(TOFCamera.TOF_CAMERA_ID));
            }
        }
        // The image is closed on every path after a successful acquire, so the reader's three
        // slots are freed for later frames.
        image.close();
    }

    private ImageReader newReader(int width, int height, final String name) {
        // Up to three images can be held at once before acquireNextImage has freed any.
        ImageReader reader = ImageReader.newInstance(width, height, ImageFormat.RAW_SENSOR, 3);
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                saveDualFrame(imageReader, name);
            }
        }, null);
        return reader;
    }

    /**
     * Old files must be deleted before the capture starts, because saveDualFrame's existence check
     * would otherwise switch to ToF after the first new frame.
     */
    private void startVerification(int alignTestType, String folder) {
        sTestPass = -1;
        mAlignTestType = alignTestType;
        mCapturePath = SDCARD_TOF_VERIFICATION_PATH + folder;
        File dir = new File(mCapturePath);
        // The result of mkdirs is not checked; a folder that could not be created shows up only as
        // failed dumps.
        dir.mkdirs();
        new File(mCapturePath + RGB_IMAGE).delete();
        new File(mCapturePath + TELE_IMAGE).delete();
        mResultView.setText(getString(R.string.camera_verification_result));
        // The RGB and TELE frames from this capture arrive in the ImageReaders set in onCreate.
        mCameraManager.captureDualCamera();
    }

    private class MMIReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            CameraLog.debug(TAG, "onReceive, action: " + action);
            // TextUtils.equals accepts a null action, and an action that matches none of the three
            // is ignored.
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
        // The config is copied from the assets only when it is absent, so a file already on the
        // sdcard is kept across launches.
        new File(SDCARD_TOF_VERIFICATION_PATH).mkdirs();
        if (!new File(SDCARD_TOF_VERIFICATION_PATH + TOF_VERIFICATION_CONFIGURE).exists()) {
            CameraUtils.copyAssetFile(this, "tof_align_param", TOF_VERIFICATION_CONFIGURE,
                    SDCARD_TOF_VERIFICATION_PATH);
        }
        mTextureView = new TextureView(this);
        ((FrameLayout) findViewById(R.id.camera_preview_layout)).addView(mTextureView,
                new FrameLayout.LayoutParams(CameraUtils.getScreenWidth(this),
                        CameraUtils.getScreenHeight(this)));
        // The RGB reader is 4032x3024 and the TELE reader is 2560x1920; both are created once and
        // reused by every run.
        mRGBImageReader = newReader(4032, 3024, RGB_IMAGE);
        mTELEImageReader = newReader(2560, 1920, TELE_IMAGE);
        mCameraManager = new TOFCamera(this, mTextureView);
        mCameraManager.setOnCameraStateListener(mOnCameraStateListener);
        mCameraManager.setPreviewCallback(mPreviewCallback);
        mCameraManager.setTestType(TOFCamera.TOF_VERIFICATION);
        // No third reader is given; only the RGB and TELE frames are saved by this activity.
        mCameraManager.setCalibrateImageReader(mRGBImageReader, mTELEImageReader, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NEAR_CALCULATION);
        filter.addAction(ACTION_FAR_CALCULATION);
        filter.addAction(ACTION_EXIT);
        mMmiReceiver = new MMIReceiver();
        // The receiver is registered here and removed in onPause, so broadcasts are handled only
        // while the activity is in the foreground.
        registerReceiver(mMmiReceiver, filter);
        // Each resume starts on the dual rear camera, even if the pause happened while the ToF
        // sensor was in use.
        mCameraManager.setCameraId(Camera2Characteristics.getDualRearCameraId());
        // A texture that is already available, for example after a pause, will not fire
        // onSurfaceTextureAvailable again, so the camera is opened right away.
        if (mTextureView.isAvailable()) {
            mCameraManager.openCamera();
        } else {
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        }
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The readers outlive pause and resume and are closed only when the activity is destroyed.
        mRGBImageReader.close();
        mTELEImageReader.close();
    }
}
