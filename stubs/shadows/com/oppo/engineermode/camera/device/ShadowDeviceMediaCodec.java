package com.oppo.engineermode.camera.device;

import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/** Stands in for the phone's codec service where the recorder needs it: persistent input surfaces. */
@Implements(MediaCodec.class)
public class ShadowDeviceMediaCodec extends ShadowMediaCodec {
    @Implementation
    protected static Surface createPersistentInputSurface() {
        try {
            // Only constructs the object; the platform builds it, with its buffer queue, in native
            // code.
            return (Surface) ReflectionHelpers.callConstructor(
                    Class.forName("android.media.MediaCodec$PersistentSurface"));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
