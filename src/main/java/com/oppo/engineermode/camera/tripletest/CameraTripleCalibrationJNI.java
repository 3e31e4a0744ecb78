/*
 * Loads the triple_calibration_jni native library when the class is first initialised and exposes
 * one static native calibration call that returns an int code.
 */
package com.oppo.engineermode.camera.tripletest;

public class CameraTripleCalibrationJNI {

    static {
        System.loadLibrary("triple_calibration_jni");
    }

    public static native int DoCalibrationWithRetCode(String rgb1CamPath, String rgb2CamPath,
            String teleCamPath,
            String tofCamPath, String depthImgPath,
            float[] rgb1CamParams,
            int photoCnt, int[] flags, int matchWidth, int matchHigth, String reportPath);
}
