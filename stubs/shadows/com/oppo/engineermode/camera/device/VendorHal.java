package com.oppo.engineermode.camera.device;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the vendor parts of the camera HAL that screens reach through vendor tags:
 * <ul>
 * <li>the ToF laser module beside the rear main camera: request tag focus.tof.mode (-1 idle, 0/15
 * off, 1/11 on, 2/12 crosstalk calibration, 3 offset calibration, 5/13/14 ranging); each result
 * echoes the mode and, while a mode is requested, gives tof.state 1 (the module is in that mode),
 * with tof.xtalk (crosstalk x 100), tof.offset (mm) or tof.distance (mm, to the target a test
 * sets, 100 mm at first) as the mode asks;</li>
 * <li>the EEPROM writer of the rear main, wide and tele cameras: request tag eeprom.aesync.mode
 * 14/15/16 writes the AE-sync record master.bin/wide.bin/tele.bin of the persist partition; the
 * result tag of that name is 2 when written, 3 when the record is missing, 4 when it is not a
 * record (five lines, a version and a whole R/G average first);</li>
 * <li>the EIS gyro self-test of the rear main camera: with eis.gyrotest.enable 1 each result carries
 * eis.gyrotest.data, ten x/y/z samples of the gyro (mrad/s) of a phone held in the jig;</li>
 * <li>the PDAF calibration check of the rear main camera: pdaf.calib.data.valid 1.</li>
 * </ul>
 * The templates carry the request tags with their idle values. Device.setResult values are laid
 * over these answers, which is how a test reaches a fail path.
 */
public final class VendorHal {
    private static final String TOF_MODE = "com.oplus.engineercamera.focus.tof.mode";
    private static final String AESYNC_MODE = "com.oplus.engineercamera.eeprom.aesync.mode";
    private static final String EIS_ENABLE = "com.oplus.engineercamera.eis.gyrotest.enable";
    private static final String SENSOR_MODE = "com.vendor.debug.camera.overrideForceSensorMode";

    /** The module's crosstalk (x 100) and the offset its calibration finds, in mm. */
    static final int CROSSTALK = 25;
    static final int OFFSET_MM = 12;

    private static volatile int targetDistanceMm = 100;

    private VendorHal() {
    }

    /** Moves the ToF module's target (the station's chart) to this distance. */
    public static void setTargetDistance(int millimetres) {
        targetDistanceMm = millimetres;
    }

    static void reset() {
        targetDistanceMm = 100;
    }

    private static <T> CaptureRequest.Key<T> request(String name, Class<T> type) {
        return new CaptureRequest.Key<>(name, type);
    }

    private static void put(Map<Object, Object> values, String name, Object value) {
        values.put(new CaptureResult.Key<>(name, value.getClass()).getNativeKey(), value);
    }

    /** The vendor request tags a camera's templates hold. */
    static void template(String cameraId, CaptureRequest.Builder builder) {
        int type = Device.typeOf(cameraId);
        if (type == 0) {
            builder.set(request(TOF_MODE, int[].class), new int[] {-1});
            builder.set(request(EIS_ENABLE, byte[].class), new byte[] {0});
            builder.set(request(SENSOR_MODE, byte[].class), new byte[] {0});
        }
        if (type == 0 || type == 2 || type == 6) {
            builder.set(request(AESYNC_MODE, int[].class), new int[] {0});
        }
    }

    /** Adds what the vendor parts answer to this request's result values. */
    static void answer(String cameraId, CaptureRequest request, long timestamp, Map<Object, Object> values) {
        int[] tof = request.get(request(TOF_MODE, int[].class));
        if (tof != null && tof.length > 0 && tof[0] >= 0) {
            int mode = tof[0];
            put(values, "com.oplus.engineercamera.focus.tof.state", new int[] {1});
            if (mode == 2 || mode == 12) {
                put(values, "com.oplus.engineercamera.focus.tof.xtalk", new int[] {CROSSTALK});
            } else if (mode == 3) {
                put(values, "com.oplus.engineercamera.focus.tof.offset", new int[] {OFFSET_MM});
            } else if (mode == 5 || mode == 13 || mode == 14) {
                put(values, "com.oplus.engineercamera.focus.tof.distance", new int[] {targetDistanceMm});
            }
        }
        int[] aesync = request.get(request(AESYNC_MODE, int[].class));
        if (aesync != null && aesync.length > 0 && aesync[0] >= 14 && aesync[0] <= 16) {
            String name = aesync[0] == 14 ? "master.bin" : aesync[0] == 15 ? "wide.bin" : "tele.bin";
            put(values, AESYNC_MODE, new int[] {writeEeprom(new File("/mnt/vendor/persist/camera/" + name))});
        }
        byte[] eis = request.get(request(EIS_ENABLE, byte[].class));
        if (eis != null && eis.length > 0 && eis[0] == 1) {
            int[] samples = new int[30];
            double t = timestamp / 1e9;
            for (int i = 0; i < samples.length; i++) {
                // A hand-held tremor of a few mrad/s on each axis, a little apart in phase.
                samples[i] = (int) Math.round(8 * Math.sin(2 * Math.PI * 9 * (t + i / 30.0 / 10) + i % 3));
            }
            put(values, "com.oplus.engineercamera.eis.gyrotest.data", samples);
        }
        if (Device.typeOf(cameraId) == 0) {
            put(values, "com.oplus.is.pdaf.calib.data.valid", new int[] {1});
        }
    }

    /** Status of writing one AE-sync record to the EEPROM: 2 written, 3 no record, 4 not a record. */
    private static int writeEeprom(File record) {
        List<String> lines;
        try {
            lines = Files.readAllLines(record.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return 3;
        }
        if (lines.size() < 5 || !lines.get(0).matches("\\d+\\.\\d+") || !lines.get(1).matches("\\d+")) {
            return 4;
        }
        return 2;
    }
}
