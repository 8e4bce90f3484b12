/*
 * Downloads a Dropbox file by path and revision, or each entry of a batch, into local_path, and
 * reports through the caller's ResultReceiver and through done and cancel broadcasts limited to
 * this app. onHandleIntent resets the state for each intent, registers the cancel and network
 * receivers, and shows a progress notification. It then runs downloadFile once or downloadFiles
 * over the list before sending a single result. downloadFile writes through the shared
 * outputStream and downloadedFile fields, which cancelDownload on the main thread closes and
 * deletes, and the volatile cancelled flag tells the worker a cancel happened. Offline failures
 * re-queue the request through CloudQueueManager.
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

import com.ellalor.file.controller.dropbox.DropboxClientHolder;
import com.ellalor.file.controller.FileCallback;
import com.ellalor.file.controller.CloudQueueManager;
import com.ellalor.file.controller.models.CloudFileDownload;
import com.ellalor.file.util.MediaStoreHelper;
import com.ellalor.file.util.NotificationHelper;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.observer.ObserverService;
import com.ellalor.file.v2.R;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.common.Logger;
import com.common.ToastHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CancellationException;

/**
 * Downloads one or more files from Dropbox and reports the result to the caller's ResultReceiver.
 */

public class DownloadDropBoxFileService extends IntentService{
    private ResultReceiver resultReceiver;
    private Context context;
    private CloudFileDownload fileDownload;
    private FileCallback downloadCallback;
    /**
     * Shared with cancelDownload, which may flush and close it from the main thread while a
     * transfer writes into it.
     */
    private OutputStream outputStream;
    /**
     * Points at the entry currently being written, single or batch, so a cancel deletes whichever
     * file is in progress.
     */
    private File downloadedFile;
    /**
     * Size of listFiles for a batch, otherwise 1; downloadFiles compares completedFiles with it.
     */
    private int totalFiles;
    private int completedFiles = 0;
    private int successCount = 0;
    private int notificationId = 333;
    private DbxClientV2 dropboxClient;
    /**
     * Any non-null value makes the result code 1 and triggers a cancel broadcast after the result
     * is sent.
     */
    private Exception lastException;
    /**
     * Set from the receivers on the main thread and checked by the worker after each transfer,
     * hence volatile.
     */
    private volatile boolean cancelled = false;

    public DownloadDropBoxFileService() {
        super("DownloadDropBoxFileService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // Reuses the shared client; if there is none, loginDropbox is called and the holder is
        // read again.
        dropboxClient = DropboxClientHolder.getClient();
        if(dropboxClient==null) {
            CloudQueueManager.getInstance().loginDropbox(context);
            dropboxClient = DropboxClientHolder.getClient();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent.getExtras()!=null) {
            // Reset for each intent because one service instance handles queued intents one after
            // another and keeps its fields between them.
            completedFiles = 0;
            successCount = 0;
            lastException = null;
            cancelled = false;
            fileDownload = (CloudFileDownload) intent.getExtras().getSerializable("CLOUD_FILE_DOWNLOAD");
            if(fileDownload.listFiles!=null){
                totalFiles = fileDownload.listFiles.size();
            }else {
                totalFiles = 1;
            }
            resultReceiver = intent.getExtras().getParcelable("com.ellalor.file.v2.RECEIVER");
            // The offline check runs before the receivers are registered, so this path reports a
            // failure and stops without downloading.
            if(!FileUtils2.isNetworkAvailable(context)){
                ToastHelper.show(context, context.getString(R.string.txt_network_not_found));
                sendResult(null);
                stopSelf();
                return;
            }
            registerReceivers();
            downloadCallback = fileDownload.downloadFileCallBack;
            NotificationHelper.showDownloadProgressNotification(context, notificationId, fileDownload, -1);
            // A null listFiles marks a single download; any list, even an empty one, takes the
            // batch path.
            if(fileDownload.listFiles==null) {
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
            }else {
                downloadFiles();
                sendMultipleResult();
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

    /**
     * Returns the written file, or null after a cancel or error; both null paths delete the local
     * file.
     */
    protected File downloadFile(CloudFileDownload download){
        try{
            ObserverService.sendUntrackPath(context, download.local_path);
            final File file = new File(download.local_path);
            downloadedFile = file;
            // A new FileOutputStream truncates any existing file at local_path, so each attempt
            // starts from an empty file.
            outputStream = new FileOutputStream(file);
            // The first call selects the file by path and revision; the second streams its content
            // into outputStream and blocks until the transfer ends.
            dropboxClient.files()
                    .download(download.path_lower, download.rev)
                    .download(outputStream);
            outputStream.flush();
            outputStream.close();
            // A cancel that arrives during the transfer is seen only after it returns; the written
            // file is then removed and a cancel broadcast sent.
            if(cancelled){
                file.delete();
                broadcastCancel();
                return null;
            }
            return file;
        }catch(DbxException | IOException e){
            try{
                if(outputStream != null) outputStream.close();
            }catch(IOException ignore){}
            new File(download.local_path).delete();
            // For a batch entry, meaning a list element rather than the top request, a failure
            // while offline re-queues the whole request; a single download is re-queued by
            // onHandleIntent instead.
            if(download != fileDownload && !FileUtils2.isNetworkAvailable(context)){
                CloudQueueManager.getInstance().reAddDownload(context, fileDownload);
            }
            lastException = e;
            return null;
        }
    }

    private void downloadFiles(){
        if (fileDownload.listFiles!=null && !fileDownload.listFiles.isEmpty()){
            // A cancel stops the loop before the next entry; a failed entry does not stop it.
            for (CloudFileDownload download : fileDownload.listFiles){
                if (cancelled) break;
                File file = downloadFile(download);
                completedFiles++;
                if (file != null) {
                    successCount++;
                    // Only entries that produced a file are added to the media store.
                    MediaStoreHelper.addToMediaStore(this, download.local_path);
                }
                // The done broadcast needs every entry processed and no recorded failure. For
                // example, with three entries where the second fails, completedFiles reaches 3 but
                // lastException is set, so only the cancel broadcast from sendMultipleResult goes
                // out.
                if(completedFiles == totalFiles && lastException == null) {
                    broadcastDone();
                }
            }
        }
    }

    /**
     * On the cancel action, reports a CancellationException to the callback, then closes the
     * stream, deletes the current file, broadcasts the cancel and stops the service.
     */
    BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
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
                final Bundle extras = intent.getExtras();
                // A disconnect puts the whole request back in the queue before cancelling, so it
                // can run again later.
                if(extras.containsKey("NETWORK_DISCONNECT")){
                    Logger.log("NETWORK_DISCONNECT");
                    CloudQueueManager.getInstance().reAddDownload(context, fileDownload);
                    cancelDownload();
                    stopSelf();
                }
                // CLOUD_FILE_DOWNLOAD_ADDED only shows the progress notification again, using the
                // service context rather than the receiver's.
                if(extras.containsKey("CLOUD_FILE_DOWNLOAD_ADDED")){
                    NotificationHelper.showDownloadProgressNotification(DownloadDropBoxFileService.this.context, notificationId, fileDownload, -1);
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
            if (file == null) {
                resultCode = 1;
            }
            bundle.putSerializable("CLOUD_FILE_DOWNLOAD", fileDownload);
            // FILE_DOWNLOADED is added even when file is null; code 1 marks the null case.
            bundle.putSerializable("FILE_DOWNLOADED", file);
            resultReceiver.send(resultCode, bundle);
        }
        // A recorded exception also produces a cancel broadcast after the receiver has been told.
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
        if (lastException != null) {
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

    private void broadcastCancel(){
        // Uses the same check and payload as broadcastDone, with the cancel action.
        if(!"".equals(fileDownload.action_when_done)) {
            Intent intent = new Intent();
            intent.setAction("CLOUD_FILE_DOWNLOAD_CANCEL");
            intent.setPackage(getPackageName());
            intent.putExtra("CLOUD_FILE_DOWNLOAD", fileDownload);
            sendBroadcast(intent);
        }
    }

}
