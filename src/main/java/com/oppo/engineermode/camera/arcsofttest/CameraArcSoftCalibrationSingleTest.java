/*
 * Runs a stereo calibration or verification pass over two or three physical rear cameras. It opens
 * one camera at a time, captures a YUV frame into a file per role, and runs a native algorithm on
 * a worker thread over a pair of those files. It then checks the numbers against thresholds, saves
 * results and shows a dialog. Control moves as messages on eventHandler: capture, then image
 * listeners on two background threads, then processing, then the worker thread, then checkResult,
 * and finally a dialog posted back to the main looper. The ready flags, cameraId, mCameraType, the
 * threshold fields and cameraStatus are shared across these steps. onStop turns cameraStatus into
 * the final pass or fail and finishes the activity.
 */
package com.oppo.engineermode.camera.arcsofttest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.oplus.engineercamera.arcsofttest.CameraArcSoftCalibrationJNI;
import com.oplus.engineercamera.callback.CaptureCallback;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.ui.RotatableTextView;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.modeltest.ModelTestBaseActivity;
import com.oppo.engineermode.util.ExternFunction;
import com.oppo.engineermode.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class CameraArcSoftCalibrationSingleTest extends ModelTestBaseActivity {
    /**
     * Fixed at class load. It is true only when both config flags are set. It selects the
     * two-camera flow (main and sub readers only) over the three-camera flow, which adds a third
     * reader, the tele selector and the per-type file names and thresholds.
     */
    private static final boolean IS_DUAL = CameraConfig.getBoolean(
            "com.oplus.engineercamera.configure.arcsoft.dual.single.cal.support")
            && CameraConfig.getBoolean("com.oplus.engineercamera.configure.arcsoft.dual.single.ver.support");
    private static final String TAG = "CameraArcSoftCalibrationSingleTest";
    /**
     * Message ids dispatched by the handler class below. The delays are milliseconds given to
     * sendEmptyMessageDelayed; TIME_OUT is a 20 s watchdog for the algorithm thread.
     */
    private static final int MSG_ID_TAKE_PICTURE = 1001;
    private static final int MSG_ID_TIMEOUT = 1006;
    private static final int MSG_ID_TAKE_PROCESSING = 1004;
    private static final int MSG_ID_CALIBRATE_RESULT = 1003;
    private static final int MSG_TIME_TAKEPICTURE = 100;
    private static final int MSG_TIME_CHECK_FOCUS = 3000;
    private static final int KEY_TIME_AUTO_SWITCH_CAMERA = 3000;
    private static final int MSG_ID_SWITCH_CAMERA = 1007;
    private static final int MSG_TIME_SWITCH_CAMERA = 1000;
    private static final int TIME_OUT = 20000;
    /**
     * The trailing slash matters because file names are appended directly, e.g.
     * VERIFICATION_RESULT_SAVEDIR + "Main.yuv". Both directories are created in
     * prepareOutputFiles.
     */
    private static final String VERIFICATION_RESULT_SAVEDIR = "/sdcard/dual_verification/";
    private static final String CALIBRATION_RESULT_SAVEDIR = "/sdcard/dual_calibration/";
    /**
     * Defaults used until setThresholds copies an 8-element config array over the three angle
     * limits and the five MAX values. The MIN values are never reassigned. The _ARC pair is a
     * second, wider window read by checkVerificationResult.
     */
    private float CALIBRATION_YAW_THRESHOLD = 3;
    private float CALIBRATION_PITCH_THRESHOLD = 3;
    private float CALIBRATION_ROLL_THRESHOLD = 3;
    private float VERIFICATION_AVG_ERR_THRESHOLD_MIN = 0;
    private float VERIFICATION_AVG_ERR_THRESHOLD_MAX = 8;
    private float VERIFICATION_MAX_ERR_THRESHOLD_MIN = 0;
    private float VERIFICATION_MAX_ERR_THRESHOLD_MAX = 11;
    private float VERIFICATION_ERR_RGE_THRESHOLD_MIN = 0;
    private float VERIFICATION_ERR_RGE_THRESHOLD_MAX = 12;
    private float VERIFICATION_AVG_ERR_THRESHOLD_MIN_ARC = 0;
    private float VERIFICATION_AVG_ERR_THRESHOLD_MAX_ARC = 32;
    private float VERIFICATION_MAX_ERR_THRESHOLD_MIN_ARC = 0;
    private float VERIFICATION_MAX_ERR_THRESHOLD_MAX_ARC = 42;

    /**
     * Capture sizes in pixels. The intent extra can set main and sub in initCameraIdFromIntent,
     * but loadImageSizes runs later in onCreate and again on every radio change, overwriting them
     * from config. The third size stays 0 in dual mode.
     */
    private int mainWidth = 0;
    private int mainHeight = 0;
    private int subWidth = 0;
    private int subHeight = 0;
    private int thirdWidth = 0;
    private int thirdHeight = 0;

    /**
     * Latest AF state seen by captureCallback, -1 before the first result; checkFocusReady waits
     * for it to equal 2 on cameras with more than a fixed AF mode.
     */
    private int afState = -1;
    private int aeSettled = -1;

    /**
     * Physical id currently opened; createImageReaders, setImageReaderToManager and
     * setCameraParamsToManager all branch on it.
     */
    private int cameraId = 0;

    /**
     * Role ids, -1 until initCameraIdFromIntent discovers them; teleCameraId stays -1 in dual
     * mode.
     */
    private int mainCameraId = -1;
    private int teleCameraId = -1;
    private int wideCameraId = -1;
    /**
     * Starts at 8 and is flipped between 8 and 11 only by advanceAfterCalibration. In three-camera
     * mode it picks the second input file, algorithm type, thresholds and output file names.
     */
    private int mCameraType = 8;
    /**
     * Two-element {width, height} arrays handed to the native setParams, allocated lazily in
     * prepareCalibrationBuffers.
     */
    private int[] mainSize = null;
    private int[] subSize = null;

    private boolean firstTakePicture = true;

    /**
     * Chosen from the intent in initIntentFlags. It decides the save directory, the native call
     * (verify or calibrate), the dialogs and the operation mode.
     */
    private boolean verificationMode = false;

    /**
     * When true, results go to the base activity's onTestPassed or onTestFailed instead of the
     * product-line flag byte written by saveSingleItemResult.
     */
    private boolean modelTest = false;
    /**
     * Set by the image listeners on their background threads, read there to decide when a frame
     * set is complete, and cleared in beginProcessing before the next run.
     */
    private boolean subImageReady = false;
    private boolean mainImageReady = false;
    private boolean thirdImageReady = false;
    /**
     * Copied out of the result arrays by the check methods so the dialog text can show them.
     */
    private double yawValue = 0.0;
    private double pitchValue = 0.0;
    private double rollValue = 0.0;
    private double shiftX = 0.0;
    private double shiftY = 0.0;
    private double shiftZ = 0.0;
    private double yAxisError = 0.0;
    private double avgError = 0.0;
    private double maxError = 0.0;
    private double errRange = 0.0;
    /**
     * Native output buffers: calibrationResult holds 26 doubles, of which indices 1 to 6 and 25
     * are read, and verificationResult holds avg, max and range errors.
     */
    private double[] calibrationResult = null;
    private double[] verificationResult = null;

    /**
     * calFileData holds the stored stereo params file, loaded before verification and passed to
     * verify. sterepParams is the 2048-byte buffer calibrate fills and saveCalibrationData writes
     * out.
     */
    private byte[] calFileData = null;
    private byte[] sterepParams = null;

    private TextureView previewView = null;
    private RadioGroup radioGroup = null;
    private CameraController cameraController = null;
    /**
     * Separate loopers deliver reader callbacks. The main reader uses the wide thread while the
     * sub and third readers share the tele thread, so main and sub callbacks can run at the same
     * time.
     */
    private HandlerThread wideHandlerThread = null;
    private Handler wideBackgroundHandler = null;
    private HandlerThread teleHandlerThread = null;
    private Handler teleBackgroundHandler = null;
    /**
     * One builder is reused for every dialog; showDialog resets its title, message, button and
     * dismiss listener each time, so only the latest call's listener applies.
     */
    private AlertDialog.Builder builder = null;
    private RotatableTextView textView = null;
    private ImageReader mainImageReader = null;
    private ImageReader subImageReader = null;
    private ImageReader thirdImageReader = null;
    /**
     * Worker thread running the native algorithm. It is interrupted and cleared on timeout, back
     * press, or once a result dialog is posted.
     */
    private Thread verificationHandler = null;
    /**
     * cameraIds is the ordered list of physical ids under test, and its order is the sequence
     * selectNextCamera walks. cameraStatus maps id to pass flag for allCamerasPassed.
     */
    private ArrayList<Integer> cameraIds = null;
    private HashMap<Integer, Boolean> cameraStatus = null;
    private ImageButton calibrateButton = null;
    private RadioButton rearMain = null;
    private RadioButton rearWide = null;
    private RadioButton rearTele = null;
    private CameraArcSoftCalibrationJNI mArcSoftJni = null;
    /**
     * Created during activity construction on the main thread, so its no-argument Handler binds to
     * the main looper; every message and every posted dialog runs there.
     */
    private final Handler eventHandler = new ArcSoftHandler();
    /**
     * Controller lifecycle hooks; here they only log.
     */
    private CaptureCallback cameraCallback =
            new CaptureCallback() {
                @Override
                public void onFailOpenCamera(String s, CaptureRequest.Builder previewBuilder) {
                    CameraLog.verbose(TAG, "onFailOpenCamera, camera id: " + s);
                }

                @Override
                public void onBeforeOpenCamera(String cameraId) {

                }

                @Override
                public void onBeforePreview(String cameraId, CaptureRequest.Builder previewBuilder) {
                    CameraLog.verbose(TAG, "onBeforePreview");
                }

                @Override
                public void onPreviewDone(String cameraId, CaptureRequest.Builder previewBuilder) {
                    CameraLog.verbose(TAG, "onPreviewDone");
                }

                @Override
                public void onBeforeCapture(String cameraId, CaptureRequest.Builder previewBuilder) {
                    CameraLog.verbose(TAG, "onBeforeCapture");
                }

                @Override
                public void onCaptureDone(String cameraId, CaptureRequest.Builder previewBuilder) {
                    CameraLog.verbose(TAG, "onCaptureDone");
                }

                @Override
                public void onBeforeVideo(String cameraId, CaptureRequest.Builder previewBuilder) {

                }

                @Override
                public void onVideoDone(String cameraId, CaptureRequest.Builder previewBuilder) {

                }
            };
    /**
     * Saves the main frame and marks it ready. In dual mode, processing starts 100 ms later once
     * the sub frame is also ready. Otherwise, with the autotest flag set, a camera switch is
     * scheduled after 1 s. In three-camera mode the first branch is never taken, so this listener
     * only advances to the next camera.
     */
    private ImageReader.OnImageAvailableListener mMainYuvImageListener =
            new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    CameraLog.debug(TAG, "onImageAvailable, mainYuv image available listener");
                    String fileName = getMainFileName();
                    if (fileName == null) {
                        CameraLog.error(TAG, "onImageAvailable, mainFileName is null");
                        return;
                    }
                    String fileDir =
                            CameraArcSoftCalibrationSingleTest.this.verificationMode
                                    ? CameraArcSoftCalibrationSingleTest.VERIFICATION_RESULT_SAVEDIR
                                    : CameraArcSoftCalibrationSingleTest.CALIBRATION_RESULT_SAVEDIR;
                    saveImageData(reader, fileDir + fileName, mainWidth, mainHeight);
                    mainImageReady = true;
                    // Example in dual mode: the sub frame lands first and its listener takes the
                    // else branch; when the main frame then lands, both flags are true and
                    // processing is posted.
                    if (mainImageReady && subImageReady && IS_DUAL) {
                        eventHandler.sendEmptyMessageDelayed(
                                CameraArcSoftCalibrationSingleTest.MSG_ID_TAKE_PROCESSING,
                                MSG_TIME_TAKEPICTURE);
                    } else if (CameraConfig.getBoolean(
                            "com.oplus.engineercamera.configure.arcsoft.autotest.support")) {
                        eventHandler.sendEmptyMessageDelayed(
                                CameraArcSoftCalibrationSingleTest.MSG_ID_SWITCH_CAMERA,
                                MSG_TIME_SWITCH_CAMERA);
                    }
                }
            };
    /**
     * Same flow as the main listener, writing Sub.yuv at the sub size.
     */
    private ImageReader.OnImageAvailableListener mSubYuvImageListener =
            new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    CameraLog.debug(TAG, "onImageAvailable, subYuv image available listener");
                    String fileName = getSubFileName();
                    if (fileName == null) {
                        CameraLog.error(TAG, "onImageAvailable, subFileName is null");
                        return;
                    }
                    String fileDir =
                            CameraArcSoftCalibrationSingleTest.this.verificationMode
                                    ? CameraArcSoftCalibrationSingleTest.VERIFICATION_RESULT_SAVEDIR
                                    : CameraArcSoftCalibrationSingleTest.CALIBRATION_RESULT_SAVEDIR;
                    saveImageData(reader, fileDir + fileName, subWidth, subHeight);
                    subImageReady = true;
                    if (mainImageReady && subImageReady && IS_DUAL) {
                        eventHandler.sendEmptyMessageDelayed(
                                CameraArcSoftCalibrationSingleTest.MSG_ID_TAKE_PROCESSING,
                                MSG_TIME_TAKEPICTURE);
                    } else if (CameraConfig.getBoolean(
                            "com.oplus.engineercamera.configure.arcsoft.autotest.support")) {
                        eventHandler.sendEmptyMessageDelayed(
                                CameraArcSoftCalibrationSingleTest.MSG_ID_SWITCH_CAMERA,
                                MSG_TIME_SWITCH_CAMERA);
                    }
                }
            };
    /**
     * Always writes Third.yuv and starts processing when the main and sub flags are already set,
     * without checking IS_DUAL. In three-camera mode this is where a finished capture set leads to
     * processing.
     */
    private ImageReader.OnImageAvailableListener mThirdYuvImageListener =
            new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    CameraLog.debug(TAG, "onImageAvailable, third Yuv image available listener");
                    String fileDir =
                            CameraArcSoftCalibrationSingleTest.this.verificationMode
                                    ? CameraArcSoftCalibrationSingleTest.VERIFICATION_RESULT_SAVEDIR
                                            + "Third.yuv"
                                    : CameraArcSoftCalibrationSingleTest.CALIBRATION_RESULT_SAVEDIR
                                            + "Third.yuv";
                    saveImageData(
                            reader,
                            fileDir,
                            thirdWidth,
                            thirdHeight);
                    thirdImageReady = true;
                    if (mainImageReady && subImageReady) {
                        eventHandler.sendEmptyMessageDelayed(
                                CameraArcSoftCalibrationSingleTest.MSG_ID_TAKE_PROCESSING , 100);
                    }
                }
            };

    /**
     * Shutter taps go through the handler so takePicture applies its focus and calibration-file
     * checks on the main looper.
     */
    private View.OnClickListener listener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CameraLog.debug(
                            TAG,
                            "onClick, mCameraId: "
                                    + cameraId
                                    + ", mbVerificationMode: "
                                    + verificationMode);
                    eventHandler.sendEmptyMessage(CameraArcSoftCalibrationSingleTest.MSG_ID_TAKE_PICTURE);
                }
            };
    /**
     * Without the autotest flag, any selection change reopens a camera. With it, only a check
     * whose role id already equals cameraId does, which is the case when selectNextCamera updates
     * cameraId before calling check. Sizes and readers are rebuilt before switchCamera because the
     * readers are sized from those fields.
     */
    private RadioGroup.OnCheckedChangeListener mRadioListener =
            new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    CameraLog.debug(TAG, "onCheckedChanged");
                    if (!CameraConfig.getBoolean(
                                    "com.oplus.engineercamera.configure.arcsoft.autotest.support")
                            || isSelectedCamera(checkedId)) {
                        updateCameraIdFromType(checkedId);
                        loadImageSizes();
                        createImageReaders();
                        switchCamera();
                    }
                }
            };
    /**
     * Runs for every completed request and records only changes in the AF state, which
     * checkFocusReady polls.
     */
    private CameraCaptureSession.CaptureCallback captureCallback =
            new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(
                        CameraCaptureSession session,
                        CaptureRequest request,
                        TotalCaptureResult result) {
                    Integer af = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (afState != af) {
                        afState = af;
                        CameraLog.debug(
                                TAG, "onCaptureCompleted, mCameraId: + " + cameraId + ", mAfState: " + afState);
                    }
                }
            };

    /**
     * Shown by showCheckFailure when the native verify call returns nonzero.
     */
    private void showVerificationFailed() {
        showResultDialog(
                getString(R.string.camera_verificate_failed),
                getString(R.string.camera_wrong_verification_scene_tip));
    }

    /**
     * True only when every stored flag is true. An empty map, as left when id discovery fails,
     * also yields true.
     */
    private boolean allCamerasPassed() {
        for (int key : this.cameraStatus.keySet()) {
            if (!this.cameraStatus.get(Integer.valueOf(key)).booleanValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Its OK button finishes the activity, since verification cannot run without a stored
     * calibration file.
     */
    private void showCalibrationFileMissing() {
        showDialog(
                getString(R.string.camera_calibration_file_not_exist),
                getString(R.string.camera_calibration_first_tip),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    /**
     * Last argument of setParams: 1 for dual mode or type 8, otherwise 2.
     */
    private int getAlgoType() {
        if (IS_DUAL) {
            return 1;
        } else {
            if (8 == mCameraType) {
                return 1;
            }
        }
        return 2;
    }

    /**
     * Fills the size arrays, selects thresholds, and allocates output buffers once so later runs
     * overwrite them in place.
     */
    private void prepareCalibrationBuffers() {
        if (mainSize == null) {
            mainSize = new int[2];
        }
        if (subSize == null) {
            subSize = new int[2];
        }
        mainSize[0] = mainWidth;
        mainSize[1] = mainHeight;
        // In three-camera mode with type 11 the second input is the third camera's frame, matching
        // the Third.yuv choice in the run methods; since mCameraType only takes 8 or 11, the two
        // conditions agree.
        if (IS_DUAL || mCameraType != 11) {
            subSize[0] = subWidth;
            subSize[1] = subHeight;
        } else {
            subSize[0] = thirdWidth;
            subSize[1] = thirdHeight;
        }
        if (verificationMode) {
            if (this.verificationResult == null) {
                this.verificationResult = new double[3];
            }
        } else if (this.sterepParams == null && calibrationResult == null) {
            this.sterepParams = new byte[2048];
            this.calibrationResult = new double[26];
        }
        applyAlgoConfig();
    }

    /**
     * Dual mode or type 8 uses rearMainSecondThresholds, otherwise rearMainThirdThresholds.
     */
    private void applyAlgoConfig() {
        setThresholds(
                (IS_DUAL || 8 == mCameraType)
                        ? ArcsoftConfig.rearMainSecondThresholds
                        : ArcsoftConfig.rearMainThirdThresholds);
    }

    /**
     * Locks exposure and ISO to config values before the camera opens. The exposure string is
     * parsed as a long, so a non-numeric value throws. ISO uses the main key by default, the
     * second key for the wide id and the third key for the tele id.
     */
    private void setCameraParamsToManager() {
        if (cameraController == null) {
            CameraLog.error(TAG, "setCameraParamsToManager, camera manager is empty");
            return;
        }
        long exposureTime =
                Long.parseLong(
                        CameraConfig.getString(
                                "com.oplus.engineercamera.configure.calibration.rear.exposure.time"));
        cameraController.setExposureTime(exposureTime);
        int iso = CameraConfig.getInt("com.oplus.engineercamera.configure.calibration.rear.iso");
        if (cameraId == wideCameraId) {
            iso = CameraConfig.getInt("com.oplus.engineercamera.configure.calibration.second.rear.iso");
        } else if (cameraId == teleCameraId) {
            iso = CameraConfig.getInt("com.oplus.engineercamera.configure.calibration.third.rear.iso");
        }
        cameraController.setIso(iso);
    }

    /**
     * Routes capture output to the reader for the current role: main id to the main reader, wide
     * id to the sub reader, tele id to the third reader. switchCamera and onResume call it before
     * openCamera.
     */
    private void setImageReaderToManager() {
        if (cameraController == null) {
            CameraLog.error(TAG, "setImageReaderToManager, camera manager is empty");
            return;
        }
        ImageReader imageReader = mainImageReader;
        if (cameraId == wideCameraId) {
            imageReader = subImageReader;
        } else if (cameraId == teleCameraId) {
            imageReader = thirdImageReader;
        }
        cameraController.setCaptureImageReader(imageReader);
    }

    /**
     * Handles MSG_ID_CALIBRATE_RESULT by setting the tips text for the current mode.
     */
    private void showResultLabel() {
        if (verificationMode) {
            textView.setText(getString(R.string.camera_verification_result));
        } else {
            textView.setText(getString(R.string.camera_calibration_result));
        }
    }

    /**
     * Runs if checkResult has not removed the timeout within 20 s; it interrupts the worker and
     * shows a toast.
     */
    private void handleTimeout() {
        if (verificationHandler != null) {
            verificationHandler.interrupt();
            verificationHandler = null;
        }
        Toast.makeText(CameraArcSoftCalibrationSingleTest.this, "TimeOut", Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Closes old readers first, then builds new ones from the current width and height fields with
     * room for 3 images each, so loadImageSizes must have run. The listeners are bound to the
     * background handlers, which must already exist.
     */
    private void createImageReaders() {
        closeImageReaders();
        mainImageReader = ImageReader.newInstance(mainWidth, mainHeight, 35, 3);
        mainImageReader.setOnImageAvailableListener(mMainYuvImageListener, wideBackgroundHandler);
        subImageReader = ImageReader.newInstance(subWidth, subHeight, 35, 3);
        subImageReader.setOnImageAvailableListener(mSubYuvImageListener, teleBackgroundHandler);
        if (!IS_DUAL) {
            thirdImageReader = ImageReader.newInstance(thirdWidth, thirdHeight, 35, 3);
            thirdImageReader.setOnImageAvailableListener(
                    mThirdYuvImageListener, teleBackgroundHandler);
        }
    }

    private void closeImageReaders() {
        if (mainImageReader != null) {
            mainImageReader.close();
            mainImageReader = null;
        }
        if (subImageReader != null) {
            subImageReader.close();
            subImageReader = null;
        }
        if (thirdImageReader != null) {
            thirdImageReader.close();
            thirdImageReader = null;
        }
    }

    /**
     * Must run before createImageReaders, as in onCreate, so the reader listeners get these
     * handlers.
     */
    private void startBackgroundThreads() {
        CameraLog.debug(TAG, "startDualBackgroundThread");
        wideHandlerThread = new HandlerThread("CameraWideBackground");
        wideHandlerThread.start();
        wideBackgroundHandler = new Handler(this.wideHandlerThread.getLooper());
        teleHandlerThread = new HandlerThread("CameraTeleBackground");
        teleHandlerThread.start();
        teleBackgroundHandler = new Handler(this.teleHandlerThread.getLooper());
    }

    /**
     * The operation mode differs for verification and calibration; the force flag replaces either
     * with a third value.
     */
    private void createCameraController() {
        this.cameraController =
                new CameraController(this, this.previewView, null, null, this.captureCallback);
        this.cameraController.setCallbackListener(this.cameraCallback);
        if (this.verificationMode) {
            this.cameraController.setOperationMode(
                    32804);
        } else {
            this.cameraController.setOperationMode(
                    32802);
        }
        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.calibrate.force.operation.support")) {
            this.cameraController.setOperationMode(32785);
        }
    }

    /**
     * In dual mode no third size is parsed, leaving thirdWidth and thirdHeight unchanged.
     */
    private void loadImageSizes() {
        parseImageSizes(
                ArcsoftConfig.rearCalibrationSize,
                ArcsoftConfig.secondRearCalibrationSize,
                IS_DUAL ? null : ArcsoftConfig.thirdRearCalibrationSize);
    }

    /**
     * initRadioButtons needs cameraId and the role ids from initCameraIdFromIntent, and
     * initCameraTypeVisibility uses the buttons it finds.
     */
    private void initViews() {
        initPreviewView();
        initRadioButtons();
        initShutterButton();
        initCameraTypeVisibility();
        initTipsView();
    }

    private void initShutterButton() {
        this.calibrateButton = (ImageButton) findViewById(R.id.oppo_camera_cal_shutter_btn);
        this.calibrateButton.setOnClickListener(this.listener);
    }

    /**
     * Preview height is width times 4/3; e.g. a 1080 px screen gives a 1080x1440 view placed 38 dp
     * from the top.
     */
    private void initPreviewView() {
        int screenWidth = CameraUtils.getScreenWidth(this);
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(screenWidth, (int) (screenWidth * 1.3333334F));
        layoutParams.topMargin = CameraUtils.dpToPx(this, 38);
        this.previewView = new TextureView(this);
        ((FrameLayout) findViewById(R.id.preview_layout_id))
                .addView(this.previewView, layoutParams);
    }

    /**
     * The initial check happens before the listener is attached, so it does not reopen the camera.
     * Under autotest the buttons are not clickable, leaving selectNextCamera as the only way to
     * change selection.
     */
    private void initRadioButtons() {
        this.radioGroup = (RadioGroup) findViewById(R.id.camera_arcsoft_type_selector);
        this.rearMain = (RadioButton) findViewById(R.id.open_camera_arcsoft_main);
        this.rearWide = (RadioButton) findViewById(R.id.open_camera_arcsoft_wide);
        this.rearTele = (RadioButton) findViewById(R.id.open_camera_arcsoft_tele);
        if (this.cameraId == this.wideCameraId) {
            this.radioGroup.check(R.id.open_camera_arcsoft_wide);
        } else if (this.cameraId == this.teleCameraId) {
            this.radioGroup.check(R.id.open_camera_arcsoft_tele);
        } else {
            this.radioGroup.check(R.id.open_camera_arcsoft_main);
        }
        this.radioGroup.setOnCheckedChangeListener(this.mRadioListener);
        boolean clickable = !CameraConfig.getBoolean("com.oplus.engineercamera.configure.arcsoft.autotest.support");
        this.radioGroup.setClickable(clickable);
        this.rearMain.setClickable(clickable);
        this.rearWide.setClickable(clickable);
        this.rearTele.setClickable(clickable);
    }

    /**
     * The chart string holds three integers joined by "x"; e.g. "9x6x30" gives rows 9, cols 6, sq
     * 30. Fewer parts throw ArrayIndexOutOfBoundsException, and a non-number throws
     * NumberFormatException.
     */
    private void configureJniSize() {
        int rows = Integer.parseInt(ArcsoftConfig.arcsoftChartParams.split("x")[0]);
        int cols = Integer.parseInt(ArcsoftConfig.arcsoftChartParams.split("x")[1]);
        int sq = Integer.parseInt(ArcsoftConfig.arcsoftChartParams.split("x")[2]);
        CameraArcSoftCalibrationJNI cameraArcSoftCalibrationJNI = this.mArcSoftJni;
        if (cameraArcSoftCalibrationJNI != null) {
            cameraArcSoftCalibrationJNI.setChartParams(rows, cols, sq);
        }
    }

    /**
     * Four titles: dual or three-camera, each in verification or calibration mode.
     */
    private void initTitle() {
        setTitle(
                IS_DUAL
                        ? (verificationMode
                                ? R.string.camera_verifacation_takepicture_title
                                : R.string.camera_calibration_takepicture_title)
                        : (verificationMode
                                ? R.string.camera_triple_verification_title
                                : R.string.camera_triple_calibration_title));
        CameraLog.debug(TAG, "initTitle, IS_DUAL: " + IS_DUAL + " Title: " + getTitle());
    }

    /**
     * Does nothing without a controller. Otherwise it closes the open camera, binds the reader and
     * exposure for the new cameraId, then opens it.
     */
    private void switchCamera() {
        if (cameraController != null) {
            cameraController.closeCamera();
            setImageReaderToManager();
            setCameraParamsToManager();
            cameraController.setCameraId(String.valueOf(cameraId));
            cameraController.openCamera(String.valueOf(cameraId));
            CameraLog.debug(TAG, "switchCamera, mCameraId : " + cameraId);
        }
    }

    private void initTipsView() {
        this.textView = (RotatableTextView) findViewById(R.id.tips_view_id);
        this.textView.setTextColor(-256);
    }

    /**
     * The tele selector's visibility is changed only in three-camera mode.
     */
    private void initCameraTypeVisibility() {
        this.rearMain.setVisibility(0);
        this.rearWide.setVisibility(0);
        if (!IS_DUAL) {
            this.rearTele.setVisibility(0);
        }
    }

    /**
     * An id of 0 or a missing extra (-1) triggers discovery from the physical ids of the logical
     * camera returned for type 12. The first 2 ids (dual) or 3 (triple) are taken, so a triple run
     * needs at least 3 physical ids, and fewer ids are treated as missing. Each id gets a
     * false status. The start camera is the first listed id, which need not be mainCameraId.
     */
    private void initCameraIdFromIntent() {
        Intent intent = getIntent();
        this.cameraId = intent.getIntExtra("dual_camera_extra_id", -1);
        if (this.cameraId == 0 || -1 == this.cameraId) {
            int type = Camera2Characteristics.getCameraIdByType(12);
            String[] arrPhyIds = Camera2Characteristics.getPhysicalCameraIds(String.valueOf(type));
            if (arrPhyIds.length >= (IS_DUAL ? 2 : 3)) {
                for (int i = 0; i < (IS_DUAL ? 2 : 3); i++) {
                    this.cameraIds.add(Integer.valueOf(Integer.parseInt(arrPhyIds[i])));
                    this.cameraStatus.put(this.cameraIds.get(i), false);
                }
                // Rewrites the first entries with their parsed integer form, e.g. "02" becomes
                // "2"; any entries past the taken count stay as returned and are still passed to
                // the role lookups.
                for (int i = 0; i < this.cameraIds.size(); i++) {
                    arrPhyIds[i] = this.cameraIds.get(i).toString();
                }
                // Role ids come from the whole array; tele is looked up only when three ids were
                // taken.
                this.mainCameraId =
                        Integer.parseInt(Camera2Characteristics.getMainPhysicalId(arrPhyIds));
                this.wideCameraId =
                        Integer.parseInt(Camera2Characteristics.getSubPhysicalId(arrPhyIds));
                if (this.cameraIds.size() > 2) {
                    this.teleCameraId =
                            Integer.parseInt(Camera2Characteristics.getThirdPhysicalId(arrPhyIds));
                }
                // The test starts on the first listed id, so cameraId may differ from
                // mainCameraId.
                if (this.cameraIds.size() != 0) {
                    this.cameraId = this.cameraIds.get(0).intValue();
                }
                CameraLog.debug(
                        TAG, "initCameraId, test cameraID size:" + this.cameraIds.size());
            } else {
                // Returning here skips the size extra and leaves the lists empty and all role ids
                // at -1.
                CameraLog.error(TAG, "initCameraId, physical ids is empty");
                return;
            }
        }
        // Expected format is "WxH,WxH" for main and sub, e.g. "4000x3000,1600x1200" gives
        // 4000x3000 and 1600x1200. Extra entries are ignored, and a malformed string throws.
        String extraStringSize = intent.getStringExtra("dual_camera_extra_size");
        if (extraStringSize != null) {
            CameraLog.info(TAG, "initCameraId, dualCameraSize: " + extraStringSize);
            this.mainWidth = Integer.parseInt(extraStringSize.split(",")[0].split("x")[0]);
            this.mainHeight = Integer.parseInt(extraStringSize.split(",")[0].split("x")[1]);
            this.subWidth = Integer.parseInt(extraStringSize.split(",")[1].split("x")[0]);
            this.subHeight = Integer.parseInt(extraStringSize.split(",")[1].split("x")[1]);
        }
        CameraLog.info(TAG, "initCameraId, CameraIds: " + this.cameraIds);
    }

    /**
     * Runs first in onCreate because initCameraIdFromIntent fills cameraIds and cameraStatus and
     * queries Camera2Characteristics.
     */
    private void initObjects() {
        Camera2Characteristics.initialize(this);
        this.builder = new AlertDialog.Builder(this, 3);
        this.mArcSoftJni = new CameraArcSoftCalibrationJNI();
        this.cameraIds = new ArrayList<>();
        this.cameraStatus = new HashMap<>();
    }

    /**
     * Creates both output directories and deletes stale raw files. The raw names depend on
     * mCameraType, which is still 8 here.
     */
    private void prepareOutputFiles() {
        File calDir = new File(CALIBRATION_RESULT_SAVEDIR);
        if (!calDir.exists()) {
            calDir.mkdirs();
        }
        File verDir = new File(VERIFICATION_RESULT_SAVEDIR);
        if (!verDir.exists()) {
            verDir.mkdirs();
        }
        File wearFile = new File(getWideRawFileName());
        if (wearFile.exists()) {
            wearFile.delete();
        }
        File teleFile = new File(getTeleRawFileName());
        if (teleFile.exists()) {
            teleFile.delete();
        }
    }

    /**
     * Result 1 writes flag byte 1 and result 3 writes flag byte 2; any other code writes nothing.
     */
    private void saveSingleItemResult(int testItemId, int result) {
        if (1 == result) {
            CameraLog.verbose(TAG, "saveSingleItemTestResult, PASS");
            ExternFunction.setProductLineTestFlagExtraByte(testItemId, (byte) 1);
        } else if (3 == result) {
            CameraLog.verbose(TAG, "saveSingleItemTestResult, FAIL");
            ExternFunction.setProductLineTestFlagExtraByte(testItemId, (byte) 2);
        }
    }

    /**
     * acquireNextImage returns null when no new frame is queued. The image is closed right after
     * copying so one of the reader's 3 slots is freed. The data is written only after the UV
     * planes are swapped for the given width and height.
     */
    private void saveImageData(ImageReader imageReader, String fileName, int width, int height) {
        Image image = imageReader.acquireNextImage();
        if (image == null) {
            CameraLog.error(TAG, "saveImageData, image is null, so return");
            return;
        }
        byte[] data = CameraUtils.getYuvData(image, 35);
        image.close();
        if (data == null || data.length == 0) {
            CameraLog.error(TAG, "saveImageData, YUV is null or length is 0, so return");
        } else {
            CameraUtils.writeBytesToFile(fileName, CameraUtils.swapUvPlanes(data, width, height));
        }
    }

    /**
     * OK completes the test only when allCamerasPassed(). Otherwise the dialog just closes and the
     * activity stays open for another capture. Dismissal also calls
     * cameraController.setRecordState(1).
     */
    private void showResultDialog(String title, String message) {
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (allCamerasPassed()) {
                            if (modelTest) {
                                onTestPassed();
                            } else {
                                saveSingleItemResult(62, 1);
                                finish();
                            }
                        }
                        dialog.dismiss();
                    }
                };
        showDialog(title, message, listener);
    }

    /**
     * Posting to eventHandler lets callers on the worker thread, such as checkResult, build UI on
     * the main looper. No dialog is shown once the activity is finishing. The worker reference is
     * cleared because its result has already arrived.
     */
    private void showDialog(
            final String title,
            final String message,
            final DialogInterface.OnClickListener listener) {
        this.eventHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (CameraArcSoftCalibrationSingleTest.this.builder != null) {
                            CameraArcSoftCalibrationSingleTest.this.builder.setTitle(title);
                            CameraArcSoftCalibrationSingleTest.this.builder.setMessage(message);
                            CameraArcSoftCalibrationSingleTest.this.builder.setPositiveButton(
                                    R.string.camera_flashlight_calibration_ok, listener);
                            CameraArcSoftCalibrationSingleTest.this.builder.setOnDismissListener(
                                    new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            if (CameraArcSoftCalibrationSingleTest.this
                                                            .cameraController
                                                    != null) {
                                                CameraArcSoftCalibrationSingleTest.this
                                                        .cameraController
                                                        .setRecordState(1);
                                            }
                                        }
                                    });
                            AlertDialog alertDialog =
                                    CameraArcSoftCalibrationSingleTest.this.builder.create();
                            if (!CameraArcSoftCalibrationSingleTest.this.isFinishing()
                                    && !alertDialog.isShowing()) {
                                alertDialog.show();
                            }
                            if (CameraArcSoftCalibrationSingleTest.this.verificationHandler
                                    != null) {
                                CameraArcSoftCalibrationSingleTest.this.verificationHandler
                                        .interrupt();
                                CameraArcSoftCalibrationSingleTest.this.verificationHandler = null;
                            }
                        }
                    }
                });
    }

    /**
     * Each argument is "WxH", e.g. "4000x3000" gives 4000 and 3000. A null third size leaves the
     * third dimensions unchanged.
     */
    private void parseImageSizes(String mainSize, String subSize, String thirdSize) {
        mainWidth = Integer.parseInt(mainSize.split("x")[0]);
        mainHeight = Integer.parseInt(mainSize.split("x")[1]);
        subWidth = Integer.parseInt(subSize.split("x")[0]);
        subHeight = Integer.parseInt(subSize.split("x")[1]);
        if (thirdSize != null) {
            thirdWidth = Integer.parseInt(thirdSize.split("x")[0]);
            thirdHeight = Integer.parseInt(thirdSize.split("x")[1]);
        }
    }

    /**
     * Writes one value for every role id at once, so a later success overwrites an earlier failure
     * for all cameras and the reverse. Keys are role ids, which match cameraIds only when
     * discovery succeeded.
     */
    private void updateCameraStatus(boolean value) {
        if (this.cameraStatus != null) {
            this.cameraStatus.put(mainCameraId, value);
            this.cameraStatus.put(wideCameraId, value);
            if (!IS_DUAL) {
                this.cameraStatus.put(teleCameraId, value);
            }
        }
    }

    /**
     * Array order: yaw, pitch and roll limits, then avg, max and range upper limits, then the two
     * wider avg and max limits. Fewer than 8 entries keeps the previous values.
     */
    private void setThresholds(float[] thresholds) {
        if (thresholds != null && thresholds.length >= 8) {
            CALIBRATION_YAW_THRESHOLD = thresholds[0];
            CALIBRATION_PITCH_THRESHOLD = thresholds[1];
            CALIBRATION_ROLL_THRESHOLD = thresholds[2];
            VERIFICATION_AVG_ERR_THRESHOLD_MAX = thresholds[3];
            VERIFICATION_MAX_ERR_THRESHOLD_MAX = thresholds[4];
            VERIFICATION_ERR_RGE_THRESHOLD_MAX = thresholds[5];
            VERIFICATION_AVG_ERR_THRESHOLD_MAX_ARC = thresholds[6];
            VERIFICATION_MAX_ERR_THRESHOLD_MAX_ARC = thresholds[7];
        } else {
            CameraLog.error(TAG, "setThresholds, thresholds is null");
        }
        CameraLog.debug(
                TAG,
                "setThresholds, CALIBRATION_YAW_THRESHOLD: "
                        + CALIBRATION_YAW_THRESHOLD
                        + ", CALIBRATION_PITCH_THRESHOLD: "
                        + CALIBRATION_PITCH_THRESHOLD
                        + ", CALIBRATION_ROLL_THRESHOLD: "
                        + CALIBRATION_ROLL_THRESHOLD
                        + ", VERIFICATION_AVG_ERR_THRESHOLD_MAX: "
                        + VERIFICATION_AVG_ERR_THRESHOLD_MAX
                        + ", VERIFICATION_MAX_ERR_THRESHOLD_MAX: "
                        + VERIFICATION_MAX_ERR_THRESHOLD_MAX
                        + ", VERIFICATION_ERR_RGE_THRESHOLD_MAX: "
                        + VERIFICATION_ERR_RGE_THRESHOLD_MAX
                        + ", VERIFICATION_AVG_ERR_THRESHOLD_MAX_ARC: "
                        + VERIFICATION_AVG_ERR_THRESHOLD_MAX_ARC
                        + ", VERIFICATION_MAX_ERR_THRESHOLD_MAX_ARC: "
                        + VERIFICATION_MAX_ERR_THRESHOLD_MAX_ARC);
    }

    /**
     * True when the checked button's role id equals cameraId; unknown button ids compare against
     * the main id.
     */
    private boolean isSelectedCamera(int checkedId) {
        boolean b;
        boolean b2 = true;
        switch (checkedId) {
            case R.id.open_camera_arcsoft_main:
                if (cameraId != mainCameraId) {
                    b2 = false;
                }
                return b2;
            case R.id.open_camera_arcsoft_tele:
                if (cameraId != teleCameraId) {
                    b2 = false;
                }
                return b2;
            case R.id.open_camera_arcsoft_wide:
                if (cameraId != wideCameraId) {
                    b = false;
                } else {
                    b = true;
                }
                return b;
            default:
                b = cameraId == mainCameraId;
                return b;
        }
    }

    /**
     * In dual mode the dual verification extra replaces the triple one, so the triple extra has no
     * effect there.
     */
    private void initIntentFlags() {
        Intent intent = getIntent();
        if (intent != null) {
            verificationMode = intent.getBooleanExtra(
                    "triple_camera_verification", false);
            modelTest = intent.getBooleanExtra(
                    "model_test", false);
            if (IS_DUAL) {
                verificationMode = intent.getBooleanExtra(
                        "dual_camera_verification", false);
            }
            CameraLog.info(
                    TAG,
                    "initIntent, mbInVerificationMode: "
                            + verificationMode
                            + ", mbInModelTest: "
                            + modelTest);
        }
    }

    private String getMainFileName() {
        return "Main.yuv";
    }

    /**
     * Raw file names depend on mCameraType; prepareOutputFiles deletes these before a run.
     */
    private String getTeleRawFileName() {
        if (8 == mCameraType) {
            return "/sdcard/dual_verification/RmwTele.yuv";
        }
        return "/sdcard/dual_verification/RmtTele.yuv";
    }

    private String getSubFileName() {
        return "Sub.yuv";
    }

    /**
     * Reads the whole stereo params file for the current type into calFileData, using available()
     * as the buffer size in one read. A missing file returns false. An empty file still returns
     * true, because reading into a zero-length array returns 0, not -1. The stream is closed on
     * success, on exception, and before any other Throwable is rethrown.
     */
    private boolean loadCalibrationData() {
        File file = new File(CALIBRATION_RESULT_SAVEDIR
                + getStereoParamsFileName());
        boolean loaded = false;
        if (file.exists()) {
            FileInputStream is = null;
            try {
                try {
                    is = new FileInputStream(file);
                    int length = is.available();
                    byte[] buffer = new byte[length];
                    if (is.read(buffer) != -1) {
                        this.calFileData = buffer;
                        loaded = true;
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                    }
                }
            } catch (Throwable th) {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e4) {
                        e4.printStackTrace();
                    }
                }
                throw th;
            }
        }
        return loaded;
    }

    /**
     * Dual mode has one file name; the three-camera flow keeps separate files for type 8 and type
     * 11.
     */
    private String getStereoParamsFileName() {
        String stereoParamsFileName = "stereoParams.bin";
        if (IS_DUAL) {
            stereoParamsFileName = "stereoParams.bin";
        } else if (8 == mCameraType) {
            stereoParamsFileName = "rmwStereoParams.bin";
        } else {
            stereoParamsFileName = "rmtStereoParams.bin";
        }
        return stereoParamsFileName;
    }

    /**
     * Chooses the verification CSV name from config for dual mode, type 8 or type 11.
     */
    private String getVerificationResultFileName() {
        String verificarionResultFileName;
        if (IS_DUAL) {
            verificarionResultFileName = ArcsoftConfig.verificationResultFile;
        } else if (8 == mCameraType) {
            verificarionResultFileName = ArcsoftConfig.rmwVerificationResultFile;
        } else {
            verificarionResultFileName = ArcsoftConfig.rmtVerificationResultFile;
        }
        return verificarionResultFileName;
    }

    private String getWideRawFileName() {
        return 8 == mCameraType ? "/sdcard/dual_calibration/RmwWide.yuv" : "/sdcard/dual_calibration/RmtWide.yuv";
    }

    /**
     * Chooses the calibration CSV name from config for dual mode, type 8 or type 11.
     */
    private String getCalibrationResultFileName() {
        String cameraResultFileName;
        if (IS_DUAL) {
            cameraResultFileName = ArcsoftConfig.calibrationResultFile;
        } else if (8 == mCameraType) {
            cameraResultFileName = ArcsoftConfig.rmwCalibrationResultFile;
        } else {
            cameraResultFileName = ArcsoftConfig.rmtCalibrationResultFile;
        }
        return cameraResultFileName;
    }

    /**
     * Maps a radio button to its role id, defaulting to main; the result is -1 if that role was
     * never discovered.
     */
    private void updateCameraIdFromType(int checkedId) {
        int type;
        switch (checkedId) {
            case R.id.open_camera_arcsoft_main:
                type =
                        mainCameraId;
                break;
            case R.id.open_camera_arcsoft_tele:
                type =
                        teleCameraId;
                break;
            case R.id.open_camera_arcsoft_wide:
                type =
                        wideCameraId;
                break;
            default:
                type =
                        mainCameraId;
                break;
        }
        this.cameraId = type;
    }

    /**
     * Handles MSG_ID_SWITCH_CAMERA. selectNextCamera checks the next radio button, and the radio
     * listener reopens the camera. A capture is then scheduled 3 s later, replacing any pending
     * one. On the last id the selection stays put but the capture is still scheduled.
     */
    private void showSuccessAndNext() {
        Toast.makeText(CameraArcSoftCalibrationSingleTest.this,
                R.string.test_suc, Toast.LENGTH_SHORT).show();
        selectNextCamera();

        if (eventHandler != null) {
            eventHandler.removeMessages(MSG_ID_TAKE_PICTURE);
            eventHandler.sendEmptyMessageDelayed(MSG_ID_TAKE_PICTURE,
                    KEY_TIME_AUTO_SWITCH_CAMERA);
        }
    }

    /**
     * Dispatches the five message ids to activity methods on the main looper and ignores any other
     * id.
     */
    private class ArcSoftHandler extends Handler {
        private ArcSoftHandler() {
        }

        private void handleArcSoftMessage(int msgId) {
            CameraLog.debug(CameraArcSoftCalibrationSingleTest.TAG, "handleArcSoftMessage, what: "
                    + msgId);
            switch (msgId) {
                case CameraArcSoftCalibrationSingleTest.MSG_ID_TAKE_PICTURE:
                    CameraArcSoftCalibrationSingleTest.this.takePicture();
                    return;
                case CameraArcSoftCalibrationSingleTest.MSG_ID_CALIBRATE_RESULT:
                    CameraArcSoftCalibrationSingleTest.this.showResultLabel();
                    return;
                case CameraArcSoftCalibrationSingleTest.MSG_ID_TAKE_PROCESSING:
                    CameraArcSoftCalibrationSingleTest.this.beginProcessing();
                    return;
                case CameraArcSoftCalibrationSingleTest.MSG_ID_TIMEOUT:
                    CameraArcSoftCalibrationSingleTest.this.handleTimeout();
                    return;
                case CameraArcSoftCalibrationSingleTest.MSG_ID_SWITCH_CAMERA:
                    CameraArcSoftCalibrationSingleTest.this.showSuccessAndNext();
                    return;
                default:
                    return;
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handleArcSoftMessage(msg.what);
        }
    }

    /**
     * Runs on the worker thread. It removes the timeout first so a finished run is not followed by
     * the timeout toast; a zero return goes to threshold checks, anything else to the
     * scene-failure dialog.
     */
    private void checkResult(int ret) {
        eventHandler.removeMessages(MSG_ID_TIMEOUT);
        if (ret == 0) {
            processResult();
        } else {
            showCheckFailure();
        }
        CameraLog.debug(TAG, "checkResult, ret: " + ret);
    }

    /**
     * indexOf returns -1 when cameraId is not listed, so the next index becomes 0 and the first id
     * is chosen. Example: ids [0, 2, 3] with cameraId 2 gives index 2 and camera 3. With cameraId
     * 3 the index equals the size and nothing changes.
     */
    private void selectNextCamera() {
        int index = cameraIds.indexOf(Integer.valueOf(cameraId)) + 1;
        if (index < cameraIds.size()) {
            cameraId = cameraIds.get(index).intValue();
            CameraLog.debug(
                    TAG,
                    "updateRadioView, mCameraId: "
                            + cameraId
                            + ", index:"
                            + index
                            + ", size:"
                            + cameraIds.size());
            if (cameraId == wideCameraId) {
                radioGroup.check(R.id.open_camera_arcsoft_wide);
            } else if (cameraId == teleCameraId) {
                radioGroup.check(R.id.open_camera_arcsoft_tele);
            } else {
                radioGroup.check(R.id.open_camera_arcsoft_main);
            }
        }
    }

    /**
     * ret 0 means the thresholds passed. After saving, dual mode and type 11 report success or
     * pass the model test, while type 8 continues through advanceAfterCalibration. All role
     * statuses become true; a save or threshold failure shows a dialog and marks them false.
     */
    private void handleVerificationResult(int ret) {
        if (ret == 0) {
            if (saveVerificationData()) {
                if (needsStereoParams()) {
                    if (modelTest) {
                        onTestPassed();
                    } else {
                        showVerificationSuccess();
                    }
                } else {
                    advanceAfterCalibration();
                }
                updateCameraStatus(true);
                return;
            }
            showVerificationSaveFailed();
        } else {
            showVerificationFailure();
        }
        updateCameraStatus(false);
    }

    /**
     * Needs a controller and a ready focus; checkFocusReady reschedules this method when focus is
     * not ready. In verification it also loads the stored calibration file, since
     * checkCalibrationDataExists fills calFileData as a side effect.
     */
    private void takePicture() {
        if (cameraController != null && checkFocusReady()) {
            String path = verificationMode ? VERIFICATION_RESULT_SAVEDIR
                    + "VeriPic.jpg" : CALIBRATION_RESULT_SAVEDIR
                    + "CaliPic.jpg";
            if (checkCalibrationDataExists()) {
                cameraController.takePicture(path);
            } else {
                CameraLog.debug(TAG, "handleTakePicture, Calibration data does not exist");
            }
        }
    }

    /**
     * Same pattern as verification: a save followed by success for dual mode or type 11, and by
     * advanceAfterCalibration for type 8.
     */
    private void handleCalibrationResult(int ret) {
        if (ret == 0) {
            if (saveCalibrationData()) {
                if (needsStereoParams()) {
                    showCalibrationSuccess();
                } else {
                    advanceAfterCalibration();
                }
                updateCameraStatus(true);
                return;
            }
            showCalibrationSaveFailure();
        } else {
            showCalibrationFailure();
        }
        updateCameraStatus(false);
    }

    /**
     * Always true in calibration mode. In verification it returns false and shows a dialog that
     * finishes the activity when no stored file for the current type can be read.
     */
    private boolean checkCalibrationDataExists() {
        if (verificationMode
                && !loadCalibrationData()) {
            CameraLog.debug(
                    TAG, "checkCalibrationData, It is not a verification mode or calibration data does not exist");
            showCalibrationFileMissing();
            return false;
        }
        return true;
    }

    /**
     * A camera listing exactly one AF mode, equal to 0, is treated as fixed focus and ready.
     * Otherwise the capture waits until afState is 2, re-posting itself every 3 s and replacing
     * any pending capture. A null mode array takes the polling path.
     */
    private boolean checkFocusReady() {
        CameraLog.debug(
                TAG,
                "checkFocus, mAfState: "
                        + afState
                        + ", mAECSettle: "
                        + aeSettled
                        + ", mbFristTakepic: "
                        + firstTakePicture);
        int[] availableAfModes =
                Camera2Characteristics.getAfModes(cameraId);
        if (availableAfModes == null || 1 != availableAfModes.length || availableAfModes[0] != 0) {
            if (2 == afState) {
                return true;
            }
            if (eventHandler != null) {
                eventHandler.removeMessages(MSG_ID_TAKE_PICTURE);
                eventHandler.sendEmptyMessageDelayed(MSG_ID_TAKE_PICTURE, MSG_TIME_CHECK_FOCUS);
            }
            return false;
        }
        CameraLog.warning(TAG, "checkFocus, Focus is fixed mode.");
        return true;
    }

    /**
     * More than one listener can post this message, so leftovers are removed before the run.
     * Clearing the ready flags starts the next capture set fresh, and buffers and thresholds are
     * prepared before the worker starts reading them. The 20 s watchdog starts last.
     */
    private void beginProcessing() {
        if (eventHandler != null) {
            eventHandler.removeMessages(MSG_ID_TAKE_PROCESSING);
        }
        this.mainImageReady = false;
        this.subImageReady = false;
        this.thirdImageReady = false;
        prepareCalibrationBuffers();
        startAlgorithmThread();
        eventHandler.removeMessages(MSG_ID_TIMEOUT);
        eventHandler.sendEmptyMessageDelayed(MSG_ID_TIMEOUT, TIME_OUT);
    }

    /**
     * A new thread runs each time, and the whole result path up to the dialog post runs on it.
     */
    private void startAlgorithmThread() {
        verificationHandler =
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (verificationMode) {
                                    runVerificationAlgo();
                                } else {
                                    runCalibrationAlgo();
                                }
                            }
                        });
        verificationHandler.start();
    }

    /**
     * Reads both frames from the calibration directory. In three-camera mode with type 11 the
     * second input is Third.yuv. The native call fills sterepParams and calibrationResult, and its
     * return code goes to checkResult.
     */
    private void runCalibrationAlgo() {
        if (mArcSoftJni == null) {
            CameraLog.error(TAG, "runArcSoftCalibrationAlgo, CameraArcSoftJNI is null");
            return;
        }
        String mainFileName = getMainFileName();
        String subFileName = getSubFileName();
        if (!IS_DUAL && 8 != mCameraType) {
            subFileName = "Third.yuv";
        }
        if (mainFileName == null || subFileName == null) {
            CameraLog.error(
                    TAG, "runArcSoftCalibrationAlgo, mainFileName or subFileName is null");
            return;
        }
        mArcSoftJni.setParams(CALIBRATION_RESULT_SAVEDIR + mainFileName,
                mainSize,
                CALIBRATION_RESULT_SAVEDIR + subFileName,
                subSize,
                getAlgoType());
        checkResult(mArcSoftJni.calibrate(sterepParams, calibrationResult));
    }

    /**
     * Mirrors calibration but reads from the verification directory and passes the loaded
     * calFileData; the native call fills verificationResult.
     */
    private void runVerificationAlgo() {
        if (mArcSoftJni == null) {
            CameraLog.error(TAG, "runArcSoftVerificationAlgo, CameraArcSoftJNI is null");
            return;
        }
        String mainFileName = getMainFileName();
        String subFileName = getSubFileName();
        if (!IS_DUAL && 8 != mCameraType) {
            subFileName = "Third.yuv";
        }
        if (mainFileName == null || subFileName == null) {
            CameraLog.error(
                    TAG, "runArcSoftVerificationAlgo, mainFileName or subFileName is null");
            return;
        }
        mArcSoftJni.setParams(VERIFICATION_RESULT_SAVEDIR + mainFileName,
                mainSize,
                VERIFICATION_RESULT_SAVEDIR + subFileName,
                subSize,
                getAlgoType());
        checkResult(mArcSoftJni.verify(calFileData, verificationResult));
    }

    /**
     * Turns the native output into 0 (pass) or 1 (fail) and routes it to the mode's handler.
     */
    private void processResult() {
        if (verificationMode) {
            handleVerificationResult(checkVerificationResult());
        } else {
            handleCalibrationResult(checkCalibrationResult());
        }
    }

    /**
     * The dialog names a fixed persist path and the three error values from the last check.
     */
    private void showVerificationSuccess() {
        String successInfo =
                getString(R.string.camera_result_saved_in)
                        + "/mnt/vendor/persist/camera/dual_calibration/\nmAvgError: "
                        + avgError
                        + "\nmMaxError: "
                        + maxError
                        + "\nmErrRange: "
                        + errRange;
        showResultDialog(
                getString(R.string.camera_verificate_success), successInfo);
    }

    private void showVerificationSaveFailed() {
        showResultDialog(
                getString(R.string.camera_verificate_failed),
                getString(R.string.camera_result_saved_failed));
    }

    /**
     * Appends one row to the local CSV, e.g. avg 1.5, max 3.2, range 2.0 becomes "SN,1.5,3.2,2.0,"
     * plus a newline. The same row, preceded by a header line, is passed to FileUtils.writeBytes
     * under dual_calibration/. Returns false on any exception after closing the writer.
     */
    private boolean saveVerificationData() {
        FileWriter fileWriter = null;
        try {
            String verificationResultFileName = getVerificationResultFileName();
            if (verificationResultFileName == null) {
                CameraLog.error(
                        TAG, "saveVerData, verificationResultFileName is null");
                return false;
            }
            File recordFile =
                    new File(VERIFICATION_RESULT_SAVEDIR
                            + verificationResultFileName);
            if (!recordFile.exists()) {
                recordFile.createNewFile();
            }
            fileWriter = new FileWriter(recordFile, true);
            StringBuffer stringBuffer = new StringBuffer("PCBSN, AvgError, MaxError, ErrorRange\n");
            String pcbsn = ExternFunction.getPCBNumber();
            fileWriter.append(pcbsn + ",");
            stringBuffer.append(pcbsn + ",");
            for (int i = 0; i < this.verificationResult.length; i++) {
                fileWriter.append(this.verificationResult[i] + ",");
                stringBuffer.append(this.verificationResult[i] + ",");
            }
            fileWriter.append("\n");
            byte[] writeContents = stringBuffer.append("\n").toString().getBytes();
            FileUtils.writeBytes("dual_calibration/" + verificationResultFileName,
                    writeContents,
                    0,
                    writeContents.length,
                    true);
            CameraLog.verbose(TAG, "saveVerData, success");
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        } catch (Exception e2) {
            e2.printStackTrace();
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
            return false;
        } catch (Throwable th) {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (Exception e4) {
                    e4.printStackTrace();
                }
            }
            throw th;
        }
    }

    /**
     * Reached after a type 8 stage passes. On the last listed camera it flips the type and re-runs
     * processing 100 ms later on the same saved frames; after a flip to 11, that means main plus
     * Third.yuv, and in verification the stored file for the new type must exist. Otherwise it
     * schedules a camera switch under autotest or shows success.
     */
    private void advanceAfterCalibration() {
        CameraLog.debug(TAG, "sendMessage2SwitchCamera, mCameraId: " + cameraId +
                ", cali success");

        ArrayList<Integer> arrayList = this.cameraIds;
        if (arrayList.get(arrayList.size() - 1).intValue() == cameraId) {
            CameraLog.debug(TAG, "sendMessage2SwitchCamera, single capture completed, do next cali, current camera type: " + mCameraType);
            // Example with ids [A, B, C] and C last: the type 8 run on main and sub passes, the
            // type flips to 11, and the second run uses main and Third.yuv and ends in a success
            // dialog.
            mCameraType = (mCameraType == 11) ? 8 : 11;
            if (checkCalibrationDataExists()) {
                eventHandler.sendEmptyMessageDelayed(MSG_ID_TAKE_PROCESSING, MSG_TIME_TAKEPICTURE);
            }
        } else if (eventHandler != null &&
                CameraConfig.getBoolean("com.oplus.engineercamera.configure.arcsoft.autotest.support")) {
            eventHandler.sendEmptyMessageDelayed(MSG_ID_SWITCH_CAMERA, MSG_TIME_SWITCH_CAMERA);
        } else {
            if (verificationMode) {
                showVerificationSuccess();
            } else {
                showCalibrationSuccess();
            }
        }
    }

    /**
     * True in dual mode or for any type other than 8, i.e. when this stage's result is final.
     */
    private boolean needsStereoParams() {
        if (IS_DUAL) {
            return true;
        } else {
            return 8 != mCameraType;
        }
    }

    /**
     * Lists each angle next to the limit it had to stay under, plus the two shifts.
     */
    private void showCalibrationFailure() {
        String title = getString(R.string.camera_calibrate_failed);
        String message =
                getString(R.string.camera_reason_of_failed)
                        + getString(R.string.camera_out_of_installation)
                        + "\n";
        showResultDialog(
                title,
                message
                        + "mYawValue (|x| < "
                        + CALIBRATION_YAW_THRESHOLD
                        + ") : "
                        + yawValue
                        + "\nmPitchValue (|x| < "
                        + CALIBRATION_PITCH_THRESHOLD
                        + ") : "
                        + pitchValue
                        + "\nmRollValue (|x| < "
                        + CALIBRATION_ROLL_THRESHOLD
                        + ") : "
                        + rollValue
                        + "\nmShiftX: "
                        + shiftX
                        + "\nmShiftY: "
                        + shiftY
                        + "\n");
    }

    private void showVerificationFailure() {
        String title = getString(R.string.camera_verificate_failed);
        String message =
                getString(R.string.camera_reason_of_failed)
                        + ": "
                        + getString(R.string.camera_verificate_out_of_limit)
                        + "\nmAvgError: "
                        + avgError
                        + ", mMaxError: "
                        + maxError
                        + ", mErrRange: "
                        + errRange;
        showResultDialog(title, message);
    }

    private void showCalibrationSaveFailure() {
        showResultDialog(
                getString(R.string.camera_calibrate_failed),
                getString(R.string.camera_result_saved_failed));
    }

    private void showCalibrationSuccess() {
        String path = "/mnt/vendor/persist/camera/dual_calibration/";
        String successInfo = getString(R.string.camera_result_saved_in) + path;
        showResultDialog(
                getString(R.string.camera_calibrate_success), successInfo);
    }

    /**
     * The stereo params file is deleted and rewritten on every run, while the result CSV is
     * appended to. Both are mirrored through FileUtils.writeBytes. The CSV row carries all
     * 26 values even though the header names fewer columns. An exception after the stereo write
     * returns false with that file already replaced.
     */
    private boolean saveCalibrationData() {
        String calibrationResultFileName = getCalibrationResultFileName();
        String stereoParamsFileName = getStereoParamsFileName();
        if (calibrationResultFileName == null || stereoParamsFileName == null) {
            CameraLog.error(
                    TAG, "saveCalData, calibrateResultFileName or stereoParamsFileName is null");
            return false;
        }
        File recordFile =
                new File(CALIBRATION_RESULT_SAVEDIR
                        + calibrationResultFileName);
        File stereoFile =
                new File(CALIBRATION_RESULT_SAVEDIR
                        + stereoParamsFileName);
        FileOutputStream os = null;
        FileWriter fileWriter = null;
        try {
            if (stereoFile.exists()) {
                stereoFile.delete();
            }
            stereoFile.createNewFile();
            os = new FileOutputStream(stereoFile);
            os.write(this.sterepParams);
            os.flush();
            FileUtils.writeBytes("dual_calibration/" + stereoParamsFileName,
                    this.sterepParams,
                    0,
                    this.sterepParams.length,
                    true);
            if (!recordFile.exists()) {
                recordFile.createNewFile();
            }
            fileWriter = new FileWriter(recordFile, true);
            StringBuffer stringBuffer =
                    new StringBuffer("PCBSN, UNUSED, ROTATION_X, ROTATION_Y, ROTATION_Z, SHIFT_X, SHIFT_Y\n");
            String pcbsn = ExternFunction.getPCBNumber();
            fileWriter.append(pcbsn + ",");
            stringBuffer.append(pcbsn + ",");
            for (int i = 0; i < this.calibrationResult.length; i++) {
                fileWriter.append(this.calibrationResult[i] + ",");
                stringBuffer.append(this.calibrationResult[i] + ",");
            }
            fileWriter.append("\n");
            byte[] writeContents = stringBuffer.append("\n").toString().getBytes();
            FileUtils.writeBytes("dual_calibration/" + calibrationResultFileName,
                    writeContents,
                    0,
                    writeContents.length,
                    true);
            try {
                os.close();
                fileWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } catch (Exception e2) {
            e2.printStackTrace();
            try {
                if (os != null) {
                    os.close();
                }
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (Exception e3) {
                e3.printStackTrace();
            }
            return false;
        } catch (Throwable th) {
            try {
                if (os != null) {
                    os.close();
                }
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (Exception e4) {
                e4.printStackTrace();
            }
            throw th;
        }
    }

    /**
     * Sets avg, max and range from verificationResult. With default thresholds, avg 5 and max 9
     * lie inside (0,8) and (0,11) and pass. Avg 10 and max 20 miss that window but lie inside
     * (0,32) and (0,42), so errRange decides: 5 passes and 15 fails. Avg 40 fails outright. A
     * bound equal to a limit counts as outside.
     */
    private int checkVerificationResult() {
        avgError = verificationResult[0];
        maxError = verificationResult[1];
        errRange = verificationResult[2];
        CameraLog.debug(
                TAG,
                "checkVelResultValue, mAvgError: "
                        + avgError
                        + ", mMaxError: "
                        + maxError
                        + ", mErrRange: "
                        + errRange);
        if (avgError <= VERIFICATION_AVG_ERR_THRESHOLD_MIN || avgError >= VERIFICATION_AVG_ERR_THRESHOLD_MAX || maxError <= VERIFICATION_MAX_ERR_THRESHOLD_MIN || maxError >= VERIFICATION_MAX_ERR_THRESHOLD_MAX) {
            if (avgError <= VERIFICATION_AVG_ERR_THRESHOLD_MIN_ARC || avgError >= VERIFICATION_AVG_ERR_THRESHOLD_MAX_ARC || maxError <= VERIFICATION_MAX_ERR_THRESHOLD_MIN_ARC || maxError >= VERIFICATION_MAX_ERR_THRESHOLD_MAX_ARC) {
                return 1;
            }
            if (errRange <= VERIFICATION_ERR_RGE_THRESHOLD_MIN || errRange >= VERIFICATION_ERR_RGE_THRESHOLD_MAX) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Index 0 and indices 7 to 24 are not read, and shiftZ and yAxisError are only logged. Yaw
     * 1.2, pitch -0.5 and roll 0.3 with limits of 3 return 0. Any angle exactly 0 or with a
     * magnitude at or above its limit returns 1.
     */
    private int checkCalibrationResult() {
        yawValue = calibrationResult[1];
        pitchValue = calibrationResult[2];
        rollValue = calibrationResult[3];
        shiftX = calibrationResult[4];
        shiftY = calibrationResult[5];
        shiftZ = calibrationResult[6];
        yAxisError = calibrationResult[25];
        CameraLog.debug(
                TAG,
                "checkCalResultValue, mYawValue: "
                        + yawValue
                        + ", mPitchValue: "
                        + pitchValue
                        + ", mRollValue: "
                        + rollValue
                        + ", mShiftX: "
                        + shiftX
                        + ", mShiftY: "
                        + shiftY
                        + ", mShiftZ: "
                        + shiftZ
                        + ", mYaxis_error: "
                        + yAxisError);
        return (Math.abs(yawValue) > 0.0d
                        && Math.abs(yawValue) < CALIBRATION_YAW_THRESHOLD
                        && Math.abs(pitchValue) > 0.0d
                        && Math.abs(pitchValue) < CALIBRATION_PITCH_THRESHOLD
                        && Math.abs(rollValue) > 0.0d
                        && Math.abs(rollValue) < CALIBRATION_ROLL_THRESHOLD)
                ? 0
                : 1;
    }

    private void showCalibrationSceneError() {
        showResultDialog(
                getString(R.string.camera_calibrate_failed),
                getString(R.string.camera_wrong_calibration_scene_tip));
    }

    /**
     * Native call failed: shows the mode's scene dialog and marks every role as failed.
     */
    private void showCheckFailure() {
        if (verificationMode) {
            showVerificationFailed();
        } else {
            showCalibrationSceneError();
        }
        updateCameraStatus(false);
    }

    /**
     * quitSafely lets callbacks already queued finish; the handlers are cleared so later code sees
     * the threads as gone.
     */
    public void stopBackgroundThreads() {
        if (this.wideHandlerThread != null) {
            CameraLog.debug(TAG, "stopWideBackgroundThread");
            this.wideHandlerThread.quitSafely();
            this.wideHandlerThread = null;
            this.wideBackgroundHandler = null;
        }
        if (this.teleHandlerThread != null) {
            CameraLog.debug(TAG, "stopTeleBackgroundThread");
            this.teleHandlerThread.quitSafely();
            this.teleHandlerThread = null;
            this.teleBackgroundHandler = null;
        }
    }

    /**
     * Interrupts a running algorithm thread before the activity is closed.
     */
    @Override
    public void onBackPressed() {
        if (this.verificationHandler != null) {
            this.verificationHandler.interrupt();
            this.verificationHandler = null;
        }
        super.onBackPressed();
    }

    /**
     * Order matters: objects, intent flags, ids, views that need the ids, the controller, sizes,
     * then threads before the readers that use them. The camera itself opens in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(128, 128);
        setContentView(R.layout.camera_arcsoft_calibration_single_test);
        initObjects();
        initIntentFlags();
        initCameraIdFromIntent();
        initViews();
        initTitle();
        createCameraController();
        loadImageSizes();
        configureJniSize();
        startBackgroundThreads();
        createImageReaders();
        prepareOutputFiles();
    }

    /**
     * Releases the controller before closing the readers it captures into, then stops the threads
     * that deliver their callbacks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.cameraController != null) {
            this.cameraController.release();
            this.cameraController = null;
        }
        closeImageReaders();
        stopBackgroundThreads();
    }

    /**
     * Pauses the camera and drops pending capture, processing, timeout and result-label messages;
     * MSG_ID_SWITCH_CAMERA is not removed here.
     */
    @Override
    protected void onPause() {
        if (this.cameraController != null) {
            this.cameraController.onPause();
        }
        this.eventHandler.removeMessages(MSG_ID_TAKE_PROCESSING);
        this.eventHandler.removeMessages(MSG_ID_CALIBRATE_RESULT);
        this.eventHandler.removeMessages(MSG_ID_TIMEOUT);
        this.eventHandler.removeMessages(MSG_ID_TAKE_PICTURE);
        super.onPause();
    }

    /**
     * Opens the current camera on every resume, including the first after onCreate, and rebuilds
     * the readers when the controller reports one missing.
     */
    @Override
    protected void onResume() {
        CameraLog.debug(
                TAG, "onResume, mbVerificationMode: " + verificationMode);
        if (cameraController != null) {
            if (cameraController.isSlotReaderMissing()) {
                createImageReaders();
                CameraLog.debug(TAG, "onResume, initImageReader");
            }
            setImageReaderToManager();
            setCameraParamsToManager();
            cameraController.setCameraId(String.valueOf(cameraId));
            cameraController.openCamera(String.valueOf(cameraId));
        }
        super.onResume();
    }

    /**
     * Records the overall result as soon as the activity stops and finishes it, so leaving the
     * screen ends the test. Outside model test, pass writes item 78 as result 1, and anything else
     * as result 3.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (allCamerasPassed()) {
            if (modelTest) {
                onTestPassed();
            } else {
                saveSingleItemResult(78, 1);
                finish();
            }
        } else if (modelTest) {
            onTestFailed();
        } else {
            saveSingleItemResult(78, 3);
            finish();
        }
    }

}
