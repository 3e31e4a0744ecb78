/*
 * Plain holder of settings passed to the native SFR routine; callers fill its public fields
 * directly, and each starts as null, -1 or zero.
 */
package com.oplus.engineercamera.sfr;

public class SfrAlgoInput {
    public String mDirectory = null;
    public String mCameraName = null;
    public int mDebugMode = 0;
    public int mSpatialFrequency = 0;
    public String mFolderPath = null;
    public int mCameraType = -1;
    public int mWidth = -1; // image width
    public int mHeight = -1; // image height
    public int mBayerPattern = -1;
    public float[] mFov = null;
    public float[] mFovSelected = null;
    public float[][] mOffset = null;
    /**
     * Starts at -1, while the ROI width and height below start at 0.
     */
    public int mRoiCount = -1;
    public int mCropSize = -1;
    public int mRoiWidth = 0;
    public int mRoiHeight = 0;
    public int mBoxNum = 0;
    public int mBinaryThreshold = 0;
    public float[] mFieldSpec = null;
}
