/*
 * Turns the intents and broadcasts that come from outside into actions on the inherited camera
 * screen. parseIntent picks the camera id and mode from the start intent, and a non-null
 * mWhiteboardFlash marks a white-board run for the rest of the class. onCreate wires the camera
 * manager's listeners and registers a receiver for the control broadcasts, and onDestroy
 * unregisters it. In a white-board run, preview completion schedules a shutter press, and the
 * image listener judges the picture and writes 1 or 0 to a private preferences file. The key is
 * built from camera id and flash, and the static getWhiteboardResult reads that same key back.
 */
package com.oppo.engineermode.camera.mmitest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.oplus.engineercamera.callback.CaptureCallback;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.manualtest.BaseCameraActivity;
import com.oppo.engineermode.camera.metering.MeteringSettings;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.camera.utils.CameraWhiteBoardTestJni;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * The MMI client's camera test, driven by CameraAutoTestServer through Camera. CAPTURE_VIDEO_TEST
 * opens the camera of the vendor type in camera_type, in photo (camera_mode 1) or video (2) mode;
 * SHUTTER takes the picture, or starts and stops the video; REAR_FLASH_AUTO / REAR_FLASH_OFF set
 * the flash and REAR_FOCUS_AUTO the AF mode; EXIT finishes. A WHITEBOARD_* action opens the
 * camera it names, captures a picture of the white board once preview runs, judges it with the
 * white-board algorithm and keeps the verdict per camera and flash for getWhiteboardResult.
 */
public class CameraMmiTest extends BaseCameraActivity {
    private static final String TAG = "CameraMmiTest";
    /**
     * A white-board action is this prefix followed by the camera name that parseIntent switches
     * on, for example the prefix plus SECOND_REAR_CAMERA.
     */
    private static final String WHITEBOARD_ACTION = "com.oplus.engineercamera.action.CameraMmiTest.WHITEBOARD_";
    /**
     * The image listener writes verdicts into this preferences file and getWhiteboardResult reads
     * them, so both must use this same name.
     */
    private static final String WHITEBOARD_PREFERENCES = "whiteboard_sharepreference";
    /**
     * Milliseconds between onPreviewDone and the automatic white-board shutter press.
     */
    private static final int WHITEBOARD_CAPTURE_DELAY = 1500;

    /** "off" or "on" in a white-board run, null in the photo and video test. */
    private String mWhiteboardFlash = null;
    /**
     * The file the white-board picture is written to and then judged from; it is set only in a
     * white-board run.
     */
    private String mWhiteboardPath = null;
    /**
     * Kept so onDestroy can unregister the receiver that onCreate registered; it is null again
     * once unregistered.
     */
    private BroadcastReceiver mMmiReceiver = null;

    /** The stored white-board verdict: -1 not tested, 0 fail, 1 pass. */
    public static int getWhiteboardResult(Context context, int cameraId, String flash) {
        // Mode 0 is Context.MODE_PRIVATE, the same mode the image listener writes with.
        SharedPreferences preferences = context.getSharedPreferences(WHITEBOARD_PREFERENCES, 0);
        // A camera and flash pair that was never judged returns the default -1.
        int result = preferences.getInt(whiteboardKey(cameraId, flash), -1);
        CameraLog.debug(TAG, "getWhiteboardResult, cameraId: " + cameraId + ", flash: " + flash
                + ", result: " + result);
        return result;
    }

    /**
     * Both the writer and the reader build their key here; for example, camera 2 with flash off
     * gives "camera_id:2, flash:off". Changing the format would leave every verdict stored under
     * the old keys unread.
     */
    private static String whiteboardKey(int cameraId, String flash) {
        return "camera_id:" + cameraId + ", flash:" + flash;
    }

    @Override
    protected void parseIntent(Intent intent) {
        // mCameraMode and mCameraId are assigned on every path below, so any value
        // super.parseIntent gave them is replaced.
        super.parseIntent(intent);
        String action = intent.getAction();
        // Any camera_mode other than 2, including a missing extra (default 1), becomes photo mode
        // 1; for example, 3 maps to 1.
        mCameraMode = 2 == intent.getIntExtra("camera_mode", 1) ? 2 : 1;
        // A white-board action overrides camera_mode and camera_type: it is always a photo run
        // with flash off, unless its name is FIRST_REAR_FLASH_ON_CAMERA.
        if (action != null && action.startsWith(WHITEBOARD_ACTION)) {
            mCameraMode = 1;
            mWhiteboardFlash = "off";
            // The text after the prefix picks the camera; a name not listed here, such as
            // FIRST_REAR_CAMERA, falls to the main rear camera with flash off.
            switch (action.substring(WHITEBOARD_ACTION.length())) {
                case "FIRST_REAR_FLASH_ON_CAMERA":
                    mWhiteboardFlash = "on";
                    mCameraId = Camera2Characteristics.getMainRearCameraId();
                    break;
                case "SECOND_REAR_CAMERA":
                    mCameraId = Camera2Characteristics.getSecondRearCameraId();
                    break;
                case "THIRD_REAR_CAMERA":
                    mCameraId = Camera2Characteristics.getThirdRearCameraId();
                    break;
                case "FOURTH_REAR_CAMERA":
                    mCameraId = Camera2Characteristics.getFourthRearCameraId();
                    break;
                case "FIFTH_REAR_CAMERA":
                    mCameraId = Camera2Characteristics.getFifthRearCameraId();
                    break;
                case "FIRST_FRONT_CAMERA":
                    mCameraId = Camera2Characteristics.getFirstFrontCameraId();
                    break;
                case "SECOND_FRONT_CAMERA":
                    mCameraId = Camera2Characteristics.getSecondFrontCameraId();
                    break;
                default:
                    mCameraId = Camera2Characteristics.getMainRearCameraId();
                    break;
            }
            // The path depends on both camera and flash, so it is computed only after the switch
            // has settled them.
            mWhiteboardPath = CameraUtils.getWhiteboardImagePath(mCameraId, mWhiteboardFlash);
        } else {
            // A missing camera_type arrives as -1 and is passed on to getCameraIdByType as it is.
            mCameraType = intent.getIntExtra("camera_type", -1);
            mCameraId = Camera2Characteristics.getCameraIdByType(mCameraType);
        }
        CameraLog.debug(TAG, "parseIntent, action: " + action + ", mCameraId: " + mCameraId
                + ", mCameraMode: " + mCameraMode + ", whiteboard flash: " + mWhiteboardFlash);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The test is driven from outside: no switch, thumbnail or flash button.
        hideButton();
        if (mFlashButton != null) {
            mFlashButton.setVisibility(View.GONE);
        }
        // When the manager is null, no listener or flash mode is set, but the receiver below is
        // still registered.
        if (mEngineerCameraManager != null) {
            mEngineerCameraManager.setCallbackListener(mCameraStateListener);
            // The photo and video test always starts with flash off; a white-board run uses the
            // flash chosen in parseIntent.
            mEngineerCameraManager.setFlashMode(mWhiteboardFlash != null ? mWhiteboardFlash : "off");
            if (mWhiteboardFlash != null) {
                // Only a white-board run gets the image listener, which judges the picture and
                // then finishes the screen.
                mEngineerCameraManager.setCaptureListener(mWhiteboardListener);
                // The directory is created before any capture so the dump has somewhere to write;
                // mkdirs leaves an existing directory as it is.
                new File(CameraUtils.whiteboardDir).mkdirs();
            }
        }

        // The five control actions the MMI client sends; handleBroadcast deals with each of them.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.oplus.engineercamera.action.SHUTTER");
        filter.addAction("com.oplus.engineercamera.action.EXIT");
        filter.addAction("com.oplus.engineercamera.action.REAR_FLASH_AUTO");
        filter.addAction("com.oplus.engineercamera.action.REAR_FLASH_OFF");
        filter.addAction("com.oplus.engineercamera.action.REAR_FOCUS_AUTO");
        mMmiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleBroadcast(intent.getAction());
            }
        };
        // Registered even when the camera manager is null, so an EXIT broadcast can still close
        // the screen.
        registerReceiver(mMmiReceiver, filter);
    }

    @Override
    protected void onPause() {
        // A recording still running when the screen leaves is stopped, so its file is complete.
        if (mEngineerCameraManager != null && 2 == mCameraMode
                && mEngineerCameraManager.getRecordState() >= 3) {
            mEngineerCameraManager.stopVideoRecord();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The field is cleared after unregistering so the receiver is never unregistered twice,
        // which would throw IllegalArgumentException.
        if (mMmiReceiver != null) {
            unregisterReceiver(mMmiReceiver);
            mMmiReceiver = null;
        }
        super.onDestroy();
    }

    private void handleBroadcast(String action) {
        CameraLog.debug(TAG, "handleBroadcast, action: " + action);
        // EXIT is checked before the null check so the screen can close after the camera is
        // released; every other action needs the manager.
        if (TextUtils.equals(action, "com.oplus.engineercamera.action.EXIT")) {
            finish();
        } else if (mEngineerCameraManager == null) {
            CameraLog.error(TAG, "handleBroadcast, the camera is released, so return");
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.SHUTTER")) {
            // This takes the same path as a tap on the shutter button, so photo, video and
            // white-board handling stay the same.
            onShutterClick(mShutterButton);
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.REAR_FLASH_AUTO")) {
            mEngineerCameraManager.setFlashMode("auto");
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.REAR_FLASH_OFF")) {
            mEngineerCameraManager.setFlashMode("off");
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.REAR_FOCUS_AUTO")) {
            // Builds settings with AF mode AUTO, marks them triggered and hands them to the
            // manager.
            MeteringSettings settings = new MeteringSettings();
            settings.setMode(CaptureRequest.CONTROL_AF_MODE_AUTO);
            settings.markTriggered();
            mEngineerCameraManager.setMeteringSettings(settings);
        }
    }

    @Override
    protected void onShutterClick(View view) {
        if (mEngineerCameraManager == null) {
            return;
        }
        // Record states as this class reads them: 1 lets a recording start, 3 and 4 let it stop,
        // and 3 or more counts as recording in onPause and for the icon.
        int state = mEngineerCameraManager.getRecordState();
        CameraLog.debug(TAG, "onShutterClick, mCameraMode: " + mCameraMode + ", state: " + state);
        // A white-board run always takes a picture to the fixed white-board path, whatever the
        // mode.
        if (mWhiteboardFlash != null) {
            mEngineerCameraManager.takePicture(mWhiteboardPath);
        } else if (1 == mCameraMode) {
            mEngineerCameraManager.takePicture(CameraUtils.getPicturePath(this, mCameraId));
        } else if (1 == state) {
            mEngineerCameraManager.startVideoRecord(CameraUtils.getVideoFilePath(this, mCameraId));
            updateShutterButtonIcon(mShutterButton);
        } else if (3 == state || 4 == state) {
            mEngineerCameraManager.stopVideoRecord();
            updateShutterButtonIcon(mShutterButton);
        }
    }

    @Override
    protected void updateShutterButtonIcon(Button shutterButton) {
        if (shutterButton == null) {
            return;
        }
        // Photo mode keeps one icon; in video mode the stop icon shows while the record state is 3
        // or more, otherwise the red start icon.
        if (1 == mCameraMode) {
            shutterButton.setBackgroundResource(R.drawable.pic_videoing_tk_pics);
        } else if (mEngineerCameraManager != null && mEngineerCameraManager.getRecordState() >= 3) {
            shutterButton.setBackgroundResource(R.drawable.pic_videoing_stop_tk_pics);
        } else {
            shutterButton.setBackgroundResource(R.drawable.pic_videoing_tk_pics_red);
        }
    }

    /**
     * Camera lifecycle callbacks: only preview done and open failure act, and the other callbacks
     * are empty.
     */
    private final CaptureCallback mCameraStateListener = new CaptureCallback() {
        @Override
        public void onBeforeOpenCamera(String cameraId) {
        }

        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder builder) {
        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onPreviewDone, whiteboard flash: " + mWhiteboardFlash);
            // View changes are posted to the UI thread because this callback is not guaranteed to
            // run on it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    enableButton();
                    updateCameraName();
                }
            });
            // The white board is captured once preview has run a moment, as the SFR test does.
            if (mWhiteboardFlash != null) {
                // A new main-looper handler is made on each call, so every onPreviewDone in a
                // white-board run schedules its own shutter press.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A null view is enough here: onShutterClick never reads its argument, and
                        // a white-board run takes the picture branch.
                        onShutterClick(null);
                    }
                }, WHITEBOARD_CAPTURE_DELAY);
            }
        }

        @Override
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.error(TAG, "onFailOpenCamera");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog must be shown on the UI thread; this callback only logs the
                    // failure itself.
                    showCameraOpenFailedDialog();
                }
            });
        }

        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder builder) {
        }

        @Override
        public void onCaptureDone(String cameraId, CaptureRequest.Builder builder) {
        }

        @Override
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder builder) {
        }

        @Override
        public void onVideoDone(String cameraId, CaptureRequest.Builder builder) {
        }
    };

    /** Dumps the white-board picture, judges it, keeps the verdict and finishes. */
    private final CameraController.CameraImageListener mWhiteboardListener =
            new CameraController.CameraImageListener() {
        @Override
        public void onCaptureAvailable(String cameraId, Image image, int width, int height,
                                       int format) {
            // Copies the bytes from the buffer's position to its limit in the first plane; no
            // other plane is written to the file.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            // The file must be on disk before the judge runs, because doWhiteBoardTest reads the
            // picture from mWhiteboardPath.
            CameraUtils.dumpPreview(data, mWhiteboardPath);
            // Judged here, on the camera thread, so the main thread stays free.
            int result = CameraWhiteBoardTestJni.doWhiteBoardTest(mWhiteboardPath, width, height);
            // Only a result of exactly 1 counts as a pass; for example, 0 and -1 both store 0.
            final boolean passed = 1 == result;
            CameraLog.info(TAG, "whiteboard, cameraId: " + mCameraId + ", flash: " + mWhiteboardFlash
                    + ", result: " + result);
            // commit writes synchronously, so the verdict is stored before the screen finishes and
            // getWhiteboardResult can read it.
            getSharedPreferences(WHITEBOARD_PREFERENCES, 0).edit()
                    .putInt(whiteboardKey(mCameraId, mWhiteboardFlash), passed ? 1 : 0).commit();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), passed
                            ? R.string.camera_mmi_whiteboard_pass
                            : R.string.camera_mmi_whiteboard_fail, Toast.LENGTH_LONG).show();
                    // The screen finishes after the toast, so a white-board run ends after one
                    // picture and one stored verdict.
                    finish();
                }
            });
        }
    };
}
