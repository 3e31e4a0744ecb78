/*
 * Loads the native calibration library when the class is first used and exposes its calibration
 * routine as one static method taking four paths.
 */
package com.oppo.engineermode.camera.toftest;

public class TOFDepthCalibrationJNI {
    static {
        System.loadLibrary("tofdepthcalibration_jni");
    }
    public static native int TOFDepthCalibrationTest(String camera_param_path, String camera_input_path,
                         String temperature_path, String camera_output_calibration_path);
}
