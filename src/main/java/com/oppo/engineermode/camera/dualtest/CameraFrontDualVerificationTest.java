/*
 * Runs a front dual-camera verification screen that captures one raw frame from each of two front
 * sensors, converts them to BMP files and checks their alignment through a native test. onCreate
 * wires a CameraController to a TextureView, this class's capture callbacks and two background
 * threads; onResume attaches two RAW_SENSOR ImageReaders whose listeners write RGB.raw/RGB.bmp and
 * IR.raw/IR.bmp under /sdcard/dual_verification/. The capture button arms DAC tracking and takes a
 * picture, and mPreviewCallback then records the focus DAC pair from the next completed result.
 * The calculation button posts work to a separate thread that feeds the BMPs, the DAC pair and the
 * on-card config to AlignPrecisionTest, then shows pass or fail. Broadcasts can press either
 * button or close the screen.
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
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class CameraFrontDualVerificationTest extends Activity {
    private static final String TAG = "CameraFrontDualVerificationTest";
    private static final String DUAL_VERIFICATION_CONFIGURE = "AlignPreConfig.xml";
    private TextureView mTextureView = null;
    private CameraController mCameraManager = null;
    /**
     * Tracks whether mMainCameraDacValue and mSubCameraDacValue should be refreshed from capture
     * results: the capture button sets ASSIGNING and the first completed result after that moves
     * it to ASSIGNED.
     */
    private int mInitializedDacState = DAC_STATUS_UNASSIGNED;
    private static final int DAC_STATUS_UNASSIGNED = -1;
    private static final int DAC_STATUS_ASSIGNING = 0;
    private static final int DAC_STATUS_ASSIGNED = 1;

    private MMIReceiver mMmiReceiver = null;
    private static final int MSG_CALCULATION = 0;
    private static final String HANDLER_THREAD_NAME = "dual verification calculate thread";
    private Handler mCalculateHandler = null;//计算校准结果线程
    private HandlerThread mCalculateHandlerThread = null;
    private Activity mActivity;
    private TextView mResultView = null;
    private Button mCapture = null;
    private Button mCalculation = null;
    /**
     * Shared result flag: -1 while pending or recalculating, 1 after a zero return from
     * doVerification, 0 after any other return.
     */
    public static int sTestPass = -1;

    /**
     * Each sensor's ImageReader listener runs on its own thread, so writing and converting one
     * frame does not delay the other.
     */
    private HandlerThread mRgbBackgroundThread;
    private Handler mRgbBackgroundHandler;
    private HandlerThread mTeleBackgroundThread;
    private Handler mTeleBackgroundHandler;

    /**
     * Passed as the error-message argument to every raw2rgb call and logged after it.
     */
    private String errMsg = "";
    private ImageProcessingUtilJNI mImageProcessingUtilJNI = null;

    private static final String SDCARD_DUAL_VERIFICATION_PATH = "/sdcard/dual_verification/";
    private static final String STEREO_PARAMS_PATH = "/sdcard/dual_calibration/stereoParams.bin";
    private static final int IMAGE_PROCESSING_OUT_FORMAT = 0;
    private static final int IMAGE_PROCESSING_BITS = 10;

    /**
     * Focus DAC codes for the two cameras: loaded from CameraParams.xml before preview, replaced
     * from capture metadata after a capture, and passed to the native test as its AF codes.
     */
    private int mMainCameraDacValue = 0;
    private int mSubCameraDacValue = 0;
    /**
     * Frame sizes read from CameraConfig in onCreate; they size the ImageReaders and tell raw2rgb
     * how to read the raw dumps, so they must match what each sensor outputs.
     */
    private int mWidePicWidth = 0;
    private int mWidePicHeight = 0;
    private int mTelePicWidth = 0;
    private int mTelePicHeight = 0;

    /**
     * Forwards every action that registerMmiReceiver's filter accepts to handleBroadcast on the
     * main thread.
     */
    private class MMIReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            CameraLog.info(TAG, "MMIReceiver, onReceive action: " + intent.getAction());
            handleBroadcast(intent);
        }
    }



//Calculate
    private void initCaculateHandlerThread() {
        // Creates the thread and handler only if they are missing, so a repeat call reuses them;
        // onDestroy clears both so they can be created again.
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
                        case MSG_CALCULATION: {// 计算校准结果线程，不阻塞画面操作
                            // The native test runs on this worker thread so the preview and
                            // buttons stay responsive while it works; the result must then go back
                            // to the UI thread to update the view.
                            final int result = doVerification();
                            // Reports pass or fail to the test helper first, treating only a
                            // return of 0 as a pass, the same rule the UI update below uses.
                            AndroidTestHelper.dispatchStatus(result == 0);
                            // 更新结果
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(result == 0){
                                        sTestPass = 1;
                                        mResultView.setText(getResources().getString(R.string.pass));
                                    } else {
                                        sTestPass = 0;
                                        // The failure text includes the raw return code so the
                                        // native error can be seen on screen.
                                        mResultView.setText(getResources().getString(R.string.fail) + " " + result);
                                    }
                                }
                            });

                        }
                        break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    /**
     * Creates new readers on every onResume and hands them to the controller, so this must run
     * before the controller's onResume opens the camera. Each reader holds up to 3 images, and
     * each listener closes its image after copying it, so a fourth frame can always be acquired.
     */
    private void initImageReader() {
        ImageReader rgbImageReader = ImageReader.newInstance(mWidePicWidth, mWidePicHeight,
                ImageFormat.RAW_SENSOR, 3);
        rgbImageReader.setOnImageAvailableListener(
                new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        CameraLog.debug(TAG, "onImageAvailable, rgbYuv image avaible listener");
                        Image image = reader.acquireNextImage();
                        if (image == null) {
                            CameraLog.info(TAG, "onImageAvailable, image is null, so return");
                            return;
                        }
                        Image.Plane[] planes = image.getPlanes();
                        // RAW_SENSOR frames have a single plane, so plane 0 holds the whole frame;
                        // its bytes are copied out before image.close() returns the buffer to the
                        // reader.
                        ByteBuffer ibuffer = planes[0].getBuffer();
                        byte[] iBytes = new byte[ibuffer.remaining()];
                        ibuffer.get(iBytes, 0, iBytes.length);
                        if (AndroidTestHelper.needAndroidTest) {
                            // When the test flag is set, the helper is told the folder, raw name,
                            // size and BMP name of this frame.
                            AndroidTestHelper.dispatchResult(SDCARD_DUAL_VERIFICATION_PATH,
                                    "RGB.raw",
                                    mWidePicWidth, mWidePicHeight, "RGB.bmp");
                        }
                        // The dump goes to test_RGB.raw when the test flag is set and to RGB.raw
                        // otherwise, while raw2rgb below always reads RGB.raw.
                        CameraUtils.dumpPreview(iBytes, (AndroidTestHelper.needAndroidTest == true) ? ((SDCARD_DUAL_VERIFICATION_PATH + "test_") + "RGB.raw") :(SDCARD_DUAL_VERIFICATION_PATH + "RGB.raw"));
                        // Produces RGB.bmp, which doVerification passes to the native test as the
                        // first camera's image.
                        mImageProcessingUtilJNI.raw2rgb(SDCARD_DUAL_VERIFICATION_PATH + "RGB.raw", mWidePicWidth,
                                mWidePicHeight, IMAGE_PROCESSING_OUT_FORMAT, IMAGE_PROCESSING_BITS, SDCARD_DUAL_VERIFICATION_PATH + "RGB.bmp", errMsg);
                        image.close();
                        // Called after the image is closed; both listeners report the same value 1
                        // to the controller once their frame is handled.
                        mCameraManager.setRecordState(1);
                        CameraLog.info(TAG, "onImageAvailable, rgbYuv errMsg: " + errMsg);
                    }
                }, mRgbBackgroundHandler);

        ImageReader teleImageReader = ImageReader.newInstance(mTelePicWidth, mTelePicHeight,
                ImageFormat.RAW_SENSOR, 3);
        teleImageReader.setOnImageAvailableListener(
                new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        CameraLog.debug(TAG, "onImageAvailable, teleYuv image avaible listener");
                        Image image = reader.acquireNextImage();
                        if (image == null) {
                            CameraLog.info(TAG, "onImageAvailable, image is null, so return");
                            return;
                        }
                        Image.Plane[] planes = image.getPlanes();
                        // Same path as the wide listener: copy plane 0, dump it and convert it,
                        // this time to the IR.raw and IR.bmp names that doVerification uses for
                        // the second camera.
                        ByteBuffer obuffer = planes[0].getBuffer();
                        byte[] oBytes = new byte[obuffer.remaining()];
                        obuffer.get(oBytes, 0, oBytes.length);
                        if (AndroidTestHelper.needAndroidTest) {
                            AndroidTestHelper.dispatchResult(SDCARD_DUAL_VERIFICATION_PATH,
                                    "IR.raw",
                                    mTelePicWidth, mTelePicHeight, "IR.bmp");
                        }
                        CameraUtils.dumpPreview(oBytes, (AndroidTestHelper.needAndroidTest == true) ? ((SDCARD_DUAL_VERIFICATION_PATH + "test_") + "IR.raw") :(SDCARD_DUAL_VERIFICATION_PATH + "IR.raw"));
                        // Produces IR.bmp, which doVerification passes to the native test as the
                        // second camera's image.
                        mImageProcessingUtilJNI.raw2rgb(SDCARD_DUAL_VERIFICATION_PATH + "IR.raw", mTelePicWidth, mTelePicHeight,
                                IMAGE_PROCESSING_OUT_FORMAT, IMAGE_PROCESSING_BITS, SDCARD_DUAL_VERIFICATION_PATH + "IR.bmp", errMsg);
                        image.close();
                        mCameraManager.setRecordState(1);
                        CameraLog.info(TAG, "onImageAvailable, teleYuv errMsg: " + errMsg);
                    }
                }, mTeleBackgroundHandler);
        // The wide-size reader is passed first and the tele-size reader second.
        mCameraManager.setSlotImageReaders(rgbImageReader, teleImageReader);
    }

    private void initTextureView() {
        mTextureView = new TextureView(this);
        FrameLayout layout = (FrameLayout) findViewById(R.id.camera_preview_layout);
        int width = CameraUtils.getScreenWidth(this);
        // Sizes the preview at a 3:4 width-to-height ratio; for example, a 1080-pixel-wide screen
        // gives 1080 / 3 * 4 = 1440 pixels of height.
        int height = (int) (width / 3f * 4);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        layout.addView(mTextureView, params);
    }

    /**
     * Hooks the controller calls around preview, capture and camera opening; only the preview and
     * capture hooks change the request, and only when test mode is on.
     */
    private CaptureCallback mOnCameraStateListener = new CaptureCallback() {
        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onBeforePreview");

            if (CameraUtils.isTestModeEnabled()) {
                // Reloads the DAC pair from the card before every preview, so values taken from an
                // earlier capture are overwritten if the file supplies them.
                readAfDac();
                // A throwaway request is built only to list which keys the builder supports; the
                // vendor DAC key is found by name because it has no static constant here.
                CaptureRequest request = builder.build();
                List<CaptureRequest.Key<?>> keys = request.getKeys();
                for(CaptureRequest.Key<?> key : keys){
                    if(key.getName().contains("com.oplus.af.set.dac.value")){
                        try {
                            // Autofocus is turned off so the lens stays at the two DAC positions
                            // written next instead of being moved by AF.
                            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                            // The key is cast to int[] and given the main value first and the sub
                            // value second; if the set throws, the error is printed and preview
                            // goes ahead.
                            builder.set((CaptureRequest.Key<int[]>)key, new int[]{mMainCameraDacValue,mSubCameraDacValue});
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        CameraLog.info(TAG, "onBeforePreview, mMainCameraDacValue: " + mMainCameraDacValue + ", mSubCameraDacValue: " + mSubCameraDacValue);
                    }
                }
            }

        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onPreviewDone");
        }

        @Override
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder builder) {
        }

        @Override
        public void onVideoDone(String cameraId, CaptureRequest.Builder builder) {
        }

        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onBeforeCapture");
            if(CameraUtils.isTestModeEnabled()) {
                // In test mode every capture request carries this vendor key with the single value
                // 10.
                builder.set(CaptureKeys.REQUEST_KEY,
                        new int[]{10});
            }
        }

        @Override
        public void onCaptureDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onCaptureDone");
        }

        @Override
        public void onBeforeOpenCamera(String id) {
        }

        @Override
        public void onFailOpenCamera(String id, CaptureRequest.Builder builder) {
            CameraLog.error(TAG, "onFailOpenCamera");
        }
    };

    private CameraCaptureSession.CaptureCallback mPreviewCallback = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            // Only results that arrive after the capture button set ASSIGNING are examined; at all
            // other times this callback does nothing.
            if (mInitializedDacState == DAC_STATUS_ASSIGNING){
                List<CaptureResult.Key<?>> keys = result.getKeys();
                for(CaptureResult.Key<?> key : keys){
                    // Matches the vendor DAC result key by name and accepts it only when it holds
                    // a non-null, non-empty array.
                    if(key.getName().contains("com.oplus.af.dac.value") && result.get((CaptureResult.Key<int[]>)key) != null && ((int[]) result.get((CaptureResult.Key<int[]>)key)).length > 0){
                        mMainCameraDacValue = ((int[]) result.get((CaptureResult.Key<int[]>)key))[0];
                        mSubCameraDacValue = ((int[]) result.get((CaptureResult.Key<int[]>)key))[1];
                        CameraLog.info(TAG, "onCaptureCompleted, mMainCameraDacValue: " + mMainCameraDacValue + ", mSubCameraDacValue: " + mSubCameraDacValue);
                    }
                }
                // Moves to ASSIGNED even if no DAC key was found, so only the first result after
                // the press is examined and the older values are kept otherwise.
                mInitializedDacState = DAC_STATUS_ASSIGNED;
            }
        }
    };


    /**
     * Reads Param elements whose name attribute is MainCameraDacValue or SubCameraDacValue and
     * parses their text as integers. If the file is missing, is not valid XML or holds a
     * non-integer value, the exception is logged and the rest of the file is skipped; any value
     * already parsed stays set and the others keep what they had.
     */
    private void readAfDac() {
        String filePath = "/sdcard/dual_calibration/CameraParams.xml";
        try (FileInputStream inputStream = new FileInputStream(filePath)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, "utf-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = parser.getName();
                if (eventType == XmlPullParser.START_TAG && "Param".equals(nodeName)) {
                    String nodeAttr = parser.getAttributeValue(null, "name");
                    if ("MainCameraDacValue".equals(nodeAttr)) {
                        mMainCameraDacValue = Integer.parseInt(parser.nextText());
                    } else if ("SubCameraDacValue".equals(nodeAttr)) {
                        mSubCameraDacValue = Integer.parseInt(parser.nextText());
                    }
                }
                // The parser moves forward here on every pass; for a matched Param, nextText has
                // already moved it to that element's end tag.
                eventType = parser.next();
            }
        } catch (Exception e) {
            CameraLog.debugWithThrowable(TAG, "readAfDac exception", e);
        }
    }

    /**
     * Called from onResume and undone in onPause, so broadcasts are handled only while the screen
     * is in the foreground.
     */
    private void registerMmiReceiver() {
        CameraLog.info(TAG, "registerMmiReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.oplus.engineercamera.action.DUAL_VERIFICATION_NEAR_CAPTURE");
        filter.addAction("com.oplus.engineercamera.action.DUAL_VERIFICATION_NEAR_CALCULATION");
        filter.addAction("com.oplus.engineercamera.action.EXIT");
        mMmiReceiver = new MMIReceiver();
        registerReceiver(mMmiReceiver, filter);
    }

    /**
     * Builds the native test input from fixed card paths, so it needs RGB.bmp and IR.bmp from an
     * earlier capture and the config copied in onCreate. The TOF and depth fields get only the
     * folder path and nTofImgCnt is 0, so no TOF frames are supplied. It returns the native return
     * code unchanged, and 0 is treated as a pass by the calculation handler.
     */
    public int doVerification(){
        AlignPreInput input = new AlignPreInput();
        input.szRgb1CamFile = SDCARD_DUAL_VERIFICATION_PATH + "RGB.bmp";
        input.szTeleCamFile = SDCARD_DUAL_VERIFICATION_PATH + "IR.bmp";
        input.szTofCamFile = SDCARD_DUAL_VERIFICATION_PATH;
        input.szDepthImgFile = SDCARD_DUAL_VERIFICATION_PATH;
        input.szConfigFile = SDCARD_DUAL_VERIFICATION_PATH + DUAL_VERIFICATION_CONFIGURE;
        input.szReportPath = SDCARD_DUAL_VERIFICATION_PATH;
        // The board number is passed as the phone ID.
        input.phoneID = ExternFunction.getPCBNumber();
        input.arrchCamStereoParams = "";
        // Stereo parameters come from the bin file under /sdcard/dual_calibration, while the
        // inline string field is left empty.
        input.szCamStereoParamsBinFile = STEREO_PARAMS_PATH;
        input.nTofImgCnt = 0;
        // Passes whichever DAC pair is current: the one from the last capture's metadata, from
        // CameraParams.xml, or 0 if neither has set it.
        input.nRGB1AFCode = mMainCameraDacValue;
        input.nTELEAFCode = mSubCameraDacValue;
        input.nAlignTestType = 1;

        AlignPreReport report = new AlignPreReport();

        // The report's accuracy and error fields start at zero before the native call; the report
        // is not read after it returns.
        report.dDepthAccStd = 0;
        report.dDepthAccAve = 0;
        report.dDepthAccMax = 0;
        report.dVdirectErrStd = 0;
        report.dVdirectErrAve = 0;
        report.dVdirectErrMax = 0;
        TOFTriVerificationJNI mTOFTriVerificationJNI = new TOFTriVerificationJNI();
        int ret = mTOFTriVerificationJNI.AlignPrecisionTest(input, report);
        return ret;
    }


    /**
     * Broadcast actions go through performClick, so a remote command runs the same listeners as a
     * tap. This relies on onCreate having set both buttons, which holds because the receiver is
     * first registered in onResume.
     */
    protected void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        CameraLog.info(TAG, "handleBroadcast, action: " + action);
        if (TextUtils.equals(action, "com.oplus.engineercamera.action.DUAL_VERIFICATION_NEAR_CAPTURE")) {
            mCapture.performClick();
        }else if (TextUtils.equals(action, "com.oplus.engineercamera.action.DUAL_VERIFICATION_NEAR_CALCULATION")) {
            mCalculation.performClick();
        }else if (TextUtils.equals(action, "com.oplus.engineercamera.action.EXIT")) {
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
        File dualVerificationDir = new File(SDCARD_DUAL_VERIFICATION_PATH);
        // Makes the output folder before any capture or config copy writes into it.
        if (!dualVerificationDir.exists() || dualVerificationDir.isFile()) {
            dualVerificationDir.mkdirs();
        }
        File deviceConfigurationPathFileSaved = new File(SDCARD_DUAL_VERIFICATION_PATH + DUAL_VERIFICATION_CONFIGURE);
        // The default config is copied from the tof_align_param asset folder only when no copy
        // exists yet, so an edited AlignPreConfig.xml on the card is kept.
        if (!deviceConfigurationPathFileSaved.exists()) {
            CameraUtils.copyAssetFile(this, "tof_align_param", DUAL_VERIFICATION_CONFIGURE,SDCARD_DUAL_VERIFICATION_PATH);
        }

        Size wideSize = CameraConfig.getSize("com.oplus.engineercamera.configure.calibration.first.front.size");
        mWidePicWidth = wideSize.getWidth();
        mWidePicHeight = wideSize.getHeight();
        Size teleSize = CameraConfig.getSize("com.oplus.engineercamera.configure.calibration.second.front.size");
        mTelePicWidth = teleSize.getWidth();
        mTelePicHeight = teleSize.getHeight();

        initTextureView();
        mResultView = (TextView) findViewById(R.id.dual_camera_verification_result);

        mCameraManager = new CameraController(this, mTextureView, null, null, mPreviewCallback);
        mCameraManager.setCallbackListener(mOnCameraStateListener);
        // The operation mode is passed to the controller as a fixed code.
        mCameraManager.setOperationMode(36866);
        initCaculateHandlerThread();

        // The background handlers must exist before onResume calls initImageReader, which passes
        // them to the readers' listeners.
        startBackgroundThread();

        mCapture = (Button) findViewById(R.id.tof_verificate_capture);
        mCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Arms DAC tracking before the picture is requested, so the DAC values in the
                // results that follow are captured.
                mInitializedDacState = DAC_STATUS_ASSIGNING;
                // The JPEG is written as N.jpg, separate from the raw frames that the two
                // ImageReaders write.
                mCameraManager.takePicture(SDCARD_DUAL_VERIFICATION_PATH + "N.jpg");
            }
        });

        mCalculation = (Button) findViewById(R.id.tof_verificate_calculation);
        mCalculation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mResultView.setText(getResources().getString(R.string.camera_verification_result));
                sTestPass = -1;
                // Removes any calculation still waiting in the queue so repeated taps queue at
                // most one more run; a run already in progress is not stopped.
                mCalculateHandler.removeMessages(MSG_CALCULATION);
                Message msg = mCalculateHandler.obtainMessage();
                msg.what = MSG_CALCULATION;
                mCalculateHandler.sendMessage(msg);
            }
        });
        // Reads the test flag from the launch intent; the image listeners check
        // AndroidTestHelper.needAndroidTest for their extra reporting and file naming.
        AndroidTestHelper.readAndroidTestFlag(getIntent());
    }

    @Override
    protected void onDestroy() {
        // Stops the reader threads, then the calculation thread, then releases the camera
        // controller.
        stopBackgroundThread();
        if (mCalculateHandlerThread != null) {
            // quitSafely lets the loop finish messages already due before it ends, but this call
            // does not wait for a running calculation to finish.
            mCalculateHandlerThread.quitSafely();
            mCalculateHandlerThread = null;
            mCalculateHandler = null;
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
        // The receiver is removed before the camera pauses, so no broadcast can press a button
        // while the camera is closing.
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
            initImageReader();
            // The camera ID is set again on every resume, after fresh readers are attached and
            // before the controller reopens the camera.
            mCameraManager.setCameraId(String.valueOf(Camera2Characteristics.getDualFrontCameraId()));
            mCameraManager.onResume();
        }
    }

    /**
     * Creates new threads on every call without stopping earlier ones; only onCreate calls it, and
     * onDestroy stops them.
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

    public void stopBackgroundThread() {
        if (mRgbBackgroundThread != null) {
            CameraLog.debug(TAG, "stopRgbBackgroundThread");
            // Each thread is asked to quit and then joined, so its listener has finished before
            // the handler reference is cleared. If the join is interrupted, the interrupt flag is
            // set again.
            mRgbBackgroundThread.quitSafely();
            try {
                mRgbBackgroundThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mRgbBackgroundThread = null;
            mRgbBackgroundHandler = null;
        }
        if (mTeleBackgroundThread != null) {
            CameraLog.debug(TAG, "stopTeleBackgroundThread");
            mTeleBackgroundThread.quitSafely();
            try {
                mTeleBackgroundThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mTeleBackgroundThread = null;
            mTeleBackgroundHandler = null;
        }
    }


    /**
     * Safe to call more than once: the null check and reset stop a second unregisterReceiver on a
     * receiver that is already removed.
     */
    public void unregisterMmiRegister() {
        CameraLog.info(TAG, "unregisterMmiRegister");
        if (mMmiReceiver != null) {
            unregisterReceiver(mMmiReceiver);
            mMmiReceiver = null;
        }
    }

}
