/*
 * Deletes each listed local path on the IntentService worker thread, broadcasting start, progress
 * and finish, then shows a toast and refreshes the list on success. Afterwards it removes the
 * entries' records from the main helper. The outcome is kept in the result field and sent to the
 * ResultReceiver from onDestroy.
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
import com.ellalor.file.filemanager.BaseApplication;
import com.ellalor.file.models.actionfile.FileDelete;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.services.FileActionBroadcasts;
import com.ellalor.file.util.NotificationHelper;
import com.ellalor.file.util.OperationResult;
import com.ellalor.file.v2.R;
import com.common.Logger;
import com.common.ToastHelper;

import java.io.File;

public class DeleteFilesService extends IntentService {

    private Context context;

    private ResultReceiver resultReceiver;
    private FileDelete fileDelete;
    private Handler handler;
    /**
     * Shared by the delete loop, the posted toast runnable and sendResult in onDestroy.
     */
    private OperationResult result;
    private long totalSize;
    private long deletedSize;
    private FileOperations deleteHelper;

    public DeleteFilesService() {
        super("DeleteFilesService");
        // Both are set in the constructor, so the Handler binds to the thread that creates the
        // service.
        context = this;
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            Bundle data = intent.getExtras();
            fileDelete = (FileDelete) data.getSerializable("FILE_DELETE");
            resultReceiver = data.getParcelable("com.ellalor.file.v2.RECEIVER");

            if (fileDelete != null) {
                NotificationHelper.showDeleteProgressNotification(context, 666999, fileDelete.path, 0);

                deleteHelper = new FileOperations();
                //check total size
                totalSize = 1;
                // totalSize starts at 1, so the percent division below never divides by zero.
                deletedSize = 0;
                for (FileInfo file : fileDelete.listFileInfo) {
                    totalSize += FileOperations.sizeOfPath(file.getPath());
                }

                FileActionBroadcasts.broadcastStart(context, 2);

                boolean isRecycled = false;
                int success = 0;
                for (int i = 0; i < fileDelete.listFileInfo.size(); i++) {
                    String path = fileDelete.listFileInfo.get(i).getPath();

                    // Any path with this suffix switches the final message to the recycle-bin
                    // text, whatever the success count.
                    if (path.endsWith(".recyclebin_toh_2")){
                        isRecycled = true;
                    }
                    // Example: sizes 50 and 150 give totalSize 201. Before the second item,
                    // 50*100/201 = 24.
                    FileActionBroadcasts.broadcastProgress(context, deletedSize * 100 / totalSize, path);
                    //increase deletedSize
                    deletedSize += FileOperations.sizeOfPath(path);

                    // Each result overwrites the last. Only the success counter keeps the per-item
                    // outcome.
                    result = deleteHelper.deleteFile(context, new File(path));

                    if (result.isSuccess()) {
                        success += 1;
                    }
                }

                FileActionBroadcasts.broadcastFinish(context);

                if(isRecycled){
                    result = new OperationResult(true, getString(R.string.message_recycle_bin_done));
                }else{
                    // Message by count: 0 fails, 1 uses the single-item text, 2 or more use the
                    // count text.
                    if (success == 0) {
                        result = new OperationResult(false, getString(R.string.message_delete_failed));
                    } else if (success == 1) {
                        result = new OperationResult(true, getString(R.string.message_delete_success_one_item));
                    } else {
                        result = new OperationResult(true, getString(R.string.message_delete_success_with_count));
                    }
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.show(context, result.getMessage());
                    }
                });

                if (result.isSuccess()) {
                    Intent intentReceiver = new Intent("REFRESH_DATA_FRAGMENT");
                    context.sendBroadcast(intentReceiver);
                }

                //remove file info
                removeFileInfos();
            }
        } else {
            stopSelf();
        }
    }



    /**
     * Removes records for every listed entry, whether or not its delete succeeded.
     */
    private void removeFileInfos() {
        BaseApplication.getInstance().getMainHelper().removeAll(fileDelete.listFileInfo);
    }

    /**
     * Code 0 when the final result succeeded, else 1. The bundle carries the input path and the
     * request.
     */
    private void sendResult() {
        if (resultReceiver != null) {
            Bundle b = new Bundle();
            int resultCode = result.isSuccess() ? 0 : 1;
            b.putString("INPUT_PATH", fileDelete.path);
            b.putSerializable("FILE_DELETE", fileDelete);
            resultReceiver.send(resultCode, b);
        }
    }

    public void cancelNotification() {
        try {
            NotificationManagerCompat.from(this).cancel(666999);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * The result is sent before the notification is cleared.
     */
    @Override
    public void onDestroy() {
        sendResult();
        cancelNotification();
        super.onDestroy();
    }
}
