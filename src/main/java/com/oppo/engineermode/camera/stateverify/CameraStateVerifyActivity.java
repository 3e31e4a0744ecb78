/*
 * Shows the camera state verify layout and finishes the activity when the
 * com.oplus.engineercamera.action.EXIT broadcast arrives. The receiver is registered in onResume
 * and removed in onPause, so the exit action is handled only while the activity is in the
 * foreground.
 */
package com.oppo.engineermode.camera.stateverify;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;

public class CameraStateVerifyActivity extends Activity {
    private MmiReceiver mmiReceiver = null;

    private void registerMmiReceiver() {
        CameraLog.info("CameraStateVerifyActivity", "registerMmiReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.oplus.engineercamera.action.EXIT");
        mmiReceiver = new MmiReceiver();
        registerReceiver(mmiReceiver, filter);
    }

    public void unregisterMmiReceiver() {
        CameraLog.info("CameraStateVerifyActivity", "unregisterMmiRegister");
        // The null check makes repeated calls harmless: unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        if (mmiReceiver != null) {
            unregisterReceiver(mmiReceiver);
            mmiReceiver = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_state_verify_activity);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterMmiReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerMmiReceiver();
    }

    private class MmiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            CameraLog.info("CameraStateVerifyActivity", "MMIReceiver, onReceive action: " + action);
            // The filter admits only this action, so this check is a second guard before
            // finishing.
            if (TextUtils.equals(action, "com.oplus.engineercamera.action.EXIT")) {
                finish();
            }
        }
    }
}
