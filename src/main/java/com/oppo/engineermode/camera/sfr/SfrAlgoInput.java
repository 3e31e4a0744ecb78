package com.oppo.engineermode.camera.sfr;

/**
 * Input params for SFR algo.
 */
public class SfrAlgoInput {

    /** Path of folder containing the images.*/
    public String mDirectory = null;

    /** Camera type.*/
    public int mCameraType = -1;

    /** Image width.*/
    public int mWidth = -1;

    /** Image height.*/
    public int mHeight = -1;

    /** Bayer pattern.*/
    public int mBayerPattern = -1;

    /** Field of view.*/
    public float[] mFov = null;

    /** Field of view of each ROI.*/
    public float[] mFovSelected = null;

    /** Offset for each ROI image.*/
    public float[][] mOffset = (float[][]) null;

    /** Number of ROI images.*/
    public int mRoiCount = -1;

    /** Crop size.*/
    public int mCropSize = -1;
}
