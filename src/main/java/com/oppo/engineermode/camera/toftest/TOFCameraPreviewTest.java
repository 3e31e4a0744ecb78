/*
 * Shows a live preview from the time-of-flight camera together with a mean distance. onCreate
 * builds a full-screen TextureView, hands it to a TOFCamera, and registers an ImageReader for
 * 480x180 RAW_SENSOR frames as the camera's calibration reader. onResume reopens camera id 3 and
 * onPause stops it. Each frame is read as 16-bit depths and averaged with out-of-range values
 * dropped. The frame is then scaled to 8-bit grey, written to a BMP on external storage, read
 * back, rotated and mirrored, and set as the ImageView's background. With the EXTRA_MODEL_TEST
 * extra, the activity closes itself after five seconds.
 */
package com.oppo.engineermode.camera.toftest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Size;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.utils.CameraUtils;

import java.nio.ByteBuffer;

public class TOFCameraPreviewTest extends Activity {
    /**
     * Angle passed, with mirroring, to CameraUtils.rotateAndMirror before the preview bitmap is
     * shown.
     */
    private static final int ROTATE_ANGLE = -90;
    private static final String TAG = "TOFCameraPreviewTest";
    /**
     * Depths above this are left out of both the sum and the count used for the mean.
     */
    private static final int TOF_DEPTH_THRESHOLD = 30000;
    /**
     * Size of the ImageReader buffer; the BMP is written at half this width, giving 240x180.
     */
    private static final Size TOF_CAMERA_CAPTURE_SIZE = new Size(480, 180);
    /**
     * Most frames the reader can hold at once; the listener closes each frame at its end to free
     * the slot.
     */
    private static final int MAX_IMAGES = 3;
    /**
     * Relative path that saveBmpFile writes and BitmapFactory reads back on every frame, so both
     * uses must name the same file.
     */
    private static final String PREVIEW_IMG = "sdcard/preview.bmp";
    private TextureView mTextureView = null;
    private TOFCamera mCameraManager = null;

    private ImageReader mTOFImageReader = null;
    private ImageView mImageView = null;
    private boolean mIsExtraModelTest = false;
    private TextView mReminderView = null;

    /**
     * Adds a screen-sized TextureView to the preview layout; it has to exist before onCreate
     * builds the TOFCamera from it.
     */
    private void initTextureView() {
        int width = CameraUtils.getScreenWidth(this);
        int height = CameraUtils.getScreenHeight(this);
        FrameLayout cameraView = findViewById(R.id.camera_tof_preview_layout);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        mTextureView = new TextureView(this);
        cameraView.addView(mTextureView, params);
        CameraLog.verbose(TAG, "initTextureView, width: " + width + ", height: " + height);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_tof_preview_test);
        Intent intent=getIntent();
        // True only when the launching Intent sets EXTRA_MODEL_TEST; it turns on the five-second
        // auto exit below.
        mIsExtraModelTest = intent.getBooleanExtra("EXTRA_MODEL_TEST", false);
        mImageView = findViewById(R.id.camera_tof_preview_view);
        mReminderView = findViewById(R.id.camera_tof_preview_reminder);
        initTextureView();
        mCameraManager = new TOFCamera(this, mTextureView);
        // RAW_SENSOR frames carry 16 bits per sample, which the listener reads as two bytes each.
        mTOFImageReader = ImageReader.newInstance(TOF_CAMERA_CAPTURE_SIZE.getWidth(), TOF_CAMERA_CAPTURE_SIZE.getHeight(), ImageFormat.RAW_SENSOR, MAX_IMAGES);
        ImageReader.OnImageAvailableListener mPreviewImageAvailableListener = new ImageReader.OnImageAvailableListener() {

            @Override
            public void onImageAvailable(ImageReader reader) {
                CameraLog.verbose(TAG, "onImageAvailable");
                Image image = reader.acquireNextImage();

                Image.Plane[] planes = image.getPlanes();
                ByteBuffer buffer = planes[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);

                // Only the first half of the buffer is kept: with N bytes in the plane, depthMap
                // holds N/2 bytes and both loops below cover N/4 two-byte samples.
                byte[] depthMap = new byte[bytes.length / 2];
                System.arraycopy(bytes, 0, depthMap, 0, (bytes.length / 2));
                long sum = 0;
                long mean = 0;
                int removeDepthCount = 0;
                // Little-endian 16-bit depth values; values above the threshold are left out of the mean
                for (int i = 0; i < (depthMap.length / 2); i++) {
                    int depth = 0;
                    // Example: bytes 0x10 then 0x02 give 0x10 + (0x02 << 8) = 528; the 0xFF masks
                    // stop negative Java bytes from sign-extending into the sum.
                    depth = (bytes[i * 2] & 0x000000FF) + ((bytes[i * 2 + 1] & 0x000000FF) << 8);

                    if (depth > TOF_DEPTH_THRESHOLD){
                        removeDepthCount++;
                        continue;
                    }
                    sum = sum + depth;
                }
                // If every sample was removed, or the buffer was empty, the count is 0 and the
                // mean is shown as 0 instead of dividing by zero.
                int validDepthCount = depthMap.length / 2 - removeDepthCount;
                mean = validDepthCount > 0 ? sum / validDepthCount : 0;
                // The listener was registered with a null Handler, so it runs on the looper of the
                // thread that registered it, here the main thread, which lets it update views
                // directly.
                mReminderView.setText(("Distance: " + mean + "mm"));
                byte[] result = new byte[depthMap.length / 2];
                for (int i = 0; i < (depthMap.length / 2); i++) {
                    // Each 16-bit depth is shifted right by 2 and cast to byte, keeping only the
                    // low 8 bits: 528 >> 2 = 132, while 1100 >> 2 = 275 is stored as 19.
                    result[i] = (byte) (((depthMap[i * 2] & 0xFF) + ((depthMap[i * 2 + 1] & 0xFF) << 8)) >> 2);
                }
                CameraUtils.saveBmpFile(result, (TOF_CAMERA_CAPTURE_SIZE.getWidth() / 2), TOF_CAMERA_CAPTURE_SIZE.getHeight(), PREVIEW_IMG);
                // The file written above is decoded straight back, so the ImageView receives
                // whatever layout saveBmpFile produced.
                Bitmap bitmap = BitmapFactory.decodeFile(PREVIEW_IMG);
                bitmap = CameraUtils.rotateAndMirror(bitmap, ROTATE_ANGLE, true);
                mImageView.setBackground(new BitmapDrawable(bitmap));
                // Closing returns the buffer to the reader; once MAX_IMAGES frames are held
                // unclosed, acquireNextImage cannot hand out another.
                image.close();
            }
        };
        mTOFImageReader.setOnImageAvailableListener(mPreviewImageAvailableListener, null);
        // Test type 4, and the reader placed in the third slot, are given to TOFCamera before
        // onResume opens the camera.
        mCameraManager.setTestType(4);
        mCameraManager.setCalibrateImageReader(null, null, mTOFImageReader);

        if (mIsExtraModelTest){
            // Five-second timer whose one-second ticks do nothing; onFinish closes the activity.
            new CountDownTimer(5000,1000) {
                public void onTick(long millisUntilFinished) {
                }
                public void onFinish() {
                    CameraLog.info(TAG, "time's up, auto quit");
                    finish();
                }
            }.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCameraManager != null) {
            mCameraManager.stopCamera();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCameraManager != null) {
            // Stops any running camera before selecting id 3 and opening it, so each resume opens
            // from a stopped state.
            mCameraManager.stopCamera();
            mCameraManager.setCameraId(3);
            mCameraManager.openCamera();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTOFImageReader != null) {
            // The reader is released only here, not in onPause, so the same reader serves every
            // resume.
            mTOFImageReader.close();
            mTOFImageReader = null;
        }
    }
}
