// Stand-in for the vendor framework's com.oppo.orms.OppoResourceManagerHelper (no registry serves it).
package com.oppo.orms;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public final class OppoResourceManagerHelper {
    private static final OppoResourceManagerHelper INSTANCE = new OppoResourceManagerHelper();

    private OppoResourceManagerHelper() {
    }

    public static OppoResourceManagerHelper getInstance() {
        return INSTANCE;
    }

    /** The app's own signing certificate as hex, or null when it has none. */
    public static String getLocalSignature() throws PackageManager.NameNotFoundException {
        Context context = ActivityThread.currentApplication();
        Signature[] signatures = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        return signatures == null || signatures.length == 0 ? null : signatures[0].toCharsString();
    }
}
