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
import com.google.api.services.drive.model.FileList;
import com.common.Logger;
import com.common.ToastHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Copies each Drive item in fileIds into targetFolderId on a background thread. It counts
 * successes and failures for one summary toast. Arguments passed to execute() are not read.
 */
public class CopyFilesTask extends AsyncTask<String, Void, Void> {

	private Drive drive = null;
	private Context context;
	private CloudFileListView callback;
	private String targetFolderId;
	private List<String> fileIds;
	private int copiedCount, failedCount;
	
	private volatile boolean active = true;
	private ProgressDialog progressDialog;
	

	public CopyFilesTask(Context context, String targetFolderId, List<String> fileIds, 
			GoogleAccountCredential credential, CloudFileListView callback) {		
		this.context = context;
		this.callback = callback;
		this.targetFolderId = targetFolderId;
		this.fileIds = fileIds;
		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

		drive = new Drive.Builder(transport, jsonFactory, credential)
				.setApplicationName(context.getString(R.string.app_name)).setRootUrl(GoogleCloudCenter.getRootUrl(context))
				.build();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Counters start at zero here so the summary covers only this run. They are written on the
		// worker thread and read in onPostExecute after it finishes.
		copiedCount = 0;
		failedCount = 0;
		try {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.txt_copying));
			progressDialog.setCancelable(true);
			progressDialog.show();
		} catch (Exception e) {

		}
	}

	@Override
	protected Void doInBackground(String... params) {
		for(String fileId: fileIds){
			copyFile(fileId, targetFolderId);
		}
		return null;
	}
	
	/**
	 * A plain copy is tried first. If it throws, the source is fetched and, if it is a folder, copied
	 * as a folder tree instead. For a folder, copiedCount goes up once for the folder itself and once for each file
	 * copied inside it, but not for nested subfolders.
	 */
	private void copyFile(String sourceId, String targetParentId){
		File copiedFile = new File();
        // Only parents is set on the request body, so no other metadata is supplied for the copy.
        copiedFile.setParents(Collections.singletonList(targetParentId));
        
        try {
			drive.files().copy(sourceId, copiedFile).execute();
			copiedCount ++;
		} catch (Exception fileError) {
			// A direct copy fails for folders, so copy the folder recursively instead
			try {
				File folder = drive.files().get(sourceId).execute();
				if(!"application/vnd.google-apps.folder".equals(folder.getMimeType())){
					throw fileError;
				}
				copyFolder(folder, targetParentId);							
				copiedCount ++;
			} catch (Exception folderError) {
				failedCount ++;
				if (folderError != fileError) Logger.error(folderError);
			}
			Logger.error(fileError);
		}
	}
	
	/**
	 * Recreates the folder under the given parent, then copies its direct children into the new
	 * folder, recursing into subfolders. An exception stops the rest of this folder and is logged
	 * and rethrown, so the caller counts a failure.
	 */
	private void copyFolder(File folder, String targetFolderId){
		try {
			
			File newFolderMetadata = new File();
			newFolderMetadata.setName(folder.getName());
			newFolderMetadata.setMimeType("application/vnd.google-apps.folder");
			newFolderMetadata.setParents(Arrays.asList(targetFolderId));
			
			File newFolder = drive.files().create(newFolderMetadata)
			    .setFields("id")
			    .execute();
			
			//Search Files
			String query = String.format("'%s' in parents and trashed=false", folder.getId());
			// Reads the source folder's non-trashed children, in pages of up to 1000 items until
			// no pages remain.
			String pageToken = null;
			do {
			FileList result = drive.files().list()
					.setSpaces("drive")
					.setFields("kind, nextPageToken, files(mimeType, id, kind, name, webViewLink, modifiedTime, thumbnailLink, parents)")
					.setQ(query)
					.setPageSize(1000)
					.setPageToken(pageToken)
					.execute();
			for(File file: result.getFiles()){
				// Children whose MIME type names a Drive folder recurse. Everything else goes
				// through copyFile, which also updates the counters.
				if(file.getMimeType().contains("google-apps.folder")){
					try {
						copyFolder(file, newFolder.getId());
					} catch (RuntimeException subfolderError) {
						failedCount ++;
					}
				}else{
					copyFile(file.getId(), newFolder.getId());
				}
				
			}
			pageToken = result.getNextPageToken();
			} while (pageToken != null);
		} catch (Exception e) {
			Logger.error(e);
			throw new RuntimeException(e);
		}
		
	}
	
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);		
		ToastHelper.showToast(context, TextHelper.getCopyResultMessage(context, copiedCount, failedCount));
		progressDialog.dismiss();
		callback.setRefreshing(true);
	}

}
