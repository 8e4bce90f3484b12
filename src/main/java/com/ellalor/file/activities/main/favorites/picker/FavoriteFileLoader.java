/*
 * Loads the favorites category for the browse screens. The constructor configures the inherited
 * loader for the "favorite" type and takes the shared FavoriteHelper from the application.
 * loadFiles reads every bookmark in id order and keeps the ones that are outside the recycle bin
 * and still on disk. It turns each kept bookmark into a FileInfo that carries the bookmark id,
 * size, modify time and directory flag.
 */
package com.ellalor.file.activities.main.favorites.picker;

import android.app.Activity;
import android.content.Context;

import com.ellalor.file.activities.browse.FileLoader;
import com.ellalor.file.activities.browse.LoaderListener;
import com.ellalor.file.activities.main.favorites.FavoriteHelper;
import com.ellalor.file.filemanager.BaseApplication;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.models.bookmark.FileBookMark;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.v2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FavoriteFileLoader extends FileLoader {

    /**
     * This is the application-wide helper, not a private instance, so the loader does not close
     * it.
     */
    FavoriteHelper bookmarks;

    public static FileInfo createRootItem() {
        FileInfo rootItem = new FileInfo();
        rootItem.setPath("root");
        rootItem.setName(BaseApplication.getAppContext().getString(R.string.lbl_favorites));
        rootItem.setType("favorite");
        return rootItem;
    }

    public FavoriteFileLoader(Context context, LoaderListener listener) {
        new Builder(context, "favorite")
                .setListener(listener)
                .applyTo(this);
        // The context must be an Activity whose Application is a BaseApplication, or the casts
        // throw.
        bookmarks = ((BaseApplication) ((Activity) context).getApplication()).getMainHelper();
    }

    @Override
    protected List<FileInfo> loadFiles() {
        List<FileInfo> files = new ArrayList<>();
        List<FileBookMark> list = new ArrayList<>();
        list.addAll(bookmarks.queryAll().list());
        for (int i =0;i<list.size();i++) {
            String f = list.get(i).getPathFile();
            File file = new File(f);
            if (!FileUtils2.isRecycleBin(file.getAbsolutePath())) {
                if (file.exists()) {
                    // The display name comes from the bookmark, not the file, so a renamed
                    // bookmark keeps its own label.
                    FileInfo fileInfo = new FileInfo(file.getPath(), list.get(i).getName(), FileUtils2.formatFileDate(file.getPath(), FileUtils2.getDatePattern(context)));
                    // The stored id lets FavoriteHelper.removeAll delete by key without looking up
                    // the path.
                    fileInfo.idFileMark = list.get(i).getId();
                    fileInfo.sizeFile = file.length();
                    fileInfo.modifyTime = file.lastModified();
                    if (file.isDirectory()) {
                        fileInfo.isDirectory = true;
                    } else {
                        fileInfo.isDirectory = false;
                    }
                    files.add(fileInfo);
                }
            }
        }
        return files;
    }

}
