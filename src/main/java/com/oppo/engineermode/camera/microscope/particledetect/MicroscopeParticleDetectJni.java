/*
 * Loads the particle detection library when the class is first initialized and exposes its one
 * native call.
 */
package com.oppo.engineermode.camera.microscope.particledetect;

/**
 * 显微镜颗粒检测.
 */
public class MicroscopeParticleDetectJni {
    static {
        System.loadLibrary("microscope_particledetect_jni");
    }

    public static native int doMicroscopeParticleDetect(byte[] dataNv21, int width, int height);
}
