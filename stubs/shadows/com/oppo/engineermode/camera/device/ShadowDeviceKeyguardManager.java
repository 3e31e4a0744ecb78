package com.oppo.engineermode.camera.device;

import android.app.Activity;
import android.app.KeyguardManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyguardManager;

/**
 * Stands in for the phone's keyguard service in one respect: a request to dismiss the keyguard may
 * come without a callback (the framework allows null), and is then carried out with nobody to tell.
 * Robolectric's own keyguard calls the callback unchecked; everything else stays Robolectric's.
 */
@Implements(KeyguardManager.class)
public class ShadowDeviceKeyguardManager extends ShadowKeyguardManager {
    @Implementation
    @Override
    protected void requestDismissKeyguard(Activity activity, KeyguardManager.KeyguardDismissCallback callback) {
        super.requestDismissKeyguard(activity,
                callback != null ? callback : new KeyguardManager.KeyguardDismissCallback() { });
    }
}
