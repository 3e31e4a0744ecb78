/*
 * Menu of OIS test entries built from a preference XML, where each click launches that
 * preference's intent in a new task. The still-calibration entry opens only after a verification
 * dialog succeeds. When this menu was opened with the TELE_OIS action, launched intents carry
 * isThirdCameraOisTest, and the main suppression-ratio action is rewritten to its telephoto
 * variant so the test screen targets the third OIS camera.
 */
package com.oppo.engineermode.camera.oistest;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.util.VerifyDialog;

public class CameraOisTest extends PreferenceActivity {

    /**
     * judge is thirdCamera ois test.
     */
    private boolean isThirdCameraOisTest = false;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.camera_ois_test);

        final String action = getIntent().getAction();
        if ("com.oplus.engineercamera.action.CameraOisTest.TELE_OIS".equals(action)) {
            isThirdCameraOisTest = true;
        }
        CameraLog.debug("CameraOisTest", "onCreate, mbThirdCameraOisTest: "
                + isThirdCameraOisTest);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference
            preference) {
        if ("camera_ois_still_calibration".equals(preference.getKey())) {
            // The calibration entry is gated: its intent starts only when the verification
            // callback reports success.
            VerifyDialog verify = new VerifyDialog(this, "6776");
            verify.setTitle(getString(R.string.device_calibration_warning));
            verify.show(new VerifyDialog.VerifyCallback() {

                @Override
                public void onVerified(boolean verifyed) {
                    if (verifyed) {
                        Intent is = preference.getIntent();
                        is.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (isThirdCameraOisTest) {
                            is.putExtra("isThirdCameraOisTest", true);
                        }
                        startActivity(is);
                    } else {
                        Log.i("CameraOisTest", "wrong passwd");
                    }
                }

                @Override
                public void onDismissed() {
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            Intent intent = preference.getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (isThirdCameraOisTest) {
                intent.putExtra("isThirdCameraOisTest", isThirdCameraOisTest);
                // Only the main suppression-ratio action is swapped for the tele one; other
                // intents keep their action and get just the extra.
                if ("com.oplus.engineercamera.action.CameraOisSuppressionRatioTest.MAIN_OIS_SR"
                        .equals(intent.getAction())) {
                    intent.setAction("com.oplus.engineercamera.action.CameraOisSuppressionRatioTest.TELE_OIS_SR");
                }
            }
            startActivity(intent);
        }
        // Returning true marks every click as handled, so the default preference handling does not
        // launch the intent a second time.
        return true;
    }
}
