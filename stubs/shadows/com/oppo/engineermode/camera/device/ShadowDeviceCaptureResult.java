package com.oppo.engineermode.camera.device;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Stands in for a capture result's key list as the phone gives it: every key the result holds a
 * value for, vendor keys included. (Robolectric's own lookup fails on a TotalCaptureResult.)
 */
@Implements(CaptureResult.class)
public class ShadowDeviceCaptureResult extends ShadowCaptureResult {
    @RealObject
    private CaptureResult result;

    @Implementation
    protected List<CaptureResult.Key<?>> getKeys() {
        CameraMetadataNative results = ReflectionHelpers.getField(result, "mResults");
        return ShadowDeviceCaptureRequest.keys(results, CaptureResult.Key.class);
    }

    /** The same for the TotalCaptureResult the session hands out. */
    @Implements(TotalCaptureResult.class)
    public static class Total extends ShadowDeviceCaptureResult {
    }
}
