package com.oppo.engineermode.camera.sfr;

/**
 * Output params for SFR algo.
 */
public class SfrAlgoOutput {

    /**
     * Each field starts null, so callers must check it before use.
     */
    public String mMsg = null;
    public String mCropFilePath = null;
    public String mCropCheckFilePath = null;
}
