/*
 * Runs a timed, repeating camera aging test from a service and shows the live preview in a
 * draggable overlay window, so the test keeps running while other apps are in front. Each item in
 * the navigator's list is an intent whose action names a camera and a mode. onOneTestEnd parses
 * that intent, normally reopens the camera through CameraController, and schedules a MODE_PREVIEW
 * message after the item's duration; handling that message files a pass and advances to the next
 * item. Capture and video items add a delayed shot once the preview is done, and camera callbacks
 * add failure records to testResults. A CountDownTimer limits the whole run in minutes,
 * onAllTestsEnd repeats the list up to repeatTimes, onDestroy writes JSON reports, and a bound
 * client drives the run through the binder stub.
 */
package com.oppo.engineermode.camera.autoaging;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.oplus.engineercamera.callback.CaptureCallback;
import com.oppo.engineermode.aidl.camera.ICameraAgingInfoListener;
import com.oppo.engineermode.aidl.camera.ICameraAgingService;
import com.oppo.engineermode.camera.DualSharedPreferences;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keep preview when apk switch to background
 */
public class CameraBackgroundAgingService extends Service {
    private static final String TAG = "CameraBackgroundAgingService";

    /**
     * Inflated once in onCreate and reused for every add and remove of the overlay window.
     */
    private View rootView = null;
    private TextureView previewView = null;
    private Button exitButton = null;
    private Button controllerButton = null;
    private WindowManager.LayoutParams layoutParams = null;
    private WindowManager windowManager = null;
    private AgingItemNavigator agingList = null;
    private CameraController cameraController = null;

    private int cameraId = 0;
    /**
     * The four mode constants below are also the ServiceHandler message codes: 0 ends the current
     * item, 1 takes a picture, 2 starts recording and 3 stops it.
     */
    private int captureMode = MODE_CAPTURE;
    private static final int MODE_PREVIEW = 0;
    private static final int MODE_CAPTURE = 1;
    private static final int MODE_VIDEO = 2;
    private static final int MODE_STOP = 3;

    /**
     * Set true on every onStartCommand, whether or not the run actually started; isAging reports
     * it.
     */
    private boolean started;
    /**
     * Set when any camera becomes unavailable, and cleared when one becomes available or a preview
     * completes. While it is true, onOneTestEnd retries the last position instead of switching
     * cameras.
     */
    private boolean cameraOccupied = false;

    private MmiReceiver mmiReceiver = null;
    /**
     * Created anew by each startAgingInternal, and cancelled by stopAgingInternal and onDestroy.
     */
    private CountDownTimer timer;
    private ServiceHandler handler = new ServiceHandler();

    private TextView cameraNameView = null;
    private String cameraLabel = null;
    private String modeLabel = null;

    private int totalMinutes = 0; // user setting
    private int executionMinutes = 0; // test result
    private int repeatTimes = 0; // user setting
    private int executionTimes = 0; // test result
    /**
     * Starts as READY and is only recomputed in onDestroy.
     */
    private String finalResult = ReportResultParser.AgingStatus.READY.name();
    /**
     * When false, the overlay is made fully transparent but stays attached, so the camera keeps
     * running. The value is taken from the start intent's JSON settings.
     */
    private boolean keepPreview = true;
    private static final String TOTAL_MINUTES_SETTING = "camera_aging_background_total_time";
    private static final String REPEAT_TIMES_SETTING = "camera_aging_backgroudn_repeat_times";

    /**
     * Only one listener is kept; a later registration replaces it. When it is null, timer expiry
     * and the exit button call stopSelf instead of notifying anyone.
     */
    private ICameraAgingInfoListener remoteCallback;

    /**
     * One AgingRecord per pass or failure event, kept in order. A single item can add several
     * records, because each failing capture callback files its own.
     */
    private ArrayList<AgingRecord> testResults =  new ArrayList<>();
    private List<HashMap<String, String>> resultRecords = null;
    private String videoPath = null;
    private String capturePath = null;
    private static final String VIDEO_POSTFIX = ".mp4";
    private static final String CAPTURE_POSTFIX = ".jpg";
    private static final String PREFIX_NAME = "Eng_Aging_";

    /**
     * Static, so it outlives one service instance within the process. It holds the list position
     * of the item last scheduled, is applied to each new navigator in onStartCommand, and is set
     * back to -1 by stopAgingInternal.
     */
    private static int restoreIndex = -1;

    /**
     * The JSON received in the start intent. getStatus creates it when it is absent and writes the
     * current values back into it.
     */
    private JSONObject agingSettings;

    /**
     * Maps a mode constant to its display string. Any value other than capture or video, including
     * MODE_STOP, falls back to the preview string.
     */
    public String getCameraModeName(int mode) {
        String valueStr = "";
        switch (mode) {
            case MODE_PREVIEW:
                valueStr = getResources().getString(R.string.camera_preview);
                break;
            case MODE_CAPTURE:
                valueStr = getResources().getString(R.string.camera_capture);
                break;
            case MODE_VIDEO:
                valueStr = getResources().getString(R.string.camera_video);
                break;
            default:
                valueStr = getResources().getString(R.string.camera_preview);
                break;
        }
        return valueStr;
    }

    /**
     * Lets external broadcasts suspend or restart the run. Both act only while the controller
     * button is enabled; the availability and failure callbacks disable it when a camera is taken
     * or has failed.
     */
    private class MmiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            CameraLog.debug(TAG, "onReceive, MMIReceiver, action: " + action);
            if ("com.oplus.engineercamera.action.CameraBackgroundAgingService.suspend".equals(action)) {
                if (controllerButton.isEnabled()) {
                    pauseAgingInternal();
                }
            } else if ("com.oplus.engineercamera.action.CameraBackgroundAgingService.restart".equals(action)) {
                if (controllerButton.isEnabled()) {
                    resumeAgingInternal();
                }
            }
        }
    }

    /**
     * Adds rootView as an application overlay window, which requires the app to hold the overlay
     * permission. NOT_FOCUSABLE and NOT_TOUCH_MODAL let touches outside the small window reach the
     * app in front. KEEP_SCREEN_ON, SHOW_WHEN_LOCKED and TURN_SCREEN_ON keep the preview visible
     * through screen timeouts and the lock screen. With CENTER gravity, the x and y offsets that
     * the drag listener changes are measured from the screen centre.
     */
    public void showFloatingView() {
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowManager = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
        windowManager.addView(rootView, layoutParams);
    }

    /**
     * Removes the window only when it is attached. Calling this before showFloatingView ever ran
     * (windowManager still null) or after an earlier removal therefore does nothing.
     */
    public void removeView() {
        CameraLog.info(TAG, "removeView");
        if (rootView.isAttachedToWindow()) {
            windowManager.removeView(rootView);
        }
    }

    /**
     * Looks up the title view once and caches it. The text is the camera type name, a dash, then
     * the mode name; an empty type name leaves the text starting with the dash.
     */
    public void updateTitle(int cameraId, int modeId) {
        if (cameraNameView == null) {
            cameraNameView = (TextView) rootView.findViewById(R.id.camera_name);
        }
        if (cameraNameView != null) {
            String cameraName = Camera2Characteristics.getCameraTypeName(cameraId);
            cameraLabel = TextUtils.isEmpty(cameraName) ? "" : cameraName;
            modeLabel = getCameraModeName(modeId);
            cameraNameView.setText(cameraLabel + "-" + modeLabel);
        }
    }

    /**
     * Maps the eighteen known actions (six cameras times three modes) to a camera id and a mode.
     * Any other action leaves both fields as the previous item set them.
     */
    private void parseIntent(Intent intent) {
        String action = intent.getAction();
        CameraLog.debug(TAG, "parseIntent, action: " + action);
        if ("com.oplus.engineercamera.action.CameraAutoTest.REAR_CAMERA_PREVIEW".equals(action)) {
            captureMode = MODE_PREVIEW;
            cameraId = Camera2Characteristics.getMainRearCameraId();
        } else if ("com.oplus.engineercamera.action.CameraAutoTest.SECOND_REAR_CAMERA_PREVIEW".equals(
            action)) {
            captureMode = MODE_PREVIEW;
            cameraId = Camera2Characteristics.getSecondRearCameraId();
        } else if ("com.oplus.engineercamera.action.CameraAutoTest.THIRD_REAR_CAMERA_PREVIEW".equals(
            action)) {
            captureMode = MODE_PREVIEW;
            cameraId = Camera2Characteristics.getThirdRearCameraId();
        } else if ("com.oplus.engineercamera.action.CameraAutoTest.FOURTH_REAR_CAMERA_PREVIEW".equals(
            action)) {
            captureMode = MODE_PREVIEW;
            cameraId = Camera2Characteristics.getFourthRearCameraId();
        } else if ("com.oplus.engineercamera.action.CameraAutoTest.FRONT_CAMERA_PREVIEW".equals(
            action)) {
            captureMode = MODE_PREVIEW;
            cameraId = Camera2Characteristics.getFirstFrontCameraId();
        } else if ("com.oplus.engineercamera.action.CameraAutoTest.SECOND_FRONT_CAMERA_PREVIEW".equals(
            action)) {
            captureMode = MODE_PREVIEW;
            cameraId = Camera2Characteristics.getSecondFrontCameraId();
        } else if ("com.oplus.engineercamera.action.CameraAutoTest.REAR_CAMERA_CAPTURE".equals(
            action)) {
            captureMode = MODE_CAPTURE;
            cameraId = Camera2Characteristics.getMainRearCameraId();
        } else if ("com.oplus.engineercamera.action.CameraAutoTest.SECOND_REAR_CAMERA_CAPTURE".equals(
            action)) {
            captureMode = MODE_CAPTURE;
            cameraId = Camera2Characteristics.getSecondRearCameraId();
        } else if ("com.oplus.engineercamera.action.CameraAutoTest.THIRD_REAR_CAMERA_CAPTURE".equals(
            action)) {
            captureMode = MODE_CAPTURE;
            cameraId = Camera2Characteristics.getThirdRearCameraId();
        } else if ("com.oplus.engineercamera.action.CameraAutoTest.FOURTH_REAR_CAMERA_CAPTURE".equals(
            action)) {
            captureMode = MODE_CAPTURE;
            cameraId = Camera2Characteristics.getFourthRearCameraId();
        } else if ("com.oplus.engineercamera.action.CameraAutoTest.FRONT_CAMERA_CAPTURE".equals(
            action)) {
            captureMode = MODE_CAPTURE;
            cameraId = Camera2Characteristics.getFirstFrontCameraId();
        } else if ("com.oplus.engineercamera.action.CameraAutoTest.SECOND_FRONT_CAMERA_CAPTURE".equals(
            action)) {
            captureMode = MODE_CAPTURE;
            cameraId = Camera2Characteristics.getSecondFrontCameraId();
        } else if ("com.oplus.engineercamera.action.CameraAutoTest.REAR_CAMERA_RECORD".equals(
            action)) {
            captureMode = MODE_VIDEO;
            cameraId = Camera2Characteristics.getMainRearCameraId();
        } else if ("com.oplus.engineercamera.action.CameraAutoTest.SECOND_REAR_CAMERA_RECORD".equals(
            action)) {
            captureMode = MODE_VIDEO;
            cameraId = Camera2Characteristics.getSecondRearCameraId();
        } else if ("com.oplus.engineercamera.action.CameraAutoTest.THIRD_REAR_CAMERA_RECORD".equals(
            action)) {
            captureMode = MODE_VIDEO;
            cameraId = Camera2Characteristics.getThirdRearCameraId();
        } else if ("com.oplus.engineercamera.action.CameraAutoTest.FOURTH_REAR_CAMERA_RECORD".equals(
            action)) {
            captureMode = MODE_VIDEO;
            cameraId = Camera2Characteristics.getFourthRearCameraId();
        } else if ("com.oplus.engineercamera.action.CameraAutoTest.FRONT_CAMERA_RECORD".equals(
            action)) {
            captureMode = MODE_VIDEO;
            cameraId = Camera2Characteristics.getFirstFrontCameraId();
        } else if ("com.oplus.engineercamera.action.CameraAutoTest.SECOND_FRONT_CAMERA_RECORD".equals(
            action)) {
            captureMode = MODE_VIDEO;
            cameraId = Camera2Characteristics.getSecondFrontCameraId();
        }
    }

    /**
     * A recorder error sets the controller's record state to 5, the failure value that makes
     * onOneTestEnd stop scheduling items. It also greys out and disables the controller button,
     * which blocks button and broadcast pause or resume, and files a failed record.
     */
    private MediaRecorder.OnErrorListener recorderErrorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            CameraLog.error(TAG, "MediaRecorder.OnErrorListener, onError");
            cameraController.setRecordState(5);
            controllerButton.setEnabled(false);
            controllerButton.setBackgroundColor(Color.GRAY);
            recordResult(false);
        }
    };

    /**
     * Each lost buffer, failed capture or aborted sequence files its own failed record, so one bad
     * shot may add more than one.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureBufferLost(
            CameraCaptureSession session, CaptureRequest request, Surface target, long frameNumber) {
            super.onCaptureBufferLost(session, request, target, frameNumber);
            recordResult(false);
            CameraLog.error(TAG, "onCaptureBufferLost");
        }

        @Override
        public void onCaptureFailed(
            CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            recordResult(false);
            CameraLog.error(TAG, "onCaptureFailed");
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            super.onCaptureSequenceAborted(session, sequenceId);
            recordResult(false);
            CameraLog.error(TAG, "onCaptureSequenceAborted");
        }
    };

    /**
     * The id passed in is never compared with cameraId, so any camera appearing or disappearing
     * toggles cameraOccupied and the button. This can also fire when the service's own controller
     * opens its camera, and onPreviewDone clears the flag again.
     */
    private CameraManager.AvailabilityCallback availabilityCallback = new CameraManager.AvailabilityCallback() {
        @Override
        public void onCameraAccessPrioritiesChanged() {
            CameraLog.info(TAG, "onCameraAccessPrioritiesChanged");
            super.onCameraAccessPrioritiesChanged();
        }

        @Override
        public void onCameraAvailable(String cameraId) {
            CameraLog.info(TAG, "onCameraAvailable");
            cameraOccupied = false;
            controllerButton.setEnabled(true);
            controllerButton.setBackgroundColor(Color.GREEN);
            super.onCameraAvailable(cameraId);
        }

        @Override
        public void onCameraUnavailable(String cameraId) {
            CameraLog.info(TAG, "onCameraUnavailable");
            cameraOccupied = true;
            controllerButton.setEnabled(false);
            super.onCameraUnavailable(cameraId);
        }
    };

    private CaptureCallback cameraStateCallback = new CaptureCallback() {
        // Before opening, takes the last entry of each size list the characteristics report
        // (SurfaceTexture preview, JPEG capture and MediaRecorder video) and hands those sizes to
        // the controller. With no stream map it returns early and leaves the controller's sizes
        // unchanged.
        @Override
        public void onBeforeOpenCamera(String id) {
            CameraLog.info(TAG, "onBeforeOpenCamera");
            if (cameraController != null) {
                StreamConfigurationMap map =  Camera2Characteristics.getStreamConfigurationMap(Integer.parseInt(id));
                if (map == null) {
                    CameraLog.error(TAG, "onBeforeOpenCamera, map is null, so return");
                    return;
                }
                Size[] previewSizes = map.getOutputSizes(SurfaceTexture.class);
                Size previewSize = previewSizes[previewSizes.length - 1];

                List<Size> captureSizesList = Camera2Characteristics.getJpegSizes(
                    Integer.parseInt(id));
                Size captureSize = captureSizesList.get(captureSizesList.size() - 1);

                Size[] videoSizes = map.getOutputSizes(MediaRecorder.class);
                Size videoSize = videoSizes[videoSizes.length - 1];
                CameraLog.error(TAG, "onBeforeOpenCamera, previewSize: " + previewSize
                    + ", captureSize: " + captureSize
                    + ", videoSize: " + videoSize);

                cameraController.setPreviewSize(previewSize);
                cameraController.setCaptureSize(captureSize);
                cameraController.setVideoSize(videoSize);
            }
        }

        @Override
        public void onBeforePreview(String id, CaptureRequest.Builder requestBuilder) {
            CameraLog.debug(TAG, "onBeforePreview");
        }

        // A recording that left no file at videoPath counts as a failure; an existing file is only
        // logged with its size.
        @Override
        public void onVideoDone(String id, CaptureRequest.Builder requestBuilder) {
            File file = new File(videoPath);
            if (!file.exists()) {
                CameraLog.info(TAG, "onVideoDone, video file save failed");
                recordResult(false);
            } else {
                CameraLog.info(TAG, "onVideoDone, video path: " + videoPath
                    + ", video size: " + file.length());
            }
        }

        @Override
        public void onFailOpenCamera(String id, CaptureRequest.Builder requestBuilder) {
            CameraLog.error(TAG, "onFailOpenCamera");
            cameraController.setRecordState(5);
            controllerButton.setEnabled(false);
            controllerButton.setBackgroundColor(Color.GRAY);
        }

        // A shot that left no file at capturePath counts as a failure; an existing file is only
        // logged with its size.
        @Override
        public void onCaptureDone(String id, CaptureRequest.Builder requestBuilder) {
            File file = new File(capturePath);
            if (!file.exists()) {
                CameraLog.error(TAG, "onCaptureDone, capture file save failed");
                recordResult(false);
            } else {
                CameraLog.info(TAG, "onCaptureDone, capture path: " + capturePath
                    + ", capture size: " + file.length());
            }
        }

        // Before each new shot, asks CameraUtils to delete images under the
        // /DCIM/Camera/Eng_Aging_ prefix.
        @Override
        public void onBeforeCapture(String id, CaptureRequest.Builder requestBuilder) {
            CameraUtils.deleteImagesByPath(getApplication().getContentResolver(),
                    "/DCIM/Camera/" + PREFIX_NAME);
            CameraLog.info(TAG, "onBeforeCapture, capture path: " + capturePath);
        }

        // Before each new recording, asks CameraUtils to delete videos under the same Eng_Aging_
        // prefix.
        @Override
        public void onBeforeVideo(String id, CaptureRequest.Builder requestBuilder) {
            CameraUtils.deleteVideosByPath(getApplication().getContentResolver(),
                "/DCIM/Camera/" + PREFIX_NAME);
            CameraLog.info(TAG, "onBeforeVideo, video path: " + videoPath);
        }

        // When a preview completes while the controller's record state is 1, the item's shot is
        // scheduled 2 seconds later. Any pending message with the same code is removed first, so
        // repeated preview completions queue only one shot. Whatever the state, the method then
        // clears cameraOccupied and re-enables the green controller button.
        @Override
        public void onPreviewDone(String id, CaptureRequest.Builder requestBuilder) {
            CameraLog.debug(TAG, "onPreviewDone");
            if (cameraController != null
                && cameraController.getRecordState() == 1
                && handler != null) {
                if (MODE_CAPTURE == captureMode) {
                    handler.removeMessages(MODE_CAPTURE);
                    handler.sendEmptyMessageDelayed(MODE_CAPTURE, 2000);
                } else if (MODE_VIDEO == captureMode) {
                    handler.removeMessages(MODE_VIDEO);
                    handler.sendEmptyMessageDelayed(MODE_VIDEO, 2000);
                }
            }
            cameraOccupied = false;
            controllerButton.setEnabled(true);
            controllerButton.setBackgroundColor(Color.GREEN);
        }
    };

    /**
     * Copies the bytes of the first plane, which for a JPEG image is the whole file, to
     * capturePath. It then closes the Image so its buffer returns to the reader; onCaptureDone
     * checks for this file.
     */
    private CameraController.CameraImageListener imageListener = new CameraController.CameraImageListener() {
        @Override
        public void onCaptureAvailable(String id, Image image, int format, int width,
            int height) {
            CameraLog.info(TAG, "onCaptureAvailable, camera id: " + id);
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data, 0, data.length);
            CameraUtils.dumpPreview(data, capturePath);
            image.close();
        }
    };

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructs the service, the main thread, where all view updates here happen.
     */
    private class ServiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CameraLog.debug(TAG, "handleMessage, message.what: " + msg.what);
            switch (msg.what) {
                // A MODE_PREVIEW message marks the end of the current item's duration, whatever
                // that item's mode.
                case MODE_PREVIEW:
                    if (cameraController != null) {
                        int recordState = cameraController.getRecordState();
                        // 3 and 4 are the recording states of the controller
                        if (3 == recordState
                            || 4 == recordState) {
                            cameraController.stopVideoRecord();
                            videoPath = null;
                        }
                    }
                    // The pass is filed under the item that ran, before the next one is parsed.
                    recordResult(true);
                    onOneTestEnd();
                    break;
                case MODE_CAPTURE:
                    if (cameraController != null) {
                        // Each shot gets a fresh path from CameraUtils. The path is kept in the
                        // field so that the image listener and onCaptureDone use the same file.
                        capturePath = CameraUtils.getAgingFilePath(CAPTURE_POSTFIX);
                        cameraController.takePicture(capturePath);
                    }
                    break;
                case MODE_VIDEO:
                    if (cameraController != null) {
                        videoPath = CameraUtils.getAgingFilePath(VIDEO_POSTFIX);
                        cameraController.startVideoRecord(videoPath);
                    }
                    break;
                case MODE_STOP:
                    if (cameraController != null) {
                        cameraController.stopVideoRecord();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The work is posted to the handler, so a call from a binder thread still builds the timer and
     * the window on the handler's thread. The countdown runs totalMinutes × 60 × 1000 ms with one
     * tick per minute; for example, 30 minutes gives 1,800,000 ms. The first item starts before
     * the overlay is added.
     */
    private void startAgingInternal() {
        CameraLog.info(TAG, "startAgingInternal");
        handler.post(new Runnable() {
            @Override
            public void run() {
                timer = new CountDownTimer(totalMinutes * 60L * DateUtils.SECOND_IN_MILLIS,
                        1 * DateUtils.MINUTE_IN_MILLIS) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Worked example: with 29 min 30 s left, 1,770,000 ms becomes 1770 s and
                        // then 29 whole minutes, so executionMinutes for a 30-minute run is 1. The
                        // truncation counts a started minute as executed.
                        int seconds = (int) (millisUntilFinished / DateUtils.SECOND_IN_MILLIS);
                        int minutes = (int) (seconds / 60);
                        executionMinutes = totalMinutes - minutes ;
                        CameraLog.debug(TAG, "onTick, mExecutionTime: "
                            + executionMinutes + " minutes");
                    }

                    // When time runs out, the run is torn down. The listener hears onAgingStarted
                    // if every record passed and onAgingProgress otherwise; with no listener, the
                    // service stops itself.
                    @Override
                    public void onFinish() {
                        CameraLog.debug(TAG, "onFinish");
                        stopAgingInternal();
                        if (remoteCallback != null) {
                            try {
                                if (allTestsPassed()) {
                                    remoteCallback.onAgingStarted();
                                } else {
                                    remoteCallback.onAgingProgress();
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        } else {
                            stopSelf();
                        }
                    }
                };
                timer.start();
                onOneTestEnd();
                showFloatingView();
                if (!keepPreview) {
                    rootView.setAlpha(0);
                }
            }
        });
    }

    /**
     * Sends MODE_PREVIEW at once. The handler then files a pass for the item at the saved
     * position, and onOneTestEnd moves on to the next item and reschedules.
     */
    private void resumeAgingInternal() {
        CameraLog.info(TAG, "resumeAgingInternal");
        handler.removeMessages(MODE_PREVIEW);
        handler.sendEmptyMessage(MODE_PREVIEW);
        controllerButton.setText(R.string.camera_background_aging_suspend);
    }

    /**
     * Clears every pending message and posted runnable, including the item timeout, so the
     * controller button's hasMessages check then sees the run as paused. The countdown timer is
     * not cancelled and keeps counting. Any recording is stopped before the camera is closed.
     */
    private void pauseAgingInternal() {
        CameraLog.info(TAG, "pauseAgingInternal");
        handler.removeCallbacksAndMessages(null);
        controllerButton.setText(R.string.camera_background_aging_restart);
        if (cameraController != null) {
            if (3 == cameraController.getRecordState()
                || 4 == cameraController.getRecordState()) {
                cameraController.stopVideoRecord();
            }
            cameraController.closeCamera();
        }
    }

    /**
     * Teardown shared by timer expiry, the exit button, resetAging and onAllTestsEnd. It cancels
     * the countdown, stops any recording before closing the camera, and sets restoreIndex to -1
     * for any navigator a later onStartCommand builds. It then drops pending messages and removes
     * the overlay. It does not stop the service.
     */
    private void stopAgingInternal() {
        CameraLog.info(TAG, "stopAgingInternal");
        if (timer != null) {
            timer.cancel();
        }
        if (cameraController != null) {
            if (3 == cameraController.getRecordState()
                || 4 == cameraController.getRecordState()) {
                cameraController.stopVideoRecord();
            }
            cameraController.closeCamera();
        }
        restoreIndex = -1;
        handler.removeCallbacksAndMessages(null);
        removeView();
    }

    /**
     * Preview items open the camera in the controller's capture mode, and video items use video
     * mode. The camera is always closed and reopened, even when the id is unchanged, so every item
     * starts with a fresh open.
     */
    private void switchCamera() {
        CameraLog.info(TAG, "onSwitchCamera");
        if (MODE_CAPTURE == captureMode || MODE_PREVIEW == captureMode) {
            cameraController.setCameraMode(MODE_CAPTURE);
        } else if (MODE_VIDEO == captureMode) {
            cameraController.setCameraMode(MODE_VIDEO);
        }
        cameraController.closeCamera();
        cameraController.openCamera(Integer.toString(cameraId));
        updateTitle(cameraId, captureMode);
    }

    /**
     * Returns true when no record is a failure, including when no record exists yet.
     */
    private boolean allTestsPassed() {
        for (AgingRecord result : testResults) {
            if (!result.getEnabled()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the overlay and its buttons once per service instance. It reads the default duration
     * and cycle count, 30 minutes and 10 cycles when unset; onStartCommand may override both from
     * JSON. The receiver registered here is unregistered in onDestroy.
     */
    @Override
    public void onCreate() {
        CameraLog.info(TAG, "onCreate");
        super.onCreate();
        // Init floating view.
        rootView = View.inflate(this, R.layout.camera_background_running_layout, null);
        rootView.setOnTouchListener(new View.OnTouchListener() {

            private float rawX;
            private float rawY;
            private float downX;
            private float downY;
            private float moveX;
            private float moveY;

            // Returning true only for ACTION_DOWN is what makes the view receive the MOVE events
            // that follow. Each move shifts the window by the distance since the previous event,
            // then makes that event the new origin; a finger going from x 100 to 112 moves the
            // window 12 px right. The compound assignment truncates the float deltas to int.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        result = true;
                        downX = event.getRawX();
                        downY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        rawX = event.getRawX();
                        rawY = event.getRawY();
                        moveX = rawX - downX;
                        moveY = rawY - downY;
                        layoutParams.x += moveX;
                        layoutParams.y += moveY;
                        windowManager.updateViewLayout(rootView, layoutParams);
                        downX = rawX;
                        downY = rawY;
                        break;
                    default:
                        break;
                }
                return result;
            }
        });
        // Init exit button.
        exitButton = (Button) rootView.findViewById(R.id.camera_exit);
        // Exit tears the run down, then either tells the listener through onAgingStopped or, with
        // no listener, stops the service.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraLog.info(TAG, "onClick, removeView");
                stopAgingInternal();
                if (remoteCallback != null) {
                    try {
                        remoteCallback.onAgingStopped();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    stopSelf();
                }
            }
        });
        controllerButton = (Button) rootView.findViewById(R.id.camera_background_aging_controller);
        // A pending MODE_PREVIEW message means an item is counting down, so a click pauses the
        // run; otherwise a click resumes it.
        controllerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraLog.info(TAG, "onClick, removeView");
                boolean hasMessages = handler != null ? handler.hasMessages(MODE_PREVIEW) : false;
                if (hasMessages) {
                    pauseAgingInternal();
                } else {
                    resumeAgingInternal();
                }
            }
        });
        // Get preference.
        SharedPreferences preference =
            new DualSharedPreferences(this).getPrimaryPreferences();
        totalMinutes = preference.getInt(TOTAL_MINUTES_SETTING, 30);
        repeatTimes = preference.getInt(REPEAT_TIMES_SETTING, 10);
        registerMmiReceiver();
    }

    /**
     * Each call builds a new CameraController and a new navigator, restores the saved position and
     * deletes leftover aging media. With an "aging_item_setting" extra, the JSON replaces the item
     * list, duration, cycle count and display switch, and the run waits for startAging. Without
     * the extra, the run starts at once with the preference values. START_NOT_STICKY means the
     * system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CameraLog.info(TAG, "onStartCommand");
        // Init preview view.
        previewView = (TextureView) rootView.findViewById(R.id.camera_preview);
        // Init background preview controller.
        cameraController = new CameraController(getApplicationContext(), previewView);
        cameraController.setCallbackListener(cameraStateCallback);
        cameraController.setVideoErrorListener(recorderErrorListener);
        cameraController.setCaptureCallback(captureCallback);
        cameraController.addAvailabilityCallback(availabilityCallback);
        cameraController.setCaptureListener(imageListener);
        // Init camera list.
        agingList = new AgingItemNavigator(this, R.xml.camera_background_autoaging_list);
        // restoreIndex is -1 for a fresh run and the last scheduled position when a run was left
        // unfinished in this process.
        agingList.setPosition(restoreIndex);

        CameraUtils.deleteVideosByPath(getContentResolver(),
                "/DCIM/Camera/" + PREFIX_NAME);
        CameraUtils.deleteImagesByPath(getContentResolver(),
                "/DCIM/Camera/" + PREFIX_NAME);

        // An empty settings string changes nothing and, because the extra is present, also does
        // not start the run.
        if (intent != null && intent.hasExtra("aging_item_setting")) {
            try {
                String settings = intent.getStringExtra("aging_item_setting");
                if (!TextUtils.isEmpty(settings)) {
                    agingSettings = new JSONObject(settings);
                    // The parser is reloaded before the JSON is read, and the items array is
                    // applied only when present.
                    agingList.getParser().reload();
                    JSONArray itemSetting = AgingJson.getItemsSetting(agingSettings);
                    if (itemSetting != null) {
                        agingList.getParser().loadFromJson(itemSetting);
                    }
                    totalMinutes = AgingJson.getTotalDuration(agingSettings, 30);
                    repeatTimes = AgingJson.getCycleTimes(agingSettings, 10);
                    keepPreview = AgingJson.getBackgroundDisplaySwitch(agingSettings);
                }
            } catch (Exception e) {
                // A parse failure is only printed. Values already applied stay in place, and the
                // run is not started.
                e.printStackTrace();
            }
        } else {
            startAgingInternal();
        }
        started = true;
        return START_NOT_STICKY;
    }

    /**
     * Returns the stub below, so binding gives the client direct control of the run.
     */
    @Override
    public IBinder onBind(Intent intent) {
        CameraLog.info(TAG, "onBind, action: " + intent.getAction());
        // Client can bind with this service.
        return binder;
    }
    private void registerMmiReceiver() {
        CameraLog.debug(TAG, "registerMmiReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.oplus.engineercamera.action.CameraBackgroundAgingService.suspend");
        filter.addAction("com.oplus.engineercamera.action.CameraBackgroundAgingService.restart");
        mmiReceiver = new MmiReceiver();
        registerReceiver(mmiReceiver, filter);
    }

    /**
     * Files one AgingRecord for the current camera and mode. It stores the camera type with
     * setCount, the mode with setInterval, the outcome with setEnabled, and a yyyy-MM-dd_HH-mm-ss
     * timestamp as the label. A failure also logs a freshly filled stack trace, so the log shows
     * which path reported it.
     */
    public void recordResult(boolean enabled) {
        AgingRecord record = new AgingRecord();
        record.setCount(Camera2Characteristics.getCameraTypeById(String.valueOf(cameraId)));
        record.setInterval(captureMode);
        record.setEnabled(enabled);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        record.setLabel(sdf.format(System.currentTimeMillis()));
        testResults.add(record);
        if (!enabled) {
            RuntimeException exception = new RuntimeException(TAG);
            exception.fillInStackTrace();
            CameraLog.infoWithThrowable(TAG, "Called: " + this, exception);
        }
    }

    /**
     * Counts one completed pass through the list. Below repeatTimes, the navigator is reset and
     * the next item starts. With repeatTimes 10, the tenth call raises executionTimes to 10 and
     * ends the run; a value of 0 or 1 ends it after the first pass. At the end, the listener gets
     * onAgingStarted, the run is torn down and the service stops.
     */
    public void onAllTestsEnd() {
        CameraLog.info(TAG, "onAllTestEnd, mExecutionTimes: " + executionTimes);
        executionTimes++;
        if (executionTimes < repeatTimes) {
            agingList.reset();
            onOneTestEnd();
        } else {
            if (remoteCallback != null) {
                try {
                    remoteCallback.onAgingStarted();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            stopAgingInternal();
            stopSelf();
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Advances to and starts the next item, or ends the pass when the list is exhausted or the
     * item has no intent. parseIntent runs before the state checks, so the camera and mode fields
     * already describe the new item even when it is not opened.
     */
    public void onOneTestEnd() {
        if (agingList.hasNext(false)) {
            agingList.moveToNext(false);
            Intent intent = agingList.getCurrentIntent();
            if (intent == null) {
                CameraLog.error(TAG, "onOneTestEnd, intent is null");
                onAllTestsEnd();
                return;
            }
            parseIntent(intent);
            // 5 is the failure state of the controller
            if (cameraController == null ||
                5 == cameraController.getRecordState()) {
                // Returning here schedules no timeout, so no later item is started from this
                // point.
                CameraLog.error(TAG, "onOneTestEnd, camera status is error, "
                    + "RESTORE_INDEX: " + restoreIndex);
                return;
            }
            // While a camera is unavailable, the position rolls back to the last scheduled item.
            // The next timeout's moveToNext then lands on this same item again, retried after the
            // earlier item's duration, and the camera is not reopened.
            if (cameraOccupied) {
                CameraLog.error(TAG, "onOneTestEnd, camera is occupied, RESTORE_INDEX: "
                    + restoreIndex);
                agingList.setPosition(restoreIndex);
                controllerButton.setBackgroundColor(Color.GRAY);
            } else {
                switchCamera();
            }
            // The position is saved before its duration is looked up. Replacing the MODE_PREVIEW
            // message keeps only one item timeout pending.
            restoreIndex = agingList.getPosition();
            long duration = agingList.getParser().getDuration(restoreIndex);
            handler.removeMessages(MODE_PREVIEW);
            handler.sendEmptyMessageDelayed(MODE_PREVIEW, duration);
        } else {
            onAllTestsEnd();
        }
    }

    /**
     * Nulling the field makes a second call a no-op.
     */
    public void unregisterMmiReceiver() {
        CameraLog.debug(TAG, "unregisterMmiRegister");
        if (mmiReceiver != null) {
            unregisterReceiver(mmiReceiver);
            mmiReceiver = null;
        }
    }

    /**
     * Releases the timer, receiver, aging media, camera and overlay first, then writes two reports
     * into the camera aging directory. background_detail.json comes from testResults.
     * background_comprehensive.json holds Tag/Value pairs for target time, target cycles, executed
     * minutes, executed cycles and the final result. Write errors are only logged.
     */
    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        unregisterMmiReceiver();
        CameraUtils.deleteVideosByPath(getContentResolver(),
                "/DCIM/Camera/" + PREFIX_NAME);
        CameraUtils.deleteImagesByPath(getContentResolver(),
                "/DCIM/Camera/" + PREFIX_NAME);
        if (cameraController != null) {
            cameraController.removeAvailabilityCallback(availabilityCallback);
            if (3 == cameraController.getRecordState()
                || 4 == cameraController.getRecordState()) {
                cameraController.stopVideoRecord();
            }
            cameraController.closeCamera();
        }
        handler.removeCallbacksAndMessages(null);
        removeView();

        agingList = null;
        layoutParams = null;
        windowManager = null;

        String detailFileName = PathUtils.getCameraAgingDirectory()
                + File.separator + "background_detail.json";
        String comprehensiveFileName = PathUtils.getCameraAgingDirectory()
                + File.separator + "background_comprehensive.json";

        resultRecords = new ArrayList<>();
        HashMap<String, String> totalTime = new HashMap<>();
        totalTime.put("Tag", "target_time");
        totalTime.put("Value", String.valueOf(totalMinutes));
        resultRecords.add(totalTime);

        HashMap<String, String> loopTimes = new HashMap<>();
        loopTimes.put("Tag", "target_times");
        loopTimes.put("Value", String.valueOf(repeatTimes));
        resultRecords.add(loopTimes);

        HashMap<String, String> executionTime = new HashMap<>();
        executionTime.put("Tag", "execution_time");
        executionTime.put("Value", String.valueOf(executionMinutes));
        resultRecords.add(executionTime);

        HashMap<String, String> executionTimes = new HashMap<>();
        executionTimes.put("Tag", "execution_times");
        executionTimes.put("Value", String.valueOf(this.executionTimes));
        resultRecords.add(executionTimes);

        HashMap<String, String> finalResultItem = new HashMap<>();
        finalResultItem.put("Tag", "final_result");
        // Worked example for a 30-minute, 10-cycle run: all passes with executionMinutes 30 and
        // executionTimes 10 give PASS. All passes with only 4 cycles give MANUAL_ABORT. Any
        // failure gives FAIL, unless fewer than 10 cycles ran, in which case the cycle check still
        // turns it into MANUAL_ABORT.
        finalResult = (allTestsPassed() ? ReportResultParser.AgingStatus.PASS
            : ReportResultParser.AgingStatus.FAIL).name();
        if ((finalResult.equals(ReportResultParser.AgingStatus.PASS.name())
            && executionMinutes < totalMinutes) || this.executionTimes < repeatTimes) {
            finalResult = ReportResultParser.AgingStatus.MANUAL_ABORT.name();
        }
        finalResultItem.put("Value", finalResult);
        resultRecords.add(finalResultItem);
        try {
            ReportResultParser.writeDetailDataToFile(testResults, detailFileName);
            ReportResultParser.writeComprehensiveDataToFile(resultRecords, comprehensiveFileName);
        } catch (IOException e) {
            CameraLog.error(TAG, "setResult, writeDataToFile error: " + e.toString());
        }
        CameraLog.info(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Calls arrive on binder threads. stopAging and pauseAging post their work to the handler, and
     * startAging relies on startAgingInternal posting its own.
     */
    private ICameraAgingService.CameraAgingServiceStub binder = new ICameraAgingService.CameraAgingServiceStub() {
        @Override
        public void startAging() {
            startAgingInternal();
        }

        // Keeps only the newest listener, replacing any earlier one.
        @Override
        public void registerListener(ICameraAgingInfoListener listener) {
            remoteCallback = listener;
        }

        @Override
        public void stopAging() {
            handler.post(() -> resumeAgingInternal());
        }

        @Override
        public void pauseAging() {
            // Binder calls arrive on a binder thread; the button's text is set on the main thread.
            handler.post(() -> pauseAgingInternal());
        }

        // Tears the run down without stopping the service. It then reports onAgingStarted if every
        // record passed and onAgingProgress otherwise.
        @Override
        public void resetAging() {
            stopAgingInternal();
            if (remoteCallback != null) {
                try {
                    if (allTestsPassed()) {
                        remoteCallback.onAgingStarted();
                    } else {
                        remoteCallback.onAgingProgress();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        // Returns the started flag, which is true once onStartCommand has run, even while the run
        // waits for startAging.
        @Override
        public boolean isAging() {
            return started;
        }

        // Writes the current duration, cycle count and item list back into the settings JSON,
        // creating it if needed, and returns it as text.
        @Override
        public String getStatus() {
            if (agingSettings == null) {
                agingSettings = new JSONObject();
            }
            AgingJson.putTotalDuration(agingSettings, totalMinutes);
            AgingJson.putCycleTimes(agingSettings, repeatTimes);
            AgingItemParser parser = agingList.getParser();
            if (parser != null) {
                AgingJson.putItemsSetting(agingSettings, parser.toJson());
            }
            return agingSettings.toString();
        }

        // Returns the JSON summary that buildResultJson makes from testResults.
        @Override
        public String getVersion() {
            return buildResultJson(testResults).toString();
        }
    };

    /**
     * Returns an empty object when there are no detail entries. Otherwise it stores the entries
     * under item_detail and sums each entry's counters into aging_overview, with a missing counter
     * counting as 0.
     */
    private JSONObject buildResultJson(ArrayList<AgingRecord> dataList) {
        JSONObject result = new JSONObject();
        JSONArray detailArray = ReportResultParser.getDetailDataJson(dataList);
        if (detailArray != null && detailArray.length() > 0) {
            try {
                result.put("item_detail", detailArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            List<Integer> cameraTypeSet = new ArrayList<>();
            int previewTotalCount = 0;
            int previewFailCount = 0;
            int captureTotalCount = 0;
            int captureFailCount = 0;
            int videoTotalCount = 0;
            int videoFailCount = 0;

            // An entry without camera_type throws before its counts are added, so that entry is
            // only logged and adds nothing to the totals.
            for (int i = 0; i < detailArray.length(); i++) {
                try {
                    JSONObject temp = detailArray.getJSONObject(i);
                    cameraTypeSet.add(temp.getInt("camera_type"));
                    previewTotalCount += temp.optInt(
                        "preview_total_count", 0);
                    previewFailCount += temp.optInt(
                        "preview_fail_count", 0);
                    captureTotalCount += temp.optInt(
                        "capture_total_count", 0);
                    captureFailCount += temp.optInt(
                        "capture_fail_count", 0);
                    videoTotalCount += temp.optInt(
                        "video_total_count", 0);
                    videoFailCount += temp.optInt(
                        "video_fail_count", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Worked example: two entries of camera types 0 and 2, with preview totals 5 and 3 and
            // fails 0 and 1, give "camera:[0, 2]" and then "preview:8/1,capture:…" on the next
            // line. cameraTypeSet is a list, so a type that appears twice is listed twice.
            // Locale.US keeps the digits ASCII.
            String agingOverview = String.format(Locale.US,
                    "camera:%s\n" +
                            "preview:%d/%d," +
                            "capture:%d/%d," +
                            "video:%d/%d",
                    Arrays.toString(cameraTypeSet.toArray()),
                    previewTotalCount,
                    previewFailCount,
                    captureTotalCount,
                    captureFailCount,
                    videoTotalCount,
                    videoFailCount);
            try {
                result.put("aging_overview", agingOverview);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
