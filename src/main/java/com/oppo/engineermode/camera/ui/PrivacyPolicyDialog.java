/*
 * Shows an agree/disagree dialog that cannot be cancelled, unless the primary preferences already
 * record acceptance. Agreeing stores the flag with apply(). Both buttons report the choice to the
 * listener and drop the cached dialog. show may be called repeatedly: it builds the dialog at most
 * once per pending answer, shows it only when it is not already showing, and returns whether the
 * caller must wait for onResult.
 */
package com.oppo.engineermode.camera.ui;

import android.app.Activity;
import android.app.AlertDialog;

import com.oppo.engineermode.camera.DualSharedPreferences;
import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;

/**
 * Asks once for consent to the privacy policy. Acceptance is kept in the app's preferences, so
 * the dialog does not show again once accepted.
 */
public class PrivacyPolicyDialog {
    private static final String TAG = "PrivacyPolicyDialog";
    private static final String KEY_PRIVACY_POLICY_ACCEPTED = "privacy_policy_accepted";

    public interface PrivacyPolicyListener {
        void onResult(boolean hasConfirm);
    }

    private Activity activity = null;
    private PrivacyPolicyListener listener = null;
    private AlertDialog dialog = null;

    public PrivacyPolicyDialog(Activity activity, PrivacyPolicyListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * True while the dialog is shown because the policy is not accepted yet, false once accepted.
     */
    public boolean show(DualSharedPreferences preferences) {
        // A flag that was never stored reads as false, so the first call always shows the dialog.
        if (preferences.getPrimaryPreferences().getBoolean(KEY_PRIVACY_POLICY_ACCEPTED, false)) {
            return false;
        }
        if (dialog == null) {
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.privacy_policy_title)
                    .setMessage(R.string.privacy_policy_message)
                    .setPositiveButton(R.string.privacy_policy_agree, (dialogInterface, which) -> {
                        CameraLog.info(TAG, "privacy policy accepted");
                        preferences.getPrimaryPreferences().edit()
                                .putBoolean(KEY_PRIVACY_POLICY_ACCEPTED, true).apply();
                        // Clearing the reference makes a later show build a new dialog; after a
                        // decline, the next call asks again.
                        dialog = null;
                        listener.onResult(true);
                    })
                    .setNegativeButton(R.string.privacy_policy_disagree, (dialogInterface, which) -> {
                        CameraLog.info(TAG, "privacy policy declined");
                        dialog = null;
                        listener.onResult(false);
                    })
                    .setCancelable(false)
                    .create();
        }
        // A repeated call while the dialog is on screen does not show it a second time, but still
        // returns true.
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return true;
    }
}
