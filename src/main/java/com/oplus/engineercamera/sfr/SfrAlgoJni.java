package com.oplus.engineercamera.sfr;

public class SfrAlgoJni {

    static {
        // Runs once at class initialisation; if the library is missing, first use throws
        // UnsatisfiedLinkError.
        System.loadLibrary("sfralgorithm_jni");
    }

    // Runs the native SFR algorithm on the given input and fills in the output.
    public static native int doSfrAlgo(SfrAlgoInput input, SfrAlgoOutput output);
}
