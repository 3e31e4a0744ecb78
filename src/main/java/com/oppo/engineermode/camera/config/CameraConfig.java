/*
 * Static lookup over a string-to-string map held by one shared ConfigDataBase. init creates that
 * store once, then each getter fetches the map and parses the raw string for a key into a float,
 * int, boolean, Size, Rect, array or two-column matrix. init must run before any getter, since
 * every getter dereferences configData without a null check. Missing keys yield a per-method
 * fallback, while unparsable values are caught in some getters and thrown in others.
 */
package com.oppo.engineermode.camera.config;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;

import java.util.HashMap;

public class CameraConfig {
    /**
     * Shared by all callers; it stays null until init, and a second init keeps the first instance.
     */
    private static ConfigDataBase configData;

    /**
     * A present but non-numeric value throws NumberFormatException; only an absent key or a null
     * map returns default_value.
     */
    public static float getFloat(String key, float default_value) {
        if (configData.getConfigData() != null && configData.getConfigData().containsKey(key)) {
            return Float.parseFloat(configData.getConfigData().get(key));
        }
        return default_value;
    }

    /**
     * Parses WIDTHxHEIGHT: "1920x1080" gives Size(1920, 1080). A value without "x", or with
     * non-numbers, is caught and printed and falls through to Size(0, 0), the same as a missing
     * key.
     */
    public static Size getSize(String key) {
        final HashMap<String, String> map = configData.getConfigData();
        if (map != null && map.containsKey(key)) {
            try {
                String data = map.get(key);
                final String[] widthAndHeights = data.split("x");
                int width = Integer.parseInt(widthAndHeights[0]);
                int height = Integer.parseInt(widthAndHeights[1]);
                return new Size(width, height);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new Size(0, 0);
    }

    /**
     * Creates the store only on the first call, running loadDefaults before parseProjectConfig;
     * later calls change nothing.
     */
    public static void init() {
        if (configData == null) {
            configData = new ConfigDataBase();
            configData.loadDefaults();
            configData.parseProjectConfig();
        }
    }

    public static ConfigDataBase getConfigData() {
        return configData;
    }

    /**
     * The value must parse as a byte: "1" is true, while "0" or "-5" is false. Text, or anything
     * past 127, is logged and reads false.
     */
    public static boolean getBoolean(String key) {
        final HashMap<String, String> map = configData.getConfigData();
        if (map != null && map.containsKey(key)) {
            try {
                return Byte.parseByte(map.get(key)) > 0;
            } catch (Exception e) {
                Log.e("CameraConfig", "getConfigBooleanValue, key: " + key + ", value: " + map.get(key), e);
            }
        }
        return false;
    }

    /**
     * An absent key gives -1, so it cannot be told apart from a stored "-1"; a non-numeric value
     * throws.
     */
    public static int getInt(String key) {
        final HashMap<String, String> map = configData.getConfigData();
        if (map != null && map.containsKey(key)) {
            return Integer.parseInt(map.get(key));
        }
        return -1;
    }

    /**
     * Comma-separated: "1.5,2" gives {1.5f, 2.0f}. One bad element throws, and a missing key gives
     * null.
     */
    public static float[] getFloatArray(String key) {
        if (configData.getConfigData() != null && configData.getConfigData().containsKey(key) && configData.getConfigData().get(key) != null) {
            String strs[] = configData.getConfigData().get(key).split(",");
            float[] data = new float[strs.length];
            for (int i = 0; i < data.length; i++) {
                data[i] = Float.parseFloat(strs[i]);
            }
            return data;
        }
        return null;
    }

    /**
     * Same comma split as getFloatArray, parsed as ints; an empty value splits to one empty
     * element and throws NumberFormatException.
     */
    public static int[] getIntArray(String key) {
        if (configData.getConfigData() != null && configData.getConfigData().containsKey(key) && configData.getConfigData().get(key) != null) {
            String strs[] = configData.getConfigData().get(key).split(",");
            int[] data = new int[strs.length];
            for (int i = 0; i < data.length; i++) {
                data[i] = Integer.parseInt(strs[i]);
            }
            return data;
        }
        return null;
    }

    public static float[][] getFloatMatrix(String key) {
        final HashMap<String, String> map = configData.getConfigData();
        if (map != null && map.containsKey(key)) {
            final String str = map.get(key);
            if (!TextUtils.isEmpty(str)) {
                final String[] strMatrix = str.split(",");
                if (strMatrix != null) {
                    // Rows are pairs of values, counted with integer division. "1,2,3,4,5" has 5
                    // parts, so it gives 2 rows {1,2} and {3,4}, and the odd trailing 5 is
                    // dropped.
                    float[][] dataMatrix = new float[strMatrix.length / 2][2];
                    for (int i = 0; i < dataMatrix.length; i++) {
                        dataMatrix[i][0] = Float.parseFloat(strMatrix[i * 2 + 0]);
                        dataMatrix[i][1] = Float.parseFloat(strMatrix[i * 2 + 1]);
                    }
                    return dataMatrix;
                }
            }
        }
        return null;
    }

    public static Rect getRect(String key) {
        final HashMap<String, String> map = configData.getConfigData();
        if (map != null && map.containsKey(key)) {
            final String str = map.get(key);
            if (!TextUtils.isEmpty(str)) {
                final String[] strArray = str.split(",");
                // Needs exactly four parts, in left,top,right,bottom order; "0,0,100" or a bad
                // number ends in the empty Rect(0,0,0,0).
                if (strArray != null && strArray.length == 4) {
                    try {
                        int left = Integer.parseInt(strArray[0]);
                        int top = Integer.parseInt(strArray[1]);
                        int right = Integer.parseInt(strArray[2]);
                        int bottom = Integer.parseInt(strArray[3]);
                        return new Rect(left, top, right, bottom);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return new Rect(0, 0, 0, 0);
    }

    /**
     * Unlike the other getters there is no containsKey check, so a missing key returns null
     * straight from the map.
     */
    public static String getString(String key) {
        final HashMap<String, String> map = configData.getConfigData();
        if (map != null) {
            return map.get(key);
        }
        return null;
    }
}
