/*
 * Uploads one file from a content Uri or a list of local paths to a Dropbox folder path, one
 * intent at a time on the IntentService worker thread. onCreate takes the shared DbxClientV2 from
 * DropboxClientHolder, logging in again when none is held. onHandleIntent reads the
 * CloudFileUpload and the ResultReceiver, registers the cancel and update receivers, and streams
 * each file with uploadAndFinish. The open FileInputStream is kept in a field so a cancel
 * broadcast on the main thread can close it mid-upload. Failures are stored in error, and
 * onDestroy reports them with the upload object through the ResultReceiver.
 */
package com.ellalor.file.services.upload;

import android.annotation.TargetApi;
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

import com.ellalor.file.controller.CloudQueueManager;
import com.ellalor.file.controller.StatusListener;
import com.ellalor.file.controller.dropbox.DropboxClientHolder;
import com.ellalor.file.controller.dropbox.UriFileResolver;
import com.ellalor.file.controller.models.CloudFileUpload;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.util.NotificationHelper;
import com.ellalor.file.v2.R;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.common.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class UploadFileDropBoxService extends IntentService {

    /**
     * Remote folder path; each file is written to this path followed by a slash and the file name.
     */
    private String remoteFolderPath = "";
    private StatusListener uploadCallback;
    private CloudFileUpload cloudFileUpload;
    private int notificationId = 3333;

    /**
     * Most recent failure, or null on success; read by sendResult in onDestroy.
     */
    private Exception error;
    private Context context;
    private DbxClientV2 dropboxClient;
    private Uri fileUri;
    /**
     * Stream of the file being uploaded. It is shared between the worker thread and cancelUpload,
     * and closeStream closes it after each upload.
     */
    private InputStream inputStream;
    private ResultReceiver resultReceiver;
    /**
     * Written by cancelUpload on the main thread and read by the upload loop on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled = false;

    public UploadFileDropBoxService() {
        super("UploadFileDropBoxService");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        dropboxClient = DropboxClientHolder.getClient();

        //No client held yet, log in again
        if (dropboxClient == null) {
            CloudQueueManager.getInstance().loginDropbox(context);
            dropboxClient = DropboxClientHolder.getClient();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            cloudFileUpload = (CloudFileUpload) extras.getSerializable("CLOUD_FILE_UPLOAD");
            resultReceiver = extras.getParcelable("com.ellalor.file.v2.RECEIVER");

            // error is set before stopSelf because onDestroy reports it through sendResult.
            if (!FileUtils2.isNetworkAvailable(context)) {
                error = new RuntimeException(context.getString(R.string.txt_network_not_found));
                stopSelf();
            } else {
                // Receivers are registered only once the network check passes.
                registerReceivers();
                remoteFolderPath = cloudFileUpload.remote_folder_path;
                uploadCallback = cloudFileUpload.uploadFileCallBack;
                // No byte progress is tracked in this service, so -1 is passed wherever the Box
                // service passes a percentage.
                NotificationHelper.showUploadProgressNotification(context, notificationId, cloudFileUpload, -1);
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


    BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast on the cancel action cancels; its extras are not checked.
            cancelUpload();
        }
    };

    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                Bundle extras = intent.getExtras();
                // The two extras are checked independently, so one broadcast can trigger both
                // actions.
                if (extras.containsKey("NETWORK_DISCONNECT")) {
                    //Add this task back to queue as network disconnects....
                    CloudQueueManager.getInstance().reAddUpload(context, cloudFileUpload);
                    // The outer this is needed because the onReceive parameter named context hides
                    // the field.
                    error = new RuntimeException(UploadFileDropBoxService.this.context.getString(R.string.txt_network_not_found));;
                    stopSelf();
                }

                if (extras.containsKey("CLOUD_FILE_UPLOAD_ADDED")) {
                    // Only the notification is redrawn; the running upload is not affected.
                    NotificationHelper.showUploadProgressNotification(UploadFileDropBoxService.this.context, notificationId, cloudFileUpload, -1);
                }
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

    @Deprecated
    protected void uploadSingleFile() {
        // No SDK check is made here. The Uri is resolved to a real file, and if that yields null
        // its content is copied to a local file.
        File file = UriFileResolver.resolve(context, fileUri);
        if (file == null) {
            file = FileUtils2.downloadToFile(context, fileUri);
        }

        if (file == null) {
            error = new FileNotFoundException(context.getString(R.string.lbl_file_not_found));
        } else {
            if (file != null) {
                String name = file.getName();
                // The name is stored before the notification is shown so both it and the final
                // result carry it.
                cloudFileUpload.file_name = name;
                NotificationHelper.showUploadProgressNotification(context, notificationId, cloudFileUpload, -1);

                try {
                    inputStream = new FileInputStream(file);
                    // Example: the remote folder /Docs and the file a.pdf give /Docs/a.pdf.
                    // OVERWRITE replaces any file already at that path. uploadAndFinish runs on
                    // this worker thread until the whole stream is sent.
                    dropboxClient.files().uploadBuilder(remoteFolderPath + "/" + name).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
                } catch (DbxException | IOException ex) {
                    error = ex;
                } finally {
                    // The stream is closed whether the upload succeeded or failed.
                    closeStream();
                }
            }
        }

    }


    protected void uploadMultipleFiles() {
        // A null or empty list uploads nothing and leaves error null, so the result reports
        // success.
        if (cloudFileUpload.paths != null && cloudFileUpload.paths.size() != 0) {
            for (String path : cloudFileUpload.paths) {
                // This check stops the loop before the next file; the file in progress is ended by
                // cancelUpload closing its stream.
                if (cancelled) {
                    break;
                }
                try {
                    File file = new File(path);
                    String name = file.getName();
                    cloudFileUpload.file_name = name;
                    NotificationHelper.showUploadProgressNotification(context, notificationId, cloudFileUpload, -1);

                    try {
                        inputStream = new FileInputStream(file);
                        // The target path follows the same folder-plus-name rule as
                        // uploadSingleFile.
                        dropboxClient.files().uploadBuilder(remoteFolderPath + "/" + name).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
                    } catch (DbxException | IOException ex) {
                        // Upload failures are recorded and the loop moves on, so error keeps the
                        // last one.
                        error = ex;
                    } finally {
                        closeStream();
                    }

                } catch (Exception e) {
                    // Runtime failures that the inner catch does not take land here, also without
                    // stopping the loop.
                    this.error = e;
                    Logger.log(e);
                }
            }
        }
    }

    /**
     * Result code 0 means no error. Code 1 means error is set, with its message under
     * MSG_UP_DOWN_CLOUD_ERROR. The upload object is sent either way, and nothing is sent without a
     * ResultReceiver.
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
        // Set first so the upload loop does not start another file after the stream is closed.
        cancelled = true;
        try {
            // Reading a closed FileInputStream throws IOException, so the upload in progress fails
            // instead of sending the rest of the file. If no stream has been opened yet, the
            // resulting exception is caught and logged.
            inputStream.close();
        } catch (Exception e) {
            Logger.log(e);
        }
        // Set before stopSelf so onDestroy reports the cancel.
        error = new RuntimeException(context.getString(R.string.lbl_cancel_download));
        stopSelf();
    }


    /**
     * The null check covers the case where no stream was ever opened; closing a FileInputStream
     * that is already closed has no effect.
     */
    private void closeStream() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            Logger.log(e);
        }
    }


    public void cancelNotification() {
        try {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // Failures are logged, not thrown, so sendResult still goes on to unregister and
            // report.
            notificationManager.cancel(notificationId);
        } catch (Exception e) {
            Logger.log(e);
        }
    }
}
