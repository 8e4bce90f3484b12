/*
 * Lists every file in the MediaStore external files table outside the recycle bin that still
 * exists and is at least 5,242,880 bytes, newest modification first. loadFiles runs the query,
 * checks each row against the file system and returns a flat list of file entries.
 * createLargeFileInfo builds the fixed root entry for this category.
 */
package com.ellalor.file.activities.main.largefiles;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ellalor.file.activities.browse.FileLoader;
import com.ellalor.file.activities.browse.LoaderListener;
import com.ellalor.file.util.MediaStoreHelper;
import com.ellalor.file.filemanager.BaseApplication;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.v2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LargeFilesLoader extends FileLoader {

    /**
     * The root entry uses the literal path "root" and the type "file_large", with a localized name
     * taken from the application instance.
     */
    public static FileInfo createLargeFileInfo() {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setPath("root");
        fileInfo.setName(BaseApplication.getInstance().getString(R.string.txt_large_file));
        fileInfo.setType("file_large");
        return fileInfo;
    }

    /**
     * Configured with the "file" key and the given listener. Unlike the recent and video loaders,
     * it does not call setAsync.
     */
    public LargeFilesLoader(Context context, LoaderListener loaderListener) {
        new Builder(context, "file")
                .setListener(loaderListener)
                .applyTo(this);
    }


    @Override
    protected List<FileInfo> loadFiles() {
        List<FileInfo> lstFiles = new ArrayList<>();
        try {
            Uri uri = MediaStore.Files.getContentUri("external");
            String selection = MediaStoreHelper.getExcludeRecycleBinSelection(context);
            // Sorting in the query keeps the newest files first, and the loop keeps that order
            // because it only filters.
            String sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC ";
            Cursor cursor = context.getContentResolver().query(uri, null,
                    selection, null, sortOrder);
            if (cursor != null) {
                try {
                cursor.moveToFirst();
                for (; !cursor.isAfterLast(); cursor.moveToNext()) {

                    String path = cursor
                            .getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                    File fileEntity = new File(path);
                    // only files of at least 5 MB
                    if (fileEntity.exists() && fileEntity.length() >= 5242880L) {
                        // Size and modification time come from the file itself, not the cursor. A
                        // 5,000,000-byte file fails the 5,242,880 threshold and is skipped.
                        FileInfo fileInfo = new FileInfo(path,
                                fileEntity.getName());
                        fileInfo.sizeFile = fileEntity.length();
                        fileInfo.isDirectory = false;
                        fileInfo.modifyTime = fileEntity.lastModified();
                        lstFiles.add(fileInfo);
                    }
                }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            // Errors are printed, and whatever was collected up to that point is returned,
            // possibly an empty list.
            ex.printStackTrace();
        }

        return lstFiles;
    }


}
