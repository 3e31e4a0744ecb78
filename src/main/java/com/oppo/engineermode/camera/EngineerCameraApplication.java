/*
 * Sets up process-wide configuration and logs every activity lifecycle step. attachBaseContext
 * initializes the feature options and then the camera config before any component runs. onCreate
 * caches camera characteristics and registers the lifecycle callbacks, letting activities created
 * under a secure, locked lock screen show over it.
 */
package com.oppo.engineermode.camera;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.feature.FeatureOptionsManager;

import java.util.Locale;

public class EngineerCameraApplication extends Application {
    private KeyguardManager keyguardManager;

    private String describeActivity(Activity activity) {
        String info = activity.toString();

        try {
            info = info.substring(info.lastIndexOf('@'));
        } catch (Exception e) {
            return info;
        }

        return String.format(Locale.US, "%s%s", activity.getClass().getSimpleName(), info);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs at the earliest application hook, so later reads such as the static constants in
        // BaseFeatureOptions find the feature map already built.
        FeatureOptionsManager.init(base);
        CameraConfig.init();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CameraLog.debug("EngineerCameraApplication", "onConfigurationChanged, newConfig: " + newConfig.toString());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored in a field so each onActivityCreated can query the lock state without a new
        // lookup.
        keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        Camera2Characteristics.initialize(getApplicationContext());

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                CameraLog.debug("EngineerCameraApplication", "onActivityCreated, activity info: "
                        + describeActivity(activity));
                // Applies only when the lock screen is both secure and currently locked; an
                // unlocked device, or one whose lock screen is not secure, leaves activities
                // unchanged.
                if (null != keyguardManager && keyguardManager.isKeyguardSecure()
                        && keyguardManager.isKeyguardLocked()) {
                    activity.setShowWhenLocked(true);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                CameraLog.debug("EngineerCameraApplication", "onActivityDestroyed, activity info: "
                        + describeActivity(activity));
            }

            @Override
            public void onActivityPaused(Activity activity) {
                CameraLog.debug("EngineerCameraApplication", "onActivityPaused, activity info: "
                        + describeActivity(activity));
            }

            @Override
            public void onActivityResumed(Activity activity) {
                CameraLog.debug("EngineerCameraApplication", "onActivityResumed, activity info: "
                        + describeActivity(activity));
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                CameraLog.debug("EngineerCameraApplication", "onActivitySaveInstanceState, activity info: "
                        + describeActivity(activity));
            }

            @Override
            public void onActivityStarted(Activity activity) {
                CameraLog.debug("EngineerCameraApplication", "onActivityStarted, activity info: "
                        + describeActivity(activity));
            }

            @Override
            public void onActivityStopped(Activity activity) {
                CameraLog.debug("EngineerCameraApplication", "onActivityStopped, activity info: "
                        + describeActivity(activity));
            }
        });
    }
}
