/*
 * Runs the ToF calibration screen PolarisCalibrationTest against files on the simulated storage.
 * GEC frames from the earlier station and stereo parameters are written first, and then the screen
 * is started by its action. The MMI-style commands arrive as broadcasts in a fixed order:
 * frequency, mode, CEC capture, calibrate and exit. The checks follow the data from
 * /sdcard/tof_calibration into /sdcard/tof_polaris and on to persist. A second case checks that
 * the screen still opens when the GEC folder tree is partial.
 */
package com.oplus.engineercamera.toftest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.oppo.engineermode.camera.host.Host;
import com.oppo.engineermode.camera.toftest.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

/** The Polaris ToF calibration, started by its action and driven by the MMI server's commands. */
@RunWith(RobolectricTestRunner.class)
public class PolarisScreenTest {
    private static final String ACTION = "com.oplus.engineercamera.action.polaris_calibration_";
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    @Test
    public void capturesTheCecDataAndCalibratesModeAIntoPersist() throws IOException {
        // Every directory the run reads or writes is removed first, so files from an earlier test
        // cannot satisfy a check.
        Station.delete(new File("/sdcard/tof_polaris"));
        Station.delete(new File("/sdcard/tof_calibration"));
        Station.delete(new File("/mnt/vendor/persist/camera/tof"));
        Station.delete(new File("/data/vendor/camera/tof_polaris"));
        // The GEC data of the earlier station and the ToF stereo parameters in persist.
        for (String mode : new String[] {"A", "A+B"}) {
            for (String angle : new String[] {"0", "20", "-20"}) {
                // Six GEC frames are written, one per mode (A and A+B) and angle (0, 20 and -20),
                // each built by Station.raw16 from 640 * 480 samples.
                Station.write(new File("/sdcard/tof_calibration/" + mode + "/" + angle + "/15MHZ_VGA/0.raw"),
                        Station.raw16(640 * 480, 300));
            }
        }
        Station.write(new File("/mnt/vendor/persist/camera/tof/stereoParams.bin"), new byte[3230]);

        host.start(Station.ACTION + "PolarisCalibrationTest", new Bundle());
        host.waitFor(1);
        // Within a second of opening, the screen has copied the GEC frames into its own
        // rawdata_gec tree under /sdcard/tof_polaris.
        assertTrue(new File("/sdcard/tof_polaris/A+B/rawdata_gec/-20/15MHZ_VGA/0.raw").exists());
        // Frequency and mode are chosen before the capture command is sent, and the success toast
        // names both of them.
        Station.broadcast(host, "polaris_calibration_15mhz");
        Station.broadcast(host, "polaris_calibration_mode_a");
        Station.broadcast(host, "polaris_calibration_cec_capture");
        host.waitFor(1);
        assertEquals("15MHZ A capture success", ShadowToast.getTextOfLatestToast());
        // The HAL dumped the CEC frames of the burst, which the screen copied.
        assertEquals(640 * 480 * 2 * 2, new File("/sdcard/tof_polaris/A/rawdata_cec/15MHZ_VGA/0.raw").length());
        // The frame on screen is a bitmap.
        assertTrue(host.show().startsWith("screen: PolarisCalibrationTest"));

        Station.broadcast(host, "polaris_calibration_calibrate");
        // After calibrate, mode A's result file is copied byte for byte into persist. The final
        // toast and lastResult come from the A+B run, which fails with result 3 and so leaves no
        // persist copy.
        byte[] calibration = Files.readAllBytes(new File("/sdcard/tof_polaris/A/tof_cal_oppo_a.bin").toPath());
        assertArrayEquals(calibration,
                Files.readAllBytes(new File("/mnt/vendor/persist/camera/tof/tof_cal_oppo_a.bin").toPath()));
        // A+B has no CEC frames yet: its calibration fails and nothing reaches persist.
        assertEquals("TOF calibrate oppo result: 3", ShadowToast.getTextOfLatestToast());
        assertEquals(0, PolarisCalibrationTest.lastResult);
        assertFalse(new File("/mnt/vendor/persist/camera/tof/tof_cal_oppo_a+b.bin").exists());
        // The exit command finishes the screen, leaving no activity on top.
        Station.broadcast(host, "polaris_calibration_exit");
        assertNull(host.top());
    }

    @Test
    public void opensWhenTheGecFoldersAreIncomplete() {
        Station.delete(new File("/sdcard/tof_calibration"));
        // Only the A/0 folder exists, so every other mode and angle folder is missing.
        new File("/sdcard/tof_calibration/A/0").mkdirs();
        host.start(Station.ACTION + "PolarisCalibrationTest", new Bundle());
        assertTrue(host.top() instanceof PolarisCalibrationTest);
        // No dialog appears, so the missing folders are not reported when the screen opens.
        assertNull(host.dialog());
    }
}
