/*
 * Plain holder of public input fields with no behaviour of its own. The constructor sets all ten
 * String fields to null and all four int fields to 0, the same values Java gives fields by
 * default, so anything a caller leaves unset reads as null or 0.
 */
package com.oppo.engineermode.camera.toftest;

public class AlignPreInput {

    public String szRgb1CamFile;
    public String szRgb2camFile;
    public String szTeleCamFile;
    public String szTofCamFile;
    public String szDepthImgFile;
    public String szConfigFile;
    public String szReportPath;
    public String phoneID;
    public String arrchCamStereoParams;
    public String szCamStereoParamsBinFile;
    public int nTofImgCnt;
    public int nRGB1AFCode;
    public int nTELEAFCode;
    public int nAlignTestType;

    public AlignPreInput() {
        szRgb1CamFile = null;
        szRgb2camFile = null;
        szTeleCamFile = null;
        szTofCamFile = null;
        szDepthImgFile = null;
        szConfigFile = null;
        szReportPath = null;
        phoneID = null;
        arrchCamStereoParams = null;
        szCamStereoParamsBinFile = null;
        nTofImgCnt = 0;
        nRGB1AFCode = 0;
        nTELEAFCode = 0;
        nAlignTestType = 0;
    }

}
