/*
 * Gives callers access to PhoneStateListener internals: a copied constant, the hidden subscription
 * id read and written through reflection, and pass-through callbacks gated on version checks. The
 * subscription accessors reach the field through ReflectInfo, whose static initialization binds
 * the reflected handle before the first get or set. Each method throws
 * UnSupportedApiVersionException when its VersionUtils check fails.
 */
package com.heytap.compat.telephony;

import android.os.Build;
import android.telephony.PhoneStateListener;

import androidx.annotation.RequiresApi;

import com.heytap.compat.annotation.Grey;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;
import com.heytap.compat.utils.util.VersionUtils;
import com.heytap.reflect.RefClass;
import com.heytap.reflect.RefObject;

public class PhoneStateListenerNative {
    @Grey
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static int LISTEN_SRVCC_STATE_CHANGED = PhoneStateListener.LISTEN_SRVCC_STATE_CHANGED;

    private PhoneStateListenerNative() {
    }

    @Grey
    @RequiresApi(api = Build.VERSION_CODES.R)
    public static int getSubId(PhoneStateListener phoneStateListener)
            throws UnSupportedApiVersionException {
        // Touching ReflectInfo.mSubId triggers ReflectInfo's class initialization, so
        // RefClass.load has run before get is called; the Integer result is then unboxed to int.
        if (VersionUtils.isR()) {
            return PhoneStateListenerNative.ReflectInfo.mSubId.get(phoneStateListener);
        } else {
            throw new UnSupportedApiVersionException("not supported before R");
        }
    }


    @Grey
    @RequiresApi(api = Build.VERSION_CODES.R)
    public static void setSubId(PhoneStateListener phoneStateListener, Integer subId)
            throws UnSupportedApiVersionException {
        if (VersionUtils.isR()) {
            PhoneStateListenerNative.ReflectInfo.mSubId.set(phoneStateListener, subId);
        } else {
            throw new UnSupportedApiVersionException("not supported before R");
        }
    }

    @Grey
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void onCallStateChanged(PhoneStateListener phoneStateListener, int state, String incomingNumber)
            throws UnSupportedApiVersionException {
        // Only forwards the arguments; nothing is recorded here, so the listener's own
        // implementation decides what happens.
        if (VersionUtils.isQ()) {
            phoneStateListener.onCallStateChanged(state, incomingNumber);
        } else {
            throw new UnSupportedApiVersionException("not supported before Q");
        }
    }

    @Grey
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void onSrvccStateChanged(PhoneStateListener phoneStateListener, int state)
            throws UnSupportedApiVersionException {
        if (VersionUtils.isQ()) {
            phoneStateListener.onSrvccStateChanged(state);
        } else {
            throw new UnSupportedApiVersionException("not supported before Q");
        }
    }

    // Fields are bound by name to PhoneStateListener members when RefClass.load runs.
    private static class ReflectInfo {
        public static Class<?> TYPE = RefClass.load(ReflectInfo.class, PhoneStateListener.class);
        /**
         * Declared after TYPE and without an initializer, so the value assigned during
         * RefClass.load is not overwritten later in the static initialization order.
         */
        private static RefObject<Integer> mSubId;

    }
}
