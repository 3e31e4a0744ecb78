/*
 * Runs a laser focus calibration and verification test by writing mode numbers into a camera
 * capture request key and reading the answers back from capture results. Each button, or a
 * broadcast that clicks it, calls setMode with a mode number. The capture callback reads the tof
 * state, xtalk, offset, distance and mode keys from each completed result, stores the values in
 * fields, and writes -1 back as the mode. The echoed mode is posted to a Handler, which judges
 * pass or fail from those fields and updates the two text views. A config flag read in onCreate
 * chooses between two sets of mode numbers and steps, and results are saved when the close button
 * is clicked and in onPause.
 */
package com.oppo.engineermode.camera.laserfocustest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Xml;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.util.ExternFunction;
import com.oppo.engineermode.util.FileUtils;
import com.oplus.engineercamera.callback.CaptureCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Test activity whose pass flags and distances live in fields, shared between the capture callback
 * that writes them and the handler and close button that read them.
 */
public class CameraLaserFocusTest extends Activity {

    private final static String TAG = "CameraLaserFocusTest";
    private TextureView previewView = null;
    private CameraController cameraController = null;
    /**
     * -1 means no verdict, 0 fail, 1 pass. It is static, so every instance shares one value and it
     * outlives the activity; each button resets it to -1 before sending a new mode.
     */
    public static int testResult = -1;
    private TextView resultText = null;
    private TextView reminderText = null;
    /**
     * The three result strings are built in the capture callback and only displayed later, when
     * the handler receives the matching mode.
     */
    private String xtalkResultText = "";
    private String offsetResultText = "";
    private String distanceResultText = "";
    private Button openButton = null;
    private Button xtalkCalibrationButton = null;
    private Button offsetCalibrationButton = null;
    private Button nearVerificationButton = null;
    private Button farVerificationButton = null;
    /**
     * The raw xtalk key value divided by 100, so a raw 55 becomes 0.55; it is also the first value
     * written to the XML file.
     */
    private float xtalkValue = 0;
    private int offsetValue = 0;
    /**
     * Set to 100 by the near button or 600 by the far button before the mode is sent; the handler
     * uses it to pick which pass flag to update, and it stays 0 until a verification button is
     * pressed.
     */
    private int targetDistance = 0;
    private int measuredDistance = 0;
    /**
     * farDistance and nearDistance keep the last measured distance for each target so
     * saveDistanceXml can write both after measuredDistance has been overwritten.
     */
    private int farDistance = 0;
    private int nearDistance = 0;
    private Button closeButton = null;
    private MmiReceiver mmiReceiver = null;
    /**
     * True only when the most recent tof state value was exactly 1; any other state sets it false.
     */
    private boolean focusReady = false;

    /**
     * The four pass flags start false and change only when a matching result arrives, so a step
     * that never ran counts as failed in the close and onPause checks.
     */
    private boolean xtalkPassed = false;
    private boolean offsetPassed = false;
    private boolean nearPassed = false;
    private boolean farPassed = false;
    /**
     * Read from config in onCreate before initViews, because initViews uses it to hide the offset
     * button and relabel the others.
     */
    private boolean newLaserFocusSupported = false;

    /**
     * Maps result 1 to stored byte 1 and result 3 to stored byte 2 for the given item index; any
     * other result value writes nothing.
     */
    private void saveSingleItemTestResult(int itemIndex, int result) {
        if (result == 1) {
            CameraLog.info(TAG, "saveSingleItemTestResult, PASS");
            ExternFunction.setProductLineTestFlagExtraByte(itemIndex, (byte)1);
        }else if (result == 3) {
            CameraLog.info(TAG, "saveSingleItemTestResult, FAIL");
            ExternFunction.setProductLineTestFlagExtraByte(itemIndex, (byte)2);
        }
    }

    private void initViews() {
        previewView = (TextureView) this.findViewById(R.id.camera_preview);
        resultText = (TextView) findViewById(R.id.tv_result);
        reminderText = (TextView) findViewById(R.id.result_reminder);
        // The capture callback passed here is the path by which every tof value reaches this
        // activity.
        cameraController = new CameraController(this, previewView, null, null, captureCallback);
        cameraController.setOperationMode(36868);
        cameraController.setCallbackListener(cameraListener);

        openButton = (Button) findViewById(R.id.camera_laser_focus_open);
        xtalkCalibrationButton = (Button) findViewById(R.id.camera_laser_focus_xtalk_calibration);
        offsetCalibrationButton = (Button) findViewById(R.id.camera_laser_focus_offset_calbiration);
        nearVerificationButton = (Button) findViewById(R.id.camera_focus_tof_near_verification);
        farVerificationButton = (Button) findViewById(R.id.camera_focus_tof_far_verification);
        closeButton = (Button) findViewById(R.id.camera_laser_focus_close);


        // The new flow has no offset step, so the offset button is hidden and disabled and can
        // still only be clicked from a broadcast.
        if (newLaserFocusSupported) {
            offsetCalibrationButton.setVisibility(View.GONE);
            offsetCalibrationButton.setEnabled(false);

            openButton.setText(R.string.camera_new_laser_focus_calibration);
            xtalkCalibrationButton.setText(getString(R.string.camera_new_laser_focus_xtalk_test));
        }

        // open laser focus progress
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testResult = -1;
                // The new flow uses modes 11 to 15 and the old flow 0 to 5; each number has a
                // handler case that runs when the result echoes it back in the mode key.
                int modeValue = newLaserFocusSupported ? 11 : 1;
                setMode(modeValue);
            }
        });

        // calibrate xtalk item
        xtalkCalibrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testResult = -1;
                int modeValue = newLaserFocusSupported ? 12 : 2;
                setMode(modeValue);
            }
        });

        // calibrate offset item
        offsetCalibrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testResult = -1;
                setMode(3);
            }
        });

        // do far verification item
        farVerificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testResult = -1;
                // targetDistance must be set before setMode, because the handler compares the
                // measured distance against 90% to 110% of it, here 540 to 660.
                targetDistance = 600;
                int modeValue = newLaserFocusSupported ? 13 : 5;
                setMode(modeValue);
            }
        });

        // do near verification item
        nearVerificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testResult = -1;
                targetDistance = 100;
                // In the old flow near and far both send mode 5, so only targetDistance, here 100
                // for a window of 90 to 110, tells the handler which one ran.
                int modeValue = newLaserFocusSupported ? 14 : 5;
                setMode(modeValue);
            }
        });

        // close laser focus progress
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testResult = -1;
                // Overall pass requires xtalk, near and far, plus offset only in the old flow; the
                // single byte 1 or 0 is written under CameraLaserTestResult.
                if (xtalkPassed && farPassed && (newLaserFocusSupported || offsetPassed) && nearPassed) {
                    byte[] buffer = new byte[] {1};
                    FileUtils.writeBytes("CameraLaserTestResult", buffer, 0, buffer.length, true);
                } else {
                    byte[] buffer = new byte[] {0};
                    FileUtils.writeBytes("CameraLaserTestResult", buffer, 0, buffer.length, true);
                }
                // The closing mode is sent before the XML is written; saveDistanceXml reads only
                // the stored fields, so it does not wait for the close result.
                setMode(newLaserFocusSupported ? 15 : 0);
                if (!newLaserFocusSupported) {
                    saveDistanceXml();
                }
            }
        });
    }

    /**
     * Forwards each registered action to handleBroadcast, so an external sender drives the same
     * code paths as a screen tap.
     */
    private class MmiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            CameraLog.info(TAG, "MMIReceiver, onReceive action: " + intent.getAction());
            handleBroadcast(intent);
        }
    }

    /**
     * Called from onResume and paired with unregisterMmiReceiver in onPause, so broadcasts are
     * handled only while the activity is in the foreground.
     */
    private void registerMmiReceiver() {
        CameraLog.info(TAG, "registerMmiReceiver");
        IntentFilter MMIFilter = new IntentFilter();
        MMIFilter.addAction("com.oplus.engineercamera.action.LASER_FOCUS_CALIBRATION_XTALK");
        MMIFilter.addAction("com.oplus.engineercamera.action.LASER_FOCUS_CALIBRATION_OFFSET");
        MMIFilter.addAction("com.oplus.engineercamera.action.LASER_FOCUS_VERIFICATION_OFFSET");
        MMIFilter.addAction("com.oplus.engineercamera.action.LASER_FOCUS_VERIFICATION_XTALK");
        MMIFilter.addAction("com.oplus.engineercamera.action.EXIT");
        mmiReceiver = new MmiReceiver();
        registerReceiver(mmiReceiver, MMIFilter);
    }

    public void unregisterMmiReceiver() {
        CameraLog.info(TAG, "unregisterMmiRegister");
        // The null check and reset let this run more than once without unregistering the same
        // receiver twice.
        if (mmiReceiver != null) {
            unregisterReceiver(mmiReceiver);
            mmiReceiver = null;
        }
    }

    /**
     * Writes the mode into the current preview request builder and pushes it with updatePreview;
     * the device answers through the mode and value keys read in captureCallback.
     */
    public void setMode(int modeValue) {
        CameraLog.debug(TAG, "setMode, mode: " + modeValue);
        CaptureRequest.Builder builder = cameraController.getRequestBuilder();
        // A request is built only to list the keys the builder already holds; the mode key is
        // found by name instead of being declared as a constant key.
        CaptureRequest request = builder.build();
        List<CaptureRequest.Key<?>> keyList = request.getKeys();
        for (CaptureRequest.Key<?> key : keyList) {
            // Matching on a substring sets every key whose name contains the mode name; if none
            // matches, nothing is set but updatePreview still runs.
            if (key.getName().contains("com.oplus.engineercamera.focus.tof.mode")) {
                try {
                    // The key is cast to an int array type, and any failure in set or get is
                    // caught per key so the remaining keys and updatePreview still run.
                    builder.set((CaptureRequest.Key<int[]>)key, new int[]{modeValue});
                    CameraLog.debug(TAG, "setMode, realValue: " + ((int[])builder.get(key))[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        cameraController.updatePreview();
    }

    protected void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        CameraLog.info(TAG, "handleBroadcast, action: " + action);
        // The verification offset action clicks the far button and the verification xtalk action
        // clicks the near button, matching the XML tag names used for far and near distances.
        if (TextUtils.equals(action, "com.oplus.engineercamera.action.LASER_FOCUS_CALIBRATION_XTALK")) {
            xtalkCalibrationButton.performClick();
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.LASER_FOCUS_CALIBRATION_OFFSET")) {
            offsetCalibrationButton.performClick();
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.LASER_FOCUS_VERIFICATION_OFFSET")) {
            farVerificationButton.performClick();
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.LASER_FOCUS_VERIFICATION_XTALK")) {
            nearVerificationButton.performClick();
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.EXIT")) {
            // The close click runs first so its result file and XML are written before finish.
            closeButton.performClick();
            finish();
        }
    }

    /**
     * Runs on the looper of the thread that creates the activity, so all view updates for echoed
     * modes happen there rather than on the capture callback thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CameraLog.debug(TAG,"handleMessage, what:" + msg.what);
            switch (msg.what) {
                case 1:
                case 11:
                    resultText.setText(getString(R.string.camera_laser_focus_open));
                    // Open and close modes report only whether the last tof state was 1.
                    testResult = focusReady ? 1 : 0;
                    break;
                case 0:
                case 15:
                    resultText.setText(getString(R.string.camera_laser_focus_close));
                    testResult = focusReady ? 1 : 0;
                    break;
                case 2:
                case 12:
                    resultText.setText(xtalkResultText);
                    testResult = xtalkPassed ? 1 : 0;
                    break;
                case 3:
                    resultText.setText(offsetResultText);
                    testResult = offsetPassed ? 1 : 0;
                    break;
                case 5:
                case 13:
                case 14:
                    // The window is 90% to 110% of the target, truncated to int: 600 gives [540,
                    // 660] and 100 gives [90, 110].
                    int minDistance = (int) (targetDistance * 0.9f);
                    int maxDistance = (int) (targetDistance * 1.1f);
                    String distanceStr = "[" + minDistance + ", " + maxDistance + "]";
                    // If targetDistance is still 0 neither branch runs, so the previous distance
                    // text is shown again and testResult keeps its current value.
                    if (600 == targetDistance) {
                        farDistance = measuredDistance;
                        distanceResultText = getString(R.string.camera_focus_tof_far_distance_verification)
                                + ": " + measuredDistance + distanceStr;
                        // Both bounds are inclusive; for example 530 at the far target fails
                        // because 540 > 530, while 660 passes.
                        if (minDistance > measuredDistance || maxDistance < measuredDistance) {
                            farPassed = false;
                            testResult = 0;
                        } else {
                            farPassed = true;
                            testResult = 1;
                        }
                    } else if (100 == targetDistance) {
                        nearDistance = measuredDistance;
                        distanceResultText = getString(R.string.camera_focus_tof_near_distance_verification)
                                + ": " + measuredDistance + distanceStr;
                        if (minDistance > measuredDistance || maxDistance < measuredDistance) {
                            nearPassed = false;
                            testResult = 0;
                        } else {
                            nearPassed = true;
                            testResult = 1;
                        }
                    }
                    CameraLog.info(TAG, "onCaptureCompleted, distance: " + distanceResultText);
                    resultText.setText(distanceResultText);
                    break;
                default:
                    break;
            }
            // Unknown modes such as -1 fall to default and leave testResult unchanged, so the last
            // verdict is shown again; a value of -1 clears both texts.
            if (1 == testResult) {
                reminderText.setTextColor(Color.GREEN);
                reminderText.setText(getString(R.string.pass));
            } else if (0 == testResult) {
                reminderText.setTextColor(Color.RED);
                reminderText.setText(getString(R.string.fail));
            } else if (-1 == testResult) {
                resultText.setText("");
                reminderText.setText("");
            }
        }
    };

    /**
     * Called for every completed preview frame; each branch reads one named vendor key only when
     * it holds a non-empty int array.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {

        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // One result can carry several of these keys, and they are handled in the order
            // getKeys returns them, each branch updating its own fields.
            List<CaptureResult.Key<?>> keyList = result.getKeys();
            for (CaptureResult.Key<?> key : keyList) {
                if (key.getName().contains("com.oplus.engineercamera.focus.tof.state")
                        && result.get((CaptureResult.Key<int[]>)key) != null
                        && ((int[])result.get((CaptureResult.Key<int[]>)key)).length > 0) {
                    int state = ((int[])result.get((CaptureResult.Key<int[]>)key))[0];
                    CameraLog.debug(TAG, "onCaptureCompleted, state: " + state);
                    // The state is stored before the mode key is handled, so the handler's open
                    // and close cases see this frame's readiness only when the state key comes
                    // earlier in the list.
                    focusReady = (1 == state) ? true : false;

                    // In the new flow a ready state copies the calibration binary from the laser
                    // focus folder into the FileUtils store; a null read is only logged.
                    if (newLaserFocusSupported && focusReady) {
                        byte[] newCalibrationData = CameraUtils.readFileBytes("/sdcard/laser_focus_calibration/tof8801_fac_calib.bin");
                        if (newCalibrationData != null) {
                            FileUtils.writeBytes("tof8801_fac_calib.bin", newCalibrationData, 0, newCalibrationData.length, true);
                        } else {
                            CameraLog.error(TAG, "saveCameraPersistParams, error, data is null");
                        }
                    }
                    // Writing -1 after each reported value moves the request out of the requested
                    // mode, so the same step is not asked for again on the next frame.
                    setMode(-1);
                }

                if (key.getName().contains("com.oplus.engineercamera.focus.tof.xtalk")
                        && result.get((CaptureResult.Key<int[]>)key) != null
                        && ((int[])result.get((CaptureResult.Key<int[]>)key)).length > 0) {
                    // Dividing by 100f turns the raw integer into a rate, e.g. 55 becomes 0.55.
                    xtalkValue = ((int[])result.get((CaptureResult.Key<int[]>)key))[0] / 100f;

                    if (newLaserFocusSupported) {
                        float xtalkMinRate = CameraConfig.getFloat("com.oplus.engineercamera.configure.new.laser.focus.min.xtalk.rate", 0.6f);
                        float xtalkMaxRate = CameraConfig.getFloat("com.oplus.engineercamera.configure.new.laser.focus.max.xtalk.rate", 80f);
                        // Both bounds are strict: with the default minimum 0.6, a raw 60 gives
                        // exactly 0.6 and fails, while 61 gives 0.61 and passes.
                        if (xtalkMinRate < xtalkValue && xtalkMaxRate > xtalkValue) {
                            xtalkPassed = true;
                        } else {
                            xtalkPassed = false;
                        }

                        xtalkResultText = getString(R.string.camera_new_laser_focus_xtalk_test)
                                + ": " + xtalkValue + " (" + xtalkMinRate + "< x < " + xtalkMaxRate + ")";
                    } else {
                        float xtalkRate = CameraConfig.getFloat("com.oplus.engineercamera.configure.laser.focus.xtalk.rate", 0.7f);
                        // The old check accepts 0 up to but not including the configured rate,
                        // e.g. 0.55 passes and 0.7 fails with the default.
                        if(0 <= xtalkValue && xtalkRate > xtalkValue) {
                            xtalkPassed = true;
                        } else {
                            xtalkPassed = false;
                        }
                        xtalkResultText = getString(R.string.camera_laser_focus_xtalk_calibration)
                                + ": " + xtalkValue + " (x < " + xtalkRate + ")";
                    }
                    setMode(-1);
                    CameraLog.info(TAG, "onCaptureCompleted, xtalk result: " + xtalkResultText);
                }
                if (key.getName().contains("com.oplus.engineercamera.focus.tof.offset")
                        && result.get((CaptureResult.Key<int[]>)key) != null
                        && ((int[])result.get((CaptureResult.Key<int[]>)key)).length > 0) {
                    offsetValue = ((int[])result.get((CaptureResult.Key<int[]>)key))[0];
                    // The offset passes for any value of zero or more; negative values fail.
                    if (offsetValue >= 0) {
                        offsetPassed = true;
                    } else {
                        offsetPassed = false;
                    }
                    offsetResultText = getString(R.string.camera_laser_focus_offset_calibration)
                            + " (offset: " + offsetValue + ")";
                    setMode(-1);
                    CameraLog.info(TAG, "onCaptureCompleted, offset result: " + offsetValue);
                }
                if (key.getName().contains("com.oplus.engineercamera.focus.tof.distance")
                        && result.get((CaptureResult.Key<int[]>)key) != null
                        && ((int[])result.get((CaptureResult.Key<int[]>)key)).length > 0) {
                    // Only the value is stored here; the handler judges it once the mode key
                    // reports mode 5, 13 or 14.
                    measuredDistance = ((int[])result.get((CaptureResult.Key<int[]>)key))[0];
                    setMode(-1);
                }
                if (key.getName().contains("com.oplus.engineercamera.focus.tof.mode")
                        && result.get((CaptureResult.Key<int[]>)key) != null
                        && ((int[])result.get((CaptureResult.Key<int[]>)key)).length > 0) {
                    int mode = ((int[])result.get((CaptureResult.Key<int[]>)key))[0];
                    Message message = handler.obtainMessage();
                    message.what = mode;
                    // Pending messages are dropped before sending, so only the most recent echoed
                    // mode updates the screen.
                    handler.removeCallbacksAndMessages(null);
                    handler.sendMessage(message);
                    CameraLog.info(TAG, "onCaptureCompleted, mode: " + mode);
                }
            }
        }
    };

    private CaptureCallback cameraListener = new CaptureCallback() {

        @Override
        public void onBeforeOpenCamera(String cameraId) {
        }

        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onBeforePreview");
        }

        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onBeforeCapture");
        }

        @Override
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder builder) {
        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onPreviewDone");
            // In the old flow the open mode is sent automatically once preview starts; the new
            // flow waits for the user to tap the calibration button.
            if (!newLaserFocusSupported) {
                openButton.performClick();
            }
        }

        @Override
        public void onCaptureDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onCaptureDone");
        }

        @Override
        public void onVideoDone(String cameraId, CaptureRequest.Builder builder) {

        }

        @Override
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.error(TAG, "onFailOpenCamera");
        }
    };

    /**
     * Writes xtalkValue, farDistance and nearDistance as three Distance elements with ids 0, 1 and
     * 2 under one Distances root.
     */
    public void saveDistanceXml() {
        FileOutputStream stream = null;
        try {
            XmlSerializer serializer;
            // The file is named after the PCB number inside the folder created in onCreate, so
            // each board gets its own file.
            File file = new File("/sdcard/laser_focus_calibration/" + ExternFunction.getPCBNumber() + ".xml");
            if (!file.exists()) {
                // A failed createNewFile is only logged; the FileOutputStream constructor below
                // then raises the error that the outer catch logs.
                try  {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            stream = new FileOutputStream(file);
            serializer = Xml.newSerializer();
            serializer.setOutput(stream, "utf-8");
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, "Distances");

            serializer.startTag(null, "Distance");
            serializer.attribute(null, "id", "0");
            serializer.startTag(null, "xtalkCalibration");
            serializer.text(xtalkValue + "");
            serializer.endTag(null, "xtalkCalibration");
            serializer.endTag(null, "Distance");

            serializer.startTag(null, "Distance");
            serializer.attribute(null, "id", "1");
            serializer.startTag(null, "offsetVerification");
            // The far distance goes under offsetVerification and the near distance under
            // xtalkVerification, matching the broadcast actions that trigger them.
            serializer.text(farDistance + "");
            serializer.endTag(null, "offsetVerification");
            serializer.endTag(null, "Distance");

            serializer.startTag(null, "Distance");
            serializer.attribute(null, "id", "2");
            serializer.startTag(null, "xtalkVerification");
            serializer.text(nearDistance + "");
            serializer.endTag(null, "xtalkVerification");
            serializer.endTag(null, "Distance");

            serializer.endTag(null, "Distances");
            serializer.endDocument();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the stream when serialization throws before the close inside the try block is
            // reached.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_laser_focus_test);

        // create folder for laser focus
        File fileDir = new File("/sdcard/laser_focus_calibration/");
        // The folder is created before any step runs, because both the calibration binary copy and
        // saveDistanceXml use paths inside it.
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }

        // Must be read before initViews, which uses it for button visibility and labels.
        newLaserFocusSupported = CameraConfig.getBoolean("com.oplus.engineercamera.configure.new.laser.focus.support");
        initViews();
    }

    @Override
    protected void onDestroy() {
        if (cameraController != null) {
            // The controller is released and cleared so the null checks in onPause and onResume
            // skip it afterwards.
            cameraController.release();
            cameraController = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cameraController != null) {
            cameraController.onPause();
        }
        unregisterMmiReceiver();

        // The new flow has no offset step, so offset is forced to pass before the combined check;
        // this also changes the field the close button reads later.
        if (newLaserFocusSupported) {
            offsetPassed = true;
        }

        // Save result
        if (xtalkPassed && offsetPassed && nearPassed && farPassed) {
            saveSingleItemTestResult(97, 1);
        } else {
            // Item 97 is saved on every pause, so a pause before all four steps pass stores the
            // fail byte for that item.
            saveSingleItemTestResult(97, 3);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered again on each resume because onPause removes it.
        registerMmiReceiver();
        if (cameraController != null) {
            cameraController.onResume();
        }
    }
}
