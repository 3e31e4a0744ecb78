/*
 * Runs a microscope resolution test: a 4:3 torch-lit preview, a shutter that captures one YUV or
 * RAW_SENSOR frame, native verification on a worker thread, and per-region results on screen.
 * ImageListener passes the captured Image to WorkHandler as a Message. The worker copies its data
 * and calls CameraMicroscopeTestJni.verify with two configured thresholds and a five-slot result
 * array. It writes the data, plus a JPEG for YUV, under outputDir, closes the image and posts the
 * outcome back to the UI thread. previewReady and captureIdle together gate the shutter, so it is
 * enabled only once preview has been up for a second and no capture is in progress. MmiReceiver
 * lets broadcasts press the shutter or finish the activity.
 */
package com.oppo.engineermode.camera.microscope.resolutiontest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.oplus.engineercamera.callback.CaptureCallback;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.util.ExternFunction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 显微镜分辨率测试.
 */
public class CameraMicroscopeTest extends Activity {
    private static final String TAG = "CameraMicroscopeTest";

    /**
     * Reset to false on each shutter press and set again when the result is shown; being static,
     * it outlives the activity instance.
     */
    public static boolean testPassed = false;

    /**
     * Main-looper handler used only for the delayed shutter enable, so its pending callbacks can
     * be dropped in onPause and onDestroy.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ImageListener imageListener = new ImageListener();
    private CameraController cameraController = null;
    private TextView centerResultText = null;
    private TextView leftTopResultText = null;
    private TextView leftBottomResultText = null;
    private TextView rightTopResultText = null;
    private TextView rightBottomResultText = null;
    private TextView resultInfoText = null;
    private ImageView shutterView = null;

    private MmiReceiver mmiReceiver = null;

    private HandlerThread workThread = null;
    private WorkHandler workHandler = null;

    private int cameraId = 0;
    private int captureWidth = 0;
    private int captureHeight = 0;
    /**
     * previewReady is set one second after preview is done and cleared in onPause. captureIdle is
     * cleared on a press and set once a result or a failed read is handled. Each place that
     * enables the shutter checks the other flag, so it ends up enabled only when both are true.
     */
    private boolean previewReady = false;
    private boolean captureIdle = true;
    private boolean rawImage = false;
    private int imageFormat = ImageFormat.YUV_420_888;
    /**
     * Index passed to ExternFunction.setProductLineTestFlagExtraByte for this test's result byte.
     */
    private int productLineFlagPosition = 0x7D;
    /**
     * Fixed dump directory; ensureOutputDir creates it with mkdirs, which also makes any missing
     * parents.
     */
    private String outputDir = "/sdcard/camera_microscope_resolution/";

    private void ensureOutputDir() {
        File file = new File(outputDir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    private void initData() {
        // The raw extra sets the format used to look up sizes, build the reader and verify.
        rawImage = getIntent().getBooleanExtra("KEY_IS_RAW_IMAGE", false);
        imageFormat = rawImage ? ImageFormat.RAW_SENSOR : ImageFormat.YUV_420_888;
        cameraId = Camera2Characteristics.
                getCameraIdByType(19);
        StreamConfigurationMap configurationMap =
                Camera2Characteristics.getStreamConfigurationMap(cameraId);
        if (configurationMap != null) {
            Size[] captureSizes = configurationMap.getOutputSizes(imageFormat);
            if (captureSizes != null && captureSizes.length > 0) {
                Size size = CameraUtils.chooseOptimalCaptureSize(Arrays.asList(captureSizes),
                        1.3333334F);
                if (size != null) {
                    captureWidth = size.getWidth();
                    captureHeight = size.getHeight();
                }
            }
        }
        CameraLog.debug(TAG, "initData, mCameraId: " + cameraId + ", mCaptureSizeWidth: "
                + captureWidth + ", mCaptureSizeHeight: " + captureHeight + ", mbIsRawImage: "
                + rawImage);

    }

    /**
     * Started in onCreate and kept until onDestroy; every captured image is processed on this one
     * thread in arrival order.
     */
    private void startWorkThread() {
        workThread = new HandlerThread("CameraMicroscopeTestWorkThread");
        workThread.start();
        workHandler = new WorkHandler(workThread.getLooper());
    }

    /**
     * quitSafely is posted as a task so images already queued are processed before the looper
     * stops; join then blocks onDestroy until the thread has ended.
     */
    private void stopWorkThread() {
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
     * A new reader is built on each resume with the size and format initData chose and maxImages
     * 3; with a null handler its callbacks run on the main looper.
     */
    private void setupImageReader() {
        ImageReader imageReader = ImageReader.newInstance(captureWidth, captureHeight,
                imageFormat, 3);
        imageReader.setOnImageAvailableListener(imageListener, null);
        cameraController.setCaptureImageReader(imageReader);
    }

    /**
     * 监听mmi测试事件.
     */
    private class MmiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            CameraLog.info(TAG, "MMIReceiver, onReceive action: " + intent.getAction());
            if (TextUtils.equals(action, "com.oplus.engineercamera.action.SHUTTER")) {
                // The click goes through only when the button is enabled, so a broadcast is held
                // to the same gate as a tap.
                if (shutterView.isEnabled()) {
                    shutterView.performClick();
                }
            } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.EXIT")) {
                finish();
            }
        }
    }

    /**
     * Called from onResume and undone in onPause, so broadcasts are handled only while the
     * activity is in the foreground.
     */
    private void registerMmiReceiver() {
        CameraLog.info(TAG, "registerMmiReceiver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.oplus.engineercamera.action.SHUTTER");
        intentFilter.addAction("com.oplus.engineercamera.action.EXIT");
        mmiReceiver = new MmiReceiver();
        registerReceiver(mmiReceiver, intentFilter);
    }

    public void unregisterMmiReceiver() {
        CameraLog.info(TAG, "unregisterMmiRegister");
        // The null check makes a second call do nothing.
        if (mmiReceiver != null) {
            unregisterReceiver(mmiReceiver);
            mmiReceiver = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_microscope_test_activity);

        TextureView textureView = findViewById(R.id.texture_view);
        ViewGroup.LayoutParams layoutParams = textureView.getLayoutParams();
        layoutParams.width = CameraUtils.getScreenWidth(this);
        // Height is width times 4/3; a 1080-pixel-wide screen gives 1440.
        layoutParams.height = (int) (layoutParams.width * 1.3333334F);
        textureView.setLayoutParams(layoutParams);

        cameraController = new CameraController(this,
                textureView, null, null, null);
        cameraController.setCallbackListener(new CameraCallback());

        resultInfoText = findViewById(R.id.result_info_tv);
        centerResultText = findViewById(R.id.center_result_tv);
        leftTopResultText = findViewById(R.id.left_top_result_tv);
        leftBottomResultText = findViewById(R.id.left_bottom_result_tv);
        rightTopResultText = findViewById(R.id.right_top_result_tv);
        rightBottomResultText = findViewById(R.id.right_bottom_result_tv);
        shutterView = findViewById(R.id.shutter_view);
        // Starts disabled; the first enable comes from the delayed task posted in onPreviewDone.
        shutterView.setEnabled(false);
        shutterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testPassed = false;
                // Clearing captureIdle keeps that delayed task from re-enabling the shutter while
                // this capture is in flight.
                captureIdle = false;
                shutterView.setEnabled(false);
                resultInfoText.setText(R.string.camera_ob_verify_capture_operation);
                resultInfoText.setTextColor(Color.WHITE);
                cameraController.takePicture(CameraUtils.newImageFilePath());
            }
        });

        // initData must run before onResume, which sizes the reader from its fields, and the
        // worker thread must exist before the first image arrives.
        initData();
        startWorkThread();
        ensureOutputDir();
    }

    @Override
    protected void onDestroy() {
        cameraController.release();
        // Stopped after the controller is released, and waits for any queued image to finish
        // processing.
        stopWorkThread();
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterMmiReceiver();
        // Clearing previewReady and dropping a pending delayed enable keep the shutter off until
        // the next preview is done; a result that arrives while paused also leaves it off.
        previewReady = false;
        mainHandler.removeCallbacksAndMessages(null);
        shutterView.setEnabled(false);
        cameraController.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerMmiReceiver();
        // The reader is given to the controller before the controller's onResume is called.
        setupImageReader();
        cameraController.setCameraId(String.valueOf(cameraId));
        cameraController.onResume();
    }

    private class WorkHandler extends Handler {
        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // One slot per region, in the order shown on screen: center, left top, left bottom,
            // right top, right bottom; verify fills them.
            int result[] = new int[5];
            for (int i = 0; i < result.length; i++) {
                result[i] = 0;
            }

            // Two thresholds read from configuration, passed to verify in this order.
            int[] distanceThresholds = {
                    CameraConfig.getInt("com.oplus.engineercamera.configure.microscope."
                            + "threshold_fov_00"),
                    CameraConfig.getInt("com.oplus.engineercamera.configure.microscope."
                            + "threshold_fov_05")
            };

            // The worker owns the image from here and closes it on both the early-return and the
            // normal path, freeing one of the reader's three slots.
            Image image = (Image) msg.obj;
            // A RAW_SENSOR frame is handed over whole, as its one plane; a YUV frame by its Y plane.
            byte[] yData;
            if (rawImage) {
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                yData = new byte[buffer.remaining()];
                buffer.get(yData);
            } else {
                yData = CameraUtils.getYPlaneData(image);
            }
            if (yData == null) {
                CameraLog.error(TAG, "handleMessage, yData is null, so return");
                image.close();
                // Even without data, the controller state and captureIdle are restored so the
                // shutter can be pressed again once preview is ready.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cameraController.setRecordState(1);
                        captureIdle = true;
                        shutterView.setEnabled(previewReady);
                    }
                });
                return;
            }

            // A return of 1 is pass; any other value is fail.
            final int ret = CameraMicroscopeTestJni.verify(yData, captureWidth, captureHeight,
                    rawImage, distanceThresholds, result);
            CameraLog.debug(TAG, "handleMessage, ret: " + ret);
            String resultString = getString(1 == ret ? R.string.pass :
                    R.string.fail);

            // File names carry the five region values and the pass or fail text: results 12, 10,
            // 9, 11, 8 with a pass give outputDir + "12_10_9_11_8_" + the pass string + ".yuv".
            // The same values and outcome overwrite the earlier files.
            String fileNamePrefix = outputDir + result[0] + "_" + result[1] + "_" + result[2] +
                    "_" + result[3] + "_" + result[4] + "_" + resultString;
            String yuvFilePath = fileNamePrefix + ".yuv";
            CameraUtils.dumpPreview(yData, yuvFilePath);

            // The NV21 copy is taken before the image is closed, then encoded as a full-frame JPEG
            // at quality 100. A RAW_SENSOR frame has no YUV planes and gets no JPEG.
            if (!rawImage) {
                byte[] nv21Data = CameraUtils.getYuvData(image, ImageFormat.NV21);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                YuvImage yuvImage = new YuvImage(nv21Data, ImageFormat.NV21,
                        image.getWidth(), image.getHeight(), null);
                yuvImage.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()),
                        100, outputStream);
                CameraUtils.dumpPreview(outputStream.toByteArray(), fileNamePrefix + ".jpg");
            }

            // Closed only after the dumps because they read from it; closing frees a reader slot.
            image.close();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Flag byte 1 marks pass and 2 marks fail at productLineFlagPosition.
                    int testFlag;
                    if (1 == ret) {
                        testPassed = true;
                        resultInfoText.setTextColor(Color.GREEN);
                        resultInfoText.setText(R.string.pass);
                        testFlag = 1;
                    } else {
                        testPassed = false;
                        resultInfoText.setTextColor(Color.RED);
                        resultInfoText.setText(R.string.fail);
                        testFlag = 2;
                    }

                    ExternFunction.setProductLineTestFlagExtraByte(productLineFlagPosition,
                            (byte) testFlag);
                    centerResultText.setText(getString(R.string.camera_microscope_center_result_fv,
                            result[0]));
                    leftTopResultText.setText(getString(R.string
                            .camera_microscope_left_top_result_fv, result[1]));
                    leftBottomResultText.setText(getString(R.string
                            .camera_microscope_left_bottom_result_fv, result[2]));
                    rightTopResultText.setText(getString(R.string
                            .camera_microscope_right_top_result_fv, result[3]));
                    rightBottomResultText.setText(getString(R.string
                            .camera_microscope_right_bottom_result_fv, result[4]));
                    // The controller goes back to preview state, and the shutter is re-enabled
                    // only if preview is still up.
                    cameraController.setRecordState(1);
                    captureIdle = true;
                    shutterView.setEnabled(previewReady);
                }
            });
        }
    }

    /**
     * Runs on the main looper and only forwards the image to the worker, without closing it.
     */
    private class ImageListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            CameraLog.debug(TAG, "onImageAvailable");
            Image image = imageReader.acquireNextImage();
            if (image == null) {
                CameraLog.info(TAG, "onImageAvailable, image is null, so return");
                return;
            }

            Message message = workHandler.obtainMessage();
            message.obj = image;
            message.sendToTarget();
        }
    }

    private class CameraCallback implements CaptureCallback {

        @Override
        public void onBeforeOpenCamera(String s) {}

        @Override
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onFailOpenCamera");
        }

        @Override
        public void onBeforePreview(String s, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onBeforePreview");
        }

        /**
         * Turns on the torch and enables the shutter after 1000 ms, but only if no capture is
         * pending; onPause removes this task if it has not yet run.
         */
        @Override
        public void onPreviewDone(String s, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onPreviewDone");
            cameraController.setFlashMode("torch");
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    previewReady = true;
                    shutterView.setEnabled(captureIdle);
                }
            }, 1000);
        }

        @Override
        public void onBeforeCapture(String s, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onBeforeCapture");
        }

        @Override
        public void onCaptureDone(String s, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onCaptureDone");
        }

        @Override
        public void onBeforeVideo(String s, CaptureRequest.Builder builder) {}

        @Override
        public void onVideoDone(String s, CaptureRequest.Builder builder) {}
    }
}
