/*
 * Feeds AeStateListener a sequence of built TotalCaptureResults and counts its two callbacks.
 * Convergence is expected once per precapture trigger: when AE reaches CONVERGED or FLASH_REQUIRED
 * after the trigger, or is already LOCKED on the trigger frame itself. onAeLocked is expected on
 * every LOCKED frame.
 */
package com.oppo.engineermode.camera.focus.trigger;

import static org.junit.Assert.assertEquals;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.TotalCaptureResultBuilder;

@RunWith(RobolectricTestRunner.class)
public class AeStateListenerTest {
    private int converged;
    private int locked;
    private long timestamp;

    private final AeStateListener listener = new AeStateListener() {
        @Override
        public void onAeConverged() {
            converged++;
        }

        @Override
        public void onAeLocked() {
            locked++;
        }
    };

    /**
     * A null trigger leaves the precapture key unset. Each frame's timestamp is one above the
     * previous, so frames 1, 2, 3… never share one.
     */
    private void frame(Integer trigger, int aeState) {
        TotalCaptureResultBuilder builder = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.SENSOR_TIMESTAMP, ++timestamp)
                .set(CaptureResult.CONTROL_AE_STATE, aeState);
        if (trigger != null) {
            builder.set(CaptureResult.CONTROL_AE_PRECAPTURE_TRIGGER, trigger);
        }
        TotalCaptureResult result = builder.build();
        // Session and request are passed as null; only the result is expected to be read.
        listener.onCaptureCompleted(null, null, result);
    }

    @Test
    public void reportsConvergenceOncePerPrecaptureTriggerAndEveryLock() {
        // Converged without a trigger: nothing to report.
        frame(null, CaptureResult.CONTROL_AE_STATE_CONVERGED);
        assertEquals(0, converged);

        frame(CaptureResult.CONTROL_AE_PRECAPTURE_TRIGGER_START, CaptureResult.CONTROL_AE_STATE_PRECAPTURE);
        frame(null, CaptureResult.CONTROL_AE_STATE_PRECAPTURE);
        assertEquals(0, converged);
        frame(null, CaptureResult.CONTROL_AE_STATE_CONVERGED);
        // A second CONVERGED frame after the sequence ended must not count again, so converged
        // stays at 1.
        frame(null, CaptureResult.CONTROL_AE_STATE_CONVERGED);
        assertEquals(1, converged);

        // A new trigger, and AE asking for the flash also counts as done.
        frame(CaptureResult.CONTROL_AE_PRECAPTURE_TRIGGER_START, CaptureResult.CONTROL_AE_STATE_PRECAPTURE);
        frame(null, CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED);
        assertEquals(2, converged);

        frame(null, CaptureResult.CONTROL_AE_STATE_LOCKED);
        frame(null, CaptureResult.CONTROL_AE_STATE_LOCKED);
        // Each LOCKED frame reports a lock, two here, while the convergence count is unchanged.
        assertEquals(2, locked);
        assertEquals(2, converged);

        // A precapture on a locked AE stays LOCKED: the sequence ends there.
        frame(CaptureResult.CONTROL_AE_PRECAPTURE_TRIGGER_START, CaptureResult.CONTROL_AE_STATE_LOCKED);
        assertEquals(3, converged);
    }
}
