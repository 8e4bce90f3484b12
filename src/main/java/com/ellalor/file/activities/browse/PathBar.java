/*
 * Manages the breadcrumb bar above the file list: a horizontal RecyclerView of path items plus
 * home and back-to-parent buttons whose clicks go to a PathListener. updatePath rebuilds the
 * breadcrumbs from the top of the FileNavigator's history. It expands folder paths into each
 * parent up to a storage root and pairs media categories with the entry below them. The first
 * breadcrumb is then renamed to a category or storage label. showPathBar and hidePathBar switch
 * the bar's scrolling behaviour inside the app bar.
 */
package com.ellalor.file.activities.browse;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.ellalor.file.activities.cloud.adapter.PathAdapter;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.util.FileViewHelper;
import com.ellalor.file.v2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class PathBar {

    private View pathView;
    private AppBarLayout appBar;
    private RecyclerView recyclerView;
    private ImageView homeButton, backButton;
    private PathAdapter adapter;
    private List<FileInfo> pathItems;
    private PathListener listener;
    private Activity activity;
    private FileNavigator navigator;

    public PathBar(Activity activity, PathListener listener, View parent, FileNavigator navigator) {

        this.activity = activity;
        this.appBar = parent.findViewById(R.id.appbar_current_path);
        this.pathView = parent.findViewById(R.id.current_path);
        this.listener = listener;
        this.navigator = navigator;

        homeButton = pathView.findViewById(R.id.button_home);
        backButton = pathView.findViewById(R.id.button_back_parent);
        recyclerView = pathView.findViewById(R.id.list_folder);

        pathItems = new ArrayList<>();
        adapter = new PathAdapter(pathItems, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // pathItems is read as a field, so this sees the list most recently built by
                // updatePath. The last breadcrumb is the current location, so tapping it does
                // nothing.
                if (which != pathItems.size() - 1)
                    listener.openPathItem(pathItems.get(which));

            }

        });

        homeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                listener.goHome();

            }

        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // With one breadcrumb or none there is no parent, so the button goes home.
                // Otherwise it opens the second-to-last breadcrumb; for example, [Root, DCIM,
                // Camera] opens DCIM.
                if(pathItems == null || pathItems.size() <= 1)
                    listener.goHome();
                else
                    listener.openPathItem(pathItems.get(pathItems.size() - 2));

            }

        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);

    }

    /**
     * Must be called after the navigator's history changes; it returns early, leaving the old
     * breadcrumbs, when the history is empty or its top is null.
     */
    void updatePath() {

        Stack<FileInfo> history = navigator.getHistory();

        if(history == null || history.isEmpty())
            return;

        FileInfo currentItem = history.lastElement();

        if(currentItem == null)
            return;

        // A fresh list is built each time and handed to the adapter through setItems.
        pathItems = new ArrayList<>();

        // An entry with no path has no breadcrumb, so the list is hidden.
        if(history.isEmpty() || currentItem .getPath() == null || currentItem.getPath().isEmpty()) {

            recyclerView.setVisibility(View.GONE);

        } else {

            recyclerView.setVisibility(View.VISIBLE);

            switch (currentItem.getType()) {

                case "folder":
                    pathItems.add(currentItem);
                    // Example: with internal root R and current folder R/DCIM/Camera, the loop
                    // prepends R/DCIM and then R and stops, giving [R, R/DCIM, R/DCIM/Camera].
                    // Case-insensitive comparison and a null or empty parent also end the walk at
                    // the filesystem top.
                    File file = new File(currentItem.getPath());

                    String internalStoragePath = FileUtils2.getExternalStoragePath();
                    String sdCardPath = FileUtils2.hasExternalSdCard(activity) ? FileUtils2.getExternalSdCardPath(activity) : "";

                    // Walk up to the storage root, prepending each parent folder
                    while (!internalStoragePath.equalsIgnoreCase(file.getPath())
                            && !(sdCardPath != null && sdCardPath.equalsIgnoreCase(file.getPath()))
                            && (file.getParent() != null && !file.getParent().isEmpty())) {
                        file = new File(file.getParent());
                        FileInfo fileInfo = new FileInfo(file.getPath(), file.getName());
                        fileInfo.setType("folder");
                        fileInfo.isDirectory = file.isDirectory();
                        pathItems.add(0, fileInfo);
                    }

                    break;

                case "image": case "audio": case "video":
                    pathItems.add(currentItem);
                    // For a media category whose path is not root, the history entry below it is
                    // shown in front as its parent breadcrumb.
                    if(!"root".equalsIgnoreCase(currentItem.getPath())) {
                        pathItems.add(0, history.get(history.size() - 2));
                    }
                    break;

                default:
                    pathItems.add(currentItem);
                    break;

            }

            // Only the first breadcrumb is renamed. setTitleFor changes the FileInfo in place, so
            // the shared history entry is renamed when that breadcrumb came straight from the
            // history.
            setTitleFor(pathItems.get(0));

            adapter.setItems(pathItems);
            // Scrolls to the last breadcrumb so the current location is visible on long paths.
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);

        }

    }

    public void showPathBar() {
        FileViewHelper.enableScrolling(appBar, pathView);
    }

    public void hidePathBar() {
        FileViewHelper.disableScrolling(appBar, pathView);
        // Also expands the app bar without animation so the bar is not left scrolled off screen.
        appBar.setExpanded(true, false);
    }

    /**
     * Overwrites the name of the given FileInfo with a localized label for its type. Types not
     * listed keep their existing name.
     */
    private void setTitleFor(FileInfo fileInfo) {

        switch (fileInfo.getType()) {
            case "image":
                fileInfo.setName(activity.getString(R.string.txt_images));
                break;

            case "audio":
                fileInfo.setName(activity.getString(R.string.txt_audios));
                break;

            case "video":
                fileInfo.setName(activity.getString(R.string.txt_videos));
                break;

            case "document":
                fileInfo.setName(activity.getString(R.string.txt_documents));
                break;

            case "app":
                fileInfo.setName(activity.getString(R.string.txt_apps));
                break;

            case "folder":
                // A folder inside external storage is labelled as the SD card only when one is
                // present; any other folder is labelled as internal storage.
                if(FileUtils2.hasExternalSdCard(activity) && FileUtils2.isInExternalStorage(activity, fileInfo.getPath()))
                    fileInfo.setName(activity.getString(R.string.txt_sdcard));
                else
                    fileInfo.setName(activity.getString(R.string.txt_internal_storage));
                break;

            case "compress":
                fileInfo.setName(activity.getString(R.string.lbl_compress));
                break;

            case "favorite":
                fileInfo.setName(activity.getString(R.string.lbl_favorites));
                break;

            case "recycler_bin":
                fileInfo.setName(activity.getString(R.string.lbl_recycle_bin));
                break;

            case "file_recent":
                fileInfo.setName(activity.getString(R.string.txt_recent));
                break;

            case "file_large":
                fileInfo.setName(activity.getString(R.string.txt_large_file));
                break;
        }

    }

}
