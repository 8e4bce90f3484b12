/*
 * Pages through MediaStore files modified in the last 30 days, newest first, 50 rows per query,
 * and turns visible files into file entries. loadFiles restarts at page zero, while loadNextPage
 * repeats the query at the current pageIndex. Both share the inherited pageIndex and loadingMore
 * fields. loadingMore becomes true once a page comes back short or the query fails. While it stays
 * false, a page whose rows are all filtered out makes the query advance and retry.
 */
package com.ellalor.file.activities.main.recentfiles;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ellalor.file.activities.browse.FileLoader;
import com.ellalor.file.activities.browse.LoaderListener;
import com.ellalor.file.activities.browse.Paginated;
import com.ellalor.file.controller.fileops.FileOperations;
import com.ellalor.file.util.MediaStoreHelper;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.filemanager.BaseApplication;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.v2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecentFilesLoader extends FileLoader implements Paginated {

    public static FileInfo createRecentFileInfo() {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setPath("root");
        fileInfo.setName(BaseApplication.getInstance().getString(R.string.txt_recent));
        fileInfo.setType("file_recent");
        return fileInfo;
    }

    public RecentFilesLoader(Context context, LoaderListener loaderListener) {
        new Builder(context, "file_recent")
                .setListener(loaderListener)
                .setAsync(true)
                .setLoadMore(true)
                .applyTo(this);
    }

    @Override
    protected List<FileInfo> loadFiles() {
        // Resetting both inherited fields makes a full reload start from the first page with
        // loadingMore cleared.
        pageIndex = 0;
        loadingMore = false;
        return queryRecentFiles();
    }

    private List<FileInfo> queryRecentFiles() {
        List<FileInfo> lstRecentFiles = new ArrayList<>();
        try {
            Uri uri = MediaStore.Files.getContentUri("external");
            // The cutoff argument is in seconds, matching date_modified. At 1,700,000,000 s now,
            // rows with date_modified of 1,697,408,000 or later match.
            String selection = "date_modified>=? AND " + MediaStoreHelper.getExcludeRecycleBinSelection(context);
            // files modified within the last 30 days
            String[] selectionArgs = {String.valueOf((System.currentTimeMillis() / 1000L) - 2592000L)};

            // Paging rides on the sort order string. pageIndex 2 gives OFFSET 100, so rows 101 to
            // 150 of the sorted result are read.
            String sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC LIMIT " + 50 + " OFFSET " + String.valueOf(pageIndex * 50);
            com.common.Logger.debug("queryListRecentByOffset : " + sortOrder);
            Cursor cursor = context.getContentResolver().query(uri, null,
                    selection, selectionArgs, sortOrder);
            // Shared by every row of this page so addToStorageRoots receives the same lists each
            // time. A true result drops the row.
            ArrayList<String> lstRootPaths = new ArrayList<>();
            ArrayList<String> lstRootLabels = new ArrayList<>();
            if (cursor != null) {
                try {
                cursor.moveToFirst();
                // A page of fewer than 50 rows is taken as the last one, so loadingMore is set to
                // true.
                if (cursor.getCount() < 50) {
                    loadingMore = true;
                }
                com.common.Logger.debug("queryListRecentByOffset Result size : " + cursor.getCount());
                for (; !cursor.isAfterLast(); cursor.moveToNext()) {


                    String path = cursor
                            .getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                    File fileRecent = new File(path);
                    if (!FileOperations.isVisibleFile(fileRecent)) continue;

                    if (FileUtils2.addToStorageRoots(fileRecent.getParentFile(), lstRootPaths, lstRootLabels))
                        continue;

                    if (FileUtils2.isRecycleBin(fileRecent.getPath())) continue;

                    FileInfo fileInfo = new FileInfo(path,
                            fileRecent.getName());
                    fileInfo.isDirectory = false;
                    fileInfo.sizeFile = fileRecent.length();
                    // The cursor value is in seconds and is scaled to milliseconds; for example,
                    // 1,700,000,000 becomes 1,700,000,000,000.
                    fileInfo.modifyTime = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)) * 1000L;
                    lstRecentFiles.add(fileInfo);
                }
                } finally {
                    cursor.close();
                }

            } else {
                loadingMore = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            loadingMore = true;
        }

        // If a full page of 50 rows was all filtered out, the query moves to the next page and
        // runs again. The recursion ends on a short page, a null cursor, an error, or a page that
        // keeps at least one file.
        if (!loadingMore && lstRecentFiles.isEmpty()) {
            pageIndex++;
            lstRecentFiles = queryRecentFiles();
        }

        return lstRecentFiles;
    }


    @Override
    public List<FileInfo> loadNextPage() {
        // pageIndex is not changed here, so the page read is whatever pageIndex currently holds.
        return queryRecentFiles();
    }
}
