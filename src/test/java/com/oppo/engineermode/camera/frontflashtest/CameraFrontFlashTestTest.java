/*
 * Drives the front flash test screen through a Host in a Robolectric run. It starts the screen by
 * its action, lights the flash box, taps the shutter and checks the verdict text, the static
 * testResult, product-line item 95 and the saved frame. A second case starts the screen as a model
 * test and reads the result it finished with. After each test the frames dumped to the sdcard
 * folder are deleted.
 */
package com.oppo.engineermode.camera.frontflashtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.oppo.engineermode.camera.device.FlashBox;
import com.oppo.engineermode.camera.host.Host;
import com.oppo.engineermode.util.ExternFunction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.PrintStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraFrontFlashTestTest {
    private static final String ACTION = "com.oplus.engineercamera.action.CameraFrontFlashTest";
    /** The screen's dump folder, a path relative to the process's working directory. */
    private static final File DUMPS = new File("sdcard/camera_front_flash");
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    @After
    public void removeDumps() {
        for (File file : DUMPS.listFiles()) {
            file.delete();
        }
        DUMPS.delete();
        // The parent, sdcard, goes too, but File.delete removes only an empty directory, so it
        // stays while anything else is in it.
        DUMPS.getParentFile().delete();
    }

    /**
     * Host.view throws IllegalStateException when the top screen has no tv_result view.
     */
    private String result() {
        return ((TextView) host.view("tv_result")).getText().toString();
    }

    private static byte productLineFlag(int item) {
        // These tests read item 95, which is 1 after a pass and 2 after a fail.
        return ExternFunction.getProductLineTestFlag()[item];
    }

    @Test
    public void judgesTheFrameTheFrontFlashLights() throws Exception {
        FlashBox.enter(true);
        host.start(ACTION, new android.os.Bundle());
        assertEquals(1, FlashBox.lit());
        host.tap("camera_shutter_btn");
        // Two seconds after the shutter tap the screen still counts down; four more bring the
        // verdict.
        host.waitFor(2);
        assertTrue(result().startsWith("Get ready"));
        host.waitFor(4);
        assertEquals("Pass", result());
        assertEquals(1, CameraFrontFlashTest.testResult);
        assertEquals(1, productLineFlag(95));
        assertTrue(new File(DUMPS, "front_flash_test.yuv").length() > 0);

        // A dead LED leaves the box dark; the MMI's calculation broadcast captures at once.
        FlashBox.setOutput(1, 0f);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.oplus.engineercamera.action.FRONT_FLASH_CALCULATION"));
        host.waitFor(1);
        assertEquals("Fail: underexposed", result());
        assertEquals(0, CameraFrontFlashTest.testResult);
        assertEquals(2, productLineFlag(95));
    }

    @Test
    public void modelTestLeavesTheVerdictToTheOperator() {
        host.start(ACTION, Host.extras(List.of("model_test=true")));
        assertEquals(View.GONE, host.view("camera_shutter_btn").getVisibility());
        host.tap("reset");
        // Host.finished records "<simple class name> result <code>"; reset finishes the model test
        // with code 2.
        assertEquals("CameraFrontFlashTest result 2", host.finished.get(0));
    }
}
