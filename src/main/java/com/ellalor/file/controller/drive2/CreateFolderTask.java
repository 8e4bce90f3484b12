/*
 * Creates one Drive folder under a fixed parent on a background thread and reports the outcome.
 * The constructor builds the Drive client from the given credential. execute then takes the folder
 * name as its first argument: doInBackground sends the create request and records any exception in
 * error, and onPostExecute picks a success or failure toast from that field before asking the list
 * view to refresh.
 */
package com.ellalor.file.controller.drive2;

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

import java.util.Arrays;

public class CreateFolderTask extends AsyncTask<String, Void, Void> {
        
	private Drive drive = null;
	private Context context;
	private CloudFileListView callback;
	/**
	 * Set by doInBackground when the create request throws, and read on the main thread in
	 * onPostExecute; null means the folder was created.
	 */
	private Exception error;
	private String parentId = "", folderName="";
	
	private volatile boolean active = true;
	

	public CreateFolderTask(Context context, String parentId, 
			GoogleAccountCredential credential, CloudFileListView callback) {		
		this.context = context;
		this.callback = callback;
		this.parentId = parentId;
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
	}

	@Override
	protected Void doInBackground(String... params) {
		
		// Precondition: execute must be given at least one argument, the new folder's name; any
		// further arguments are ignored.
		folderName = params[0];
		
		File newFolderMetadata = new File();
		newFolderMetadata.setName(folderName);
		newFolderMetadata.setMimeType("application/vnd.google-apps.folder");
		newFolderMetadata.setParents(Arrays.asList(parentId));
		
		File newFolder;
		try {
			// Asking only for the id keeps the response small; the id is used just for the debug
			// log below.
			newFolder = drive.files().create(newFolderMetadata)
			    .setFields("id")
			    .execute();
			Logger.debug( "Folder ID: " + newFolder.getId());
		} catch (Exception e) {
			error = e;
			Logger.error(e);
		}
		
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);		
		if(error == null)
			ToastHelper.showToast(context, context.getString(R.string.lbl_create_folder_success));
		else
			ToastHelper.showToast(context, context.getString(R.string.message_create_folder_failed));
		// Runs whether or not the create succeeded.
		callback.setRefreshing(true);
	}

}
