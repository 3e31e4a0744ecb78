/*
 * Runs the dual-camera calibration and verification screens end to end. Screens are started by
 * action and driven either by button taps or by in-app broadcasts of MMI commands. AF DAC codes
 * and an EEPROM state are fed in through Device.setResult on vendor result keys. Verdicts are read
 * from the result TextView, the static sTestPass flags, and files under /sdcard/dual_calibration,
 * /sdcard/dual_verification and the persist camera folder. Verification tests calibrate first
 * because they read the calibration's output; setUp and clean empty those folders around each
 * test.
 */
package com.oppo.engineermode.camera.dualtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.oppo.engineermode.camera.device.Device;
import com.oppo.engineermode.camera.host.Host;
import com.oppo.engineermode.camera.session.CameraController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

/** The dual calibration and verification screens, started by their MMI actions. */
@RunWith(RobolectricTestRunner.class)
public class DualCalibrationScreensTest {
    private static final String ACTION = "com.oplus.engineercamera.action.";
    private static final File CALIBRATION = new File("/sdcard/dual_calibration");
    private static final File VERIFICATION = new File("/sdcard/dual_verification");
    private static final File PERSIST = new File("/mnt/vendor/persist/camera");
    /**
     * DAC is read as {main, sub} AF codes. EEPROM carries the calibration-mode state, and its name
     * is reused further down as a request key.
     */
    private static final CaptureResult.Key<int[]> DAC =
            new CaptureResult.Key<>("com.oplus.af.dac.value", int[].class);
    private static final String EEPROM_NAME = "com.oplus.engineercamera.eeprom.dualcam.calibration.mode";
    private static final CaptureResult.Key<int[]> EEPROM = new CaptureResult.Key<>(EEPROM_NAME, int[].class);

    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    @Before
    public void setUp() {
        // Runs the same cleanup before each test, so every test starts from empty folders whatever
        // was left there before.
        clean();
    }

    @After
    public void clean() {
        for (File dir : new File[] {CALIBRATION, VERIFICATION, new File(PERSIST, "dual_calibration"),
                new File(PERSIST, "front_dual_calibration")}) {
            // listFiles is null for a missing folder, in which case nothing is deleted. Only files
            // are removed; the folders themselves stay.
            File[] files = dir.listFiles();
            for (File file : files == null ? new File[0] : files) {
                file.delete();
            }
        }
        new File(PERSIST, "front_camera_SN.bin").delete();
        new File("/sdcard/front_camera_SN.bin").delete();
    }

    private String result(String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /** What the MMI service sends for a command, as a broadcast inside the app. */
    private void mmi(String action) {
        // setPackage keeps the broadcast inside this app, so only its own receivers get it; settle
        // then lets them run.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ACTION + action)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        host.settle();
    }

    /** Starts a calibration screen, then L, M and R with the lens at these AF codes. */
    private void captureThreeAngles(String action, int mainDac, int subDac) {
        host.start(ACTION + action, new Bundle());
        host.waitFor(0.5);
        // Set once before the three taps, so every angle is captured with the same main and sub
        // codes.
        Device.setResult(DAC, new int[] {mainDac, subDac});
        for (String button : new String[] {"left", "middle", "right"}) {
            host.tap("tof_calibrate_" + button + "_capture");
            // Half a second per angle lets that angle's frame arrive before the next button is
            // tapped.
            host.waitFor(0.5);
        }
    }

    private void calibrateRear() {
        captureThreeAngles("CameraDualCalibrationTest", 300, 280);
        host.tap("tof_calibrate_calculation");
        // Right after the tap only the waiting text is shown; the Pass verdict is checked after
        // the wait below.
        assertEquals("Calibrating, please wait…", result("tri_camera_calibration_result"));
        // The HAL writes the stereo parameters from persist to the EEPROM.
        host.waitFor(0.5);
    }

    @Test
    public void rearCalibrationPassesOnceTheEepromIsWritten() throws IOException {
        // Calculate is ignored until both cameras delivered all three angles.
        host.start(ACTION + "CameraDualCalibrationTest", new Bundle());
        host.waitFor(0.5);
        host.tap("tof_calibrate_calculation");
        assertEquals("", result("tri_camera_calibration_result"));
        // Closes this unused screen so calibrateRear starts a fresh one.
        host.back();

        calibrateRear();
        assertEquals("Pass", result("tri_camera_calibration_result"));
        assertEquals(1, CameraDualCalibrationTest.sTestPass);
        assertTrue(new File(CALIBRATION, "eeprompass.txt").exists());
        assertFalse(new File(CALIBRATION, "eepromfail.txt").exists());
        // The stereo parameters must reach persist at the expected 3230 bytes, and the copy in
        // /sdcard/dual_calibration must match them byte for byte.
        assertEquals(3230, new File(PERSIST, "dual_calibration/stereoParams.bin").length());
        assertArrayEquals(Files.readAllBytes(new File(CALIBRATION, "stereoParams.bin").toPath()),
                Files.readAllBytes(new File(PERSIST, "dual_calibration/stereoParams.bin").toPath()));
        // CameraParams.xml must record the main DAC code the captures used, 300 here.
        assertTrue(new String(Files.readAllBytes(new File(CALIBRATION, "CameraParams.xml").toPath()))
                .contains("<Param name=\"MainCameraDacValue\">300</Param>"));

        // Two seconds after the verdict the screen has closed, and an intent to the engineer mode
        // package was sent outside the app.
        host.waitFor(2);
        assertEquals("com.oppo.engineermode", host.outside.get(0).getComponent().getPackageName());
        assertEquals(null, host.top());
    }

    @Test
    public void rearCalibrationFailsOnTheAlgorithmsVerdictOrTheEepromState() {
        // The lens reports an AF code out of the algorithm's range.
        captureThreeAngles("CameraDualCalibrationTest", 4095, 280);
        host.tap("tof_calibrate_calculation");
        assertEquals("Fail 4", result("tri_camera_calibration_result"));
        // An algorithm failure clears sTestPass and writes eepromfail.txt, and, unlike a pass,
        // puts no stereoParams.bin in persist.
        assertEquals(0, CameraDualCalibrationTest.sTestPass);
        assertTrue(new File(CALIBRATION, "eepromfail.txt").exists());
        assertFalse(new File(PERSIST, "dual_calibration/stereoParams.bin").exists());
        // Lets the failed screen close before a new one is started.
        host.waitFor(2);

        // The algorithm passes, but the HAL could not write the EEPROM. The MMI drives it this time.
        host.start(ACTION + "CameraDualCalibrationTest", new Bundle());
        host.waitFor(0.5);
        Device.setResult(DAC, new int[] {300, 280});
        // The MMI commands NEGATIVE, ZERO and POSITIVE stand for the left, middle and right
        // capture buttons.
        for (String angle : new String[] {"NEGATIVE", "ZERO", "POSITIVE"}) {
            mmi("DUAL_CALIBRATION_" + angle + "_CAPTURE");
            host.waitFor(0.5);
        }
        // The EEPROM state 3 is reported before calculation. The algorithm passes, yet the screen
        // must show a bare Fail with no code, and eeprompass.txt must not exist.
        Device.setResult(EEPROM, new int[] {3});
        mmi("DUAL_CALIBRATION_CALCULATION");
        host.waitFor(0.5);
        assertEquals("Fail", result("tri_camera_calibration_result"));
        assertEquals(0, CameraDualCalibrationTest.sTestPass);
        assertTrue(new File(CALIBRATION, "eepromfail.txt").exists());
        assertFalse(new File(CALIBRATION, "eeprompass.txt").exists());
    }

    @Test
    public void frontCalibrationAsksTheHalToWriteAndShowsItsVerdict() throws IOException {
        // Seeds the front serial-number file in persist that the front screen is expected to copy
        // to /sdcard.
        Files.write(new File(PERSIST, "front_camera_SN.bin").toPath(), "FRONT0123456789AB".getBytes());
        captureThreeAngles("CameraFrontDualCalibrationTest", 310, 290);
        // Its state listener is registered: the SN was copied when the preview started.
        assertEquals("FRONT0123456789AB", new String(Files.readAllBytes(new File("/sdcard/front_camera_SN.bin").toPath())));

        host.tap("tof_calibrate_calculation");
        // The front screen keeps its controller in mCameraManager. The calculation tap must set
        // the EEPROM request key to {10} and write the front stereo parameters at once.
        CameraController controller = ReflectionHelpers.getField(host.top(), "mCameraManager");
        assertArrayEquals(new int[] {10}, controller.getRequestBuilder().get(
                new CaptureRequest.Key<>(EEPROM_NAME, int[].class)));
        assertEquals(3230, new File(PERSIST, "front_dual_calibration/stereoParams.bin").length());

        // The Pass verdict only appears half a second after the request was set.
        host.waitFor(0.5);
        assertEquals("Pass", result("tri_camera_calibration_result"));
        assertTrue(new File(CALIBRATION, "eeprompass.txt").exists());
    }

    @Test
    public void verificationPassesOnTheCalibratedSetupAndFailsOnceTheLensMoved() {
        calibrateRear();
        // Lets the calibration screen finish before verification starts.
        host.waitFor(2);

        host.start(ACTION + "CameraDualVerificationTest", new Bundle());
        host.waitFor(0.5);
        host.tap("tof_verificate_capture");
        host.waitFor(0.5);
        host.tap("tof_verificate_calculation");
        // With the DAC codes unchanged since calibration, verification must pass and write
        // AlignPrecisionReport_.txt.
        assertEquals("Pass", result("dual_camera_verification_result"));
        assertEquals(1, CameraDualVerificationTest.sTestPass);
        assertTrue(new File(VERIFICATION, "AlignPrecisionReport_.txt").exists());

        // The main lens now sits 40 codes away from where it was calibrated.
        Device.setResult(DAC, new int[] {340, 280});
        // The MMI near capture and near calculation commands do what the two buttons do; the
        // verdict is read without a wait after calculation.
        mmi("DUAL_VERIFICATION_NEAR_CAPTURE");
        host.waitFor(0.5);
        mmi("DUAL_VERIFICATION_NEAR_CALCULATION");
        assertEquals("Fail 4", result("dual_camera_verification_result"));
        assertEquals(0, CameraDualVerificationTest.sTestPass);

        // Without the calibration's parameters nothing can pass.
        new File(CALIBRATION, "stereoParams.bin").delete();
        // Restores the calibrated DAC codes, so the Fail 3 below can only come from the missing
        // stereoParams.bin.
        Device.setResult(DAC, new int[] {300, 280});
        host.tap("tof_verificate_capture");
        host.waitFor(0.5);
        host.tap("tof_verificate_calculation");
        assertEquals("Fail 3", result("dual_camera_verification_result"));
    }

    @Test
    public void frontVerificationTakesASecondCapture() {
        captureThreeAngles("CameraFrontDualCalibrationTest", 310, 290);
        host.tap("tof_calibrate_calculation");
        // 2.5 s covers both the front calibration's delayed verdict and its screen closing.
        host.waitFor(2.5);

        host.start(ACTION + "CameraFrontDualVerificationTest", new Bundle());
        host.waitFor(0.5);
        host.tap("tof_verificate_capture");
        host.waitFor(0.5);
        // Deleting RGB.bmp after the first capture shows that the second capture writes it again.
        new File(VERIFICATION, "RGB.bmp").delete();
        host.tap("tof_verificate_capture");
        host.waitFor(0.5);
        assertTrue(new File(VERIFICATION, "RGB.bmp").exists());
        host.tap("tof_verificate_calculation");
        assertEquals("Pass", result("dual_camera_verification_result"));
        assertEquals(1, CameraFrontDualVerificationTest.sTestPass);
    }
}
