/*
 * Loads triple_verification_jni on class initialisation and exposes the native alignment test.
 */
package com.oppo.engineermode.camera.tripletest;

public class CameraTripleVerificationJNI {

    static {
        System.loadLibrary("triple_verification_jni");
    }

    public static native int AlignPrecisionTest(AlignPreInput input, AlignPreReport report);

}
