/*
 * Wraps a video that already has a Uri so it can pass through the same storage queue as images.
 * save writes nothing and returns the Uri given to the constructor, and StorageManager then hands
 * that Uri to onResult, which queues a square thumbnail request with the thumbnail manager.
 */
package com.oppo.engineermode.camera.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Size;

import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.thumbnail.ThumbnailManager;
import com.oppo.engineermode.camera.thumbnail.UriThumbnailRequest;

public class VideoStorageRequest implements StorageRequest {

    private static final String TAG = "VideoStorageRequest";

    private ContentResolver contentResolver = null;
    private ContentValues contentValues = null;
    private ThumbnailManager thumbnailManager = null;
    private String fileName = null;
    private Uri uri = null;


    public VideoStorageRequest(ContentResolver resolver, ContentValues values, ThumbnailManager manager,
                               String title, Uri input) {
        contentResolver = resolver;
        contentValues = values;
        thumbnailManager = manager;
        fileName = title;
        uri = input;
    }


    @Override
    public Uri save() {
        // No I/O happens here; a null input Uri makes onResult log an error and skip the
        // thumbnail.
        return uri;
    }


    @Override
    public void onResult(Uri uri) {
        // The parameter shadows the uri field, so the checks use the value passed in. Both manager
        // and resolver are needed to build and queue the request.
        if (uri == null || uri != null && (thumbnailManager == null || contentResolver == null)) {
            CameraLog.error(TAG, "sendThumbnailRequest, error, so return");
            return;
        }

        // The single value sets width and height alike, giving a square size such as 96x96 for 96.
        int radius = thumbnailManager.getThumbnail();
        UriThumbnailRequest request =
                new UriThumbnailRequest(contentResolver, uri, new Size(radius, radius));

        thumbnailManager.addThumbnail(request);
    }

}
