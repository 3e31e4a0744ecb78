/*
 * Lets the user edit the interval and target count for a camera aging run and hands both back to
 * the caller as int extras. onCreate fills the two fields from the launching intent's
 * "IntervalTime" and "TargetTimes" extras (defaults 1 and 10000) and may take the title from
 * "TestTitle". onBackPressed reads the fields back through parseOrDefault, writes them into that
 * same launching intent and returns it with result code 3.
 */
package com.oppo.engineermode.camera.autotest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;

public class CameraAgingTestSettings extends Activity {
    private EditText intervalEditText = null;
    private EditText targetTimesEditText = null;

    @Override
    public void onBackPressed() {
        // The launching intent itself becomes the result, so any other extras it carried go back
        // unchanged.
        Intent intent = getIntent();
        int interval = parseOrDefault(this.intervalEditText, "IntervalTime", 1);
        intent.putExtra("IntervalTime", interval);
        int targetTimes = parseOrDefault(this.targetTimesEditText, "TargetTimes", 10000);
        intent.putExtra("TargetTimes", targetTimes);
        setResult(3, intent);
        finish();
        CameraLog.info("CameraAgingTestSettings", "onBackPressed, interval time: " + interval + ", target times: " + targetTimes);
    }

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.camera_aging_settings);
        this.intervalEditText = (EditText) findViewById(R.id.interval_time);
        this.intervalEditText.setInputType(2);
        this.intervalEditText.setText(String.valueOf(getIntent().getIntExtra("IntervalTime", 1)));
        this.targetTimesEditText = (EditText) findViewById(R.id.target_times);
        this.targetTimesEditText.setInputType(2);
        this.targetTimesEditText.setText(String.valueOf(getIntent().getIntExtra("TargetTimes", 10000)));
        if (!TextUtils.isEmpty(getIntent().getStringExtra("TestTitle"))) {
            setTitle(getIntent().getStringExtra("TestTitle"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Text that does not parse falls back to the incoming extra and then to defaultValue. An empty
     * field, or "99999999999" which overflows int, takes that path, while "7" returns 7.
     */
    private int parseOrDefault(EditText editText, String extra, int defaultValue) {
        try {
            return Integer.parseInt(editText.getText().toString());
        } catch (NumberFormatException e) {
            return getIntent().getIntExtra(extra, defaultValue);
        }
    }
}
