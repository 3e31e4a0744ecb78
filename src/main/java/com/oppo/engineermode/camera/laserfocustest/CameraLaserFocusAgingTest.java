/*
 * Runs a repeated laser focus on/off aging cycle on the camera preview and shows a pass or fail
 * line for each switch. Once the controller reports the preview is running, setMode writes the
 * wanted mode into a vendor request key and refreshes the preview. captureCallback reads the mode
 * and state vendor result keys, and on each change of reported mode sends a message to handler,
 * which counts the switch, shows the result and, intervalTime seconds later, requests the opposite
 * mode. onPause sends a final mode, drops pending switches and resets the counters so the next
 * resume starts over, and the settings screen can change interval and target through
 * onActivityResult.
 */
package com.oppo.engineermode.camera.laserfocustest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.TextView;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.autotest.CameraAgingTestSettings;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.config.CameraConfig;

public class CameraLaserFocusAgingTest extends Activity {
    private static final String TAG = "CameraLaserFocusAgingTest";

    /**
     * Matched by substring against vendor key names, both in capture requests (setMode) and in
     * capture results.
     */
    private static final String CAMERA_LASER_FOCUS_MODE = "com.oplus.engineercamera.focus.tof.mode";
    /**
     * Result key whose first int, when it equals 1, counts as a pass for the mode reported in the
     * same result.
     */
    private static final String CAMERA_LASER_FOCUS_VALID = "com.oplus.engineercamera.focus.tof.state";
    /**
     * Config flag read once in onCreate; it decides which mode value onPause sends.
     */
    private static final String NEW_LASER_FOCUS_SUPPORT_CONFIG = "com.oplus.engineercamera.configure.new.laser.focus.support";
    /**
     * Broadcast action that makes MmiReceiver finish the activity.
     */
    private static final String ACTION_EXIT = "com.oplus.engineercamera.action.EXIT";

    private TextureView previewTexture = null;
    private CameraController cameraController = null;

    private TextView resultText = null;
    private TextView reminderText = null;

    /**
     * Pass flags for the open and close phases; each is set from the state key while false, stays
     * true once set, and is cleared by the handler when the opposite phase is shown, and in
     * onPause.
     */
    private boolean laserOpened = false;
    private boolean laserClosed = false;
    /**
     * Last mode for which a message was sent; -1 means none, so the first mode 0 or 1 seen counts
     * as a change.
     */
    private int reportedMode = -1;

    private MmiReceiver mmiReceiver = null;

    /**
     * Seconds between showing a result and requesting the opposite mode; multiplied by 1000 for
     * postDelayed, so 1 gives a 1000 ms pause.
     */
    private int intervalTime = 1; //s
    /**
     * Switches to count before the cycle stops; open and close each count once, so 10000 means
     * 5000 of each when starting from open.
     */
    private int targetTimes = 10000;

    /**
     * Switches counted so far; reset to 0 in onPause.
     */
    private int currentTimes = 0;

    private boolean laserSupported = false;

    /**
     * Bound to the looper of the thread constructing the activity; each message's what is the
     * newly reported mode, 0 for close and 1 for open.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // The cycle ends at the first message after the target is reached: with targetTimes 2,
            // messages one and two are shown and each posts the next toggle, while the third
            // returns here and posts none.
            if (currentTimes >= targetTimes) {
                CameraLog.info(TAG, "handleMessage, current times is more than target times, so return");
                return;
            }
            currentTimes ++;
            resultText.setText(getString(R.string.camera_aging_test_current_times) + ": " + currentTimes);
            switch (message.what) {
                case 0:
                    if (laserClosed) {
                        reminderText.setTextColor(Color.GREEN);
                        reminderText.setText(
                                getString(R.string.camera_laser_focus_close) + getString(R.string.pass));
                    } else {
                        reminderText.setTextColor(Color.RED);
                        reminderText.setText(
                                getString(R.string.camera_laser_focus_close) + getString(R.string.fail));
                    }
                    // Clear the open flag before asking for open again so the next open phase is
                    // judged only on new results.
                    laserOpened = false;
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setMode(1);
                        }
                    }, intervalTime * 1000);
                    break;
                case 1:
                    if (laserOpened) {
                        reminderText.setTextColor(Color.GREEN);
                        reminderText.setText(
                                getString(R.string.camera_laser_focus_open) + getString(R.string.pass));
                    } else {
                        reminderText.setTextColor(Color.RED);
                        reminderText.setText(
                                getString(R.string.camera_laser_focus_open) + getString(R.string.fail));
                    }
                    // Same for the close flag before the next close request.
                    laserClosed = false;
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setMode(0);
                        }
                    }, intervalTime * 1000);
            }
        }
    };

    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            // Kept across loop iterations, so a state key is judged against a mode key seen
            // earlier in this result; until one is seen it stays -1 and the state is skipped.
            int cameraMode = -1;
            for (CaptureResult.Key<?> key : result.getKeys()) {
                if (key.getName().contains(CAMERA_LASER_FOCUS_MODE) && result.get(key) != null) {
                    if (((int[]) result.get(key)).length > 0) {
                        cameraMode = ((int[]) result.get(key))[0];
                        CameraLog.debug(TAG, "onCaptureCompleted, mode: " + cameraMode);
                    }
                }
                if (key.getName().contains(CAMERA_LASER_FOCUS_VALID) && result.get(key) != null) {
                    if (((int[]) result.get(key)).length > 0) {
                        int value = ((int[]) result.get(key))[0];
                        CameraLog.debug(TAG, "onCaptureCompleted, state: " + value);
                        // Once a phase has passed, further results for it are skipped; a state
                        // other than 1 leaves the flag false so a later result can still pass it.
                        if (1 == cameraMode) { //open
                            if (laserOpened) {
                                CameraLog.info(TAG, "onCaptureCompleted, already opened");
                                continue;
                            }
                            laserOpened = (value == 1);
                        } else if (0 == cameraMode) { //close
                            if (laserClosed) {
                                CameraLog.info(TAG, "onCaptureCompleted, already closed");
                                continue;
                            }
                            laserClosed = (value == 1);
                        } else {
                            continue;
                        }
                        // Only a change of mode is reported, so the handler gets one message per
                        // switch however many results arrive.
                        if (cameraMode == reportedMode) {
                            continue;
                        }
                        reportedMode = cameraMode;
                        Message message = handler.obtainMessage();
                        message.what = cameraMode;
                        // Dropping pending messages and delayed toggles leaves at most one toggle
                        // chain running.
                        handler.removeCallbacksAndMessages(null);
                        handler.sendMessage(message);
                    }
                }
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
                                        CaptureResult partialResult) {
        }
    };

    /**
     * Only onPreviewDone acts: it requests open mode, which starts the cycle each time the preview
     * comes up.
     */
    private com.oplus.engineercamera.callback.CaptureCallback stateListener =
            new com.oplus.engineercamera.callback.CaptureCallback() {
        @Override
        public void onBeforeOpenCamera(String cameraId) {
        }

        @Override
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.error(TAG, "onFailOpenCamera");
        }

        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onBeforePreview");
        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onPreviewDone");
            setMode(1);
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
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder builder) {

        }

        @Override
        public void onVideoDone(String cameraId, CaptureRequest.Builder builder) {

        }
    };



    /**
     * Registered only between onResume and onPause, so the exit broadcast ends the test only while
     * it is in the foreground.
     */
    private class MmiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            CameraLog.debug(TAG, "MMIReceiver, onReceive action: " + action);
            if (TextUtils.equals(action, ACTION_EXIT)) {
                finish();
            }
        }
    }

    private void registerMmiReceiver() {
        CameraLog.debug(TAG, "registerMmiReceiver");
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_EXIT);
        mmiReceiver = new MmiReceiver();
        registerReceiver(mmiReceiver, intentFilter);
    }

    /**
     * The null check makes repeat calls do nothing.
     */
    public void unregisterMmiReceiver() {
        CameraLog.debug(TAG, "unregisterMmiRegister");
        if (mmiReceiver != null) {
            unregisterReceiver(mmiReceiver);
            mmiReceiver = null;
        }
    }

    /**
     * Writes i as a one-element int array into each request key whose name contains the mode
     * fragment, then refreshes the preview so the change is sent. The builder is built only to
     * list its keys. A failed set is logged and skipped; if no key matches, the preview is still
     * refreshed with no mode change.
     */
    @SuppressWarnings("unchecked")
    public void setMode(int i) {
        CameraLog.info(TAG, "setMode, param: " + i);
        CaptureRequest.Builder builder = cameraController.getRequestBuilder();
        CaptureRequest request = builder.build();
        for (CaptureRequest.Key<?> key : request.getKeys()) {
            if (key.getName().contains(CAMERA_LASER_FOCUS_MODE)) {
                try {
                    builder.set((CaptureRequest.Key<int[]>) key, new int[]{i});
                    // Read back only for the log.
                    int realValue = ((int[]) builder.get(key))[0];
                    CameraLog.info(TAG, "setMode, realValue: " + realValue);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        cameraController.updatePreview();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Keys and defaults match the extras sent in onOptionsItemSelected; new values affect
        // delays and the stop check from the next message on.
        intervalTime = data.getIntExtra("IntervalTime", 1);
        targetTimes = data.getIntExtra("TargetTimes", 10000);
        CameraLog.info(TAG, "onActivityResult, " + " interval time: " + intervalTime
                    + ", target times: " + targetTimes);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_laser_focus_aging_test);
        previewTexture = (TextureView) findViewById(R.id.camera_preview);
        resultText = (TextView) findViewById(R.id.tv_result);
        reminderText = (TextView) findViewById(R.id.result_reminder);
        cameraController = new CameraController(
                this, previewTexture, null, null, captureCallback);
        cameraController.setCallbackListener(stateListener);
        // Operation mode is set during creation, ahead of the controller's onResume.
        cameraController.setOperationMode(36868);
        laserSupported = CameraConfig.getBoolean(NEW_LASER_FOCUS_SUPPORT_CONFIG);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 2 is the one onOptionsItemSelected uses to open the settings.
        menu.add(0, 2, 0, getResources().getString(R.string.camera_aging_test_settings_title));
        return true;
    }

    protected void onDestroy() {
        // Pending toggles are removed so no delayed setMode runs against the released controller.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        cameraController.release();
        cameraController = null;
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == 2) {
            Intent intent = new Intent();
            ComponentName componentName = new ComponentName(this.getPackageName(),
                        CameraAgingTestSettings.class.getName());
            intent.setComponent(componentName);
            intent.putExtra("IntervalTime", intervalTime);
            intent.putExtra("TargetTimes", targetTimes);
            // onActivityResult does not check request code 1; any result reads the two extras.
            startActivityForResult(intent, 1);
        }
        return true;
    }

    protected void onPause() {
        super.onPause();
        unregisterMmiReceiver();
        // When the new laser focus config is enabled, 0xF is sent instead of 0. Sent before
        // cameraController.onPause so the request goes out while the preview is still running.
        setMode((laserSupported ? 0xF : 0));
        cameraController.onPause();
        // Stop pending toggles and reset count, flags and reportedMode so the next resume starts
        // from zero and treats the first reported mode as new.
        handler.removeCallbacksAndMessages(null);
        currentTimes = 0;
        laserOpened = false;
        laserClosed = false;
        reportedMode = -1;
    }

    protected void onResume() {
        super.onResume();
        // The cycle itself starts only when the controller reports onPreviewDone.
        registerMmiReceiver();
        cameraController.onResume();
    }

}
