package com.oppo.engineermode.camera.device;

import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

/** Stands in for an image taken from an ImageReader: its planes are those of its camera frame. */
@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowDeviceImage extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject
    private Image image;
    Image.Plane[] planes;

    @Implementation
    protected Image.Plane[] getPlanes() {
        if (!(boolean) ReflectionHelpers.getField(image, "mIsImageValid")) {
            throw new IllegalStateException("Image is already closed");
        }
        return planes.clone();
    }
}
