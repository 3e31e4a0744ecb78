/*
 * Exercises the laser focus calibration screen and its after-sale check against the distance the
 * simulated vendor HAL reports. Steps run either from the screen's buttons or from the station's
 * broadcasts. Each verification compares the reading with a window around its nominal distance.
 * The result is kept in three places: a byte in the persist file, the distances in an XML file
 * named after the PCB number, and a product-line test flag. One failing step leaves the kept
 * result at fail even when later steps pass.
 */
package com.oppo.engineermode.camera.laserfocustest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.widget.TextView;

import com.oppo.engineermode.camera.device.VendorHal;
import com.oppo.engineermode.camera.host.Host;
import com.oppo.engineermode.camera.stateverify.Fixture;
import com.oppo.engineermode.util.ExternFunction;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LaserFocusScreensTest {
    private static final String ACTION = "com.oplus.engineercamera.action.";
    @Rule
    public final Fixture fixture = new Fixture();
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));
    /**
     * The screen writes this file when it closes: a single byte, 1 for pass and 0 for fail.
     */
    private final File persist = new File("/mnt/vendor/persist/camera/CameraLaserTestResult");
    private File xml;

    @Before
    public void setUp() {
        // Set before getPCBNumber is called, because that number names the XML file below.
        SystemProperties.set("gsm.serial", "PCB0011");
        xml = new File("/sdcard/laser_focus_calibration/" + ExternFunction.getPCBNumber() + ".xml");
        // Both result files and the flags are cleared so that each test reads only what its own
        // run wrote.
        persist.delete();
        xml.delete();
        ExternFunction.resetProductLineTestFlag();
    }

    private String text(String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    private void press(String id) {
        host.tap(id);
        // Gives the tapped step 0.3 s to run before its text is read.
        host.waitFor(0.3);
    }

    /** The MMI station's broadcasts go to the app's own package. */
    private void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(ACTION + action).setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        host.waitFor(0.3);
    }

    @Test
    public void calibratesAndVerifiesThenKeepsThePassAndBothDistances() throws Exception {
        host.start(ACTION + "CameraLaserFocusTest", new Bundle());
        host.waitFor(0.5);
        // The module is opened as soon as the preview runs.
        assertEquals("Laser open", text("tv_result").trim());
        assertEquals("Pass", text("result_reminder"));

        press("camera_laser_focus_xtalk_calibration");
        assertEquals("Xtalk calibration: 0.25 (x < 0.7)", text("tv_result"));
        press("camera_laser_focus_offset_calbiration");
        assertEquals("Offset calibration (offset: 12)", text("tv_result"));
        press("camera_focus_tof_near_verification");
        // The window is the nominal distance ±10%: 100 mm gives [90, 110] and 600 mm gives [540,
        // 660], so 590 passes.
        assertEquals("Near verification (100 mm): 100[90, 110]", text("tv_result"));
        VendorHal.setTargetDistance(590);
        press("camera_focus_tof_far_verification");
        assertEquals("Far verification (600 mm): 590[540, 660]", text("tv_result"));
        assertEquals("Pass", text("result_reminder"));
        assertEquals(1, CameraLaserFocusTest.testResult);

        press("camera_laser_focus_close");
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(persist.toPath()));
        String distances = new String(Files.readAllBytes(xml.toPath()));
        assertTrue(distances, distances.contains("<xtalkCalibration>0.25</xtalkCalibration>"));
        // The far reading 590 is stored under offsetVerification, and the near reading 100 is
        // stored under xtalkVerification.
        assertTrue(distances, distances.contains("<offsetVerification>590</offsetVerification>"));
        assertTrue(distances, distances.contains("<xtalkVerification>100</xtalkVerification>"));

        host.back();
        assertEquals(ExternFunction.TEST_PASS_NV_FLAG, ExternFunction.getProductLineTestFlag()[97]);
    }

    @Test
    public void aDistanceOutOfRangeFailsAndTheStationsExitKeepsTheFail() throws Exception {
        host.start(ACTION + "CameraLaserFocusTest", new Bundle());
        host.waitFor(0.5);
        // Broadcasts run the same steps as the buttons in the first test, without any tap.
        broadcast("LASER_FOCUS_CALIBRATION_XTALK");
        broadcast("LASER_FOCUS_CALIBRATION_OFFSET");
        VendorHal.setTargetDistance(120);
        broadcast("LASER_FOCUS_VERIFICATION_XTALK");
        assertEquals("Near verification (100 mm): 120[90, 110]", text("tv_result"));
        assertEquals("Fail", text("result_reminder"));
        // 120 lies outside [90, 110], so the run is marked failed.
        assertEquals(0, CameraLaserFocusTest.testResult);
        VendorHal.setTargetDistance(600);
        broadcast("LASER_FOCUS_VERIFICATION_OFFSET");
        // The far step's own reminder shows Pass, yet the EXIT below still keeps the earlier fail.
        assertEquals("Pass", text("result_reminder"));

        broadcast("EXIT");
        // EXIT finishes the screen and writes the same result files that the close button writes.
        assertNull(host.top());
        assertArrayEquals(new byte[] {0}, Files.readAllBytes(persist.toPath()));
        assertTrue(new String(Files.readAllBytes(xml.toPath())).contains("<xtalkVerification>120</xtalkVerification>"));
        assertEquals(ExternFunction.TEST_FAIL_NV_FLAG, ExternFunction.getProductLineTestFlag()[97]);
    }

    @Test
    public void afterSaleCheckPassesOnSteadyReadingsAndFailsWithoutATarget() {
        host.start(CameraLaserFocusAfterSaleTest.class.getName(), new Bundle());
        host.waitFor(2.5);
        assertEquals("distance：100 mm", text("tv_result"));
        host.waitFor(3);
        assertEquals("Pass", text("tv_result"));
        host.back();

        // With no target the reading is 0, and after 6 s the check ends on Fail in opaque red text
        // (0xFFFF0000 as an Android color int).
        VendorHal.setTargetDistance(0);
        host.start(CameraLaserFocusAfterSaleTest.class.getName(), new Bundle());
        host.waitFor(6);
        assertEquals("Fail", text("tv_result"));
        assertEquals(0xFFFF0000, ((TextView) host.view("tv_result")).getCurrentTextColor());
    }

    @Test
    public void theNewLaserShowsItsVerificationsAndANearRetestThatFailsKeepsTheFail() throws Exception {
        // With these settings, the xtalk calibration alone passes, and no offset calibration is
        // pressed before the verifications.
        fixture.config("new.laser.focus.support", "1");
        fixture.config("new.laser.focus.min.xtalk.rate", "0.1");
        host.start(ACTION + "CameraLaserFocusTest", new Bundle());
        host.waitFor(0.5);
        press("camera_laser_focus_xtalk_calibration");
        assertEquals("Pass", text("result_reminder"));
        press("camera_focus_tof_near_verification");
        assertEquals("Near verification (100 mm): 100[90, 110]", text("tv_result"));
        VendorHal.setTargetDistance(600);
        press("camera_focus_tof_far_verification");
        assertEquals("Pass", text("result_reminder"));
        VendorHal.setTargetDistance(120);
        press("camera_focus_tof_near_verification");
        // The retest at 120 mm fails the run, although both verifications passed before it.
        assertEquals("Fail", text("result_reminder"));

        press("camera_laser_focus_close");
        // The kept result follows the failure, so closing writes 0.
        assertArrayEquals(new byte[] {0}, Files.readAllBytes(persist.toPath()));
    }
}
