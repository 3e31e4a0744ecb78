/*
 * Base activity for model test items. onCreate reads the test mode flags and a summary string from
 * the launching Intent. Subclasses report the outcome through onTestPassed or onTestFailed, which
 * post a delayed message to mHandler. The handler then sets a result code chosen by the mode and
 * finishes the activity: model tests get 1 for pass and 3 for fail, and extra tests get 80001 and
 * 80002.
 */
package com.oppo.engineermode.modeltest;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class ModelTestBaseActivity extends Activity {

    public static final String MODEL_TEST_EXTRA_KEY = "model_test";
    public static final String MODEL_TEST_SUMMARY_KEY = "model_test_summary";

    public static final String INTENT_EXTRA_MODEL_TEST = "EXTRA_MODEL_TEST";

    private static final long TIME_TO_DELAY = 500;

    private static final int MSG_TEST_PASSED = 1;
    private static final int MSG_TEST_FAILED = 2;

    private static final String TAG = "ModelTestItemBaseActivity";

    private boolean mIsInModelTest;

    private boolean mIsExtraModelTest;

    private String mTestSummaryFromParent;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TEST_PASSED:
                    if (isInModelTest()) {
                        setResult(1);
                        finish();
                    } else if (isInExtraTest()) {
                        setResult(80001);
                        finish();
                    } else {
                        Log.d(TAG, "missing type, not handled");
                    }
                    break;
                case MSG_TEST_FAILED:
                    if (isInModelTest()) {
                        setResult(3);
                        finish();
                    } else if (isInExtraTest()) {
                        setResult(80002);
                        finish();
                    } else {
                        Log.d(TAG, "missing type, not handled");
                    }
                    break;
            }
        }
    };

    protected String getModelTestSummary() {
        return mTestSummaryFromParent;
    }

    protected boolean isInExtraTest() {
        return mIsExtraModelTest;
    }

    protected boolean isInModelTest() {
        return mIsInModelTest;
    }

    @Override
    public void onBackPressed() {
        // Only model test mode sets a result (4) here; in other modes the caller receives any
        // earlier result or the activity default.
        if (isInModelTest()) {
            setResult(4);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        mIsInModelTest = getIntent().getBooleanExtra(MODEL_TEST_EXTRA_KEY, false);
        mIsExtraModelTest = getIntent().getBooleanExtra(INTENT_EXTRA_MODEL_TEST, false);
        mTestSummaryFromParent = getIntent().getStringExtra(MODEL_TEST_SUMMARY_KEY);
    }

    protected void onTestFailed() {
        mHandler.sendEmptyMessageDelayed(MSG_TEST_FAILED, TIME_TO_DELAY);
    }

    protected void onTestPassed() {
        mHandler.sendEmptyMessageDelayed(MSG_TEST_PASSED, TIME_TO_DELAY);
    }

    /**
     * Same as onTestPassed, but uses a delay in milliseconds chosen by the caller instead of the
     * 500 ms default.
     */
    protected void onTestPassed(long timeToDelay) {
        mHandler.sendEmptyMessageDelayed(MSG_TEST_PASSED, timeToDelay);
    }
}
