package com.oppo.engineermode.camera.device;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stands in for the phone's image decoder reading from a file descriptor, the way a content
 * provider hands over a thumbnail (Robolectric decodes streams, not descriptors, on SDK 35).
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ShadowDeviceImageDecoder extends ShadowImageDecoder {
    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source source) throws IOException {
        return nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, source);
    }
}
