/*
 * Moves Drive files into one target folder behind a progress dialog and reports how many moved and
 * how many failed. onPreExecute zeroes both counters, and doInBackground changes each file's
 * parents and counts the outcome per file. onPostExecute builds the summary toast from the two
 * counts before refreshing the list view.
 */
package com.ellalor.file.controller.drive2;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.ellalor.file.activities.cloud.CloudFileListView;
import com.ellalor.file.util.TextHelper;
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

public class MoveFilesTask extends AsyncTask<String, Void, Void> {

	private Drive drive = null;
	private Context context;
	private CloudFileListView callback;
	private String targetParentId;
	private List<File> files;
	/**
	 * Written on the background thread and read in onPostExecute; AsyncTask orders those two
	 * steps, so the final counts are seen.
	 */
	private int movedCount, failedCount;
	
	private volatile boolean active = true;
	private ProgressDialog progressDialog;
	

	public MoveFilesTask(Context context, String targetParentId, List<File> files, 
			GoogleAccountCredential credential, CloudFileListView callback) {		
		this.context = context;
		this.callback = callback;
		this.targetParentId = targetParentId;
		this.files = files;
		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

		drive = new Drive.Builder(transport, jsonFactory, credential)
				.setApplicationName(context.getString(R.string.app_name)).setRootUrl(GoogleCloudCenter.getRootUrl(context))
				.build();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		movedCount = 0;
		failedCount = 0;
		try {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.message_moving));
			progressDialog.setCancelable(true);
			progressDialog.show();
		} catch (Exception e) {

		}
	}

	@Override
	protected Void doInBackground(String... params) {
		for(File file: files){
			try {							
				// Empty metadata means no fields change; the move comes only from the add-parent
				// and remove-parent parameters.
				File emptyFile = new File();
				drive.files().update(file.getId(), emptyFile)
				    .setAddParents(targetParentId)
				    .setRemoveParents(file.getParents().get(0))
				    .execute();
				movedCount ++;
			} catch (Exception fileError) {								
				// A failure is counted and logged and the loop goes on, so one bad file does not
				// stop the batch. Example: 5 files with 1 error give movedCount 4 and failedCount
				// 1.
				failedCount ++;
				Logger.error(fileError);
			}
		}
		return null;
	}
	
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		progressDialog.dismiss();
		ToastHelper.showToast(context, TextHelper.getMoveResultMessage(context, movedCount, failedCount));
		callback.setRefreshing(true);
	}

}
