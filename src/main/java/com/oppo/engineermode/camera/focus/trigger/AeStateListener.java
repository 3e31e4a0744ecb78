package com.oppo.engineermode.camera.focus.trigger;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Watches AE in the capture results: reports convergence once for each precapture trigger (a
 * result that carries the START trigger, then one whose AE state is CONVERGED, FLASH_REQUIRED or
 * LOCKED, as a locked AE has nothing left to converge), and reports every result whose AE state
 * is LOCKED.
 */
public abstract class AeStateListener extends CameraCaptureSession.CaptureCallback {

    /** Set while a still capture waits for AE to converge; the subclass clears it when it captures. */
    protected boolean mCaptureRequested = false;

    private final TriggerTracker mPrecaptureTracker = new TriggerTracker(
            CaptureResult.CONTROL_AE_PRECAPTURE_TRIGGER_START,
            new HashSet<>(Arrays.asList(CaptureResult.CONTROL_AE_STATE_CONVERGED,
                    CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED, CaptureResult.CONTROL_AE_STATE_LOCKED)));

    public void setCaptureRequested(boolean captureRequested) {
        mCaptureRequested = captureRequested;
    }

    public void reset() {
        mPrecaptureTracker.reset();
    }

    public abstract void onAeConverged();

    public abstract void onAeLocked();

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
            TotalCaptureResult result) {
        Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
        if (mPrecaptureTracker.checkSequence(timestamp == null ? result.getFrameNumber() : timestamp,
                result.get(CaptureResult.CONTROL_AE_PRECAPTURE_TRIGGER), aeState)) {
            onAeConverged();
        }
        if (aeState != null && aeState == CaptureResult.CONTROL_AE_STATE_LOCKED) {
            onAeLocked();
        }
    }
}
