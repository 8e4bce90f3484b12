// Stand-in for Android's media provider (authority "media", read through android.provider.MediaStore),
// which does not exist under Robolectric. It keeps one "files" table in an in-memory SQLite database:
// the images, audio and video URIs see and add rows of their own kind, the files URI sees all rows.
// Tests install it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
package com.ellalor.stubserver;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                + " _display_name TEXT, mime_type TEXT, date_added INTEGER, date_modified INTEGER, _size INTEGER,"
                + " media_type INTEGER DEFAULT 0, duration INTEGER, is_ringtone INTEGER, is_notification INTEGER,"
                + " is_alarm INTEGER, is_music INTEGER)");
        return true;
    }

    /** 1 image, 2 audio, 3 video (as MediaStore.Files.FileColumns.MEDIA_TYPE), 0 for the files URI. */
    private static int kindOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String table = segments.size() > 1 ? segments.get(1) : "";
        switch (table) {
            case "images": return 1;
            case "audio": return 2;
            case "video": return 3;
            default: return 0;
        }
    }

    private static Long idOf(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.valueOf(last) : null;
    }

    private static String where(Uri uri, String selection) {
        String where = selection == null || selection.isEmpty() ? "1" : "(" + selection + ")";
        if (kindOf(uri) != 0) where += " AND media_type=?";
        if (idOf(uri) != null) where += " AND _id=?";
        return where;
    }

    /** The caller's arguments, then the kind and id that where() added as parameters. */
    private static String[] args(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        int kind = kindOf(uri);
        if (kind != 0) args.add(String.valueOf(kind));
        Long id = idOf(uri);
        if (id != null) args.add(String.valueOf(id));
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("files", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        int kind = kindOf(uri);
        String mime = row.getAsString("mime_type");
        if (kind == 0 && mime != null) {
            kind = mime.startsWith("image/") ? 1 : mime.startsWith("audio/") ? 2 : mime.startsWith("video/") ? 3 : 0;
        }
        row.put("media_type", kind);
        long id = db.insert("files", null, row);
        return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
