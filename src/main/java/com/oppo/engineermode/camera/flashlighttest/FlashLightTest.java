/*
 * Shows a camera preview and turns the torch on as soon as the controller reports that the preview
 * is up. After that, tapping the result text toggles between torch and off, and the text says
 * which mode is active.
 */
package com.oppo.engineermode.camera.flashlighttest;

import android.app.Activity;
import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.oplus.engineercamera.callback.CaptureCallback;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.session.CameraController;

/**
 * FlashLightTest
 */
public class FlashLightTest extends Activity {

    private TextureView previewView = null;
    private CameraController cameraController = null;
    private TextView resultView = null;

    /**
     * Only onPreviewDone acts. The other controller events are ignored.
     */
    private CaptureCallback cameraListener = new CaptureCallback() {
        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder previewBuilder) {
        }

        @Override
        public void onCaptureDone(String cameraId, CaptureRequest.Builder previewBuilder) {
        }

        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder previewRequestBuilder) {
        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder previewBuilder) {
            // Runs on the UI thread because it updates resultView, and the torch change goes with
            // it so the text and the flash stay in step.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resultView.setText(R.string.camera_open_flash_light);
                    cameraController.setFlashMode("torch");
                }
            });
        }

        @Override
        public void onBeforeOpenCamera(String cameraId) {
        }

        @Override
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder previewBuilder) {
        }

        @Override
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder captureRequestBuilder) {

        }

        @Override
        public void onVideoDone(String cameraId, CaptureRequest.Builder previewRequestBuilder) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.camera_laser_focus_after_sale_test);

        previewView = (TextureView) findViewById(R.id.camera_preview);
        // No session capture callback is passed, so only this listener's events drive the screen.
        cameraController = new CameraController(FlashLightTest.this, previewView, null, null, null);
        cameraController.setCallbackListener(cameraListener);

        resultView = (TextView) findViewById(R.id.tv_result);
        resultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any mode other than "torch", including null, counts as off, so a tap turns the
                // torch on. A tap while the torch is on turns it off.
                if ("torch".equals(cameraController.getFlashMode())) {
                    cameraController.setFlashMode("off");
                    resultView.setText(R.string.camera_close_flash_light);
                } else {
                    cameraController.setFlashMode("torch");
                    resultView.setText(R.string.camera_open_flash_light);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The Activity lifecycle always runs onPause before onDestroy, so the controller has
        // already been paused when it is released here.
        if (cameraController != null) {
            cameraController.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cameraController != null) {
            cameraController.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraController != null) {
            cameraController.onResume();
        }
    }
}
