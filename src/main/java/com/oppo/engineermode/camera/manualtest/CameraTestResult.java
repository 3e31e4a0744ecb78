/*
 * Launches the camera test activity named by the camera_component_name extra and turns its outcome
 * into this activity's own result code. onCreate shows a preparing message and hidden judgment
 * buttons, then launchCameraTest starts the test after a 500 ms delay with request code 1. When
 * the test returns RESULT_OK, onActivityResult shows the summary and the pass, reset and fail
 * buttons; any other result code finishes at once with result 3. Each button finishes with its own
 * code: pass 1, reset 2, fail 3.
 */
package com.oppo.engineermode.camera.manualtest;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.modeltest.ModelTestBaseActivity;

// Starts the camera test activity and lets the user judge its result
public class CameraTestResult extends ModelTestBaseActivity
        implements View.OnClickListener {
    /**
     * Kept invisible until the launched test returns RESULT_OK, so no verdict can be given before
     * the test has run.
     */
    private RelativeLayout judgmentLayout;
    private TextView statusText = null;
    /**
     * Bound to the main looper, so the delayed launch runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String componentName = null;

    private void initViews() {
        judgmentLayout = findViewById(R.id.judgetment_layout);
        judgmentLayout.setVisibility(View.INVISIBLE);

        Button pass = findViewById(R.id.pass);
        pass.setOnClickListener(this);
        Button reset = findViewById(R.id.reset);
        reset.setOnClickListener(this);
        Button fail = findViewById(R.id.fail);
        fail.setOnClickListener(this);
    }

    private void launchCameraTest() {
        // If the extra is missing, the run logs an error and returns, leaving the preparing text
        // on screen with the buttons hidden.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                componentName = getIntent().getStringExtra("camera_component_name");
                if (null == componentName) {
                    CameraLog.error("CameraTestResult",
                                     "startActivity, mComponentName is null, so return");
                    return;
                }

                // The class name is resolved inside this app's own package, so the extra must name
                // a class in it.
                ComponentName cn = new ComponentName(getPackageName(), componentName);
                Intent intent = new Intent();
                intent.setComponent(cn);
                intent.putExtra("KEY_IS_NEED_CHECK_COUNT", true);
                // Request code 1 is the only code onActivityResult handles itself; all other codes
                // go to the superclass.
                startActivityForResult(intent, 1);
            }
        }, 500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (1 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                statusText.setText(R.string.test_summary);
                judgmentLayout.setVisibility(View.VISIBLE);
            } else {
                //若摄像头非正常结束，直接返回fail，不继续其他测试
                judgmentLayout.setVisibility(View.GONE);

                Toast.makeText(this, R.string.camera_manual_test_not_all_camera_tested,
                                    Toast.LENGTH_SHORT).show();
                // Code 3 is the same result the fail button sets, so an aborted test counts as a
                // failure.
                setResult(3);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        CameraLog.verbose("CameraTestResult", "onClick");
        switch (view.getId()) {
            case R.id.pass :
                setResult(1);
                finish();
                break;
            case R.id.fail :
                setResult(3);
                finish();
                break;
            case R.id.reset :
                setResult(2);
                finish();
                break;
            default :
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // statusText is assigned before launchCameraTest because onActivityResult writes to it
        // once the test returns.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_controller);
        statusText = findViewById(R.id.textView);
        statusText.setText(R.string.camera_test_controller_prepare);
        initViews();
        launchCameraTest();
    }
}
