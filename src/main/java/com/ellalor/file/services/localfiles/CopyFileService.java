/*
 * Copies or moves a list of local files, or restores recycle-bin entries, on the IntentService
 * worker thread. onHandleIntent reads a FileCopyMove, shows notification 888888, sums the source
 * sizes and calls copyFiles. For each item, copyFiles broadcasts progress, lets copyOrMoveFile
 * pick the FileOperations call and updates bookmark records through saveFileInfo. It then builds a
 * summary toast. A receiver registered in onCreate sets cancelled and calls copyHelper.cancel().
 * onDestroy clears the notification and sends the result, flagged CANCEL when cancelled.
 */
package com.ellalor.file.services.localfiles;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.ellalor.file.controller.fileops.FileOperations;
import com.ellalor.file.filemanager.BaseApplication;
import com.ellalor.file.models.actionfile.FileCopyMove;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.observer.ObserverService;
import com.ellalor.file.services.FileActionBroadcasts;
import com.ellalor.file.util.NotificationHelper;
import com.ellalor.file.util.OperationResult;
import com.ellalor.file.v2.R;
import com.common.Logger;
import com.common.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CopyFileService extends IntentService implements FileOperations.ProgressListener {

    /**
     * Created for each intent and also reached by cancelReceiver, so it may be null if a cancel
     * arrives first.
     */
    private FileOperations copyHelper;
    private FileCopyMove fileCopyMove;
    private Context context;
    private ResultReceiver resultReceiver;
    /**
     * Set to 1 plus the sizes, so the progress division always has a divisor of at least 1.
     */
    private long totalSize;
    private long copiedSize;
    /**
     * Created in onCreate on the main thread; used to post toasts from the worker thread.
     */
    private Handler handler;

    /**
     * Volatile because cancelReceiver sets it on the main thread; it is read when building the
     * result in onDestroy.
     */
    public volatile boolean cancelled = false;

    public CopyFileService() {
        super("CopyFileService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        handler = new Handler();
        try {
            // Registered once per service instance rather than per intent. Failures are ignored.
            context.registerReceiver(cancelReceiver, new IntentFilter("com.ellalor.file.v2.RECEIVER_CANCEL_COPY_FILES"));
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            Bundle data = intent.getExtras();
            fileCopyMove = (FileCopyMove) data.getSerializable("FILE_COPY");
            resultReceiver = data.getParcelable("com.ellalor.file.v2.RECEIVER");

            if (fileCopyMove != null) {
                NotificationHelper.showCopyProgressNotification(context, 888888, fileCopyMove.from, fileCopyMove.to, 0, fileCopyMove.isMoveFiles, fileCopyMove.isRestoring);
                copyHelper = new FileOperations();
                copyHelper.setListener(this);

                //check total size
                totalSize = 1;
                copiedSize = 0;
                for (FileInfo file : fileCopyMove.listFiles) {
                    totalSize += FileOperations.sizeOfPath(file.getPath());
                }

                copyFiles();
            }
        } else {
            stopSelf();
        }
    }

    BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("Cancel copy: " + fileCopyMove.from);
            cancelled = true;
            if (copyHelper != null) {
                copyHelper.cancel();
            }
            stopSelf();
        }
    };

    /**
     * folder and favorite send each item to fileCopyMove.to with moveFile or copyFile.
     * recycler_bin always moves the item to dstPath. Any other type uses the path-based moveFiles
     * or copyFiles, passing fileType, for directories, and moveFile or copyFile for plain files.
     * Example: fileType "image", not a move, with a directory source, calls copyFiles(absPath, to,
     * "image").
     */
    public OperationResult copyOrMoveFile(File srcFile, String dstPath) {
        OperationResult result;
        if (fileCopyMove.fileType.equalsIgnoreCase("folder") || fileCopyMove.fileType.equalsIgnoreCase("favorite")) {


            if (fileCopyMove.isMoveFiles) {
                result = copyHelper.moveFile(context, srcFile, fileCopyMove.to);
            } else {
                result = copyHelper.copyFile(context, srcFile, fileCopyMove.to);
            }
        } else if (fileCopyMove.fileType.equalsIgnoreCase("recycler_bin")) {

            result = copyHelper.moveFile(context, srcFile, dstPath);
        } else {


            if (srcFile.isDirectory()) {

                if (fileCopyMove.isMoveFiles) {
                    result = copyHelper.moveFiles(context, srcFile.getAbsolutePath(), fileCopyMove.to, fileCopyMove.fileType);
                } else {
                    result = copyHelper.copyFiles(context, srcFile.getAbsolutePath(), fileCopyMove.to, fileCopyMove.fileType);
                }
            } else {

                if (fileCopyMove.isMoveFiles) {
                    result = copyHelper.moveFile(context, srcFile, fileCopyMove.to);
                } else {
                    Log.d("khanhpd", "copy");
                    result = copyHelper.copyFile(context, srcFile, fileCopyMove.to);
                }
            }
        }

        return result;
    }

    /**
     * Acts only when the source is bookmarked and the operation is a move. The bookmark's id is
     * put on a FileInfo built for the new path and updated, so the bookmark follows the file. In
     * recycle-bin mode that record is then removed. Copies leave bookmarks alone.
     */
    private void saveFileInfo(File srcFile) {
        String pathDstFile = fileCopyMove.to + "/" + srcFile.getName();
        FileInfo fileInfo = FileOperations.buildFileInfo(new File(pathDstFile), context);
        List<FileInfo> listFileInfo = new ArrayList<>();
        if (BaseApplication.getInstance().getMainHelper().isBookmarked(srcFile.getAbsolutePath())) {
            if (fileCopyMove.isMoveFiles) {
                fileInfo.idFileMark = BaseApplication.getInstance().getMainHelper().getIdByPath(srcFile.getAbsolutePath());
                BaseApplication.getInstance().getMainHelper().update(fileInfo);
                if (fileCopyMove.fileType.equalsIgnoreCase("recycler_bin")) {
                    listFileInfo.add(fileInfo);
                    BaseApplication.getInstance().getMainHelper().removeAll(listFileInfo);
                }

            }
        }
    }

    public void copyFiles() {

        // The type code passed to broadcastStart tells listeners whether this is a restore, a move
        // or a copy.
        if (fileCopyMove.isRestoring) {
            FileActionBroadcasts.broadcastStart(context, 5);

        } else {
            FileActionBroadcasts.broadcastStart(context, fileCopyMove.isMoveFiles ? 1 : 0);
        }

        OperationResult result;
        int success = 0;
        int error = 0;
        List<FileInfo> restored = new ArrayList<>();
        for (int i = 0; i < fileCopyMove.listFiles.size(); i++) {

            String fromPath = fileCopyMove.listFiles.get(i).getPath();
            File srcFile = new File(fromPath);
            // Progress is sent before each item, counting only the bytes already done. Example:
            // with sizes 100 and 200, totalSize is 301. Before the second item, copiedSize is 100,
            // so 100*100/301 = 33.
            FileActionBroadcasts.broadcastProgress(context, copiedSize * 100 / totalSize, fromPath);

            //increase copiedSize
            copiedSize += FileOperations.sizeOfPath(fromPath);


            if (fileCopyMove.fileType.equalsIgnoreCase("recycler_bin")) {

                // Restores go to the target at the same index, so listPathTarget must line up with
                // listFiles.
                result = copyOrMoveFile(srcFile, fileCopyMove.listPathTarget.get(i));
            } else {
                result = copyOrMoveFile(srcFile, fileCopyMove.to);
            }

            // Only successful items update bookmarks and count as restored.
            if (result.isSuccess()) {
                saveFileInfo(srcFile);
                restored.add(fileCopyMove.listFiles.get(i));
                success += 1;
            } else {
                error += 1;
            }

        }

        FileActionBroadcasts.broadcastFinish(context);
        //notify the result
        if (success > 0) {
            // Example: a move with 3 successes and 1 error gives the move-success text, " 3 ", the
            // plural label, a newline, then the move-failed text, " 1 " and the singular label.
            StringBuilder s = new StringBuilder();
            if (fileCopyMove.isMoveFiles) {
                s.append(getString(R.string.message_move_success));
            } else {
                s.append(getString(R.string.txt_copy_success));
            }
            s.append(" ");
            s.append(success);
            s.append(" ");
            s.append(success > 1 ? getString(R.string.lbl_files) : getString(R.string.lbl_file));

            if (error > 0) {
                s.append("\n");
                if (fileCopyMove.isMoveFiles) {
                    s.append(getString(R.string.message_move_failed));
                } else {
                    s.append(getString(R.string.message_copy_failed));
                }
                s.append(" ");
                s.append(error);
                s.append(" ");
                s.append(error > 1 ? getString(R.string.lbl_files) : getString(R.string.lbl_file));
            }

            result = new OperationResult(true, s.toString().trim());
        } else {
            // With zero successes, only the failure text is shown and no refresh broadcast
            // follows.
            result = new OperationResult(false, fileCopyMove.isMoveFiles ? getString(R.string.message_move_failed) : getString(R.string.message_copy_failed));
        }

        // Only the recycle-bin records of entries that were restored are removed.
        if (fileCopyMove.fileType.equalsIgnoreCase("recycler_bin")) {
            BaseApplication.getInstance().getMainHelper().removeAll(restored);
        }

        showResult(result);
    }

    /**
     * The toast is posted to the main-thread handler because this runs on the worker. The refresh
     * broadcast goes out only on success.
     */
    public void showResult(final OperationResult result) {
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
    }

    /**
     * A cancel gives code 1 and CANCEL=true. Otherwise the code is 0 even when some items failed.
     */
    private void sendResult() {
        if (resultReceiver != null) {
            Bundle bundle = new Bundle();
            int resultCode;
            if (cancelled) {
                resultCode = 1;
                bundle.putBoolean("CANCEL", true);
            } else {
                resultCode = 0;
            }

            bundle.putSerializable("FILE_COPY", fileCopyMove);
            resultReceiver.send(resultCode, bundle);
        }
    }

    public void cancelNotification() {
        try {
            NotificationManagerCompat.from(this).cancel(888888);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onProgress(int percent) {
        // Called by FileOperations through ProgressListener; it shares id 888888 with the
        // notification cancelled in onDestroy.
        NotificationHelper.showCopyProgressNotification(context, 888888, fileCopyMove.from, fileCopyMove.to, percent, fileCopyMove.isMoveFiles, fileCopyMove.isRestoring);
    }

    /**
     * Runs once the work finishes or after stopSelf from a cancel, so the result is always
     * reported from here.
     */
    @Override
    public void onDestroy() {
        try {
            context.unregisterReceiver(cancelReceiver);
        } catch (Exception ignored) {

        }
        cancelNotification();
        sendResult();

        ObserverService.sendClearUntrackedPaths(context);
        super.onDestroy();
    }
}
