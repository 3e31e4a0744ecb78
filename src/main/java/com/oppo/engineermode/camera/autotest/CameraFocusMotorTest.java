/*
 * Runs a manual focus sweep on one chosen camera. Once preview is up, autofocus is switched off
 * and a handler keeps writing a new LENS_FOCUS_DISTANCE into the controller's request builder and
 * refreshing preview. onPreviewDone derives the near and far ends and the step from the camera's
 * characteristics, then schedules the first tick. Each tick in focusHandler moves the value and
 * posts the next one 300 ms later. The options menu lists three cameras, and picking one reopens
 * the camera. Pause, resume, camera switch and onPreviewDone all remove pending ticks first, so at
 * most one tick is ever queued.
 */
package com.oppo.engineermode.camera.autotest;

import android.app.Activity;
import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oplus.engineercamera.callback.CaptureCallback;

import java.util.ArrayList;
import java.util.List;

public class CameraFocusMotorTest extends Activity {
    private static final String TAG = "CameraFocusMotorTest";

    /**
     * Menu titles, one per camera slot 0 to 2. A label's index doubles as its menu item id, which
     * onOptionsItemSelected maps back through getCameraIdAt.
     */
    private List<String> modeLabels = new ArrayList<String>();

    private CameraController cameraController = null;
    private TextureView previewTexture = null;

    /**
     * Holds a camera id, not a slot index. It is opened on resume and passed to the focus-range
     * lookups, and it starts as the id at slot 2.
     */
    private int mode = 0;

    /**
     * Sweep state in reciprocal units: nearFocus and farFocus are 1 over the minimum and
     * hyperfocal distances reported for the camera, and focusStep is one fiftieth of their gap.
     * focusDistance is the current point, which is inverted again when written to the request.
     */
    private float farFocus = 0.f;
    private float nearFocus = 0.f;
    private float focusStep = 0.f;
    private float focusDistance = 0.f;

    /**
     * Bound to the looper of the thread that built the activity. Message 1 is the only one
     * handled, and each handling posts the next, so the sweep runs until removeMessages(1) cancels
     * it.
     */
    private Handler focusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            CameraLog.debug(TAG, "handleMessage, mFocusDistance: " + focusDistance);
            switch (msg.what) {
            case 1: {
                // Sweep from near to far, then start over at the near end
                if (focusDistance <= farFocus) {
                    // With a minimum of 10 and a hyperfocal distance of 0.5, near is 0.1, far is 2
                    // and the step is 0.038. The value climbs 0.138, 0.176 and so on, and because
                    // the test is <=, one value just past 2 is still sent before the following
                    // tick resets to 0.1.
                    focusDistance += focusStep;
                } else if (focusDistance > farFocus) {
                    focusDistance = nearFocus;
                }
                (cameraController.getRequestBuilder()).set(CaptureRequest.LENS_FOCUS_DISTANCE, 1.f / focusDistance);
                cameraController.updatePreview();

                // At 300 ms per tick, one full pass of the example's roughly 51 values takes about
                // 15 seconds.
                focusHandler.sendEmptyMessageDelayed(1, 300);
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
            // Cancels any sweep left from an earlier preview before the range is rebuilt, so a
            // reopened camera never ends up with two queued ticks.
            focusHandler.removeMessages(1);

            // With AF off, the LENS_FOCUS_DISTANCE values set by the ticks drive the lens.
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);

            float minFocusDistance = Camera2Characteristics.getMinFocusDistance(mode);
            float maxFocusDistance = Camera2Characteristics.getHyperfocalDistance(mode);

            // A zero or negative distance would make the reciprocals infinite or negative. In that
            // case nothing is scheduled and the sweep stays stopped for this camera.
            if (minFocusDistance <= 0.f || maxFocusDistance <= 0.f) {
                CameraLog.error(TAG, "generateFocusValues, minFocusDistance: " + minFocusDistance +
                        ", maxFocusDistance" + maxFocusDistance);
                return;
            }

            nearFocus = 1.f / minFocusDistance;
            farFocus = 1.f / maxFocusDistance;

            CameraLog.info(TAG, "generateFocusValues, mFarFocus: " + farFocus + ", mNearFocus: " +
                    nearFocus);
            focusStep = (farFocus - nearFocus) / 50.f;
            focusDistance = nearFocus;
            // The first tick waits 3 seconds after preview starts; later ticks come every 300 ms.
            focusHandler.sendEmptyMessageDelayed(1, 3000);
        }

        @Override
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.error(TAG, "onFailOpenCamera");
        }

        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onBeforePreview");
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
     * Sizes the layout's texture view to full screen width at a 3:4 width to height ratio, e.g.
     * 1080 wide gives 1440 high. It must run after setContentView, since it looks the view up
     * there.
     */
    private void adjustPreviewSize() {
        previewTexture = (TextureView) findViewById(R.id.preview_texture_view);
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) previewTexture.getLayoutParams();
        layoutParams.width = CameraUtils.getScreenWidth(this);
        layoutParams.height = (int) (layoutParams.width / 3.0f * 4.0f);
        previewTexture.setLayoutParams(layoutParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.setContentView(R.layout.camera_focus_motor_test);
        adjustPreviewSize();

        cameraController = new CameraController(CameraFocusMotorTest.this, previewTexture);
        // The operation mode and listener are set here, before onResume opens any camera.
        cameraController.setOperationMode(32803);
        cameraController.setCallbackListener(cameraCallback);

        modeLabels.add(Camera2Characteristics.getCameraTypeName(Camera2Characteristics.getCameraIdAt(0)));
        modeLabels.add(Camera2Characteristics.getCameraTypeName(Camera2Characteristics.getCameraIdAt(1)));
        modeLabels.add(Camera2Characteristics.getCameraTypeName(Camera2Characteristics.getCameraIdAt(2)));

        // The default camera is the one in slot 2, the last menu entry.
        mode = Camera2Characteristics.getCameraIdAt(2);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < modeLabels.size(); i++) {
            menu.add(Menu.NONE, i, i, modeLabels.get(i))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Runs after onPause has already removed pending ticks, so no tick reaches the released
        // controller through the usual lifecycle.
        cameraController.release();
        cameraController = null;

        focusHandler = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stops the running sweep; only onPreviewDone schedules ticks again, once the newly opened
        // camera is previewing.
        focusHandler.removeMessages(1);

        // The item id is the slot index given in onCreateOptionsMenu, converted here to a camera
        // id.
        mode = Camera2Characteristics.getCameraIdAt(item.getItemId());

        cameraController.closeCamera();
        cameraController.openCamera(String.valueOf(mode));

        setTitle(item.getTitle() + getResources().getString(
                R.string.camera_focus_motor_test));

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pending ticks are dropped before the controller pauses, so no focus request is written
        // while paused.
        focusHandler.removeMessages(1);
        cameraController.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resume does not restart the sweep itself; only onPreviewDone schedules ticks.
        focusHandler.removeMessages(1);

        setTitle(Camera2Characteristics.getCameraTypeName(mode)
                + getResources().getString(R.string.camera_focus_motor_test));


        // mode is the stored camera id, so a camera picked from the menu is kept across pause and
        // resume.
        cameraController.setCameraId(String.valueOf(mode));
        cameraController.onResume();
    }
}
