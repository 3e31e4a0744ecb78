/*
 * Holds inputs for native DoDualCalibration: config, main and auxiliary image buffers with
 * dimensions, output paths, and OIS and VCM code tables; every public field starts null or zero.
 */
package com.oppo.engineermode.camera.dualtest;

public class CalibParaInput
{
    public String mAlgoConfig = null;
    
    public int    mMainPicWidth = 0;
    public int    mMainPicHeight = 0;
    public byte[] mMainPic0 = null;
    public int    mMainPicSize = 0;
    public byte[] mMainPicPositive20 = null;
    public byte[] mMainPicNegative20 = null;
    
    public int    mAuxPicWidth = 0;
    public int    mAuxPicHeight = 0;
    public byte[] mAuxPic0 = null;
    public int    mAuxPicSize = 0;
    public byte[] mAuxPicPositive20 = null;
    public byte[] mAuxPicNegative20 = null;
    
    public String mCalibBinSavePath = null;
    public String mReportPath = null;
    
    /**
     * The count is kept separately, and nothing here checks it against the array length.
     */
    public float[] mOisCode = null;
    public int     mOisCodeNum = 0;
    
    public int[] mVcmCode = null;
    public int   mVcmCodeNum = 0;
    
}
