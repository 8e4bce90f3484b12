/*
 * Uploads each local path listed in a CloudFileUpload, one after another, into a OneDrive folder
 * item. It shows progress in a notification and reports the outcome to a ResultReceiver.
 * onHandleIntent reads the request and the shared client, checks the client and the network,
 * registers the cancel and update receivers, and starts the first put. Each put's callback calls
 * uploadNext, which advances currentIndex and starts the next put until the list is exhausted. The
 * worker thread waits on the volatile uploading flag, which uploadNext clears at the end and which
 * cancelUpload or a disconnect broadcast clears early. Whatever error holds when onDestroy runs
 * becomes result code 1 with its message; a null error gives 0.
 */
package com.ellalor.file.services.upload;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationManagerCompat;

import com.common.Logger;
import com.ellalor.file.controller.CloudQueueManager;
import com.ellalor.file.controller.StatusListener;
import com.ellalor.file.controller.models.CloudFileUpload;
import com.ellalor.file.util.FileUtils;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.util.NotificationHelper;
import com.ellalor.file.v2.R;
import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;

public class UploadFileOneDriveService extends IntentService {
    // Fields
    private Context context;
    /**
     * Taken from the CloudQueueManager singleton on each request; when it is null the request
     * fails without uploading anything.
     */
    private IOneDriveClient oneDriveClient;

    /**
     * Gets the result code and bundle from sendResult during onDestroy; stays null when the intent
     * carried no receiver, and then no result is sent.
     */
    private ResultReceiver resultReceiver;
    private CloudFileUpload cloudFileUpload;

    private String itemId;
    private StatusListener uploadCallback;

    /**
     * Volatile because broadcast receivers, SDK callbacks and the worker thread all read or write
     * it; once set, no further file is started and progress stops updating the notification.
     */
    private volatile boolean cancelled = false;
    /**
     * Flag the worker thread spins on in onHandleIntent; clearing it lets onHandleIntent return.
     */
    private volatile boolean uploading = false;

    /**
     * A fixed id, so every progress update replaces the same notification and cancelNotification
     * removes exactly that one.
     */
    private int notificationId = 2222;
    /**
     * Highest percentage shown for the current file; reset to 0 before each file so the
     * notification only moves forward within a file.
     */
    private int lastProgress = 0;
    private byte[] fileBuffer;
    /**
     * Holds the most recent failure, since each new failure overwrites it; non-null at destroy
     * means result code 1.
     */
    private Exception error = null;
    private long uploadStartTime;

    /**
     * Index into cloudFileUpload.paths of the file in flight; only uploadNext advances it.
     */
    private int currentIndex = 0;
    /**
     * Counts completed puts; the success message is sent only when it equals the number of paths.
     */
    private int successCount = 0;

    public UploadFileOneDriveService() {
        super("UploadFileOneDriveService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent.getExtras() != null) {
            this.cloudFileUpload = (CloudFileUpload) intent.getExtras().getSerializable("CLOUD_FILE_UPLOAD");
            this.resultReceiver = intent.getExtras().getParcelable("com.ellalor.file.v2.RECEIVER");

            this.oneDriveClient = CloudQueueManager.getInstance().getOneDriveClient();

            if (oneDriveClient == null) {
                error = new RuntimeException(context.getString(R.string.txt_upload_failed));
                // onDestroy still runs sendResult, so the caller receives code 1 with this
                // message.
                stopSelf();
            } else if (!FileUtils2.isNetworkAvailable(context)) {
                error = new RuntimeException(context.getString(R.string.txt_network_not_found));
                stopSelf();
            } else {
                // Receivers are registered only on this path; sendResult unregisters both and
                // ignores the exception thrown for one that was never registered.
                registerReceivers();

                this.itemId = this.cloudFileUpload.item_id;
                this.uploadCallback = this.cloudFileUpload.uploadFileCallBack;

                // Shows the notification at 0% before any bytes are sent.
                NotificationHelper.showUploadProgressNotification(context,
                        notificationId, cloudFileUpload, 0);

                // The loop after this block holds the worker thread until uploadNext, cancelUpload
                // or a disconnect broadcast clears uploading. If onHandleIntent returned earlier,
                // the IntentService could stop while puts are still running. When paths is null
                // or empty the flag stays false and nothing waits.
                if (this.cloudFileUpload.paths != null && this.cloudFileUpload.paths.size() > 0) {
                    uploading = true;
                    uploadCurrentFile();
                }

                while (uploading) ;

                // After the wait, a missing network hands the same request, including its
                // file_name as last set, back to CloudQueueManager.reAddUpload.
                if (!FileUtils2.isNetworkAvailable(context)) {
                    CloudQueueManager.getInstance().reAddUpload(context, this.cloudFileUpload);
                }
            }
        } else {
            error = new RuntimeException(context.getString(R.string.txt_upload_failed));
            stopSelf();
        }
    }

    /**
     * Cancel broadcast; onReceive runs on the main thread while the worker thread is still
     * spinning.
     */
    BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cancelUpload();
        }
    };

    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Only update broadcasts carrying the NETWORK_DISCONNECT extra act; any other update
            // intent is ignored.
            if (intent.getExtras() != null && intent.getExtras().containsKey("NETWORK_DISCONNECT")) {
                CloudQueueManager.getInstance().reAddUpload(context, cloudFileUpload);

                error = new RuntimeException(UploadFileOneDriveService.this
                        .context.getString(R.string.txt_network_not_found));

                uploading = false;
                stopSelf();
            }
        }
    };

    protected void registerReceivers() {
        try {
            // Unregistering first keeps a second call from registering the same receiver twice.
            unregisterReceivers();

            registerReceiver(cancelReceiver, new IntentFilter("com.ellalor.file.v2.RECEIVER_CANCEL_UPLOAD_FILE"));
            registerReceiver(updateReceiver, new IntentFilter("com.ellalor.file.v2.RECEIVER_UPDATE_UPLOAD_FILE"));
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    protected void unregisterReceivers() {
        try {
            unregisterReceiver(cancelReceiver);
        } catch (Exception ignored) {
        }

        try {
            unregisterReceiver(updateReceiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts an asynchronous put for paths[currentIndex]; the callback from createUploadCallback
     * reports the result.
     */
    protected void uploadCurrentFile() {
        if (cloudFileUpload.paths == null || cloudFileUpload.paths.size() == 0)
            return;

        uploadStartTime = System.currentTimeMillis();
        // Resets progress so the next file's percentages, which start low again, still update the
        // notification.
        lastProgress = 0;

        String path = cloudFileUpload.paths.get(currentIndex);
        // The name is written into the shared request object, which the notification and the
        // result bundle both carry, and it is also the child key the content is put under.
        cloudFileUpload.file_name = FileUtils.getFileName(path);

        try {
            // Reads the whole file into memory and puts it as the content of the child named
            // file_name inside the folder itemId.
            oneDriveClient.getDrive()
                    .getItems(itemId)
                    .getChildren()
                    .byId(cloudFileUpload.file_name)
                    .getContent()
                    .buildRequest()
                    .put(FileUtils.readFileBytes(path), createUploadCallback());
        } catch (Exception e) {
            // A synchronous failure, such as an unreadable file, is recorded and skipped the same
            // way as an async failure, so the remaining paths are still tried.
            Logger.logError(e);
            error = e;
            uploadNext();
        }
    }

    @SuppressWarnings("unchecked")
    private IProgressCallback<Item> createUploadCallback() {
        return new IProgressCallback() {
            @Override
            public void success(Object result) {
                onItemUploaded((Item) result);
            }

            /**
             * Called when an item is uploaded.
             *
             * @param item the uploaded item.
             */
            public void onItemUploaded(Item item) {
                successCount += 1;
                uploadNext();
            }

            /**
             * Called when the async action fails.
             *
             * @param error     the ClientException that resulted from the action
             */
            @Override
            public void failure(ClientException error) {
                UploadFileOneDriveService.this.error = error;
                uploadNext();
            }

            @Override
            public void progress(long current, long max) {
                // The max > 0 test avoids dividing by zero. For example, current 512 of max 2048
                // gives 25; later calls that also give 25 are skipped because only a rise updates
                // the notification.
                if (!cancelled && max > 0) {
                    int newProgress = (int) ((100 * current) / max);

                    if (newProgress > lastProgress) {
                        lastProgress = newProgress;

                        updateNotification(lastProgress);
                    }
                }
            }
        };
    }

    /**
     * Example with 3 paths: the third callback moves the index to 3, which equals the size, so
     * uploading is cleared and the worker thread is released. Before that, each call starts the
     * next file unless the upload is cancelled.
     */
    void uploadNext() {
        currentIndex += 1;

        if (currentIndex == cloudFileUpload.paths.size()) {

            if (!cancelled) {
                uploading = false;
                // The success message needs every file to have succeeded; with 2 of 3 succeeding
                // no message is sent, and error, being set, still yields code 1.
                if (uploadCallback != null && !cancelled && successCount == cloudFileUpload.paths.size())
                    uploadCallback.onMessage(getString(R.string.txt_upload_success));
            }
        } else if (!cancelled) uploadCurrentFile();
    }

    private void updateNotification(int progress) {
        NotificationHelper.showUploadProgressNotification(context, notificationId, cloudFileUpload, progress);
    }

    @Override
    public void onDestroy() {
        // Runs once the service stops, either after onHandleIntent returns or after stopSelf, and
        // reports the outcome before teardown.
        sendResult();
        super.onDestroy();
    }

    private void sendResult() {
        cancelNotification();

        unregisterReceivers();

        if (resultReceiver != null) {
            Bundle bundle = new Bundle();

            int code = error != null ? 1 : 0;
            if (code == 1)
                bundle.putString("MSG_UP_DOWN_CLOUD_ERROR", error.getMessage());

            // The request is sent back even on failure, carrying the file_name last set.
            bundle.putSerializable("CLOUD_FILE_UPLOAD", cloudFileUpload);
            resultReceiver.send(code, bundle);
        }
    }

    private void cancelUpload() {
        // Set first so that in-flight callbacks neither start another file nor redraw the
        // notification.
        cancelled = true;

        fileBuffer = null;

        error = new RuntimeException(context.getString(R.string.lbl_cancel_download));

        uploading = false;
        stopSelf();
    }

    public void cancelNotification() {
        try {
            NotificationManagerCompat.from(this).cancel(notificationId);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }
}
