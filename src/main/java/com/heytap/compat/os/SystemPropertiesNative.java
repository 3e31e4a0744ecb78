/*
 * Forwards reads and writes of Android system properties to the platform's SystemProperties class;
 * get falls back to def when the key holds no value.
 */
package com.heytap.compat.os;

import android.os.SystemProperties;

import com.heytap.compat.utils.util.UnSupportedApiVersionException;

public class SystemPropertiesNative {
    private SystemPropertiesNative() {

    }

    public static String get(String key, String def) throws UnSupportedApiVersionException {
        return SystemProperties.get(key, def);
    }

    public static void set(String key, String value) throws UnSupportedApiVersionException {
        SystemProperties.set(key, value);
    }
}
