/*
 * Lets the user browse storage to choose files to add to favorites. createAddFileRoot builds the
 * virtual start entry with type "favorite_pick". At that root, loadFiles lists only internal
 * storage and, when one is present, the external SD card. Any deeper path is handled by
 * StorageRootLoader's normal folder listing.
 */
package com.ellalor.file.activities.main.favorites.picker;

import android.content.Context;

import com.ellalor.file.activities.browse.LoaderListener;
import com.ellalor.file.activities.main.storage.root.StorageRootLoader;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.v2.R;

import java.util.ArrayList;
import java.util.List;

public class FavoritePickLoader extends StorageRootLoader {
    public static FileInfo createAddFileRoot(Context context) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setPath("root");
        fileInfo.setName(context.getResources().getString(R.string.lbl_add_file_to_favorite));
        fileInfo.setType("favorite_pick");
        return fileInfo;
    }

    public FavoritePickLoader(Context context, LoaderListener listener) {
        super(context, listener);

    }

    @Override
    protected List<FileInfo> loadFiles() {
        List<FileInfo> files = new ArrayList<>();
        // "root" is the marker path set by createAddFileRoot.
        if(getPath().equals("root")) {
            files.add(StorageRootLoader.createInternalStorageInfo());
            if (FileUtils2.hasExternalSdCard(context))
                files.add(StorageRootLoader.createSdcardInfo(context));
        }else {
            files = super.loadFiles();
        }

        return files;
    }
}
