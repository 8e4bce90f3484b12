/*
 * Uploads one file from a content Uri or a list of local paths into a Google Drive folder, one
 * intent at a time on the IntentService worker thread. onCreate builds an OAuth2
 * GoogleAccountCredential for the saved account. Each intent wraps that credential in a new Drive
 * client, registers the cancel and update receivers and creates the files. Files of 5 MB or more
 * are requested as resumable uploads, smaller ones as plain create calls. Failures are stored in
 * error, where the first one is kept, and onDestroy reports it with the upload object through the
 * ResultReceiver.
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

import com.ellalor.file.controller.CloudQueueManager;
import com.ellalor.file.controller.StatusListener;
import com.ellalor.file.controller.dropbox.UriFileResolver;
import com.ellalor.file.controller.drive.GoogleCloudCenter;
import com.ellalor.file.controller.models.CloudFileUpload;
import com.ellalor.file.util.FileUtils;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.util.NotificationHelper;
import com.ellalor.file.v2.R;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.common.Logger;
import com.common.Prefs;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collections;

public class UploadFileGoogleDriveService extends IntentService {

    /**
     * Drive folder id, set as the only parent of each created file.
     */
    private String folderId = "";
    private StatusListener uploadCallback;
    private CloudFileUpload cloudFileUpload;
    private int notificationId = 1111;

    private Drive driveService;
    /**
     * Metadata returned by the most recent successful create call.
     */
    private File driveFile;
    /**
     * First failure seen, or null on success; later failures do not replace it.
     */
    private Exception error;
    private Context context;
    private Uri fileUri;
    private ResultReceiver resultReceiver;
    /**
     * Built once in onCreate and passed to every Drive client this instance builds; it stays null
     * if usingOAuth2 or setBackOff throws.
     */
    private GoogleAccountCredential credential;
    /**
     * Written by cancelUpload on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled = false;

    public UploadFileGoogleDriveService() {
        super("UploadFileGoogleDriveService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // Preparing the credential here means each intent only has to wrap it in a Drive client.
        initCredential();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            cloudFileUpload = (CloudFileUpload) extras.getSerializable("CLOUD_FILE_UPLOAD");
            resultReceiver = extras.getParcelable("com.ellalor.file.v2.RECEIVER");

            if (!FileUtils2.isNetworkAvailable(context)) {
                // error is set before stopSelf because onDestroy reports it through sendResult.
                error = new RuntimeException(context.getString(R.string.txt_network_not_found));
                stopSelf();
            } else {
                HttpTransport transport = AndroidHttp.newCompatibleTransport();
                JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
                // A new client is built for every intent, using the Android-compatible HTTP
                // transport, Jackson JSON and the root URL GoogleCloudCenter returns at that
                // moment.
                driveService = new Drive.Builder(transport, jsonFactory, credential)
                        .setApplicationName(context.getString(R.string.app_name)).setRootUrl(GoogleCloudCenter.getRootUrl(context))
                        .build();

                // Receivers are registered only after the network check passes and the client is
                // built.
                registerReceivers();

                folderId = cloudFileUpload.folder_id;
                uploadCallback = cloudFileUpload.uploadFileCallBack;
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
                    error = new RuntimeException(UploadFileGoogleDriveService.this.context.getString(R.string.txt_network_not_found));;
                    stopSelf();
                }

                if (extras.containsKey("CLOUD_FILE_UPLOAD_ADDED")) {
                    NotificationHelper.showUploadProgressNotification(UploadFileGoogleDriveService.this.context, notificationId, cloudFileUpload, -1);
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
        try {
            // java.io.File is spelled out because File in this class names the Drive model type.
            java.io.File file;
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

            if (file == null) {
                error = new FileNotFoundException(context.getString(R.string.lbl_file_not_found));
            } else {

                // Cancel is checked once, after the file is obtained and before the request; a
                // create call that is already executing is not interrupted.
                if (cancelled) {
                    return;
                }
                // The type comes from the content resolver for fileUri, whereas
                // uploadMultipleFiles derives it from the path.
                String mimeType = getMimeType();
                File fileMetadata = new File();
                fileMetadata.setName(file.getName());
                // The name is stored before the notification so both it and the final result carry
                // it.
                cloudFileUpload.file_name = file.getName();

                NotificationHelper.showUploadProgressNotification(context, notificationId, cloudFileUpload, -1);

                fileMetadata.setParents(Collections.singletonList(folderId));
                FileContent fileContent = new FileContent(mimeType, file);

                //Resumable upload from 5MB on
                if (file.length() < (1024 * 1024 * 5)) {
                    driveFile = driveService.files().create(fileMetadata, fileContent)
                            .execute();
                } else {
                    driveFile = driveService.files().create(fileMetadata, fileContent)
                            .set("uploadType", "resumable")
                            .execute();
                }
            }
        } catch (Exception e) {
            Logger.log(e);
            // The first failure wins. For example, a cancel message set by cancelUpload is not
            // replaced by the exception the aborted request throws afterwards.
            if (error == null) {
                error = e;
            }
        }
    }


    protected void uploadMultipleFiles() {
        try {

            // The outer try covers failures of the loop itself; failures of a single file are
            // handled inside, and the loop continues with the next path.
            for (String path : cloudFileUpload.paths) {
                // Checked only between files, so a create call already executing carries on.
                if (cancelled) {
                    break;
                }
                try {

                    java.io.File file = new java.io.File(path);
                    // These files have no Uri, so their MIME type is derived from the path.
                    String mimeType = FileUtils.getMimeType(path);
                    File fileMetadata = new File();
                    fileMetadata.setName(file.getName());
                    // Overwritten for each file, so the reported upload object carries the last
                    // name attempted.
                    cloudFileUpload.file_name = file.getName();

                    NotificationHelper.showUploadProgressNotification(context, notificationId, cloudFileUpload, -1);

                    fileMetadata.setParents(Collections.singletonList(folderId));
                    FileContent fileContent = new FileContent(mimeType, file);

                    //Resumable upload from 5MB on
                    if (file.length() < (1024 * 1024 * 5)) {
                        driveFile = driveService.files().create(fileMetadata, fileContent)
                                .execute();
                    } else {
                        driveFile = driveService.files().create(fileMetadata, fileContent)
                                .set("uploadType", "resumable")
                                .execute();
                    }
                } catch (Exception e) {
                    Logger.log(e);
                    // Only the first failure is kept, and the loop moves on to the next path.
                    if (error == null) {
                        error = e;
                    }
                }
            }

        } catch (Exception e) {
            Logger.log(e);
            if (error == null) {
                error = e;
            }
        }
    }

    private void initCredential() {
        try {
            // The credential requests GoogleCloudCenter.DRIVE_SCOPES and uses exponential back-off
            // between retries.
            credential = GoogleAccountCredential.usingOAuth2(this, Arrays.asList(GoogleCloudCenter.DRIVE_SCOPES))
                    .setBackOff(new ExponentialBackOff());


            // The account name saved under GOOGLE_ACCOUNT_NAME selects which device account the
            // credential signs in with.
            String accountName = Prefs.getString(this, "GOOGLE_ACCOUNT_NAME", "");
            credential.setSelectedAccountName(accountName);
        } catch (Exception e) {
            // A failure is only logged; later intents still build the Drive client from whatever
            // credential holds.
            Logger.log(e);
        }
    }

    public String getMimeType() {
        // This applies only to the single-Uri path; ContentResolver.getType returns null when the
        // type is unknown.
        return context.getContentResolver().getType(fileUri);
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
        // Set before stopSelf so the upload loop or the single upload sees it at its next check.
        cancelled = true;
        error = new RuntimeException(context.getString(R.string.lbl_cancel_download));
        stopSelf();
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
