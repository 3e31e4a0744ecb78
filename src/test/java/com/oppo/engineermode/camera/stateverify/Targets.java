package com.oppo.engineermode.camera.stateverify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

/**
 * The test screens that the relay and the batch runner start. An action that no activity of the
 * build answers yet is answered by Target, a blank screen the test finishes with a result.
 */
public final class Targets {
    public static class Target extends Activity {
    }

    private Targets() {
    }

    public static void answer(String... actions) {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        ComponentName target = new ComponentName(app, Target.class.getName());
        for (String action : actions) {
            if (pm.resolveActivity(new Intent(action), 0) == null) {
                shadowOf(pm).addActivityIfNotPresent(target);
                IntentFilter filter = new IntentFilter(action);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                shadowOf(pm).addIntentFilterForActivity(target, filter);
            }
        }
    }

    /** The screen on top ends with this result, as the tester would end it. */
    public static void finish(Activity screen, int resultCode, Intent data) {
        screen.setResult(resultCode, data);
        screen.finish();
    }
}
