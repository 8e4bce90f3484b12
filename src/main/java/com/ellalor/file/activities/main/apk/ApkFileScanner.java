/*
 * Finds APK files through the media store's external files table and totals their sizes, split
 * between removable and internal storage. A call to scan fills the internal list and the two byte
 * totals, and the getters read the totals that scan has built up.
 */
package com.ellalor.file.activities.main.apk;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.util.FileUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ApkFileScanner {

    private List<FileInfo> files;
    private Context context;

    /**
     * These are byte totals added to by scan; FileUtils2.isInExternalStorage decides which total a
     * file counts toward.
     */
    private long internalSize = 0;
    private long externalSize = 0;

    public ApkFileScanner(Context context) {
        files = new ArrayList<>();
        this.context = context;
    }

    public void scan() {

        try {

            files.clear();
            Uri queryUri = MediaStore.Files.getContentUri("external");
            // The selection matches rows whose path ends in .apk, and results are sorted newest
            // first by modification date.
            String selection = MediaStore.Files.FileColumns.DATA + " LIKE '%.apk' ";
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(queryUri, null, selection, null, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
            if (cursor != null) {
                try {
                // On an empty result moveToFirst leaves the cursor past the last row, so the loop
                // body never runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    File file = new File(path);
                    boolean isOnSdCard = FileUtils2.isInExternalStorage(context, path);
                    // Rows whose file is no longer on disk are skipped and add to neither total,
                    // so a stale 5 MB entry changes neither size.
                    if(file.exists()) {
                        FileInfo fileInfo=new FileInfo(path,file.getName());
                        fileInfo.sizeFile = file.length();
                        fileInfo.isDirectory = false;
                        files.add(fileInfo);
                        if (isOnSdCard) {
                            externalSize += file.length();
                        } else {
                            internalSize += file.length();
                        }
                    }
                    cursor.moveToNext();
                }
                } finally {
                    // The finally closes the cursor even if reading a row throws.
                    cursor.close();
                }
            }

        } catch (Exception e) {

        }
    }

    public long getExternalSize() {
        return externalSize;
    }

    public long getInternalSize() {
        return internalSize;
    }
}
