/*
 * Feeds cloud download and upload jobs into the CloudQueueManager singleton and keeps both queues
 * moving. A start intent adds a job and asks the manager to start the next one, passing the
 * matching result receiver. Each result is reported to the manager, and the next job of that kind
 * starts only while the network is available. A connectivity broadcast restarts both queues when
 * the network returns and otherwise broadcasts a disconnect notice for each. A second registered
 * broadcast opens a local file by path.
 */
package com.ellalor.file.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.ellalor.file.controller.CloudQueueManager;
import com.ellalor.file.controller.models.CloudFileDownload;
import com.ellalor.file.controller.models.CloudFileUpload;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.v2.R;
import com.common.Logger;
import com.common.ToastHelper;

import java.io.File;

public class UDCloudService extends Service {

	private UDCloudService.DownloadResultReceiver downloadReceiver;
	private UDCloudService.UploadResultReceiver uploadReceiver;

    private Context context;

    @Override
    public void onCreate() {
    	Logger.log("SERVICE UD CLOUD CREATE_FOLDER");
        super.onCreate();
        context = this;

        // Init Queue
        CloudQueueManager.getInstance().setContext(context);
        // The receivers are made once per service instance, on the main thread's Handler, and are
        // reused for every job.
        if (downloadReceiver == null)
        	downloadReceiver = new UDCloudService.DownloadResultReceiver(new Handler());
        if (uploadReceiver == null)
        	uploadReceiver = new UDCloudService.UploadResultReceiver(new Handler());
        try {
        	// From Android 13 a receiver must declare whether it is exported;
        	// RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        		registerReceiver(fileOpenReceiver, new IntentFilter("com.ellalor.file.v2.RECEIVER_OPEN_FILE"), Context.RECEIVER_NOT_EXPORTED);
        	else
        		registerReceiver(fileOpenReceiver, new IntentFilter("com.ellalor.file.v2.RECEIVER_OPEN_FILE"));
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Logger.log("SERVICE UD CLOUD onStartCommand");
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            // add item to queue
            if (bundle.containsKey("DOWNLOAD_FILE")) {
            	CloudFileDownload file = (CloudFileDownload) bundle.getSerializable("CLOUD_FILE_DOWNLOAD");
                CloudQueueManager.getInstance().addDownload(context, file);
                CloudQueueManager.getInstance().startNextDownload(context, downloadReceiver);
            } 
            if (bundle.containsKey("UPLOAD_FILE")) {
            	CloudFileUpload file = (CloudFileUpload) bundle.getSerializable("CLOUD_FILE_UPLOAD");
                CloudQueueManager.getInstance().addUpload(context, file);
                CloudQueueManager.getInstance().startNextUpload(context, uploadReceiver);
            }

        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
    	Logger.log("SERVICE UD CLOUD DESTROY");
        // Unregistering a receiver that was never registered throws; that is ignored here.
        try {
        	unregisterReceiver(fileOpenReceiver);
            unregisterReceiver(connectivityReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    public class DownloadResultReceiver extends ResultReceiver {
        public DownloadResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The manager records the outcome first. When offline, nothing further starts until
            // connectivityReceiver sees the network again.
            CloudQueueManager.getInstance().onDownloadResult(context, resultCode, resultData);
            if (FileUtils2.isNetworkAvailable(context)) {
                CloudQueueManager.getInstance().startNextDownload(context, downloadReceiver);
            }
        }
    }

    public class UploadResultReceiver extends ResultReceiver {
        public UploadResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            CloudQueueManager.getInstance().onUploadResult(context, resultCode, resultData);
            if (FileUtils2.isNetworkAvailable(context)) {
                CloudQueueManager.getInstance().startNextUpload(context, uploadReceiver);
            }
        }
    }
    
    private BroadcastReceiver fileOpenReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// Requires a FILE_PATH extra. A missing file shows a toast, and any other error is
			// logged.
			if(intent != null && intent.getExtras() != null && intent.getExtras().containsKey("FILE_PATH")){
				try {
						String file_path = intent.getExtras().getString("FILE_PATH");
						Logger.log("file_path: " +file_path );
						File file = new File(file_path);
						// Opens with the service context rather than the broadcast's context.
						if(file.exists())
							FileUtils2.openFile(file, context, false);
						else
							ToastHelper.show(ctx, ctx.getString(R.string.lbl_file_does_not_exist));
				} catch (Exception e) {
					Logger.error(e);
				}
			}
			
		}
    };
    
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (FileUtils2.isNetworkAvailable(context)) {
                // Restarts both queues with the service's own context and receivers, not the
                // context handed to this broadcast.
                CloudQueueManager.getInstance().startNextDownload(UDCloudService.this.context, downloadReceiver);
                CloudQueueManager.getInstance().startNextUpload(UDCloudService.this.context, uploadReceiver);
            } else {
                broadcastDownloadDisconnected(UDCloudService.this.context);
                broadcastUploadDisconnected(UDCloudService.this.context);
            }
        }
    };
    
    /**
     * Listeners tell this notice apart by the NETWORK_DISCONNECT extra, whose value repeats its
     * key.
     */
    private void broadcastDownloadDisconnected(Context context){
    	Intent intent = new Intent("com.ellalor.file.v2.RECEIVER_UPDATE_DOWNLOAD_FILE");
        intent.putExtra("NETWORK_DISCONNECT", "NETWORK_DISCONNECT");
        context.sendBroadcast(intent);
    }
    
    private void broadcastUploadDisconnected(Context context){
    	Intent intent = new Intent("com.ellalor.file.v2.RECEIVER_UPDATE_UPLOAD_FILE");
        intent.putExtra("NETWORK_DISCONNECT", "NETWORK_DISCONNECT");
        context.sendBroadcast(intent);
    }

}
