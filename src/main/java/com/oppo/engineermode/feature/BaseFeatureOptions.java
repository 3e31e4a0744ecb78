/*
 * Two platform flags computed once when the class loads and read as constants afterwards.
 */
package com.oppo.engineermode.feature;

import com.heytap.compat.os.SystemPropertiesNative;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;
import com.oppo.engineermode.camera.log.CameraLog;

public class BaseFeatureOptions {
    public static final boolean isMtkPlatform = detectMtkPlatform();

    /**
     * Evaluated once, so if this class loads before FeatureOptionsManager.init, isFeatureSupport
     * returns false and the constant stays false.
     */
    public static final boolean supportsNavigationBar = FeatureOptionsManager
            .isFeatureSupport("com.oppo.eng.navigation.bar.support");

    private static boolean detectMtkPlatform() {
        boolean isMtkPlatform = false;
        try {
            // True when the lowercased board property starts with "mt"; a read failure leaves it
            // false.
            isMtkPlatform = SystemPropertiesNative.get("ro.board.platform", "oplus")
                    .toLowerCase().startsWith("mt");
        } catch (UnSupportedApiVersionException e) {
            CameraLog.error("BaseFeatureOptions", "isMtkPlaform, Exception: " + e.toString());
        }

        return isMtkPlatform;
    }
}
