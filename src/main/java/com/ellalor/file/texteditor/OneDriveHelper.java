/*
 * Gets the OneDrive client from CloudQueueManager and provides two savers that PUT a local file's
 * bytes as the content of a OneDrive item. Unlike the Drive and Dropbox helpers, no AsyncTask is
 * used: start shows a non-cancelable dialog and sends the request with an SDK callback. When that
 * callback fires it dismisses the dialog, shows a toast and then notifies the OneDriveListener.
 * setListener must therefore be called before start, because both callback branches call listener
 * without a null check.
 */
package com.ellalor.file.texteditor;

import android.app.Activity;
import android.app.ProgressDialog;

import com.ellalor.file.controller.CloudQueueManager;
import com.ellalor.file.util.FileUtils;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.models.CloudActionMessageObject;
import com.ellalor.file.v2.R;
import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.common.ToastHelper;

class OneDriveHelper {

	Activity activity;
	IOneDriveClient client;

	OneDriveHelper(Activity activity) {
		this.activity = activity;
		initClient();
	}

	private void initClient() {
		client = CloudQueueManager.getInstance().getOneDriveClient();
	}

	/**
	 * Notified after the toast has been shown. onSuccess receives a result holding the id of the
	 * item returned by OneDrive.
	 */
	interface OneDriveListener{
		void onSuccess(CloudActionMessageObject result);
		void onFailure(CloudActionMessageObject result);
	}

	/**
	 * Replaces the content of the existing item itemId with the bytes of the file at localPath.
	 */
	static class OneDriveUpdater{
		ProgressDialog progressDialog;
		Activity activity;
		private IOneDriveClient client;
		String parentId;
		String itemId;
		String localPath;
		OneDriveListener listener;

		OneDriveUpdater(Activity activity, IOneDriveClient client,
		                String parentId, String itemId, String localPath) {
			this.activity = activity;
			this.client = client;

			this.parentId = parentId;
			this.itemId = itemId;
			this.localPath = localPath;
		}

		public void setListener(OneDriveListener listener) {
			this.listener = listener;
		}

		public void start(){
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(activity.getString(R.string.message_saving_file));
			progressDialog.setCancelable(false);
			progressDialog.show();

			// FileUtils.readFileBytes loads the whole file into memory before the request, so the
			// size of the upload is limited by available heap.
			client.getDrive().getItems(itemId).getContent().
					buildRequest().
					put(FileUtils.readFileBytes(localPath),callback);
		}

		/**
		 * The callback is created when the updater is constructed, but it reads the dialog and the
		 * listener only when it fires, so it uses the values those fields hold at that moment.
		 */
		private IProgressCallback<Item> callback = new IProgressCallback<Item>() {
			@Override
			public void success(Item item) {
				progressDialog.dismiss();

				CloudActionMessageObject result = new
						CloudActionMessageObject();
				result.success(true).
						message(activity.getString(R.string.message_save_file_success)).
						id(item.id);
				ToastHelper.show(activity,result.getMessage());
				listener.onSuccess(result);
			}

			@Override
			public void failure(ClientException e) {
				progressDialog.dismiss();
				CloudActionMessageObject result = new
						CloudActionMessageObject();
				// Connectivity decides which failure message is shown. The ClientException itself
				// is not used.
				if(!FileUtils2.isNetworkAvailable(activity)){
					result.success(false).message(
							activity.getString(R.string.txt_network_not_found));
				}else{
					result.success(false).message(
							activity.getString(R.string.message_save_to_file_failed));
				}
				ToastHelper.show(activity,result.getMessage());
				listener.onFailure(result);
			}

			// Progress reports are ignored, so the dialog shows only its fixed saving message.
			@Override
			public void progress(long l, long l1) {

			}
		};
	}

	/**
	 * Writes content to the child that parentId identifies under the item itemId. It works like
	 * OneDriveUpdater apart from the request path.
	 */
	static class OneDriveCreator {
		ProgressDialog progressDialog;
		Activity activity;
		private IOneDriveClient client;
		String parentId;
		String itemId;
		String localPath;
		OneDriveListener listener;

		OneDriveCreator(Activity activity, IOneDriveClient client,
		                String parentId, String itemId, String localPath) {
			this.activity = activity;
			this.client = client;

			this.parentId = parentId;
			this.itemId = itemId;
			this.localPath = localPath;
		}

		public void setListener(OneDriveListener listener) {
			this.listener = listener;
		}

		public void start(){
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(activity.getString(R.string.message_saving_file));
			progressDialog.setCancelable(false);
			progressDialog.show();

			// The request path goes items(itemId), then children byId(parentId), then content, so
			// itemId names the containing item and parentId names the child whose content is
			// written.
			client.getDrive().getItems(itemId).
					getChildren().
					byId(parentId).
					getContent().
					buildRequest().
					put(FileUtils.readFileBytes(localPath),callback);
		}

		private IProgressCallback<Item> callback = new IProgressCallback<Item>() {
			@Override
			public void success(Item item) {
				progressDialog.dismiss();

				CloudActionMessageObject result = new
						CloudActionMessageObject();
				result.success(true).
						message(activity.getString(R.string.message_save_file_success)).
						id(item.id);
				ToastHelper.show(activity,result.getMessage());
				listener.onSuccess(result);
			}

			@Override
			public void failure(ClientException e) {
				// The same steps as the updater's failure branch: dismiss the dialog, choose a
				// network or a generic message, show it in a toast, then notify the listener.
				progressDialog.dismiss();
				CloudActionMessageObject result = new
						CloudActionMessageObject();
				if(!FileUtils2.isNetworkAvailable(activity)){
					result.success(false).message(
							activity.getString(R.string.txt_network_not_found));
				}else{
					result.success(false).message(
							activity.getString(R.string.message_save_to_file_failed));
				}
                ToastHelper.show(activity,result.getMessage());
                listener.onFailure(result);
			}

			@Override
			public void progress(long l, long l1) {

			}
		};
	}



}
