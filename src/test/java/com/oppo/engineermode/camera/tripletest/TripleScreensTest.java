package com.oppo.engineermode.camera.tripletest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.host.Host;
import com.oppo.engineermode.camera.toftest.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

/** The triple-camera screens, started by their actions and driven as the MMI server does. */
@RunWith(RobolectricTestRunner.class)
public class TripleScreensTest {
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    private String text(String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    @Test
    public void verificationPassesAgainstTheCalibrationAndFailsWithoutIt() throws IOException {
        Station.delete(new File("/sdcard/triple_verification"));
        // What the main + wide calibration left on the phone.
        Station.write(new File("/sdcard/triple_calibration_mw/mwStereoParams.bin"), new byte[3230]);
        Bundle extras = new Bundle();
        extras.putInt("camera_type", 8);
        host.start(Station.ACTION + "CameraTripleVerificationTest", extras);
        host.waitFor(0.5);
        // The server's near capture and calculation (435, 436) drive the main + wide pair.
        Station.broadcast(host, "TRIPLE_VERIFICATION_MAIN_TELE_NEAR_CAPTURE");
        host.waitFor(1);
        assertTrue(new File("/sdcard/triple_verification/mw_main.bmp").exists());
        assertTrue(new File("/sdcard/triple_verification/mw_wide.bmp").exists());
        Station.broadcast(host, "TRIPLE_VERIFICATION_MAIN_TELE_NEAR_CALCULATION");
        host.waitFor(0.5);
        assertEquals(Station.string(R.string.pass), text("dual_camera_verification_result"));
        assertEquals(1, CameraTripleVerificationTest.sTestPass);

        new File("/sdcard/triple_calibration_mw/mwStereoParams.bin").delete();
        host.tap("main_wide_triple_verificate_calculation");
        host.waitFor(0.5);
        assertEquals("main + wide failed", text("dual_camera_verification_result"));
        assertEquals(0, CameraTripleVerificationTest.sTestPass);
        Station.broadcast(host, "EXIT");
        assertNull(host.top());
    }
}
