/*
 * Runs a camera preview and watches each completed capture result for a vendor key whose name
 * contains the PDAF calibration validity string, then shows pass or fail on screen. The capture
 * callback sets the shared testPassed flag, and a main-thread Handler reads it to update the
 * result text. onPause reads the same flag to write a pass or fail byte into the product line test
 * flags. onCreate must build the controller before onResume and onPause forward to it, and
 * onDestroy releases it.
 */
package com.oppo.engineermode.camera.pdaftest;

import android.app.Activity;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.TextView;

import com.oplus.engineercamera.callback.CaptureCallback;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.util.ExternFunction;

public class CameraPdafCalibrationTest extends Activity {
    private static final String TAG = "CameraPdafCalibrationTest";
    private TextureView previewView = null;
    private CameraController cameraController = null;
    private TextView resultView = null;
    private boolean testPassed = false;

    /**
     * Created with the no-argument constructor while the activity is being built, so it runs on
     * the main thread's looper; capture results post message 0 here so the TextView is only
     * touched on that thread.
     */
    private Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                if (testPassed) {
                    resultView.setText(getResources()
                            .getString(R.string.test_suc));
                    resultView.setTextColor(0xFF00ff00);
                } else {
                    resultView.setText(getResources()
                            .getString(R.string.test_failed));
                    resultView.setTextColor(0xFFFF0000);
                }
            }
        }
    };

    /**
     * Capture results arrive here, passed to the CameraController in onCreate; this is the only
     * code that sets testPassed.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureProgressed(CameraCaptureSession session,
                CaptureRequest request, CaptureResult partialResult) {
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                CaptureRequest request, TotalCaptureResult result) {
            // Once a result passes, later results are skipped, so a pass sticks; after a failing
            // value, each new result is scanned again and can still turn the test into a pass.
            if (!testPassed) {
                for (CaptureResult.Key key : result.getKeys()) {
                    CameraLog.debug(TAG, "onCaptureCompleted, keys : " + key);
                    if (key.getName().contains("com.oplus.is.pdaf.calib.data.valid")) {
                        // The key's value is read as an int array; a null or empty array is
                        // skipped and leaves the flag and the display unchanged.
                        if (result.get(key) != null && ((int[]) result.get(key)).length > 0) {
                            int pdafResult = ((int[]) result.get(key))[0];
                            CameraLog.debug(TAG, "onCaptureCompleted, pdaf result : " + pdafResult);
                            // Only a first element equal to 1 counts as a pass; any other value,
                            // such as 0 or 2, is a fail and still updates the display.
                            if (pdafResult == 1) {
                                testPassed = true;
                            } else {
                                testPassed = false;
                            }
                            // One message is sent for each matching key in each scanned result, so
                            // the text can be refreshed many times while the test keeps failing.
                            resultHandler.sendEmptyMessage(0);
                        }
                    }
                }
            }
        }
    };

    /**
     * Lifecycle listener for the controller; its methods only log and never touch the pass flag.
     */
    private CaptureCallback cameraCallback = new CaptureCallback() {

        @Override
        public void onBeforeOpenCamera(String id) {
        }

        @Override
        public void onPreviewDone(String id, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onPreviewDone");
        }

        @Override
        public void onBeforeCapture(String id, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onBeforeCapture");
        }

        @Override
        public void onCaptureDone(String id, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onCaptureDone");
        }

        @Override
        public void onBeforeVideo(String id, CaptureRequest.Builder builder) {
        }

        @Override
        public void onVideoDone(String id, CaptureRequest.Builder builder) {
        }

        @Override
        public void onFailOpenCamera(String id, CaptureRequest.Builder builder) {
            CameraLog.error(TAG, "onFailOpenCamera");
        }

        @Override
        public void onBeforePreview(String id, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onBeforePreview");
        }
    };

    /**
     * Maps the status to a flag byte: status 1 writes byte 1 and status 3 writes byte 2, while any
     * other status writes nothing.
     */
    private void saveTestResult(int itemId, int testResult) {
        if (testResult == 1) {
            CameraLog.debug(TAG, "saveSingleItemTestResult, PASS");
            ExternFunction.setProductLineTestFlagExtraByte(itemId, (byte) 1);
        } else if (testResult == 3) {
            CameraLog.debug(TAG, "saveSingleItemTestResult, FAIL");
            ExternFunction.setProductLineTestFlagExtraByte(itemId, (byte) 2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Keeps the display on while the preview runs and the test waits for a valid result.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_laser_focus_after_sale_test);
        previewView = (TextureView) findViewById(R.id.camera_preview);
        resultView = (TextView) findViewById(R.id.tv_result);

        resultView.setTextSize(24);

        // The controller gets the preview surface and the capture callback, which is how results
        // reach onCaptureCompleted.
        cameraController = new CameraController(CameraPdafCalibrationTest.this, previewView, null,
                null, mCaptureCallback);
        cameraController.setCallbackListener(cameraCallback);
    }

    @Override
    protected void onDestroy() {
        if (cameraController != null) {
            cameraController.release();
            cameraController = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The result is saved on every pause, so each pause overwrites the stored byte; if no
        // passing result has arrived yet, a fail is recorded.
        super.onPause();
        if (cameraController != null) {
            cameraController.onPause();
        }

        // 98 is the product line test flag index of the PDAF calibration item
        saveTestResult(98, (testPassed ? 1 : 3));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraController != null) {
            cameraController.onResume();
        }
    }
}
