/*
 * Loads tofverification_jni on first use of the class and declares its native alignment precision
 * call.
 */
package com.oppo.engineermode.camera.toftest;

public class TOFTriVerificationJNI {
    static {
        System.loadLibrary("tofverification_jni");
    }

    public static native int AlignPrecisionTest (AlignPreInput input, AlignPreReport output);
}
