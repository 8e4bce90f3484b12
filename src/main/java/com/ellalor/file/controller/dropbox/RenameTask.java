/*
 * Renames a Dropbox entry by moving it from one path to another in the background behind a
 * progress dialog. execute takes the old path, then the new path. A DbxException is kept in error.
 * deliverResult on the main thread dismisses the dialog, then calls the callback and shows a
 * failure or success toast.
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

public class RenameTask extends AsyncTask<String, Void, Void> {
    private final Context context;
    private final DbxClientV2 client;
    private RenameCallback callback;
    private ProgressDialog progressDialog;

    private Exception error;

    public RenameTask(Context _context, DbxClientV2 _client, RenameCallback _callback) {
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
            String oldPath = params[0];
            String newPath = params[1];
            // A rename is a move, so newPath must be the full target path, e.g. "/docs/a.txt" to
            // "/docs/b.txt". Both arguments must be given, or an ArrayIndexOutOfBoundsException
            // escapes because only DbxException is caught.
            client.files().move(oldPath, newPath);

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
        if (error != null) {
            // In each branch the callback runs before the toast.
            callback.onError(error);
            ToastHelper.showToast(context, context.getString(R.string.message_rename_failed));

        } else {
            callback.onSuccess();
            ToastHelper.showToast(context, context.getString(R.string.message_rename_success));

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
            progressDialog.setMessage(context.getString(R.string.message_processing));
            // Because the dialog is cancelable, the user can close it without stopping the move.
            // The result is still delivered, and dismissDialog handles a dialog that is no longer
            // showing.
            progressDialog.setCancelable(true);
            progressDialog.show();
        } catch (Exception e) {
            // unable to show dialog
        }
    }

    public interface RenameCallback {
        void onSuccess();

        void onError(Exception error);
    }


}
