/*
 * Scans the MediaStore video table, keeps each readable, non-hidden file that still exists, and
 * groups those files by their parent folder. scanFolders resets all state and walks the cursor
 * once. For each kept file it counts the file and adds its size to an external or an internal
 * total. It then turns each folder group into a directory FileInfo with its child count. The three
 * getters only report what the most recent scanFolders call gathered, so they read zero until it
 * has run.
 */
package com.ellalor.file.activities.main.folders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ellalor.file.util.FileUtils;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.models.actionfile.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FolderScanner {

    private Context context;

    private long fileCount = 0;

    private long externalSize = 0;

    private long internalSize = 0;

    /**
     * Rebuilt on every scan; holds one directory entry per key of filesByFolder.
     */
    private List<FileInfo> folderInfos = new ArrayList<>();

    /**
     * Keys are parent folder paths; values are the accepted files in cursor order. A list is
     * created only right before a file is added, so no list is empty.
     */
    private Map<String, List<FileInfo>> filesByFolder = new HashMap<>();

    public FolderScanner(Context context) {
        this.context = context;
    }

    public List<FileInfo> scanFolders() {
        try {

            // Clearing the totals and collections first means a second scan reports only its own
            // results instead of adding to the last one.
            fileCount = 0;
            externalSize = 0;
            internalSize = 0;
            filesByFolder = new HashMap<>();
            folderInfos = new ArrayList<>();

            // Only the path column is requested, since size, existence and visibility are read
            // from the file system instead.
            String[] projection = {MediaStore.MediaColumns.DATA};
            Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = context.getContentResolver().query(contentUri, projection,
                    null, null, null);
            if (cursor != null) {
                try {
                // On an empty cursor isAfterLast is already true, so the loop body never runs and
                // an empty list is returned.
                cursor.moveToFirst();

                // These lists live for the whole scan and are passed to addToStorageRoots on every
                // row. A row for which it returns true is left out of every count.
                ArrayList<String> lstRootPaths = new ArrayList<>();
                ArrayList<String> lstRootLabels = new ArrayList<>();

                for (; !cursor.isAfterLast(); cursor.moveToNext()) {

                    String path = cursor
                            .getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));


                    File targetFile = new File(path);

                    boolean inExternalStorage = FileUtils2.isInExternalStorage(context, path);
                    if (targetFile.exists() && targetFile.canRead() && !targetFile.isHidden()) {

                        if (FileUtils2.addToStorageRoots(targetFile.getParentFile(), lstRootPaths, lstRootLabels))
                            continue;

                        FileInfo fileInfo = new FileInfo(targetFile.getPath(),
                                targetFile.getName());
                        fileInfo.isDirectory = false;
                        fileInfo.sizeFile = targetFile.length();
                        fileCount += 1;

                        String folder = targetFile.getParentFile().getAbsolutePath();
                        List<FileInfo> folderChildren;
                        if (!filesByFolder.containsKey(folder)) {
                            folderChildren = new ArrayList<>();
                            filesByFolder.put(targetFile.getParent(), folderChildren);
                        } else {
                            folderChildren = filesByFolder.get(folder);
                        }

                        folderChildren.add(fileInfo);
                        // Each accepted file's length goes into exactly one total, chosen by
                        // isInExternalStorage. For example, a 10-byte external file and a 4-byte
                        // internal one leave externalSize at 10 and internalSize at 4.
                        if (inExternalStorage)
                            externalSize += targetFile.length();
                        else
                            internalSize += targetFile.length();
                    }
                }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            // Any failure is only logged. Files grouped before it still become folders below, so a
            // partial result can be returned.
            com.common.Logger.error(ex);
        }

        // Folder order follows HashMap iteration and is not defined. For example, three accepted
        // videos under one folder yield a single directory entry whose childFiles is 3.
        for (String path : filesByFolder.keySet()) {
            FileInfo folderInfo = new FileInfo(path, FileUtils.getFileName(path));
            folderInfo.childFiles = filesByFolder.get(path).size();
            folderInfo.isDirectory = true;
            folderInfos.add(folderInfo);
        }

        com.common.Logger.info("Number Folder : " + folderInfos.size() + ", Number File : " + fileCount);
        return folderInfos;
    }

    public long getFileCount() {
        return fileCount;
    }

    public long getExternalSize() {
        return externalSize;
    }

    public long getInternalSize() {
        return internalSize;
    }
}
