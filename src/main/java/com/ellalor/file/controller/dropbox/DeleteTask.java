/*
 * Deletes one or more Dropbox paths, given as the execute arguments, in the background behind a
 * progress dialog. deliverResult on the main thread dismisses the dialog and calls the callback,
 * with a matching toast, depending on whether error was set. onCancelled also dismisses the
 * dialog, so a cancelled task leaves none on screen.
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

public class DeleteTask extends AsyncTask<String, Void, Void> {
    private volatile boolean running = false;
    private final Context context;
    private final DbxClientV2 client;
    private final DeleteCallback callback;
    private ProgressDialog progressDialog;

    private Exception error;

    public DeleteTask(Context _context, DbxClientV2 _client, DeleteCallback _callback) {
        context = _context;
        client = _client;
        callback = _callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        running = true;
        showDialog();
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            // Deletes run in argument order. The first DbxException ends the loop, so later paths
            // are not attempted, while paths already deleted stay deleted. With no arguments
            // nothing is deleted and success is reported.
            for (String path : params)
                client.files().delete(path);
        } catch (DbxException e) {
            this.error = e;
        }
        return null;
    }


    @Override
    protected void onCancelled() {
        super.onCancelled();
        dismissDialog();
        running = false;
    }

    @Override
    protected void onPostExecute(Void result) {
        deliverResult(result);
    }

    protected void deliverResult(Void result) {
        super.onPostExecute(result);
        running = false;
        dismissDialog();
        if (error != null) {
            callback.onError(error);
            ToastHelper.showToast(context, context.getString(R.string.message_delete_failed));
        } else {
            callback.onSuccess();
            ToastHelper.showToast(context, context.getString(R.string.txt_delete_success));
        }
    }

    public void dismissDialog() {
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
            progressDialog.setMessage(context.getString(R.string.message_file_deleting));
            progressDialog.setCancelable(true);
            progressDialog.show();
        } catch (Exception e) {
            // unable to show dialog
        }
    }

    public interface DeleteCallback {
        void onSuccess();

        void onError(Exception error);
    }
}
