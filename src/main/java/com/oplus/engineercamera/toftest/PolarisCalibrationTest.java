/*
 * Runs a factory calibration station for a depth (ToF) camera: on create it builds the capture
 * directory tree under /sdcard/tof_polaris, seeds config and stereo parameter files, and copies
 * pre-recorded data from /sdcard/tof_calibration in the background when that data is complete.
 * TofCameraController drives the preview, and its raw frames go to a decode thread that turns them
 * into rotated grayscale bitmaps for the ImageView. The capture button, the spinners and the
 * broadcast actions choose the operation mode and vendor tags and restart the camera. startCapture
 * fills calibrationInfo and captureFilePath, which onCaptureDone later reads to copy the vendor
 * capture directory to the sdcard. The calibrate button runs the native calibration for A and then
 * A+B on a serial background executor, stores each result bin in persist storage and records the
 * outcome in lastResult.
 */
package com.oplus.engineercamera.toftest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.camera.utils.OppoHalClientJNI;
import com.oppo.engineermode.util.ExternFunction;
import com.oppo.engineermode.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class PolarisCalibrationTest extends Activity implements AdapterView.OnItemSelectedListener {
    /**
     * Stays -1 until a calibration runs; runCalibration sets it to 1 when the native call returns
     * 0 and resets it to 0 on any failure it detects. Because A+B runs after A, the final value
     * reflects the A+B run. Being static, it can be read without an activity instance.
     */
    public static int lastResult = -1;
    private TofCameraController tofController = null;
    private TextureView previewView = null;
    private Button captureButton = null;
    private Button calibrateButton = null;
    private PolarisCalibrationTest.MmiReceiver mmiReceiver = null;
    private Spinner frequencySpinner = null;
    private Spinner resolutionSpinner = null;
    private Spinner modeSpinner = null;
    /**
     * Array order must match spinner positions, because onItemSelected, the capture click and
     * handleBroadcast switch on positions 0..2. The strings also become directory names, for
     * example "15MHZ" plus "_VGA" gives "15MHZ_VGA".
     */
    private String[] frequencyOptions = new String[]{"15MHZ", "60MHZ", "120MHZ"};
    private String[] resolutionOptions = new String[]{"VGA"};
    private String[] modeOptions = new String[]{"A", "A+B"};
    private ImageView calibrationImageView = null;
    private boolean firstSpinnerSelection = true;
    /**
     * Lets the first selection event from the mode spinner, delivered after onResume attaches the
     * listener, update the vendor tag without restarting the camera.
     */
    private boolean ignoreNextModeSelection = true;
    /**
     * calibrationInfo and captureFilePath are rebuilt together by startCapture and read by
     * onCaptureDone. For 60MHZ, VGA and A+B they become "60MHZ A+B" and
     * "A+B/rawdata_cec/60MHZ_VGA".
     */
    private StringBuilder calibrationInfo = new StringBuilder();
    private StringBuilder captureFilePath = new StringBuilder();
    private HandlerThread decodeThread = null;
    private Handler decodeHandler = null;
    private String pcbNumber = "";
    private AlertDialog copyDialog = null;
    private boolean copyInProgress = false;
    /**
     * Hands each raw frame to the decode thread as a message with what 1000. decodeHandler must
     * already exist when frames arrive, and onCreate ensures this by calling initDecodeThread
     * before it builds the controller.
     */
    private TofCameraController.RawFrameCallback tofFrameCallback = new TofCameraController.RawFrameCallback() {
        @Override
        public void onRawFrame(byte[] rawBytes) {
            Message msg = Message.obtain(PolarisCalibrationTest.this.decodeHandler, 1000, rawBytes);
            PolarisCalibrationTest.this.decodeHandler.sendMessage(msg);
        }
    };
    /**
     * Installed by startCapture; it only logs the first element of any int[] result whose key name
     * contains the calibration tag, and it skips null or empty arrays.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            for (CaptureResult.Key<?> key : result.getKeys()) {
                if (key.getName().contains("com.oplus.engineercamera.tof.depth.calibration") && result.get(key) != null && ((int[])result.get(key)).length > 0) {
                    CameraLog.debug("PolarisCalibrationTest", "onCaptureCompleted, tof cap mode's vendortag value: " + ((int[])result.get(key))[0]);
                }
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            CameraLog.verbose("PolarisCalibrationTest", "onCaptureProgressed");
        }
    };
    /**
     * Camera lifecycle hooks passed to the controller in onCreate; only onCaptureDone does work,
     * and the others just log.
     */
    private com.oplus.engineercamera.callback.CaptureCallback captureListener = new com.oplus.engineercamera.callback.CaptureCallback() {
        @Override
        public void onBeforeOpenCamera(String cameraId) {
            CameraLog.verbose("PolarisCalibrationTest", "onBeforeOpenCamera");
        }

        @Override
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.error("PolarisCalibrationTest", "onFailOpenCamera");
        }

        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug("PolarisCalibrationTest", "onBeforePreview");
        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug("PolarisCalibrationTest", "onPreviewDone");
        }

        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug("PolarisCalibrationTest", "onBeforeCapture");
        }

        @Override
        public void onCaptureDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug("PolarisCalibrationTest", "onCaptureDone");
            // Uses the same relative path that startCapture built, so the sdcard copy lands in one
            // of the rawdata_cec/<freq>_VGA folders that createCaptureDirectories created.
            CameraUtils.copyDirectory("/data/vendor/camera/tof_polaris/" + PolarisCalibrationTest.this.captureFilePath, "/sdcard/tof_polaris/" + PolarisCalibrationTest.this.captureFilePath);
            Toast.makeText(PolarisCalibrationTest.this.getApplication(), "/data/vendor/camera/tof_polaris/" + PolarisCalibrationTest.this.captureFilePath, 1).show();
            Toast.makeText(PolarisCalibrationTest.this.getApplication(), PolarisCalibrationTest.this.calibrationInfo + " capture success", 1).show();
        }

        @Override
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug("PolarisCalibrationTest", "onBeforeVideo");
        }

        @Override
        public void onVideoDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug("PolarisCalibrationTest", "onVideoDone");
        }
    };

    /**
     * Posts the toast to the UI thread, because runCalibration calls this from the serial executor
     * thread.
     */
    private void showToast(final String text) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PolarisCalibrationTest.this.getApplication(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Picks the config XML by mode: "a" gives ToFCalibrationConfig_A.xml and anything else gives
     * the A+B file. It passes the PCB number, the data folder (twice), the config, the report CSV
     * and stereoParams.bin to the native call. On a result of 0 it expects
     * <folder>/tof_cal_oppo_<mode>.bin, for example /sdcard/tof_polaris/A/tof_cal_oppo_a.bin, and
     * copies it to persist storage.
     */
    private void runCalibration(String calibrationFilePath, String mode) {
        TOFCalibrationOppoJNI tofCalibrationOppoJNI = new TOFCalibrationOppoJNI();
        String configFilePathA;
        String reportFilePathA;
        String stereoParamFilePathA;
        int saveResult;
        if ("a".equals(mode)) {
            this.showToast("Calibrating for A, please wait");
            configFilePathA = calibrationFilePath + "/ToFCalibrationConfig_A.xml";
            reportFilePathA = calibrationFilePath + "/ToFCalibrationReport.csv";
            stereoParamFilePathA = (new StringBuilder()).append(calibrationFilePath).append("/").append("stereoParams.bin").toString();
            // A return value of 0 counts as success; any other value only sets lastResult to 0,
            // and nothing is copied.
            saveResult = TOFCalibrationOppoJNI.tofCalibration(this.pcbNumber, calibrationFilePath, calibrationFilePath, configFilePathA, reportFilePathA, stereoParamFilePathA);
            this.showToast("TOF calibrate oppo result: " + saveResult);
            if (saveResult == 0) {
                lastResult = 1;
                // lastResult is already 1 at this point, so a missing output bin is the step that
                // turns a successful native run into a failure.
                if (!(new File(calibrationFilePath + "/tof_cal_oppo_" + mode + ".bin")).exists()) {
                    CameraLog.error("PolarisCalibrationTest", "onClick, TOFCalibrationOPPOResult is not exist, so return");
                    this.showToast("TOFCalibrationOPPOResult is not exist, save result to persist failed");
                    lastResult = 0;
                    return;
                }

                // The persist directory must exist before createNewFile below can succeed; the
                // return value of mkdirs is not checked.
                File filePathDir = new File("/mnt/vendor/persist/camera/tof/");
                if (!filePathDir.exists()) {
                    filePathDir.mkdirs();
                }

                String savePathAtPersist;
                if ("a".equals(mode)) {
                    savePathAtPersist = "/mnt/vendor/persist/camera/tof/tof_cal_oppo_a.bin";
                } else {
                    savePathAtPersist = "/mnt/vendor/persist/camera/tof/tof_cal_oppo_a+b.bin";
                }

                File file = new File(savePathAtPersist);
                // Creates an empty target file if none exists. An IOException is only printed, and
                // the persist write below is still attempted.
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                String calBinPath = (new StringBuilder()).append(calibrationFilePath).append("/tof_cal_oppo_").append(mode).append(".bin").toString();
                // First tries the HAL client write. Only if that returns false does it read the
                // bin and write it through FileUtils under the relative path
                // "tof/tof_cal_oppo_<mode>.bin". lastResult drops to 0 only when the bytes cannot
                // be read; the fallback write's outcome does not change it.
                if (!CameraUtils.writeFileToPersist(OppoHalClientJNI.getInstance(), calBinPath, savePathAtPersist)) {
                    byte[] bytes = CameraUtils.readFileBytes(calBinPath);
                    if (bytes == null) {
                        CameraLog.verbose("PolarisCalibrationTest", "onClick, tof cal bin the bytes is null");
                        lastResult = 0;
                    } else {
                        FileUtils.writeBytes("tof/tof_cal_oppo_" + mode + ".bin", bytes, 0, bytes.length, true);
                        CameraLog.verbose("PolarisCalibrationTest", "onClick, save tof_cal_oppo.bin success");
                    }
                }
            } else {
                lastResult = 0;
            }
        } else {
            // Mirrors the A branch, but uses the A+B config and always targets
            // tof_cal_oppo_a+b.bin in persist. With mode "a+b", the source is
            // /sdcard/tof_polaris/A+B/tof_cal_oppo_a+b.bin.
            this.showToast("Calibrating for A+B, please wait");
            configFilePathA = calibrationFilePath + "/ToFCalibrationConfig_A+B.xml";
            reportFilePathA = calibrationFilePath + "/ToFCalibrationReport.csv";
            stereoParamFilePathA = (new StringBuilder()).append(calibrationFilePath).append("/").append("stereoParams.bin").toString();
            saveResult = TOFCalibrationOppoJNI.tofCalibration(this.pcbNumber, calibrationFilePath, calibrationFilePath, configFilePathA, reportFilePathA, stereoParamFilePathA);
            this.showToast("TOF calibrate oppo result: " + saveResult);
            if (saveResult == 0) {
                lastResult = 1;
                if (!(new File(calibrationFilePath + "/tof_cal_oppo_" + mode + ".bin")).exists()) {
                    CameraLog.error("PolarisCalibrationTest", "onClick, TOFCalibrationOPPOResult is not exist, so return");
                    this.showToast("TOFCalibrationOPPOResult is not exist, save result to persist failed");
                    lastResult = 0;
                    return;
                }

                File filePathDir = new File("/mnt/vendor/persist/camera/tof/");
                if (!filePathDir.exists()) {
                    filePathDir.mkdirs();
                }

                String savePathAtPersist = "/mnt/vendor/persist/camera/tof/tof_cal_oppo_a+b.bin";
                File file = new File(savePathAtPersist);
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                String calBinPath = (new StringBuilder()).append(calibrationFilePath).append("/tof_cal_oppo_").append(mode).append(".bin").toString();
                // Same fallback as the A branch: a false return from the persist write leads to a
                // FileUtils write of the same bytes, and only unreadable bytes set lastResult to
                // 0.
                if (!CameraUtils.writeFileToPersist(OppoHalClientJNI.getInstance(), calBinPath, savePathAtPersist)) {
                    byte[] bytes = CameraUtils.readFileBytes(calBinPath);
                    if (bytes == null) {
                        CameraLog.verbose("PolarisCalibrationTest", "onClick, tof cal bin the bytes is null");
                        lastResult = 0;
                    } else {
                        FileUtils.writeBytes("tof/tof_cal_oppo_" + mode + ".bin", bytes, 0, bytes.length, true);
                        CameraLog.verbose("PolarisCalibrationTest", "onClick, save tof_cal_oppo.bin success");
                    }
                }
            } else {
                lastResult = 0;
            }
        }

    }

    /**
     * Runs on the CopyCalibrationTask background thread. It copies the 0, 20 and -20 position
     * folders of both A and A+B into the matching rawdata_gec folders. Setting copyInProgress
     * first tells showCopyResult that a copy took place.
     */
    private void copyCalibrationData() {
        this.copyInProgress = true;
        CameraUtils.copyDirectory("/sdcard/tof_calibration/A/0", "/sdcard/tof_polaris/A/rawdata_gec/0");
        CameraUtils.copyDirectory("/sdcard/tof_calibration/A/20", "/sdcard/tof_polaris/A/rawdata_gec/20");
        CameraUtils.copyDirectory("/sdcard/tof_calibration/A/-20", "/sdcard/tof_polaris/A/rawdata_gec/-20");
        CameraUtils.copyDirectory("/sdcard/tof_calibration/A+B/0", "/sdcard/tof_polaris/A+B/rawdata_gec/0");
        CameraUtils.copyDirectory("/sdcard/tof_calibration/A+B/20", "/sdcard/tof_polaris/A+B/rawdata_gec/20");
        CameraUtils.copyDirectory("/sdcard/tof_calibration/A+B/-20", "/sdcard/tof_polaris/A+B/rawdata_gec/-20");
    }

    /**
     * Returns true only when the root exists, each of the six position folders can be listed, and
     * none of their child directories is empty. Plain files and a position folder with no entries
     * at all both pass. For example, an empty A/0/15MHZ_VGA directory makes it return false.
     * finalMsg is only logged.
     */
    private boolean checkCalibrationFiles() {
        String finalMsg = "";
        File calibrationFilePathDual = new File("/sdcard/tof_calibration/");
        if (!calibrationFilePathDual.exists()) {
            finalMsg = "dual calibration path is no exist";
            CameraLog.error("PolarisCalibrationTest", finalMsg);
            return false;
        } else {
            File[] files = (new File("/sdcard/tof_calibration/A/0/")).listFiles();
            // listFiles returns null when the folder is missing or cannot be read, and that fails
            // the check without a log line.
            if (files == null) return false; // a missing subfolder is incomplete data
            int subPathInfoA = files.length;

            int subPathInfoAb;
            for(subPathInfoAb = 0; subPathInfoAb < subPathInfoA; ++subPathInfoAb) {
                File bin = files[subPathInfoAb];
                // Only subdirectories are inspected, and the first empty one stops the whole
                // check.
                if (bin.isDirectory() && bin.list().length == 0) {
                    finalMsg = "file of dual calibration is not complete, subpath is: A area; zero position";
                    CameraLog.error("PolarisCalibrationTest", finalMsg);
                    return false;
                }
            }

            files = (new File("/sdcard/tof_calibration/A/20/")).listFiles();
            if (files == null) return false;
            subPathInfoA = files.length;

            int subPathInfoB;
            for(subPathInfoAb = 0; subPathInfoAb < subPathInfoA; ++subPathInfoAb) {
                File bin = files[subPathInfoAb];
                if (bin.isDirectory() && bin.list().length == 0) {
                    finalMsg = "file of dual calibration is not complete, subpath is: A area; positive position";
                    CameraLog.error("PolarisCalibrationTest", finalMsg);
                    return false;
                }
            }

            files = (new File("/sdcard/tof_calibration/A/-20/")).listFiles();
            if (files == null) return false;
            subPathInfoA = files.length;

            for(subPathInfoAb = 0; subPathInfoAb < subPathInfoA; ++subPathInfoAb) {
                File bin = files[subPathInfoAb];
                if (bin.isDirectory() && bin.list().length == 0) {
                    finalMsg = "file of dual calibration is not complete, subpath is: A area; negative position";
                    CameraLog.error("PolarisCalibrationTest", finalMsg);
                    return false;
                }
            }

            files = (new File("/sdcard/tof_calibration/A+B/0/")).listFiles();
            if (files == null) return false;
            subPathInfoA = files.length;

            for(subPathInfoAb = 0; subPathInfoAb < subPathInfoA; ++subPathInfoAb) {
                File bin = files[subPathInfoAb];
                if (bin.isDirectory() && bin.list().length == 0) {
                    finalMsg = "file of dual calibration is not complete, subpath is: AB area; zero position";
                    CameraLog.error("PolarisCalibrationTest", finalMsg);
                    return false;
                }
            }

            files = (new File("/sdcard/tof_calibration/A+B/20/")).listFiles();
            if (files == null) return false;
            subPathInfoA = files.length;

            for(subPathInfoAb = 0; subPathInfoAb < subPathInfoA; ++subPathInfoAb) {
                File bin = files[subPathInfoAb];
                if (bin.isDirectory() && bin.list().length == 0) {
                    finalMsg = "file of dual calibration is not complete, subpath is: AB area; positive position";
                    CameraLog.error("PolarisCalibrationTest", finalMsg);
                    return false;
                }
            }

            files = (new File("/sdcard/tof_calibration/A+B/-20/")).listFiles();
            if (files == null) return false;
            subPathInfoA = files.length;

            for(subPathInfoB = 0; subPathInfoB < subPathInfoA; ++subPathInfoB) {
                File bin = files[subPathInfoB];
                if (bin.isDirectory() && bin.list().length == 0) {
                    finalMsg = "file of dual calibration is not complete, subpath is: AB area; negative position";
                    CameraLog.error("PolarisCalibrationTest", finalMsg);
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Can be called more than once: the thread and the handler are each created only when null.
     * The thread must be started before getLooper, or the handler could not bind to it.
     */
    private void initDecodeThread() {
        if (this.decodeThread == null) {
            this.decodeThread = new HandlerThread("decode bitmap");
            this.decodeThread.start();
        }

        if (this.decodeHandler == null) {
            this.decodeHandler = new Handler(this.decodeThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (1000 == msg.what) {
                        try {
                            // Each frame is decoded as a 1280x480 grayscale image and rotated 90
                            // degrees with filtering, which gives a 480x1280 bitmap. Any
                            // exception, for example from a buffer of the wrong size, is printed
                            // and that frame is dropped.
                            Bitmap originBitmap = CameraUtils.rawToGrayBitmap((byte[])((byte[])msg.obj), 1280, 480);
                            Matrix m = new Matrix();
                            m.setRotate(90.0F);
                            final Bitmap rotated = Bitmap.createBitmap(originBitmap, 0, 0, 1280, 480, m, true);
                            // The ImageView may only be touched from the UI thread, while this
                            // code runs on the decode looper.
                            PolarisCalibrationTest.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PolarisCalibrationTest.this.calibrationImageView.setImageBitmap(rotated);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            };
        }

    }

    /**
     * Binds each spinner to its option array. The selection listeners are attached in onResume,
     * not here, so no selection event reaches onItemSelected during setup.
     */
    private void initSpinners() {
        this.frequencySpinner = (Spinner)this.findViewById(R.id.spinner1);
        this.resolutionSpinner = (Spinner)this.findViewById(R.id.spinner2);
        this.modeSpinner = (Spinner)this.findViewById(R.id.spinner3);
        ArrayAdapter<String> frequencySpinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, this.frequencyOptions);
        frequencySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.frequencySpinner.setAdapter(frequencySpinnerAdapter);
        ArrayAdapter<String> resolutionSpinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, this.resolutionOptions);
        resolutionSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.resolutionSpinner.setAdapter(resolutionSpinnerAdapter);
        ArrayAdapter<String> modeSpinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, this.modeOptions);
        modeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.modeSpinner.setAdapter(modeSpinnerAdapter);
    }

    /**
     * Creates 2 modes × 3 frequencies under each of 4 roots (rawdata_cec and rawdata_gec/0, 20 and
     * -20), which makes 24 leaf folders, for example
     * /sdcard/tof_polaris/A+B/rawdata_gec/-20/120MHZ_VGA. The "_VGA" suffix is fixed and matches
     * the only resolution option.
     */
    private void createCaptureDirectories() {
        for (String mode : this.modeOptions) {
            for (String frequency : this.frequencyOptions) {
                File fileDir = new File("/sdcard/tof_polaris/" + mode + "/rawdata_cec/" + frequency + "_VGA");
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
            }
        }

        for (String mode : this.modeOptions) {
            for (String frequency : this.frequencyOptions) {
                File fileDir = new File("/sdcard/tof_polaris/" + mode + "/rawdata_gec/0" + "/" + frequency + "_VGA");
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
            }
        }

        for (String mode : this.modeOptions) {
            for (String frequency : this.frequencyOptions) {
                File fileDir = new File("/sdcard/tof_polaris/" + mode + "/rawdata_gec/20" + "/" + frequency + "_VGA");
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
            }
        }

        for (String mode : this.modeOptions) {
            for (String frequency : this.frequencyOptions) {
                File fileDir = new File("/sdcard/tof_polaris/" + mode + "/rawdata_gec/-20" + "/" + frequency + "_VGA");
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
            }
        }

    }

    private void initViews() {
        this.calibrationImageView = (ImageView)this.findViewById(R.id.camera_tof_preview_view);
        this.captureButton = (Button)this.findViewById(R.id.btn_cec_capture);
        this.captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Maps the frequency position to an operation mode plus a calibration vendor tag
                // value. These are the same modes as in onItemSelected, but only this path sets
                // the tag. A position outside 0..2 leaves both unchanged and still starts the
                // capture.
                switch(PolarisCalibrationTest.this.frequencySpinner.getSelectedItemPosition()) {
                    case 0:
                        PolarisCalibrationTest.this.tofController.setOperationMode(32808);
                        PolarisCalibrationTest.this.tofController.setVendorTag("com.oplus.engineercamera.tof.depth.calibration", 620);
                        break;
                    case 1:
                        PolarisCalibrationTest.this.tofController.setOperationMode(32789);
                        PolarisCalibrationTest.this.tofController.setVendorTag("com.oplus.engineercamera.tof.depth.calibration", 1020);
                        break;
                    case 2:
                        PolarisCalibrationTest.this.tofController.setOperationMode(32790);
                        PolarisCalibrationTest.this.tofController.setVendorTag("com.oplus.engineercamera.tof.depth.calibration", 1420);
                }

                PolarisCalibrationTest.this.startCapture();
            }
        });
        this.calibrateButton = (Button)this.findViewById(R.id.btn_calibrate);
        this.calibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SERIAL_EXECUTOR runs one task at a time in submission order, so repeated clicks
                // queue full A-then-A+B runs instead of overlapping them, and the native calls
                // stay off the UI thread.
                AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Runs A before A+B, so lastResult ends up reflecting the A+B run.
                        PolarisCalibrationTest.this.runCalibration("/sdcard/tof_polaris/A", "a");
                        PolarisCalibrationTest.this.runCalibration("/sdcard/tof_polaris/A+B", "a+b");
                    }
                });
            }
        });
    }

    /**
     * The two builders are always appended together, so checking only calibrationInfo is enough to
     * know that both need clearing before they are rebuilt.
     */
    private void startCapture() {
        if (this.calibrationInfo.length() > 0) {
            this.calibrationInfo.delete(0, this.calibrationInfo.length());
            this.captureFilePath.delete(0, this.captureFilePath.length());
        }

        // The selected items are the strings from the option arrays, joined into the toast text
        // and the relative capture path that onCaptureDone uses.
        this.calibrationInfo.append(this.frequencySpinner.getSelectedItem()).append(" ").append(this.modeSpinner.getSelectedItem());
        this.captureFilePath.append(this.modeSpinner.getSelectedItem()).append("/").append("rawdata_cec/");
        this.captureFilePath.append(this.frequencySpinner.getSelectedItem()).append("_").append(this.resolutionSpinner.getSelectedItem());
        this.tofController.setCaptureCallback(this.captureCallback);
        // The capture callback is set before the restart, so the restarted session reports its
        // results to captureCallback.
        this.tofController.restartCamera(13);
    }

    /**
     * Adds a TextureView sized to the full screen. onCreate must call this before constructing
     * TofCameraController, which receives previewView.
     */
    private void initTextureView() {
        int width = CameraUtils.getScreenWidth(this);
        int height = CameraUtils.getScreenHeight(this);
        FrameLayout cameraPreviewLayout = (FrameLayout)this.findViewById(R.id.camera_preview_layout);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width, height);
        this.previewView = new TextureView(this);
        cameraPreviewLayout.addView(this.previewView, param);
        CameraLog.debug("PolarisCalibrationTest", "initTextureView, width: " + width + ", height: " + height);
    }

    /**
     * Registers the eight actions that handleBroadcast understands. It is paired with
     * unregisterMmiReceiver in onPause and called from onResume, so broadcasts are handled only
     * while the activity is resumed.
     */
    private void registerMmiReceiver() {
        CameraLog.debug("PolarisCalibrationTest", "registerMmiReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.oplus.engineercamera.action.polaris_calibration_15mhz");
        filter.addAction("com.oplus.engineercamera.action.polaris_calibration_60mhz");
        filter.addAction("com.oplus.engineercamera.action.polaris_calibration_120mhz");
        filter.addAction("com.oplus.engineercamera.action.polaris_calibration_mode_a");
        filter.addAction("com.oplus.engineercamera.action.polaris_calibration_mode_ab");
        filter.addAction("com.oplus.engineercamera.action.polaris_calibration_cec_capture");
        filter.addAction("com.oplus.engineercamera.action.polaris_calibration_calibrate");
        filter.addAction("com.oplus.engineercamera.action.polaris_calibration_exit");
        this.mmiReceiver = this.new MmiReceiver();
        this.registerReceiver(this.mmiReceiver, filter);
    }

    /**
     * The null check and the cleared field make a second call do nothing instead of unregistering
     * twice.
     */
    public void unregisterMmiReceiver() {
        CameraLog.debug("PolarisCalibrationTest", "unregisterMmiRegister");
        if (this.mmiReceiver != null) {
            this.unregisterReceiver(this.mmiReceiver);
            this.mmiReceiver = null;
        }

    }

    /**
     * Each action reproduces a UI action. setSelection goes through the spinner listener, so a
     * changed selection reaches onItemSelected; capture and calibrate use performClick, so they
     * run exactly as a touch would. Unknown actions are ignored. Because the receiver is
     * registered without a handler, this runs on the main thread.
     */
    protected void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        CameraLog.debug("PolarisCalibrationTest", "handleBroadcast, action: " + action);
        if (TextUtils.equals(action, "com.oplus.engineercamera.action.polaris_calibration_15mhz")) {
            this.frequencySpinner.setSelection(0);
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.polaris_calibration_60mhz")) {
            this.frequencySpinner.setSelection(1);
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.polaris_calibration_120mhz")) {
            this.frequencySpinner.setSelection(2);
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.polaris_calibration_mode_a")) {
            this.modeSpinner.setSelection(0);
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.polaris_calibration_mode_ab")) {
            this.modeSpinner.setSelection(1);
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.polaris_calibration_cec_capture")) {
            this.captureButton.performClick();
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.polaris_calibration_calibrate")) {
            this.calibrateButton.performClick();
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.polaris_calibration_exit")) {
            this.finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(128);
        this.setContentView(R.layout.camera_polaris_tof_test);
        // The PCB number is read once here and passed to every native calibration call.
        this.pcbNumber = ExternFunction.getPCBNumber();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(this.getResources().getString(R.string.copy_calibration_data));
        builder.setCancelable(false);
        this.copyDialog = builder.create();
        this.createCaptureDirectories();
        // Config XMLs are copied from assets only when absent, so edited copies on the sdcard are
        // kept.
        File configFileDir = new File("/sdcard/tof_polaris/A/ToFCalibrationConfig_A.xml");
        if (!configFileDir.exists()) {
            CameraUtils.copyAssetFile(this, "tof_polaris_calibration_param", "ToFCalibrationConfig_A.xml", "/sdcard/tof_polaris/A/");
        }

        configFileDir = new File("/sdcard/tof_polaris/A+B/ToFCalibrationConfig_A+B.xml");
        if (!configFileDir.exists()) {
            CameraUtils.copyAssetFile(this, "tof_polaris_calibration_param", "ToFCalibrationConfig_A+B.xml", "/sdcard/tof_polaris/A+B/");
        }

        // stereoParams.bin is copied from persist into both mode folders, because runCalibration
        // passes <folder>/stereoParams.bin to the native call.
        configFileDir = new File("/sdcard/tof_polaris/A/stereoParams.bin");
        if (!configFileDir.exists()) {
            CameraUtils.copyFileChecked("/mnt/vendor/persist/camera/tof/stereoParams.bin", "/sdcard/tof_polaris/A/stereoParams.bin");
        }

        configFileDir = new File("/sdcard/tof_polaris/A+B/stereoParams.bin");
        if (!configFileDir.exists()) {
            CameraUtils.copyFileChecked("/mnt/vendor/persist/camera/tof/stereoParams.bin", "/sdcard/tof_polaris/A+B/stereoParams.bin");
        }

        // The decode thread and texture view must exist before the controller, since the
        // controller takes previewView and its frame callback posts to decodeHandler.
        this.initDecodeThread();
        this.initTextureView();
        this.tofController = new TofCameraController(this, this.previewView);
        this.tofController.setCameraId(1);
        this.tofController.setVga(true);
        this.tofController.setFrameCallback(this.tofFrameCallback);
        // The initial vendor tag value 0 matches mode spinner position 0 ("A"), which is also the
        // first selection the spinner reports.
        this.tofController.setOperationMode(32794);
        this.tofController.setCaptureListener(this.captureListener);
        this.tofController.addVendorTag("com.oplus.tofF.setabaera", 0);
        // The background copy starts only when checkCalibrationFiles finds the recorded data
        // complete; the non-cancelable dialog stays up until the copy finishes.
        boolean result = this.checkCalibrationFiles();
        if (result) {
            PolarisCalibrationTest.CopyCalibrationTask copyTask = this.new CopyCalibrationTask();
            copyTask.execute(new String[0]);
        }

        // initViews runs after the controller exists, because its click handlers call
        // tofController.
        this.initViews();
        this.initSpinners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages already queued on the decode thread finish before the looper
        // stops.
        this.decodeThread.quitSafely();
        CameraLog.info("PolarisCalibrationTest", "onDestory");
    }

    /**
     * A change in the frequency spinner sets the operation mode and restarts the camera. A change
     * in the mode spinner sets the tag to 0 for "A" or 1 for "A+B" and restarts, except on its
     * first event. The restart is a stop, a clearVendorTag and an openCamera, in that order.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int viewId = parent.getId();
        boolean needRestartCamera = true;
        if (R.id.spinner1 == viewId) {
            switch(position) {
                case 0:
                    this.tofController.setOperationMode(32808);
                    break;
                case 1:
                    this.tofController.setOperationMode(32789);
                    break;
                case 2:
                    this.tofController.setOperationMode(32790);
            }
        } else {
            // Any other spinner, including the resolution spinner, returns here without a restart.
            if (R.id.spinner3 != viewId) {
                return;
            }

            if (position == 0) {
                this.tofController.addVendorTag("com.oplus.tofF.setabaera", 0);
            } else {
                this.tofController.addVendorTag("com.oplus.tofF.setabaera", 1);
            }

            // Only the first mode event is skipped; every later one restarts the camera.
            if (this.ignoreNextModeSelection) {
                this.ignoreNextModeSelection = false;
                needRestartCamera = false;
            }
        }

        if (needRestartCamera) {
            this.tofController.stopCamera();
            this.tofController.clearVendorTag();
            this.tofController.openCamera();
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        CameraLog.info("PolarisCalibrationTest", "onPause");
        // Sets both status tags back to 0 before stopping the camera, mirroring the 1 values that
        // onResume sets.
        this.tofController.addVendorTag("com.oplus.engineercamera.tof.tri.calibration.status", 0);
        this.tofController.addVendorTag("com.oplus.engineercamera.tof.engmode", 0);
        this.tofController.stopCamera();
        this.unregisterMmiReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CameraLog.info("PolarisCalibrationTest", "onResume");
        this.tofController.addVendorTag("com.oplus.engineercamera.tof.tri.calibration.status", 1);
        this.tofController.addVendorTag("com.oplus.engineercamera.tof.engmode", 1);
        this.registerMmiReceiver();
        // Listeners are attached on every resume, and each call replaces the previous listener for
        // that spinner.
        this.frequencySpinner.setOnItemSelectedListener(this);
        this.resolutionSpinner.setOnItemSelectedListener(this);
        this.modeSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Forwards every received intent to handleBroadcast, which does the matching.
     */
    private class MmiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            CameraLog.debug("PolarisCalibrationTest", "MMIReceiver, onReceive action: " + intent.getAction());
            PolarisCalibrationTest.this.handleBroadcast(intent);
        }
    }

    /**
     * The dialog is shown in onPreExecute on the UI thread, the copy runs in doInBackground, and
     * onPostExecute dismisses the dialog on the UI thread.
     */
    private class CopyCalibrationTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            PolarisCalibrationTest.this.copyDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            return this.runCopyInBackground(params);
        }

        @Override
        protected void onProgressUpdate(Integer... integers) {
            this.publishCopyProgress(integers);
        }

        @Override
        protected void onPostExecute(String result) {
            this.showCopyResult(result);
        }

        @Override
        protected void onCancelled() {
        }

        protected String runCopyInBackground(String... params) {
            PolarisCalibrationTest.this.copyCalibrationData();
            return null;
        }

        protected void publishCopyProgress(Integer... integers) {
        }

        protected void showCopyResult(String result) {
            // copyInProgress is set by copyCalibrationData. When it is set, the dialog message
            // switches to the success text and the flag is reset before the dialog is dismissed.
            if (PolarisCalibrationTest.this.copyInProgress) {
                PolarisCalibrationTest.this.copyDialog.setMessage(PolarisCalibrationTest.this.getResources().getString(R.string.copy_calibration_data_success));
                PolarisCalibrationTest.this.copyInProgress = false;
            }

            PolarisCalibrationTest.this.copyDialog.dismiss();
        }
    }
}
