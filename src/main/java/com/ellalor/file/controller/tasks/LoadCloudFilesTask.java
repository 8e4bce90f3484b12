/*
 * Fetches the children of one Box folder and passes only the subfolders, converted to
 * FileCloudInfo records, to a CloudCallback. onPreExecute signals the start through onLoadStarted.
 * doInBackground collects the raw items, or returns null on a BoxException. onItemsLoaded then
 * filters and converts them on the UI thread before calling onFoldersLoaded. No progress dialog is
 * shown here.
 */
package com.ellalor.file.controller.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.ellalor.file.activities.cloud.CloudCallback;
import com.ellalor.file.controller.models.FileCloudInfo;
import com.ellalor.file.models.actionfile.FileInfo;
import com.common.Logger;

import java.util.ArrayList;
import java.util.List;

public class LoadCloudFilesTask extends AsyncTask<Void, Void, List<BoxItem>> {
	private final Context context;
    private final String folderId;
    private final BoxApiFolder folderApi;
    private final CloudCallback listener;
    private volatile boolean running = false;

    public LoadCloudFilesTask(Context context, String folderId, BoxApiFolder folderApi, CloudCallback listener) {
        this.context = context;
        this.folderId = folderId;
        this.folderApi = folderApi;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        running = true;
        // The listener is used here without a null check, so it must be non-null even though
        // onItemsLoaded tolerates null.
        listener.onLoadStarted(folderId);
    }

    @Override
    protected List<BoxItem> doInBackground(Void... params) {
        List<BoxItem> items = new ArrayList<>();
        try {
            BoxIteratorItems result = folderApi.getItemsRequest(folderId).send();
            for (BoxItem item : result) {
                items.add(item);
            }
        } catch (BoxException e) {
            Logger.error(e);
            // Null, rather than a partial list, marks a failed request for onItemsLoaded.
            items = null;
        }

        return items;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Logger.info("onCancelled");
        running = false;
    }

    @Override
    protected void onPostExecute(List<BoxItem> result) {
    	onItemsLoaded(result);
    }

    protected void onItemsLoaded(List<BoxItem> result) {
        super.onPostExecute(result);
        Logger.info("onPostExecute");
        running = false;

        List<FileInfo> files = new ArrayList<>();

        // The result is null when loading failed.
        if (result != null) {
            for (BoxItem item : result) {
                // Only folders are kept. For children folder A, file b and folder C, the callback
                // receives two entries, A and C.
                if (item instanceof BoxFolder) {
                    FileCloudInfo fileInfo = new FileCloudInfo();
                    fileInfo.id = item.getId();
                    fileInfo.setName(item.getName());
                    // A missing or unreadable modified date is logged, and the entry is still
                    // added with modifyTime left at its default.
                    try {
                        // getTime yields epoch milliseconds.
                        fileInfo.modifyTime = item.getModifiedAt().getTime();
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                    files.add(fileInfo);
                }
            }
        }

        // A failed load and an empty folder both reach the callback as an empty list.
        if (listener != null) {
            listener.onFoldersLoaded(folderId, files);
        }
    }
}
