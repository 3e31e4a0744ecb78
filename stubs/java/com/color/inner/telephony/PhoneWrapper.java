// Stand-in for the vendor framework's com.color.inner.telephony.PhoneWrapper (no registry serves it).
package com.color.inner.telephony;

import com.android.internal.telephony.RILConstants;

public final class PhoneWrapper {
    /** The device's default network mode (ro.telephony.default_network), as the radio layer reads it. */
    public static final int PREFERRED_NT_MODE = RILConstants.PREFERRED_NETWORK_MODE;

    private PhoneWrapper() {
    }
}
