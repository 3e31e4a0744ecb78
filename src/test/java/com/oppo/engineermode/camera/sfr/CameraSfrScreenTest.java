/*
 * Runs the SFR screen through its intent action with key=value extras. Given a focus distance, it
 * shoots on its own, saves a crop-check bitmap, finishes, and keeps a verdict per camera type and
 * distance, read back through getSfrResult. Without a distance, it hides the shutter button and
 * waits for a SHUTTER broadcast, then dumps raw, bitmap and crop-check files, and leaves only on
 * EXIT. The rear field spec in CameraConfig decides the verdict.
 */
package com.oppo.engineermode.camera.sfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraSfrScreenTest {
    private static final String ACTION = "com.oplus.engineercamera.action.";
    private static final String FIELD_SPEC = "com.oplus.engineercamera.configure.sfr.rear.fieldspec";
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Puts the field spec back to "0,0,0,0" so the unreachable spec one test sets does not
        // carry into the next test.
        CameraConfig.getConfigData().getConfigData().put(FIELD_SPEC, "0,0,0,0");
    }

    private void start(String... extras) {
        // Host.extras turns each "key=value" string into an intent extra on the started screen.
        host.start(ACTION + "CameraSfrTest", Host.extras(Arrays.asList(extras)));
    }

    @Test
    public void atAFocusDistanceItShootsByItselfAndKeepsTheVerdictPerCameraAndDistance() {
        start("camera_type=0", "focus_distance=1");
        host.waitFor(2.5);
        // No top activity is left, so the screen finished by itself after the shot.
        assertNull(host.top());
        assertEquals(1, CameraSfrTest.sTestPass);
        assertEquals(1, CameraSfrTest.getSfrResult(app, 0, 1));
        assertTrue(new File("/sdcard/camera_sfr/rear_camera_far_crop_check.bmp").length() > 0);

        // Edges the chart's can never reach: the near shot fails, the far result stays.
        CameraConfig.getConfigData().getConfigData().put(FIELD_SPEC, "1.5,1.5,1.5,1.5");
        start("camera_type=0", "focus_distance=0");
        host.waitFor(2.5);
        assertEquals(0, CameraSfrTest.getSfrResult(app, 0, 0));
        assertEquals(1, CameraSfrTest.getSfrResult(app, 0, 1));
        // Camera type 1 was never tested and reads -1, while the near and far rear entries keep
        // their separate results.
        assertEquals(-1, CameraSfrTest.getSfrResult(app, 1, 0));
    }

    @Test
    public void withoutAFocusDistanceTheStationsShutterDumpsThePictureAndItsCropCheck() {
        // Deleted first so the length check below proves this run wrote the crop check.
        new File("/sdcard/rear_camera_picture_crop_check.bmp").delete();
        start("camera_type=0");
        host.waitFor(1);
        assertEquals(View.GONE, host.view("shutter_button_id").getVisibility());
        app.sendBroadcast(new Intent(ACTION + "SHUTTER").setPackage(app.getPackageName()));
        host.waitFor(1);
        assertTrue(new File("/sdcard/rear_camera_picture.raw").length() > 0);
        assertTrue(new File("/sdcard/rear_camera_picture.bmp").length() > 0);
        assertTrue(new File("/sdcard/rear_camera_picture_crop_check.bmp").length() > 0);
        // A shutter-driven shot stores no verdict, so the entry for distance -1 stays -1.
        assertEquals(-1, CameraSfrTest.getSfrResult(app, 0, -1));

        app.sendBroadcast(new Intent(ACTION + "EXIT").setPackage(app.getPackageName()));
        host.settle();
        assertNull(host.top());
    }
}
