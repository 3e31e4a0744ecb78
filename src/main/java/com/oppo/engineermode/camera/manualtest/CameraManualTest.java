/*
 * Runs a manual camera test that steps through each camera of a mode, shows its preview and lets
 * the tester take photos or record video before moving on. parseIntent picks the starting mode (1
 * photo, 2 video, 3 portrait) and camera, and onResume builds the ID list for that mode. Each
 * switchCamera call moves mCameraIndex through mCameraIds. After the last ID of a non-video mode
 * it rebuilds the list for video mode, and after the last video ID it shows the test-over dialog.
 * The preview-done callback re-enables the controls, sets the flash and delay-capture controls by
 * camera type, marks which IDs reached preview and logs vendor tags missing from the preview
 * request. When the intent asks for a count check, finish reports RESULT_OK only if every listed
 * capture and video camera reached preview.
 */
package com.oppo.engineermode.camera.manualtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.DualSharedPreferences;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraInfo;
import com.oppo.engineermode.camera.session.CaptureKeys;
import com.oppo.engineermode.camera.thumbnail.ThumbnailManager;
import com.oppo.engineermode.camera.ui.RecordTimeView;
import com.oppo.engineermode.camera.utils.AndroidTestHelper;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oplus.engineercamera.callback.CaptureCallback;

import java.util.ArrayList;
import java.util.List;

public class CameraManualTest extends BaseCameraActivity
        implements ThumbnailManager.ThumbnailListener {
    private static final String TAG = "CameraManualTest";

    /**
     * Key in mPref for the flash mode written by saveFlashMode and read by restoreFlashMode.
     */
    private static final String PREF_KEY_FLASH_MODE = "camera_manual_test_flash_mode";

    /**
     * Camera IDs for the current mode in test order, rebuilt by updateCameraIdList on resume and
     * on every mode change; mCameraIndex points into it.
     */
    private final List<Integer> mCameraIds = new ArrayList<>();
    /**
     * Copies of mCameraIds taken for the capture modes (1 and 3) and for video mode, kept only
     * when the count check is requested; ensureCheckSensorCountResult checks each entry against
     * the opened flags below.
     */
    private final List<Integer> mCaptureCameraIds = new ArrayList<>();
    private final List<Integer> mVideoCameraIds = new ArrayList<>();
    /**
     * Per-camera flags set in onPreviewDone once a preview started for that ID, kept apart for
     * video mode and for all other modes; an absent key reads as false.
     */
    private final SparseBooleanArray mOpenedCaptureIds = new SparseBooleanArray();
    private final SparseBooleanArray mOpenedVideoIds = new SparseBooleanArray();

    private TextView mPhotoModeTextView = null;
    private TextView mVideoModeTextView = null;
    private TextView mPortraitModeTextView = null;
    private TextView mSpecialFeatureTextView = null;
    private RecordTimeView mRecordTimeView = null;

    /**
     * Position in mCameraIds of the camera under test; switchMode and the automatic move to video
     * mode reset it to 0.
     */
    private int mCameraIndex = 0;
    /**
     * Set from the KEY_IS_NEED_CHECK_COUNT intent extra. When false, the ID copies and opened
     * flags are not kept and finish sets no result.
     */
    private boolean mbIsNeedCheckCount = false;
    private DualSharedPreferences settings = null;
    private SharedPreferences mPref = null;
    /**
     * Holds the value last read by restoreFlashMode; the value saved on pause comes from the
     * camera manager instead.
     */
    private String mFlashMode = null;
    /**
     * Non-null only while registered, so onDestroy unregisters it at most once.
     */
    private BroadcastReceiver mMmiReceiver = null;

    /**
     * Callbacks from the camera manager. Only the preview-done and open-failure hooks do real
     * work; the others log or are empty.
     */
    private CaptureCallback mCameraStateListener = new CaptureCallback() {
        @Override
        public void onBeforePreview(String cameraId,
                                    CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onBeforePreview");
        }

        @Override
        public void onBeforeVideo(String cameraId,
                                  CaptureRequest.Builder builder) {
        }

        @Override
        public void onBeforeOpenCamera(String cameraId) {

        }

        @Override
        public void onBeforeCapture(String cameraId,
                                    CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onBeforeCapture");
        }

        @Override
        public void onPreviewDone(String cameraId,
                                  CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onPreviewDone");

            // The saved flash mode is applied first in the UI block. That way the torch
            // and "off" overrides below are always applied after it and take precedence for the
            // cameras they cover.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    restoreFlashMode();

                    // Re-enables the controls that switchCamera and switchMode disable before a
                    // switch, so the tester can act again only once the new preview has arrived.
                    enableButton();

                    updateCameraName();

                    updateModeButtons();

                    // Marks the camera as reached only in count-check runs. Mode 2 writes to the
                    // video flags and any other mode to the capture flags. The key is the field
                    // mCameraId, not the callback's cameraId argument.
                    if (mbIsNeedCheckCount) {
                        SparseBooleanArray type = (2 == mCameraMode)
                                ? mOpenedVideoIds : mOpenedCaptureIds;
                        type.put(mCameraId, true);
                    }

                    // Flash
                    if (1 == mCameraMode
                            && Camera2Characteristics.hasCameraType(mCameraId, 0)
                            && mFlashButton != null) {
                        // Mode 1 on a type-0 camera keeps the flash button, and the on or off
                        // state just restored stays in force.
                        mFlashButton.setVisibility(View.VISIBLE);
                    } else if (Camera2Characteristics.hasCameraType(mCameraId, 19)) {
                        // A type-19 camera, in any mode, gets a torch icon with the button
                        // disabled so the tester cannot change it, and the manager is put in torch
                        // mode.
                        if (mFlashButton != null) {
                            mFlashButton.setVisibility(View.VISIBLE);
                            mFlashButton.setBackgroundResource(R.drawable.menu_flash_torch_light);
                            mFlashButton.setEnabled(false);
                        }

                        if (mEngineerCameraManager != null) {
                            mEngineerCameraManager.setFlashMode("torch");
                        }
                    } else {
                        // Every other case hides the button and forces flash off, which also
                        // undoes an "on" just restored in modes 2 and 3.
                        if (mFlashButton != null) {
                            mFlashButton.setVisibility(View.GONE);
                        }

                        if (mEngineerCameraManager != null) {
                            mEngineerCameraManager.setFlashMode("off");
                        }
                    }

                    // Delay capture
                    if (1 == mCameraMode &&
                            Camera2Characteristics.hasCameraType(mCameraId, 6)) {
                        // The delay button keeps its on/off state in its text color: white means
                        // immediate capture, and yellow makes onShutterClick start the countdown
                        // timer instead.
                        mDelayCaptureButton.setVisibility(View.VISIBLE);
                        mDelayCaptureButton.setTextColor(Color.WHITE);
                        mDelayCaptureButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int currentTextColor = mDelayCaptureButton.getCurrentTextColor();
                                if (currentTextColor == Color.WHITE) {
                                    mDelayCaptureButton.setTextColor(Color.YELLOW);
                                } else {
                                    mDelayCaptureButton.setTextColor(Color.WHITE);
                                }
                            }
                        });
                    } else {
                        // Leaving a delay-capable camera cancels any running countdown, so its
                        // onFinish cannot take a picture on the new camera. The null check covers
                        // the reference cleared in onDestroy.
                        if (mDelayCaptureTimer != null) {
                            mDelayCaptureTimer.cancel();
                        }
                        mDelayCaptureButton.setVisibility(View.GONE);
                        mDelayCaptureReminder.setVisibility(View.GONE);
                    }
                }
            });

            // Checks each expected vendor tag against the keys of a request built from the preview
            // builder. A tag counts as present when it is a substring of any key name, and a
            // missing tag is only logged. This runs on the callback's thread, apart from the UI
            // block posted above.
            List<String> list = getVendorTagNames();
            CaptureRequest request = builder.build();
            List<CaptureRequest.Key<?>> keys = request.getKeys();
            for (String tag : list) {
                boolean isValid = false;
                for (CaptureRequest.Key<?> key : keys) {
                    if (key.getName().contains(tag)) {
                        isValid = true;
                    }
                }

                if (!isValid) {
                    CameraLog.error(TAG, "onPreviewDone, vendor tag lack of: " + tag);
                }
            }
        }

        @Override
        public void onFailOpenCamera(String cameraId,
                                     CaptureRequest.Builder builder) {
            // Shows the failure dialog on the UI thread. This ID is not marked as reached here, so
            // in a count-check run it stays unopened unless it was pre-marked.
            CameraLog.error(TAG, "onFailOpenCamera");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showCameraOpenFailedDialog();
                }
            });
        }

        @Override
        public void onCaptureDone(String cameraId,
                                  CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onCaptureDone");
        }

        @Override
        public void onVideoDone(String cameraId,
                                CaptureRequest.Builder builder) {
        }
    };

    /**
     * Counts down 5000 ms in 1000 ms ticks for delayed capture. The reminder shows whole seconds
     * left: 3980 ms gives 3980 / 1000 = 3, and 3 % 60 = 3, shown as "3s".
     */
    private CountDownTimer mDelayCaptureTimer = new CountDownTimer(5000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            mDelayCaptureReminder.setText((int) ((millisUntilFinished / 1000) % 60) + "s");
        }

        @Override
        public void onFinish() {
            mDelayCaptureReminder.setVisibility(View.GONE);
            // The picture is taken only when the countdown ends; onPause and leaving a
            // delay-capable camera cancel the timer before this can run.
            mEngineerCameraManager.takePicture(CameraUtils.newImageFilePath());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Keeps the screen on while the test runs and lays the window out clear of the display
        // cutout.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        window.setAttributes(lp);

        // The mode buttons are added first. Whether the bokeh label or the recording indicator is
        // created depends on mCameraMode as it stands here, so only one exists for the activity's
        // lifetime; this is why the video methods null-check mRecordTimeView.
        initModeButtons();

        if (3 == mCameraMode) {
            initBokehText();

            // Do not support flash
            if (mFlashButton != null) {
                mFlashButton.setVisibility(View.GONE);
            }
        } else {
            initRecordingIndicator();
        }

        // This listener is what re-enables the controls and marks cameras after each preview.
        if (mEngineerCameraManager != null) {
            mEngineerCameraManager.setCallbackListener(mCameraStateListener);
        }

        // mPref must be set before the first onPreviewDone, because restoreFlashMode reads it
        // there.
        settings = new DualSharedPreferences(this);
        mPref = settings.getPrimaryPreferences();

        AndroidTestHelper.readAndroidTestFlag(getIntent());

        // The MMI client drives the dual-rear preview (CAMERA_DUAL_REAR_OPEN) with SHUTTER and EXIT.
        if (getIntent().getBooleanExtra("mmi_test", false)) {
            IntentFilter filter = new IntentFilter("com.oplus.engineercamera.action.SHUTTER");
            filter.addAction("com.oplus.engineercamera.action.EXIT");
            mMmiReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // EXIT goes through the overridden finish, so the count-check result is set.
                    // The only other action the filter admits, SHUTTER, acts as a tap on the
                    // shutter button.
                    if ("com.oplus.engineercamera.action.EXIT".equals(intent.getAction())) {
                        finish();
                    } else {
                        onShutterClick(mShutterButton);
                    }
                }
            };
            registerReceiver(mMmiReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        if (mMmiReceiver != null) {
            unregisterReceiver(mMmiReceiver);
            mMmiReceiver = null;
        }
        // Clearing the timer reference makes the null check in onPreviewDone skip the cancel; the
        // manager is released and cleared before the base teardown runs.
        mDelayCaptureTimer = null;
        if (mEngineerCameraManager != null) {
            mEngineerCameraManager.release();
            mEngineerCameraManager = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        CameraLog.debug(TAG, "onPause");

        // In video mode every pause stops the recorder and resets the shutter icon and time view,
        // whatever the record state.
        if (2 == mCameraMode) {
            stopVideoRecording(mShutterButton);
        }
        if (mDelayCaptureTimer != null) {
            mDelayCaptureTimer.cancel();
            mDelayCaptureReminder.setVisibility(View.GONE);
        }

        // Saves the manager's current flash mode, which can be "torch" or a forced "off";
        // restoreFlashMode turns anything but "on" into "off".
        saveFlashMode();

        super.onPause();
    }

    @Override
    protected void parseIntent(Intent intent) {
        // Reads getIntent() rather than the intent argument. Any other action leaves mCameraMode
        // and mCameraId untouched by this override.
        super.parseIntent(intent);

        Intent it = getIntent();
        String action = it.getAction();
        mbIsNeedCheckCount = it.getBooleanExtra("KEY_IS_NEED_CHECK_COUNT", false);
        CameraLog.debug(TAG, "parseIntent, action: " + action + ", mbIsNeedCheckCount: " + mbIsNeedCheckCount);

        // The plain manual action starts in mode 1 on the camera at position 0; the portrait and
        // dual-rear actions start in mode 3 on the dual-rear camera.
        if (TextUtils.equals(action, "com.oplus.engineercamera.action.CameraManualTest")) {
            mCameraMode = 1;
            mCameraId = Camera2Characteristics.getCameraIdAt(0);
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.CameraManualTest.PORTRAIT_TEST") ||
                TextUtils.equals(action, "com.oplus.engineercamera.action.CameraMmiTest.CAMERA_DUAL_REAR_OPEN")) {
            mCameraMode = 3;
            mCameraId = Camera2Characteristics.getDualRearCameraId();
        }
    }

    @Override
    protected void onResume() {
        CameraLog.debug(TAG, "onResume");

        super.onResume();

        // Builds the ID list for the mode chosen by parseIntent after super.onResume, so the
        // count-check copy for that mode is taken here.
        updateCameraIdList(mCameraMode);
    }

    @Override
    protected void switchCamera() {
        CameraLog.debug(TAG, "switchCamera");

        // Switches only in record state 1, the state in which onShutterClick starts a recording,
        // so no switch happens while the manager reports any other state.
        if (mEngineerCameraManager != null
                && mEngineerCameraManager.getRecordState() == 1) {
            disableButton();

            // Trace with three IDs in mode 1: indices 1 and 2 switch cameras. Index 3 equals the
            // size, so the list is rebuilt for mode 2 and testing restarts at index 0. In mode 2,
            // reaching index 3 ends the test. Modes 1 and 3 both continue into video mode.
            ++mCameraIndex;

            if (mCameraIndex <= mCameraIds.size() - 1) {
                mCameraId = getCameraIdAt(mCameraIndex);
            } else if (2 != mCameraMode
                    && mCameraIndex == mCameraIds.size()) {
                // All cameras done in this mode, continue with video mode
                mCameraMode = 2;
                updateCameraIdList(mCameraMode);

                mCameraIndex = 0;
                mCameraId = getCameraIdAt(mCameraIndex);

                // The manager gets the new mode before updateTextureView and switchCamera run for
                // the first video camera.
                mEngineerCameraManager.setCameraMode(mCameraMode);
            } else if (2 == mCameraMode
                    && mCameraIndex == mCameraIds.size()) {
                // Reports a false status through AndroidTestHelper and shows the closing dialog.
                // The controls stay disabled, since no new preview follows to re-enable them.
                AndroidTestHelper.dispatchStatus(false);
                showTestOverDialog();
                return;
            } else {
                // An index past the size is reached only by further calls after the test ended; it
                // does nothing, though the controls were already disabled.
                return;
            }

            // The preview surface is prepared for the new ID before the manager switches to it.
            updateTextureView(mCameraId);

            mEngineerCameraManager.switchCamera(mCameraId);
        }
    }

    @Override
    protected void updateShutterButtonIcon(Button button) {
        CameraLog.debug(TAG, "updateShutterButtonIcon, mCameraMode: " + mCameraMode);

        int shutterIcon;
        if (1 == mCameraMode
                || 3 == mCameraMode) {
            // Modes 1 and 3 share the photo icon and mode 2 uses the red one; any other mode
            // leaves the button unchanged.
            shutterIcon = R.drawable.pic_videoing_tk_pics;
        } else if (2 == mCameraMode) {
            shutterIcon = R.drawable.pic_videoing_tk_pics_red;
        } else {
            return;
        }

        button.setBackgroundResource(shutterIcon);
    }

    @Override
    protected void onShutterClick(View view) {
        CameraLog.debug(TAG, "onShutterClick");

        if (mEngineerCameraManager != null) {
            CameraLog.debug(TAG, "onShutterClick, cameraMode: " + mCameraMode
                    + ", cameraDeviceState: " + mEngineerCameraManager.getRecordState());

            if (1 == mCameraMode
                    || 3 == mCameraMode) {
                // Delayed capture applies only to a type-6 camera in mode 1 with the delay button
                // yellow; the timer's onFinish then takes the picture.
                if (1 == mCameraMode
                        && Camera2Characteristics.hasCameraType(mCameraId, 6)
                        && mDelayCaptureButton.getCurrentTextColor() == Color.YELLOW) {
                    mDelayCaptureReminder.setVisibility(View.VISIBLE);
                    mDelayCaptureTimer.start();
                } else {
                    mEngineerCameraManager.takePicture(CameraUtils.newImageFilePath());
                }
            } else if (2 == mCameraMode) {
                // State 1 starts a recording. State 4 stops it only once getRecordDuration exceeds
                // 2000, so a tap at 1500 leaves the recording running. Any other state ignores the
                // tap.
                if (mEngineerCameraManager.getRecordState() == 1) {
                    startVideoRecording(view);
                } else if (mEngineerCameraManager.getRecordState() == 4
                        && mEngineerCameraManager.getRecordDuration() > 2000) {
                    stopVideoRecording(view);
                }
            }
        }
    }

    /**
     * Clamps the index into the list: with IDs [0, 2, 3], -1 gives 0, 1 gives 2 and 5 gives 3. The
     * list must not be empty, since every branch calls get and an empty list throws
     * IndexOutOfBoundsException.
     */
    protected int getCameraIdAt(int index) {
        int id;

        if (index < 0) {
            id = mCameraIds.get(0);
        } else if (index <= mCameraIds.size() - 1) {
            id = mCameraIds.get(index);
        } else {
            id = mCameraIds.get(mCameraIds.size() - 1);
        }

        return id;
    }

    /**
     * Yellow marks the selected mode. Modes 1 and 2 show both the photo and video labels, while
     * any other mode shows only the portrait label.
     */
    public void updateModeButtons() {
        if (1 == mCameraMode) {
            mPhotoModeTextView.setTextColor(Color.YELLOW);
            mVideoModeTextView.setTextColor(Color.WHITE);
        } else if (2 == mCameraMode) {
            mPhotoModeTextView.setTextColor(Color.WHITE);
            mVideoModeTextView.setTextColor(Color.YELLOW);
        } else {
            mPhotoModeTextView.setTextColor(Color.WHITE);
            mVideoModeTextView.setTextColor(Color.WHITE);
            mPortraitModeTextView.setTextColor(Color.YELLOW);

            mPhotoModeTextView.setVisibility(View.GONE);
            mVideoModeTextView.setVisibility(View.GONE);
            mPortraitModeTextView.setVisibility(View.VISIBLE);

            return;
        }

        mPortraitModeTextView.setTextColor(Color.WHITE);

        mPhotoModeTextView.setVisibility(View.VISIBLE);
        mVideoModeTextView.setVisibility(View.VISIBLE);
        mPortraitModeTextView.setVisibility(View.GONE);
    }

    private void startVideoRecording(View view) {
        CameraLog.debug(TAG, "startVideoRecord");

        // Records into a new file path, turns the shutter into a stop icon and runs the
        // elapsed-time view when one exists.
        mEngineerCameraManager.startVideoRecord(CameraUtils.newVideoFilePath());

        if (view != null) {
            view.setBackgroundResource(R.drawable.pic_videoing_stop_tk_pics);
        }

        if (mRecordTimeView != null) {
            mRecordTimeView.start();
            mRecordTimeView.setVisibility(View.VISIBLE);
        }

        hideButton();
    }

    private void stopVideoRecording(View view) {
        CameraLog.debug(TAG, "stopVideoRecord");

        // Mirrors startVideoRecording: stops the recorder, restores the shutter icon, stops and
        // hides the time view, and shows the controls again.
        mEngineerCameraManager.stopVideoRecord();

        if (view != null) {
            view.setBackgroundResource(R.drawable.pic_videoing_tk_pics);
        }

        if (mRecordTimeView != null) {
            mRecordTimeView.stop();
            mRecordTimeView.setVisibility(View.GONE);
        }

        showButton();
    }

    private void restoreFlashMode() {
        // A missing key, or any stored value other than "on", including a saved "torch", is
        // restored as "off".
        mFlashMode = mPref.getString(PREF_KEY_FLASH_MODE, "off");
        if ("on".equals(mFlashMode)) {
            if (mFlashButton != null) {
                mFlashButton.setBackgroundResource(R.drawable.menu_flash_on_light);
            }
            mEngineerCameraManager.setFlashMode("on");
        } else {
            if (mFlashButton != null) {
                mFlashButton.setBackgroundResource(R.drawable.menu_flash_off_dark);
            }
            mEngineerCameraManager.setFlashMode("off");
        }
    }

    private void saveFlashMode() {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(PREF_KEY_FLASH_MODE, mEngineerCameraManager.getFlashMode());
        editor.apply();
    }

    private void switchMode() {
        CameraLog.debug(TAG, "switchMode");

        if (mEngineerCameraManager == null) {
            CameraLog.error(TAG, "switchMode, mEngineerCameraManager is null, so return");
            return;
        }

        // The click handlers call this only in record state 1, with the new mode already stored in
        // mCameraMode. The controls stay disabled until onPreviewDone for the new camera.
        disableButton();

        updateCameraIdList(mCameraMode);

        // Each mode change restarts at the first ID of the new list; an empty list makes get(0)
        // throw.
        mCameraId = mCameraIds.get(0);
        mCameraIndex = 0;

        updateModeButtons();

        mEngineerCameraManager.setCameraMode(mCameraMode);

        updateTextureView(mCameraId);

        mEngineerCameraManager.switchCamera(mCameraId);

        if (mFlashButton != null) {
            // Mode 1 keeps the manager's flash on or off and turns any other value into off. Modes
            // 2 and 3 hide the button and force off. onPreviewDone later applies the saved value
            // and the per-camera overrides again.
            String flashMode = mEngineerCameraManager.getFlashMode();
            if (2 != mCameraMode
                    && 3 != mCameraMode) {
                mFlashButton.setVisibility(View.VISIBLE);

                if ("on".equals(flashMode)) {
                    mFlashButton.setBackgroundResource(R.drawable.menu_flash_on_light);
                } else {
                    flashMode = "off";
                    mFlashButton.setBackgroundResource(R.drawable.menu_flash_off_dark);
                }
            } else {
                flashMode = "off";
                mFlashButton.setVisibility(View.GONE);
            }

            mEngineerCameraManager.setFlashMode(flashMode);
        }
    }

    private void showTestOverDialog() {
        CameraLog.debug(TAG, "showTestOverDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(getString(R.string.test_over));
        builder.setMessage(getString(R.string.camera_confirm_test_result_tip));
        // OK finishes through the overridden finish, so the count-check result is set before the
        // activity closes.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog alertDialog = builder.create();

        // show the dialog over a secure, locked keyguard
        KeyguardManager km = (KeyguardManager) this.getSystemService(Activity.KEYGUARD_SERVICE);
        if (km != null && km.isKeyguardSecure()) {
            if (km.isKeyguardLocked()) {
                Window window = alertDialog.getWindow();
                if (window != null) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                }
            }
        }

        alertDialog.show();
    }

    private void initModeButtons() {
        CameraLog.debug(TAG, "initModeButton");

        RelativeLayout layout = findViewById(R.id.bottom_bar_layout_id);
        LayoutInflater inflater = LayoutInflater.from(this);
        // inflate with a root attaches the layout to the bottom bar and returns that bar, so the
        // lookups below search the whole bar.
        View addingModeLayout = inflater.inflate(R.layout.camera_select_mode_layout, layout);

        mPhotoModeTextView = addingModeLayout.findViewById(R.id.photo_id);
        mVideoModeTextView = addingModeLayout.findViewById(R.id.video_id);
        mPortraitModeTextView = addingModeLayout.findViewById(R.id.portrait_id);

        updateModeButtons();

        // Each label switches mode only when the manager exists, reports record state 1 and the
        // mode differs. The new mode is stored before switchMode reads it.
        mPhotoModeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEngineerCameraManager == null
                        || mEngineerCameraManager.getRecordState() != 1
                        || 1 == mCameraMode) {
                    CameraLog.error(TAG, "initModeButton, mPhotoModeTextView onClick return");
                    return;
                }

                mCameraMode = 1;
                switchMode();
            }
        });

        mVideoModeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEngineerCameraManager == null
                        || mEngineerCameraManager.getRecordState() != 1
                        || 2 == mCameraMode) {
                    CameraLog.error(TAG, "initModeButton, mVideoModeTextView onClick return");
                    return;
                }

                mCameraMode = 2;
                switchMode();
            }
        });

        mPortraitModeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEngineerCameraManager == null
                        || mEngineerCameraManager.getRecordState() != 1
                        || 3 == mCameraMode) {
                    CameraLog.error(TAG, "initModeButton, mPortraitModeTextView onClick return");
                    return;
                }

                mCameraMode = 3;
                switchMode();
            }
        });
    }

    /**
     * Adds the bokeh label centered 138 dp above the bottom of the root layout, padded 9 dp left
     * and right and 4 dp top and bottom.
     */
    private void initBokehText() {
        mSpecialFeatureTextView = new TextView(this);
        mSpecialFeatureTextView.setText(R.string.camera_boken_effect);
        mSpecialFeatureTextView.setTextSize(12f);
        int padding1 = CameraUtils.dpToPx(this, 9);
        int padding2 = CameraUtils.dpToPx(this, 4);
        mSpecialFeatureTextView.setPadding(padding1, padding2, padding1, padding2);

        FrameLayout rootLayout = findViewById(R.id.manual_camera_layout_id);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        int bottomMargin = CameraUtils.dpToPx(this, 138);
        params.bottomMargin = bottomMargin;
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        rootLayout.addView(mSpecialFeatureTextView, params);
    }

    /**
     * Adds the elapsed-time view, hidden, at the same spot the bokeh label uses;
     * startVideoRecording shows it.
     */
    private void initRecordingIndicator() {
        mRecordTimeView = new RecordTimeView(this);
        mRecordTimeView.setVisibility(View.GONE);

        FrameLayout rootLayout = findViewById(R.id.manual_camera_layout_id);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        int bottomMargin = CameraUtils.dpToPx(this, 138);
        params.bottomMargin = bottomMargin;
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        rootLayout.addView(mRecordTimeView, params);
    }

    /**
     * Leaves the result untouched when no count check was requested. Otherwise all capture IDs are
     * checked first, then all video IDs, and the first one not marked sets RESULT_CANCELED.
     * RESULT_OK is set only when both lists are empty or fully marked.
     */
    private void ensureCheckSensorCountResult() {
        if (!mbIsNeedCheckCount) {
            return;
        }

        for (Integer id : mCaptureCameraIds) {
            if (!mOpenedCaptureIds.get(id, false)) {
                CameraLog.info(TAG, "ensureCheckSensorCountResult, unopen capture cameraId: " + id);
                setResult(RESULT_CANCELED);
                return;
            }
        }

        for (Integer id : mVideoCameraIds) {
            if (!mOpenedVideoIds.get(id, false)) {
                CameraLog.info(TAG, "ensureCheckSensorCountResult, unopen video cameraId: " + id);
                setResult(RESULT_CANCELED);
                return;
            }
        }

        setResult(RESULT_OK);
    }

    @Override
    public void finish() {
        // The result is set before super.finish so the calling activity receives it, whether
        // finish comes from the dialog or the MMI EXIT broadcast.
        ensureCheckSensorCountResult();
        super.finish();
    }

    /**
     * Keeps cameras whose type is above -1. Mode 2 drops types that CameraUtils.isValidId rejects,
     * mode 1 drops type 12, and mode 3 keeps all. IDs are parsed as integers, so a non-numeric ID
     * throws NumberFormatException.
     */
    public void updateCameraIdList(int cameraMode) {
        mCameraIds.clear();

        Iterable<CameraInfo> infos = Camera2Characteristics.getAllCameras();
        for (CameraInfo info : infos) {
            if (info.cameraType > -1) {
                if ((2 == cameraMode
                        && !CameraUtils.isValidId(info.cameraType))
                        || (1 == cameraMode
                        && info.cameraType == 12)) {
                    continue;
                }

                mCameraIds.add(Integer.parseInt(info.cameraId));
            }
        }

        // Mode 2 fills the video copy. Modes 1 and 3 both overwrite the capture copy, so it
        // reflects the last non-video list built.
        if (mbIsNeedCheckCount) {
            if (2 == cameraMode) {
                mVideoCameraIds.clear();
                mVideoCameraIds.addAll(mCameraIds);
            } else {
                mCaptureCameraIds.clear();
                mCaptureCameraIds.addAll(mCameraIds);

                // logical cameras are counted as opened
                for (Integer cameraId : mCaptureCameraIds) {
                    int cameraType = Camera2Characteristics.getCameraTypeById(String.valueOf(cameraId));
                    // Type 12 can be pre-marked only when the list was built in mode 3, because
                    // mode 1 leaves type 12 out. Marks stay set, since nothing here clears the
                    // opened flags.
                    switch (cameraType) {
                        case 8:
                        case 10:
                        case 11:
                        case 12:
                        case 15:
                        case 16:
                            CameraLog.info(TAG, "updateCameraIdList, set logical camera" +
                                    " status to opened, cameraId: " + cameraId + ", type: " +
                                    cameraType);
                            mOpenedCaptureIds.put(cameraId, true);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returns expected tag name fragments for the check in onPreviewDone: 11 entries always, plus
     * groups added when test mode or a CameraConfig feature flag is on. A group is added once even
     * when more than one of its flags is set.
     */
    public List<String> getVendorTagNames() {
        List<String> list = new ArrayList<>();
        list.add("com.oplus.engineercamera.led.calibration.mode");
        list.add("com.oplus.engineercamera.led.calibration.result");
        list.add("com.oplus.af.dac.value");
        list.add("com.oplus.af.set.dac.value");
        list.add("com.oplus.engineercamera.sfr.mode");
        list.add("com.oplus.engineercamera.eeprom.dualcam.calibration.mode");
        list.add("com.oplus.customization.control.led");
        list.add(CaptureKeys.BASE_KEY_FIRST.getName());
        list.add(CaptureKeys.BASE_KEY_SECOND.getName());
        list.add(CaptureKeys.BASE_KEY_THIRD.getName());
        list.add(CaptureKeys.BASE_KEY_FOURTH.getName());

        // Test mode adds the fourth to sixth keys ahead of the first to third; order has no effect
        // on the substring check.
        if (CameraUtils.isTestModeEnabled()) {
            list.add(CaptureKeys.TEST_MODE_KEY_FOURTH.getName());
            list.add(CaptureKeys.TEST_MODE_KEY_FIFTH.getName());
            list.add(CaptureKeys.TEST_MODE_KEY_SIXTH.getName());

            list.add(CaptureKeys.TEST_MODE_KEY_FIRST.getName());
            list.add(CaptureKeys.TEST_MODE_KEY_SECOND.getName());
            list.add(CaptureKeys.TEST_MODE_KEY_THIRD.getName());
        }

        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.arcsoft.dual.cal.support") ||
                CameraConfig.getBoolean("com.oplus.engineercamera.configure.arcsoft.triple.cal.support")) {
            list.add(CaptureKeys.ARCSOFT_CAL_KEY_FIRST.getName());
            list.add(CaptureKeys.ARCSOFT_CAL_KEY_SECOND.getName());
        }

        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.eis.support")) {
            list.add("com.oplus.engineercamera.eis.gyrotest.enable");
            list.add("com.oplus.engineercamera.eis.gyrotest.data");
            list.add("com.vendor.debug.camera.overrideForceSensorMode");
        }

        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.new.laser.focus.support")
                || CameraConfig.getBoolean("com.oplus.engineercamera.configure.laser.focus.support")) {
            list.add("com.oplus.engineercamera.focus.tof.mode");
            list.add("com.oplus.engineercamera.focus.tof.state");
            list.add("com.oplus.engineercamera.focus.tof.xtalk");
            list.add("com.oplus.engineercamera.focus.tof.offset");
            list.add("com.oplus.engineercamera.focus.tof.distance");
        }

        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.ois.support") ||
                CameraConfig.getBoolean("com.oplus.engineercamera.configure.third.rear.camera.ois.support")) {
            list.add("com.oplus.engineercamera.ois.calibration.mode");
            list.add("com.oplus.engineercamera.ois.calibration.result");
            list.add("com.oplus.engineercamera.ois.calibration.sr");
            list.add("com.oplus.engineercamera.ois.calibration.gyroOffset");
            list.add("com.oplus.engineercamera.ois.calibration.gyroGain");
            list.add("com.oplus.engineercamera.ois.gyro.noise");
            list.add("com.oplus.engineercamera.ois.gyro.rms");
            list.add("com.oplus.engineercamera.ois.gyro.energy");
            list.add("com.oplus.engineercamera.sois.calibration.parameters");
            list.add("com.oplus.engineercamera.sois.calibration.results");
            list.add("com.oplus.ois.hall.value");
            list.add("com.oplus.engineercamera.ois.calibration.stateCtrl");
        }

        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.pdaf.calibrate.support")) {
            list.add("com.oplus.is.pdaf.calib.data.valid");
        }

        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.ae.sync.support")) {
            list.add("com.oplus.engineercamera.eeprom.aesync.mode");
        }

        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.tof.depth.calibrate.support") ||
                CameraConfig.getBoolean("com.oplus.engineercamera.configure.tof.support") ||
                CameraConfig.getBoolean("com.oplus.engineercamera.configure.tof.calibrate.support") ||
                CameraConfig.getBoolean("com.oplus.engineercamera.configure.tof.verificate.support")) {
            list.add("com.oplus.iris.aperture.value");
            list.add("com.oplus.tof.control.work.mode");
        }

        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.aperture.support")) {
            list.add("com.oplus.iris.hall.value");
        }

        return list;
    }
}
