/*
 * Loads the native accuracy library when the class is first used and exposes its depth accuracy
 * and precision check as one static method.
 */
package com.oppo.engineermode.camera.toftest;

public class TOFDepthAccuracyPrecisionTest {
    static {
        System.loadLibrary("tofdepthaccuracyverificate_jni");
    }

    public static native int TOFDepthAccuracyPrecisionTest(String expectedDepthFolder, String tofRGBDepthFolder, String tofGrayDepthFolder, int accuracyThreshold, String tofGrayPath);
}
