/*
 * A FileLoader of type "folder" that lists the directory at getPath(), starting at the external
 * storage path. It also has static factories for storage entry points: internal storage,
 * Downloads, the SD card, and any folder given by path. Each factory fills a FileInfo with a path,
 * a display name and type "folder".
 */
package com.ellalor.file.activities.main.storage.root;

import android.content.Context;
import android.os.Environment;

import com.ellalor.file.activities.browse.FileLoader;
import com.ellalor.file.activities.browse.LoaderListener;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.filemanager.BaseApplication;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.v2.R;

import java.io.File;
import java.util.List;

public class StorageRootLoader extends FileLoader {

    public static FileInfo createInternalStorageInfo() {
        FileInfo internalStorageInfo = new FileInfo();
        internalStorageInfo.setPath(FileUtils2.getExternalStoragePath());
        internalStorageInfo.setName(BaseApplication.getAppContext().getString(R.string.txt_internal_storage));
        internalStorageInfo.setType("folder");
        internalStorageInfo.isDirectory = true;
        return internalStorageInfo;
    }

    /**
     * The name is taken from the directory itself, unlike the internal storage and SD card
     * entries, which use string resources.
     */
    public static FileInfo createDownloadsInfo() {
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        FileInfo downloadInfo = new FileInfo();
        downloadInfo.setPath(downloadDir.getPath());
        downloadInfo.setName(downloadDir.getName());
        downloadInfo.setType("folder");
        downloadInfo.isDirectory = true;
        return downloadInfo;
    }

    public static FileInfo createSdcardInfo(Context context) {
        FileInfo info = new FileInfo();
        info.setPath(FileUtils2.getExternalSdCardPath(context));
        info.setName(context.getString(R.string.txt_sdcard));
        info.setType("folder");
        info.isDirectory = true;
        return info;
    }

    /**
     * Unlike the other factories, isDirectory is not set here and keeps FileInfo's default.
     */
    public static FileInfo createFolderInfo(Context context, String path) {
        FileInfo folderInfo = new FileInfo();
        folderInfo.setPath(path);
        File f = new File(path);
        folderInfo.setName(f.getName());
        folderInfo.setType("folder");
        return folderInfo;
    }

    public StorageRootLoader(Context context, LoaderListener listener) {
        // The path starts at the external storage root; loadFiles lists whatever getPath returns
        // when it runs.
        new Builder(context, "folder").setListener(listener).setAsync(true).setPath(FileUtils2.getExternalStoragePath()).applyTo(this);
    }

    @Override
    protected List<FileInfo> loadFiles() {
        // Listing is done by FileUtils2 with the loader's context, the same call FileListLoader
        // uses.
        List<FileInfo> files = FileUtils2.listFilesWithInfo(context, getPath());
        return files;
    }
}
