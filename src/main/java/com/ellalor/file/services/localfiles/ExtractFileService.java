/*
 * Extracts one zip archive into a target folder on the IntentService worker thread, showing
 * notification 888889. The outcome is posted as a toast on the main thread, and on success a
 * REFRESH_DATA_FRAGMENT broadcast carries the target path. onDestroy then reports to the
 * ResultReceiver with code 0 whatever the outcome, and clears the notification.
 */
package com.ellalor.file.services.localfiles;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationManagerCompat;

import com.ellalor.file.controller.fileops.FileOperations;
import com.ellalor.file.models.actionfile.FileExtract;
import com.ellalor.file.util.NotificationHelper;
import com.ellalor.file.util.OperationResult;
import com.common.Logger;
import com.common.ToastHelper;

public class ExtractFileService extends IntentService{
    private FileOperations extractHelper;
    private FileExtract fileExtract;
    private Context context;
    private ResultReceiver resultReceiver;
    private Handler handler;

    public ExtractFileService() {
        super("ExtractFileService");
        context = this;
        // Created in the constructor, so it binds to the thread that creates the service and
        // toasts run there.
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent!=null && intent.getExtras()!=null){
            Bundle data = intent.getExtras();
            fileExtract = (FileExtract) data.getSerializable("FILE_EXTRACT");
            resultReceiver = data.getParcelable("com.ellalor.file.v2.RECEIVER");

            if(fileExtract!=null){
                extractHelper = new FileOperations();

                NotificationHelper.showZipProgressNotification(context, 888889, fileExtract.pathExtractSource, fileExtract.pathExtractTarget, 0, true);
                // Blocks the worker thread until extraction ends. The result is final so the toast
                // runnable can capture it.
                final OperationResult result = extractHelper.extractZip(context, fileExtract.pathExtractSource, fileExtract.pathExtractTarget);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.show(context, result.getMessage());
                    }
                });

                if(result.isSuccess()){
                    Intent intentReceiver = new Intent("REFRESH_DATA_FRAGMENT");
                    // The extra tells receivers which folder to refresh.
                    intentReceiver.putExtra("FILE_EXTRACT", fileExtract.pathExtractTarget);
                    context.sendBroadcast(intentReceiver);
                }

            }
        }else {
            stopSelf();
        }
    }

    public void cancelNotification() {
        try {
            NotificationManagerCompat.from(this).cancel(888889);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Always sends code 0 with the request; success or failure shows only in the toast.
     */
    private void sendResult() {
        if (resultReceiver != null) {
            Bundle b = new Bundle();
            b.putSerializable("FILE_EXTRACT", fileExtract);
            resultReceiver.send(0, b);
        }
    }

    @Override
    public void onDestroy() {
        sendResult();
        cancelNotification();
        super.onDestroy();
    }

}
