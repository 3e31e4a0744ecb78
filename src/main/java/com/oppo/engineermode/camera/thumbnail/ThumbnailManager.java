/*
 * Keeps the camera's latest thumbnail and pushes it to a listener through onUpdate(uri, bitmap).
 * The constructor starts a private HandlerThread. addThumbnail queues a ThumbnailProvider to that
 * thread, where the handler builds the thumbnail, stores it in currentThumbnail and notifies the
 * listener. getUri first reports Thumbnail.getLastFromFile at once, then runs LoadThumbnailTask to
 * fetch Thumbnail.getLastFromDatabase and swap it in when its URI differs. getBitmap saves a
 * thumbnail not read from file and cancels that task, and saveToFile quits the thread and drops
 * context, thumbnail and listener, after which addThumbnail does nothing.
 */
package com.oppo.engineermode.camera.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Size;

import com.oppo.engineermode.camera.log.CameraLog;

public class ThumbnailManager {
    private static final String TAG = "ThumbnailManager";
    /**
     * What code of the only message the handler thread processes; its obj is the ThumbnailProvider
     * to run.
     */
    private static final int UPDATE_THUMBNAIL = 1;

    private Context context = null;
    /**
     * Written from the handler thread, from the AsyncTask callbacks and from getUri, hence
     * volatile; null until a thumbnail is found.
     */
    private volatile Thumbnail currentThumbnail = null;
    /**
     * handleMessage reads this once into a local, so a concurrent setListener(null) or saveToFile
     * cannot null it between the check and the call.
     */
    private volatile ThumbnailListener listener = null;
    /**
     * Non-null while a load is in flight; onPostExecute and both onCancelled overloads clear it,
     * so getUri can start a new one.
     */
    private LoadThumbnailTask loadTask = null;
    /**
     * Edge length of the square size given to every provider and passed to the database lookup.
     */
    private int thumbnailSize = 0;
    private ThumbnailHandler handler = null;
    private HandlerThread handlerThread = null;

    public ThumbnailManager(Context context, int thumbnailSize) {
        this.context = context;
        this.thumbnailSize = thumbnailSize;
        // Starts the handler thread at construction, so addThumbnail works immediately.
        deleteTempFile();
    }

    /**
     * Creates and starts the handler thread and binds ThumbnailHandler to its looper; it is called
     * only from the constructor, where handlerThread is still null.
     */
    private void deleteTempFile() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("thumbnail thread");
        }
        handlerThread.start();
        handler = new ThumbnailHandler(handlerThread.getLooper());
    }

    /**
     * Tears the handler thread down: it drops pending update messages, quits the looper and nulls
     * both references, so later addThumbnail calls see a null handler and are ignored.
     */
    private void getLastFromFile() {
        if (null != handler) {
            handler.removeMessages(UPDATE_THUMBNAIL);
        }
        if (null != handlerThread) {
            handlerThread.getLooper().quit();
            handlerThread = null;
            handler = null;
        }
    }

    /**
     * Returns the configured edge length, not a thumbnail object.
     */
    public int getThumbnail() {
        return thumbnailSize;
    }

    /**
     * Forces a square size before queuing the provider, e.g. thumbnailSize 160 gives Size(160,
     * 160). Removing pending UPDATE_THUMBNAIL first collapses a burst of calls to the newest
     * provider; a message already being handled still finishes.
     */
    public void addThumbnail(ThumbnailProvider provider) {
        CameraLog.debug(TAG, "addThumbnail");
        provider.setSize(new Size(thumbnailSize, thumbnailSize));
        if (null != handler) {
            handler.removeMessages(UPDATE_THUMBNAIL);
            handler.obtainMessage(UPDATE_THUMBNAIL, provider).sendToTarget();
        }
    }

    private class ThumbnailHandler extends Handler {
        public ThumbnailHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            CameraLog.debug(TAG, "handleMessage");
            // getThumbnail runs here on the handler thread, keeping the provider's work off the
            // caller's thread.
            ThumbnailProvider request = (ThumbnailProvider)msg.obj;
            Thumbnail thumbnail = request.getThumbnail();
            if (thumbnail != null) {
                currentThumbnail = thumbnail;
            } else {
                // A provider that yields nothing re-sends the previous thumbnail, so the listener
                // is still notified when one exists.
                thumbnail = currentThumbnail;
            }
            ThumbnailListener currentListener = listener;
            if (null != currentListener && null != thumbnail) {
                // onUpdate is invoked on the handler thread here, unlike the AsyncTask path, which
                // calls it on the main thread; a listener that updates views has to post to the
                // main thread itself.
                currentListener.onUpdate(thumbnail.getUri(), thumbnail.getBitmap());
            }
            super.handleMessage(msg);
        }
    }

    /**
     * A callback to update manager related data.
     */
    public interface ThumbnailListener {
        void onUpdate(Uri uri, Bitmap bitmap);
    }

    public void setListener(ThumbnailListener listener) {
        this.listener = listener;
    }

    /**
     * Publishes Thumbnail.getLastFromFile() right away, then starts a database lookup unless one
     * is still running.
     */
    public void getUri() {
        currentThumbnail = Thumbnail.getLastFromFile();
        CameraLog.debug(TAG, "onResume, mCurrentThumbnail: " + currentThumbnail);
        if (null != listener && null != currentThumbnail) {
            listener.onUpdate(currentThumbnail.getUri(), currentThumbnail.getBitmap());
        }

        // Load thumbnail.
        if (loadTask == null) {
            // An AsyncTask instance can execute only once, so each load gets a new task.
            loadTask = new LoadThumbnailTask();
            loadTask.execute();
        }
    }

    /**
     * Persists a thumbnail that did not come from file by calling saveToFile on it, then cancels
     * the database load with interruption; onCancelled clears loadTask afterwards.
     */
    public void getBitmap() {
        CameraLog.debug(TAG, "onPause");

        if (currentThumbnail != null && !currentThumbnail.isFromFile()) {
            currentThumbnail.saveToFile();
        }

        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }

    /**
     * Stops the handler thread and drops the context, thumbnail and listener references; nothing
     * restarts the thread, so addThumbnail is a no-op from then on.
     */
    public void saveToFile() {
        CameraLog.debug(TAG, "release");
        getLastFromFile();
        context = null;
        currentThumbnail = null;
        listener = null;
    }

    /**
     * Fetches the newest thumbnail through Thumbnail.getLastFromDatabase on a background thread
     * and handles the result in onPostExecute on the main thread.
     */
    private class LoadThumbnailTask extends AsyncTask<Void, Void, Thumbnail> {

        /**
         * Both cancel overloads clear loadTask, so a later getUri starts a fresh load.
         */
        @Override
        protected void onCancelled() {
            CameraLog.debug(TAG, "onCancelled");
            loadTask = null;
            super.onCancelled();
        }

        @Override
        protected void onCancelled(Thumbnail thumbnail) {
            CameraLog.debug(TAG, "onCancelled, with parameter Thumbnail thumbnail");
            loadTask = null;
            super.onCancelled(thumbnail);
        }

        @Override
        protected Thumbnail doInBackground(Void... params) {
            CameraLog.debug(TAG, "doInBackground, LoadThumbnailAsyncTask");
            return Thumbnail.getLastFromDatabase(context, thumbnailSize);
        }

        @Override
        protected void onPostExecute(Thumbnail thumbnail) {
            CameraLog.debug(TAG, "onPostExecute");
            loadTask = null;
            // A cancelled task or an empty result reports (null, null) to the listener, telling it
            // there is no thumbnail.
            if (!isCancelled() && thumbnail != null) {
                if (currentThumbnail != null) {
                    Uri oldUri = currentThumbnail.getUri();
                    Uri newUri = thumbnail.getUri();
                    CameraLog.debug(TAG, "onPostExecute, oldUri: " + oldUri + ", newUri: " + newUri);
                    // When the URI string matches the current thumbnail's, the current one is kept
                    // and the listener is not notified, e.g. two results for the same content URI
                    // notify only once.
                    if (oldUri != null
                        && newUri != null
                        && TextUtils.equals(oldUri.toString(), newUri.toString())) {
                        super.onPostExecute(thumbnail);
                        return;
                    }
                }
                CameraLog.debug(TAG, "onPostExecute, mCurrentThumbnail: " + currentThumbnail
                        + ", thumbnail: " + thumbnail);
                // A different thumbnail replaces the current one only after
                // Thumbnail.deleteTempFile has run, and then the listener gets the new URI and
                // bitmap.
                Thumbnail.deleteTempFile();
                currentThumbnail = thumbnail;
                if (null != listener) {
                    listener.onUpdate(currentThumbnail.getUri(), currentThumbnail.getBitmap());
                }
                super.onPostExecute(thumbnail);
            } else {
                if (null != listener) {
                    listener.onUpdate(null, null);
                }
            }
        }

    }
}
