/*
 * Runs the ArcSoft triple calibration screen for main, wide and tele in turn, then the same screen
 * in verification mode. It checks the verdict dialogs, the files written under /sdcard and
 * persist, and product-line test flag entries. Each test starts from empty calibration,
 * verification and persist directories and reset flags, and clean runs again after each test.
 * shootEachCamera takes one shutter shot per camera, selecting wide and tele by button, and
 * verdict polls until the algorithm's dialog appears. A verification started with no calibration
 * on record is refused with a dialog, and the screen leaves.
 */
package com.oppo.engineermode.camera.arcsofttest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;

import com.oppo.engineermode.camera.host.Host;
import com.oppo.engineermode.util.ExternFunction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.PrintStream;

/** The ArcSoft triple (main + wide + tele) calibration and verification, one camera after another. */
@RunWith(RobolectricTestRunner.class)
public class ArcSoftCalibrationSingleTestTest {
    /**
     * Directories the tests inspect and empty: calibration and verification results on sdcard, and
     * the persist copy.
     */
    private static final File CALIBRATION = new File("/sdcard/dual_calibration");
    private static final File VERIFICATION = new File("/sdcard/dual_verification");
    private static final File PERSIST = new File("/mnt/vendor/persist/camera/dual_calibration");

    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    @Before
    public void setUp() {
        // Emptying here as well as after each test means a test cannot see files that an earlier
        // run left behind.
        clean();
        // Resetting the flags means the entries asserted later reflect only this test.
        ExternFunction.resetProductLineTestFlag();
    }

    @After
    public void clean() {
        for (File dir : new File[] {CALIBRATION, VERIFICATION, PERSIST}) {
            File[] files = dir.listFiles();
            // listFiles returns null when the directory does not exist, and the empty array then
            // skips it; File.delete fails on a non-empty subdirectory.
            for (File file : files == null ? new File[0] : files) {
                file.delete();
            }
        }
    }

    /** The tester shoots the chart with the main, wide and tele cameras in turn. */
    private void shootEachCamera(Bundle extras) {
        host.start("com.oplus.engineercamera.action.CameraArcSoftCalibrationSingleTest", extras);
        // null marks the first shot, taken on the camera the screen starts with; wide and tele are
        // selected by their buttons.
        for (String camera : new String[] {null, "wide", "tele"}) {
            if (camera != null) {
                host.tap("open_camera_arcsoft_" + camera);
            }
            // Half a second of host time before and after each shutter press lets the camera
            // switch and capture complete.
            host.waitFor(0.5);
            host.tap("oppo_camera_cal_shutter_btn");
            host.waitFor(0.5);
        }
    }

    /** Waits for the algorithm's own thread to post its verdict. */
    private AlertDialog verdict() {
        // A 60-second wall-clock deadline, because the verdict comes from a separate thread that
        // host time alone does not drive.
        long end = System.currentTimeMillis() + 60_000;
        while (host.dialog() == null && System.currentTimeMillis() < end) {
            // Each pass advances host time by 0.2 s and sleeps 50 ms of real time, so the
            // algorithm thread can run and post its dialog.
            host.waitFor(0.2);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; polling goes on until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // Fails with "no verdict" when the deadline passed without a dialog.
        assertNotNull("no verdict", host.dialog());
        return (AlertDialog) host.dialog();
    }

    @Test
    public void tripleVerificationChecksMainWithWideThenMainWithTele() {
        shootEachCamera(new Bundle());
        AlertDialog dialog = verdict();
        assertEquals("Calibration succeeded", shadowOf(dialog).getTitle().toString());
        // Both pair parameter files are 2048 bytes in the calibration directory; only the
        // main+tele one is also checked in persist.
        assertEquals(2048, new File(CALIBRATION, "rmwStereoParams.bin").length());
        assertEquals(2048, new File(CALIBRATION, "rmtStereoParams.bin").length());
        assertEquals(2048, new File(PERSIST, "rmtStereoParams.bin").length());
        assertTrue(new File(CALIBRATION, "RmtCalibration_Result_.csv").exists());
        // Dismissing the verdict finishes the screen, so nothing is left on top.
        host.dialog("OK");
        assertNull(host.top());
        // After a successful calibration, flag entries 62 and 78 both read 1.
        assertEquals(1, ExternFunction.getProductLineTestFlag()[62]);
        assertEquals(1, ExternFunction.getProductLineTestFlag()[78]);

        Bundle verification = new Bundle();
        // The same action with this extra runs verification, which works from the parameters the
        // calibration just wrote.
        verification.putBoolean("triple_camera_verification", true);
        shootEachCamera(verification);
        dialog = verdict();
        assertEquals("Verification succeeded", shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.startsWith("Result saved in /mnt/vendor/persist/camera/dual_calibration/\nmAvgError: 0.5"));
        // Main + tele was verified on the tele picture, against the main + tele parameters.
        assertTrue(new File(VERIFICATION, "Third.yuv").exists());
        // Each pair writes its own verification CSV; main+tele's also exists in persist.
        assertTrue(new File(VERIFICATION, "RmwVerification_Result_.csv").exists());
        assertTrue(new File(VERIFICATION, "RmtVerification_Result_.csv").exists());
        assertTrue(new File(PERSIST, "RmtVerification_Result_.csv").exists());
        host.dialog("OK");
        assertNull(host.top());
    }

    @Test
    public void verificationWithoutACalibrationAsksForOneAndLeaves() {
        Bundle verification = new Bundle();
        verification.putBoolean("triple_camera_verification", true);
        host.start("com.oplus.engineercamera.action.CameraArcSoftCalibrationSingleTest", verification);
        host.waitFor(0.5);
        // With no calibration files, a single shutter press raises the refusal, and no other
        // camera is shot.
        host.tap("oppo_camera_cal_shutter_btn");
        assertEquals("Calibration file not found", shadowOf((AlertDialog) host.dialog()).getTitle().toString());
        host.dialog("OK");
        assertNull(host.top());
        // A refused verification leaves entry 78 at 2, unlike the 1 after a successful
        // calibration.
        assertEquals(2, ExternFunction.getProductLineTestFlag()[78]);
    }
}
