/*
 * Deletes a list of OneDrive items by id. The constructor sends one delete request per item while
 * a loading dialog is shown. Every request reports to one shared callback, which increments
 * countDone, and countSuccess on success, and then calls checkEndTask. When countDone equals the
 * list size, the dialog closes and setRefreshing is called on the list view. Only the
 * missing-client path shows a toast.
 */
package com.ellalor.file.controller.onedrive;

import android.app.ProgressDialog;
import android.content.Context;

import com.ellalor.file.activities.cloud.CloudFileListView;
import com.ellalor.file.models.onedrive.FileOneDrive;
import com.ellalor.file.v2.R;
import com.common.Logger;
import com.common.ToastHelper;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.IOneDriveClient;

import java.util.List;

public class OneDriveDeleteListItemsTask {

    private final Context mContext;

    private final IOneDriveClient oneDriveClient;
    private List<FileOneDrive> listItems;
    /**
     * Counts finished requests of either outcome, plus items skipped for a missing client; the
     * batch ends when it equals listItems.size().
     */
    private int countDone;
    private int countSuccess;

    private ProgressDialog progressDialog;

    private boolean isRunning = false;
    private boolean cancel = false;
    private final CloudFileListView detailsCloudListener;

    /**
     * listItems must be non-null: it is iterated here and its size is read by every callback.
     */
    public OneDriveDeleteListItemsTask(final Context context, final IOneDriveClient oneDriveClient, final List<FileOneDrive> listItems, final CloudFileListView listener) {
        mContext = context;
        this.oneDriveClient = oneDriveClient;
        this.listItems = listItems;
        this.detailsCloudListener = listener;

        showDialog();

        for (FileOneDrive item : this.listItems) {
            // Each delete runs independently, so results can arrive in any order; only the
            // counters decide when the batch has ended.
            deleteItem(item.id);
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void deleteItem(final String itemId) {
        // With no client, nothing is sent for this item; after the last item a toast is shown.
        if (oneDriveClient == null) {
            Logger.debug("oneDriveClient NULL");
            // The pre-increment counts this item before the comparison, so with three items the
            // toast and dismissal happen on the third call.
            if (++countDone == listItems.size()) {
                ToastHelper.show(mContext, mContext.getString(R.string.lbl_synchronize_failed));
                dismissDialog();
            }
        } else {
            isRunning = true;

            // A delete has no response body; the Void callback only learns whether it succeeded or
            // failed.
            oneDriveClient.getDrive()
                    .getItems(itemId)
                    .buildRequest()
                    .delete(getItemCallback());
        }
    }

    /**
     * Gets the callback counting the results of the delete requests
     *
     * @return the callback
     */
    private ICallback<Void> getItemCallback() {
        return new DefaultCallback<Void>(mContext) {
            @Override
            public void success(Void result) {
                countDone++;
                countSuccess++;
                checkEndTask();
            }

            @Override
            public void failure(ClientException ex) {
                countDone++;
                // Failed deletes still count toward completion, so the dialog closes even when
                // some items were not removed.
                checkEndTask();
            }
        };
    }

    private void checkEndTask() {
        // Example: with four items, the fourth callback closes the dialog and triggers the
        // refresh, whatever its outcome.
        if (countDone == listItems.size()) {
            isRunning = false;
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
                // Clearing the reference makes later dismissDialog calls no-ops.
                progressDialog = null;
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    private void showDialog() {
        try {
            progressDialog = new ProgressDialog(mContext);
            // Exceptions while showing the dialog are swallowed, so a failed dialog does not stop
            // the deletes already started.
            progressDialog.setMessage(mContext.getString(R.string.lbl_loading_data));
            progressDialog.setCancelable(true);
            progressDialog.show();
        } catch (Exception e) {
        }
    }
}
