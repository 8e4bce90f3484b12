package com.ellalor.file.activities.main;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Test support: the device's media index (authority "media"), one SQLite table whose rows carry
 * a media_type (images 1, audio 2, video 3), and the files the tests make on external storage.
 */
public class MediaFixture extends ContentProvider {
    private SQLiteDatabase db;

    public static void install() {
        Robolectric.setupContentProvider(MediaFixture.class, "media");
    }

    /** Writes a file under external storage and, for media kinds, indexes it like the scanner. */
    public static File make(android.content.Context context, String relPath, int size) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), relPath);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        String n = f.getName().toLowerCase();
        String kind = n.matches(".*\\.(jpg|png)") ? "images" : n.matches(".*\\.(mp3|wav)") ? "audio"
                : n.matches(".*\\.(mp4|mkv)") ? "video" : "file";
        ContentValues v = new ContentValues();
        v.put("_data", f.getAbsolutePath());
        v.put("_size", f.length());
        v.put("date_modified", f.lastModified() / 1000);
        v.put("date_added", f.lastModified() / 1000);
        v.put("mime_type", android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(n.substring(n.lastIndexOf('.') + 1)));
        context.getContentResolver().insert(Uri.parse("content://media/external/" + kind + "/media"), v);
        return f;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, title TEXT,"
                + " _display_name TEXT, mime_type TEXT, date_added INTEGER, date_modified INTEGER,"
                + " duration INTEGER, media_type INTEGER)");
        return true;
    }

    private static int mediaType(Uri uri) {
        String kind = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "";
        return kind.equals("images") ? 1 : kind.equals("audio") ? 2 : kind.equals("video") ? 3 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        int type = mediaType(uri);
        String where = type == 0 ? "1" : "media_type=" + type;
        if (selection != null) {
            where += " AND (" + selection + ")";
        }
        return db.query("files", projection, where, args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values.put("media_type", mediaType(uri));
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("files", null, values)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("files", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("files", values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
