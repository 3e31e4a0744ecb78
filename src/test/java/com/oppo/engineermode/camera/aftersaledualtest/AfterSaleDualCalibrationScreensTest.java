/*
 * Exercises the after-sale dual calibration screens. The rear screen is started through the
 * diagnostic action, the front and YUV screens by their own actions, and a HAL-side variant is
 * started by the diagnostic when its config is on. Each case writes the factory files the screen
 * reads from persist, waits for Capture to unlock, and triggers a capture by tap or broadcast. It
 * then checks the result text, the static calibrationResult, the files copied into persist and the
 * records in host.finished. clean() runs before and after each case and also resets the static
 * AndroidTestHelper hooks.
 */
package com.oppo.engineermode.camera.aftersaledualtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.oppo.engineermode.camera.device.Device;
import com.oppo.engineermode.camera.host.Host;
import com.oppo.engineermode.camera.session.CameraController;
import com.oppo.engineermode.camera.session.CaptureKeys;
import com.oppo.engineermode.camera.stateverify.Fixture;
import com.oppo.engineermode.camera.utils.AndroidTestHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The after-sale dual calibration screens, started through DiagnosticAfterActivity and by their actions. */
@RunWith(RobolectricTestRunner.class)
public class AfterSaleDualCalibrationScreensTest {
    private static final String ACTION = "com.oplus.engineercamera.action.";
    private static final File PERSIST = new File("/mnt/vendor/persist/camera");
    /**
     * DATA receives the screen's copies of the SN files and the captured frames.
     */
    private static final File DATA = new File("/data/engineercamera");

    @Rule
    public final Fixture fixture = new Fixture();
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    @Before
    public void setUp() {
        // Running clean first also removes files left behind by other test classes.
        clean();
    }

    @After
    public void clean() {
        for (File dir : new File[] {new File(DATA, "aftersale_calibration"), new File(DATA, "front_dual_calibration"),
                new File(PERSIST, "dual_calibration"), new File(PERSIST, "front_dual_calibration")}) {
            // listFiles returns null when a directory is absent, so that case falls back to an
            // empty array.
            File[] files = dir.listFiles();
            for (File file : files == null ? new File[0] : files) {
                file.delete();
            }
        }
        // Four SN file names, each deleted from persist, from the data folder and from /sdcard.
        for (String side : new String[] {"rear", "front"}) {
            for (String name : new String[] {"_camera_SN.bin", "_second_camera_SN.bin"}) {
                for (File dir : new File[] {PERSIST, DATA, new File("/sdcard")}) {
                    new File(dir, side + name).delete();
                }
            }
        }
        for (String name : new String[] {"DAC_code.bin", "frontDAC_code.bin", "stereoParams.bin", "frontStereoParams.bin",
                "stereoParams_aftersale.bin", "frontStereoParams_aftersale.bin"}) {
            new File(PERSIST, name).delete();
            new File(DATA, name).delete();
        }
        // Without this reset, the static callback and flag would carry over into the next test.
        AndroidTestHelper.callback = null;
        AndroidTestHelper.needAndroidTest = false;
    }

    /** What the factory left in persist: SN files, the AF codes (300, 280) and the stereo parameters. */
    private void factoryFiles(String side, String stereoName) throws IOException {
        Files.write(new File(PERSIST, side + "_camera_SN.bin").toPath(), "SN0123456789ABCDE".getBytes());
        Files.write(new File(PERSIST, side + "_second_camera_SN.bin").toPath(), "SN0123456789ABCDF".getBytes());
        // Rear takes no prefix, giving DAC_code.bin, while front gives frontDAC_code.bin. Worked
        // example: in 8 little-endian bytes, 300 is stored as 2C 01 00 00 and 280 as 18 01 00 00.
        Files.write(new File(PERSIST, ("rear".equals(side) ? "" : side) + "DAC_code.bin").toPath(),
                ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(300).putInt(280).array());
        // A null name skips the stereo parameters, as the failure case needs.
        if (stereoName != null) {
            Files.write(new File(PERSIST, stereoName).toPath(), new byte[3230]);
        }
    }

    private String text(String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /** Starts a screen and waits until it unlocks Capture (the HAL echoed the factory AF codes). */
    private void startAndWaitForCapture(String target, Bundle extras) {
        host.start(target, extras);
        host.waitFor(1);
        // Capture is still disabled at 1 s and is enabled by 4 s.
        assertFalse(host.view("tof_calibrate_middle_capture").isEnabled());
        host.waitFor(3);
        assertTrue(host.view("tof_calibrate_middle_capture").isEnabled());
    }

    /**
     * Builds a bundle holding only the named boolean set to true, which selects how the screen was
     * started.
     */
    private static Bundle extra(String name) {
        Bundle extras = new Bundle();
        extras.putBoolean(name, true);
        return extras;
    }

    @Test
    public void rearCalibrationReturnsPassToTheDiagnostics() throws IOException {
        factoryFiles("rear", "stereoParams_aftersale.bin");
        startAndWaitForCapture(ACTION + "diagnostic.CameraAfterSaleCalibrationTest", extra("DIAGNOSTIC_MODEL_TEST"));
        // On start, the screen copies the main SN file from persist into DATA.
        assertTrue(new File(DATA, "rear_camera_SN.bin").exists());

        host.tap("tof_calibrate_middle_capture");
        host.waitFor(0.1);
        // host.show() is the message printed on failure. Both the calibration screen and the
        // diagnostic finish with 80001, in that order.
        assertEquals(host.show(), List.of("CameraAfterSaleCalibrationTest result 80001", "DiagnosticAfterActivity result 80001"),
                host.finished);
        assertEquals(1, CameraAfterSaleCalibrationTest.calibrationResult);
        // The 3230-byte factory stereoParams_aftersale.bin ends up as
        // dual_calibration/stereoParams.bin with the same length.
        assertEquals(3230, new File(PERSIST, "dual_calibration/stereoParams.bin").length());
    }

    @Test
    public void rearCalibrationFailureStaysOpenAndBackReportsTheFailure() throws IOException {
        // The factory stereo parameters were never dumped to persist.
        factoryFiles("rear", null);
        startAndWaitForCapture(ACTION + "diagnostic.CameraAfterSaleCalibrationTest", extra("DIAGNOSTIC_MODEL_TEST"));
        host.tap("tof_calibrate_middle_capture");
        host.waitFor(0.1);
        // Without the factory stereo parameters the result reads "Fail 3" and calibrationResult is
        // 0. The screen stays open with Capture enabled again.
        assertEquals("Fail 3", text("tri_camera_calibration_result"));
        assertEquals(0, CameraAfterSaleCalibrationTest.calibrationResult);
        assertTrue(host.finished.isEmpty());
        assertTrue(host.view("tof_calibrate_middle_capture").isEnabled());

        host.back();
        // Back finishes the calibration screen first, so the diagnostic's 80002 record with its
        // PHENOMENON text is the second entry.
        assertEquals("DiagnosticAfterActivity result 80002 { PHENOMENON=The test was left with the back key. }",
                host.finished.get(1));
    }

    @Test
    public void frontCalibrationPassesInAModelTest() throws IOException {
        factoryFiles("front", "frontStereoParams_aftersale.bin");
        startAndWaitForCapture(ACTION + "CameraAfterSaleFrontDualCalibrationTest", extra("EXTRA_MODEL_TEST"));
        // The MMI's capture command (4056), a broadcast inside the app.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ACTION + "AFTERSALE_CAMERA_CALIBRATION_ZERO_CAPTURE")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        host.waitFor(0.1);
        // In a model test only this screen finishes, with 80001, and its parameters land in
        // front_dual_calibration.
        assertEquals(List.of("CameraAfterSaleFrontDualCalibrationTest result 80001"), host.finished);
        assertEquals(3230, new File(PERSIST, "front_dual_calibration/stereoParams.bin").length());
    }

    @Test
    public void yuvCalibrationReportsEachFrameWithItsCamerasSize() throws IOException {
        factoryFiles("rear", "stereoParams_aftersale.bin");
        List<String> reported = new ArrayList<>();
        // The callback records each frame's name and size and each status call. The list is sorted
        // before comparing, so the order of the calls does not matter.
        AndroidTestHelper.callback = new AndroidTestHelper.AndroidTestCallback() {
            @Override
            public void onResult(String dir, String item, int width, int height, String bmp) {
                reported.add(item + " " + width + "x" + height);
            }

            @Override
            public void onStatus(boolean isFinish) {
                reported.add("status " + isFinish);
            }
        };
        startAndWaitForCapture(ACTION + "CameraAfterSaleYUVCalibrationTest", extra("engineer_camera_test"));
        host.tap("tof_calibrate_middle_capture");
        host.waitFor(0.1);
        assertEquals("Pass", text("tri_camera_calibration_result"));
        assertEquals(1, CameraAfterSaleYUVCalibrationTest.calibrationResult);
        assertEquals(List.of("IR_0.raw 2304x1728", "RGB_0.raw 4000x3000", "status true"), reported.stream().sorted().collect(Collectors.toList()));
        // Packed NV21 frames.
        assertEquals(4000 * 3000 * 3 / 2, new File(DATA, "aftersale_calibration/RGB_0.raw").length());
    }

    @Test
    public void arcSoftCalibrationTriggersTheHalAndHandsItsVerdictToTheDiagnostics() {
        // With the ArcSoft after-sale calibration the diagnostic starts the HAL-side screen.
        fixture.config("arcsoft.dual.calibrate.aftersale.support", "1");
        host.start(ACTION + "diagnostic.CameraAfterSaleCalibrationTest", extra("DIAGNOSTIC_MODEL_TEST"));
        host.waitFor(0.5);
        // Every resume stamps the parameters in persist with the time, digits only.
        assertEquals(13, new File(PERSIST, "dual_calibration/stereoParams.bin").length());
        assertTrue(host.view("shutter_button_id").isEnabled());

        host.tap("shutter_button_id");
        // The request is read through the screen's mCameraController field. After the tap, the
        // calibration trigger key is set to 1.
        CameraController controller = ReflectionHelpers.getField(host.top(), "mCameraController");
        assertEquals(Integer.valueOf(1), controller.getRequestBuilder().get(CaptureKeys.CALIBRATION_TRIGGER));
        // The HAL calibrates on the chart the cameras see.
        host.waitFor(0.2);
        assertEquals("Calibration passed.", shadowOf((AlertDialog) host.dialog()).getMessage().toString());
        host.dialog("OK");
        assertEquals(List.of("ArcSoftAfterSaleDualCameraCalibration result 80001", "DiagnosticAfterActivity result 80001"),
                host.finished);

        host.start(ACTION + "diagnostic.CameraAfterSaleCalibrationTest", extra("DIAGNOSTIC_MODEL_TEST"));
        host.waitFor(0.5);
        // The device reports a calibration status of 3 on later results, and the screen shows this
        // as a failed calibration.
        Device.setResult(CaptureKeys.CALIBRATION_STATUS, 3);
        host.tap("shutter_button_id");
        host.waitFor(0.2);
        assertEquals("Calibration failed. Check the chart and try again.",
                shadowOf((AlertDialog) host.dialog()).getMessage().toString());
        host.dialog("OK");
        // The first run left two records and the second run's HAL-side screen adds a third, so the
        // diagnostic's 80002 is the fourth, at index 3.
        assertEquals("DiagnosticAfterActivity result 80002", host.finished.get(3));
    }
}
