/*
 * Maps a mobile country code to a country code or a default language by handing it to a platform
 * table, with the call chosen by VersionUtils checks. When no branch applies it throws
 * UnSupportedApiVersionException, and @SneakyThrows lets that checked exception escape without a
 * throws clause.
 */
package com.heytap.compat.telephony;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.android.internal.telephony.MccTable;
import com.color.inner.telephony.MccTableWrapper;
import com.heytap.compat.annotation.Grey;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;
import com.heytap.compat.utils.util.VersionUtils;

import lombok.SneakyThrows;

public class MccTableNative {
    private MccTableNative() {
    }

    @Grey
    @SneakyThrows
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static String countryCodeForMcc(int mcc) {
        // The R check runs first, so MccTable is used whenever isR() holds, even if isQ() also
        // holds.
        if (VersionUtils.isR()) {
            return MccTable.countryCodeForMcc(mcc);
        } else if (VersionUtils.isQ()) {
            return MccTableWrapper.countryCodeForMcc(mcc);
        } else {
            throw new UnSupportedApiVersionException("not supported before Q");
        }
    }

    @Grey
    @SneakyThrows
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static String defaultLanguageForMcc(int mcc) {
        if (VersionUtils.isQ()) {
            return MccTableWrapper.defaultLanguageForMcc(mcc);
        } else {
            throw new UnSupportedApiVersionException("not supported before Q");
        }
    }
}
