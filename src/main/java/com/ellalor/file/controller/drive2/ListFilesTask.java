/*
 * Loads the subfolders of one Drive folder and hands them to a CloudCallback. onPreExecute reports
 * the start, doInBackground runs one list request restricted to non-trashed folders, and
 * onPostExecute converts the results to FileCloudInfo entries for onFoldersLoaded. When the
 * request throws, the task cancels itself, so AsyncTask calls onCancelled instead of
 * onPostExecute. That method handles the auth, Play Services and other error cases and then
 * reports onLoadFailed.
 */
package com.ellalor.file.controller.drive2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.ellalor.file.activities.cloud.CloudCallback;
import com.ellalor.file.controller.models.FileCloudInfo;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.v2.R;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.ellalor.file.controller.drive.GoogleCloudCenter;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.common.Logger;
import com.common.ToastHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListFilesTask extends AsyncTask<String, Void, List<File>> {

	private Drive drive = null;
	private Exception error = null;
	/**
	 * Kept from the last successful request so onPostExecute can read its page token; it stays
	 * null if the request threw.
	 */
	private FileList lastPage;
	private Context context;
	private String parentId = "";
	private String pageToken = "";
	private CloudCallback callback;
	private volatile boolean loading = false;
	private volatile boolean active = true;

	public ListFilesTask(Context context, String parentId,
			GoogleAccountCredential credential, CloudCallback callback) {

		this.context = context;
		this.parentId = parentId;
		this.callback = callback;
		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

		drive = new Drive.Builder(transport, jsonFactory, credential)
				.setApplicationName(context.getString(R.string.app_name)).setRootUrl(GoogleCloudCenter.getRootUrl(context))
				.build();
	}

	@Override
	protected void onPreExecute() {
		loading = true;
		if (callback != null)
			callback.onLoadStarted(parentId);
	}

	@Override
	protected List<File> doInBackground(String... params) {
		try {
			// The params are ignored and no later token is ever requested, so at most one page of
			// up to 1000 folders reaches the callback.
			pageToken = "";
			return fetchPage(pageToken);
		} catch (Exception e) {
			error = e;
			Logger.debug("doInBackground: " + error);
			// Cancelling from the background thread makes AsyncTask skip onPostExecute and call
			// onCancelled on the main thread, which is where error gets handled.
			cancel(true);
		}
		return null;

	}

	private List<File> fetchPage(String pageToken) throws IOException {

		// The mimeType clause limits results to folders, which is why every entry built in
		// onPostExecute is marked as a directory.
		String query = String.format(
				"'%s' in parents and trashed=false and mimeType='application/vnd.google-apps.folder'",
				parentId);
		lastPage = drive
				.files()
				.list()
				.setSpaces("drive")
				.setFields(
						"kind, nextPageToken, files(mimeType, id, kind, name, webViewLink, modifiedTime, thumbnailLink, parents)")
						.setQ(query)
						.setPageSize(1000)
						.setPageToken(pageToken)
						.execute();

		Logger.debug("List Query Size : " + lastPage.getFiles().size());
		return lastPage.getFiles();
	}

	@Override
	protected void onPostExecute(List<File> files) {
		loading = false;
		String nextPageToken = "";

		if (lastPage != null)
			nextPageToken = lastPage.getNextPageToken();

		if (files != null && callback != null) {
			List<FileInfo> fileList = new ArrayList<>();
			for (File file : files) {
				FileCloudInfo cloudFileInfo = new FileCloudInfo();

				cloudFileInfo.id = file.getId();
				cloudFileInfo.setName(file.getName());
				cloudFileInfo.isDirectory = true;
				// DateTime.getValue gives milliseconds since the epoch; this relies on
				// modifiedTime being present, and the requested field list asks for it.
				cloudFileInfo.modifyTime = file.getModifiedTime().getValue();

				fileList.add(cloudFileInfo);
			}
			callback.onFoldersLoaded(parentId, fileList);
		}
	}

	@Override
	protected void onCancelled() {
		loading = false;
		if (error != null) {
			Logger.error(error);
			// Play Services availability errors get only the log above, with no toast or prompt.
			if (error instanceof GooglePlayServicesAvailabilityIOException) {

			} else if (error instanceof UserRecoverableAuthIOException) {
				if (context != null) {
					FileUtils2.showProgressDialog(context, true,
							context.getString(R.string.lbl_authenticating));
					// The exception carries the intent that lets the user grant access. The cast
					// requires context to be an Activity, and the result returns to that
					// activity's onActivityResult under request code 1007.
					Intent intent = ((UserRecoverableAuthIOException) error)
							.getIntent().addFlags(
									Intent.FLAG_ACTIVITY_CLEAR_TASK);
					((Activity) context).startActivityForResult(intent, 1007);
				}

			} else {
				if (context != null)
					ToastHelper.showToast(context, error.getMessage() == null ? ""
							: error.getMessage());
			}

		}

		// Sent after every cancellation, whether or not error was set.
		if (callback != null)
			callback.onLoadFailed(parentId, "Cancel");
	}

}
