/*
 * Declares two native calibration entry points; the static block loads their library when the
 * class initializes, before any call.
 */
package com.oppo.engineermode.camera.dualtest;

public class CameraDualCalibrationJNI 
{
    static //static 代码块
    {  
        System.loadLibrary("dualcalibration_jni");
    }
    
    /**
     * Passes images by name and gives each table an explicit size argument.
     */
    public static native int DoCalibrationWithRetCode(String calibConf, 
            String mainImgName, String auxImgName, 
            String outData, float[] oisTable, int oisTableSize, 
            int[] afTable,  int afTableSize,  String reportPath);
    
    public static native int DoDualCalibration(CalibParaInput input,  CalibReport out);
}
