package com.oppo.engineermode.camera.device;

import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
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
 * <li>the PDAF calibration check of the rear main camera: pdaf.calib.data.valid 1;</li>
 * <li>the EEPROM writer of the dual and triple calibrations (logical cameras): request tag
 * eeprom.dualcam.calibration.mode names the stereo record the app left in persist (1 rear dual,
 * 10 front dual, 11 main + wide, 12 main + tele, 13 wide distortion); the HAL writes it to the
 * EEPROM and the result tag is 2, or 3 when the record is missing or not stereo parameters
 * ("STPR" first);</li>
 * <li>the lens of a logical camera: af.dac.value reports the AF DACs last set in af.set.dac.value
 * (0 leaves a lens to AF);</li>
 * <li>the after-sale dual calibration: with calibration.trigger 1, calibration.status 4 when the
 * cameras see the chart (mean level 5 to 95 %, contrast (light - dark) / (light + dark) at least
 * 0.1), 3 on a flat or dark board;</li>
 * <li>the dual LED calibration of a camera with a flash: a still capture with led.calibration.mode
 * 1 fires each LED of its flash (FlashBox.calibrate); from then on in that session
 * led.calibration.result gives the verdict as the platform reads it (MediaTek, ro.board.platform
 * mt...: 0 pass, 1 fail; otherwise 1 pass, 0 fail);</li>
 * <li>the iris of the rear main camera: iris.aperture.value moves it (F1.5 to F2.4, 1500 to 2400);
 * iris.hall.value is {hall reading (aperture / 3), 1 when the iris is at the aperture last asked
 * for, aperture};</li>
 * <li>the ToF module's calibration dumps: while property oppo.tof.depth.calibration is 601-604
 * (60 MHz) or 1001-1004 (100 MHz) its frames go to /sdcard/tof_depth_calibrate/60HZ or 100HZ
 * /1400, 1060, 740 or 400/; while the request's tof.depth.calibration is 620, 1020 or 1420 to
 * /data/vendor/camera/tof_polaris/A or A+B (tofF.setabaera 0 or 1)/rawdata_cec/15MHZ, 60MHZ or
 * 120MHZ_VGA/; DUMP_FRAMES frames each session, named 0.raw up.</li>
 * </ul>
 * The templates carry the request tags with their idle values. Device.setResult values are laid
 * over these answers, which is how a test reaches a fail path.
 */
public final class VendorHal {
    private static final String TOF_MODE = "com.oplus.engineercamera.focus.tof.mode";
    private static final String AESYNC_MODE = "com.oplus.engineercamera.eeprom.aesync.mode";
    private static final String EIS_ENABLE = "com.oplus.engineercamera.eis.gyrotest.enable";
    private static final String SENSOR_MODE = "com.vendor.debug.camera.overrideForceSensorMode";
    private static final String STEREO_MODE = "com.oplus.engineercamera.eeprom.dualcam.calibration.mode";
    private static final String SET_DAC = "com.oplus.af.set.dac.value";
    private static final String LED_MODE = "com.oplus.engineercamera.led.calibration.mode";
    private static final String LED_RESULT = "com.oplus.engineercamera.led.calibration.result";
    private static final String APERTURE = "com.oplus.iris.aperture.value";
    private static final String TOF_CEC = "com.oplus.engineercamera.tof.depth.calibration";
    /** The stereo records in persist, by the data type the app asks the EEPROM writer for. */
    private static final Map<Integer, String> STEREO_RECORDS = Map.of(1, "dual_calibration/stereoParams.bin",
            10, "front_dual_calibration/stereoParams.bin", 11, "mwStereoParams.bin", 12, "mtStereoParams.bin",
            13, "distortionParams.bin");
    /** ToF frames dumped per calibration folder in a session. */
    static final int DUMP_FRAMES = 5;

    /** The module's crosstalk (x 100) and the offset its calibration finds, in mm. */
    static final int CROSSTALK = 25;
    static final int OFFSET_MM = 12;

    private static volatile int targetDistanceMm = 100;
    /** What the EEPROM holds, by data type. */
    private static final Map<Integer, byte[]> eeprom = new HashMap<>();
    /** Per camera: the AF DACs last set; the LED calibration's verdict in the running session. */
    private static final Map<String, int[]> lensDacs = new HashMap<>();
    private static final Map<String, Integer> ledVerdicts = new HashMap<>();
    private static int iris = 1500;
    private static String dumpFolder;
    private static int dumped;

    private VendorHal() {
    }

    /** Moves the ToF module's target (the station's chart) to this distance. */
    public static void setTargetDistance(int millimetres) {
        targetDistanceMm = millimetres;
    }

    static int targetDistance() {
        return targetDistanceMm;
    }

    static synchronized void reset() {
        targetDistanceMm = 100;
        eeprom.clear();
        lensDacs.clear();
        ledVerdicts.clear();
        iris = 1500;
        dumpFolder = null;
    }

    /** A session of this camera starts: the LED verdict and the dump counts are the last session's. */
    static synchronized void sessionStarted(String cameraId) {
        ledVerdicts.remove(cameraId);
        dumpFolder = null;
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
            builder.set(request(APERTURE, int[].class), new int[] {0});
            builder.set(request("com.oplus.engineercamera.sfr.mode", byte[].class), new byte[] {0});
        }
        if (type == 0 || type == 2 || type == 6) {
            builder.set(request(AESYNC_MODE, int[].class), new int[] {0});
        }
        if (Device.physicalTypes(type).length > 0) {
            builder.set(request(STEREO_MODE, int[].class), new int[] {0});
            builder.set(request(SET_DAC, int[].class), new int[Device.physicalTypes(type).length]);
        }
        if (Device.hasFlash(cameraId)) {
            builder.set(request(LED_MODE, int[].class), new int[] {0});
            builder.set(request(LED_RESULT, int[].class), new int[] {0});
        }
    }

    /** Adds what the vendor parts answer to this request's result values. */
    static synchronized void answer(String cameraId, CaptureRequest request, long timestamp,
            Map<Object, Object> values) {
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
            int[] aperture = request.get(request(APERTURE, int[].class));
            int asked = aperture != null && aperture.length > 0 && aperture[0] > 0 ? aperture[0] : iris;
            iris = asked >= 1500 && asked <= 2400 ? asked : iris;
            put(values, "com.oplus.iris.hall.value", new int[] {iris / 3, iris == asked ? 1 : 0, iris});
        }
        int[] stereo = request.get(request(STEREO_MODE, int[].class));
        if (stereo != null && stereo.length > 0 && STEREO_RECORDS.containsKey(stereo[0])) {
            put(values, STEREO_MODE, new int[] {writeStereo(stereo[0])});
        }
        int[] dac = request.get(request(SET_DAC, int[].class));
        if (dac != null && Arrays.stream(dac).anyMatch(code -> code > 0)) {
            lensDacs.put(cameraId, dac.clone());
        }
        if (lensDacs.containsKey(cameraId)) {
            put(values, "com.oplus.af.dac.value", lensDacs.get(cameraId).clone());
        }
        Integer trigger = request.get(request("com.oplus.engineercamera.calibration.trigger", Integer.class));
        if (trigger != null && trigger == 1) {
            put(values, "com.oplus.engineercamera.calibration.status", chartInView() ? 4 : 3);
        }
        int[] led = request.get(request(LED_MODE, int[].class));
        Integer intent = request.get(CaptureRequest.CONTROL_CAPTURE_INTENT);
        if (led != null && led.length > 0 && led[0] == 1 && Device.hasFlash(cameraId)
                && intent != null && intent == CameraMetadata.CONTROL_CAPTURE_INTENT_STILL_CAPTURE) {
            boolean mediaTek = SystemProperties.get("ro.board.platform", "").toLowerCase().startsWith("mt");
            ledVerdicts.put(cameraId, FlashBox.calibrate(cameraId) != mediaTek ? 1 : 0);
        }
        if (ledVerdicts.containsKey(cameraId)) {
            put(values, LED_RESULT, new int[] {ledVerdicts.get(cameraId)});
        }
    }

    /** Whether the cameras see the chart: a mid level with some contrast, not a flat or dark board. */
    private static boolean chartInView() {
        float light = Math.min(255, Frames.light * FlashBox.light());
        float dark = Math.min(255, Frames.dark * FlashBox.light());
        float mean = (light + dark) / 2 / 255;
        return mean >= 0.05f && mean <= 0.95f && (light - dark) / (light + dark) >= 0.1f;
    }

    /** Status of writing the stereo record of this data type to the EEPROM: 2 written, 3 none valid. */
    private static int writeStereo(int dataType) {
        byte[] record;
        try {
            record = Files.readAllBytes(new File("/mnt/vendor/persist/camera", STEREO_RECORDS.get(dataType)).toPath());
        } catch (IOException e) {
            return 3;
        }
        if (record.length < 64 || !new String(record, 0, 4, StandardCharsets.ISO_8859_1).equals("STPR")) {
            return 3;
        }
        eeprom.put(dataType, record);
        return 2;
    }

    /** Dumps a ToF frame into the calibration folder the property or the request names, if any. */
    static synchronized void dumpTof(CaptureRequest request, int format, int width, int height, Image.Plane[] planes) {
        if (!Frames.isTof(format, width, height)) {
            return;
        }
        String folder = tofFolder(request);
        if (folder == null || !folder.equals(dumpFolder)) {
            dumpFolder = folder;
            dumped = 0;
        }
        if (folder == null || dumped >= DUMP_FRAMES) {
            return;
        }
        ByteBuffer buffer = planes[0].getBuffer().duplicate();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        File file = new File(folder, dumped++ + ".raw");
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String tofFolder(CaptureRequest request) {
        int depth = SystemProperties.getInt("oppo.tof.depth.calibration", -1);
        int step = depth % 100;
        if ((depth / 100 == 6 || depth / 100 == 10) && step >= 1 && step <= 4) {
            return "/sdcard/tof_depth_calibrate/" + depth / 100 * 10 + "HZ/"
                    + new int[] {1400, 1060, 740, 400}[step - 1];
        }
        Integer cec = request.get(request(TOF_CEC, Integer.class));
        if (cec == null || (cec != 620 && cec != 1020 && cec != 1420)) {
            return null;
        }
        Integer areas = request.get(request("com.oplus.tofF.setabaera", Integer.class));
        return "/data/vendor/camera/tof_polaris/" + (areas != null && areas == 1 ? "A+B" : "A") + "/rawdata_cec/"
                + new String[] {"15MHZ", "60MHZ", "120MHZ"}[(cec - 620) / 400] + "_VGA";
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
