/*
 * Drives single steps of the camera auto test by starting actions prefixed with ACTION and
 * advancing the host's clock. Each test checks what the step left behind: Eng_Aging_ files in the
 * capture directory, and the newest line in host.finished, which holds the finishing result code
 * and extras. The tests cover a capture step ended from its pass bar, a record step ended by its
 * duration, and three failure paths: a recorder error, the fail button and back.
 */
package com.oppo.engineermode.camera.autotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;

import com.oppo.engineermode.camera.device.Device;
import com.oppo.engineermode.camera.host.Host;
import com.oppo.engineermode.camera.utils.CameraUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class CameraAutoTestTest {
    private static final String ACTION = "com.oplus.engineercamera.action.CameraAutoTest.";
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    private Activity step(String action, Bundle extras) {
        return host.start(ACTION + action, extras);
    }

    /** The aging file the step wrote (size), or -1 when there is none. */
    private static long agingFile(String suffix) {
        // listFiles returns null for a missing or unreadable directory; the loop then runs over an
        // empty array and the method returns -1. Only the first matching file's length is
        // returned.
        File[] files = new File(CameraUtils.getCaptureDirPath()).listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.getName().startsWith("Eng_Aging_") && file.getName().endsWith(suffix)) {
                return file.length();
            }
        }
        return -1;
    }

    /** The result the step's starter got: its code, session and camera type (rear main is 0). */
    private void assertResult(int code, int sessionType) {
        // Compares against the last entry of host.finished, so each call checks the step that
        // finished most recently; camera_type is always expected to be 0 here.
        assertEquals("CameraAutoTest result " + code + " { camera_type=0 session_type=" + sessionType + " }",
                host.finished.get(host.finished.size() - 1));
    }

    @Test
    public void captureStepTakesAPictureAndPassesFromItsBar() {
        Bundle extras = new Bundle();
        extras.putBoolean("model_test", true);
        step("REAR_CAMERA_CAPTURE", extras);
        host.waitFor(3);
        assertTrue(agingFile(".jpg") > 0);

        host.tap("pass");
        // The capture step reports session_type 1, while the record step below reports 2 and the
        // preview step 0.
        assertResult(1, 1);
        // The step's pictures go when it ends.
        assertEquals(-1, agingFile(".jpg"));
    }

    @Test
    public void recordStepRecordsUntilItsDurationIsOver() {
        Bundle extras = new Bundle();
        // With a 5000 ms duration, the step is still running with an empty .mp4 (length 0) at 3 s,
        // and has finished by 5.5 s.
        extras.putLong("test_duration", 5000);
        Activity step = step("REAR_CAMERA_RECORD", extras);
        host.waitFor(3);
        assertEquals(0, agingFile(".mp4"));
        assertFalse(step.isFinishing());

        host.waitFor(2.5);
        assertResult(1, 2);
        assertEquals(-1, agingFile(".mp4"));
    }

    @Test
    public void failuresEndTheStepWithThreeAndBackWithFour() {
        step("REAR_CAMERA_RECORD", new Bundle());
        host.waitFor(3);
        // Injects a MediaRecorder error into the simulated device 3 s into recording; after 0.5 s
        // the step has ended with code 3.
        Device.recorderError(MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        host.waitFor(0.5);
        assertResult(3, 2);

        Bundle extras = new Bundle();
        extras.putBoolean("model_test", true);
        step("REAR_CAMERA_PREVIEW", extras);
        host.tap("fail");
        assertResult(3, 0);

        step("REAR_CAMERA_PREVIEW", new Bundle());
        // Without model_test, backing out of the preview step ends it with 4 instead of the 3 that
        // the fail button gives.
        host.back();
        assertResult(4, 0);
    }
}
