/*
 * Deletes a list of Box files and folders on a background thread behind a progress dialog, then
 * shows one success or failure toast and asks the list view to refresh. doInBackground stores a
 * BoxException in lastError. onPreExecute clears that field and onDeleteFinished reads it on the
 * UI thread. Unlike the copy and move tasks there is no per-item count, so the message reports one
 * outcome for the whole list.
 */
package com.ellalor.file.controller.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.ellalor.file.activities.cloud.CloudFileListView;
import com.ellalor.file.v2.R;
import com.common.Logger;
import com.common.ToastHelper;

import java.util.List;

public class DeleteItemsTask extends AsyncTask<String, Void, Void> {
	private final Context context;
    private final BoxApiFolder folderApi;
    private final BoxApiFile fileApi;
    private final CloudFileListView listener;
    private volatile boolean running = false;
    private ProgressDialog progressDialog;
    private List<BoxItem> items;

    /**
     * Holds the exception that stopped the loop; null after a run means every request was sent
     * without error.
     */
    private Exception lastError;

    public DeleteItemsTask(Context context, BoxApiFolder folderApi, BoxApiFile fileApi, List<BoxItem> items, CloudFileListView listener) {
        this.context = context;
        this.folderApi = folderApi;
        this.fileApi = fileApi;
        this.items = items;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        running = true;
        lastError = null;
        showProgress();
    }

    @Override
    protected Void doInBackground(String... strings) {
        // Make calls to Box.
        try {
            for (BoxItem item : items) {
                // Items that are neither BoxFolder nor BoxFile are skipped without counting as an
                // error.
                if (item instanceof BoxFolder) {
                    folderApi.getDeleteRequest(item.getId()).send();
                } else if (item instanceof BoxFile) {
                    fileApi.getDeleteRequest(item.getId()).send();
                }
            }
        } catch (BoxException e) {
        	lastError = e;
            Logger.error(e);
        }

        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Logger.info("onCancelled");
        dismissProgress();
        running = false;
    }

    @Override
    protected void onPostExecute(Void result) {
    	onDeleteFinished(result);
    }

    protected void onDeleteFinished(Void result) {
        super.onPostExecute(result);
        Logger.info("onPostExecute");
        running = false;
        dismissProgress();

        if (lastError == null) {
            ToastHelper.show(context, context.getString(R.string.txt_delete_success));
        } else {
            ToastHelper.show(context, context.getString(R.string.message_delete_failed));
        }

        // Refresh is requested on both outcomes, which also picks up any items deleted before a
        // failure.
        if (listener != null)
            listener.setRefreshing(true);
    }

    /**
     * Public so callers can close the dialog; the null check and reset make repeated calls do
     * nothing, and exceptions are logged.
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
            // Back dismisses only the dialog; deletion continues in the background.
            progressDialog.setCancelable(true);
            progressDialog.show();
        } catch (Exception e) {
            // Do nothing.
        }
    }
}
