/*
 * Bound service that answers ICameraDetectService calls. Clients register ICameraDetectCallback
 * objects, and startDetect sends one aging state to every registered callback. callbackList exists
 * only between onCreate and onDestroy. startDetect copies it to a local and does nothing when it
 * is null. The state is built lazily, at most once per broadcast, and only when at least one
 * callback is registered.
 */
package com.oppo.engineermode.camera.autoaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.oppo.engineermode.aidl.camera.DetectResult;
import com.oppo.engineermode.aidl.camera.ICameraDetectCallback;
import com.oppo.engineermode.aidl.camera.ICameraDetectService;
import com.oppo.engineermode.camera.log.CameraLog;

public class CameraAgingStateService extends Service {

    private static final String TAG = "CameraAgingStateService";
    /**
     * Created in onCreate, then killed and set to null in onDestroy.
     */
    private RemoteCallbackList<ICameraDetectCallback> callbackList = null;
    private ICameraDetectService.CameraDetectServiceStub binder
            = new ICameraDetectService.CameraDetectServiceStub() {

        @Override
        public synchronized void startDetect() {
            RemoteCallbackList<ICameraDetectCallback> list = callbackList;
            if (list == null) {
                return;
            }
            int count = list.beginBroadcast();
            DetectResult state = null;
            // Callbacks are visited from index count-1 down to 0.
            while (count > 0) {
                if (state == null) {
                    state = createAgingState();
                }
                ICameraDetectCallback callback = list.getBroadcastItem(--count);
                try {
                    // When the state is empty, each client gets a failure message instead of a
                    // result.
                    if (!state.isEmpty()) {
                        callback.onDetectResult(state);
                    } else {
                        callback.onDetectMessage("get camera aging state failed");
                    }
                } catch (RemoteException e) {
                    CameraLog.debugWithThrowable(TAG, "startDetect exception i: " + count, e);
                }
            }
            list.finishBroadcast();
        }

        @Override
        public void registerCallback(ICameraDetectCallback callback) {
            // Null callbacks are ignored on both register and unregister.
            if (callback != null) {
                callbackList.register(callback);
            }
        }

        @Override
        public void unregisterCallback(ICameraDetectCallback callback) {
            if (callback != null) {
                callbackList.unregister(callback);
            }
        }
    };

    private DetectResult createAgingState() {
        DetectResult result = new DetectResult(0);

        return result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        callbackList = new RemoteCallbackList<>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        callbackList.kill();
        callbackList = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
