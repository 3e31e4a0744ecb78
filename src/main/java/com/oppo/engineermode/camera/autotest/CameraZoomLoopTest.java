/*
 * Cycles a camera's zoom through evenly spaced steps with a seek bar, one step per second, while
 * streaming preview plus one raw and three YUV image readers. Before preview, onBeforePreview
 * gives the controller an optional raw input configuration and the output surface list, then calls
 * configureSession. Once preview is done, onPreviewDone sizes the seek bar from the camera's zoom
 * list and starts the loop. Each handler tick moves the bar, and the bar's change listener applies
 * a crop region for the new zoom and posts the next tick one second later. closeOutputs releases
 * the readers and the preview surface before new ones are built and on destroy.
 */
package com.oppo.engineermode.camera.autotest;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.InputConfiguration;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.session.SurfaceConfig;
import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oplus.engineercamera.callback.CaptureCallback;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CameraZoomLoopTest extends Activity {
    private static final String TAG = "CameraFocusMotorTest";

    private CameraController cameraController = null;
    private TextureView previewTexture = null;

    /**
     * Id of the camera found by type lookup in onCreate. It is also used for the zoom range, the
     * zoom list and the physical ids.
     */
    private int cameraId = 0;

    private SeekBar zoomSeekBar = null;
    private TextView zoomIndicator = null;

    /**
     * Both the seek bar maximum and the zoom list size. Progress runs from 0 to zoomStepCount, so
     * there are zoomStepCount + 1 positions, from minZoom up to maxZoom.
     */
    private int zoomStepCount = 0;
    /**
     * The next position the loop moves the bar to; it wraps to 0 after zoomStepCount.
     */
    private int zoomProgress = 0;
    /**
     * Only its size is used, to set the number of steps.
     */
    private List<Integer> zoomLevels = null;

    /**
     * Outputs rebuilt by configureSurfaces and released by closeOutputs. Only the raw reader has a
     * listener attached.
     */
    private ImageReader rawImageReader = null;
    private ImageReader masterImageReader = null;
    private ImageReader wideImageReader = null;
    private ImageReader teleImageReader = null;
    /**
     * Assigned only when physical cameras are not supported; otherwise it keeps its previous value
     * and is not passed to the controller.
     */
    private InputConfiguration inputConfiguration = null;
    private Surface previewSurface = null;

    private ImageReader.OnImageAvailableListener imageAvailableListener =
            new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                }
            };

    /**
     * The loop is a chain: a tick calls setProgress, a changed progress reaches onProgressChanged,
     * and that posts the next tick after 1000 ms. If setProgress leaves the value unchanged, no
     * tick follows and the loop stops, which is what happens when the zoom list is empty and the
     * bar's only position is 0.
     */
    private Handler zoomHandler= new Handler() {
        @Override
        public void handleMessage(Message msg) {
            CameraLog.debug(TAG,  "handleMessage");
            switch (msg.what) {
            case 1: {
                // Wrap around once the last zoom step has been shown
                if (zoomProgress > zoomStepCount) {
                    zoomProgress = 0;
                }
                zoomSeekBar.setProgress(zoomProgress);
                // Advanced after setProgress. With zoomStepCount 4, the bar shows 0, 1, 2, 3, 4;
                // zoomProgress then becomes 5, so the next tick resets it to 0, which is a change
                // from 4 and keeps the chain going.
                ++zoomProgress;
                break;
            }
            }
        }
    };

    private CaptureCallback cameraCallback = new CaptureCallback() {
        @Override
        public void onBeforeOpenCamera(String cameraId) {
        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onPreviewDone");

            // Read for its size only, so a list of 4 entries gives the bar 5 positions.
            zoomLevels = Camera2Characteristics.getDigitalZoomList(CameraZoomLoopTest.this.cameraId);
            zoomStepCount = zoomLevels.size();
            zoomProgress = 0;
            zoomSeekBar.setVisibility(View.VISIBLE);
            zoomSeekBar.setMax(zoomStepCount);
            // The bar is moved off 0 first, so that the loop's first step, to 0, is a change that
            // reaches onProgressChanged; the step that move schedules is dropped.
            zoomSeekBar.setProgress(zoomStepCount);
            zoomHandler.removeMessages(1);

            // An immediate first tick moves the bar to 0, i.e. minZoom.
            zoomHandler.sendEmptyMessage(1);
        }

        @Override
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.error(TAG, "onFailOpenCamera");
        }

        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onBeforePreview");
            // The input configuration and output surfaces are handed to the controller before
            // configureSession is called.
            configureInput();
            configureSurfaces();
            cameraController.configureSession();
        }

        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onBeforeCapture");
        }

        @Override
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder builder) {
        }

        @Override
        public void onCaptureDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onCaptureDone");
        }

        @Override
        public void onVideoDone(String cameraId, CaptureRequest.Builder builder) {
        }
    }; // CaptureCallback

    /**
     * Creates the texture view in code and adds it to camera_layout_id at screen width with a 3:4
     * ratio, e.g. 720 wide gives 960 high. It must run before the controller is built, because the
     * controller takes previewTexture.
     */
    private void addPreviewView() {
        previewTexture = new TextureView(this);
        FrameLayout layout = (FrameLayout) findViewById(R.id.camera_layout_id);
        int width = CameraUtils.getScreenWidth(this);
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(width, (int) (width / 3.0f * 4.0f));
        layout.addView(previewTexture, params);
    }

    public void configureSurfaces() {
        // Releases the readers and surface of a previous session first, since the fields holding
        // them are overwritten below.
        closeOutputs();
        // Five sizes are read from CameraConfig keys, one each for the preview, raw, master, wide
        // and tele outputs.
        Size previewSize = CameraConfig.getSize("com.oplus.engineercamera.configure.sat.zoom.preview.size");
        Size rawSize = CameraConfig.getSize("com.oplus.engineercamera.configure.sat.zoom.raw.size");
        Size masterSize = CameraConfig.getSize("com.oplus.engineercamera.configure.sat.zoom.master.size");
        Size wideSize = CameraConfig.getSize("com.oplus.engineercamera.configure.sat.zoom.wide.size");
        Size teleSize = CameraConfig.getSize("com.oplus.engineercamera.configure.sat.zoom.tele.size");

        List<SurfaceConfig> outputSurfaces = new ArrayList<>();
        SurfaceTexture previewSurfaceTexture = previewTexture.getSurfaceTexture();
        // Sets the size of the frames the camera writes into the preview surface; it is applied
        // before the Surface wraps the texture.
        previewSurfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        previewSurface = new Surface(previewSurfaceTexture);
        outputSurfaces.add(new SurfaceConfig(previewSurface));

        // With physical camera support, each YUV reader is bound to one physical camera id;
        // otherwise the same four readers are added without ids. Both branches add outputs in the
        // order preview, raw, master, wide, tele.
        if (CameraUtils.isPhysicalCameraSupported()) {
            String[] physcialIds = Camera2Characteristics.getPhysicalCameraIds(String.valueOf(cameraId));

            // Three buffers per reader. The raw output is not tied to a physical id in either
            // branch.
            rawImageReader = ImageReader.newInstance(rawSize.getWidth(), rawSize.getHeight(),
                    ImageFormat.RAW_SENSOR, 3);
            // The listener is called on zoomHandler's thread.
            rawImageReader.setOnImageAvailableListener(imageAvailableListener, zoomHandler);
            outputSurfaces.add(new SurfaceConfig(rawImageReader.getSurface()));

            String masterId = Camera2Characteristics.getMainPhysicalId(physcialIds);
            masterImageReader = ImageReader.newInstance(masterSize.getWidth(), masterSize.getHeight(),
                    ImageFormat.YUV_420_888, 3);
            outputSurfaces.add(new SurfaceConfig(masterImageReader.getSurface(), masterId));

            String wideId = Camera2Characteristics.getSubPhysicalId(physcialIds);
            wideImageReader = ImageReader.newInstance(wideSize.getWidth(), wideSize.getHeight(),
                    ImageFormat.YUV_420_888, 3);
            outputSurfaces.add(new SurfaceConfig(wideImageReader.getSurface(), wideId));

            String teleId = Camera2Characteristics.getThirdPhysicalId(physcialIds);
            teleImageReader = ImageReader.newInstance(teleSize.getWidth(), teleSize.getHeight(),
                    ImageFormat.YUV_420_888, 3);
            outputSurfaces.add(new SurfaceConfig(teleImageReader.getSurface(), teleId));
        } else {
            rawImageReader = ImageReader.newInstance(rawSize.getWidth(), rawSize.getHeight(),
                    ImageFormat.RAW_SENSOR, 3);
            rawImageReader.setOnImageAvailableListener(imageAvailableListener, zoomHandler);
            outputSurfaces.add(new SurfaceConfig(rawImageReader.getSurface()));

            masterImageReader = ImageReader.newInstance(
                    masterSize.getWidth(), masterSize.getHeight(),
                    ImageFormat.YUV_420_888, 3);
            outputSurfaces.add(new SurfaceConfig(masterImageReader.getSurface()));

            wideImageReader = ImageReader.newInstance(
                    wideSize.getWidth(), wideSize.getHeight(),
                    ImageFormat.YUV_420_888, 3);
            outputSurfaces.add(new SurfaceConfig(wideImageReader.getSurface()));

            teleImageReader = ImageReader.newInstance(
                    teleSize.getWidth(), teleSize.getHeight(),
                    ImageFormat.YUV_420_888, 3);
            outputSurfaces.add(new SurfaceConfig(teleImageReader.getSurface()));
        }

        cameraController.setPreviewSurfaces(outputSurfaces);
    }

    /**
     * Each output is closed and then nulled, so a second call, such as configureSurfaces followed
     * by onDestroy, skips what is already gone.
     */
    private void closeOutputs() {
        if (rawImageReader != null) {
            rawImageReader.close();
            rawImageReader = null;
        }
        if (masterImageReader != null) {
            masterImageReader.close();
            masterImageReader = null;
        }
        if (wideImageReader != null) {
            wideImageReader.close();
            wideImageReader = null;
        }
        if (teleImageReader != null) {
            teleImageReader.close();
            teleImageReader = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
    }

    /**
     * InputConfiguration describes the input stream of a reprocessable Camera2 session. Here it is
     * a RAW_SENSOR input of the configured size, set only when physical cameras are not supported.
     */
    public void configureInput() {
        if ( !CameraUtils.isPhysicalCameraSupported()) {
            Size inputSize = CameraConfig.getSize("com.oplus.engineercamera.configure.sat.zoom.input.size");
            inputConfiguration = new InputConfiguration(inputSize.getWidth(), inputSize.getHeight(),
                    ImageFormat.RAW_SENSOR);
            cameraController.setInputConfiguration(inputConfiguration);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.setContentView(R.layout.camera_zoom_loop_test);

        addPreviewView();

        cameraController = new CameraController(CameraZoomLoopTest.this, previewTexture);
        cameraController.setCallbackListener(cameraCallback);

        // The camera is chosen by type lookup and stored as an int; it is turned into a string on
        // resume.
        cameraId = Camera2Characteristics.getCameraIdByType(12);
        cameraController.setOperationMode(32769);

        zoomSeekBar = (SeekBar) findViewById(R.id.camera_zoom_controller);
        zoomIndicator = (TextView) findViewById(R.id.zoom_indicator);

        // Read once here and captured by the listener below.
        float maxZoom = Camera2Characteristics.getLogicalZoomMax(cameraId);
        float minZoom = Camera2Characteristics.getLogicalZoomMin(cameraId);
        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Linear map of progress onto the zoom range: with minZoom 1, maxZoom 5 and
                // zoomStepCount 4, progress 2 gives 1 + 4 * 2 / 4 = 3.0.
                float zoomValue = minZoom + (maxZoom - minZoom) * progress / zoomStepCount;
                // The zoom factor is turned into a crop region on the controller.
                Rect rect = cameraController.calculateMeteringRect(zoomValue);
                cameraController.setCropRegion(rect);
                // At most one decimal is shown: 3.0 shows as 3X and 2.5 as 2.5X.
                zoomIndicator.setText(new DecimalFormat("#.#").format(zoomValue) + "X");
                // Replacing any queued tick keeps just one pending. Each change, whether from the
                // loop or a user drag, restarts the one-second wait.
                zoomHandler.removeMessages(1);
                zoomHandler.sendEmptyMessageDelayed(1, 1000);
                CameraLog.debug(TAG, "onProgressChanged, zoomValue: " + zoomValue + ", rect: " + rect +
                        ", minZoom: " + minZoom + ", maxZoom: " + maxZoom);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                CameraLog.debug(TAG, "onStartTrackingTouch");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The controller is released before the readers and preview surface are closed.
        if (cameraController != null) {
            cameraController.release();
            cameraController = null;
        }
        closeOutputs();

        zoomHandler = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dropping the pending tick stops the loop; it is started again from onPreviewDone.
        zoomHandler.removeMessages(1);
        if (null != cameraController) {
            cameraController.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != cameraController) {
            // The camera id is set on every resume, before the controller resumes.
            cameraController.setCameraId(""  + cameraId);
            cameraController.onResume();
        }
    }
}
