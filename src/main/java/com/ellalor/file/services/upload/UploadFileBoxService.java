/*
 * Uploads either one file from a content Uri or a list of local paths to a Box folder, one intent
 * at a time on the IntentService worker thread. onHandleIntent reads the CloudFileUpload and the
 * ResultReceiver from the extras, registers the cancel and update broadcast receivers, shows a
 * progress notification and runs the upload. Failures are stored in error rather than thrown.
 * Every outcome ends in onDestroy, which clears the notification, unregisters the receivers and
 * reports through the ResultReceiver. Broadcasts arrive on the main thread and reach the worker
 * only through the cancelled flag, error and stopSelf.
 */
package com.ellalor.file.services.upload;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationManagerCompat;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.listeners.ProgressListener;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequestsFile;
import com.ellalor.file.controller.CloudQueueManager;
import com.ellalor.file.controller.StatusListener;
import com.ellalor.file.controller.dropbox.UriFileResolver;
import com.ellalor.file.controller.models.CloudFileUpload;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.util.NotificationHelper;
import com.ellalor.file.v2.R;
import com.common.Logger;

import java.io.File;
import java.io.FileNotFoundException;

public class UploadFileBoxService extends IntentService {

    /**
     * Box folder id taken from the upload object; getUploadRequest places every file of the intent
     * in it.
     */
    private String folderId = "";
    private StatusListener uploadCallback;
    private CloudFileUpload cloudFileUpload;
    /**
     * Fixed id under which the notification is shown, updated and finally cancelled, so repeated
     * calls replace one notification instead of adding new ones.
     */
    private int notificationId = 4444;

    /**
     * Most recent failure, or null on success; sendResult turns it into result code 1 and an error
     * message.
     */
    private Exception error;
    private Context context;
    private Uri fileUri;
    /**
     * Highest percentage shown so far, so the notification is redrawn only when the whole-number
     * percent rises, at most about a hundred times per file.
     */
    private int lastProgress = 0;
    /**
     * Written by cancelUpload on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled = false;
    private ResultReceiver resultReceiver;
    private BoxApiFile boxApiFile;

    public UploadFileBoxService() {
        super("UploadFileBoxService");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // The BoxSession and BoxApiFile built here are reused by every intent this instance
        // handles.
        CloudQueueManager.getInstance().configureBox();
        BoxSession boxSession = new BoxSession(context);
        boxApiFile = new BoxApiFile(boxSession);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Without extras there is nothing to upload, but the failure is still recorded so
        // onDestroy reports back to the caller.
        if (intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            cloudFileUpload = (CloudFileUpload) extras.getSerializable("CLOUD_FILE_UPLOAD");
            resultReceiver = extras.getParcelable("com.ellalor.file.v2.RECEIVER");

            if (!FileUtils2.isNetworkAvailable(context)) {
                error = new RuntimeException(context.getString(R.string.txt_network_not_found));
                // error is set first because stopSelf leads to onDestroy, whose sendResult reads
                // it.
                stopSelf();
            } else {
                // Receivers are registered only after the network check passes, so only a running
                // upload can be cancelled by broadcast.
                registerReceivers();

                folderId = cloudFileUpload.folder_id;
                uploadCallback = cloudFileUpload.uploadFileCallBack;
                NotificationHelper.showUploadProgressNotification(context, notificationId, cloudFileUpload, 0);

                // A non-null paths list takes precedence; uri is parsed only when paths is null.
                if (cloudFileUpload.paths != null) {
                    uploadMultipleFiles();
                } else {
                    fileUri = Uri.parse(cloudFileUpload.uri);
                    uploadSingleFile();
                }

                //Add this task back to queue as it fails due to network issue...
                if (!FileUtils2.isNetworkAvailable(context)) {
                    CloudQueueManager.getInstance().reAddUpload(context, cloudFileUpload);
                }
            }
        } else {
            error = new RuntimeException(context.getString(R.string.txt_upload_failed));
            stopSelf();
        }
    }


    /**
     * Every broadcast on the cancel action cancels; its extras are not checked.
     */
    BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cancelUpload();
        }
    };

    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts carrying the NETWORK_DISCONNECT extra act; all other update
            // broadcasts are ignored.
            if (intent.getExtras() != null && intent.getExtras().containsKey("NETWORK_DISCONNECT")) {
                //Add this task back to queue as network disconnects....
                CloudQueueManager.getInstance().reAddUpload(context, cloudFileUpload);
                // The outer this is needed because the onReceive parameter named context hides the
                // field.
                error = new RuntimeException(UploadFileBoxService.this.context.getString(R.string.txt_network_not_found));
                stopSelf();
            }
        }
    };

    protected void registerReceivers() {
        try {
            // Unregistering first keeps a later intent from registering the same receivers twice.
            unregisterReceivers();
            registerReceiver(cancelReceiver, new IntentFilter("com.ellalor.file.v2.RECEIVER_CANCEL_UPLOAD_FILE"));
            registerReceiver(updateReceiver, new IntentFilter("com.ellalor.file.v2.RECEIVER_UPDATE_UPLOAD_FILE"));

        } catch (Exception e) {
            Logger.log(e);
        }
    }

    protected void unregisterReceivers() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, as on the first call; that exception is swallowed here.
            unregisterReceiver(cancelReceiver);
        } catch (Exception e) {
        }

        try {
            unregisterReceiver(updateReceiver);
        } catch (Exception e) {
        }
    }


    protected void uploadSingleFile() {

        File file;
        try {

            // From KitKat on, the Uri is first resolved to a real file. If that fails, or on older
            // versions, its content is copied to a local file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //Try to resolve actual file
                file = UriFileResolver.resolve(context, fileUri);
                if (file == null) {
                    file = FileUtils2.downloadToFile(context, fileUri);
                }
            } else {
                file = FileUtils2.downloadToFile(context, fileUri);
            }

            // A missing file is only recorded; no request is sent.
            if (file == null) {
                error = new FileNotFoundException(context.getString(R.string.lbl_file_not_found));
            } else {

                String name = file.getName();
                // The name is stored before notifyProgress(0) so both the notification and the
                // final result carry it.
                cloudFileUpload.file_name = name;
                notifyProgress(0);

                BoxRequestsFile.UploadFile uploadFileRequest = boxApiFile.getUploadRequest(file, folderId)
                        .setFileName(name)
                        .setProgressListener(new ProgressListener() {
                            @Override
                            public void onProgressChanged(long numBytes, long totalBytes) {
                                if (!cancelled && totalBytes > 0) {
                                    // The arithmetic is done in long before the cast, so numBytes
                                    // * 100 cannot overflow int on large files. For example, 512
                                    // of 2048 bytes gives 25. A totalBytes of zero is skipped
                                    // above.
                                    int progress = (int) (numBytes * 100 / totalBytes);
                                    if (progress > lastProgress) {
                                        lastProgress = progress;
                                        notifyProgress(lastProgress);
                                    }
                                }
                            }
                        });

                // send blocks the worker thread until the upload finishes or throws; any exception
                // becomes error.
                uploadFileRequest.send();
            }
        } catch (Exception e) {
            this.error = e;
            Logger.log(e);
        }
    }


    protected void uploadMultipleFiles() {
        // No progress listener is attached in this path, so this 0 is the only progress reported
        // for the whole list.
        notifyProgress(0);

        for (String path : cloudFileUpload.paths) {
            // cancelled is checked only between files, so a send that is already running carries
            // on.
            if (cancelled) {
                break;
            }
            try {
                File file = new File(path);
                String name = file.getName();
                // Overwritten for each file, so the reported upload object carries the last name
                // attempted.
                cloudFileUpload.file_name = name;
                BoxRequestsFile.UploadFile uploadFileRequest = boxApiFile.getUploadRequest(file, folderId)
                        .setFileName(name);

                uploadFileRequest.send();
            } catch (Exception e) {
                // A failing file does not stop the loop; error ends up holding the last failure.
                this.error = e;
                Logger.log(e);
            }
        }
    }

    private void notifyProgress(int progress) {
        NotificationHelper.showUploadProgressNotification(context, notificationId, cloudFileUpload, progress);
    }

    /**
     * Result code 0 means no error. Code 1 means error is set, and its message goes under
     * MSG_UP_DOWN_CLOUD_ERROR. The upload object is sent in both cases. Nothing is sent when the
     * intent brought no ResultReceiver.
     */
    private void sendResult() {
        cancelNotification();
        unregisterReceivers();
        if (resultReceiver != null) {
            int resultCode = 0;
            Bundle bundle = new Bundle();

            if (error != null) {
                resultCode = 1;
                bundle.putString("MSG_UP_DOWN_CLOUD_ERROR", error.getMessage());
            }

            bundle.putSerializable("CLOUD_FILE_UPLOAD", cloudFileUpload);
            resultReceiver.send(resultCode, bundle);
        }
    }


    @Override
    public void onDestroy() {
        // Every outcome, including a cancel or a network loss, reaches the caller through this
        // call.
        sendResult();
        super.onDestroy();
    }


    /**
     * Cancel current upload task
     */
    private void cancelUpload() {
        // Set before stopSelf so the upload loop stops at its next check.
        cancelled = true;
        error = new RuntimeException(context.getString(R.string.lbl_cancel_download));
        stopSelf();
    }


    public void cancelNotification() {
        try {
            // Failures are logged, not thrown, so sendResult still goes on to unregister and
            // report.
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.cancel(notificationId);
        } catch (Exception e) {
            Logger.log(e);
        }
    }
}
