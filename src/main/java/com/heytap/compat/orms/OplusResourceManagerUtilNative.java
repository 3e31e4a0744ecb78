/*
 * Wraps one reflected object that exposes ormsGetPMState, reached through a lazily created
 * singleton. getInstance must be called first; it obtains the target's instance once under the
 * class lock, and ormsGetPMState then invokes the reflected method on that stored object when
 * VersionUtils.isQ() is true. Failures come back as UnSupportedApiVersionException wrapping the
 * cause.
 */
package com.heytap.compat.orms;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.heytap.compat.annotation.Oem;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;
import com.heytap.compat.utils.util.VersionUtils;
import com.heytap.reflect.RefClass;
import com.heytap.reflect.RefMethod;

public class OplusResourceManagerUtilNative {
    /**
     * Stays null after a failed creation, so a later getInstance tries the reflective call again.
     */
    private static OplusResourceManagerUtilNative sInstance;
    /**
     * Receiver for ormsGetPMState; set once by the private constructor.
     */
    private Object mOppoResourceManagerUtil;

    /**
     * The RefMethod fields are never assigned here and rely on RefClass.load binding them by name
     * when TYPE is initialised.
     */
    private static class ReflectInfo {
        public static RefMethod<Object> getInstance;
        public static RefMethod<String> ormsGetPMState;
        public static Class<?> TYPE = RefClass.load(ReflectInfo.class, "com.oppo.orms.OppoResourceManagerUtil");
    }

    private OplusResourceManagerUtilNative(Object obj) {
        this.mOppoResourceManagerUtil = obj;
    }

    @Oem
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static synchronized OplusResourceManagerUtilNative getInstance() throws UnSupportedApiVersionException {
        OplusResourceManagerUtilNative resourceManagerUtilInstance;
        synchronized (OplusResourceManagerUtilNative.class) {
            if (VersionUtils.isQ()) {
                resourceManagerUtilInstance = getInstanceInternal();
            } else {
                throw new UnSupportedApiVersionException("should not be invoked before Q");
            }
        }
        return resourceManagerUtilInstance;
    }

    /**
     * The try is placed inside the null check here, but the behaviour matches the sibling classes:
     * only the reflective creation can fail, and its Throwable is wrapped. This must be called
     * under the class lock held by getInstance.
     */
    private static OplusResourceManagerUtilNative getInstanceInternal() throws UnSupportedApiVersionException {
        if (sInstance == null) {
            try {
                sInstance = new OplusResourceManagerUtilNative(ReflectInfo.getInstance.callWithException(null));
            } catch (Throwable e) {
                throw new UnSupportedApiVersionException(e);
            }
        }
        return sInstance;
    }

    /**
     * A null String result is returned unchanged. The "before Q" exception thrown inside the try
     * is caught and wrapped again by the catch.
     */
    @Oem
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public String ormsGetPMState() throws UnSupportedApiVersionException {
        try {
            if (VersionUtils.isQ()) {
                return ReflectInfo.ormsGetPMState.callWithException(this.mOppoResourceManagerUtil);
            }
            throw new UnSupportedApiVersionException("Not supported before Q");
        } catch (Throwable e) {
            throw new UnSupportedApiVersionException(e);
        }
    }
}
