/*
 * Runs a Camera2 preview for a camera picked by numeric id and saves either JPEG stills or raw TOF
 * frames to files. openCamera picks a preview size and opens the device, and the device state
 * callback then calls startPreview. startPreview builds the output surfaces for the chosen id and
 * starts a repeating request once the session is configured. For TOF_CAMERA_ID the session is
 * created through CameraDevicesNative with mOperationMode, and frames on the TOF reader are saved
 * only while mbCaptureRawSensor is set, counted against mRawSavedNum. The id, test type and reader
 * setters only affect the next startPreview, and stopCamera releases everything and raises
 * mbPause.
 */
package com.oppo.engineermode.camera.toftest;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.heytap.compat.hardware.camera2.CameraDevicesNative;
import com.oplus.engineercamera.callback.CaptureCallback;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.utils.CameraUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TOFCamera {

    private static final String TAG = "TOFCamera";

    /**
     * Values handed to createCustomCaptureSession as the session operating mode for the TOF
     * camera. The A value is the default, and setTestType switches to G for calibration and
     * verification.
     */
    public static final int STREAM_CONFIG_CAP_MODE_TOF_A = 32789;
    public static final int STREAM_CONFIG_CAP_MODE_TOF_B = 32790;
    public static final int STREAM_CONFIG_CAP_MODE_TOF_C = 32791;
    public static final int STREAM_CONFIG_CAP_MODE_TOF_D = 32794;
    public static final int STREAM_CONFIG_CAP_MODE_TOF_E = 32795;
    public static final int STREAM_CONFIG_CAP_MODE_TOF_G = 32797;
    /**
     * Test types set through setTestType. They choose the TOF stream size in startPreview and
     * decide whether and under which name the TOF listener writes each raw frame.
     */
    public static final int TOF_CALIBRATION = 1;
    /**
     * Camera id that sends startPreview down the raw TOF branch and makes takePicture only arm raw
     * saving instead of issuing a JPEG capture.
     */
    public static final int TOF_CAMERA_ID = 3;
    private static final String TOF_DEPTH = "depth";
    public static final int TOF_DEPTH_CALIBRATION = 3;
    private static final String TOF_DEPTH_CONDFIDENCE = "depth_confidence";
    public static final int TOF_DEPTH_TEST = 4;
    public static final int TOF_VERIFICATION = 2;

    private Activity mActivity = null; // 让此类持有Activity，以便获取分辨率等信息
    private TextureView mTextureView = null;
    private CameraDevice mCameraDevice = null;
    private CameraManager mCameraManager = null;
    private CaptureRequest mCaptureRequest = null;
    private CameraCaptureSession mCaptureSession = null;
    private CaptureRequest.Builder mCaptureRequestBuilder = null;
    private SurfaceTexture mPreviewTexture = null;
    private Surface mPreviewSurface = null;
    private ImageReader mImageReader = null;

    private String mCameraId = "0";
    private String mFileName = null;
    private int mPreviewCount = 0;
    private Size mPreviewSize = null;
    private boolean mbCaptureRawSensor = false;
    private CaptureCallback mOnCameraStateListener = null;
    private String mRawSavedPath = null;
    private int mOperationMode =  STREAM_CONFIG_CAP_MODE_TOF_A;

    /**
     * Fixed JPEG reader sizes. The first is used for camera 0 and the dual-rear camera, the second
     * for the second rear camera.
     */
    private static final Size REAR_CAMERA_SIZE =  new Size(4608, 3456);
    private static final Size SECOND_REAR_CAMERA_SIZE =  new Size(2592, 1940);
    /* The return stream size supported by the TOF camera */
    private static final Size TOF_DEPTH_CAMERA_SIZE =  new Size(480, 180);
    /**
     * Stream size for calibration and verification, while TOF_DEPTH_CAMERA_SIZE serves the depth
     * test and depth calibration types.
     */
    private static final Size TOF_TRI_CAMERA_SIZE =  new Size(240, 180);

    /**
     * Largest number of images the TOF reader can hold at once. Each acquired image must be closed
     * before a new one fits once this many are held.
     */
    private static final int MAX_IMAGES = 3;
    private ImageReader mRGBImageReader = null;
    private ImageReader mTELEImageReader = null;
    private ImageReader mTOFImageReader = null;
    /**
     * True only when createTOFImageSurface built the TOF reader. stopCamera closes the TOF reader
     * only then, so a reader handed in through setCalibrateImageReader stays open for whoever
     * supplied it.
     */
    private boolean mbOwnTOFReader = false;
    private Handler mHandler = new Handler();
    /**
     * Put into the calibration file name as TOF1_<angle>.raw, so each angle gets its own file.
     */
    private int mCalibrateCaptureAngle = 0;
    private static final String TOF_PREFIX = "TOF1_";
    private static final String TOF_SUFFIX = ".raw";
    /**
     * With this default the TOF listener counts frames but writes none of them.
     */
    private int mTestType = TOF_DEPTH_CALIBRATION;
    /**
     * How many raw frames one armed capture saves before onCaptureDone fires.
     */
    private int mRawSavedNum = 1;

    private CameraCaptureSession.CaptureCallback mCaptureCb = null;
    /**
     * Set by stopCamera and cleared by openCamera. The TOF session callback checks it so a session
     * that finishes configuring after a stop is dropped.
     */
    private boolean mbPause = false;

    /**
     * The activity supplies the camera service and the screen size, and the TextureView's surface
     * texture becomes the preview target.
     */
    public TOFCamera(Activity activity, TextureView textureView) {
        mActivity = activity;
        mTextureView = textureView;
        mCameraManager = (CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE);
    }

    // 设置需要预览的cameraId
    public void setCameraId(int cameraid) {
        // Camera2 takes string ids, and startPreview parses this back with Integer.parseInt, so
        // the value always stays numeric.
        mCameraId = String.valueOf(cameraid);
    }

    /**
     * Supplies readers created elsewhere. RGB and TELE are added as outputs of the dual-rear
     * session, and a non-null TOF reader makes startPreview reuse its surface instead of building
     * one. Clearing the ownership flag keeps stopCamera from closing these readers.
     */
    public void setCalibrateImageReader(ImageReader rgbImageReader, ImageReader teleImageReader,
        ImageReader tofImageReader) {
        mRGBImageReader = rgbImageReader;
        mTELEImageReader = teleImageReader;
        mTOFImageReader = tofImageReader;
        mbOwnTOFReader = false;
    }

    public void setCalibrateCaptureAngle(int angle) {
        mCalibrateCaptureAngle = angle;
    }

    /**
     * Only calibration and verification change the mode. Other types leave mOperationMode as it
     * was, so a value set earlier by setCameraFrequencyMode still applies.
     */
    public void setTestType(int testType) {
        mTestType = testType;
        if (mTestType == TOF_CALIBRATION || mTestType == TOF_VERIFICATION) {
            mOperationMode = STREAM_CONFIG_CAP_MODE_TOF_G;
        }
    }

    /**
     * Null until the device has opened and startPreview has run. Changes made on it take effect at
     * the next build, for example in restartPreview.
     */
    public CaptureRequest.Builder getCaptureRequestBuilder() {
        return mCaptureRequestBuilder;
    }

    public void setOnCameraStateListener(CaptureCallback listener) {
        mOnCameraStateListener = listener;
    }

    public void setPreviewCallback(CameraCaptureSession.CaptureCallback callback) {
        mCaptureCb = callback;
    }

    /**
     * 打开camera
     */
    public void openCamera() {
        try {
            // Cleared first so the TOF session started from this open may install its repeating
            // request.
            mbPause = false;
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(mCameraId);
            if (characteristics == null) {
                CameraLog.error(TAG, "initCameraParams, characteristics is null, so return");
                return;
            }

            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                CameraLog.error(TAG, "initCameraParams, map is null, so return");
                return;
            }
            // The size is found before opening because startPreview sizes the texture buffer with
            // it. The TextureView must already be laid out, or its width and height are zero.
            mPreviewSize = CameraUtils.chooseOptimalPreviewSize(map.getOutputSizes(SurfaceTexture.class),
                new Size(mTextureView.getWidth(), mTextureView.getHeight()),
                new Size(CameraUtils.getScreenWidth(mActivity), CameraUtils.getScreenHeight(mActivity)));
            CameraLog.debug(TAG, "initCameraParams, mCameraId: " + mCameraId + ", mPreviewSize: " + mPreviewSize.getWidth()
                + "x" + mPreviewSize.getHeight());
            // A null handler delivers mCameraDeviceStateCB callbacks on the calling thread's
            // Looper, and onOpened continues into startPreview.
            mCameraManager.openCamera(mCameraId, mCameraDeviceStateCB, null);
        } catch (CameraAccessException | SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止camera
     */
    public void stopCamera() {
        // mbPause is raised before anything is closed so a late TOF onConfigured neither
        // overwrites mCaptureSession nor starts repeating. The session is closed before the
        // device, then the readers and the preview surface are released.
        mbPause = true;
        if (null != mCaptureSession) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (null != mCameraDevice) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (null != mImageReader) {
            mImageReader.close();
            mImageReader = null;
        }
        if (mbOwnTOFReader && null != mTOFImageReader) {
            mTOFImageReader.close();
            mTOFImageReader = null;
            mbOwnTOFReader = false;
        }
        if (null != mPreviewSurface) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }
    }

    /**
     * 开始预览
     */
    private void startPreview() {
        // Starts as a mutable ArrayList because the dual-rear branch appends to it, while the
        // other branches replace it with fixed-size lists. If no branch applies, it stays empty.
        List<Surface> surfaceList = new ArrayList<>();
        try {
            // A single preview builder shared by the repeating request, restartPreview and both
            // listener callbacks.
            mCaptureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // For camera 0 the preview surface is both a session output and a request target. The
            // JPEG reader is only a session output, so stills reach it only when takePicture
            // targets it.
            if (Integer.parseInt(mCameraId) == 0) {
                mPreviewTexture = mTextureView.getSurfaceTexture();
                mPreviewTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                mPreviewSurface = new Surface(mPreviewTexture);
                mCaptureRequestBuilder.addTarget(mPreviewSurface);
                mImageReader = createCaptureImageReader(REAR_CAMERA_SIZE.getWidth(), REAR_CAMERA_SIZE.getHeight(),
                    ImageFormat.JPEG);
                surfaceList = Arrays.asList(mPreviewSurface, mImageReader.getSurface());
            } else if (Integer.parseInt(mCameraId) == Camera2Characteristics.getTofSecondRearCameraId()) {
                mPreviewTexture = mTextureView.getSurfaceTexture();
                mPreviewTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                mPreviewSurface = new Surface(mPreviewTexture);
                mCaptureRequestBuilder.addTarget(mPreviewSurface);
                mImageReader = createCaptureImageReader(SECOND_REAR_CAMERA_SIZE.getWidth(),
                    SECOND_REAR_CAMERA_SIZE.getHeight(), ImageFormat.JPEG);
                surfaceList = Arrays.asList(mPreviewSurface, mImageReader.getSurface());
            } else if (Integer.parseInt(mCameraId) == TOF_CAMERA_ID) {
                // With no supplied reader, one is built sized by test type: 480x180 for depth test
                // or depth calibration, 240x180 for calibration or verification.
                // createTOFImageSurface stores it in mTOFImageReader, so the next check adds it as
                // a target. Any other test type value leaves the list empty.
                if (mTOFImageReader == null) {
                    if (mTestType == TOF_DEPTH_TEST || mTestType == TOF_DEPTH_CALIBRATION) {
                        Surface surface = createTOFImageSurface(TOF_DEPTH_CAMERA_SIZE.getWidth(),
                            TOF_DEPTH_CAMERA_SIZE.getHeight());
                        surfaceList = Arrays.asList(surface);
                    } else if (mTestType == TOF_CALIBRATION
                        || mTestType == TOF_VERIFICATION) {
                        Surface surface = createTOFImageSurface(TOF_TRI_CAMERA_SIZE.getWidth(),
                            TOF_TRI_CAMERA_SIZE.getHeight());
                        surfaceList = Arrays.asList(surface);
                    }
                } else {
                    ImageReader imageReader = mTOFImageReader;
                    surfaceList = Arrays.asList(imageReader.getSurface());
                }
                // The raw reader is the only target here. The preview surface is never added for
                // the TOF camera, so the TextureView receives no frames.
                if (mTOFImageReader != null) {
                    mCaptureRequestBuilder.addTarget(mTOFImageReader.getSurface());
                }
            } else if (Integer.parseInt(mCameraId) == Camera2Characteristics.getDualRearCameraId()) {
                // Configured only when both RGB and TELE readers were supplied, otherwise no
                // outputs are added. The preview surface is the only repeating target, and the
                // JPEG, RGB and TELE readers exist for captureDualCamera.
                if (mRGBImageReader != null && mTELEImageReader != null) {
                    CameraLog.debug(TAG, "startPreview, addSurface mRGBImageReader and mTELEImageReader");
                    mPreviewTexture = mTextureView.getSurfaceTexture();
                    if (mPreviewTexture != null) {
                        mPreviewTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                    } else {
                        CameraLog.debug(TAG, "startPreview, mPreviewTexture is null");
                    }
                    mImageReader = createCaptureImageReader(REAR_CAMERA_SIZE.getWidth(), REAR_CAMERA_SIZE.getHeight(),
                        ImageFormat.JPEG);
                    mPreviewSurface = new Surface(mPreviewTexture);
                    mCaptureRequestBuilder.addTarget(mPreviewSurface);
                    surfaceList.add(mPreviewSurface);
                    // 普通拍照
                    surfaceList.add(mImageReader.getSurface());

                    // 双摄拍照
                    surfaceList.add(mRGBImageReader.getSurface());
                    surfaceList.add(mTELEImageReader.getSurface());
                }
            }

            // Lets the listener set request keys on the builder before onConfigured builds the
            // repeating request.
            if (mOnCameraStateListener != null) {
                mOnCameraStateListener.onBeforePreview(mCameraId, mCaptureRequestBuilder);
            }

            /**
             * 使用Camera2原生Api切换TOF Operation Mode
             */
            if (Integer.parseInt(mCameraId) == TOF_CAMERA_ID) {
                // The custom session call takes output configurations rather than bare surfaces,
                // so each surface is wrapped one-to-one.
                List<OutputConfiguration> outputConfigurations = new ArrayList<>();
                for (Surface surface : surfaceList) {
                    outputConfigurations.add(new OutputConfiguration(surface));
                }
                CameraLog.debug(TAG, "startPreview, mOperationMode: " + mOperationMode);
                CameraDevicesNative.createCustomCaptureSession(mCameraDevice, null,
                    outputConfigurations, mOperationMode, new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            CameraLog.debug(TAG, "startPreview, onConfigured");
                            // Drops a session whose configuration finished after stopCamera, so it
                            // doesn't revive capture on a stopped camera.
                            if (mbPause) {
                                CameraLog.error(TAG, "startPreview, onConfigured, mbPause is true, so return");
                                return;
                            }
                            mCaptureSession = session;
                            mCaptureRequest = mCaptureRequestBuilder.build();
                            try {
                                // A burst of one request repeats that single request. The null
                                // handler delivers mCaptureCb callbacks on the calling thread's
                                // Looper.
                                mCaptureSession.setRepeatingBurst(Arrays.asList(mCaptureRequest), mCaptureCb, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Called after the repeat was requested, even if requesting it threw.
                            if (mOnCameraStateListener != null) {
                                mOnCameraStateListener.onPreviewDone(mCameraId, mCaptureRequestBuilder);
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                        }
                    }, null);
            } else {
                // Standard session for the other ids. Unlike the TOF path, this callback doesn't
                // check mbPause.
                mCameraDevice.createCaptureSession(surfaceList, new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        mCaptureSession = session;
                        mCaptureRequest = mCaptureRequestBuilder.build();
                        try {
                            mCaptureSession.setRepeatingRequest(mCaptureRequest, mCaptureCb, null);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }
                        if (mOnCameraStateListener != null) {
                            mOnCameraStateListener.onPreviewDone(mCameraId, mCaptureRequestBuilder);
                        }
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                    }
                }, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onOpened is the only way into startPreview. Disconnect and error close both the camera
     * passed in and the stored one, then clear the field so later calls find no device.
     */
    private CameraDevice.StateCallback mCameraDeviceStateCB = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            CameraLog.debug(TAG, "onOpened");
            mCameraDevice = camera;

            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            CameraLog.debug(TAG, "onDisconnected");
            camera.close();
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
        }

        @Override
        public void onClosed(CameraDevice camera) {
            CameraLog.debug(TAG, "onClosed");
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
        }
    };

    /**
     * Rebuilds from the current builder, so keys changed through getCaptureRequestBuilder apply.
     * Requires a configured session and is used to resume after a still capture.
     */
    public void restartPreview() {
        try {
            mCaptureSession.setRepeatingRequest(mCaptureRequestBuilder.build(), mCaptureCb, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /********* 拍照 *********/
    public void takePicture(String filepath) {
        // No request is sent for the TOF camera. Setting the flag makes the TOF listener save the
        // next frames of the running repeating stream.
        if (Integer.parseInt(mCameraId) == TOF_CAMERA_ID) {
            mbCaptureRawSensor = true;
            return;
        }

        // 设置图片路径
        mFileName = (filepath == null ? CameraUtils.newImageFilePath() : filepath);
        try {
            // Targets only the JPEG reader, which is a session output for camera 0, the second
            // rear and the dual-rear branches.
            CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(mImageReader.getSurface());

            final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    CameraLog.info(TAG, "takePicture, onCaptureCompleted");
                    // 拍照完成后，重启预览
                    restartPreview();
                }
            };

            CameraLog.info(TAG, "takePicture");
            // Stops repeating so the still isn't queued behind preview frames, and
            // onCaptureCompleted resumes the preview through restartPreview.
            mCaptureSession.stopRepeating();
            mCaptureSession.capture(captureBuilder.build(), captureCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * fileName is a directory and also a plain string prefix for raw names in the TOF listener, so
     * it needs a trailing separator. For example, "/sdcard/tof/" with num 3 in the depth test type
     * saves /sdcard/tof/0.raw, 1.raw and 2.raw.
     */
    public void captureTofCamera(String fileName, int num) {
        // 如果输入的路径是不存在的，则创建一个新的路径
        File dir = new File(fileName);

        if (!(dir.exists()) || dir.isFile()) {
            dir.mkdirs();
        }
        mbCaptureRawSensor = true;
        mRawSavedPath = fileName;
        mRawSavedNum = num;
    }

    /**
     * Reopens the camera so a new session is built with the current test type and mOperationMode,
     * then arms saving for num frames. mRawSavedPath keeps its value from the last
     * captureTofCamera. Under TOF_DEPTH_CALIBRATION, num frames are counted without writing before
     * onCaptureDone.
     */
    public void captureTofDepthCamera(int num) {
        stopCamera();
        openCamera();
        mbCaptureRawSensor = true;
        mRawSavedNum = num;
    }

    /**
     * One still request targets the preview, JPEG, RGB and TELE surfaces together while the
     * preview keeps repeating. There is no capture callback, so results show up only through the
     * readers.
     */
    public void captureDualCamera() {
        if (mCameraDevice != null) {
            try {
                mFileName = CameraUtils.newImageFilePath();
                CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                builder.addTarget(mPreviewSurface);
                builder.addTarget(mImageReader.getSurface());
                builder.addTarget(mRGBImageReader.getSurface());
                builder.addTarget(mTELEImageReader.getSurface());
                mCaptureSession.capture(builder.build(), null, null);
                CameraLog.debug(TAG, "captureStillPicture, capture");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置TOF工作模式
     */
    public void setCameraFrequencyMode(int mode) {
        // Only stored. It takes effect when startPreview next creates the TOF session, for example
        // after captureTofDepthCamera reopens the camera.
        mOperationMode = mode;
    }

    /**
     * 创建ImageReader，创建拍照时的Surface
     * 其自定义ImageReader，设置拍照时的回调函数
     */
    private ImageReader createCaptureImageReader(int width, int height, int imageFormat) {
        // Each JPEG that arrives is written to mFileName and then reported through onCaptureDone.
        // The reader holds at most three images.
        ImageReader imageReader = ImageReader.newInstance(width, height, imageFormat, 3);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                CameraLog.info(TAG, "onImageAvailable, FileName: " + mFileName);
                Image image = reader.acquireNextImage();//获取下一个image
                // A JPEG image has one plane that holds the whole encoded file, so the first
                // plane's bytes are written as they are.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                FileOutputStream output = null;
                try {
                    output = new FileOutputStream(mFileName);
                    output.write(bytes);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closing in finally hands the buffer back even if the write fails. Otherwise
                    // the reader would stop delivering once three images are held.
                    image.close();
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Reported whether or not the file write succeeded.
                if (mOnCameraStateListener != null) {
                    mOnCameraStateListener.onCaptureDone(mCameraId, mCaptureRequestBuilder);
                }
            }
        }, null);
        return imageReader;
    }

    /**
     * 创建TOF的ImageReader，返回其Surface
     * 设置保存TOF原始数据的回调函数
     */
    private Surface createTOFImageSurface(int width, int height) {
        // Closes any earlier reader so each session owns exactly one TOF reader.
        if (mTOFImageReader != null) {
            mTOFImageReader.close();
            mTOFImageReader = null;
        }

        // RAW_SENSOR keeps the sensor data unprocessed, and the listener dumps the first plane's
        // bytes as they are.
        mTOFImageReader = ImageReader.newInstance(width, height, ImageFormat.RAW_SENSOR, MAX_IMAGES);
        mbOwnTOFReader = true;
        mTOFImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                CameraLog.debug(TAG, "onImageAvailable, start");
                Image image = reader.acquireNextImage();//获取下一个image
                if (image == null) {
                    CameraLog.debug(TAG, "onImageAvailable, image is null, so return");
                    return;
                }
                CameraLog.debug(TAG, "onImageAvailable, image: " + image + ", mPreviewCount: " + mPreviewCount
                    + ", mbCaptureRawSensor: " + mbCaptureRawSensor);
                // Example with mRawSavedNum 2: the first two frames are saved while the count is 0
                // and 1. The third frame sees count 2, so it fires onCaptureDone, clears the flag
                // and resets the count, and that frame itself is not saved.
                if (mbCaptureRawSensor) {
                    if (mPreviewCount < mRawSavedNum) {
                        // Depth calibration counts frames toward the total but writes nothing.
                        if (mTestType != TOF_DEPTH_CALIBRATION) {
                            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                            byte[] bytes = new byte[buffer.remaining()];
                            buffer.get(bytes, 0, bytes.length);
                            String rawpath = null;
                            if (mTestType == TOF_DEPTH_TEST) {
                                rawpath = mRawSavedPath + mPreviewCount + TOF_SUFFIX;
                            } else if (mTestType == TOF_CALIBRATION) {
                                // The calibration name depends only on the angle, so with more
                                // than one frame each later frame overwrites the same file.
                                rawpath = mRawSavedPath + TOF_PREFIX
                                    + mCalibrateCaptureAngle + TOF_SUFFIX;
                            } else if (mTestType == TOF_VERIFICATION) {
                                rawpath = mRawSavedPath + "TOF_" + mPreviewCount + TOF_SUFFIX;
                            }
                            CameraUtils.dumpPreview(bytes, rawpath);
                        }
                        mPreviewCount ++;
                    } else {
                        if (mOnCameraStateListener != null) {
                            mOnCameraStateListener.onCaptureDone(mCameraId, mCaptureRequestBuilder);
                        }
                        mbCaptureRawSensor = false;
                        mPreviewCount = 0;
                    }
                }
                // Every acquired frame is closed whether saved or not, so the repeating stream
                // keeps flowing within MAX_IMAGES buffers.
                image.close();
                CameraLog.debug(TAG, "onImageAvailable, end");
            }
        }, null);
        // startPreview puts this surface in the session and then targets it through
        // mTOFImageReader.
        return mTOFImageReader.getSurface();
    }
}
