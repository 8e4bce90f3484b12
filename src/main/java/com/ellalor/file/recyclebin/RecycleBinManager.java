/*
 * Keeps a recycle bin folder on external storage. Deleting items moves them, through
 * ActionWithFileService, into .files/ or .dirs/ under the v2 bin folder. Each item lands below a
 * folder whose name encodes its original name, delete time, storage kind and path depth, followed
 * by its original parent path as nested folders. Scanning walks that tree and decodes each entry
 * back into an original path and delete time, and restoring moves entries back to their original
 * parent folders. parseEntryPath leaves its results in originPath and deleteTime, and fillItemInfo
 * then reads them, so fillItemInfo must follow a successful parseEntryPath for the same entry.
 */
package com.ellalor.file.recyclebin;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.ellalor.file.controller.fileops.FileOperations;
import com.ellalor.file.models.actionfile.FileCopyMove;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.services.ActionWithFileService;
import com.ellalor.file.util.FileUtils2;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecycleBinManager {

    private static final String FOLDER_RECYCLE_BIN = ".recyclebin_toh";
    private static final String FOLDER_RECYCLE_BIN_V2 = ".recyclebin_toh_2";
    private static final String FOLDER_RECYCLE_BIN_V1_1 = ".recyclebin_toh1";
    private static final String SUB_FOLDER_RECYCLE_BIN_FILES = ".files/";
    private static final String SUB_FOLDER_RECYCLE_BIN_DIRECTORIES = ".dirs/";
    private Context context;
    private String originPath = "";
    private long deleteTime = 0;
    private List<FileInfo> items = new ArrayList<>();
    /**
     * Read once at construction; every bin path, and the internal-storage prefix stripped and
     * restored, is built from it.
     */
    private String externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

    private static final String KEY_INTERNAL = ".internal";
    private static final String KEY_SDCARD = ".sdcard";
    /**
     * Separator between the fields packed into an entry's folder name.
     */
    private static final String KEY_ORIGIN_PATH = "&#";

    public RecycleBinManager(Context context) {
        this.context = context;
    }

    /**
     * True only for the v2 bin folder itself, with or without a trailing slash. Example:
     * "/storage/emulated/0/.recyclebin_toh_2" is true when that is the storage root, while its
     * subfolders and the older bin folders are false.
     */
    public static boolean isRecycleBinPath(String path) {
        boolean result;

        if (path == null)
            result = false;
        else
            result = (path.endsWith("/") ? path : path + "/").equals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + FOLDER_RECYCLE_BIN_V2 + "/");

        return result;
    }

    /**
     * Creates the bin folder, its .files/ and .dirs/ subfolders, and an empty .nomedia file so
     * that media scanners skip the bin. An IOException from the .nomedia creation is only printed.
     */
    private void ensureRecycleBinDirs() {
        String dirPath = externalStorageRoot + "/" + FOLDER_RECYCLE_BIN_V2 + "/";

        File extStorage = new File(dirPath);

        if (!extStorage.exists())
            extStorage.mkdirs();

        File files = new File(extStorage.getAbsolutePath(), SUB_FOLDER_RECYCLE_BIN_FILES);
        if (!files.exists()) {
            files.mkdirs();
        }

        files = new File(extStorage.getAbsolutePath(), SUB_FOLDER_RECYCLE_BIN_DIRECTORIES);
        if (!files.exists()) {
            files.mkdirs();
        }

        files = new File(extStorage.getAbsolutePath(), ".nomedia");
        if (!files.exists()) {
            try {
                files.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The target paths are index-aligned with listFiles, which the move service relies on to pair
     * each file with its target.
     */
    public void moveToRecycleBin(List<FileInfo> listFiles) {
        ensureRecycleBinDirs();
        List<String> paths = new ArrayList<>();
        paths.clear();
        for (FileInfo info : listFiles) {
            paths.add(buildTargetPath(info));
        }
        startMoveService(listFiles, paths, false);
    }

    /**
     * Example: root /storage/emulated/0, file /storage/emulated/0/Download/a.txt at time 12345.
     * The parent becomes "/Download" and split gives 2 parts, so the target is
     * .files/a.txt&#12345&#.internal&#2/Download. The item is moved into that folder.
     */
    private String buildTargetPath(FileInfo info) {
        File file = new File(info.getPath());

        String ORI_BASE_DIR_DIRECTORIES = externalStorageRoot + "/" + FOLDER_RECYCLE_BIN_V2 + "/" + SUB_FOLDER_RECYCLE_BIN_DIRECTORIES;
        String ORI_BASE_DIR_FILES = externalStorageRoot + "/" + FOLDER_RECYCLE_BIN_V2 + "/" + SUB_FOLDER_RECYCLE_BIN_FILES;
        File fileRecycleBin;
        String fileName = "";

        if (FileOperations.isOnSdCard(context, file.getAbsolutePath())) {
            // replaceAll treats the storage root as a regular expression and strips it from the
            // parent path, leaving a path such as "/Download".
            String path = file.getParentFile().getAbsolutePath().replaceAll(FileUtils2.getExternalSdCardPath(context), "");
            // Splitting on "/" counts the leading empty part, so the encoded depth is one more
            // than the number of parent folders.
            fileName += file.getName() + KEY_ORIGIN_PATH + System.currentTimeMillis() + KEY_ORIGIN_PATH + KEY_SDCARD + KEY_ORIGIN_PATH + path.split("/").length + path;
        } else {
            String path = file.getParentFile().getAbsolutePath().replaceAll(externalStorageRoot + "", "");
            fileName += file.getName() + KEY_ORIGIN_PATH + System.currentTimeMillis() + KEY_ORIGIN_PATH + KEY_INTERNAL + KEY_ORIGIN_PATH + path.split("/").length + path;
        }

        // mkdirs creates the encoded folder together with the nested parent-path folders. The
        // returned path is the folder the item is moved into.
        if (file.isDirectory()) {
            fileRecycleBin = new File(ORI_BASE_DIR_DIRECTORIES, fileName);
            fileRecycleBin.mkdirs();
        } else {
            fileRecycleBin = new File(ORI_BASE_DIR_FILES, fileName);
            fileRecycleBin.mkdirs();
        }
        return fileRecycleBin.getAbsolutePath();
    }

    /**
     * Each target is the parent folder of pathOrigin, created if it is missing, so the item goes
     * back beside its former siblings. Targets stay index-aligned with listItems.
     */
    public void restoreItems(List<FileInfo> listItems) {
        List<String> listPathTarget = new ArrayList<>();
        for (int i = 0; i < listItems.size(); i++) {

            File ori = new File(listItems.get(i).pathOrigin);

            File parentDir = new File(ori.getParentFile().getAbsolutePath());
            if (!parentDir.exists())
                parentDir.mkdirs();
            listPathTarget.add(parentDir.getAbsolutePath());
        }
        startMoveService(listItems, listPathTarget, true);
    }


    /**
     * from is the parent of the first file's path, or "" for an empty list. isMoveFiles is always
     * true here, so the service moves rather than copies.
     */
    private void startMoveService(List<FileInfo> listFiles, List<String> listPathTarget, boolean isRestring) {
        FileCopyMove cm = new FileCopyMove();
        cm.listPathTarget = listPathTarget;
        cm.fileType = "recycler_bin";
        cm.isRestoring = isRestring;
        cm.isMoveFiles = true;
        cm.listFiles = listFiles;
        cm.from = listFiles.isEmpty() ? "" : new File(listFiles.get(0).getPath()).getParent();
        Intent intent = new Intent(context, ActionWithFileService.class);
        intent.putExtra("FILE_COPY", cm);
        context.startService(intent);
    }

    /**
     * Replaces the cached list rather than appending to it.
     */
    public void loadItems(String path){
        items = scanItems(path);
    }

    /**
     * Besides counting, this rescans the v2 bin and replaces the list that getItems returns.
     */
    public int countRecycleItems(){
        loadItems(Environment.getExternalStorageDirectory() + "/" + FOLDER_RECYCLE_BIN_V2 + "/");
        return items.size();
    }

    public List<FileInfo> getItems() {
        return items;
    }

    /**
     * Using the example above, params "a.txt&#12345&#.internal&#2/Download/a.txt" gives depth 2.
     * That equals the encoded depth 2, and the name matches "a.txt", so originPath becomes root +
     * "/Download/a.txt" and deleteTime becomes 12345. The in-between folder "Download" has depth
     * 1, so it is rejected.
     */
    private boolean parseEntryPath(String path) {
        boolean checkResult = false;

        String params = "";
        // params is the path relative to .dirs/ or .files/. If the path is under neither, params
        // stays "", which splits into one empty part and is rejected below.
        if (path.contains(SUB_FOLDER_RECYCLE_BIN_DIRECTORIES)) {
            params = path.replaceAll(externalStorageRoot + "/" + FOLDER_RECYCLE_BIN_V2 + "/" + SUB_FOLDER_RECYCLE_BIN_DIRECTORIES, "");
        }
        if (path.contains(SUB_FOLDER_RECYCLE_BIN_FILES)) {
            params = path.replaceAll(externalStorageRoot + "/" + FOLDER_RECYCLE_BIN_V2 + "/" + SUB_FOLDER_RECYCLE_BIN_FILES, "");
        }
        // A root-level original has an empty parent path, which gives depth 1. That matches the
        // "&#1" suffix written by buildTargetPath.
        int depth = params.split("/").length - 1;
        String[] data = params.split("/");

        if (data[0].split(KEY_ORIGIN_PATH).length > 2) {
            String originName = data[0].split(KEY_ORIGIN_PATH)[0];
            int originDepth = Integer.parseInt(data[0].split(KEY_ORIGIN_PATH)[3]);

            if (originName.equalsIgnoreCase(new File(path).getName()) && depth == originDepth) {

                if (data[0].split(KEY_ORIGIN_PATH)[2].equalsIgnoreCase(KEY_INTERNAL)) {
                    // The encoded first segment is removed from params, leaving the original
                    // parent path plus the name, which is appended to the storage root.
                    originPath = externalStorageRoot + params.replace(data[0], "");
                }
                if (data[0].split(KEY_ORIGIN_PATH)[2].equalsIgnoreCase(KEY_SDCARD)) {
                    originPath = FileUtils2.getExternalSdCardPath(context) + params.replace(data[0], "");
                }

                // Non-digits are removed before parsing the delete time from the second field.
                deleteTime = Long.valueOf(data[0].split(KEY_ORIGIN_PATH)[1].replaceAll("[^0-9]+", ""));

                checkResult = true;
            }
        }

        return checkResult;
    }

    /**
     * Every subfolder is descended into whether or not it matched, because the deleted item sits
     * at the bottom of the nested parent-path folders. Matches from deeper levels are added before
     * those of the current level. A missing folder yields an empty list.
     */
    private List<FileInfo> scanItems(String path) {
        List<FileInfo> rs = new ArrayList<>();
        List<FileInfo> directories = new ArrayList<>();
        List<FileInfo> files = new ArrayList<>();

        File f = new File(path);
        rs.clear();
        if (f.exists()) {

            String[] contents = f.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    File f = new File(dir, name);
                    // The filter accepts every entry that is a file, a folder or hidden.
                    return f.isFile() || f.isDirectory() || f.isHidden();
                }
            });

            if (contents != null) {
                for (String content : contents) {
                    File _f = new File(path, content);
                    FileInfo item = new FileInfo(_f.getPath(),_f.getName());
                    item.modifyTime = _f.lastModified();
                    if (_f.isDirectory()) {
                        if (parseEntryPath(_f.getAbsolutePath())) {
                            item.isDirectory = true;
                            files.add(fillItemInfo(item, _f.getAbsolutePath()));
                        }

                        rs.addAll(scanItems(_f.getAbsolutePath()));
                    } else {
                        if (parseEntryPath(_f.getAbsolutePath())) {
                            item.isDirectory = false;
                            files.add(fillItemInfo(item, _f.getAbsolutePath()));
                        }
                    }
                }
            }
            rs.addAll(directories);
            rs.addAll(files);
        }
        return rs;
    }

    /**
     * Uses the originPath and deleteTime left by the latest successful parseEntryPath. The size is
     * computed from the entry's current path inside the bin.
     */
    private FileInfo fillItemInfo(FileInfo item, String path) {
        item.path = path;
        item.pathOrigin = originPath;
        item.deleteTime = deleteTime;
        item.sizeFile = FileOperations.sizeOfPath(path);
        return item;
    }

    /**
     * Returns the bin roots that exist, in the order v2, then .recyclebin_toh1, then
     * .recyclebin_toh, or an empty list if none exist.
     */
    public List<FileInfo> getRecycleRoots() {
        List<FileInfo> items = new ArrayList<>();
        File v2 = new File(externalStorageRoot, FOLDER_RECYCLE_BIN_V2);
        File v1_1 = new File(externalStorageRoot, FOLDER_RECYCLE_BIN_V1_1);
        File v1 = new File(externalStorageRoot, FOLDER_RECYCLE_BIN);
        if (v2.exists()) {
            items.add(new FileInfo(v2.getAbsolutePath(), v2.getName()));
        }
        if (v1_1.exists()) {
            items.add(new FileInfo(v1_1.getAbsolutePath(), v1_1.getName()));
        }
        if (v1.exists()) {
            items.add(new FileInfo(v1.getAbsolutePath(), v1.getName()));
        }
        return items;
    }
}
