/*
 * Loads aftersaledualcalibration_jni when the class initializes and declares two static native
 * methods. One takes image, raw, parameter and output paths plus a float matrix and an int size
 * array, and returns an int. The other returns a float for one image path.
 */
package com.oppo.engineermode.camera.aftersaledualtest;

public class CameraAfterSaleDualCalibrationJNI {
    static {
        System.loadLibrary("aftersaledualcalibration_jni");
    }

    public static native int DoCalibrationWithRetCode(String firstImagePath,
                                                      String secondImagePath,
                                                      String firstRawPath, String secondRawPath,
                                                      String paramsPath,
                                                      float[] firstMatrix, int firstMatrixSize,
                                                      int[] matrixSizes, int matrixSizesSize,
                                                      String saveImagesPath);

    public static native float getChartRatio(String imagePath);
}
