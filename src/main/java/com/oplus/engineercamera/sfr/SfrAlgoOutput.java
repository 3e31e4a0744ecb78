/*
 * Result strings filled in by the native SFR routine; each starts empty, not null.
 */
package com.oplus.engineercamera.sfr;

public class SfrAlgoOutput {
    public String mMsg = "";
    public String mCropFilePath = "";
    public String mCropCheckFilePath = "";
}
