/*
 * Calls OplusEngineerManager methods by reflection, so nothing here links against that class at
 * build time. Each method looks up the class and the method by name on every call. It then invokes
 * the method with the Class object as the receiver, which Method.invoke ignores for static
 * methods. Any failure is caught and printed: setSystemProperty then does nothing, the boolean
 * methods return false and getProductLineTestResult returns null.
 */
package com.oppo.engineermode.util;

import java.lang.reflect.Method;

/**
 * android.engineer.OplusEngineerManager
 */
public class EngineerManagerReflect {
    public static void setSystemProperty(String key, String value) {
        try {
            Class<?> cls = Class.forName("android.engineer.OplusEngineerManager");
            Method equalCommand = cls.getMethod("setSystemProperties", String.class, String.class);
            equalCommand.invoke(cls, key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean setProductLineTestResult(int testItem, int testResult) {
        try {
            Class<?> cls = Class.forName("android.engineer.OplusEngineerManager");
            Method method = cls.getMethod("setProductLineTestResult", int.class, int.class);
            // If the invoked method returns null, unboxing on return throws inside the try; that
            // exception is caught and yields false.
            Boolean result = (Boolean) method.invoke(cls, testItem, testResult);
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static byte[] getProductLineTestResult() {
        try {
            Class<?> cls = Class.forName("android.engineer.OplusEngineerManager");
            Method method = cls.getMethod("getProductLineTestResult");
            byte[] result = (byte[]) method.invoke(cls);
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static boolean resetProductLineTestResult() {
        try {
            Class<?> cls = Class.forName("android.engineer.OplusEngineerManager");
            Method method = cls.getMethod("resetProductLineTestResult");
            Boolean result = (Boolean) method.invoke(cls);
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
