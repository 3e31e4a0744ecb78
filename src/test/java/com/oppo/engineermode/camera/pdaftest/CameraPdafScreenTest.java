/*
 * Checks the PDAF calibration screen's verdict both ways under Robolectric. With the simulated
 * camera's default capture results, the screen shows "Test passed" in opaque green, and after
 * leaving it the pass flag is stored at index 98 of the product-line flags. After the vendor
 * validity result is set to {0}, it shows "Test failed" in red and stores the fail flag there.
 */
package com.oppo.engineermode.camera.pdaftest;

import static org.junit.Assert.assertEquals;

import android.hardware.camera2.CaptureResult;
import android.os.Bundle;
import android.widget.TextView;

import com.oppo.engineermode.camera.device.Device;
import com.oppo.engineermode.camera.host.Host;
import com.oppo.engineermode.util.ExternFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class CameraPdafScreenTest {
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    /**
     * Starts the screen by class name with empty extras and gives it half a second to produce its
     * verdict before the result view is fetched.
     */
    private TextView run() {
        host.start(CameraPdafCalibrationTest.class.getName(), new Bundle());
        host.waitFor(0.5);
        return (TextView) host.view("tv_result");
    }

    @Test
    public void validCalibrationDataPassesAndMissingDataFails() {
        TextView result = run();
        assertEquals("Test passed", result.getText().toString());
        assertEquals(0xFF00FF00, result.getCurrentTextColor());
        host.back();
        assertEquals(ExternFunction.TEST_PASS_NV_FLAG, ExternFunction.getProductLineTestFlag()[98]);

        // Overrides the validity result the simulated device reports, so the second run reads {0}
        // instead of the default.
        Device.setResult(new CaptureResult.Key<>("com.oplus.is.pdaf.calib.data.valid", int[].class), new int[] {0});
        result = run();
        assertEquals("Test failed", result.getText().toString());
        assertEquals(0xFFFF0000, result.getCurrentTextColor());
        host.back();
        assertEquals(ExternFunction.TEST_FAIL_NV_FLAG, ExternFunction.getProductLineTestFlag()[98]);
    }
}
