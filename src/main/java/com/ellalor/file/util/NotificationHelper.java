/*
 * Builds and posts system notifications for cloud transfers and local file operations. Progress
 * notifications for download, upload, copy/move/restore, zip/extract and delete are posted under a
 * caller-supplied id, so repeated calls update one entry. They are ongoing and carry
 * FLAG_NO_CLEAR, so the caller must cancel that id itself. Each has a cancel button that sends a
 * broadcast, and a tap that opens MainActivity in a new cleared task. Completion and simple
 * notifications take an id from the clock, auto-cancel, and use default sound and vibration.
 */
package com.ellalor.file.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.ellalor.file.activities.main.MainActivity;
import com.ellalor.file.controller.CloudQueueManager;
import com.ellalor.file.controller.models.CloudFileDownload;
import com.ellalor.file.controller.models.CloudFileUpload;
import com.ellalor.file.v2.R;
import com.common.Logger;
import com.common.Prefs;

public class NotificationHelper {


    /**
     * Fills the shared upload/download layout with the file name, the cloud service name from
     * TextHelper and a download icon. A progress of 0 or more shows as a percentage, e.g. 42 gives
     * "42%". A negative value shows the count CloudQueueManager reports instead, e.g. 3 gives "3 "
     * plus lbl_files_remaining, or a blank when it reports none.
     */
    public static void showDownloadProgressNotification(Context context , int id , CloudFileDownload download , int progress) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName() ,R.layout.layout_notification_upload_download);
        remoteViews.setTextViewText(R.id.tv_file_name_notification ,download.file_name);
        remoteViews.setTextViewText(R.id.tv_cloud_type_notification ,TextHelper.getCloudTypeName(context , download.type));
        remoteViews.setImageViewResource(R.id.iv_status ,R.drawable.ic_cloud_download);

        if (progress >= 0) {
            remoteViews.setTextViewText(R.id.tv_progress_notification ,progress + "%");
        } else {
            //show the number of files left in the queue;
            if (CloudQueueManager.getInstance().getDownloadCount() > 0) {
                remoteViews.setTextViewText(R.id.tv_progress_notification, CloudQueueManager.getInstance().getDownloadCount() + " " + context.getString(R.string.lbl_files_remaining));
            } else {
                remoteViews.setTextViewText(R.id.tv_progress_notification ,"");
            }

        }

        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.ellalor.file.v2.RECEIVER_CANCEL_DOWNLOAD_FILE");
        Bundle bundle = new Bundle();
        bundle.putString("FILE_ID", download.file_id);
        cancelIntent.putExtras(bundle);
        // The cancel broadcast carries the download's FILE_ID. With request code 0 and
        // FLAG_UPDATE_CURRENT every call reuses the same PendingIntent and replaces its extras, so
        // the button sends the id from the latest call.
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btn_cancel_upload_download, cancelPendingIntent);


        Intent openIntent = new Intent(context, MainActivity.class);
        // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task, finishing any activities
        // already in that task.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent openPendingIntent = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_cloud_download_white);
        builder.setAutoCancel(false);
        builder.setContentIntent(openPendingIntent);
        builder.setContent(remoteViews);
        // Not auto-cancelled and ongoing, so neither a tap nor a swipe removes it while the
        // transfer runs.
        builder.setOngoing(true);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // FLAG_NO_CLEAR is added to the builder's flags, so the notification must be removed by id.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // Posting again with the same id replaces this notification, which is how each progress
        // update lands in one entry.
        nm.notify(id, notification);
    }

    /**
     * Reuses the transfer layout with the cancel button hidden, a success status and a done icon.
     */
    public static void showDownloadCompleteNotification(Context context , String filePath , CloudFileDownload download) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName() ,R.layout.layout_notification_upload_download);
        remoteViews.setViewVisibility(R.id.btn_cancel_upload_download ,View.GONE);
        remoteViews.setTextViewText(R.id.tv_status , context.getString(R.string.txt_download_success));
        remoteViews.setImageViewResource(R.id.iv_status ,R.drawable.ic_cloud_done);
        remoteViews.setTextViewText(R.id.tv_file_name_notification ,download.file_name);
        remoteViews.setTextViewText(R.id.tv_cloud_type_notification ,TextHelper.getCloudTypeName(context , download.type));

        Logger.log("file_path: " + filePath);
        // Casting the millisecond clock to int keeps its low 32 bits, so the id may be negative;
        // in practice each completion gets its own id and does not replace an earlier one.
        int notifyID = (int) System.currentTimeMillis();

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("ACTION_NOTIFICATION");
        intent.putExtra("KEY_PATH_FILE", filePath);
        // The ACTION_NOTIFICATION action carries the downloaded file's path in KEY_PATH_FILE.
        // CLEAR_TOP with SINGLE_TOP hands it to an existing MainActivity through onNewIntent
        // instead of stacking a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The id as request code yields a distinct PendingIntent, so each completion keeps its own
        // KEY_PATH_FILE extra. FLAG_ONE_SHOT lets the tap work only once.
        PendingIntent openPendingIntent = PendingIntent.getActivity(context, notifyID, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setContentIntent(openPendingIntent);
        builder.setContent(remoteViews);
        builder.setSmallIcon(R.drawable.ic_cloud_done_white);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // Unlike the progress notifications, this one can be swiped away and disappears when
        // tapped.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        nm.notify(notifyID, notification);
    }

    /**
     * Posts a text-only notice titled with the download-success string and showing the given
     * message. It has no tap action and takes its id from the clock like the completion notices.
     */
    public static void showSimpleNotification(Context context , String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setContentTitle(context.getString(R.string.txt_download_success));
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.ic_cloud_done_white);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        nm.notify((int)System.currentTimeMillis() ,notification);
    }

    /**
     * Follows the same layout and progress rules as the download variant, but with the uploading
     * status, an upload icon and the remaining count from getUploadCount.
     */
    public static void showUploadProgressNotification(Context context , int id , CloudFileUpload upload , int progress) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName() ,R.layout.layout_notification_upload_download);

        remoteViews.setTextViewText(R.id.tv_file_name_notification ,upload.file_name);
        remoteViews.setTextViewText(R.id.tv_cloud_type_notification ,TextHelper.getCloudTypeName(context , upload.type));
        remoteViews.setTextViewText(R.id.tv_status ,context.getString(R.string.lbl_uploading));
        remoteViews.setImageViewResource(R.id.iv_status ,R.drawable.ic_cloud_upload);

        if (progress >= 0) {
            remoteViews.setTextViewText(R.id.tv_progress_notification ,progress + "%");
        } else {
            //show the number of files left in the queue;
            if (CloudQueueManager.getInstance().getUploadCount() > 0) {
                remoteViews.setTextViewText(R.id.tv_progress_notification ,CloudQueueManager.getInstance().getUploadCount() + " " + context.getString(R.string.lbl_files_remaining));
            } else {
                remoteViews.setTextViewText(R.id.tv_progress_notification ,"");
            }
        }

        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.ellalor.file.v2.RECEIVER_CANCEL_UPLOAD_FILE");
        // This cancel broadcast carries no extras, so it identifies no particular upload. With
        // flags 0 an existing matching PendingIntent is returned unchanged.
        final PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, 0, cancelIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.btn_cancel_upload_download, cancelPendingIntent);

        final Intent openIntent = new Intent(context , MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        final PendingIntent openPendingIntent = PendingIntent.getActivity(context, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_cloud_upload_white);
        builder.setAutoCancel(false);
        builder.setContentIntent(openPendingIntent);
        builder.setContent(remoteViews);
        builder.setOngoing(true);
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        nm.notify(id ,notification);
    }

    /**
     * Unlike download completion, the tap carries no path and only starts MainActivity in a
     * cleared task, through a PendingIntent with request code 0 and flags 0.
     */
    public static void showUploadCompleteNotification(Context context , CloudFileUpload upload) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName() ,R.layout.layout_notification_upload_download);
        remoteViews.setViewVisibility(R.id.btn_cancel_upload_download ,View.GONE);
        remoteViews.setTextViewText(R.id.tv_status , context.getString(R.string.txt_upload_success));
        remoteViews.setImageViewResource(R.id.iv_status,R.drawable.ic_cloud_done);
        remoteViews.setTextViewText(R.id.tv_file_name_notification ,upload.file_name);
        remoteViews.setTextViewText(R.id.tv_cloud_type_notification ,TextHelper.getCloudTypeName(context , upload.type));


        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent openPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setContentIntent(openPendingIntent);
        builder.setContent(remoteViews);
        builder.setSmallIcon(R.drawable.ic_cloud_done_white);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        nm.notify((int) System.currentTimeMillis() ,notification);

    }

    /**
     * Shows copy, move or restore progress. The text is the source, two spaces, lbl_to, a newline
     * and the destination, trimmed so an empty destination leaves no trailing break; e.g. "/a" and
     * "/b" give "/a  " + lbl_to + "\n/b". A negative progress blanks the percentage.
     */
    public static void showCopyProgressNotification(Context context , int id , String from , String to ,int progress , boolean isMove , boolean isRestore) {
        StringBuilder fromToBuilder = new StringBuilder();
        fromToBuilder.append(from).append("  ").append(context.getString(R.string.lbl_to)).append("\n");
        fromToBuilder.append(to);

        final RemoteViews remoteViews = new RemoteViews(context.getPackageName() ,R.layout.layout_notification_copy_files);
        remoteViews.setTextViewText(R.id.tv_file_name_notification ,fromToBuilder.toString().trim());

        if (progress >= 0) {
            remoteViews.setTextViewText(R.id.tv_progress_notification ,progress + "%");
        } else {
            remoteViews.setTextViewText(R.id.tv_progress_notification ,"" );
        }

        if (isMove) {
            remoteViews.setTextViewText(R.id.tv_status ,context.getString(R.string.message_moving));
        } else {
            remoteViews.setTextViewText(R.id.tv_status ,context.getString(R.string.txt_copying));
        }

        // Checked after isMove, so the restoring status wins when both flags are set.
        if (isRestore) {
            remoteViews.setTextViewText(R.id.tv_status ,context.getString(R.string.txt_restoring));
        }

        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.ellalor.file.v2.RECEIVER_CANCEL_COPY_FILES");
        Bundle bundle = new Bundle();
        bundle.putString("INPUT_PATH" ,from);
        cancelIntent.putExtras(bundle);
        // Identifies the operation by its source path in INPUT_PATH. Zip and delete progress send
        // the same action and extra. Request code 0 with FLAG_UPDATE_CURRENT means the path from
        // the latest call is the one sent.
        final PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btn_cancel_copy, cancelPendingIntent);


        final Intent openIntent = new Intent(context , MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        final PendingIntent openPendingIntent = PendingIntent.getActivity(context, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_content_copy_white);
        builder.setAutoCancel(false);
        builder.setContentIntent(openPendingIntent);
        builder.setContent(remoteViews);
        builder.setOngoing(true);
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        nm.notify(id ,notification);
    }

    /**
     * Shows zip or extract progress on its own layout, built like the copy notification. isExtract
     * selects the extracting status; otherwise the status reads compressing.
     */
    public static void showZipProgressNotification(Context context , int id , String from , String to ,int progress , boolean isExtract) {
        StringBuilder fromToBuilder = new StringBuilder();
        fromToBuilder.append(from).append("  ").append(context.getString(R.string.lbl_to)).append("\n");
        fromToBuilder.append(to);

        final RemoteViews remoteViews = new RemoteViews(context.getPackageName() ,R.layout.layout_notification_zip_files);
        remoteViews.setTextViewText(R.id.tv_file_name_notification ,fromToBuilder.toString().trim());

        if (progress >= 0) {
            remoteViews.setTextViewText(R.id.tv_progress_notification ,progress + "%");
        } else {
            remoteViews.setTextViewText(R.id.tv_progress_notification ,"");
        }

        if (isExtract) {
            remoteViews.setTextViewText(R.id.tv_status ,context.getString(R.string.msg_etracting));
        } else {
            remoteViews.setTextViewText(R.id.tv_status ,context.getString(R.string.lbl_compressing));
        }

        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.ellalor.file.v2.RECEIVER_CANCEL_COPY_FILES");
        Bundle bundle = new Bundle();
        bundle.putString("INPUT_PATH" ,from);
        cancelIntent.putExtras(bundle);
        final PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btn_cancel_copy, cancelPendingIntent);


        final Intent openIntent = new Intent(context , MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        final PendingIntent openPendingIntent = PendingIntent.getActivity(context, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_content_copy_white);
        builder.setAutoCancel(false);
        builder.setContentIntent(openPendingIntent);
        builder.setContent(remoteViews);
        builder.setOngoing(true);
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        nm.notify(id ,notification);
    }

    /**
     * Delete progress shows only the source path followed by lbl_to, with the trailing newline
     * trimmed away, and sets no percentage or status text. Its cancel button uses the same action
     * and INPUT_PATH extra as copy and zip.
     */
    public static void showDeleteProgressNotification(Context context ,int id ,String from ,int progress) {
        StringBuilder fromToBuilder = new StringBuilder();
        fromToBuilder.append(from).append("  ").append(context.getString(R.string.lbl_to)).append("\n");

        final RemoteViews remoteViews = new RemoteViews(context.getPackageName() ,R.layout.layout_notification_delete_files);
        remoteViews.setTextViewText(R.id.tv_file_name_notification ,fromToBuilder.toString().trim());

        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.ellalor.file.v2.RECEIVER_CANCEL_COPY_FILES");
        Bundle bundle = new Bundle();
        bundle.putString("INPUT_PATH" ,from);
        cancelIntent.putExtras(bundle);
        final PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btn_cancel_copy, cancelPendingIntent);


        final Intent openIntent = new Intent(context , MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        final PendingIntent openPendingIntent = PendingIntent.getActivity(context, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_content_copy_white);
        builder.setAutoCancel(false);
        builder.setContentIntent(openPendingIntent);
        builder.setContent(remoteViews);
        builder.setOngoing(true);
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        nm.notify(id ,notification);
    }


}
