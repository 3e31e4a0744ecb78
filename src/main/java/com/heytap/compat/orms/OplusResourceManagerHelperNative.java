/*
 * Wraps a class loaded by name through the com.heytap.reflect helpers and exposes two calls. One
 * is a lazily created singleton holding the object returned by the target's getInstance. The other
 * is a static getLocalSignature that needs no instance. Both run only when VersionUtils.isQ() is
 * true, and any failure in the version check or the reflective call reaches the caller as
 * UnSupportedApiVersionException. The public ACTION_, SCENE_, BURST_TYPE_, TIME_ and VERSION
 * fields are literal values set in this class and are not read from the reflected class.
 */
package com.heytap.compat.orms;

import androidx.annotation.RequiresApi;

import com.heytap.compat.annotation.Oem;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;
import com.heytap.compat.utils.util.VersionUtils;
import com.heytap.reflect.RefClass;
import com.heytap.reflect.RefMethod;

public class OplusResourceManagerHelperNative {
    /**
     * All of these constants are public static and not final, so any caller can reassign them for
     * the whole process; no method in this class reads them.
     */
    @Oem
    @RequiresApi(api = 29)
    public static int ACTION_AGAINST_IDLE = 16;
    @Oem
    @RequiresApi(api = 29)
    public static int ACTION_ANIMATION = 11;
    @Oem
    @RequiresApi(api = 29)
    public static int ACTION_AUDIO_PLAYBACK = 2;
    @Oem
    @RequiresApi(api = 29)
    public static int ACTION_BURST_ANR = 19;
    @Oem
    @RequiresApi(api = 29)
    public static int ACTION_BURST_BM = 20;
    @Oem
    @RequiresApi(api = 29)
    public static int ACTION_BURST_GC = 17;
    @Oem
    @RequiresApi(api = 29)
    public static int ACTION_BURST_LM = 18;
    @Oem
    @RequiresApi(api = 29)
    public static int ACTION_DOWNLOAD = 3;
    /**
     * Has no initializer, so it holds the Java default of 0.
     */
    @Oem
    @RequiresApi(api = 29)
    public static int ACTION_IDLE;
    @Oem
    @RequiresApi(api = 29)
    public static int ACTION_INSTALLATION = 15;
    @Oem
    @RequiresApi(api = 29)
    public static int ACTION_INSTALLATION_PRO = 28;
    @Oem
    @RequiresApi(api = 29)
    public static int ACTION_IO = 12;
    @Oem
    @RequiresApi(api = 29)
    public static int ACTION_LAUNCH = 13;
    @Oem
    @RequiresApi(api = 29)
    public static int ACTION_LAUNCH1 = 22;
    @Oem
    @RequiresApi(api = 29)
    public static int ACTION_LAUNCH_GPU_CPU = 27;
    @Oem
    @RequiresApi(api = 29)
    public static int ACTION_LAUNCH_PRO = 29;
    @Oem
    @RequiresApi(api = 29)
    public static int ACTION_NONE = 1;
    @Oem
    @RequiresApi(api = 29)
    public static int ACTION_PREVIEW = 5;
    @Oem
    @RequiresApi(api = 29)
    public static int ACTION_PRE_LAUNCH = 10;
    @Oem
    @RequiresApi(api = 29)
    public static int ACTION_REG_NETWORK = 26;
    @Oem
    @RequiresApi(api = 29)
    public static int ACTION_RESUME = 9;
    @Oem
    @RequiresApi(api = 29)
    public static int ACTION_SCROLLING_H = 8;
    @Oem
    @RequiresApi(api = 29)
    public static int ACTION_SCROLLING_V = 7;
    @Oem
    @RequiresApi(api = 29)
    public static int ACTION_SNAPSHOT = 14;
    @Oem
    @RequiresApi(api = 29)
    public static int ACTION_VIDEO_ENCODING = 6;
    @Oem
    @RequiresApi(api = 29)
    public static int ACTION_VIDEO_PLAYBACK = 4;
    @Oem
    @RequiresApi(api = 29)
    public static int BURST_TYPE_GC = 1;
    @Oem
    @RequiresApi(api = 29)
    public static int BURST_TYPE_LM = 2;
    /**
     * A boxed Boolean that starts as false, unlike the int fields around it.
     */
    @Oem
    @RequiresApi(api = 29)
    public static Boolean ORMS_STATICS_ON = false;
    @Oem
    @RequiresApi(api = 29)
    public static int SCENE_BEAUTY_CAMERA = 21;
    @Oem
    @RequiresApi(api = 29)
    public static int SCENE_BENCHMARK = 6;
    @Oem
    @RequiresApi(api = 29)
    public static int SCENE_BOOT = 13;
    @Oem
    @RequiresApi(api = 29)
    public static int SCENE_BROWSER = 3;
    @Oem
    @RequiresApi(api = 29)
    public static int SCENE_CAMERA = 2;
    @Oem
    @RequiresApi(api = 29)
    public static int SCENE_EBOOK = 11;
    @Oem
    @RequiresApi(api = 29)
    public static int SCENE_GALLERY = 9;
    @Oem
    @RequiresApi(api = 29)
    public static int SCENE_HEAVY_GAME = 5;
    @Oem
    @RequiresApi(api = 29)
    public static int SCENE_HEAVY_GPU = 20;
    @Oem
    @RequiresApi(api = 29)
    public static int SCENE_IO = 14;
    @Oem
    @RequiresApi(api = 29)
    public static int SCENE_LAUNCHER = 12;
    @Oem
    @RequiresApi(api = 29)
    public static int SCENE_LIGHT_GAME = 4;
    @Oem
    @RequiresApi(api = 29)
    public static int SCENE_LISTVIEW = 8;
    @Oem
    @RequiresApi(api = 29)
    public static int SCENE_MUSIC = 1;
    @Oem
    @RequiresApi(api = 29)
    public static int SCENE_NAVIGATION = 10;
    @Oem
    @RequiresApi(api = 29)
    public static int SCENE_NORMAL = 0;
    @Oem
    @RequiresApi(api = 29)
    public static int SCENE_OPTIMGAME = 19;
    @Oem
    @RequiresApi(api = 29)
    public static int SCENE_ORIGINAL = 17;
    @Oem
    @RequiresApi(api = 29)
    public static int SCENE_POWERSAVE = 16;
    @Oem
    @RequiresApi(api = 29)
    public static int SCENE_SUPERAPP = 15;
    @Oem
    @RequiresApi(api = 29)
    public static int SCENE_SUPERGAME = 18;
    @Oem
    @RequiresApi(api = 29)
    public static int SCENE_VIDEO = 7;
    @Oem
    @RequiresApi(api = 29)
    public static int TIME_ANIMATION = 600;
    @Oem
    @RequiresApi(api = 29)
    public static int TIME_ANIMATION_100 = 100;
    @Oem
    @RequiresApi(api = 29)
    public static int TIME_ANIMATION_300 = 300;
    @Oem
    @RequiresApi(api = 29)
    public static int TIME_ANIMATION_500 = 500;
    @Oem
    @RequiresApi(api = 29)
    public static int TIME_BM = 50;
    @Oem
    @RequiresApi(api = 29)
    public static int TIME_BURST = 199;
    @Oem
    @RequiresApi(api = 29)
    public static int TIME_DEX2OAT = 20000;
    @Oem
    @RequiresApi(api = 29)
    public static int TIME_INSTALLATION = 30000;
    @Oem
    @RequiresApi(api = 29)
    public static int TIME_LAUNCH = 2000;
    @Oem
    @RequiresApi(api = 29)
    public static int TIME_MAX = 600000;
    @Oem
    @RequiresApi(api = 29)
    public static int TIME_PRE_LAUNCH = 150;
    @Oem
    @RequiresApi(api = 29)
    public static int TIME_SERVICE_DELAY = 100000;
    @Oem
    @RequiresApi(api = 29)
    public static String VERSION = "V1_0";
    /**
     * The cached singleton. It is created on the first successful getInstance and stays null after
     * a failed attempt, so a later call tries again.
     */
    private static OplusResourceManagerHelperNative sInstance;
    /**
     * The object returned by the reflected getInstance call, passed in once through the private
     * constructor.
     */
    private Object mOppoResourceManagerHelper;

    /**
     * Nothing here assigns the RefMethod fields, so they rely on RefClass.load binding them by
     * field name when TYPE is initialised, against the class named in the string.
     */
    private static class ReflectInfo {
        public static RefMethod<Object> getInstance;
        public static RefMethod<String> getLocalSignature;
        public static Class<?> TYPE = RefClass.load(ReflectInfo.class, "com.oppo.orms.OppoResourceManagerHelper");
    }

    /**
     * Private, so instances come only from getInstanceInternal, which caches exactly one.
     */
    private OplusResourceManagerHelperNative(Object obj) {
        this.mOppoResourceManagerHelper = obj;
    }

    /**
     * Static synchronized plus the block on the same class monitor means only one thread at a time
     * can run the null check and creation in getInstanceInternal, so two threads cannot build
     * separate instances.
     */
    @Oem
    @RequiresApi(api = 29)
    public static synchronized OplusResourceManagerHelperNative getInstance() throws UnSupportedApiVersionException {
        OplusResourceManagerHelperNative ooResourceManagerHelperInstance;
        synchronized (OplusResourceManagerHelperNative.class) {
            if (VersionUtils.isQ()) {
                ooResourceManagerHelperInstance = getInstanceInternal();
            } else {
                throw new UnSupportedApiVersionException("Not supported before Q");
            }
        }
        return ooResourceManagerHelperInstance;
    }

    /**
     * Must only be called while the class lock is held, as getInstance does, because the
     * check-then-assign on sInstance is not guarded here. The reflected getInstance is invoked
     * with null as the receiver. Any Throwable it raises, including errors from unbound
     * reflection, becomes an UnSupportedApiVersionException with the original as its cause, and
     * sInstance is left unchanged.
     */
    private static OplusResourceManagerHelperNative getInstanceInternal() throws UnSupportedApiVersionException {
        try {
            if (sInstance == null) {
                sInstance = new OplusResourceManagerHelperNative(ReflectInfo.getInstance.callWithException(null));
            }
            return sInstance;
        } catch (Throwable e) {
            throw new UnSupportedApiVersionException(e);
        }
    }

    /**
     * Static and independent of the singleton, so it can be called without getInstance first; the
     * reflected method is invoked with a null receiver.
     */
    @Oem
    @RequiresApi(api = 29)
    public static String getLocalSignature() throws UnSupportedApiVersionException {
        try {
            if (VersionUtils.isQ()) {
                return ReflectInfo.getLocalSignature.callWithException(null);
            }
            // This exception is thrown inside the try, so the catch below wraps it again; callers
            // see an outer UnSupportedApiVersionException whose cause carries the "before Q"
            // message.
            throw new UnSupportedApiVersionException("Not supported before Q");
        } catch (Throwable e) {
            throw new UnSupportedApiVersionException(e);
        }
    }
}
