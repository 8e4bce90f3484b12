/*
 * Deletes a list of Drive files one request at a time behind a progress dialog, then shows one
 * toast for the whole batch and refreshes the list view. onPreExecute clears error and shows the
 * dialog, and doInBackground issues the deletes in list order and keeps the first exception.
 * onPostExecute turns that single field into a success or failure message.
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

import java.util.List;

public class DeleteFilesTask extends AsyncTask<String, Void, Void> {
	private List<File> filesToDelete;
	private Drive drive = null;
	private Context context;
	private CloudFileListView callback;
	/**
	 * Holds the exception that stopped the batch; null at onPostExecute means every delete in the
	 * list returned without error.
	 */
	private Exception error;
	
	private volatile boolean active = true;
	private ProgressDialog progressDialog;
	

	public DeleteFilesTask(Context context, List<File> filesToDelete, 
			GoogleAccountCredential credential, CloudFileListView callback) {		
		this.context = context;
		this.callback = callback;
		this.filesToDelete = filesToDelete;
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
			// Any exception while creating or showing the dialog is ignored, so the deletes still
			// run without one.
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.message_file_deleting));
			progressDialog.setCancelable(true);
			progressDialog.show();
		} catch (Exception e) {

		}
	}

	@Override
	protected Void doInBackground(String... params) {
		try {			
			// The first failing delete jumps to the catch and ends the loop, so later files are
			// not attempted while earlier ones stay deleted; an empty list yields the success
			// toast.
			for(File file: filesToDelete){
				drive.files().delete(file.getId()).execute();
			}								
			
			
		} catch (Exception e) {
			error = e;
			Logger.error(e);
		}

		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);		
		if(error==null)
			ToastHelper.showToast(context, context.getString(R.string.txt_delete_success));
		else
			ToastHelper.showToast(context, context.getString(R.string.message_delete_failed));
		progressDialog.dismiss();	
		callback.setRefreshing(true);
	}

}
