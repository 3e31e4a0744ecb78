/*
 * Exposes the preferred network mode constant, copied from PhoneWrapper into a mutable public
 * static field when the class is initialized.
 */
package com.heytap.compat.telephony;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.color.inner.telephony.PhoneWrapper;
import com.heytap.compat.annotation.Grey;

public class PhoneNative {
    private static final String TAG = "PhoneNative";
    @Grey
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static int PREFERRED_NT_MODE = PhoneWrapper.PREFERRED_NT_MODE;

    private PhoneNative() {
    }
}
