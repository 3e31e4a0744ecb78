/*
 * Runs a lens aging loop on one camera. Once the CameraController reports that preview is up, the
 * capture callback turns autofocus off, writes an OIS parameter array, reads two focus distances
 * and posts the first step to the handler. Each handled step counts one cycle, applies the carried
 * distance to the preview request, and re-posts itself with the other distance after intervalTime
 * seconds until agingCount reaches targetTimes. A settings screen launched from the options menu
 * returns new interval and target values. onPause and onDestroy drop any pending step.
 */
package com.oplus.engineercamera.agingtest;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import com.oplus.engineercamera.callback.CaptureCallback;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.autotest.CameraAgingTestSettings;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.utils.CameraUtils;

public class OisAndFocusAgingTest extends Activity{
    private static final String TAG = "OisAndFocusAgingTest";
    /**
     * Only message type the handler acts on; any other what value still increments the counter but
     * schedules nothing further.
     */
    private static final int MSG_CAMERA_FOCUS_TEST = 1;

    private TextureView previewView = null;
    private TextView agingCountView = null;
    private CameraController cameraHelper = null;
    /**
     * Nothing in this class changes it, so every resume opens camera "0".
     */
    private int cameraId = 0;
    /**
     * Filled in onPreviewDone; the handler toggles between exactly these two values, so both must
     * be set before the first step is posted.
     */
    private float minFocusDistance = 0;
    private float maxFocusDistance = 0;
    /**
     * Seconds between steps, multiplied by 1000 when posting, so 1 gives a 1000 ms delay.
     */
    private int intervalTime = 1;
    private int targetTimes = 10000;
    /**
     * Never reset, so a loop restarted after pause continues the same count.
     */
    private int agingCount = 0;

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Checked before counting, so with targetTimes 3 the steps count 1, 2 and 3, and the
            // fourth posted step only shows the completion text and posts nothing, which ends the
            // loop.
            if (agingCount >= targetTimes) {
                CameraLog.info(TAG, "handleMessage, aging test is done, so return");
                agingCountView.setText(getString(R.string.ois_focus_test_complete, agingCount));
                return;
            }
            agingCount ++;
            agingCountView.setText(getString(R.string.ois_focus_test_current_times, agingCount));

            if (msg.what == MSG_CAMERA_FOCUS_TEST) {
                // The distance carried in the message is applied now, and the opposite one is
                // posted for the next step.
                float focusValue = (float) msg.obj;
                if (cameraHelper != null) {
                    cameraHelper.getRequestBuilder().set(CaptureRequest.LENS_FOCUS_DISTANCE, focusValue);
                    cameraHelper.updatePreview();
                }
                // alternate the lens between the two focus distances on each step
                if (Float.compare(focusValue, minFocusDistance) == 0) {
                    focusValue = maxFocusDistance;
                } else if (Float.compare(focusValue, maxFocusDistance) == 0) {
                    focusValue = minFocusDistance;
                }

                // A value equal to neither stored distance is re-posted unchanged; if both
                // distances are equal, the lens stays at that one value.
                Message msg2 = Message.obtain();
                msg2.what = MSG_CAMERA_FOCUS_TEST;
                msg2.obj = focusValue;
                // Clearing first keeps at most one step pending, so a second start from
                // onPreviewDone cannot run two interleaved loops.
                handler.removeCallbacksAndMessages(null);
                handler.sendMessageDelayed(msg2, intervalTime * 1000);
            }
        }
    };

    private CaptureCallback captureCallback = new CaptureCallback() {
        @Override
        public void onPreviewDone(String id, CaptureRequest.Builder request) {
            CameraLog.debug(TAG, "onPreviewDone");

            setOisParameters(request);
            // Manual focus needs AF off, or the LENS_FOCUS_DISTANCE values set by the handler
            // would not drive the lens.
            request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);

            minFocusDistance = Camera2Characteristics.getMinFocusDistance(cameraId);
            maxFocusDistance = Camera2Characteristics.getHyperfocalDistance(cameraId);
            // A non-positive result from either lookup ends setup here: no step is posted and
            // nothing is counted.
            if (minFocusDistance <= 0 || maxFocusDistance <= 0) {
                CameraLog.error(TAG, "generateFocusValues, mMinFocusDistance: " + minFocusDistance
                        + ", mMaxFocusDistance" + maxFocusDistance);
                return;
            }

            // The loop always starts from minFocusDistance, one interval after preview is reported
            // ready.
            float focusValue = minFocusDistance;
            Message msg = Message.obtain();
            msg.what = MSG_CAMERA_FOCUS_TEST;
            msg.obj = focusValue;
            handler.removeCallbacksAndMessages(null);
            handler.sendMessageDelayed(msg, intervalTime * 1000);
        }

        @Override
        public void onBeforePreview(String id, CaptureRequest.Builder request) {
            CameraLog.debug(TAG, "onBeforePreview");
        }

        @Override
        public void onCaptureDone(String id, CaptureRequest.Builder request) {
            CameraLog.debug(TAG, "onCaptureDone");
        }

        @Override
        public void onBeforeCapture(String id, CaptureRequest.Builder request) {
            CameraLog.debug(TAG, "onBeforeCapture");
        }

        @Override
        public void onVideoDone(String id, CaptureRequest.Builder request) {

        }

        @Override
        public void onBeforeVideo(String id, CaptureRequest.Builder request) {

        }

        @Override
        public void onFailOpenCamera(String id, CaptureRequest.Builder request) {
            CameraLog.error(TAG, "onFailOpenCamera");
        }

        @Override
        public void onBeforeOpenCamera(String id) {

        }

    };

    private void initViews() {
        previewView = findViewById(R.id.ois_focus_preview);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) previewView.getLayoutParams();
        layoutParams.width = CameraUtils.getScreenWidth(this);
        // Fixed 4:3 box, so a 1080-pixel wide screen gives a 1440-pixel tall preview.
        layoutParams.height = (int) (layoutParams.width * 1.3333334f);
        previewView.setLayoutParams(layoutParams);

        agingCountView = findViewById(R.id.result_aging_count);
    }

    private void setOisParameters(CaptureRequest.Builder request) {
        // Building the request just to list its keys lets the loop find the vendor key by name
        // alone.
        List<CaptureRequest.Key<?>> keys = request.build().getKeys();
        for (CaptureRequest.Key key : keys) {
            // Every key whose name contains this string receives the same nine-int array. A failed
            // set is logged and the loop moves on, and the info line is logged either way.
            if (key.getName().contains("com.oplus.engineercamera.sois.calibration.parameters")) {
                try {
                    int[] parameters = {0xfe, 0, 0, 0, 0, 0, 0, 0, 0};
                    request.set(key, parameters);
                } catch (Exception e) {
                    CameraLog.error(TAG, "setOisParameters, e: " + e.toString());
                }
                CameraLog.info(TAG, "setOisParameters");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both values are read from whatever result returns, falling back to 1 second and 10000
        // cycles when an extra is absent. The new interval applies from the next posted step, and
        // the new target at the next handled one.
        intervalTime = data.getIntExtra("IntervalTime", 1);
        targetTimes = data.getIntExtra("TargetTimes", 10000);
        CameraLog.info(TAG, "onActivityResult,  interval time: " + intervalTime
                + ", target times: " + targetTimes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_ois_and_focus_aging_test);

        initViews();
        cameraHelper = new CameraController(this, previewView);
        cameraHelper.setCallbackListener(captureCallback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item id Menu.FIRST + 1 must match the case in onOptionsItemSelected.
        menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE,
                (getResources().getString(R.string.camera_aging_test_settings_title)));
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraHelper != null) {
            cameraHelper.release();
        }
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case Menu.FIRST + 1:
                // The current interval and target are sent so the settings screen starts from
                // them; its answer comes back through onActivityResult.
                ComponentName comp = new ComponentName(getPackageName(),
                        CameraAgingTestSettings.class.getName());
                Intent intent = new Intent();
                intent.setComponent(comp);
                intent.putExtra("TestTitle",
                        getString(R.string.ois_focus_aging_test));
                intent.putExtra("IntervalTime", intervalTime);
                intent.putExtra("TargetTimes", targetTimes);
                startActivityForResult(intent, 1);
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cameraHelper != null) {
            cameraHelper.onPause();
        }
        // Dropping the pending step halts the loop until onPreviewDone posts a new first step.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraHelper != null) {
            // The id is handed over as a string before the controller resumes the camera.
            cameraHelper.setCameraId(String.valueOf(cameraId));
            cameraHelper.onResume();
        }
    }

}
