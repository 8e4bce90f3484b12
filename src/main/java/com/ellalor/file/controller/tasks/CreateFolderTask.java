/*
 * Creates one Box folder under a parent folder on a background thread behind a progress dialog.
 * The folder name comes from the constructor and the parent id from the first execute argument.
 * doInBackground records any BoxException in lastError, and onCreateFinished reads it on the UI
 * thread to pick the success or failure toast. Only a successful create asks the list view to
 * refresh.
 */
package com.ellalor.file.controller.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxFolder;
import com.ellalor.file.activities.cloud.CloudFileListView;
import com.ellalor.file.v2.R;
import com.common.Logger;
import com.common.ToastHelper;

public class CreateFolderTask extends AsyncTask<String, Void, Void> {
    private final Context context;
    private final String folderName;
    private final BoxApiFolder folderApi;
    private final CloudFileListView listener;
    private volatile boolean running = false;
    private ProgressDialog progressDialog;
    /**
     * Null means the create request went through; set only from doInBackground.
     */
    private BoxException lastError;

    public CreateFolderTask(Context context, String name, BoxApiFolder folderApi, CloudFileListView listener) {
        this.context = context;
        this.folderName = name;
        this.folderApi = folderApi;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        running = true;
        showProgress();
    }

    @Override
    protected Void doInBackground(String... strings) {
        // execute must be given at least one argument, the parent folder id, or this index throws.
        String folderId = strings[0];
        try {
            // Success is judged solely by the absence of an exception; the returned folder object
            // is not read.
            BoxFolder folder = folderApi.getCreateRequest(folderName, folderId).send();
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
    	onCreateFinished(result);
    }

    protected void onCreateFinished(Void result) {
        Logger.info("onPostExecute");
        running = false;
        dismissProgress();

        // The refresh comes before the toast and only on success, so a failed create leaves the
        // list as it was.
        if (lastError == null) {
            if (listener != null)
            	listener.setRefreshing(true);

            ToastHelper.show(context, context.getString(R.string.lbl_create_folder_success));
        } else {
        	ToastHelper.show(context, context.getString(R.string.message_create_folder_failed));
        }
    }

    /**
     * Public so callers can close the dialog; nulling the field makes repeat calls harmless, and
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
            progressDialog.setMessage(context.getString(R.string.message_creating_folder));
            // Back dismisses only the dialog, while the create request keeps running.
            progressDialog.setCancelable(true);
            progressDialog.show();
        } catch (Exception e) {
            // Do nothing.
        }
    }
}
