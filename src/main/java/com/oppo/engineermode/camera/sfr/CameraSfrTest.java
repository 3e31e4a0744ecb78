/*
 * Captures one still from a camera chosen by intent extras, saves plane 0 of the frame as a raw
 * file, runs a native SFR algorithm on it and converts raw images to bitmaps. One of two paths is
 * chosen once in onCreate, by whether a focus distance extra was supplied. The legacy path dumps,
 * analyses and converts inline in the capture callback. The newer path dumps and converts inline
 * but passes the analysis to a worker HandlerThread, which stores the verdict in shared
 * preferences under a camera id and focus distance key, where getSfrResult reads it back, and then
 * finishes the activity. The on-screen shutter is hidden, so captures start from a broadcast or,
 * on the newer path, 1500 ms after each completed preview.
 */
package com.oppo.engineermode.camera.sfr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.oplus.engineercamera.callback.CaptureCallback;
import com.oplus.engineercamera.utils.ImageProcessingUtilJNI;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.manualtest.BaseCameraActivity;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.session.CaptureKeys;
import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.utils.CameraUtils;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Hooks into the base activity's camera manager through the two listener fields, which are
 * installed in onCreate before any capture can run.
 */
public class CameraSfrTest extends BaseCameraActivity {
    private static final String TAG = "CameraSfrTest";

    /**
     * Static verdict shared by every instance: -1 means no verdict yet, 0 means the algorithm
     * returned -1, and 1 means it returned 1. Each capture trigger resets it to -1 first.
     */
    public static int sTestPass = -1;

    /**
     * Read from the "focus_distance" extra in parseIntent. It stays -1 when the extra is absent,
     * which selects the legacy path. A value of 1 names output files "_far", and any other value
     * names them "_near".
     */
    protected int mFocusDistanceType = -1;

    /**
     * Created in onCreate on the newer path only; every newer-path raw and bmp file for a capture
     * is written here.
     */
    private static final String CAMERA_SFR_PATH = "/sdcard/camera_sfr/";

    /**
     * Passed unchanged to every raw2rgb call as the output format argument.
     */
    private int mImageProcessingOutFormat = 10;

    /**
     * Fixed pattern argument given to every raw2rgb call on both paths.
     */
    private static final int IMG_OUTFORMAT_RGGB = 0;

    /**
     * Delay in milliseconds between a completed preview and the automatic capture on the newer
     * path.
     */
    private static final int TIME_DELAY = 1500;

    /**
     * ROI count sent to the newer algorithm for every camera, where the legacy path reads the
     * count per camera from config.
     */
    private static final int INTEGRATE_SFR_ROI_NUM = 19;

    /**
     * Non-null only between registerMmiReceiver and unregisterMmiRegister, which lets unregister
     * run more than once without effect.
     */
    private MMIReceiver mMmiReceiver = null;

    private HandlerThread mHandlerThread = null;
    /**
     * Bound to mHandlerThread's looper; both are set together in startHandlerThread and stay null
     * on the legacy path.
     */
    private Handler mThreadhandler = null;

    /**
     * Fixed once in onCreate from mFocusDistanceType; it selects the capture-callback branch and
     * whether previews trigger captures automatically.
     */
    private boolean mbNewSfrAlgoSupport = false;

    /**
     * Receives each captured frame from the camera manager. The legacy branch finishes all work
     * inline, while the newer branch prepares an input and queues it to the worker.
     */
    private CameraController.CameraImageListener mCaptureAvailableCallback =
            new CameraController.CameraImageListener() {

                @Override
                public void onCaptureAvailable(String cameraId, Image image, int imageWidth,
                                               int imageHeight, int imageFormat) {
                    CameraLog.verbose(TAG, "onCaptureAvailable");
                    // Only the sensor's color filter arrangement is taken from these
                    // characteristics. When none are found, the frame is dropped with no file, no
                    // message and no verdict.
                    CameraCharacteristics cameraCharacteristics = Camera2Characteristics.getCharacteristics(mCameraId);
                    if (null == cameraCharacteristics) {
                        CameraLog.verbose(TAG, "onImageAvailable, cameraCharacteristics is null, so return");
                        return;
                    }

                    String directory;
                    // Legacy path: the file name depends only on which role mCameraId matches, so
                    // the main rear camera uses /sdcard/rear_camera_picture.raw on every run.
                    if (false == mbNewSfrAlgoSupport) {
                        if (mCameraId == Camera2Characteristics.getMainRearCameraId()) {
                            directory = "/sdcard/" + "rear_camera_picture.raw";
                        } else if (mCameraId == Camera2Characteristics.getFirstFrontCameraId()) {
                            directory = "/sdcard/" + "front_camera_picture.raw";
                        } else if (mCameraId == Camera2Characteristics.getSecondRearCameraId()) {
                            directory = "/sdcard/" + "rear_second_camera_picture.raw";
                        } else if (mCameraId == Camera2Characteristics.getSecondFrontCameraId()) {
                            directory = "/sdcard/" + "front_second_camera_picture.raw";
                        } else if (mCameraId == Camera2Characteristics.getThirdRearCameraId()) {
                            directory = "/sdcard/" + "rear_third_camera_picture.raw";
                        } else if (mCameraId == Camera2Characteristics.getFourthRearCameraId()) {
                            directory = "/sdcard/" + "rear_fourth_camera_picture.raw";
                        } else {
                            directory = "/sdcard/" + "unidentified_camera_picture.raw";
                        }
                        // Overwrites the type read from the intent with the type mapped back from
                        // the camera id, and the legacy algorithm input uses that mapped type.
                        mCameraType = Camera2Characteristics.getCameraTypeById(Integer.toString(mCameraId));

                        if (image != null) {
                            // Copies every remaining byte of plane 0 into a new array so the whole
                            // sensor buffer can be written to the chosen file.
                            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                            byte[] buf = new byte[buffer.remaining()];
                            buffer.get(buf, 0, buf.length);
                            CameraUtils.dumpPreview(buf, directory);
                        } else {
                            CameraLog.debug(TAG, "onCaptureAvailable, image is null");
                        }

                        // Legacy input and output types from this package; the newer path uses the
                        // types of the same name from the com.oplus package.
                        SfrAlgoInput sfrAlgoInput = new SfrAlgoInput();
                        SfrAlgoOutput sfrAlgoOutput = new SfrAlgoOutput();
                        sfrAlgoInput.mDirectory = directory;
                        sfrAlgoInput.mCameraType = mCameraType;
                        sfrAlgoInput.mWidth = imageWidth;
                        sfrAlgoInput.mHeight = imageHeight;
                        // Both paths pass the sensor's real color filter arrangement to the
                        // algorithm, while raw2rgb always receives IMG_OUTFORMAT_RGGB.
                        sfrAlgoInput.mBayerPattern = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);

                        // Each camera role reads its own fov, selected fov, offset matrix, ROI
                        // count and crop size config keys. An unmatched id only logs, and those
                        // fields are left unset by this code.
                        if (mCameraId == Camera2Characteristics.getMainRearCameraId()) {
                            sfrAlgoInput.mFov = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.rear.sfr.fov");
                            sfrAlgoInput.mFovSelected = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.rear.sfr.fov.selected");
                            sfrAlgoInput.mOffset = CameraConfig.getFloatMatrix("com.oplus.engineercamera.configure.rear.sfr.offset");
                            sfrAlgoInput.mRoiCount = CameraConfig.getInt("com.oplus.engineercamera.configure.rear.sfr.roi.count");
                            sfrAlgoInput.mCropSize = CameraConfig.getInt("com.oplus.engineercamera.configure.rear.sfr.crop.size");
                        } else if (mCameraId == Camera2Characteristics.getFirstFrontCameraId()) {
                            sfrAlgoInput.mFov = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.front.sfr.fov");
                            sfrAlgoInput.mFovSelected = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.front.sfr.fov.selected");
                            sfrAlgoInput.mOffset = CameraConfig.getFloatMatrix("com.oplus.engineercamera.configure.front.sfr.offset");
                            sfrAlgoInput.mRoiCount = CameraConfig.getInt("com.oplus.engineercamera.configure.front.sfr.roi.count");
                            sfrAlgoInput.mCropSize = CameraConfig.getInt("com.oplus.engineercamera.configure.front.sfr.crop.size");
                        } else if (mCameraId == Camera2Characteristics.getSecondRearCameraId()) {
                            sfrAlgoInput.mFov = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.second.rear.sfr.fov");
                            sfrAlgoInput.mFovSelected = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.second.rear.sfr.fov.selected");
                            sfrAlgoInput.mOffset = CameraConfig.getFloatMatrix("com.oplus.engineercamera.configure.second.rear.sfr.offset");
                            sfrAlgoInput.mRoiCount = CameraConfig.getInt("com.oplus.engineercamera.configure.second.rear.sfr.roi.count");
                            sfrAlgoInput.mCropSize = CameraConfig.getInt("com.oplus.engineercamera.configure.second.rear.sfr.crop.size");
                        } else if (mCameraId == Camera2Characteristics.getSecondFrontCameraId()) {
                            sfrAlgoInput.mFov = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.second.front.sfr.fov");
                            sfrAlgoInput.mFovSelected = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.second.front.sfr.fov.selected");
                            sfrAlgoInput.mOffset = CameraConfig.getFloatMatrix("com.oplus.engineercamera.configure.second.front.sfr.offset");
                            sfrAlgoInput.mRoiCount = CameraConfig.getInt("com.oplus.engineercamera.configure.second.front.sfr.roi.count");
                            sfrAlgoInput.mCropSize = CameraConfig.getInt("com.oplus.engineercamera.configure.second.front.sfr.crop.size");
                        } else if (mCameraId == Camera2Characteristics.getThirdRearCameraId()) {
                            sfrAlgoInput.mFov = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.third.rear.sfr.fov");
                            sfrAlgoInput.mFovSelected = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.third.rear.sfr.fov.selected");
                            sfrAlgoInput.mOffset = CameraConfig.getFloatMatrix("com.oplus.engineercamera.configure.third.rear.sfr.offset");
                            sfrAlgoInput.mRoiCount = CameraConfig.getInt("com.oplus.engineercamera.configure.third.rear.sfr.roi.count");
                            sfrAlgoInput.mCropSize = CameraConfig.getInt("com.oplus.engineercamera.configure.third.rear.sfr.crop.size");
                        } else if (mCameraId == Camera2Characteristics.getFourthRearCameraId()) {
                            sfrAlgoInput.mFov = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.fourth.rear.sfr.fov");
                            sfrAlgoInput.mFovSelected = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.fourth.rear.sfr.fov.selected");
                            sfrAlgoInput.mOffset = CameraConfig.getFloatMatrix("com.oplus.engineercamera.configure.fourth.rear.sfr.offset");
                            sfrAlgoInput.mRoiCount = CameraConfig.getInt("com.oplus.engineercamera.configure.fourth.rear.sfr.roi.count");
                            sfrAlgoInput.mCropSize = CameraConfig.getInt("com.oplus.engineercamera.configure.fourth.rear.sfr.crop.size");
                        } else {
                            CameraLog.debug(TAG, "onCaptureAvailable, error mCameraId: " + mCameraId);
                        }

                        // Runs synchronously on the callback thread. The return value is ignored
                        // on this path, and the output paths are only logged and then used for the
                        // bitmap conversion below.
                        SfrAlgoJni.doSfrAlgo(sfrAlgoInput, sfrAlgoOutput);
                        CameraLog.debug(TAG, "onCaptureAvailable, mMsg: " + sfrAlgoOutput.mMsg
                                + ", mCropFilePath: " + sfrAlgoOutput.mCropFilePath
                                + ", mCropCheckFilePath: " + sfrAlgoOutput.mCropCheckFilePath);

                        // raw转bmp
                        ImageProcessingUtilJNI.raw2rgb(directory, imageWidth, imageHeight, IMG_OUTFORMAT_RGGB,
                                mImageProcessingOutFormat, directory.replace(".raw", ".bmp"), "");

                        // raw转bmp
                        ImageProcessingUtilJNI.raw2rgb(sfrAlgoOutput.mCropCheckFilePath, imageWidth, imageHeight,
                                IMG_OUTFORMAT_RGGB, mImageProcessingOutFormat,
                                sfrAlgoOutput.mCropCheckFilePath.replace(".raw", ".bmp"), "");
                    } else {
                        // Newer path: the algorithm itself runs on the worker, so this callback
                        // only gathers parameters, dumps the frame and converts it.
                        com.oplus.engineercamera.sfr.SfrAlgoInput sfrAlgoInput =
                                new com.oplus.engineercamera.sfr.SfrAlgoInput();
                        // Folder path, debug mode and spatial frequency are shared by all cameras;
                        // the remaining per-camera values come from role-specific keys below.
                        sfrAlgoInput.mFolderPath = CAMERA_SFR_PATH;
                        sfrAlgoInput.mDebugMode = CameraConfig.getInt("com.oplus.engineercamera.configure.sfr.debugmode");
                        sfrAlgoInput.mSpatialFrequency = CameraConfig.getInt("com.oplus.engineercamera.configure.sfr.spatialfrequency");
                        sfrAlgoInput.mCameraType = Camera2Characteristics.getCameraTypeById(Integer.toString(mCameraId));
                        sfrAlgoInput.mWidth = imageWidth;
                        sfrAlgoInput.mHeight = imageHeight;
                        sfrAlgoInput.mBayerPattern = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);

                        if (mCameraId == Camera2Characteristics.getMainRearCameraId()) {
                            // Focus distance 1 gives "rear_camera_far" for the main rear camera,
                            // and 0, -1 or any other value gives "rear_camera_near". The same
                            // far/near rule repeats for each role below.
                            sfrAlgoInput.mCameraName = (1 == mFocusDistanceType) ? "rear_camera_far" : "rear_camera_near";
                            sfrAlgoInput.mFov = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.rear.sfr.fov");
                            sfrAlgoInput.mFovSelected = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.rear.sfr.fov.selected");
                            sfrAlgoInput.mOffset = CameraConfig.getFloatMatrix("com.oplus.engineercamera.configure.rear.sfr.offset");
                            sfrAlgoInput.mCropSize = CameraConfig.getInt("com.oplus.engineercamera.configure.rear.sfr.crop.size");

                            // ROI size, box count, binary threshold and field spec use keys of the
                            // form "sfr.<role>.…", unlike the fov, offset and crop keys just
                            // above, which use "<role>.sfr.…".
                            sfrAlgoInput.mRoiWidth = CameraConfig.getInt("com.oplus.engineercamera.configure.sfr.rear.roi.width");
                            sfrAlgoInput.mRoiHeight = CameraConfig.getInt("com.oplus.engineercamera.configure.sfr.rear.roi.height");
                            sfrAlgoInput.mBoxNum = CameraConfig.getInt("com.oplus.engineercamera.configure.sfr.rear.boxnum");
                            sfrAlgoInput.mBinaryThreshold = CameraConfig.getInt("com.oplus.engineercamera.configure.sfr.rear.binarythreshold");
                            sfrAlgoInput.mFieldSpec = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.sfr.rear.fieldspec");
                        } else if (mCameraId == Camera2Characteristics.getFirstFrontCameraId()) {
                            sfrAlgoInput.mCameraName = (1 == mFocusDistanceType) ? "front_camera_far" : "front_camera_near";
                            sfrAlgoInput.mFov = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.front.sfr.fov");
                            sfrAlgoInput.mFovSelected = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.front.sfr.fov.selected");
                            sfrAlgoInput.mOffset = CameraConfig.getFloatMatrix("com.oplus.engineercamera.configure.front.sfr.offset");
                            sfrAlgoInput.mCropSize = CameraConfig.getInt("com.oplus.engineercamera.configure.front.sfr.crop.size");

                            sfrAlgoInput.mRoiWidth = CameraConfig.getInt("com.oplus.engineercamera.configure.sfr.front.roi.width");
                            sfrAlgoInput.mRoiHeight = CameraConfig.getInt("com.oplus.engineercamera.configure.sfr.front.roi.height");
                            sfrAlgoInput.mBoxNum = CameraConfig.getInt("com.oplus.engineercamera.configure.sfr.front.boxnum");
                            sfrAlgoInput.mBinaryThreshold = CameraConfig.getInt("com.oplus.engineercamera.configure.sfr.front.binarythreshold");
                            sfrAlgoInput.mFieldSpec = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.sfr.front.fieldspec");
                        } else if (mCameraId == Camera2Characteristics.getSecondRearCameraId()) {
                            sfrAlgoInput.mCameraName = (1 == mFocusDistanceType) ? "rear_second_camera_far" : "rear_second_camera_near";
                            sfrAlgoInput.mFov = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.second.rear.sfr.fov");
                            sfrAlgoInput.mFovSelected = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.second.rear.sfr.fov.selected");
                            sfrAlgoInput.mOffset = CameraConfig.getFloatMatrix("com.oplus.engineercamera.configure.second.rear.sfr.offset");
                            sfrAlgoInput.mCropSize = CameraConfig.getInt("com.oplus.engineercamera.configure.second.rear.sfr.crop.size");

                            sfrAlgoInput.mRoiWidth = CameraConfig.getInt("com.oplus.engineercamera.configure.sfr.second.rear.roi.width");
                            sfrAlgoInput.mRoiHeight = CameraConfig.getInt("com.oplus.engineercamera.configure.sfr.second.rear.roi.height");
                            sfrAlgoInput.mBoxNum = CameraConfig.getInt("com.oplus.engineercamera.configure.sfr.second.rear.boxnum");
                            sfrAlgoInput.mBinaryThreshold = CameraConfig.getInt("com.oplus.engineercamera.configure.sfr.second.rear.binarythreshold");
                            sfrAlgoInput.mFieldSpec = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.sfr.second.rear.fieldspec");
                        } else if (mCameraId == Camera2Characteristics.getSecondFrontCameraId()) {
                            sfrAlgoInput.mCameraName = (1 == mFocusDistanceType) ? "front_second_camera_far" : "front_second_camera_near";
                            sfrAlgoInput.mFov = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.second.front.sfr.fov");
                            sfrAlgoInput.mFovSelected = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.second.front.sfr.fov.selected");
                            sfrAlgoInput.mOffset = CameraConfig.getFloatMatrix("com.oplus.engineercamera.configure.second.front.sfr.offset");
                            sfrAlgoInput.mCropSize = CameraConfig.getInt("com.oplus.engineercamera.configure.second.front.sfr.crop.size");

                            sfrAlgoInput.mRoiWidth = CameraConfig.getInt("com.oplus.engineercamera.configure.sfr.second.front.roi.width");
                            sfrAlgoInput.mRoiHeight = CameraConfig.getInt("com.oplus.engineercamera.configure.sfr.second.front.roi.height");
                            sfrAlgoInput.mBoxNum = CameraConfig.getInt("com.oplus.engineercamera.configure.sfr.second.front.boxnum");
                            sfrAlgoInput.mBinaryThreshold = CameraConfig.getInt("com.oplus.engineercamera.configure.sfr.second.front.binarythreshold");
                            sfrAlgoInput.mFieldSpec = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.sfr.second.front.fieldspec");
                        } else if (mCameraId == Camera2Characteristics.getThirdRearCameraId()) {
                            sfrAlgoInput.mCameraName = (1 == mFocusDistanceType) ? "rear_third_camera_far" : "rear_third_camera_near";
                            sfrAlgoInput.mFov = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.third.rear.sfr.fov");
                            sfrAlgoInput.mFovSelected = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.third.rear.sfr.fov.selected");
                            sfrAlgoInput.mOffset = CameraConfig.getFloatMatrix("com.oplus.engineercamera.configure.third.rear.sfr.offset");
                            sfrAlgoInput.mCropSize = CameraConfig.getInt("com.oplus.engineercamera.configure.third.rear.sfr.crop.size");

                            sfrAlgoInput.mRoiWidth = CameraConfig.getInt("com.oplus.engineercamera.configure.sfr.third.rear.roi.width");
                            sfrAlgoInput.mRoiHeight = CameraConfig.getInt("com.oplus.engineercamera.configure.sfr.third.rear.roi.height");
                            sfrAlgoInput.mBoxNum = CameraConfig.getInt("com.oplus.engineercamera.configure.sfr.third.rear.boxnum");
                            sfrAlgoInput.mBinaryThreshold = CameraConfig.getInt("com.oplus.engineercamera.configure.sfr.third.rear.binarythreshold");
                            sfrAlgoInput.mFieldSpec = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.sfr.third.rear.fieldspec");
                        } else if (mCameraId == Camera2Characteristics.getFourthRearCameraId()) {
                            sfrAlgoInput.mCameraName = (1 == mFocusDistanceType) ? "rear_fourth_camera_far" : "rear_fourth_camera_near";
                            sfrAlgoInput.mFov = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.fourth.rear.sfr.fov");
                            sfrAlgoInput.mFovSelected = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.fourth.rear.sfr.fov.selected");
                            sfrAlgoInput.mOffset = CameraConfig.getFloatMatrix("com.oplus.engineercamera.configure.fourth.rear.sfr.offset");
                            sfrAlgoInput.mCropSize = CameraConfig.getInt("com.oplus.engineercamera.configure.fourth.rear.sfr.crop.size");

                            sfrAlgoInput.mRoiWidth = CameraConfig.getInt("com.oplus.engineercamera.configure.sfr.fourth.rear.roi.width");
                            sfrAlgoInput.mRoiHeight = CameraConfig.getInt("com.oplus.engineercamera.configure.sfr.fourth.rear.roi.height");
                            sfrAlgoInput.mBoxNum = CameraConfig.getInt("com.oplus.engineercamera.configure.sfr.fourth.rear.boxnum");
                            sfrAlgoInput.mBinaryThreshold = CameraConfig.getInt("com.oplus.engineercamera.configure.sfr.fourth.rear.binarythreshold");
                            sfrAlgoInput.mFieldSpec = CameraConfig.getFloatArray("com.oplus.engineercamera.configure.sfr.fourth.rear.fieldspec");
                        } else {
                            CameraLog.debug(TAG, "onCaptureAvailable, error mCameraId: " + mCameraId);
                            // An unmatched id still gets a name, so the dump path becomes
                            // /sdcard/camera_sfr/unidentified_camera.raw while fov, offset and ROI
                            // fields stay unset here.
                            sfrAlgoInput.mCameraName = "unidentified_camera";
                        }
                        // Set after the role branches so it applies to every camera, including an
                        // unmatched one.
                        sfrAlgoInput.mRoiCount = INTEGRATE_SFR_ROI_NUM;

                        // Built from the folder and camera name; for example "/sdcard/camera_sfr/"
                        // + "rear_camera_far" + ".raw" gives
                        // /sdcard/camera_sfr/rear_camera_far.raw, so repeated runs for one camera
                        // and distance reuse a single name.
                        sfrAlgoInput.mDirectory = sfrAlgoInput.mFolderPath + sfrAlgoInput.mCameraName + ".raw";

                        // With no image, nothing is dumped and no message is sent, so the worker
                        // never evaluates a file left at this path by an earlier run.
                        if (image != null) {
                            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                            byte[] buf = new byte[buffer.remaining()];
                            buffer.get(buf, 0, buf.length);
                            CameraUtils.dumpPreview(buf, sfrAlgoInput.mDirectory);

                            // raw转bmp
                            ImageProcessingUtilJNI.raw2rgb(sfrAlgoInput.mDirectory, imageWidth, imageHeight, IMG_OUTFORMAT_RGGB,
                                    mImageProcessingOutFormat, sfrAlgoInput.mDirectory.replace(".raw", ".bmp"), "");
                        } else {
                            CameraLog.debug(TAG, "onCaptureAvailable, image is null");
                            return;
                        }

                        // The message carries the whole input in obj and the focus distance in
                        // arg1, which the worker uses to build the result key. mThreadhandler
                        // exists here because this branch runs only when startHandlerThread was
                        // called in onCreate.
                        Message message = mThreadhandler.obtainMessage();
                        message.obj = sfrAlgoInput;
                        message.arg1 = mFocusDistanceType;
                        // Drops any queued capture the worker has not started yet, so only the
                        // newest frame is evaluated. A message already being handled is not
                        // interrupted.
                        mThreadhandler.removeCallbacksAndMessages(null);
                        mThreadhandler.sendMessage(message);
                    }

                    CameraLog.verbose(TAG, "onImageAvailable, end");
                }
            };

    /**
     * Lifecycle callbacks from the camera manager; only onPreviewDone and onBeforeCapture do more
     * than log.
     */
    private CaptureCallback mOnCameraStateListener = new CaptureCallback() {
        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.verbose(TAG, "onBeforePreview");
        }

        @Override
        public void onBeforeOpenCamera(String cameraId) {
        }

        @Override
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.error(TAG, "onFailOpenCamera");
        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.verbose(TAG, "onPreviewDone");
            // Only the newer path auto-captures, so every completed preview schedules exactly one
            // delayed capture.
            if (mbNewSfrAlgoSupport) {
                // A no-argument Handler binds to the looper of the thread running this callback,
                // and the capture runs on that thread after TIME_DELAY.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // Cleared first so that, when the worker's algorithm returns neither -1
                        // nor 1, the stored verdict is -1 and not a leftover from an earlier run.
                        sTestPass = -1;
                        onShutterClick(null);
                    }
                }, TIME_DELAY);
            }
        }

        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.verbose(TAG, "onBeforeCapture");

            // When test mode is off, the request goes out without this key.
            if (CameraUtils.isTestModeEnabled()) {
                builder.set(CaptureKeys.REQUEST_KEY, new int[]{10});
            }
        }

        @Override
        public void onCaptureDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onCaptureDone");
        }

        @Override
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder builder) {
        }

        @Override
        public void onVideoDone(String cameraId, CaptureRequest.Builder builder) {
        }
    };

    /**
     * Reads the verdict the worker stored, with the same key format: camera id 2 and focus
     * distance 0 give "camera_id:2, focus_distance:0". It returns -1 when nothing is stored, and
     * otherwise the stored 0, 1 or -1. The worker builds the id from the camera type, so callers
     * must pass that id.
     */
    public static int getSfrResult(Context context, int cameraId, int focusDistanceType) {
        String resultKey = "camera_id:" + String.valueOf(cameraId) + ", focus_distance:" + focusDistanceType;
        // Mode 0 is Context.MODE_PRIVATE, the same file name and mode the worker writes with.
        SharedPreferences mPreferences = context.getSharedPreferences("sfr_sharepreference", 0);
        int resultValue = mPreferences.getInt(resultKey, -1);
        CameraLog.debug(TAG, "getSfrResult, resultKey: " + resultKey + ", resultValue: " + resultValue);

        return resultValue;
    }

    /**
     * Called at the end of onCreate and undone by unregisterMmiRegister in onDestroy. Only the
     * SHUTTER and EXIT actions pass the filter.
     */
    private void registerMmiReceiver() {
        CameraLog.verbose(TAG, "registerMmiReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.oplus.engineercamera.action.SHUTTER");
        filter.addAction("com.oplus.engineercamera.action.EXIT");

        mMmiReceiver = new MMIReceiver();
        registerReceiver(mMmiReceiver, filter);
    }

    /**
     * SHUTTER resets the verdict and captures the same way the delayed preview trigger does, and
     * EXIT closes the activity without storing a verdict.
     */
    protected void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        CameraLog.verbose(TAG, "handleBroadcast, action: " + action);
        if (TextUtils.equals(action, "com.oplus.engineercamera.action.SHUTTER")) {
            sTestPass = -1;
            onShutterClick(null);
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.EXIT")) {
            finish();
        }
    }

    /**
     * Receives the two filtered actions and passes each one straight to handleBroadcast, which
     * subclasses may override.
     */
    private class MMIReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            CameraLog.verbose(TAG, "onReceive, MMIReceiver, action: " + intent.getAction());
            handleBroadcast(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Added before super.onCreate so the window wakes the screen, shows over the lock screen
        // and stays on during an unattended run.
        final int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        getWindow().addFlags(flag);

        super.onCreate(savedInstanceState);

        hideButton();

        // Depends on parseIntent having already set mFocusDistanceType during super.onCreate; if
        // it has not, the field is still -1 and the legacy path is used.
        mbNewSfrAlgoSupport = (-1 != mFocusDistanceType);

        if (true == mbNewSfrAlgoSupport) {
            File sfrPath = new File(CAMERA_SFR_PATH);
            if (!sfrPath.exists()) {
                sfrPath.mkdirs();
            }

            // The worker exists only on this path, and stopHandlerThread's null check covers the
            // legacy path, where it was never created.
            startHandlerThread();
        }

        if (mFlashButton != null) {
            mFlashButton.setVisibility(View.GONE);
        }

        if (mEngineerCameraManager != null) {
            mEngineerCameraManager.setCallbackListener(mOnCameraStateListener);
            mEngineerCameraManager.setCaptureListener(mCaptureAvailableCallback);
            // Operation mode value passed unchanged to the camera manager.
            mEngineerCameraManager.setOperationMode(32810);
            boolean bForcePictureMode = CameraConfig.getBoolean("com.oplus.engineercamera.configure.sfr.force.jpeg.support");
            // A config flag can switch capture to JPEG, but both callback branches still write
            // plane 0 to a ".raw" file and hand it to the algorithm.
            mEngineerCameraManager.setImageFormat(bForcePictureMode ? ImageFormat.JPEG : ImageFormat.RAW_SENSOR);
            mEngineerCameraManager.setFlashMode("off");
        }

        registerMmiReceiver();
    }

    @Override
    protected void onDestroy() {
        CameraLog.verbose(TAG, "onDestroy");
        // The receiver is removed first, so a late SHUTTER broadcast cannot reach the manager as
        // it is released. Nulling the manager makes onShutterClick do nothing afterwards, and the
        // worker is stopped last.
        unregisterMmiRegister();
        if (mEngineerCameraManager != null) {
            mEngineerCameraManager.release();
            mEngineerCameraManager = null;
        }

        stopHandlerThread();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Starts one capture, whose frame arrives in mCaptureAvailableCallback. It does nothing once
     * the manager has been released and set to null.
     */
    @Override
    protected void onShutterClick(View view) {
        CameraLog.verbose(TAG, "onShutterClick, mCameraId: " + mCameraId
                + ", mCameraMode: " + mCameraMode);

        if (null != mEngineerCameraManager) {
            mEngineerCameraManager.takePicture(CameraUtils.getPicturePath(this, mCameraId));
        }
    }

    /**
     * Runs inside super.onCreate, as the check at mbNewSfrAlgoSupport requires, and fills
     * mCameraType, mCameraId and mFocusDistanceType from extras.
     */
    @Override
    protected void parseIntent(Intent intent) {
        super.parseIntent(intent);

        mCameraType = intent.getIntExtra("camera_type", -1);
        // A missing "camera_type" extra passes -1 to the mapping, so the resulting id depends on
        // Camera2Characteristics.
        mCameraId = Camera2Characteristics.getCameraIdByType(mCameraType);

        mFocusDistanceType = intent.getIntExtra("focus_distance", -1);
        CameraLog.debug(TAG, "parseIntent, camera id: " + mCameraId
                + ", mCameraType: " + mCameraType
                + ", mFocusDistanceType: " + mFocusDistanceType);
    }

    /**
     * Creates the worker looper and a handler bound to it. handleMessage runs one algorithm pass
     * per message, records the verdict and closes the activity.
     */
    public void startHandlerThread() {
        mHandlerThread = new HandlerThread("CameraSfrTest");
        mHandlerThread.start();
        mThreadhandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Only the capture callback sends messages, and it always puts a com.oplus
                // SfrAlgoInput in obj.
                com.oplus.engineercamera.sfr.SfrAlgoInput sfrAlgoInput = (com.oplus.engineercamera.sfr.SfrAlgoInput)msg.obj;

                // Maps the stored camera type back to an id, so the result key uses the same id
                // that getSfrResult callers obtain from the type.
                int cameraId = Camera2Characteristics.getCameraIdByType(sfrAlgoInput.mCameraType);
                com.oplus.engineercamera.sfr.SfrAlgoOutput sfrAlgoOutput = new com.oplus.engineercamera.sfr.SfrAlgoOutput();
                int result = com.oplus.engineercamera.sfr.SfrAlgoJni.doSfrAlgo(sfrAlgoInput, sfrAlgoOutput);

                // Only -1 and 1 change the verdict; any other result leaves sTestPass at the -1
                // set before the capture and shows no pass or fail toast.
                if (-1 == result) {
                    sTestPass = 0;
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.fail),
                            Toast.LENGTH_LONG).show();
                } else if (1 == result) {
                    sTestPass = 1;
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.pass),
                            Toast.LENGTH_LONG).show();
                }

                // raw转bmp
                ImageProcessingUtilJNI.raw2rgb(sfrAlgoOutput.mCropCheckFilePath, sfrAlgoInput.mWidth, sfrAlgoInput.mHeight,
                        IMG_OUTFORMAT_RGGB, mImageProcessingOutFormat,
                        sfrAlgoOutput.mCropCheckFilePath.replace(".raw", ".bmp"), "");

                // Uses the focus distance from arg1: camera id 0 with focus distance 1 gives
                // "camera_id:0, focus_distance:1".
                String resultKey = "camera_id:" + String.valueOf(cameraId)
                        + ", focus_distance:" + msg.arg1;

                SharedPreferences mPreferences = getSharedPreferences("sfr_sharepreference", 0);
                // apply() updates the in-memory preferences at once and writes the file in the
                // background, so getSfrResult in the same process sees the new value right away.
                mPreferences.edit().putInt(resultKey, sTestPass).apply();

                Toast.makeText(getApplicationContext(),
                        resultKey + ", result: " + sTestPass,
                        Toast.LENGTH_LONG).show();

                // Each launch stores at most one verdict, because the activity closes after the
                // first evaluated capture.
                finish();
            }
        };
    }

    /**
     * Safe to call on the legacy path, because mHandlerThread is null there.
     */
    public void stopHandlerThread() {
        if (null != mHandlerThread) {
            // quitSafely stops the looper after the messages already due are handled, and the call
            // below clears any messages still queued. mThreadhandler itself is kept.
            mHandlerThread.quitSafely();
            mHandlerThread = null;
            mThreadhandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Keeps the main shutter hidden, so captures start only from the SHUTTER broadcast or the
     * automatic post-preview trigger.
     */
    @Override
    protected void updateShutterButtonIcon(Button mMainShutterButton) {
        CameraLog.verbose(TAG, "updateShutterButtonIcon");
        if (null != mMainShutterButton) {
            mMainShutterButton.setVisibility(View.GONE);
        }
    }

    /**
     * Unregisters the receiver and clears the field, so later calls skip the unregister step.
     */
    public void unregisterMmiRegister() {
        CameraLog.verbose(TAG, "unregisterMmiRegister");

        if (null != mMmiReceiver) {
            unregisterReceiver(mMmiReceiver);
            mMmiReceiver = null;
        }
    }

}
