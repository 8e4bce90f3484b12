/*
 * Loads every APK file the media store knows of, outside the recycle bin, as a flat list for the
 * apps category. The constructor hands the type tag app, the listener and the async flag to the
 * base class Builder, and the base loader calls loadFiles to get the list. createRootItem gives
 * the category entry whose path is root.
 */
package com.ellalor.file.activities.main.apk.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ellalor.file.activities.browse.FileLoader;
import com.ellalor.file.activities.browse.LoaderListener;
import com.ellalor.file.filemanager.BaseApplication;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.util.MediaStoreHelper;
import com.ellalor.file.v2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppFileLoader extends FileLoader {
    /**
     * Builds the category entry with path root, the localized apps label as its name, and type
     * app.
     */
    public static FileInfo createRootItem() {
        final FileInfo fileinfo = new FileInfo();
        fileinfo.setPath("root");
        fileinfo.setName(BaseApplication.getAppContext().getString(R.string.txt_apps));
        fileinfo.setType("app");
        return fileinfo;
    }

    public AppFileLoader(Context context, LoaderListener loaderListener) {
        new Builder(context, "app")
                .setListener(loaderListener)
                .setAsync(true)
                .applyTo(this);
    }

    @Override
    protected List<FileInfo> loadFiles() {

        List<FileInfo> files = new ArrayList<>();

        try {
            Uri queryUri =  MediaStore.Files.getContentUri("external");
            // The path must end in .apk, and the row must also pass MediaStoreHelper's recycle-bin
            // exclusion; the two conditions are joined with AND.
            String selection = MediaStore.Files.FileColumns.DATA + " LIKE '%.apk' " + " AND " + MediaStoreHelper.getExcludeRecycleBinSelection(context);
            ContentResolver contentResolver =context.getContentResolver();
            // Results come newest first by DATE_MODIFIED, and the list keeps that order because
            // rows are appended as they are read.
            Cursor cursor = contentResolver.query(queryUri, null, selection, null, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
            if (cursor != null) {
                try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    File file = new File(path);
                    // Entries whose file is gone from disk are dropped. Size and modification time
                    // are read from the file itself, not from the index.
                    if(file.exists()) {
                        FileInfo fileInfo=new FileInfo(path,file.getName());
                        fileInfo.sizeFile = file.length();
                        fileInfo.isDirectory = false;
                        fileInfo.modifyTime = file.lastModified();
                        files.add(fileInfo);

                    }
                    cursor.moveToNext();
                }
                } finally {
                    cursor.close();
                }
            }

        } catch (Exception e) {
        }

        // If an exception is thrown, the rows added before it are returned, or an empty list if
        // there were none.
        return files;

    }
}
