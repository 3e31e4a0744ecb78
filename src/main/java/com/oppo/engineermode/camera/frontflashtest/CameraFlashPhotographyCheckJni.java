/*
 * Declares the native front-flash image check, loaded from the flashphotographycheck_jni library
 * on class initialization.
 */
package com.oppo.engineermode.camera.frontflashtest;

public class CameraFlashPhotographyCheckJni {
    static {
        System.loadLibrary("flashphotographycheck_jni");
    }
    public static native int FlashPhotographyCheck(String imagePath,int cameraId, byte[] yuv, int width, int height);
}
