/*
 * Exposes two static native routines that take frame pixels and return int arrays. Their library
 * is loaded once, when the class initializes.
 */
package com.oppo.engineermode.camera.oistest;

public class CameraOisAlgorithmJni {

    public static native int[] calculateBlurPix(int[] yPixel, int width, int height, int initRow);

    public static native int[] detectCenterPoint(byte[] nv21Data, int width, int height);

    static {
        System.loadLibrary("ois_algorithm_jni");
    }
}
