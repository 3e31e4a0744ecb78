package com.oppo.engineermode.camera.tripletest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Size;
import android.util.Xml;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.oplus.engineercamera.callback.CaptureCallback;
import com.oplus.engineercamera.utils.ImageProcessingUtilJNI;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.session.CaptureKeys;
import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.utils.AndroidTestHelper;
import com.oppo.engineermode.camera.utils.BackupInfo;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.util.ExternFunction;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlPullParser;

public class CameraTripleVerificationTest extends Activity {
    private static final String TAG = "CameraTripleVerificationTest";
    private static final int MAX_IMAGE_COUNT = 3;
    private static final int MSG_CALCULATION = 1;
    private static final int IMAGE_PROCESSING_OUT_FORMAT = 0;
    private static final int IMAGE_PROCESSING_BITS = 10;

    private static final String MW_STEREO_PARAMS_FILE = "mwStereoParams.bin";
    private static final String MT_STEREO_PARAMS_FILE = "mtStereoParams.bin";
    private static final String DISTORTION_PARAMS_FILE = "distortionParams.bin";
    private static final String SDCARD_TRIPLE_CALIBRATION_W_DISTORTION_PATH = "/sdcard/triple_calibration_wdistortion/";
    private static final BackupInfo DUMP_FILE_INFO_MODEL = new BackupInfo("/mnt/vendor/persist/camera/" + DISTORTION_PARAMS_FILE,
            SDCARD_TRIPLE_CALIBRATION_W_DISTORTION_PATH + DISTORTION_PARAMS_FILE, CameraUtils.getVideoWidth());
    private static final String SDCARD_TRIPLE_CALIBRATION_MT_PATH = "/sdcard/triple_calibration_mt/";
    private static final String SDCARD_TRIPLE_CALIBRATION_MW_PATH = "/sdcard/triple_calibration_mw/";
    private static final String SDCARD_TRIPLE_CALIBRATION_DEFAULT_PATH = "/sdcard/triple_calibration/";
    private static final String SDCARD_TRIPLE_VERIFICATION_PATH = "/sdcard/triple_verification/";
    private static final String TRIPLE_VERIFICATION_CONFIGURE = "AlignPreConfig.xml";

    private static final int DAC_STATUS_UNASSIGNED = -1;
    private static final int DAC_STATUS_ASSIGNING = 0;
    private static final int DAC_STATUS_ASSIGNED = 1;

    private static final int WIDE_DISTORTION_VERIFICATION_ALIGN_TEST_TYPE = 4;

    public static int sTestPass = -1;

    private TextureView mTextureView = null;
    private CameraController mCameraManager = null;
    private int mInitializedDacState = DAC_STATUS_UNASSIGNED;
    private int mMainCameraNearDacValue = 0;
    private int mWideCameraNearDacValue = 0;
    private int mTeleCameraNearDacValue = 0;
    private int mMainCameraFarDacValue = 0;
    private int mTeleCameraFarDacValue  = 0;
    private int mMainCameraNearOisXHallValue = 0;
    private int mMainCameraNearOisYHallValue = 0;
    private int mMainCameraFarOisXHallValue = 0;
    private int mMainCameraFarOisYHallValue = 0;
    private int mTeleCameraFarOisXHallValue = 0;
    private int mTeleCameraFarOisYHallValue = 0;
    private Size mRearSize = null;
    private Size mSecondRearSize = null;
    private Size mSecondRearDistortionSize = null;
    private Size mThirdRearSize = null;
    private int mMainPicWidth = 0;
    private int mMainPicHeight = 0;
    private int mWidePicWidth = 0;
    private int mWidePicHeight = 0;
    private int mWideDistortionPicWidth = 0;
    private int mWideDistortionPicHeight = 0;
    private Button mMainTeleFarCalculation = null;
    private Button mMainWideNearCalculation = null;
    private Button mWideDistortionCalculation = null;
    private TextView mResultView = null;
    private MMIReceiver mMmiReceiver = null;
    private Activity mActivity = null;
    private ImageProcessingUtilJNI mImageProcessingUtilJNI = null;
    private String errMsg = "";
    private int mCameraId = 0;
    private int mCameraType = 0;
    private LinearLayout mMainWideLayout = null;
    private LinearLayout mMainTeleLayout = null;
    private LinearLayout mWideDistortionLayout = null;
    private Button mMainWideNearCapture = null;
    private Button mWideDistortionCapture = null;
    private Button mMainTeleFarCapture = null;
    private boolean mbMainTeleFarPass = false;
    private boolean mbMainWideNearPass = false;
    private boolean mbWideDistortionPass = true;
    private HandlerThread mRgbBackgroundThread = null;
    private Handler mRgbBackgroundHandler = null;
    private HandlerThread mTeleBackgroundThread = null;
    private Handler mTeleBackgroundHandler = null;
    private String mSdcardTripleCalibrationPath = SDCARD_TRIPLE_CALIBRATION_DEFAULT_PATH;
    private RadioGroup mCameraSelector = null;
    private String mResultString = null;

    private ImageReader mMainImageReader = null;
    private ImageReader mSubImageReader = null;
    private ImageReader mWideDistortionImageReader = null;
    private ImageReader.OnImageAvailableListener mMainOnImageAvailableListener =
            new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            CameraLog.info(TAG, "onImageAvailable, main raw start");
            Image image = reader.acquireNextImage();
            if (image == null) {
                CameraLog.debug(TAG, "onImageAvailable, image is null, so return");
            }else {
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes, 0, bytes.length);
                String rawFileName = "";
                String bmpFileName = "";
                if (8 == mCameraType) {
                    rawFileName = "mw_main.raw";
                    bmpFileName = "mw_main.bmp";
                } else if (11 == mCameraType) {
                    rawFileName = "mt_main.raw";
                    bmpFileName = "mt_main.bmp";
                }
                CameraUtils.dumpPreview(bytes, SDCARD_TRIPLE_VERIFICATION_PATH + rawFileName);
                if (AndroidTestHelper.needAndroidTest) {
                    // use the raw of produce line instead;
                    AndroidTestHelper.dispatchResult(SDCARD_TRIPLE_VERIFICATION_PATH,
                            rawFileName, mMainPicWidth, mMainPicHeight, bmpFileName);
                    CameraLog.debug(TAG, "onImageAvailable, use the raw of produce line instead");
                } else {
                    mImageProcessingUtilJNI.raw2rgb(SDCARD_TRIPLE_VERIFICATION_PATH + rawFileName, mMainPicWidth,
                            mMainPicHeight, IMAGE_PROCESSING_OUT_FORMAT,
                            IMAGE_PROCESSING_BITS, SDCARD_TRIPLE_VERIFICATION_PATH + bmpFileName, errMsg);
                }
                image.close();
                mCameraManager.setRecordState(1);
                CameraLog.debug(TAG, "onImageAvailable, main raw end");
            }
        }
    };

    private ImageReader.OnImageAvailableListener mSubOnImageAvailableListener =
            new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                CameraLog.info(TAG, "onImageAvailable, sub raw start");
                Image image = reader.acquireNextImage();
                if (image == null) {
                    CameraLog.debug(TAG, "onImageAvailable, image is null, so return");
                }else {
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] bytes = new byte[buffer.remaining()];
                    buffer.get(bytes, 0, bytes.length);
                    String rawFileName = "";
                    String bmpFileName = "";
                    if (8 == mCameraType) {
                        rawFileName = "mw_wide.raw";
                        bmpFileName = "mw_wide.bmp";
                    } else if (11 == mCameraType) {
                        rawFileName = "mt_tele.raw";
                        bmpFileName = "mt_tele.bmp";
                    }
                    CameraUtils.dumpPreview(bytes, SDCARD_TRIPLE_VERIFICATION_PATH + rawFileName);

                    if (AndroidTestHelper.needAndroidTest) {
                        // use the raw of produce line instead;
                        AndroidTestHelper.dispatchResult(SDCARD_TRIPLE_VERIFICATION_PATH,
                                rawFileName, mWidePicWidth, mWidePicHeight, bmpFileName);
                        CameraLog.info(TAG, "onImageAvailable, use the raw of produce line instead");
                    } else {
                        mImageProcessingUtilJNI.raw2rgb(SDCARD_TRIPLE_VERIFICATION_PATH + rawFileName, mWidePicWidth,
                                mWidePicHeight, IMAGE_PROCESSING_OUT_FORMAT,
                                IMAGE_PROCESSING_BITS, SDCARD_TRIPLE_VERIFICATION_PATH + bmpFileName, errMsg);
                    }
                    image.close();
                    mCameraManager.setRecordState(1);
                    CameraLog.debug(TAG, "onImageAvailable, sub raw end");
                }
            }
    };
    private CaptureCallback mOnCameraStateListener = new CaptureCallback() {
        @Override
        public void onBeforePreview(String physicalCameraId, CaptureRequest.Builder requestBuilder) {
            CameraLog.debug(TAG, "onBeforePreview");
        }

        @Override
        public void onBeforeOpenCamera(String physicalCameraId) {
            CameraLog.info(TAG, "onBeforeOpenCamera, camera type: " + mCameraType
                    + ", in fact cameraId: " + physicalCameraId);
            String secondsupplySensorName = CameraConfig.getString(
                    "com.oplus.engineercamera.configure.calibration.secondsupply.sensorname");
            if (secondsupplySensorName == null || secondsupplySensorName.length() <= 0) {
                CameraLog.error(TAG, "onBeforeOpenCamera, this project has no second supply, so return");
                return;
            }
            byte[] sensorNamesByteArray = Camera2Characteristics.getOtpData(
                    Integer.parseInt(physicalCameraId));
            String sensorNamesString = new String(sensorNamesByteArray, StandardCharsets.UTF_8);
            CameraLog.info(TAG, "namesString: " + sensorNamesString);
            String[] sensorNames = sensorNamesString.split(";");
            for (int i = 0; i < sensorNames.length; i++) {
                sensorNames[i] = sensorNames[i].replace("\u0000", "");
                sensorNames[i] = sensorNames[i].replace(" ", "");
                CameraLog.info(TAG, "namesStringArray: " + sensorNames[i]);
            }
            if (secondsupplySensorName.equals(sensorNames[0])) {
                mRearSize = CameraConfig.getSize("com.oplus.engineercamera.configure.calibration.rear_2nd.size");
                mSecondRearSize = CameraConfig.getSize(
                        "com.oplus.engineercamera.configure.calibrate.second.rear_2nd.size");
                mMainPicWidth = mRearSize.getWidth();
                mMainPicHeight = mRearSize.getHeight();
                if (11 == mCameraType) {
                    mWidePicWidth = mThirdRearSize.getWidth();
                    mWidePicHeight = mThirdRearSize.getHeight();
                } else if (8 == mCameraType) {
                    mWidePicWidth = mSecondRearSize.getWidth();
                    mWidePicHeight = mSecondRearSize.getHeight();
                }
                initImageReader();
                CameraLog.info(TAG, "onBeforeOpenCamera, 2nd supply width: "
                        + mWidePicWidth  + ", height: " + mWidePicHeight);
            }
        }

        @Override
        public void onFailOpenCamera(String physicalCameraId, CaptureRequest.Builder requestBuilder) {
            CameraLog.error(TAG, "onFailOpenCamera");
        }

        @Override
        public void onBeforeVideo(String physicalCameraId, CaptureRequest.Builder requestBuilder) {
        }

        @Override
        public void onBeforeCapture(String physicalCameraId, CaptureRequest.Builder requestBuilder) {
            CameraLog.debug(TAG, "onBeforeCapture");
            for (CaptureRequest.Key key : requestBuilder.build().getKeys()) {
                if (key.getName().contains("com.oplus.af.set.dac.value")) {
                    try {
                        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
                        int[] dacValues = null;
                        if (8 == mCameraType) {
                            dacValues = new int[]{
                                    mMainCameraNearDacValue, mWideCameraNearDacValue, 0};
                            requestBuilder.set(key, dacValues);
                        } else if (11 == mCameraType) {
                            dacValues = new int[]{
                                    mMainCameraFarDacValue, 0, mTeleCameraFarDacValue};
                            requestBuilder.set(key, dacValues);
                        } else if (2 == mCameraType) {
                            dacValues = new int[]{0, mWideCameraNearDacValue, 0};
                            requestBuilder.set(key, dacValues);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    CameraLog.debug(TAG, "onBeforeCapture, tag: com.oplus.af.set.dac.value");
                }
            }
            if (CameraUtils.isTestModeEnabled()) {
                requestBuilder.set(CaptureKeys.REQUEST_KEY, new int[]{10});
            }

            mCameraManager.updatePreview();

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCaptureDone(String physicalCameraId, CaptureRequest.Builder requestBuilder) {
            CameraLog.debug(TAG, "onCaptureDone");
        }

        @Override
        public void onVideoDone(String physicalCameraId, CaptureRequest.Builder requestBuilder) {
        }

        @Override
        public void onPreviewDone(String physicalCameraId, CaptureRequest.Builder requestBuilder) {
            CameraLog.debug(TAG, "onPreviewDone");
            for (CaptureRequest.Key key : requestBuilder.build().getKeys()) {
                if (key.getName().contains("com.oplus.engineercamera.ois.calibration.stateCtrl")) {
                   try {
                        requestBuilder.set(key, new byte[]{0});
                        CameraLog.debug(TAG, "onPreviewDone, ois off");
                   } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            mCameraManager.updatePreview();
        }
    };

    private CameraCaptureSession.CaptureCallback mPreviewCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            CameraLog.info(TAG, "onCaptureCompleted, mInitializedDacState: " + mInitializedDacState);
            if (mInitializedDacState == DAC_STATUS_ASSIGNING) {
                mInitializedDacState = DAC_STATUS_ASSIGNED;
                CaptureRequest.Builder requestBuilder = mCameraManager.getRequestBuilder();
                for (CaptureRequest.Key key : requestBuilder.build().getKeys()) {
                    if (key.getName().contains("com.oplus.af.set.dac.value")) {
                        try {
                            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
                            int[] dacValues = null;
                            if (8 == mCameraType) {
                                dacValues = new int[]{mMainCameraNearDacValue, mWideCameraNearDacValue, 0};
                                requestBuilder.set(key, dacValues);
                            } else if (11 == mCameraType){
                                dacValues = new int[]{mMainCameraFarDacValue, 0, mTeleCameraFarDacValue};
                                requestBuilder.set(key, dacValues);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        CameraLog.debug(TAG, "onCaptureCompleted, tag: com.oplus.af.set.dac.value");
                    }
                }
                mCameraManager.updatePreview();
                mCameraManager.takePicture(CameraUtils.newImageFilePath());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_new_triple_verification_test);
        startBackgroundThread();
        mImageProcessingUtilJNI = new ImageProcessingUtilJNI();
        mActivity = this;
        File verificationFile = new File(SDCARD_TRIPLE_VERIFICATION_PATH);
        if (!verificationFile.exists() || verificationFile.isFile()) {
            verificationFile.mkdirs();
        }
        File calibrationFile = new File(SDCARD_TRIPLE_CALIBRATION_W_DISTORTION_PATH);
        if (!calibrationFile.exists() || calibrationFile.isFile()) {
            calibrationFile.mkdirs();
        }
        File alignPreConfigFile = new File(SDCARD_TRIPLE_VERIFICATION_PATH + TRIPLE_VERIFICATION_CONFIGURE);
        if (!alignPreConfigFile.exists()) {
            CameraUtils.copyAssetFile(this, "triple_camera_verification_param",
                    TRIPLE_VERIFICATION_CONFIGURE, SDCARD_TRIPLE_VERIFICATION_PATH);
        }
        mRearSize = CameraConfig.getSize("com.oplus.engineercamera.configure.calibration.rear.size");
        mSecondRearSize = CameraConfig.getSize("com.oplus.engineercamera.configure.calibrate.second.rear.size");
        mSecondRearDistortionSize = CameraConfig.getSize(
                "com.oplus.engineercamera.configure.calibrate.second.rear.distortion.size");
        mThirdRearSize = CameraConfig.getSize("com.oplus.engineercamera.configure.calibrate.third.rear.size");
        mMainPicWidth = mRearSize.getWidth();
        mMainPicHeight = mRearSize.getHeight();
        mWidePicWidth = mSecondRearSize.getWidth();
        mWidePicHeight = mSecondRearSize.getHeight();
        initTextureView();
        mCameraManager = new CameraController(this, mTextureView, null,
                null, mPreviewCallback);
        mCameraManager.setCallbackListener(mOnCameraStateListener);
        mCameraManager.setOperationMode(32804);
        mCameraType = getIntent().getIntExtra("camera_type", 8);
        if(CameraConfig.getBoolean("com.oplus.engineercamera.configure.dual.physicalid.support")) {
            if (2 == mCameraType) {
                mCameraId = Camera2Characteristics.getCameraIdByType(mCameraType);
            } else {
                mCameraId = Camera2Characteristics.getCameraIdByType(12);
            }
        } else {
            mCameraId = Camera2Characteristics.getCameraIdByType(mCameraType);
        }
        initialView();
        updateState();
        AndroidTestHelper.readAndroidTestFlag(getIntent());
    }

    @Override
    protected void onDestroy() {
        stopBackgroundThread();
        if (null != mCameraManager) {
            mCameraManager.release();
            mCameraManager = null;
        }
        if (null != mMainImageReader) {
            mMainImageReader.close();
            mMainImageReader = null;
        }
        if (null != mSubImageReader) {
            mSubImageReader.close();
            mSubImageReader = null;
        }
        if (null != mWideDistortionImageReader) {
            mWideDistortionImageReader.close();
            mWideDistortionImageReader = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterMmiRegister();
        mInitializedDacState = DAC_STATUS_UNASSIGNED;
        if (null!= mCameraManager) {
            mCameraManager.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerMmiReceiver();
        if (null!= mCameraManager) {
            initImageReader();
            mCameraManager.setCameraId(String.valueOf(mCameraId));
            mCameraManager.onResume();
        }
    }

    private void doCalculation(int nRgbTypeSelected) {
        if (3 == nRgbTypeSelected) {
            if (0 == doMainTeleTripleVerification()) {
                mbMainTeleFarPass = true;
            } else {
                mbMainTeleFarPass = false;
            }

            AndroidTestHelper.dispatchStatus(mbMainTeleFarPass);

            if (!mbMainTeleFarPass) {
                mResultString = "main + tele failed";
                sTestPass = 0;
            } else {
                sTestPass = 1;
                mResultString = getResources().getString(R.string.pass);
            }
        } else if (1 == nRgbTypeSelected) {
            if (0 == doMainWideTripleVerification())  {
                mbMainWideNearPass = true;
            } else {
                mbMainWideNearPass = false;
            }

            AndroidTestHelper.dispatchStatus(mbMainWideNearPass);

            if (!mbMainWideNearPass) {
                mResultString = "main + wide failed";
                sTestPass = 0;
            } else {
                sTestPass = 1;
                mResultString = getResources().getString(R.string.pass);
            }
        } else if (2 == nRgbTypeSelected) {
            if (0 == doWideDistortionTripleVerification()) {
                mbWideDistortionPass = true;
            } else {
                mbWideDistortionPass = false;
            }

            AndroidTestHelper.dispatchStatus(mbWideDistortionPass);

            if (!mbWideDistortionPass) {
                mResultString = "wide distortion failed";
                sTestPass = 0;
            } else {
                sTestPass = 1;
                mResultString = getResources().getString(R.string.pass);
            }
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mResultView.setText(mResultString);
            }
        });
    }

    private void initImageReader() {
        if (null != mMainImageReader) {
            mMainImageReader.close();
        }
        if (null != mSubImageReader) {
            mSubImageReader.close();
        }
        if (null != mWideDistortionImageReader) {
            mWideDistortionImageReader.close();
            mWideDistortionImageReader = null;
        }
        mMainImageReader = ImageReader.newInstance(mMainPicWidth, mMainPicHeight, ImageFormat.RAW_SENSOR, MAX_IMAGE_COUNT);
        mMainImageReader.setOnImageAvailableListener(mMainOnImageAvailableListener, mRgbBackgroundHandler);

        mSubImageReader = ImageReader.newInstance(mWidePicWidth, mWidePicHeight, ImageFormat.RAW_SENSOR, MAX_IMAGE_COUNT);
        mSubImageReader.setOnImageAvailableListener(mSubOnImageAvailableListener, mTeleBackgroundHandler);
        mCameraManager.setSlotImageReaders(mMainImageReader, mSubImageReader);

        boolean isDualPhysicalIdSupport = CameraConfig.getBoolean(
                "com.oplus.engineercamera.configure.dual.physicalid.support");
        if (isDualPhysicalIdSupport) {
            String[] physicalCameraIds = Camera2Characteristics.getPhysicalCameraIds(Integer.toString(mCameraId));
            String cameraMainId = Camera2Characteristics.getMainPhysicalId(physicalCameraIds);
            String cameraSubId = null;
            if (8 == mCameraType) {
                cameraSubId = Camera2Characteristics.getSubPhysicalId(physicalCameraIds);
            } else if (11 == mCameraType) {
                cameraSubId = Camera2Characteristics.getThirdPhysicalId(physicalCameraIds);
            }
            mCameraManager.setSlotConfig(cameraMainId, mMainImageReader, cameraSubId, mSubImageReader);
        } else {
            if (2 == mCameraType) {
                mWideDistortionImageReader = ImageReader.newInstance(mWideDistortionPicWidth, mWideDistortionPicHeight, ImageFormat.RAW_SENSOR, MAX_IMAGE_COUNT);
                mWideDistortionImageReader.setOnImageAvailableListener(new WideDistortionImageAvailableCallback(), mRgbBackgroundHandler);
                mCameraManager.setCaptureImageReader(mWideDistortionImageReader);
            } else {
                mCameraManager.setSlotImageReaders(mMainImageReader, mSubImageReader);
            }
        }
    }

    private void initTextureView() {
        mTextureView = new TextureView(this);
        FrameLayout frameLayout = (FrameLayout)this.findViewById(R.id.camera_preview_layout);
        int previewImageWidth = CameraUtils.getScreenWidth(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(previewImageWidth, (int) (previewImageWidth / 3f * 4f));
        frameLayout.addView(mTextureView, lp);
    }

    private void initialView() {
        mCameraSelector = (RadioGroup) findViewById(R.id.camera_selector);
        if (8 == mCameraType) {
            mCameraSelector.check(R.id.open_camera_mw);
        } else if (11 == mCameraType) {
            mCameraSelector.check(R.id.open_camera_mt);
        } else if (2 == mCameraType) {
            mCameraSelector.check(R.id.open_camera_wdistortion);
        }
        mCameraSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mCameraManager.closeCamera();
                if (R.id.open_camera_mw == checkedId) {
                    mCameraType = 8;
                } else if (R.id.open_camera_mt == checkedId) {
                    mCameraType = 11;
                } else if (R.id.open_camera_wdistortion == checkedId) {
                    mCameraType = 2;
                }
                if(CameraConfig.getBoolean("com.oplus.engineercamera.configure.dual.physicalid.support")
                        && 2 != mCameraType) {
                    mCameraId = Camera2Characteristics.getCameraIdByType(12);
                } else {
                    mCameraId = Camera2Characteristics.getCameraIdByType(mCameraType);
                }
                updateState();
                initImageReader();
                mCameraManager.openCamera(String.valueOf(mCameraId));
            }
        });
        mMainWideLayout = (LinearLayout) findViewById(R.id.main_wide_triple_verificate_layout);
        mMainTeleLayout = (LinearLayout) findViewById(R.id.main_tele_triple_verificate_layout);
        mWideDistortionLayout = (LinearLayout) findViewById(R.id.wide_distortion_triple_verificate_layout);
        mResultView = (TextView) findViewById(R.id.dual_camera_verification_result);
        mMainWideNearCapture = (Button) findViewById(R.id.main_wide_triple_verificate_near_capture);
        mWideDistortionCapture = (Button) findViewById(R.id.wide_distortion_triple_verificate_capture);
        mMainWideNearCalculation = (Button) findViewById(R.id.main_wide_triple_verificate_calculation);
        mMainTeleFarCapture = (Button) findViewById(R.id.main_tele_triple_verificate_far_capture);
        mMainTeleFarCalculation = (Button) findViewById(R.id.main_tele_triple_verification_calculation);
        mWideDistortionCalculation = (Button) findViewById(R.id.wide_distortion_triple_verificate_calculation);
        mMainWideNearCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraLog.info(TAG, "mMainWideNearCapture onClick");
                mInitializedDacState = DAC_STATUS_ASSIGNING;
            }
        });
        mMainWideNearCalculation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mResultView.setText(getResources().getString(R.string.camera_verification_result));
                sTestPass = -1;
                mRgbBackgroundHandler.removeMessages(MSG_CALCULATION);
                Message msg = mRgbBackgroundHandler.obtainMessage();
                msg.what = MSG_CALCULATION;
                msg.obj = 1;
                mRgbBackgroundHandler.sendMessage(msg);
            }
        });
        mMainTeleFarCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraLog.info(TAG, "mMainTeleFarCapture onClick");
                mInitializedDacState = DAC_STATUS_ASSIGNING;
            }
        });
        mMainTeleFarCalculation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mResultView.setText(getResources().getString(R.string.camera_verification_result));
                sTestPass = -1;
                mTeleBackgroundHandler.removeMessages(MSG_CALCULATION);
                Message msg = mTeleBackgroundHandler.obtainMessage();
                msg.what = MSG_CALCULATION;
                msg.obj = 3;
                mTeleBackgroundHandler.sendMessage(msg);
            }
        });
        mWideDistortionCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraLog.info(TAG, "mWideDistortionCapture, onClick");
                mInitializedDacState = DAC_STATUS_ASSIGNING;
            }
        });
        mWideDistortionCalculation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mResultView.setText(getResources().getString(R.string.camera_verification_result));
                sTestPass = -1;
                mTeleBackgroundHandler.removeMessages(MSG_CALCULATION);
                Message msg = mTeleBackgroundHandler.obtainMessage();
                msg.what = MSG_CALCULATION;
                msg.obj = 2;
                mTeleBackgroundHandler.sendMessage(msg);
            }
        });
    }

    private void registerMmiReceiver() {
        CameraLog.debug(TAG, "registerMmiReceiver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.oplus.engineercamera.action.TRIPLE_VERIFICATION_MAIN_TELE_FAR_CAPTURE");
        intentFilter.addAction("com.oplus.engineercamera.action.TRIPLE_VERIFICATION_MAIN_TELE_FAR_CALCULATION");
        intentFilter.addAction("com.oplus.engineercamera.action.TRIPLE_VERIFICATION_MAIN_TELE_NEAR_CAPTURE");
        intentFilter.addAction("com.oplus.engineercamera.action.TRIPLE_VERIFICATION_MAIN_TELE_NEAR_CALCULATION");
        intentFilter.addAction("com.oplus.engineercamera.action.TRIPLE_VERIFICATION_MAIN_WIDE_NEAR_CAPTURE");
        intentFilter.addAction("com.oplus.engineercamera.action.TRIPLE_VERIFICATION_WIDE_NEAR_CALCULATION");
        intentFilter.addAction("com.oplus.engineercamera.action.EXIT");
        mMmiReceiver = new MMIReceiver();
        registerReceiver(mMmiReceiver, intentFilter);
    }

    private void updateState() {
        mInitializedDacState = DAC_STATUS_UNASSIGNED;
        if (11 == mCameraType) {
            mWidePicWidth = mThirdRearSize.getWidth();
            mWidePicHeight = mThirdRearSize.getHeight();
            mSdcardTripleCalibrationPath = SDCARD_TRIPLE_CALIBRATION_MT_PATH;
        } else if (8 == mCameraType){
            mWidePicWidth = mSecondRearSize.getWidth();
            mWidePicHeight = mSecondRearSize.getHeight();
            mSdcardTripleCalibrationPath = SDCARD_TRIPLE_CALIBRATION_MW_PATH;
        } else if (2 == mCameraType) {
            mWideDistortionPicWidth = mSecondRearDistortionSize.getWidth();
            mWideDistortionPicHeight = mSecondRearDistortionSize.getHeight();
            mSdcardTripleCalibrationPath = SDCARD_TRIPLE_CALIBRATION_W_DISTORTION_PATH;
            CameraUtils.dumpHalFile(DUMP_FILE_INFO_MODEL);
        } else {
            CameraLog.info(TAG, "updateState, cameratype error, so return");
        }
        readCameraParams();
        if (8 == mCameraType) {
            mMainTeleLayout.setVisibility(View.GONE);
            mMainWideLayout.setVisibility(View.VISIBLE);
            mWideDistortionLayout.setVisibility(View.GONE);
        } else if (11 == mCameraType) {
            mMainTeleLayout.setVisibility(View.VISIBLE);
            mMainWideLayout.setVisibility(View.GONE);
            mWideDistortionLayout.setVisibility(View.GONE);
        } else if (2 == mCameraType) {
            mMainTeleLayout.setVisibility(View.GONE);
            mMainWideLayout.setVisibility(View.GONE);
            mWideDistortionLayout.setVisibility(View.VISIBLE);
        }
    }

    public int doMainTeleTripleVerification() {
        AlignPreInput alignPreInput = new AlignPreInput();
        alignPreInput.szRgb1CamFile = SDCARD_TRIPLE_VERIFICATION_PATH + "mt_main.bmp";
        alignPreInput.szRgb2camFile = SDCARD_TRIPLE_VERIFICATION_PATH;
        alignPreInput.szTeleCamFile = SDCARD_TRIPLE_VERIFICATION_PATH + "mt_tele.bmp";
        alignPreInput.szDepthImgFile = SDCARD_TRIPLE_VERIFICATION_PATH;
        alignPreInput.szConfigFile = SDCARD_TRIPLE_VERIFICATION_PATH + TRIPLE_VERIFICATION_CONFIGURE;
        alignPreInput.szReportPath = SDCARD_TRIPLE_VERIFICATION_PATH;
        alignPreInput.phoneID = ExternFunction.getPCBNumber();
        alignPreInput.arrchCamStereoParams = "";
        alignPreInput.szCamStereoParamsBinFile = mSdcardTripleCalibrationPath + MT_STEREO_PARAMS_FILE;
        alignPreInput.nTofImgCnt = 0;
        alignPreInput.nRGB1AFCode = mMainCameraFarDacValue;
        alignPreInput.nRGB2AFCode = mWideCameraNearDacValue;
        alignPreInput.nTELEAFCode = mTeleCameraFarDacValue;
        alignPreInput.RGB1OIS_x = mMainCameraFarOisXHallValue;
        alignPreInput.RGB1OIS_y = mMainCameraFarOisYHallValue;
        alignPreInput.teleOIS_x = mTeleCameraFarOisXHallValue;
        alignPreInput.teleOIS_y = mTeleCameraFarOisYHallValue;
        alignPreInput.nAlignTestType = 3;
        AlignPreReport alignPreReport = new AlignPreReport();
        alignPreReport.dDepthAccStd = 0.0d;// DepthAcc std
        alignPreReport.dDepthAccAve = 0.0d;// DepthAcc ave
        alignPreReport.dDepthAccMax = 0.0d;// DepthAcc max
        alignPreReport.dVdirectErrStd = 0.0d;// 垂直精度标准差
        alignPreReport.dVdirectErrAve = 0.0d;// 垂直精度均值
        alignPreReport.dVdirectErrMax = 0.0d;// 垂直精度最大值
        CameraTripleVerificationJNI cameraTripleVerificationJNI = new CameraTripleVerificationJNI();
        return cameraTripleVerificationJNI.AlignPrecisionTest(alignPreInput, alignPreReport);
    }

    public int doMainWideTripleVerification() {
        AlignPreInput alignPreInput = new AlignPreInput();
        alignPreInput.szRgb1CamFile = SDCARD_TRIPLE_VERIFICATION_PATH + "mw_main.bmp";
        alignPreInput.szRgb2camFile = SDCARD_TRIPLE_VERIFICATION_PATH + "mw_wide.bmp";
        alignPreInput.szTeleCamFile = SDCARD_TRIPLE_VERIFICATION_PATH;
        alignPreInput.szDepthImgFile = SDCARD_TRIPLE_VERIFICATION_PATH;
        alignPreInput.szConfigFile = SDCARD_TRIPLE_VERIFICATION_PATH + TRIPLE_VERIFICATION_CONFIGURE;
        alignPreInput.szReportPath = SDCARD_TRIPLE_VERIFICATION_PATH;
        alignPreInput.phoneID = ExternFunction.getPCBNumber();
        alignPreInput.arrchCamStereoParams = "";
        alignPreInput.szCamStereoParamsBinFile = mSdcardTripleCalibrationPath + MW_STEREO_PARAMS_FILE;
        alignPreInput.nTofImgCnt = 0;
        alignPreInput.nRGB1AFCode = mMainCameraNearDacValue;
        alignPreInput.nRGB2AFCode = mWideCameraNearDacValue;
        alignPreInput.nTELEAFCode = mTeleCameraNearDacValue;
        alignPreInput.RGB1OIS_x = mMainCameraNearOisXHallValue;
        alignPreInput.RGB1OIS_y = mMainCameraNearOisYHallValue;
        alignPreInput.teleOIS_x = 0;
        alignPreInput.teleOIS_y = 0;
        alignPreInput.nAlignTestType = 1;
        AlignPreReport alignPreReport = new AlignPreReport();
        alignPreReport.dDepthAccStd = 0.0d;// DepthAcc std
        alignPreReport.dDepthAccAve = 0.0d;// DepthAcc ave
        alignPreReport.dDepthAccMax = 0.0d;// DepthAcc max
        alignPreReport.dVdirectErrStd = 0.0d;// 垂直精度标准差
        alignPreReport.dVdirectErrAve = 0.0d;// 垂直精度均值
        alignPreReport.dVdirectErrMax = 0.0d;// 垂直精度最大值
        CameraTripleVerificationJNI cameraTripleVerificationJNI = new CameraTripleVerificationJNI();
        return cameraTripleVerificationJNI.AlignPrecisionTest(alignPreInput, alignPreReport);
    }

    public int doWideDistortionTripleVerification() {
        AlignPreInput alignPreInput = new AlignPreInput();
        alignPreInput.szRgb1CamFile = SDCARD_TRIPLE_VERIFICATION_PATH;
        alignPreInput.szRgb2camFile = SDCARD_TRIPLE_VERIFICATION_PATH + "wide_distortion.bmp";
        alignPreInput.szTeleCamFile = SDCARD_TRIPLE_VERIFICATION_PATH;
        alignPreInput.szDepthImgFile = SDCARD_TRIPLE_VERIFICATION_PATH;
        alignPreInput.szConfigFile = SDCARD_TRIPLE_VERIFICATION_PATH + TRIPLE_VERIFICATION_CONFIGURE;
        alignPreInput.szReportPath = SDCARD_TRIPLE_VERIFICATION_PATH;
        alignPreInput.phoneID = ExternFunction.getPCBNumber();
        alignPreInput.arrchCamStereoParams = "";
        alignPreInput.szCamStereoParamsBinFile = mSdcardTripleCalibrationPath + DISTORTION_PARAMS_FILE;
        alignPreInput.nTofImgCnt = 0;
        alignPreInput.nRGB1AFCode = mMainCameraNearDacValue;
        alignPreInput.nRGB2AFCode = mWideCameraNearDacValue;
        alignPreInput.nTELEAFCode = mTeleCameraNearDacValue;
        alignPreInput.RGB1OIS_x = mMainCameraNearOisXHallValue;
        alignPreInput.RGB1OIS_y = mMainCameraNearOisYHallValue;
        alignPreInput.teleOIS_x = 0;
        alignPreInput.teleOIS_y = 0;
        alignPreInput.nAlignTestType = WIDE_DISTORTION_VERIFICATION_ALIGN_TEST_TYPE;
        AlignPreReport alignPreReport = new AlignPreReport();
        alignPreReport.dDepthAccStd = 0.0d;// DepthAcc std
        alignPreReport.dDepthAccAve = 0.0d;// DepthAcc ave
        alignPreReport.dDepthAccMax = 0.0d;// DepthAcc max
        alignPreReport.dVdirectErrStd = 0.0d;// 垂直精度标准差
        alignPreReport.dVdirectErrAve = 0.0d;// 垂直精度均值
        alignPreReport.dVdirectErrMax = 0.0d;// 垂直精度最大值
        CameraTripleVerificationJNI cameraTripleVerificationJNI = new CameraTripleVerificationJNI();
        return cameraTripleVerificationJNI.AlignPrecisionTest(alignPreInput, alignPreReport);
    }

    public void readCameraParams() {
        File file = new File(mSdcardTripleCalibrationPath, "camera.xml");
        try (FileInputStream in = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "utf-8");
            int evenType = parser.getEventType();
            String camerId = null;
            while (evenType != XmlPullParser.END_DOCUMENT) {
                String nodeName = parser.getName();
                switch (evenType) {
                    case XmlPullParser.START_TAG:
                        if ("Cameras".equals(nodeName)) {
                        } else if ("Camera".equals(nodeName)) {
                            camerId = parser.getAttributeValue(null, "id");
                        } else if ("AfDac".equals(nodeName)) {
                            if ("2".equals(camerId)) {
                                mWideCameraNearDacValue = Integer.parseInt(parser.nextText());
                            } else if ("5_0".equals(camerId)) {
                                mMainCameraFarDacValue = Integer.parseInt(parser.nextText());
                            } else if ("5_3".equals(camerId)) {
                                mTeleCameraFarDacValue = Integer.parseInt(parser.nextText());
                            } else if ("4_0".equals(camerId)) {
                                mMainCameraNearDacValue = Integer.parseInt(parser.nextText());
                            } else if ("4_2".equals(camerId)) {
                                mWideCameraNearDacValue = Integer.parseInt(parser.nextText());
                            }
                        } else if ("OisX".equals(nodeName)) {
                            if ("2".equals(camerId)) {
                            } else if ("5_0".equals(camerId)) {
                                mMainCameraFarOisXHallValue = Integer.parseInt(parser.nextText());
                            } else if ("5_3".equals(camerId)) {
                                mTeleCameraFarOisXHallValue = Integer.parseInt(parser.nextText());
                            } else if ("4_0".equals(camerId)) {
                                mMainCameraNearOisXHallValue = Integer.parseInt(parser.nextText());
                            } else if ("4_2".equals(camerId)) {
                            }
                        } else if ("OisY".equals(nodeName)) {
                            if ("2".equals(camerId)) {
                            } else if ("5_0".equals(camerId)) {
                                mMainCameraFarOisYHallValue = Integer.parseInt(parser.nextText());
                            } else if ("5_3".equals(camerId)) {
                                mTeleCameraFarOisYHallValue = Integer.parseInt(parser.nextText());
                            } else if ("4_0".equals(camerId)) {
                                mMainCameraNearOisYHallValue = Integer.parseInt(parser.nextText());
                            } else if ("4_2".equals(camerId)) {
                            }
                        }
                        break;
                    default:
                        break;
                }
                evenType = parser.next();
            }
        } catch (Exception e) {
            CameraLog.errorWithThrowable(TAG, "readCameraParams", e);
        }
    }

    public void startBackgroundThread() {
        CameraLog.info(TAG, "startDualBackgroundThread");
        mRgbBackgroundThread = new HandlerThread("CameraRgbBackground");
        mRgbBackgroundThread.start();
        mRgbBackgroundHandler = new Handler(mRgbBackgroundThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (MSG_CALCULATION == msg.what) {
                    doCalculation((Integer) msg.obj);
                }
            }
        };
        mTeleBackgroundThread = new HandlerThread("CameraTeleBackground");
        mTeleBackgroundThread.start();
        mTeleBackgroundHandler = new Handler(mTeleBackgroundThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (MSG_CALCULATION == msg.what) {
                    doCalculation((Integer) msg.obj);
                }
            }
        };
    }

    public void stopBackgroundThread() {
        if (mRgbBackgroundThread != null) {
            CameraLog.info(TAG, "stopRgbBackgroundThread");
            mRgbBackgroundThread.quitSafely();
            mRgbBackgroundThread = null;
            mRgbBackgroundHandler = null;
        }
        if (mTeleBackgroundThread != null) {
            CameraLog.info(TAG, "stopTeleBackgroundThread");
            mTeleBackgroundThread.quitSafely();
            mTeleBackgroundThread = null;
            mTeleBackgroundHandler = null;
        }
    }

    public void unregisterMmiRegister() {
        CameraLog.debug(TAG, "unregisterMmiRegister");
        if (null != mMmiReceiver) {
            unregisterReceiver(mMmiReceiver);
            mMmiReceiver = null;
        }
    }

    private class MMIReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            CameraLog.debug(TAG, "onReceive, action: " + action);
            Button button = null;
            if ("com.oplus.engineercamera.action.TRIPLE_VERIFICATION_MAIN_TELE_FAR_CAPTURE".equals(action)) {
                button = mMainTeleFarCapture;
            } else if ("com.oplus.engineercamera.action.TRIPLE_VERIFICATION_MAIN_TELE_FAR_CALCULATION".equals(action)) {
                button = mMainTeleFarCalculation;
            } else if ("com.oplus.engineercamera.action.TRIPLE_VERIFICATION_MAIN_TELE_NEAR_CAPTURE".equals(action)) {
                button = mMainWideNearCapture;
            } else if ("com.oplus.engineercamera.action.TRIPLE_VERIFICATION_MAIN_TELE_NEAR_CALCULATION".equals(action)) {
                button = mMainWideNearCalculation;
            } else if ("com.oplus.engineercamera.action.TRIPLE_VERIFICATION_MAIN_WIDE_NEAR_CAPTURE".equals(action)) {
                button = mWideDistortionCapture;
            } else if ("com.oplus.engineercamera.action.TRIPLE_VERIFICATION_WIDE_NEAR_CALCULATION".equals(action)) {
                button = mWideDistortionCalculation;
            } else if ("com.oplus.engineercamera.action.EXIT".equals(action)) {
                CameraTripleVerificationTest.this.finish();
            }
            if (null != button) {
                button.performClick();
            }
        }
    }

    private class WideDistortionImageAvailableCallback implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader reader) {
            CameraLog.info(TAG, "onImageAvailable, teleYuv image avaible listener");
            Image image = reader.acquireNextImage();
            if (image == null) {
                CameraLog.debug(TAG, "onImageAvailable, image is null, so return");
                return;
            }
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes, 0, bytes.length);
            CameraUtils.dumpPreview(bytes, SDCARD_TRIPLE_VERIFICATION_PATH + "wide_distortion.raw");
            if (AndroidTestHelper.needAndroidTest) {
                AndroidTestHelper.dispatchResult(SDCARD_TRIPLE_VERIFICATION_PATH,
                        "wide_distortion.raw",
                        mWideDistortionPicWidth, mWideDistortionPicHeight, "wide_distortion.bmp");
                CameraLog.info(TAG, "onImageAvailable, use the raw of produce line instead");
            } else {
                mImageProcessingUtilJNI.raw2rgb(SDCARD_TRIPLE_VERIFICATION_PATH +
                                "wide_distortion.raw",
                        mWideDistortionPicWidth, mWideDistortionPicHeight, IMAGE_PROCESSING_OUT_FORMAT,
                        IMAGE_PROCESSING_BITS, SDCARD_TRIPLE_VERIFICATION_PATH +
                                "wide_distortion.bmp", errMsg);
            }
            image.close();
            CameraLog.debug(TAG, "onImageAvailable, end");
            mCameraManager.setRecordState(1);
        }
    }
}
