/*
 * Exposes two static native methods backed by the image_processing_util_jni library, which is
 * loaded during class initialization, so a missing library fails the first use of this class.
 */
package com.oplus.engineercamera.utils;

public class ImageProcessingUtilJNI {
     static {
        // 加载 JNI 库
        System.loadLibrary("image_processing_util_jni");
    }

    public static native int raw2rgb(String rawPath, int col, int row, int width, int height, String pixelFormat, String rgbPath);

    public static native byte[] raw2bmp(
            byte[] inData, int width, int height,
            int channels, int bitDepth, String input_format, String output_type
    );
}
