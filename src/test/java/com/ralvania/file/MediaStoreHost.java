package com.ralvania.file;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.ralvania.file.server.AppServer;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: Robolectric has no MediaStore provider, so tests register this one for the
 * "media" authority. It answers from an in-memory table of the files the test made. Also the
 * device's storage, its media scanner and a fresh process's state, for the job tests.
 */
public class MediaStoreHost extends ContentProvider {
    /**
     * This is an in-memory database, so it lasts only as long as this provider does.
     */
    private SQLiteDatabase db;

    /** The server, mounted storage with all-files access, a fresh process; returns the storage root. */
    static File host() {
        AppServer.start().reset();
        // Without a mounted state, the app treats external storage as unavailable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // all-files access (ZipApplication.checkPermission): the host needs a storage volume
        // for Environment.isExternalStorageManager, then the MANAGE_EXTERNAL_STORAGE grant
        ShadowEnvironment.addExternalDir("volume");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // a process keeps these for its life; every test here has new storage and new screens
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // With this null, EventBus.getDefault() builds a new bus, and subscribers from earlier
        // tests' screens stop receiving events.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        return Environment.getExternalStorageDirectory();
    }

    /**
     * The device's media scanner: Robolectric's only records the paths; a device also reports each
     * scan as completed, which the app waits for. Registered for all tests in robolectric.properties.
     */
    @Implements(MediaScannerConnection.class)
    public static class Scanner extends ShadowMediaScannerConnection {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // Robolectric's record of the scanned paths is kept, then each path is reported as
            // done.
            ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
            for (String path : paths) {
                // callback may be null, and then no path is reported.
                if (callback != null) {
                    // The completion uri is a file uri of the path, not a MediaStore content uri.
                    callback.onScanCompleted(path, Uri.fromFile(new File(path)));
                }
            }
        }
    }

    public static MediaStoreHost install() {
        // The provider answers for MediaStore.AUTHORITY, which is "media", so every MediaStore uri
        // the app queries lands here.
        return Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    /** Adds a file the test made; media_type follows the MIME type as on a device. */
    public void add(File file, String mimeType, long dateAddedSeconds, long durationMs) {
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        v.put("mime_type", mimeType);
        // These are MediaStore's media types: image 1, audio 2, video 3, and everything else 0.
        // For example, "application/pdf" gives 0. A null MIME type throws here.
        v.put("media_type", mimeType.startsWith("image/") ? 1 : mimeType.startsWith("audio/") ? 2
                : mimeType.startsWith("video/") ? 3 : 0);
        String name = file.getName();
        v.put("_display_name", name);
        // The title drops only the last extension, so "a.tar.gz" gives "a.tar". A name without a
        // dot is kept whole.
        v.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        v.put("_size", file.length());
        // Both dates get the same value, so newest-first ordering follows the dateAdded the test
        // passes.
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
        // The thumbnails table is never filled, so thumbnail queries return no rows instead of
        // failing.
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
        // Image, audio and video uris filter by media_type. Any other uri sees every row.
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
        // Every insert goes into files whatever the uri, and the new row id is appended to the
        // uri.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("files", null, values)));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
