/*
 * Copies a list of OneDrive items into one parent folder. The constructor sends every copy request
 * while a progress dialog is shown. Each request reports to one shared callback, which bumps the
 * countDone and countSuccess counters and calls checkEndTask. Once countDone reaches the list
 * size, the task shows a toast with the success and failure counts, closes the dialog and calls
 * setRefreshing on the list view. Items skipped for a missing client are counted the same way, so
 * the end check still fires.
 */
package com.ellalor.file.controller.onedrive;

import android.app.ProgressDialog;
import android.content.Context;

import com.ellalor.file.activities.cloud.CloudFileListView;
import com.ellalor.file.util.TextHelper;
import com.ellalor.file.models.onedrive.FileOneDrive;
import com.ellalor.file.v2.R;
import com.common.Logger;
import com.common.ToastHelper;
import com.onedrive.sdk.concurrency.AsyncMonitor;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.ItemReference;

import java.util.List;

public class OneDriveCopyListItemsTask {

    private final Context mContext;

    private final IOneDriveClient oneDriveClient;
    private List<FileOneDrive> listItems;
    private String parentId;
    /**
     * Counts finished requests of either outcome; comparing it with listItems.size() is how the
     * end of the batch is detected.
     */
    private int countDone;
    /**
     * Counts only the copies that succeeded; countDone minus this gives the failure count shown in
     * the final toast.
     */
    private int countSuccess;

    private ProgressDialog progressDialog;

    private boolean isRunning = false;
    private boolean cancel = false;
    private final CloudFileListView detailsCloudListener;

    public OneDriveCopyListItemsTask(final Context context, final IOneDriveClient oneDriveClient, final String parentId, final List<FileOneDrive> listItems, final CloudFileListView listener) {
        mContext = context;
        this.oneDriveClient = oneDriveClient;
        this.listItems = listItems;
        this.parentId = parentId;
        this.detailsCloudListener = listener;

        // The dialog is opened before the loop so it is visible while the asynchronous requests
        // are in flight; checkEndTask closes it.
        showDialog();

        for (FileOneDrive item : this.listItems) {
            copyItem(item);
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void copyItem(final FileOneDrive item) {
        // With no client, nothing is sent for this item; a toast is shown and it counts as failed.
        if (oneDriveClient == null) {
            Logger.debug("oneDriveClient NULL");
            ToastHelper.show(mContext, mContext.getString(R.string.lbl_synchronize_failed));
            countDone++;
            checkEndTask();
        } else {
            isRunning = true;

            ItemReference reference = new ItemReference();
            // Every item is copied under the same parent folder id and keeps its current name.
            reference.id = parentId;

            // post only queues the request; the outcome arrives later through getItemCallback.
            oneDriveClient.getDrive()
                    .getItems(item.id)
                    .getCopy(item.name, reference)
                    .buildRequest()
                    .post(getItemCallback());
        }
    }

    /**
     * Gets the callback counting the results of the copy requests
     *
     * @return the callback
     */
    private ICallback<AsyncMonitor<Item>> getItemCallback() {
        return new DefaultCallback<AsyncMonitor<Item>>(mContext) {

            // Counts as a success as soon as the callback delivers the copy monitor; the monitor's
            // progress is not polled here.
            @Override
            public void success(AsyncMonitor<Item> item) {
                countDone++;
                countSuccess++;
                checkEndTask();
            }

            // Overrides the default failure without calling it, so the error is not logged; it
            // only counts toward the total.
            @Override
            public void failure(ClientException ex) {
                countDone++;
                checkEndTask();
            }
        };
    }

    private void checkEndTask() {
        // Example: three items with two successes and one failure give countDone 3 and
        // countSuccess 2, so the toast reports two copied and one failed.
        if (countDone == listItems.size()) {
            isRunning = false;
            ToastHelper.show(mContext, TextHelper.getCopyResultMessage(mContext, countSuccess, countDone - countSuccess));

            dismissDialog();

            if (detailsCloudListener != null) {
                detailsCloudListener.setRefreshing(true);
            }
        }
    }

    /**
     * cancel.
     */
    public void cancel() {
        Logger.debug("Cancel OneDriveListFilesTask");
        dismissDialog();

        isRunning = false;
        cancel = true;
    }

    public void dismissDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Clearing the reference makes later dismissDialog calls, from cancel or the end
                // check, no-ops.
                progressDialog = null;
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    private void showDialog() {
        try {
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage(mContext.getString(R.string.txt_copying));
            // Exceptions while building or showing the dialog are swallowed; dismissDialog copes
            // with a dialog that is set but not showing.
            progressDialog.setCancelable(true);
            progressDialog.show();
        } catch (Exception e) {
        }
    }
}
