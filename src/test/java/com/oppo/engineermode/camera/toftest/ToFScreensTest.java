/*
 * Drives the ToF screens through the station actions, the control broadcasts and button taps, with
 * VendorHal placing the target at a chosen distance. Each test clears the folders it counts. It
 * then checks the static verdict fields of each screen, the raw frames and parameter files they
 * leave, the toasts, and the system properties the screens set for the HAL. The calibration test
 * seeds the default calibration file in persist with writeDualCamDefaults before starting.
 * Verdicts are static fields, so a later run in the same test sees what an earlier one set.
 */
package com.oppo.engineermode.camera.toftest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CaptureResult;
import android.os.Bundle;
import android.os.SystemProperties;
import android.widget.TextView;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.device.Device;
import com.oppo.engineermode.camera.device.VendorHal;
import com.oppo.engineermode.camera.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** The ToF screens, started by their actions and driven as the MMI server and the tester do. */
@RunWith(RobolectricTestRunner.class)
public class ToFScreensTest {
    /**
     * The host's log goes to a stream that writes nothing.
     */
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    /**
     * Reads a TextView of the top screen, found by its id name.
     */
    private String text(String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    @Test
    public void depthTestGivesAVerdictPerFrequencyAndDistance() {
        Station.delete(new File("/sdcard/tof_depth"));
        // The far 60 MHz run clears all four verdicts; the target stands at 480 mm, not at the far distance.
        VendorHal.setTargetDistance(480);
        // Setting this to 1 first shows that the far run resets it: it reads -1 afterwards.
        TOFTest.sTestNear60mhzPass = 1;
        host.start(Station.ACTION + "TOFTest.TOF_DEPTH_FAR_60MHZ", new Bundle());
        host.waitFor(2);
        // When started by its action, the depth screen finishes by itself after the run.
        assertNull(host.top());
        // The far verdict fails because the target stands at 480 mm.
        assertEquals(0, TOFTest.sTestFar60mhzPass);
        assertEquals(-1, TOFTest.sTestNear60mhzPass);
        assertEquals(15, new File("/sdcard/tof_depth/TestType_3").list().length);
        // Each raw frame is 480 × 180 samples of 2 bytes, 172,800 bytes.
        assertEquals(480 * 180 * 2, new File("/sdcard/tof_depth/TestType_3/14.raw").length());

        host.start(Station.ACTION + "TOFTest.TOF_DEPTH_NEAR_60MHZ", new Bundle());
        host.waitFor(2);
        host.start(Station.ACTION + "TOFTest.TOF_DEPTH_NEAR_100MHZ", new Bundle());
        host.waitFor(2);
        assertEquals(1, TOFTest.sTestNear60mhzPass);
        assertEquals(1, TOFTest.sTestNear100mhzPass);
        // No far 100 MHz run has happened since the first run reset this verdict, so it is still
        // -1.
        assertEquals(-1, TOFTest.sTestFar100mhzPass);

        // By hand: the mode buttons pick the test type and the verdict shows as a toast.
        host.start(TOFTest.class.getName(), new Bundle());
        host.waitFor(0.5);
        host.tap("tof_mode3");
        host.tap("tof_depth_near_test");
        host.waitFor(2);
        assertEquals(Station.string(R.string.pass), ShadowToast.getTextOfLatestToast());
        // Mode 3 with the near test writes its 15 frames to TestType_5.
        assertEquals(15, new File("/sdcard/tof_depth/TestType_5").list().length);
        host.tap("tof_mode2");
        host.tap("tof_depth_far_test");
        host.waitFor(2);
        assertEquals(Station.string(R.string.fail), ShadowToast.getTextOfLatestToast());
        // The mode 2 far run records its verdict in sTestFar100mhzPass, which fails at 480 mm.
        assertEquals(0, TOFTest.sTestFar100mhzPass);

        // The target at the far distance.
        VendorHal.setTargetDistance(1000);
        host.start(Station.ACTION + "TOFTest.TOF_DEPTH_FAR_100MHZ", new Bundle());
        host.waitFor(2);
        assertEquals(1, TOFTest.sTestFar100mhzPass);
    }

    /** The dual calibration's default file the HAL keeps in persist: RGB and ToF intrinsics. */
    static void writeDualCamDefaults() throws IOException {
        // 8000 zeroed little-endian bytes; only the offsets written below carry values.
        ByteBuffer b = ByteBuffer.allocate(8000).order(ByteOrder.LITTLE_ENDIAN);
        // 3024 and 4032 match the RGB frame size that the calibration test checks below, 4032 ×
        // 3024 × 2 bytes.
        b.putInt(18, 3024).putInt(22, 4032);
        float[] rgb = {3000, 3000, 2016, 1512, 0.1f, 0.01f, 0, 0, 0.001f, 0.001f};
        float[] tof = {210, 210, 120, 90, 0.2f, 0.02f, 0, 0, 0.002f, 0.002f};
        // Ten floats for each camera: the RGB block fills offsets 26 to 65 and the ToF block fills
        // 6332 to 6371.
        for (int i = 0; i < 10; i++) {
            b.putFloat(26 + 4 * i, rgb[i]);
            b.putFloat(6332 + 4 * i, tof[i]);
        }
        // 180 and 240 sit just before the ToF floats and match the 240 × 180 ToF frames checked
        // below.
        b.putInt(6324, 180).putInt(6328, 240);
        new File("/persist/camera").mkdirs();
        Files.write(new File("/persist/camera/dualcam_def_cal.bin").toPath(), b.array());
    }

    @Test
    public void calibrationCapturesEveryAngleAndVerificationChecksItNearAndFar() throws IOException {
        Station.delete(new File("/sdcard/tof_calibration"));
        Station.delete(new File("/sdcard/tof_verification"));
        // Clearing persist means stereoParams.bin can exist at the later check only if this
        // calculation wrote it.
        Station.delete(new File("/persist/camera"));
        writeDualCamDefaults();
        Device.setResult(new CaptureResult.Key<>("com.oplus.af.dac.value", int[].class), new int[] {300, 310});
        Bundle extras = new Bundle();
        // With model_test set, the screen reports its verdict to the host once the calculation
        // ends, as checked further on.
        extras.putBoolean("model_test", true);
        host.start(Station.ACTION + "TOFCalibrationTest", extras);
        host.waitFor(0.5);
        Station.broadcast(host, "TOF_CALIBRATION_NEGATIVE_CAPTURE");
        // Each capture is given time to finish before the next command arrives.
        host.waitFor(4.5);
        Station.broadcast(host, "TOF_CALIBRATION_ZERO_CAPTURE");
        host.waitFor(1.5);
        Station.broadcast(host, "TOF_CALIBRATION_POSITIVE_CAPTURE");
        host.waitFor(1.5);
        // After the third angle the property reads 3.
        assertEquals("3", SystemProperties.get("oppo.tof.tri.calibration.angle"));
        for (String angle : new String[] {"-20", "0", "20"}) {
            // Each angle leaves three 2-byte-per-sample frames: RGB 4032 × 3024, TELE 2560 × 1920
            // and ToF 240 × 180.
            assertEquals(4032 * 3024 * 2, new File("/sdcard/tof_calibration/RGB1_" + angle + ".raw").length());
            assertEquals(2560 * 1920 * 2, new File("/sdcard/tof_calibration/TELE1_" + angle + ".raw").length());
            assertEquals(240 * 180 * 2, new File("/sdcard/tof_calibration/TOF1_" + angle + ".raw").length());
        }

        Station.broadcast(host, "TOF_CALIBRATION_CALCULATION");
        host.waitFor(0.5);
        assertEquals(1, TOFCalibrationTest.sTestPass);
        assertTrue(new File("/persist/camera/stereoParams.bin").exists());
        // The model test hears the verdict from the calculation.
        host.waitFor(1);
        // host.finished records each finished screen as its name and result code, and the last
        // entry is this one.
        assertEquals("TOFCalibrationTest result 1", host.finished.get(host.finished.size() - 1));

        // The verification checks the frames it captures against that calibration.
        host.start(Station.ACTION + "TOFVerificationTest", new Bundle());
        host.waitFor(0.5);
        Station.broadcast(host, "TOF_VERIFICATION_NEAR_CALCULATION");
        host.waitFor(2);
        assertEquals(1, TOFVerificationTest.sTestPass);
        assertEquals(Station.string(R.string.pass), text("tof_verification_result"));
        // Only files starting with TOF_ are counted, five per distance.
        assertEquals(5, new File("/sdcard/tof_verification/near").list((d, n) -> n.startsWith("TOF_")).length);
        Station.broadcast(host, "TOF_VERIFICATION_FAR_CALCULATION");
        host.waitFor(2);
        assertEquals(1, TOFVerificationTest.sTestPass);
        assertTrue(new File("/sdcard/tof_verification/far/TOF_4.raw").exists());

        // Without the calibration's parameters the verification fails.
        new File("/sdcard/tof_calibration/stereoParams.bin").delete();
        Station.broadcast(host, "TOF_VERIFICATION_NEAR_CALCULATION");
        host.waitFor(2);
        assertEquals(0, TOFVerificationTest.sTestPass);
        // Only the prefix is compared, because the failure text can carry more after the word.
        assertTrue(text("tof_verification_result").startsWith(Station.string(R.string.fail)));
        Station.broadcast(host, "EXIT");
        assertNull(host.top());
    }

    @Test
    public void depthCalibrationFitsTheHalDumpsAndSavesTofCalBin() throws IOException {
        Station.delete(new File("/sdcard/tof_depth_calibrate"));
        // Removing the persisted file first lets the byte comparison below prove that this
        // calibration wrote it.
        new File("/persist/camera/tof_cal.bin").delete();
        host.start(Station.ACTION + "TOFDepthCalibrationTest", new Bundle());
        host.waitFor(0.5);
        int[] distances = {400, 740, 1060, 1400};
        String[] buttons = {"tof_depth_400_test", "tof_depth_740_test", "tof_depth_1060_test", "tof_depth_1400_test"};
        for (int i = 0; i < 4; i++) {
            // The station moves the target; the HAL dumps the 100 MHz frames of this distance while
            // the property names it.
            VendorHal.setTargetDistance(distances[i]);
            host.tap(buttons[i]);
            // The property is set as soon as the button is tapped, before any wait: 400 mm gives
            // 1004, 740 gives 1003, 1060 gives 1002 and 1400 gives 1001.
            assertEquals(String.valueOf(1004 - i), SystemProperties.get("oppo.tof.depth.calibration"));
            host.waitFor(1);
            assertEquals("tof depth " + distances[i] + "mm capture success", ShadowToast.getTextOfLatestToast());
        }
        host.tap("tof_depth_calibration");
        // Result code 0 goes with a passing verdict and a copy of the fitted file in persist.
        assertEquals("tof depth calibrate reslut: 0", ShadowToast.getTextOfLatestToast());
        assertEquals(1, TOFDepthCalibrationTest.sTestPass);
        // The persisted tof_cal.bin is byte for byte the .mp file the fit writes on sdcard.
        assertArrayEquals(Files.readAllBytes(new File("/sdcard/tof_depth_calibrate/sunny_calibration.mp").toPath()),
                Files.readAllBytes(new File("/persist/camera/tof_cal.bin").toPath()));

        // A distance the HAL dumped nothing for leaves the calibration without data.
        Station.delete(new File("/sdcard/tof_depth_calibrate/100HZ/740"));
        host.tap("tof_depth_calibration");
        // With the 740 mm dumps gone the code is 2 and the verdict fails.
        assertEquals("tof depth calibrate reslut: 2", ShadowToast.getTextOfLatestToast());
        assertEquals(0, TOFDepthCalibrationTest.sTestPass);
    }

    @Test
    public void previewShowsTheChartDistanceAndAGreyImageThenModelTestQuits() throws IOException {
        new File("/sdcard/preview.bmp").delete();
        // At 160 mm the screen shows the distance and a quarter of it, 40, as the grey level.
        VendorHal.setTargetDistance(160);
        Bundle extras = new Bundle();
        // This extra makes the preview close by itself, checked after the five-second wait.
        extras.putBoolean("EXTRA_MODEL_TEST", true);
        host.start(Station.ACTION + "TOFCameraPreviewTest", extras);
        host.waitFor(1);
        assertEquals("Distance: 160mm", text("camera_tof_preview_reminder"));
        byte[] bmp = Files.readAllBytes(new File("/sdcard/preview.bmp").toPath());
        // A BMP header holds the little-endian offset of the pixel data at byte 10.
        int offset = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN).getInt(10);
        // Marks every byte value that appears in the pixel data.
        boolean[] seen = new boolean[256];
        for (int i = offset; i < bmp.length; i++) {
            seen[bmp[i] & 0xFF] = true;
        }
        // A quarter of the depth, 40, not the sign-extended low byte's 232.
        assertTrue(seen[40]);
        // 160 read as a signed byte is -96; a quarter of that is -24, which as an unsigned byte is
        // 232.
        assertFalse(seen[232]);
        host.waitFor(5);
        assertNull(host.top());
    }
}
