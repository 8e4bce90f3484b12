/*
 * Copies a list of Box items into one target folder on a background thread, showing a progress
 * dialog meanwhile and a summary toast at the end. onPreExecute resets the counters and opens the
 * dialog on the UI thread. doInBackground sends one copy request per item and tallies the outcome.
 * onPostExecute hands off to onCopyFinished, which closes the dialog, shows the counts and asks
 * the list view to refresh. If the task is cancelled, onCancelled only closes the dialog, so no
 * toast or refresh happens.
 */
package com.ellalor.file.controller.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.ellalor.file.activities.cloud.CloudFileListView;
import com.ellalor.file.util.TextHelper;
import com.ellalor.file.v2.R;
import com.common.Logger;
import com.common.ToastHelper;

import java.util.List;

public class CopyItemsTask extends AsyncTask<String, Void, Void> {
	private final Context context;
    private final BoxApiFolder folderApi;
    private final BoxApiFile fileApi;
    private final CloudFileListView listener;
    private volatile boolean running = false;
    private ProgressDialog progressDialog;
    private String targetFolderId;
    private List<BoxItem> items;
    /**
     * Tallies for the current run: reset in onPreExecute, filled in doInBackground and read in
     * onCopyFinished to build the result message.
     */
    private int successCount, failCount;

    public CopyItemsTask(Context context, String targetFolderId, List<BoxItem> items, BoxApiFolder folderApi, BoxApiFile fileApi, CloudFileListView listener) {
        this.context = context;
        this.folderApi = folderApi;
        this.fileApi = fileApi;
        this.listener = listener;
        this.targetFolderId = targetFolderId;
        this.items = items;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        running = true;
        successCount = 0;
        failCount = 0;
        showProgress();
    }

    @Override
    protected Void doInBackground(String... strings) {
        // Each item is copied inside its own try, so one failure does not stop the rest. With
        // three items where the second throws, the run ends with successCount 2 and failCount 1.
        for (BoxItem item : items) {
            // Make calls to Box.
            try {
                // Folders go through the folder API; every other item type is sent to the file
                // API.
                if (item instanceof BoxFolder) {
                    folderApi.getCopyRequest(item.getId(), targetFolderId).send();
                } else {
                    fileApi.getCopyRequest(item.getId(), targetFolderId).send();
                }
                successCount ++;
            } catch (BoxException e) {
                failCount ++;
                Logger.error(e);
            }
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
    	onCopyFinished(result);
    }

    protected void onCopyFinished(Void result) {
        super.onPostExecute(result);
        Logger.info("onPostExecute");
        running = false;
        dismissProgress();

        // TextHelper picks the message wording from the two tallies.
        ToastHelper.show(context, TextHelper.getCopyResultMessage(context, successCount, failCount));

        // The refresh is requested even when every copy failed.
        if (listener != null)
            listener.setRefreshing(true);
    }

    /**
     * Public so callers can close the dialog themselves. Nulling the field makes repeated calls do
     * nothing, and any exception while dismissing is logged rather than thrown.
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
            progressDialog.setMessage(context.getString(R.string.txt_copying));
            // Back dismisses only the dialog; nothing here cancels the task, so copying carries
            // on.
            progressDialog.setCancelable(true);
            progressDialog.show();
        } catch (Exception e) {
            // Do nothing.
        }
    }
}
