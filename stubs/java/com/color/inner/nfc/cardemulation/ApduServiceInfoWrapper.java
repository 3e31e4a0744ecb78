// Stand-in for the vendor framework's com.color.inner.nfc.cardemulation.ApduServiceInfoWrapper (no
// registry serves it): asks the framework's ApduServiceInfo.
package com.color.inner.nfc.cardemulation;

import android.nfc.cardemulation.ApduServiceInfo;
import android.nfc.cardemulation.CardEmulation;

public final class ApduServiceInfoWrapper {
    private ApduServiceInfoWrapper() {
    }

    /**
     * Whether the service is enabled for the category: it must declare the category, and in
     * "other" the user must not have switched it off.
     */
    public static boolean isServiceEnabled(Object apduServiceInfo, String category) {
        ApduServiceInfo info = (ApduServiceInfo) apduServiceInfo;
        if (!info.hasCategory(category)) {
            return false;
        }
        return !CardEmulation.CATEGORY_OTHER.equals(category) || info.isCategoryOtherServiceEnabled();
    }
}
