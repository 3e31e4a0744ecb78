/*
 * Exposes two window-manager actions as Epona calls: each static method first requires
 * VersionUtils.isR(), then builds a Request with the shared component name, its own action name
 * and, where needed, int parameters, and executes it. Lombok's SneakyThrows lets the checked
 * UnSupportedApiVersionException escape without a throws clause, so the compiler does not force
 * callers to handle it.
 */
package com.heytap.compat.view;

import android.graphics.Bitmap;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.heytap.compat.annotation.Black;
import com.heytap.compat.annotation.Permission;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;
import com.heytap.compat.utils.util.VersionUtils;
import com.heytap.epona.Epona;
import com.heytap.epona.Request;
import com.heytap.epona.Response;

import lombok.SneakyThrows;

public class IWindowManagerNative {
    /**
     * Component name set on every request built here and paired with each method's action name.
     */
    private static final String COMPONENT_NAME = "android.view.IWindowManager";

    private IWindowManagerNative() {

    }

    /**
     * Request system to capture current wallpaper image
     *
     * @return If the request is not successful, return {@code null}
     */
    @Black
    @Permission(authStr = "screenshotWallpaper", type = "epona")
    @RequiresApi(api = Build.VERSION_CODES.R)
    @SneakyThrows
    public static Bitmap screenshotWallpaper() {
        if (!VersionUtils.isR()) {
            throw new UnSupportedApiVersionException();
        }
        Response response = Epona.newCall(
                new Request.Builder()
                        .setComponentName(COMPONENT_NAME)
                        .setActionName("screenshotWallpaper")
                        .build())
                .execute();
        // A failed call returns null rather than throwing, so callers must null-check the Bitmap;
        // on success the image is read from the response bundle under the key "result".
        if (response.isSuccessful()) {
            return response.getBundle().getParcelable("result");
        } else {
            return null;
        }
    }


    /**
     * Forces the density of the given display for the given user.
     */
    @Black
    @Permission(authStr = "setForcedDisplayDensityForUser", type = "epona")
    @RequiresApi(api = Build.VERSION_CODES.R)
    @SneakyThrows
    public static void setForcedDisplayDensityForUser(int displayId, int density, int userId) {
        if (!VersionUtils.isR()) {
            throw new UnSupportedApiVersionException();
        }
        // The returned Response is not inspected, so this method returns the same way whether or
        // not the call succeeded.
        Epona.newCall(
                new Request.Builder()
                        .setComponentName(COMPONENT_NAME)
                        .setActionName("setForcedDisplayDensityForUser")
                        .withInt("displayId", displayId)
                        .withInt("density", density)
                        .withInt("userId", userId)
                        .build())
                .execute();
    }
}
