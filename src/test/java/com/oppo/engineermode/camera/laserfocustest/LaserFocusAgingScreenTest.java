/*
 * Drives the laser focus aging screen in real time. Each interval the laser switches between open
 * and closed and the cycle count grows. After the settings screen changes the interval and the
 * target, the count restarts at 1 and stops at the target.
 */
package com.oppo.engineermode.camera.laserfocustest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.TextView;

import com.oppo.engineermode.camera.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class LaserFocusAgingScreenTest {
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    private String text(String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    @Test
    public void switchesTheLaserOnAndOffEveryIntervalUpToTheTargetSetInItsSettings() {
        host.start(CameraLaserFocusAgingTest.class.getName(), new Bundle());
        host.waitFor(0.5);
        assertEquals("Cycles: 1", text("tv_result"));
        assertEquals("Laser open Pass", text("result_reminder"));
        // By 1.7 s in, the second cycle has begun, and this cycle closes the laser.
        host.waitFor(1.2);
        assertEquals("Cycles: 2", text("tv_result"));
        assertEquals("Laser close Pass", text("result_reminder"));

        // With the laser off, the settings screen sets a 3 s interval and 2 cycles; the run starts
        // again from its first cycle and stops at the target.
        shadowOf(host.top()).clickMenuItem(2);
        host.settle();
        host.type("interval_time", "3");
        host.type("target_times", "2");
        host.back();
        host.waitFor(0.5);
        assertEquals("Cycles: 1", text("tv_result"));
        // Timing with the 3 s interval: 0.5 + 2 = 2.5 s is still inside the first interval, and
        // 1.2 s more gives 3.7 s, just past it.
        host.waitFor(2);
        assertEquals("Cycles: 1", text("tv_result"));
        host.waitFor(1.2);
        assertEquals("Cycles: 2", text("tv_result"));
        // Nine more seconds span three further 3 s intervals, so a count still at 2 shows that the
        // run stopped at its target of 2.
        host.waitFor(9);
        assertEquals("Cycles: 2", text("tv_result"));
    }
}
