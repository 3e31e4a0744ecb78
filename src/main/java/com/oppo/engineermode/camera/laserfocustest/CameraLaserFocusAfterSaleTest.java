/*
 * Runs a pass/fail check on focus-distance values that the camera reports through vendor
 * capture-result keys. Once the preview is running, an initial mode is written into the preview
 * request. The first state report then sends mode 5 and starts a handler tick that repeats every
 * interval. Each tick scores the latest distance and ends the test once positive and non-positive
 * readings differ by more than threshold. onPause resets the mode before pausing the controller.
 */
package com.oppo.engineermode.camera.laserfocustest;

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

import java.util.Iterator;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.CameraController;
import com.oplus.engineercamera.callback.CaptureCallback;

public class CameraLaserFocusAfterSaleTest extends Activity {
    private static final String TAG = "CameraLaserFocusAfterSaleTest";

    /**
     * With threshold 3 the net count must reach 4 or -4 to end the test; interval is the tick
     * delay in milliseconds.
     */
    private static int threshold = 3;
    private static int interval = 1000;

    private TextureView preview = null;
    private CameraController cameraController = null;
    private TextView resultView = null;
    private String resultText = null;
    private int stableCount = 0;
    private boolean opened = false;
    private boolean highMode = false;
    private int distance = 0;

    /**
     * Each tick reads the distance last stored by captureCallback: a positive value adds one to
     * stableCount, and zero or below subtracts one. For example, four positive ticks in a row give
     * 1, 2, 3, 4, and the fourth shows pass in green. A sequence of +, +, -, + only reaches 2, so
     * ticking continues.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            resultText = "distance：" + distance + " mm";
            if (distance > 0) {
                stableCount++;
            } else {
                stableCount--;
            }
            // On pass or fail no tick is re-posted, so the verdict stays on screen.
            if (stableCount > threshold) {
                handler.removeMessages(0);
                resultText = getResources().getString(R.string.pass);
                resultView.setText(resultText);
                resultView.setTextColor(0xFF00FF00);
            } else if (stableCount < -threshold) {
                handler.removeMessages(0);
                resultText = getResources().getString(R.string.fail);
                resultView.setText(resultText);
                resultView.setTextColor(0xFFFF0000);
            } else {
                resultView.setText(resultText);
                // Removing before re-posting keeps at most one tick pending, even when
                // captureCallback has also scheduled one.
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, interval);
            }
        }
    };

    private CaptureCallback previewListener = new CaptureCallback() {
        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onBeforePreview");
        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onPreviewDone");
            // The mode is sent only once the preview is running, because setMode edits the
            // controller's request builder and then calls updatePreview.
            int mode = (highMode ? 11 : 1);
            setMode(mode);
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

    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            CameraLog.info(TAG, "onCaptureCompleted");
            // Vendor keys are matched by substring of their names. Each value is cast to int[] and
            // only element 0 is used; null or empty arrays are skipped.
            Iterator<CaptureResult.Key<?>> iterator = result.getKeys().iterator();
            while (iterator.hasNext()) {
                CaptureResult.Key<?> k = iterator.next();
                if (k.getName().contains("com.oplus.engineercamera.focus.tof.state")) {
                    if (result.get(k) != null && ((int[]) result.get(k)).length > 0) {
                        int s = ((int[]) result.get(k))[0];
                        CameraLog.info(TAG, "onCaptureCompleted, state: " + s);
                        // opened becomes true only for state 1. Any other value leaves it false,
                        // so the next state report sends setMode(5) again and reschedules the
                        // tick.
                        if (!opened) {
                            opened = (1 == s ? true : false);
                            setMode(5);
                            handler.removeMessages(0);
                            handler.sendEmptyMessageDelayed(0, interval);
                        } else {
                            CameraLog.info(TAG, "onCaptureCompleted, already opened");
                        }
                    }
                }
                if (k.getName().contains("com.oplus.engineercamera.focus.tof.distance")) {
                    if (result.get(k) != null && ((int[]) result.get(k)).length > 0) {
                        // Stored for the next tick; a result without this key leaves the previous
                        // distance in place.
                        distance = ((int[]) result.get(k))[0];
                        CameraLog.debug(TAG, "onCaptureCompleted, mDistance: " + distance);
                    }
                }
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
                                        CaptureResult result) {
        }
    };

    /**
     * Builds a request from the controller's builder only to list its keys. It writes {param} into
     * every key whose name contains the mode string, logs the value read back, then applies the
     * change with updatePreview. An exception on one key is printed and the loop goes on.
     */
    public void setMode(int param) {
        CameraLog.info(TAG, "setMode, param: " + param);
        CaptureRequest.Builder builder = cameraController.getRequestBuilder();
        CaptureRequest.Key<?> key;
        Iterator<CaptureRequest.Key<?>> iterator = builder.build().getKeys().iterator();
        while (iterator.hasNext()) {
            key = iterator.next();
            if (key.getName().contains("com.oplus.engineercamera.focus.tof.mode")) {
                try {
                    builder.set((CaptureRequest.Key<int[]>) key, new int[]{param});
                    int[] realValue = (int[]) builder.get((CaptureRequest.Key<int[]>) key);
                    CameraLog.info(TAG, "setMode, realValue: " + realValue[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        cameraController.updatePreview();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_laser_focus_after_sale_test);
        preview = (TextureView) findViewById(R.id.camera_preview);
        resultView = findViewById(R.id.tv_result);
        cameraController = new CameraController(this, preview, null, null, captureCallback);
        cameraController.setCallbackListener(previewListener);
        cameraController.setOperationMode(36868);
    }

    ;

    @Override
    protected void onDestroy() {
        cameraController.release();
        cameraController = null;
        super.onDestroy();
    }

    ;

    @Override
    protected void onPause() {
        super.onPause();
        // The mode is reset before cameraController.onPause, so the request is issued while the
        // controller is still active.
        int mode = (highMode ? 15 : 0);
        setMode(mode);
        cameraController.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraController.onResume();
    }
}
