/*
 * Runs camera calibration state checks for bound clients over AIDL and pushes the results to their
 * registered callbacks. A client binds, registers an ICameraDetectCallback through the stub, then
 * calls startDetect. That starts a worker thread which walks every registered callback, calls
 * buildVerifyResult for each and delivers a DetectResult or a failure message. buildVerifyResult
 * fills a 21-slot result from whichever config keys are enabled, reading either camera
 * characteristic state fields or persisted calibration files. The callback list is the shared
 * state: it is created in onCreate, used by the binder methods and worker threads, and killed in
 * onDestroy.
 */
package com.oppo.engineermode.camera.stateverify;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.oppo.engineermode.aidl.camera.DetectResult;
import com.oppo.engineermode.aidl.camera.ICameraDetectCallback;
import com.oppo.engineermode.aidl.camera.ICameraDetectService;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.utils.CameraUtils;

public class CameraDetectService extends Service {
    /**
     * Holds client callbacks keyed by their binder; null until onCreate runs and again after
     * onDestroy.
     */
    private RemoteCallbackList<ICameraDetectCallback> callbackList = null;
    /**
     * One stub instance is returned from onBind; its three methods are the whole remote interface
     * of the service.
     */
    private ICameraDetectService.CameraDetectServiceStub binder = new ICameraDetectService.CameraDetectServiceStub() {
        @Override
        public void startDetect() {
            CameraLog.debug("CameraDetectService", "startDetect");
            // Each startDetect call gets a new thread, and the binder call returns at once.
            // buildVerifyResult reads files, and the retry loop can sleep about five seconds per
            // callback.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    CameraLog.debug("CameraDetectService", "startDetect, run");
                    // beginBroadcast returns the number of registered callbacks and must be paired
                    // with finishBroadcast below. RemoteCallbackList allows only one open
                    // broadcast at a time. The list is held here because onDestroy drops the
                    // field while this thread may still be retrying.
                    final RemoteCallbackList<ICameraDetectCallback> callbacks = callbackList;
                    // A second startDetect thread blocks here until this one has called
                    // finishBroadcast, so two broadcasts on the list never overlap.
                    synchronized (callbacks) {
                        int i = callbacks.beginBroadcast();
                        DetectResult detectResult = null;
                        // Counts down from the registered number. With 3 callbacks, i goes 3, 2, 1
                        // and items 2, 1, 0 are served. The result is rebuilt for each callback
                        // rather than built once and shared.
                        while (i > 0) {
                            int count = 0;
                            // Retry until the sensor number check passes, at most 5 times
                            for (int j = 0; j < 5; j++) {
                                detectResult = buildVerifyResult();
                                // Slot 15 is the one buildVerifyResult fills from the sensor total
                                // number check, so any other failing check does not cause a retry.
                                if (detectResult.getFlags()[15]) {
                                    CameraLog.debug("CameraDetectService", "startDetect, check sensor number success");
                                    break;
                                }
                                try {
                                    // Every failed attempt waits 1000 ms, the fifth included. A
                                    // callback whose check never passes is answered after about 5
                                    // s with the last result built.
                                    Thread.sleep(1000);
                                    CameraLog.debug("CameraDetectService", "startDetect, wait 1000ms to try again");
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                count += 1;
                                CameraLog.debug("CameraDetectService", "startDetect, retryTime: " + count);
                            }
                            i -= 1;
                            ICameraDetectCallback callback = callbacks.getBroadcastItem(i);
                            try {
                                // detectResult is not null here because the for loop always runs
                                // at least once and buildVerifyResult returns a new object. An
                                // empty result is reported as a text message instead.
                                if (!detectResult.isEmpty()) {
                                    callback.onDetectResult(detectResult);
                                } else {
                                    callback.onDetectMessage("get camera verify state failed");
                                }
                            } catch (RemoteException e) {
                                CameraLog.debugWithThrowable("CameraDetectService", "startDetect exception i: " + i, e);
                            }
                        }
                        callbacks.finishBroadcast();
                    }
                }
            });
            thread.start();
        }

        @Override
        public void registerCallback(ICameraDetectCallback callback) {
            // Null callbacks are ignored. RemoteCallbackList tracks each callback by its binder
            // and drops it when the client process dies.
            if (callback != null) {
                callbackList.register(callback);
            }
        }

        @Override
        public void unregisterCallback(ICameraDetectCallback callback) {
            // Null is ignored; RemoteCallbackList returns false without error for a callback that
            // is not registered.
            if (callback != null) {
                callbackList.unregister(callback);
            }
        }
    };

    /**
     * Builds one DetectResult whose slots 0 to 20 each take a slot index, the config key that
     * enabled the check, a localized title and a pass flag; slots whose key is off are never set
     * here. Slots 2, 6 and 8 can be written by more than one block, and when several keys are on,
     * the block further down calls setEntry last. Files are read afresh on every call, and dataD1
     * and dataD2 are reused from block to block, each block reading its own files before using
     * them.
     */
    private DetectResult buildVerifyResult() {
        DetectResult result = new DetectResult(21);
        byte[] dataD1 = null;
        byte[] dataD2 = null;
        byte[] dataD3 = null;
        byte[] dataD4 = null;
        byte[] dataM1 = null;
        byte[] dataM2 = null;

        int width = 0;
        int oplusStereoParamState = 0;
        int oplusEeprromState = 0;
        boolean testModeEnabled = CameraUtils.isTestModeEnabled();
        // In test mode without dumping HAL files in the app, states come from the camera characteristics
        boolean allowFrontVerify = testModeEnabled
                && !CameraConfig.getBoolean("com.oplus.engineercamera.configure.dump.hal.file.in.app.support");
        // Both state fields are read once, for the camera type named by config, and every check on
        // this path takes a bit position from them.
        if (allowFrontVerify) {
            int resultCamType = CameraConfig.getInt("com.oplus.engineercamera.configure.state.verify.result.camera.type");
            oplusEeprromState = Camera2Characteristics.getCameraEepromState(resultCamType);
            oplusStereoParamState = Camera2Characteristics.getPersistStereoParamState(resultCamType);
        }

        // Rear main flash is the only flash check on both paths: the characteristic query for
        // camera 0, or the file-based check.
        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.flash.light.calibrate.support")) {
            if (allowFrontVerify) {
                boolean success = Camera2Characteristics.isFlashLightCalibrated(0);
                result.setEntry(0, "com.oplus.engineercamera.configure.flash.light.calibrate.support", getString(R.string.rear_main_flash_calibration_result_title), success);
            } else {
                boolean success = CameraStateVerifyUtils.isRearMainFlashCalibrateSuccess();
                result.setEntry(0, "com.oplus.engineercamera.configure.flash.light.calibrate.support", getString(R.string.rear_main_flash_calibration_result_title), success);
            }
        }

        // The second rear flash and microscope flash checks are done only on the file-based path;
        // on the characteristics path slots 16 and 17 stay unset.
        if (!allowFrontVerify && CameraConfig.getBoolean("com.oplus.engineercamera.configure.second.rear.flash.light.calibrate.support")) {
            boolean success = CameraStateVerifyUtils.isRearWideFlashCalibrateSuccess();
            result.setEntry(16, "com.oplus.engineercamera.configure.second.rear.flash.light.calibrate.support", getString(R.string.rear_wide_flash_calibration_result_title), success);
        }

        if (!allowFrontVerify && CameraConfig.getBoolean("com.oplus.engineercamera.configure.rear.microscope.flash.light.calibrate.support")) {
            boolean success = CameraStateVerifyUtils.isMicroscopeFlashCalibrateSuccess();
            result.setEntry(17, "com.oplus.engineercamera.configure.rear.microscope.flash.light.calibrate.support", getString(R.string.microscope_flash_calibration_result_title), success);
        }

        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.dual.calibrate.support")) {
            if (allowFrontVerify) {
                // Rear dual checks use position 0 of the EEPROM and stereo param states.
                int checkEEPromIndex = 1;
                int checkPersistStereoParamIndex = 2;

                result.setEntry(checkEEPromIndex, "com.oplus.engineercamera.configure.dual.calibrate.support",
                        getString(R.string.camera_dual_check_eeprom_title),
                        CameraUtils.checkBitField(oplusEeprromState, 0));

                result.setEntry(checkPersistStereoParamIndex, "com.oplus.engineercamera.configure.dual.calibrate.support",
                        getString(R.string.camera_check_persist_stereoparam_title),
                        CameraUtils.checkBitField(oplusStereoParamState, 0));
            } else {
                // The rear preview width is passed with each file path to readCalibrationData and
                // again to stereoParamsMatch.
                width = CameraUtils.getRearPreviewWidth();
                dataD1 = CameraStateVerifyUtils.readCalibrationData("/mnt/vendor/persist/camera/dual_calibration/stereoParams.bin", width);
                dataD2 = CameraStateVerifyUtils.readCalibrationData("/mnt/vendor/persist/camera/stereoParams_aftersale.bin", width);
                // On this path slot 1 is written only when the dual calibration is also written to
                // EEPROM. It passes when the factory file and the after-sale file match for the
                // given width.
                if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.rear.dual.calibrate.write.eeprom.support")) {
                    final int checkEEPromIndex = 1;
                    result.setEntry(checkEEPromIndex, "com.oplus.engineercamera.configure.dual.calibrate.support",
                            getString(R.string.camera_dual_check_eeprom_title),
                            CameraStateVerifyUtils.stereoParamsMatch(dataD1, dataD2, width));
                }
                final int checkPersistStereoParamIndex = 2;

                // Slot 2 passes when stereoParams.bin was read and is non-empty, whether or not
                // slot 1 was set.
                result.setEntry(checkPersistStereoParamIndex, "com.oplus.engineercamera.configure.dual.calibrate.support",
                        getString(R.string.camera_check_persist_stereoparam_title),
                        !(dataD1 == null || dataD1.length <= 0));
            }
        }

        // Rewrites slot 2 from the same stereoParams.bin, recording a different config key.
        if (!allowFrontVerify && CameraConfig.getBoolean("com.oplus.engineercamera.configure.arcsoft.dual.single.cal.support")) {
            final int checkPersistStereoParamIndex = 2;
            width = CameraUtils.getRearPreviewWidth();
            dataD1 = CameraStateVerifyUtils.readCalibrationData("/mnt/vendor/persist/camera/dual_calibration/stereoParams.bin", width);
            result.setEntry(checkPersistStereoParamIndex, "com.oplus.engineercamera.configure.arcsoft.dual.single.cal.support",
                    getString(R.string.camera_check_persist_stereoparam_title),
                    !(dataD1 == null || dataD1.length <= 0));
        }

        if (!allowFrontVerify && CameraConfig.getBoolean("com.oplus.engineercamera.configure.arcsoft.triple.single.cal.support")) {
            int frontWidth = CameraUtils.getFrontPreviewWidth();
            int frontHeight = CameraUtils.getFrontPreviewHeight();
            // Main-wide data is read with the front preview width and main-tele data with the
            // front preview height. Slots 6 and 8 pass when their file is non-empty.
            dataM1 = CameraStateVerifyUtils.readCalibrationData("/mnt/vendor/persist/camera/dual_calibration/rmwStereoParams.bin", frontWidth);
            dataM2 = CameraStateVerifyUtils.readCalibrationData("/mnt/vendor/persist/camera/dual_calibration/rmtStereoParams.bin", frontHeight);
            final int checkRearMainWideIndex = 6;
            final int checkRearMainTeleIndex = 8;
            result.setEntry(checkRearMainWideIndex, "com.oplus.engineercamera.configure.arcsoft.triple.single.cal.support",
                    getString(R.string.camera_rear_triple_mw_check_persist_stereoparam_title),
                    !(dataM1 == null || dataM1.length <= 0));
            result.setEntry(checkRearMainTeleIndex, "com.oplus.engineercamera.configure.arcsoft.triple.single.cal.support",
                    getString(R.string.camera_rear_triple_mt_check_persist_stereoparam_title),
                    !(dataM2 == null || dataM2.length <= 0));
        }

        // The characteristics path takes position 0 of the stereo state; the file path rereads
        // stereoParams.bin into slot 2.
        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.arcsoft.dual.cal.support")) {
            if (allowFrontVerify) {
                final int checkPersistStereoParamIndex = 2;
                result.setEntry(checkPersistStereoParamIndex, "com.oplus.engineercamera.configure.arcsoft.dual.cal.support",
                        getString(R.string.camera_check_persist_stereoparam_title),
                        CameraUtils.checkBitField(oplusStereoParamState, 0));
            } else {
                final int checkPersistStereoParamIndex = 2;
                width = CameraUtils.getRearPreviewWidth();
                dataD1 = CameraStateVerifyUtils.readCalibrationData("/mnt/vendor/persist/camera/dual_calibration/stereoParams.bin", width);
                result.setEntry(checkPersistStereoParamIndex, "com.oplus.engineercamera.configure.arcsoft.dual.cal.support",
                        getString(R.string.camera_check_persist_stereoparam_title),
                        !(dataD1 == null || dataD1.length <= 0));
            }
        }

        // Slot 6 again: position 0 of the stereo state, or a non-empty main-wide file read with
        // the front preview width.
        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.arcsoft.triple.cal.support")) {
            if (allowFrontVerify) {
                final int checkRearMainWideIndex = 6;
                result.setEntry(checkRearMainWideIndex, "com.oplus.engineercamera.configure.arcsoft.triple.cal.support",
                        getString(R.string.camera_rear_triple_mw_check_persist_stereoparam_title),
                        CameraUtils.checkBitField(oplusStereoParamState, 0));
            } else {
                final int checkRearMainWideIndex = 6;
                width = CameraUtils.getFrontPreviewWidth();
                dataM1 = CameraStateVerifyUtils.readCalibrationData("/mnt/vendor/persist/camera/dual_calibration/rmwStereoParams.bin", width);
                result.setEntry(checkRearMainWideIndex, "com.oplus.engineercamera.configure.arcsoft.triple.cal.support",
                        getString(R.string.camera_rear_triple_mw_check_persist_stereoparam_title),
                        !(dataM1 == null || dataM1.length <= 0));
            }
        }

        // Front dual checks use position 4 of both state fields on the characteristics path.
        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.front.dual.calibrate.support")) {
            if (allowFrontVerify) {
                int checkEEPromIndex = 3;
                int checkPersistStereoParamIndex = 4;

                result.setEntry(checkEEPromIndex, "com.oplus.engineercamera.configure.front.dual.calibrate.support",
                        getString(R.string.camera_front_dual_check_eeprom_title),
                        CameraUtils.checkBitField(oplusEeprromState, 4));

                result.setEntry(checkPersistStereoParamIndex, "com.oplus.engineercamera.configure.front.dual.calibrate.support",
                        getString(R.string.camera_front_dual_check_persist_stereoparam_title),
                        CameraUtils.checkBitField(oplusStereoParamState, 4));
            } else {
                int checkEEPromIndex = 3;
                int checkPersistStereoParamIndex = 4;
                // The file path passes the rear preview height for both front dual files and for
                // the match check.
                int height = CameraUtils.getRearPreviewHeight();
                dataD1 = CameraStateVerifyUtils.readCalibrationData("/mnt/vendor/persist/camera/front_dual_calibration/stereoParams.bin", height);
                dataD2 = CameraStateVerifyUtils.readCalibrationData("/mnt/vendor/persist/camera/frontStereoParams_aftersale.bin", height);
                result.setEntry(checkEEPromIndex, "com.oplus.engineercamera.configure.front.dual.calibrate.support",
                        getString(R.string.camera_front_dual_check_eeprom_title),
                        CameraStateVerifyUtils.stereoParamsMatch(dataD1, dataD2, height));
                result.setEntry(checkPersistStereoParamIndex, "com.oplus.engineercamera.configure.front.dual.calibrate.support",
                        getString(R.string.camera_front_dual_check_persist_stereoparam_title),
                        !(dataD1 == null || dataD1.length <= 0));
            }
        }

        // Triple calibration fills four slots. Slots 5 and 6 come from position 0 and slots 7 and
        // 8 from position 2 of the EEPROM and stereo states. On the file path, main-wide pairs use
        // the front preview width and main-tele pairs the front preview height.
        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.new.triple.calibrate.support")) {
            if (allowFrontVerify) {
                final int checkRearMainWideEEPromIndex = 5;
                final int checkRearMainWidePersistStereoParamIndex = 6;
                final int checkRearMainTeleEEPromIndex = 7;
                final int checkRearMainTelePersistStereoParamIndex = 8;

                result.setEntry(checkRearMainWideEEPromIndex, "com.oplus.engineercamera.configure.new.triple.calibrate.support",
                        getString(R.string.camera_rear_triple_mw_check_eeprom_title),
                        CameraUtils.checkBitField(oplusEeprromState, 0));

                result.setEntry(checkRearMainWidePersistStereoParamIndex, "com.oplus.engineercamera.configure.new.triple.calibrate.support",
                        getString(R.string.camera_rear_triple_mw_check_persist_stereoparam_title),
                        CameraUtils.checkBitField(oplusStereoParamState, 0));

                result.setEntry(checkRearMainTeleEEPromIndex, "com.oplus.engineercamera.configure.new.triple.calibrate.support",
                        getString(R.string.camera_rear_triple_mt_check_eeprom_title),
                        CameraUtils.checkBitField(oplusEeprromState, 2));

                result.setEntry(checkRearMainTelePersistStereoParamIndex, "com.oplus.engineercamera.configure.new.triple.calibrate.support",
                        getString(R.string.camera_rear_triple_mt_check_persist_stereoparam_title),
                        CameraUtils.checkBitField(oplusStereoParamState, 2));
            } else {
                width = CameraUtils.getFrontPreviewWidth();
                dataD1 = CameraStateVerifyUtils.readCalibrationData("/mnt/vendor/persist/camera/mwStereoParams.bin", width);
                dataD2 = CameraStateVerifyUtils.readCalibrationData("/mnt/vendor/persist/camera/mwStereoParams_aftersale.bin", width);

                int height = CameraUtils.getFrontPreviewHeight();
                dataD3 = CameraStateVerifyUtils.readCalibrationData("/mnt/vendor/persist/camera/mtStereoParams.bin", height);
                dataD4 = CameraStateVerifyUtils.readCalibrationData("/mnt/vendor/persist/camera/mtStereoParams_aftersale.bin", height);

                final int checkRearMainWideEEPromIndex = 5;
                final int checkRearMainWidePersistStereoParamIndex = 6;
                final int checkRearMainTeleEEPromIndex = 7;
                final int checkRearMainTelePersistStereoParamIndex = 8;

                result.setEntry(checkRearMainWideEEPromIndex, "com.oplus.engineercamera.configure.new.triple.calibrate.support",
                        getString(R.string.camera_rear_triple_mw_check_eeprom_title),
                        CameraStateVerifyUtils.stereoParamsMatch(dataD1, dataD2, width));

                result.setEntry(checkRearMainWidePersistStereoParamIndex, "com.oplus.engineercamera.configure.new.triple.calibrate.support",
                        getString(R.string.camera_rear_triple_mw_check_persist_stereoparam_title),
                        !(dataD1 == null || dataD1.length <= 0));

                result.setEntry(checkRearMainTeleEEPromIndex, "com.oplus.engineercamera.configure.new.triple.calibrate.support",
                        getString(R.string.camera_rear_triple_mt_check_eeprom_title),
                        CameraStateVerifyUtils.stereoParamsMatch(dataD3, dataD4, height));

                result.setEntry(checkRearMainTelePersistStereoParamIndex, "com.oplus.engineercamera.configure.new.triple.calibrate.support",
                        getString(R.string.camera_rear_triple_mt_check_persist_stereoparam_title),
                        !(dataD3 == null || dataD3.length <= 0));
            }
        }

        // AE sync slots 9 to 11 only check that each calibration file exists.
        if (!allowFrontVerify && CameraConfig.getBoolean("com.oplus.engineercamera.configure.ae.sync.support")) {
            final int checkMasterIndex = 9;
            final int checkWideIndex = 10;
            final int checkTeleIndex = 11;

            result.setEntry(checkMasterIndex, "com.oplus.engineercamera.configure.ae.sync.support",
                    getString(R.string.camera_ae_sync_master_verify),
                    CameraStateVerifyUtils.hasCalibrationFile("/mnt/vendor/persist/camera/master.bin"));

            result.setEntry(checkWideIndex, "com.oplus.engineercamera.configure.ae.sync.support",
                    getString(R.string.camera_ae_sync_wide_verify),
                    CameraStateVerifyUtils.hasCalibrationFile("/mnt/vendor/persist/camera/wide.bin"));

            result.setEntry(checkTeleIndex, "com.oplus.engineercamera.configure.ae.sync.support",
                    getString(R.string.camera_ae_sync_tele_verify),
                    CameraStateVerifyUtils.hasCalibrationFile("/mnt/vendor/persist/camera/tele.bin"));
        }

        if (!allowFrontVerify) {
            // The first key takes precedence. Both variants check the same gyro offset file; only
            // the key stored in slot 12 differs.
            if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.ois.support")) {
                final int checkMainIndex = 12;

                result.setEntry(checkMainIndex, "com.oplus.engineercamera.configure.ois.support",
                        getString(R.string.camera_ois_main_still_verify),
                        CameraStateVerifyUtils.hasCalibrationFile("/mnt/vendor/persist/camera/cam_main_gyro_offset.txt"));
            } else if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.ois.new.support")) {
                final int checkMainIndex = 12;

                result.setEntry(checkMainIndex, "com.oplus.engineercamera.configure.ois.new.support",
                        getString(R.string.camera_ois_main_still_verify),
                        CameraStateVerifyUtils.hasCalibrationFile("/mnt/vendor/persist/camera/cam_main_gyro_offset.txt"));
            }

            // Same precedence for slot 13: the older key wins, and both variants check the tele
            // gyro offset file.
            if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.third.rear.camera.ois.support")) {
                final int checkTeleIndex = 13;

                result.setEntry(checkTeleIndex, "com.oplus.engineercamera.configure.third.rear.camera.ois.support",
                        getString(R.string.camera_ois_tele_still_verify),
                        CameraStateVerifyUtils.hasCalibrationFile("/mnt/vendor/persist/camera/cam_tele_gyro_offset.txt"));
            } else if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.third.rear.camera.ois.new.support")) {
                final int checkTeleIndex = 13;

                result.setEntry(checkTeleIndex, "com.oplus.engineercamera.configure.third.rear.camera.ois.new.support",
                        getString(R.string.camera_ois_tele_still_verify),
                        CameraStateVerifyUtils.hasCalibrationFile("/mnt/vendor/persist/camera/cam_tele_gyro_offset.txt"));
            }
        }

        if (!allowFrontVerify && CameraConfig.getBoolean("com.oplus.engineercamera.configure.laser.focus.support")) {
            final int checkLaserFocusIndex = 14;
            // Only the first byte is examined. The & 0xFF maps it to 0..255, so 0x01 passes while
            // 0x00, 0xFF or an empty read fail.
            byte[] laserFocusDatas = CameraStateVerifyUtils.readCalibrationData("/mnt/vendor/persist/camera/CameraLaserTestResult", 1);
            final int successStatus = 1;
            result.setEntry(checkLaserFocusIndex, "com.oplus.engineercamera.configure.laser.focus.support",
                    getString(R.string.camera_laser_focus_verify),
                    !(laserFocusDatas == null || laserFocusDatas.length <= 0) && (successStatus == (laserFocusDatas[0] & 0xFF)));
        }

        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.check.sensor.total.number.support")) {
            // Slot 15 is what the startDetect retry loop waits on until it reads true.
            boolean isSameCameraIds = CameraUtils.isSameCameraIds();
            final int checkSensorTotalNumIndex = 15;
            result.setEntry(checkSensorTotalNumIndex, "com.oplus.engineercamera.configure.check.sensor.total.number.support",
                    getString(R.string.camera_check_sensor_total_number_state),
                    isSameCameraIds);
        }

        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.tof.polaris.dual.calibration.support")) {
            // The TOF dual check uses the rear camera width, not the preview width, and writes
            // slot 18.
            width = CameraUtils.getRearCameraWidth();
            dataD1 = CameraStateVerifyUtils.readCalibrationData("/mnt/vendor/persist/camera/tof/stereoParams.bin", width);
            final int checkPersistStereoTofParamIndex = 18;
            result.setEntry(checkPersistStereoTofParamIndex, "com.oplus.engineercamera.configure.tof.polaris.dual.calibration.support",
                    getString(R.string.camera_check_persist_stereoparam_title),
                    !(dataD1 == null || dataD1.length <= 0));
        }

        if (CameraConfig.getBoolean("com.oplus.engineercamera.configure.tof.polaris.calibration.support")) {
            // Both TOF files are read with the front camera width. Slot 19 passes for a non-empty
            // first file and slot 20 for a non-empty second one.
            width = CameraUtils.getFrontCameraWidth();
            dataD1 = CameraStateVerifyUtils.readCalibrationData("/mnt/vendor/persist/camera/tof/tof_cal_oppo_a.bin", width);
            final int checkPersistTofCalAIndex = 19;
            result.setEntry(checkPersistTofCalAIndex, "com.oplus.engineercamera.configure.tof.polaris.calibration.support",
                    getString(R.string.camera_check_persist_tof_cal_a_title),
                    !(dataD1 == null || dataD1.length <= 0));

            dataD2 = CameraStateVerifyUtils.readCalibrationData("/mnt/vendor/persist/camera/tof/tof_cal_oppo_a+b.bin", width);
            final int checkPersistTofCalABIndex = 20;
            result.setEntry(checkPersistTofCalABIndex, "com.oplus.engineercamera.configure.tof.polaris.calibration.support",
                    getString(R.string.camera_check_persist_tof_cal_ab_title),
                    !(dataD2 == null || dataD2.length <= 0));
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The binder methods and startDetect all dereference this list, so they rely on onCreate
        // having run. The framework calls onCreate before onBind.
        callbackList = new RemoteCallbackList<>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed, the system does not recreate the service to redeliver a start
        // request.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The default returns false, so onRebind is not called when clients bind again.
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // kill unregisters every callback and makes later register calls on this list return
        // false.
        callbackList.kill();
        callbackList = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same stub, so all of them share one callback list.
        return binder;
    }
}
