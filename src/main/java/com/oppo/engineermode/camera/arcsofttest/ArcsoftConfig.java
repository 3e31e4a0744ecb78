/*
 * Holds static settings for the dual-camera calibration and verification tests. Calibration sizes
 * and chart parameters are strings looked up in CameraConfig by key, and the threshold fields are
 * float arrays looked up the same way. The result file names are CSV names that end in the board
 * number from ExternFunction.getPCBNumber(). Every field is static final, so each is computed
 * once, when the class is first initialized. Config or board-number changes after that point are
 * not seen.
 */
package com.oppo.engineermode.camera.arcsofttest;

import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.util.ExternFunction;

public class ArcsoftConfig {
    /* configures */
    public final static String rearCalibrationSize =
            CameraConfig.getString("com.oplus.engineercamera.configure.calibration.rear.size");
    public final static String secondRearCalibrationSize =
            CameraConfig.getString("com.oplus.engineercamera.configure.calibrate.second.rear.size");
    public final static String thirdRearCalibrationSize =
            CameraConfig.getString("com.oplus.engineercamera.configure.calibrate.third.rear.size");
    public final static String firstFrontCalibrationSize =
            CameraConfig.getString("com.oplus.engineercamera.configure.calibration.first.front.size");
    public final static String secondFrontCalibrationSize =
            CameraConfig.getString("com.oplus.engineercamera.configure.calibration.second.front.size");
    public final static String arcsoftChartParams =
            CameraConfig.getString("com.oplus.engineercamera.configure.arcsoft.chart.params");
    /**
     * Each threshold array is tied to one camera pairing: rear main with second, rear main with
     * third, and front main with second.
     */
    public final static float[] rearMainSecondThresholds = CameraConfig
            .getFloatArray("com.oplus.engineercamera.configure.rear.main.sencond.thresholds");
    public final static float[] rearMainThirdThresholds = CameraConfig
            .getFloatArray("com.oplus.engineercamera.configure.rear.main.third.thresholds");
    public final static float[] frontMainSecondThresholds = CameraConfig
            .getFloatArray("com.oplus.engineercamera.configure.front.main.sencond.thresholds");

    /* file names */
    public final static String calibrationResultFile =
            "Calibration_Result_" + ExternFunction.getPCBNumber() + ".csv";
    public final static String rmwCalibrationResultFile =
            "RmwCalibration_Result_" + ExternFunction.getPCBNumber() + ".csv";
    public final static String rmtCalibrationResultFile =
            "RmtCalibration_Result_" + ExternFunction.getPCBNumber() + ".csv";
    public final static String fmwCalibrationResultFile =
            "FmwCalibration_Result_" + ExternFunction.getPCBNumber() + ".csv";
    public final static String verificationResultFile =
            "Verification_Result_" + ExternFunction.getPCBNumber() + ".csv";
    public final static String rmwVerificationResultFile =
            "RmwVerification_Result_" + ExternFunction.getPCBNumber() + ".csv";
    public final static String fmwVerificationResultFile =
            "FmwVerification_Result_" + ExternFunction.getPCBNumber() + ".csv";
    public final static String rmtVerificationResultFile =
            "RmtVerification_Result_" + ExternFunction.getPCBNumber() + ".csv";
}
