/*
 * Loads files of the zip MIME type from the media store, outside the recycle bin, as a flat
 * newest-first list for the compress category. The constructor configures the loader through the
 * base class Builder with type compress, the listener and async loading, and the base loader calls
 * loadFiles. createRootItem supplies the category entry with path root.
 */
package com.ellalor.file.activities.main.compress;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.ellalor.file.activities.browse.FileLoader;
import com.ellalor.file.activities.browse.LoaderListener;
import com.ellalor.file.filemanager.BaseApplication;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.util.MediaStoreHelper;
import com.ellalor.file.v2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CompressFileLoader extends FileLoader {

    /**
     * The entry's name comes from the localized compress label.
     */
    public static FileInfo createRootItem() {
        final FileInfo fileinfo = new FileInfo();
        fileinfo.setPath("root");
        fileinfo.setName(BaseApplication.getAppContext().getString(R.string.lbl_compress));
        fileinfo.setType("compress");
        return fileinfo;
    }

    public CompressFileLoader(Context context, LoaderListener loaderListener) {

        new Builder(context, "compress")
                .setListener(loaderListener)
                .setAsync(true)
                .applyTo(this);
    }

    @Override
    protected List<FileInfo> loadFiles() {

        List<FileInfo> files = new ArrayList<>();
        try {
                Uri queryUri =  MediaStore.Files.getContentUri("external");
                // The IN list has one placeholder bound to a single MIME type, so only rows the
                // media store tags with that type match, whatever their extension.
                String selection = MediaStore.Files.FileColumns.MIME_TYPE + " IN (?) AND "
                        + MediaStoreHelper.getExcludeRecycleBinSelection(context);
                // MimeTypeMap turns the zip extension into the MIME type string that the selection
                // compares against.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip");
                String[] selectionArgs = {mimeType};
                ContentResolver contentResolver =context.getContentResolver();
                Cursor cursor = contentResolver.query(queryUri, null, selection, selectionArgs, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
                if (cursor != null) {
                    try {
                    // An empty result leaves the cursor past the end, so the loop does not run.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                        File file = new File(path);
                        // Rows whose file is gone are skipped, and size and time come from the
                        // file on disk.
                        if(file.exists()) {
                            FileInfo fileInfo=new FileInfo(path,file.getName());
                            fileInfo.isDirectory = false;
                            fileInfo.sizeFile = file.length();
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

            // The list keeps the query's newest-first order; an exception ends the walk early and
            // the files gathered so far are returned.
            return files;

    }
}
