/*
 * Zips a list of local files into one archive on the IntentService worker thread, showing
 * notification 888899. It converts the FileInfo list to path strings and passes them to
 * FileOperations. On success it broadcasts REFRESH_DATA_FRAGMENT, and in every case it posts the
 * result message as a toast on the main thread. onDestroy reports to the ResultReceiver with code
 * 0 and clears the notification.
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
import com.ellalor.file.models.actionfile.FileZip;
import com.ellalor.file.util.NotificationHelper;
import com.ellalor.file.util.OperationResult;
import com.common.Logger;
import com.common.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class ZipFileService extends IntentService{

    private FileZip fileZip;
    private FileOperations zipHelper;
    private Context context;
    private ResultReceiver resultReceiver;
    private Handler handler;

    public ZipFileService() {
        super("ZipFileService");
        context = this;
        // Created in the constructor, so it binds to the thread that creates the service and
        // toasts run there.
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent!=null && intent.getExtras()!=null){
            Bundle data = intent.getExtras();
            zipHelper = new FileOperations();
            fileZip = (FileZip) data.getSerializable("FILE_ZIP");
            resultReceiver = data.getParcelable("com.ellalor.file.v2.RECEIVER");

            if(fileZip!=null){

                NotificationHelper.showZipProgressNotification(context, 888899, fileZip.pathSource, fileZip.pathZip, 0, false);
                final OperationResult result;

                List<String> listSrcFiles = new ArrayList<>();
                // FileOperations takes plain path strings, so each FileInfo is reduced to its path
                // in list order.
                for(int i=0; i<fileZip.listFiles.size(); i++){
                    listSrcFiles.add(fileZip.listFiles.get(i).getPath());
                }

                // The returned result is read on the next line, so this call has finished before
                // the refresh and the toast.
                result = zipHelper.zipFilesAsync(context, listSrcFiles, fileZip.pathZip);

                // The refresh is sent before the toast is posted.
                if(result.isSuccess()){
                    Intent intentReceiver = new Intent("REFRESH_DATA_FRAGMENT");
                    context.sendBroadcast(intentReceiver);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.show(context, result.getMessage());
                    }
                });

            }
        }else {
            stopSelf();
        }
    }

    /**
     * Always sends code 0 with the request, even when zipping failed.
     */
    private void sendResult() {
        if (resultReceiver != null) {
            Bundle b = new Bundle();
            b.putSerializable("FILE_ZIP", fileZip);
            resultReceiver.send(0, b);
        }
    }


    public void cancelNotification() {
        try {
            NotificationManagerCompat.from(this).cancel(888899);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onDestroy() {
        sendResult();
        cancelNotification();
        super.onDestroy();
    }
}
