/*
 * Saves a JPEG byte array as a media-store image and then asks for a thumbnail of it. save creates
 * the directory if needed, deletes any image already at the target path, inserts a new entry and
 * writes the bytes into it, returning the new Uri or null. onResult then takes that Uri and queues
 * a square thumbnail request with the thumbnail manager. StorageManager calls the two in that
 * order on its storage thread.
 */
package com.oppo.engineermode.camera.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Size;

import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.thumbnail.ThumbnailManager;
import com.oppo.engineermode.camera.thumbnail.UriThumbnailRequest;
import com.oppo.engineermode.camera.utils.CameraUtils;

import java.io.File;

public class JpegStorageRequest implements StorageRequest {

    private static final String TAG = "JpegStorageRequest";

    private byte[] data = null;
    private String directory = null;
    private String fileName = null;
    private ContentResolver contentResolver = null;
    private ContentValues contentValues = null;
    private ThumbnailManager thumbnailManager = null;

    public JpegStorageRequest(byte[] data, String directory, String title, ThumbnailManager manager,
                              ContentValues values, ContentResolver resolver) {
        this.data = data;
        this.directory = directory;
        fileName = title;
        thumbnailManager = manager;
        contentValues = values;
        contentResolver = resolver;
    }


    @Override
    public Uri save() {
        Uri uri = null;

        // Null or empty data skips all work, and save returns null.
        if (data != null && data.length != 0) {
            File dir = new File(directory);
            // mkdirs runs when the path is missing or is a plain file; its result is not checked.
            if (!dir.exists() || dir.isFile()) {
                dir.mkdirs();
            }

            CameraLog.debug(TAG, "execute, write file start");

            try {
                //Delete the file before save
                CameraUtils.deleteImagesByPath(contentResolver, directory + fileName);
                // If the write below throws, the entry from this insert is removed and null is returned.
                uri = CameraUtils.insertImage(contentResolver, contentValues, directory);
                CameraUtils.writeBytesToUri(uri, contentResolver, data);
            } catch (Exception e) {
                CameraLog.error(TAG, "execute, e: " + e.toString());
                if (uri != null) {
                    try {
                        contentResolver.delete(uri, null, null);
                    } catch (Exception deleteException) {
                        CameraLog.error(TAG, "execute, delete e: " + deleteException.toString());
                    }
                    // Reset so the caller gets null and onResult skips the thumbnail.
                    uri = null;
                }
            }

            CameraLog.debug(TAG, "execute, write file end, uri: " + uri + ", path: " + directory + fileName);
        }

        return uri;
    }


    @Override
    public void onResult(Uri uri) {
        // Returns early for a null Uri, or when the thumbnail manager or resolver is missing,
        // since both are needed below.
        if (uri == null || uri != null && (thumbnailManager == null || contentResolver == null)) {
            CameraLog.error(TAG, "sendThumbnailRequest, error, so return");
            return;
        }

        // One value sets both sides of the thumbnail size, so 120 gives a 120x120 request.
        int radius = thumbnailManager.getThumbnail();
        UriThumbnailRequest request =
                new UriThumbnailRequest(contentResolver, uri, new Size(radius, radius));

        thumbnailManager.addThumbnail(request);
    }

}
