/*
 * Pairs a media Uri with its preview Bitmap and offers two sources for the newest capture: a
 * MediaStore query over the capture directory, and a hidden temp file in external storage.
 * saveToFile writes the Uri string followed by a JPEG of the bitmap to that file, and
 * getLastFromFile reads them back in the same order. getLastFromFile also marks its result as
 * file-loaded, so callers can tell the two sources apart. deleteTempFile removes the cached file.
 */
package com.oppo.engineermode.camera.thumbnail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Size;

import com.oppo.engineermode.camera.log.CameraLog;
import com.oppo.engineermode.camera.utils.CameraUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Thumbnail {

    /**
     * Shared by saveToFile, getLastFromFile and deleteTempFile; the path is fixed once, when the
     * class loads.
     */
    private static final String TEMP_FILE_PATH = Environment.getExternalStorageDirectory() + "/.tmp";

    private Uri uri = null;
    private Bitmap bitmap = null;

    private boolean fromFile = false;//whether loaded from TEMP_FILE_PATH


    public Thumbnail(Uri uri, Bitmap bitmap) {
        this.uri = uri;
        this.bitmap = bitmap;
    }

    /**
     * Asks the resolver for a thumbnail at the given size. Any exception, such as one for an item
     * that no longer exists, is logged and turns into a null return instead of propagating.
     */
    public static Thumbnail createFromUri(ContentResolver resolver, Uri uri, Size size) {
        CameraLog.verbose("Thumbnail", "createThumbnailFromUri, uri: " + uri);
        CancellationSignal signal = new CancellationSignal();

        Thumbnail result;
        try {
            Bitmap bitmap = resolver.loadThumbnail(uri, size, signal);
            result = new Thumbnail(uri, bitmap);
        } catch (Exception e) {
            CameraLog.error("Thumbnail", "createThumbnailFromUri, get bitmap error: " + e.toString());
            result = null;
        }

        return result;
    }

    /**
     * Finds the newest image and the newest video whose file path starts with the capture
     * directory, picks whichever has the later DATE_ADDED, and loads its square thumbnail. Returns
     * null when neither table has a match or the load fails.
     */
    public static Thumbnail getLastFromDatabase(Context context, int thumbnailSize) {
        CameraLog.verbose("Thumbnail", "getLastThumbnailFromDatabase");
        String orderBy = MediaStore.Images.Media.DATE_ADDED + " DESC";
        String cond = MediaStore.Images.Media.DATA + " like ?";
        // The trailing % makes the LIKE a prefix match, so files in subfolders of the capture
        // directory also qualify.
        String[] condArgs = {CameraUtils.getCaptureDirPath() + "%"};

        Thumbnail thumbnail = null;
        Uri uri = null;
        Cursor imageCursor = null;
        Cursor videoCursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            imageCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, cond, condArgs, orderBy);
            videoCursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, cond, condArgs, orderBy);
            if ((imageCursor != null && imageCursor.getCount() > 0) || (videoCursor != null && videoCursor.getCount() > 0)) {
                // A time stays 0 when its table is empty, so the other table wins the comparison
                // below.
                long imageTime = 0l;
                if (imageCursor != null && imageCursor.getCount() > 0) {
                    CameraLog.verbose("Thumbnail", "getLastThumbnailFromDatabase, image cursor count: " + imageCursor.getCount());
                    imageCursor.moveToFirst();
                    imageTime = imageCursor.getLong((imageCursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)));
                    CameraLog.verbose("Thumbnail", "getLastThumbnailFromDatabase, last image time: " + imageTime);
                }
                long videoTime = 0l;
                if (videoCursor != null && videoCursor.getCount() > 0) {
                    CameraLog.verbose("Thumbnail", "getLastThumbnailFromDatabase, video cursor count: " + videoCursor.getCount());
                    videoCursor.moveToFirst();
                    videoTime = videoCursor.getLong((videoCursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)));
                    CameraLog.verbose("Thumbnail", "getLastThumbnailFromDatabase, last video time: " + videoTime);
                }
                // A tie goes to the image. Example: an image added at 100 and a video added at 100
                // picks the image, while a video added at 101 picks the video.
                if (imageTime >= videoTime && imageCursor != null && imageCursor.getCount() > 0) {
                    int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
                    uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                    // Requests a square thumbnail of thumbnailSize on each side.
                    int size = thumbnailSize;
                    thumbnail = createFromUri(contentResolver, uri, new Size(size, size));
                } else if (videoCursor != null && videoCursor.getCount() > 0) {
                    int id = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Video.Media._ID));
                    uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                    int size = thumbnailSize;
                    thumbnail = createFromUri(contentResolver, uri, new Size(size, size));
                }

                CameraLog.verbose("Thumbnail", "getLastThumbnailFromDatabase, uri: " + uri);
            }
        } finally {
            if (imageCursor != null) {
                imageCursor.close();
            }
            if (videoCursor != null) {
                videoCursor.close();
            }
        }

        return thumbnail;
    }

    public static void deleteTempFile() {
        File file = new File(TEMP_FILE_PATH);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Returns null when the temp file is absent or unreadable. If the bytes after the Uri cannot
     * be decoded, BitmapFactory returns a null bitmap, and a Thumbnail is still returned with that
     * null bitmap.
     */
    public static Thumbnail getLastFromFile() {
        CameraLog.verbose("Thumbnail", "getLastThumbnailFromFile");
        Thumbnail thumbnail = null;
        File file = new File(TEMP_FILE_PATH);
        if (file.exists() && file.isFile()) {
            DataInputStream inputStream = null;
            try {
                inputStream = new DataInputStream(new FileInputStream(file));
                // Reads in the order saveToFile wrote: the length-prefixed UTF string first, then
                // the image stream.
                Uri uri = Uri.parse(inputStream.readUTF());
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

                thumbnail = new Thumbnail(uri, bitmap);
                // Only thumbnails rebuilt from the temp file carry this flag.
                thumbnail.setFromFile(true);

                CameraLog.verbose("Thumbnail", "getLastThumbnailFromFile, uri: " + uri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return thumbnail;
    }

    public void setFromFile(boolean fromFile) {
        this.fromFile = fromFile;
    }

    public boolean isFromFile() {
        return fromFile;
    }

    public Uri getUri() {
        return this.uri;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    /**
     * Does nothing when the Uri is missing or the bitmap is missing or recycled. Otherwise it
     * replaces the temp file with the Uri, written by writeUTF with a two-byte length prefix,
     * followed by the bitmap as JPEG at quality 90.
     */
    public void saveToFile() {
        CameraLog.verbose("Thumbnail", "saveThumbnail, mUri: " + uri + ", mBitmap: " + bitmap);

        if (uri == null || bitmap == null || bitmap.isRecycled()) {
            return;
        }

        File file = new File(TEMP_FILE_PATH);
        if (file.exists()) {
            file.delete();
        }

        DataOutputStream outputStream = null;
        try {
            outputStream = new DataOutputStream(new FileOutputStream(file));
            outputStream.writeUTF(uri.toString());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing flushes the stream; an error from close is ignored.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public String toString() {
        return "Thumbnail{ mUri: " + uri +
                ", mBitmap: " + bitmap +
                ", mbFromFile: " + fromFile + "}";
    }
}
