/*
 * Maps a PhoneAccountHandle to its SIM slot id or its subscription id by delegating to
 * PhoneAccountHandleWrapper. Both methods put the release check and the call in one try block. So
 * an unsupported release and any wrapper failure are handled alike: they are logged under TAG and
 * turned into -1.
 */
package com.heytap.compat.telecom;

import android.os.Build.VERSION_CODES;
import android.telecom.PhoneAccountHandle;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.color.inner.telecom.PhoneAccountHandleWrapper;
import com.heytap.compat.annotation.Oem;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;
import com.heytap.compat.utils.util.VersionUtils;

public class PhoneAccountHandleNative {

    private static final String TAG = "PhoneAccountHandleNative";

    private PhoneAccountHandleNative() {}

    /**
     * more {@link PhoneAccountHandleWrapper#getSlotId(PhoneAccountHandle)}
     * @param handle phoneAccount
     * @return the slotId, or -1 if getSlotId error happened.
     */
    @RequiresApi(api = VERSION_CODES.Q)
    @Oem
    public static int getSlotId(PhoneAccountHandle handle) {
        try {
            if (!VersionUtils.isQ()) {
                // Throwing inside the try sends an old release to the catch below, so this method
                // never lets an exception reach its caller.
                throw new UnSupportedApiVersionException();
            }
            return PhoneAccountHandleWrapper.getSlotId(handle);
        } catch (Throwable e) {
            // Only the exception's string is logged, not its stack trace, and control then falls
            // through to -1.
            Log.e(TAG, e.toString());
        }
        return -1;
    }

    /**
     * more {@link PhoneAccountHandleWrapper#getSubId(PhoneAccountHandle)}
     * @param handle phoneAccount
     * @return the SubId, or -1 if getSubId error happened.
     */
    @RequiresApi(api = VERSION_CODES.Q)
    @Oem
    public static int getSubId(PhoneAccountHandle handle) {
        try {
            if (!VersionUtils.isQ()) {
                throw new UnSupportedApiVersionException();
            }
            return PhoneAccountHandleWrapper.getSubId(handle);
        } catch (Throwable e) {
            // As in getSlotId, a -1 result does not say whether the release was too old or the
            // wrapper failed; only this log line tells them apart.
            Log.e(TAG, e.toString());
        }
        return -1;
    }
}
