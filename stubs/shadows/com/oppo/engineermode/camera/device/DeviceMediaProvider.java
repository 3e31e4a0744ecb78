/*
 * Imitates the media store with one SQLite table that holds images, videos and any other rows
 * together. Each request narrows the rows by the media type and row id read from the URI. A row's
 * _data path is the file that openFile opens and that delete removes from disk.
 */
package com.oppo.engineermode.camera.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands in for the phone's media store (MediaProvider) as legacy storage has it: images and
 * videos are rows of one table whose _data column is the file; an insert keeps the _data path it
 * is given (else builds one from relative_path and the display name under external storage),
 * opening a row opens that file, and deleting a row deletes its file.
 */
public class DeviceMediaProvider extends ContentProvider {
    private static final String TABLE = "files";
    private static final int IMAGE = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
    private static final int VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
    private static final int AUDIO = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;

    private SQLiteDatabase db;
    private final Set<String> columns = new HashSet<>();

    @Override
    public boolean onCreate() {
        // SQLiteDatabase.create(null) gives an in-memory database, so its rows last only as long
        // as this provider instance. The phone's media store, unlike this stub, keeps its rows
        // across restarts.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " _display_name TEXT, relative_path TEXT, mime_type TEXT, title TEXT, media_type INTEGER,"
                + " _size INTEGER, date_added INTEGER, date_modified INTEGER, datetaken INTEGER, width INTEGER,"
                + " height INTEGER, orientation INTEGER, duration INTEGER, is_pending INTEGER DEFAULT 0,"
                + " bucket_display_name TEXT, volume_name TEXT)");
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + TABLE + ")", null)) {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
        }
        return true;
    }

    /** The media type a URI names: images, video, audio, or -1 for the files table. */
    private static int mediaType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String kind = segments.size() > 1 ? segments.get(1) : "";
        switch (kind) {
            case "images":
                return IMAGE;
            case "video":
                return VIDEO;
            case "audio":
                return AUDIO;
            default:
                return -1;
        }
    }

    private static String where(Uri uri, String selection) {
        List<String> parts = new ArrayList<>();
        int type = mediaType(uri);
        if (type >= 0) {
            parts.add("media_type=" + type);
        }
        String last = uri.getLastPathSegment();
        if (last != null && TextUtils.isDigitsOnly(last)) {
            parts.add("_id=" + last);
        }
        if (!TextUtils.isEmpty(selection)) {
            parts.add("(" + selection + ")");
        }
        return parts.isEmpty() ? null : TextUtils.join(" AND ", parts);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query(TABLE, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String last = uri.getLastPathSegment();
        if (last != null && TextUtils.isDigitsOnly(last)) {
            try (Cursor cursor = query(uri, new String[] {"mime_type"}, null, null, null)) {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        }
        int type = mediaType(uri);
        return type == IMAGE ? MediaStore.Images.Media.CONTENT_TYPE
                : type == VIDEO ? MediaStore.Video.Media.CONTENT_TYPE : "vnd.android.cursor.dir/file";
    }

    @Override
    public Uri insert(Uri uri, ContentValues given) {
        ContentValues values = new ContentValues(given);
        int type = mediaType(uri);
        if (type < 0) {
            Integer asked = values.getAsInteger("media_type");
            type = asked == null ? 0 : asked;
        }
        String data = values.getAsString(MediaStore.MediaColumns.DATA);
        String mime = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        String extension = type == VIDEO ? "mp4" : type == IMAGE ? "jpg" : "";
        if (TextUtils.isEmpty(name)) {
            name = data != null ? new File(data).getName()
                    : (values.containsKey(MediaStore.MediaColumns.TITLE)
                            ? values.getAsString(MediaStore.MediaColumns.TITLE)
                            : String.valueOf(System.currentTimeMillis())) + "." + extension;
        }
        if (TextUtils.isEmpty(mime)) {
            String fromName = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name)));
            mime = fromName != null ? fromName : type == VIDEO ? "video/mp4" : type == IMAGE ? "image/jpeg"
                    : "application/octet-stream";
        }
        File root = Environment.getExternalStorageDirectory();
        String relative = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (TextUtils.isEmpty(relative)) {
            relative = data != null && data.startsWith(root.getPath() + "/")
                    ? new File(data).getParent().substring(root.getPath().length() + 1) + "/"
                    : type == VIDEO ? "Movies/" : "Pictures/";
        }
        if (data == null) {
            data = new File(new File(root, relative), name).getPath();
        }
        long now = System.currentTimeMillis() / 1000;
        values.put(MediaStore.MediaColumns.DATA, data);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relative);
        values.put("media_type", type);
        values.put("volume_name", MediaStore.VOLUME_EXTERNAL_PRIMARY);
        values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, new File(data).getParentFile().getName());
        if (!values.containsKey(MediaStore.MediaColumns.TITLE)) {
            values.put(MediaStore.MediaColumns.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        }
        if (!values.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            values.put(MediaStore.MediaColumns.DATE_ADDED, now);
        }
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, now);
        addColumns(values);
        long id = db.insert(TABLE, null, values);
        if (id < 0) {
            return null;
        }
        Uri base = uri;
        String last = uri.getLastPathSegment();
        if (last != null && TextUtils.isDigitsOnly(last)) {
            base = Uri.parse(uri.toString().substring(0, uri.toString().lastIndexOf('/')));
        }
        Uri inserted = ContentUris.withAppendedId(base, id);
        getContext().getContentResolver().notifyChange(inserted, null);
        return inserted;
    }

    /** Columns the table does not have yet are added, so any value the app stores comes back. */
    private void addColumns(ContentValues values) {
        for (String key : values.keySet()) {
            if (columns.add(key)) {
                db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN \"" + key.replace("\"", "") + "\"");
            }
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        addColumns(values);
        int count = db.update(TABLE, values, where(uri, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = where(uri, selection);
        try (Cursor cursor = db.query(TABLE, new String[] {"_data"}, where, selectionArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                if (cursor.getString(0) != null) {
                    new File(cursor.getString(0)).delete();
                }
            }
        }
        int count = db.delete(TABLE, where, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    private String column(Uri uri, String column) throws FileNotFoundException {
        String last = uri.getLastPathSegment();
        if (last == null || !TextUtils.isDigitsOnly(last)) {
            throw new FileNotFoundException("No item at " + uri);
        }
        try (Cursor cursor = db.query(TABLE, new String[] {column}, where(uri, null), null, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException("No item at " + uri);
            }
            return cursor.getString(0);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(column(uri, MediaStore.MediaColumns.DATA));
        if (!"r".equals(mode)) {
            file.getParentFile().mkdirs();
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
