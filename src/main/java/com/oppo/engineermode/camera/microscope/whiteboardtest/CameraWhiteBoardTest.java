/*
 * Runs a white-board camera test when the shutter is tapped. The shutter handler disables the
 * button and asks the controller to take a picture. The captured image's first plane is written to
 * outputPath, and the native white-board test then reads that file on a background executor. Back
 * on the UI thread, the pass or fail text is shown, a production-line flag byte is written (1 for
 * pass, 2 for fail) and the shutter is enabled again.
 */
package com.oppo.engineermode.camera.microscope.whiteboardtest;

import android.app.Activity;
import android.graphics.Color;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Bundle;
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
import com.oppo.engineermode.camera.utils.CameraWhiteBoardTestJni;
import com.oppo.engineermode.util.ExternFunction;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * camera whiteboard test activity
 */
public class CameraWhiteBoardTest extends Activity {

    private TextureView previewView = null;
    private TextView resultTv = null;
    private ImageView shutterView = null;
    private CameraController camera = null;
    private int cameraId = 0;
    private String outputPath = null;
    /**
     * Index of the production-line flag byte written after every test result.
     */
    private int flagIndex = 127;

    private void initViews() {
        previewView = (TextureView)findViewById(R.id.whiteboard_texture_view);
        resultTv = (TextView)findViewById(R.id.whiteboard_result_tv);
        shutterView = (ImageView)findViewById(R.id.whiteboard_shutter_view);

        ViewGroup.LayoutParams lp = previewView.getLayoutParams();
        lp.width = CameraUtils.getScreenWidth(this);
        // Same 4:3 portrait sizing as the preview width: 1080 wide gives 1440 high.
        lp.height = (int)(lp.width * 1.3333334F);
        previewView.setLayoutParams(lp);

        shutterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the shutter blocks overlapping captures; it is only enabled again
                // after the native test has reported back.
                CameraWhiteBoardTest.this.shutterView.setEnabled(false);
                CameraWhiteBoardTest.this.resultTv.setText(
                        R.string.camera_ob_verify_capture_operation);
                CameraWhiteBoardTest.this.resultTv.setTextColor(Color.WHITE);
                camera.takePicture(outputPath);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera_white_board);
        initViews();
        camera = new CameraController(this, previewView, null, null, null);
        // The image listener receives the captured still, and the callback listener receives
        // lifecycle events such as preview done.
        camera.setCaptureListener(captureCallback);
        camera.setCallbackListener(new WhiteBoardCaptureCallback());
        cameraId = Camera2Characteristics.getCameraIdByType(19);
        // The file path depends on the camera id, so it is built only after the id has been
        // resolved.
        outputPath = CameraUtils.getWhiteboardImagePath(cameraId, "off");
        // The whiteboard directory must exist before a capture is dumped into it.
        File dir = new File(CameraUtils.whiteboardDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    @Override
    protected void onDestroy() {
        // Nulling the controller makes later onPause or onResume calls skip it through their null
        // checks.
        if (camera != null) {
            camera.release();
            camera = null;
        }
        previewView = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            camera.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (camera != null) {
            // The camera id is applied before every open, since onPause closes the camera.
            camera.setCameraId(Integer.toString(cameraId));
            camera.onResume();
        }
        super.onResume();
    }

    private class WhiteBoardCaptureCallback implements CaptureCallback {

        @Override
        public void onBeforePreview(String s, CaptureRequest.Builder builder) {
            CameraLog.debug("CameraWhiteBoardTest", "onBeforePreview");

        }

        @Override
        public void onFailOpenCamera(String s, CaptureRequest.Builder builder) {
            CameraLog.debug("CameraWhiteBoardTest", "onFailOpenCamera");
        }

        @Override
        public void onBeforeOpenCamera(String s) {

        }

        @Override
        public void onPreviewDone(String s, CaptureRequest.Builder builder) {
            CameraLog.debug("CameraWhiteBoardTest", "onPreviewDone");
            // The torch is lit once preview is running, so the board is lit when the still is
            // taken.
            camera.setFlashMode("torch");
        }

        @Override
        public void onVideoDone(String s, CaptureRequest.Builder builder) {
            CameraLog.debug("CameraWhiteBoardTest", "onVideoDone");
        }

        @Override
        public void onBeforeCapture(String s, CaptureRequest.Builder builder) {
            CameraLog.debug("CameraWhiteBoardTest", "onBeforeCapture");
        }

        @Override
        public void onCaptureDone(String s, CaptureRequest.Builder builder) {
            CameraLog.debug("CameraWhiteBoardTest", "onCaptureDone");
        }

        @Override
        public void onBeforeVideo(String s, CaptureRequest.Builder builder) {
            CameraLog.debug("CameraWhiteBoardTest", "onBeforeVideo");
        }
    }

    private CameraController.CameraImageListener captureCallback =
            new CameraController.CameraImageListener() {
        @Override
        public void onCaptureAvailable(String tag, Image image, final int width, final int height,
                int orientation) {
            CameraLog.debug("CameraWhiteBoardTest",
                    "onCaptureAvailable, width: " + width + ", height: " + height);
            // Only plane 0 is copied and written to disk; it is the file the native test reads
            // back.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] dataBuffer = new byte[buffer.remaining()];
            buffer.get(dataBuffer, 0, dataBuffer.length);
            CameraUtils.dumpPreview(dataBuffer, outputPath);
            // The image is closed once its bytes are copied and written, before the slower
            // analysis starts.
            image.close();
            // The dump above finishes on this thread before the task is submitted, so the native
            // test always finds the complete file at outputPath.
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final int result = CameraWhiteBoardTestJni.doWhiteBoardTest(outputPath, width,
                            height);
                    CameraLog.debug("CameraWhiteBoardTest",
                            "onCaptureAvailable, result: " + result);
                    // View updates and the flag write are moved back to the UI thread after the
                    // background result.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The shutter is re-enabled whatever the outcome, so the test can be
                            // repeated.
                            CameraWhiteBoardTest.this.shutterView.setEnabled(true);
                            if (1 == result) {
                                CameraWhiteBoardTest.this.resultTv.setTextColor(Color.GREEN);
                                CameraWhiteBoardTest.this.resultTv.setText(R.string.pass);
                                ExternFunction.setProductLineTestFlagExtraByte(flagIndex,
                                        (byte) 1);
                            } else {
                                CameraWhiteBoardTest.this.resultTv.setTextColor(Color.RED);
                                CameraWhiteBoardTest.this.resultTv.setText(R.string.fail);
                                ExternFunction.setProductLineTestFlagExtraByte(flagIndex,
                                        (byte) 2);
                            }
                        }
                    });
                }
            });
        }
    };
}
