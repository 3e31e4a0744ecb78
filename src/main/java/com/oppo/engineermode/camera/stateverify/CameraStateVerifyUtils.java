/*
 * Answers engineering-mode camera checks by reading calibration files under the vendor persist
 * area and reporting whether they exist, whether two copies match, or whether a file holds a pass
 * flag. Every public check first reads a CameraConfig boolean and returns false when that feature
 * is off. File reads go through readDataInto, which hands a path and byte count to
 * FileUtils.readFile and, when a read yields nothing, follows a chain of BackupInfo fallbacks into
 * one shared CalibrationResult. Existence checks need any non-empty data, while EEPROM checks read
 * a primary and an aftersale copy with the same length and compare them through stereoParamsMatch.
 */
package com.oppo.engineermode.camera.stateverify;

import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.utils.BackupInfo;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.util.FileUtils;

import java.util.ArrayList;
import java.util.function.BiConsumer;

public class CameraStateVerifyUtils {

    private static final String TAG = "CameraStateVerifyUtils";

    /**
     * The wide, leaf and doughnut files form the fallback chain of the rear main flash check,
     * tried in that order.
     */
    private static final String FILE_NAME_WIDE_FLASH_CALIBRATE = "/mnt/vendor/persist/camera/rear_camera_1_dual_led_calibration.bin";
    private static final String FILE_NAME_LEAF_FLASH_CALIBRATE = "/mnt/vendor/persist/camera/rear_camera_dual_led_calibration.bin";
    private static final String FILE_NAME_DOUGHNUT_FLASH_CALIBRATE = "/mnt/vendor/persist/camera/led_cal.cfg";
    private static final String FILE_NAME_REAR_SECOND_FLASH_CALIBRATE = "/mnt/vendor/persist/camera/rear_camera_2_dual_led_calibration.bin";
    private static final String FILE_NAME_PR5_MICRO_FLASH_CALIBRATE = "/mnt/vendor/persist/camera/rear_camera_4_dual_led_calibration.bin";

    //StereoParams for rear dual camera
    private static final String FILE_NAME_REAR_DUAL_EEPROM = "/mnt/vendor/persist/camera/dual_calibration/stereoParams.bin";
    private static final String FILE_NAME_REAR_DUAL_AFTERSALE = "/mnt/vendor/persist/camera/stereoParams_aftersale.bin";

    //StereoParams for front dual camera
    private static final String FILE_NAME_FRONT_DUAL_EEPROM = "/mnt/vendor/persist/camera/front_dual_calibration/stereoParams.bin";
    private static final String FILE_NAME_FRONT_DUAL_AFTERSALE = "/mnt/vendor/persist/camera/frontStereoParams_aftersale.bin";

    //StereoParams for rear mw dual camera
    private static final String FILE_NAME_REAR_MM_EEPROM = "/mnt/vendor/persist/camera/mwStereoParams.bin";
    private static final String FILE_NAME_REAR_MM_AFTERSALE = "/mnt/vendor/persist/camera/mwStereoParams_aftersale.bin";

    //StereoParams for rear mt dual camera
    private static final String FILE_NAME_REAR_MT_EEPROM = "/mnt/vendor/persist/camera/mtStereoParams.bin";
    private static final String FILE_NAME_REAR_MT_AFTERSALE = "/mnt/vendor/persist/camera/mtStereoParams_aftersale.bin";


    //AE sync for multi camera
    private static final String FILE_NAME_AE_SYNC_MASTER = "/mnt/vendor/persist/camera/master.bin";
    private static final String FILE_NAME_AE_SYNC_WIDE = "/mnt/vendor/persist/camera/wide.bin";
    private static final String FILE_NAME_AE_SYNC_TELE = "/mnt/vendor/persist/camera/tele.bin";

    //OIS calibration data
    private static final String FILE_NAME_OIS_MAIN_CAM_OFFSET = "/mnt/vendor/persist/camera/cam_main_gyro_offset.txt";
    private static final String FILE_NAME_OIS_TELE_CAM_OFFSET = "/mnt/vendor/persist/camera/cam_tele_gyro_offset.txt";

    /**
     * Unlike the other files, this one is judged by its content: the laser check passes only when
     * its first byte is 1.
     */
    private static final String FILE_LASER_TEST_RESULT_PATH = "/mnt/vendor/persist/camera/CameraLaserTestResult";

    /**
     * Success means at least one file in the chain wide, leaf, doughnut yielded data; each is read
     * with 1 as the length, and a later file is read only when the earlier ones gave nothing.
     */
    public static boolean isRearMainFlashCalibrateSuccess() {
        if (!CameraConfig.getBoolean("com.oplus.engineercamera.configure.flash.light.calibrate.support")) {
            CameraLog.error(TAG, "isRearMainFlashCalibrateSuccess, config not support");
            return false;
        }

        // Each BackupInfo points at its fallback, so the chain is built back to front, starting
        // with the doughnut file, which has no fallback.
        BackupInfo backupDoughnut = new BackupInfo(FILE_NAME_DOUGHNUT_FLASH_CALIBRATE, 1);
        BackupInfo backupLeaf = new BackupInfo(FILE_NAME_LEAF_FLASH_CALIBRATE, 1, backupDoughnut);
        BackupInfo backupWide = new BackupInfo(FILE_NAME_WIDE_FLASH_CALIBRATE, 1, backupLeaf);
        CalibrationResult calibrationResult = new CalibrationResult();
        readDataInto(backupWide, calibrationResult);
        return calibrationResult.data == null || calibrationResult.data.length <= 0 ? false : true;
    }

    /**
     * checking whether has calibration files
     *
     * @param srcPath calibration file
     * @return true if has
     */
    public static boolean hasCalibrationFile(String srcPath) {
        // Passes 1 as the length, so the check only asks whether some data came back.
        byte[] calibrationData = readCalibrationData(srcPath, 1);
        return !(calibrationData == null || calibrationData.length <= 0);
    }

    /**
     * Compares only the first matchLength bytes of both arrays and ignores anything beyond them.
     * It returns false, rather than throwing, for a null array, a non-positive matchLength, or an
     * array shorter than matchLength. Example: {1,2,3} and {1,2,9} match with matchLength 2 but
     * not with 3.
     */
    public static boolean bytesMatch(byte[] bytes1, byte[] bytes2, int matchLength) {
        if (bytes1 == null || bytes2 == null || matchLength <= 0 || bytes1.length < matchLength || bytes2.length < matchLength) {
            return false;
        }
        for (int i = 0; i < matchLength; i++) {
            if (bytes1[i] != bytes2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads one file with no fallback and returns null when the read produced nothing.
     */
    public static byte[] readCalibrationData(String srcPath, int length) {
        CalibrationResult calibrationResult = new CalibrationResult();
        BackupInfo backupInfo = new BackupInfo(srcPath, length);
        readDataInto(backupInfo, calibrationResult);
        return calibrationResult.data;
    }

    // Reads the file; if nothing was read, falls back to the chained backup file.
    private static void readDataInto(BackupInfo backupInfo, CalibrationResult result) {
        // The callback writes into result instead of returning a value, and callers read
        // result.data right after this call returns.
        FileUtils.readFile(backupInfo.srcPath, 0, backupInfo.fileLength, new BiConsumer<Integer, ArrayList<Byte>>() {
            @Override
            public void accept(Integer ret, ArrayList<Byte> bytes) {
                CameraLog.debug(TAG, "readData, accept callback ret: " + ret + ", path: " + backupInfo.srcPath);
                // A non-positive ret keeps whatever result.data already held, which is null on the
                // first file of a chain, so the fallback below runs.
                if (ret > 0) {
                    result.data = FileUtils.toByteArray(bytes);
                }
                // The same result object is passed down the chain, so the first file that yields
                // data ends the recursion and the remaining backups are not read.
                if (result.data == null && backupInfo.backupModel != null) {
                    readDataInto(backupInfo.backupModel, result);
                }
            }
        });
    }

    /**
     * A single file with no fallback; any data read with length 1 counts as calibrated.
     */
    public static boolean isRearWideFlashCalibrateSuccess() {
        if (!CameraConfig.getBoolean("com.oplus.engineercamera.configure.second.rear.flash.light.calibrate.support")) {
            CameraLog.error(TAG, "isRearWideFlashCalibrateSuccess, config not support");
            return false;
        }

        BackupInfo backupInfo = new BackupInfo(FILE_NAME_REAR_SECOND_FLASH_CALIBRATE, 1);
        CalibrationResult result = new CalibrationResult();
        readDataInto(backupInfo, result);
        return !(result.data == null || result.data.length <= 0);
    }

    // The last 28 bytes of the stereo params are left out of the comparison.
    public static boolean stereoParamsMatch(byte[] paramsA, byte[] paramsB, int length) {
        // Example: a length of 1000 compares the first 972 bytes. A length of 28 or less gives a
        // non-positive match length, so bytesMatch returns false.
        return bytesMatch(paramsA, paramsB, length - 28);
    }


    public static boolean isMicroscopeFlashCalibrateSuccess() {
        if (!CameraConfig.getBoolean("com.oplus.engineercamera.configure.rear.microscope.flash.light.calibrate.support")) {
            CameraLog.error(TAG, "isMicroscopeFlashCalibrateSuccess, config not support");
            return false;
        }

        BackupInfo backupInfo = new BackupInfo(FILE_NAME_PR5_MICRO_FLASH_CALIBRATE, 1);
        CalibrationResult result = new CalibrationResult();
        readDataInto(backupInfo, result);
        return !(result.data == null || result.data.length <= 0);
    }

    /**
     * Reads the primary and aftersale copies with the same byte count, taken from
     * CameraUtils.getRearPreviewWidth(). It succeeds only when both were read and agree on all but
     * their last 28 bytes; a missing or shorter copy makes it false.
     */
    public static boolean isRearDualEepromSuccess() {
        if (!CameraConfig.getBoolean("com.oplus.engineercamera.configure.dual.calibrate.support")) {
            CameraLog.error(TAG, "isRearDualEepromSuccess, config not support");
            return false;
        }

        int paramsLenth = CameraUtils.getRearPreviewWidth();
        byte[] eepromA = readCalibrationData(FILE_NAME_REAR_DUAL_EEPROM, paramsLenth);
        byte[] eepromB = readCalibrationData(FILE_NAME_REAR_DUAL_AFTERSALE, paramsLenth);
        return stereoParamsMatch(eepromA, eepromB, paramsLenth);
    }

    /**
     * Checks only the primary file; the aftersale copy is not consulted.
     */
    public static boolean isRearDualStereoParamsExist() {
        if (!CameraConfig.getBoolean("com.oplus.engineercamera.configure.dual.calibrate.support")) {
            CameraLog.error(TAG, "isRearDualStereoParamsExist, config not support");
            return false;
        }
        byte[] bytes = readCalibrationData(FILE_NAME_REAR_DUAL_EEPROM, CameraUtils.getRearPreviewWidth());
        return !(bytes == null || bytes.length <= 0);
    }

    /**
     * Same comparison as the rear dual check, but the byte count comes from
     * CameraUtils.getRearPreviewHeight().
     */
    public static boolean isFrontDualEepromSuccess() {
        if (!CameraConfig.getBoolean("com.oplus.engineercamera.configure.front.dual.calibrate.support")) {
            CameraLog.error(TAG, "isFrontDualEepromSuccess, config not support");
            return false;
        }

        int paramsLenth = CameraUtils.getRearPreviewHeight();
        byte[] eepromA = readCalibrationData(FILE_NAME_FRONT_DUAL_EEPROM, paramsLenth);
        byte[] eepromB = readCalibrationData(FILE_NAME_FRONT_DUAL_AFTERSALE, paramsLenth);
        return stereoParamsMatch(eepromA, eepromB, paramsLenth);
    }

    public static boolean isFrontDualStereoParamsExist() {
        if (!CameraConfig.getBoolean("com.oplus.engineercamera.configure.front.dual.calibrate.support")) {
            CameraLog.error(TAG, "isFrontDualStereoParamsExist, config not support");
            return false;
        }
        byte[] bytesA = readCalibrationData(FILE_NAME_FRONT_DUAL_EEPROM, CameraUtils.getRearPreviewHeight());
        return !(bytesA == null || bytesA.length <= 0);
    }

    /**
     * The byte count comes from CameraUtils.getFrontPreviewWidth(), and both copies must be
     * present and agree as in isRearDualEepromSuccess.
     */
    public static boolean isRearTripleMwEepromSuccess() {
        if (!CameraConfig.getBoolean("com.oplus.engineercamera.configure.new.triple.calibrate.support")) {
            CameraLog.error(TAG, "isRearTripleMwEepromSuccess, config not support");
            return false;
        }

        int paramsLenth = CameraUtils.getFrontPreviewWidth();
        byte[] eepromA = readCalibrationData(FILE_NAME_REAR_MM_EEPROM, paramsLenth);
        byte[] eepromB = readCalibrationData(FILE_NAME_REAR_MM_AFTERSALE, paramsLenth);
        return stereoParamsMatch(eepromA, eepromB, paramsLenth);
    }

    public static boolean isRearTripleMwStereoParamsExist() {
        if (!CameraConfig.getBoolean("com.oplus.engineercamera.configure.new.triple.calibrate.support")) {
            CameraLog.error(TAG, "isRearTripleMwStereoParamsExist, config not support");
            return false;
        }
        byte[] bytes = readCalibrationData(FILE_NAME_REAR_MM_EEPROM, CameraUtils.getFrontPreviewWidth());
        return !(bytes == null || bytes.length <= 0);
    }

    /**
     * Same comparison with the byte count from CameraUtils.getFrontPreviewHeight().
     */
    public static boolean isRearTripleMtEepromSuccess() {
        if (!CameraConfig.getBoolean("com.oplus.engineercamera.configure.new.triple.calibrate.support")) {
            CameraLog.error(TAG, "isRearTripleMtEepromSuccess, config not support");
            return false;
        }

        int paramsLenth = CameraUtils.getFrontPreviewHeight();
        byte[] eepromA = readCalibrationData(FILE_NAME_REAR_MT_EEPROM, paramsLenth);
        byte[] eepromB = readCalibrationData(FILE_NAME_REAR_MT_AFTERSALE, paramsLenth);
        return stereoParamsMatch(eepromA, eepromB, paramsLenth);
    }

    public static boolean isRearTripleMtStereoParamsExist() {
        if (!CameraConfig.getBoolean("com.oplus.engineercamera.configure.new.triple.calibrate.support")) {
            CameraLog.error(TAG, "isRearTripleMtStereoParamsExist, config not support");
            return false;
        }
        byte[] bytes = readCalibrationData(FILE_NAME_REAR_MT_EEPROM, CameraUtils.getFrontPreviewHeight());
        return !(bytes == null || bytes.length <= 0);
    }

    /**
     * Unlike the flash and stereo checks, the AE sync checks return false without logging when the
     * config flag is off.
     */
    public static boolean isMasterAeSynced() {
        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.ae.sync.support")) {
            return hasCalibrationFile(FILE_NAME_AE_SYNC_MASTER);
        }

        return false;
    }

    public static boolean isWideAeSynced() {
        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.ae.sync.support")) {
            return hasCalibrationFile(FILE_NAME_AE_SYNC_WIDE);
        }

        return false;
    }

    public static boolean isTeleAeSynced() {
        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.ae.sync.support")) {
            return hasCalibrationFile(FILE_NAME_AE_SYNC_TELE);
        }

        return false;
    }

    //OIS calibration data check
    public static boolean hasMainGyroOffset() {
        // Either of the two OIS flags enables the check; it returns false only when both are off.
        if (!CameraConfig.getBoolean("com.oplus.engineercamera.configure.ois.support")
                && !CameraConfig.getBoolean("com.oplus.engineercamera.configure.ois.new.support")) {
            return false;
        }

        return hasCalibrationFile(FILE_NAME_OIS_MAIN_CAM_OFFSET);
    }

    public static boolean hasTeleGyroOffset() {
        // As with the main camera, either flag enables the tele check.
        if (!CameraConfig.getBoolean("com.oplus.engineercamera.configure.third.rear.camera.ois.support")
                && !CameraConfig.getBoolean("com.oplus.engineercamera.configure.third.rear.camera.ois.new.support")) {
            return false;
        }

        return hasCalibrationFile(FILE_NAME_OIS_TELE_CAM_OFFSET);
    }

    /**
     * Passes only when the first byte of the result file, read as unsigned, equals 1. Any other
     * byte value, an empty read, or the feature flag being off gives false.
     */
    public static boolean isLaserFocusTestPassed() {
        boolean result = false;

        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.laser.focus.support")) {
            byte[] bytes = readCalibrationData(FILE_LASER_TEST_RESULT_PATH, 1);
            if (bytes != null && bytes.length > 0 && (bytes[0] & 0xff) == 1) {
                result = true;
            }
        }

        return result;
    }

    /**
     * A mutable holder lets the anonymous callback in readDataInto hand data back, since a
     * captured local would have to be effectively final. data stays null until a read succeeds.
     */
    private static class CalibrationResult {
        private byte[] data = null;
    }
}
