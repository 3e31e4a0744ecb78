/*
 * Loads the ae_sync_jni library when the class initializes and exposes one static native method
 * that returns a float.
 */
package com.oppo.engineermode.camera.aesynctest;

public class CameraAeSyncJNI {
    static {
        System.loadLibrary("ae_sync_jni");
    }

    public static native float CalculateRGAverage(byte[] y, int width, int height,
                                                  int rValue, int gValue);
}
