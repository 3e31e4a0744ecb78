/*
 * Runs one of three OIS calibration tests on a camera preview: still (3), vibrate (4) or
 * suppression ratio (5). onCreate picks the test from the intent action and extras, which sets
 * testType, the one-byte oisMode and which view group is shown. Once the preview is up, oisMode is
 * written into the vendor calibration-mode request key. The still test does this at once; the
 * other two wait for a four-second countdown. Each completed capture is scanned for vendor result
 * keys, and message 1 on uiHandler redraws the views on the main thread. The static oisResult
 * lives only from onResume to onPause.
 */
package com.oppo.engineermode.camera.oistest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.utils.FlagRecord;
import com.oplus.engineercamera.callback.CaptureCallback;

import java.util.Iterator;

public class CameraOisCalibrate extends Activity {
    private static final String TAG = "CameraOisCalibrate";

    // the ois test type
    private int testType = 5;

    // the ois mode mapping the test type
    private byte[] oisMode = null;

    // the camera ois gyro offset
    private TextView gyroOffsetXView = null;
    /**
     * Only the still-test pair is looked up in onCreate, and only for that test; updateResultViews
     * touches it only when testType is 3.
     */
    private TextView gyroOffsetYView = null;

    // the camera ois vibrate
    private TextView vibrateXView = null;
    /**
     * Looked up only for the vibrate test; each view shows both the gyro gain and the suppression
     * ratio for its axis.
     */
    private TextView vibrateYView = null;

    // the camera ois sr
    private TextView srXView = null;
    /**
     * Looked up only for the suppression ratio test.
     */
    private TextView srYView = null;

    // the ois test result
    private TextView resultView = null;

    /**
     * Filled on the capture callback from the gyroOffset result key, X at index 0 and Y at index
     * 1, then shown by updateResultViews.
     */
    private int stillGyroOffsetX = 0;
    private int stillGyroOffsetY = 0;

    /**
     * Filled from the gyroGain result key and shown only by the vibrate test.
     */
    private int vibrateGyroGainX = 0;
    private int vibrateGyroGainY = 0;
    /**
     * Suppression ratios from the sr key; oisResult also stores them times 100, truncated to int,
     * so 0.876 becomes 87.
     */
    private float oisSrX = 0;
    private float oisSrY = 0;
    /**
     * Read from the mmi_test extra. When set, the EXIT receiver is registered in onResume and
     * unregistered in onPause.
     */
    private boolean mmiTest = false;
    // the ois test result flag and its values
    public static FlagRecord oisResult;

    /**
     * Created in onCreate, then released and nulled in onDestroy. The countdown's onFinish checks
     * it for null before use.
     */
    private CameraController cameraController = null;

    private TextureView previewView = null;

    /**
     * Read from the model_test extra. When set, a pass reports result code 1 and closes the
     * screen, while a failure reports code 3 and leaves it open.
     */
    private boolean modelTest = false;
    // whether the test runs on the third camera's ois
    private boolean thirdCameraOisTest = false;

    /**
     * Lifecycle hooks called by CameraController. Only onPreviewDone acts; the other hooks just
     * log or do nothing.
     */
    private CaptureCallback cameraCallback = new CaptureCallback() {
        @Override
        public void onBeforeOpenCamera(String cameraId) {
        }

        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onBeforePreview");
        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onPreviewDone");
            // Still test: the mode goes into the request as soon as the preview is running, with
            // no countdown.
            if (testType == 3) {
                // Autofocus is switched off on the supplied builder, for the third camera only,
                // before the mode update.
                if(thirdCameraOisTest && testType == 3){
                    //  disable focus
                    builder.set(CaptureRequest.CONTROL_AF_MODE,CameraMetadata.CONTROL_AF_MODE_OFF);
                    CameraLog.debug(TAG, "onPreviewDone, is thrid camera and still test, so af off");
                }
                updatePreviewCaptureRequest();
            } else if (testType == 4 || testType == 5) {
                // countdown to the user operate event
                new CountDownTimer(4000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Integer division gives whole seconds, so 2950 ms shows as 2. The text is
                        // rewritten only when that number changes.
                        if (lastCountdownSeconds != millisUntilFinished / 1000) {
                            String second = getString(R.string.second);
                            lastCountdownSeconds = millisUntilFinished / 1000;
                            if (lastCountdownSeconds >= 0) {
                                String info = getResources().getString(R.string.camera_ois_prepare_reminder)
                                        + lastCountdownSeconds + second;
                                resultView.setText(info);
                            } else {
                                resultView.setText(R.string.camera_ois_vibrater_operation_reminder);
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        CameraLog.debug(TAG, "CountDownTimer, onFinish");
                        // Skips the mode update if the activity is already finishing or its
                        // controller has been released when the countdown ends.
                        if (!isFinishing() && cameraController != null) {
                            // The waiting prompt replaces the countdown text until a result flag
                            // arrives.
                            resultView.setText(R.string.gyro_prompt);
                            updatePreviewCaptureRequest();
                        }
                    }
                }.start();
            }
        }

        @Override
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder builder) {
        }

        @Override
        public void onVideoDone(String cameraId, CaptureRequest.Builder builder) {
        }

        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onBeforeCapture");
        }

        @Override
        public void onCaptureDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug(TAG, "onCaptureDone");
        }

        @Override
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.error(TAG, "onFailOpenCamera");
        }
    };

    // last countdown time
    private long lastCountdownSeconds = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. Message 1 redraws the result views there, away from the camera callback
     * thread.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            CameraLog.info(TAG, "handleMessage, msg.what: " + msg.what);
            if (msg.what == 1) {
                updateResultViews();
            }
        }
    };

    /**
     * Handed to CameraController in onCreate to receive capture results.
     */
    private CameraCaptureSession.CaptureCallback captureCallbackCamera2 = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            CameraLog.verbose(TAG, "onCaptureCompleted");
            // Results are ignored while oisResult is null, that is, outside onResume to onPause.
            if (result != null && oisResult != null) {
                // Vendor keys are found by a substring match on each key name. Each matching key
                // that has data posts its own message 1, so one result can queue several redraws.
                Iterator keyIterator = result.getKeys().iterator();
                while (keyIterator.hasNext()) {
                    CaptureResult.Key key = (CaptureResult.Key) keyIterator.next();
                    // Only the first byte of the array becomes the flag: 0 means fail, 1 means
                    // pass, and any other value means still waiting.
                    if (key.getName().contains("com.oplus.engineercamera.ois.calibration.result") && result.get(key) != null && ((byte[]) result.get(key)).length > 0) {
                        oisResult.flag = ((byte[]) result.get(key))[0];
                        uiHandler.sendEmptyMessage(1);
                        CameraLog.info(TAG, "onCaptureCompleted, test result: " + oisResult.flag);
                    }
                    if (key.getName().contains("com.oplus.engineercamera.ois.calibration.sr")) {
                        // Index 0 is the X axis and index 1 is the Y axis. The same values also go
                        // into oisResult's primary and secondary values.
                        if (result.get(key) != null && ((float[]) result.get(key)).length > 0) {
                            oisSrX = ((float[]) result.get(key))[0];
                            oisSrY = ((float[]) result.get(key))[1];
                            oisResult.primaryValue = (int) (oisSrX * 100);
                            oisResult.secondaryValue = (int) (oisSrY * 100);
                            uiHandler.sendEmptyMessage(1);
                            CameraLog.info(TAG, "onCaptureCompleted, mOisSrX: " + oisSrX + ", mOisSrY: " + oisSrY);
                        } else {
                            CameraLog.error(TAG, "onCaptureCompleted, sr result value is null");
                        }
                    }

                    // Still-test gyro offsets, X at index 0 and Y at index 1.
                    if (key.getName().contains("com.oplus.engineercamera.ois.calibration.gyroOffset")) {
                        if (result.get(key) != null && ((int[]) result.get(key)).length > 0) {
                            stillGyroOffsetX = ((int[]) result.get(key))[0];
                            stillGyroOffsetY = ((int[]) result.get(key))[1];
                            uiHandler.sendEmptyMessage(1);
                            CameraLog.info(TAG, "onCaptureCompleted, mStillGyroOffsetXValue: " + stillGyroOffsetX + ", mStillGyroOffsetYValue: " + stillGyroOffsetY);
                        } else {
                            CameraLog.error(TAG, "onCaptureCompleted, gyro offset result value is null");
                        }
                    }

                    // Vibrate-test gyro gains, X at index 0 and Y at index 1.
                    if (key.getName().contains("com.oplus.engineercamera.ois.calibration.gyroGain")) {
                        if (result.get(key) != null && ((int[]) result.get(key)).length > 0) {
                            vibrateGyroGainX = ((int[]) result.get(key))[0];
                            vibrateGyroGainY = ((int[]) result.get(key))[1];
                            uiHandler.sendEmptyMessage(1);
                            CameraLog.info(TAG, "onCaptureCompleted, mVibrateGyroGainXValue: " + vibrateGyroGainX + ", mVibrateGyroGainYValue: " + vibrateGyroGainY);
                        } else {
                            CameraLog.error(TAG, "onCaptureCompleted, gyro gain result value is null");
                        }
                    }
                }

                return;
            } else {
                CameraLog.verbose(TAG, "onCaptureCompleted, result is null, so return");
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            CameraLog.info(TAG, "onCaptureProgressed");
        }


    };


    private MmiReceiver mmiReceiver = null;

    /**
     * Forwards each intent it receives to handleBroadcast. Its filter holds only the EXIT action.
     */
    private class MmiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            CameraLog.debug(TAG, "onReceive, MMIReceiver, action: " + intent.getAction());
            handleBroadcast(intent);
        }
    }

    /**
     * Called from onResume when mmiTest is set. Each call creates a new receiver and overwrites
     * mmiReceiver, so it depends on onPause having unregistered the previous one.
     */
    private void registerMmiReceiver() {
        CameraLog.debug(TAG, "registerMmiReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.oplus.engineercamera.action.EXIT");
        mmiReceiver = new MmiReceiver();
        registerReceiver(mmiReceiver, filter);
    }

    /**
     * Runs on the main thread through uiHandler. Only the view group for the current testType was
     * looked up in onCreate, so the switch writes to that group alone; the other groups' views are
     * still null.
     */
    public void updateResultViews() {
        switch (testType) {
            case 3: {
                gyroOffsetXView.setText("Gyro Offset X = " + stillGyroOffsetX);
                gyroOffsetYView.setText("Gyro Offset Y = " + stillGyroOffsetY);
                break;
            }
            case 4: {
                vibrateXView.setText("Gyro Gain X = " + vibrateGyroGainX + ", SR X = " + oisSrX);
                vibrateYView.setText("Gyro Gain Y = " + vibrateGyroGainY + ", SR Y = " + oisSrY);
                break;
            }
            case 5: {
                srXView.setText("SR X = " + oisSrX);
                srYView.setText("SR Y = " + oisSrY);
                break;
            }
            default:
                break;
        }

        // Any flag other than 0 or 1, such as the initial -1 set in onResume, shows the waiting
        // prompt.
        if (oisResult.flag == 0) {
            resultView.setText(R.string.test_failed);
            if (modelTest) {
                setResult(3);
            }
        } else if (oisResult.flag == 1) {
            resultView.setText(R.string.test_suc);
            if (modelTest) {
                setResult(1);
                finish();
            }
        } else {
            resultView.setText(R.string.gyro_prompt);
        }
    }

    /**
     * Closes the activity on the EXIT action. TextUtils.equals also accepts a null action, which
     * simply does not match.
     */
    protected void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        CameraLog.debug(TAG, "handleBroadcast, action: " + action);
        if (TextUtils.equals(action, "com.oplus.engineercamera.action.EXIT")) {
            finish();
        }
    }

    /**
     * Builds a request from the controller's builder only to list its keys. It then sets oisMode
     * on the builder for every key whose name contains the calibration-mode name and refreshes the
     * preview. If no such key exists, the preview is refreshed without a mode.
     */
    public void updatePreviewCaptureRequest() {
        CameraLog.info(TAG, "updatePreviewCaptureRequest");
        // Needs a live cameraController; onFinish checks for one before calling in.
        CaptureRequest.Builder builder = cameraController.getRequestBuilder();
        CaptureRequest captureRequest = builder.build();
        Iterator it = captureRequest.getKeys().iterator();
        while (it.hasNext()) {
            CaptureRequest.Key key = (CaptureRequest.Key) it.next();
            if (key.getName().contains("com.oplus.engineercamera.ois.calibration.mode")) {
                builder.set(key, oisMode);
                // Reads back byte 0 of the value just set on the builder.
                CameraLog.debug(TAG, "updatePreviewCaptureRequest, oisMode: " +
                        ((byte[]) builder.get(key))[0]);
            }
        }
        cameraController.updatePreview();
    }

    public void unregisterMmiReceiver() {
        CameraLog.debug(TAG, "unregisterMmiRegister");
        // The field is nulled after unregistering, so a second call does nothing.
        if (mmiReceiver != null) {
            unregisterReceiver(mmiReceiver);
            mmiReceiver = null;
        }
    }

    @Override
    public void onBackPressed() {
        CameraLog.info(TAG, "onBackPressed");
        // Back reports result code 4, distinct from the codes 1 and 3 set in updateResultViews.
        setResult(4);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mmiTest = intent.getBooleanExtra("mmi_test", false);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_ois_manual_test);
        String action = intent.getAction();

        // The extra is only a starting value; the tele actions and camera_type 6 below can still
        // force the third camera.
        thirdCameraOisTest = intent.getBooleanExtra("isThirdCameraOisTest",false);
        // A camera_type extra of 6, the tele OIS action or the tele suppression ratio action
        // force the third camera.
        boolean isTeleCamera = 6 == intent.getIntExtra("camera_type",0) || "com.oplus.engineercamera.action.CameraOisCalibrate.TELE_OIS".equals(action);
        if ("com.oplus.engineercamera.action.CameraOisSuppressionRatioTest.TELE_OIS_SR".equals(action) || isTeleCamera) {
            thirdCameraOisTest = true;
        }

        CameraLog.info(TAG, "onCreate, mbMmiTest: " + mmiTest + ", action: " + action + ", mbThirdCameraOisTest: " + thirdCameraOisTest);
        modelTest = intent.getBooleanExtra("model_test", false);
        // A test_type extra of 3 or the tele OIS action picks the still test. The vibrate and
        // suppression ratio tests are chosen by action only.
        boolean isOisStillTest = 3 == intent.getIntExtra("test_type", -1) || "com.oplus.engineercamera.action.CameraOisCalibrate.TELE_OIS".equals(action);
        // The still branch is tested first, so the TELE_OIS action always runs the still test on
        // the third camera.
        if ("com.oplus.engineercamera.action.CameraOisCalibrate.OIS_STILL".equals(action) || isOisStillTest) {
            testType = 3;
            oisMode = new byte[]{3};
            getActionBar().setTitle(R.string.camera_ois_still_title);
            gyroOffsetXView = (TextView) findViewById(R.id.tv_still_gyro_offX);
            gyroOffsetYView = (TextView) findViewById(R.id.tv_still_gyro_offY);
            findViewById(R.id.camera_calibrate_still).setVisibility(View.VISIBLE);
            findViewById(R.id.camera_calibrate_vibrate).setVisibility(View.GONE);
            findViewById(R.id.camera_calibrate_test).setVisibility(View.GONE);
        } else if ("com.oplus.engineercamera.action.CameraOisCalibrate.OIS_VIBRATE".equals(action)) {
            // Chosen by the OIS_VIBRATE action alone; the camera stays the main one unless the
            // extras force the third camera.
            testType = 4;
            oisMode = new byte[]{4};
            getActionBar().setTitle(R.string.camera_ois_vibrate_title);
            vibrateXView = (TextView) findViewById(R.id.tv_vibrate_x);
            vibrateYView = (TextView) findViewById(R.id.tv_vibrate_y);
            findViewById(R.id.camera_calibrate_still).setVisibility(View.GONE);
            findViewById(R.id.camera_calibrate_vibrate).setVisibility(View.VISIBLE);
            findViewById(R.id.camera_calibrate_test).setVisibility(View.GONE);
        } else if ("com.oplus.engineercamera.action.CameraOisSuppressionRatioTest.MAIN_OIS_SR".equals(action)
                || "com.oplus.engineercamera.action.CameraOisSuppressionRatioTest.TELE_OIS_SR".equals(action)) {
            // Both the main and tele suppression ratio actions give mode 5; the tele action has
            // already set thirdCameraOisTest above.
            testType = 5;
            oisMode = new byte[]{5};
            getActionBar().setTitle(R.string.camera_ois_calibrate_title);
            srXView = (TextView) findViewById(R.id.tv_calibrate_sr_x);
            srYView = (TextView) findViewById(R.id.tv_calibrate_sr_y);
            findViewById(R.id.camera_calibrate_still).setVisibility(View.GONE);
            findViewById(R.id.camera_calibrate_vibrate).setVisibility(View.GONE);
            findViewById(R.id.camera_calibrate_test).setVisibility(View.VISIBLE);
        }

        resultView = (TextView) findViewById(R.id.tv_result);
        previewView = (TextureView) findViewById(R.id.camera_preview);
        // The controller gets the preview surface and the capture callback here. Its camera id is
        // set later, in onResume, just before cameraController.onResume().
        cameraController = new CameraController(this, previewView
                , null, null, captureCallbackCamera2);
        cameraController.setCallbackListener(cameraCallback);


    }

    @Override
    protected void onDestroy() {
        // Nulling the controller also stops a pending countdown's onFinish from sending the mode
        // after release.
        if (cameraController != null) {
            cameraController.release();
            cameraController = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (cameraController != null) {
            cameraController.onPause();
        }
        // Pending redraws are dropped and oisResult is cleared below, so later capture results are
        // ignored instead of writing into a record that is going away.
        uiHandler.removeMessages(1);
        if (mmiTest) {
            unregisterMmiReceiver();
        }
        oisResult = null;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh record with flag -1 and zero values shows the waiting prompt until the camera
        // reports a result.
        oisResult = new FlagRecord((byte) -1, 0, 0);
        if (mmiTest) {
            registerMmiReceiver();
        }
        if (cameraController != null) {
            // Third-camera tests use the id from Camera2Characteristics.getThirdOisCameraId();
            // every other test uses camera "0".
            cameraController.setCameraId(thirdCameraOisTest ? Camera2Characteristics.getThirdOisCameraId() : Integer.toString(0));
            cameraController.onResume();
        }
    }
}
