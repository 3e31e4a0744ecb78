/*
 * Shows a 4:3 camera preview with the torch on and, on each shutter press, runs native particle
 * detection on one captured frame. initData fixes the camera and capture size in onCreate.
 * onResume then builds an ImageReader of that size and hands it to CameraController, which
 * delivers the captured frame to ParticleImageListener. The listener copies the Y plane and closes
 * the image. It moves detection and a file dump to BackgroundExecutor, then returns to the UI
 * thread to show pass or fail and store a product-line flag byte. The shutter stays disabled from
 * a press until that result is shown, so one frame is processed at a time.
 */
package com.oppo.engineermode.camera.microscope.particledetect;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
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
import com.oppo.engineermode.camera.utils.BackgroundExecutor;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.util.ExternFunction;

import java.io.File;
import java.util.Arrays;

/**
 * 显微镜颗粒检测.
 */
public class MicroscopeParticleDetect extends Activity {
    private static final String TAG = "MicroscopeParticleDetect";

    /**
     * Created once and reused by every reader that setupImageReader builds.
     */
    private final ParticleImageListener imageListener = new ParticleImageListener();

    private CameraController cameraController = null;
    private TextView resultText = null;
    private ImageView shutterView = null;

    private int cameraId = 0;
    /**
     * Set by initData and used both to size the reader and as the frame size given to the native
     * detector, so the two agree; width and height stay 0 when no size is chosen.
     */
    private int captureWidth = 0;
    private int captureHeight = 0;
    private int imageFormat = ImageFormat.YUV_420_888;
    private ImageReader imageReader = null;

    /**
     * Index passed to ExternFunction.setProductLineTestFlagExtraByte for this test's result byte.
     */
    private int productLineFlagPosition = 0x7E;

    /**
     * Picks the camera through Camera2Characteristics, then takes from its YUV_420_888 output
     * sizes the one CameraUtils.chooseOptimalCaptureSize returns for a 4:3 ratio (1.3333334 is
     * 4/3). When the map, the size list or the chosen size is missing, the size fields keep their
     * previous values.
     */
    private void initData() {
        cameraId = Camera2Characteristics.getCameraIdByType(19);
        StreamConfigurationMap configurationMap = Camera2Characteristics.
                getStreamConfigurationMap(cameraId);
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
                + captureWidth + ", mCaptureSizeHeight: " + captureHeight);
    }

    /**
     * Closes any reader left from an earlier resume before building a new one, so only one reader
     * is open at a time. maxImages is 3, and with a null handler the listener runs on the looper
     * of the calling thread, which is the main thread when called from onResume.
     */
    private void setupImageReader() {
        if (imageReader != null) {
            imageReader.close();
        }
        imageReader = ImageReader.newInstance(captureWidth, captureHeight, imageFormat, 3);
        imageReader.setOnImageAvailableListener(imageListener, null);
        if (cameraController != null) {
            cameraController.setCaptureImageReader(imageReader);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_microscope_particle_detect);

        TextureView textureView = findViewById(R.id.particle_detect_texture_view);
        ViewGroup.LayoutParams layoutParams = textureView.getLayoutParams();
        layoutParams.width = CameraUtils.getScreenWidth(this);
        // Height is width times 4/3 to match the capture ratio; a 1080-pixel-wide screen gives
        // 1440.
        layoutParams.height = (int) (layoutParams.width * 1.3333334F);
        textureView.setLayoutParams(layoutParams);
        cameraController = new CameraController(this, textureView, null, null, null);
        cameraController.setCallbackListener(new PreviewCallback());

        resultText = findViewById(R.id.particle_detect_result_tv);

        shutterView = findViewById(R.id.particle_detect_shutter_view);
        shutterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until the result runnable re-enables it, so a second press can't
                // start a capture while one is still being processed.
                shutterView.setEnabled(false);
                resultText.setText(R.string.camera_ob_verify_capture_operation);
                resultText.setTextColor(Color.WHITE);
                cameraController.takePicture(CameraUtils.newImageFilePath());
            }
        });

        // Runs after the controller exists but before onResume, whose setupImageReader and
        // setCameraId read the size and id set here.
        initData();
    }

    @Override
    protected void onDestroy() {
        if (cameraController != null) {
            cameraController.release();
        }
        // The reader is closed after the controller is released and cleared, so no later path
        // closes it a second time.
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (cameraController != null) {
            cameraController.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Builds the reader and gives it to the controller before the controller's onResume is
        // called.
        setupImageReader();
        if (cameraController != null) {
            cameraController.setCameraId(String.valueOf(cameraId));
            cameraController.onResume();
        }
        super.onResume();
    }

    /**
     * 监听拍照回调.
     */
    private class ParticleImageListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader reader) {
            CameraLog.debug(TAG, "onImageAvailable");
            // acquireNextImage returns null when no new image is queued; that case only logs.
            Image image = reader.acquireNextImage();
            if (image == null) {
                CameraLog.error(TAG, "onImageAvailable, image is null, so return");
                return;
            }
            // Only the Y plane is copied out, and the image is closed right away so its slot among
            // the reader's three is free before the slower detection work starts.
            final byte [] data = CameraUtils.getYPlaneData(image);
            image.close();
            if (data == null) {
                CameraLog.error(TAG, "onImageAvailable, data is null, so return");
                return;
            }

            // Detection and file writing leave the main thread, since this listener runs on the
            // main looper.
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // A return of 1 counts as pass; any other value counts as fail.
                    int ret = MicroscopeParticleDetectJni.doMicroscopeParticleDetect(data,
                            captureWidth, captureHeight);

                    // mkdir creates only the last directory level; the write below runs whatever
                    // it returns and overwrites the same file on each capture.
                    File file = new File("/sdcard/particledetect/");
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    CameraUtils.writeBytesToFile(
                            "/sdcard/particledetect/particledetect.yuv", data);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            shutterView.setEnabled(true);
                            // The frame came to this screen's own reader, so the controller is put
                            // back in preview state for the next press.
                            cameraController.setRecordState(1);
                            // Flag byte 1 marks pass and 2 marks fail at productLineFlagPosition.
                            int testFlag;
                            if (1 == ret) {
                                resultText.setTextColor(Color.GREEN);
                                resultText.setText(R.string.pass);
                                testFlag = 1;
                            } else {
                                resultText.setTextColor(Color.RED);
                                resultText.setText(R.string.fail);
                                testFlag = 2;
                            }
                            ExternFunction.setProductLineTestFlagExtraByte(
                                    productLineFlagPosition, (byte) testFlag);
                        }
                    });
                }
            });
        }
    }

    /**
     * 相机回调.
     */
    private class PreviewCallback implements CaptureCallback {

        @Override
        public void onBeforeOpenCamera(String cameraId) {}

        @Override
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onFailOpenCamera");
        }

        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onBeforePreview");
        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onPreviewDone");
            if (cameraController != null) {
                // Turns the torch on each time preview is reported done, including after every
                // resume.
                cameraController.setFlashMode("torch");
            }
        }

        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onBeforeCapture");
        }

        @Override
        public void onCaptureDone(String url, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onCaptureDone");
        }

        @Override
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onBeforeVideo");
        }

        @Override
        public void onVideoDone(String url, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onVideoDone");
        }
    }
}
