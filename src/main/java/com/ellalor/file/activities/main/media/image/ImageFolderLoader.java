/*
 * A FileLoader of type "image" that builds an image-folder view from MediaStore. loadFiles queries
 * external images using the selection from MediaStoreHelper.getExcludeRecycleBinSelection, groups
 * existing files by parent folder into the folders map, and returns one directory entry per
 * folder. getFiles then answers from that map: "allfile" merges every folder, a folder path
 * returns that folder's list, and "root" goes to FileLoader. Folder lists are therefore available
 * only after loadFiles has run. createRootInfo builds the entry that stands for the top level.
 */
package com.ellalor.file.activities.main.media.image;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ellalor.file.activities.browse.FileLoader;
import com.ellalor.file.activities.browse.LoaderListener;
import com.ellalor.file.util.FileUtils;
import com.ellalor.file.util.MediaStoreHelper;
import com.ellalor.file.filemanager.BaseApplication;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.v2.R;
import com.common.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageFolderLoader extends FileLoader{

     /**
      * Maps each parent folder path to its image files. It is replaced with a new map on every
      * loadFiles call and read by getFiles and collectAllFiles.
      */
     private Map<String, List<FileInfo>> folders = new HashMap<>();
    /**
     * Set to the query start time and used only in the debug log.
     */
    private long lastQueryTime = 0;

    public static FileInfo createRootInfo(){
        FileInfo root = new FileInfo();
        // The literal path "root" is a marker that getFiles matches to hand off to the base class.
        root.setPath("root");
        root.setName(BaseApplication.getAppContext().getString(R.string.txt_images));
        root.setType("image");
        return root;
    }

    public ImageFolderLoader(Context context, LoaderListener listener){
        // Configures this loader through the Builder with type "image", the given listener and
        // asynchronous loading.
        new Builder(context, "image").setListener(listener).setAsync(true).applyTo(this);
    }

    @Override
    protected List<FileInfo> loadFiles() {
        Cursor cursor = null;
        try {
            lastQueryTime = System.currentTimeMillis();
            Logger.debug("Image query File From Media : " + lastQueryTime);
            folders = new HashMap<>();
            String[] props = new String[]{MediaStore.Files.FileColumns.DATA};
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            cursor = context.getContentResolver().query(uri, props, MediaStoreHelper.getExcludeRecycleBinSelection(context), null, null);
            if (null != cursor && cursor.moveToFirst()) {
                do {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    File file = new File(path);
                    // Only existence is checked here; MediaFileScanner also requires files to be
                    // readable and not hidden. This loader additionally records each file's
                    // modification time.
                    if (file.exists()) {
                        FileInfo info = new FileInfo(file.getPath(), file.getName());
                        info.isDirectory = false;
                        info.sizeFile = file.length();
                        info.modifyTime = file.lastModified();

                        List<FileInfo> list;
                        String parent = file.getParentFile().getAbsolutePath();
                        if (!folders.containsKey(parent)) {
                            list = new ArrayList<>();
                            folders.put(file.getParent(), list);
                        } else {
                            list = folders.get(parent);
                        }
                        list.add(info);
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
        List<FileInfo> files = new ArrayList<>();
        for (String path : folders.keySet()) {
            FileInfo info = new FileInfo();
            info.setPath(path);
            info.isDirectory = true;
            info.setName(FileUtils.getFileName(path));
            // Lists are created only when a file is added, so childFiles is at least 1 here. The
            // try/catch keeps a failed thumbnail lookup from stopping the loop; the folder is
            // still added without a thumbnail.
            info.childFiles =folders.get(path) == null ? 0 : folders.get(path).size();
            try{
                info.thumbnailPath = folders.get(path).get(info.childFiles - 1).getPath();
            }catch(Exception exception){
                Logger.print((Object) exception);
            }
            // The folder's time comes from the file system, not from its newest image.
            info.modifyTime = new File(path).lastModified();
            files.add(info);
        }
        return files;
    }

    @Override
    public List<FileInfo> getFiles(String folder) {
        // "root" and "allfile" are reserved names checked before any map lookup.
        if("root".equals(folder)){ return super.getFiles(folder);}
        //allfile
        if("allfile".equals(folder)){
            return collectAllFiles();
        }

        // A null or empty name returns an empty list. Any other unknown folder returns null from
        // the map lookup.
        if(folder == null || folder.isEmpty()){
            return new ArrayList<>();
        }
        return folders.get(folder);
    }

    /**
     * Folders are merged in HashMap order; files within each folder keep their cursor order.
     */
    private List<FileInfo> collectAllFiles(){
        List<FileInfo> files = new ArrayList<>();
        for(String parent : folders.keySet()){
            files.addAll(folders.get(parent));
        }
        return files;
    }
}
