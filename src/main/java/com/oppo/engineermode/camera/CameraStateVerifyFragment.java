/*
 * Shows camera calibration and verification items and marks each one passed or failed from the
 * results of a bound detection service. onCreate inflates the items and drops those the camera
 * config does not enable. onCreateView shows a loading view and binds the service; on connection
 * the callback is registered and detection starts. Results come back as an array of flags, are
 * posted to the UI thread and written into the matching items, and then the loading view is
 * hidden. onDestroyView unbinds the service that onCreateView bound.
 */
package com.oppo.engineermode.camera;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.oppo.engineermode.aidl.camera.DetectResult;
import com.oppo.engineermode.aidl.camera.ICameraDetectCallback;
import com.oppo.engineermode.aidl.camera.ICameraDetectService;
import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.config.CameraConfig;
import com.oppo.engineermode.camera.stateverify.CameraDetectService;
import com.oppo.engineermode.camera.ui.ImageOptionPreference;

import java.util.Map;

public class CameraStateVerifyFragment extends PreferenceFragment {
    /**
     * Set in onCreateView and hidden by each completion path: a result, an error message or a
     * service disconnect.
     */
    private LinearLayout loadingLayout = null;
    private ICameraDetectService detectService;

    /**
     * Acts only when the rear dual EEPROM-write flag reads false. The EEPROM verify entry sits
     * inside a category, so it is removed through that category rather than through the screen as
     * in removePreference2.
     */
    private void removeDualCalibratePreference() {
        if (!CameraConfig
                .getBoolean("com.oplus.engineercamera.configure.rear.dual.calibrate.write.eeprom.support")) {
            final String dualCalibrateCategory = "com.oplus.engineercamera.configure.dual.calibrate.support";
            final String dualCalibrateEepromVerify = "camera_rear_dual_eeprom";
            PreferenceCategory category = (PreferenceCategory) findPreference(dualCalibrateCategory);
            Preference preference = findPreference(dualCalibrateEepromVerify);
            if (null != category && null != preference) {
                category.removePreference(preference);
            }
        }
    }

    /**
     * A key with no matching entry, such as one already removed, is ignored.
     */
    private void removePreference2(String key) {
        Preference preference = findPreference(key);
        if (null != preference) {
            getPreferenceScreen().removePreference(preference);
        }
    }

    /**
     * Missing entries and entries of another preference type are skipped without logging.
     */
    private void setPreferenceState(String preferenceKey, boolean state) {
        Preference preference = findPreference(preferenceKey);
        if (preference instanceof ImageOptionPreference) {
            CameraLog.info("CameraStateVerifyFragment", "setPreferenceState key: "
                    + preferenceKey + ", success: " + state);
            // 1 marks a passed check, 2 a failed one
            ((ImageOptionPreference) preference)
                    .setOption(state ? 1 : 2);
        }
    }

    /**
     * Flag positions are fixed. Indices 12 and 13 each drive two entries, an older OIS item and
     * its "_new" counterpart. An array of any length other than 21 updates nothing but still hides
     * the loading view. Keys removed in onCreate are not found and are skipped.
     */
    private void applyDetectResults(boolean[] detectResults) {
        if (detectResults.length == 21) {
            setPreferenceState("com.oplus.engineercamera.configure.flash.light.calibrate.support", detectResults[0]);
            setPreferenceState("camera_rear_dual_eeprom", detectResults[1]);
            setPreferenceState("camera_rear_dual_persist_stereoparam", detectResults[2]);
            setPreferenceState("camera_front_dual_eeprom", detectResults[3]);
            setPreferenceState("camera_front_dual_persist_stereoparam", detectResults[4]);
            setPreferenceState("camera_rear_triple_mw_eeprom", detectResults[5]);
            setPreferenceState("camera_rear_triple_mw_persist_stereoparam", detectResults[6]);
            setPreferenceState("camera_rear_triple_mt_eeprom", detectResults[7]);
            setPreferenceState("camera_rear_triple_mt_persist_stereoparam", detectResults[8]);
            setPreferenceState("camera_ae_sync_master_verify", detectResults[9]);
            setPreferenceState("camera_ae_sync_wide_verify", detectResults[10]);
            setPreferenceState("camera_ae_sync_tele_verify", detectResults[11]);
            setPreferenceState("main_camera_ois_still", detectResults[12]);
            setPreferenceState("main_camera_ois_still_new", detectResults[12]);
            setPreferenceState("tele_camera_ois_still", detectResults[13]);
            setPreferenceState("tele_camera_ois_still_new", detectResults[13]);
            setPreferenceState("camera_laser_focus", detectResults[14]);
            setPreferenceState("com.oplus.engineercamera.configure.check.sensor.total.number.support", detectResults[15]);
            setPreferenceState("com.oplus.engineercamera.configure.second.rear.flash.light.calibrate.support", detectResults[16]);
            setPreferenceState("com.oplus.engineercamera.configure.rear.microscope.flash.light.calibrate.support", detectResults[17]);
            setPreferenceState("camera_polaris_dual_persist_stereoparam", detectResults[18]);
            setPreferenceState("camera_polaris_persist_cal_a_bin", detectResults[19]);
            setPreferenceState("camera_polaris_persist_cal_ab_bin", detectResults[20]);
        } else {
            CameraLog.debug("CameraStateVerifyFragment", "results index not match");
        }

        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Reports may arrive off the UI thread, so both methods first check that the activity still
     * exists and then post their view work with runOnUiThread.
     */
    private ICameraDetectCallback detectCallback = new ICameraDetectCallback.CameraDetectCallbackStub() {
        @Override
        public void onDetectResult(DetectResult result) {
            CameraLog.debug("CameraStateVerifyFragment", "detectDone");
            Activity activity = getActivity();
            // A null or empty result, or a destroyed activity, leaves every entry unchanged and
            // the loading view still showing.
            if (null != result 
                && !result.isEmpty()
                && null != activity && !activity.isDestroyed()) {
                // The flags are read before posting, so the Runnable carries the array rather than
                // the result object.
                final boolean[] flags = result.getFlags();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        applyDetectResults(flags);
                    }
                });
            }
        }

        @Override
        public void onDetectMessage(String error) {
            // An error only hides the loading view; the entries stay unmarked.
            CameraLog.error("CameraStateVerifyFragment", "detectError, result: "
                    + error);
            Activity activity = getActivity();
            if (null != activity && !activity.isDestroyed()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingLayout.setVisibility(View.GONE);
                    }
                });
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CameraLog.info("CameraStateVerifyFragment", "onServiceConnected");
            detectService = ICameraDetectService.CameraDetectServiceStub
                    .asInterface(service);
            if (null != detectService) {
                try {
                    // The callback is registered before startDetect so that no result arrives
                    // without a listener. A RemoteException from either call is only printed, and
                    // the loading view stays visible.
                    detectService.registerCallback(detectCallback);
                    detectService.startDetect();
                } catch (RemoteException remoteException) {
                    remoteException.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            CameraLog.info("CameraStateVerifyFragment",
                    "onServiceDisconnected");
            // The callback is unregistered before the loading view is hidden, so a late report
            // cannot reach this fragment.
            if (null != detectService) {
                try {
                    detectService.unregisterCallback(detectCallback);
                } catch (RemoteException remoteException) {
                    remoteException.printStackTrace();
                }
            }
            Activity activity = getActivity();
            if (null != activity && !activity.isDestroyed()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingLayout.setVisibility(View.GONE);
                    }
                });
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.camera_state_verify_fragment);
        // Every config key containing ".support" whose boolean value is false removes the entry
        // with the same key. For example, a "flash.light.calibrate.support" key set to false drops
        // that calibration item. Keys without ".support" are never consulted.
        Map<String, String> supportOptions = CameraConfig.getConfigData()
                .getConfigData();
        for (Map.Entry<String, String> cameraOption : supportOptions.entrySet()) {
            String option = cameraOption.getKey();
            if (option.contains(".support") && !CameraConfig
                    .getBoolean(option)) {
                removePreference2(option);
            }
        }
        // Needed as a separate step because the dual EEPROM entry is keyed by its own name, not by
        // a ".support" config key.
        removeDualCalibratePreference();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.camera_state_verify_fragment, container, false);
        loadingLayout =  (LinearLayout) view.findViewById(R.id.loading_layout);

        // Shown before binding, so progress is visible until a result, an error or a disconnect
        // hides it.
        loadingLayout.setVisibility(View.VISIBLE);
        Context context = getContext();
        if(null != context) {
            // BIND_AUTO_CREATE starts the detection service if needed; with no context nothing is
            // bound and the loading view stays.
            context.bindService(new Intent(context,CameraDetectService.class),serviceConnection,Context.BIND_AUTO_CREATE);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        Context context = getContext();
        if(null != context) {
            // Pairs with the bind in onCreateView, so each created view holds one binding.
            context.unbindService(serviceConnection);
        }
        super.onDestroyView();
    }
}
