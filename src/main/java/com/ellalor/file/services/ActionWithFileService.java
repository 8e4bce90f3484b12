/*
 * Runs file copy, delete, zip and extract jobs, one at a time for each kind, using a separate
 * first-in-first-out queue and a current job per kind. A start intent carries one job as a
 * serializable extra. onStartCommand queues it and calls the matching startNext method, which
 * hands the queue head to a dedicated worker service along with the shared QueueResultReceiver.
 * When a worker reports back, the current job of that kind is cleared and the next one is
 * dispatched. The four kinds can run side by side, but each kind runs serially.
 */
package com.ellalor.file.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationManagerCompat;

import com.ellalor.file.models.actionfile.FileCopyMove;
import com.ellalor.file.models.actionfile.FileDelete;
import com.ellalor.file.models.actionfile.FileExtract;
import com.ellalor.file.models.actionfile.FileZip;
import com.ellalor.file.services.localfiles.CopyFileService;
import com.ellalor.file.services.localfiles.DeleteFilesService;
import com.ellalor.file.services.localfiles.ExtractFileService;
import com.ellalor.file.services.localfiles.ZipFileService;
import com.common.Logger;

import java.util.ArrayList;

public class ActionWithFileService extends Service {
    private Context context;

    /**
     * Created in onCreate with a Handler on the main thread, so results reach the queues on the
     * same thread as onStartCommand.
     */
    private QueueResultReceiver receiver;

    private FileCopyMove currentCopy;
    private FileDelete currentDelete;
    private FileZip currentZip;
    private FileExtract currentExtract;

    /**
     * Pending jobs; index 0 is always the next to run, and a job is removed as soon as it is
     * dispatched.
     */
    private ArrayList<FileCopyMove> copyQueue = new ArrayList<>();
    private ArrayList<FileDelete> deleteQueue = new ArrayList<>();
    private ArrayList<FileZip> zipQueue = new ArrayList<>();
    private ArrayList<FileExtract> extractQueue = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        receiver = new QueueResultReceiver(new Handler());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first matching key is used, checked in the order copy, delete, zip, extract. An
        // intent without a known key is ignored.
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            // add item to queue
            if (bundle.containsKey("FILE_COPY")) {
                FileCopyMove copy = (FileCopyMove) bundle.getSerializable("FILE_COPY");
                copyQueue.add(copy);
                startNextCopy();
            }
            else if (bundle.containsKey("FILE_DELETE")) {
                FileDelete delete = (FileDelete) bundle.getSerializable("FILE_DELETE");
                deleteQueue.add(delete);
                startNextDelete();
            }
            else if (bundle.containsKey("FILE_ZIP")) {
                FileZip zip = (FileZip) bundle.getSerializable("FILE_ZIP");
                zipQueue.add(zip);
                startNextZip();
            }
            else if (bundle.containsKey("FILE_EXTRACT")) {
                FileExtract extract = (FileExtract) bundle.getSerializable("FILE_EXTRACT");
                extractQueue.add(extract);
                startNextExtract();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startNextExtract() {
        // A job starts only when no extract is current or the current one's flag is off. The flag
        // is set before dispatch, so a second request arriving before the result is only queued.
        if ((currentExtract == null || !currentExtract.isExtractFile) && !extractQueue.isEmpty()) {
            currentExtract = extractQueue.get(0);
            currentExtract.isExtractFile = true;

            // remove select
            extractQueue.remove(0);

            Intent intent = new Intent(context, ExtractFileService.class);
            intent.putExtra("FILE_EXTRACT", currentExtract);
            // ExtractFileService reports through this receiver; its result bundle must hold the
            // FILE_EXTRACT key to be routed back to this queue.
            intent.putExtra("com.ellalor.file.v2.RECEIVER", receiver);
            context.startService(intent);
        }
    }

    public void startNextZip() {
        if ((currentZip == null || !currentZip.isZipFile) && !zipQueue.isEmpty()) {
            currentZip = zipQueue.get(0);
            currentZip.isZipFile = true;

            // remove select
            zipQueue.remove(0);

            Intent intent = new Intent(context, ZipFileService.class);
            intent.putExtra("FILE_ZIP", currentZip);
            intent.putExtra("com.ellalor.file.v2.RECEIVER", receiver);
            context.startService(intent);
        }
    }

    public void startNextCopy() {
        Logger.log("startLoadData Copy in Queue");
        if ((currentCopy == null || !currentCopy.isCopying) && !copyQueue.isEmpty()) {
            currentCopy = copyQueue.get(0);
            currentCopy.isCopying = true;

            // remove select
            copyQueue.remove(0);
            // Clears notification 888888 before each copy is dispatched.
            cancelNotification();

            Intent intent = new Intent(context, CopyFileService.class);
            intent.putExtra("FILE_COPY", currentCopy);
            intent.putExtra("com.ellalor.file.v2.RECEIVER", receiver);
            context.startService(intent);
        }
    }

    public void startNextDelete() {
        if ((currentDelete == null || !currentDelete.isDeleting) && !deleteQueue.isEmpty()) {
            Logger.log("startLoadData Delete in Queue");
            currentDelete = deleteQueue.get(0);
            currentDelete.isDeleting = true;

            // remove select
            deleteQueue.remove(0);

            Intent intent = new Intent(context, DeleteFilesService.class);
            intent.putExtra("FILE_DELETE", currentDelete);
            intent.putExtra("com.ellalor.file.v2.RECEIVER", receiver);
            context.startService(intent);
        }
    }

    /**
     * Any failure while cancelling is logged and not rethrown.
     */
    public void cancelNotification() {
        try {
            NotificationManagerCompat.from(this).cancel(888888);
        } catch (Exception e) {
            Logger.error(e);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public class QueueResultReceiver extends ResultReceiver {
        public QueueResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Results are routed by which job key the bundle contains. resultCode does not decide
            // anything, so a finished job moves its queue on whether it succeeded or not. A null
            // bundle or an unknown key leaves every queue stalled.
            if (resultData != null && resultData.containsKey("FILE_COPY")) {
                if (resultCode == 0 && currentCopy != null) {

                }

                currentCopy = null;
                startNextCopy();
            } else if (resultData != null && resultData.containsKey("FILE_DELETE")) {
                currentDelete = null;
                startNextDelete();
            } else if (resultData != null && resultData.containsKey("FILE_ZIP")) {
                currentZip = null;
                startNextZip();
            } else if (resultData != null && resultData.containsKey("FILE_EXTRACT")) {
                currentExtract = null;
                startNextExtract();
            }
        }
    }


}
