/*
 * Runs an AE sync check on up to three rear cameras in turn, by camera types 0, 2 and 6. A shutter
 * press or broadcast takes a RAW picture. The frame reaches this activity's own ImageReader on a
 * background thread, where it is dumped, converted to a bitmap and reduced by native code to an RG
 * average. An average strictly inside the allowed range is written as a five-line record and
 * flagged through a vendor request key; otherwise exposure moves by 1 ms and another picture is
 * taken. Capture results then report the write status, which switches to the next camera through
 * the main-thread handler or ends the test with pass or fail, kept in the static lastResult.
 */
package com.oppo.engineermode.camera.aesynctest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oplus.engineercamera.callback.CaptureCallback;
import com.oplus.engineercamera.utils.ImageProcessingUtilJNI;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.session.CaptureKeys;
import com.oppo.engineermode.camera.session.ComponentNames;
import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.ui.VerticalSeekBar;
import com.oppo.engineermode.camera.utils.BackupInfo;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Camera ae sync test
 */
public class CameraAeSyncTest extends Activity {
    private static final String TAG = "CameraAeSyncTest";
    /**
     * Outcome shared across instances: -1 while unknown or after a new shutter press, 1 after the
     * last camera passes, 0 after a failed write status. onPause maps 1 to a pass item result and
     * anything else to 3.
     */
    public static int lastResult = -1;
    /**
     * Exposure bounds in nanoseconds. Only the upper one is used, as the exposure seek bar
     * maximum, which the ms label shows as 200 ms.
     */
    private static final int[] exposureTimeRange = new int[] { 0, 200000000 };
    /**
     * Passed to CameraUtils.dumpHalFiles when the dump config flag is set. The third path of each
     * entry is the same file readFile later takes that camera's serial number from.
     */
    private static final BackupInfo sensorConfigs[] = {
            new BackupInfo("/mnt/vendor/persist/camera/rear_camera_SN.bin",
                    "/sdcard/rear_camera_SN.bin", "/data/engineercamera/rear_camera_SN.bin",
                    17),
            new BackupInfo("/mnt/vendor/persist/camera/rear_second_camera_SN.bin",
                    "/sdcard/rear_second_camera_SN.bin",
                    "/data/engineercamera/rear_second_camera_SN.bin",
                    17),
            new BackupInfo("/mnt/vendor/persist/camera/rear_third_camera_SN.bin",
                    "/sdcard/rear_third_camera_SN.bin",
                    "/data/engineercamera/rear_third_camera_SN.bin",
                    17) };
    /**
     * Accepted RG average bounds, both exclusive, so 196 and 212 themselves are out of range. The
     * relaxed pair replaces it in test mode.
     */
    private static final int RG_RANGE_NORMAL[] = {196, 212};
    private static final int RG_RANGE_RELAX[] = {146, 262};
    /**
     * One calibration result. saveSyncRecord writes the five fields as lines in declaration order,
     * and any field left unset keeps its default string.
     */
    private class AeSyncRecord{
        public String version = "2.0";
        public String rgAverage = "0";
        public String iso = "0";
        public String exposureTime = "0";
        public String serialNumber = "0";
    };
    /**
     * Filled in onBeforeOpenCamera from per-camera config before the reader is built. The same
     * size sizes the ImageReader, the bitmap conversion and the native average.
     */
    private int previewWidth = 0;
    private int previewHeight = 0;
    private TextureView previewView = null;
    private Button shutterButton = null;
    /**
     * Passed unchanged to raw2rgb. Nothing in this class assigns it, so it stays empty.
     */
    private String rawFormatName = "";

    private CameraController cameraController = null;
    private ImageReader imageReader = null;
    private TextView resultTextView = null;
    private MmiReceiver mmiReceiver = null;
    private Activity self = null;
    private ImageProcessingUtilJNI imageProcessor = null;
    private CameraAeSyncJNI aeSyncJni = null;

    /**
     * Resolved from cameraType and advanced together with it when a write finishes. onResume
     * reuses it to reopen the camera currently under test.
     */
    private int cameraId = 0;
    private HandlerThread backgroundThread = null;
    /**
     * Supplies the looper for the image listener, so frame copying and the native calls run off
     * the UI thread.
     */
    private Handler backgroundHandler = null;
    private int cameraType = 0;

    private String resultText = null;
    private VerticalSeekBar isoSeekBar = null;
    private VerticalSeekBar exposureSeekBar = null;
    /**
     * ISO is kept across camera switches: applyCameraConfig pushes the current value rather than
     * loading one per camera.
     */
    private int isoValue = 150;
    /**
     * Exposure in nanoseconds, loaded per camera by applyCameraConfig and stepped by 1,000,000 (1
     * ms) by the image listener.
     */
    private int exposureTime = 0;
    private TextView isoTextView = null;
    private TextView exposureTimeTextView = null;
    /**
     * Set on the first shutter click and never cleared, so every later preview-done callback
     * schedules another click.
     */
    private boolean shutterRequested = false;
    /**
     * True from the moment the record request is sent until a capture result reports status 2, 3
     * or 4. Capture results are ignored while it is false.
     */
    private boolean writingEeprom = false;
    private int rgRange[] = RG_RANGE_NORMAL;
    private TextView rgAverageTextView = null;
    // the result handler for message from others threads
    private Handler handler = new Handler() {

        // Runs on the thread that created the activity. Message 0 refreshes the result, ISO and
        // exposure labels; exposure is divided by 1E6, so 33,000,000 ns shows as 33.0 ms. An arg1
        // of 1 means the final camera passed, so the report activity opens and this one finishes.
        // Message 1 switches cameras: the old camera closes before the new type's exposure is
        // applied and the new id is opened.
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 0:
                    resultTextView.setText(resultText);
                    isoTextView.setText("" + isoValue);
                    exposureTimeTextView.setText(exposureTime / 1E6F + " ms");
                    if (1 == message.arg1) {
                        Intent transfer = new Intent();
                        transfer.setComponent(ComponentNames.modelTestResultReportComponent.clone());
                        CameraAeSyncTest.this.startActivity(transfer);
                        CameraAeSyncTest.this.finish();
                    }
                    break;

                case 1:
                    cameraController.closeCamera();
                    applyCameraConfig(cameraType);
                    cameraController.openCamera("" + cameraId);
                    break;

                default:
                    break;
            }
        }
    };

    private ImageReader.OnImageAvailableListener imageListener =
            new ImageReader.OnImageAvailableListener() {

        // Called on the background thread for each RAW frame. If acquireNextImage yields null, the
        // method returns before anything else runs. The first plane is copied into a heap array,
        // so the dump, the conversion and the native average all work from that copy.
        @Override
        public void onImageAvailable(ImageReader null_reader) {
            CameraLog.debug(TAG, "onImageAvailable, raw image avaible listener");

            Image null_image = null_reader.acquireNextImage();
            if (null == null_image) {
                CameraLog.info(TAG, "onImageAvailable, image is null, so return");
                return;
            }
            ByteBuffer buffer = null_image.getPlanes()[0].getBuffer();
            byte[] rawBytes = new byte[buffer.remaining()];
            buffer.get(rawBytes, 0, rawBytes.length);
            String rawFile = "";
            String rgbFile = "";
            // Only types 0, 2 and 6 get file names; any other type leaves both names empty.
            if (cameraType == 0) {
                rawFile = "master.raw";
                rgbFile = "master.bmp";
            } else if (cameraType == 2) {
                rawFile = "wide.raw";
                rgbFile = "wide.bmp";
            } else if (cameraType == 6) {
                rawFile = "tele.raw";
                rgbFile = "tele.bmp";
            }
            // Writes the raw bytes first, then converts that file into a bitmap of the preview
            // size. Both files go into the folder onCreate creates.
            CameraUtils.dumpPreview(rawBytes, "/sdcard/camera_ae_sync/" + rawFile);
            imageProcessor.raw2rgb("/sdcard/camera_ae_sync/" + rawFile,
                                previewWidth, previewHeight, 0, 10,
                                "/sdcard/camera_ae_sync/" + rgbFile,
                                rawFormatName);
            // The pixel data was already copied into rawBytes, so the image can be closed here.
            // Closing it returns the slot to the three-image reader. The frame came to this
            // activity's own reader, so the controller is put back in preview state here.
            null_image.close();
            cameraController.setRecordState(1);
            int calcProcess = 64;
            // The color filter arrangement stays 0 when characteristics are unavailable.
            // calcProcess is passed unchanged to the native call.
            int colorFilterArrangement = 0;
            CameraCharacteristics cc = Camera2Characteristics.getCharacteristics(cameraId);
            if (null != cc) {
                colorFilterArrangement = cc.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
            }
            final float rgAverage = aeSyncJni.CalculateRGAverage(rawBytes,
                    previewWidth, previewHeight,
                    calcProcess, colorFilterArrangement);

            // This listener runs off the UI thread, so the RG label is set through runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rgAverageTextView.setText(getString(R.string.ae_sync_rgaverage,
                            rgAverage, rgRange[0], rgRange[1]));
                }
            });
            // The comparison is strict: with the normal range an average of 205.4 is accepted,
            // while 212.0 counts as too bright.
            if (rgAverage > rgRange[0] && rgAverage < rgRange[1]) {
                //Save local
                File bin = null;
                // Each camera type maps to its own serial-number file, record file and one-element
                // data type for writeBin2Eeprom: 0 to 14, 2 to 15, 6 to 16. Other types leave bin
                // null, so filedata stays null and only the error is logged.
                int[] cameraTypeArray = null;
                byte filedata[] = null;
                AeSyncRecord record = new AeSyncRecord();
                if (cameraType == 0) {
                    // If readFile fails, serialNumber becomes null and PrintStream writes the word
                    // null on that line.
                    record.serialNumber = readFile("/data/engineercamera/rear_camera_SN.bin");
                    bin = new File("/sdcard/camera_ae_sync/master.bin");
                    cameraTypeArray = new int[] {  14 };
                } else if (2 == cameraType) {
                    record.serialNumber = readFile("/data/engineercamera/rear_second_camera_SN.bin");
                    bin = new File("/sdcard/camera_ae_sync/wide.bin");
                    cameraTypeArray = new int[] { 15 };
                } else if (6 == cameraType) {
                    record.serialNumber = readFile("/data/engineercamera/rear_third_camera_SN.bin");
                    bin = new File("/sdcard/camera_ae_sync/tele.bin");
                    cameraTypeArray = new int[] { 16 };
                }
                // Values are narrowed for the record. An average of 205.7 becomes "205", and an
                // exposure of 30,000,000 ns is stored as "30000", in microseconds.
                record.rgAverage = "" + (int)rgAverage;
                record.exposureTime = "" + exposureTime / 1000;
                record.iso = "" + isoValue;

                if (null != bin) {
                    // appendLine opens in append mode, so any older record is deleted first;
                    // otherwise the five new lines would follow the old ones.
                    if (bin.exists()) {
                        bin.delete();
                    }
                    saveSyncRecord(bin.getPath(), record);
                    // The record is read back as bytes and handed to FileUtils.writeBytes by file
                    // name only, then the vendor key is set. writingEeprom is raised after that
                    // call, and from then on onCaptureCompleted inspects results for a status.
                    filedata = CameraUtils.readFileBytes(bin.getPath());
                }
                if (filedata != null) {
                    FileUtils.writeBytes(bin.getName(), filedata, 0, filedata.length, true);
                    writeBin2Eeprom(cameraTypeArray);
                    writingEeprom = true;
                    CameraLog.debug(TAG, "onImageAvailable, write eeprom");
                } else {
                    CameraLog.debug(TAG, "onImageAvailable, bin is null, save bin to persist error");
                }
            } else {
                // Out of range, exposure moves 1 ms against the error. For example, 30 ms with an
                // average of 215 becomes 29 ms. One new picture is then requested, so each frame
                // drives one step of this loop until an average lands inside the range.
                if (rgAverage > rgRange[1]) {
                    exposureTime -= 1000000;
                } else if (rgAverage < rgRange[0]) {
                    exposureTime += 1000000;
                }
                exposureSeekBar.setProgress(exposureTime);
                cameraController.setExposureTime(exposureTime);
                // Message 0 refreshes the labels with the new exposure. arg1 stays 0, so no report
                // is opened.
                handler.sendEmptyMessage(0);
                cameraController.setCaptureBurstNum(1);
                String path = CameraUtils.newImageFilePath();
                cameraController.takePicture(path);
            }
            CameraLog.info(TAG, "onImageAvailable, end");
        }
    };

    /**
     * Controller hooks around opening, preview and capture. Only the open, capture and
     * preview-done hooks change behavior.
     */
    private CaptureCallback sessionListener = new CaptureCallback() {

        @Override
        public void onBeforePreview(String null_cameraId, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onBeforePreview");
        }

        @Override
        public void onBeforeVideo(String null_cameraId, CaptureRequest.Builder builder) {
        }

        // In test mode every still request carries the value 10 in the CaptureKeys request key.
        // Otherwise the builder is left unchanged.
        @Override
        public void onBeforeCapture(String null_cameraId, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onBeforeCapture");
            if (CameraUtils.isTestModeEnabled()) {
                builder.set(CaptureKeys.REQUEST_KEY, new int[] { 10 });
            }
        }

        @Override
        public void onBeforeOpenCamera(String null_cameraId) {
            CameraLog.debug(TAG, "onBeforeOpenCamera");
            int cameraType = Camera2Characteristics.getCameraTypeById(null_cameraId);
            String CONFIG_SIZE;
            if (cameraType == 0) {
                CONFIG_SIZE = "com.oplus.engineercamera.configure.ae.sync.rear.size";
                Size configuredSize = CameraConfig.getSize(CONFIG_SIZE);
                previewWidth = configuredSize.getWidth();
                previewHeight = configuredSize.getHeight();
            } else if (2 == cameraType) {
                CONFIG_SIZE = "com.oplus.engineercamera.configure.ae.sync.second.rear.size";
                Size configuredSize = CameraConfig.getSize(CONFIG_SIZE);
                previewWidth = configuredSize.getWidth();
                previewHeight = configuredSize.getHeight();
            } else if (6 == cameraType) {
                CONFIG_SIZE = "com.oplus.engineercamera.configure.ae.sync.third.rear.size";
                Size configuredSize = CameraConfig.getSize(CONFIG_SIZE);
                previewWidth = configuredSize.getWidth();
                previewHeight = configuredSize.getHeight();
            }

            // A second-supply sensor uses its own configured sizes
            String CONFIG_SENSOR_NAME = "com.oplus.engineercamera.configure.calibration.secondsupply.sensorname";
            String sensorName =  CameraConfig
                    .getString(CONFIG_SENSOR_NAME);
            // The second-supply check runs only when a sensor name is configured. The OTP bytes
            // are read as UTF-8, split on ';', and stripped of NUL and space characters; for
            // example "S1 ;S2" gives "S1" as the first entry. When that entry equals the
            // configured name, the alternative size keys replace the sizes chosen above.
            if (null != sensorName && sensorName.length() > 0) {
                byte[] otpData = Camera2Characteristics.getOtpData(Integer.parseInt(null_cameraId));
                String namesString = new String(otpData, StandardCharsets.UTF_8);
                CameraLog.debug(TAG, "onBeforeOpenCamera, namesString: " + namesString);
                String[] namesStringArray = namesString.split(";");
                for(int i=0; i< namesStringArray.length; i++) {
                    namesStringArray[i] = namesStringArray[i].replace("\0","");
                    namesStringArray[i] = namesStringArray[i].replace(" ","");
                    CameraLog.debug(TAG, "onBeforeOpenCamera，namesStringArray: " + namesStringArray[i]);
                }
                if (sensorName.equals(namesStringArray[0])) {
                    if (cameraType == 0) {
                        CONFIG_SIZE = "com.oplus.engineercamera.configure.ae.sync.rear_2nd.size";
                        Size configuredSize = CameraConfig.getSize(CONFIG_SIZE);
                        previewWidth = configuredSize.getWidth();
                        previewHeight = configuredSize.getHeight();
                    } else if (2 == cameraType) {
                        CONFIG_SIZE = "com.oplus.engineercamera.configure.ae.sync.second.rear_2nd.size";
                        Size configuredSize = CameraConfig.getSize(CONFIG_SIZE);
                        previewWidth = configuredSize.getWidth();
                        previewHeight = configuredSize.getHeight();
                    } else if (6 == CameraAeSyncTest.this.cameraType) {
                        CONFIG_SIZE = "com.oplus.engineercamera.configure.ae.sync.third.rear.size";
                        Size configuredSize = CameraConfig.getSize(CONFIG_SIZE);
                        previewWidth = configuredSize.getWidth();
                        previewHeight = configuredSize.getHeight();
                    }
                    CameraLog.debug(TAG, "onBeforeOpenCamera, update 2nd supply size");
                }
            }
            // The reader can hold three images at once; the listener closes each one after copying
            // it. Frames are delivered on backgroundHandler.
            imageReader = ImageReader.newInstance(previewWidth, previewHeight,
                    ImageFormat.RAW_SENSOR, 3);
            imageReader.setOnImageAvailableListener(imageListener, backgroundHandler);
            cameraController.setCaptureImageReader(imageReader);
        }

        @Override
        public void onPreviewDone(String null_arg0, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onPreviewDone");
            if (shutterRequested) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shutterButton.performClick();
                    }
                }, 3000);
            }
        }

        @Override
        public void onFailOpenCamera(String null_cameraId, CaptureRequest.Builder builder) {
            CameraLog.error(TAG, "onFailOpenCamera");
        }

        @Override
        public void onCaptureDone(String null_cameraId, CaptureRequest.Builder builder) {
            CameraLog.info(TAG, "onCaptureDone");
        }

        @Override
        public void onVideoDone(String null_arg0, CaptureRequest.Builder builder) {
        }
    };

    /**
     * Reads the whole file in 1 KB chunks, decoding each chunk with the platform charset. Any
     * exception, such as a missing file, yields null instead of text, and the stream is closed
     * either way.
     */
    private String readFile(String fileName) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fileName);
            byte[] buffer = new byte[1024];
            int len;
            StringBuilder sb = new StringBuilder("");
            while (true) {
                len = fis.read(buffer);
                if (len<=0) {
                    break;
                }
                sb.append(new String(buffer, 0, len));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Adds one line to the end of the file, creating the file if it is absent. Errors are only
     * printed, so a failed line is simply missing from the record.
     */
    private void appendLine(String recordFile, String recordString) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(recordFile, true);
            PrintStream ps = new PrintStream(fos);
            ps.println(recordString);
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private CameraCaptureSession.CaptureCallback captureCallback =
            new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureProgressed(CameraCaptureSession null_session,
                CaptureRequest null_reqeust, CaptureResult null_result) {
            CameraLog.debug(TAG, "onCaptureProgressed");
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession null_session,
                CaptureRequest null_request, TotalCaptureResult null_result) {
            CameraLog.debug(TAG, "onCaptureCompleted, mbInWritingEeprom: " + writingEeprom);
            int status = 1;
            if (writingEeprom) {
                Iterator<CaptureResult.Key<?>> iterator =
                                null_result.getKeys().iterator();
                while (iterator.hasNext()) {
                    Object object = iterator.next();
                    CaptureResult.Key key = (CaptureResult.Key)object;
                    if (key.getName().contains("com.oplus.engineercamera.eeprom.aesync.mode")){
                        int[] mTemp = (int[])null_result.get(key);
                        if(mTemp != null && mTemp.length > 0) {
                            status = mTemp[0];
                        } else {
                            continue;
                        }
                        if (2 == status) {
                            // The flag is cleared first, so results arriving before the switch are
                            // not read as another status.
                            writingEeprom = false;
                            if (cameraType == 0) {
                                cameraType = 2;
                                cameraId = Camera2Characteristics.getCameraIdByType(cameraType);
                                handler.sendEmptyMessage(1);
                            } else if (2 == cameraType) {
                                cameraType = 6;
                                cameraId = Camera2Characteristics.getCameraIdByType(cameraType);
                                handler.sendEmptyMessage(1);
                            } else if (6 == cameraType) {
                                lastResult = 1;
                                resultText = getString(R.string.pass);
                                // Pending message-0 refreshes are dropped, so the one carrying
                                // arg1 is queued last. For a pass, that message opens the report
                                // screen.
                                handler.removeMessages(0);
                                Message message = Message.obtain();
                                message.what = 0;
                                message.arg1 = lastResult;
                                handler.sendMessage(message);
                            }
                        } else if(3 == status || 4 == status){
                            writingEeprom = false;
                            lastResult = 0;
                            resultText = getString(R.string.fail);
                            handler.removeMessages(0);
                            Message message = Message.obtain();
                            message.what = 0;
                            message.arg1 = lastResult;
                            handler.sendMessage(message);
                        }
                        CameraLog.debug(TAG, "onCaptureCompleted, mCameraId: " + cameraId
                                + ", status: " + status + ", mbInWritingEeprom: " + writingEeprom);
                    }
                }
            }
        }
    };

    private void writeBin2Eeprom(int[] cameraTypeArray) {
        // Builds a request only to list the keys the current builder holds. Every key whose name
        // contains the aesync mode string is set to the given type array, and then updatePreview
        // is called with the modified builder.
        CameraLog.debug(TAG, "writeBin2Eeprom dataType: " + Arrays.toString(cameraTypeArray));
        CaptureRequest.Builder builder = cameraController.getRequestBuilder();
        CaptureRequest captureRequest = builder.build();
        Iterator<CaptureRequest.Key<?>> iterator = captureRequest.getKeys().iterator();
        while (iterator.hasNext()) {
            Object object = iterator.next();
            CaptureRequest.Key key = (CaptureRequest.Key)object;
            if (key.getName().contains("com.oplus.engineercamera.eeprom.aesync.mode")){
                try {
                    builder.set(key,cameraTypeArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                CameraLog.info(TAG, "writeBin2Eeprom, success");
            }
        }
        cameraController.updatePreview();
    }

    /**
     * setup preview for camera
     */
    private void setupPreview() {
        previewView = new TextureView(this);
        FrameLayout container = (FrameLayout) findViewById(R.id.camera_preview_layout);
        int width = CameraUtils.getScreenWidth(this);
        // The height is 4/3 of the screen width, giving a portrait 4:3 view; a width of 1080 px
        // gives 1440 px.
        int height = (int) (width / 3f * 4f);
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(width, height);
        container.addView(previewView, params);

    }

    /**
     * @description register receiver
     */
    private void registerMmiReceiver() {
        // Registered in onResume and removed in onPause, so the two external actions only act
        // while the activity is in the foreground.
        CameraLog.info(TAG, "registerMmiReceiver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.oplus.engineercamera.action.SHUTTER");
        intentFilter.addAction("com.oplus.engineercamera.action.EXIT");
        mmiReceiver = new MmiReceiver();
        registerReceiver(mmiReceiver, intentFilter);
    }

    public void startBackgroundThread() {
        // The handler ignores its messages and exists only to supply this thread's looper to the
        // image listener. onCreate starts it before the camera can open, because
        // onBeforeOpenCamera passes backgroundHandler to the reader.
        CameraLog.debug(TAG, "startBackgroundThread");
        backgroundThread = new HandlerThread("BackgroundThread");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
    }

    public void applyCameraConfig(int type) {
        // Loads the configured exposure for the given type and applies it, with the current ISO,
        // to both seek bars and the controller; an unknown type keeps the previous exposure.
        // setProgress may also fire the seek bar listeners, which set the same values again. It
        // reads both seek bars, so onCreate calls it only after they are found.
        String CONFIG_EXPOSURE_TIME_VALUE = "";
        if (type == 0) {
            CONFIG_EXPOSURE_TIME_VALUE = "com.oplus.engineercamera.configure.ae.sync.rear.exposuretime";
            exposureTime = CameraConfig.getInt(CONFIG_EXPOSURE_TIME_VALUE);
        } else if (2 == type) {
            CONFIG_EXPOSURE_TIME_VALUE = "com.oplus.engineercamera.configure.ae.sync.second.rear.exposuretime";
            exposureTime = CameraConfig.getInt(CONFIG_EXPOSURE_TIME_VALUE);
        } else if (6 == type) {
            CONFIG_EXPOSURE_TIME_VALUE = "com.oplus.engineercamera.configure.ae.sync.third.rear.exposuretime";
            exposureTime = CameraConfig.getInt(CONFIG_EXPOSURE_TIME_VALUE);
        }

        setTitle(Camera2Characteristics.getCameraTypeNameId(type));

        isoSeekBar.setProgress(isoValue);
        cameraController.setIso(isoValue);

        exposureSeekBar.setProgress(exposureTime);
        cameraController.setExposureTime(exposureTime);
    }

    protected void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        CameraLog.info(TAG, "handleBroadcast, action: " + action);

        // The shutter action behaves exactly like a tap on the button; the exit action finishes
        // the activity.
        if (TextUtils.equals(action, "com.oplus.engineercamera.action.SHUTTER")) {
            shutterButton.performClick();
        } else if (TextUtils.equals(action, "com.oplus.engineercamera.action.EXIT")) {
            finish();
        }
    }

    public void saveSyncRecord(String recordFile, AeSyncRecord record) {
        // Each field reopens the file in append mode. The line order version, RG average, ISO,
        // exposure, serial number is the record layout.
        appendLine(recordFile, record.version);
        appendLine(recordFile, record.rgAverage);
        appendLine(recordFile, record.iso);
        appendLine(recordFile, record.exposureTime);
        appendLine(recordFile, record.serialNumber);
    }

    public void stopBackgroundThread() {
        if (backgroundThread != null) {
            CameraLog.debug(TAG, "stopBackgroundThread");
            // quitSafely lets frame work already queued finish before the looper stops. Clearing
            // the fields makes a second call do nothing.
            backgroundThread.quitSafely();
            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    public void unregisterMmiReceiver() {
        CameraLog.info(TAG, "unregisterMmiRegister");
        // The null guard lets this run even when no receiver is registered.
        if (mmiReceiver != null) {
            unregisterReceiver(mmiReceiver);
            mmiReceiver = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of steps matters here. The background thread exists before the controller can
        // open the camera, the preview view exists before the controller is built on it, and the
        // seek bars are found before applyCameraConfig writes to them.
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_ae_sync_test);

        startBackgroundThread();
        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.dump.hal.file.in.app.support")) {
            CameraUtils.dumpHalFiles(sensorConfigs);
        }
        if (CameraUtils.isTestModeEnabled()) {
            // Test mode widens the accepted range to 146..262, both ends exclusive.
            rgRange = RG_RANGE_RELAX;
        }
        imageProcessor = new ImageProcessingUtilJNI();
        aeSyncJni = new CameraAeSyncJNI();

        // Output folder for the raw, bitmap and record files the image listener writes.
        File file = new File("/sdcard/camera_ae_sync/");
        if (!file.exists()) {
            file.mkdirs();
        }
        self = this;
        setupPreview();
        cameraController = new CameraController(this, previewView,
                null, null, captureCallback);
        cameraController.setCallbackListener(sessionListener);
        cameraController.setOperationMode(36904);
        // The type comes from the camera_type extra and defaults to 0, the first camera in the
        // sequence.
        cameraType = getIntent().getIntExtra("camera_type", 0);
        cameraId = Camera2Characteristics.getCameraIdByType(cameraType);

        resultTextView = (TextView) findViewById(R.id.camera_ae_sync_result);
        rgAverageTextView = (TextView) findViewById(R.id.rgaverage_tv);

        isoSeekBar = (VerticalSeekBar) findViewById(R.id.camera_iso_controller);
        isoTextView = (TextView) findViewById(R.id.iso_tv);
        int maxSensitivity = Camera2Characteristics.getPostRawSensitivityBoostMax(cameraId);
        int minSensitivity = Camera2Characteristics.getMinSensitivity(cameraId);
        // The ISO slider tops out at the value Camera2Characteristics reports for this id. The
        // minimum values read here are only logged.
        isoSeekBar.setMax(maxSensitivity);
        isoSeekBar.setProgress(isoValue);
        isoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                CameraLog.debug(TAG, "onProgressChanged, iso progress: " + progress);
                isoValue = progress;
                cameraController.setIso(isoValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        exposureSeekBar = (VerticalSeekBar) findViewById(R.id.camera_exposure_time_controller);
        exposureTimeTextView = (TextView) findViewById(R.id.exposure_time_tv);
        long maxExposureTime = Camera2Characteristics.getMaxExposureTime(cameraId);
        long minExposureTime = Camera2Characteristics.getMinExposureTime(cameraId);

        // The exposure slider spans 0 to 200 ms in nanoseconds, whatever the sensor's reported
        // limits are.
        exposureSeekBar.setMax(exposureTimeRange[1]);
        exposureSeekBar.setProgress(exposureTime);
        exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                CameraLog.debug(TAG, "onProgressChanged, exposure time progress: " + progress);
                exposureTime = progress;
                cameraController.setExposureTime(exposureTime);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                CameraLog.debug(TAG, "onStartTrackingTouch");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        CameraLog.debug(TAG, "onCreate, maxIso: " + maxSensitivity
                + ", minIso: " + minSensitivity
                + ", maxExposuerTime: " + maxExposureTime
                + ", minExposure: " + minExposureTime);

        applyCameraConfig(cameraType);

        shutterButton = (Button)findViewById(R.id.shutter_button_id);
        shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A press starts a new run: the result is reset to unknown, and shutterRequested
                // is raised so preview-done callbacks keep capturing.
                shutterRequested = true;
                lastResult = -1;
                String path = CameraUtils.newImageFilePath();
                cameraController.takePicture(path);
            }
        });
    }

    @Override
    protected void onDestroy() {
        stopBackgroundThread();
        if (null != cameraController) {
            // Dropping the reference makes the null-guarded lifecycle calls skip a released
            // controller.
            cameraController.release();
            cameraController = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterMmiReceiver();
        // Item 106 is stored as 1 on a pass and as 3 otherwise, including when the test never ran.
        if (1 == lastResult) {
            CameraUtils.saveSingleItemResult(106, 1);
        } else {
            CameraUtils.saveSingleItemResult(106, 3);
        }
        if (null != cameraController) {
            cameraController.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerMmiReceiver();
        if (null != cameraController) {
            // The id is set on every resume, so resuming after a switch reopens the camera type
            // currently being tested.
            cameraController.setCameraId("" + cameraId);
            cameraController.onResume();
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and forwards both actions
     * to handleBroadcast.
     */
    private class MmiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context null_context, Intent null_intent) {
            CameraLog.info(TAG, "MMIReceiver, onReceive action: " + null_intent.getAction());
            handleBroadcast(null_intent);
        }
    }
}
