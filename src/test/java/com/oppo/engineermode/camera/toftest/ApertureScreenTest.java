/*
 * Runs the variable-aperture screen in Robolectric as the test station does. The screen is started
 * by its action, and each step is a control broadcast through Station, which settles the host
 * after sending. Each step then checks the iris hall text on screen, the static
 * ApertureTest.sTestPass verdict and the JPEG written for each aperture. Device.setResult changes
 * the vendor key that later capture results carry, which drives the failing case at the end.
 */
package com.oppo.engineermode.camera.toftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CaptureResult;
import android.os.Bundle;
import android.widget.TextView;

import com.oppo.engineermode.camera.device.Device;
import com.oppo.engineermode.camera.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.PrintStream;

/** The variable-aperture check, started by its action and driven by the MMI server's commands. */
@RunWith(RobolectricTestRunner.class)
public class ApertureScreenTest {
    /**
     * The three ints map in order onto the shown hallValue, passValue and irisValue: {300, 0,
     * 1800} shows "hallValue: 300, passValue: 0, irisValue: 1800".
     */
    private static final CaptureResult.Key<int[]> IRIS_HALL =
            new CaptureResult.Key<>("com.oplus.iris.hall.value", int[].class);
    /**
     * The host's log goes to a stream that writes nothing, so the run prints no output.
     */
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    @Test
    public void showsTheIrisHallValuesAndCapturesEachAperture() {
        // The folder is cleared first so that the zero-file count below sees only what this run
        // writes.
        Station.delete(new File("/sdcard/aperture_verification"));
        host.start(Station.ACTION + "ApertureTest", new Bundle());
        host.waitFor(0.5);
        assertEquals("hallValue: 500, passValue: 1, irisValue: 1500",
                ((TextView) host.view("camera_aperture_result")).getText().toString());
        assertEquals(1, ApertureTest.sTestPass);
        // A capture before an aperture is chosen has nowhere to go.
        Station.broadcast(host, "APERTURE_CAPTURE");
        host.waitFor(0.5);
        assertEquals(0, new File("/sdcard/aperture_verification").list().length);

        Station.broadcast(host, "APERTURE_SMALL_MODE");
        // Choosing an aperture sets the verdict to -1 until a capture for it completes.
        assertEquals(-1, ApertureTest.sTestPass);
        Station.broadcast(host, "APERTURE_CAPTURE");
        host.waitFor(0.5);
        assertTrue(new File("/sdcard/aperture_verification/1500.jpg").length() > 0);
        assertEquals(1, ApertureTest.sTestPass);

        Station.broadcast(host, "APERTURE_LARGE_MODE");
        Station.broadcast(host, "APERTURE_CAPTURE");
        host.waitFor(0.5);
        // Each file is named after the reported irisValue: 1500 for the small aperture and 2400
        // for the large one.
        assertTrue(new File("/sdcard/aperture_verification/2400.jpg").length() > 0);
        assertEquals("hallValue: 800, passValue: 1, irisValue: 2400",
                ((TextView) host.view("camera_aperture_result")).getText().toString());
        assertEquals(1, ApertureTest.sTestPass);

        // The iris does not reach F2.4: the HAL reports it failed.
        Device.setResult(IRIS_HALL, new int[] {300, 0, 1800});
        // The wait lets a capture result that carries the new values reach the screen before the
        // checks.
        host.waitFor(0.5);
        assertEquals(0, ApertureTest.sTestPass);
        assertEquals("hallValue: 300, passValue: 0, irisValue: 1800",
                ((TextView) host.view("camera_aperture_result")).getText().toString());
        Station.broadcast(host, "EXIT");
        // After EXIT, no screen is left on the host's stack.
        assertNull(host.top());
    }
}
