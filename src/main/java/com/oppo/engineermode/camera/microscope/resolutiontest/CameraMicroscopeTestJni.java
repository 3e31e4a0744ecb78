/*
 * Loads the resolution test library on first use of the class and exposes its one native verify
 * call.
 */
package com.oppo.engineermode.camera.microscope.resolutiontest;

/**
 * 显微镜分辨率测试.
 */
public class CameraMicroscopeTestJni {
    static {
        System.loadLibrary("microscope_resolution_jni");
    }

    public static native int verify(byte[] yData, int width, int height, boolean isRawData,
                                    int[] distanceThresholds, int[] result);
}
