/*
 * Copies a list of Dropbox paths into one target folder in the background while a progress dialog
 * is shown. onPreExecute resets both counters and shows the dialog. doInBackground copies each
 * path in turn and counts successes and failures. deliverResult then runs on the main thread: it
 * dismisses the dialog, shows a toast built from both counts and calls the callback. Any varargs
 * passed to execute are ignored, because the paths come from the constructor.
 */
package com.ellalor.file.controller.dropbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.common.Logger;
import com.common.ToastHelper;
import com.ellalor.file.util.FileUtils;
import com.ellalor.file.util.TextHelper;
import com.ellalor.file.v2.R;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

import java.util.List;

public class CopyTask extends AsyncTask<String, Void, Void> {
    private volatile boolean running = false;
    private final Context context;
    private final DbxClientV2 client;
    private final CopyCallback callback;
    private ProgressDialog progressDialog;
    private List<String> paths;
    private String targetFolder;
    private Exception error;
    private int failedCount;
    private int copiedCount;

    public CopyTask(Context _context, String _targetFolder, List<String> _paths, DbxClientV2 _client, CopyCallback _callback) {
        context = _context;
        this.targetFolder = _targetFolder;
        this.paths = _paths;
        client = _client;
        callback = _callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        running = true;
        copiedCount = 0;
        failedCount = 0;
        showDialog();
    }

    @Override
    protected Void doInBackground(String... params) {
        for (String path : paths) {
            try {
                // Each copy keeps the source's last path segment under targetFolder. For example,
                // "/a/b.txt" copied into "/dest" becomes "/dest/b.txt".
                client.files().copy(path, targetFolder + "/" + FileUtils.getLastPathSegment(path));
                copiedCount++;
            } catch (DbxException e) {
                failedCount++;
                this.error = e;
            }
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
        ToastHelper.showToast(context, TextHelper.getCopyResultMessage(context, copiedCount, failedCount));
        // onError runs if even one copy failed, even when others succeeded. The toast above still
        // reports both counts.
        if (error != null)
            callback.onError(error);
        else
            callback.onSuccess();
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
            progressDialog.setMessage(context.getString(R.string.txt_copying));
            progressDialog.setCancelable(true);
            progressDialog.show();
        } catch (Exception e) {
            // unable to show dialog
        }
    }

    public interface CopyCallback {
        void onSuccess();

        void onError(Exception error);
    }
}
