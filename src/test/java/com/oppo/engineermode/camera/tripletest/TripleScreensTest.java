/*
 * Drives the triple-camera verification and calibration screens through their station actions with
 * camera_type 8, using the MMI server's broadcasts and one button tap. Verification reads the main
 * + wide parameters that calibration leaves in the triple_calibration_mw folder, and passes or
 * fails on whether that file is there. Calibration collects three captures of two pictures each,
 * recording the AF DAC and OIS hall vendor values in camera.xml. Its calculation then writes the
 * parameters to sdcard and persist and marks the EEPROM write. The static sTestPass fields and the
 * result TextViews carry the verdicts.
 */
package com.oppo.engineermode.camera.tripletest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CaptureResult;
import android.os.Bundle;
import android.widget.TextView;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.device.Device;
import com.oppo.engineermode.camera.host.Host;
import com.oppo.engineermode.camera.toftest.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

/** The triple-camera screens, started by their actions and driven as the MMI server does. */
@RunWith(RobolectricTestRunner.class)
public class TripleScreensTest {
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
    public void verificationPassesAgainstTheCalibrationAndFailsWithoutIt() throws IOException {
        Station.delete(new File("/sdcard/triple_verification"));
        // What the main + wide calibration left on the phone.
        Station.write(new File("/sdcard/triple_calibration_mw/mwStereoParams.bin"), new byte[3230]);
        Bundle extras = new Bundle();
        extras.putInt("camera_type", 8);
        host.start(Station.ACTION + "CameraTripleVerificationTest", extras);
        host.waitFor(0.5);
        // The server's near capture and calculation (435, 436) drive the main + wide pair.
        Station.broadcast(host, "TRIPLE_VERIFICATION_MAIN_TELE_NEAR_CAPTURE");
        host.waitFor(1);
        // The near capture writes one BMP for each camera of the pair.
        assertTrue(new File("/sdcard/triple_verification/mw_main.bmp").exists());
        assertTrue(new File("/sdcard/triple_verification/mw_wide.bmp").exists());
        Station.broadcast(host, "TRIPLE_VERIFICATION_MAIN_TELE_NEAR_CALCULATION");
        host.waitFor(0.5);
        assertEquals(Station.string(R.string.pass), text("dual_camera_verification_result"));
        assertEquals(1, CameraTripleVerificationTest.sTestPass);

        // With the parameters gone, the same calculation started by hand fails and shows the
        // pair's name.
        new File("/sdcard/triple_calibration_mw/mwStereoParams.bin").delete();
        host.tap("main_wide_triple_verificate_calculation");
        host.waitFor(0.5);
        assertEquals("main + wide failed", text("dual_camera_verification_result"));
        assertEquals(0, CameraTripleVerificationTest.sTestPass);
        Station.broadcast(host, "EXIT");
        // After EXIT, no screen is left on the host's stack.
        assertNull(host.top());
    }

    @Test
    public void calibrationNeedsSixPicturesThenWritesPersistAndTheEeprom() throws IOException {
        Station.delete(new File("/sdcard/triple_calibration_mw"));
        // Removing the persist copy first means the comparison below proves this calculation wrote
        // it.
        new File("/mnt/vendor/persist/camera/mwStereoParams.bin").delete();
        // Three AF DAC values and four OIS hall values; the camera.xml checks below show which of
        // them land on which camera.
        Device.setResult(new CaptureResult.Key<>("com.oplus.af.dac.value", int[].class), new int[] {300, 310, 320});
        Device.setResult(new CaptureResult.Key<>("com.oplus.ois.hall.value", int[].class), new int[] {11, 12, 13, 14});
        Bundle extras = new Bundle();
        extras.putInt("camera_type", 8);
        host.start(Station.ACTION + "CameraTripleCalibrationTest", extras);
        host.waitFor(0.5);
        // The calculation waits for all six pictures.
        Station.broadcast(host, "TRIPLE_CALIBRATION_MAIN_WIDE_CALCULATION");
        // With no pictures yet, the calculation leaves the result text empty.
        assertEquals("", text("tri_camera_calibration_result"));

        for (String angle : new String[] {"NEGATIVE", "ZERO", "POSITIVE"}) {
            Station.broadcast(host, "TRIPLE_CALIBRATION_MAIN_WIDE_" + angle + "_CAPTURE");
            host.waitFor(1);
        }
        // Each angle capture leaves one main and one wide BMP, six in all.
        for (String name : new String[] {"main_1", "main_0", "main_2", "wide_1", "wide_0", "wide_2"}) {
            assertTrue(name, new File("/sdcard/triple_calibration_mw/" + name + ".bmp").exists());
        }
        // The first capture recorded the AF DACs and OIS hall values the pictures were taken with.
        String cameraXml = new String(Files.readAllBytes(new File("/sdcard/triple_calibration_mw/camera.xml").toPath()));
        // Camera 4_0 takes the first DAC, 300, and the first two hall values, 11 and 12; camera
        // 4_2 takes the second DAC, 310.
        assertTrue(cameraXml, cameraXml.contains("<Camera id=\"4_0\"><AfDac>300</AfDac><OisX>11</OisX><OisY>12</OisY>"));
        assertTrue(cameraXml, cameraXml.contains("<Camera id=\"4_2\"><AfDac>310</AfDac>"));

        Station.broadcast(host, "TRIPLE_CALIBRATION_MAIN_WIDE_CALCULATION");
        host.waitFor(0.5);
        byte[] params = Files.readAllBytes(new File("/sdcard/triple_calibration_mw/mwStereoParams.bin").toPath());
        // The sdcard parameters are copied to persist byte for byte.
        assertArrayEquals(params, Files.readAllBytes(new File("/mnt/vendor/persist/camera/mwStereoParams.bin").toPath()));
        assertEquals(3230, params.length);
        // The HAL wrote them to the EEPROM.
        assertEquals(1, CameraTripleCalibrationTest.sTestPass);
        assertTrue(new File("/sdcard/triple_calibration_mw/eeprompass.txt").exists());
        // After a passing calibration the screen closes by itself.
        assertNull(host.top());
        // host.outside records intents aimed outside the app; the last one started the
        // WifiAdbHelper component.
        assertEquals("com.oppo.engineermode/.wireless.WifiAdbHelper",
                host.outside.get(host.outside.size() - 1).getComponent().flattenToShortString());
    }
}
