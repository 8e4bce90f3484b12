/*
 * Runs send and receive transfers in the background, started by intents whose action selects
 * startSend, cancelSend, startReceive or cancelReceive. Each transfer keeps its session in sender
 * or receiver, reports through notification 0 for sending or 1 for receiving, and informs
 * SendAnyWhereReceiver with broadcasts named after the same actions. Events from the library
 * listeners finish or cancel a session, which nulls its field, and stopIfIdle stops the service
 * once both fields are null. Files received into external storage are downloaded into a separate
 * folder first and moved into place on completion; other targets are written directly and added to
 * the media store.
 */
package com.ellalor.file.sendanywhere;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.ellalor.file.controller.fileops.FileOperations;
import com.ellalor.file.util.FileUtils;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.util.MediaStoreHelper;
import com.ellalor.file.v2.R;
import com.common.Logger;
import com.common.ToastHelper;
import com.obderia.upload.FileResult;
import com.obderia.upload.Mode;
import com.obderia.upload.TransferSession;
import com.obderia.upload.UploadSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SendAnyWhereService extends Service {
    private UploadSession sender;
    private NotificationManager notificationManager;

    private TransferSession receiver;
    private String receiveKey;
    private String receivePath;
    /**
     * File names the library reports during the current receive, consumed when it completes.
     */
    private List<String> receivedFiles;
    /**
     * Folder actually given to the library when useExternalStorage is set; otherwise empty.
     */
    private String downloadPath;
    /**
     * Chosen per receive in startReceive and read in the completion handler to decide between
     * moving files and adding them to the media store.
     */
    private boolean useExternalStorage = false;

    @Override
    public void onCreate() {
        super.onCreate();

        TransferSession.init(SendAnyWhereConfig.apiKey);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started with intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            switch (intent.getAction()) {
                case "send_start":
                    startSend(intent);
                    break;
                case "send_cancel":
                    cancelSend();
                    break;
                case "receive_start":
                    startReceive(intent);
                    break;
                case "receive_cancel":
                    cancelReceive();
                    break;
            }
            // START_STICKY lets the system recreate the service after it is killed; such a restart
            // delivers a null intent, which does nothing and returns START_NOT_STICKY.
            return START_STICKY;
        }
        return START_NOT_STICKY;
    }

    private NotificationCompat.Action createCancelAction(String action) {
        Intent intent = new Intent(this, SendAnyWhereService.class);
        intent.setAction(action);
        // Both cancel actions share request code 0, but their intent actions differ, so they yield
        // distinct PendingIntents; FLAG_UPDATE_CURRENT refreshes an existing one.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Action(R.drawable.ic_action_remove, getString(R.string.cancel), pendingIntent);
    }

    private void startSend(Intent intent) {
        // Paths arrive as a string list under "send_paths", and each becomes a LocalFileSource
        // around a File.
        List<String> sendPath = intent.getStringArrayListExtra("send_paths");
        List sources = new ArrayList<>();
        for (String path: sendPath){
            sources.add(new LocalFileSource(new File(path)));
        }

        sender = new UploadSession(this, sources, Mode.DIRECT);
        sender.setOnTaskListener(new TransferSession.OnTaskListener() {
            public void onNotify(int category, int event, Object object) {
                // Category 10 with event 2571 carries the key string, which goes to notification 0
                // and to the activity as a send_key broadcast.
                if (category == 10) {
                    if (event == 2571) {
                        String keyCode = (String) object;
                        if (keyCode!=null) {
                            showSendKeyNotification(keyCode);
                        }
                    }
                }
                else if (category == 100) {
                    FileResult progress = (FileResult) object;
                    if (progress!=null) {

                    }
                }
                else if (category == 1) {
                    // In category 1, event 257 drops the session and stops the service unless a
                    // receive is running, while 258 cancels the send.
                    switch (event) {
                        case 257:
                            sender = null;
                            stopIfIdle();
                            break;
                        case 258:
                            cancelSend();
                            break;
                    }
                }
                else if (category == 2) {
                    // In category 2, codes 553 and 532 cancel the send; other codes are only
                    // logged.
                    Logger.debug("Error");
                    switch (event) {
                        case 553:
                            cancelSend();
                            break;
                        case 532:
                            cancelSend();
                            break;
                    }
                }
            }
        });

        // Without a network the service stops at once and the session built above is never
        // started.
        if (!FileUtils2.isNetworkAvailable(this)) {
            ToastHelper.showToast(this, getString(R.string.txt_network_not_found));
            stopSelf();
        } else {
            // Notification 0 shows processing and also broadcasts send_start so the activity opens
            // its dialog.
            showProcessingNotification("send_cancel",0);
            sender.start();
        }
    }

    private void startReceive(Intent intent) {
        // Key and target folder come from the "receive_key" and "receive_path" extras.
        receiveKey = intent.getStringExtra("receive_key");
        receivePath = intent.getStringExtra("receive_path");
        receivedFiles = new ArrayList<>();

        // External storage targets are downloaded to an own folder first and moved afterwards
        if (FileUtils2.isInExternalStorage(this, receivePath)) {
            useExternalStorage = true;
            // The library downloads into the app's own SendAnywhere folder, and the completion
            // handler moves the files to receivePath.
            downloadPath = FileUtils2.getSendAnywhereDir(this);
            receiver = new TransferSession(this, receiveKey, new File(downloadPath));
        } else {
            useExternalStorage = false;
            // The library writes straight into receivePath, so no separate download folder is
            // used.
            downloadPath = "";
            receiver = new TransferSession(this, receiveKey, new File(receivePath));
        }

        receiver.setOnTaskListener(new TransferSession.OnTaskListener() {
            public void onNotify(int category, int event, Object object) {
                if (category == 10) {
                    // Category 10 with event 2574 carries a FileResult array, and each file name
                    // is recorded for the completion step.
                    if (event == 2574) {
                        for (FileResult item : (FileResult[]) object) {
                            Logger.info("SendAnyWhereHelper:" + item.getFileName());
                            receivedFiles.add(item.getFileName());
                        }
                    }
                }
                else if (category == 100) {
                    // Category 100 progress updates notification 1 with a percentage bar.
                    FileResult progress = (FileResult) object;
                    if (progress!=null) {
                        showProgressNotification(progress,"receive_cancel", 1);
                    }
                }
                else if (category == 1) {
                    switch (event) {
                        case 257:
                            // For each recorded name, when receivePath already holds a file of
                            // that name, the downloaded copy is renamed to the free name
                            // FileUtils.findAvailableName picks and moved under it; otherwise it
                            // is moved unchanged.
                            if (useExternalStorage) {
                                FileOperations fileOperations = new FileOperations();
                                for (String file: receivedFiles){
                                    if (new File(receivePath,file).exists()) {
                                        String filePath = FileUtils.findAvailableName(receivePath,file);

                                        FileOperations.renameFile(SendAnyWhereService.this,filePath,new File(downloadPath,file).getAbsolutePath());

                                        fileOperations.moveFile(SendAnyWhereService.this,new File(downloadPath,filePath),receivePath);
                                        continue;
                                    }
                                    fileOperations.moveFile(SendAnyWhereService.this,new File(downloadPath,file),receivePath);
                                }
                            }
                            else {
                                // Ensures one separator: "/sdcard/Download" and
                                // "/sdcard/Download/" both become "/sdcard/Download/", so each
                                // name can be appended directly.
                                String receivePath_s = receivePath.endsWith("/") ? receivePath : (receivePath + "/");
                                for (String filePath: receivedFiles){
                                    MediaStoreHelper.addToMediaStore(SendAnyWhereService.this,receivePath_s + filePath);
                                }
                            }
                            // Notification 1 turns into a success message, and receive_success is
                            // broadcast so the activity can refresh.
                            showSuccessNotification(1);
                            receiver = null;
                            stopIfIdle();
                            break;
                    }
                }
                else if (category == 2) {
                    // Runs first for every event in this category, including codes with no message
                    // below, so the error notification posted below stays visible.
                    cancelReceive();
                    switch (event) {
                        case 553:
                            // Each known code posts error notification 1, which also broadcasts
                            // receive_error with the text for the activity's dialog; other codes
                            // only cancel.
                            showErrorNotification(1,getString(R.string.message_sendanywhere_network_fail));
                            break;
                        case 532:
                            showErrorNotification(1,getString(R.string.message_sendanywhere_invalid_key));
                            break;
                        case 533:
                            showErrorNotification(1,getString(R.string.message_sendanywhere_invalid_download_path));
                            break;
                    }
                }
            }
        });

        // Without a network the service stops before the receive session starts.
        if (!FileUtils2.isNetworkAvailable(this)) {
            ToastHelper.showToast(this, getString(R.string.txt_network_not_found));
            stopSelf();
        } else {
            ToastHelper.showToast(this, getString(R.string.message_receive_file));
            // Receiving uses notification 1; showProcessingNotification broadcasts send_start only
            // for id 0.
            showProcessingNotification("receive_cancel",1);
            receiver.start();
        }
    }

    private void showSendKeyNotification(String key) {
        // Create notification builder.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"send_anywhere");
        builder.setSmallIcon(R.mipmap.ic_app);
        builder.setContentTitle("SendAnyWhere");
        builder.setContentText(getString(R.string.message_sendanywhere_key) + key);
        // Kept until cancelSend removes notification 0, which also carries a cancel action.
        builder.setAutoCancel(false);
        builder.addAction(createCancelAction("send_cancel"));

        // Show notification.
        notificationManager.notify(0, builder.build());

        // Limited to this app's package; the activity's receiver shows the key dialog from it.
        Intent intent = new Intent("send_key");
        intent.setPackage(getPackageName());
        intent.putExtra("send_key", key);
        sendBroadcast(intent);
    }

    /**
     * Posting under the same id lets later progress, success or error notifications replace this
     * one.
     */
    private void showProcessingNotification(String action,int id) {
        // Create notification builder.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"send_anywhere");
        builder.setSmallIcon(R.mipmap.ic_app);
        builder.setContentTitle("SendAnyWhere");
        builder.setContentText(getString(R.string.message_processing));
        builder.setAutoCancel(false);
        builder.addAction(createCancelAction(action));

        // Show notification.
        notificationManager.notify(id, builder.build());

        // Only the send side, id 0, announces its start to the activity.
        if (id==0){
            sendBroadcast(new Intent("send_start"));
        }
    }

    private void showProgressNotification(FileResult progress,String action, int id) {
        // Create notification builder.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"send_anywhere");
        builder.setSmallIcon(R.mipmap.ic_app);
        builder.setContentTitle("SendAnyWhere");
        builder.setContentText("File : " + progress.getFileName());
        // Guards the division against a zero size; otherwise 250 of 1000 gives 250*100/1000 = 25
        // on the 100-step bar.
        if (progress.getSize() == 0) {
            builder.setProgress(100, 0, false);
        } else {
            builder.setProgress(100, (int) (progress.getProgress() * 100 / progress.getSize()), false);
        }
        builder.setAutoCancel(false);
        builder.addAction(createCancelAction(action));

        // Show notification.
        notificationManager.notify(id, builder.build());
    }

    private void showSuccessNotification(int id) {
        // Create notification builder.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"send_anywhere");
        builder.setSmallIcon(R.mipmap.ic_app);
        builder.setContentTitle("SendAnyWhere");
        builder.setContentText(getString(R.string.txt_download_success));
        // Unlike the ongoing notifications, this one goes away when tapped.
        builder.setAutoCancel(true);

        // Show notification.
        notificationManager.notify(id, builder.build());

        // Only a finished receive, id 1, is broadcast.
        if (id == 1) {
            sendBroadcast(new Intent("receive_success"));
        }
    }

    private void showErrorNotification(int id, String message) {
        // Create notification builder.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"send_anywhere");

        builder.setSmallIcon(R.mipmap.ic_app);
        builder.setContentTitle("SendAnyWhere");
        builder.setContentText(message);
        builder.setAutoCancel(true);

        // Show notification.
        notificationManager.notify(id, builder.build());

        // Only receive errors, id 1, reach the activity, carrying the same message.
        if (id == 1) {
            Intent intent = new Intent("receive_error");
            intent.putExtra("message", message);
            sendBroadcast(intent);
        }
    }

    private void cancelSend() {
        Logger.debug("cancelSendTask");
        // Does nothing when no send is active, so a second cancel from the listener or the
        // notification has no further effect.
        if (sender != null) {
            sender.cancel();
            sender = null;

            // Removes notification 0 and tells the activity to close its dialog.
            notificationManager.cancel(0);
            sendBroadcast(new Intent("send_cancel"));
            stopIfIdle();
        }
    }

    private void cancelReceive() {
        // No broadcast is sent here; notification 1 is removed, and an error path then posts its
        // own notification under the same id.
        if (receiver != null) {
            receiver.cancel();
            receiver = null;

            notificationManager.cancel(1);
            stopIfIdle();
        }
    }

    private void stopIfIdle() {
        // Stops only when neither session remains, so ending one direction leaves the other
        // running.
        if (sender == null && receiver == null) {
            stopSelf();
        }
    }


}
