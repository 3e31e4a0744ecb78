/*
 * Runs an aperture check through a CameraController that is given a 4:3 TextureView and a capture
 * callback. For each capture result, the vendor key whose name contains
 * "com.oplus.iris.hall.value" is shown as hall, pass and iris values, and the pass value is stored
 * in the static sTestPass. Two buttons or broadcasts write an int into the request key containing
 * "com.oplus.iris.aperture.value" and refresh the preview, while the SFR mode byte is written just
 * before preview starts. While the activity is resumed, broadcasts select a mode, capture to that
 * mode's JPEG path or close the activity; capture needs a mode broadcast first.
 */
package com.oppo.engineermode.camera.toftest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oplus.engineercamera.callback.CaptureCallback;

import java.io.File;
import java.util.Iterator;

/**
 * Aperture test.
 */
public class ApertureTest extends Activity {
    private static final String TAG = "ApertureTest";
    /**
     * Output folder for broadcast-driven captures; onCreate hands it to CameraUtils.deleteFile and
     * recreates it, and the mode broadcasts build file names inside it.
     */
    private static final String SDCARD_APERTURE_VERIFICATION_PATH = "/sdcard/aperture_verification/";

    private static final int UPDATE_TEXTVIEW = 0;
    /**
     * Positions in the int[] reported under the hall-value key; a result is read only if it has
     * more than IRIS_VALUE_INDEX (2) entries, that is at least 3.
     */
    private static final int HALL_VALUE_INDEX = 0;
    private static final int PASS_VALUE_INDEX = 1;
    private static final int IRIS_VALUE_INDEX = 2;
    /**
     * Values written into the aperture request key; handleBroadcast pairs APERTURE_TYPE_1 with
     * SFR_TYPE_15 and APERTURE_TYPE_2 with SFR_TYPE_24, and each value also names its capture
     * file.
     */
    private static final int APERTURE_TYPE_1 = 1500;
    private static final int APERTURE_TYPE_2 = 2400;
    private static final byte SFR_TYPE_24 = 24;
    private static final byte SFR_TYPE_15 = 15;

    private static final String APERTURE_IMG_SUFFIX = ".jpg";

    /**
     * Capture target chosen by the last mode broadcast; it is null until one arrives, and
     * broadcast capture is refused while it is null.
     */
    private String mFilePath = null;
    private Button mCapture = null;
    private TextureView mTextureView = null;
    private Button mApertureF1_5 = null;
    private Button mApertureF2_4 = null;
    private CameraController mEngineerCameraManager = null;
    private TextView mResultView = null;
    /**
     * Text built in the capture callback and copied into mResultView by mHandler.
     */
    private String mResult = null;

    /**
     * Pass value from the latest hall-value result; -1 means no result since start or since the
     * last mode broadcast. Being static, it keeps its value across instances of this activity
     * within the same process.
     */
    public static int sTestPass = -1;
    private MMIReceiver mMmiReceiver = null;
    private String mCameraId = "0";
    /**
     * SFR mode byte applied in onBeforePreview; it starts at SFR_TYPE_15 and mode broadcasts
     * switch it.
     */
    private byte mTestType = SFR_TYPE_15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_aperture_test);

        // Passes the verification folder to CameraUtils.deleteFile and then recreates it with
        // mkdirs, so the directory exists for broadcast captures.
        File file = new File(SDCARD_APERTURE_VERIFICATION_PATH);
        CameraUtils.deleteFile(file);
        file.mkdirs();

        initTextureView();
        mResultView = (TextView) findViewById(R.id.camera_aperture_result);
        mCapture = (Button) findViewById(R.id.camera_aperture_capture);
        mCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual capture writes to a fresh path from CameraUtils.newImageFilePath(), not
                // to mFilePath, and does not depend on a mode broadcast.
                mEngineerCameraManager.takePicture(CameraUtils.newImageFilePath());
            }
        });
        mApertureF1_5 = (Button) findViewById(R.id.camera_aperture1_caculation);
        mApertureF1_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setApertureValue(APERTURE_TYPE_1);
            }
        });
        mApertureF2_4 = (Button) findViewById(R.id.camera_aperture2_caculation);
        mApertureF2_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setApertureValue(APERTURE_TYPE_2);
            }
        });

        // The controller gets the TextureView and mPreviewCallback; the state listener set just
        // after is where the SFR mode is written before preview.
        mEngineerCameraManager = new CameraController(this,
                mTextureView, null, null, mPreviewCallback);
        mEngineerCameraManager.setOperationMode(32800);
        mEngineerCameraManager.setCallbackListener(mOnCameraStateListener);
    }

    private void initTextureView() {
        mTextureView = new TextureView(this);
        FrameLayout layout = (FrameLayout) findViewById(R.id.preview_layout_id);
        int screenWidth = CameraUtils.getScreenWidth(this);
        // The height is width * 4 / 3, a 3:4 portrait frame; e.g. a 1080 px wide screen gives
        // (int)(1080 / 3.0 * 4.0) = 1440.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                screenWidth,
                (int) (screenWidth / 3.0f * 4.0f));
        layout.addView(mTextureView, param);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the controller and unregistering the receiver here, mirrored in onResume, means
        // broadcasts are handled only while the activity is resumed.
        if (mEngineerCameraManager != null) {
            mEngineerCameraManager.onPause();
        }
        unregisterMmiRegister();
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (mEngineerCameraManager != null) {
            mEngineerCameraManager.onResume();
        }
        // A new receiver is registered on each resume; onPause unregisters it and nulls the
        // reference, so with resume and pause alternating at most one is registered.
        registerMmiReceiver();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread, so mResultView is touched only there; the capture callback posts
     * UPDATE_TEXTVIEW to it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			CameraLog.info(TAG, "handleMessage, msg.what: " + msg.what);
            if (msg.what == UPDATE_TEXTVIEW) {
                mResultView.setText(mResult);
            }
        }
    };

    private CameraCaptureSession.CaptureCallback mPreviewCallback
            = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result){
            // Every key is scanned by name because the hall value comes under a vendor key; any
            // key whose name contains the string matches.
            for (CaptureResult.Key key : result.getKeys()) {
                if (key.getName().contains("com.oplus.iris.hall.value")) {
                    // The three ints are read only when at least three are present, e.g. [h, p, i]
                    // shows "hallValue: h, passValue: p, irisValue: i" and sets sTestPass to p;
                    // shorter arrays are ignored.
                    if (result.get(key) != null && ((int[]) result.get(key)).length > IRIS_VALUE_INDEX) {
                        int hallValue = ((int[]) result.get(key))[HALL_VALUE_INDEX];
                        int passValue = ((int[]) result.get(key))[PASS_VALUE_INDEX];
                        int irisValue = ((int[]) result.get(key))[IRIS_VALUE_INDEX];
                        mResult = "hallValue: " + hallValue + ", passValue: " + passValue
                                + ", irisValue: " + irisValue;
                        // Removing any pending update before sending keeps at most one
                        // UPDATE_TEXTVIEW queued; the handler shows whatever mResult holds when it
                        // runs.
                        mHandler.removeMessages(UPDATE_TEXTVIEW);
                        mHandler.sendEmptyMessage(UPDATE_TEXTVIEW);
                        sTestPass = passValue;
                        CameraLog.verbose(TAG, "onCaptureCompleted, mResult: " + mResult);
                    }
                }
            }
        }

        @Override
        public void onCaptureProgressed(
                CameraCaptureSession session, CaptureRequest request, CaptureResult result) {
            CameraLog.info(TAG, "onCaptureProgressed");
        }
    };

    /**
     * The builder is built only so its keys can be listed; a key whose name contains the aperture
     * string gets int[]{apertureType}, and then updatePreview is called. If no key matches, the
     * request is unchanged but the preview is still updated.
     */
    private void setApertureValue(int apertureType) {
        CaptureRequest.Builder builder = mEngineerCameraManager.getRequestBuilder();
        CaptureRequest request = builder.build();
        Iterator iterator = request.getKeys().iterator();
        while (iterator.hasNext()) {
            CaptureRequest.Key key = (CaptureRequest.Key) iterator.next();
            if (key.getName().contains("com.oplus.iris.aperture.value")) {
                builder.set(key, new int[]{apertureType});
                CameraLog.debug(TAG, "setApertureValue, apertureType: "
                        + ((int[]) builder.get(key))[0]);
            }
        }
        mEngineerCameraManager.updatePreview();
    }
    /**
     * Uses the same key search as setApertureValue, but writes a one-byte array to the SFR mode
     * key and does not refresh the preview itself; its one caller is onBeforePreview, which passes
     * in its builder.
     */
    public void setSfrMode(CaptureRequest.Builder builder, byte mode) {
        CaptureRequest request = builder.build();
        Iterator iterator = request.getKeys().iterator();
        while (iterator.hasNext()) {
            CaptureRequest.Key key = (CaptureRequest.Key) iterator.next();
            if (key.getName().contains("com.oplus.engineercamera.sfr.mode")){
                // open sfr mode
                builder.set(key, new byte[]{mode});
                CameraLog.debug(TAG, "onBeforePreview, sfr mode: "
                        + ((byte[]) builder.get(key))[0]);
            }
        }
    }

    /**
     * Lifecycle hooks from CameraController; only onBeforePreview changes the request, and the
     * others log or do nothing.
     */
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
            CameraLog.debug(TAG, "onBeforePreview");
            // mTestType is read only here; handleBroadcast calls setApertureValue, and so
            // updatePreview, before it changes mTestType.
            setSfrMode(builder, mTestType);
        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onPreviewDone");
        }

        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onBeforeCapture");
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
     * Registers for the four MMI actions that handleBroadcast understands.
     */
    private void registerMmiReceiver() {
        CameraLog.debug(TAG, "registerMmiReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.oplus.engineercamera.action.APERTURE_SMALL_MODE");
        filter.addAction("com.oplus.engineercamera.action.APERTURE_LARGE_MODE");
        filter.addAction("com.oplus.engineercamera.action.APERTURE_CAPTURE");
        filter.addAction("com.oplus.engineercamera.action.EXIT");
        mMmiReceiver = new MMIReceiver();
        registerReceiver(mMmiReceiver, filter);
    }

    public void unregisterMmiRegister() {
        CameraLog.debug(TAG, "unregisterMmiRegister");
        if (mMmiReceiver != null) {
            unregisterReceiver(mMmiReceiver);
            mMmiReceiver = null;
        }
    }

    private class MMIReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            CameraLog.debug(TAG, "MMIReceiver, onReceive action: " + intent.getAction());
            handleBroadcast(intent);
        }
    }

    /**
     * A mode action sets the aperture, chooses the file and resets sTestPass to -1 so a pass value
     * from the previous mode is not taken as current; e.g. APERTURE_SMALL_MODE gives
     * "/sdcard/aperture_verification/1500.jpg". A capture action needs an earlier mode action,
     * otherwise it is only logged; EXIT finishes the activity, and other actions are ignored.
     */
    protected void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        CameraLog.debug(TAG, "handleBroadcast, action: " + action);
        if (TextUtils.equals(action, "com.oplus.engineercamera.action.APERTURE_SMALL_MODE")) {
            //small aperture 1.5
            setApertureValue(APERTURE_TYPE_1);
            mFilePath = SDCARD_APERTURE_VERIFICATION_PATH + APERTURE_TYPE_1
                    + APERTURE_IMG_SUFFIX;
            sTestPass = -1;
            mTestType = SFR_TYPE_15;
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.APERTURE_LARGE_MODE")) {
            //large aperture 2.4
            setApertureValue(APERTURE_TYPE_2);
            mFilePath = SDCARD_APERTURE_VERIFICATION_PATH + APERTURE_TYPE_2
                    + APERTURE_IMG_SUFFIX;
            sTestPass = -1;
            mTestType = SFR_TYPE_24;
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.APERTURE_CAPTURE")) {
            //capture image
            if (mFilePath != null) {
                // Capture reuses the mode's fixed path, so repeated captures in one mode write to
                // the same file name.
                mEngineerCameraManager.takePicture(mFilePath);
            } else {
                CameraLog.error(TAG, "handleBroadcast, need aperture set");
            }
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.EXIT")) {
            //exit
            finish();
        }
    }

    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

        @Override
        public void onSurfaceTextureSizeChanged(
                SurfaceTexture surface, int width, int height) {
        }

        @Override
        public void onSurfaceTextureAvailable(
                SurfaceTexture surface, int width, int height) {
            CameraLog.info(TAG, "onSurfaceTextureAvailable");
            mEngineerCameraManager.openCamera(mCameraId);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return true;
        }
    };

}
