/*
 * Loads recycle bin entries for the file browser. The constructor configures the base FileLoader
 * through its Builder with type "recycler_bin", the listener and async loading, and keeps a
 * RecycleBinManager. loadFiles has the manager scan the v2 bin folder on external storage and
 * returns the entries it decoded. createRootItem builds the FileInfo that stands for the bin
 * itself.
 */
package com.ellalor.file.recyclebin;

import android.content.Context;
import android.os.Environment;

import com.ellalor.file.activities.browse.FileLoader;
import com.ellalor.file.activities.browse.LoaderListener;
import com.ellalor.file.filemanager.BaseApplication;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.v2.R;

import java.util.List;

public class RecycleBinLoader extends FileLoader {

    private RecycleBinManager manager;

    public static FileInfo createRootItem() {
        FileInfo info = new FileInfo();
        // The type "recycler_bin" is the same string passed to the FileLoader builder below.
        info.setPath("root");
        info.setName(BaseApplication.getAppContext().getString(R.string.lbl_recycle_bin));
        info.setType("recycler_bin");
        return info;
    }

    public RecycleBinLoader(Context context, LoaderListener listener) {
        new FileLoader.Builder(context, "recycler_bin")
                .setListener(listener)
                .setAsync(true)
                .applyTo(this);
        manager = new RecycleBinManager(context);
    }

    @Override
    protected List<FileInfo> loadFiles() {
        // Each load rescans the folder and replaces the manager's item list.
        manager.loadItems(Environment.getExternalStorageDirectory() + "/.recyclebin_toh_2/");
        return manager.getItems();
    }
}
