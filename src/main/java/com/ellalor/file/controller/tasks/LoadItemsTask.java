/*
 * Lists the children of one Box folder on a background thread behind a progress dialog and hands
 * the raw BoxItem list to the list view's onBoxFiles. The running flag, exposed through isRunning,
 * is set in onPreExecute and cleared when the task finishes or is cancelled. Callers can use it to
 * check whether a load is in progress. Failure is not reported separately; the list passed on is
 * null instead.
 */
package com.ellalor.file.controller.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.ellalor.file.activities.cloud.CloudFileListView;
import com.ellalor.file.v2.R;
import com.common.Logger;

import java.util.ArrayList;
import java.util.List;

public class LoadItemsTask extends AsyncTask<Void, Void, List<BoxItem>> {
	private final Context context;
    private final String folderId;
    private final BoxApiFolder folderApi;
    private final CloudFileListView listener;
    private volatile boolean running = false;
    private ProgressDialog progressDialog;


    public LoadItemsTask(Context context, String folderId, BoxApiFolder folderApi, CloudFileListView listener) {
        this.context = context;
        this.folderId = folderId;
        this.folderApi = folderApi;
        this.listener = listener;
    }

    /**
     * True from onPreExecute until onLoadFinished or onCancelled; volatile, so a read from any
     * thread sees the latest write.
     */
    public boolean isRunning() {
        return running;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        running = true;
        showProgress();
    }

    @Override
    protected List<BoxItem> doInBackground(Void... params) {
        List<BoxItem> items = new ArrayList<>();
        try {
            // Asks Box for only the name and modified_at fields, so code reading other fields from
            // these items should not rely on them being filled.
            BoxIteratorItems result = folderApi.getItemsRequest(folderId)
                    .setFields("name", "modified_at")
                    .send();
            for (BoxItem item : result) {
                items.add(item);
            }
        } catch (BoxException e) {
            Logger.error(e);
            // Null, not a partial list, signals the failure to the listener.
            items = null;
        }

        return items;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Logger.info("onCancelled");
        dismissProgress();
        running = false;
    }

    @Override
    protected void onPostExecute(List<BoxItem> result) {
    	onLoadFinished(result);
    }

    protected void onLoadFinished(List<BoxItem> result) {
        super.onPostExecute(result);
        Logger.info("onPostExecute");
        running = false;
        dismissProgress();

        // onBoxFiles receives null after a BoxException and an empty list for an empty folder, so
        // it must handle both.
        if (listener != null)
            listener.onBoxFiles(folderId, result);
    }

    /**
     * Public so callers can close the dialog; nulling the field makes repeat calls do nothing, and
     * dismiss errors are logged.
     */
    public void dismissProgress() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void showProgress() {
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.lbl_loading_data));
            // Back dismisses only the dialog; the load still completes and calls the listener.
            progressDialog.setCancelable(true);
            progressDialog.show();
        } catch (Exception e) {
            // Do nothing.
        }
    }
}
