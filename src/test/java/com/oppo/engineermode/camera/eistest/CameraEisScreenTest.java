/*
 * Starts the EIS screen and checks that after half a second its result view shows 30 lines of gyro
 * samples. Each sample must be an integer within ±8, and there must be more than three distinct
 * values among them.
 */
package com.oppo.engineermode.camera.eistest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import com.oppo.engineermode.camera.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CameraEisScreenTest {
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    @Test
    public void showsTheGyroSamplesOnceTheTestIsEnabled() {
        host.start(CameraEisTest.class.getName(), new Bundle());
        host.waitFor(0.5);
        String[] lines = ((TextView) host.view("tv_result")).getText().toString().split("\n");
        assertEquals(30, lines.length);
        Set<Integer> values = new HashSet<>();
        for (String line : lines) {
            int value = Integer.parseInt(line);
            assertTrue(line, Math.abs(value) <= 8);
            values.add(value);
        }
        // More than three distinct values shows the samples vary instead of repeating a single
        // reading.
        assertTrue(values.toString(), values.size() > 3);
    }
}
