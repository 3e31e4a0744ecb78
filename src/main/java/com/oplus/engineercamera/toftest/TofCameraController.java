/*
 * Opens a camera2 device chosen by numeric id, builds a preview request and a capture session
 * whose output surfaces depend on that id, and routes frames from image readers either to files or
 * to a raw-frame callback. Control runs openCamera, then stateCallback.onOpened, then
 * startPreview, then the session's onConfigured, which starts the repeating request. Callers then
 * act through the shared requestBuilder and captureSession with captureStillPicture,
 * triggerAutoFocus, restartPreview and the raw-save methods. For id 1, the depth reader's listener
 * counts frames against savedNum while capturingRaw is set, writes each frame according to
 * captureMode, then clears the flag and tells the CaptureCallback listener. stopCamera sets
 * paused, so a session that finishes configuring afterwards does not start, and releases the
 * session, the device, the still reader and the preview surface.
 */
package com.oplus.engineercamera.toftest;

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
import android.hardware.camera2.CaptureRequest.Key;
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
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TofCameraController
{
    private static final String TAG = "TOFCamera";

    /**
     * Size of the JPEG still reader for camera 0 and for the dual rear camera.
     */
    private static final Size LARGE_SIZE = new Size(4000, 3000);
    /**
     * Size of the JPEG still reader for the second rear TOF camera id.
     */
    private static final Size MEDIUM_SIZE = new Size(2592, 1940);
    /**
     * Depth reader size for capture modes 4 and 3; TOF_STRIP_SIZE covers modes 1 and 2 with the
     * same 1280x480.
     */
    private static final Size RAW_STRIP_SIZE = new Size(1280, 480);
    private static final Size TOF_STRIP_SIZE = new Size(1280, 480);

    /**
     * Frames handled in the current raw capture. It goes back to 0 once it reaches savedNum, and
     * it is part of the file name in modes 4 and 2.
     */
    private int previewCount = 0;
    /**
     * Session operation mode used only for camera id 1; other ids always pass the literal 32797.
     */
    private int operationMode = 32797;
    /**
     * Used only in mode-1 file names and never advanced per frame, so every frame of one mode-1
     * capture gets the same name unless setFrameIndex is called between frames.
     */
    private int frameIndex = 0;
    // 3 saves no frames; 4, 1 and 2 save raw frames under different file names
    private int captureMode = 3;
    /**
     * Number of frames to handle per raw capture.
     */
    private int savedNum = 1;
    private int vendorTagValue = 0;
    private float minFocusDistance = 0;
    private float hyperfocalDistance = 0;
    private String cameraId = "0";
    private String fileName = null;
    /**
     * File names are appended with no separator, so "/sdcard/tof" gives "/sdcard/tof0.raw" beside
     * the folder rather than inside it; the path should end with a separator.
     */
    private String folderPath = null;
    /**
     * Set by startRawCapture, startRawSaving and restartCamera; cleared by the depth listener once
     * savedNum frames have been handled.
     */
    private boolean capturingRaw = false;
    private boolean paused = false;
    /**
     * Chooses how many bytes are copied from each depth frame, both for mode 4 files and for
     * frameCallback.
     */
    private boolean vga = false;

    private Activity activity = null;
    private TextureView textureView = null;

    private CameraDevice cameraDevice = null;
    private CameraManager cameraManager = null;
    private CaptureRequest captureRequest = null;
    private CameraCaptureSession captureSession = null;
    private CaptureRequest.Builder requestBuilder = null;

    private SurfaceTexture previewTexture = null;
    private Surface previewSurface = null;
    private ImageReader stillReader = null;
    private ImageReader rgbReader = null;
    private ImageReader teleReader = null;
    private ImageReader depthReader = null;

    private Size previewSize = null;
    private CaptureCallback captureListener = null;

    /**
     * new Handler() binds to the constructing thread's Looper, so the constructor must run on a
     * thread that has one.
     */
    private Handler handler = new Handler();
    private CameraCaptureSession.CaptureCallback captureCallback = null;
    private RawFrameCallback frameCallback = null;
    /**
     * A single tag applied in onConfigured; vendorTagMap holds any number of extra tags applied
     * after it.
     */
    private Key<Integer> vendorTagKey = null;
    private HashMap<Key<Integer>, Integer> vendorTagMap = new HashMap<>();

    public TofCameraController(Activity activity, TextureView textureView)
    {
        this.activity = activity;
        this.textureView = textureView;
        this.cameraManager = (CameraManager)activity.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * JPEG reader holding at most 3 images. Each image is copied in full and written to fileName,
     * which captureStillPicture sets just before capturing.
     */
    private ImageReader createImageReader(int width, int height, int imageFormat)
    {
        ImageReader reader = ImageReader.newInstance(width, height, imageFormat, 3);
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener()
        {
            @Override
            public void onImageAvailable(ImageReader reader)
            {
                CameraLog.debug(TAG, "onImageAvailable, FileName: " + fileName);
                Image image = reader.acquireNextImage();
                ByteBuffer buf = image.getPlanes()[0].getBuffer();
                byte[] datas = new byte[buf.remaining()];
                buf.get(datas);
                CameraUtils.dumpPreview(datas, fileName);
                // The image is closed before the listener is notified; otherwise the three-image
                // slots would fill and the reader would stop delivering.
                image.close();
                if (captureListener != null)
                {
                    captureListener.onCaptureDone(cameraId, requestBuilder);
                }
            }
        }, null);
        return reader;
    }

    /**
     * Only one depth reader exists at a time: any earlier one is closed before a RAW_SENSOR reader
     * with up to 3 images is made.
     */
    private Surface createDepthSurface(int width, int height)
    {
        if (depthReader != null)
        {
            depthReader.close();
            depthReader = null;
        }
        depthReader = ImageReader.newInstance(width, height, ImageFormat.RAW_SENSOR, 3);
        depthReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader)
            {
                CameraLog.debug(TAG, "onImageAvailable, start");

                Image image = reader.acquireNextImage();
                // acquireNextImage returns null when no image is queued.
                if (image == null)
                {
                    CameraLog.error(TAG, "onImageAvailable, image is null, so return");
                    return;
                }
                CameraLog.debug(TAG, "onImageAvailable, image: " + image +
                        ", mPreviewCount: " + previewCount +
                        ", mbCaptureRawSensor: " + capturingRaw +
                        ", mRawSavedNum:" + savedNum);

                ByteBuffer buff = image.getPlanes()[0].getBuffer();
                if (capturingRaw)
                {
                    // With savedNum = 3, frames with previewCount 0, 1 and 2 are handled. The
                    // fourth frame is not saved; it resets the count and reports completion, so
                    // onCaptureDone arrives one frame after the last save.
                    if (previewCount < savedNum)
                    {
                        // Mode 3 still counts frames toward savedNum but writes nothing.
                        if (3 != captureMode)
                        {
                            String fileName = null;
                            byte[] data = null;
                            if (4 == captureMode)
                            {
                            	if (vga)
                            	{
                            		// 640*480*2*2 = 1,228,800 bytes, the same as two bytes for
                            		// each pixel of the 1280x480 strip; the other branch copies
                            		// only 307,200.
                            		data = new byte[640 * 480 * 2 * 2];
                            	}
                            	else
                            	{
                            		data = new byte[640 * 480];
                            	}
                            	CameraLog.debug(TAG, ", mIsVGA = " + vga + ", data size is = " + data.length);
                                fileName = folderPath + previewCount + ".raw";
                            }
                            else if (1 == captureMode)
                            {
                                data = new byte[640 * 480 * 2];
                                fileName = folderPath + "TOF1_" + frameIndex + ".raw";
                            }
                            else if (2 == captureMode)
                            {
                                data = new byte[640 * 480 * 2];
                                fileName = folderPath + "TOF_" + previewCount + ".raw";
                            }

                            // data stays null for any mode other than 4, 1 and 2, and that frame
                            // is counted without being written.
                            if (data != null)
                            {
                                // Reads from the start of plane 0 and throws
                                // BufferUnderflowException if the plane holds fewer bytes than
                                // data.length.
                                buff.get(data, 0, data.length);
                                CameraUtils.dumpPreview(data, fileName);
                            }
                        }
                        previewCount++;
                    }
                    else
                    {
                        // Resetting here lets the next startRawSaving or startRawCapture count
                        // from zero again.
                        capturingRaw = false;
                        previewCount = 0;
                        if (captureListener != null)
                        {
                            captureListener.onCaptureDone(cameraId, requestBuilder);
                        }
                    }
                }
                else
                {
                    // frameCallback receives frames only while no raw capture is running, and
                    // empty buffers are skipped.
                    if (frameCallback != null && buff.remaining() > 0)
                    {
                        byte[] datas = null;
                        if (vga)
                        {
                            datas = new byte[640 * 480 * 2 * 2];
                        }
                        else
                        {
                        	datas = new byte[640 * 480];
                        }
                        buff.get(datas, 0, datas.length);
                        frameCallback.onRawFrame(datas);
                    }
                }
                // Closing frees one of the three reader slots; the early null return has no image
                // to close.
                image.close();

                CameraLog.debug(TAG, "onImageAvailable, end");
            }
        }, null);
        return depthReader.getSurface();
    }

    /**
     * Chooses output surfaces by camera id, with the first matching branch winning, then creates
     * the session. Id 0 without an rgb reader falls through to the later checks.
     */
    private void startPreview()
    {
        // Starts mutable because the dual-rear branch adds to it; the other branches replace it
        // with fixed-size lists. If no branch matches, the session is created with no outputs.
        List<Surface> list = new ArrayList<>();
        try
        {
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // parseInt throws for a non-numeric id; setCameraId always stores a number, and any
            // exception ends in the catch at the bottom.
            if (Integer.parseInt(cameraId) == 0 && rgbReader != null)
            {
                previewTexture = textureView.getSurfaceTexture();
                previewTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                // The surface from an earlier startPreview is released before it is replaced.
                if (previewSurface != null)
                {
                    previewSurface.release();
                }
                previewSurface = new Surface(previewTexture);
                requestBuilder.addTarget(previewSurface);
                // A new still reader is made on each preview start; stopCamera closes it.
                stillReader = createImageReader(LARGE_SIZE.getWidth(), LARGE_SIZE.getHeight(), ImageFormat.JPEG);
                CameraLog.debug(TAG, "startPreview, "
                        + "camera id = "
                        + cameraId
                        + ", addSurface mImageReader and mRGBImageReader");
                list = Arrays.asList(previewSurface, stillReader.getSurface(), rgbReader.getSurface());
            }
            else if (Integer.parseInt(cameraId) == Camera2Characteristics.getTofSecondRearCameraId())
            {
                previewTexture = textureView.getSurfaceTexture();
                previewTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                previewSurface = new Surface(previewTexture);
                requestBuilder.addTarget(previewSurface);
                stillReader = createImageReader(MEDIUM_SIZE.getWidth(), MEDIUM_SIZE.getHeight(), ImageFormat.JPEG);
                list = Arrays.asList(previewSurface, stillReader.getSurface());
            }
            else if (1 == Integer.parseInt(cameraId))
            {
                // A depth reader given through setImageReaders, or left from an earlier session,
                // is reused. Otherwise it is sized by captureMode, and any mode outside 1–4 leaves
                // both the list and depthReader empty.
                if (depthReader == null)
                {
                    if (4 == captureMode || 3 == captureMode)
                    {
                        list = Arrays.asList(createDepthSurface(RAW_STRIP_SIZE.getWidth(), RAW_STRIP_SIZE.getHeight()));
                    }
                    else if (1 == captureMode || 2 == captureMode)
                    {
                        list = Arrays.asList(createDepthSurface(TOF_STRIP_SIZE.getWidth(), TOF_STRIP_SIZE.getHeight()));
                    }
                }
                else
                {
                    list = Arrays.asList(depthReader.getSurface());
                }
                // For id 1 the depth surface is the only request target; there is no preview
                // surface.
                if (depthReader != null)
                {
                    requestBuilder.addTarget(depthReader.getSurface());
                }
            }
            else if (Integer.parseInt(cameraId) == Camera2Characteristics.getDualRearCameraId())
            {
                // Both readers are required; without them the list stays empty.
                if (rgbReader != null && this.teleReader != null)
                {
                    CameraLog.debug(TAG, "startPreview, addSurface mRGBImageReader and mTELEImageReader");
                    previewTexture = textureView.getSurfaceTexture();
                    // The texture is null until the TextureView's surface is available.
                    if (previewTexture != null)
                    {
                        previewTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                    }
                    else
                    {
                        CameraLog.error(TAG, "startPreview, mPreviewTexture is null");
                    }
                    stillReader = createImageReader(LARGE_SIZE.getWidth(), LARGE_SIZE.getHeight(), ImageFormat.JPEG);
                    previewSurface = new Surface(previewTexture);
                    requestBuilder.addTarget(previewSurface);

                    // The rgb and tele surfaces, like the rgb surface for id 0, are session
                    // outputs but not preview targets. They get frames only from requests that
                    // target them, such as captureStillPicture.
                    list.add(previewSurface);
                    list.add(stillReader.getSurface());
                    list.add(rgbReader.getSurface());
                    list.add(teleReader.getSurface());
                }
            }
            // Lets the listener change the builder before the session exists; vendor tags set
            // later in onConfigured override any value it sets for the same key.
            if (captureListener != null)
            {
                captureListener.onBeforePreview(cameraId, requestBuilder);
            }
            // Id 1 uses the configurable operationMode, vendor tags and a repeating burst; the
            // other ids use a fixed mode and a plain repeating request.
            if (1 == Integer.parseInt(cameraId))
            {
                List<OutputConfiguration> outputConfigurations = new ArrayList<>();
                for (Surface surface : list)
                {
                    outputConfigurations.add(new OutputConfiguration(surface));
                }
                CameraLog.debug(TAG, "startPreview, mOperationMode: " + operationMode);
                CameraDevicesNative.createCustomCaptureSession(cameraDevice, null,
                        outputConfigurations, operationMode,
                        new CameraCaptureSession.StateCallback()
                        {
                            @Override
                            public void onConfigureFailed(CameraCaptureSession session)
                            {
                                CameraLog.error(TAG, "onConfigureFailed");
                            }

                            @Override
                            public void onConfigured(CameraCaptureSession session)
                            {
                                CameraLog.debug(TAG, "startPreview, onConfigured");
                                // stopCamera may run while the session is configuring. Returning
                                // here leaves the session out of captureSession and starts no
                                // request.
                                if (paused)
                                {
                                    CameraLog.error(TAG, "startPreview, onConfigured, mbPause is true, so return");
                                    return;
                                }

                                captureSession = session;
                                if (vendorTagKey != null)
                                {
                                    try
                                    {
                                        requestBuilder.set(vendorTagKey, vendorTagValue);
                                        CameraLog.debug(TAG, "startPreview, onConfigured, set vendor tag success");
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }

                                // The first loop only logs; the second applies. Map entries are
                                // set after the single tag, so an entry for the same tag wins.
                                if (!vendorTagMap.isEmpty())
                                {
                                    try
                                    {
                                        for (Map.Entry<Key<Integer>, Integer> entry : vendorTagMap.entrySet())
                                        {
                                            Key<Integer> key = entry.getKey();
                                            int value = vendorTagMap.get(key);
                                            CameraLog.debug(TAG, "startPreview, onConfigured, VendorTag: "
                                                    + " key: " + key.getName()
                                                    + "; value: " + value);
                                        }
                                        for (Map.Entry<Key<Integer>, Integer> entry : vendorTagMap.entrySet())
                                        {
                                            Key<Integer> key = entry.getKey();
                                            int value = vendorTagMap.get(key);
                                            requestBuilder.set(key, value);
                                            CameraLog.debug(TAG, "startPreview, onConfigured, set vendor tag success:"
                                                    + " key: " + key.getName()
                                                    + "; value: " + value);
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }

                                // Built only after the tags are set, so the repeating request
                                // carries them.
                                captureRequest = requestBuilder.build();
                                try
                                {
                                    // A burst of one request, repeated until replaced;
                                    // restartPreview replaces it with a plain repeating request.
                                    captureSession.setRepeatingBurst(Arrays.asList(captureRequest), captureCallback, null);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                                if (captureListener != null)
                                {
                                    captureListener.onPreviewDone(cameraId, requestBuilder);
                                }
                            }
                        },
                        null);
            }
            else
            {
                // On this path vendor tags are not applied and paused is not checked.
                List<OutputConfiguration> outputConfigurations = new ArrayList<>();
                for (Surface surface : list)
                {
                    outputConfigurations.add(new OutputConfiguration(surface));
                }
                CameraDevicesNative.createCustomCaptureSession(cameraDevice, null,
                        outputConfigurations, 32797,
                        new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigureFailed(CameraCaptureSession session)
                            {
                                CameraLog.error(TAG, "onConfigureFailed");
                            }

                            @Override
                            public void onConfigured(CameraCaptureSession session)
                            {
                                captureSession = session;
                                captureRequest = requestBuilder.build();
                                try
                                {
                                    captureSession.setRepeatingRequest(captureRequest, captureCallback, null);
                                }
                                catch (CameraAccessException e)
                                {
                                    e.printStackTrace();
                                }
                                if (captureListener != null)
                                {
                                    captureListener.onPreviewDone(cameraId, requestBuilder);
                                }
                            }
                        },
                        null);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Clears paused, reads the camera characteristics, picks previewSize for startPreview, then
     * opens the device; setup continues in stateCallback. An early return leaves the camera
     * unopened.
     */
    public void openCamera()
    {
        try
        {
            paused = false;
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            if (characteristics == null)
            {
                CameraLog.error(TAG, "initCameraParams, characteristics is null, so return");
                return;
            }
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            Float minFocus = characteristics
                    .get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            // Cameras that do not report the value get 0.
            minFocusDistance = minFocus != null ? minFocus : 0;
            CameraLog.debug(TAG, "Focus: minimumFocusDistance: " + minFocusDistance);
            Float hyperfocal = characteristics
                    .get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE);
            hyperfocalDistance = hyperfocal != null ? hyperfocal : 0;
            CameraLog.debug(TAG, "Focus: hyperfocalFocusDistance: " + hyperfocalDistance);
            if (map == null)
            {
                CameraLog.error(TAG, "initCameraParams, map is null, so return");
                return;
            }
            // The TextureView reports 0x0 until it has been laid out, which is passed on as the
            // view size.
            previewSize = CameraUtils.chooseOptimalPreviewSize(
                    map.getOutputSizes(SurfaceTexture.class),
                    new Size(textureView.getWidth(), textureView.getHeight()),
                    new Size(CameraUtils.getScreenWidth(activity), CameraUtils.getScreenHeight(activity)));
            CameraLog.debug(TAG, "init  CameraParams, mCameraId: " + cameraId
                    + ", mPreviewSize: " + previewSize.getWidth() + "x" + previewSize.getHeight());
            // A null handler delivers stateCallback on the calling thread's Looper.
            cameraManager.openCamera(cameraId, stateCallback, null);
        }
        catch (SecurityException | CameraAccessException e)
        {
            e.printStackTrace();
        }

    }

    public void setCameraId(int cameraId)
    {
        this.cameraId = String.valueOf(cameraId);
    }

    public void setCaptureCallback(CameraCaptureSession.CaptureCallback captureCallback)
    {
        this.captureCallback = captureCallback;
    }

    /**
     * These readers stay owned by the caller: stopCamera closes none of them. startPreview reuses
     * the depth reader instead of creating one.
     */
    public void setImageReaders(ImageReader rgb, ImageReader tele, ImageReader depth)
    {
        rgbReader = rgb;
        teleReader = tele;
        depthReader = depth;
    }

    /**
     * onOpened stores the device and starts the preview at once. The other callbacks close and
     * drop it; after stopCamera it is already null.
     */
    private CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback()
    {
        @Override
        public void onOpened(CameraDevice camera)
        {
            CameraLog.debug(TAG, "onOpened");
            cameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera)
        {
            CameraLog.debug(TAG, "onDisconnected");
            if (cameraDevice != null)
            {
                cameraDevice.close();
                cameraDevice = null;
            }
        }

        @Override
        public void onError(CameraDevice camera, int error)
        {
            CameraLog.error(TAG, "onError");
            if (cameraDevice != null)
            {
                cameraDevice.close();
                cameraDevice = null;
            }
        }

        @Override
        public void onClosed(CameraDevice camera)
        {
            CameraLog.debug(TAG, "onClosed");
            if (cameraDevice != null)
            {
                cameraDevice.close();
                cameraDevice = null;
            }
        }
    };

    public void setCaptureListener(CaptureCallback captureListener)
    {
        this.captureListener = captureListener;
    }

    public void setFrameCallback(RawFrameCallback frameCallback)
    {
        this.frameCallback = frameCallback;
    }

    /**
     * Sets the state the depth listener reads. previewCount is not reset here and continues from
     * its current value, which is 0 after a completed capture.
     */
    public void startRawCapture(String path, int savedNum)
    {
        CameraLog.debug(TAG, "captureTofCamera, folderPath = " + path);
        File folder = new File(path);
        if (!folder.exists() || folder.isFile())
        {
            folder.mkdirs();
        }
        capturingRaw = true;
        folderPath = path;
        this.savedNum = savedNum;
    }

    public void setVga(boolean vga)
    {
    	this.vga = vga;
    }

    public void stopCamera()
    {
        CameraLog.debug(TAG, "stopCamera");
        paused = true;
        if (captureSession != null)
        {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null)
        {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (stillReader != null)
        {
            stillReader.close();
            stillReader = null;
        }
        if (previewSurface != null)
        {
            previewSurface.release();
            previewSurface = null;
        }
    }

    /**
     * The device opens asynchronously, so capturingRaw is already set when the new session's first
     * depth frame arrives; folderPath keeps its earlier value.
     */
    public void restartCamera(int savedNum)
    {
        stopCamera();
        openCamera();
        capturingRaw = true;
        this.savedNum = savedNum;
    }

    /**
     * Replaces the single tag, which only the id-1 session applies in onConfigured. On failure the
     * error is logged and the earlier key stays.
     */
    public void setVendorTag(String key, int value)
    {
        try
        {
            // The key is built by reflection from its name
            vendorTagKey = CaptureRequest.Key.class.getConstructor(String.class, Class.class).newInstance(key, Integer.class);
            vendorTagValue = value;
            CameraLog.debug(TAG, "setVendorTag: key is " + key + ", value is " + value);
        }
        catch (Throwable t)
        {
            CameraLog.error(TAG, "Failed to create key for capture request: " + t);
        }
    }

    /**
     * One-shot still request that needs previewSurface, stillReader and rgbReader, which only the
     * id-0 branch of startPreview provides. The still reader's listener reports completion, not
     * this call.
     */
    public void captureStillPicture()
    {
        if (cameraDevice != null)
        {
            try
            {
                CameraLog.debug(TAG, "captureMainRearCamera");
                fileName = CameraUtils.newImageFilePath();
                CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                builder.addTarget(previewSurface);
                builder.addTarget(stillReader.getSurface());
                builder.addTarget(rgbReader.getSurface());
                captureSession.capture(builder.build(), null, null);
                CameraLog.debug(TAG, "captureStillPicture, capture");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Like startRawCapture, but it keeps the existing folderPath and creates no folder.
     */
    public void startRawSaving(int savedNum)
    {
        capturingRaw = true;
        this.savedNum = savedNum;
    }

    /**
     * Keys with the same name and type replace each other's value. clearVendorTag does not remove
     * these entries.
     */
    public void addVendorTag(String key, int value)
    {
        try
        {
            Key<Integer> add_Key = CaptureRequest.Key.class.getConstructor(String.class, Class.class).newInstance(key, Integer.class);
            vendorTagMap.put(add_Key, value);
            CameraLog.debug(TAG, "setVendorTagList, key is " + key + ", value is " + value);
        }
        catch (Throwable t)
        {
            CameraLog.error(TAG, "Failed to create key for capture request: " + t);
        }
    }

    public void triggerAutoFocus()
    {
        try
        {
            // The trigger is set only for this request and returned to idle in the shared
            // builder, so later builds from it, as in restartPreview, do not carry it.
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            CaptureRequest afRequest = requestBuilder.build();
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            // Only CameraAccessException is caught, so this call needs a configured session and a
            // built requestBuilder.
            captureSession.capture(afRequest, captureCallback, null);
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Read only when an id-1 session is created, so it takes effect on the next startPreview.
     */
    public void setOperationMode(int mode)
    {
        operationMode = mode;
    }

    /**
     * Rebuilds from the shared builder, so changes made through getRequestBuilder take effect
     * here. For id 1 this replaces the repeating burst.
     */
    public void restartPreview()
    {
        try
        {
            CameraLog.debug(TAG, "restartPreview");
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, null);
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Called on the depth reader's listener thread with a fresh copy of each frame.
     */
    public interface RawFrameCallback
    {
        void onRawFrame(byte[] data);
    }

    public void setFrameIndex(int index)
    {
        this.frameIndex = index;
    }

    /**
     * Null until startPreview has run; changes to it reach the device through restartPreview or
     * triggerAutoFocus.
     */
    public CaptureRequest.Builder getRequestBuilder()
    {
        return requestBuilder;
    }

    /**
     * Modes 1 and 2 reset operationMode to 32797, so setOperationMode must be called after this
     * for a custom mode to survive.
     */
    @Deprecated
    public void setCaptureMode(int mode)
    {
        captureMode = mode;
        if (1 == captureMode || 2 == captureMode)
        {
            operationMode = 32797;
        }
    }

    /**
     * Drops only the single tag; entries from addVendorTag remain and are still applied.
     */
    public void clearVendorTag()
    {
        vendorTagKey = null;
    }
}
