/*
 * Runs a list of camera test items, shown as preferences, either as an automatic chain or one at a
 * time by tap. onCreate picks the aging-pretest or after-sale XML, drops items whose ".support"
 * key is off in CameraConfig, and on a fresh start begins the chain at index 0. Each item's intent
 * is launched for a result with request code 90000 plus its list index. onActivityResult turns
 * that code back into the index, marks the item pass or fail, and starts the next index while
 * batchTestMode is set. batchTestMode also blocks taps and survives recreation through the saved
 * state.
 */
package com.oppo.engineermode.camera.aftersale;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.session.Camera2Characteristics;
import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.ui.ImageOptionPreference;

public class CameraAfterSaleAutoTestActivity extends PreferenceActivity {
    private static final String TAG = "CameraAfterSaleAutoTestActivity";
    /**
     * Base request code: the item at index i is launched with 90000 + i, so index 3 uses 90003.
     * Codes below this value are not this class's launches.
     */
    private static final int REQUEST_CODE_START = 90000;
    /**
     * Result codes a launched test returns. Any other code, such as a plain cancel, opens a dialog
     * where the user picks pass or fail by hand.
     */
    private static final int RESULT_PASS = 80001;
    private static final int RESULT_FAIL = 80002;
    private static final String EXTRA_MODEL_TEST = "EXTRA_MODEL_TEST";
    private static final String KEY_CAMERA_AGING_PRETEST = "camera_aging_pretest";
    private static final String KEY_CURRENT_BATCH_TEST_MODE = "KEY_CURRENT_BATCH_TEST_MODE";
    /**
     * True while the automatic chain runs. While it is set, taps on items are ignored and each
     * recorded result moves the chain on.
     */
    private boolean batchTestMode = false;
    private boolean agingPretest = false;
    /**
     * Set when the sensor-count dialog appears, and it keeps the fresh-start chain from running.
     */
    private boolean sensorCountExceeded = false;
    /**
     * Holds only the pass/fail dialog from onActivityResult, so that onDestroy can dismiss it. The
     * sensor-count dialog is not stored here.
     */
    private AlertDialog alertDialog = null;
    /**
     * Sets every ImageOptionPreference back to option 0, the unmarked state, and leaves other
     * preference types alone. Elsewhere in this class, option 1 marks pass and option 2 marks
     * fail.
     */
    private void resetItemImages() {
        PreferenceScreen preferenceScreen = this.getPreferenceScreen();
        for (int index = 0; index < preferenceScreen.getPreferenceCount(); index++) {
            Preference preference = preferenceScreen.getPreference(index);
            if (preference instanceof ImageOptionPreference) {
                ((ImageOptionPreference) preference).setOption(0);
            }
        }
    }

    /**
     * Starts the item at this index. Past the last item, batch mode ends. An item whose target
     * cannot be resolved is passed over and the chain moves on to the next one. Otherwise the
     * chain only moves on from onActivityResult, so any other item skipped here ends the run with
     * batchTestMode still true.
     */
    private void startNextItem(int iterator) {
        PreferenceScreen preferenceScreen = this.getPreferenceScreen();
        int itemCount = preferenceScreen.getPreferenceCount();
        CameraLog.debug(TAG, "startNextItem, index: " + iterator + ", preferenceCount: " + itemCount);
        if (iterator >= itemCount) {
            CameraLog.debug(TAG, "startNextItem, All Items Test Done");
            batchTestMode = false;
            return;
        }

        Preference preference = preferenceScreen.getPreference(iterator);
        if (preference instanceof ImageOptionPreference) {
            Intent intent = preference.getIntent();
            if (intent == null) {
                return;
            }
            if (this.getPackageManager() == null || this.getPackageManager().resolveActivity(intent, 0) == null) {
                CameraLog.debug(TAG, "startNextItem, target not found");
                startNextItem(iterator + 1);
            } else {
                CameraLog.debug(TAG, "startNextItem, target found");
                intent.putExtra(EXTRA_MODEL_TEST, true);
                // The request code carries the index: index 2 gives 90002, and onActivityResult
                // subtracts 90000 to get 2 back.
                startActivityForResult(intent, REQUEST_CODE_START + iterator);
            }
        }
    }

    /**
     * Acts only in aging-pretest mode. It compares the number of items left after the ".support"
     * pruning with Camera2Characteristics.getPhysicalIdTotalNum(). For example, 5 items against 4
     * IDs shows a non-cancelable dialog, and both of its exits, the button and the back key,
     * finish the activity.
     */
    private void showSensorNumberDialog(PreferenceScreen preferenceScreen) {
        if (!agingPretest) {
            return;
        }
        if (preferenceScreen.getPreferenceCount() > Camera2Characteristics.getPhysicalIdTotalNum()) {
            sensorCountExceeded = true;
            new AlertDialog.Builder(this).setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        finish();
                    }
                    return true;
                }
            }).setTitle(R.string.camera_check_sensor_number__dialog_title).setMessage(
                            getString(R.string.camera_check_sensor_number_dialog_disc,
                                    Camera2Characteristics.getPhysicalIdTotalNum(),
                                    preferenceScreen.getPreferenceCount()))
                    .setNegativeButton(R.string.camera_check_sensor_number_dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }).setCancelable(false).show();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        CameraLog.debug(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
        // Codes from 90000 up come from this class's own launches. The cast below relies on only
        // ImageOptionPreference items being launched, which startNextItem and
        // onPreferenceTreeClick both check.
        if (requestCode >= REQUEST_CODE_START) {
            final int index = requestCode - REQUEST_CODE_START;
            final ImageOptionPreference preference = (ImageOptionPreference) getPreferenceScreen()
                    .getPreference(index);
            if (RESULT_PASS == resultCode) {
                preference.setOption(1);
                // Outside batch mode, a single tapped test only records its mark and does not
                // start another item.
                if (!batchTestMode) {
                    return;
                }
            } else if (RESULT_FAIL == resultCode) {
                preference.setOption(2);
                if (!batchTestMode) {
                    return;
                }
            } else {
                // Any other result code asks the user instead. The dialog's buttons record the
                // mark and, in batch mode, continue with index + 1, which is why this branch
                // returns without advancing.
                CameraLog.debug(TAG, "onActivityResult, check status");
                alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.confirm_dialog_title)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setCancelable(false)
                        .setPositiveButton(R.string.pass, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                preference.setOption(1);
                                if (batchTestMode) {
                                    startNextItem(index + 1);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.fail, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                preference.setOption(2);
                                if (batchTestMode) {
                                    startNextItem(index + 1);
                                }
                                dialog.dismiss();
                            }
                        })
                        .show();
                return;
            }
            // Reached only for a pass or fail result while batch mode is on.
            startNextItem(index + 1);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        agingPretest = getIntent().getBooleanExtra(KEY_CAMERA_AGING_PRETEST, false);
        // The aging-pretest extra chooses the XML, and the same flag turns on the sensor-count
        // check.
        addPreferencesFromResource(agingPretest ? R.xml.camera_aging_pretest
                : R.xml.camera_aftersale_auto_test);
        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        // Walks from the end, so removing an item doesn't shift the indices still to be visited.
        // An item with a ".support" key stays only if CameraConfig.getBoolean returns true for
        // that key. Items whose key is empty or lacks the suffix always stay.
        for (int iterator = preferenceScreen.getPreferenceCount() - 1; iterator >= 0; iterator--) {
            Preference preference = preferenceScreen.getPreference(iterator);
            String key = preference.getKey();
            if (!TextUtils.isEmpty(key) && key.endsWith(".support")
                    && !CameraConfig.getBoolean(key)) {
                preferenceScreen.removePreference(preference);
            }
        }
        // Must run before the start below, because it sets sensorCountExceeded, which that start
        // checks.
        showSensorNumberDialog(preferenceScreen);
        // On recreation only the flag is restored and the chain is not restarted. It continues
        // when the pending result arrives in onActivityResult.
        if (savedInstanceState != null) {
            batchTestMode = savedInstanceState.getBoolean(KEY_CURRENT_BATCH_TEST_MODE, false);
            CameraLog.debug(TAG, "savedInstanceState mBatchTestMode: " + batchTestMode);
        } else {
            batchTestMode = true;
            // onCreate runs on the main thread, so runOnUiThread executes this at once rather than
            // later.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetItemImages();
                    if (!sensorCountExceeded) {
                        startNextItem(0);
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // onOptionsItemSelected matches these two IDs: Menu.FIRST starts a batch, and Menu.FIRST +
        // 1 only clears the marks.
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "Batch Test Mode");
        menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, "Reset All");
        return true;
    }

    @Override
    protected void onDestroy() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Menu.FIRST:
                // Turns batch mode on, clears all marks and restarts the chain from index 0.
                batchTestMode = true;
                resetItemImages();
                startNextItem(0);
                break;
            case Menu.FIRST + 1:
                resetItemImages();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                         Preference preference) {
        // While the chain runs, a tap is consumed and does nothing, so it can't launch a second
        // test alongside the chain.
        if (batchTestMode) {
            CameraLog.debug(TAG, "onPreferenceTreeClick, ignore preference click, key: " + preference.getKey());
            return true;
        }

        CameraLog.debug(TAG, "onPreferenceTreeClick, key=" + preference.getKey());
        if (preference instanceof ImageOptionPreference) {
            Intent intent = preference.getIntent();
            if (intent == null) {
                return true;
            }
            if (getPackageManager() == null || getPackageManager().resolveActivity(intent, 0) == null) {
                CameraLog.debug(TAG, "onPreferenceTreeClick, target not found");
            } else {
                CameraLog.debug(TAG, "onPreferenceTreeClick, target found");
                // Starts at 89999, the value used when no item has the tapped key. That value is
                // below REQUEST_CODE_START, so its result goes to super.onActivityResult and no
                // mark is set. Otherwise the code is 90000 plus the first index whose key matches.
                int requestCode = REQUEST_CODE_START - 1;
                for (int iterator = 0; iterator < preferenceScreen.getPreferenceCount(); iterator++) {
                    Preference item = preferenceScreen.getPreference(iterator);
                    if (preference.getKey().equals(item.getKey())) {
                        requestCode = REQUEST_CODE_START + iterator;
                        break;
                    }
                }
                intent.putExtra(EXTRA_MODEL_TEST, true);
                startActivityForResult(intent, requestCode);
            }
            // Reports the click as handled even when the target activity was not found.
            return true;
        } else {
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back when the activity is recreated.
        outState.putBoolean(KEY_CURRENT_BATCH_TEST_MODE, batchTestMode);
    }
}
