/*
 * Reads how many times an app was launched from a UsageStats record. It passes the call straight
 * to the platform when VersionUtils.isQ() holds and throws UnSupportedApiVersionException
 * otherwise.
 */
package com.heytap.compat.app.usage;

import android.app.usage.UsageStats;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.heytap.compat.annotation.Grey;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;
import com.heytap.compat.utils.util.VersionUtils;

public class UsageStatsNative {

    private UsageStatsNative() {

    }

    @Grey
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static int getAppLaunchCount(UsageStats usageStats) throws UnSupportedApiVersionException {
        if (VersionUtils.isQ()) {
            // A null usageStats fails here with a NullPointerException.
            return usageStats.getAppLaunchCount();
        } else {
            throw new UnSupportedApiVersionException("not supported before Q");
        }
    }

}
