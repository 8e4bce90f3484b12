/*
 * Queries MediaStore for external image files and keeps only those that exist, can be read and are
 * not hidden. It groups them by parent folder and adds their sizes to either the internal or the
 * SD card total. scan returns one directory FileInfo per folder, holding its file count and its
 * last file as the thumbnail. Each scan resets the totals, so getInternalSize and getSdcardSize
 * reflect only the latest scan and return 0 before the first one.
 */
package com.ellalor.file.activities.main.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ellalor.file.util.FileUtils;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.models.actionfile.FileInfo;
import com.common.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaFileScanner {
    private long internalSize = 0;
    private long sdcardSize = 0;
    private List<FileInfo> files = new ArrayList<>();
    private Map<String, List<FileInfo>> folders = new HashMap<>();
    private Context context;

    public MediaFileScanner(Context context) {
        this.context = context;
    }

    /**
     * All state is reset at the start so repeated scans do not accumulate. If the query throws,
     * the error is logged and the folders gathered so far are still returned.
     */
    public List<FileInfo> scan() {
        Cursor cursor = null;
        try {
            Logger.debug("query File From Media");
            folders = new HashMap<>();
            files = new ArrayList<>();
            internalSize = 0;
            sdcardSize = 0;

            String[] props = new String[]{MediaStore.Files.FileColumns.DATA};
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            cursor = context.getContentResolver().query(uri, props, null, null, null);
            if (null != cursor && cursor.moveToFirst()) {
                ArrayList<String> StorageRoots = new ArrayList<>();
                ArrayList<String> rootNames = new ArrayList<>();
                do {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    File file = new File(path);
                    // The SD card check runs before the existence check, but its result is used
                    // only for files that are kept.
                    boolean inExter = FileUtils2.isInExternalStorage(context, path);
                    if (file.exists() && file.canRead() && !file.isHidden()) {
                        // When addToStorageRoots returns true, the file is skipped. Inside a
                        // do-while, continue jumps to the moveToNext condition, so the loop still
                        // advances. StorageRoots and rootNames build up across rows within this
                        // one scan.
                        if (FileUtils2.addToStorageRoots(file.getParentFile(), StorageRoots, rootNames))
                            continue;

                        FileInfo info = new FileInfo(file.getPath(), file.getName());
                        info.isDirectory = false;
                        info.sizeFile = file.length();

                        List<FileInfo> list;
                        String parent = file.getParentFile().getAbsolutePath();
                        if (!folders.containsKey(parent)) {
                            list = new ArrayList<>();
                            folders.put(file.getParent(), list);
                        } else {
                            list = folders.get(parent);
                        }
                        list.add(info);
                        // Each kept file's length is added to exactly one of the two totals.
                        if (inExter) {
                            this.sdcardSize += file.length();
                        } else {
                            this.internalSize += file.length();
                        }
                    } else {
                        // listed in MediaStore but missing, unreadable or hidden on the file system
                        Logger.debug("Old Path : " + path);
                    }
                }
                while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Folder entries are built after the cursor is closed. A list is created only when a file
        // is added to it, so childFiles is at least 1 and index childFiles - 1 is valid.
        for (String path : folders.keySet()) {
            FileInfo info = new FileInfo();
            info.setPath(path);
            info.isDirectory = true;
            info.setName(FileUtils.getFileName(path));
            info.childFiles = folders.get(path).size();
            // The thumbnail is the folder's last file in cursor order. For example, a folder with
            // three images uses the one at index 2.
            info.thumbnailPath = folders.get(path).get(info.childFiles - 1).getPath();
            files.add(info);
        }
        // Folders come out in HashMap iteration order, which is unspecified.
        return files;
    }

    public long getInternalSize() {
        return internalSize;
    }

    public long getSdcardSize() {
        return sdcardSize;
    }
}
