/*
 * Runs a preview that switches on gyro-test and forced-sensor-mode vendor request keys and shows
 * the gyro data the camera sends back. When the controller reports that the preview is up, the
 * listener writes a one-byte value of 1 into each request key whose name contains either tag and
 * pushes the updated request. Each completed capture result is then scanned for the gyro data key.
 * Its values are formatted into resultText on the callback thread and shown by resultHandler on
 * the main thread. Pause, resume and destroy are forwarded to the controller.
 */
package com.oppo.engineermode.camera.eistest;

import android.app.Activity;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.TextureView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.oplus.engineercamera.callback.CaptureCallback;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.log.CameraLog;

import java.util.List;

/**
 * Camera EIS Test
 */
public class CameraEisTest extends Activity {
    private static final String TAG = "CameraEisTest";

    private TextureView previewView = null;
    private CameraController cameraController = null;
    private TextView resultView = null;
    /**
     * Latest formatted gyro values. captureCallback writes them and resultHandler reads them when
     * message 0 is handled, so the view shows whatever text is current at that moment.
     */
    private String resultText = null;

    /**
     * Field initializers run while the activity is constructed on the main thread, so this handler
     * runs there. Message 0 copies resultText into resultView, and any other code is ignored.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    resultView.setText(resultText);
                    break;
                default:
                    break;
            }
        }
    };

    private CaptureCallback cameraListener = new CaptureCallback() {
        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder previewBuilder) {
            CameraLog.info(TAG, "onBeforeCapture");
        }

        @Override
        public void onCaptureDone(String cameraId, CaptureRequest.Builder previewBuilder) {
            CameraLog.info(TAG, "onCaptureDone");
        }

        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder previewRequestBuilder) {
            CameraLog.info(TAG, "onBeforePreview");
        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder previewBuilder) {
            CameraLog.info(TAG, "onPreviewDone");
            // Builds a request only to list the builder's keys. Matching uses contains(), so any
            // key whose name includes the tag is set.
            List<CaptureRequest.Key<?>> keys = previewBuilder.build().getKeys();
            for (CaptureRequest.Key<?> key : keys) {
                CameraLog.verbose(TAG, "onCaptureCompleted, key.getName(): " + key.getName());
                if (key.getName().contains("com.oplus.engineercamera.eis.gyrotest.enable")) {
                    // The value is a one-element byte array holding 1. The log reads it back from
                    // the builder to show what was stored.
                    byte[] eisMode = new byte[1];
                    eisMode[0] = (byte) 1;
                    previewBuilder.set((CaptureRequest.Key<byte[]>) key, eisMode);
                    CameraLog.info(TAG, "onPreviewDone, eisMode: " + (int) previewBuilder.get((CaptureRequest.Key<byte[]>) key)[0]);
                }
                if (key.getName().contains("com.vendor.debug.camera.overrideForceSensorMode")) {
                    byte[] sensorMode = new byte[1];
                    sensorMode[0] = (byte) 1;
                    previewBuilder.set((CaptureRequest.Key<byte[]>) key, sensorMode);
                    CameraLog.info(TAG, "onPreviewDone, sensorMode : " + (int) previewBuilder.get((CaptureRequest.Key<byte[]>) key)[0]);
                }
            }
            // Re-submits the preview after the keys are set, so the running preview picks up the
            // changes instead of waiting for a later request.
            cameraController.updatePreview();
        }

        @Override
        public void onBeforeOpenCamera(String cameraId) {
        }

        @Override
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder previewBuilder) {
            CameraLog.error(TAG, "onFailOpenCamera");
        }

        @Override
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder captureRequestBuilder) {

        }

        @Override
        public void onVideoDone(String cameraId, CaptureRequest.Builder previewRequestBuilder) {

        }
    };

    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request, TotalCaptureResult result) {
            CameraLog.verbose(TAG, "onCaptureCompleted");
            List<CaptureResult.Key<?>> keys = result.getKeys();
            for (CaptureResult.Key<?> key : keys) {
                // This only fires for the gyro data tag when the array is present and non-empty.
                // It lists up to the first 30 values, one per line.
                if (key.getName().contains("com.oplus.engineercamera.eis.gyrotest.data")
                        && null != result.get((CaptureResult.Key<int[]>) key)
                        && result.get((CaptureResult.Key<int[]>) key).length > 0) {
                    // Starts from empty, so each matching result replaces the text instead of
                    // adding to it. For example, an array of 50 values gives 30 lines and one of 4
                    // values gives 4.
                    resultText = "";
                    for (int i = 0; i < 30 && i < result.get((CaptureResult.Key<int[]>) key).length; i++) {
                        resultText += ((result.get((CaptureResult.Key<int[]>) key))[i]) + "\n";
                    }
                    // Views must be touched from the main thread, so display goes through the
                    // handler. Each later result just queues another message showing the current
                    // text.
                    resultHandler.sendEmptyMessage(0);
                }
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session,
                                        CaptureRequest request, CaptureResult partialResult) {
            CameraLog.debug(TAG, "onCaptureProgressed");

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.camera_eis_test);

        previewView = (TextureView) findViewById(R.id.camera_preview);
        resultView = (TextView) findViewById(R.id.tv_result);

        // The listener is attached right after construction, so it is in place before onResume
        // forwards to the controller.
        cameraController = new CameraController(this, previewView, null, null, captureCallback);
        cameraController.setCallbackListener(cameraListener);
    }

    @Override
    protected void onDestroy() {
        // Clearing the field after release makes the null checks in onPause and onResume skip the
        // controller from then on.
        if (cameraController != null) {
            cameraController.release();
            cameraController = null;
        }
        super.onDestroy();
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
