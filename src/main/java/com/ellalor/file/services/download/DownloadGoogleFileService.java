/*
 * Downloads a Google Drive file by id, or each entry of a batch, into local_path and reports
 * through the caller's ResultReceiver and through broadcasts limited to this app. onCreate
 * prepares an account credential once. onHandleIntent checks the network, registers the cancel and
 * network receivers, shows a progress notification, builds a Drive client from that credential,
 * and runs downloadFile or downloadFiles before sending one result. Errors become localized
 * messages in lastException, which sets both the result code and the cancel broadcast. A cancel on
 * the main thread sets the volatile cancelled flag and closes the shared output stream the worker
 * is writing to.
 */
package com.ellalor.file.services.download;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationManagerCompat;

import com.ellalor.file.controller.drive.GoogleCloudCenter;
import com.ellalor.file.controller.FileCallback;
import com.ellalor.file.controller.CloudQueueManager;
import com.ellalor.file.controller.models.CloudFileDownload;
import com.ellalor.file.util.MediaStoreHelper;
import com.ellalor.file.util.NotificationHelper;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.observer.ObserverService;
import com.ellalor.file.v2.R;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.common.Logger;
import com.common.Prefs;
import com.common.ToastHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.CancellationException;

/**
 * Downloads one or more files from Google Drive and reports the result to the caller's ResultReceiver.
 */

public class DownloadGoogleFileService extends IntentService{
    private ResultReceiver resultReceiver;
    private Context context;
    /**
     * Built once in initCredential and shared by every Drive client this instance creates.
     */
    private GoogleAccountCredential credential;
    private Drive driveService;
    /**
     * Shared with cancelDownload and onDestroy so either can close a stream that a transfer is
     * still writing to.
     */
    private OutputStream outputStream;
    private CloudFileDownload fileDownload;
    private FileCallback downloadCallback;
    /**
     * Holds a localized message exception rather than the original error; any non-null value gives
     * code 1 and a cancel broadcast.
     */
    private Exception lastException;
    private File downloadedFile;
    private int totalFiles;
    private int completedFiles = 0;
    private int successCount = 0;
    private int notificationId = 111;

    /**
     * Set from the receivers on the main thread and checked by the worker after each transfer,
     * hence volatile.
     */
    private volatile boolean cancelled = false;

    public DownloadGoogleFileService() {
        super("DownloadGoogleFileService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        initCredential();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only lastException is cleared for each intent here; completedFiles is reset inside
        // downloadFiles.
        lastException = null;
        if(intent.getExtras()!=null) {
            fileDownload = (CloudFileDownload) intent.getExtras().getSerializable("CLOUD_FILE_DOWNLOAD");
            if(fileDownload.listFiles!=null){
                totalFiles = fileDownload.listFiles.size();
            }else {
                totalFiles = 1;
            }
            resultReceiver = intent.getExtras().getParcelable("com.ellalor.file.v2.RECEIVER");
            // The offline check runs before the Drive client is built and before the receivers are
            // registered.
            if(!FileUtils2.isNetworkAvailable(context)){
                ToastHelper.show(context, context.getString(R.string.txt_network_not_found));
                sendResult(null);
                stopSelf();
                return;
            }
            registerReceivers();
            downloadCallback = fileDownload.downloadFileCallBack;
            NotificationHelper.showDownloadProgressNotification(context, notificationId, fileDownload, -1);
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // A Drive client is built for each intent from the shared credential, the app name and
            // the root URL returned by GoogleCloudCenter.
            driveService = new Drive.Builder(transport, jsonFactory, credential).setApplicationName(context.getString(R.string.app_name)).setRootUrl(GoogleCloudCenter.getRootUrl(context)).build();
            // A non-null listFiles, even an empty one, takes the batch path; null means a single
            // download.
            if(fileDownload.listFiles!=null) {
                downloadFiles();
                sendMultipleResult();
            }else {
                downloadedFile = downloadFile(fileDownload);
                // Re-queues only a plain failure: not a cancel, and only if the network is
                // unavailable right now.
                if(downloadedFile==null && !cancelled && !FileUtils2.isNetworkAvailable(context)){
                    CloudQueueManager.getInstance().reAddDownload(context, fileDownload);
                }
                // The result goes first because sendResult unregisters the receivers, so a late
                // cancel can no longer delete the finished file before the done broadcast and
                // onFileReady.
                sendResult(downloadedFile);
                if(downloadedFile!=null) {
                    broadcastDone();
                    if (downloadCallback != null) downloadCallback.onFileReady(downloadedFile);
                }
            }
        }else {
            sendResult(null);
            stopSelf();
        }
    }

    protected void registerReceivers() {
        try {
            // Unregistering first stops a later intent from registering the same receivers twice;
            // the error for receivers that are not registered is caught inside.
            unregisterReceivers();
            registerReceiver(cancelReceiver, new IntentFilter("com.ellalor.file.v2.RECEIVER_CANCEL_DOWNLOAD_FILE"));
            registerReceiver(networkReceiver, new IntentFilter("com.ellalor.file.v2.RECEIVER_UPDATE_DOWNLOAD_FILE"));
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    protected void unregisterReceivers() {
        try {
            unregisterReceiver(cancelReceiver);
            unregisterReceiver(networkReceiver);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private void initCredential(){
        try {
            // OAuth2 credential for DRIVE_SCOPES with exponential back-off; the account name is
            // read from Prefs and defaults to the empty string. Any exception is logged and leaves
            // credential as it was before.
            credential = GoogleAccountCredential.usingOAuth2(this, Arrays.asList(GoogleCloudCenter.DRIVE_SCOPES)).setBackOff(new ExponentialBackOff());
            String account = Prefs.getString(this, "GOOGLE_ACCOUNT_NAME", "");
            credential.setSelectedAccountName(account);
        }catch (Exception e){
            Logger.logException(e);
        }

    }

    private void downloadFiles(){
        if (fileDownload.listFiles!=null && !fileDownload.listFiles.isEmpty()){
            // completedFiles is reset only for a non-empty list; successCount is never reset, so
            // it accumulates across intents.
            completedFiles = 0;
            for (CloudFileDownload download : fileDownload.listFiles){
                // A cancel stops the loop before the next entry; a failed entry does not stop it.
                if (cancelled) break;
                File file = downloadFile(download);
                completedFiles++;
                if (file != null) {
                    successCount++;
                    MediaStoreHelper.addToMediaStore(this, download.local_path);
                }
                // The done broadcast needs every entry processed and no recorded failure. For
                // example, three entries with the second failing end with completedFiles 3 and a
                // set lastException, so no done broadcast is sent.
                if(completedFiles == totalFiles && lastException == null) {
                    broadcastDone();
                }
            }
        }
    }

    /**
     * Returns the written file, or null after a cancel or any exception; each null path removes
     * the local file.
     */
    private File downloadFile(CloudFileDownload download){
        File file = null;
        try{
            ObserverService.sendUntrackPath(context, download.local_path);
            file = new File(download.local_path);
            downloadedFile = file;
            // A new FileOutputStream truncates any existing file at local_path, so every attempt
            // starts from an empty file.
            outputStream = new FileOutputStream(file);
            Logger.log("mFileId: \n" + download.file_id);
            Logger.log("mMimeType: \n" + download.mime_type);
            // executeMediaAndDownloadTo fetches the file's content rather than its metadata and
            // writes it into the stream, blocking until the transfer ends.
            driveService.files().get(download.file_id).executeMediaAndDownloadTo(outputStream);
            outputStream.flush();
            outputStream.close();
            // A cancel that arrives during the transfer is seen only after it returns;
            // downloadedFile, set above, is the file removed here.
            if(cancelled){
                deleteDownloadedFile();
                broadcastCancel();
                return null;
            }
           return file;
        }catch (Exception e){
            Logger.logException(e);
            try{
                // Errors while closing are ignored so the file can still be deleted below.
                outputStream.close();
            }catch (Exception ignore){}
            try{
                if(file!=null) file.delete();
                // An HTTP error response adds its status message on a second line after the
                // localized text; any other exception gets the localized text alone, without its
                // own message.
                if (e instanceof HttpResponseException) {
                    HttpResponseException response = (HttpResponseException) e;
                    lastException = new Exception(context.getString(R.string.lbl_can_not_download_this_file) + "\n" + response.getStatusMessage());
                }else{
                    lastException = new Exception(context.getString(R.string.lbl_can_not_download_this_file));
                }
            }catch (Exception ev){
                // Only the original exception is logged; the file may not have been deleted if
                // this block failed.
                Logger.logException(e);
            }
        }
        return null;
    }

    BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On the cancel action, reports a CancellationException to the callback, then closes
            // the stream, deletes the current file, broadcasts the cancel and stops the service.
            Logger.log("Cancel download file:\n" + fileDownload.file_name);
            if (downloadCallback != null)
                downloadCallback.onError(new CancellationException(context.getString(R.string.lbl_cancel_download)));
            cancelDownload();
            stopSelf();
        }
    };

    BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getExtras()!=null){
                Bundle extras = intent.getExtras();
                // A disconnect puts the whole request back in the queue before cancelling, so it
                // can run again later.
                if(extras.containsKey("NETWORK_DISCONNECT")){
                    CloudQueueManager.getInstance().reAddDownload(context, fileDownload);
                    cancelDownload();
                    stopSelf();
                }
                // CLOUD_FILE_DOWNLOAD_ADDED only shows the progress notification again, using the
                // service context.
                if(extras.containsKey("CLOUD_FILE_DOWNLOAD_ADDED")){
                    NotificationHelper.showDownloadProgressNotification(DownloadGoogleFileService.this.context, notificationId, fileDownload, -1);
                }
            }
        }
    };

    private void sendResult(File file) {
        cancelNotification();
        unregisterReceivers();
        if (resultReceiver != null) {
            final Bundle bundle = new Bundle();
            int resultCode = 0;
            // Code 1 only for a single download that produced no file, with the last error message
            // attached when there is one; for a batch a null file still gives code 0.
            if (file == null && fileDownload.listFiles==null) {
                resultCode = 1;
                if(lastException!=null) bundle.putString("MSG_UP_DOWN_CLOUD_ERROR", lastException.getMessage());
            }
            bundle.putSerializable("CLOUD_FILE_DOWNLOAD", fileDownload);
            if (file != null) {
                bundle.putSerializable("FILE_DOWNLOADED", file);
            }
            resultReceiver.send(resultCode, bundle);
        }
        // A recorded error also produces a cancel broadcast after the receiver has been told.
        if (lastException != null){
             broadcastCancel();
        }
    }

    private void sendMultipleResult() {
        cancelNotification();
        unregisterReceivers();
        if (resultReceiver != null) {
            final Bundle bundle = new Bundle();
            int resultCode = 0;
            if (lastException!=null) {
                resultCode = 1;
                // The message of the last failing entry goes to the receiver under
                // MSG_UP_DOWN_CLOUD_ERROR.
                bundle.putString("MSG_UP_DOWN_CLOUD_ERROR", lastException.getMessage());
            }
            bundle.putSerializable("CLOUD_FILE_DOWNLOAD", fileDownload);
            resultReceiver.send(resultCode, bundle);
        }
        if (lastException != null){
             broadcastCancel();
        }
    }

    private void cancelDownload() {
        // The flag is set first so the worker treats the transfer as cancelled once it returns,
        // whatever happens in the cleanup below.
        cancelled = true;
        try{
            outputStream.flush();
            outputStream.close();
        }
        catch(Exception ignore){}
        cancelNotification();
        deleteDownloadedFile();
        broadcastCancel();
    }

    private void deleteDownloadedFile() {
        try{
            // Any exception, including downloadedFile never having been set, is ignored.
            if(downloadedFile.exists()){
                downloadedFile.delete();
            }
        }
        catch (Exception ignore){}
    }

    @Override
    public void onDestroy() {
        cancelNotification();
        // The stream is also closed here so that a service stopped during a transfer does not
        // leave it open; errors are ignored.
        try{
            outputStream.flush();
            outputStream.close();
        }catch (Exception ignore){}
        super.onDestroy();
    }

    public void cancelNotification(){
        try{
            NotificationManagerCompat.from(this).cancel(notificationId);
        }catch (Exception e){
            Logger.logException(e);
        }
    }

    private void broadcastDone(){
        // Sent unless action_when_done is the empty string; a null value still sends. The intent
        // is limited to this app's package.
        if(!"".equals(fileDownload.action_when_done)) {
            Intent intent = new Intent();
            intent.setAction("CLOUD_FILE_DOWNLOAD_DONE");
            intent.setPackage(getPackageName());
            intent.putExtra("CLOUD_FILE_DOWNLOAD", fileDownload);
            sendBroadcast(intent);
        }
    }

    /**
     * Unlike broadcastDone, this is sent without checking action_when_done.
     */
    private void broadcastCancel(){
        Intent intent = new Intent();
        intent.setAction("CLOUD_FILE_DOWNLOAD_CANCEL");
        intent.setPackage(getPackageName());
        intent.putExtra("CLOUD_FILE_DOWNLOAD", fileDownload);
        sendBroadcast(intent);
    }
}
