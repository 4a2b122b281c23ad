package com.ralvania.file;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * The host's part: Robolectric has no MediaStore provider, so tests register this one for the
 * "media" authority. It answers from an in-memory table of the files the test made.
 */
public class MediaStoreHost extends ContentProvider {
    private SQLiteDatabase db;

    public static MediaStoreHost install() {
        return Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    /** Adds a file the test made; media_type follows the MIME type as on a device. */
    public void add(File file, String mimeType, long dateAddedSeconds, long durationMs) {
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        v.put("mime_type", mimeType);
        v.put("media_type", mimeType.startsWith("image/") ? 1 : mimeType.startsWith("audio/") ? 2
                : mimeType.startsWith("video/") ? 3 : 0);
        String name = file.getName();
        v.put("_display_name", name);
        v.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        v.put("_size", file.length());
        v.put("date_added", dateAddedSeconds);
        v.put("date_modified", dateAddedSeconds);
        v.put("duration", durationMs);
        db.insert("files", null, v);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, mime_type TEXT,"
                + " media_type INTEGER, _display_name TEXT, title TEXT, title_key TEXT, _size INTEGER,"
                + " date_added INTEGER, date_modified INTEGER, duration INTEGER, artist TEXT, album TEXT)");
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, video_id INTEGER, image_id INTEGER)");
        return true;
    }

    /** The table and the media_type filter a MediaStore uri stands for. */
    private SQLiteQueryBuilder builder(Uri uri) {
        SQLiteQueryBuilder b = new SQLiteQueryBuilder();
        String path = uri.getPath();
        if (path.endsWith("/thumbnails")) {
            b.setTables("thumbnails");
            return b;
        }
        b.setTables("files");
        if (path.contains("/images/")) b.appendWhere("media_type=1");
        else if (path.contains("/audio/")) b.appendWhere("media_type=2");
        else if (path.contains("/video/")) b.appendWhere("media_type=3");
        return b;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return builder(uri).query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return builder(uri).delete(db, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return builder(uri).update(db, values, selection, selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("files", null, values)));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
