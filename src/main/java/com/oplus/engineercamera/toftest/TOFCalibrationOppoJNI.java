/*
 * Loads a native library when the class is first initialized and exposes one static native call
 * that takes six file paths and returns an int.
 */
package com.oplus.engineercamera.toftest;

public class TOFCalibrationOppoJNI
{
    static
    {
        System.loadLibrary("tofcalibrationoppo_jni");
    }

    public native static int tofCalibration(String filePath1, String filePath2, String filePath3, String filePath4,
                                            String filePath5, String filePath6);

}
