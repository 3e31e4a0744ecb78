/*
 * Runs a factory check of the two rear cameras. It captures one raw frame from each, saves it as a
 * bitmap on external storage, then passes both bitmaps and the two autofocus DAC values to a
 * native alignment precision test that reports pass or fail. onCreate reads the frame sizes and
 * sets up the camera controller and worker threads. onResume builds the two image readers before
 * the camera is resumed. The capture button, or its broadcast, fills the files and the DAC values.
 * The calculation button then runs the test on its own thread and shows the result on the UI
 * thread.
 */
package com.oppo.engineermode.camera.dualtest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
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
import android.text.TextUtils;
import android.util.Size;
import android.util.Xml;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.oplus.engineercamera.callback.CaptureCallback;
import com.oplus.engineercamera.utils.ImageProcessingUtilJNI;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.session.CaptureKeys;
import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.toftest.AlignPreInput;
import com.oppo.engineermode.camera.toftest.AlignPreReport;
import com.oppo.engineermode.camera.toftest.TOFTriVerificationJNI;
import com.oppo.engineermode.camera.utils.AndroidTestHelper;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.util.ExternFunction;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;

import org.xmlpull.v1.XmlPullParser;

public class CameraDualVerificationTest extends Activity {
    private static final String TAG = "CameraDualVerificationTest";
    private static final String SDCARD_DUAL_VERIFICATION_PATH = "/sdcard/dual_verification/";
    private static final String DUAL_VERIFICATION_CONFIGURE = "AlignPreConfig.xml";
    private static final String STEREO_PARAMS_PATH = "/sdcard/dual_calibration/stereoParams.bin";
    private static final String STEREO_PARAMS_COPY_PATH = "/sdcard/tof_verification/stereoParams.bin";
    private static final String DUAL_CAM_DEF_BIN_PATH = "persist/camera/dualcam_def_cal.bin";
    private static final String DUAL_CAM_DEF_BIN_COPY_PATH = "/sdcard/tof_verification/dualcam_def_cal.bin";
    private static final String CHMOD_777 = "chmod 777";
    private static final int IMAGE_PROCESSING_OUT_FORMAT = 0;

    private static final int MSG_CALCULATION = 0;

    private static final int DAC_STATUS_UNASSIGNED = -1;
    private static final int DAC_STATUS_ASSIGNING = 0;
    private static final int DAC_STATUS_ASSIGNED = 1;

    private static final String HANDLER_THREAD_NAME = "dual verification calculate thread";

    /**
     * Result seen from outside the activity: -1 while unknown or running, 1 after a pass, 0 after
     * a fail. A calculation click resets it to -1.
     */
    public static int sTestPass = -1;

    private TextureView mTextureView = null;
    /**
     * Passed to raw2rgb as its output format argument. It stays 10 unless the raw12 platform
     * option is set in onCreate, which makes it 12.
     */
    private int mImageProcessingOutFormat = 10;
    private CameraController mCameraManager = null;
    /**
     * Moves from UNASSIGNED to ASSIGNING on each capture click, then to ASSIGNED after the next
     * completed preview result. Nothing sets it back to UNASSIGNED.
     */
    private int mInitializedDacState = DAC_STATUS_UNASSIGNED;
    /**
     * Both DAC values start at 0. readAfDac overwrites them before each preview, and the preview
     * callback overwrites them after a capture. doVerification reads them on the calculation
     * thread as the AF codes.
     */
    private int mMainCameraDacValue = 0;
    private int mSubCameraDacValue = 0;
    /**
     * Filled from configuration in onCreate. They must be set before onResume calls
     * initImageReader, because the readers are sized from them and raw2rgb uses them to read the
     * raw files.
     */
    private int mWidePicWidth = 0;
    private int mWidePicHeight = 0;
    private int mTelePicWidth = 0;
    private int mTelePicHeight = 0;

    private Button mCapture = null;
    private Button mCalculation = null;
    private TextView mResultView = null;

    private MMIReceiver mMmiReceiver = null;
    private Handler mCalculateHandler = null;
    private HandlerThread mCalculateHandlerThread = null;
    private Activity mActivity = null;

    // error message of raw to RGB conversion
    private String errMsg = "";

    private ImageProcessingUtilJNI mImageProcessingUtilJNI = null;
    private HandlerThread mRgbBackgroundThread;
    private Handler mRgbBackgroundHandler;
    private HandlerThread mTeleBackgroundThread;
    private Handler mTeleBackgroundHandler;

    /**
     * initial calculate thread
     */
    private void initCaculateHandlerThread() {
        // The thread and its handler are created only once, so a second call reuses both.
        if (mCalculateHandlerThread == null) {
            mCalculateHandlerThread = new HandlerThread(HANDLER_THREAD_NAME);
            mCalculateHandlerThread.start();
        }
        if (mCalculateHandler == null) {
            mCalculateHandler = new Handler(mCalculateHandlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case MSG_CALCULATION:
                            // The native test blocks this worker thread, not the UI. A result of 0
                            // counts as a pass. Any other value is a fail, shown after the fail
                            // text, so a result of 3 displays the fail string followed by " 3".
                            final int result = doVerification();
                            boolean toolsTestResult = false;
                            if (0 == result) {
                                toolsTestResult = true;
                            } else {
                                toolsTestResult = false;
                            }
                            // The test helper gets the boolean outcome here, on the worker thread,
                            // before the UI thread updates the view.
                            AndroidTestHelper.dispatchStatus(toolsTestResult);
                            // View changes must run on the UI thread, so the pass or fail text and
                            // sTestPass are set inside a posted Runnable.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (0 == result) {
                                        sTestPass = 1;
                                        mResultView.setText(getResources().getString(R.string.pass));
                                    } else {
                                        sTestPass = 0;
                                        mResultView.setText(getResources().getString(R.string.fail)
                                                + " " + result);
                                    }
                                }
                            });
                            break;
                    }
                }
            };
        }
    }

    /**
     * Builds one RAW_SENSOR reader per camera, each holding up to 3 images, with its listener
     * running on its own background handler. It then binds the two readers to the dual camera.
     */
    private void initImageReader() {
        //rgb callback
        ImageReader rgbYuvImageReader = ImageReader.newInstance(mWidePicWidth, mWidePicHeight,
                ImageFormat.RAW_SENSOR, 3);
        rgbYuvImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {

                CameraLog.debug(TAG, "onImageAvailable, rgbYuv image avaible listener");
                Image image = null;
                String logStr = "";
                // If no image is available, the listener only logs and writes no file.
                if ((image = reader.acquireNextImage()) == null) {
                    logStr = "onImageAvailable, image is null, so return";
                } else {
                    // Copies all remaining bytes of plane 0 into a plain array, so the data can be
                    // written out after the buffer is read.
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] data = new byte[buffer.remaining()];
                    buffer.get(data, 0, data.length);
                    // In Android test mode, the file names and frame size are reported first, and
                    // the raw data goes to a file with a "test_" prefix. Otherwise it goes to
                    // RGB.raw, the path raw2rgb converts next.
                    if (AndroidTestHelper.needAndroidTest) {
                        AndroidTestHelper.dispatchResult(SDCARD_DUAL_VERIFICATION_PATH, "RGB.raw", mWidePicWidth, mWidePicHeight, "RGB.bmp");
                        CameraUtils.dumpPreview(data, SDCARD_DUAL_VERIFICATION_PATH + "test_" + "RGB.raw");
                    } else {
                        CameraUtils.dumpPreview(data, SDCARD_DUAL_VERIFICATION_PATH + "RGB.raw");
                    }
                    // Converts RGB.raw at the wide frame size into RGB.bmp, the file
                    // doVerification passes as szRgb1CamFile.
                    ImageProcessingUtilJNI.raw2rgb(
                            SDCARD_DUAL_VERIFICATION_PATH + "RGB.raw",
                            mWidePicWidth,
                            mWidePicHeight,
                            0,
                            mImageProcessingOutFormat,
                            SDCARD_DUAL_VERIFICATION_PATH + "RGB.bmp",
                            errMsg
                    );
                    // Closing the image frees one of the reader's 3 slots. Without it, later
                    // frames could not be acquired.
                    image.close();
                    mCameraManager.setRecordState(1);
                    logStr = "onImageAvailable, rgbYuv errMsg: " + errMsg;
                }
                CameraLog.info(TAG, logStr);
            }
        }, mRgbBackgroundHandler);

        //tele callback
        ImageReader teleYuvImageReader = ImageReader.newInstance(mTelePicWidth, mTelePicHeight,
                ImageFormat.RAW_SENSOR, 3);
        // Same steps as the wide reader, but at the tele frame size. The files are IR.raw and
        // IR.bmp, and doVerification reads IR.bmp as szTeleCamFile.
        teleYuvImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {

                CameraLog.debug(TAG, "onImageAvailable, teleYuv image avaible listener");
                Image image = null;
                String logStr = "";
                if ((image = reader.acquireNextImage()) == null) {
                    logStr = "onImageAvailable, image is null, so return";
                } else {

                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] data = new byte[buffer.remaining()];
                    buffer.get(data, 0, data.length);
                    if (AndroidTestHelper.needAndroidTest) {
                        AndroidTestHelper.dispatchResult(SDCARD_DUAL_VERIFICATION_PATH, "IR.raw", mTelePicWidth, mTelePicHeight, "IR.bmp");
                        CameraUtils.dumpPreview(data, SDCARD_DUAL_VERIFICATION_PATH + "test_" + "IR.raw");
                    } else {
                        CameraUtils.dumpPreview(data, SDCARD_DUAL_VERIFICATION_PATH + "IR.raw");
                    }
                    ImageProcessingUtilJNI.raw2rgb(
                            SDCARD_DUAL_VERIFICATION_PATH + "IR.raw",
                            mTelePicWidth,
                            mTelePicHeight,
                            0,
                            mImageProcessingOutFormat,
                            SDCARD_DUAL_VERIFICATION_PATH + "IR.bmp",
                            errMsg
                    );
                    image.close();
                    mCameraManager.setRecordState(1);
                    logStr = "onImageAvailable, teleYuv errMsg: " + errMsg;


                }
                CameraLog.info(TAG, logStr);
            }
        }, mTeleBackgroundHandler);

        // When physical-id support is configured, the wide reader is bound to the main physical id
        // and the tele reader to the sub physical id of the dual rear logical camera. Otherwise
        // both readers are handed over in that same order.
        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.dual.physicalid.support")) {

            String[] physicalIds = Camera2Characteristics.getPhysicalCameraIds(
                    String.valueOf(Camera2Characteristics.getDualRearCameraId()));
            String mainId = Camera2Characteristics.getMainPhysicalId(physicalIds);
            String subId = Camera2Characteristics.getSubPhysicalId(physicalIds);
            mCameraManager.setSlotConfig(mainId, rgbYuvImageReader, subId, teleYuvImageReader);
            CameraLog.debug(TAG, "initImageReader, mainId: " + mainId + ", subId: " + subId);

        } else {

            mCameraManager.setSlotImageReaders(rgbYuvImageReader, teleYuvImageReader);

        }
    }

    private void initTextureView() {
        mTextureView = new TextureView(this);
        FrameLayout layout = (FrameLayout) findViewById(R.id.camera_preview_layout);
        int width = CameraUtils.getScreenWidth(this);
        // Keeps a 4:3 portrait preview. A screen 1080 pixels wide gives a height of (int)(4 *
        // 360.0) = 1440.
        int height = (int) (4 * (width / 3.0f));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layout.addView(mTextureView, layoutParams);
    }

    /**
     * Reads the two DAC values from the calibration CameraParams.xml, taking the text of each
     * Param element whose name attribute matches. Any exception, such as a missing file or a
     * non-numeric value, is only logged. A value parsed before the failure is kept, and the other
     * keeps its earlier value.
     */
    private void readAfDac() {

        try (FileInputStream is = new FileInputStream("/sdcard/dual_calibration/CameraParams.xml")) {

            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setInput(is, "utf-8");
            int evtType = xmlParser.getEventType();
            String tag;
            while (evtType != XmlPullParser.END_DOCUMENT) {
                // getName is null for non-tag events, but only START_TAG events use it, so the
                // null is never compared.
                tag = xmlParser.getName();
                switch (evtType) {
                    case XmlPullParser.START_TAG:
                        if ("Param".equals(tag)) {
                            String nameAttribute = xmlParser.getAttributeValue(null, "name");
                            if ("MainCameraDacValue".equals(nameAttribute)) {
                                // nextText leaves the parser on the END_TAG, and the next() call
                                // at the end of the loop moves past it.
                                mMainCameraDacValue = Integer.parseInt(xmlParser.nextText());
                            } else if ("SubCameraDacValue".equals(nameAttribute)) {
                                mSubCameraDacValue = Integer.parseInt(xmlParser.nextText());
                            }
                        }
                        break;
                }
                evtType = xmlParser.next();
            }

        } catch (Exception e) {
            CameraLog.debugWithThrowable(TAG, "readAfDac exception", e);
        }
    }

    /**
     * Called from onResume and undone in onPause, so capture, calculation and exit broadcasts are
     * handled only while the activity is in the foreground.
     */
    private void registerMmiReceiver() {
        CameraLog.info(TAG, "registerMmiReceiver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.oplus.engineercamera.action.DUAL_VERIFICATION_NEAR_CAPTURE");
        intentFilter.addAction("com.oplus.engineercamera.action.DUAL_VERIFICATION_NEAR_CALCULATION");
        intentFilter.addAction("com.oplus.engineercamera.action.EXIT");
        mMmiReceiver = new MMIReceiver();
        registerReceiver(mMmiReceiver, intentFilter);
    }


    /**
     * Hooks into the controller's request building. Only the preview and capture hooks change
     * requests. The others only log or do nothing.
     */
    private CaptureCallback mOnCameraStateListener = new CaptureCallback() {

        @Override
        public void onBeforeOpenCamera(String cameraId) {

        }

        @Override
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.error(TAG, "onFailOpenCamera");
        }

        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder builder) {
            // Rereads the XML DAC values before each preview. If the request has a vendor key
            // whose name contains the AF DAC set key, autofocus is turned off and the main and sub
            // values are written to that key as a two-element array. With no such key, the request
            // is left unchanged.
            CameraLog.info(TAG, "onBeforePreview");
            readAfDac();
            CaptureRequest mRequest = builder.build();
            for (CaptureRequest.Key<?> key : mRequest.getKeys()) {
                String keyStr = key.getName();
                if (keyStr.contains("com.oplus.af.set.dac.value")) {
                    try {
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                        builder.set((CaptureRequest.Key<int[]>) key, new int[]{mMainCameraDacValue, mSubCameraDacValue});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    CameraLog.info(TAG, "onBeforePreview, mMainCameraDacValue: " + mMainCameraDacValue +
                            ", mSubCameraDacValue: " + mSubCameraDacValue);
                }
            }
        }

        @Override
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder builder) {

        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onPreviewDone");
        }

        @Override
        public void onVideoDone(String cameraId, CaptureRequest.Builder builder) {

        }

        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onBeforeCapture");
            // Only in test mode, the capture request gets a REQUEST_KEY value of {10}.
            if (CameraUtils.isTestModeEnabled()) {
                builder.set(CaptureKeys.REQUEST_KEY, new int[]{10});
            }
        }

        @Override
        public void onCaptureDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onCaptureDone");
        }

    };

    /**
     * after a capture click, takes the AF DAC values reported by the next completed preview frame
     */
    private CameraCaptureSession.CaptureCallback mPreviewCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                TotalCaptureResult result) {
            // Acts only on the first completed result after a capture click. The DAC values are
            // taken from the first and second elements of the vendor AF DAC result key. The state
            // becomes ASSIGNED even if the key is absent, and then the earlier values stay.
            if (mInitializedDacState == DAC_STATUS_ASSIGNING) {
                for (CaptureResult.Key<?> key : result.getKeys()) {
                    if (key.getName().contains("com.oplus.af.dac.value") && result.get(key) != null
                            && ((int[]) result.get(key)).length > 0) {
                        mMainCameraDacValue = ((int[]) result.get(key))[0];
                        mSubCameraDacValue = ((int[]) result.get(key))[1];
                        CameraLog.info(TAG, "onCaptureCompleted, mMainCameraDacValue: " + mMainCameraDacValue +
                                ", mSubCameraDacValue: " + mSubCameraDacValue);
                    }
                }
                mInitializedDacState = DAC_STATUS_ASSIGNED;
            }
        }
    };


    /**
     * runs the dual camera alignment precision test
     * return: 0: verification passed
     */
    public int doVerification() {


        // Points the native test at the two bitmaps, the config XML and the report directory. The
        // TOF and depth inputs are only the directory, and the TOF image count is 0. The stereo
        // parameters come from the calibration bin file rather than the inline string, with the
        // two DAC values as AF codes and test type 1.
        AlignPreInput input = new AlignPreInput();
        input.szRgb1CamFile = SDCARD_DUAL_VERIFICATION_PATH + "RGB.bmp";
        input.szTeleCamFile = SDCARD_DUAL_VERIFICATION_PATH + "IR.bmp";
        input.szTofCamFile = SDCARD_DUAL_VERIFICATION_PATH;
        input.szDepthImgFile = SDCARD_DUAL_VERIFICATION_PATH;
        input.szConfigFile = SDCARD_DUAL_VERIFICATION_PATH + DUAL_VERIFICATION_CONFIGURE;
        input.szReportPath = SDCARD_DUAL_VERIFICATION_PATH;
        input.phoneID = ExternFunction.getPCBNumber();
        input.arrchCamStereoParams = "";
        input.szCamStereoParamsBinFile = STEREO_PARAMS_PATH;
        input.nTofImgCnt = 0;
        input.nRGB1AFCode = mMainCameraDacValue;
        input.nTELEAFCode = mSubCameraDacValue;
        input.nAlignTestType = 1;

        // The report fields start at zero and are given to the native call alongside the input.
        AlignPreReport report = new AlignPreReport();
        report.dDepthAccStd = 0.0;
        report.dDepthAccAve = 0.0;
        report.dDepthAccMax = 0.0;
        report.dVdirectErrStd = 0.0;
        report.dVdirectErrAve = 0.0;
        report.dVdirectErrMax = 0.0;

        TOFTriVerificationJNI TOFTriVerificationJNI = new TOFTriVerificationJNI();
        // The native return value is the verification result, where 0 means pass, as interpreted
        // by the calculation handler.
        return TOFTriVerificationJNI.AlignPrecisionTest(input, report);
    }

    /**
     * @param intent get intent
     */
    protected void handleBroadcast(Intent intent) {
        // Maps each automation broadcast onto the same button click path as a touch. Exit finishes
        // the activity, and any other action is only logged.
        String action = intent.getAction();
        CameraLog.info(TAG, "handleBroadcast, action: " + action);
        if (TextUtils.equals(action, "com.oplus.engineercamera.action.DUAL_VERIFICATION_NEAR_CAPTURE")) {
            mCapture.performClick();
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.DUAL_VERIFICATION_NEAR_CALCULATION")) {
            mCalculation.performClick();
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.EXIT")) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_dual_verification_test);
        mActivity = this;
        mImageProcessingUtilJNI = new ImageProcessingUtilJNI();

        // Creates the output directory when nothing exists there, or when a plain file sits at
        // that path.
        File resultFile = new File(SDCARD_DUAL_VERIFICATION_PATH);
        if (!resultFile.exists() || resultFile.isFile()) {
            resultFile.mkdirs();
        }

        File testConfig = new File(SDCARD_DUAL_VERIFICATION_PATH + DUAL_VERIFICATION_CONFIGURE);
        // The configuration is copied from assets only when absent, so an existing
        // AlignPreConfig.xml on storage is kept as is.
        if (!testConfig.exists()) {
            CameraUtils.copyAssetFile(this, "tof_align_param", DUAL_VERIFICATION_CONFIGURE,
                    SDCARD_DUAL_VERIFICATION_PATH);
        }
        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.platform.use.raw12")) {
            mImageProcessingOutFormat = 12;
        }
        Size widePicSize = CameraConfig.getSize("com.oplus.engineercamera.configure.calibration.rear.size");
        mWidePicWidth = widePicSize.getWidth();
        mWidePicHeight = widePicSize.getHeight();
        Size telePicSize = CameraConfig.getSize("com.oplus.engineercamera.configure.calibrate.second.rear.size");
        mTelePicWidth = telePicSize.getWidth();
        mTelePicHeight = telePicSize.getHeight();
        initTextureView();
        mResultView = (TextView) findViewById(R.id.dual_camera_verification_result);
        // The controller is given the texture view created just above and the preview callback
        // that captures DAC values.
        mCameraManager = new CameraController(this, mTextureView, null, null, mPreviewCallback);
        mCameraManager.setCallbackListener(mOnCameraStateListener);
        mCameraManager.setOperationMode(36865);
        // Both the calculation thread and the reader threads must exist before onResume, because
        // initImageReader and the calculation button use their handlers.
        initCaculateHandlerThread();
        startBackgroundThread();

        mCapture = (Button) findViewById(R.id.tof_verificate_capture);
        mCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Arms the preview callback to capture the DAC values of the next completed frame,
                // then asks the controller for a picture saved as N.jpg.
                mInitializedDacState = DAC_STATUS_ASSIGNING;
                mCameraManager.takePicture(SDCARD_DUAL_VERIFICATION_PATH + "N.jpg");
            }
        });

        mCalculation = (Button) findViewById(R.id.tof_verificate_calculation);
        mCalculation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mResultView.setText(getResources().getString(R.string.camera_verification_result));
                sTestPass = -1;
                // Removing a queued run first means repeated clicks leave at most one pending
                // calculation behind the one already running.
                mCalculateHandler.removeMessages(MSG_CALCULATION);
                mCalculateHandler.sendEmptyMessage(MSG_CALCULATION);
            }
        });
        AndroidTestHelper.readAndroidTestFlag(getIntent());
    }

    @Override
    protected void onDestroy() {
        // Stops the two reader threads and lets the calculation thread exit after its queued work,
        // then releases the camera controller.
        stopBackgroundThread();
        if (mCalculateHandlerThread != null) {
            mCalculateHandlerThread.quitSafely();
        }
        if (mCameraManager != null) {
            mCameraManager.release();
            mCameraManager = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is dropped before the controller pauses, so no broadcast can trigger a
        // capture or calculation while paused.
        unregisterMmiRegister();
        if (mCameraManager != null) {
            mCameraManager.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerMmiReceiver();
        if (mCameraManager != null) {
            // Fresh readers are built on every resume and handed to the controller before its
            // camera id is set and it is resumed.
            initImageReader();
            mCameraManager.setCameraId(String.valueOf(Camera2Characteristics.getDualRearCameraId()));
            mCameraManager.onResume();
        }
    }

    /**
     * Creates one looper thread per reader, so the two cameras' raw dumps and conversions run
     * apart from each other and from the UI.
     */
    public void startBackgroundThread() {
        CameraLog.debug(TAG, "startDualBackgroundThread");
        mRgbBackgroundThread = new HandlerThread("CameraRgbBackground");
        mRgbBackgroundThread.start();
        mRgbBackgroundHandler = new Handler(mRgbBackgroundThread.getLooper());

        mTeleBackgroundThread = new HandlerThread("CameraTeleBackground");
        mTeleBackgroundThread.start();
        mTeleBackgroundHandler = new Handler(mTeleBackgroundThread.getLooper());
    }

    /**
     * Clears each thread and handler after quitting, so a second call does nothing. Only onCreate
     * starts the threads again.
     */
    public void stopBackgroundThread() {
        if (mRgbBackgroundThread != null) {
            CameraLog.debug(TAG, "stopRgbBackgroundThread");
            mRgbBackgroundThread.quitSafely();
            mRgbBackgroundThread = null;
            mRgbBackgroundHandler = null;
        }
        if (mTeleBackgroundThread != null) {
            CameraLog.debug(TAG, "stopTeleBackgroundThread");
            mTeleBackgroundThread.quitSafely();
            mTeleBackgroundThread = null;
            mTeleBackgroundHandler = null;
        }
    }

    /**
     * The null check and reset let onPause run repeatedly without unregistering the same receiver
     * twice.
     */
    public void unregisterMmiRegister() {
        CameraLog.info(TAG, "unregisterMmiRegister");
        if (null != mMmiReceiver) {
            unregisterReceiver(mMmiReceiver);
            mMmiReceiver = null;
        }
    }

    /**
     * Forwards each received intent to handleBroadcast, which decides what to do with it.
     */
    private class MMIReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            CameraLog.info(TAG, "MMIReceiver, onReceive action: " + intent.getAction());
            handleBroadcast(intent);
        }
    }
}
