/*
 * Renames one Box file or folder to the name passed as the first execute argument, on a background
 * thread behind a progress dialog. doInBackground records a BoxException in lastError.
 * onPreExecute clears that field and onRenameFinished reads it on the UI thread to choose the
 * toast. Only a successful rename asks the list view to refresh. A cancelled task only closes the
 * dialog.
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

public class RenameItemTask extends AsyncTask<String, Void, Void> {
	private final Context context;
    private final BoxApiFolder folderApi;
    private final BoxApiFile fileApi;
    private final CloudFileListView listener;
    private volatile boolean running = false;
    private ProgressDialog progressDialog;
    private BoxItem item;

    /**
     * Null after a run means the rename request raised no BoxException.
     */
    private BoxException lastError;

    public RenameItemTask(Context context, BoxItem item, BoxApiFolder folderApi, BoxApiFile fileApi, CloudFileListView listener) {
        this.context = context;
        this.folderApi = folderApi;
        this.fileApi = fileApi;
        this.item = item;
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
        // The first execute argument is the new name for either kind of item. execute must be
        // given at least one argument or this index throws.
        String folderName = strings[0];
        try {
            // An item that is neither BoxFolder nor BoxFile sends no request and leaves lastError
            // null, so it is reported as renamed.
            if (item instanceof BoxFolder) {
                folderApi.getRenameRequest(item.getId(), folderName).send();
            } else if (item instanceof BoxFile) {
                fileApi.getRenameRequest(item.getId(), folderName).send();
            }
        } catch (BoxException e) {
            lastError = e;
            e.printStackTrace();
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
    	onRenameFinished(result);
    }

    protected void onRenameFinished(Void result) {
        Logger.info("onPostExecute");
        running = false;
        dismissProgress();

        // The refresh is requested only on success, so a failed rename leaves the list untouched.
        if (lastError == null) {
        	ToastHelper.show(context, context.getString(R.string.message_rename_success));

            if (listener != null) {
                listener.setRefreshing(true);
            }
        } else {
        	ToastHelper.show(context, context.getString(R.string.message_rename_failed));
        }
    }

    /**
     * Public so callers can close the dialog; the null check and reset make repeated calls
     * harmless, and dismiss errors are logged.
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
            progressDialog.setMessage(context.getString(R.string.message_processing));
            // Back dismisses only the dialog; the rename request still completes.
            progressDialog.setCancelable(true);
            progressDialog.show();
        } catch (Exception e) {
            // Do nothing.
        }
    }
}
