/*
 * Renames one Drive file or folder behind a progress dialog and reports the outcome. onPreExecute
 * clears error and shows the dialog. doInBackground sends an update carrying only the new name and
 * records any exception. onPostExecute dismisses the dialog, shows a success or failure toast
 * based on error, and asks the list view to refresh.
 */
package com.ellalor.file.controller.drive2;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.ellalor.file.activities.cloud.CloudFileListView;
import com.ellalor.file.v2.R;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.ellalor.file.controller.drive.GoogleCloudCenter;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.common.Logger;
import com.common.ToastHelper;

public class RenameFileTask extends AsyncTask<String, Void, Void> {
	private String fileId;
	private String newName;
	private Drive drive = null;
	private Context context;
	private CloudFileListView callback;
	/**
	 * Non-null after doInBackground means the update threw; it is set on the background thread and
	 * read in onPostExecute.
	 */
	private Exception error;
	
	private volatile boolean active = true;
	private ProgressDialog progressDialog;
	

	public RenameFileTask(Context context, String fileId, String newName,
			GoogleAccountCredential credential, CloudFileListView callback) {		
		this.context = context;
		this.callback = callback;
		this.fileId = fileId;
		this.newName = newName;
		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

		drive = new Drive.Builder(transport, jsonFactory, credential)
				.setApplicationName(context.getString(R.string.app_name)).setRootUrl(GoogleCloudCenter.getRootUrl(context))
				.build();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		error = null;
		
		try {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.message_processing));
			progressDialog.setCancelable(true);
			progressDialog.show();
		} catch (Exception e) {

		}
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			// Only the name is set on this metadata object, so the update leaves the file's other
			// fields as they are.
			File file = new File();
			file.setName(newName);
			File result = drive.files().update(fileId, file).execute();			
			
			// The returned resource is used only for this debug line.
			Logger.debug( "Folder ID: " + result.getId());
			
		} catch (Exception e) {
			error = e;
			Logger.error(e);
		}

		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);	
		progressDialog.dismiss();
		if(error == null)
			ToastHelper.showToast(context, context.getString(R.string.message_rename_success));
		else
			ToastHelper.showToast(context, context.getString(R.string.message_rename_failed));	
		
		// The refresh is requested whether the rename succeeded or failed.
		callback.setRefreshing(true);
	}

}
