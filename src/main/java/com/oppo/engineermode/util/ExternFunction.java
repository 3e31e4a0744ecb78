/*
 * Reads the board serial from a system property chosen by platform. It also forwards product line
 * test flag calls to EngineerManagerReflect, passing on that class's null or false results when a
 * call fails.
 */
package com.oppo.engineermode.util;

import com.heytap.compat.os.SystemPropertiesNative;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.feature.BaseFeatureOptions;

public class ExternFunction {
    private static final String GSM_SERIAL = "gsm.serial";
    private static final String MTK_GSM_SERIAL = "vendor.gsm.serial";
    private static final String TAG = "ExternFunction";
    public static final byte NOT_TEST_NV_FLAG = 0;
    public static final byte TEST_PASS_NV_FLAG = 1;
    public static final byte TEST_FAIL_NV_FLAG = 2;

    public static String getPCBNumber() {
        try {
            // An unset property yields the empty-string default, while null is returned only when
            // the compat API throws UnSupportedApiVersionException, so callers can tell the two
            // cases apart.
            if (BaseFeatureOptions.isMtkPlatform) {
                return SystemPropertiesNative.get(MTK_GSM_SERIAL, "");
            } else {
                return SystemPropertiesNative.get(GSM_SERIAL, "");
            }
        } catch (UnSupportedApiVersionException e) {
            CameraLog.error(TAG, "getPCBNumber, Exception: " + e.toString());
        }
        return null;
    }

    public static byte[] getProductLineTestFlag() {
        return EngineerManagerReflect.getProductLineTestResult();
    }

    public static boolean resetProductLineTestFlag() {
        return EngineerManagerReflect.resetProductLineTestResult();
    }

    public static boolean setProductLineTestFlagExtraByte(int location, byte value) {
        // The byte widens to int with sign extension: TEST_FAIL_NV_FLAG passes as 2, but a
        // negative byte such as -1 stays -1 rather than becoming 255.
        return EngineerManagerReflect.setProductLineTestResult(location, value);
    }

}
