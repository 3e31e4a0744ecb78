/*
 * Returns usage statistics for a time range, but only when VersionUtils.isR() holds; otherwise it
 * throws UnSupportedApiVersionException. The UsageStatsManager is obtained through
 * Slave.getSystemService with the caller's context rather than through context.getSystemService.
 */
package com.heytap.compat.app.usage;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.heytap.compat.annotation.Permission;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;
import com.heytap.compat.utils.util.VersionUtils;
import com.heytap.tingle.ipc.Slave;

import java.util.List;

import lombok.SneakyThrows;

public class UsageStatsManagerNative {
    private UsageStatsManagerNative() {

    }

    @SneakyThrows
    @Permission(type = "tingle", authStr = "queryUsageStats")
    @RequiresApi(api = Build.VERSION_CODES.R)
    public static List<UsageStats> queryUsageStats(Context context, int intervalType, long beginTime, long endTime) {
        if (VersionUtils.isR()) {
            // The interval type and the begin and end times go through unchanged to the platform
            // query, which reads the times as milliseconds since the epoch.
            UsageStatsManager usageStatsManager = (UsageStatsManager) Slave.getSystemService(context, Context.USAGE_STATS_SERVICE);
            return usageStatsManager.queryUsageStats(intervalType, beginTime, endTime);
        } else {
            throw new UnSupportedApiVersionException("not supported before R");
        }
    }

}
