/*
 * Fetches one page of a Drive folder's non-trashed children, files and folders alike, optionally
 * behind a loading dialog. The caller passes the page token as the first execute argument.
 * doInBackground runs the list request, and publishResults passes the files with the next page
 * token to onGoogleDriveFiles. A failed request cancels the task, so onCancelled handles the error
 * and signals failure by calling onGoogleDriveFiles with all three arguments null. isLoading and
 * needsAuthorization let the owner poll the task's state from outside.
 */
package com.ellalor.file.controller.drive2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.ellalor.file.activities.cloud.CloudFileListView;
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
import java.util.List;

public class ListItemsTask extends AsyncTask<String, Void, List<File>> {

	private Drive drive = null;
	private Exception error = null;
	private FileList lastPage;
	private Context context;
	private String folderId = "";
	private String pageToken = "";
	private CloudFileListView callback;
	private volatile boolean loading = false;
	/**
	 * Read only in onPreExecute, so setShowProgress takes effect only if it is called before
	 * execute.
	 */
	private volatile boolean showProgress = true;
	private ProgressDialog progressDialog;

	public ListItemsTask(Context context, String folderId,
			GoogleAccountCredential credential, CloudFileListView callback) {
		Logger.debug("GoogleCloud createListItemTask");
		this.context = context;
		this.folderId = folderId;
		this.callback = callback;
		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

		drive = new Drive.Builder(transport, jsonFactory, credential)
				.setApplicationName(context.getString(R.string.app_name)).setRootUrl(GoogleCloudCenter.getRootUrl(context))
				.build();

	}

	public boolean isLoading() {
		return loading;
	}

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	/**
	 * Matches on the exception's string form, so it catches token request failures as well as
	 * UserRecoverableAuthIOException; it returns false while no error has been recorded.
	 */
	public boolean needsAuthorization() {
		return error != null
				&& (String.valueOf(error).contains("TokenRequest") || String
						.valueOf(error).contains(
								"UserRecoverableAuthIOException"));
	}

	@Override
	protected void onPreExecute() {
		if (showProgress)
			showLoadingDialog();
		loading = true;
		error = null;
	}

	@Override
	protected List<File> doInBackground(String... params) {
		try {
			// This is the Drive page token: passing the nextPageToken from an earlier
			// onGoogleDriveFiles call fetches the following page. Precondition: execute needs at
			// least one argument.
			pageToken = params[0];
			return fetchPage(pageToken);
		} catch (Exception e) {
			error = e;
			Logger.debug("doInBackground: " + error);
			cancel(true);
		}

		return null;

	}

	private List<File> fetchPage(String pageToken) throws IOException {

		String query = String.format("'%s' in parents and trashed=false",
				folderId);
		// Unlike the folder-only listing, this query keeps every child type and also requests
		// size.
		lastPage = drive
				.files()
				.list()
				.setSpaces("drive")
				.setFields(
						"kind, nextPageToken, files(mimeType, id, kind, name, size, webViewLink, modifiedTime, thumbnailLink, parents)")
				.setQ(query).setPageSize(1000).setPageToken(pageToken)
				.execute();
		return lastPage.getFiles();
	}

	@Override
	protected void onPostExecute(List<File> files) {
		publishResults(files);
	}

	protected void publishResults(List<File> files) {
		hideLoadingDialog();


		loading = false;
		String nextPageToken = "";

		// The Drive client returns a null next token on the last page, so onGoogleDriveFiles
		// receives null there.
		if (lastPage != null)
			nextPageToken = lastPage.getNextPageToken();

		// error is checked as well, so a result is published only from a run whose request
		// succeeded.
		if (files != null && callback != null && error == null) {
			callback.onGoogleDriveFiles(folderId, nextPageToken, files);
		}

	}

	@Override
	protected void onCancelled() {

		loading = false;
		hideLoadingDialog();
		if (error != null) {
			Logger.error(error);
			if (error instanceof GooglePlayServicesAvailabilityIOException) {

			} else if (error instanceof UserRecoverableAuthIOException) {
				if (context != null) {
					FileUtils2.showProgressDialog(context, true,
							context.getString(R.string.lbl_authenticating));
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

		if (callback != null)
			callback.onGoogleDriveFiles(null, null, null);
	}

	public void hideLoadingDialog() {
		try {
			// Nulling the field makes repeated calls no-ops, and any exception from dismiss is
			// logged instead of thrown.
			if (progressDialog != null) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				progressDialog = null;
			}

		} catch (Exception e) {
			Logger.error(e);
		}
	}

	private void showLoadingDialog() {
		try {
			// Exceptions here are ignored; if show fails after construction, hideLoadingDialog
			// still copes because it checks isShowing.
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context
					.getString(R.string.lbl_loading_data));
			progressDialog.setCancelable(true);
			progressDialog.show();
		} catch (Exception e) {

		}
	}

}
