/*
 * Holds two fixed ComponentName constants, each naming a class by package and class name, so
 * callers can target those components without repeating the strings.
 */
package com.oppo.engineermode.camera.session;

import android.content.ComponentName;

public class ComponentNames {
    public static final ComponentName wifiAdbHelperComponent = new ComponentName("com.oppo.engineermode",
            "com.oppo.engineermode.wireless.WifiAdbHelper");
    public static final ComponentName modelTestResultReportComponent =
            new ComponentName("com.oppo.engineermode",
                    "com.oppo.engineermode.manualtest.modeltest.ModelTestResultReport");
}
