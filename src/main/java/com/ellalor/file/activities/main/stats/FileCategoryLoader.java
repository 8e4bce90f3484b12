/*
 * Counts files by category for the statistics screen and builds the recent-file groups and full
 * storage listing. Most counts query the MediaStore with the recycle-bin exclusion from
 * MediaStoreHelper, then recheck each returned path on disk before counting it. Downloads are
 * counted by listing one folder, and favorites and the recycle bin are counted by their own
 * helpers. loadRecentFiles fills recentFiles and then calls groupFilesByTime, which rebuilds
 * labels and groupedFiles into hourly buckets for the last day and daily buckets for the six days
 * before it. loadStorageFiles replaces storageFiles with a recursive listing of primary storage,
 * plus the SD card when one is present.
 */
package com.ellalor.file.activities.main.stats;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.ellalor.file.activities.main.favorites.FavoriteHelper;
import com.ellalor.file.controller.fileops.FileOperations;
import com.ellalor.file.filemanager.BaseApplication;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.recyclebin.RecycleBinManager;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.util.MediaStoreHelper;
import com.ellalor.file.v2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FileCategoryLoader {

    private Context mContext;
    /**
     * recentFiles is filled only by loadRecentFiles, and storageFiles is replaced on each
     * loadStorageFiles call.
     */
    private List<FileInfo> storageFiles = new ArrayList<>(), recentFiles = new ArrayList<>();
    private List<String> labels = new ArrayList<>();
    /**
     * Maps each label string to the files in its time bucket; labels lists only keys whose bucket
     * is non-empty.
     */
    private HashMap<String, List<FileInfo>> groupedFiles = new HashMap<>();
    private RecycleBinManager trashHelper;
    private FavoriteHelper favoriteHelper;

    /**
     * The context must be an Activity whose Application is a BaseApplication, or the casts for the
     * favorite helper throw.
     */
    public FileCategoryLoader(Context context) {
        mContext = context;
        trashHelper = new RecycleBinManager(context);
        favoriteHelper = ((BaseApplication) ((Activity) mContext).getApplication()).getMainHelper();
    }


    /**
     * A file counts only if the MediaStore lists it and its path still exists on disk, so stale
     * index rows are left out.
     */
    public int countImages() {
        int imageCount = 0;
        try {
            String mediaImage[] = {MediaStore.Images.Media.DATA};

            Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Cursor cursorMedia = mContext.getContentResolver().query(mediaUri, mediaImage, MediaStoreHelper.getExcludeRecycleBinSelection(mContext), null, null);
            if (cursorMedia != null) {
                try {
                // On an empty result the first getString throws, the outer catch handles it, and
                // the count stays 0.
                cursorMedia.moveToFirst();
                do {
                    String path = cursorMedia.getString(cursorMedia.getColumnIndex(MediaStore.Images.Media.DATA));

                    File f = new File(path);
                    if (f.exists()) {
                        imageCount++;
                    }
                } while (cursorMedia.moveToNext());
                } finally {
                    cursorMedia.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return imageCount;
    }

    /**
     * Same existence recheck as images, and any failure yields the count reached so far.
     */
    public int countAudio() {
        int audioCount = 0;
        try {
            String mediaAudio[] = {MediaStore.Audio.Media.DATA};
            String excluded = MediaStoreHelper.getExcludeRecycleBinSelection(mContext);
            Uri mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Cursor cursorMedia = mContext.getContentResolver().query(mediaUri, mediaAudio, excluded, null, null);

            if (cursorMedia != null) {
                try {
                cursorMedia.moveToFirst();
                do {
                    String path = cursorMedia.getString(cursorMedia.getColumnIndex(MediaStore.Audio.Media.DATA));

                    File f = new File(path);
                    // skip files under /system
                    if (f.exists() && !path.startsWith("/system")) {
                        audioCount++;
                    }
                } while (cursorMedia.moveToNext());
                } finally {
                    cursorMedia.close();
                }
            }
        } catch (Exception ex) {
        }
        return audioCount;
    }

    /**
     * Same pattern as the image count: indexed rows are rechecked on disk, and errors are
     * swallowed.
     */
    public int countVideos() {
        int videoCount = 0;

        try {
            String mediaVideo[] = {MediaStore.Video.Media.DATA};
            Uri mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            Cursor cursorMedia = mContext.getContentResolver().query(mediaUri, mediaVideo,
                    MediaStoreHelper.getExcludeRecycleBinSelection(mContext), null, null);

            if (cursorMedia != null) {
                try {
                cursorMedia.moveToFirst();

                do {
                    String path = cursorMedia.getString(cursorMedia.getColumnIndex(MediaStore.Video.Media.DATA));
                    File f = new File(path);
                    if (f.exists()) {
                        videoCount++;
                    }
                } while (cursorMedia.moveToNext());

                } finally {
                    cursorMedia.close();
                }
            }
        } catch (Exception ex) {
        }
        return videoCount;
    }

    /**
     * Counts indexed office, PDF, text and XML files that are not hidden and are readable. This
     * method has no catch, so query failures reach the caller.
     */
    public int countDocuments() {
        int docCount = 0;
        Uri docUri = MediaStore.Files.getContentUri("external");

        // The placeholder count must match selectionArgs: nine ?s for the nine extensions below.
        String selection = MediaStore.Files.FileColumns.MIME_TYPE + " IN "
                + "(?,?,?,?,?,?,?,?,?)";

        selection += " AND " + MediaStoreHelper.getExcludeRecycleBinSelection(mContext);

        String selectionArgs[] = {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc"),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt"),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("xml"),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("docx"),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls"),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("xlsx"),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("ppt"),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("pptx")
        };

        Cursor cursorDoc = mContext.getContentResolver().query(docUri, null, selection,
                selectionArgs, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");

        if (cursorDoc != null) {
            try {
            cursorDoc.moveToFirst();
            // Uses isAfterLast instead of do-while, so an empty cursor gives 0 without throwing.
            while (!cursorDoc.isAfterLast()) {
                String path = cursorDoc.getString(cursorDoc.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                File f = new File(path);
                if (!f.isHidden() && f.canRead())

                    docCount++;
                cursorDoc.moveToNext();
            }
            } finally {
                cursorDoc.close();
            }
        }
        return docCount;
    }

    public int countApks() {
        int apkCount = 0;

        Uri fileUri = MediaStore.Files.getContentUri("external");

        // Matches by path suffix rather than MIME type; the LIKE text is fixed, so it needs no
        // selection arguments.
        String selection = MediaStore.Files.FileColumns.DATA + " LIKE '%.apk'";

        selection += " AND " + MediaStoreHelper.getExcludeRecycleBinSelection(mContext);

        Cursor cursorApk = mContext.getContentResolver().query(fileUri, null, selection,
                null, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");

        if (cursorApk != null) {
            try {
            cursorApk.moveToFirst();

            while (!cursorApk.isAfterLast()) {
                String path = cursorApk.getString(cursorApk.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                File f = new File(path);
                if (f.exists())
                    apkCount++;
                cursorApk.moveToNext();
            }
            } finally {
                cursorApk.close();
            }
        }
        return apkCount;
    }

    public int countDownloads() {
        int count = 0;
        // The path is built from the EXTERNAL_STORAGE environment variable plus the Downloads
        // folder name; only the top-level entries of that folder are counted, not subfolders.
        String downPath = System.getenv("EXTERNAL_STORAGE") + "/" + Environment.DIRECTORY_DOWNLOADS + "/";

        if (downPath.contains("/" + Environment.DIRECTORY_DOWNLOADS + "/")) {
            File dir = new File(downPath);
            // When the folder cannot be listed, files is null, the loop throws, and the catch
            // leaves count at 0.
            File files[] = dir.listFiles();
            try {
                for (File f : files) {
                    if (!f.isHidden() && f.canRead()) {
                        count++;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        return count;
    }

    public int countArchives() {
        int count = 0;
        try {
            Uri arcUri = MediaStore.Files.getContentUri("external");

            String selection = MediaStore.Files.FileColumns.MIME_TYPE + " IN "
                    + "(?)";

            selection += " AND " + MediaStoreHelper.getExcludeRecycleBinSelection(mContext);

            // Only the MIME type for zip is matched, so the single ? above lines up with this one
            // argument.
            String selectionArgs[] = {
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip"),
            };

            Cursor cursorArc = mContext.getContentResolver().query(arcUri, null, selection,
                    selectionArgs, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");

            if (cursorArc != null) {
                try {
                cursorArc.moveToFirst();

                while (!cursorArc.isAfterLast()) {
                    String path = cursorArc.getString(cursorArc.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    File f = new File(path);
                    if (f.exists()) {
                        count++;
                    }
                    cursorArc.moveToNext();
                }
                } finally {
                    cursorArc.close();
                }
            }
        } catch (Exception ex) {

        }
        return count;
    }

    /**
     * Delegates to the application's favorite helper fetched in the constructor.
     */
    public int countFavorites() {
        return favoriteHelper.countExisting();
    }

    public int countRecycler() {
        return trashHelper.countRecycleItems();
    }

    public HashMap<String, List<FileInfo>> getGroupedFiles() {
        return groupedFiles;
    }

    public List<String> getLabels() {
        return labels;
    }

    public List<FileInfo> getStorageFiles() {
        return storageFiles;
    }

    /**
     * Sorts recentFiles into seven day buckets by age, splits the newest day into 24 hour buckets,
     * and maps them onto resource labels.
     */
    private void groupFilesByTime() {

        List<List<FileInfo>> allHrs = new ArrayList<>(),
                last7days = new ArrayList<>();

        long mMillis;
        int cur = 1;

        long currentTime = System.currentTimeMillis();
        // one bucket per day for the last 7 days
        do {
            List<FileInfo> tmp = new ArrayList<>();
            for (int mCount = 0; mCount < recentFiles.size(); mCount++) {
                FileInfo mInfo = recentFiles.get(mCount);
                File f = new File(mInfo.getPath());
                mMillis = currentTime - mInfo.modifyTime;

                // Day bucket cur holds ages in [(cur-1)*86,400,000, cur*86,400,000) ms. For a file
                // changed 30 hours ago, the age is 108,000,000 ms, which falls in cur=2 and goes
                // to index 1. The largest product, 86,400,000*7, still fits in an int.
                if (mMillis >= 86400000 * (cur - 1) && mMillis < 86400000 * cur) {
                    tmp.add(mInfo);
                }
            }
            last7days.add(tmp);
            cur++;
        } while (cur <= 7);

        // split the first day into hourly buckets
        if (last7days.size() != 0) {
            cur = 1;
            do {
                List<FileInfo> tmp = new ArrayList<>();
                for (FileInfo mInfo : last7days.get(0)) {
                    // Hour buckets use the file's lastModified from disk, while the day buckets
                    // use the MediaStore time in modifyTime.
                    mMillis = currentTime - (new File(mInfo.getPath()).lastModified());
                    if (mMillis >= 3600000 * (cur - 1) && mMillis < 3600000 * cur) {
                        tmp.add(mInfo);
                    }
                }
                allHrs.add(tmp);
                cur++;
            } while (cur <= 24);
        }

        labels.clear();
        groupedFiles.clear();

        // Labels 0..29 are indexed below, so this resource array needs at least 30 entries.
        String[] id = mContext.getResources().getStringArray(R.array.id_array);
        Collections.addAll(labels, id);

        // labels 0..23 are the hours of the first day
        for (int x = 0; x <= 23; x++) {
            // Maps label x to the files changed between x and x+1 hours ago.
            if (allHrs.size() != 0 && allHrs.size() > x) {
                groupedFiles.put(labels.get(x), allHrs.get(x));
            }
        }

        // labels 24..29 are the days 2..7
        int ht = 1;
        for (int p=24; p<=29; p++) {

            // ht starts at 1 because day bucket 0 is already covered by the hourly labels, so
            // labels 24..29 take day buckets 1..6.
            if (last7days.size() != 0 && last7days.size() > ht) {
                groupedFiles.put(labels.get(p), last7days.get(ht));
            }

            ht++;
        }


        // drop labels that have no files
        List<Integer> toRemove = new ArrayList<>();
        // Indices are gathered first, because removing while scanning forward would shift the
        // labels still to be checked.
        for (int mCount = 0; mCount < labels.size(); mCount++) {
            List<FileInfo> files = groupedFiles.get(labels.get(mCount));
            if (files == null || files.size() == 0) {
                toRemove.add(mCount);
            }
        }

        // Removing from the highest index down keeps lower indices valid. idx is an int, so
        // remove(int) removes by position, not by value.
        for (int x=toRemove.size()-1; x>=0; x--) {
            int idx = toRemove.get(x);
            labels.remove(idx);
        }

    }

    /**
     * Returns how many recent files were kept, and as a side effect rebuilds labels and
     * groupedFiles.
     */
    public int loadRecentFiles() {
        recentFiles.clear();
        Uri fileUri = MediaStore.Files.getContentUri("external");

        String selection = MediaStore.Files.FileColumns.DATE_MODIFIED + ">=? " +
                " AND " + MediaStoreHelper.getExcludeRecycleBinSelection(mContext);

        // DATE_MODIFIED is stored in seconds, so the cutoff is now in seconds minus 604,800, which
        // is seven days.
        String selectionArgs[] = {
                String.valueOf(System.currentTimeMillis() / 1000 - (604800))
        };

        Cursor cursorFiles = mContext.getContentResolver().query(fileUri, null, selection,
                selectionArgs, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");

        if (cursorFiles != null) {
            try {
            cursorFiles.moveToFirst();

            List<String> names = new ArrayList<>(), paths = new ArrayList<>();

            while (!cursorFiles.isAfterLast()) {
                String path = cursorFiles.getString(cursorFiles.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                File f = new File(path);

                // Rows are kept only if FileOperations counts the file as visible and
                // FileUtils2.addToStorageRoots returns false for its parent; names and paths carry
                // over between rows for that call.
                if (FileOperations.isVisibleFile(f)) {
                    if (!FileUtils2.addToStorageRoots(f.getParentFile(), names, paths)) {
                        FileInfo fInfo = new FileInfo(path, f.getName());
                        fInfo.sizeFile = f.length();
                        // The seconds value is multiplied by 1000 so it compares with
                        // System.currentTimeMillis in groupFilesByTime.
                        fInfo.modifyTime = cursorFiles.getLong(cursorFiles.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED)) * 1000;
                        recentFiles.add(fInfo);
                    }
                }
                cursorFiles.moveToNext();
            }
            } finally {
                cursorFiles.close();
            }
        }

        groupFilesByTime();
        return recentFiles.size();
    }

    /**
     * Assigns a new list instead of clearing the old one, so a list returned earlier by
     * getStorageFiles keeps its old contents.
     */
    public void loadStorageFiles() {
        storageFiles = new ArrayList<>();

        storageFiles.addAll(FileUtils2.listFilesRecursive(Environment.getExternalStorageDirectory().getAbsolutePath()));
        if (FileUtils2.hasExternalSdCard(mContext)) {
            storageFiles.addAll(FileUtils2.listFilesRecursive(FileUtils2.getExternalSdCardPath(mContext)));
        }

    }

}
