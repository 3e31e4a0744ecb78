/*
 * Drives one camera2 device behind a TextureView: it opens the device, builds a capture session,
 * runs the repeating preview, takes still pictures and records video, then hands the results to
 * storage and to listener callbacks. onResume starts the background thread and opens the camera,
 * either at once or once the texture becomes available. Device callbacks arrive on the background
 * handler and are passed on to mCallbackHandler, which runs startPreview. When the session is
 * configured, mState becomes 1, and takePicture and startVideoRecord work only in that state. The
 * map of request settings is replayed into every submitted request, and one semaphore keeps
 * opening and closing in order.
 */
package com.oppo.engineermode.camera.session;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Size;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;

import com.heytap.compat.hardware.camera2.CameraDevicesNative;
import com.oplus.engineercamera.callback.CaptureCallback;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.focus.trigger.AeStateListener;
import com.oppo.engineermode.camera.metering.MeteringSettings;
import com.oppo.engineermode.camera.storage.JpegStorageRequest;
import com.oppo.engineermode.camera.storage.StorageManager;
import com.oppo.engineermode.camera.storage.VideoStorageRequest;
import com.oppo.engineermode.camera.thumbnail.ThumbnailManager;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.camera.utils.HandlerExecutor;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Most setters only store a value that initCameraParams or startPreview reads later, so a reader,
 * size, mode or format set now takes effect at the next openCamera or startPreview, not in the
 * running session.
 */
public class CameraController {

    private Context mContext = null;

    /**
     * Kept as a string for CameraManager but parsed with Integer.parseInt wherever characteristics
     * or the dual and front camera ids are compared, so it must hold a decimal number or those
     * paths throw NumberFormatException.
     */
    private String mCameraId = "0";

    private TextureView mTextureView = null;

    /**
     * Set in onOpened and cleared by closeCamera or by the message handler after a disconnect or
     * error; while it is null, submitRequest, createTriggerBuilder and startPreview do nothing.
     */
    private CameraDevice mCameraDevice = null;

    private HandlerThread mBackgroundThread = null;

    /**
     * Created by startBackgroundThread and set to null by stopBackgroundThread; device callbacks,
     * the capture reader's image callbacks and availability callbacks are delivered on it.
     */
    private Handler mBackgroundHandler = null;

    private CameraManager mCameraManager = null;

    /**
     * Chosen in initCameraParams only while null, so a size given to setPreviewSize is kept;
     * closeCamera resets it so the next open chooses again.
     */
    private Size mPreviewSize = null;

    private Size mVideoSize = null;

    /**
     * Either the reader from setCaptureImageReader or one built in initCameraParams at the capture
     * size; only a reader built here gets mImageListener attached.
     */
    private ImageReader mCaptureImageReader =null;

    /**
     * Slot readers are extra still-capture outputs that startPreview binds to physical camera ids;
     * closeCamera closes both and sets them to null, so they must be given again before each open.
     */
    private ImageReader mSlotReaderFirst = null;

    private ImageReader mSlotReaderSecond = null;

    private ImageReader mCustomImageReader = null;

    private Size mCaptureSize = null;

    /**
     * Set by takePicture; the image listener takes the saved file's name and absolute path from
     * it.
     */
    private File mCaptureFile = null;

    /**
     * Built by startPreview only in video mode (mCameraMode 2), released and cleared by
     * closeCamera; startVideoRecord and stopVideoRecord use it without checking for null.
     */
    private VideoRecorder mVideoRecorder = null;

    private String mVideoPath = null;

    /**
     * Media store entry inserted by startVideoRecord; the recorder writes into it and the storage
     * request made by stopVideoRecord finishes it.
     */
    private Uri mVideoUri = null;

    private ThumbnailManager mThumbnailManager = null;

    private ContentResolver mContentResolver = null;

    private StorageManager mMediaSaver = null;

    /**
     * Receives still capture results; onAeConverged also needs it to be non-null before it fires a
     * pending flash capture.
     */
    private CameraCaptureSession.CaptureCallback mStillCaptureCallback = null;

    /**
     * Preview builder made by each startPreview; every repeating request is built from it, so it
     * stays null until the first preview and submitRequest returns early until then.
     */
    private CaptureRequest.Builder mRequestBuilder = null;

    private CameraCaptureSession mCaptureSession = null;

    // 0: idle, 1: preview started, 2: taking picture, 3: recording starting, 4: recording
    private int mState = 0;

    /**
     * Last snapped device orientation from OrientationTracker; read for the JPEG orientation,
     * front-camera rotation and video rotation.
     */
    private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;

    /**
     * Computed by each still capture and written into both the request and the saved media values;
     * it stays -1 until the first capture.
     */
    private int mJpegOrientation = -1;

    private OrientationTracker mOrientationTracker = null;

    private CameraSoundPlayer mSoundPlayer = null;

    /**
     * Chooses how initCameraParams finds a capture size: RAW_SENSOR takes the first raw size,
     * YUV_420_888 and JPEG pick from the JPEG sizes, and any other format needs setCaptureSize or
     * initCameraParams stops before building a reader.
     */
    private int mImageFormat = ImageFormat.JPEG;

    private Surface mPreviewSurface = null;

    /**
     * Holds the string last given to setFlashMode; only "on" makes isFlashRequired true.
     */
    private String mFlashMode = "off";

    /**
     * One entry per request key, where a later put replaces the earlier one; applyRequestSettings
     * writes every entry into each submitted builder and into still captures, so a setting
     * persists until it is replaced.
     */
    private HashMap<CaptureRequest.Key<?>, RequestSetting<?>> mRequestSettings = null;

    /**
     * Guards mRequestSettings for both the writers in putRequestSupplier and the reader in
     * applyRequestSettings.
     */
    private Object mSettingsLock = new Object();

    /**
     * Set only when recording really starts; while it is still 0, getRecordDuration returns the
     * current wall-clock time in milliseconds.
     */
    private long mRecordStartTime = 0;

    private CaptureCallback mCallbackListener = null;

    /**
     * Set when AE reports convergence and cleared again after the pending flash capture is fired.
     */
    private boolean mAeConverged = false;

    /**
     * Set by onAeLocked and cleared by resetFlash; while it is true, checkAeAfState lets
     * takePicture capture at once even with flash "on".
     */
    private boolean mAeLocked = false;

    /**
     * Receives repeating preview results; mPreviewAeCallback also forwards every preview result to
     * it while AE is being watched.
     */
    private CameraCaptureSession.CaptureCallback mRepeatCallback = null;

    /**
     * The value 2 makes startPreview add a video recorder surface; any other value takes the photo
     * path with capture, preview and slot readers.
     */
    private int mCameraMode = 1;

    /**
     * The value -1 selects a regular session from the platform API; any other value is passed to
     * createCustomCaptureSession as that session's operation mode.
     */
    private int mOperationMode = -1;

    /**
     * When set, each captured image goes to this listener and the built-in JPEG saving is skipped.
     */
    private CameraImageListener mCaptureListener = null;

    // Guards opening and closing of the camera device
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);

    // True while openCamera holds the permit and no device callback has returned it yet
    private volatile boolean mOpenPending = false;

    /**
     * Read only when mOperationMode is not -1, and then it replaces the whole surface list that
     * startPreview built.
     */
    private List<SurfaceConfig> mPreviewSurfaceList = null;

    /**
     * Passed only to the custom session, so it has no effect while mOperationMode is -1.
     */
    private InputConfiguration mInputConfiguration = null;

    /**
     * When true and there is no preview reader, the capture reader's surface is left out of the
     * session outputs.
     */
    private boolean mSkipCaptureSurface = false;

    /**
     * Constructed in the constructor with no looper, so it is bound to the constructing thread's
     * looper; startPreview after onOpened, and the test-mode session callbacks, run on that
     * thread.
     */
    private Handler mCallbackHandler = null;

    /**
     * In photo mode its surface becomes both a repeating preview target and a session output, and
     * it takes the capture reader's place in the session list.
     */
    private ImageReader mPreviewImageReader = null;

    /**
     * Values of 2 or more send that many identical requests as one burst, e.g. 3 gives a burst of
     * three; 1, 0 or a negative value sends a single capture.
     */
    private int mCaptureBurstNum = 1;

    /**
     * When both slot ids and both slot readers are set, startPreview ties the readers to these
     * physical ids and every still capture targets both readers, whatever the camera id.
     */
    private String mFirstSlotId = null;

    private String mSecondSlotId = null;

    private MediaRecorder.OnErrorListener mVideoErrorListener = null;

    public CameraController(Context context, TextureView view){
        this(context, view, null);
    }

    public CameraController(Context context, TextureView view,
                            CameraCaptureSession.CaptureCallback stillCaptureCallback){
        this(context, view, null, stillCaptureCallback);
    }

    public CameraController(Context context, TextureView view,
                            ThumbnailManager.ThumbnailListener thumbnailListener,
                            CameraCaptureSession.CaptureCallback stillCaptureCallback){
        this(context, view, thumbnailListener, stillCaptureCallback, null);
    }

    /**
     * Builds the helpers that do not depend on the device: a thumbnail sized from 44 dp, the media
     * saver and the loaded sounds. It must run on a thread with a looper because mCallbackHandler
     * binds to it.
     */
    public CameraController(Context context, TextureView view,
                            ThumbnailManager.ThumbnailListener thumbnailListener,
                            CameraCaptureSession.CaptureCallback stillCaptureCallback,
                            CameraCaptureSession.CaptureCallback repeatCallback){
        mContext = context;
        mTextureView = view;
        mThumbnailManager = new ThumbnailManager(context, CameraUtils.dpToPx(context, 44));
        mThumbnailManager.setListener(thumbnailListener);
        mContentResolver = mContext.getContentResolver();
        mMediaSaver = new StorageManager();
        mCameraManager = Camera2Characteristics.getCameraManager();
        mStillCaptureCallback = stillCaptureCallback;
        mRepeatCallback = repeatCallback;
        mOrientationTracker = new OrientationTracker(context);
        mRequestSettings = new HashMap<>();
        mSoundPlayer = new CameraSoundPlayer(mContext);
        mSoundPlayer.loadSounds();
        mCallbackHandler = new CameraMessageHandler();

        CameraLog.info("EngineerCameraManager", "EngineerCameraManager," +
                Camera2Characteristics.getCameraMapInfo());
    }

    public void setFileRotationRecordPlaceholder() {
    }

    /**
     * Returns the raw mState code, so besides the recording codes 3 and 4 it can also report idle,
     * preview or a picture in progress.
     */
    public int getRecordState() {
        return mState;
    }

    public CaptureRequest.Builder getRequestBuilder() {
        return mRequestBuilder;
    }

    public String getFlashMode() {
        return mFlashMode;
    }

    public long getRecordDuration() {
        return System.currentTimeMillis() - mRecordStartTime;
    }

    /**
     * Pairs a request key with a supplier that is evaluated each time it is applied, so every
     * request gets the supplier's value at that moment.
     */
    private class RequestSetting<T> {
        private final CaptureRequest.Key<T> mKey;
        private final Supplier<T> mSupplier;

        private RequestSetting(CaptureRequest.Key<T> key, Supplier<T> supplier){
            mKey = key;
            mSupplier = supplier;
        }

        /**
         * Looks up the current camera's characteristics on each call and sets the key only when
         * the camera lists it among its available request keys; otherwise it only logs, so a
         * stored setting for an unsupported key never reaches a request.
         */
        public void applyTo(CaptureRequest.Builder builder){
            CameraCharacteristics cameraCharacteristics =
                    Camera2Characteristics.getCharacteristics(Integer.parseInt(mCameraId));
            if(cameraCharacteristics != null
                    && cameraCharacteristics.getAvailableCaptureRequestKeys().contains(mKey)){
                builder.set(mKey, mSupplier.get());
            } else {
                CameraLog.debug("EngineerCameraManager", "addToBuilder, key: "
                        + mKey + " is not android available, no need to add.");
            }
        }


    }

    /**
     * Only availability matters here: it opens the camera with the current id. Returning true from
     * onSurfaceTextureDestroyed lets the TextureView release the SurfaceTexture itself.
     */
    private TextureView.SurfaceTextureListener mSurfaceTextureListener =
            new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture,
                                              int width, int height) {
            CameraLog.info("EngineerCameraManager", "onSurfaceTextureAvailable, "
                    + "mCameraId: " + mCameraId);
            openCamera(mCameraId);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
                                                int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    /**
     * Runs on mBackgroundHandler, the handler openCamera gives to CameraManager; each callback
     * returns the open permit through releaseOpenPermit.
     */
    private CameraDevice.StateCallback mCameraStateCallback =
            new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice camera) {
            CameraLog.debug("EngineerCameraManager", "onOpened");
            // The device is stored before the permit taken in openCamera is returned, so a
            // closeCamera that follows sees and closes it. The permit is returned only once.
            mCameraDevice = camera;
            releaseOpenPermit();
            if (camera != null) {
                // Device callbacks arrive on mBackgroundHandler. The device is passed on to
                // mCallbackHandler, so startPreview runs on that handler's thread unless the
                // device was closed meanwhile.
                Message message = mCallbackHandler.obtainMessage();
                message.what = CameraMessageHandler.MSG_ON_OPENED;
                message.obj = camera;
                message.sendToTarget();
            }
        }

        // The disconnected device is handed to mCallbackHandler to be closed there, and the
        // listener is told that opening failed.
        @Override
        public void onDisconnected(CameraDevice camera) {
            CameraLog.debug("EngineerCameraManager", "onDisconnected");
            releaseOpenPermit();
            if (camera != null) {
                Message message = mCallbackHandler.obtainMessage();
                message.what = CameraMessageHandler.MSG_ON_DISCONNECT;
                message.obj = camera;
                message.sendToTarget();
            }
            if (mCallbackListener != null) {
                mCallbackListener.onFailOpenCamera(mCameraId, mRequestBuilder);
            }
        }

        // Handled like a disconnect; the error code is only logged.
        @Override
        public void onError(CameraDevice camera, int error) {
            CameraLog.debug("EngineerCameraManager", "onError error: " + error);
            releaseOpenPermit();
            if (camera != null) {
                Message message = mCallbackHandler.obtainMessage();
                message.what = CameraMessageHandler.MSG_ON_ERROR;
                message.obj = camera;
                message.sendToTarget();
            }
            if (mCallbackListener != null) {
                mCallbackListener.onFailOpenCamera(mCameraId, mRequestBuilder);
            }
        }
    };

    /**
     * Moves device callbacks onto the thread that owns mCallbackHandler, so mCameraDevice is
     * changed and startPreview is called only on that thread.
     */
    private class CameraMessageHandler extends Handler {
        public static final int MSG_ON_OPENED = 1;
        public static final int MSG_ON_DISCONNECT = 2;
        public static final int MSG_ON_ERROR = 3;
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CameraLog.info("EngineerCameraManager", "handleMessage, msg.what: "
                    + msg.what + ", msg.obj: " + msg.obj);
            switch (msg.what) {
                case MSG_ON_OPENED:
                    // An identity check: if closeCamera cleared the field or another device was
                    // opened in between, this stale open message starts no preview.
                    if (mCameraDevice == msg.obj) {
                        startPreview();
                    }
                    break;
                case MSG_ON_DISCONNECT:
                case MSG_ON_ERROR:
                    // The failed device is closed on this thread and the field cleared, so
                    // submitRequest and startPreview stop using it.
                    mCameraDevice = (CameraDevice) msg.obj;
                    mCameraDevice.close();
                    mCameraDevice = null;
                    break;
                default:
                    break;
            }
        }
    }

    private class OrientationTracker extends OrientationEventListener {

        public OrientationTracker(Context context){
            super(context);
        }

        // The input orientation range of this function is [0, 359] or -1 (orientation
        // unknown).
        @Override
        public void onOrientationChanged(int orientation) {
            // Unknown orientation (-1) keeps the last known value rather than resetting it.
            if(ORIENTATION_UNKNOWN == orientation){
                return;
            }
            // The raw angle and the previous value both go to CameraUtils.snapOrientation, and
            // mOrientation changes only when its result differs from the stored value.
            int orientationCompensation =
                    CameraUtils.snapOrientation(orientation, mOrientation);

            if(mOrientation != orientationCompensation){
                CameraLog.info("EngineerCameraManager",
                        "onOrientationChanged, mOrientation: " + mOrientation
                        + ", orientationCompensation: " + orientationCompensation);
                mOrientation = orientationCompensation;
            }


        }
    }

    /**
     * Receives the one-shot precapture results and, through mPreviewAeCallback, each preview
     * frame; its convergence report is what fires a capture delayed for flash.
     */
    private AeStateListener mAeStateListener = new AeStateListener() {
        @Override
        public void onAeConverged() {
            CameraLog.debug("EngineerCameraManager", "onAeConverged");
            mAeConverged = true;
            // In test mode AE is locked once it converges, which also stores the lock in every
            // later request until resetFlash.
            if (CameraUtils.isTestModeEnabled()) {
                lockAe();
            }
            // The pending flag is cleared before capturing, so later convergence reports do not
            // take a second picture.
            if (mStillCaptureCallback != null && mCaptureRequested) {
                mCaptureRequested = false;
                captureStillPicture();
                mAeConverged = false;
            }
        }

        @Override
        public void onAeLocked() {
            CameraLog.debug("EngineerCameraManager", "onAeLocked");
            mAeLocked = true;
        }
    };

    /**
     * The preview's callback while AE is watched: each frame goes to mAeStateListener, then to the
     * repeat callback from the constructor, which keeps getting every preview result.
     */
    private final CameraCaptureSession.CaptureCallback mPreviewAeCallback =
            new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request,
                                     long timestamp, long frameNumber) {
            if (mRepeatCallback != null) {
                mRepeatCallback.onCaptureStarted(session, request, timestamp, frameNumber);
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
                                        CaptureResult partialResult) {
            if (mRepeatCallback != null) {
                mRepeatCallback.onCaptureProgressed(session, request, partialResult);
            }
        }

        // Only completed results reach the AE listener; started, progressed and failed events are
        // just forwarded.
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            mAeStateListener.onCaptureCompleted(session, request, result);
            if (mRepeatCallback != null) {
                mRepeatCallback.onCaptureCompleted(session, request, result);
            }
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
                                    CaptureFailure failure) {
            if (mRepeatCallback != null) {
                mRepeatCallback.onCaptureFailed(session, request, failure);
            }
        }
    };

    /**
     * The mOpenPending flag makes the release happen once per open: onOpened followed by onError
     * for the same device, or a failure path in openCamera, would otherwise add a second permit
     * and let open and close overlap.
     */
    private void releaseOpenPermit() {
        if (mOpenPending) {
            mOpenPending = false;
            mCameraOpenCloseLock.release();
        }
    }

    private void dumpCaptureRequestLog(CaptureRequest.Builder builder){
        String aeState = String.valueOf(builder.get(CaptureRequest.CONTROL_AE_MODE));
        String flashMode = String.valueOf(builder.get(CaptureRequest.FLASH_MODE));
        CameraLog.debug("EngineerCameraManager", "dumpCaptureRequestLog, AE mode: "
                + aeState + ", Flash mode: " + flashMode);
    }

    /**
     * Applies the stored settings to the builder itself, then sends it as repeating (type 0, which
     * replaces the current repeating request) or as a single capture (type 1). Without a session,
     * device or builder it only logs, but a setting put just before stays in the map and reaches
     * the next request. Exceptions are logged and dropped, and other type values send nothing.
     */
    private void submitRequest(CaptureRequest.Builder builder,
                               CameraCaptureSession.CaptureCallback callback, int type){
        CameraLog.debug("EngineerCameraManager", "submitRequest");
        if(mCaptureSession == null || mCameraDevice == null || builder == null){
            CameraLog.error("EngineerCameraManager", "submitRequest, mCaptureSession: "
                    + mCaptureSession + ", mCameraDevice: " + mCameraDevice
                    + ", builder: " + builder);
            return;
        }

        applyRequestSettings(builder);
        try {
            // 0: repeating request, 1: single capture
            switch (type) {
                case 0:
                    mCaptureSession.setRepeatingRequest(builder.build(), callback, null);
                    CameraLog.debug("EngineerCameraManager", "submitRequest, setRepeatingRequest");
                    break;
                case 1:
                    mCaptureSession.capture(builder.build(), callback, null);
                    CameraLog.debug("EngineerCameraManager", "submitRequest, capture");
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            CameraLog.error("EngineerCameraManager", "submitRequest, Exception");
        }
    }

    /**
     * Wraps a fixed value in a supplier; a null value, as onStop stores for the regions, is kept
     * like any other and passed to the builder as is.
     */
    private <T> void putRequestValue(final CaptureRequest.Key<T> key, final T value){
        putRequestSupplier(key, new Supplier<T>() {
            public T get() {
                return value;
            }
        });
    }

    /**
     * Replaces any earlier setting for the same key under the settings lock.
     */
    private <T> void putRequestSupplier(CaptureRequest.Key<T> key, Supplier<T> supplier){
        synchronized (mSettingsLock) {
            if(mRequestSettings != null){
                mRequestSettings.put(key, new RequestSetting<T>(key, supplier));
            }
        }
    }

    /**
     * Iterates under the settings lock so that a put from another thread waits; the order of
     * application does not matter because every entry has its own key.
     */
    private void applyRequestSettings(CaptureRequest.Builder builder){
        synchronized (mSettingsLock) {
            Iterator it = mRequestSettings.entrySet().iterator();
            while(it.hasNext()){
                ((RequestSetting) ((Map.Entry) it.next()).getValue()).applyTo(builder);
            }
        }
    }

    /**
     * Runs inside openCamera before the device is opened and chooses only the sizes still unset.
     * If the stream map is missing it returns before choosing anything, and startPreview then
     * stops at its null preview-size check.
     */
    private void initCameraParams(int cameraId){
        StreamConfigurationMap map = Camera2Characteristics.getStreamConfigurationMap(cameraId);
        if(map == null){
            CameraLog.error("EngineerCameraManager",
                    "initCameraParams, map is null, so return");
            return;
        }

        if (mPreviewSize == null) {
            // Picks from the SurfaceTexture output sizes, with the texture view's size and the
            // screen size given to the chooser.
            mPreviewSize = CameraUtils.chooseOptimalPreviewSize(
                    map.getOutputSizes(SurfaceTexture.class),
                    new Size(mTextureView.getWidth(),
                             mTextureView.getHeight()),
                    new Size(CameraUtils.getScreenWidth(mContext),
                             CameraUtils.getScreenHeight(mContext)));
        }


        // A custom reader dictates the capture size and is used as is; no image listener is
        // attached, so its images are left to whoever set the reader.
        if(mCustomImageReader != null){
            CameraLog.info("EngineerCameraManager",
                    "initCameraParams, mImageReader width: "
                    + mCustomImageReader.getWidth() + ", height: "
                    + mCustomImageReader.getHeight());
            mCaptureSize = new Size(mCustomImageReader.getWidth(),
                    mCustomImageReader.getHeight());
            mCaptureImageReader =  mCustomImageReader;
        } else {
            CameraLog.info("EngineerCameraManager",
                    "initCameraParams, mImageReader is ImageReader.newInstance");
            // A size given to setCaptureSize is kept; one is chosen only while none is set.
            if (mCaptureSize == null) {
                if(ImageFormat.RAW_SENSOR == mImageFormat){
                    List<Size> rawPicturesize = Camera2Characteristics.getRawSizes(cameraId);
                    CameraLog.debug("EngineerCameraManager",
                            "initCameraParams, rawPicturesize.size(): " + rawPicturesize.size());
                    // An empty raw size list leaves the size null, and the check below then
                    // returns before a reader is built.
                    if(rawPicturesize.size() > 0){
                        mCaptureSize = new Size(rawPicturesize.get(0).getWidth(),
                                rawPicturesize.get(0).getHeight());
                    }
                } else if (ImageFormat.YUV_420_888 == mImageFormat
                        || ImageFormat.JPEG == mImageFormat){
                    CameraLog.info("EngineerCameraManager",
                            "initCameraParams get engineercamera capture sizes");
                    // Matches the preview's aspect ratio, e.g. a 1440x1080 preview asks for sizes
                    // near 1.333.
                    mCaptureSize = CameraUtils.chooseOptimalCaptureSize(
                            Camera2Characteristics.getJpegSizes(cameraId),
                            ((float) mPreviewSize.getWidth() / mPreviewSize.getHeight()));
                }
            }
            // Reached with no size for formats other than RAW_SENSOR, YUV_420_888 and JPEG, or
            // when no raw size exists; no capture reader is built and the video size stays unset.
            if (mCaptureSize == null) {
                CameraLog.error("EngineerCameraManager",
                        "initCameraParams, mCaptureSize is null, so return");
                return;
            }
            // Up to three images can be held at once; the listener runs on the background handler,
            // so startBackgroundThread must come first.
            mCaptureImageReader = ImageReader.newInstance(mCaptureSize.getWidth(),
                    mCaptureSize.getHeight(), mImageFormat, 3);
            mCaptureImageReader.setOnImageAvailableListener(mImageListener, mBackgroundHandler);

        }

        if(mVideoSize == null) {
            // Picks from the MediaRecorder output sizes with the same texture and screen bounds as
            // the preview.
            mVideoSize = CameraUtils.chooseOpticalVideoSize(
                    map.getOutputSizes(MediaRecorder.class),
                    new Size(mTextureView.getWidth(),
                    mTextureView.getHeight()),
                    new Size(CameraUtils.getScreenWidth(mContext),
                    CameraUtils.getScreenHeight(mContext)));
        }

        CameraLog.debug("EngineerCameraManager",
                "initCameraParams,texture size: "
                + mTextureView.getWidth() + "x" + mTextureView.getHeight()
                + ", priview size: " + mPreviewSize.getWidth() + "x" + mPreviewSize.getHeight()
                + ", capture size: " + mCaptureSize.getWidth() + "x" + mCaptureSize.getHeight()
                + ", video size: " + mVideoSize.getWidth() + "x" + mVideoSize.getHeight());
    }

    /**
     * Makes a fresh builder from the template that targets only the preview surface, so edits made
     * to mRequestBuilder in onBeforePreview are not in it; the stored settings are added later by
     * submitRequest. It returns null without a device or on an access error, and callers then skip
     * the request.
     */
    private CaptureRequest.Builder createTriggerBuilder(int templateType){
        CameraLog.debug("EngineerCameraManager",
                "createTriggerBuilder, templateType: " + templateType);
        CaptureRequest.Builder builder = null;
        if(mCameraDevice != null){
            try {
                builder = mCameraDevice.createCaptureRequest(templateType);
                if(builder != null){
                    builder.addTarget(mPreviewSurface);
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        return builder;
    }

    /**
     * Runs on the background handler for each image of a reader built in initCameraParams. Invalid
     * images are dropped; with a capture listener the image is handed over, otherwise the first
     * plane's bytes are copied, front-camera pictures are mirrored and rotated, and a storage
     * request is queued. Every path that handles an image sets mState back to 1.
     */
    private  final ImageReader.OnImageAvailableListener mImageListener =
            new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            CameraLog.info("EngineerCameraManager", "onImageAvailable");
            // acquireNextImage returns null when no image is queued, which ends the call.
            Image image = reader.acquireNextImage();

            if (null == image) {
                CameraLog.error("EngineerCameraManager", "onImageAvailable, image is null, so return");
                return;
            }

            if (image.getPlanes()[0] == null
                    || image.getPlanes()[0].getBuffer() == null) {
                image.close();
                CameraLog.error("EngineerCameraManager", "onImageAvailable, image is error, so return");
                return;
            }

            // The image is closed as soon as the listener returns, so the listener must copy what
            // it needs during the call.
            if (mCaptureListener != null) {
                mCaptureListener.onCaptureAvailable(mCameraId, image,
                        mCaptureSize.getWidth(), mCaptureSize.getHeight(), mImageFormat);
                mState = 1;
                if (mCallbackListener != null) {
                    mCallbackListener.onCaptureDone(mCameraId, mRequestBuilder);
                }
                image.close();
                CameraLog.debug("EngineerCameraManager", "onImageAvailable, the image is handled, so return");
                return;
            }

            // Only the first plane is copied; for a JPEG image that plane holds the whole
            // compressed picture.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            image.close();

            if (bytes == null || bytes.length == 0) {
                CameraLog.error("EngineerCameraManager", "onImageAvailable, bytes is null or length is 0, so return");
                mState = 1;
                return;
            }

            // For the front camera ids, the picture is decoded, mirrored and, when the rotation
            // config is on outside test mode, rotated by mOrientation + 90 (e.g. 90 gives 180),
            // then re-encoded. A camera id that fails to parse leaves the bytes as captured.
            try {
                if (Camera2Characteristics.getFirstFrontCameraId() == Integer.parseInt(mCameraId)
                        || Camera2Characteristics.getSecondFrontCameraId() == Integer.parseInt(mCameraId)
                        || Integer.parseInt(mCameraId) == Camera2Characteristics.getDualFrontCameraId()) {
                    boolean needRotate = !CameraUtils.isTestModeEnabled() && CameraConfig.getBoolean(
                            "com.oplus.engineercamera.configure.front.camera.jpeg.rotation.support");
                    Bitmap bitmap = CameraUtils.decodeBitmap(bytes);
                    bytes = CameraUtils.bitmapToJpegBytes(needRotate
                            ? CameraUtils.rotateAndMirror(bitmap, mOrientation + 90, true)
                            : CameraUtils.rotateAndMirror(bitmap, 0, true));
                }
            } catch (Exception e) {
                CameraLog.error("EngineerCameraManager",
                        "onImageAvailable, camera id is fault");
            } finally {
                if (image != null) {
                    image.close();
                }
            }

            // Test mode saves orientation 0; otherwise the JPEG orientation computed at capture
            // time is stored with the file.
            ContentValues values = CameraUtils.buildMediaValues(
                    mCaptureFile.getAbsolutePath(), mCaptureSize.getWidth(),
                    mCaptureSize.getHeight(), CameraUtils.isTestModeEnabled()
                    ? 0 : mJpegOrientation);
            JpegStorageRequest request =
                    new JpegStorageRequest(
                            bytes,
                            "DCIM/Camera/",
                            mCaptureFile.getName(),
                            mThumbnailManager,
                            values,
                            mContentResolver);

            if(mMediaSaver != null){
                mMediaSaver.addRequest(request);
            }

            // Returning to state 1 lets the next takePicture or startVideoRecord go ahead.
            mState = 1;
            if (mCallbackListener != null) {
                mCallbackListener.onCaptureDone(mCameraId, mRequestBuilder);
            }

            CameraLog.info("EngineerCameraManager", "onImageAvailable, end");
        }
    };

    /**
     * A one-shot request starts AE precapture and an AF scan, and its results go to the AE
     * listener; the repeating preview is then switched to mPreviewAeCallback so each frame reaches
     * the listener until convergence fires the capture. The preview keeps that callback until a
     * later submit sets mRepeatCallback again.
     */
    private void triggerAeAfForFlash() {
        CameraLog.debug("EngineerCameraManager", "triggerAeAfForFlash");
        CaptureRequest.Builder builder = createTriggerBuilder(CameraDevice.TEMPLATE_PREVIEW);
        if(builder != null){
            builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_START);
            submitRequest(builder, mAeStateListener, 1);
            submitRequest(mRequestBuilder, mPreviewAeCallback, 0);
        }
    }

    /**
     * Builds a still request whose targets depend on the camera id, the slot readers and test
     * mode, applies the stored settings and the JPEG orientation, lets onBeforeCapture edit it,
     * then sends a single capture or a burst and plays sound 0. An access error sets mState back
     * to 1; other exceptions are not caught here.
     */
    private void captureStillPicture() {
        if (null == mCameraDevice) {
            return;
        }

        try {
            final CaptureRequest.Builder captureBuilder =
                    mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // For the dual rear, second dual rear and dual front ids, the preview surface also
            // receives the still frame.
            if (Integer.parseInt(mCameraId) == Camera2Characteristics.getDualRearCameraId()
                    || Integer.parseInt(mCameraId) == Camera2Characteristics.getDualFrontCameraId()
                    || Integer.parseInt(mCameraId) == Camera2Characteristics.getSecondDualRearCameraId()) {
                captureBuilder.addTarget(mPreviewSurface);
            }
            CameraLog.debug("EngineerCameraManager", "captureStillPicture, capture with no focus change");
            // Outside test mode, a dual camera with both slot readers skips the capture reader;
            // every other camera, and every camera in test mode, targets it. E.g. a single rear
            // camera outside test mode targets the capture reader alone.
            if (!CameraUtils.isTestModeEnabled()) {
                if (mSlotReaderFirst == null
                        || mSlotReaderSecond == null
                        || (Integer.parseInt(mCameraId) != Camera2Characteristics.getDualRearCameraId()
                        && Integer.parseInt(mCameraId) != Camera2Characteristics.getSecondDualRearCameraId()
                        && Integer.parseInt(mCameraId) != Camera2Characteristics.getDualFrontCameraId())) {
                    CameraLog.debug("EngineerCameraManager", "captureStillPicture, add image reader surface");
                    captureBuilder.addTarget(mCaptureImageReader.getSurface());
                } else {
                    CameraLog.debug("EngineerCameraManager", "captureStillPicture, no add image reader surface");
                }
            } else {
                CameraLog.debug("EngineerCameraManager", "captureStillPicture, qcom add image reader surface");
                captureBuilder.addTarget(mCaptureImageReader.getSurface());
            }

            // Slot readers are targeted for dual ids, or for any id once both slot ids are
            // configured, so a non-dual camera with slot ids outside test mode targets the capture
            // reader and both slot readers.
            if (mSlotReaderFirst != null
                    && mSlotReaderSecond != null
                    && (Integer.parseInt(mCameraId) == Camera2Characteristics.getDualRearCameraId()
                    || Integer.parseInt(mCameraId) == Camera2Characteristics.getSecondDualRearCameraId()
                    || Integer.parseInt(mCameraId) == Camera2Characteristics.getDualFrontCameraId())) {
                captureBuilder.addTarget(mSlotReaderFirst.getSurface());
                captureBuilder.addTarget(mSlotReaderSecond.getSurface());
            } else if (mSlotReaderFirst != null
                    && mSlotReaderSecond != null
                    && mFirstSlotId != null
                    && mSecondSlotId != null) {
                CameraLog.info("EngineerCameraManager",
                        "captureStillPicture, mFirstSlotId: " + mFirstSlotId + ", mSecondSlotId: " + mSecondSlotId);
                captureBuilder.addTarget(mSlotReaderFirst.getSurface());
                captureBuilder.addTarget(mSlotReaderSecond.getSurface());
            }

            applyRequestSettings(captureBuilder);
            // Worked out from the orientation at the moment of capture and kept for the media
            // values that the image listener writes.
            mJpegOrientation = CameraUtils.getOutputOrientation(mContext, mCameraId, mOrientation);
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, mJpegOrientation);
            if (mCallbackListener != null) {
                mCallbackListener.onBeforeCapture(mCameraId, captureBuilder);
            }

            // Each burst entry is built separately from the same builder, so all of them carry
            // identical settings.
            if(mCaptureBurstNum >= 2){
                List<CaptureRequest> requestList = new ArrayList<>();
                for(int i = 0; i < mCaptureBurstNum; i++){
                    requestList.add(captureBuilder.build());
                }
                mCaptureSession.captureBurst(requestList, mStillCaptureCallback, null);
            } else{
                mCaptureSession.capture(captureBuilder.build(), mStillCaptureCallback, null);
            }
            CameraLog.debug("EngineerCameraManager",
                    "captureStillPicture, capture mCaptureBurstNum: " + mCaptureBurstNum);
            playSound(0);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            mState = 1;
        }
    }

    /**
     * The lock is stored as a setting, so every later request carries it until resetFlash stores
     * false; the repeating preview keeps the AE callback so that onAeLocked can be reported.
     */
    private void lockAe() {
        putRequestValue(CaptureRequest.CONTROL_AE_LOCK, true);
        submitRequest(mRequestBuilder,
                mPreviewAeCallback, 0);
    }

    /**
     * True means the picture can be taken now: flash is not "on" (e.g. "auto" returns true at
     * once), or AE is already locked; with "on" and no lock it returns false and takePicture runs
     * the precapture sequence.
     */
    private boolean checkAeAfState() {
        if (!isFlashRequired() || mAeLocked) {
            return true;
        }
        CameraLog.info("EngineerCameraManager", "checkAeAfState, flash required, but ae not converged");
        return false;
    }

    /**
     * Centers a rectangle on the active array with half-sizes of width/(2r) and height/(2r), so it
     * spans 1/r of each side; e.g. 4000x3000 with r 4 gives half-sizes 500 and 375 and Rect(1500,
     * 1125, 2500, 1875), while r 1 covers the whole array.
     */
    public Rect calculateMeteringRect(float meteringRegionRatio) {
        Rect activeSize =
                Camera2Characteristics.getActiveArraySize(Integer.parseInt(mCameraId));
        Rect rectF = new Rect();
        int centerX = activeSize.width() / 2;
        int centerY = activeSize.height() / 2;

        int rectWidth = (int) (activeSize.width() / (meteringRegionRatio * 2));
        int rectHeight = (int) (activeSize.height() / (meteringRegionRatio * 2));
        rectF.set(centerX - rectWidth, centerY - rectHeight, centerX + rectWidth,
                centerY + rectHeight);
        return rectF;
    }

    public void onResume() {
        CameraLog.info("EngineerCameraManager", "onResume, "
                + "mCameraId: " + mCameraId + ", mCameraMode: " + mCameraMode);
        // The background thread must exist before openCamera, because its handler is given to
        // CameraManager and to the capture reader.
        startBackgroundThread();
        // When the screen is turned off and turned on, the SurfaceTexture is already
        // available, and "onSurfaceTextureAvailable" will not be called. In that case, we can open
        // a camera and start preview from here (otherwise, we wait until the surface is ready in
        // the SurfaceTextureListener).


        if(mTextureView.isAvailable()){
            openCamera(mCameraId);
        } else{
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        }

        if(mThumbnailManager != null){
            mThumbnailManager.getUri();
        }

        mOrientationTracker.enable();
    }

    /**
     * Read only by the next startPreview.
     */
    public void setCameraMode(int cameraMode){
        mCameraMode = cameraMode;
    }

    /**
     * Turning AE off is needed for a manual exposure time to be used; both values stay in every
     * request until replaced, e.g. setFlashMode stores an AE mode again and turns auto exposure
     * back on.
     */
    public void setExposureTime(long exposureTime){
        putRequestValue(CaptureRequest.CONTROL_AE_MODE,
                CameraMetadata.CONTROL_AE_MODE_OFF);
        putRequestValue(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
        submitRequest(mRequestBuilder, mRepeatCallback, 0);
    }

    /**
     * Stored with the other settings, so still captures are cropped the same as the preview.
     */
    public void setCropRegion(Rect rect){
        putRequestValue(CaptureRequest.SCALER_CROP_REGION, rect);
        submitRequest(mRequestBuilder, mRepeatCallback, 0);
    }

    public void setCaptureCallback(CameraCaptureSession.CaptureCallback callback){
        mStillCaptureCallback = callback;
    }

    public void addAvailabilityCallback(CameraManager.AvailabilityCallback callback){
        // Delivered on the background handler, so onResume should have run first.
        mCameraManager.registerAvailabilityCallback(callback, mBackgroundHandler);
    }

    public void setInputConfiguration(InputConfiguration input){
        mInputConfiguration = input;
    }

    /**
     * Read by the next initCameraParams; closeCamera closes this reader and clears it, so it must
     * be set again before each open.
     */
    public void setCaptureImageReader(ImageReader imageReader){

        mCustomImageReader = imageReader;
    }

    public void setSlotImageReaders(ImageReader slot0ImageReader, ImageReader slot1ImageReader) {
        mSlotReaderFirst = slot0ImageReader;
        mSlotReaderSecond = slot1ImageReader;
    }

    /**
     * Applied at once to an existing recorder, and startPreview gives it to each recorder it
     * builds.
     */
    public void setVideoErrorListener(MediaRecorder.OnErrorListener listener){
        mVideoErrorListener = listener;
        if(mVideoRecorder != null){
            mVideoRecorder.setOnErrorListener(listener);
        }
    }

    /**
     * Kept through the next open because initCameraParams chooses a size only while none is set;
     * closeCamera clears it.
     */
    public void setPreviewSize(Size size){
        mPreviewSize = size;
    }

    public void setTextureView(TextureView view){
        mTextureView = view;
    }

    public void setCallbackListener(CaptureCallback callback){
        mCallbackListener = callback;
    }

    public void setCaptureListener(CameraImageListener listener) {
        mCaptureListener = listener;
    }

    public void setSkipCaptureSurface(boolean skipCaptureSurface) {
        mSkipCaptureSurface = skipCaptureSurface;
    }

    /**
     * Stores the id first, so even an early return leaves the new id for the surface listener. The
     * permit taken here is held until a device callback returns it, so a closeCamera that follows
     * waits for the open to finish. Every failure after the permit is taken returns it and
     * rethrows as a RuntimeException.
     */
    public void openCamera(String cameraId){
        CameraLog.info("EngineerCameraManager",
                "openCamera, cameraId: " + cameraId + ", mCameraId: " + mCameraId);
        mCameraId = cameraId;
        if(mTextureView == null){
            CameraLog.error("EngineerCameraManager", "openCamera, mTextureView is null, so return");
            return;
        }
        if(!mTextureView.isAvailable()){
            CameraLog.error("EngineerCameraManager", "openCamera, "
                    + "mTextureView is not available, so waiting");
            // The listener calls openCamera again with the stored id once the surface exists.
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
            return;
        }
        boolean acquired = false;
        try {
            // Waits at most 2.5 seconds, e.g. for a close still in progress; on timeout nothing
            // was acquired, so no permit is returned.
            if(!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)){
                throw new RuntimeException("openCamera, acquire time out");
            }
            acquired = true;
            mOpenPending = true;

            if(mCallbackListener != null){
                mCallbackListener.onBeforeOpenCamera(mCameraId);
            }

            initCameraParams(Integer.parseInt(mCameraId));
            mCameraManager.openCamera(mCameraId, mCameraStateCallback, mBackgroundHandler);
        } catch (SecurityException | CameraAccessException | InterruptedException e) {
            if (acquired) {
                releaseOpenPermit();
            }
            throw new RuntimeException("openCamera, error, mCameraOpenCloseLock release",
                    e);
        } catch (RuntimeException e) {
            if (acquired) {
                releaseOpenPermit();
            }
            throw e;
        }
    }

    /**
     * The ids survive closeCamera but the readers do not, so after a reopen the readers must be
     * given again before startPreview uses the ids.
     */
    public void setSlotConfig(String idFirst, ImageReader slotFirst,
                              String idSecond, ImageReader slotSecond){
        mFirstSlotId = idFirst;
        mSlotReaderFirst = slotFirst;
        mSecondSlotId = idSecond;
        mSlotReaderSecond = slotSecond;
    }

    public void setPreviewSurfaces(List<SurfaceConfig> list){
        mPreviewSurfaceList = list;
    }

    /**
     * Forwards the muted flag to the media saver's setAgingMode.
     */
    public void setAudioMuted(boolean isMuted){
        if(mMediaSaver != null){
            mMediaSaver.setAgingMode(isMuted);
        }
    }

    /**
     * The camera is closed before the background thread quits; quitSafely still lets the messages
     * already queued run.
     */
    public void onPause() {
        CameraLog.info("EngineerCameraManager", "onPause");
        closeCamera();
        stopBackgroundThread();

        if (mThumbnailManager != null) {
            mThumbnailManager.getBitmap();
        }

        mOrientationTracker.disable();
    }

    public void setImageFormat(int format){
        mImageFormat = format;
    }

    public void removeAvailabilityCallback(CameraManager.AvailabilityCallback callback){
        mCameraManager.unregisterAvailabilityCallback(callback);
    }

    public void setPreviewImageReader(ImageReader reader){
        mPreviewImageReader = reader;
    }

    public void setCaptureSize(Size size){
        mCaptureSize = size;
    }

    /**
     * Needs preview state 1 and a recorder, which exists only after a video-mode preview. It
     * inserts the media entry, marks state 3 while starting, sets the rotation and plays sound 1.
     * A start result of 0 sets state 0, 1 stores the start time and sets state 4, and any other
     * result leaves state 3. When no values are created, nothing starts and the state stays 1.
     */
    public void startVideoRecord(String videoPath) {
        if (1 != mState) {
            CameraLog.error("EngineerCameraManager",
                    "startVideoRecord, camera status is not preview started, so return");
            return;
        }

        if (mCallbackListener != null) {
            mCallbackListener.onBeforeVideo(mCameraId, mRequestBuilder);
        }

        mVideoPath = videoPath;
        ContentValues values = CameraUtils.createImageValues(mVideoPath);
        if (values != null) {
            String relativePath = CameraUtils.getRelativePath(videoPath);
            if (TextUtils.isEmpty(relativePath)) {
                // An empty relative path falls back to the root separator.
                relativePath = File.separator;
            }
            CameraLog.info("EngineerCameraManager", "startVideoRecord, relativePath " + relativePath);
            mVideoUri = CameraUtils.insertVideo(mContentResolver, values, relativePath);

            mState = 3;

            mVideoRecorder.setRotation(mOrientation);

            playSound(1);
            int state = mVideoRecorder.startRecording(mVideoUri);
            if (0 == state) {
                mState = 0;
                return;
            }

            if (1 == state) {
                mRecordStartTime = System.currentTimeMillis();
                mState = 4;
            }
        } else {
            CameraLog.error("EngineerCameraManager",
                    "startVideoRecord, values is null");
        }
    }

    public void setRecordState(int status){
        mState = status;
    }

    /**
     * The permit wait means a close waits until a pending open has been reported. It closes the
     * session, device, every reader and the recorder, clears the sizes so the next open chooses
     * again, and sets state 0. Any exception, including the 2.5 second timeout, is only logged,
     * and after a timeout nothing is closed.
     */
    public void closeCamera() {
        CameraLog.info("EngineerCameraManager",
                "closeCamera, start camera id: " + mCameraId);
        boolean acquired = false;
        try {
            if(!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)){
                throw new RuntimeException("closeCamera, acquire time out");
            }
            acquired = true;

            closePreviewSession();
            if (null != mCameraDevice) {
                CameraLog.info("EngineerCameraManager", "closeCamera, device close start");
                mCameraDevice.close();
                mCameraDevice = null;
                CameraLog.info("EngineerCameraManager", "closeCamera, device close end");
            }
            if (mCaptureImageReader != null) {
                mCaptureImageReader.close();
                mCaptureImageReader = null;
            }
            if (mCustomImageReader != null) {
                mCustomImageReader.close();
                mCustomImageReader = null;
            }
            if (mSlotReaderFirst != null) {
                mSlotReaderFirst.close();
                mSlotReaderFirst = null;
            }
            if (mSlotReaderSecond != null) {
                mSlotReaderSecond.close();
                mSlotReaderSecond = null;
            }
            if (mPreviewImageReader != null) {
                mPreviewImageReader.close();
                mPreviewImageReader = null;
            }
            if (mVideoRecorder != null) {
                mVideoRecorder.release();
                mVideoRecorder = null;
            }
            mPreviewSize = null;
            mCaptureSize = null;
            mVideoSize = null;
            mState = 0;
        } catch (Exception e) {
           CameraLog.error("EngineerCameraManager",
                   "closeCamera, e: " + e.toString());
        }finally {
            if (acquired) {
                mCameraOpenCloseLock.release();
            }
        }
        CameraLog.info("EngineerCameraManager",
                "closeCamera, end camera id: " + mCameraId);
    }

    public void setCaptureBurstNum(int num){
        mCaptureBurstNum = num;
    }

    public boolean isFlashRequired(){
        if("on".equals(mFlashMode)) {
            return true;
        }
        return false;
    }

    /**
     * Cancels the precapture and AF triggers with a one-shot request, clears the lock flag, stores
     * AE lock false and puts the repeating preview back on mRepeatCallback, so the AE listener
     * stops seeing preview frames.
     */
    public void resetFlash(){
        CameraLog.debug("EngineerCameraManager", "resetParamsForFlash, isFlashRequired: "
                + isFlashRequired());
        mAeStateListener.reset();
        CaptureRequest.Builder builder = createTriggerBuilder(CameraDevice.TEMPLATE_PREVIEW);
        if(builder != null){
            builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL);
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            submitRequest(builder, mAeStateListener, 1);
            mAeLocked = false;
        }
        putRequestValue(CaptureRequest.CONTROL_AE_LOCK, false);
        submitRequest(mRequestBuilder,
                mRepeatCallback, 0);
    }

    public void setOperationMode(int mode){
        mOperationMode = mode;
    }

    public Size getPreviewSize(){
        return mPreviewSize;
    }

    public boolean isSlotReaderMissing(){
        return mSlotReaderFirst == null || mSlotReaderSecond == null;
    }

    public void setVideoSize(Size size){
        mVideoSize = size;
    }

    public void setCameraId(String cameraId){
        mCameraId = cameraId;
    }

    /**
     * A new thread is created on each call; onResume calls it before opening the camera.
     */
    public void startBackgroundThread(){
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * The index becomes a decimal id string; closeCamera waits for any open in progress before the
     * new id is opened.
     */
    public void switchCamera(int index) {
        closeCamera();
        openCamera(Integer.toString(index));
    }

    /**
     * Works only in state 1 and marks state 2 at once, so a second call is refused until the image
     * arrives or the capture fails. With flash "on" and AE unlocked, the capture is left to
     * onAeConverged after precapture; otherwise it is taken at once.
     */
    public void takePicture(String imagePath) {
        CameraLog.info("EngineerCameraManager", "takePicture, path: " + imagePath);
        if (1 != mState) {
            CameraLog.error("EngineerCameraManager",
                    "takePicture, camera status is not preview started, so return");
            return;
        }

        mCaptureFile = new File(imagePath);
        mState = 2;

        if (!checkAeAfState()) {
            CameraLog.debug("EngineerCameraManager", "takePicture, triggerAeAfForFlash");
            if(mAeStateListener != null){
                mAeStateListener.setCaptureRequested(true);
            }
            triggerAeAfForFlash();
        } else {
            CameraLog.debug("EngineerCameraManager", "takePicture, captureStillPicture");
            captureStillPicture();
        }
    }

    /**
     * quitSafely lets messages already queued on the thread run before it stops.
     */
    public void stopBackgroundThread(){
        if(mBackgroundThread != null){
            mBackgroundThread.quitSafely();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }
    }

    /**
     * Code 0 is played for a still capture and 1 for starting and stopping video.
     */
    public void playSound(int cameraSound){
        CameraLog.debug("EngineerCameraManager", "playSound, cameraSound: " + cameraSound);
        if(mSoundPlayer != null){
            mSoundPlayer.playSound(cameraSound);
        }
    }

    /**
     * Maps the mode to a flash mode and AE mode pair; "torch" keeps auto exposure on with the
     * torch lit. Any other string is stored as the mode but changes no setting, and the preview is
     * still sent again.
     */
    public void setFlashMode(String value) {
        CameraLog.info("EngineerCameraManager", "setFlashMode, value: " + value);
        mFlashMode = value;
        switch (value) {
            case "on":
                putRequestValue(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_SINGLE);
                putRequestValue(CaptureRequest.CONTROL_AE_MODE,
                        CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                break;
            case "off":
                putRequestValue(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
                putRequestValue(CaptureRequest.CONTROL_AE_MODE,
                        CameraMetadata.CONTROL_AE_MODE_ON);
                break;
            case "auto":
                putRequestValue(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_SINGLE);
                putRequestValue(CaptureRequest.CONTROL_AE_MODE,
                        CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH);
                break;
            case "torch":
                putRequestValue(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
                putRequestValue(CaptureRequest.CONTROL_AE_MODE,
                        CameraMetadata.CONTROL_AE_MODE_ON);
                break;
            default:
                break;

        }
        submitRequest(mRequestBuilder, mRepeatCallback, 0);
    }

    /**
     * Builds a new session from scratch: the old session is closed, a preview surface and builder
     * are made, the recorder or reader surfaces are chosen, and the session is created for the
     * operation mode. Any exception is only logged and mState is left as it was.
     */
    public void startPreview(){
        if(mCameraDevice == null || mTextureView == null ||
                !mTextureView.isAvailable() || mPreviewSize == null){
            CameraLog.error("EngineerCameraManager", "startPreview, state is error, so return");
            return;
        }

        try {
            closePreviewSession();
            List<SurfaceConfig> surfacesConfigList = new ArrayList<SurfaceConfig>();

            SurfaceTexture texture = mTextureView.getSurfaceTexture();

            // The camera writes at the preview size, not the view's size, because the texture's
            // buffer size is set to it.
            texture.setDefaultBufferSize(mPreviewSize.getWidth(),
                    mPreviewSize.getHeight());
            mPreviewSurface = new Surface(texture);
            mRequestBuilder = mCameraDevice.createCaptureRequest(
                    CameraDevice.TEMPLATE_PREVIEW);
            if (mCallbackListener != null) {
                // Runs before any target is added, so the listener sees a template builder with no
                // surfaces yet.
                mCallbackListener.onBeforePreview(mCameraId, mRequestBuilder);
            }

            mRequestBuilder.addTarget(mPreviewSurface);
            surfacesConfigList.add(new SurfaceConfig(mPreviewSurface));

            // camera mode 2: video
            if(2 == mCameraMode){
                if (mVideoRecorder != null) {
                    mVideoRecorder.release();
                }
                mVideoRecorder = new VideoRecorder( mContext, mCameraId, mVideoSize, null);
                mVideoRecorder.setOnErrorListener(mVideoErrorListener);
                mVideoRecorder.prepareVideoSurface();
                mRequestBuilder.addTarget(mVideoRecorder.getInputSurface());
                surfacesConfigList.add(new SurfaceConfig(mVideoRecorder.getInputSurface()));
            } else {
                // A preview reader takes the capture reader's place in the session; the capture
                // reader's surface is added only when there is no preview reader and skipping is
                // off.
                if(mPreviewImageReader != null){
                    Surface surface = mPreviewImageReader.getSurface();
                    mRequestBuilder.addTarget(surface);
                    surfacesConfigList.add(new SurfaceConfig(surface));
                } else if(!mSkipCaptureSurface){
                    surfacesConfigList.add(new SurfaceConfig(mCaptureImageReader.getSurface()));
                }

                // Configured slot ids label the slot surfaces; without them, the dual ids label
                // them with the main and sub physical ids found for this camera.
                if (mFirstSlotId != null && mSecondSlotId != null) {
                    if (mSlotReaderFirst != null && mSlotReaderSecond != null) {
                        surfacesConfigList.add(new SurfaceConfig(mSlotReaderFirst.getSurface(), mFirstSlotId));
                        surfacesConfigList.add(new SurfaceConfig(mSlotReaderSecond.getSurface(), mSecondSlotId));
                        CameraLog.info("EngineerCameraManager",
                                "startPreview, mFirstSlotId: " + mFirstSlotId + ", mSecondSlotId: " + mSecondSlotId);
                    }
                } else if ((Integer.parseInt(mCameraId) == Camera2Characteristics.getDualRearCameraId()
                        || Integer.parseInt(mCameraId) == Camera2Characteristics.getSecondDualRearCameraId()
                        || Integer.parseInt(mCameraId) == Camera2Characteristics.getDualFrontCameraId())
                        && mSlotReaderFirst != null && mSlotReaderSecond != null) {
                    String[] physicalCameraIds = Camera2Characteristics.getPhysicalCameraIds(mCameraId);
                    String mainId = Camera2Characteristics.getMainPhysicalId(physicalCameraIds);
                    surfacesConfigList.add(new SurfaceConfig(mSlotReaderFirst.getSurface(), mainId));
                    String subId = Camera2Characteristics.getSubPhysicalId(physicalCameraIds);
                    surfacesConfigList.add(new SurfaceConfig(mSlotReaderSecond.getSurface(), subId));
                    CameraLog.info("EngineerCameraManager",
                            "startPreview, mainId: " + mainId + ", subId: " + subId);
                }
            }

            CameraLog.debug("EngineerCameraManager", "startPreview, "
                    + "mOperationMode: " + mOperationMode
                    + ", surfacesConfigList size: " + surfacesConfigList.size()
                    + ", mPreviewImageReader: " + mPreviewImageReader
                    + ", mPreviewSurfaceList size: "
                    + (mPreviewSurfaceList == null ? "null" : mPreviewSurfaceList.size()));

            // With mode -1, test mode builds output configurations that carry the physical ids,
            // plus session parameters, and runs callbacks on mCallbackHandler; outside test mode
            // the labels are dropped and a plain surface list is used.
            if(mOperationMode == -1){
                if (CameraUtils.isTestModeEnabled()) {
                    List<OutputConfiguration> outputConfigs = new ArrayList<>();
                    Iterator iter = surfacesConfigList.iterator();
                    while(iter.hasNext()){
                        SurfaceConfig config = (SurfaceConfig) iter.next();
                        OutputConfiguration cf = new OutputConfiguration(config.surface);
                        if (config.label != null) {
                            cf.setPhysicalCameraId(config.label);
                        }
                        outputConfigs.add(cf);
                    }
                    // Built before any stored setting is applied, so the session parameters hold
                    // the template and the onBeforePreview edits only.
                    CaptureRequest captureRequest = mRequestBuilder.build();
                    HandlerExecutor executor = new HandlerExecutor(mCallbackHandler);
                    SessionConfiguration sessionConfiguration = new SessionConfiguration(
                            SessionConfiguration.SESSION_REGULAR, outputConfigs, executor,
                            new SessionStateCallback(mOperationMode));
                    sessionConfiguration.setSessionParameters(captureRequest);
                    mCameraDevice.createCaptureSession(sessionConfiguration);
                } else {
                    List<Surface> surfaces = new ArrayList<>();
                    Iterator iter = surfacesConfigList.iterator();
                    while(iter.hasNext()){
                        SurfaceConfig config = (SurfaceConfig) iter.next();
                        surfaces.add(config.surface);
                    }

                    // A null handler delivers the session callbacks on the calling thread's
                    // looper.
                    mCameraDevice.createCaptureSession(surfaces,
                            new SessionStateCallback(mOperationMode), null);
                }
            } else {
                // A custom operation mode uses a copy of mPreviewSurfaceList when one is set,
                // replacing everything built above, and sets physical ids only in test mode or
                // when both slot ids and both readers are configured.
                List<SurfaceConfig> surfaces = null;
                if(mPreviewSurfaceList != null){
                    surfaces = new ArrayList<>(mPreviewSurfaceList);
                } else{
                    surfaces = surfacesConfigList;
                }

                List<OutputConfiguration> outputConfigs = new ArrayList<>();
                Iterator iter = surfaces.iterator();
                while(iter.hasNext()) {
                    SurfaceConfig config = (SurfaceConfig) iter.next();
                    OutputConfiguration cf = new OutputConfiguration(config.surface);
                    if (config.label != null && (CameraUtils.isTestModeEnabled() || mSlotReaderFirst != null && mSlotReaderSecond != null && mFirstSlotId != null && mSecondSlotId != null)) {
                        cf.setPhysicalCameraId(config.label);
                        CameraLog.info("EngineerCameraManager",
                                "startPreview, setPhysicalCameraId: " + config.label);
                    }
                    outputConfigs.add(cf);
                }

                CameraDevicesNative.createCustomCaptureSession(mCameraDevice, mInputConfiguration,
                        outputConfigs, mOperationMode, new SessionStateCallback(mOperationMode), null);
            }
        } catch (Exception e) {
            CameraLog.error("EngineerCameraManager", "exception: " + e.toString());
        }
    }

    /**
     * Keeps the operation mode only for the log line.
     */
    private class SessionStateCallback extends CameraCaptureSession.StateCallback {

        private final int operationMode;

        public SessionStateCallback(int operationMode){
            this.operationMode = operationMode;
        }

        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
            CameraLog.debug("EngineerCameraManager",
                    "startPreview, onConfigured mOperationMode: " + operationMode);
            mCaptureSession = cameraCaptureSession;
            updatePreview();
            mState = 1;
            if(mCallbackListener != null){
                mCallbackListener.onPreviewDone(mCameraId, mRequestBuilder);
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
            CameraLog.info("EngineerCameraManager", "CaptureSessionStateCallback onConfigureFailed");
            if(mCallbackListener != null){
                mCallbackListener.onFailOpenCamera(mCameraId, mRequestBuilder);
            }
        }
    }

    /**
     * Sends the preview builder as a one-request repeating burst without applying the stored
     * settings, so those reach the preview only with the next submitRequest.
     */
    public void updatePreview() {
        try {
            CameraLog.debug("EngineerCameraManager", "updatePreview, onConfigured");
            dumpCaptureRequestLog(mRequestBuilder);
            mCaptureSession.setRepeatingBurst(Arrays.asList(mRequestBuilder.build()),
                    mRepeatCallback, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the session again from the surfaces and input configuration given so far. While
     * startPreview runs (from onBeforePreview) there is no session yet and startPreview builds it
     * right after, so nothing is done then.
     */
    public void configureSession() {
        if (mCaptureSession != null) {
            startPreview();
        }
    }

    /**
     * Stops the repeating preview; the session and the device stay open, so a capture can still
     * be taken and updatePreview starts the preview again.
     */
    public void stopPreview() {
        if (mCaptureSession != null) {
            try {
                mCaptureSession.stopRepeating();
            } catch (CameraAccessException | IllegalStateException e) {
                CameraLog.error("EngineerCameraManager", "stopPreview, e: " + e.toString());
            }
        }
    }

    /**
     * Starts a tap's focus and metering: the settings' AF mode and its region as the AF and AE
     * region go into every request, and a triggered one starts an AF scan. onStop ends it.
     */
    public void setMeteringSettings(MeteringSettings settings) {
        // A null region stores null arrays, so the AF and AE regions are cleared instead of left
        // as before.
        MeteringRectangle region = settings.getMeteringRegion();
        MeteringRectangle[] regions = region == null ? null : new MeteringRectangle[] {region};
        putRequestValue(CaptureRequest.CONTROL_AF_MODE, settings.getMode());
        putRequestValue(CaptureRequest.CONTROL_AF_REGIONS, regions);
        putRequestValue(CaptureRequest.CONTROL_AE_REGIONS, regions);
        submitRequest(mRequestBuilder, mRepeatCallback, 0);
        // The trigger request is a fresh template that submitRequest fills with the stored
        // settings, so it carries the new AF mode and region; its results are not watched.
        CaptureRequest.Builder builder = settings.isTriggered()
                ? createTriggerBuilder(CameraDevice.TEMPLATE_PREVIEW) : null;
        if (builder != null) {
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            submitRequest(builder, null, 1);
        }
    }

    /**
     * Ends a tap's focus and metering: the AF trigger is cancelled, the AF and AE regions are
     * cleared and the preview goes back to continuous AF.
     */
    public void onStop() {
        // The running AF scan is cancelled first, then the regions are cleared and
        // continuous-picture AF is stored for every later request.
        CaptureRequest.Builder builder = createTriggerBuilder(CameraDevice.TEMPLATE_PREVIEW);
        if (builder != null) {
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            submitRequest(builder, null, 1);
        }
        putRequestValue(CaptureRequest.CONTROL_AF_REGIONS, null);
        putRequestValue(CaptureRequest.CONTROL_AE_REGIONS, null);
        putRequestValue(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        submitRequest(mRequestBuilder, mRepeatCallback, 0);
    }

    /**
     * Repeating stops, in-flight captures are aborted and the session is closed, in that order; if
     * a step throws, the later steps are skipped and the field keeps the old session.
     */
    private void closePreviewSession() {
        if (null != mCaptureSession) {
            try {
                CameraLog.info("EngineerCameraManager", "closePreviewSession, start");
                mCaptureSession.stopRepeating();
                mCaptureSession.abortCaptures();
                mCaptureSession.close();
                mCaptureSession = null;
                CameraLog.info("EngineerCameraManager", "closePreviewSession, end");
            } catch (Exception e) {
                CameraLog.error("EngineerCameraManager", "closePreviewSession, e: " + e.toString());
            }
        }
    }

    /**
     * Turning AE off makes the manual sensitivity take effect. Values above the sensor maximum are
     * capped and the rest is expressed as a post-raw boost in percent: with a maximum of 3200,
     * 6400 gives sensitivity 3200 and boost 200, while 1600 gives sensitivity 1600 and boost 100.
     */
    public void setIso(int value){
        putRequestValue(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
        int maxISOValue = Camera2Characteristics.getMaxSensitivity(Integer.parseInt(mCameraId));
        CameraLog.info("EngineerCameraManager",
                "setIso, iso: " + value + ", maxISOValue: " + maxISOValue);

        if (value > maxISOValue) {
            putRequestValue(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST,
                    (int) ((float) value / maxISOValue * 100));
            putRequestValue(CaptureRequest.SENSOR_SENSITIVITY, maxISOValue);
        } else {
            putRequestValue(CaptureRequest.SENSOR_SENSITIVITY, value);
            putRequestValue(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, 100);
        }

        submitRequest(mRequestBuilder, mRepeatCallback, 0);
    }

    /**
     * Only in test mode, it copies the int array of the characteristic key into the current
     * preview builder at once and also stores it, so later requests and still captures carry it
     * too.
     */
    public void applyCharacteristicsSettings() {
        if (CameraUtils.isTestModeEnabled()) {
            CameraCharacteristics mCharacteristics = Camera2Characteristics.getCharacteristics(mCameraId);
            if (mCharacteristics != null) {
                int[] values = mCharacteristics.get(CaptureKeys.CHARACTERISTIC_KEY);
                if (values != null) {
                    mRequestBuilder.set(CaptureKeys.REQUEST_KEY, values);
                    putRequestValue(CaptureKeys.REQUEST_KEY, values);
                }
            }
        }
    }

    /**
     * Works only while recording is starting or running (states 3 and 4). A stop result of 0
     * deletes the file at mVideoPath, sets state 0 and returns without onVideoDone. A result of 1
     * queues the storage request, plays sound 1 and returns to state 1. onVideoDone is called for
     * every result other than 0.
     */
    public void stopVideoRecord() {
        CameraLog.info("EngineerCameraManager", "stopVideoRecord");
        if (3 != mState
                && 4 != mState) {
            CameraLog.info("EngineerCameraManager",
                    "stopVideoRecord, state is not in recording, so return");
            return;
        }
        int state = mVideoRecorder.stopRecording();
        if (0 == state) {
            if (mVideoPath != null) {
                File file = new File(mVideoPath);
                if (file.exists()) {
                    file.delete();
                }
            }
            mState = 0;
            CameraLog.error("EngineerCameraManager",
                    "stopVideoRecord, stop video fail, so return");
            return;
        }
        if (1 == state) {
            ContentValues values = CameraUtils.createImageValues(mVideoPath);
            if (values != null) {
                VideoStorageRequest request = new VideoStorageRequest(
                        mContentResolver, values, mThumbnailManager, mVideoPath, mVideoUri);
                if(mMediaSaver != null){
                    mMediaSaver.addRequest(request);
                }
                playSound(1);
                mVideoPath = null;
                mState = 1;
            }
        }

        if (mCallbackListener != null) {
            mCallbackListener.onVideoDone(mCameraId, mRequestBuilder);
        }
    }

    /**
     * Saves the thumbnail, releases the saver and sounds, and drops queued handler messages, so a
     * pending open message no longer starts a preview.
     */
    public void release(){
        if(mThumbnailManager != null){
            mThumbnailManager.saveToFile();
            mThumbnailManager = null;
        }

        if(mMediaSaver != null){
            mMediaSaver.release();
            mMediaSaver = null;
        }

        if(mSoundPlayer != null){
            mSoundPlayer.release();
            mSoundPlayer = null;
        }

        if (mCallbackHandler != null) {
            mCallbackHandler.removeCallbacksAndMessages(null);
            mCallbackHandler = null;
        }
    }

    /**
     * The image is closed as soon as onCaptureAvailable returns, so an implementation must copy
     * any data it keeps.
     */
    public interface CameraImageListener {
        void onCaptureAvailable(String mCameraId, Image image, int width, int height, int format);
    }
}
