/*
 * Runs an OIS gyro noise test on a camera. When preview starts, it writes a calibration mode value
 * into the preview request, then scans each capture result's vendor keys for per-frame noise
 * samples, RMS and energy figures and a calibration result. Per-frame samples pile up in a list
 * that begins with a column-name row. When the first calibration result arrives, a summary row is
 * added, the whole list is written to a CSV file on external storage, and the result view is
 * updated through a Handler. The static testResult is reset when preview is done, set once by the
 * result key, and read on pause to record a pass or fail product-line flag; an exit broadcast
 * closes the activity.
 */
package com.oppo.engineermode.camera.oistest;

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
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.TextView;

import com.oplus.engineercamera.callback.CaptureCallback;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.util.ExternFunction;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CameraOisNoiseTest extends Activity {
    private static final String TAG = "CameraOisNoiseTest";

    private static final String OIS_DATA_SAVE_DIR = "ois_noise";
    private static final String OIS_DATA_SAVE_FILENAME = "ois_noise.csv";

    /**
     * UPDATE_TEST_RESULT is a Handler message code; the two TEST_RESULT values are compared with
     * testResult, which holds the first byte of the calibration result.
     */
    private static final int UPDATE_TEST_RESULT = 0;
    private static final int TEST_RESULT_FAIL = 0;
    private static final int TEST_RESULT_SUCCESS = 1;

    /**
     * These are the item id and result codes passed to saveSingleItemResult, which turns pass into
     * flag byte 1 and fail into flag byte 2.
     */
    private static final int OIS_NOISE_TEST_ITEM = 99;
    private static final int PRODUCT_LINE_TEST_PASS = 1;
    private static final int PRODUCT_LINE_TEST_FAIL = 3;

    /**
     * A value of -1 means no calibration result has been taken since the last reset in
     * onPreviewDone, and only the first result after a reset is kept.
     */
    public static int testResult = -1;

    private TextureView previewView = null;
    private CameraController cameraHelper = null;
    private TextView resultView = null;

    /**
     * Numbers the per-frame sample rows from 1; the header row carries the column name instead of
     * a number.
     */
    private int captureCount = 1;
    private List<OisNoiseParams> paramsList = null;
    private OisNoiseParams currentParams = null;
    private MmiReceiver mmiReceiver = null;

    /**
     * These hold the most recent RMS and energy values, overwritten by each result that carries
     * them; they appear only in the summary row built when the calibration result arrives.
     */
    private float rmsGyroX = 0.0f, rmsGyroY = 0.0f;
    private float rmsDpsX = 0.0f, rmsDpsY = 0.0f;
    private float energyX = 0.0f, energyY = 0.0f;

    /**
     * The Handler is created while the activity is built, so handleMessage runs on that thread and
     * can touch the TextView even though capture callbacks call it from elsewhere.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case UPDATE_TEST_RESULT:
                    // A testResult other than 0 or 1, such as -1, leaves the text unchanged.
                    if (testResult == TEST_RESULT_SUCCESS) {
                        resultView.setText(getResources().getString(R.string.test_suc));
                        resultView.setTextColor(Color.GREEN);
                    } else if (testResult == TEST_RESULT_FAIL) {
                        resultView.setText(getResources().getString(R.string.test_failed));
                        resultView.setTextColor(Color.RED);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
                                        CaptureResult partialResult) {
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            // Every key in the result is checked against the four vendor key names by substring,
            // so one result may feed several of the branches below.
            java.util.List<CaptureResult.Key<?>> allKeys = result.getKeys();
            for (CaptureResult.Key<?> key : allKeys) {
                CameraLog.debug(TAG, "onCaptureCompleted, keys : " + key);
                if (key.getName().contains("com.oplus.engineercamera.ois.gyro.noise")) {
                    CameraLog.debug(TAG, "onCaptureCompleted, has OIS_NOISE_KEY: " + key);
                    // The first four floats are taken in order as gyro x, gyro y, dps x and dps y.
                    if (result.get(key) != null && ((float[]) result.get(key)).length > 0) {
                        float gx = ((float[]) result.get(key))[0];
                        float gy = ((float[]) result.get(key))[1];
                        float dpsx = ((float[]) result.get(key))[2];
                        float dpsy = ((float[]) result.get(key))[3];

                        CameraLog.debug(TAG, "onCaptureCompleted, gx : " + gx
                                + ", gy: " + gy
                                + ", dpsx: " + dpsx
                                + ", dpsy: " + dpsy);
                        // A sample row fills only the number and the first four value columns; the
                        // p2p, RMS and energy columns stay empty strings.
                        addRecord("" + captureCount, "" + gx, "" + gy,
                                "" + dpsx, "" + dpsy,
                                "", "", "", "", "", "");
                        captureCount++;
                    }
                }

                // RMS values are only stored here, not written as a row, so that the summary row
                // can pick them up later.
                if (key.getName().contains("com.oplus.engineercamera.ois.gyro.rms")) {
                    CameraLog.debug(TAG, "onCaptureCompleted, has OIS_RMS_KEY: " + key);
                    if (result.get(key) != null && ((float[]) result.get(key)).length > 0) {
                        rmsGyroX = ((float[]) result.get(key))[0];
                        rmsGyroY = ((float[]) result.get(key))[1];
                        rmsDpsX = ((float[]) result.get(key))[2];
                        rmsDpsY = ((float[]) result.get(key))[3];
                    }
                }

                if (key.getName().contains("com.oplus.engineercamera.ois.gyro.energy")) {
                    CameraLog.debug(TAG, "onCaptureCompleted, has OIS_ENERGY_KEY: " + key);
                    if (result.get(key) != null && ((float[]) result.get(key)).length > 0) {
                        energyX = ((float[]) result.get(key))[0];
                        energyY = ((float[]) result.get(key))[1];
                        CameraLog.debug(TAG, "onCaptureCompleted, energy x: " + energyX + ", y" + energyY);
                    }
                }

                // The summary row uses whatever RMS and energy values were stored last, which may
                // come from this result or an earlier one, depending on where the keys fall in the
                // iteration.
                if (key.getName().contains("com.oplus.engineercamera.ois.calibration.result")) {
                    CameraLog.debug(TAG, "onCaptureCompleted, has OIS_CALIBRATION_RESULT: " + key);
                    if (result.get(key) != null && ((byte[]) result.get(key)).length > 0) {
                        byte resultByte = ((byte[]) result.get(key))[0];
                        // Only the first calibration result after a reset is used, so the CSV is
                        // written and the view updated once per preview session; later results are
                        // ignored.
                        if (testResult == -1) {
                            // The byte widens to an int, so byte 1 gives TEST_RESULT_SUCCESS and
                            // byte 0 gives TEST_RESULT_FAIL.
                            testResult = resultByte;
                            // The summary row takes the current captureCount as its number; for
                            // example, after samples 1 to 3 the count is 4, so the summary row is
                            // numbered 4 and holds only RMS and energy columns.
                            currentParams = new CameraOisNoiseTest.OisNoiseParams("" + captureCount, "", "", "", "",
                                    "" + rmsGyroX, "" + rmsGyroY, "" + rmsDpsX, "" + rmsDpsY
                                    , "" + energyX, "" + energyY);
                            paramsList.add(currentParams);
                            saveParamsToCsv();
                            messageHandler.sendEmptyMessage(UPDATE_TEST_RESULT);
                            CameraLog.info(TAG, "onCaptureCompleted, test result: " + testResult);
                        }
                    }
                }
            }
        }
    };

    /**
     * Only the two product-line codes write a flag; any other result value writes nothing. For
     * example, PRODUCT_LINE_TEST_FAIL (3) stores byte 2 for item 99.
     */
    private void saveSingleItemResult(int testItem, int result) {
        if (result == PRODUCT_LINE_TEST_PASS) {
            CameraLog.debug(TAG, "saveSingleItemTestResult, PASS");
            ExternFunction.setProductLineTestFlagExtraByte(testItem, (byte) 1);
        } else if (result == PRODUCT_LINE_TEST_FAIL) {
            CameraLog.debug(TAG, "saveSingleItemTestResult, FAIL");
            ExternFunction.setProductLineTestFlagExtraByte(testItem, (byte) 2);
        }
    }

    private CaptureCallback engineerCallback = new CaptureCallback() {
        @Override
        public void onBeforeOpenCamera(String cameraId) {
        }

        @Override
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder requestBuilder) {
            CameraLog.error(TAG, "onFailOpenCamera");
        }

        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder requestBuilder) {
            CameraLog.debug(TAG, "onBeforePreview");
        }

        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder requestBuilder) {
            CameraLog.debug(TAG, "onBeforeCapture");
        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder requestBuilder) {
            CameraLog.debug(TAG, "onPreviewDone");

            //set ois mode
            CaptureRequest previewRequest = requestBuilder.build();
            java.util.List<CaptureRequest.Key<?>> allKeys;
            allKeys = previewRequest.getKeys();

            // Looks through the preview request's keys for the calibration mode key, sets it on
            // the builder, then reads it back only to log it.
            for (CaptureRequest.Key key : allKeys) {
                if (key.getName().contains("com.oplus.engineercamera.ois.calibration.mode")) {
                    byte[] onEncodedData = {(byte) 0x07};
                    requestBuilder.set(key, onEncodedData);
                    int ois_mode = ((byte[]) requestBuilder.get(key))[0];
                    CameraLog.debug(TAG, "onPreviewDone, oisMode: " + ois_mode);
                }
            }
            // The controller updates the preview only after the mode value is set on the builder.
            cameraHelper.updatePreview();

            // Each preview-done starts a new session: earlier rows are dropped, numbering restarts
            // at 1, a header row goes first and testResult goes back to -1. Until this runs,
            // paramsList is null, so capture results cannot be recorded before it.
            paramsList = new ArrayList<OisNoiseParams>();
            captureCount = 1;
            addRecord("Number".toUpperCase(Locale.US), "Gyro_x_decimalism".toUpperCase(Locale.US)
                    , "Gyro_y_decimalism".toUpperCase(Locale.US),
                    "Gyro_x_dps".toUpperCase(Locale.US), "Gyro_y_dps".toUpperCase(Locale.US),
                    "Gyro_x_p2p".toUpperCase(Locale.US), "Gyro_y_p2p".toUpperCase(Locale.US),
                    "Gyro_x_RMS".toUpperCase(Locale.US), "Gyro_y_RMS".toUpperCase(Locale.US),
                    "Gyro_x_energy_max".toUpperCase(Locale.US), "Gyro_y_energy_max".toUpperCase(Locale.US));
            testResult = -1;
        }

        @Override
        public void onCaptureDone(String cameraId, CaptureRequest.Builder requestBuilder) {
            CameraLog.debug(TAG, "onCaptureDone");
        }

        @Override
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder requestBuilder) {
        }

        @Override
        public void onVideoDone(String cameraId, CaptureRequest.Builder requestBuilder) {
        }

    };

    /**
     * One CSV row with eleven string columns; an empty string leaves that column blank in the
     * file.
     */
    private class OisNoiseParams {
        public String number = "";
        public String gyroXDecimalism = "";
        public String gyroYDecimalism = "";
        public String gyroXDps = "";
        public String gyroYDps = "";
        public String gyroXP2p = "";
        public String gyroYP2p = "";
        public String gyroXRms = "";
        public String gyroYRms = "";
        public String gyroXEnergyMax = "";
        public String gyroYEnergyMax = "";

        OisNoiseParams(String num, String gyroXDeci, String gyroYDeci, String gyroXDps, String gyroYDps,
                       String xp2p, String yp2p, String xrms, String yrms, String xenergy, String yenergy) {
            number = num;
            gyroXDecimalism = gyroXDeci;
            gyroYDecimalism = gyroYDeci;
            this.gyroXDps = gyroXDps;
            this.gyroYDps = gyroYDps;
            gyroXP2p = xp2p;
            gyroYP2p = yp2p;
            gyroXRms = xrms;
            gyroYRms = yrms;
            gyroXEnergyMax = xenergy;
            gyroYEnergyMax = yenergy;
        }
    }

    /**
     * Writes every row of paramsList, header included, to one CSV file, replacing any earlier
     * file. With a null or empty list it writes nothing, and it gives up if the folder can't be
     * made. I/O errors are printed and not thrown back, so the test result is still shown even
     * when the file fails.
     */
    private void saveParamsToCsv() {
        CameraLog.info(TAG, "saveParamsResultToCsv");
        if (paramsList == null || paramsList.isEmpty()) {
            CameraLog.info(TAG, "saveParamsResultToCsv, mOisNoiseParams invalid, so return");
            return;
        }

        // The %s becomes the external storage root path, giving the root followed by
        // /ois_noise/ois_noise.csv.
        String fileName = String.format(Locale.US, "%s/" + OIS_DATA_SAVE_DIR + "/" + OIS_DATA_SAVE_FILENAME,
                Environment.getExternalStorageDirectory().getPath());
        File outFile = new File(fileName);
        if ((outFile.getParentFile() != null) && (!outFile.getParentFile().exists())) {
            if (!outFile.getParentFile().mkdirs()) {
                CameraLog.error(TAG, "saveParamsResultToCsv, mkdirs result is false, so return");
                return;
            }
        }
        // The old file is deleted first, and the writer below also opens with append set to false,
        // so the file ends up holding only this session's rows.
        if (outFile.exists()) {
            CameraLog.info(TAG, "saveParamsResultToCsv, file already exists, delete first = " + outFile.delete());
        }

        BufferedWriter bufferedWriter = null;
        try {
            FileWriter fileWriter = new FileWriter(outFile, false);
            bufferedWriter = new BufferedWriter(fileWriter);
            for (int i = 0; i < paramsList.size(); ++i) {
                // Columns are joined with commas in the same order as the header row and end with
                // a newline; values are not quoted.
                bufferedWriter.write(paramsList.get(i).number
                        + "," + paramsList.get(i).gyroXDecimalism
                        + "," + paramsList.get(i).gyroYDecimalism
                        + "," + paramsList.get(i).gyroXDps
                        + "," + paramsList.get(i).gyroYDps
                        + "," + paramsList.get(i).gyroXP2p
                        + "," + paramsList.get(i).gyroYP2p
                        + "," + paramsList.get(i).gyroXRms
                        + "," + paramsList.get(i).gyroYRms
                        + "," + paramsList.get(i).gyroXEnergyMax
                        + "," + paramsList.get(i).gyroYEnergyMax + "\n");
            }
            bufferedWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the BufferedWriter also closes the FileWriter it wraps; if the FileWriter
            // itself fails to open, there is nothing to close.
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Wraps the eleven values in one row and appends it to paramsList, so it relies on
     * onPreviewDone having created the list.
     */
    private void addRecord(String number, String gyroXDecimalism, String gyroYDecimalism, String gyroXDps, String gyroYDps,
                           String xp2p, String yp2p, String xrms, String yrms, String xenergy, String yenergy) {
        CameraOisNoiseTest.OisNoiseParams oisNoiseParams = new CameraOisNoiseTest.OisNoiseParams(number, gyroXDecimalism, gyroYDecimalism,
                gyroXDps, gyroYDps, xp2p, yp2p, xrms, yrms, xenergy, yenergy);
        paramsList.add(oisNoiseParams);
    }

    /**
     * The view is full screen and kept on. The controller gets captureCallback for capture
     * results, and engineerCallback for the open, preview and capture steps.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.camera_laser_focus_after_sale_test);
        previewView = (TextureView) findViewById(R.id.camera_preview);
        resultView = (TextView) findViewById(R.id.tv_result);
        resultView.setTextSize(24);

        // The controller is built once here, while onResume picks the camera id and starts it each
        // time the activity comes back.
        cameraHelper = new CameraController(this, previewView, null, null, captureCallback);
        cameraHelper.setCallbackListener(engineerCallback);
    }

    @Override
    protected void onDestroy() {
        if (cameraHelper != null) {
            cameraHelper.release();
            cameraHelper = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterMmiReceiver();

        if (cameraHelper != null) {
            cameraHelper.onPause();
        }

        if (CameraOisNoiseTest.testResult == 1) {
            saveSingleItemResult(OIS_NOISE_TEST_ITEM, PRODUCT_LINE_TEST_PASS);
        } else {
            saveSingleItemResult(OIS_NOISE_TEST_ITEM, PRODUCT_LINE_TEST_FAIL);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (cameraHelper != null) {
            cameraHelper.setCameraId(Camera2Characteristics.getThirdOisCameraId());
            cameraHelper.onResume();
        }
        registerMmiReceiver();
    }

    /**
     * A new receiver is created and registered on each call; it only listens for the exit action.
     */
    private void registerMmiReceiver() {
        CameraLog.debug(TAG, "registerMmiReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.oplus.engineercamera.action.EXIT");
        this.mmiReceiver = new MmiReceiver();
        this.registerReceiver(mmiReceiver, filter);
    }

    /**
     * The null check and the reset to null mean a second call without a new register does nothing.
     */
    public void unregisterMmiReceiver() {
        CameraLog.debug(TAG, "unregisterMmiRegister");
        if (mmiReceiver != null) {
            this.unregisterReceiver(mmiReceiver);
            mmiReceiver = null;
        }
    }

    /**
     * Passes each broadcast it gets to handleBroadcast, which decides what to do with it.
     */
    private class MmiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            CameraLog.debug(TAG, "onReceive, MMIReceiver, action: " + intent.getAction());

            handleBroadcast(intent);
        }
    }

    /**
     * TextUtils.equals also works when the action is null, so an intent with no action is simply
     * ignored; only the exit action closes the activity.
     */
    protected void handleBroadcast(Intent intent) {
        String intentAction = intent.getAction();
        CameraLog.debug(TAG, "handleBroadcast, action: " + intentAction);
        if (TextUtils.equals(intentAction, "com.oplus.engineercamera.action.EXIT")) {
            finish();
        }
    }
}
