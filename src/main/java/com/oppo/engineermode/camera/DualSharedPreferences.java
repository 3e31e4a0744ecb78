package com.oppo.engineermode.camera;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings store: every caller gets the same preferences file, the package's default
 * one, so a value written by one screen is seen by the others.
 */
public class DualSharedPreferences {
    private final SharedPreferences primaryPreferences;

    public DualSharedPreferences(Context context) {
        primaryPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
    }

    public SharedPreferences getPrimaryPreferences() {
        return primaryPreferences;
    }
}
