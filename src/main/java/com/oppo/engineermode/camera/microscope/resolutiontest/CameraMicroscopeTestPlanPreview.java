/*
 * Runs a microscope camera sharpness check on the live preview and shows pass or fail plus five
 * per-region values. Preview frames arrive through an ImageReader that is installed in
 * onBeforePreview. Each frame's bytes (the whole first plane for raw, the Y plane otherwise) go to
 * a background HandlerThread. That thread calls the native verify routine and posts the outcome to
 * a main-looper handler, which updates the text views and the static sPassed flag. The work thread
 * lives from onCreate to onDestroy, while the camera and the exit receiver follow onResume and
 * onPause.
 */
package com.oppo.engineermode.camera.microscope.resolutiontest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureRequest;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.oplus.engineercamera.callback.CaptureCallback;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.utils.CameraUtils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * camera microscope test
 */
public class CameraMicroscopeTestPlanPreview extends Activity {

    private static final String TAG = "CameraMicroscopeTestPlanPreview";

    private static final int MSG_SHOW_RESULT = 1;

    /**
     * Reset to false in initData and rewritten by every showResult call, so it holds the outcome
     * of the most recently analysed frame; being static it keeps that value after the activity
     * instance is gone.
     */
    public static boolean sPassed = false;

    /**
     * Bound to the main looper at construction and holding the activity only weakly, so a result
     * posted late cannot keep a finished activity alive.
     */
    private final MainThreadHandler mainHandler = new MainThreadHandler(this);
    private final ImageAvailableListener imageListener = new ImageAvailableListener();
    private CameraController camera = null;
    private TextView centerResultTv = null;
    private TextView leftTopResultTv = null;
    private TextView leftBottomResultTv = null;
    private TextView rightTopResultTv = null;
    private TextView rightBottomResultTv = null;
    private TextView resultInfoTv = null;
    private ExitActionReceiver exitReceiver = null;
    private HandlerThread workThread = null;
    private WorkThreadHandler workHandler = null;
    private int cameraId = 0;
    private boolean rawImage = false;
    /**
     * Read when the ImageReader is created in onBeforePreview, so initData (called from onCreate)
     * must set it before onResume opens the camera.
     */
    private int imageFormat = ImageFormat.YUV_420_888;

    private static class MainThreadHandler extends Handler {
        private final WeakReference<CameraMicroscopeTestPlanPreview> previewRef;

        MainThreadHandler(CameraMicroscopeTestPlanPreview activity) {
            super(Looper.getMainLooper());
            previewRef = new WeakReference<CameraMicroscopeTestPlanPreview>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CameraMicroscopeTestPlanPreview activity = previewRef.get();
            // Results that arrive after the activity is destroyed are dropped instead of touching
            // released views.
            if ((activity == null) || (activity.isDestroyed())) {
                return;
            }
            // The five-element array filled on the work thread, indexed as showResult expects.
            int[] threshold = (int[])msg.obj;
            activity.showResult(msg.arg1, threshold);
        }
    }

    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {

        @Override
        public void onImageAvailable(ImageReader imageReader) {
            CameraLog.debug(TAG, "onImageAvailable");
            byte[] dataBuffer = null;
            // Returns null when no new frame is pending, which the check below handles by skipping
            // this callback.
            Image image = imageReader.acquireNextImage();
            if (image == null) {
                CameraLog.warning(TAG, "onImageAvailable, image is null, so return");
                return;
            }
            if (rawImage) {
                // Raw frames are copied whole from the single plane; YUV frames contribute only
                // luminance through CameraUtils.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                dataBuffer = new byte[buffer.remaining()];
                buffer.get(dataBuffer, 0, dataBuffer.length);
            } else {
                dataBuffer = CameraUtils.getYPlaneData(image);
            }
            // workHandler exists here because startWorkThread runs in onCreate, before onResume
            // opens the camera; width and height travel in arg1 and arg2 next to the byte array.
            Message msg = workHandler.obtainMessage();
            msg.arg1 = image.getWidth();
            msg.arg2 = image.getHeight();
            msg.obj = dataBuffer;
            msg.sendToTarget();
            // Safe to close right away because the pixels were already copied; closing frees one
            // of the reader's three image slots so later frames can be acquired.
            image.close();
        }
    }

    /**
     * A result of 1 means pass; any other value is shown as fail. Indices 0 to 4 of threshold map
     * to center, left-top, left-bottom, right-top and right-bottom.
     */
    private void showResult(int result, int[] threshold) {
        if (1 == result) {
            sPassed = true;
            resultInfoTv.setTextColor(Color.GREEN);
            resultInfoTv.setText(R.string.pass);
        } else {
            sPassed = false;
            resultInfoTv.setTextColor(Color.RED);
            resultInfoTv.setText(R.string.fail);
        }
        centerResultTv.setText(getString(R.string.camera_microscope_center_result_fv,
                threshold[0]));
        leftTopResultTv.setText(getString(R.string.camera_microscope_left_top_result_fv,
                threshold[1]));
        leftBottomResultTv.setText(getString(R.string.camera_microscope_left_bottom_result_fv,
                threshold[2]));
        rightTopResultTv.setText(getString(R.string.camera_microscope_right_top_result_fv,
                threshold[3]));
        rightBottomResultTv.setText(getString(R.string.camera_microscope_right_bottom_result_fv,
                threshold[4]));
        camera.setRecordState(1);
    }

    private void initData() {
        sPassed = false;
        // The raw flag comes from the launching intent and defaults to false, which selects
        // YUV_420_888 below.
        rawImage = getIntent().getBooleanExtra("KEY_IS_RAW_IMAGE", false);
        imageFormat = rawImage ? ImageFormat.RAW_SENSOR : ImageFormat.YUV_420_888;
        cameraId = Camera2Characteristics.getCameraIdByType(19);
        CameraLog.debug(TAG,
                "initData, mCameraId: " + cameraId + ", mbIsRawImage: " + rawImage);
    }

    private void startWorkThread() {
        // getLooper blocks until the new thread has prepared its looper, so workHandler is ready
        // as soon as this method returns.
        workThread = new HandlerThread(TAG + "WorkThread");
        workThread.start();
        workHandler = new WorkThreadHandler(workThread.getLooper());
    }

    private void stopWorkThread() {
        // Quitting through a posted runnable lets frames already queued before it finish
        // verification first; join then blocks the caller until the thread exits.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                workHandler.getLooper().quitSafely();
            }
        });
        try {
            workThread.join();
            workThread = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered in onResume and unregistered in onPause, so the exit broadcast only finishes the
     * activity while it is in the foreground.
     */
    private void registerMmiReceiver() {
        CameraLog.warning(TAG, "registerMmiReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.oplus.engineercamera.action.EXIT");
        exitReceiver = new ExitActionReceiver();
        registerReceiver(exitReceiver, filter);
    }

    public void unregisterMmiReceiver() {
        CameraLog.warning(TAG, "unregisterMmiRegister");
        if (exitReceiver != null) {
            unregisterReceiver(exitReceiver);
            exitReceiver = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_microscope_test_activity);
        TextureView previewView = (TextureView)findViewById(R.id.texture_view);
        ViewGroup.LayoutParams layoutParams = previewView.getLayoutParams();
        layoutParams.width = CameraUtils.getScreenWidth(this);
        // Keeps a 4:3 portrait preview; for example, a 1080-pixel-wide screen gives 1080 ×
        // 1.3333334 ≈ 1440.00007, truncated to 1440.
        layoutParams.height = (int) (layoutParams.width * 1.3333334F);
        previewView.setLayoutParams(layoutParams);
        camera = new CameraController(this, previewView, null, null, null);
        // The callback must be in place before onResume opens the camera, because onBeforePreview
        // is where the frame reader is attached.
        camera.setCallbackListener(new PreviewCaptureCallback());
        resultInfoTv = (TextView)findViewById(R.id.result_info_tv);
        centerResultTv = (TextView)findViewById(R.id.center_result_tv);
        leftTopResultTv = (TextView)findViewById(R.id.left_top_result_tv);
        leftBottomResultTv = (TextView)findViewById(R.id.left_bottom_result_tv);
        rightTopResultTv = (TextView)findViewById(R.id.right_top_result_tv);
        rightBottomResultTv = (TextView)findViewById(R.id.right_bottom_result_tv);
        // The shutter is hidden since this test analyses preview frames continuously rather than
        // taking a still capture.
        findViewById(R.id.shutter_view).setVisibility(View.GONE);
        initData();
        startWorkThread();
    }

    @Override
    protected void onDestroy() {
        // Releasing the camera first stops new frames reaching the work thread; the thread is then
        // drained and stopped, and any result still queued for the main thread is discarded.
        camera.release();
        stopWorkThread();
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterMmiReceiver();
        camera.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerMmiReceiver();
        // The camera id is reapplied on every resume, before the controller opens the camera.
        camera.setCameraId(String.valueOf(cameraId));
        camera.onResume();
    }

    private class ExitActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            CameraLog.warning(TAG, "MMIReceiver, onReceive action: " + intent.getAction());
            if (TextUtils.equals(action, "com.oplus.engineercamera.action.EXIT")) {
                finish();
            }
        }
    }

    private class WorkThreadHandler extends Handler {

        WorkThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Passed to verify as the output array for per-region values; entries it does not
            // write stay 0.
            int[] threshold = {0, 0, 0, 0, 0};
            // Both configured values are read again for every frame, so config changes take effect
            // on the next frame.
            int[] fvTypes = {
                    CameraConfig.getInt("com.oplus.engineercamera.configure.microscope.threshold_fov_00"),
                    CameraConfig.getInt("com.oplus.engineercamera.configure.microscope.threshold_fov_05")
            };
            int result = CameraMicroscopeTestJni.verify((byte[])message.obj, message.arg1,
                    message.arg2, rawImage, fvTypes, threshold);
            CameraLog.debug(TAG, "handleMessage, ret: " + result);
            // Drops any result that has not been shown yet, so the screen only ever displays the
            // newest verdict.
            mainHandler.removeMessages(MSG_SHOW_RESULT);
            Message msg = mainHandler.obtainMessage();
            msg.what = MSG_SHOW_RESULT;
            msg.arg1 = result;
            msg.obj = threshold;
            msg.sendToTarget();
        }
    }

    private class PreviewCaptureCallback implements CaptureCallback {

        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onBeforePreview");
            // The reader matches the preview size and holds at most three images; with a null
            // handler, the listener runs on the looper of the thread making this call.
            Size size = camera.getPreviewSize();
            ImageReader imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(),
                    imageFormat, 3);
            imageReader.setOnImageAvailableListener(imageListener, null);
            // A new reader is created and attached each time preview starts, for example after
            // every resume.
            camera.setPreviewImageReader(imageReader);
        }

        @Override
        public void onFailOpenCamera(String s, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onFailOpenCamera");
        }

        @Override
        public void onBeforeOpenCamera(String s) {

        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onPreviewDone");
            // The torch is turned on only once preview is running and stays on while frames are
            // analysed.
            camera.setFlashMode("torch");
        }

        @Override
        public void onVideoDone(String s, CaptureRequest.Builder builder) {

        }

        @Override
        public void onBeforeCapture(String s, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onBeforeCapture");

        }

        @Override
        public void onCaptureDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onCaptureDone");
        }

        @Override
        public void onBeforeVideo(String s, CaptureRequest.Builder builder) {

        }
    }
}
