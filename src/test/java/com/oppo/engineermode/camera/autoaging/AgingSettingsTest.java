/*
 * Drives CameraAgingIdsOptionsMenu, which edits a list of aging items and the common aging
 * settings. One test passes a settings JSON with an id, position and name, edits a row's switch,
 * toggle and duration, and checks the result the screen returns. Another uses select none and
 * select all, then the options menu, to write the total time and repeat count to preferences. The
 * last checks that checking an item keeps the list's scroll position. row lays the list out tall
 * enough to hold every row as a child, and prompt fills in and confirms the input dialog.
 */
package com.oppo.engineermode.camera.autoaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.oppo.engineermode.camera.DualSharedPreferences;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AgingSettingsTest {
    private final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));

    private View row(int position, String idName) {
        // Measuring unconstrained and laying out 20000 px tall lets the ListView create a child
        // for each row used here, up to position 9.
        ListView list = (ListView) host.view("autoagingSettingsList");
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
        // Child indexes count from the first visible row, so subtracting it maps an adapter
        // position to a child.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The id is resolved by name in the app package, so callers pass resource entry names as
        // strings.
        return row.findViewById(row.getResources().getIdentifier(idName, "id", row.getContext().getPackageName()));
    }

    private void prompt(String text) {
        ((EditText) host.dialog().findViewById(R.id.prompt)).setText(text);
        host.dialog("OK");
    }

    @Test
    public void theItemListEditsASettingAndReturnsItUnderItsId() throws Exception {
        JSONObject settings = new JSONObject(AutoAgingActivityTest.settings("common", 3, 0, 3000, 2, 3000))
                .put("aging_item_id", 7);
        Activity menu = host.start(CameraAgingIdsOptionsMenu.class.getName(), Host.extras(Arrays.asList(
                "aging_item_setting=" + settings, "aging_item_position=4", "aging_item_name=cameras")));

        // Row 1's check turns item 1's switch on; row 2's toggle turns item 2's toggle on.
        row(1, "autoAgingSettingsCheck").performClick();
        row(2, "autoAgingSettingsToggle").performClick();
        row(0, "autoAgingSettingsTime").performClick();
        // 2 s is under the floor, so item 0 returns with 5000 ms.
        prompt("2");
        // Back finishes the screen with the edited settings in its result intent.
        host.back();

        assertEquals(7, shadowOf(menu).getResultCode());
        Intent result = shadowOf(menu).getResultIntent();
        // Position and name pass through unchanged from the launch extras.
        assertEquals(4, result.getIntExtra("aging_item_position", 0));
        assertEquals("cameras", result.getStringExtra("aging_item_name"));
        JSONObject back = new JSONObject(result.getStringExtra("aging_item_setting"));
        assertEquals(3, back.getInt("aging_cycle_times"));
        JSONArray items = back.getJSONArray("aging_items_setting");
        // Below 5 s a duration becomes 5 s.
        assertEquals(5000, items.getJSONObject(0).getInt("item_duration"));
        assertTrue(items.getJSONObject(1).getBoolean("item_switch"));
        assertTrue(items.getJSONObject(2).getBoolean("item_toggle"));
        // Item 3 was never touched and stays off.
        assertFalse(items.getJSONObject(3).getBoolean("item_switch"));
    }

    @Test
    public void selectAllAndNoneAndTheCommonSettingsGoToThePreferences() {
        // Portrait mode without a settings extra: the list holds that mode's items, ten of them
        // per the last test.
        Activity menu = host.start(CameraAgingIdsOptionsMenu.class.getName(),
                Host.extras(Arrays.asList("auto_aging_mode=portrait")));
        host.tap("autoagingSettingsSelectNone");
        assertFalse(((CheckBox) row(0, "autoAgingSettingsCheck")).isChecked());
        host.tap("autoagingSettingsSelectAll");
        // Row 9 is the last of the ten rows.
        assertTrue(((CheckBox) row(9, "autoAgingSettingsCheck")).isChecked());

        // Menu item 2 opens the common settings.
        shadowOf(menu).clickMenuItem(2);
        host.settle();
        host.tap("total_time_btn");
        // A total time of 12 is shown and stored as 30, while 25 repeat times is kept as entered.
        prompt("12");
        host.tap("target_times_btn");
        prompt("25");
        assertEquals("30", ((TextView) host.view("total_time_tv")).getText().toString());
        host.back();

        // Values land in the primary preferences under keys that include the mode name.
        android.content.SharedPreferences prefs = new DualSharedPreferences(RuntimeEnvironment.getApplication())
                .getPrimaryPreferences();
        assertEquals(30, prefs.getInt("camera_aging_portrait_total_time", 0));
        assertEquals(25, prefs.getInt("camera_aging_portrait_repeat_times", 0));
    }

    @Test
    public void enablingAnItemRedrawsTheListWhereItWasScrolled() {
        host.start(CameraAgingIdsOptionsMenu.class.getName(), Host.extras(Arrays.asList("auto_aging_mode=portrait")));
        ListView list = (ListView) host.view("autoagingSettingsList");
        int exactly = View.MeasureSpec.EXACTLY;
        // Three layout passes: the first from the top, the second after scrolling to row 6, the
        // third after checking the first visible row.
        for (int pass = 0; pass < 3; pass++) {
            if (pass == 1) {
                list.setSelection(6);
            } else if (pass == 2) {
                list.getChildAt(0).findViewById(R.id.autoAgingSettingsCheck).performClick();
            }
            // An exact 1080 by 400 frame shows only a few rows, so scrolling really moves the
            // first visible position.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, exactly), View.MeasureSpec.makeMeasureSpec(400, exactly));
            list.layout(0, 0, 1080, 400);
        }

        // After the redraw the list stays scrolled at position 3 rather than returning to 0, and
        // all ten items remain.
        assertEquals(3, list.getFirstVisiblePosition());
        assertEquals(10, list.getCount());
    }
}
