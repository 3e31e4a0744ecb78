// Stand-in for the vendor framework's com.color.inner.telephony.MccTableWrapper (no registry serves it):
// the framework's MccTable for the country, ICU's likely subtags for its language.
package com.color.inner.telephony;

import android.icu.util.ULocale;

import com.android.internal.telephony.MccTable;

public final class MccTableWrapper {
    private MccTableWrapper() {
    }

    /** The ISO country code of the MCC, or null when the MCC is unknown. */
    public static String countryCodeForMcc(int mcc) {
        return MccTable.countryCodeForMcc(mcc);
    }

    /** The language most spoken in the MCC's country, or null when the MCC is unknown. */
    public static String defaultLanguageForMcc(int mcc) {
        String country = countryCodeForMcc(mcc);
        if (country == null || country.isEmpty()) {
            return null;
        }
        String language = ULocale.addLikelySubtags(new ULocale("und", country)).getLanguage();
        return language.isEmpty() || language.equals("und") ? null : language;
    }
}
