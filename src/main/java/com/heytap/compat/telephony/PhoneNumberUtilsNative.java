/*
 * Processes the plus code in a dial string for CDMA by forwarding it to PhoneNumberUtils or
 * PhoneNumberUtilsWrapper, depending on VersionUtils checks.
 */
package com.heytap.compat.telephony;

import android.os.Build;
import android.telephony.PhoneNumberUtils;

import androidx.annotation.RequiresApi;

import com.color.inner.telephony.PhoneNumberUtilsWrapper;
import com.heytap.compat.annotation.Grey;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;
import com.heytap.compat.utils.util.VersionUtils;

import lombok.SneakyThrows;

public class PhoneNumberUtilsNative {
    private PhoneNumberUtilsNative() {
    }


    @Grey
    @SneakyThrows
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static String cdmaCheckAndProcessPlusCode(String dialStr) {
        // isR() is tested before isQ(), so the public PhoneNumberUtils call wins when both hold;
        // when neither holds, @SneakyThrows rethrows the checked exception undeclared.
        if (VersionUtils.isR()) {
            return PhoneNumberUtils.cdmaCheckAndProcessPlusCode(dialStr);
        } else if (VersionUtils.isQ()) {
            return PhoneNumberUtilsWrapper.cdmaCheckAndProcessPlusCode(dialStr);
        } else {
            throw new UnSupportedApiVersionException("not supported before Q");
        }
    }

}
