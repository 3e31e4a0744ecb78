package com.heytap.compat.media;

import androidx.annotation.RequiresApi;

import com.heytap.compat.annotation.Grey;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;
import com.heytap.compat.utils.util.VersionUtils;
import com.heytap.reflect.RefClass;
import com.heytap.reflect.RefMethod;

/**
 * Compat access to audio system settings of {@code android.media.AudioSystem}.
 * <p>
 * 用于与Android平台相关音量控制及模式设置类
 *
 */
public class AudioSystemNative {
    private AudioSystemNative() {
    }

    /**
     * Nested holder class, so its fields are only initialized when a method below first touches
     * them.
     */
    private static class ReflectInfo {
        private static Class<?> TYPE = RefClass.load(ReflectInfo.class, "android.media.AudioSystem");

        private static RefMethod<Boolean> isStreamActive;

        private static RefMethod<Integer> setParameters;

    }

    ;


    /**
     * Checks whether a particular audio stream is active.
     * <p>
     * 判断音频流是否处于活动状态。
     *
     * @param stream   音频流类型 unique audio stream to judge whether it's active or not
     * @param inPastMs 从现在起活动状态的时长（毫秒）
     *
     * @return Whether or not the audio stream is active
     */
    @Grey
    @RequiresApi(api = 30)
    public static boolean isStreamActive(int stream, final int inPastMs) throws UnSupportedApiVersionException {
        try {
            // This check sits inside the try, so the exception is caught below and rewrapped;
            // callers get it as the cause, not as the top-level message.
            if (!VersionUtils.isR()) {
                throw new UnSupportedApiVersionException("Not supported before R");
            }

            // The null receiver marks a static call on AudioSystem.
            return ReflectInfo.isStreamActive.callWithException(null, stream, inPastMs);
        } catch (Throwable throwable) {
            // Every Throwable, including runtime failures of the call itself, reaches the caller
            // as UnSupportedApiVersionException.
            throw new UnSupportedApiVersionException(throwable);
        }
    }

    /**
     * Passes key value pairs to the audio system.
     * <p>
     * 向音频系统传递参数
     *
     * @param keyValuePairs 键值对 The key value pairs in the form of: key1=value1;key2=value2;...
     *
     * @return 返回操作结果 result code of the audio system
     */
    @Grey
    @RequiresApi(api = 30)
    public static int setParameters(String keyValuePairs) throws UnSupportedApiVersionException {
        try {
            if (!VersionUtils.isR()) {
                throw new UnSupportedApiVersionException("Not supported before R");
            }
            return ReflectInfo.setParameters.callWithException(null, keyValuePairs);
        } catch (Throwable throwable) {
            throw new UnSupportedApiVersionException(throwable);
        }
    }

}
