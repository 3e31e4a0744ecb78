/*
 * Plain holder for the inputs of the native alignment-precision test: image file paths per camera,
 * focus codes, OIS offsets, a test type, config and report paths and stereo parameters. Every
 * field starts null or zero, and the whole object is passed to
 * CameraTripleVerificationJNI.AlignPrecisionTest.
 */
package com.oppo.engineermode.camera.tripletest;

public class AlignPreInput {

    public String szRgb1CamFile = null;
    public String szRgb2camFile = null;
    public String szTeleCamFile = null;
    public String szTofCamFile = null;
    public String szDepthImgFile = null;
    public int nTofImgCnt = 0;
    public int nRGB1AFCode = 0;
    public int nRGB2AFCode = 0;
    public int nTELEAFCode = 0;
    public int RGB1OIS_x = 0;
    public int RGB1OIS_y = 0;
    public int teleOIS_x = 0;
    public int teleOIS_y = 0;
    public int nAlignTestType = 0;
    public String szConfigFile = null;
    public String szReportPath = null;
    public String phoneID = null;
    public String arrchCamStereoParams = null;
    public String szCamStereoParamsBinFile = null;
}
