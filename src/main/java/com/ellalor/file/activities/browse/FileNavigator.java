/*
 * Drives browsing. open picks a FileLoader subclass from the FileInfo type, records the location
 * on a history stack, sets the view title and starts loading. As the loader's LoaderListener, it
 * turns load callbacks into NavigatorView calls and reads results back through currentFiles.
 * reload and goBack reopen the top of the history without pushing, and PathBar reads the same
 * stack to build its breadcrumb.
 */
package com.ellalor.file.activities.browse;

import android.content.Context;

import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.v2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class FileNavigator implements LoaderListener {

    private NavigatorView view;
    private Context context;
    /**
     * The last element is the current location, and every lookup in this class reads it with
     * lastElement.
     */
    private Stack<FileInfo> history = new Stack<>();

    private FileLoader loader;

    public FileNavigator(Context context, NavigatorView view) {

        this.context = context;
        this.view = view;

    }

    public void open(FileInfo fileInfo, boolean addToHistory) {

        // A new loader is created only when none exists or its type differs from the requested
        // one. Same-type navigation reuses the loader and only changes its path.
        if(loader == null || !loader.getType().equals(fileInfo.getType())) {

            // Initialize loader
            switch (fileInfo.getType()) {

                case "image":
                    loader = new com.ellalor.file.activities.main.media.image.ImageFolderLoader(context, this);
                    break;

                case "audio":
                    loader = new com.ellalor.file.activities.main.audio.list.AudioFileLoader(context, this);
                    break;

                case "video":
                    loader = new com.ellalor.file.activities.main.videos.VideoFilesLoader(context, this);
                    break;

                case "document":
                    loader = new com.ellalor.file.activities.main.documents.picker.DocumentFileLoader(context, this);
                    break;

                case "app":
                    loader = new com.ellalor.file.activities.main.apk.app.AppFileLoader(context, this);
                    break;

                case "file":
                    loader = new com.ellalor.file.activities.main.storage.root.StorageRootLoader(context, this);
                    break;

                case "file_recent":
                    loader = new com.ellalor.file.activities.main.recentfiles.RecentFilesLoader(context, this);
                    break;

                case "favorite":
                    loader = new com.ellalor.file.activities.main.favorites.picker.FavoriteFileLoader(context, this);
                    break;

                case "compress":
                    loader = new com.ellalor.file.activities.main.compress.CompressFileLoader(context, this);
                    break;

                case "file_large":
                    loader = new com.ellalor.file.activities.main.largefiles.LargeFilesLoader(context, this);
                    break;

                case "favorite_pick":
                    loader = new com.ellalor.file.activities.main.favorites.picker.FavoritePickLoader(context, this);
                    break;

                case "recycler_bin":
                    loader = new com.ellalor.file.recyclebin.RecycleBinLoader(context, this);
                    break;

                // Type file and any type not listed above, including folder, use
                // StorageRootLoader.
                default:
                    loader = new com.ellalor.file.activities.main.storage.root.StorageRootLoader(context, this);
                    break;

            }

        }

        // The entry is pushed before load so that currentFiles, which reads the top of the
        // history, sees the new location when onLoadEnd fires synchronously.
        if(addToHistory)
            history.push(fileInfo);

        loader.setPath(fileInfo.getPath());

        String title = fileInfo.getName();

        if(fileInfo.getType().equals("folder")) {

            // Only folder entries get special titles: the internal storage root and the SD card
            // root get localized labels, and every other location keeps its own name.
            if(FileUtils2.getExternalStoragePath().equals(fileInfo.getPath())) {

                title = context.getString(R.string.txt_internal_storage);

            } else if(FileUtils2.hasExternalSdCard(context) && FileUtils2.getExternalSdCardPath(context).equals(fileInfo.getPath())) {

                title = context.getString(R.string.txt_sdcard);

            }

        }

        view.setTitle(title);
        loader.load();

    }

    public void reload() {

        // History must not be empty, because Stack.lastElement throws on an empty stack.
        open(history.lastElement(), false);

    }

    public boolean goBack() {

        boolean hasNext = false;

        // Example: with history [root, A, B], B is popped, A is reopened and true is returned.
        // With [root] alone, nothing changes and false is returned.
        if(history.size() > 1) {


            history.pop();
            open(history.lastElement(), false);

            hasNext = history.size() > 0;

        }

        return hasNext;

    }

    @Override
    public void onLoadStart() {

        view.showLoading();

    }

    @Override
    public void onLoadEnd() {

        // A null or empty result shows the no-files message instead of an empty list.
        if(currentFiles() == null || currentFiles().isEmpty())
            view.showEmptyMessage(context.getString(R.string.txt_no_files));
        else
            view.showFiles(currentFiles());

    }

    @Override
    public void appendFiles(List<FileInfo> files) {

        view.appendFiles(files);

    }

    public List<FileInfo> currentFiles() {

        // Falls back to a new empty list when no loader exists or nothing has been opened yet.
        return (loader != null && history != null && !history.isEmpty()) ? loader.getFiles(history.lastElement().getPath()) : new ArrayList<>();

    }

    public String currentType() {

        return (loader == null) ? "NONE_DEFINE" : loader.getType();

    }

    public FileInfo currentFolder() {

        // Returns a blank FileInfo rather than null when nothing has been opened.
        return (history != null && !history.isEmpty()) ? history.lastElement() : new FileInfo();

    }

    public Stack<FileInfo> getHistory() {

        return (history == null) ? new Stack<FileInfo>() : history;

    }

    public FileLoader getLoader() {

        return loader;

    }

}
