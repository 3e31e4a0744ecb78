package com.oppo.engineermode.camera.device;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Stands in for the phone's storage: external storage is /sdcard, where the app's fixed paths
 * point too, and it is legacy storage (direct file paths) for an app that targets Android 10 and
 * asks for it, as this one does.
 */
@Implements(Environment.class)
public class ShadowDeviceEnvironment extends ShadowEnvironment {
    static final File SDCARD = new File("/sdcard");

    @Implementation
    protected static File getExternalStorageDirectory() {
        SDCARD.mkdirs();
        return SDCARD;
    }

    @Implementation
    protected static File getExternalStoragePublicDirectory(String type) {
        return new File(getExternalStorageDirectory(), type);
    }

    @Implementation
    protected static boolean isExternalStorageLegacy() {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        return info.targetSdkVersion <= Build.VERSION_CODES.Q && info.hasRequestedLegacyExternalStorage();
    }
}
