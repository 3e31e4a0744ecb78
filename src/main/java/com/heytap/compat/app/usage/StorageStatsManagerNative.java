/*
 * Fetches the storage statistics of one package on one storage volume for one user, choosing a
 * path by platform level. When VersionUtils.isR() holds, the volume UUID, package name and user
 * handle go into an Epona request under fixed bundle keys, and the StorageStats comes back in the
 * response bundle under "result". Otherwise, when VersionUtils.isO_MR1() holds, the local
 * StorageStatsManager is queried directly. If neither check holds, it throws
 * UnSupportedApiVersionException.
 */
package com.heytap.compat.app.usage;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.UserHandle;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.heytap.compat.annotation.Permission;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;
import com.heytap.compat.utils.util.VersionUtils;
import com.heytap.epona.Epona;
import com.heytap.epona.Request;
import com.heytap.epona.Response;

import java.io.IOException;
import java.util.UUID;

import lombok.SneakyThrows;

public class StorageStatsManagerNative {
    private static final String TAG = "StorageStatsManagerNative";
    private static final String COMPONENT_NAME = "android.app.usage.StorageStatsManager";
    private static final String ACTION_QUERY_STATS_FOR_PACKAGE = "queryStatsForPackage";
    /**
     * This field shares its name with java.util.UUID, but Java resolves a name used as a type to
     * the class and a name used as a value to this field, so the parameter type below is still
     * java.util.UUID while withSerializable(UUID, uuid) gets the string key.
     */
    private static final String UUID = "UUID";
    private static final String PACKAGE_NAME = "packageName";
    private static final String USER_HANDLE = "userHandle";
    private static final String RESULT = "result";

    private StorageStatsManagerNative() {
    }

    @SneakyThrows
    @Permission(type = "epona", authStr = ACTION_QUERY_STATS_FOR_PACKAGE)
    @RequiresApi(api = 27)
    public static StorageStats queryStatsForPackage(UUID uuid, String packageName, UserHandle user) {
        if (VersionUtils.isR()) {
            Request request = new Request.Builder()
                    .setComponentName(COMPONENT_NAME)
                    .setActionName(ACTION_QUERY_STATS_FOR_PACKAGE)
                    .withSerializable(UUID, uuid)
                    .withString(PACKAGE_NAME, packageName)
                    .withParcelable(USER_HANDLE, user)
                    .build();
            Response response = Epona.newCall(request).execute();
            boolean isSuccess = response.isSuccessful();
            if (isSuccess) {
                Bundle result = response.getBundle();
                // Bundle.getParcelable returns null if the response bundle holds nothing under
                // "result", so a successful call can still yield null.
                return result.getParcelable(RESULT);
            } else {
                // The three checks run in a fixed order: NameNotFoundException, then IOException,
                // then RuntimeException. Execution reaches the log line and the null return only
                // if none of these calls throws.
                response.checkThrowable(PackageManager.NameNotFoundException.class);
                response.checkThrowable(IOException.class);
                response.checkThrowable(RuntimeException.class);
                Log.e(TAG, "response error:" + response.getMessage());
                return null;
            }
        } else if (VersionUtils.isO_MR1()) {
            // The method takes no Context, so the one held by Epona is used to look up the
            // platform service.
            Context context = Epona.getContext();
            StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
            return storageStatsManager.queryStatsForPackage(uuid, packageName, user);
        } else {
            throw new UnSupportedApiVersionException("not supported before R");
        }
    }

}
