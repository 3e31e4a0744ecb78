/*
 * Records a front-camera interference video in the background and checks that the floating overlay
 * brings back the same screen instance. The test snapshots the video folder, starts recording,
 * leaves for another screen, taps the overlay to return, stops recording, and then expects exactly
 * one new non-empty .mp4 in the folder.
 */
package com.oppo.engineermode.camera.interferencetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.oppo.engineermode.camera.eistest.CameraEisTest;
import com.oppo.engineermode.camera.host.Host;
import com.oppo.engineermode.camera.utils.CameraUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CameraInterferenceScreenTest {
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    private Set<String> videos() {
        // File.list returns null when the folder does not exist yet, so that case counts as no
        // videos rather than throwing.
        String[] names = new File(CameraUtils.getVideoDirPath()).list((dir, name) -> name.endsWith(".mp4"));
        return new HashSet<>(java.util.Arrays.asList(names == null ? new String[0] : names));
    }

    @Test
    public void recordsInTheBackgroundAndTheOverlayBringsTheSameScreenBack() {
        // Taken before the run so that videos left by earlier runs are subtracted and only this
        // recording is counted.
        Set<String> before = videos();
        Activity screen = host.start("com.oplus.engineercamera.action.CameraInterferenceTest.FRONT_CAMERA", new Bundle());
        host.waitFor(0.5);
        assertEquals("Front camera interference video", screen.getActionBar().getTitle().toString());

        host.tap("camera_interference_video_btn");
        View overlay = ReflectionHelpers.getField(screen, "floatingView");
        assertTrue(overlay.isAttachedToWindow());
        host.waitFor(1);

        // The tester leaves for another screen; the recording goes on under the overlay.
        host.start(CameraEisTest.class.getName(), new Bundle());
        overlay.performClick();
        host.settle();
        // assertSame rather than a type check, because the overlay must bring back the recording
        // screen itself, not a new instance of it.
        assertSame(screen, host.top());

        host.tap("camera_interference_video_btn");
        // Stopping the recording removes the overlay, and the screen's floatingView field is then
        // null.
        assertNull(ReflectionHelpers.getField(screen, "floatingView"));
        Set<String> made = videos();
        made.removeAll(before);
        assertEquals(1, made.size());
        assertTrue(new File(CameraUtils.getVideoDirPath(), made.iterator().next()).length() > 0);
    }
}
