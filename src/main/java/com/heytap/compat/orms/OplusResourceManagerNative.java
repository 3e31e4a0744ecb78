/*
 * Gives typed Java methods over an object obtained by reflection from a class loaded by name,
 * using one lazily created singleton. getInstance must come first; it calls the target's static
 * getInstance once and stores the result, and every instance method then invokes the matching
 * RefMethod on that stored object. Each method checks VersionUtils.isQ() before the call, boxes
 * primitive arguments for the reflective varargs, and unboxes any numeric or boolean result. Every
 * failure, whether a version mismatch, a reflection error or a null result being unboxed, surfaces
 * as UnSupportedApiVersionException wrapping the cause.
 */
package com.heytap.compat.orms;

import android.os.Build;
import android.view.MotionEvent;

import androidx.annotation.RequiresApi;

import com.heytap.compat.annotation.Oem;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;
import com.heytap.compat.utils.util.VersionUtils;
import com.heytap.reflect.MethodName;
import com.heytap.reflect.RefClass;
import com.heytap.reflect.RefMethod;

public class OplusResourceManagerNative {
    /**
     * Created once under the class lock in getInstance; it stays null if creation fails, so the
     * next call retries.
     */
    private static OplusResourceManagerNative sInstance;
    /**
     * Receiver for every reflective call below; set only by the private constructor.
     */
    private Object mOppoResourceManager;

    /**
     * No code here assigns the RefMethod fields, so they depend on RefClass.load binding them when
     * TYPE is initialised. Fields without an annotation are matched by their own name, and
     * unparameterised RefMethod fields return raw Object results that the void wrappers ignore.
     */
    private static class ReflectInfo {
        public static RefMethod<Object> getInstance;
        public static RefMethod<Boolean> isOrmsOK;
        public static RefMethod<Integer> ormsClrPerfData;
        public static RefMethod<String> ormsGetHighPerfModeState;
        public static RefMethod<String> ormsGetPMState;
        public static RefMethod ormsSendFling;
        public static RefMethod ormsSetAction;
        public static RefMethod ormsSetBurst;
        public static RefMethod ormsSetDisplayState;
        public static RefMethod<Integer> ormsSetPerfData;
        public static RefMethod ormsSetScene;
        public static RefMethod<Integer> ormsSetScenePerfData;
        public static RefMethod ormsSetSignatureAction;
        public static Class<?> TYPE = RefClass.load(ReflectInfo.class, "com.oppo.orms.OppoResourceManager");
        @MethodName(name = "ormsSetNotification", params = {int.class, int.class})
        public static RefMethod notificationOfTwoParams;
        /**
         * Selects the six-argument overload (int, int, long, int, int, int); the argument order
         * here must match the boxed values passed in ormsSetNotification below.
         */
        @MethodName(name = "ormsSetNotification", params = {int.class, int.class, long.class, int.class, int.class, int.class})
        public static RefMethod notificationOfSixParams;
    }

    private OplusResourceManagerNative(Object obj) {
        this.mOppoResourceManager = obj;
    }

    /**
     * Holds the class monitor both through synchronized and through the explicit block, so the
     * lazy creation in getInstanceInternal runs for one thread at a time.
     */
    @Oem
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static synchronized OplusResourceManagerNative getInstance() throws UnSupportedApiVersionException {
        OplusResourceManagerNative resourceManagerInstance;
        synchronized (OplusResourceManagerNative.class) {
            if (VersionUtils.isQ()) {
                resourceManagerInstance = getInstanceInternal();
            } else {
                throw new UnSupportedApiVersionException("should not be invoked before Q");
            }
        }
        return resourceManagerInstance;
    }

    /**
     * The reflected getInstance is called with null as the receiver. Any Throwable becomes
     * UnSupportedApiVersionException and leaves sInstance null.
     */
    private static OplusResourceManagerNative getInstanceInternal() throws UnSupportedApiVersionException {
        try {
            if (sInstance == null) {
                sInstance = new OplusResourceManagerNative(ReflectInfo.getInstance.callWithException(null));
            }
            return sInstance;
        } catch (Throwable e) {
            throw new UnSupportedApiVersionException(e);
        }
    }

    @Oem
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public boolean isOrmsOK() throws UnSupportedApiVersionException {
        // The try covers the version check as well, so the "Not supported before Q" exception
        // thrown inside is caught and wrapped again. The same pattern repeats in every method
        // below.
        try {
            if (VersionUtils.isQ()) {
                // If the reflective call returns null, booleanValue() throws NullPointerException,
                // and the catch turns that into UnSupportedApiVersionException rather than
                // returning false.
                return ReflectInfo.isOrmsOK.callWithException(this.mOppoResourceManager).booleanValue();
            }
            throw new UnSupportedApiVersionException("Not supported before Q");
        } catch (Throwable e) {
            throw new UnSupportedApiVersionException(e);
        }
    }

    @Oem
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public int ormsClrPerfData() throws UnSupportedApiVersionException {
        try {
            if (VersionUtils.isQ()) {
                // The Integer result is unboxed, so a null return also ends in
                // UnSupportedApiVersionException; the same holds for ormsSetPerfData and
                // ormsSetScenePerfData.
                return ReflectInfo.ormsClrPerfData.callWithException(this.mOppoResourceManager).intValue();
            }
            throw new UnSupportedApiVersionException("Not supported before Q");
        } catch (Throwable e) {
            throw new UnSupportedApiVersionException(e);
        }
    }

    @Oem
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public String ormsGetHighPerfModeState() throws UnSupportedApiVersionException {
        try {
            if (VersionUtils.isQ()) {
                // Returned as is; unlike the int and boolean methods, a null result reaches the
                // caller unchanged.
                return ReflectInfo.ormsGetHighPerfModeState.callWithException(this.mOppoResourceManager);
            }
            throw new UnSupportedApiVersionException("Not supported before Q");
        } catch (Throwable e) {
            throw new UnSupportedApiVersionException(e);
        }
    }

    @Oem
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public String ormsGetPMState() throws UnSupportedApiVersionException {
        try {
            if (VersionUtils.isQ()) {
                return ReflectInfo.ormsGetPMState.callWithException(this.mOppoResourceManager);
            }
            throw new UnSupportedApiVersionException("Not supported before Q");
        } catch (Throwable e) {
            throw new UnSupportedApiVersionException(e);
        }
    }

    @Oem
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void ormsSendFling(MotionEvent motionEvent, int i) throws UnSupportedApiVersionException {
        try {
            if (VersionUtils.isQ()) {
                // The MotionEvent is passed through as given and the int is boxed; any return
                // value from the target is discarded.
                ReflectInfo.ormsSendFling.callWithException(this.mOppoResourceManager, motionEvent, Integer.valueOf(i));
                return;
            }
            throw new UnSupportedApiVersionException("Not supported before Q");
        } catch (Throwable e) {
            throw new UnSupportedApiVersionException(e);
        }
    }

    @Oem
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void ormsSetAction(int i, int i2) throws UnSupportedApiVersionException {
        try {
            if (VersionUtils.isQ()) {
                // Arguments are boxed in declaration order; for example ormsSetAction(11, 600)
                // passes Integer 11 then Integer 600 to the reflected method.
                ReflectInfo.ormsSetAction.callWithException(this.mOppoResourceManager, Integer.valueOf(i), Integer.valueOf(i2));
                return;
            }
            throw new UnSupportedApiVersionException("Not supported before Q");
        } catch (Throwable e) {
            throw new UnSupportedApiVersionException(e);
        }
    }

    @Oem
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void ormsSetBurst(int i, int i2, int i3) throws UnSupportedApiVersionException {
        try {
            if (VersionUtils.isQ()) {
                // Three ints are boxed and passed positionally, so the caller's argument order
                // must match the target method's parameter order.
                ReflectInfo.ormsSetBurst.callWithException(this.mOppoResourceManager, Integer.valueOf(i), Integer.valueOf(i2), Integer.valueOf(i3));
                return;
            }
            throw new UnSupportedApiVersionException("Not supported before Q");
        } catch (Throwable e) {
            throw new UnSupportedApiVersionException(e);
        }
    }

    @Oem
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void ormsSetDisplayState(int i) throws UnSupportedApiVersionException {
        try {
            if (VersionUtils.isQ()) {
                // Single boxed int argument; no value is returned to the caller.
                ReflectInfo.ormsSetDisplayState.callWithException(this.mOppoResourceManager, Integer.valueOf(i));
                return;
            }
            throw new UnSupportedApiVersionException("Not supported before Q");
        } catch (Throwable e) {
            throw new UnSupportedApiVersionException(e);
        }
    }

    @Oem
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void ormsSetNotification(int i, int i2) throws UnSupportedApiVersionException {
        try {
            if (VersionUtils.isQ()) {
                // Uses the field bound to the (int, int) overload, so the two Java overloads never
                // share a RefMethod.
                ReflectInfo.notificationOfTwoParams.callWithException(this.mOppoResourceManager, Integer.valueOf(i), Integer.valueOf(i2));
                return;
            }
            throw new UnSupportedApiVersionException("Not supported before Q");
        } catch (Throwable e) {
            throw new UnSupportedApiVersionException(e);
        }
    }

    @Oem
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void ormsSetNotification(int i, int i2, long j, int i3, int i4, int i5) throws UnSupportedApiVersionException {
        try {
            if (VersionUtils.isQ()) {
                // j is boxed with Long.valueOf, matching long.class in the six-parameter
                // @MethodName; boxing it as Integer would not fit that signature.
                ReflectInfo.notificationOfSixParams.callWithException(this.mOppoResourceManager, Integer.valueOf(i), Integer.valueOf(i2), Long.valueOf(j), Integer.valueOf(i3), Integer.valueOf(i4), Integer.valueOf(i5));
                return;
            }
            throw new UnSupportedApiVersionException("Not supported before Q");
        } catch (Throwable e) {
            throw new UnSupportedApiVersionException(e);
        }
    }

    @Oem
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public int ormsSetPerfData(int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10) throws UnSupportedApiVersionException {
        try {
            if (VersionUtils.isQ()) {
                // Ten ints are boxed in order and the Integer result is unboxed; a null result or
                // a reflection error comes back as UnSupportedApiVersionException.
                return ReflectInfo.ormsSetPerfData.callWithException(this.mOppoResourceManager, Integer.valueOf(i), Integer.valueOf(i2), Integer.valueOf(i3), Integer.valueOf(i4), Integer.valueOf(i5), Integer.valueOf(i6), Integer.valueOf(i7), Integer.valueOf(i8), Integer.valueOf(i9), Integer.valueOf(i10)).intValue();
            }
            throw new UnSupportedApiVersionException("Not supported before Q");
        } catch (Throwable e) {
            throw new UnSupportedApiVersionException(e);
        }
    }

    @Oem
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void ormsSetScene(int i, String str) throws UnSupportedApiVersionException {
        try {
            if (VersionUtils.isQ()) {
                // The String is passed through untouched, null included; only the int is boxed.
                ReflectInfo.ormsSetScene.callWithException(this.mOppoResourceManager, Integer.valueOf(i), str);
                return;
            }
            throw new UnSupportedApiVersionException("Not supported before Q");
        } catch (Throwable e) {
            throw new UnSupportedApiVersionException(e);
        }
    }

    @Oem
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public int ormsSetScenePerfData(int i) throws UnSupportedApiVersionException {
        try {
            if (VersionUtils.isQ()) {
                // One boxed int in, one unboxed int out, so a null result is reported as
                // UnSupportedApiVersionException.
                return ReflectInfo.ormsSetScenePerfData.callWithException(this.mOppoResourceManager, Integer.valueOf(i)).intValue();
            }
            throw new UnSupportedApiVersionException("Not supported before Q");
        } catch (Throwable e) {
            throw new UnSupportedApiVersionException(e);
        }
    }

    @Oem
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void ormsSetSignatureAction(int i, int i2, String str) throws UnSupportedApiVersionException {
        try {
            if (VersionUtils.isQ()) {
                // Two boxed ints followed by the String, in that order, to match the target's
                // parameters.
                ReflectInfo.ormsSetSignatureAction.callWithException(this.mOppoResourceManager, Integer.valueOf(i), Integer.valueOf(i2), str);
                return;
            }
            throw new UnSupportedApiVersionException("Not supported before Q");
        } catch (Throwable e) {
            throw new UnSupportedApiVersionException(e);
        }
    }
}
