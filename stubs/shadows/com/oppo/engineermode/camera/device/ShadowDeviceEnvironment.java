package com.oppo.engineermode.camera.device;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Stands in for the phone's storage mode: external storage is legacy storage (direct file paths)
 * for an app that targets Android 10 and asks for it, as this one does. Where external storage
 * lies stays Robolectric's (a fresh folder for each test).
 */
@Implements(Environment.class)
public class ShadowDeviceEnvironment extends ShadowEnvironment {
    @Implementation
    protected static boolean isExternalStorageLegacy() {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        return info.targetSdkVersion <= Build.VERSION_CODES.Q && info.hasRequestedLegacyExternalStorage();
    }
}
