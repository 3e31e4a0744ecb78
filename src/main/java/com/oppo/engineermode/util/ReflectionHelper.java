/*
 * Reads a field declared directly by the named class, private ones included, by making it
 * accessible; inherited fields are not found. Pass null as object for a static field. Any failure
 * is logged and yields null, which looks the same as a field holding null.
 */
package com.oppo.engineermode.util;

import android.util.Log;

import java.lang.reflect.Field;

public class ReflectionHelper {
    public static Object getDeclaredFieldValue(Object object, String ClassName,
            String TargetFieldName) {
        Object value = null;
        Log.i("ReflectionHelper", object + " getDeclaredField : " + ClassName + "."
                + TargetFieldName);
        try {
            Field field = Class.forName(ClassName).getDeclaredField(TargetFieldName);
            field.setAccessible(true);
            value = field.get(object);
        } catch (Exception e) {
            Log.i("ReflectionHelper", "getDeclaredField exception caught : " + e.getMessage());
            e.printStackTrace();
        }
        return value;
    }
}
