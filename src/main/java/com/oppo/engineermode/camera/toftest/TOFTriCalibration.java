/*
 * Loads the tofcalibration_jni library on first use of the class and declares its single native
 * calibration call. The call takes image file names and sizes, a mode, config and temp paths, and
 * a TofCamIntrin object.
 */
package com.oppo.engineermode.camera.toftest;

public class TOFTriCalibration {
    static {
        System.loadLibrary("tofcalibration_jni");
    }

    public static native int tofDoCalibration(String directionPath,
                                    String ItemName, 
                                    String[] strFileNames,
                                    int imgWidth, 
                                    int[] imgHeight, 
                                    int fileCount, 
                                    TofCamIntrin pOutparam, 
                                    int mode, 
                                    String configPath, 
                                    String tempPath, 
                                    String buffer);
}
