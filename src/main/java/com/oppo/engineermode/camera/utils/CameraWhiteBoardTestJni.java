/*
 * Loads a native library when the class initializes and exposes one native white board test call.
 */
package com.oppo.engineermode.camera.utils;

public class CameraWhiteBoardTestJni {

    static {
        String path = "whiteboard_test_jni";
        System.loadLibrary(path);
    }

    public static native int doWhiteBoardTest(String path, int width, int height);

}
