/*
 * Drives CameraAfterSaleAutoTestActivity, a preference-list runner that starts each item's test
 * screen in turn. It marks each item's icon in the default shared preferences according to the
 * result that comes back. setUp registers with Targets every action the runner may start, and
 * end() checks the screen on top and finishes it with a chosen result code. The cases cover the
 * batch run and its confirm dialog, single runs by tap, Reset All and a restart, and an item whose
 * screen is missing. They also cover the aging pretest's check of the item count against the
 * physical cameras.
 */
package com.oppo.engineermode.camera.aftersale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ListView;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.aftersaledualtest.CameraAfterSaleCalibrationTest;
import com.oppo.engineermode.camera.host.Host;
import com.oppo.engineermode.camera.stateverify.Fixture;
import com.oppo.engineermode.camera.stateverify.Targets;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraAfterSaleAutoTestActivityTest {
    private static final String ACTION = "com.oplus.engineercamera.action.";
    private static final String PREVIEW = ACTION + "CameraAutoTest.";
    @Rule
    public final Fixture fixture = new Fixture();
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    @Before
    public void setUp() {
        // The empty prefix is the main rear camera, so four rear preview actions are registered.
        for (String camera : new String[] {"", "SECOND_", "THIRD_", "FOURTH_"}) {
            Targets.answer(PREVIEW + camera + "REAR_CAMERA_PREVIEW");
        }
        Targets.answer(PREVIEW + "FRONT_CAMERA_PREVIEW", PREVIEW + "SECOND_FRONT_CAMERA_PREVIEW",
                ACTION + "CameraAfterSaleCalibrationTest", ACTION + "CameraAfterSaleTripleCalibrationTest");
    }

    /**
     * Provides no-op lifecycle callbacks, so the listener in start() only needs to override
     * onActivityCreated.
     */
    private abstract static class Callbacks implements Application.ActivityLifecycleCallbacks {
        public void onActivityStarted(Activity activity) { }
        public void onActivityResumed(Activity activity) { }
        public void onActivityPaused(Activity activity) { }
        public void onActivityStopped(Activity activity) { }
        public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        public void onActivityDestroyed(Activity activity) { }
    }

    private static int icon(String key) {
        // An icon reads 0 before any run or after Reset All. The marks that results set are 1 and
        // 2.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt(key, 0);
    }

    /** The test screen on top: checks it runs the item's action in model-test mode, then ends it. */
    private void end(String action, int resultCode) {
        Activity screen = host.top();
        assertEquals(action, screen.getIntent().getAction());
        assertTrue(screen.getIntent().getBooleanExtra("EXTRA_MODEL_TEST", false));
        // Finishing the screen and then settling lets the runner take the result and start its
        // next item.
        Targets.finish(screen, resultCode, null);
        host.settle();
    }

    /** Starts the runner; the screen on top is then the first item's. */
    private PreferenceActivity start(Bundle extras) {
        List<Activity> created = new ArrayList<>();
        // The runner is taken as the first activity created, because by the time host.start
        // returns, its first item's screen is already on top.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Callbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                created.add(activity);
            }
        });
        host.start(ACTION + "CameraAfterSaleAutoTestActivity", extras);
        return (PreferenceActivity) created.get(0);
    }

    private void tap(PreferenceActivity runner, int position) {
        ListView list = runner.getListView();
        // The position is the item's index in the list; no view is passed.
        list.performItemClick(null, position, 0);
        host.settle();
    }

    @Test
    public void batchRunMarksEachItemByItsResultAndMovesToTheNext() {
        PreferenceActivity runner = start(new Bundle());
        // Four items run in the order the test ends them: rear preview, front preview, dual
        // calibration and triple calibration.
        assertEquals(4, runner.getPreferenceScreen().getPreferenceCount()); // front dual is off in the config
        Activity first = host.top();
        tap(runner, 2); // ignored while the batch runs
        assertSame(first, host.top());

        // Result mapping in this case: 80001 marks 1, 80002 marks 2, and RESULT_CANCELED opens the
        // confirm dialog, whose pass button marks 1.
        end(PREVIEW + "REAR_CAMERA_PREVIEW", 80001);
        assertEquals(1, icon("aftersale_rear_camera_preview"));
        end(PREVIEW + "FRONT_CAMERA_PREVIEW", 80002);
        assertEquals(2, icon("aftersale_front_camera_preview"));
        // Any other code asks the tester.
        end(ACTION + "CameraAfterSaleCalibrationTest", Activity.RESULT_CANCELED);
        assertEquals(runner.getString(R.string.confirm_dialog_title), shadowOf((AlertDialog) host.dialog()).getTitle());
        host.dialog(runner.getString(R.string.pass));
        assertEquals(1, icon("com.oplus.engineercamera.configure.dual.calibrate.aftersale.support"));
        end(ACTION + "CameraAfterSaleTripleCalibrationTest", 80002);
        assertEquals(2, icon("com.oplus.engineercamera.configure.triple.calibrate.aftersale.support"));
        // After the last item the runner is back on top and the batch is over.
        assertSame(runner, host.top());

        // After the batch a tap runs just that item.
        tap(runner, 1);
        end(PREVIEW + "FRONT_CAMERA_PREVIEW", 80001);
        assertEquals(1, icon("aftersale_front_camera_preview"));
        assertSame(runner, host.top());

        shadowOf(runner).clickMenuItem(Menu.FIRST + 1); // Reset All
        // Reset All clears every stored mark, so both icons read 0 again.
        assertEquals(0, icon("aftersale_rear_camera_preview"));
        assertEquals(0, icon("com.oplus.engineercamera.configure.triple.calibrate.aftersale.support"));
        shadowOf(runner).clickMenuItem(Menu.FIRST); // Batch Test Mode starts again from the first item
        host.settle();
        end(PREVIEW + "REAR_CAMERA_PREVIEW", 80002);
        assertEquals(2, icon("aftersale_rear_camera_preview"));
    }

    @Test
    public void batchRunPassesOverAnItemWhoseScreenIsMissing() {
        Application app = RuntimeEnvironment.getApplication();
        // With the dual calibration screen removed from the package manager, the runner goes from
        // front preview straight to triple calibration.
        shadowOf(app.getPackageManager()).removeActivity(
                new ComponentName(app, CameraAfterSaleCalibrationTest.class));
        start(new Bundle());
        end(PREVIEW + "REAR_CAMERA_PREVIEW", 80001);
        end(PREVIEW + "FRONT_CAMERA_PREVIEW", 80001);
        end(ACTION + "CameraAfterSaleTripleCalibrationTest", 80001);
    }

    @Test
    public void theAgingPretestStopsWhenItsItemsOutnumberTheCameras() throws Exception {
        Bundle pretest = new Bundle();
        pretest.putBoolean("camera_aging_pretest", true);
        // Four physical cameras against five camera items in the config gives the message with 4
        // and 5 filled in.
        fixture.physicalCameras(4);
        PreferenceActivity runner = start(pretest); // five cameras in the config
        assertSame(runner, host.top());
        AlertDialog dialog = (AlertDialog) host.dialog();
        assertEquals(runner.getString(R.string.camera_check_sensor_number_dialog_disc, 4, 5),
                shadowOf(dialog).getMessage().toString());
        // Choosing cancel finishes the runner, leaving nothing on top.
        host.dialog(runner.getString(R.string.camera_check_sensor_number_dialog_cancel));
        assertNull(host.top());

        // Turning off the second rear camera drops the item count to four, matching the cameras.
        // The run then starts and goes from the main rear camera to the third.
        fixture.config("second.back.camera.support", "0");
        runner = start(pretest);
        assertEquals(4, runner.getPreferenceScreen().getPreferenceCount());
        end(PREVIEW + "REAR_CAMERA_PREVIEW", 80001);
        end(PREVIEW + "THIRD_REAR_CAMERA_PREVIEW", 80001);
        // Each icon is keyed by the item's config name, here the third rear camera's.
        assertEquals(1, icon("com.oplus.engineercamera.configure.third.rear.camera.support"));
    }
}
