/*
 * Turns a path data string into an android.graphics.Path through the platform PathParser, but only
 * after VersionUtils.isQ() confirms the running release.
 */
package com.heytap.compat.util;

import android.graphics.Path;
import android.os.Build;
import android.util.PathParser;

import androidx.annotation.RequiresApi;

import com.heytap.compat.annotation.Grey;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;
import com.heytap.compat.utils.util.VersionUtils;

public class PathParserNative {
    private static final String TAG = "PathParserNative";

    private PathParserNative() {

    }

    @Grey
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static Path createPathFromPathData(String spec) throws UnSupportedApiVersionException {
        if (VersionUtils.isQ()) {
            return PathParser.createPathFromPathData(spec);
        } else {
            // Older releases get a checked exception, so callers must catch it rather than check
            // for a null or empty Path.
            throw new UnSupportedApiVersionException("not supported before Q");
        }
    }
}
