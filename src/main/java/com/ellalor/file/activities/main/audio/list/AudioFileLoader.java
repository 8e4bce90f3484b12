/*
 * Loads audio files from the media store, leaving out the recycle bin and paths under /system, and
 * groups them by parent folder for the audio category. The base loader calls loadFiles, which
 * rebuilds the folder map and returns one directory entry per folder. getFiles then answers root
 * from that result, allfile by joining every group, and a folder path from that folder's group.
 * Because the two share the map, folder and allfile lookups see only what the latest loadFiles
 * stored.
 */
package com.ellalor.file.activities.main.audio.list;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ellalor.file.activities.browse.FileLoader;
import com.ellalor.file.activities.browse.LoaderListener;
import com.ellalor.file.filemanager.BaseApplication;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.util.FileUtils;
import com.ellalor.file.util.MediaStoreHelper;
import com.ellalor.file.v2.R;
import com.common.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioFileLoader extends FileLoader {
    /**
     * Maps a folder path to its audio files; loadFiles fills it and getFiles and getAllFiles read
     * it.
     */
    private Map<String, List<FileInfo>> filesByFolder;

    /**
     * Its root path is the value getFiles treats as the request for the folder listing.
     */
    public static FileInfo createRootItem() {
        final FileInfo fileinfo = new FileInfo();
        fileinfo.setPath("root");
        fileinfo.setName(BaseApplication.getAppContext().getString(R.string.txt_audios));
        fileinfo.setType("audio");
        return fileinfo;
    }

    public AudioFileLoader(Context context, LoaderListener loaderListener) {
        filesByFolder = new HashMap<>();
        new Builder(context, "audio")
                .setListener(loaderListener)
                .setAsync(true)
                .applyTo(this);
    }

    @Override
    protected List<FileInfo> loadFiles() {

        try {
            Logger.debug("query File From Media");
            // A fresh map on each load means folders that are gone since the last load disappear.
            filesByFolder = new HashMap<>();
            // Only the recycle-bin exclusion filters the query, and no sort order is given, so
            // rows come in the provider's default order.
            String selection = MediaStoreHelper.getExcludeRecycleBinSelection(context);
            String[] projection = {
                    MediaStore.Files.FileColumns.DATA
            };
            Uri queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

            ContentResolver contentResolver = context.getContentResolver();

            Cursor cursor = contentResolver.query(queryUri, projection, selection, null, null);
            try {
            // A null or empty cursor skips the loop, and the finally still closes a non-null
            // cursor.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    File file = new File(path);
                    // System sounds are left out
                    if (file.exists() && !path.startsWith("/system")) {
                        FileInfo fileInfo = new FileInfo(file.getPath(),file.getName());
                        fileInfo.isDirectory = false;
                        fileInfo.sizeFile = file.length();
                        fileInfo.modifyTime = file.lastModified();

                        String folder = file.getParentFile().getAbsolutePath();
                        List<FileInfo> audios;
                        // The first file of a folder creates its list and each later file is
                        // appended, so the last element is the last row read for that folder.
                        if (!filesByFolder.containsKey(folder)) {
                            audios = new ArrayList<>();
                            filesByFolder.put(file.getParent(), audios);
                        } else {
                            audios = filesByFolder.get(folder);
                        }

                        audios.add(fileInfo);
                    }
                } while (cursor.moveToNext());
            }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } catch (Exception e) {
            Logger.error(e);
        }
        // Folder entries are built after the cursor is closed, in HashMap key order.
        List<FileInfo> files=new ArrayList<>();
        for (String key : filesByFolder.keySet()) {
            FileInfo folder=new FileInfo();
            folder.setPath(key);
            folder.isDirectory = true;
            folder.setName(FileUtils.getFileName(key));
            folder.childFiles = filesByFolder.get(key).size();
            // Every list holds at least one file, because lists are only created when a file is
            // added, so childFiles-1 is a valid index; with 4 files the thumbnail comes from index
            // 3, the last one read.
            folder.thumbnailPath = filesByFolder.get(key).get(folder.childFiles-1).getPath();
            // The folder's own modification time is read from disk, not taken from its files.
            folder.modifyTime = new File(key).lastModified();
            files.add(folder);
        }

        return files;
    }

    // "root" lists the folders, "allfile" every audio file, any other path that folder's files
    @Override
    public List<FileInfo> getFiles(String path) {
        if ("root".equals(path)) {
            return super.getFiles(path);
        } else if("allfile".equals(path)) {
            return getAllFiles();
        } else if(path == null || path.isEmpty()) {
            // A null or empty path yields an empty list, while a folder path with no entry in the
            // map yields null.
            return new ArrayList<>();
        } else {
            // Returns the stored list itself, so changes a caller makes to it also appear in the
            // map.
            return filesByFolder.get(path);
        }
    }

    /**
     * Concatenates every folder's list into a new list, in the map's key order.
     */
    private List<FileInfo> getAllFiles() {
        List<FileInfo> result = new ArrayList<>();
        for(String key : filesByFolder.keySet()) {
            List<FileInfo> temp = filesByFolder.get(key);
            result.addAll(temp);
        }
        return result;
    }
}
