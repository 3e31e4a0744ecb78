/*
 * Exposes one static check, isServiceEnabled, that passes an object and a category to
 * ApduServiceInfoWrapper.isServiceEnabled when VersionUtils.isQ() is true, and otherwise throws
 * UnSupportedApiVersionException.
 */
package com.heytap.compat.nfc.cardemulation;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.color.inner.nfc.cardemulation.ApduServiceInfoWrapper;
import com.heytap.compat.annotation.Oem;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;
import com.heytap.compat.utils.util.VersionUtils;

import lombok.SneakyThrows;

public class ApduServiceInfoNative {
    private static final String TAG = "ApduServiceInfoNative";

    private ApduServiceInfoNative() {

    }

    @Oem
    @RequiresApi(api = Build.VERSION_CODES.Q)
    @SneakyThrows
    public static boolean isServiceEnabled(Object obj, String category) {
        if (VersionUtils.isQ()) {
            return ApduServiceInfoWrapper.isServiceEnabled(obj, category);
        }
        throw new UnSupportedApiVersionException("Not supported before Q");
    }
}
