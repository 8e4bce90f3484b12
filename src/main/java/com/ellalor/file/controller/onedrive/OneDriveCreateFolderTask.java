/*
 * Creates one named folder inside a given OneDrive folder by posting a new folder Item to that
 * folder's children. createFolder fires the request and then shows a progress dialog. The callback
 * clears isRunning, closes the dialog, shows a toast with the outcome and, on success, calls
 * setRefreshing on the list view. cancel closes the dialog and sets a flag that makes a later
 * success skip its toast and refresh.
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
import com.onedrive.sdk.extensions.Folder;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;

public class OneDriveCreateFolderTask {

    private final Context mContext;

    private final IOneDriveClient oneDriveClient;

    private ProgressDialog progressDialog;

    private boolean isRunning = false;
    private boolean cancel = false;
    private final CloudFileListView detailsCloudListener;

    public OneDriveCreateFolderTask(final Context context, final IOneDriveClient oneDriveClient, final CloudFileListView listener) {
        mContext = context;
        this.oneDriveClient = oneDriveClient;
        this.detailsCloudListener = listener;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void createFolder(final String folderId, final String folderName) {
        final Item folder = new Item();
        folder.name = folderName;
        // An Item with a folder facet is what makes the service create the new child as a folder
        // rather than a file.
        folder.folder = new Folder();

        final ICallback<Item> callback = new ICallback<Item>() {
            @Override
            public void success(final Item newFolder) {
                isRunning = false;
                // After cancel, the success toast and refresh are skipped; cancel has already
                // closed the dialog.
                if (!cancel) {
                    ToastHelper.show(mContext, mContext.getString(R.string.lbl_create_folder_success));
                    dismissDialog();

                    if (detailsCloudListener != null) {
                        detailsCloudListener.setRefreshing(true);
                    }
                }
            }

            @Override
            public void failure(ClientException ex) {
                // Unlike success, failure does not check the cancel flag, so its toast appears
                // even after cancel.
                isRunning = false;
                ToastHelper.show(mContext, mContext.getString(R.string.message_create_folder_failed));
                dismissDialog();
            }
        };

        isRunning = true;
        // The new folder is posted to the children collection of folderId, so it becomes a direct
        // child of that folder.
        oneDriveClient.getDrive()
                .getItems(folderId)
                .getChildren()
                .buildRequest()
                .post(folder, callback);

        // post returns before the result; the dialog opened here is closed by the callback or by
        // cancel.
        showDialog();
    }

    /**
     * cancel.
     */
    public void cancel() {
        Logger.debug("Cancel create Folder");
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
                // Dropping the reference makes repeated dismissDialog calls no-ops.
                progressDialog = null;
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    private void showDialog() {
        try {
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage(mContext.getString(R.string.message_creating_folder));
            progressDialog.setCancelable(true);
            progressDialog.show();
        } catch (Exception e) {
        }
    }
}
