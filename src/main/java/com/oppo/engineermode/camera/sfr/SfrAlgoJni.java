package com.oppo.engineermode.camera.sfr;

/**
 * Jni bridges for SFR algo.
 */
public class SfrAlgoJni {

    static {
        // Runs once at class load; if it fails, doSfrAlgo cannot be called.
        System.loadLibrary("sfralgo_jni");
    }

    /**
     * To run SFR algorithm.
     * @param sfrInput Input parameters.
     * @param sfrOutput Calculation result.
     * @return algorithm exit code.
     */
    public static native int doSfrAlgo(SfrAlgoInput sfrInput, SfrAlgoOutput sfrOutput);
}
