package com.oppo.engineermode.camera.device;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;

import com.oppo.engineermode.camera.session.CaptureKeys;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the request keys the phone's cameras list as available: every public request key
 * and the vendor request keys of CaptureKeys. (Robolectric cannot map key names to the HAL's tags,
 * so it would list none.)
 */
@Implements(CameraCharacteristics.class)
public class ShadowDeviceCharacteristics extends ShadowCameraCharacteristics {
    private static List<CaptureRequest.Key<?>> requestKeys;

    @Implementation
    protected List<CaptureRequest.Key<?>> getAvailableCaptureRequestKeys() {
        synchronized (ShadowDeviceCharacteristics.class) {
            if (requestKeys == null) {
                List<CaptureRequest.Key<?>> keys = new ArrayList<>();
                for (Class<?> holder : new Class<?>[] {CaptureRequest.class, CaptureKeys.class}) {
                    for (Field field : holder.getDeclaredFields()) {
                        if (field.getType() == CaptureRequest.Key.class && Modifier.isStatic(field.getModifiers())
                                && Modifier.isPublic(field.getModifiers())) {
                            try {
                                keys.add((CaptureRequest.Key<?>) field.get(null));
                            } catch (IllegalAccessException e) {
                                throw new IllegalStateException(e);
                            }
                        }
                    }
                }
                requestKeys = Collections.unmodifiableList(keys);
            }
            return requestKeys;
        }
    }
}
