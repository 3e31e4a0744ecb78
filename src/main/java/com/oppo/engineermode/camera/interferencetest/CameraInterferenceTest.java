/*
 * Runs a video-recording screen for an interference test, using the front or rear camera depending
 * on the launching intent's action. onCreate builds a CameraController on the preview TextureView,
 * sets the camera id and resumes the controller, which is not paused again until onDestroy; the
 * other lifecycle callbacks only log. One button toggles recording based on the controller's
 * record state. While recording, a RecordTimeView is shown as an overlay window, and tapping it
 * brings this activity back to the front.
 */
package com.oppo.engineermode.camera.interferencetest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.TextView;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.ui.RecordTimeView;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oplus.engineercamera.callback.CaptureCallback;

public class CameraInterferenceTest extends Activity {
    private static final String TAG = "CameraInterferenceTest";

    private TextureView preview = null;
    private CameraController cameraController = null;
    private TextView resultView = null;
    private String resultText = null;
    private ImageButton videoButton = null;
    private LayoutParams layoutParams = null;
    private WindowManager windowManager = null;
    private RecordTimeView floatingView = null;

    private String cameraId = "0";

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                resultView.setText(resultText);
            }
        }
    };

    /**
     * Passed to the controller as its per-frame session callback; it only logs, so no capture
     * result changes this screen's state.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            CameraLog.verbose(TAG, "onCaptureCompleted");
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
                                        CaptureResult result) {
            CameraLog.info(TAG, "onCaptureProgressed");
        }
    };

    /**
     * Creates a new RecordTimeView on each call and adds it as an application overlay window. If
     * getSystemService or addView throws (for example when overlay permission is not granted), the
     * error is logged and floatingView is left null, which is why callers check it before start().
     */
    public void addFloatingView() {
        // add view
        floatingView = new RecordTimeView(this);
        floatingView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CameraLog.info(TAG, "addView, onClick");
                // Bring this activity back to the front when the overlay is tapped.
                Intent intent = new Intent(getApplicationContext(), CameraInterferenceTest.class);
                // REORDER_TO_FRONT brings an existing instance of this activity in the task to the
                // front instead of stacking a new one, so the instance that owns the recording is
                // the one shown.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });
        layoutParams = new LayoutParams();
        layoutParams.flags =
                LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_TURN_SCREEN_ON |
                        LayoutParams.FLAG_KEEP_SCREEN_ON;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.width = LayoutParams.WRAP_CONTENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;

        layoutParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;

        // NOT_FOCUSABLE leaves key input with the windows below, and NOT_TOUCH_MODAL passes
        // touches outside the overlay's bounds to them, so only taps on the time view reach its
        // listener.
        layoutParams.flags |=
                LayoutParams.FLAG_NOT_FOCUSABLE |
                        LayoutParams.FLAG_NOT_TOUCH_MODAL;
        try {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(floatingView, layoutParams);
            // Immersive sticky, navigation hidden, plus system bar disable bits
            floatingView.setSystemUiVisibility(23073538);
        } catch (Exception ex) {
            CameraLog.infoWithThrowable(TAG, "addView failed!", ex);
            floatingView = null;
        }
    }

    /**
     * Does nothing when floatingView is null. removeView is only attempted on an attached view,
     * because WindowManager rejects views it does not hold. If anything throws, the error is
     * logged and floatingView stays set.
     */
    public void removeFloatingView() {
        // remove view
        CameraLog.info(TAG, "removeView");
        if (floatingView != null) {
            try {
                floatingView.removeAllViews();
                if (floatingView.isAttachedToWindow()) {
                    windowManager.removeView(floatingView);
                }
                floatingView = null;
            } catch (Exception ex) {
                CameraLog.infoWithThrowable(TAG, "removeView failed!", ex);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CameraLog.info(TAG, "onCreate");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_interference_test);
        preview = (TextureView) findViewById(R.id.camera_preview);
        resultView = findViewById(R.id.tv_result);
        cameraController = new CameraController(this, preview, null, null, captureCallback);
        cameraController.setCallbackListener(cameraListener);
        cameraController.setCameraMode(2);
        videoButton = (ImageButton) findViewById(R.id.camera_interference_video_btn);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start recording when idle, stop when a recording is running
                if (cameraController.getRecordState() == 1) {
                    // Each recording goes to a new path from CameraUtils. The overlay is added
                    // after recording starts, and its timer starts only if addView succeeded.
                    cameraController.startVideoRecord(CameraUtils.newVideoFilePath());
                    addFloatingView();
                    if (floatingView != null) {
                        floatingView.start();
                    }
                } else if (cameraController.getRecordState() == 4) {
                    cameraController.stopVideoRecord();
                    if (floatingView != null) {
                        floatingView.stop();
                    }
                    // The timer is stopped before the view is removed, and removeFloatingView
                    // clears floatingView so the next start adds a fresh view.
                    removeFloatingView();
                }
            }
        });
        if (cameraController != null) {
            String action = getIntent().getAction();
            // equals is called on the literal, so a null action falls to the rear-camera branch
            // like any other action.
            if ("com.oplus.engineercamera.action.CameraInterferenceTest.FRONT_CAMERA".equals(action)) {
                cameraId = String.valueOf(Camera2Characteristics.getCameraIdByType(1));
                getActionBar().setTitle(R.string.camera_front_interference_video_test);
            } else {
                cameraId = String.valueOf(Camera2Characteristics.getCameraIdByType(0));
                getActionBar().setTitle(R.string.camera_rear_interference_video_test);
            }
            // The id is set before the controller is resumed, so it resumes with the chosen
            // camera. This is the only resume; the activity's onResume and onPause just log, so
            // the controller is not paused when the activity is.
            cameraController.setCameraId(cameraId);
            cameraController.onResume();
        }
    }

    ;

    @Override
    protected void onDestroy() {
        CameraLog.info(TAG, "onDestroy");
        // Recording is stopped before the controller is paused, and only then are the overlay's
        // timer and window torn down.
        if (cameraController != null) {
            cameraController.stopVideoRecord();
            cameraController.onPause();
        }
        if (floatingView != null) {
            floatingView.stop();
            removeFloatingView();
        }
        super.onDestroy();
    }

    ;

    @Override
    protected void onPause() {
        super.onPause();
        CameraLog.info(TAG, "onPause");
    }

    ;

    @Override
    protected void onRestart() {
        super.onRestart();
        CameraLog.info(TAG, "onRestart");
    }

    ;

    @Override
    protected void onResume() {
        super.onResume();
        CameraLog.info(TAG, "onResume");
    }

    ;

    @Override
    protected void onStart() {
        super.onStart();
        CameraLog.info(TAG, "onStart");
    }

    ;

    @Override
    protected void onStop() {
        super.onStop();
        CameraLog.info(TAG, "onStop");
    }

    ;

    private CaptureCallback cameraListener = new CaptureCallback() {
        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onBeforePreview");
        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onPreviewDone");
        }

        @Override
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder builder) {
        }

        @Override
        public void onVideoDone(String cameraId, CaptureRequest.Builder builder) {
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
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.error(TAG, "onFailOpenCamera");
        }

        @Override
        public void onBeforeOpenCamera(String cameraId) {

        }
    };
}
