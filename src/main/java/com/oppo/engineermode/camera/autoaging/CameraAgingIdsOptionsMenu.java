/*
 * Lets the user pick which aging items run and set their durations, for a mode taken from the
 * intent or from a JSON settings extra. The item list comes from AutoAgingListFactory for that
 * mode's XML and is shown through AutoAgingSettingsAdapter with a shared PromptDialog. Select all
 * and select none flip every item's enabled flag. The options menu opens
 * CameraAgingCommonSettings, whose totals either go to preferences (when no JSON was given) or are
 * kept in fields. With JSON, back returns the updated JSON along with the item position and name.
 */
package com.oppo.engineermode.camera.autoaging;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.oppo.engineermode.camera.DualSharedPreferences;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraAgingIdsOptionsMenu extends Activity {
    private AgingItemParser agingItemList = null;
    private ListView listView = null;
    private PromptDialog promptDialog = null;
    private String agingMode = null;
    /**
     * Default callback for the duration dialog that the adapter's rows use.
     */
    private AgingTimeInput promptListener = new AgingTimeInput();
    /**
     * When non-null, the screen works in JSON mode: totals stay in fields and are returned on back
     * instead of being saved to preferences.
     */
    private JSONObject agingItemSettings;
    private int itemPosition;
    private String itemName;
    /**
     * Totals as last read from JSON or from CameraAgingCommonSettings; both are 0 until one of
     * those sets them.
     */
    private int totalTime = 0;
    private int targetTimes = 0;
    /**
     * Editor on the primary preferences, created in onCreate; onActivityResult writes through it.
     */
    private SharedPreferences.Editor prefsEditor;
    private DualSharedPreferences cameraPrefs;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.autoagingSettingsSelectAll:
                selectAllItems();
                break;
            case R.id.autoagingSettingsSelectNone:
                selectNoItems();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Start select all items.
     */
    private void selectAllItems() {
        AgingItem item;
        for (int i = 0, k = listView.getAdapter().getCount(); i < k; i++) {
            item = (AgingItem) listView.getAdapter().getItem(i);
            if (item != null) {
                item.setEnabled(true);
            }
        }
        // Rows are redrawn so their check state matches the enabled flags just changed.
        listView.invalidateViews();
    }

    /**
     * Start select none items.
     */
    private void selectNoItems() {
        AgingItem item;
        for (int i = 0, k = listView.getAdapter().getCount(); i < k; i++) {
            item = (AgingItem) listView.getAdapter().getItem(i);
            if (item != null) {
                item.setEnabled(false);
            }
        }
        listView.invalidateViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked; the only child started here is the settings screen.
        // Missing extras fall back to 30 and 10.
        totalTime = data.getIntExtra("TotalTime", 30);
        targetTimes = data.getIntExtra("TargetTimes", 10);
        CameraLog.debug("CameraAgingIdsOptionsMenu", "onActivityResult,  total time: " + totalTime
                + ", repeat times: " + targetTimes);

        // Without JSON, the totals go to the mode's preference keys. AutoAgingActivity reads the
        // portrait and common keys when a run starts.
        if (agingItemSettings == null) {
            if ("portrait".equals(agingMode)) {
                prefsEditor.putInt("camera_aging_portrait_total_time", totalTime);
                prefsEditor.putInt("camera_aging_portrait_repeat_times", targetTimes);
            } else if ("common".equals(agingMode)) {
                prefsEditor.putInt("camera_aging_common_total_time", totalTime);
                prefsEditor.putInt("camera_aging_common_repeat_times", targetTimes);
            } else if ("background".equals(agingMode)) {
                prefsEditor.putInt("camera_aging_background_total_time", totalTime);
                prefsEditor.putInt("camera_aging_backgroudn_repeat_times", targetTimes);
            }
            // apply() saves the edits without blocking this thread.
            prefsEditor.apply();
        }
    }

    @Override
    public void onBackPressed() {
        // The result code is the item id stored in the JSON. In preferences mode no result is set,
        // and the edits made here remain only in the shared list object.
        if (agingItemSettings != null) {
            Intent data = new Intent();
            int resultCode = AgingJson.getAgingItemId(agingItemSettings);

            AgingJson.putTotalDuration(agingItemSettings, totalTime);
            AgingJson.putCycleTimes(agingItemSettings, targetTimes);
            // The items are serialized from the current list, so enable toggles and durations
            // changed on this screen are carried back.
            AgingJson.putItemsSetting(agingItemSettings, agingItemList.toJson());
            String content = agingItemSettings.toString();
            if (!TextUtils.isEmpty(content)) {
                data.putExtra("aging_item_setting", content);
            }
            data.putExtra("aging_item_position", itemPosition);
            data.putExtra("aging_item_name", itemName);
            setResult(resultCode, data);
        }
        super.onBackPressed();
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.autoaging_test_settings);
        setContentView(R.layout.auto_aging_settings);
        agingMode = getIntent().getStringExtra("auto_aging_mode");
        // If the JSON fails to parse, agingItemSettings stays null and the screen falls back to
        // preferences mode.
        if (getIntent().hasExtra("aging_item_setting")) {
            try {
                String content = getIntent().getStringExtra("aging_item_setting");
                if (!TextUtils.isEmpty(content)) {
                    Log.i("CameraAgingIdsOptionsMenu", "agingItemSettingContent = " + content);
                    agingItemSettings = new JSONObject(content);
                    agingMode = AgingJson.getAutoAgingMode(agingItemSettings);
                    itemPosition = getIntent().getIntExtra("aging_item_position", 0);
                    itemName = getIntent().getStringExtra("aging_item_name");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cameraPrefs = new DualSharedPreferences(this);
        prefsEditor = cameraPrefs.getPrimaryPreferences().edit();

        if ("portrait".equals(agingMode)) {
            agingItemList = AutoAgingListFactory.getInstance().getList(this, R.xml.portraitaginglist);
        } else if ("common".equals(agingMode)) {
            agingItemList = AutoAgingListFactory.getInstance().getList(this, R.xml.autoaginglist);
        } else if ("background".equals(agingMode)) {
            agingItemList = AutoAgingListFactory.getInstance().getList(this,
                    R.xml.camera_background_autoaging_list);
        }
        // The list is reloaded before the JSON items are applied, and the totals come from the
        // JSON with defaults of 30 and 10.
        if (agingItemSettings != null) {
            agingItemList.reload();
            JSONArray items = AgingJson.getItemsSetting(agingItemSettings);
            if (items != null) {
                agingItemList.loadFromJson(items);
            }

            totalTime = AgingJson.getTotalDuration(agingItemSettings, 30);
            targetTimes = AgingJson.getCycleTimes(agingItemSettings, 10);
        }

        promptDialog = new PromptDialog(this);
        promptDialog.setCallback(promptListener);
        promptDialog.setTitle(R.string.autoaging_test_settings_set_duration);

        listView = (ListView) findViewById(R.id.autoagingSettingsList);
        // The adapter shares this dialog, with its title and listener already set, for editing
        // item durations.
        listView.setAdapter(new AutoAgingSettingsAdapter(this, agingItemList, promptDialog));

        findViewById(R.id.autoagingSettingsSelectAll).setOnClickListener(clickListener);
        findViewById(R.id.autoagingSettingsSelectNone).setOnClickListener(clickListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A single menu entry with id 2, which onOptionsItemSelected handles.
        menu.add(0, 2, 0, getResources().getString(
                R.string.camera_aging_test_settings_title));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        case 2:
            ComponentName componentName = new ComponentName(getPackageName(),
                    CameraAgingCommonSettings.class.getName());
            Intent intent = new Intent();
            // In preferences mode no extras are sent, so the settings screen shows its own 30 and
            // 10 defaults rather than the stored values.
            if (agingItemSettings != null) {
                intent.putExtra("TotalTime", totalTime);
                intent.putExtra("TargetTimes", targetTimes);
            }
            intent.setComponent(componentName);
            // Request code 0; the returned totals arrive in onActivityResult.
            startActivityForResult(intent, 0);
            break;
        default:
            break;
        }

        return true;
    }
}
