// Stand-in for the vendor framework's com.color.inner.telephony.PhoneNumberUtilsWrapper (no registry serves it).
package com.color.inner.telephony;

import android.telephony.PhoneNumberUtils;

public final class PhoneNumberUtilsWrapper {
    private PhoneNumberUtilsWrapper() {
    }

    public static String cdmaCheckAndProcessPlusCode(String dialStr) {
        return PhoneNumberUtils.cdmaCheckAndProcessPlusCode(dialStr);
    }
}
