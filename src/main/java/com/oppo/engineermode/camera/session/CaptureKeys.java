package com.oppo.engineermode.camera.session;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;

/**
 * The vendor metadata keys the app reads and sets. Each name carries the app's own prefix, as its
 * config keys do.
 */
public class CaptureKeys {
    private static final String PREFIX = "com.oplus.engineercamera.";

    /** The camera's vendor type, [0] indexes the camera type names. */
    public static final CameraCharacteristics.Key<int[]> cameraTypeKey =
            new CameraCharacteristics.Key<>(PREFIX + "camera.type", int[].class);
    /** Flat width,height pairs of the JPEG sizes. */
    public static final CameraCharacteristics.Key<int[]> jpegSizesKey =
            new CameraCharacteristics.Key<>(PREFIX + "jpeg.sizes", int[].class);
    /** Flat width,height pairs of the RAW sizes. */
    public static final CameraCharacteristics.Key<int[]> rawSizesKey =
            new CameraCharacteristics.Key<>(PREFIX + "raw.sizes", int[].class);
    public static final CameraCharacteristics.Key<byte[]> otpDataKey =
            new CameraCharacteristics.Key<>(PREFIX + "otp.data", byte[].class);
    /** [0] is a packed word of 2-bit calibration fields; a field of 1 means the EEPROM data is valid. */
    public static final CameraCharacteristics.Key<int[]> eepromStateKey =
            new CameraCharacteristics.Key<>(PREFIX + "eeprom.state", int[].class);
    /** [0] is a packed word of 2-bit fields for the stereo parameters kept in persist. */
    public static final CameraCharacteristics.Key<int[]> persistStereoStateKey =
            new CameraCharacteristics.Key<>(PREFIX + "persist.stereo.state", int[].class);
    /** [0] is 1 when the flash is calibrated. */
    public static final CameraCharacteristics.Key<int[]> flashCalibrationKey =
            new CameraCharacteristics.Key<>(PREFIX + "flash.calibration", int[].class);
    public static final CameraCharacteristics.Key<float[]> zoomRangeKey =
            new CameraCharacteristics.Key<>(PREFIX + "zoom.range", float[].class);
    /** Settings the device wants in every request in test mode; copied into REQUEST_KEY. */
    public static final CameraCharacteristics.Key<int[]> CHARACTERISTIC_KEY =
            new CameraCharacteristics.Key<>(PREFIX + "request.defaults", int[].class);
    public static final CaptureRequest.Key<int[]> REQUEST_KEY =
            new CaptureRequest.Key<>(PREFIX + "request.settings", int[].class);
    /** Vendor request keys the manual test expects in every preview request (it logs a missing one). */
    public static final CaptureRequest.Key<int[]> BASE_KEY_FIRST =
            new CaptureRequest.Key<>(PREFIX + "base.first", int[].class);
    public static final CaptureRequest.Key<int[]> BASE_KEY_SECOND =
            new CaptureRequest.Key<>(PREFIX + "base.second", int[].class);
    public static final CaptureRequest.Key<int[]> BASE_KEY_THIRD =
            new CaptureRequest.Key<>(PREFIX + "base.third", int[].class);
    public static final CaptureRequest.Key<int[]> BASE_KEY_FOURTH =
            new CaptureRequest.Key<>(PREFIX + "base.fourth", int[].class);
    /** The same, expected in test mode only. */
    public static final CaptureRequest.Key<int[]> TEST_MODE_KEY_FIRST =
            new CaptureRequest.Key<>(PREFIX + "test.mode.first", int[].class);
    public static final CaptureRequest.Key<int[]> TEST_MODE_KEY_SECOND =
            new CaptureRequest.Key<>(PREFIX + "test.mode.second", int[].class);
    public static final CaptureRequest.Key<int[]> TEST_MODE_KEY_THIRD =
            new CaptureRequest.Key<>(PREFIX + "test.mode.third", int[].class);
    public static final CaptureRequest.Key<int[]> TEST_MODE_KEY_FOURTH =
            new CaptureRequest.Key<>(PREFIX + "test.mode.fourth", int[].class);
    public static final CaptureRequest.Key<int[]> TEST_MODE_KEY_FIFTH =
            new CaptureRequest.Key<>(PREFIX + "test.mode.fifth", int[].class);
    public static final CaptureRequest.Key<int[]> TEST_MODE_KEY_SIXTH =
            new CaptureRequest.Key<>(PREFIX + "test.mode.sixth", int[].class);
    /** The same, expected when the multi-camera calibration algorithm is configured. */
    public static final CaptureRequest.Key<int[]> ARCSOFT_CAL_KEY_FIRST =
            new CaptureRequest.Key<>(PREFIX + "arcsoft.cal.first", int[].class);
    public static final CaptureRequest.Key<int[]> ARCSOFT_CAL_KEY_SECOND =
            new CaptureRequest.Key<>(PREFIX + "arcsoft.cal.second", int[].class);
    /** Set to 1 in the repeating request to start the HAL's after-sale dual calibration. */
    public static final android.hardware.camera2.CaptureRequest.Key<Integer> CALIBRATION_TRIGGER =
            new android.hardware.camera2.CaptureRequest.Key<>(PREFIX + "calibration.trigger", Integer.class);
    /** The HAL's after-sale dual calibration state in each result: 4 passed, 3 failed. */
    public static final android.hardware.camera2.CaptureResult.Key<Integer> CALIBRATION_STATUS =
            new android.hardware.camera2.CaptureResult.Key<>(PREFIX + "calibration.status", Integer.class);
}
