/*
 * Runs the rear single-flashlight screen with FlashBox entered. One shutter tap fires each rear
 * LED in turn and judges each from its own frame. Per-LED verdicts go to the result text, the
 * static lastTestResult, and product-line flag 107 (1 on pass, 2 on fail). Each LED's frame is
 * dumped as YUV under /sdcard/camera_rear_flashlight, which the @After method removes.
 */
package com.oppo.engineermode.camera.flashlighttest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import com.oppo.engineermode.camera.device.FlashBox;
import com.oppo.engineermode.camera.host.Host;
import com.oppo.engineermode.util.ExternFunction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class CameraRearSingleFlashlightTestTest {
    private static final File DUMPS = new File("/sdcard/camera_rear_flashlight");
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    @After
    public void removeDumps() {
        // Deletes the dumps before the folder, because File.delete only removes an empty
        // directory.
        for (File file : DUMPS.listFiles()) {
            file.delete();
        }
        DUMPS.delete();
    }

    private String result() {
        return ((TextView) host.view("tv_result")).getText().toString();
    }

    private static byte productLineFlag(int item) {
        return ExternFunction.getProductLineTestFlag()[item];
    }

    @Test
    public void judgesEachRearLedFromItsOwnFrame() throws Exception {
        FlashBox.enter(true);
        host.start("com.oplus.engineercamera.action.CameraRearSingleFlashlightTest", new Bundle());
        host.tap("camera_shutter_btn");
        host.waitFor(3);
        assertEquals("Flashlight1: Pass\nFlashlight2: Pass", result());
        assertEquals(1, CameraRearSingleFlashlightTest.lastTestResult);
        // Item 107 of the product-line flags is expected to be 1 after a run where both LEDs pass.
        assertEquals(1, productLineFlag(107));
        assertTrue(new File(DUMPS, "first_flashlight.yuv").length() > 0);
        assertTrue(new File(DUMPS, "second_flashlight.yuv").length() > 0);

        // A dead second LED leaves its frame dark; the screen is back on LED 2 for another run.
        FlashBox.setOutput(3, 0f);
        host.tap("camera_shutter_btn");
        host.waitFor(3);
        assertEquals("Flashlight1: Pass\nFlashlight2: Fail", result());
        assertEquals(0, CameraRearSingleFlashlightTest.lastTestResult);
        assertEquals(2, productLineFlag(107));
        assertEquals(2, FlashBox.lit());
        host.back();
        // Backing out after the failed run finishes the screen with code 3; get(0) is its only
        // finished entry.
        assertEquals("CameraRearSingleFlashlightTest result 3", host.finished.get(0));
    }
}
