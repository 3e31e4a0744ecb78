/*
 * Starts the flashlight screen and checks that FlashBox reports 2 lit once the preview is up. Each
 * tap on the result text then toggles the torch off (0) and back on, and the text names what the
 * next tap will do.
 */
package com.oppo.engineermode.camera.flashlighttest;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.TextView;

import com.oppo.engineermode.camera.device.FlashBox;
import com.oppo.engineermode.camera.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class FlashLightTestTest {
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    @Test
    public void torchComesOnWithThePreviewAndTheTextTogglesIt() {
        host.start("com.oplus.engineercamera.action.FlashLightTest", new Bundle());
        host.waitFor(0.5);
        assertEquals(2, FlashBox.lit());
        TextView text = (TextView) host.view("tv_result");
        assertEquals("Flashlight on (tap to turn it off)", text.getText().toString());

        // Each toggle is given 0.5 s before FlashBox and the text are read.
        host.tap("tv_result");
        host.waitFor(0.5);
        assertEquals(0, FlashBox.lit());
        assertEquals("Flashlight off (tap to turn it on)", text.getText().toString());

        host.tap("tv_result");
        host.waitFor(0.5);
        assertEquals(2, FlashBox.lit());
    }
}
