/*
 * Process-wide registry of supported feature names, filled once by init and queried through
 * isFeatureSupport. Both methods synchronize on the same lock, so a query sees the map fully
 * built. Only the presence of a key matters; stored values are null.
 */
package com.oppo.engineermode.feature;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.oppo.engineermode.camera.log.CameraLog;

import java.util.HashMap;
import java.util.Map;

public class FeatureOptionsManager {
    private static FeatureOptionsManager instance = null;
    private static Map<String, String> features = null;
    private static final Object lock = new Object();

    private FeatureOptionsManager() {
    }

    /**
     * A second call logs an error and keeps the first result, so the map reflects only the first
     * context's package manager.
     */
    public static void init(Context context) {
        synchronized (lock) {
            if (null == instance) {
                instance = new FeatureOptionsManager();
                features = new HashMap<>();
                PackageManager packageManager = context.getPackageManager();
                if (null != packageManager) {
                    // Only this one system feature is ever recorded; any other name is reported
                    // unsupported.
                    if (packageManager.hasSystemFeature("oppo.version.exp")) {
                        features.put("oppo.version.exp", null);
                    } else {
                        features.remove("oppo.version.exp");
                    }
                }
                CameraLog.debug("FeatureOptionsManager", "init, feature count: "
                        + features.size());
            } else {
                CameraLog.error("FeatureOptionsManager",
                        "init, should not duplicate init");
            }
        }
    }

    public static boolean isFeatureSupport(String feature) {
        boolean supported = false;
        // Null or empty names, and queries made before init, both yield false rather than an
        // exception.
        if (TextUtils.isEmpty(feature)) {
            CameraLog.error("FeatureOptionsManager",
                    "isFeatureSupport, feature is null, so return");
        } else {
            synchronized (lock) {
                if(null != features) {
                    supported = features.containsKey(feature);
                } else {
                    CameraLog.error("FeatureOptionsManager", "isFeatureSupport, features not init");
                }
            }
        }
        return supported;
    }
}
