/*
 * Gets the shared Dropbox client, starting a login when none exists, and provides a background
 * task that uploads a local file to a Dropbox path, replacing any file already there. A caller
 * passes the helper's client and an activity to DropboxUploadTask and runs it with a name, a
 * folder path and a local path. A non-cancelable progress dialog is shown before the upload and
 * dismissed afterwards, and a toast then reports the result.
 */
package com.ellalor.file.texteditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ellalor.file.controller.CloudQueueManager;
import com.ellalor.file.controller.dropbox.DropboxClientHolder;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.models.CloudActionMessageObject;
import com.ellalor.file.v2.R;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;
import com.common.Logger;
import com.common.ToastHelper;

import java.io.FileInputStream;
import java.io.IOException;

class DropboxHelper {

	Activity activity;
	DbxClientV2 client;

	DropboxHelper(Activity activity) {
		this.activity = activity;
		initClient();
	}

	/**
	 * When the holder has no client, loginDropbox is called and the holder is read again, so
	 * client is whatever the holder returns after that call.
	 */
	private void initClient() {
		client = DropboxClientHolder.getClient();
		if (client == null) {
			CloudQueueManager.getInstance().loginDropbox(activity);
			client = DropboxClientHolder.getClient();
		}
	}

	static class DropboxUploadTask extends AsyncTask<String, Void,CloudActionMessageObject> {
		ProgressDialog progressDialog;
		Activity activity;
		private DbxClientV2 client;

		DropboxUploadTask(Activity activity,DbxClientV2 client){
			this.activity = activity;
			this.client = client;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(activity.getString(R.string.message_saving_file));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		/**
		 * The params are the file name, the Dropbox folder path and the local file path, in that
		 * order.
		 */
		protected CloudActionMessageObject uploadFile(String... params){
			String fileName = params[0];
			String folderId = params[1];
			String file = params[2];
			CloudActionMessageObject result = new CloudActionMessageObject();
			FileMetadata metadata;
			// The destination path is folder + "/" + name: folder "/notes" and name "a.txt" give
			// "/notes/a.txt", and an empty folder gives "/a.txt" at the root. The
			// try-with-resources statement closes the input stream whether the upload succeeds or
			// fails.
			try (FileInputStream inputStream = new FileInputStream(file)) {
				metadata = client.files().uploadBuilder(folderId + "/" + fileName)
						.withMode(WriteMode.OVERWRITE)
						.uploadAndFinish(inputStream);
			} catch (DbxException | IOException e) {
				// Connectivity is checked only after a failure, so that the user sees the network
				// message instead of the generic failure message.
				if(!FileUtils2.isNetworkAvailable(activity)){
					return result.success(false).message(activity.getString(R.string.txt_network_not_found));
				}
				return result.success(false).message(activity.getString(R.string.message_save_to_file_failed));
			}

			// A null metadata is treated as a failed save, in the same way as an exception.
			if (metadata == null) {
				return result.success(false).message(activity.getString(R.string.message_save_to_file_failed));
			}
			Logger.log("upload file ID : " + metadata.getId());
			return result.success(true).message(activity.getString(R.string.message_save_file_success)).id(metadata.getId());
		}

		@Override
		protected CloudActionMessageObject doInBackground(String... strings) {
			CloudActionMessageObject result = uploadFile(strings);
			return result;
		}

		protected void showResult(CloudActionMessageObject result){
			super.onPostExecute(result);
			progressDialog.dismiss();

			ToastHelper.show(activity,result.getMessage());
		}

		@Override
		protected void onPostExecute(CloudActionMessageObject s) {
			showResult(s);
		}
	}
}
