/*
 * Runs one camera aging session by launching item test activities one after another and collecting
 * their outcomes. onCreate chooses the item list for the mode and reads the total minutes and
 * cycle count, from preferences or from a JSON settings extra. It starts a minute countdown and
 * queues a message that starts the first item. Each child returns through onActivityResult, which
 * records an AgingRecord and calls startNextTest. At the end of a pass, onAllTestEnd counts a
 * cycle and either rewinds or ends the run. Every ending goes through saveResult, which writes the
 * report files and sets the activity result; background mode starts a service and closes instead.
 */
package com.oppo.engineermode.camera.autoaging;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;

import com.oppo.engineermode.camera.DualSharedPreferences;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoAgingActivity extends Activity {
    /**
     * Stays null when the mode matches none of the three known values, and then neither the start
     * message nor the countdown is issued.
     */
    private AgingItemNavigator agingController = null;
    private String agingMode = null;
    /**
     * Run length in minutes. The countdown converts it to milliseconds, and saveResult reports it
     * as target_time.
     */
    private int totalTime = 0;
    /**
     * Whole minutes elapsed, as last measured by the countdown's onTick.
     */
    private int executionTime = 0;
    /**
     * Number of full passes to run; onAllTestEnd compares executionTimes against it.
     */
    private int targetTimes = 0;
    private int executionTimes = 0;
    // 100000: manual abort, 100001: fail, 100002: pass, 100003: skip
    private int resultCode = 100001;
    private JSONObject settings;
    /**
     * One record per child result, in the order the results arrive. A record's enabled flag
     * carries that item's pass or fail.
     */
    private ArrayList<AgingRecord> agingItems = new ArrayList<AgingRecord>();
    private String itemFileName = null;
    private String resultFileName = null;
    private List<HashMap<String, String>> resultRows = new ArrayList<HashMap<String, String>>();
    /**
     * Stays READY until saveResult maps resultCode to a status.
     */
    private String finalResult = ReportResultParser.AgingStatus.READY.name();

    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted 200 ms after onCreate to start the run: from before the first item, the
                // first enabled item starts; the kickoff itself counts no cycle.
                case 1:
                    agingController.reset();
                    if (agingController.hasNext(false)) {
                        startNextTest();
                    } else {
                        // When nothing can run, the run is saved as skipped and the activity
                        // closes without launching any child.
                        resultCode = 100003;
                        saveResult();
                        finish();
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Builds the JSON handed back to the caller. item_detail is the per-item array from
     * ReportResultParser, and aging_overview sums the counts across all entries. A null or empty
     * detail array yields an empty object.
     */
    private JSONObject buildAgingReport(ArrayList<AgingRecord> items) {
        JSONObject json = new JSONObject();

        JSONArray detailJson = ReportResultParser.getDetailDataJson(items);
        if (detailJson != null && detailJson.length() > 0) {
            try {
                json.put("item_detail", detailJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            List<Integer> targets = new ArrayList<>();
            int preCount = 0;
            int preFail = 0;
            int capCount = 0;
            int capFail = 0;
            int recCount = 0;
            int recFail = 0;
            for (int i = 0; i < detailJson.length(); i++) {
                try {
                    JSONObject object = detailJson.getJSONObject(i);
                    // If camera_type is missing, getInt throws before any counter is added, so
                    // that entry is left out of the overview entirely.
                    targets.add(object.getInt("camera_type"));
                    preCount += object.optInt("preview_total_count", 0);
                    preFail += object.optInt("preview_fail_count", 0);
                    capCount += object.optInt("capture_total_count", 0);
                    capFail += object.optInt("capture_fail_count", 0);
                    recCount += object.optInt("video_total_count", 0);
                    recFail += object.optInt("video_fail_count", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Each pair is total then failures. For example, entries of type 0 and 1 with preview
            // 5/1 and 3/0 give "camera:[0, 1]" and "preview:8/1".
            String overview = String.format(Locale.US,
                    "camera:%s\npreview:%d/%d,capture:%d/%d,video:%d/%d",
                    Arrays.toString(targets.toArray()), preCount, preFail, capCount, capFail,
                    recCount, recFail);
            try {
                json.put("aging_overview", overview);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json;
    }

    private void startCountdown() {
            // The timer runs totalTime minutes and ticks once a minute; 30 gives 1,800,000 ms.
            final CountDownTimer timer = new CountDownTimer(1000L * (totalTime * 60L), 60 * 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    long intervalSeconds = millisUntilFinished / 1000;
                    long intervalMinutes = intervalSeconds / 60;
                    // Remaining time is rounded down to whole minutes. With 30 total and 1,739,500
                    // ms left: 1739 s gives 28 minutes, so executionTime is 2.
                    executionTime = totalTime - (int)intervalMinutes;
                    CameraLog.info("AutoAgingActivity",
                                "onTick, mExecutionTime: " + executionTime + " minutes");
                }

                @Override
                public void onFinish() {
                    CameraLog.info("AutoAgingActivity", "onFinish");
                    // If the run already ended by cycles, abort or skip, the activity is
                    // finishing, and this check keeps that saved result from being overwritten.
                    if (!isFinishing()) {
                        resultCode = allItemsPassed() ? 100002 : 100001;
                        saveResult();
                        finish();
                    }
                }
            };
            timer.start();
    }


    /**
     * Called after each full pass through the items. Each call counts one cycle.
     */
    public void onAllTestEnd() {
        CameraLog.debug("AutoAgingActivity", "onAllTestEnd, mExecutionTimes: " + executionTimes);
        // The counter goes up before the comparison. With targetTimes 10, passes 1 to 9 rewind,
        // and the tenth pass saves and finishes; a target of 0 or less ends after the first pass.
        executionTimes++;
        if (executionTimes < targetTimes) {
            agingController.reset();
            startNextTest();
        } else {
            resultCode = allItemsPassed() ? 100002 : 100001;
            saveResult();
            finish();
        }
    }

    /**
     * The run passes when no item failed.
     */
    private boolean allItemsPassed() {
        // The flag is true only for child code 1; codes 3 and 4 set it false. An empty list counts
        // as a pass.
        for (AgingRecord record : agingItems) {
            if (!record.getEnabled()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Passes the duration and active flag of the item at the navigator's current position to the
     * child. Request code 1 is what onActivityResult accepts.
     */
    public final void startNormalActivityWithData(Intent intent) {
        if (intent == null) {
            CameraLog.debug("AutoAgingActivity", "startNormalActivityWithData, intent is null, so return");
            return;
        }

        long time = 0;
        boolean toggled = false;
        // Callers move the navigator first, so this position belongs to the item whose intent is
        // being launched.
        int index = agingController.getPosition();
        time = agingController.getParser().getDuration(index);
        toggled = agingController.getParser().isItemActive(index);
        intent.putExtra("test_duration", time);
        intent.putExtra("test_toggled", toggled);

        startActivityForResult(intent, 1);
    }

    public void  startNextTest() {
        if (agingController.hasNext(false)) {
            agingController.moveToNext(false);
            startNormalActivityWithData(agingController.getCurrentIntent());
        } else {
            // With nothing left in this pass, the pass counts as one cycle, and onAllTestEnd may
            // rewind and call back here.
            onAllTestEnd();
        }
    }

    /**
     * Rows are rebuilt on each call, so only the latest totals and status are written. An
     * IOException from either file write is logged, and the activity result is still set.
     */
    public void saveResult() {
        resultRows = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Tag", "target_time");
        map.put("Value", String.valueOf(totalTime));
        resultRows.add(map);

        map = new HashMap<String, String>();
        map.put("Tag", "target_times");
        map.put("Value", String.valueOf(targetTimes));
        resultRows.add(map);

        map = new HashMap<String, String>();
        map.put("Tag", "execution_time");
        map.put("Value", String.valueOf(executionTime));
        resultRows.add(map);

        map = new HashMap<String, String>();
        map.put("Tag", "execution_times");
        map.put("Value", String.valueOf(executionTimes));
        resultRows.add(map);

        map = new HashMap<String, String>();
        map.put("Tag", "final_result");
        // A code other than these four keeps finalResult at its previous value.
        switch (resultCode) {
            case 100002:
                finalResult = ReportResultParser.AgingStatus.PASS.name();
                break;

            case 100001:
                finalResult = ReportResultParser.AgingStatus.FAIL.name();
                break;

            case 100000:
                finalResult = ReportResultParser.AgingStatus.MANUAL_ABORT.name();
                break;

            case 100003:
                finalResult = ReportResultParser.AgingStatus.SKIP.name();
                break;
        }
        map.put("Value", finalResult);
        resultRows.add(map);

        try {
            ReportResultParser.writeComprehensiveDataToFile(resultRows, resultFileName);
            ReportResultParser.writeDetailDataToFile(agingItems, itemFileName);
        } catch (IOException e) {
            CameraLog.error("AutoAgingActivity", "setResult, writeDataToFile error: " + e.toString());
        }

        Intent intent = new Intent();
        // The final totals and the navigator's current item settings are written into the settings
        // JSON so the caller gets them back.
        AgingJson.putTotalDuration(settings, totalTime);
        AgingJson.putCycleTimes(settings, targetTimes);
        AgingJson.putItemsSetting(settings, agingController.getParser().toJson());
        if (settings != null) {
            String content = settings.toString();
            if (!TextUtils.isEmpty(content)) {
                intent.putExtra("aging_item_setting", content);
            }
        }
        String content = buildAgingReport(agingItems).toString();
        if (!TextUtils.isEmpty(content)) {
            intent.putExtra("aging_item_detail", content);
        }
        // The activity result code is the 10000x run code itself, not a standard Activity result.
        setResult(resultCode, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only item children use request code 1; all other results are ignored.
        if (1 == requestCode) {
            AgingRecord agingItem = new AgingRecord();
            // Both extras default to 0 when the child did not set them.
            int count = data.getIntExtra("camera_type", 0);
            int interval = data.getIntExtra("session_type", 0);
            agingItem.setCount(count);
            agingItem.setInterval(interval);
            // The label is the local time the child result came back, formatted with the default
            // locale. The record is listed before the next step starts, so the report saved at
            // the end of the run holds it.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            long time = System.currentTimeMillis();
            agingItem.setLabel(formatter.format(time));
            agingItems.add(agingItem);
            // Code 1 marks a pass and code 3 a failure, and both continue the run. Code 4 aborts:
            // the run is saved as manual abort and closed through back. Any other code lists the
            // record but leaves the run stalled.
            switch (resultCode) {
                case 1:
                    agingItem.setEnabled(true);
                    startNextTest();
                    break;
                case 3:
                    agingItem.setEnabled(false);
                    startNextTest();
                    break;
                case 4:
                    this.resultCode = 100000;
                    agingItem.setEnabled(false);
                    saveResult();
                    onBackPressed();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These window flags let the unattended run wake the screen and show above the lock
        // screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        agingMode = getIntent().getStringExtra("auto_aging_mode");
        setTitle(R.string.autoaging_title);

        // A settings extra overrides the mode given by auto_aging_mode. A parse failure is logged
        // and the intent's mode is kept.
        if (getIntent().hasExtra("aging_item_setting")) {
            try {
                String content = getIntent().getStringExtra("aging_item_setting");
                if (!TextUtils.isEmpty(content)) {
                    settings = new JSONObject(content);
                    agingMode = AgingJson.getAutoAgingMode(settings);
                }
            } catch (Exception e) {
                CameraLog.error("AutoAgingActivity", "onCreate, get setting content error");
            }
        }

        SharedPreferences primerPrefs = new DualSharedPreferences(this).getPrimaryPreferences();
        // Portrait and common read their totals from preferences, defaulting to 30 minutes and 10
        // cycles. The countdown starts once the totals that apply are known, and the first item
        // starts after the 200 ms message.
        if ("portrait".equals(agingMode)) {
            agingController = new AgingItemNavigator(this, R.xml.portraitaginglist);
            totalTime = primerPrefs.getInt("camera_aging_portrait_total_time", 30);
            targetTimes = primerPrefs.getInt("camera_aging_portrait_repeat_times", 10);

            messageHandler.sendEmptyMessageDelayed(1, 200);
        } else if ("common".equals(agingMode)) {
            agingController = new AgingItemNavigator(this, R.xml.autoaginglist);
            totalTime = primerPrefs.getInt("camera_aging_common_total_time", 30);
            targetTimes = primerPrefs.getInt("camera_aging_common_repeat_times", 10);

            messageHandler.sendEmptyMessageDelayed(1, 200);
        } else if ("background".equals(agingMode)) {
            agingController = new AgingItemNavigator(this, R.xml.camera_background_autoaging_list);

            Intent service = new Intent(this, CameraBackgroundAgingService.class);
            startService(service);

            // finish() does not return from onCreate, so the file paths below are still computed
            // for background mode.
            finish();
        }
        itemFileName = ReportResultParser.getDetailFilePath(agingMode);
        resultFileName = ReportResultParser.getComprehensiveFilePath(agingMode);

        // The JSON values replace the preference totals, with defaults of 30 and 10. The start
        // message was queued earlier, but it is handled on this same thread after onCreate
        // returns, so the first item already sees these settings.
        if (settings != null && agingController != null) {
            agingController.getParser().reload();
            JSONArray items = AgingJson.getItemsSetting(settings);
            if (items != null) {
                agingController.getParser().loadFromJson(items);
            }
            totalTime = AgingJson.getTotalDuration(settings, 30);
            targetTimes = AgingJson.getCycleTimes(settings, 10);
        }
        if ("portrait".equals(agingMode) || "common".equals(agingMode)) {
            // The countdown starts only after the settings override, so it uses the final
            // totalTime.
            startCountdown();
        }
    }
}
