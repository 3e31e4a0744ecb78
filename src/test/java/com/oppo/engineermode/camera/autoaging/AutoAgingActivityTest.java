/*
 * Runs AutoAgingActivity with settings built by settings(). As host time passes, it checks which
 * CameraAutoTest step is on top, then the result code and detail extra, and the detail and
 * comprehensive JSON reports read through readJson and tag. The three tests cover a passing
 * two-step run, a step whose camera disconnects, and a step with no item_duration run over two
 * cycles. settings and readJson are shared with the other aging tests in this package.
 */
package com.oppo.engineermode.camera.autoaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraManager;

import com.oppo.engineermode.camera.autotest.CameraAutoTest;
import com.oppo.engineermode.camera.host.Host;
import com.oppo.engineermode.util.PathUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AutoAgingActivityTest {
    /**
     * Prefix of each step's intent action; the step name follows it.
     */
    private static final String ACTION = "com.oplus.engineercamera.action.CameraAutoTest.";
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    /**
     * Settings JSON for a run of the given list of 18 items with only the given items on: pairs of
     * item id and duration in ms (null: no item_duration).
     */
    static String settings(String mode, int cycles, Object... idAndDuration) throws JSONException {
        JSONArray items = new JSONArray();
        // All 18 items start off, each with a 30000 ms duration.
        for (int id = 0; id < 18; id++) {
            items.put(new JSONObject().put("item_id", id).put("item_switch", false).put("item_toggle", false)
                    .put("item_duration", 30000));
        }
        // Varargs are read in pairs, so an odd count throws on the missing duration;
        // settings("common", 3, 0, 3000, 2, 3000) switches items 0 and 2 on at 3000 ms.
        for (int i = 0; i < idAndDuration.length; i += 2) {
            JSONObject item = items.getJSONObject((Integer) idAndDuration[i]).put("item_switch", true);
            // Removing the default first means a null duration leaves the key absent rather than
            // at 30000.
            item.remove("item_duration");
            if (idAndDuration[i + 1] != null) {
                item.put("item_duration", idAndDuration[i + 1]);
            }
        }
        // aging_total_duration is fixed at 30; a test that needs another value overrides it on the
        // parsed JSON.
        return new JSONObject().put("auto_aging_mode", mode).put("aging_cycle_times", cycles)
                .put("aging_total_duration", 30).put("aging_items_setting", items).toString();
    }

    private Activity startRun(String settings) {
        return host.start(AutoAgingActivity.class.getName(),
                Host.extras(Arrays.asList("aging_item_setting=" + settings)));
    }

    static JSONArray readJson(String name) throws Exception {
        // Reads a report from the camera aging directory; throws if the file is missing or is not
        // a JSON array.
        return new JSONArray(new String(Files.readAllBytes(Paths.get(PathUtils.getCameraAgingDirectory(), name))));
    }

    /**
     * Rows are objects with Tag and Value; returns the first matching Value, or null when no row
     * has the tag.
     */
    private static String tag(JSONArray rows, String tag) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            if (tag.equals(rows.getJSONObject(i).getString("Tag"))) {
                return rows.getJSONObject(i).getString("Value");
            }
        }
        return null;
    }

    @Test
    public void commonRunOfTwoStepsPassesWithBothRecordsInTheDetailFile() throws Exception {
        // The JSON's 5 minutes replace the preferences' 30 for the countdown.
        Activity run = startRun(new JSONObject(settings("common", 1, 0, 3000, 1, 3000))
                .put("aging_total_duration", 5).toString());
        // After half a second the first step, rear preview, is on top with its 3000 ms passed as
        // test_duration.
        host.waitFor(0.5);
        assertEquals(ACTION + "REAR_CAMERA_PREVIEW", host.top().getIntent().getAction());
        assertEquals(3000L, host.top().getIntent().getLongExtra("test_duration", 0));

        // Three seconds later the second step, rear capture, has replaced it.
        host.waitFor(3);
        assertEquals(ACTION + "REAR_CAMERA_CAPTURE", host.top().getIntent().getAction());
        host.waitFor(3);

        assertTrue(run.isFinishing());
        // The passing run ends with result code 100002.
        assertEquals(100002, shadowOf(run).getResultCode());
        JSONObject detail = new JSONObject(shadowOf(run).getResultIntent().getStringExtra("aging_item_detail"));
        // The overview gives total/fail counts per kind: one preview and one capture, none failed.
        assertEquals("camera:[0]\npreview:1/0,capture:1/0,video:0/0", detail.getString("aging_overview"));
        JSONObject rear = readJson("common_detail.json").getJSONObject(0);
        assertEquals(1, rear.getInt("preview_total_count"));
        assertEquals(1, rear.getInt("capture_total_count"));
        JSONArray summary = readJson("common_comprehensive.json");
        assertEquals("1", tag(summary, "execution_times"));
        int minutes = Integer.parseInt(tag(summary, "execution_time"));
        // execution_time is read as whole minutes and must lie within the 5-minute budget.
        assertTrue(String.valueOf(minutes), minutes >= 0 && minutes <= 5);
        assertEquals("PASS", tag(summary, "final_result"));
    }

    @Test
    public void aStepThatCannotOpenItsCameraFailsTheRun() throws Exception {
        Activity run = startRun(settings("common", 1, 0, 3000));
        host.waitFor(0.5);
        assertTrue(host.top() instanceof CameraAutoTest);
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        // Disconnecting the camera during the preview step makes that step fail.
        shadowOf(cameras).triggerDisconnect();
        host.waitFor(0.5);

        // The failed step ends the run with 100001 and is counted as a preview failure.
        assertEquals(100001, shadowOf(run).getResultCode());
        JSONObject rear = readJson("common_detail.json").getJSONObject(0);
        assertEquals(1, rear.getInt("preview_fail_count"));
        assertEquals("FAIL", tag(readJson("common_comprehensive.json"), "final_result"));
    }

    @Test
    public void aStepWithoutItemDurationRunsThirtySecondsAndEachCycleCountsOnce() throws Exception {
        // The only step on is the list's first one: the run starts it rather than skipping.
        Activity run = startRun(settings("common", 2, 0, null));
        // Five seconds in, the step is still running.
        host.waitFor(5);
        assertTrue(host.top() instanceof CameraAutoTest);
        // 60 more seconds cover two cycles of the 30 s default step, 2 × 30 s = 60 s.
        host.waitFor(60);

        assertEquals(100002, shadowOf(run).getResultCode());
        assertEquals(2, readJson("common_detail.json").getJSONObject(0).getInt("preview_total_count"));
        // execution_times counts cycles, 2 here, matching preview_total_count.
        assertEquals("2", tag(readJson("common_comprehensive.json"), "execution_times"));
    }
}
