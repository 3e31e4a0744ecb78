/*
 * Runs storage requests one at a time on a dedicated background thread. addRequest posts each
 * request as a message, and the handler calls save and then, unless aging mode is on, onResult
 * with the returned Uri, both on that thread. The thread starts in the constructor and stops on
 * release, after which addRequest drops requests because the handler is null.
 */
package com.oppo.engineermode.camera.storage;

import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.oppo.engineermode.camera.log.CameraLog;

public class StorageManager {

    private static final String TAG = "StorageManager";
    private static final int MSG_POST_REQUEST = 1;

    private HandlerThread storageThread = null;
    private StorageHandler storageHandler = null;
    private boolean agingMode = false;

    public StorageManager() {
        // Only logged; the result does not change behaviour here.
        boolean isLegacy = Environment.isExternalStorageLegacy();

        CameraLog.info(TAG, "isExternalStorageLegacy: " + isLegacy);
        startThread();
    }


    private void startThread() {

        if (storageThread == null) {
            storageThread = new HandlerThread("storage thread");
        }
        // start is called unconditionally, so this must run only while the thread has not yet been
        // started; the constructor is its only caller.
        storageThread.start();
        storageHandler = new StorageHandler(storageThread.getLooper());
    }


    private void stopThread() {

        if (storageHandler != null) {
            // Requests still waiting in the queue are dropped, not saved.
            storageHandler.removeMessages(MSG_POST_REQUEST);
        }

        if (storageThread != null) {
            // quit discards remaining messages, but a save already running finishes.
            storageThread.getLooper().quit();
            storageThread = null;
            storageHandler = null;
        }
    }


    public void release() {
        stopThread();
    }


    public void addRequest(StorageRequest request) {
        CameraLog.debug(TAG, "addRequest, request: " + request);

        if (storageHandler != null) {
            storageHandler.obtainMessage(MSG_POST_REQUEST, request).sendToTarget();
        }
    }


    public void setAgingMode(boolean mode) {
        CameraLog.debug(TAG, "setAgingMode, mode: " + mode);
        agingMode = mode;
    }


    private class StorageHandler extends Handler {

        public StorageHandler(Looper looper) {
            super(looper);
        }


        @Override
        public void handleMessage(Message msg) {
            if ((msg.obj instanceof StorageRequest)) {
                StorageRequest request = (StorageRequest) msg.obj;
                Uri uri = request.save();

                // In aging mode files are still saved but onResult is skipped, so no thumbnail is
                // queued.
                if (!agingMode) {
                    CameraLog.debug(TAG, "handleMessage, uri: " + uri);
                    request.onResult(uri);
                }
            }

            super.handleMessage(msg);
        }

    }

}
