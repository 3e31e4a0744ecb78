/*
 * Asks a remote split-screen component to split the screen for the top app by sending the type as
 * an int in an Epona request. It reads a boolean result from the response, and releases before R
 * throw instead.
 */
package com.heytap.compat.splitscreen;

import android.os.Build.VERSION_CODES;

import androidx.annotation.RequiresApi;

import com.heytap.compat.annotation.Oem;
import com.heytap.compat.annotation.Permission;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;
import com.heytap.compat.utils.util.VersionUtils;
import com.heytap.epona.Epona;
import com.heytap.epona.Request;
import com.heytap.epona.Response;

import lombok.SneakyThrows;

/**
 * more see {@link ColorSplitScreenManager}
 */

public class OplusSplitScreenManagerNative {

    private static final String COMPONENT_NAME = "com.color.splitscreen.ColorSplitScreenManager";

    /**
     * Key of the boolean answer in the response bundle.
     */
    private static final String RESULT = "result";

    private OplusSplitScreenManagerNative() {
    }

    @Oem
    @com.heytap.compat.annotation.System
    @Permission(authStr = "splitScreenForTopApp", type = "epona")
    @RequiresApi(api = VERSION_CODES.R)
    @SneakyThrows
    public static boolean splitScreenForTopApp(int type) {
        if (!VersionUtils.isR()) {
            throw new UnSupportedApiVersionException("not supported before R");
        }
        Request request = new Request.Builder()
                .setComponentName(COMPONENT_NAME)
                .setActionName("splitScreenForTopApp")
                .withInt("type", type)
                .build();
        final Response response = Epona.newCall(request).execute();
        // An unsuccessful response yields false rather than an exception, so false covers both a
        // refused split and a failed call. On success, Bundle.getBoolean also gives false if the
        // "result" key is absent.
        if (response.isSuccessful()) {
            return response.getBundle().getBoolean(RESULT);
        } else {
            return false;
        }
    }
}
