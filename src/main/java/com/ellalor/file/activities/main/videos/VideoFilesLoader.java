/*
 * Groups the MediaStore videos outside the recycle bin by parent folder and offers them as folder
 * entries, as one flat list, or per folder. loadFiles rebuilds the videoFolders map on each run
 * and returns one directory entry per folder. getFiles then answers "allfile" and folder paths
 * from that map, so those lookups see only what the latest loadFiles call found.
 */
package com.ellalor.file.activities.main.videos;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.ellalor.file.activities.browse.FileLoader;
import com.ellalor.file.activities.browse.LoaderListener;
import com.ellalor.file.util.MediaStoreHelper;
import com.ellalor.file.util.FileUtils;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.filemanager.BaseApplication;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.v2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoFilesLoader extends FileLoader {

    /**
     * Maps a parent folder path to the video entries found in it, in cursor order. Every list
     * holds at least one entry, because a list is created only right before a file is added to it.
     */
    private Map<String, List<FileInfo>> videoFolders = new HashMap<>();

    public static FileInfo createVideoRootInfo() {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setPath("root");
        fileInfo.setName(BaseApplication.getInstance().getString(R.string.txt_videos));
        fileInfo.setType("video");
        return fileInfo;
    }

    public VideoFilesLoader(Context context, LoaderListener loaderListener) {
        // Registered under "video" and loaded asynchronously through the builder.
        new Builder(context, "video")
                .setListener(loaderListener)
                .setAsync(true)
                .applyTo(this);
    }

    @Override
    protected List<FileInfo> loadFiles() {
        Cursor cursor = null;
        try {
            com.common.Logger.info("query File From Media");
            // Replacing the map rather than clearing it starts each load from nothing.
            videoFolders = new HashMap<>();

            String[] projection = {MediaStore.MediaColumns.DATA};
            Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            cursor = context.getContentResolver().query(contentUri, projection,
                    MediaStoreHelper.getExcludeRecycleBinSelection(context), null, null);
            // moveToFirst returns false on an empty result and skips the do-while, whose body
            // would otherwise run once on a cursor with no rows.
            if (cursor != null && cursor.moveToFirst()) {
                Log.d("jdoe", "command :: countVideo :: " + cursor.getCount());

                do {

                    String path = cursor
                            .getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));

                    File videoFile = new File(path);
                    List<FileInfo> folderChildren;
                    FileUtils2.isInExternalStorage(context, path);
                    Log.d("jdoe", "command :: path ::" + path);
                    // Rows whose file no longer exists are dropped and do not count toward any
                    // folder.
                    if (videoFile.exists()) {
                        FileInfo fileInfo = new FileInfo(videoFile.getPath(),
                                videoFile.getName());
                        fileInfo.isDirectory = false;
                        fileInfo.sizeFile = videoFile.length();
                        fileInfo.modifyTime = videoFile.lastModified();
                        String folder = videoFile.getParentFile().getAbsolutePath();

                        if (!videoFolders.containsKey(folder)) {
                            folderChildren = new ArrayList<>();
                            videoFolders.put(videoFile.getParent(), folderChildren);
                        } else {
                            folderChildren = videoFolders.get(folder);
                        }
                        folderChildren.add(fileInfo);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            // Errors are logged, and the cursor is closed in finally on success or failure.
            // Folders grouped before a failure still produce entries.
            com.common.Logger.error(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        List<FileInfo> lstVideos = new ArrayList<>();
        // Folder order follows HashMap iteration. For example, a folder holding four videos gets
        // childFiles 4 and the thumbnail at index 3, the last of its videos in cursor order; the
        // index is never negative since no list is empty.
        for (String path : videoFolders.keySet()) {
            FileInfo imageInfo = new FileInfo();
            imageInfo.setPath(path);
            imageInfo.isDirectory = true;
            imageInfo.setName(FileUtils.getFileName(path));
            imageInfo.childFiles = videoFolders.get(path).size();
            imageInfo.thumbnailPath = videoFolders.get(path).get(imageInfo.childFiles - 1).getPath();
            File targetFile = new File(path);
            // The folder's time comes from the directory itself, not from its newest video.
            imageInfo.modifyTime = targetFile.lastModified();
            lstVideos.add(imageInfo);
        }
        return lstVideos;
    }

    @Override
    public List<FileInfo> getFiles(String path) {
        // Checks run in order. "root" defers to the superclass, "allfile" flattens every folder,
        // null or empty gives an empty list, and any other path is looked up in the map, which
        // yields null for a path with no videos.
        if ("root".equals(path)) {
            return super.getFiles(path);
        } else if ("allfile".equals(path)) {
            return collectAllVideos();
        } else if (path == null || path.isEmpty()){
            return new ArrayList<>();
        } else {
            return videoFolders.get(path);
        }
    }

    /**
     * Concatenates every folder's list in map iteration order. The entries are the same objects
     * held in the map, so changes to them show in both.
     */
    private List<FileInfo> collectAllVideos() {
        List<FileInfo> allVideos = new ArrayList<>();
        for (String folder : videoFolders.keySet()) {
            List<FileInfo> videoList = videoFolders.get(folder);
            allVideos.addAll(videoList);
        }
        return allVideos;
    }
}
