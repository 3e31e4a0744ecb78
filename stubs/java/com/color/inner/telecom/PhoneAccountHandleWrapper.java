// Stand-in for the vendor framework's com.color.inner.telecom.PhoneAccountHandleWrapper (no registry
// serves it): answers through TelephonyManager and SubscriptionManager.
package com.color.inner.telecom;

import android.app.ActivityThread;
import android.telecom.PhoneAccountHandle;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

public final class PhoneAccountHandleWrapper {
    private PhoneAccountHandleWrapper() {
    }

    /** The SIM slot of the account's subscription. */
    public static int getSlotId(PhoneAccountHandle handle) {
        return SubscriptionManager.getSlotIndex(getSubId(handle));
    }

    /** The subscription the account belongs to. */
    public static int getSubId(PhoneAccountHandle handle) {
        return ActivityThread.currentApplication().getSystemService(TelephonyManager.class).getSubscriptionId(handle);
    }
}
