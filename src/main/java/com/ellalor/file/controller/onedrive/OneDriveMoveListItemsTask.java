/*
 * Moves a list of OneDrive items into one parent folder. The constructor shows a progress dialog
 * and then sends one PATCH per item at once; each PATCH sets only the item's parentReference.
 * Every callback counts the item as done, and successes also count as succeeded. checkEndTask
 * fires when the done count reaches the list size: it shows a summary toast, closes the dialog and
 * asks the list view to refresh. cancel closes the dialog and sets flags.
 */
package com.ellalor.file.controller.onedrive;

import android.app.ProgressDialog;
import android.content.Context;

import com.ellalor.file.activities.cloud.CloudFileListView;
import com.ellalor.file.util.TextHelper;
import com.ellalor.file.v2.R;
import com.common.Logger;
import com.common.ToastHelper;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.ItemReference;

import java.util.List;

public class OneDriveMoveListItemsTask {
    private final Context mContext;
    private final IOneDriveClient oneDriveClient;
    private List<String> listItems;
    private String parentId;
    private final CloudFileListView detailsCloudListener;
    private ProgressDialog progressDialog;
    private boolean isRunning = false, cancel = false;
    /**
     * countDone counts finished items, whether they succeeded or failed, and countSuccess counts
     * only successes. Example: with 3 items and 2 successes, the toast gets 2 moved and 3 - 2 = 1
     * failed.
     */
    private int countDone, countSuccess;

    public boolean isRunning() {
        return isRunning;
    }

    public OneDriveMoveListItemsTask(Context context, IOneDriveClient oneDriveClient, String parentId, List<String> listItems, CloudFileListView listener) {
        mContext = context;
        this.oneDriveClient = oneDriveClient;
        this.listItems = listItems;
        this.parentId = parentId;
        this.detailsCloudListener = listener;
        // The dialog is created before any request starts, so the last callback can dismiss it.
        showDialog();
        for (String item : this.listItems) {
            moveItem(item);
        }
    }

    public void moveItem(final String itemId) {
        if (oneDriveClient == null) {
            Logger.debug("oneDriveClient NULL");
            // Because oneDriveClient is final, either every item takes this path or none does.
            // When all do, the toast and dismissal happen once, on the last item.
            if (++countDone == listItems.size()) {
                ToastHelper.show(mContext, mContext.getString(R.string.lbl_synchronize_failed));
                dismissDialog();
            }
            return;
        }
        isRunning = true;
        // Only parentReference is filled in, so the PATCH changes the item's parent and leaves its
        // name unchanged.
        ItemReference itemReference = new ItemReference();
        itemReference.id = parentId;
        Item renameItem = new Item();
        renameItem.parentReference = itemReference;
        final ICallback<Item> iCallback = getItemCallback();
        this.oneDriveClient
                .getDrive()
                .getItems(itemId)
                .buildRequest()
                .patch(renameItem, iCallback);

    }

    private ICallback<Item> getItemCallback() {
        return new DefaultCallback<Item>(mContext) {
            @Override
            public void success(Item item) {
                countDone++;
                countSuccess++;
                checkEndTask();
            }

            @Override
            public void failure(ClientException error) {
                countDone++;
                checkEndTask();
            }
        };
    }

    private void checkEndTask() {
        // The equality test makes the final steps run once, when the last outstanding callback
        // arrives, in whatever order the callbacks complete.
        if (countDone == listItems.size()) {
            isRunning = false;
            ToastHelper.show(mContext, TextHelper.getMoveResultMessage(mContext, countSuccess, countDone - countSuccess));
            dismissDialog();
            if (detailsCloudListener != null)
                detailsCloudListener.setRefreshing(true);
        }
    }

    public void cancel() {
        Logger.debug("Cancel OneDriveListFilesTask");
        dismissDialog();
        this.isRunning = false;
        this.cancel = true;
    }

    /**
     * Can be called repeatedly: the first call nulls the field, so later calls do nothing. Errors
     * from dismiss are logged rather than thrown.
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

    /**
     * Any exception while creating or showing the dialog is ignored, and progressDialog may keep
     * an instance that was never shown.
     */
    private void showDialog() {
        try {
            this.progressDialog = new ProgressDialog(mContext);
            this.progressDialog.setMessage(mContext.getString(R.string.message_moving));
            this.progressDialog.setCancelable(true);
            this.progressDialog.show();
        } catch (Exception e) {
        }
    }
}
