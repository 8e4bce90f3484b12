/*
 * Downloads one cloud file, or each entry of a list, from its URL to a local path on the
 * IntentService worker thread, while showing a progress notification. onHandleIntent reads the
 * CloudFileDownload request and a ResultReceiver from the extras and checks the network. It then
 * registers the cancel and update receivers and calls download once or runs downloadAllFiles. The
 * receivers run on the main thread, while download runs on the worker. They share the stream
 * fields and the volatile cancelled flag, so cancelDownload can stop a transfer in progress.
 * sendResult or sendMultiResult then report the outcome, unregister the receivers and clear the
 * notification.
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

import com.ellalor.file.controller.CloudQueueManager;
import com.ellalor.file.controller.FileCallback;
import com.ellalor.file.controller.models.CloudFileDownload;
import com.ellalor.file.observer.ObserverService;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.util.MediaStoreHelper;
import com.ellalor.file.util.NotificationHelper;
import com.ellalor.file.v2.R;
import com.common.Logger;
import com.common.ToastHelper;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CancellationException;

public class DownloadOneDriveFileService extends IntentService {

    /**
     * The request read from the intent, kept for the whole run. In multi-file mode it stays the
     * parent request, so notifications and broadcasts always describe the parent and not the item
     * being fetched.
     */
    private CloudFileDownload cloudFileDownload;
    /**
     * Last exception caught by download. downloadAllFiles resets it, and it alone decides the
     * multi-file result code.
     */
    private Exception downloadError;
    private FileCallback downloadCallback;
    /**
     * Set to the list size, or 1 for a single file. downloadAllFiles compares it with
     * processedCount to detect the last item.
     */
    private int fileCount;//for multifile
    /**
     * Volatile because the receivers set it on the main thread and the download loop reads it on
     * the worker thread.
     */
    private volatile boolean cancelled = false;
    private ResultReceiver resultReceiver;
    private int processedCount = 0;
    private int successCount = 0;

    /**
     * One fixed id, so every progress update replaces the same notification and cancelNotification
     * removes it.
     */
    private int notificationId = 222;
    private Context context;
    /**
     * Kept as fields rather than locals so cancelDownload, running on the main thread, can close
     * the streams mid-transfer.
     */
    private OutputStream outputStream;
    private InputStream inputStream;
    /**
     * Single-file result. deleteDownloadedFile removes it after a cancel.
     */
    private File downloadFile;

    public DownloadOneDriveFileService() {
        super("DownloadOneDriveFileService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getExtras() != null) {
            cloudFileDownload = (CloudFileDownload) intent.getExtras().getSerializable("CLOUD_FILE_DOWNLOAD");

            //get file count
            if (cloudFileDownload.listFiles != null) {
                fileCount = cloudFileDownload.listFiles.size();
            } else {
                fileCount = 1;
            }
            // May be null, in which case both send methods skip reporting.
            resultReceiver = intent.getExtras().getParcelable("com.ellalor.file.v2.RECEIVER");
            //check network
            if (!FileUtils2.isNetworkAvailable(context)) {
                ToastHelper.show(
                        context,
                        context.getString(R.string.txt_network_not_found));
                // A null file yields result code 1. Receivers were never registered on this path,
                // so the unregister inside sendResult fails and is only logged.
                sendResult(null);
                stopSelf();
            } else {
                // Registered before the transfer starts so a cancel or disconnect broadcast can
                // interrupt it.
                registerReceivers();
                downloadCallback = cloudFileDownload.downloadFileCallBack;
                //start download
                NotificationHelper.showDownloadProgressNotification(context, notificationId, cloudFileDownload, 0);
                if (cloudFileDownload.listFiles == null) {//single file
                    downloadFile = download(cloudFileDownload);
                    // Re-queues only when the failure was not a user cancel and the network is
                    // gone now. Failures with the network still up are not retried.
                    if(downloadFile == null && !cancelled && !FileUtils2.isNetworkAvailable(context)) {
                        CloudQueueManager.getInstance().reAddDownload(context, cloudFileDownload);
                    }
                    // The result is sent before the done broadcast and the callback, and it also
                    // tears down the notification and receivers.
                    sendResult(downloadFile);
                    if (downloadFile != null) {
                        sendDoneBroadcast();
                        if (downloadCallback != null) {
                            downloadCallback.onFileReady(downloadFile);
                        }
                    }
                } else {//multiple files
                    downloadAllFiles();
                    sendMultiResult();
                }

            }
        } else {
            sendResult(null);
            stopSelf();
        }
    }

    /**
     * Unregistering first keeps a repeated call from registering twice. Unregistering a receiver
     * that is not registered throws, and that exception is only logged.
     */
    protected void registerReceivers() {
        try {

            unregisterReceivers();
            registerReceiver(cancelReceiver, new IntentFilter("com.ellalor.file.v2.RECEIVER_CANCEL_DOWNLOAD_FILE"));
            registerReceiver(updateReceiver, new IntentFilter("com.ellalor.file.v2.RECEIVER_UPDATE_DOWNLOAD_FILE"));
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    protected void unregisterReceivers() {
        try {

            unregisterReceiver(cancelReceiver);
            unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Notifies the callback with a CancellationException before the streams are closed, then stops
     * the service.
     */
    BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("Cancel download file:\n" + cloudFileDownload.file_name);

            if (downloadCallback != null) {
                downloadCallback.onError(new CancellationException(context.getString(R.string.lbl_cancel_download)));
            }
            cancelDownload();
            stopSelf();
        }
    };

    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only an update carrying NETWORK_DISCONNECT acts. The request is re-queued before
            // cancelling so it can be retried later.
            if (intent.getExtras() != null && intent.getExtras().containsKey("NETWORK_DISCONNECT")) {//network disconnect
                CloudQueueManager.getInstance().reAddDownload(context, cloudFileDownload);
                cancelDownload();
                stopSelf();
            }
        }
    };

    /**
     * Streams the URL in 1024-byte chunks and returns the local file, or null on cancel or error;
     * any partial file is deleted. Progress is an integer percent, pushed only when it rises. For
     * example, with 2,000,000 bytes, the first update comes once total reaches 20,000
     * (20,000*100/2,000,000 = 1).
     */
    protected File download(CloudFileDownload cloudFile) {
        File file = null;
        File partialFile = null;
        try {
            int percentage = 0;
            ObserverService.sendUntrackPath(context, cloudFile.local_path);
            File localFile = new File(cloudFile.local_path);
            URL url = new URL(cloudFile.file_url);
            URLConnection connection = url.openConnection();
            connection.connect();

            int lengthOfFile = connection.getContentLength();

            inputStream = new BufferedInputStream(connection.getInputStream(), 8192);
            // Overwrites any existing file at local_path.
            outputStream = new FileOutputStream(localFile);
            // Set only once the output is open, so the catch deletes only a file this call opened.
            partialFile = localFile;

            byte data[] = new byte[1024];
            long total = 0;
            int count;
            // The flag is checked after each read. If cancelDownload closes the stream during a
            // blocking read, the read throws and control lands in the catch.
            while ((count = inputStream.read(data)) != -1 && !cancelled) {
                total += count;
                // total is a long, so total*100 does not overflow int for files over about 21 MB.
                if((int) ((total * 100) / lengthOfFile)>percentage) {
                    percentage = (int) ((total * 100) / lengthOfFile);
                    updateProgress(percentage);
                }
                // writing data to file
                outputStream.write(data, 0, count);
            }

            outputStream.flush();

            outputStream.close();
            inputStream.close();

            // The cancel exit deletes the file, broadcasts a cancel and returns null.
            if (cancelled) {
                localFile.delete();
                sendCancelBroadcast();
                return file;
            }

            file = localFile;
        } catch (Exception e) {
            // Remembered so sendMultiResult reports failure.
            downloadError = e;
            closeQuietly(outputStream);
            closeQuietly(inputStream);
            if (partialFile != null) {
                partialFile.delete();
            }

            // Errors use the same cancel broadcast as user cancellation.
            sendCancelBroadcast();
        }
        return file;
    }

    /**
     * Fetches items one by one until the list ends or a cancel arrives. Each successful file is
     * added to the MediaStore.
     */
    private void downloadAllFiles() {
        processedCount = 0;
        successCount = 0;
        downloadError = null;
        if (cloudFileDownload.listFiles != null && !cloudFileDownload.listFiles.isEmpty()) {
            for (CloudFileDownload file : cloudFileDownload.listFiles) {
                if (cancelled) break;
                File downloadedFile = download(file);
                processedCount += 1;
                if (downloadedFile != null) {
                    successCount += 1;
                    MediaStoreHelper.addToMediaStore(this, file.local_path);
                }
                // Example: with 3 files, the third pass makes processedCount 3 == fileCount. If
                // any earlier item failed, downloadError is set and no done broadcast is sent.
                if (processedCount == fileCount && downloadError == null) {
                    sendDoneBroadcast();
                }
            }
        }
    }

    private void updateProgress(int percent) {
        NotificationHelper.showDownloadProgressNotification(context, notificationId, cloudFileDownload, percent);
    }

    /**
     * Result code 0 for a file, 1 for null. The bundle carries the request and the file.
     */
    private void sendResult(File downloadedFile) {
        cancelNotification();
        unregisterReceivers();
        if (resultReceiver != null) {
            Bundle bundle = new Bundle();
            int resultCode = downloadedFile == null ? 1 : 0;
            bundle.putSerializable("CLOUD_FILE_DOWNLOAD", cloudFileDownload);
            bundle.putSerializable("FILE_DOWNLOADED", downloadedFile);
            resultReceiver.send(resultCode, bundle);
        }
    }

    private void sendMultiResult() {
        cancelNotification();
        unregisterReceivers();
        if (resultReceiver != null) {
            Bundle bundle = new Bundle();
            // Depends only on downloadError, so one failed item gives code 1 even if others
            // succeeded.
            int resultCode = downloadError != null ? 1 : 0;
            bundle.putSerializable("CLOUD_FILE_DOWNLOAD", cloudFileDownload);
            bundle.putSerializable("FILE_DOWNLOADED", downloadFile);
            resultReceiver.send(resultCode, bundle);
        }
    }

    /**
     * Sets the flag first so the loop exits at its next check. Closing the streams unblocks a
     * pending read, and errors from closing are ignored.
     */
    private void cancelDownload() {
        cancelled = true;
        try {
            outputStream.flush();
            outputStream.close();
            inputStream.close();
        } catch (Exception e) {

        }
        cancelNotification();
        deleteDownloadedFile();
        sendCancelBroadcast();
    }

    private void deleteDownloadedFile() {
        try {
            if (downloadFile.exists()) {
                downloadFile.delete();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Used in the error path, where either stream may be null or already closed.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        cancelNotification();
        super.onDestroy();
    }

    public void cancelNotification() {
        try {
            NotificationManagerCompat.from(this).cancel(notificationId);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * setPackage limits delivery to this app. Nothing is sent when action_when_done equals the
     * empty string.
     */
    private void sendDoneBroadcast() {
        if (!"".equals(cloudFileDownload.action_when_done)) {
            Intent intent = new Intent();
            intent.setAction("CLOUD_FILE_DOWNLOAD_DONE");
            intent.setPackage(getPackageName());
            intent.putExtra("CLOUD_FILE_DOWNLOAD", cloudFileDownload);
            sendBroadcast(intent);
        }
    }

    private void sendCancelBroadcast() {
        if (!"".equals(cloudFileDownload.action_when_done)) {
            Intent intent = new Intent();
            intent.setAction("CLOUD_FILE_DOWNLOAD_CANCEL");
            intent.setPackage(getPackageName());
            intent.putExtra("CLOUD_FILE_DOWNLOAD", cloudFileDownload);
            sendBroadcast(intent);
        }
    }

}
