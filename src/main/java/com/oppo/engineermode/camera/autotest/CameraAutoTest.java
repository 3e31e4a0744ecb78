/*
 * Runs one camera engineering test step, chosen by the intent action, that previews, takes
 * pictures or records video with a single camera. It reports an int result code plus the session
 * type and camera type to the caller. onInit reads the extras, parseIntent maps the action to a
 * mode and camera id, and initTextureView builds the preview surface, adding pass/reset/fail
 * buttons in model test. A CameraController is then wired to that surface and to the failure
 * callbacks. onResume hands the mode and id to the controller, and once the preview is up,
 * MessageHandler triggers the picture or recording after a delay. Open, capture or recorder
 * failures finish with result 3, while endTest cancels pending work and deletes the aging files.
 */
package com.oppo.engineermode.camera.autotest;

import android.content.Intent;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oplus.engineercamera.callback.CaptureCallback;

public class CameraAutoTest extends BaseTestActivity {
    /**
     * Used only when EXTRA_MODEL_TEST is set: the countdown lasts 5000 ms and ticks every 1000 ms.
     * onTick does nothing, so the step simply passes five seconds after onInit.
     */
    private static long countdownMillis = 5000;
    private static long tickMillis = 1000;
    /**
     * Stays -1 when the action matches none of the known actions; onResume then passes "-1" to
     * setCameraId.
     */
    private int cameraId = -1;
    private CameraController cameraController = null;
    /**
     * Set by parseIntent: the non-portrait PREVIEW actions set 0, the CAPTURE actions set 1 and
     * the non-portrait RECORD actions set 2; it stays -1 when nothing matched. It selects the
     * controller mode, audio muting, the delayed message and the cleanup in endTest.
     */
    private int cameraMode = -1;
    /**
     * Controller lifecycle hooks: only a failed open ends the test here, and a finished preview is
     * what starts the picture or recording work.
     */
    private CaptureCallback cameraCaptureListener = new CaptureCallback() {

        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug("CameraAutoTest", "onBeforeCapture");
        }

        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug("CameraAutoTest", "onBeforePreview");
        }

        @Override
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder builder) {
        }

        @Override
        public void onBeforeOpenCamera(String cameraId) {
        }

        @Override
        public void onCaptureDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug("CameraAutoTest", "onCaptureDone");
        }

        // Failing to open the camera finishes the step with result code 3, still carrying the
        // session and camera type extras.
        @Override
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.error("CameraAutoTest", "onFailOpenCamera");
            CameraAutoTest cameraAutoTest = CameraAutoTest.this;
            cameraAutoTest.setResult(3, cameraAutoTest.resultIntent);
            CameraAutoTest.this.finish();
        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug("CameraAutoTest", "onPreviewDone");
            // Once the preview runs, schedule a picture (capture mode) or a recording (record mode)
            if (CameraAutoTest.this.cameraController != null && CameraAutoTest.this.cameraController.getRecordState() == 1 && CameraAutoTest.this.handler != null) {
                // Both messages are delayed 2000 ms so the preview has been running before the
                // shot or recording starts. Mode 0 schedules nothing and just keeps previewing.
                if (1 == CameraAutoTest.this.cameraMode) {
                    CameraAutoTest.this.handler.sendEmptyMessageDelayed(1, 2000);
                } else if (2 == CameraAutoTest.this.cameraMode) {
                    CameraAutoTest.this.handler.sendEmptyMessageDelayed(2, 2000);
                }
            }
        }

        @Override
        public void onVideoDone(String cameraId, CaptureRequest.Builder builder) {
        }
    };
    /**
     * Any MediaRecorder error ends the step with result 3 rather than retrying.
     */
    private MediaRecorder.OnErrorListener recorderErrorListener = new MediaRecorder.OnErrorListener() {

        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            CameraLog.error("CameraAutoTest", "MediaRecorder.OnErrorListener, onError");
            CameraAutoTest cameraAutoTest = CameraAutoTest.this;
            cameraAutoTest.setResult(3, cameraAutoTest.resultIntent);
            CameraAutoTest.this.finish();
        }
    };
    /**
     * Given to the controller's capture session. Each of the three failure hooks first runs the
     * framework's default handling, then logs and finishes with result 3.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frameNumber) {
            super.onCaptureBufferLost(session, request, target, frameNumber);
            CameraLog.error("CameraAutoTest", "onCaptureBufferLost");
            CameraAutoTest cameraAutoTest = CameraAutoTest.this;
            cameraAutoTest.setResult(3, cameraAutoTest.resultIntent);
            CameraAutoTest.this.finish();
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            super.onCaptureSequenceAborted(session, sequenceId);
            CameraLog.error("CameraAutoTest", "onCaptureSequenceAborted");
            CameraAutoTest cameraAutoTest = CameraAutoTest.this;
            cameraAutoTest.setResult(3, cameraAutoTest.resultIntent);
            CameraAutoTest.this.finish();
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            CameraLog.error("CameraAutoTest", "onCaptureFailed");
            CameraAutoTest cameraAutoTest = CameraAutoTest.this;
            cameraAutoTest.setResult(3, cameraAutoTest.resultIntent);
            CameraAutoTest.this.finish();
        }
    };
    /**
     * Carries the delayed what=1 (take picture) and what=2 (start recording) messages; endTest
     * removes the pending one for the current mode.
     */
    private MessageHandler handler = new MessageHandler();
    /**
     * Set for the main rear and first front preview actions when the intent also carries
     * key_is_autotest.
     */
    private boolean hasAutoTestExtra = false;
    /**
     * Read from EXTRA_MODEL_TEST; when true, onInit starts a countdown that passes the step on its
     * own.
     */
    private boolean isExtraModelTest = false;
    /**
     * Read from model_test; when true, initTextureView adds the pass/reset/fail buttons and
     * shortens the preview to make room.
     */
    private boolean isModelTest;
    /**
     * Set by the portrait actions; gives a 4:3 preview moved down by 38 dp instead of a
     * full-height one.
     */
    private boolean isPortrait = false;
    /**
     * Maps the judgement buttons to result codes: pass gives 1, reset gives 2 and fail gives 3,
     * each followed by finish. Clicks from any other view are ignored.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id != R.id.fail) {
                if (id == R.id.pass) {
                    CameraAutoTest cameraAutoTest = CameraAutoTest.this;
                    cameraAutoTest.setResult(1, cameraAutoTest.resultIntent);
                } else if (id == R.id.reset) {
                    CameraAutoTest cameraAutoTest2 = CameraAutoTest.this;
                    cameraAutoTest2.setResult(2, cameraAutoTest2.resultIntent);
                } else {
                    return;
                }
                CameraAutoTest.this.finish();
                return;
            }
            CameraAutoTest cameraAutoTest3 = CameraAutoTest.this;
            cameraAutoTest3.setResult(3, cameraAutoTest3.resultIntent);
            CameraAutoTest.this.finish();
        }
    };
    /**
     * Every setResult call in this class uses this intent, so the caller receives session_type and
     * camera_type, which onInit fills in.
     */
    private Intent resultIntent = new Intent();
    private TextureView textureView = null;

    @Override
    protected void onSetupViews() {
    }

    /**
     * Maps the intent action to cameraMode, cameraId and isPortrait by testing it against each
     * known action in turn; the first match sets the fields and stops. The ids come from
     * Camera2Characteristics, so the physical camera used depends on that lookup.
     */
    private void parseIntent() {
        String action = getIntent().getAction();
        this.isExtraModelTest = getIntent().getBooleanExtra("EXTRA_MODEL_TEST", false);
        CameraLog.debug("CameraAutoTest", "parseIntent, action: " + action + ", mIsExtraModelTest: " + this.isExtraModelTest);
        // A match on one of the first six tests drops to its else branch at the bottom, while a
        // match deeper in returns from inside the chain. For example, REAR_CAMERA_CAPTURE fails
        // the first six checks and lands in the branch setting mode 1 with the main rear id.
        if (!"com.oplus.engineercamera.action.CameraAutoTest.REAR_CAMERA_PREVIEW".equals(action)) {
            if (!"com.oplus.engineercamera.action.CameraAutoTest.SECOND_REAR_CAMERA_PREVIEW".equals(action)) {
                if (!"com.oplus.engineercamera.action.CameraAutoTest.THIRD_REAR_CAMERA_PREVIEW".equals(action)) {
                    if (!"com.oplus.engineercamera.action.CameraAutoTest.FOURTH_REAR_CAMERA_PREVIEW".equals(action)) {
                        if (!"com.oplus.engineercamera.action.CameraAutoTest.FRONT_CAMERA_PREVIEW".equals(action)) {
                            if (!"com.oplus.engineercamera.action.CameraAutoTest.SECOND_FRONT_CAMERA_PREVIEW".equals(action)) {
                                if (!"com.oplus.engineercamera.action.CameraAutoTest.REAR_CAMERA_CAPTURE".equals(action)) {
                                    if (!"com.oplus.engineercamera.action.CameraAutoTest.SECOND_REAR_CAMERA_CAPTURE".equals(action)) {
                                        if (!"com.oplus.engineercamera.action.CameraAutoTest.THIRD_REAR_CAMERA_CAPTURE".equals(action)) {
                                            if (!"com.oplus.engineercamera.action.CameraAutoTest.FOURTH_REAR_CAMERA_CAPTURE".equals(action)) {
                                                if (!"com.oplus.engineercamera.action.CameraAutoTest.FRONT_CAMERA_CAPTURE".equals(action)) {
                                                    if (!"com.oplus.engineercamera.action.CameraAutoTest.SECOND_FRONT_CAMERA_CAPTURE".equals(action)) {
                                                        if (!"com.oplus.engineercamera.action.CameraAutoTest.REAR_CAMERA_RECORD".equals(action)) {
                                                            if (!"com.oplus.engineercamera.action.CameraAutoTest.SECOND_REAR_CAMERA_RECORD".equals(action)) {
                                                                if (!"com.oplus.engineercamera.action.CameraAutoTest.THIRD_REAR_CAMERA_RECORD".equals(action)) {
                                                                    if (!"com.oplus.engineercamera.action.CameraAutoTest.FOURTH_REAR_CAMERA_RECORD".equals(action)) {
                                                                        if (!"com.oplus.engineercamera.action.CameraAutoTest.FRONT_CAMERA_RECORD".equals(action)) {
                                                                            if (!"com.oplus.engineercamera.action.CameraAutoTest.SECOND_FRONT_CAMERA_RECORD".equals(action)) {
                                                                                if (!"com.oplus.engineercamera.action.CameraAutoTest.REAR_PORTRAIT_CAMERA_RECORD".equals(action)) {
                                                                                    if (!"com.oplus.engineercamera.action.CameraAutoTest.SECOND_REAR_PORTRAIT_CAMERA_PREVIEW".equals(action)) {
                                                                                        if (!"com.oplus.engineercamera.action.CameraAutoTest.FRONT_PORTRAIT_CAMERA_PREVIEW".equals(action)) {
                                                                                            if (!"com.oplus.engineercamera.action.CameraAutoTest.REAR_PORTRAIT_MONO1_CAMERA_PREVIEW".equals(action)) {
                                                                                                if (!"com.oplus.engineercamera.action.CameraAutoTest.REAR_PORTRAIT_MONO2_CAMERA_PREVIEW".equals(action)) {
                                                                                                    if (!"com.oplus.engineercamera.action.CameraAutoTest.REAR_PORTRAIT_CAMERA_CAPTURE".equals(action)) {
                                                                                                        if (!"com.oplus.engineercamera.action.CameraAutoTest.SECOND_REAR_PORTRAIT_CAMERA_CAPTURE".equals(action)) {
                                                                                                            if (!"com.oplus.engineercamera.action.CameraAutoTest.FRONT_PORTRAIT_CAMERA_CAPTURE".equals(action)) {
                                                                                                                if (!"com.oplus.engineercamera.action.CameraAutoTest.REAR_PORTRAIT_MONO1_CAMERA_CAPTURE".equals(action)) {
                                                                                                                    if (!"com.oplus.engineercamera.action.CameraAutoTest.REAR_PORTRAIT_MONO2_CAMERA_CAPTURE".equals(action)) {
                                                                                                                        // An unrecognised or null action reaches this
                                                                                                                        // return, leaving cameraMode and cameraId at -1 and
                                                                                                                        // isPortrait false.
                                                                                                                        return;
                                                                                                                    }
                                                                                                                    // The portrait CAPTURE actions set mode 1 with the
                                                                                                                    // dual rear, second dual rear, dual front, mono1 or
                                                                                                                    // mono2 id. The portrait PREVIEW branches below use
                                                                                                                    // the same ids with mode 0.
                                                                                                                    this.isPortrait = true;
                                                                                                                    this.cameraMode = 1;
                                                                                                                    this.cameraId = Camera2Characteristics.getDualRearMono2CameraId();
                                                                                                                    return;
                                                                                                                }
                                                                                                                this.isPortrait = true;
                                                                                                                this.cameraMode = 1;
                                                                                                                this.cameraId = Camera2Characteristics.getDualRearMono1CameraId();
                                                                                                                return;
                                                                                                            }
                                                                                                            this.isPortrait = true;
                                                                                                            this.cameraMode = 1;
                                                                                                            this.cameraId = Camera2Characteristics.getDualFrontCameraId();
                                                                                                            return;
                                                                                                        }
                                                                                                        this.isPortrait = true;
                                                                                                        this.cameraMode = 1;
                                                                                                        this.cameraId = Camera2Characteristics.getSecondDualRearCameraId();
                                                                                                        return;
                                                                                                    }
                                                                                                    this.isPortrait = true;
                                                                                                    this.cameraMode = 1;
                                                                                                    this.cameraId = Camera2Characteristics.getDualRearCameraId();
                                                                                                    return;
                                                                                                }
                                                                                                this.isPortrait = true;
                                                                                                this.cameraMode = 0;
                                                                                                this.cameraId = Camera2Characteristics.getDualRearMono2CameraId();
                                                                                                return;
                                                                                            }
                                                                                            this.isPortrait = true;
                                                                                            this.cameraMode = 0;
                                                                                            this.cameraId = Camera2Characteristics.getDualRearMono1CameraId();
                                                                                            return;
                                                                                        }
                                                                                        this.isPortrait = true;
                                                                                        this.cameraMode = 0;
                                                                                        this.cameraId = Camera2Characteristics.getDualFrontCameraId();
                                                                                        return;
                                                                                    }
                                                                                    this.isPortrait = true;
                                                                                    this.cameraMode = 0;
                                                                                    this.cameraId = Camera2Characteristics.getSecondDualRearCameraId();
                                                                                    return;
                                                                                }
                                                                                this.isPortrait = true;
                                                                                this.cameraMode = 0;
                                                                                this.cameraId = Camera2Characteristics.getDualRearCameraId();
                                                                                return;
                                                                            }
                                                                            // The six plain RECORD actions set mode 2, which
                                                                            // onInit mutes and onPreviewDone turns into a
                                                                            // recording.
                                                                            this.cameraMode = 2;
                                                                            this.cameraId = Camera2Characteristics.getSecondFrontCameraId();
                                                                            return;
                                                                        }
                                                                        this.cameraMode = 2;
                                                                        this.cameraId = Camera2Characteristics.getFirstFrontCameraId();
                                                                        return;
                                                                    }
                                                                    this.cameraMode = 2;
                                                                    this.cameraId = Camera2Characteristics.getFourthRearCameraId();
                                                                    return;
                                                                }
                                                                this.cameraMode = 2;
                                                                this.cameraId = Camera2Characteristics.getThirdRearCameraId();
                                                                return;
                                                            }
                                                            this.cameraMode = 2;
                                                            this.cameraId = Camera2Characteristics.getSecondRearCameraId();
                                                            return;
                                                        }
                                                        this.cameraMode = 2;
                                                        this.cameraId = Camera2Characteristics.getMainRearCameraId();
                                                        return;
                                                    }
                                                    this.cameraMode = 1;
                                                    this.cameraId = Camera2Characteristics.getSecondFrontCameraId();
                                                    return;
                                                }
                                                this.cameraMode = 1;
                                                this.cameraId = Camera2Characteristics.getFirstFrontCameraId();
                                                return;
                                            }
                                            this.cameraMode = 1;
                                            this.cameraId = Camera2Characteristics.getFourthRearCameraId();
                                            return;
                                        }
                                        this.cameraMode = 1;
                                        this.cameraId = Camera2Characteristics.getThirdRearCameraId();
                                        return;
                                    }
                                    this.cameraMode = 1;
                                    this.cameraId = Camera2Characteristics.getSecondRearCameraId();
                                    return;
                                }
                                // The six plain CAPTURE actions set mode 1 with the matching rear
                                // or front id.
                                this.cameraMode = 1;
                                this.cameraId = Camera2Characteristics.getMainRearCameraId();
                                return;
                            }
                            this.cameraMode = 0;
                            this.cameraId = Camera2Characteristics.getSecondFrontCameraId();
                            if (getIntent().hasExtra("key_is_autotest") && "com.oplus.engineercamera.action.CameraAutoTest.FRONT_CAMERA_PREVIEW".equals(action)) {
                                this.hasAutoTestExtra = getIntent().hasExtra("key_is_autotest");
                            }
                        } else {
                            this.cameraMode = 0;
                            this.cameraId = Camera2Characteristics.getFirstFrontCameraId();
                            if (getIntent().hasExtra("key_is_autotest") && "com.oplus.engineercamera.action.CameraAutoTest.FRONT_CAMERA_PREVIEW".equals(action)) {
                                this.hasAutoTestExtra = getIntent().hasExtra("key_is_autotest");
                            }
                        }
                    } else {
                        this.cameraMode = 0;
                        this.cameraId = Camera2Characteristics.getFourthRearCameraId();
                    }
                } else {
                    this.cameraMode = 0;
                    this.cameraId = Camera2Characteristics.getThirdRearCameraId();
                }
            } else {
                this.cameraMode = 0;
                this.cameraId = Camera2Characteristics.getSecondRearCameraId();
            }
        } else {
            // Main rear preview; hasAutoTestExtra is set only when the intent also carries
            // key_is_autotest.
            this.cameraMode = 0;
            this.cameraId = Camera2Characteristics.getMainRearCameraId();
            if (getIntent().hasExtra("key_is_autotest") && "com.oplus.engineercamera.action.CameraAutoTest.REAR_CAMERA_PREVIEW".equals(action)) {
                this.hasAutoTestExtra = getIntent().hasExtra("key_is_autotest");
            }
        }
    }

    /**
     * Sizes the preview TextureView and adds it to camera_layout_id, plus the judgement buttons in
     * model test. It must run before the CameraController is created, because the controller is
     * built around textureView.
     */
    private void initTextureView() {
        int targetWidth = CameraUtils.getScreenWidth(this);
        int targetHeight;
        // A 1080 px wide screen gives (int)(1080 * 1.3333334f) = 1440 px of preview height in
        // portrait.
        if (this.isPortrait) {
            // 4:3 preview area
            targetHeight = (int) (((float) targetWidth) * 1.3333334f);
        } else {
            // Real metrics give the full display height including system decorations, so the
            // non-portrait preview spans the whole screen height.
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            targetHeight = dm.heightPixels;
        }
        FrameLayout linearLayout = (FrameLayout) findViewById(R.id.camera_layout_id);
        if (this.isModelTest) {
            View button_layout = getLayoutInflater().inflate(R.layout.judgetment_buttons, null);
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so the button row spans
            // the screen width.
            FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(-1, -2);
            linearLayout.addView(button_layout, buttonParams);
            // Measured unconstrained so its height is known now, before any layout pass, and can
            // be taken off the preview height.
            button_layout.measure(0, 0);
            // Places the buttons where the shortened preview ends. With a 2400 px target height
            // and a 200 px button row, the row starts at 2200 and the preview becomes 2200 px
            // tall.
            buttonParams.setMargins(0, targetHeight - button_layout.getMeasuredHeight(), 0, 0);
            targetHeight -= button_layout.getMeasuredHeight();
            ((Button) button_layout.findViewById(R.id.pass)).setOnClickListener(this.mOnClickListener);
            ((Button) button_layout.findViewById(R.id.reset)).setOnClickListener(this.mOnClickListener);
            ((Button) button_layout.findViewById(R.id.fail)).setOnClickListener(this.mOnClickListener);
        }
        FrameLayout.LayoutParams textureViewParams = new FrameLayout.LayoutParams(targetWidth, targetHeight);
        if (this.isPortrait) {
            // Portrait previews start 38 dp below the top of the layout, converted to pixels for
            // the screen density.
            textureViewParams.topMargin = CameraUtils.dpToPx(this, 38);
        }
        this.textureView = new TextureView(this);
        linearLayout.addView(this.textureView, textureViewParams);
        CameraLog.debug("CameraAutoTest", "initTextureView, mCameraMode: " + this.cameraMode + ", width: " + targetWidth + ", height: " + targetHeight);
    }

    @Override
    public void onInit(Bundle saveInstanceState) {
        super.onInit(saveInstanceState);
        CameraLog.debug("CameraAutoTest", "onInit");
        // Read before initTextureView, which uses it to decide whether to add the buttons.
        this.isModelTest = getIntent().getBooleanExtra("model_test", false);
        // Full screen, no title bar, keep the screen on
        getWindow().setFlags(1024, 1024);
        requestWindowFeature(1);
        getWindow().setFlags(128, 128);
        setContentView(R.layout.camera_engineering_layout);
        // parseIntent must come before initTextureView, which needs isPortrait, and before the
        // result extras, which need cameraMode and cameraId.
        parseIntent();
        initTextureView();
        // The controller draws into textureView. The listener, session callback and recorder error
        // listener are attached here, before onResume calls the controller's onResume.
        this.cameraController = new CameraController(this, this.textureView);
        this.cameraController.setCallbackListener(this.cameraCaptureListener);
        // Capture and recorder failures end the step with result 3.
        this.cameraController.setCaptureCallback(this.captureCallback);
        this.cameraController.setVideoErrorListener(this.recorderErrorListener);
        int i = this.cameraMode;
        // Capture and record sessions run with audio muted; preview mode 0 and an unmatched -1
        // leave the controller's setting alone.
        if (1 == i || 2 == i) {
            this.cameraController.setAudioMuted(true);
        }
        // With EXTRA_MODEL_TEST set, the step reports result 1 and finishes when the countdown
        // reaches countdownMillis.
        if (this.isExtraModelTest) {
            new CountDownTimer(countdownMillis, tickMillis) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    CameraLog.debug("CameraAutoTest", "CountDownTimer, onFinish");
                    CameraAutoTest cameraAutoTest = CameraAutoTest.this;
                    cameraAutoTest.setResult(1, cameraAutoTest.resultIntent);
                    CameraAutoTest.this.finish();
                }
            }.start();
        }
        // session_type carries the raw mode (0, 1, 2 or -1). camera_type is looked up from the id
        // as a string, for example "-1" for an unmatched action.
        this.resultIntent.putExtra("session_type", this.cameraMode);
        this.resultIntent.putExtra("camera_type", Camera2Characteristics.getCameraTypeById(String.valueOf(this.cameraId)));
    }

    @Override
    protected void endTest() {
        CameraLog.debug("CameraAutoTest", "endTest, mSessionType: " + this.cameraMode);
        MessageHandler messageHandler = this.handler;
        if (messageHandler != null) {
            int i = this.cameraMode;
            if (2 == i) {
                messageHandler.removeMessages(2);
                CameraController cameraController2 = this.cameraController;
                if (cameraController2 != null) {
                    cameraController2.stopVideoRecord();
                }
                // Only record mode has a recording to stop, so this branch stops it before
                // deleting the videos; capture mode below only deletes images.
                CameraUtils.deleteVideosByPath(getContentResolver(), "/DCIM/Camera/Eng_Aging_");
            } else if (1 == i) {
                messageHandler.removeMessages(1);
                CameraUtils.deleteImagesByPath(getContentResolver(), "/DCIM/Camera/Eng_Aging_");
            }
        }
        // Default result for a normal end. onBackPressed overrides it with 4 right after, since
        // the last setResult before finishing is the one delivered.
        setResult(1, this.resultIntent);
    }

    @Override
    public void onBackPressed() {
        endTest();
        setResult(4, this.resultIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        CameraLog.debug("CameraAutoTest", "onDestroy");
        if (this.cameraController != null) {
            this.cameraController.release();
            this.cameraController = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        CameraLog.debug("CameraAutoTest", "onPause");
        endTest();
        CameraController cameraController2 = this.cameraController;
        if (cameraController2 != null) {
            cameraController2.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        CameraLog.debug("CameraAutoTest", "onResume");
        CameraController cameraController2 = this.cameraController;
        if (cameraController2 != null) {
            int i = this.cameraMode;
            if (1 == i || i == 0) {
                this.cameraController.setCameraMode(1);
            } else if (2 == i) {
                this.cameraController.setCameraMode(2);
            }
            this.cameraController.setCameraId(Integer.toString(this.cameraId));
            this.cameraController.onResume();
        }
        super.onResume();
    }

    /**
     * Runs the work scheduled from onPreviewDone on the thread the activity was created on. what 1
     * takes a picture and what 2 starts a recording, each to a new aging file path with the
     * matching extension, and what 3 stops recording.
     */
    private class MessageHandler extends Handler {
        private MessageHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CameraLog.debug("CameraAutoTest", "handleMessage, message.what: " + msg.what);
            int i = msg.what;
            if (i == 1) {
                // Each action checks the controller first, because onDestroy may already have
                // released and nulled it.
                if (CameraAutoTest.this.cameraController != null) {
                    CameraAutoTest.this.cameraController.takePicture(CameraUtils.getAgingFilePath(".jpg"));
                }
            } else if (i == 2) {
                if (CameraAutoTest.this.cameraController != null) {
                    CameraAutoTest.this.cameraController.startVideoRecord(CameraUtils.getAgingFilePath(".mp4"));
                }
            } else if (i == 3 && CameraAutoTest.this.cameraController != null) {
                CameraAutoTest.this.cameraController.stopVideoRecord();
            }
        }
    }
}
