/*
 * Renames one OneDrive item by PATCHing an Item whose only field set is its name. renameItem sends
 * the request and then shows a progress dialog. On success, unless the task was cancelled, it
 * shows a success toast, closes the dialog and asks the list view to refresh. On failure it shows
 * a failure toast and closes the dialog. cancel closes the dialog and sets flags.
 */
package com.ellalor.file.controller.onedrive;

import android.app.ProgressDialog;
import android.content.Context;

import com.ellalor.file.activities.cloud.CloudFileListView;
import com.ellalor.file.v2.R;
import com.common.Logger;
import com.common.ToastHelper;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;

public class OneDriveRenameItemTask {
    private final Context mContext;
    private final IOneDriveClient oneDriveClient;
    private final CloudFileListView detailsCloudListener;
    private ProgressDialog progressDialog;
    private boolean isRunning = false, cancel = false;

    public boolean isRunning() {
        return isRunning;
    }

    public OneDriveRenameItemTask(Context context, IOneDriveClient client, CloudFileListView listener) {
        mContext = context;
        this.oneDriveClient = client;
        this.detailsCloudListener = listener;
    }

    /**
     * oneDriveClient must be non-null, otherwise the request chain below throws a
     * NullPointerException.
     */
    public void renameItem(final String itemId, final String itemName) {

        isRunning = true;
        // Only name is set, so the PATCH changes the name and leaves the parent unchanged.
        Item renameItem = new Item();
        renameItem.name = itemName;
        final ICallback<Item> iCallback = new ICallback<Item>() {
            @Override
            public void success(Item item) {
                isRunning = false;
                // After cancel the success path does nothing further, since cancel has already
                // closed the dialog.
                if (!cancel) {
                    ToastHelper.show(mContext, mContext.getString(R.string.message_rename_success));
                    dismissDialog();
                    if (detailsCloudListener != null)
                        detailsCloudListener.setRefreshing(true);
                }
            }

            @Override
            public void failure(ClientException error) {

                // This branch does not look at cancel, so the failure toast appears even after
                // cancel.
                isRunning = false;
                ToastHelper.show(mContext, mContext.getString(R.string.message_rename_failed));
                dismissDialog();

            }
        };
        this.oneDriveClient
                .getDrive()
                .getItems(itemId)
                .buildRequest()
                .patch(renameItem, iCallback);
        // The dialog is shown after the asynchronous request is sent, and a callback then closes
        // it.
        showDialog();

    }

    public void cancel() {
        Logger.debug("Cancel create Folder");
        dismissDialog();
        this.isRunning = false;
        this.cancel = true;
    }

    /**
     * Repeated calls are harmless because the field is nulled after the first one. Errors from
     * dismiss are logged.
     */
    public void dismissDialog() {
        try {
            if (this.progressDialog != null) {
                if (this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
                this.progressDialog = null;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void showDialog() {
        try {
            this.progressDialog = new ProgressDialog(mContext);
            this.progressDialog.setMessage(mContext.getString(R.string.message_processing));
            this.progressDialog.setCancelable(true);
            this.progressDialog.show();
        } catch (Exception e) {
        }
    }
}
