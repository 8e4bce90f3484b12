/*
 * Builds a BoxApiFile from a BoxSession after CloudQueueManager configures Box, and holds two
 * AsyncTasks that save a local file to Box: one uploads it as a new file into a parent folder, the
 * other uploads it as a new version of an existing file. Each task shows a progress dialog before
 * starting, checks the network and sends the request on the background thread, then dismisses the
 * dialog and toasts the message of the CloudActionMessageObject it produced. A result carries a
 * success flag, a message and, on success, the file id. The result handlers are protected hooks so
 * a caller's subclass can override them and call super to keep the dialog and toast.
 */
package com.ellalor.file.texteditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequestsFile;
import com.common.Logger;
import com.common.ToastHelper;
import com.ellalor.file.controller.CloudQueueManager;
import com.ellalor.file.models.CloudActionMessageObject;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.v2.R;

import java.io.File;

class BoxHelper {
    /**
     * Context for the Box session, the dialogs, the strings and the network check.
     */
    Activity activity;
    /**
     * Built once per helper; callers pass it into BoxCreateTask and BoxUpdateTask.
     */
    BoxApiFile apiFile;

    BoxHelper(Activity activity) {
        this.activity = activity;

        initBoxApi();
    }

    private void initBoxApi() {
        // Box is configured before the session is built, so the session is created with that
        // configuration.
        CloudQueueManager.getInstance().configureBox();

        BoxSession session = new BoxSession(activity);
        apiFile = new BoxApiFile(session);
    }

    /**
     * Execute parameters, in order: the new file's name, the parent folder id and the local file
     * path.
     */
    static class BoxCreateTask extends AsyncTask<String, Void, CloudActionMessageObject> {
        Activity activity;
        private BoxApiFile apiFile;
        ProgressDialog progressDialog;

        BoxCreateTask(Activity activity, BoxApiFile apiFile) {
            this.activity = activity;
            this.apiFile = apiFile;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.message_saving_file));
            // Unlike BoxUpdateTask's dialog, this one cannot be dismissed with the back key while
            // the upload runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected CloudActionMessageObject doInBackground(String... parameters) {
            return createNewFile(parameters);
        }

        @Override
        protected void onPostExecute(CloudActionMessageObject resultObject) {
            onCreateResult(resultObject);
        }

        /**
         * Expects at least three parameters; fewer throw ArrayIndexOutOfBoundsException on the
         * background thread.
         */
        protected CloudActionMessageObject createNewFile(String... params) {
            CloudActionMessageObject resultObject = new CloudActionMessageObject();

            String fileName = params[0];
            String fileParentId = params[1];
            String localFilePath = params[2];

            // Without a network no request is sent and the result is a failure with the network
            // message.
            if (!FileUtils2.isNetworkAvailable(activity)) {
                resultObject = resultObject.success(false).message(activity.getString(R.string.txt_network_not_found));
            } else {
                try {
                    // Uploads the local file into folder fileParentId; setFileName makes Box store
                    // it under fileName rather than the local file's name, and 10 * 1000 sets a
                    // 10-second timeout.
                    BoxRequestsFile.UploadFile request = apiFile.getUploadRequest(new File(localFilePath), fileParentId);

                    BoxFile newFile = request.setFileName(fileName)
                            .setTimeOut(10 * 1000)
                            .send();

                    if (newFile == null)
                        resultObject = resultObject.success(false).message(activity.getString(R.string.message_save_to_file_failed));
                    else
                        resultObject = resultObject.success(true).message(activity.getString(R.string.message_save_file_success))
                                .id(newFile.getId());
                } catch (BoxException e) {
                    Logger.logError(e);
                    // A BoxException becomes a failure result instead of propagating out of
                    // doInBackground.
                    resultObject = resultObject.success(false).message(activity.getString(R.string.message_save_to_file_failed));
                }
            }

            return resultObject;
        }

        /**
         * Called on the UI thread from onPostExecute; it needs onPreExecute to have created
         * progressDialog.
         */
        protected void onCreateResult(CloudActionMessageObject resultObject) {
            super.onPostExecute(resultObject);

            progressDialog.dismiss();
            ToastHelper.show(activity, resultObject.getMessage());
        }
    }

    /**
     * Execute parameters, in order: file name, existing Box file id and local file path.
     */
    static class BoxUpdateTask extends AsyncTask<String, Void, CloudActionMessageObject> {
        Activity activity;
        private BoxApiFile apiFile;
        ProgressDialog progressDialog;

        BoxUpdateTask(Activity activity, BoxApiFile apiFile) {
            this.activity = activity;
            this.apiFile = apiFile;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.message_saving_file));
            progressDialog.show();
        }

        @Override
        protected CloudActionMessageObject doInBackground(String... parameters) {
            return saveFileVersion(parameters);
        }

        @Override
        protected void onPostExecute(CloudActionMessageObject resultObject) {
            onSaveResult(resultObject);
        }

        protected CloudActionMessageObject saveFileVersion(String... params) {

            String fileName = params[0];
            String fileId = params[1];
            String localFilePath = params[2];

            CloudActionMessageObject resultObject = new CloudActionMessageObject();

            if (!FileUtils2.isNetworkAvailable(activity)) {
                resultObject = resultObject.success(false).message(activity.getString(R.string.txt_network_not_found));
            } else {
                try {
                    File file = new File(localFilePath);
                    // Sends the local file as a new version of fileId, with the same 10-second
                    // timeout.
                    BoxFile updateFile = apiFile
                        .getUploadNewVersionRequest(file, fileId)
                        .setTimeOut(10 * 1000)
                        .send();

                    if (updateFile == null)
                        resultObject = resultObject.success(false).message(activity.getString(R.string.message_save_to_file_failed));
                    else
                        resultObject = resultObject.id(fileId).success(true).message(activity.getString(R.string.message_save_file_success));

                } catch (BoxException e) {
                    Logger.logError(e);
                    resultObject = resultObject.success(false).message(activity.getString(R.string.message_save_to_file_failed));
                }
            }

            return resultObject;
        }

        protected void onSaveResult(CloudActionMessageObject resultObject) {
            super.onPostExecute(resultObject);

            progressDialog.dismiss();
            ToastHelper.show(activity, resultObject.getMessage());
        }
    }
}
