/*
 * Robolectric tests of four microscope screens: resolution capture, plan preview, particle
 * detection and white board. Each test sets the simulated scene through Device.setScene, starts a
 * screen through the Host, and triggers a shot by tapping a shutter view or by a package-scoped
 * broadcast. It then checks the verdict text, the static pass fields, product-line flag bytes 125,
 * 126 and 127, and the files each screen writes. setUp clears the flags and the resolution dumps.
 * tearDown puts the centre threshold back because one test raises it in the shared config map.
 */
package com.oppo.engineermode.camera.microscope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.device.Device;
import com.oppo.engineermode.camera.host.Host;
import com.oppo.engineermode.camera.microscope.particledetect.MicroscopeParticleDetect;
import com.oppo.engineermode.camera.microscope.resolutiontest.CameraMicroscopeTest;
import com.oppo.engineermode.camera.microscope.resolutiontest.CameraMicroscopeTestPlanPreview;
import com.oppo.engineermode.camera.microscope.whiteboardtest.CameraWhiteBoardTest;
import com.oppo.engineermode.camera.utils.CameraUtils;
import com.oppo.engineermode.util.ExternFunction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MicroscopeScreensTest {
    private static final String ACTION = "com.oplus.engineercamera.action.";
    /**
     * Config key for the centre FV threshold that the resolution screen judges against. tearDown
     * restores it to "65000".
     */
    private static final String CENTRE_THRESHOLD = "com.oplus.engineercamera.configure.microscope.threshold_fov_00";
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));
    /**
     * setUp empties this folder before each test, so the newest dump checked later comes from the
     * current run.
     */
    private final File resolutionDir = new File("/sdcard/camera_microscope_resolution/");

    @Before
    public void setUp() {
        ExternFunction.resetProductLineTestFlag();
        // listFiles returns null when the folder does not exist yet, and the loop then runs over
        // an empty array.
        File[] old = resolutionDir.listFiles();
        for (File file : old == null ? new File[0] : old) {
            file.delete();
        }
    }

    @After
    public void tearDown() {
        // The config map is reached through a static accessor, so the raised threshold would carry
        // into later tests without this reset.
        CameraConfig.getConfigData().getConfigData().put(CENTRE_THRESHOLD, "65000");
    }

    private String text(String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /** Taps a shutter and waits, in real time too, until the verdict replaces the capturing note. */
    private String shoot(String shutter, String result) throws InterruptedException {
        host.tap(shutter);
        // The loop is capped at 200 rounds of 0.1 s simulated time plus a 20 ms real sleep, so the
        // wait lasts at most 20 s simulated and about 4 s real. After the cap it returns whatever
        // text is showing, even a capturing note.
        for (int i = 0; i < 200 && text(result).startsWith("Capturing"); i++) {
            host.waitFor(0.1);
            Thread.sleep(20);
        }
        return text(result);
    }

    private byte flag(int item) {
        return ExternFunction.getProductLineTestFlag()[item];
    }

    @Test
    public void resolutionPassesOnTheSharpChartAndFailsAgainstAHigherCentreThreshold() throws Exception {
        // 1.5 s lets the preview start before the shutter is pressed.
        host.start(ACTION + "CameraMicroscopeTest", new Bundle());
        host.waitFor(1.5);
        assertEquals("Pass", shoot("shutter_view", "result_info_tv"));
        assertTrue(CameraMicroscopeTest.testPassed);
        // On the sharp chart the centre measures 160000, well above the default threshold of
        // 65000.
        assertEquals("Centre FV: 160000", text("center_result_tv"));
        assertTrue(text("right_bottom_result_tv").startsWith("Right bottom FV: 68"));
        assertEquals(ExternFunction.TEST_PASS_NV_FLAG, flag(125));
        String[] dumps = resolutionDir.list();
        Arrays.sort(dumps);
        // Dump names hold the centre FV, the four corner FVs and the verdict. After sorting, the
        // last name is checked, and the message lists every name if the match fails.
        assertTrue(Arrays.toString(dumps), dumps[dumps.length - 1].matches("160000_68\\d+_68\\d+_68\\d+_68\\d+_Pass\\.yuv"));

        // A second shot, this time from the station, against a centre threshold the chart misses.
        CameraConfig.getConfigData().getConfigData().put(CENTRE_THRESHOLD, "200000");
        host.waitFor(1.5);
        // setPackage limits the SHUTTER broadcast to this app, so the running screen's receiver
        // takes it. A centre of 160000 now falls short of 200000, so the result is Fail.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ACTION + "SHUTTER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        host.waitFor(0.5);
        assertEquals("Fail", text("result_info_tv"));
        assertFalse(CameraMicroscopeTest.testPassed);
        assertEquals(ExternFunction.TEST_FAIL_NV_FLAG, flag(125));
    }

    @Test
    public void aRawCaptureIsJudgedAsRaw() throws Exception {
        Bundle extras = new Bundle();
        // With the raw-image extra the screen judges a raw capture and reaches the same centre
        // value, 160000, as the YUV path.
        extras.putBoolean("KEY_IS_RAW_IMAGE", true);
        host.start(ACTION + "CameraMicroscopeTest", extras);
        host.waitFor(1.5);
        assertEquals("Pass", shoot("shutter_view", "result_info_tv"));
        assertEquals("Centre FV: 160000", text("center_result_tv"));
    }

    @Test
    public void planPreviewJudgesEveryFrameAndFailsWithoutAChart() {
        host.start(ACTION + "CameraMicroscopeTestPlanPreview", new Bundle());
        host.waitFor(0.5);
        // The plan preview hides its shutter and judges preview frames, so a verdict appears with
        // no tap.
        assertFalse(host.view("shutter_view").isShown());
        assertEquals("Pass", text("result_info_tv"));
        assertTrue(CameraMicroscopeTestPlanPreview.sPassed);

        // The scene with both values at 200 is the uniform board the particle and white board
        // tests pass on. It has no chart edges, so the centre FV drops to 0 and the preview fails.
        Device.setScene(200, 200);
        host.waitFor(0.5);
        assertEquals("Fail", text("result_info_tv"));
        assertEquals("Centre FV: 0", text("center_result_tv"));
        assertFalse(CameraMicroscopeTestPlanPreview.sPassed);

        // An EXIT broadcast closes the screen; settle runs the pending work before the test checks
        // that no screen is on top.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ACTION + "EXIT")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        host.settle();
        assertNull(host.top());
    }

    @Test
    public void particleDetectionPassesALitBoardAndFailsADimOneOnTheNextPress() throws Exception {
        // The scene is set before the screen is started by class name, so the first capture
        // already sees the lit board.
        Device.setScene(200, 200);
        host.start(MicroscopeParticleDetect.class.getName(), new Bundle());
        host.waitFor(1);
        assertEquals("Pass", shoot("particle_detect_shutter_view", "particle_detect_result_tv"));
        assertEquals(ExternFunction.TEST_PASS_NV_FLAG, flag(126));
        // A pass also leaves a non-empty YUV dump of the board.
        assertTrue(new File("/sdcard/particledetect/particledetect.yuv").length() > 0);

        // The torch gives out: the board is too dim to show any dust.
        Device.setScene(30, 30);
        host.waitFor(0.2);
        // At 30, 30 the board fails on the next press, and byte 126 switches to the fail value.
        assertEquals("Fail", shoot("particle_detect_shutter_view", "particle_detect_result_tv"));
        assertEquals(ExternFunction.TEST_FAIL_NV_FLAG, flag(126));
    }

    @Test
    public void whiteBoardPassesALitBoardAndFailsTheChart() throws Exception {
        Device.setScene(200, 200);
        host.start(CameraWhiteBoardTest.class.getName(), new Bundle());
        host.waitFor(1);
        assertEquals("Pass", shoot("whiteboard_shutter_view", "whiteboard_result_tv"));
        assertEquals(ExternFunction.TEST_PASS_NV_FLAG, flag(127));
        File picture = new File(CameraUtils.whiteboardDir, "unidentified_camera_whiteboard.jpg");
        byte[] head = Arrays.copyOf(java.nio.file.Files.readAllBytes(picture.toPath()), 2);
        // The first two bytes 0xFF 0xD8 are the JPEG start-of-image marker, so the saved picture
        // is a JPEG.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, head);

        // Changing the second scene value from 200 to 40 makes the white board fail, and byte 127
        // switches to the fail value.
        Device.setScene(200, 40);
        host.waitFor(0.2);
        assertEquals("Fail", shoot("whiteboard_shutter_view", "whiteboard_result_tv"));
        assertEquals(ExternFunction.TEST_FAIL_NV_FLAG, flag(127));
    }
}
