/*
 * Edits the total minutes and cycle count for an aging run. The values come in as TotalTime and
 * TargetTimes extras (defaults 30 and 10) and are shown in two text views. Each button opens the
 * shared PromptDialog with a callback that parses the typed number, clamps it and writes it back
 * into its text view. On back, both numbers are parsed from the views, put on the launching
 * intent, and returned with result code 0. The text views are the only place the values are held
 * between edits.
 */
package com.oppo.engineermode.camera.autoaging;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;

public class CameraAgingCommonSettings extends Activity {
    private Button totalTimeButton = null;
    private TextView totalTimeText = null;
    private TextView targetTimesButton = null;
    private TextView targetTimesText = null;
    private PromptDialog promptDialog = null;

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        // The views only ever hold String.valueOf of an int set by this activity, so parsing them
        // gets back the numbers shown.
        int totalTime = Integer.parseInt(totalTimeText.getText().toString());
        intent.putExtra("TotalTime", totalTime);
        int targetTimes = Integer.parseInt(targetTimesText.getText().toString());
        intent.putExtra("TargetTimes", targetTimes);
        // The launching intent itself is returned, carrying the two updated extras that
        // CameraAgingIdsOptionsMenu reads.
        setResult(0, getIntent());
        finish();
        CameraLog.debug("CameraAgingCommonSettings", "onBackPressed, total time: " + totalTime
                + ", repeat times: " + targetTimes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_aging_common_settings);
        promptDialog = new PromptDialog(this);
        totalTimeButton = (Button) findViewById(R.id.total_time_btn);
        totalTimeText = (TextView) findViewById(R.id.total_time_tv);
        totalTimeText.setText(String.valueOf(getIntent().getIntExtra("TotalTime", 30)));
        targetTimesButton = (Button) findViewById(R.id.target_times_btn);
        targetTimesText = (TextView) findViewById(R.id.target_times_tv);
        targetTimesText.setText(String.valueOf(getIntent().getIntExtra("TargetTimes", 10)));

        totalTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A throwaway item with id -1 carries the current number to the dialog as a
                // duration times 1000; for example, 45 becomes 45000.
                AgingItem currentItem = new AgingItem(-1, null, null);
                currentItem.setDuration(Integer.parseInt(totalTimeText.getText().toString()) * 1000L);
                AgingTimeInput input = new AgingTimeInput() {
                    @Override
                    public void onPrompt(String text) {
                        // Empty or non-numeric input falls back to 30, and values under 30 are
                        // raised to 30. For example, "12" and "abc" both give 30, while "90" stays
                        // 90.
                        int number = 30;
                        if (!TextUtils.isEmpty(text)) {
                            try {
                                number = Integer.parseInt(text);
                            } catch (NumberFormatException e) {
                                CameraLog.debugWithThrowable("CameraAgingCommonSettings", "onPrompt, NumberFormatException: ", e);
                            }
                        }
                        if (number < 30) {
                            number = 30;
                        }
                        totalTimeText.setText(String.valueOf(number));
                    }
                };
                // Each click replaces the shared dialog's callback and title, so the dialog writes
                // to whichever field was clicked last.
                promptDialog.setCallback(input);
                promptDialog.setTitle(R.string.camera_aging_common_settings_total_time);
                promptDialog.setItem(currentItem);
                promptDialog.show();
            }
        });
        targetTimesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AgingItem currentItem = new AgingItem(-1, null, null);
                currentItem.setDuration(Integer.parseInt(targetTimesText.getText().toString())
                        * 1000L);
                AgingTimeInput input = new AgingTimeInput() {
                    @Override
                    public void onPrompt(String text) {
                        // Same rule with a floor of 10: "3" gives 10 and "25" stays 25.
                        int number = 10;
                        if (!TextUtils.isEmpty(text)) {
                            try {
                                number = Integer.parseInt(text);
                            } catch (NumberFormatException e) {
                                CameraLog.debugWithThrowable("CameraAgingCommonSettings", "onPrompt, NumberFormatException: ", e);
                            }
                        }
                        if (number < 10) {
                            number = 10;
                        }
                        targetTimesText.setText(String.valueOf(number));
                    }
                };
                promptDialog.setCallback(input);
                promptDialog.setTitle(R.string.camera_aging_common_settings_repeat_times);
                promptDialog.setItem(currentItem);
                promptDialog.show();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
