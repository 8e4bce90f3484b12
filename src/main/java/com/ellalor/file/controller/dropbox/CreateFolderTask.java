/*
 * Creates one Dropbox folder in the background and shows a progress dialog until it finishes. The
 * folder path is the first argument passed to execute. A DbxException is stored in error rather
 * than thrown. deliverResult on the main thread dismisses the dialog, then calls the callback and
 * shows a failure or success toast depending on that field.
 */
package com.ellalor.file.controller.dropbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.common.Logger;
import com.common.ToastHelper;
import com.ellalor.file.v2.R;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

public class CreateFolderTask extends AsyncTask<String, Void, Void> {
    private volatile boolean running = false;
    private final Context context;
    private final DbxClientV2 client;
    private ProgressDialog progressDialog;
    private CreateFolderCallback callback;

    private Exception error;

    public CreateFolderTask(Context _context, DbxClientV2 _client, CreateFolderCallback _callback) {
        context = _context;
        client = _client;
        callback = _callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showDialog();
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            // Only params[0] is read. Calling execute with no arguments throws
            // ArrayIndexOutOfBoundsException here, which is not caught because only DbxException
            // is handled.
            client.files().createFolder(params[0]);

        } catch (DbxException e) {
            this.error = e;
        }
        return null;
    }


    @Override
    protected void onPostExecute(Void result) {
        deliverResult(result);
    }

    protected void deliverResult(Void result) {
        super.onPostExecute(result);
        dismissDialog();
        // In both branches the callback runs before the toast.
        if (error != null) {
            callback.onError(error);
            ToastHelper.showToast(context, context.getString(R.string.message_create_folder_failed));
        } else {
            callback.onSuccess();
            ToastHelper.showToast(context, context.getString(R.string.lbl_create_folder_success));
        }
    }

    public void dismissDialog() {
        // Any exception from dismissing the dialog is logged instead of propagating, so
        // deliverResult still goes on to the callback.
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    private void showDialog() {
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.message_creating_folder));
            // Because the dialog is cancelable, the user can close it while the work keeps
            // running. The result is still delivered, and dismissDialog copes with a dialog that
            // is no longer showing.
            progressDialog.setCancelable(true);
            progressDialog.show();
        } catch (Exception e) {
            // unable to show dialog
        }
    }

    public interface CreateFolderCallback {
        void onSuccess();

        void onError(Exception error);
    }


}
