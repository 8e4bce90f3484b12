/*
 * Moves a list of Box items into one target folder on a background thread behind a progress
 * dialog, then shows a summary toast and asks the list view to refresh. onPreExecute resets the
 * success and failure counters on the UI thread. doInBackground sends one move request per item
 * and tallies each result. onMoveFinished reads the counters after the dialog is closed.
 * Cancellation goes to onCancelled, which only closes the dialog.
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

public class MoveItemsTask extends AsyncTask<String, Void, Void> {
	private final Context context;
    private final BoxApiFolder folderApi;
    private final BoxApiFile fileApi;
    private final CloudFileListView listener;
    private volatile boolean running = false;
    private ProgressDialog progressDialog;
    private String targetFolderId;
    private List<BoxItem> items;
    /**
     * Per-run tallies: zeroed in onPreExecute, filled in doInBackground, read in onMoveFinished.
     */
    private int failCount, successCount;

    public MoveItemsTask(Context context, String targetFolderId, List<BoxItem> items, BoxApiFolder folderApi, BoxApiFile fileApi, CloudFileListView listener) {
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

        // Each move has its own try, so a failure is counted and the loop continues. Four items
        // with one rejected end as successCount 3 and failCount 1.
        for (BoxItem item : items) {
            try {
                // Folders use the folder API; any other item type goes to the file API.
                if (item instanceof BoxFolder) {
                    folderApi.getMoveRequest(item.getId(), targetFolderId).send();
                } else {
                    fileApi.getMoveRequest(item.getId(), targetFolderId).send();
                }
                successCount ++;
            } catch (BoxException e) {
                Logger.error(e);
                failCount ++;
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
    	onMoveFinished(result);
    }

    protected void onMoveFinished(Void result) {
        super.onPostExecute(result);
        Logger.info("onPostExecute");
        running = false;
        dismissProgress();

        // TextHelper turns the two counts into the message text.
        ToastHelper.show(context, TextHelper.getMoveResultMessage(context, successCount, failCount));
        // The refresh is requested even when no item moved.
        if (listener != null)
            listener.setRefreshing(true);
    }

    /**
     * Public so callers can close the dialog; repeated calls do nothing once the field is null,
     * and exceptions are logged.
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
            progressDialog.setMessage(context.getString(R.string.message_moving));
            // Back dismisses only the dialog; the moves keep running.
            progressDialog.setCancelable(true);
            progressDialog.show();
        } catch (Exception e) {
            // Do nothing.
        }
    }
}
