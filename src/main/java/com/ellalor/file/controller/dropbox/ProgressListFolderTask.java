/*
 * Lists every entry of one Dropbox folder in the background behind a progress dialog and hands the
 * full ListFolderResult to the callback. The folder path is the first execute argument.
 * deliverResult on the main thread dismisses the dialog before calling onError or onSuccess.
 * isRunning reports true from onPreExecute until the result is delivered or the task is cancelled.
 */
package com.ellalor.file.controller.dropbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.common.Logger;
import com.ellalor.file.v2.R;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.util.ArrayList;
import java.util.List;

public class ProgressListFolderTask extends AsyncTask<String, Void, ListFolderResult> {
    private volatile boolean running = false;
    private final Context context;
    private final DbxClientV2 client;
    private final ListFolderCallback callback;
    private ProgressDialog progressDialog;
    private Exception error;

    public ProgressListFolderTask(Context _context, DbxClientV2 _client, ListFolderCallback _callback) {
        context = _context;
        client = _client;
        callback = _callback;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        running = true;
        showDialog();
    }

    @Override
    protected ListFolderResult doInBackground(String... params) {
        ListFolderResult result = null;
        try {
            // params[0] must be present. Calling execute with no arguments throws
            // ArrayIndexOutOfBoundsException, which is not caught here.
            result = client.files().listFolder(params[0]);
            List<Metadata> entries = new ArrayList<>(result.getEntries());
            // Follows the cursor while more pages exist, appending each page's entries in order to
            // the copy made from the first page.
            while (result.getHasMore()) {
                result = client.files().listFolderContinue(result.getCursor());
                entries.addAll(result.getEntries());
            }
            // Rebuilds one result with all entries, the last cursor and hasMore false. On a
            // DbxException, result may be null or a single partial page. Because error is set,
            // deliverResult calls only onError and that result is never passed on.
            result = new ListFolderResult(entries, result.getCursor(), false);
        } catch (DbxException e) {
            this.error = e;
        }
        return result;
    }


    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Cancelling dismisses the dialog and clears running. AsyncTask skips onPostExecute after
        // a cancel, so no callback fires.
        dismissDialog();
        running = false;
    }

    @Override
    protected void onPostExecute(ListFolderResult result) {
        deliverResult(result);
    }

    protected void deliverResult(ListFolderResult result) {
        super.onPostExecute(result);
        running = false;
        dismissDialog();
        if (error != null)
            callback.onError(error);
        else
            callback.onSuccess(result);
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
            progressDialog.setMessage(context.getString(R.string.lbl_loading_data));
            progressDialog.setCancelable(true);
            progressDialog.show();
        } catch (Exception e) {
            // unable to show dialog
        }
    }

    public interface ListFolderCallback {
        void onSuccess(ListFolderResult result);

        void onError(Exception error);
    }
}
