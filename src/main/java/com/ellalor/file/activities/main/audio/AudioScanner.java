/*
 * Scans the media store's audio table, groups readable, visible audio files by parent folder, and
 * sums their sizes into internal and external totals. scan resets all state, walks the cursor,
 * then turns each folder group into one directory FileInfo carrying its file count. Only those
 * folder entries are returned. getInternalSize and getExternalSize report the totals from the last
 * scan, so call them after scan.
 */
package com.ellalor.file.activities.main.audio;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.util.FileUtils;
import com.ellalor.file.util.FileUtils2;
import com.common.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioScanner {

    private Context context;
    /**
     * Maps a folder path to the audio files found in it; the map is rebuilt on every scan.
     */
    private Map<String, List<FileInfo>> filesByFolder;
    private List<FileInfo> files;

    private long externalSize = 0;
    private long internalSize = 0;


    public AudioScanner(Context context) {
        files = new ArrayList<>();
        filesByFolder = new HashMap<>();
        this.context = context;
    }

    public List<FileInfo> scan() {
        try {
            // State is replaced before querying, so a second scan does not add to the first scan's
            // lists or totals.
            filesByFolder = new HashMap<>();
            files = new ArrayList<>();
            internalSize = 0;
            externalSize = 0;

            // Only the file path column is needed.
            String[] projection = {
                    MediaStore.Files.FileColumns.DATA
            };
            Uri queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

            ContentResolver contentResolver = context.getContentResolver();

            Cursor cursor = contentResolver.query(queryUri, projection, null, null, null);
            if (cursor != null) {
                try {
                if (cursor.moveToFirst()) {
                // results and excluded live for the whole cursor walk. They are passed to
                // FileUtils2.addToStorageRoots with each file's parent folder, and only files for
                // which it returns false are kept.
                ArrayList<String> results = new ArrayList<>();
                ArrayList<String> excluded = new ArrayList<>();
                do {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    File file = new File(path);
                    boolean isOnSdCard = FileUtils2.isInExternalStorage(context, path);
                    // Missing, unreadable or hidden files are skipped before any other check.
                    if (file.exists() && file.canRead() && !file.isHidden()) {
                        if(!FileUtils2.addToStorageRoots(file.getParentFile(), results, excluded)) {
                            // Files the media store lists as audio are still checked by name with
                            // FileUtils2.isAudio.
                            if(FileUtils2.isAudio(file.getName())) {
                                FileInfo fileInfo = new FileInfo(file.getPath(),file.getName());
                                fileInfo.isDirectory = false;
                                fileInfo.sizeFile = file.length();
                                String folder = file.getParentFile().getAbsolutePath();
                                List<FileInfo> audios;
                                // The first file in a folder creates that folder's list and later
                                // files append to it, so three tracks in one folder give one list
                                // of three.
                                if (!filesByFolder.containsKey(folder)) {
                                    audios = new ArrayList<>();
                                    filesByFolder.put(file.getParent(), audios);
                                } else {
                                    audios = filesByFolder.get(folder);
                                }

                                audios.add(fileInfo);


                                // Each kept file's length goes to exactly one total, chosen by
                                // FileUtils2.isInExternalStorage on its path.
                                if (isOnSdCard) {
                                    externalSize += file.length();
                                } else {
                                    internalSize += file.length();
                                }
                            }

                        }
                    }
                } while (cursor.moveToNext());
                }
                } finally {
                    cursor.close();
                }
            }

        } catch (Exception e) {
            // A failure is logged, and the folders gathered so far are still returned below.
            Logger.error(e);
        }
        // One directory entry per folder that holds audio files
        for (String key : filesByFolder.keySet()) {
            FileInfo fileInfo=new FileInfo(key,FileUtils.getFileName(key));
            // childFiles holds the number of audio files in that folder, for example 3 for the
            // three-track folder above.
            fileInfo.childFiles = filesByFolder.get(key).size();
            fileInfo.isDirectory = true;
            // Folders come out in HashMap key order, which is unspecified.
            files.add(fileInfo);
        }

        return files;
    }

    public long getInternalSize() {
        return internalSize;
    }

    public long getExternalSize() {
        return externalSize;
    }
}
