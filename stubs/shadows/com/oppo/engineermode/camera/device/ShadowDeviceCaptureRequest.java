package com.oppo.engineermode.camera.device;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraMetadataNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stands in for a request's key list as the phone gives it: every key the request holds a value
 * for, vendor keys included, which is how the app finds a vendor key by its name.
 */
@Implements(CaptureRequest.class)
public class ShadowDeviceCaptureRequest {
    @RealObject
    private CaptureRequest request;

    @Implementation
    protected List<CaptureRequest.Key<?>> getKeys() {
        CameraMetadataNative settings = ReflectionHelpers.getField(request, "mLogicalCameraSettings");
        return keys(settings, CaptureRequest.Key.class);
    }

    /** The keys a metadata object holds values for, each as a key of the given kind. */
    @SuppressWarnings("unchecked")
    static <K> List<K> keys(CameraMetadataNative metadata, Class<?> keyClass) {
        List<K> keys = new ArrayList<>();
        for (Map.Entry<Object, Object> entry : ShadowDeviceSession.entries(metadata).entrySet()) {
            if (entry.getValue() != null) {
                keys.add((K) ReflectionHelpers.callConstructor(keyClass,
                        ReflectionHelpers.ClassParameter.from(CameraMetadataNative.Key.class, entry.getKey())));
            }
        }
        return keys;
    }
}
