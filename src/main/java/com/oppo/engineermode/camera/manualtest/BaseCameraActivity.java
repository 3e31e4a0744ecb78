/*
 * Runs the shared screen for the manual camera tests: it builds a full-screen preview inside
 * preview_layout_id, creates one CameraController for that TextureView, and wires the shutter,
 * flash, switch, thumbnail, focus and camera-name views around it. onResume pushes the camera id
 * and mode into the controller before calling its onResume, and onPause and onDestroy forward to
 * it. The controller reports back through two callback objects, and onPreviewDone enables the
 * buttons, which stay disabled until then. A tap on the preview places the focus ring and sends a
 * metering region, and a delayed handler message hides the ring and calls onStop three seconds
 * after the last tap. Subclasses supply the shutter behaviour and icon, and can override
 * parseIntent and switchCamera.
 */
package com.oppo.engineermode.camera.manualtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.oplus.engineercamera.callback.CaptureCallback;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.metering.MeteringSettings;
import com.oppo.engineermode.camera.thumbnail.ThumbnailManager;
import com.oppo.engineermode.camera.thumbnail.ThumbnailView;
import com.oppo.engineermode.camera.ui.FocusView;
import com.oppo.engineermode.camera.utils.CameraUtils;

/**
 * Subclasses must implement onShutterClick and updateShutterButtonIcon. The activity passes itself
 * as the third argument to the CameraController constructor and takes thumbnail updates through
 * onUpdate.
 */
public abstract class BaseCameraActivity extends Activity implements ThumbnailManager.ThumbnailListener {
    private static final String TAG = "BaseActivity";
    /**
     * Created in onCreate, then released and set to null in onDestroy, which is why every use
     * below checks it for null first.
     */
    protected CameraController mEngineerCameraManager = null;
    /**
     * Pushed to the controller on every onResume. initSwitchButton reads it once in onCreate, so a
     * mode set by parseIntent decides whether the switch button starts visible.
     */
    protected int mCameraMode = 1;
    /**
     * Sent to the controller as a decimal string on each onResume. It also chooses the preview
     * aspect, the camera name and the open-failure message.
     */
    protected int mCameraId = Camera2Characteristics.getMainRearCameraId();
    /**
     * Stays -1 until getPreviewSizeType first runs, then holds the type found by the latest
     * lookup.
     */
    protected int mCameraType = -1;

    protected TextureView mTextureView = null;
    protected Button mShutterButton = null;
    protected Button mFlashButton = null;

    protected TextView mDelayCaptureButton = null;
    protected TextView mDelayCaptureReminder = null;

    protected Button mSwitchButton = null;
    private ThumbnailView mThumbnailView = null;
    private TextView mCameraNameTextView = null;
    private FocusView mFocusView = null;
    /**
     * Milliseconds from the last tap until the focus ring is hidden and the controller's onStop
     * runs.
     */
    private static final int FOCUS_VIEW_HIDE_DELAY = 3000;
    private static final int FOCUS_VIEW_ANIMATION_TIME = 500;
    // preview size type: 1 = 16:9, 2 = 4:3
    private int mCurrentSizeType = 2;
    /**
     * Size type of the TextureView now in the layout; updateTextureView compares the new type
     * against it to decide whether to rebuild the view.
     */
    private int mLastSizeType = 2;
    private FrameLayout mPreviewLayout = null;
    /**
     * Used both as the side of the focus ring and as the margin that keeps taps away from the
     * preview edges.
     */
    protected static final int FOCUS_VIEW_WIDTH = 67;  // dp
    /**
     * Top margin of the preview, and also the upper limit for accepted touch-down positions.
     */
    protected static final int MARGIN_TOP = 38;  // dp
    protected static final int DESELECT_COLOR = Color.WHITE;
    protected static final int SELECT_COLOR = Color.YELLOW;
    protected static final int MODE_PORTRAIT = 3;

    /**
     * Hook for subclasses to read their launch parameters.
     *
     * @param intent
     */
    protected void parseIntent(Intent intent) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen and keep-screen-on are window flags, so the preview neither shows the status
        // bar nor lets the screen time out during a test.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Android requires requestWindowFeature to be called before setContentView, which is why
        // it comes before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_base_layout);
        // Runs before any view is built, so a camera id or mode set by a subclass here decides the
        // preview aspect, the camera name and the switch button's visibility.
        parseIntent(getIntent());
        initTextureView();
        // The TextureView must already exist because the controller is constructed with it. The
        // callback fields passed here are non-null because field initializers run when the object
        // is constructed, before onCreate.
        mEngineerCameraManager = new CameraController(this, mTextureView, this,
                mCaptureCallback);
        mEngineerCameraManager.setCallbackListener(mOnCameraStateListener);

        // The shutter, flash, switch and thumbnail views start disabled and are only enabled from
        // onPreviewDone once the preview is running.
        initShutterButton();
        initFlashButton();
        initSwitchButton();
        initThumbnailView();
        initFocusView();
        initDelayCaptureView();
        initCameraNameTextView();
    }

    @Override
    protected void onResume() {
        CameraLog.debug(TAG, "onResume, mEngineerCameraManager: " + mEngineerCameraManager +
                ", mCameraId: " + mCameraId + ", mCameraMode: " + mCameraMode);
        // Id and mode are set again on every resume, so values changed while the activity was
        // paused reach the controller before its onResume.
        if (null != mEngineerCameraManager) {
            mEngineerCameraManager.setCameraId(Integer.toString(mCameraId));
            mEngineerCameraManager.setCameraMode(mCameraMode);
            mEngineerCameraManager.onResume();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        CameraLog.debug(TAG, "onPause");
        if (null != mEngineerCameraManager) {
            mEngineerCameraManager.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        CameraLog.debug(TAG, "onDestroy");
        if (null != mEngineerCameraManager) {
            // Releasing and then nulling the controller makes any later handler message or UI
            // callback skip its camera calls.
            mEngineerCameraManager.release();
            mEngineerCameraManager = null;
        }

        mTextureView = null;

        super.onDestroy();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so handleMessage may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_FOCUS_VIEW_HIDE:
                    CameraLog.debug(TAG, "handleMessage, mFocusView GONE");
                    if (null != mFocusView) {
                        mFocusView.setVisibility(View.GONE);
                    }

                    if (null != mEngineerCameraManager) {
                        // Ends the focus and metering that the last tap started, once the ring has
                        // been hidden.
                        mEngineerCameraManager.onStop();
                    }

                    break;
                default:
                    break;
            }
        }
    };

    private static final int MSG_FOCUS_VIEW_HIDE = 0x01;

    /**
     * Width is the screen width and height is width times 4/3 for type 2 or 16/9 for type 1. For
     * example, a 1080 px wide screen gives 1080x1440 or 1080x1920, placed MARGIN_TOP dp below the
     * top.
     */
    private FrameLayout.LayoutParams getLayoutParams() {
        int type = getPreviewSizeType(mCameraId);
        mLastSizeType = type;
        CameraLog.debug(TAG, "getLayoutParams, type: " + type);

        FrameLayout.LayoutParams params = null;

        if (type == 2) {
            int width = CameraUtils.getScreenWidth(this);
            // The float product is truncated to int: 1080 * 1.3333334 gives 1440.
            int height = (int) (width * (4 / 3f));
            params = new FrameLayout.LayoutParams(width, height);
            params.topMargin = CameraUtils.dpToPx(this, MARGIN_TOP);
        } else if (type == 1) {
            int width = CameraUtils.getScreenWidth(this);
            int height = (int) (width * (16 / 9f));
            params = new FrameLayout.LayoutParams(width, height);
            params.topMargin = CameraUtils.dpToPx(this, MARGIN_TOP);
        }

        CameraLog.debug(TAG, "getLayoutParams, width: " + params.width + ", height: " + params.height);
        return params;
    }

    /**
     * Returns 1 (16:9) only when the config flag is true and the camera's type is 2, and returns 2
     * (4:3) in every other case. As a side effect it stores the looked-up type in mCameraType.
     */
    protected int getPreviewSizeType(int cameraId) {
        mCameraType = Camera2Characteristics.getCameraTypeById(Integer.toString(cameraId));
        // camera type 2 uses a 16:9 preview when super video is supported
        if(CameraConfig.getBoolean("com.oplus.engineercamera.configure.supervideo.support")) {
            if(mCameraType == 2) {
                return 1;
            }
        }
        return 2;
    }

    /**
     * Each call builds a new TextureView, attaches the tap-to-focus listener and adds the view to
     * the preview layout, sized from mCameraId.
     */
    private void initTextureView() {
        mTextureView = new TextureView(this);
        // 监听是否点击事件
        mTextureView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The focus branch runs only on finger-up while the controller's record state is
                // 1. In any other state a finger-up falls through to return false.
                if (null != mEngineerCameraManager && mEngineerCameraManager.getRecordState() == 1
                        && null != mFocusView && event.getAction() == MotionEvent.ACTION_UP) {
                    // 获取当前TextureView的left, top两个坐标
                    int l = mTextureView.getLeft();
                    int t = mTextureView.getTop();
                    // 更新聚焦动画的x,y坐标
                    int x = (int) event.getX() + l;
                    int y = (int) event.getY() + t;

                    // 如果点击到了界限
                    int width = CameraUtils.dpToPx(BaseCameraActivity.this, FOCUS_VIEW_WIDTH);
                    // Rejects taps whose ring would cross the preview edge. With FOCUS_VIEW_WIDTH
                    // at about 201 px (3x density), half is 100, so a tap at x=80 returns false
                    // and nothing is focused.
                    if (x <= width / 2
                            || x >= (mTextureView.getWidth() - width / 2)
                            || y <= (t + width / 2)
                            || y >= (t + mTextureView.getHeight() - width / 2)) {
                        return false;
                    }

                    // 当前不显示才显示
                    if (mFocusView.getVisibility() != View.VISIBLE) {
                        mFocusView.setVisibility(View.VISIBLE);
                    }
                    // 将FocusView移动到最前
                    mFocusView.bringToFront();

                    // 新建并更新聚焦动画的坐标
                    mFocusView.setX(x - width / 2);  // 因为X,Y坐标指的是左上角，所以减去宽高的一般来使中间处于点击点
                    mFocusView.setY(y - width / 2);

                    // The focus rectangle is in the ring's own coordinates and covers the whole
                    // ring.
                    Rect rect = new Rect(0, 0, width, width);
                    mFocusView.setFocusRect(rect);

                    // A 150x150 px box whose top-left corner is 75 px up and left of the tap, with
                    // weight 999. For example, a tap at (500, 600) gives the region (425, 525,
                    // 150, 150).
                    MeteringRectangle region = new MeteringRectangle( Math.max(x - 75, 0), Math.max(y - 75, 0),  150, 150,999);

                    MeteringSettings settings = new MeteringSettings();
                    settings.setMeteringRegion(region);
                    settings.setMode(1);
                    settings.markTriggered();
                    // The engine focuses and meters on the region until onStop ends it.
                    mEngineerCameraManager.setMeteringSettings(settings);

                    CameraUtils.animateScale(mFocusView, FOCUS_VIEW_ANIMATION_TIME, 1.5f, 0.9f,
                            1.0f);
                    // 进入mHandler消息队列
                    mHandler.removeMessages(MSG_FOCUS_VIEW_HIDE);
                    mHandler.sendEmptyMessageDelayed(MSG_FOCUS_VIEW_HIDE,
                            FOCUS_VIEW_HIDE_DELAY);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int moveY = (int) (event.getRawY());
                    int height = CameraUtils.dpToPx(BaseCameraActivity.this,
                            FOCUS_VIEW_WIDTH);
                    int topY = CameraUtils.dpToPx(BaseCameraActivity.this, MARGIN_TOP);
                    // Lower limit is the screen height minus 122 dp minus half the ring. At 3x
                    // density on a 2400 px screen that is 2400 - 366 - 100 = 1934, and the upper
                    // limit is 114 + 100 = 214 raw pixels.
                    int bottomY = CameraUtils.getScreenHeight(BaseCameraActivity.this)
                            - CameraUtils.dpToPx(BaseCameraActivity.this, 122) - height / 2;

                    if (moveY < (topY + height / 2) || moveY > bottomY) {
                        return false;
                    }
                    return true;
                }
                return false;
            }
        });

        mPreviewLayout = (FrameLayout) findViewById(R.id.preview_layout_id);
        mPreviewLayout.addView(mTextureView, getLayoutParams());
    }

    /**
     * Rebuilds the preview only when the aspect type for cameraId differs from the one now shown.
     * The replacement is sized by getLayoutParams from mCameraId, not from the argument.
     */
    protected void updateTextureView(int cameraId) {
        mCurrentSizeType = getPreviewSizeType(cameraId);
        if(mCurrentSizeType != mLastSizeType){
            if(mTextureView != null){
                mPreviewLayout.removeView(mTextureView);
            }
            initTextureView();
            // The controller is pointed at the new view, because the old one has been taken out of
            // the layout.
            mEngineerCameraManager.setTextureView(mTextureView);
        }
        // getLayoutParams also sets mLastSizeType, matching the view that onCreate builds.
        mLastSizeType = mCurrentSizeType;
    }

    /**
     * Hides only the thumbnail and the switch button, for example while a capture or recording is
     * in progress.
     */
    protected void hideButton() {
        CameraLog.debug(TAG, "hideButton");
        if (null != mThumbnailView && mThumbnailView.getVisibility() != View.GONE) {
            mThumbnailView.setVisibility(View.GONE);
        }

        if (null != mSwitchButton && mSwitchButton.getVisibility() != View.GONE) {
            mSwitchButton.setVisibility(View.GONE);
        }
        /*flash and shutter button will not change */
    }

    protected void showButton() {
        CameraLog.debug(TAG, "showButton");
        if (null != mThumbnailView && mThumbnailView.getVisibility() != View.VISIBLE) {
            mThumbnailView.setVisibility(View.VISIBLE);
        }

        if (null != mSwitchButton && mSwitchButton.getVisibility() != View.VISIBLE) {
            mSwitchButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Disables all four controls, as opposed to hideButton, which hides two of them.
     */
    protected void disableButton() {
        CameraLog.debug(TAG, "disableButton");
        if (null != mShutterButton) {
            mShutterButton.setEnabled(false);
        }
        if (null != mFlashButton) {
            mFlashButton.setEnabled(false);
        }
        if (null != mThumbnailView) {
            mThumbnailView.setEnabled(false);
        }
        if (null != mSwitchButton) {
            mSwitchButton.setEnabled(false);
        }
    }

    protected void enableButton() {
        CameraLog.debug(TAG, "enableButton");
        if (null != mShutterButton) {
            mShutterButton.setEnabled(true);
        }
        if (null != mFlashButton) {
            mFlashButton.setEnabled(true);
        }
        if (null != mThumbnailView) {
            mThumbnailView.setEnabled(true);
        }
        if (null != mSwitchButton) {
            mSwitchButton.setEnabled(true);
        }
    }

    /**
     * The URI is kept as the thumbnail's tag, and the thumbnail click handler reads it back from
     * there to open the review screen.
     */
    @Override
    public void onUpdate(Uri uri, Bitmap thumbnail) {
        CameraLog.debug(TAG, "onUpdate, Uri: " + uri + ", bitmap: " + thumbnail);

        if (null != mThumbnailView) {
            mThumbnailView.setTag(uri);
            mThumbnailView.setBitmap(thumbnail);
        }
    }

    private void initShutterButton() {
        mShutterButton = (Button) findViewById(R.id.shutter_button_id);
        // The subclass chooses the icon through updateShutterButtonIcon, and clicks are handed to
        // onShutterClick.
        mShutterButton.setEnabled(false);
        updateShutterButtonIcon(mShutterButton);

        mShutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CameraLog.debug(TAG, "initShutterButton, mShutterButton click");
                onShutterClick(view);
            }
        });
    }

    protected abstract void onShutterClick(View view);

    protected abstract void updateShutterButtonIcon(Button shutterButton);

    /**
     * Toggles between the controller's flash modes only while the record state is 1: "off" becomes
     * "on", and any other mode becomes "off", with the matching icon.
     */
    private void initFlashButton() {
        mFlashButton = (Button) findViewById(R.id.flash_button_id);
        mFlashButton.setEnabled(false);
        mFlashButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != mEngineerCameraManager
                        && mEngineerCameraManager.getRecordState() == 1) {
                    CameraLog.debug(TAG, "initFlashButton, mFlashButton setOnClickListener");
                    String mode;
                    if (mEngineerCameraManager.getFlashMode().equals("off")) {
                        mode = "on";
                        mFlashButton.setBackgroundResource(R.drawable.menu_flash_on_light);
                    } else {
                        mode = "off";
                        mFlashButton.setBackgroundResource(R.drawable.menu_flash_off_dark);
                    }

                    mFlashButton.setVisibility(View.VISIBLE);
                    mEngineerCameraManager.setFlashMode(mode);
                } else {
                    CameraLog.error(TAG, "initFlashButton, camera state is error, so return");
                }
            }

        });
    }

    private void initSwitchButton() {
        mSwitchButton = (Button) findViewById(R.id.switch_button_id);

        // Visibility is chosen once here from the mode; showButton and hideButton can change it
        // later.
        if (1 == mCameraMode || 2 == mCameraMode) {
            mSwitchButton.setVisibility(View.VISIBLE);
        } else {
            mSwitchButton.setVisibility(View.GONE);
        }
        mSwitchButton.setEnabled(false);
        mSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraLog.debug(TAG, "initSwitchButton, mSwitchButton click");
                switchCamera();
            }
        });
    }

    /**
     * While the record state is 1, a click opens the tagged URI with the gallery review action. An
     * invalid URI or a missing handler activity is only logged.
     */
    private void initThumbnailView() {
        mThumbnailView = (ThumbnailView) findViewById(R.id.thumbnail_view_id);
        mThumbnailView.setEnabled(false);
        mThumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mEngineerCameraManager
                        && mEngineerCameraManager.getRecordState() == 1) {
                    Uri uri = (Uri) v.getTag();
                    if (CameraUtils.isUriValid(uri, getContentResolver())) {
                        CameraLog.debug(TAG,
                                "initThumbnailView, mThumbnailView click, uri: " + uri.toString());
                        try {
                            Intent intent = new Intent("com.oppo.gallery3d.action.review", uri);
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            CameraLog.error(TAG, "initThumbnailView, ActivityNotFound");
                            e.printStackTrace();
                        }
                    } else {
                        CameraLog.error(TAG, "initThumbnailView, uri is invalid");
                    }
                } else {
                    CameraLog.error(TAG, "initThumbnailView, status err, so return");
                }
            }
        });
    }

    private void initFocusView() {
        mFocusView = (FocusView) findViewById(R.id.focus_view);
    }

    private void initDelayCaptureView() {
        mDelayCaptureButton = (TextView) findViewById(R.id.delay_button_id);
        mDelayCaptureReminder = (TextView) findViewById(R.id.delay_capture_reminder);
    }

    /**
     * Does nothing by default; subclasses override it to change cameras.
     */
    protected void switchCamera() {
    }

    private void initCameraNameTextView() {
        mCameraNameTextView = (TextView) findViewById(R.id.camera_name_id);
        String cameraName = Camera2Characteristics.getCameraTypeName(mCameraId);
        // TextUtils.isEmpty is also true for null, so a camera without a type name shows an empty
        // label.
        if(TextUtils.isEmpty(cameraName)) {
            cameraName = "";
        }
        mCameraNameTextView.setText(cameraName);
    }

    /**
     * After each capture sequence completes, it restores the flash if the controller reports the
     * flash was required.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.
            CaptureCallback() {
        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
            CameraLog.info(TAG, "onCaptureSequenceCompleted");
            if(null != mEngineerCameraManager && mEngineerCameraManager.isFlashRequired()) {
                mEngineerCameraManager.resetFlash();
            }
        }
    };

    /**
     * State callbacks from the controller. The two that touch views post their work with
     * runOnUiThread, which runs it at once when already on the main thread.
     */
    private CaptureCallback mOnCameraStateListener = new CaptureCallback() {

        @Override
        public void onBeforeVideo(String id, CaptureRequest.Builder b) {
        }

        @Override
        public void onBeforePreview(String id, CaptureRequest.Builder b) {
            CameraLog.debug(TAG, "onBeforePreview");
        }

        @Override
        public void onBeforeOpenCamera(String id) {
        }

        @Override
        public void onBeforeCapture(String id, CaptureRequest.Builder b) {
            CameraLog.debug(TAG, "onBeforeCapture");
        }

        @Override
        public void onVideoDone(String id, CaptureRequest.Builder b) {
        }

        // The preview running is the only place the controls are enabled. The name is refreshed
        // because mCameraId may have changed since onCreate.
        @Override
        public void onPreviewDone(String id, CaptureRequest.Builder b) {
            CameraLog.debug(TAG, "onPreviewDone");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    enableButton();
                    updateCameraName();
                }
            });
        }

        // An open failure shows a dialog whose only button finishes the activity.
        @Override
        public void onFailOpenCamera(String id, CaptureRequest.Builder b) {
            CameraLog.error(TAG, "onFailOpenCamera");
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showCameraOpenFailedDialog();
                }
            });

        }

        @Override
        public void onCaptureDone(String id, CaptureRequest.Builder b) {
            CameraLog.debug(TAG, "onCaptureDone");

        }
    };

    /**
     * Checks mCameraId against the first front, main rear, second front and second rear ids in
     * that order, and the first match picks the message. If none match, the title string is also
     * used as the message.
     */
    protected void showCameraOpenFailedDialog() {
        CameraLog.debug(TAG, "showCameraOpenFailedDialog");

        int message_id = R.string.camera_fail_camera_open_title;

        if (mCameraId == Camera2Characteristics.getFirstFrontCameraId()) {
            message_id = R.string.camera_fail_front_camera_open;
        } else if (mCameraId == Camera2Characteristics.getMainRearCameraId()) {
            message_id = R.string.camera_fail_back_camera_open;
        } else if (mCameraId == Camera2Characteristics.getSecondFrontCameraId()) {
            message_id = R.string.camera_fail_second_front_camera_open;
        } else if (mCameraId == Camera2Characteristics.getSecondRearCameraId()) {
            message_id = R.string.camera_fail_second_back_camera_open;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(R.string.camera_fail_camera_open_title);
        builder.setMessage(message_id);

        builder.setPositiveButton(R.string.camera_action_exit,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        CameraLog.info(TAG, "showOpenCameraFailedDialog Press Exit");
                    }
                });

        AlertDialog dialog = builder.create();

        final KeyguardManager myKM = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
        // FLAG_SHOW_WHEN_LOCKED is added only when a secure keyguard is locked, so the failure
        // dialog still appears above the lock screen.
        if (myKM != null && myKM.isKeyguardSecure() && myKM.isKeyguardLocked()) {
            Window window = dialog.getWindow();
            if (null != window) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        }

        dialog.show();
    }

    /**
     * Same lookup as initCameraNameTextView, but null-checked, because it is called from the
     * preview callback.
     */
    protected void updateCameraName(){
        if(null != mCameraNameTextView){
            String name = Camera2Characteristics.getCameraTypeName(mCameraId);
            if(TextUtils.isEmpty(name)) {
                name = "";
            }
            mCameraNameTextView.setText(name);
        }
    }
}
