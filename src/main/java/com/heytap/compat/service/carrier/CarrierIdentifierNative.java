/*
 * Creates a platform CarrierIdentifier through a reflectively bound nine-argument constructor. The
 * nested holder is first referenced inside the try block, after the release check, so on older
 * releases its reflective lookup never runs. Any failure during lookup or construction reaches the
 * caller as UnSupportedApiVersionException.
 */
package com.heytap.compat.service.carrier;

import android.os.Build.VERSION_CODES;
import android.service.carrier.CarrierIdentifier;

import androidx.annotation.RequiresApi;

import com.heytap.compat.annotation.Grey;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;
import com.heytap.compat.utils.util.VersionUtils;
import com.heytap.reflect.MethodName;
import com.heytap.reflect.RefClass;
import com.heytap.reflect.RefConstructor;

public class CarrierIdentifierNative {

    private CarrierIdentifierNative() {
    }

    /**
     * more see {@link android.service.carrier.CarrierIdentifier#CarrierIdentifier(String, String, String, String, String, String, String, int, int)}
     */
    @RequiresApi(api = VERSION_CODES.Q)
    @Grey
    public static CarrierIdentifier newInstance(String mcc, String mnc,
                                                String spn, String imsi, String gid1,
                                                String gid2, String plmn, int subscriptionId,
                                                int carrierId) throws UnSupportedApiVersionException {
        if (!VersionUtils.isQ()) {
            throw new UnSupportedApiVersionException("Not supported before Q");
        }
        try {
            return ReflectInfo.sConstructor.newInstance(mcc, mnc, spn, imsi, gid1, gid2, plmn,
                    subscriptionId, carrierId);
        } catch (Throwable e) {
            // Catching Throwable also covers errors from the holder's static initialization, so
            // callers handle a single checked type that wraps the cause.
            throw new UnSupportedApiVersionException(e);
        }
    }

    private static class ReflectInfo {
        public static Class<?> TYPE = RefClass.load(ReflectInfo.class, CarrierIdentifier.class);

        /**
         * These types must match the constructor's parameter order, which is the same order
         * newInstance passes its arguments in: seven strings, then subscriptionId and carrierId.
         */
        @MethodName(params = {String.class, String.class, String.class, String.class, String.class,
                String.class, String.class, int.class, int.class})
        public static RefConstructor<CarrierIdentifier> sConstructor;
    }
}
