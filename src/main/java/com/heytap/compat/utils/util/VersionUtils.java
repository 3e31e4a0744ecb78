/*
 * Compares Build.VERSION.SDK_INT with a platform version code; each check is true on that release
 * and on every later one.
 */
package com.heytap.compat.utils.util;

import android.os.Build;

/** Whether the running SDK is at or above a release. */
public class VersionUtils {
    private VersionUtils() {
    }

    public static boolean isL() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * O_MR1 is API level 27, so isO_MR1 is true on 27 and above and false on 26.
     */
    public static boolean isO_MR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
    }

    public static boolean isQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }
}
