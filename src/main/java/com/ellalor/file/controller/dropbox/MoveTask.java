/*
 * Moves a list of Dropbox paths into one target folder with a single batch request, behind a
 * progress dialog. doInBackground builds one RelocationPath per source and launches the batch.
 * When the server answers with a job id, it polls that job until it is no longer in progress.
 * deliverResult on the main thread dismisses the dialog and reports through the callback and a
 * toast. A failed batch is reported as one error, with no per-item counts.
 */
package com.ellalor.file.controller.dropbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.common.Logger;
import com.common.ToastHelper;
import com.ellalor.file.util.FileUtils;
import com.ellalor.file.v2.R;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.RelocationBatchJobStatus;
import com.dropbox.core.v2.files.RelocationBatchLaunch;
import com.dropbox.core.v2.files.RelocationPath;

import java.util.ArrayList;
import java.util.List;

public class MoveTask extends AsyncTask<String, Void, Void> {
    private volatile boolean running = false;
    private final Context context;
    private final DbxClientV2 client;
    private final MoveCallback callback;
    private ProgressDialog progressDialog;
    private List<String> paths;
    private String targetFolder;
    private Exception error;
    private int failedCount;
    private int movedCount;

    public MoveTask(Context _context, String _targetFolder, List<String> _paths, DbxClientV2 _client, MoveCallback _callback) {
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
        movedCount = 0;
        failedCount = 0;
        showDialog();
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            List<RelocationPath> items = new ArrayList<RelocationPath>();
            for (String path : paths) {
                // Each item keeps its source's last segment. For example, "/a/b.txt" with target
                // "/dest" moves to "/dest/b.txt".
                items.add(new RelocationPath(path, targetFolder+"/" + FileUtils.getLastPathSegment(path)));
            }
            // paths.get(0) requires a non-empty list. An empty one throws
            // IndexOutOfBoundsException, which neither catch clause handles.
            Logger.logInfo("startMove,\nexample : "+paths.get(0)+"->"+targetFolder);
            // The batch call returns either a finished result or a job id; with a job id the moves
            // carry on server-side after it.
            RelocationBatchLaunch launch = client.files().moveBatch(items);
            // When the launch is not a job id, nothing further is checked and error stays null, so
            // success is reported.
            if (launch.isAsyncJobId()) {
                String asyncJobId = launch.getAsyncJobIdValue();
                long sleepTime = 100;
                RelocationBatchJobStatus status;
                // poll until the batch job has finished
                do {
                    // Polls at a fixed 100 ms interval with no limit on attempts. The loop ends
                    // only when the status leaves in-progress or a call throws.
                    Thread.sleep(sleepTime);
                    status = client.files().moveBatchCheck(asyncJobId);
                } while (status.isInProgress());
                // Only a failed status sets error. A complete status leaves it null, so the move
                // is reported as successful.
                if (status.isFailed()) {
                    this.error = new Exception("Move batch failed: " + status.getFailedValue());
                }
            }
        } catch (DbxException e) {
            this.error = e;
        } catch (InterruptedException e) {
            e.printStackTrace();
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
            ToastHelper.showToast(context, context.getString(R.string.message_move_failed));

        } else {
            callback.onSuccess();
            ToastHelper.showToast(context, context.getString(R.string.message_move_success));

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
            progressDialog.setMessage(context.getString(R.string.message_moving));
            progressDialog.setCancelable(true);
            progressDialog.show();
        } catch (Exception e) {
            // unable to show dialog
        }
    }

    public interface MoveCallback {
        void onSuccess();

        void onError(Exception error);
    }
}
