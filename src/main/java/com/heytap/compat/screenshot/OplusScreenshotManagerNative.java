/*
 * Asks a remote screenshot component to take a screenshot by building an Epona request that
 * carries the caller's bundle under the key "extras", then executing it synchronously and ignoring
 * the response.
 */
package com.heytap.compat.screenshot;

import android.os.Build.VERSION_CODES;
import android.os.Bundle;

import androidx.annotation.RequiresApi;

import com.heytap.compat.annotation.Grey;
import com.heytap.compat.annotation.Permission;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;
import com.heytap.compat.utils.util.VersionUtils;
import com.heytap.epona.Epona;
import com.heytap.epona.Request;

import lombok.SneakyThrows;

/**
 * More see {@link ColorScreenshotManager}
 */
public class OplusScreenshotManagerNative {

    @Grey
    @Permission(authStr = "takeScreenshot", type = "epona")
    @com.heytap.compat.annotation.System
    @RequiresApi(api = VERSION_CODES.R)
    @SneakyThrows
    public static void takeScreenshot(Bundle extra) {
        // Older releases fail before any request is built, and @SneakyThrows lets this checked
        // exception escape without a throws clause.
        if (!VersionUtils.isR()) {
            throw new UnSupportedApiVersionException("not supported before R");
        }
        Request request = new Request.Builder()
                .setComponentName("com.color.screenshot.ColorScreenshotManager")
                .setActionName("takeScreenshot")
                .withBundle("extras", extra)
                .build();
        Epona.newCall(request).execute();
    }
}
