/*
 * Tests the MMI server the way a station uses it: MmiClient sends numeric commands and collects
 * reply Bundles carrying CMD_TYPE, SUCCESS and RESPONSE. Launch commands reply with no RESPONSE
 * and open a screen through Camera, whose first use asks the tester to agree and grant
 * permissions. Result commands return a 4-byte int, a single byte for the flash result, or packed
 * FlagRecords for OIS. The Fixture rule sets config values, persisted files and the physical
 * camera count. Unknown commands get no reply at all.
 */
package com.oppo.engineermode.camera.mmitest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.oppo.engineermode.camera.Camera;
import com.oppo.engineermode.camera.device.Device;
import com.oppo.engineermode.camera.host.Host;
import com.oppo.engineermode.camera.host.MmiClient;
import com.oppo.engineermode.camera.microscope.resolutiontest.CameraMicroscopeTestPlanPreview;
import com.oppo.engineermode.camera.oistest.CameraOisCalibrate;
import com.oppo.engineermode.camera.oistest.CameraOisSuppressionRatioTest;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.sfr.CameraSfrTest;
import com.oppo.engineermode.camera.stateverify.Fixture;
import com.oppo.engineermode.camera.utils.FlagRecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.List;

/** The MMI server as the factory station drives it: bound by component, commands by number. */
@RunWith(RobolectricTestRunner.class)
public class CameraAutoTestServerTest {
    /**
     * Key name of the LED calibration result, given to Device.setResult together with its type
     * name and value as strings.
     */
    private static final String LED_RESULT = "com.oplus.engineercamera.led.calibration.result";

    @Rule
    public final Fixture fixture = new Fixture();
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));
    private final MmiClient mmi = new MmiClient(host, new PrintStream(PrintStream.nullOutputStream()));

    /**
     * Asserts one successful reply that echoes the command, then reads its 4-byte RESPONSE as a
     * big-endian int (ByteBuffer's default order), so -1 arrives as FF FF FF FF.
     */
    private int intReply(int command) {
        List<Bundle> replies = mmi.send(command);
        assertEquals(1, replies.size());
        assertEquals(command, replies.get(0).getInt("CMD_TYPE"));
        assertTrue(replies.get(0).getBoolean("SUCCESS"));
        byte[] response = replies.get(0).getByteArray("RESPONSE");
        assertEquals(4, response.length);
        return ByteBuffer.wrap(response).getInt();
    }

    /**
     * Launches through Camera; the first time, the tester agrees and grants. Returns the intent of
     * the screen on top right after the command (Camera's, the first time).
     */
    private Intent launch(int command) {
        List<Bundle> replies = mmi.send(command);
        assertEquals(1, replies.size());
        // A launch command replies without a RESPONSE.
        assertNull(replies.get(0).getByteArray("RESPONSE"));
        // The intent is captured before any dialog is answered, so on first use it is Camera's
        // intent, which carries the forwarded extras.
        Intent intent = host.top().getIntent();
        if (host.dialog() != null) {
            assertTrue(host.top() instanceof Camera);
            host.dialog("Agree");
            host.answerPermissions(true, false);
        }
        return intent;
    }

    @Test
    public void sfrRunByLaunchShutterAndResultCommands() {
        // 2097234 forwards an SFR launch: mmi_action names the SFR screen, with camera mode 1, the
        // rear camera type at index 0 and focus distance 1. The default of -9 makes a missing
        // extra fail the assertions.
        Intent sent = launch(2097234);
        assertEquals("com.oplus.engineercamera.action.CameraSfrTest", sent.getStringExtra("mmi_action"));
        assertTrue(sent.getBooleanExtra("mmi_test", false));
        assertEquals(1, sent.getIntExtra("camera_mode", -9));
        assertEquals(Camera2Characteristics.getRearCameraTypeAt(0), sent.getIntExtra("camera_type", -9));
        assertEquals(1, sent.getIntExtra("focus_distance", -9));
        assertFalse(sent.hasExtra("test_type"));
        assertTrue(host.top() instanceof CameraSfrTest);
        // focus_distance also reaches the SFR screen's own intent.
        assertEquals(1, host.top().getIntent().getIntExtra("focus_distance", -9));
        // Before any shutter, result command 2097216 returns -1.
        assertEquals(-1, intReply(2097216));

        // SHUTTER reaches the running screen, which measures the chart and stores its verdict.
        mmi.send(3859);
        host.waitFor(3);
        // After measuring, the SFR screen finishes by itself and command 2097216 now returns 1.
        assertNull(host.top());
        assertEquals(1, intReply(2097216));

        // A white board has no edges to measure: the same camera at the other distance fails.
        Device.setScene(128, 128);
        // 2097240 launches the other distance. Its result, read with 2097222, is 0, while 2097216
        // still returns 1, so each distance keeps its own result.
        launch(2097240);
        mmi.send(3859);
        host.waitFor(3);
        assertEquals(0, intReply(2097222));
        assertEquals(1, intReply(2097216));
    }

    @Test
    public void flashCalibrationResultIsOneByte() {
        // Command 121 launches flash calibration and command 122 returns its verdict as a single
        // byte, 1 after a pass.
        assertEquals("com.oplus.engineercamera.action.FlashLightCalibrate", launch(121).getStringExtra("mmi_action"));
        host.waitFor(3);
        assertArrayEquals(new byte[] {1}, mmi.send(122).get(0).getByteArray("RESPONSE"));

        // With the HAL reporting 2 for the LED result, the byte returned is 0.
        Device.setResult(LED_RESULT, "int[]", "2");
        launch(121);
        host.waitFor(3);
        assertArrayEquals(new byte[] {0}, mmi.send(122).get(0).getByteArray("RESPONSE"));
    }

    @Test
    public void oisResultsAreFlagRecords() {
        // The results are set straight into the static fields that commands 3941 and 2097209 read.
        CameraOisCalibrate.oisResult = new FlagRecord((byte) 1, 12, -3);
        CameraOisSuppressionRatioTest.testResult = new FlagRecord((byte) 0, 40, 7, 1, 2);
        ByteBuffer still = ByteBuffer.wrap(mmi.send(3941).get(0).getByteArray("RESPONSE"));
        ByteBuffer ratio = ByteBuffer.wrap(mmi.send(2097209).get(0).getByteArray("RESPONSE"));
        // Each record is a flag byte followed by big-endian ints. The still reply is 17 bytes (1 +
        // 4 × 4) even though only two ints were given.
        assertEquals(17, still.capacity());
        assertEquals(1, still.get());
        assertEquals(12, still.getInt());
        assertEquals(-3, still.getInt());
        assertEquals(0, ratio.get());
        assertEquals(40, ratio.getInt());
        assertEquals(7, ratio.getInt());
        assertEquals(1, ratio.getInt());
        assertEquals(2, ratio.getInt());
        // The statics are cleared so later tests start with no OIS result.
        CameraOisCalibrate.oisResult = null;
        CameraOisSuppressionRatioTest.testResult = null;
    }

    @Test
    public void laserPersistCheckNeedsItsFile() throws Exception {
        // With laser focus supported, command 2097407 returns 0 when the result file is absent, 1
        // when it holds {1, 0}, and 0 when it holds {2}.
        fixture.config("laser.focus.support", "1");
        fixture.absent("CameraLaserTestResult");
        assertEquals(0, intReply(2097407));
        fixture.persist("CameraLaserTestResult", new byte[] {1, 0});
        assertEquals(1, intReply(2097407));
        fixture.persist("CameraLaserTestResult", new byte[] {2});
        assertEquals(0, intReply(2097407));
    }

    @Test
    public void sensorCountComparesConfigWithThePhysicalCameras() throws Exception {
        // Command 2097200 returns 1 only when the physical camera count equals the configured
        // count; one camera fewer gives 0.
        int expected = Camera2Characteristics.getCameraCount();
        fixture.physicalCameras(expected);
        assertEquals(1, intReply(2097200));
        fixture.physicalCameras(expected - 1);
        assertEquals(0, intReply(2097200));
    }

    @Test
    public void planPreviewIsLaunchedAndUnknownCommandsGetNoReply() {
        // Command 2097158 launches the plan preview. Because it judges frames by itself, 2097159
        // reads 1 after one second with no shutter command.
        assertEquals("com.oplus.engineercamera.action.CameraMicroscopeTestPlanPreview",
                launch(2097158).getStringExtra("mmi_action"));
        assertTrue(host.top() instanceof CameraMicroscopeTestPlanPreview);
        host.waitFor(1);
        assertEquals(1, intReply(2097159));

        // Both an unknown number and 2097226 produce an empty reply list.
        assertTrue(mmi.send(12345).isEmpty());
        assertTrue(mmi.send(2097226).isEmpty());
    }
}
