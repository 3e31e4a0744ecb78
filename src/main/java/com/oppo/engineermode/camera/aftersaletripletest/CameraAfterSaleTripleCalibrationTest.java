/*
 * Runs an after-sale stereo calibration for a main camera paired with either a wide (type 8) or
 * tele (type 11) camera. The flow is: open a preview, wait for a DAC code file, then push its
 * values into the preview request. Once the HAL echoes those values back, one capture produces a
 * RAW frame from each camera through two ImageReaders. When both frames are dumped, a background
 * handler thread runs the native calibration and copies the resulting stereo params file. Shared
 * flags (dacFileLoaded, dacValueUpdated, capturePending, the per-camera captured flags) order
 * these stages across the UI, camera and handler threads.
 */
package com.oppo.engineermode.camera.aftersaletripletest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.oplus.engineercamera.callback.CaptureCallback;
import com.oplus.engineercamera.utils.ImageProcessingUtilJNI;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.aftersaledualtest.CalibrationRectView;
import com.oppo.engineermode.camera.aftersaledualtest.CameraAfterSaleDualCalibrationJNI;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.session.CaptureKeys;
import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.config.ConfigDataBase;
import com.oppo.engineermode.camera.utils.AndroidTestHelper;
import com.oppo.engineermode.camera.utils.BackupInfo;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class CameraAfterSaleTripleCalibrationTest extends Activity {
    /**
     * Persisted calibration config and input-parameter files, one pair per camera pair.
     * prepareCalibrationFiles copies them into outputDir when present and falls back to bundled
     * assets otherwise.
     */
    private static final String mwCalibrationCfgPath = ConfigDataBase.primaryConfigDir + "mwCalibrationCfg.xml";
    private static final String mwInputParamPath = ConfigDataBase.primaryConfigDir + "mwInputparam.xml";
    private static final String mtCalibrationCfgPath = ConfigDataBase.primaryConfigDir + "mtCalibrationCfg.xml";
    private static final String mtInputParamPath = ConfigDataBase.primaryConfigDir + "mtInputparam.xml";

    /**
     * File table handed to CameraUtils.dumpHalFileList while message 1 polls for the DAC file. The
     * stereo-params entries carry a nested BackupInfo for the matching golden file.
     */
    private static final BackupInfo[] binFileInfos = new BackupInfo[] {
            new BackupInfo("/mnt/vendor/persist/camera/rear_camera_SN.bin", "/data/engineercamera/rear_camera_SN.bin",
                    "/sdcard/rear_camera_SN.bin", 17),
            new BackupInfo("/mnt/vendor/persist/camera/rear_second_camera_SN.bin", "/data/engineercamera/rear_second_camera_SN.bin",
                    "/sdcard/rear_second_camera_SN.bin", 17),
            new BackupInfo("/mnt/vendor/persist/camera/rear_third_camera_SN.bin", "/data/engineercamera/rear_third_camera_SN.bin",
                    "/sdcard/rear_third_camera_SN.bin", 17),
            new BackupInfo("/mnt/vendor/persist/camera/mwDAC_code.bin", "/data/engineercamera/mwDAC_code.bin", 8),
            new BackupInfo("/mnt/vendor/persist/camera/mtDAC_code.bin", "/data/engineercamera/mtDAC_code.bin", 8),
            new BackupInfo("/mnt/vendor/persist/camera/mwStereoParams_aftersale.bin", "/data/engineercamera/mwStereoParams.bin",
                    CameraUtils.getFrontPreviewWidth(), new BackupInfo("/mnt/vendor/persist/camera/mwStereoParams_golden.bin",
                    "/data/engineercamera/mwStereoParams_golden.bin", CameraUtils.getFrontPreviewWidth())),
            new BackupInfo("/mnt/vendor/persist/camera/mtStereoParams_aftersale.bin", "/data/engineercamera/mtStereoParams.bin",
                    CameraUtils.getFrontPreviewHeight(), new BackupInfo("/mnt/vendor/persist/camera/mtStereoParams_golden.bin",
                    "/data/engineercamera/mtStereoParams_golden.bin", CameraUtils.getFrontPreviewHeight())),
            };

    /**
     * Sensor RAW sizes used for the ImageReaders and for the raw2rgb conversion. onCreate fills
     * them from config, and onBeforeOpenCamera may replace them with second-supply sizes.
     */
    private int mainCameraWidth = 0;
    private int mainCameraHeight = 0;
    private int wideCameraWidth = 0;
    private int wideCameraHeight = 0;
    private int teleCameraWidth = 0;
    private int teleCameraHeight = 0;
    /**
     * The main reader always feeds mainImageListener. The second reader feeds the wide or tele
     * listener depending on cameraType.
     */
    private ImageReader mainImageReader = null;
    private ImageReader secondImageReader = null;
    private Size rearSize = null;
    private Size secondRearSize = null;
    private Size thirdRearSize = null;
    /**
     * Set when the capture button is pressed before the HAL has confirmed the DAC values.
     * captureCallback then takes the picture on the first completed frame after confirmation and
     * clears it.
     */
    private boolean capturePending = false;
    private CameraController cameraController = null;
    private TextureView previewView = null;
    private Button captureButton = null;
    private Button calculateButton = null;
    private TextView resultText = null;

    /**
     * dacFileLoaded means the DAC file was read and written into the request. dacValueUpdated
     * means a capture result reported the same values back. updateState resets both whenever the
     * camera pair changes.
     */
    private boolean dacValueUpdated = false;
    private boolean dacFileLoaded = false;

    /**
     * The DAC values sent to the HAL. Whichever of wide/tele is not part of the current pair is
     * held at 0.
     */
    private int mainDacValue = 0;
    private int wideDacValue = 0;
    private int teleDacValue = 0;

    private RadioButton mwRadioButton;
    private RadioButton mtRadioButton;

    /**
     * A single background looper runs both the calibration (what 0) and the DAC-file polling (what
     * 1), so the two never overlap.
     */
    private Handler calibrationHandler = null;
    private HandlerThread calculateThread = null;

    private String errorMessage = "";

    private CalibrationRectView chartRectView = null;

    /**
     * Each listener sets its flag after its frame is dumped. The capture button clears all three
     * so stale frames from a previous shot cannot trigger calculation.
     */
    private boolean mainCaptured = false;
    private boolean wideCaptured = false;
    private boolean teleCaptured = false;

    /**
     * Builder captured in onBeforePreview. readAndUpdateDacFromHidl writes the DAC key into it, so
     * it must be set before that method runs.
     */
    private CaptureRequest.Builder requestBuilder = null;

    /**
     * Counts DAC-file polls. The count is shared by onBeforePreview and message 1, and reset to 0
     * on success, on giving up, and in updateState.
     */
    private int retryCount = 0;
    /**
     * True when either model-test intent extra is set. In that mode results are recorded per pair
     * and setResult is called on exit.
     */
    private boolean modelTestMode = false;

    private RadioGroup cameraTypeSelector = null;
    /**
     * Camera id opened by the controller. It is resolved by type 12 when physical-id support is
     * configured, otherwise by cameraType.
     */
    private int physicalId = 0;
    // camera type 8: main + wide (mw), 11: main + tele (mt)
    private int cameraType = 0;

    /**
     * Per-pair paths chosen in updateState. The save and result names are bare file names, while
     * the others are absolute paths.
     */
    private String outputDir = null;
    private String dacCodePath = null;
    private String goldenStereoParamsPath = null;
    private String stereoParamsPath = null;
    private String stereoParamsSaveName = null;
    private String stereoParamsResultName = null;

    /**
     * Tri-state result per pair: null means not run, true means passed, false means failed.
     * onBackPressed reads these to decide whether to warn before exit.
     */
    private Boolean mwCalibrationPassed = null;
    private Boolean mtCalibrationPassed = null;
    private AlertDialog exitDialog = null;

    /**
     * True when the forbid config equals -1. onCreate then hides the mw option, marks mw as passed
     * and forces the tele pair.
     */
    private boolean mwForbidden = false;

    /**
     * Handles the main camera's RAW frame: it dumps the frame to main_0.raw, produces main_0.bmp,
     * then marks main as captured.
     */
    private ImageReader.OnImageAvailableListener mainImageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            CameraLog.info("CameraAfterSaleTripleCalibrationTest", "onImageAvailable, main image avaible listener");
            Image image = reader.acquireNextImage();
            if (image == null) {
                CameraLog.debug("CameraAfterSaleTripleCalibrationTest", "onImageAvailable, main image is null, so return");
                return;
            }

            // Only plane 0 is read, since RAW_SENSOR has a single plane. remaining() sizes the
            // copy to the whole buffer.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes, 0, bytes.length);
            CameraUtils.dumpPreview(bytes, outputDir + "main_0.raw");

            // Under the Android test helper the dumped raw is handed to dispatchResult instead of
            // being converted locally by raw2rgb.
            if (AndroidTestHelper.needAndroidTest) {
                AndroidTestHelper.dispatchResult(outputDir, "main_0.raw",
                        mainCameraWidth, mainCameraHeight, "main_0.bmp");
                CameraLog.debug("CameraAfterSaleTripleCalibrationTest", "onImageAvailable, use the raw of produce line instead");
            } else {
                ImageProcessingUtilJNI.raw2rgb(outputDir + "main_0.raw", mainCameraWidth, mainCameraHeight,
                        0, 10, outputDir + "main_0.bmp", errorMessage);
            }

            // Closing the image frees a slot in the reader, whose maxImages is 3. Without it,
            // acquireNextImage would eventually fail to get new frames.
            image.close();
            CameraLog.debug("CameraAfterSaleTripleCalibrationTest", "onImageAvailable, main image errMsg: " + errorMessage);
            mainCaptured = true;

            // Whichever of the two frames arrives second triggers the calculation. Here main
            // checks both partners because it does not know which pair is active.
            if (wideCaptured || teleCaptured) {
                calculateButton.performClick();
            }
        }
    };

    /**
     * Same dump-and-convert steps as the main listener, writing wide_0.raw and wide_0.bmp for the
     * mw pair.
     */
    private ImageReader.OnImageAvailableListener wideImageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            CameraLog.info("CameraAfterSaleTripleCalibrationTest", "onImageAvailable, wide image avaible listener");
            Image image = reader.acquireNextImage();
            if (image == null) {
                CameraLog.debug("CameraAfterSaleTripleCalibrationTest", "onImageAvailable, wide image is null, so return");
                return;
            }

            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes, 0, bytes.length);
            CameraUtils.dumpPreview(bytes, outputDir + "wide_0.raw");

            if (AndroidTestHelper.needAndroidTest) {
                AndroidTestHelper.dispatchResult(outputDir, "wide_0.raw",
                        wideCameraWidth, wideCameraHeight, "wide_0.bmp");
                CameraLog.debug("CameraAfterSaleTripleCalibrationTest", "onImageAvailable, use the raw of produce line instead");
            } else {
                ImageProcessingUtilJNI.raw2rgb(outputDir + "wide_0.raw", wideCameraWidth, wideCameraHeight,
                        0, 10, outputDir + "wide_0.bmp", errorMessage);
            }

            image.close();
            CameraLog.debug("CameraAfterSaleTripleCalibrationTest", "onImageAvailable, wide image errMsg: " + errorMessage);
            wideCaptured = true;

            // Calculation starts only if the main frame is already in. Otherwise the main listener
            // will trigger it when its frame lands.
            if (mainCaptured) {
                calculateButton.performClick();
            }
        }
    };

    /**
     * Same dump-and-convert steps as the main listener, writing tele_0.raw and tele_0.bmp for the
     * mt pair.
     */
    private ImageReader.OnImageAvailableListener teleImageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            CameraLog.info("CameraAfterSaleTripleCalibrationTest", "onImageAvailable, tele image avaible listener");
            Image image = reader.acquireNextImage();
            if (image == null) {
                CameraLog.debug("CameraAfterSaleTripleCalibrationTest", "onImageAvailable, tele image is null, so return");
                return;
            }

            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes, 0, bytes.length);
            CameraUtils.dumpPreview(bytes, outputDir + "tele_0.raw");

            if (AndroidTestHelper.needAndroidTest) {
                AndroidTestHelper.dispatchResult(outputDir, "tele_0.raw",
                        teleCameraWidth, teleCameraHeight, "tele_0.bmp");
                CameraLog.debug("CameraAfterSaleTripleCalibrationTest", "onImageAvailable, use the raw of produce line instead");
            } else {
                ImageProcessingUtilJNI.raw2rgb(outputDir + "tele_0.raw", teleCameraWidth, teleCameraHeight,
                        0, 10, outputDir + "tele_0.bmp", errorMessage);
            }

            image.close();
            CameraLog.debug("CameraAfterSaleTripleCalibrationTest", "onImageAvailable, tele image errMsg: " + errorMessage);
            teleCaptured = true;

            // As for wide: this fires only when the main frame has already been stored.
            if (mainCaptured) {
                calculateButton.performClick();
            }
        }
    };

    /**
     * Hooks into CameraController's open and preview lifecycle. It captures the request builder,
     * starts the DAC-file logic before preview, and adjusts sizes for second-supply modules before
     * open.
     */
    private class CameraCallback implements CaptureCallback {

        /**
         * Runs just before preview starts, with the builder that preview will use. A DAC file is
         * applied without updatePreview, since preview has not started yet. Otherwise the golden
         * params are copied, or polling starts.
         */
        @Override
        public void onBeforePreview(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug("CameraAfterSaleTripleCalibrationTest", "onBeforePreview");
            requestBuilder = builder;

            if (isFileExist(dacCodePath)) {
                retryCount = 0;
                readAndUpdateDacFromHidl(false);
            } else if (isFileExist(goldenStereoParamsPath)) {
                // No DAC file but golden stereo params exist, so the golden file is copied under
                // the pair's stereo-params name and a toast reports the golden pass. dacFileLoaded
                // stays false, so capture will wait as pending.
                retryCount = 0;
                if (cameraType == 8) {
                    saveBinToPersist(goldenStereoParamsPath, "mwStereoParams.bin");
                } else {
                    saveBinToPersist(goldenStereoParamsPath, "mtStereoParams.bin");
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String text = getString(R.string.camera_calibration_aftersale_mode_golden_pass);
                        Toast.makeText(CameraAfterSaleTripleCalibrationTest.this, text, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // Neither file exists yet. This starts the message-1 poll 100 ms later; removing
                // any queued message 1 first keeps only one poll chain alive.
                retryCount++;
                calibrationHandler.removeMessages(1);
                calibrationHandler.sendEmptyMessageDelayed(1, 100);
            }
        }

        @Override
        public void onFailOpenCamera(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.error("CameraAfterSaleTripleCalibrationTest", "onFailOpenCamera");
        }

        @Override
        public void onBeforeVideo(String cameraId, CaptureRequest.Builder builder) {

        }

        /**
         * In test mode each still-capture request gets the custom REQUEST_KEY set to {10}.
         */
        @Override
        public void onBeforeCapture(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug("CameraAfterSaleTripleCalibrationTest", "onBeforeCapture, rm zsl");
            if (CameraUtils.isTestModeEnabled()) {
                builder.set(CaptureKeys.REQUEST_KEY, new int[]{10});
            }
        }

        @Override
        public void onPreviewDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug("CameraAfterSaleTripleCalibrationTest", "onPreviewDone, rm zsl");

        }

        @Override
        public void onVideoDone(String cameraId, CaptureRequest.Builder builder) {

        }

        @Override
        public void onCaptureDone(String cameraId, CaptureRequest.Builder builder) {
            CameraLog.debug("CameraAfterSaleTripleCalibrationTest", "onCaptureDone");

        }

        /**
         * Detects a second-supply module by its OTP sensor names. When one is found it switches
         * the main and partner RAW sizes to the second-supply config sizes and rebuilds the
         * readers before the camera opens.
         */
        @Override
        public void onBeforeOpenCamera(String cameraId) {
            CameraLog.info("CameraAfterSaleTripleCalibrationTest", "onBeforeOpenCamera, camera type: " + cameraType
                    + ", in fact cameraId: " + cameraId);

            String secondSupplyName = CameraConfig.getString("com.oplus.engineercamera.configure.calibration.secondsupply.sensorname");
            // A missing or empty second-supply name in config means there is nothing to compare
            // against. In that case the sizes from onCreate are kept.
            if (null == secondSupplyName || secondSupplyName.length() <= 0) {
                CameraLog.error("CameraAfterSaleTripleCalibrationTest", "onBeforeOpenCamera, this project has no second supply, so return");
                return;
            }

            // the first sensor name tells whether the second supply module is mounted
            byte [] namesStringByte = Camera2Characteristics.getOtpData(Integer.parseInt(cameraId));
            String namesString = new String(namesStringByte, StandardCharsets.UTF_8);
            CameraLog.info("CameraAfterSaleTripleCalibrationTest", "namesString: " + namesString);
            // Entries are ';'-separated. Stripping NULs and spaces lets a padded OTP name such as
            // "ABC\0\0" compare equal to the config value "ABC".
            String[] namesStringArray = namesString.split(";");
            for (int i = 0; i < namesStringArray.length; i++) {
                namesStringArray[i] = namesStringArray[i].replace("\0", "");
                namesStringArray[i] = namesStringArray[i].replace(" ", "");
                CameraLog.info("CameraAfterSaleTripleCalibrationTest", "namesStringArray: " + namesStringArray[i]);
            }

            // Only the first entry is compared. If it differs, the default sizes and readers stay
            // as they are.
            if (secondSupplyName.equals(namesStringArray[0])) {
                Size rearSize2nd = CameraConfig.getSize("com.oplus.engineercamera.configure.calibration.rear_2nd.size");
                mainCameraWidth = rearSize2nd.getWidth();
                mainCameraHeight = rearSize2nd.getHeight();
                // Type 11 takes the tele size from the third rear size key, and type 8 takes the
                // wide size from the second rear 2nd-supply key.
                if (11 == cameraType) {
                    Size teleSize2nd = CameraConfig.getSize("com.oplus.engineercamera.configure.calibrate.third.rear.size");
                    teleCameraWidth = teleSize2nd.getWidth();
                    teleCameraHeight = teleSize2nd.getHeight();
                    CameraLog.info("CameraAfterSaleTripleCalibrationTest", "onBeforeOpenCamera, 2nd supply tele width: " + teleCameraWidth
                            + ", height: " + teleCameraHeight);
                } else if (8 == cameraType) {
                    Size wideSize2nd = CameraConfig.getSize("com.oplus.engineercamera.configure.calibrate.second.rear_2nd.size");
                    wideCameraWidth = wideSize2nd.getWidth();
                    wideCameraHeight = wideSize2nd.getHeight();
                    CameraLog.info("CameraAfterSaleTripleCalibrationTest", "onBeforeOpenCamera, 2nd supply wide width: " + wideCameraWidth
                            + ", height: " + wideCameraHeight);
                }
                // The readers must be rebuilt here because ImageReader dimensions are fixed at
                // creation. The size change would otherwise not reach the RAW outputs.
                initImageReaders();
            }
        }
    }

    /**
     * Watches each completed preview frame until the HAL reports the DAC values that were set. It
     * then fires any pending capture.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession captureSession, CaptureRequest request,
                                       TotalCaptureResult result) {
            // The check runs only between loading the DAC file and the first matching result, so
            // the key scan stops once confirmation is reached.
            if (dacFileLoaded && !dacValueUpdated) {
                for (CaptureResult.Key<?> key : result.getKeys()) {
                    if (key.getName().contains("com.oplus.af.dac.value")) {
                        int[] dacValue = (int[]) result.get(key);
                        // Three-element form: index 0 is main, 1 wide, 2 tele, compared by pair.
                        // Example: type 11 with mainDacValue 300 and teleDacValue 450, result
                        // [300, 0, 450] gives true. Result [300, 0, 449] stays false and is
                        // checked again next frame.
                        if (dacValue != null && dacValue.length >= 3) {
                            int mainCameraDacValue = dacValue[0];
                            int wideCameraDacValue = dacValue[1];
                            int teleCameraDacValue = dacValue[2];
                            if (cameraType == 8) {
                                dacValueUpdated = (mainCameraDacValue == mainDacValue
                                        && wideCameraDacValue == wideDacValue);
                            } else {
                                dacValueUpdated = (mainCameraDacValue == mainDacValue
                                        && teleCameraDacValue == teleDacValue);
                            }

                            CameraLog.debug("CameraAfterSaleTripleCalibrationTest", "onCaptureCompleted, mbDacValueUpdatedInHal: "
                                    + dacValueUpdated + ", mainCameraDacValue: " + mainCameraDacValue
                                    + ", wideCameraDacValue: " + wideCameraDacValue + ", teleCameraDacValue: " + teleCameraDacValue);
                        } else {
                            // Two-element form: index 0 is main and index 1 is the active partner.
                            // Any other length or a null value only logs, leaving dacValueUpdated
                            // false.
                            if (dacValue != null && dacValue.length == 2) {
                                if (cameraType == 8) {
                                    dacValueUpdated = (dacValue[0] == mainDacValue && dacValue[1] == wideDacValue);
                                } else {
                                    dacValueUpdated = (dacValue[0] == mainDacValue && dacValue[1] == teleDacValue);
                                }

                                CameraLog.debug("CameraAfterSaleTripleCalibrationTest", "onCaptureCompleted, mbDacValueUpdatedInHal: "
                                        + dacValueUpdated + ", dacValue[0]: " + dacValue[0]
                                        + ", dacValue[1]: " + dacValue[1]);
                            } else {
                                CameraLog.error("CameraAfterSaleTripleCalibrationTest", "onCaptureCompleted, get dac exception, dacValue: "
                                        + Arrays.toString(dacValue));
                            }
                        }
                        // Only the first key whose name contains the DAC-value name is examined.
                        break;
                    }
                }
            }

            // Clearing capturePending right after takePicture limits each button press to one
            // picture, even though later frames keep dacValueUpdated true.
            if (dacValueUpdated && capturePending) {
                String path = CameraUtils.newImageFilePath();
                cameraController.takePicture(path);
                capturePending = false;
            }
        }
    };

    /**
     * Copies a file's bytes to binPathDest through FileUtils.writeBytes. If the source cannot be
     * read it only logs an error.
     */
    private void saveBinToPersist(String binPathSrc,String binPathDest) {
        byte[] img = CameraUtils.readFileBytes(binPathSrc);
        if (img != null) {
            FileUtils.writeBytes(binPathDest, img, 0, img.length, true);
        } else {
            CameraLog.error("CameraAfterSaleTripleCalibrationTest", "saveBinToPersist, a certain error happens, the img is null");
        }
    }

    /**
     * Makes sure outputDir holds calibrationCfg.xml and inputparam.xml. It prefers the persisted
     * files and falls back to the given assets subdirectory.
     */
    private void prepareCalibrationFiles(String persistCfgPath, String persistInputPath, String assetsSubDir) {
        File out = new File(outputDir);
        if (!out.exists()) {
            out.mkdirs();
        }

        // An existing copy in outputDir is never overwritten. A changed persisted file therefore
        // only takes effect once the copy in outputDir is removed.
        File dstCfg = new File(outputDir + "calibrationCfg.xml");
        if (!dstCfg.exists()) {
            if (new File(persistCfgPath).exists()) {
                CameraUtils.copyFile(persistCfgPath, dstCfg.getAbsolutePath());
            } else {
                CameraLog.info("CameraAfterSaleTripleCalibrationTest", persistCfgPath + " not found! use default file");
                CameraUtils.copyAssetFile(this, assetsSubDir, "calibrationCfg.xml", outputDir);
            }
        }

        File dstInput = new File(outputDir + "inputparam.xml");
        if (!dstInput.exists()) {
            if (new File(persistInputPath).exists()) {
                CameraUtils.copyFile(persistInputPath, dstInput.getAbsolutePath());
            } else {
                CameraLog.info("CameraAfterSaleTripleCalibrationTest", persistInputPath + " not found! use default file");
                CameraUtils.copyAssetFile(this, assetsSubDir, "inputparam.xml", outputDir);
            }
        }
    }

    /**
     * Reads the pair's two DAC values from the 8-byte file and writes them into requestBuilder
     * under the vendor set-DAC key with autofocus off. With bUpdate true it also refreshes the
     * running preview.
     */
    private void readAndUpdateDacFromHidl(boolean bUpdate) {
        File dacCodeBinFile = new File(dacCodePath);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(dacCodeBinFile);
            // the DAC file holds two values: main camera first, then the wide or tele camera
            byte[] img = new byte[8];
            // A short read (fewer than 8 bytes) leaves the values and dacFileLoaded untouched, so
            // capture keeps waiting as pending.
            if (fis.read(img) == 8) {
                if (cameraType == 8) {
                    mainDacValue = CameraUtils.readIntAt0(img);
                    wideDacValue = CameraUtils.readIntAt4(img);
                    teleDacValue = 0;
                } else {
                    mainDacValue = CameraUtils.readIntAt0(img);
                    wideDacValue = 0;
                    teleDacValue = CameraUtils.readIntAt4(img);
                }
                CameraLog.info("CameraAfterSaleTripleCalibrationTest", "readAndUpdateDacFromHidl, mMainCameraDacValue: "
                        + mainDacValue + ", mWideCameraDacValue: " + wideDacValue + ", mTeleCameraDacValue: " + teleDacValue);
                // This is set before the key is written. onCaptureCompleted therefore starts
                // comparing even if the vendor key is absent from the request.
                dacFileLoaded = true;

                // Building a request only to list its keys finds the vendor set-DAC key by name,
                // because it cannot be referenced as a constant.
                for (CaptureRequest.Key<?> key : requestBuilder.build().getKeys()) {
                    if (key.getName().equals("com.oplus.af.set.dac.value")) {
                        try {
                            // Autofocus is turned off so the lens stays at the supplied DAC
                            // positions rather than being moved by AF.
                            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                            requestBuilder.set((CaptureRequest.Key<int[]>) key,
                                    new int[]{mainDacValue, wideDacValue, teleDacValue});
                            // Message 1 passes true because preview is already running.
                            // onBeforePreview passes false because the builder is applied when
                            // preview starts.
                            if (bUpdate) {
                                cameraController.updatePreview();
                            }

                            CameraLog.debug("CameraAfterSaleTripleCalibrationTest", "readAndUpdateDacFromHidl, update DAC mMainCameraDacValue: "
                                    + mainDacValue + ", mWideCameraDacValue: " + wideDacValue + ", mTeleCameraDacValue: " + teleDacValue);
                        } catch (Exception exceptionObj) {
                            exceptionObj.printStackTrace();
                        }
                    }
                }
            }
        } catch (FileNotFoundException fne) {
            CameraLog.debugWithThrowable("CameraAfterSaleTripleCalibrationTest", "readAndUpdateDacFromHidl, fail ", fne);
        } catch (IOException ioe) {
            CameraLog.debugWithThrowable("CameraAfterSaleTripleCalibrationTest", "readAndUpdateDacFromHidl, fail ", ioe);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }
    }

    /**
     * Switches every per-pair setting to cameraType: it resets DAC and poll state, picks paths,
     * prepares config files, syncs the radio selection and places the chart rectangle. It returns
     * true only when it had to change the radio selection itself.
     */
    private boolean updateState(final int checkedId) {
        // Any DAC poll chain for the previous pair is cancelled so it cannot read the new pair's
        // paths midway.
        calibrationHandler.removeMessages(1);
        int ret = -1;
        retryCount = 0;
        dacValueUpdated = false;
        dacFileLoaded = false;
        // Type 8 uses the mw set of paths and assets, and type 11 the mt set. Any other type
        // leaves the previous paths in place.
        if (cameraType == 8) {
            outputDir = "/data/engineercamera/aftersale_triple_calibration_mw/";
            dacCodePath = "/data/engineercamera/mwDAC_code.bin";
            stereoParamsPath = "/data/engineercamera/mwStereoParams.bin";
            goldenStereoParamsPath = "/data/engineercamera/mwStereoParams_golden.bin";
            stereoParamsSaveName = "mwStereoParams.bin";
            stereoParamsResultName = "mwStereoParams.bin";

            prepareCalibrationFiles(mwCalibrationCfgPath, mwInputParamPath, "aftersale/camera_triple_calibration/mw");

            // check() fires the change listener once it is installed. The listener then reopens
            // the camera for the new id, so the caller sees true and skips opening it again.
            if (checkedId != R.id.open_camera_mw) {
                cameraTypeSelector.check(R.id.open_camera_mw);
                ret = 0;
            }
        } else if (11 == cameraType) {
            outputDir = "/data/engineercamera/aftersale_triple_calibration_mt/";
            dacCodePath = "/data/engineercamera/mtDAC_code.bin";
            stereoParamsPath = "/data/engineercamera/mtStereoParams.bin";
            goldenStereoParamsPath = "/data/engineercamera/mtStereoParams_golden.bin";
            stereoParamsSaveName = "mtStereoParams.bin";
            stereoParamsResultName = "mtStereoParams.bin";

            prepareCalibrationFiles(mtCalibrationCfgPath, mtInputParamPath, "aftersale/camera_triple_calibration/mt");

            if (checkedId != R.id.open_camera_mt) {
                cameraTypeSelector.check(R.id.open_camera_mt);
                ret = 0;
            }
        }

        // The native ratio is accepted only within (0, 1]. Otherwise a ratio is derived from the
        // focus-lens config, the pair (50 for mt, 40 for mw) and the main height. Example: a
        // config of 2000 with mw and height 3000 gives 19.15 × 2000 / 40 / 3000 ≈ 0.319.
        float chartRatioFromJni = CameraAfterSaleDualCalibrationJNI.getChartRatio(outputDir + "calibrationCfg.xml");
        float chartSizeRatioInPicture = chartRatioFromJni;
        if (chartRatioFromJni <= 0 || chartRatioFromJni > 1) {
            int wideRatio = (cameraType == 11) ? 50 : 40;
            chartSizeRatioInPicture = 19.15f
                    * CameraConfig.getInt("com.oplus.engineercamera.configure.triple.calibrate.aftersale.focus.lens")
                    / wideRatio / mainCameraHeight;
        }

        // The guide rectangle is a square centred on the 4:3 preview. Example: width 1080 gives
        // height 1440. A ratio of 0.319 gives a side of about 344.7, so left ≈ 367.7 and top ≈
        // 547.7.
        int previewWidth = CameraUtils.getScreenWidth(this);
        int previewHeight = (int) ((float) previewWidth * 1.3333334F);
        float rectSize = previewWidth * chartSizeRatioInPicture;
        float left = (previewWidth - rectSize) / 2;
        float right = left + rectSize;
        float top = (previewHeight - rectSize) / 2;
        float bottom = top + rectSize;
        chartRectView.setRect(left, top, right, bottom, true);

        CameraLog.info("CameraAfterSaleTripleCalibrationTest", "updateState, chartSizeRatioInPicture: "
                + chartSizeRatioInPicture + ", charSizeRatioInPictureFromJni: " + chartRatioFromJni
                + ", rectSize: " + rectSize + ", rectLeft: " + left + ", rectRight: " + right + ", rectTop: " + top
                + ", rectBottom: " + bottom + ", previewWidth: " + previewWidth);

        return ret == 0;
    }

    /**
     * Returns whether path exists, logging an error when it does not.
     */
    private boolean isFileExist(String path) {
        File file = new File(path);
        if (!file.exists()) {
            CameraLog.error("CameraAfterSaleTripleCalibrationTest", "isFileExist, the dac code bin file is not exist. path: " + path);
            return false;
        }
        return true;
    }

    /**
     * Creates the background looper and handler once. Both null checks keep repeated calls from
     * starting a second thread.
     */
    private void initHandler() {
        if (calculateThread == null) {
            calculateThread = new HandlerThread("aftersale triple calibration calculate thread");
            calculateThread.start();
        }
        if (calibrationHandler == null) {
            calibrationHandler = new Handler(calculateThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        // run the calibration on the captured images
                        case 0: {
                            // Calibrates using the dumped frames in outputDir, the pair's config
                            // files and DAC values. On success it copies the result file, then
                            // updates the UI and re-enables the controls on the main thread.
                            CameraLog.info("CameraAfterSaleTripleCalibrationTest", "handleMessage, start to calibration");
                            int ret = 0;
                            String calibPath = outputDir + "calibrationCfg.xml";
                            String inputParamPath = outputDir + "inputparam.xml";
                            String capturedPath = outputDir;
                            String stereoParamsCaliPath = stereoParamsPath;
                            String stereoParamsOutputPath = outputDir;
                            String stereoParamsOutputName = stereoParamsSaveName;
                            // Two scales are passed together with their count. The DAC pair is
                            // ordered main first, then wide or tele, matching the layout read from
                            // the DAC file.
                            float[] scales = {1.0f, 2.0f};
                            int scaleNum = scales.length;

                            int[] dacValue = new int[]{0, 0};
                            if (cameraType == 8) {
                                dacValue[0] = mainDacValue;
                                dacValue[1] = wideDacValue;
                            } else {
                                dacValue[0] = mainDacValue;
                                dacValue[1] = teleDacValue;
                            }

                            int num = dacValue.length;

                            // setLength pads the builder with 1024 NUL characters, and insert
                            // places the finish message before them. The resulting string is the
                            // final native argument.
                            StringBuilder str = new StringBuilder();
                            str.ensureCapacity(1024);
                            str.setLength(1024);
                            str.insert(0, getResources().getString(R.string.camera_verifacation_finish));
                            ret = CameraAfterSaleDualCalibrationJNI.DoCalibrationWithRetCode(calibPath, inputParamPath, capturedPath,
                                    stereoParamsCaliPath, stereoParamsOutputPath, scales, scaleNum, dacValue, num, new String(str));

                            CameraLog.info("CameraAfterSaleTripleCalibrationTest", "handleMessage, caculate result is " + ret);

                            // A zero return code is turned into -1 if the result file in outputDir
                            // cannot be read. Otherwise the bytes are written under the pair's
                            // save name.
                            if (ret == 0) {
                                CameraLog.info("CameraAfterSaleTripleCalibrationTest", "handleMessage, saved by EngineerHidlHelper");
                                byte[] img;
                                img = CameraUtils.readFileBytes(outputDir + stereoParamsResultName);
                                if (img == null) {
                                    CameraLog.info("CameraAfterSaleTripleCalibrationTest", "handleMessage, a certain error happens, the img is null");
                                    ret = -1;
                                } else {
                                    FileUtils.writeBytes(stereoParamsOutputName, img, 0, img.length, true);
                                }
                            } else {
                                CameraLog.info("CameraAfterSaleTripleCalibrationTest", "handleMessage, caculate failed");
                            }

                            // The outcome is reported to the test helper before the UI update is
                            // posted, using the final code after the result-file check.
                            AndroidTestHelper.dispatchStatus(ret == 0);
                            final int resultCode = ret;
                            // Any nonzero code is shown after the fail text, for example "fail -1"
                            // when the result file was missing. The capture button and pair
                            // selector are re-enabled only here.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (resultCode == 0) {
                                        resultText.setText(getResources().getString(R.string.pass));
                                    } else {
                                        resultText.setText(getResources().getString(R.string.fail) + " " + resultCode);
                                    }
                                    chartRectView.setResultInfo(CameraUtils.getVerificationMessage(CameraAfterSaleTripleCalibrationTest.this, resultCode));
                                    captureButton.setEnabled(true);
                                    cameraTypeSelector.setEnabled(true);
                                    mwRadioButton.setEnabled(true);
                                    mtRadioButton.setEnabled(true);
                                    if (cameraController != null) {
                                        cameraController.setRecordState(1);
                                    }
                                }
                            });

                            // Results are stored only in model-test mode. In other modes both stay
                            // null, so onBackPressed always shows the dialog.
                            if (modelTestMode) {
                                if (cameraType == 8) {
                                    mwCalibrationPassed = (ret == 0);
                                } else {
                                    mtCalibrationPassed = (ret == 0);
                                }
                            }
                            break;
                        }

                        // look for the DAC file, falling back to the golden stereo params
                        case 1: {
                            // The same three-way choice as onBeforePreview. Here the DAC is
                            // applied with updatePreview because the preview is already live.
                            if (isFileExist(dacCodePath)) {
                                retryCount = 0;
                                readAndUpdateDacFromHidl(true);
                            } else if (isFileExist(goldenStereoParamsPath)) {
                                retryCount = 0;
                                if (cameraType == 8) {
                                    saveBinToPersist(goldenStereoParamsPath, "mwStereoParams.bin");
                                } else {
                                    saveBinToPersist(goldenStereoParamsPath, "mtStereoParams.bin");
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String text = getString(R.string.camera_calibration_aftersale_mode_golden_pass);
                                        Toast.makeText(CameraAfterSaleTripleCalibrationTest.this, text, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                retryCount++;
                                // Counting from 0, onBeforePreview's attempt makes 1, and each
                                // message adds one more. Polling stops when the count reaches 10,
                                // about 900 ms after the first miss.
                                if (retryCount < 10) {
                                    CameraLog.info("CameraAfterSaleTripleCalibrationTest", "mOppoHalClient.getHalDumpFileInThread");

                                    // When configured, the app asks for the HAL files in
                                    // binFileInfos to be dumped before polling again.
                                    if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.dump.hal.file.in.app.support")) {
                                        CameraUtils.dumpHalFileList(binFileInfos);
                                    }
                                    calibrationHandler.removeMessages(1);
                                    calibrationHandler.sendEmptyMessageDelayed(1, 100);
                                } else {
                                    // On giving up, the counter is reset and pending polls are
                                    // dropped. A toast then shows the missing DAC path through the
                                    // string's format argument.
                                    retryCount = 0;
                                    calibrationHandler.removeMessages(1);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String text = getString(R.string.camera_after_sale_triple_calibration_af_dac_file_not_exist);
                                            Toast.makeText(CameraAfterSaleTripleCalibrationTest.this,
                                                    String.format(text, dacCodePath), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                            break;
                        }
                    }
                }
            };
        }
    }

    /**
     * Adds a TextureView to the preview layout, sized to full screen width at a 4:3 portrait
     * height.
     */
    private void initPreview() {
        previewView = new TextureView(this);
        FrameLayout layout = findViewById(R.id.camera_preview_layout);

        int previewWidth = CameraUtils.getScreenWidth(this);
        // The 1.3333334 factor makes the height 4/3 of the width. Example: 1080 gives 1440.
        int previewHeight = (int) ((float) previewWidth * 1.3333334F);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(previewWidth, previewHeight);
        layout.addView(previewView, params);
    }

    /**
     * Recreates the RAW readers for the current sizes and cameraType, then registers them with the
     * controller. It uses physical sub-camera ids when that support is configured, otherwise plain
     * slots.
     */
    private void initImageReaders() {
        // Readers are closed before being replaced, so reopening the camera or calling onResume
        // does not leak the previous reader's buffers.
        if (mainImageReader != null) {
            mainImageReader.close();
        }
        mainImageReader = ImageReader.newInstance(mainCameraWidth, mainCameraHeight, ImageFormat.RAW_SENSOR, 3);
        mainImageReader.setOnImageAvailableListener(mainImageListener, null);

        String thirdPhysicalId = null;

        // The second reader is replaced only for types 8 and 11. For any other type the old reader
        // stays registered.
        if (secondImageReader != null && (8 == cameraType || 11 == cameraType)) {
            secondImageReader.close();
        }
        if (8 == cameraType) {
            secondImageReader = ImageReader.newInstance(wideCameraWidth, wideCameraHeight, ImageFormat.RAW_SENSOR, 3);
            secondImageReader.setOnImageAvailableListener(wideImageListener, null);
        } else if (11 == cameraType) {
            secondImageReader = ImageReader.newInstance(teleCameraWidth, teleCameraHeight, ImageFormat.RAW_SENSOR, 3);
            secondImageReader.setOnImageAvailableListener(teleImageListener, null);
        }

        // The main id and the partner id are taken from the logical camera's physical ids. The
        // partner is the sub id for mw and the third id for mt.
        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.dual.physicalid.support")) {
            String[] physicalIds = Camera2Characteristics.getPhysicalCameraIds("" + physicalId);
            String mainId = Camera2Characteristics.getMainPhysicalId(physicalIds);

            if (8 == cameraType) {
                thirdPhysicalId = Camera2Characteristics.getSubPhysicalId(physicalIds);
            } else if (11 == cameraType) {
                thirdPhysicalId = Camera2Characteristics.getThirdPhysicalId(physicalIds);
            }

            cameraController.setSlotConfig(mainId, mainImageReader, thirdPhysicalId, secondImageReader);
        } else {
            // Without physical-id support, the readers are assigned to the controller's slots in
            // main-then-partner order.
            cameraController.setSlotImageReaders(mainImageReader, secondImageReader);
        }
    }

    /**
     * Exits directly only when mw has passed and mt has not failed or been left unrun. Every other
     * combination shows a confirmation dialog that lists both pair results.
     */
    @Override
    public void onBackPressed() {
        String mwCalibrationResult = null;
        String mtCalibrationResult = null;
        boolean showExitDialog;
        // mw decides the initial value of showExitDialog. The mt checks can only raise it to true,
        // never clear it.
        if (mwCalibrationPassed == null) {
            mwCalibrationResult = getString(R.string.camera_after_sale_exit_dialog_msg_calibration_no);
            showExitDialog = true;
        } else if (mwCalibrationPassed) {
            mwCalibrationResult = getString(R.string.camera_after_sale_exit_dialog_msg_calibration_pass);
            showExitDialog = false;
        } else {
            mwCalibrationResult = getString(R.string.camera_after_sale_exit_dialog_msg_calibration_fail);
            showExitDialog = true;
        }

        // A passed mt leaves showExitDialog as the mw check set it.
        if (mtCalibrationPassed == null) {
            mtCalibrationResult = getString(R.string.camera_after_sale_exit_dialog_msg_calibration_no);
            showExitDialog = true;
        } else if (mtCalibrationPassed) {
            mtCalibrationResult = getString(R.string.camera_after_sale_exit_dialog_msg_calibration_pass);
        } else {
            mtCalibrationResult = getString(R.string.camera_after_sale_exit_dialog_msg_calibration_fail);
            showExitDialog = true;
        }

        // In model-test mode, leaving through the dialog sets result 80002. Leaving without the
        // dialog sets 80001.
        if (showExitDialog) {
            String msg = String.format(getString(R.string.camera_after_sale_exit_dialog_msg),
                    mwCalibrationResult, mtCalibrationResult);
            exitDialog = new AlertDialog.Builder(CameraAfterSaleTripleCalibrationTest.this)
                    .setTitle(R.string.camera_after_sale_exit_dialog_title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.camera_action_exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (modelTestMode) {
                                setResult(80002);
                            }
                            finish();
                        }
                    }).setNegativeButton(R.string.camera_cancel, null).create();
            exitDialog.show();
        } else {
            if (modelTestMode) {
                setResult(80001);
            }
            super.onBackPressed();
        }
    }

    /**
     * Sets up the fullscreen window, RAW sizes, preview, controller, buttons and handler, then
     * applies the initial pair through updateState. Several steps depend on earlier ones, as noted
     * below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_aftersale_triple_calibration_test);

        Intent intent = getIntent();
        // Either intent extra enables model-test mode.
        modelTestMode = intent.getBooleanExtra("EXTRA_MODEL_TEST", false) || intent.getBooleanExtra("DIAGNOSTIC_MODEL_TEST", false);

        File toFinePointPath = new File("/mnt/vendor/persist/camera/triple_calibration/");
        if (!toFinePointPath.exists()) {
            toFinePointPath.mkdirs();
        }

        // Default RAW sizes come from config. onBeforeOpenCamera may replace them later for
        // second-supply modules.
        rearSize = CameraConfig.getSize("com.oplus.engineercamera.configure.calibration.rear.size");
        secondRearSize = CameraConfig.getSize("com.oplus.engineercamera.configure.calibrate.second.rear.size");
        thirdRearSize = CameraConfig.getSize("com.oplus.engineercamera.configure.calibrate.third.rear.size");
        mainCameraWidth = rearSize.getWidth();
        mainCameraHeight = rearSize.getHeight();
        wideCameraWidth = secondRearSize.getWidth();
        wideCameraHeight = secondRearSize.getHeight();
        teleCameraWidth = thirdRearSize.getWidth();
        teleCameraHeight = thirdRearSize.getHeight();

        initPreview();

        resultText = findViewById(R.id.tri_camera_calibration_result);

        // The controller needs previewView, so initPreview must run first. captureCallback is
        // passed here, and that is where DAC confirmation and pending captures are handled.
        cameraController = new CameraController(this, previewView, null, null, captureCallback);
        cameraController.setCallbackListener(new CameraCallback());

        chartRectView = findViewById(R.id.chart_frame);
        // Operation mode passed to the controller before any camera is opened.
        int modeMm = 32809;

        cameraController.setOperationMode(modeMm);
        // The pair comes from the camera_type extra and defaults to 8 (mw).
        cameraType = intent.getIntExtra("camera_type", 8);

        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.dual.physicalid.support")) {
            physicalId = Camera2Characteristics.getCameraIdByType(12);
        } else {
            physicalId = Camera2Characteristics.getCameraIdByType(cameraType);
        }

        captureButton = findViewById(R.id.tof_calibrate_middle_capture);
        // Locks the controls and clears the previous result and frame flags. It then captures at
        // once if the DAC values are confirmed, or defers through capturePending.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureButton.setEnabled(false);
                cameraTypeSelector.setEnabled(false);
                mwRadioButton.setEnabled(false);
                mtRadioButton.setEnabled(false);
                chartRectView.setResultInfo(null);
                mainCaptured = false;
                wideCaptured = false;
                teleCaptured = false;
                if (dacValueUpdated) {
                    cameraController.takePicture(outputDir + "M.jpg");
                } else {
                    capturePending = true;
                }
            }
        });

        calculateButton = findViewById(R.id.tof_calibrate_calculation);
        // Starts calibration on the handler thread. It is also clicked from the image listeners
        // once both frames are in. Dropping a queued message 0 first keeps a single calculation
        // queued.
        calculateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultText.setText(getResources().getString(R.string.camera_calibration_result));
                calibrationHandler.removeMessages(0);
                calibrationHandler.sendEmptyMessage(0);
            }
        });

        // This must come before updateState, which uses calibrationHandler.
        initHandler();

        cameraTypeSelector = findViewById(R.id.camera_type_selector);
        mwRadioButton = findViewById(R.id.open_camera_mw);
        mtRadioButton = findViewById(R.id.open_camera_mt);
        // The selector and radio buttons must be looked up before updateState, since it may call
        // check() on them.
        mwForbidden = CameraConfig.getInt("com.oplus.engineercamera.configure.triple.calibrate.aftersale.forbid") == -1;
        if (mwForbidden) {
            mwRadioButton.setVisibility(View.GONE);
            mwCalibrationPassed = true;

            cameraType = 11;
            if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.dual.physicalid.support")) {
                physicalId = Camera2Characteristics.getCameraIdByType(12);
            } else {
                physicalId = Camera2Characteristics.getCameraIdByType(cameraType);
            }
        }
        // The listener is not yet installed, so the check() inside updateState only syncs the
        // radio selection. The camera is opened later by onResume.
        updateState(-1);

        // On a pair change the camera is closed, and the pair and id are recomputed. It is
        // reopened here unless updateState re-checked a button, in which case the nested callback
        // reopens it.
        cameraTypeSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                cameraController.closeCamera();
                if (checkedId == R.id.open_camera_mw) {
                    cameraType = 8;
                } else if (checkedId == R.id.open_camera_mt) {
                    cameraType = 11;
                }

                if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.dual.physicalid.support")) {
                    physicalId = Camera2Characteristics.getCameraIdByType(12);
                } else {
                    physicalId = Camera2Characteristics.getCameraIdByType(cameraType);
                }

                if (!updateState(checkedId)) {
                    initImageReaders();
                    cameraController.setCameraId("" + physicalId);
                    cameraController.onResume();
                }
            }
        });

        // Removing the existing DAC files means the existence checks in onBeforePreview and
        // message 1 succeed only once a file appears after this point.
        if (!CameraUtils.isTestModeEnabled()
                || CameraConfig.getBoolean("com.oplus.engineercamera.configure.dump.hal.file.in.app.support")) {
            if (isFileExist("/data/engineercamera/mwDAC_code.bin")) {
                CameraUtils.deleteFile(new File("/data/engineercamera/mwDAC_code.bin"));
            }
            if (isFileExist("/data/engineercamera/mtDAC_code.bin")) {
                CameraUtils.deleteFile(new File("/data/engineercamera/mtDAC_code.bin"));
            }
        }

        AndroidTestHelper.readAndroidTestFlag(getIntent());
    }

    /**
     * Stops the handler thread and releases the dialog, controller and readers.
     */
    @Override
    protected void onDestroy() {
        if (calculateThread != null) {
            // quitSafely still runs messages that are already due but discards delayed polls.
            // Nulling the handler marks it as gone.
            calculateThread.quitSafely();
            calculateThread = null;
            calibrationHandler = null;
        }

        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }

        // The controller is released before the readers it writes into are closed.
        if (cameraController != null) {
            cameraController.release();
            cameraController = null;
        }

        if (mainImageReader != null) {
            mainImageReader.close();
            mainImageReader = null;
        }

        if (secondImageReader != null) {
            secondImageReader.close();
            secondImageReader = null;
        }
        super.onDestroy();
    }

    /**
     * Lets the controller stop the camera while the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (cameraController != null) {
            cameraController.onPause();
        }
    }

    /**
     * Rebuilds the readers and reopens the camera with the current id on every resume. This is
     * also how the camera is first opened after onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        CameraLog.info("CameraAfterSaleTripleCalibrationTest", "onResume");
        if (cameraController != null) {
            initImageReaders();
            cameraController.setCameraId("" + physicalId);
            cameraController.onResume();
        }
    }
}
