/*
 * Lists a Dropbox folder in the background and reports only its subfolders to a CloudCallback as
 * FileInfo items. The folder path comes from the constructor, not from execute. onLoadStarted
 * fires before the work begins. On the main thread, deliverResult then calls either onLoadFailed
 * with the error message or onFoldersLoaded.
 */
package com.ellalor.file.controller.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.ellalor.file.activities.cloud.CloudCallback;
import com.ellalor.file.controller.models.FileCloudInfo;
import com.ellalor.file.models.actionfile.FileInfo;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.util.ArrayList;
import java.util.List;

public class FolderListTask extends AsyncTask<String, Void, ListFolderResult> {
    private volatile boolean running = false;
    private final Context context;
    private final DbxClientV2 client;
    private final CloudCallback callback;
    private Exception error;
    private String path;

    public FolderListTask(Context _context, String path, DbxClientV2 _client, CloudCallback _callback) {
        context = _context;
        client = _client;
        callback = _callback;
        this.path = path;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        running = true;
        if (callback != null)
            callback.onLoadStarted(path);
    }

    @Override
    protected ListFolderResult doInBackground(String... params) {
        ListFolderResult result = null;
        try {
            result = client.files().listFolder(path);
            List<Metadata> entries = new ArrayList<>(result.getEntries());
            // A listing can arrive in pages. Each page's cursor fetches the next until getHasMore
            // is false, so entries ends up holding every page in order.
            while (result.getHasMore()) {
                result = client.files().listFolderContinue(result.getCursor());
                entries.addAll(result.getEntries());
            }
            // The merged result carries the last cursor and hasMore false, so it reads as one
            // complete page.
            result = new ListFolderResult(entries, result.getCursor(), false);
        } catch (DbxException e) {
            this.error = e;
        }
        return result;
    }


    @Override
    protected void onCancelled() {
        super.onCancelled();
        running = false;
    }

    @Override
    protected void onPostExecute(ListFolderResult result) {
        deliverResult(result);
    }

    protected void deliverResult(ListFolderResult result) {
        super.onPostExecute(result);
        running = false;
        if (error != null)
            callback.onLoadFailed(path, error.getMessage());
        else {
            List<FileInfo> folders = new ArrayList<>();
            for (Metadata metaData : result.getEntries()) {
                // Files are dropped here. Only FolderMetadata entries become FileCloudInfo items,
                // each keyed by its display path.
                if (metaData instanceof FolderMetadata) {
                    FileCloudInfo info = new FileCloudInfo();
                    info.id = metaData.getPathDisplay();
                    // No time is read from the metadata, so -1 is stored instead.
                    info.modifyTime = -1;
                    info.setName(metaData.getName());
                    folders.add(info);
                }
            }
            callback.onFoldersLoaded(path, folders);
        }
    }
}
