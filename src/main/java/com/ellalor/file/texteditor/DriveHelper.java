/*
 * Builds a Google Drive API client for the account stored in preferences and provides two
 * background tasks that save a local text file to Drive: one replaces the content of an existing
 * Drive file, and one creates a new file inside a folder. A caller constructs a DriveHelper with
 * an Activity and passes its drive field, with the activity, to a DriveUpdateTask or a
 * DriveCreateTask. Each task takes three strings: a file name, a Drive id and a local path. Each
 * task shows a progress dialog first, uploads on the background thread, and then dismisses the
 * dialog on the UI thread and shows the result message in a toast.
 */
package com.ellalor.file.texteditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ellalor.file.controller.drive.GoogleCloudCenter;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.models.CloudActionMessageObject;
import com.ellalor.file.v2.R;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.common.Logger;
import com.common.Prefs;
import com.common.ToastHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

class DriveHelper {

	private GoogleAccountCredential credential;
	Drive drive;
	Activity activity;


	DriveHelper(Activity activity) {
		this.activity = activity;
		initDrive();
	}

	/**
	 * The credential uses the OAuth2 scopes from GoogleCloudCenter and the account name saved
	 * under GOOGLE_ACCOUNT_NAME, which defaults to an empty string. If building the credential
	 * throws, the error is only logged, and the Drive client below is still built with the
	 * credential field as it then stands.
	 */
	private void initDrive() {
		try{
			credential = GoogleAccountCredential.usingOAuth2(
					activity, Arrays.asList(GoogleCloudCenter.DRIVE_SCOPES)).setBackOff(new ExponentialBackOff());
			String accountName = Prefs.getString(activity, "GOOGLE_ACCOUNT_NAME", "");
			credential.setSelectedAccountName(accountName);
		}catch (Exception e){
			Logger.logError(e);
		}

		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
		// The root URL comes from GoogleCloudCenter.getRootUrl rather than the library default,
		// and the application name comes from the app_name string resource.
		drive = new Drive.Builder(
				transport, jsonFactory, credential)
				.setApplicationName(activity.getString(R.string.app_name)).setRootUrl(GoogleCloudCenter.getRootUrl(activity))
				.build();

	}



	/**
	 * Overwrites an existing Drive file with the local file's content. This dialog is not made
	 * non-cancelable, unlike the one in DriveCreateTask, so the user can dismiss it before the
	 * upload finishes.
	 */
	static class DriveUpdateTask extends AsyncTask<String, Void,CloudActionMessageObject> {
		ProgressDialog progressDialog;
		Activity activity;
		private Drive drive;
		DriveUpdateTask(Activity activity,Drive drive){
			this.activity = activity;
			this.drive = drive;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(activity.getString(R.string.message_saving_file));
			progressDialog.show();
		}
		/**
		 * params[0] is the new file name, params[1] is the id of the Drive file to overwrite and
		 * params[2] is the local path; fewer than three entries throw
		 * ArrayIndexOutOfBoundsException. Connectivity is checked before any request, so an
		 * offline device gets the network message without a call to Drive.
		 */
		protected CloudActionMessageObject updateFile(String... params){
			File metadata = new File();
			String fileName = params[0];
			String fileId = params[1];
			String file = params[2];
			CloudActionMessageObject result = new CloudActionMessageObject();
			if(!FileUtils2.isNetworkAvailable(activity)){
				return result.success(false).message(activity.getString(R.string.txt_network_not_found));
			}

			// The metadata travels with the content, so the update also renames the Drive file to
			// fileName and sets its type to text/plain.
			metadata.setName(fileName);
			metadata.setMimeType("text/plain");

			java.io.File localFile = new java.io.File(file);
			FileContent mediaContent = new FileContent("text/plain",localFile);

			File response;
			try {
				// setFields("id") asks Drive to return only the id, which keeps the response
				// small.
				response = drive.files().update(fileId, metadata, mediaContent).
						setFields("id").
						execute();
			} catch (IOException e) {
				Logger.logError(e);
				return result.success(false).message(activity.getString(R.string.message_save_to_file_failed));
			}

			// On success the result carries the id that was passed in, because an update does not
			// change the file's id.
			return response == null ? result.success(false).message(activity.getString(R.string.message_save_to_file_failed)):
					result.id(fileId).success(true).message(activity.getString(R.string.message_save_file_success));
		}
		@Override
		protected CloudActionMessageObject doInBackground(String... strings) {
			CloudActionMessageObject result = updateFile(strings);
			return result;
		}

		/**
		 * Runs on the UI thread after doInBackground finishes. It dismisses the dialog created in
		 * onPreExecute, so it depends on onPreExecute having run first, which AsyncTask.execute
		 * guarantees.
		 */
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

	/**
	 * Creates a new Drive file from the local file. Here params[1] is the id of the parent folder,
	 * not of a file, and the dialog cannot be cancelled, so it stays up until the upload ends.
	 */
	static class DriveCreateTask extends AsyncTask<String, Void,CloudActionMessageObject> {
		ProgressDialog progressDialog;
		Activity activity;
		private Drive drive;

		DriveCreateTask(Activity activity,Drive drive){
			this.activity = activity;
			this.drive = drive;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(activity.getString(R.string.message_saving_file));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		protected CloudActionMessageObject createFile(String... params){
			File metadata = new File();
			String fileName = params[0];
			String folderId = params[1];
			String file = params[2];
			CloudActionMessageObject result = new CloudActionMessageObject();
			if(!FileUtils2.isNetworkAvailable(activity)){
				return result.success(false).message(activity.getString(R.string.txt_network_not_found));
			}

			metadata.setName(fileName);
			metadata.setMimeType("text/plain");
			// A single parent is set, so the new file appears only in folderId.
			metadata.setParents(Collections.singletonList(folderId));

			java.io.File localFile = new java.io.File(file);
			FileContent mediaContent = new FileContent("text/plain",localFile);

			File response;
			try {
				response = drive.files().create(metadata, mediaContent).
						setFields("id").
						execute();
			} catch (IOException e) {
				Logger.logError(e);
				return result.success(false).message(activity.getString(R.string.message_save_to_file_failed));
			}

			// The id is read from the response because Drive assigns it on create. It is the only
			// field requested through setFields.
			return response == null ? result.success(false).message(activity.getString(R.string.message_save_to_file_failed)):
					result.success(true).message(activity.getString(R.string.message_save_file_success)).id(response.getId());
		}
		@Override
		protected CloudActionMessageObject doInBackground(String... strings) {
			CloudActionMessageObject result = createFile(strings);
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
