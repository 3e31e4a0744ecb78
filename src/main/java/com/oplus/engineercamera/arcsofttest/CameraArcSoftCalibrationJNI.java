package com.oplus.engineercamera.arcsofttest;

import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.config.CameraConfig;

/**
 * Java side of the ArcSoft native calibration and verification. Which library is loaded, and
 * therefore which native methods can be called, is fixed when the class loads.
 */
public class CameraArcSoftCalibrationJNI {
    private final static String TAG = "CameraArcSoftCalibrationJNI";
    /**
     * Dual mode needs both config flags to be true. Being static final, it cannot change for the
     * life of the process.
     */
    private final static boolean dualMode = CameraConfig.getBoolean("com.oplus.engineercamera.configure.arcsoft.dual.cal.support")
            && CameraConfig.getBoolean("com.oplus.engineercamera.configure.arcsoft.dual.ver.support");
    private ArcSoftData arcSoftData = null;

    static {
        try {
            // In dual mode only the Dual native methods are called, and otherwise only the 23 and
            // 12 ones. The chosen library must provide that set.
            System.loadLibrary(dualMode ? "arcsoftdualcamcalibrate_jni"
                                        : "arcsofttriplecalibrate_jni");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Because the data exists from construction, calibrate and verify pass their null checks even
     * before setParams; paths and sizes are still null at that point.
     */
    public CameraArcSoftCalibrationJNI() {
        if (arcSoftData == null) {
            arcSoftData = new ArcSoftData();
        }
    }

    /**
     * runs the native calibration matching the dual mode or arcsoft type
     *
     * @param resultBuffer calibration result
     * @param errorCode calibration error code
     * @return native result, or -1 for an unknown type
     */
    private int runCalibration(byte[] resultBuffer, double[] errorCode) {
        CameraLog.info(TAG, "calibrationProcess, type: " + arcSoftData.arcSoftType);
        // Dual mode takes precedence, and arcSoftType is ignored.
        if (dualMode) {
            return calibrationProcessDual(arcSoftData.mainPath, arcSoftData.mainSize, arcSoftData.subPath,
                    arcSoftData.subSize, resultBuffer, errorCode);
        }
        // Types 1 and 3 both run the 23 model; type 2 runs the 12 model.
        if (arcSoftData.arcSoftType == 1) {
            return calibrationProcess23(arcSoftData.mainPath, arcSoftData.mainSize, arcSoftData.subPath,
                    arcSoftData.subSize, resultBuffer, errorCode);
        } else if (arcSoftData.arcSoftType == 2) {
            return calibrationProcess12(arcSoftData.mainPath, arcSoftData.mainSize, arcSoftData.subPath,
                    arcSoftData.subSize, resultBuffer, errorCode);
        } else if (arcSoftData.arcSoftType == 3) {
            return calibrationProcess23(arcSoftData.mainPath, arcSoftData.mainSize, arcSoftData.subPath,
                    arcSoftData.subSize, resultBuffer, errorCode);
        }
        // No native call is made for any other type.
        return -1;
    }

    /**
     * calibration 23 model
     * @param mainImageName one main image path
     * @param mainImageSize one main image size
     * @param assistImageName one assist image path
     * @param assistImageSize one assist image size
     * @param resultBuffer calibration result
     * @param fError calibration error code
     * @return native result
     */
    private native int calibrationProcess23(String mainImageName, int[] mainImageSize,
            String assistImageName, int[] assistImageSize, byte[] resultBuffer, double[] fError);

    /**
     * calibration 12 model
     * @param mainImageName one main image path
     * @param mainImageSize one main image size
     * @param assistImageName one assist image path
     * @param assistImageSize one assist image size
     * @param resultBuffer calibration result
     * @param fError calibration error code
     * @return native result
     */
    private native int calibrationProcess12(String mainImageName, int[] mainImageSize,
            String assistImageName, int[] assistImageSize, byte[] resultBuffer, double[] fError);

    /**
     * calibration dual model
     * @param mainImageName one main image path
     * @param mainImageSize one main image size
     * @param assistImageName one assist image path
     * @param assistImageSize one assist image size
     * @param resultBuffer calibration result
     * @param fError calibration error code
     * @return native result
     */
    private native int calibrationProcessDual(String mainImageName, int[] mainImageSize,
            String assistImageName, int[] assistImageSize, byte[] resultBuffer, double[] fError);

    /**
     * runs the native verification matching the dual mode or arcsoft type
     *
     * @param resultBuffer verification result
     * @param errorCode verification error code
     * @return native result, or -1 for an unknown type
     */
    private int runVerification(byte[] resultBuffer, double[] errorCode) {
        // This uses the same dispatch as runCalibration. Dual mode comes first, then 1 and 3 go to
        // the 23 model and 2 to the 12 model. Any other type returns -1 with a log entry.
        if (dualMode) {
            return verificationProcessDual(arcSoftData.mainPath, arcSoftData.mainSize, arcSoftData.subPath,
                    arcSoftData.subSize, resultBuffer, errorCode);
        }
        if (arcSoftData.arcSoftType == 1) {
            return verificationProcess23(arcSoftData.mainPath, arcSoftData.mainSize, arcSoftData.subPath,
                    arcSoftData.subSize, resultBuffer, errorCode);
        } else if (arcSoftData.arcSoftType == 2) {
            return verificationProcess12(arcSoftData.mainPath, arcSoftData.mainSize, arcSoftData.subPath,
                    arcSoftData.subSize, resultBuffer, errorCode);
        } else if (arcSoftData.arcSoftType == 3) {
            return verificationProcess23(arcSoftData.mainPath, arcSoftData.mainSize, arcSoftData.subPath,
                    arcSoftData.subSize, resultBuffer, errorCode);
        }
        CameraLog.info(TAG, "verificationProcess, mArcSoftType is:" + arcSoftData.arcSoftType);
        return -1;
    }

    /**
     * init arcSoft chart params
     * @param chartWidth chart width
     * @param chartHeight chart height
     * @param blockSize chart block size
     * @return native result
     */
    private native int initChartParams(int chartWidth, int chartHeight, int blockSize);

    /**
     * verification 23 model
     * @param mainImageName one main image path
     * @param mainImageSize one main image size
     * @param assistImageName one assist image path
     * @param assistImageSize one assist image size
     * @param result verification result
     * @param ferror verification error code
     * @return native result
     */
    private native int verificationProcess23(String mainImageName, int[] mainImageSize,
                                             String assistImageName, int[] assistImageSize,
                                             byte[] result, double[] ferror);


    /**
     * verification 12 model
     * @param mainImageName one main image path
     * @param mainImageSize one main image size
     * @param assistImageName one assist image path
     * @param assistImageSize one assist image size
     * @param result verification result
     * @param ferror verification error code
     * @return native result
     */
    private native int verificationProcess12(String mainImageName, int[] mainImageSize,
                                             String assistImageName, int[] assistImageSize,
                                             byte[] result, double[] ferror);

    /**
     * verification dual model
     * @param mainImageName one main image path
     * @param mainImageSize one main image size
     * @param assistImageName one assist image path
     * @param assistImageSize one assist image size
     * @param result verification result
     * @param ferror verification error code
     * @return native result
     */
    private native int verificationProcessDual(String mainImageName, int[] mainImageSize,
                                               String assistImageName, int[] assistImageSize,
                                               byte[] result, double[] ferror);

    /**
     * JNI call arcsoft calibration process
     *
     * @param resultBuffer buffer for result
     * @param errorCode for modify result in native
     * @return native result, or -1 if the params are not set
     */
    public int calibrate(byte[] resultBuffer, double[] errorCode) {
        CameraLog.info(TAG, "arcsoftCalibrationProcess");
        // On this path, -1 is returned without touching the buffers. Otherwise the caller
        // allocates both arrays and native code writes into them, so their lengths must suit the
        // library.
        if (arcSoftData == null) {
            CameraLog.info(TAG, "arcsoftCalibrationProcess, ArcSoftData is not init arcsoft calibration");
            return -1;
        }
        return runCalibration(resultBuffer, errorCode);
    }

    /**
     * set arcsoft chart params
     *
     * @param chartWidth chart width
     * @param chartHeight chart height
     * @param blockSize chart block size
     */
    public void setChartParams(int chartWidth, int chartHeight, int blockSize) {
        // The native return value is discarded, so a rejected chart setting goes unreported here.
        initChartParams(chartWidth, chartHeight, blockSize);
        CameraLog.info(TAG, "setArcSoftChartParams chartWide: " + chartWidth
                + " chartHeight: " + chartHeight + " blockSize: " + blockSize);
    }

    /**
     * set arcsoft params
     *
     * @param mainImageName one main image path
     * @param mainImageSize one main image size
     * @param assistImageName one assist image path
     * @param assistImageSize one assist image size
     * @param arcSoftType  calibration type
     */
    public void setParams(String mainImageName, int[] mainImageSize,
            String assistImageName, int[] assistImageSize, int arcSoftType) {
        // Each call replaces all five values; nothing from an earlier call is kept.
        if (arcSoftData == null) {
            arcSoftData = new ArcSoftData();
        }
        // Strings and arrays are stored as references, not copies. Changing a size array after
        // this call changes what the next run sends.
        arcSoftData.mainPath = mainImageName;
        arcSoftData.mainSize = mainImageSize;
        arcSoftData.subPath = assistImageName;
        arcSoftData.subSize = assistImageSize;
        arcSoftData.arcSoftType = arcSoftType;
        // Both size arrays must be non-null and have at least two entries, logged as [0]x[1].
        // Otherwise this line throws after the fields have already been stored.
        CameraLog.info(TAG, "setArcSoftParams, ArcSoftData main : mainPath: " + mainImageName + ", size: "
                + mainImageSize[0]
                + "x" + mainImageSize[1]
                + ", subPath: " + assistImageName + ", size: "
                + assistImageSize[0]
                + "x" + assistImageSize[1]
                + ",SoftType : " + arcSoftType);
    }

    /**
     * JNI call arcsoft verification process
     *
     * @param resultBuffer for send result to native
     * @param errorCode for change result in native
     * @return native result, or -1 if the params are not set
     */
    public int verify(byte[] resultBuffer, double[] errorCode) {
        // This is the same guard as in calibrate.
        if (arcSoftData == null) {
            CameraLog.info(TAG, "arcsoftVerificationProcess, ArcSoftData is not init arcsoft verification");
            return -1;
        }
        return runVerification(resultBuffer, errorCode);
    }

    /**
     * Inputs for the next native run, last written by setParams. Outside dual mode, arcSoftType 1
     * to 3 selects the model.
     */
    private class ArcSoftData {
        private String mainPath;
        private String subPath;
        private int[] mainSize;
        private int[] subSize;
        private int arcSoftType;
    }
}
