package com.oppo.engineermode.camera.autotest;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * A single test step. onCreate calls onInit before any content view is set (so a step can still
 * request window features), then onSetupViews. A step started with a test_duration extra (ms, as an
 * aging run sends it) ends when that time is over: endTest, which sets the step's result, then
 * finish. Without the extra, or with a duration of 0 or less, the step runs until it ends itself.
 */
public abstract class BaseTestActivity extends Activity {
    private final Handler durationHandler = new Handler(Looper.getMainLooper());
    private final Runnable durationOver = new Runnable() {
        @Override
        public void run() {
            endTest();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onInit(savedInstanceState);
        onSetupViews();
        long duration = getIntent().getLongExtra("test_duration", 0);
        if (duration > 0) {
            durationHandler.postDelayed(durationOver, duration);
        }
    }

    public void onInit(Bundle savedInstanceState) {
    }

    protected void onSetupViews() {
    }

    protected void endTest() {
    }

    @Override
    protected void onDestroy() {
        durationHandler.removeCallbacks(durationOver);
        super.onDestroy();
    }
}
