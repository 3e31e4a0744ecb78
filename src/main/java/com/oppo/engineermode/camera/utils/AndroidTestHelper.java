/*
 * Lets a test harness observe camera test results. readAndroidTestFlag sets a process-wide static
 * flag from the launching Intent. dispatchResult and dispatchStatus forward to the static callback
 * only while that flag is on and a callback has been assigned; otherwise they silently drop the
 * call.
 */
package com.oppo.engineermode.camera.utils;

import android.content.Intent;

import com.oppo.engineermode.camera.log.CameraLog;

public class AndroidTestHelper {

    public static boolean needAndroidTest = false;

    public static AndroidTestCallback callback;

    public static void readAndroidTestFlag(Intent intent) {
        try {
            // A null intent throws here and the exception is caught, so the flag keeps its
            // previous value.
            needAndroidTest = intent.getBooleanExtra("engineer_camera_test", false);
            CameraLog.debug("EngineerCamera_AndroidTestHelper",
                    "need to androidTest: " + needAndroidTest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void dispatchResult(String whichCamera, String item,
            int cameraPosition, int triggerBy, String result) {
        if (needAndroidTest && callback != null) {
            callback.onResult(whichCamera, item, cameraPosition, triggerBy, result);
        }
    }

    public static void dispatchStatus(boolean isFinish) {
        if (needAndroidTest && callback != null) {
            callback.onStatus(isFinish);
        }
    }

    public interface AndroidTestCallback {

        void onResult(String whichCamera, String item, int cameraPosition, int triggerBy,
                String result);

        void onStatus(boolean isFinish);
    }
}
