/*
 * Resolves device directories. Product and version roots come from the compat API, falling back to
 * fixed root paths when it returns null.
 */
package com.oppo.engineermode.util;

import android.os.Environment;

import com.heytap.compat.os.EnvironmentNative;

import java.io.File;

public class PathUtils {
    public static File getProductDirectory() {
        File file = EnvironmentNative.getOplusProductDirectory();
        if (file == null) {
            file = new File("/my_product");
        }
        return file;
    }

    public static File getVersionDirectory() {
        File file = EnvironmentNative.getOplusVersionDirectory();
        if (file == null) {
            file = new File("/my_version");
        }
        return file;
    }

    public static String getCameraAgingDirectory() {
        File file = new File(Environment.getExternalStorageDirectory(),
                "camera_aging_test");
        // mkdirs also runs when a plain file has this name, and its result is ignored, so the path
        // is returned whether or not the directory exists.
        if (!file.exists() || !file.isDirectory()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }
}
