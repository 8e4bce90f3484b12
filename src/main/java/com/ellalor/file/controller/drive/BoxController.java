package com.ellalor.file.controller.drive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.auth.BoxAuthentication.AuthListener;
import com.box.androidsdk.content.auth.BoxAuthentication.BoxAuthenticationInfo;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxSession;
import com.ellalor.file.activities.cloud.CloudAccountCallback;
import com.ellalor.file.activities.cloud.CloudCallback;
import com.ellalor.file.activities.cloud.CloudFileListView;
import com.ellalor.file.controller.CloudQueueManager;
import com.ellalor.file.controller.CloudController.AuthCallback;
import com.ellalor.file.controller.models.CloudFileDownload;
import com.ellalor.file.controller.models.CloudFileUpload;
import com.ellalor.file.controller.tasks.CopyItemsTask;
import com.ellalor.file.controller.tasks.CreateFolderTask;
import com.ellalor.file.controller.tasks.DeleteItemsTask;
import com.ellalor.file.controller.tasks.LoadCloudFilesTask;
import com.ellalor.file.controller.tasks.LoadItemsTask;
import com.ellalor.file.controller.tasks.MoveItemsTask;
import com.ellalor.file.controller.tasks.RenameItemTask;
import com.ellalor.file.models.UserAccount;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.util.SettingsPrefs;
import com.ellalor.file.v2.R;
import com.common.Logger;
import com.common.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Bridges the Box SDK to the file list screen. Every Box callback is handed to the UI thread by
 * casting the context, so the context passed in must be an Activity.
 */
public class BoxController implements AuthListener {

    private Context context;
    private CloudFileListView view;
    private BoxSession session = null;
    private BoxSession authSession = null;
    private BoxApiFolder folderApi;
    private BoxApiFile fileApi;
    private CloudAccountCallback listener;
    private String userName;
    private String userLogin;
    private AuthCallback logoutCallback;
    private LoadItemsTask loadTask;


    public BoxController(Context context, CloudAccountCallback listener, CloudFileListView view) {
        this.context = context;
        this.listener = listener;
        this.view = view;
        this.configure();
    }

    /**
     * configure Box SDK with client ID and Secret
     */
    private void configure() {
        // These BoxConfig fields are static and apply to every BoxSession in the process.
        // configure() runs from the constructor so they are set before this controller creates any
        // session.
        BoxConfig.IS_LOG_ENABLED = true;
        BoxConfig.CLIENT_ID = "YOUR_BOX_CLIENT_ID";
        BoxConfig.CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";
        BoxConfig.REDIRECT_URL = "https://app.box.com";


    }

    /**
     * Authenticate user with box
     */
    public void authenticate() {

        this.session = new BoxSession(this.context);
        // The listener is attached before authenticate() so that this session's auth callbacks
        // reach this controller.
        this.session.setSessionAuthListener(this);
        this.session.authenticate(context);
    }

    /**
     * Logout user
     *
     * @param logoutCallback The interface to get the callback
     */
    public void logout(AuthCallback logoutCallback) {
        try {
            this.logoutCallback = logoutCallback;
            // A fresh session is built rather than reusing the field, so logout works even when
            // authenticate() was never called on this instance.
            this.session = new BoxSession(this.context);
            this.session.setSessionAuthListener(this);

            // With no user id there is nothing to log out, so no progress is shown and logout
            // isn't requested. The progress shown here is dismissed in onLoggedOut.
            if (this.session.getUserId() != null && !this.session.getUserId().isEmpty()) {

                FileUtils2.showProgress(context, this.context.getString(R.string.lbl_please_wait));
                this.session.logout();
            }
        } catch (Exception e) {
            // A failure here is only logged, and logoutCallback isn't called from this path.
            Logger.log(e);
        }
    }

    /**
     * Load items asynchronously by Folder ID
     *
     * @param folderId The Id of the folder to load
     */
    public void loadFolder(String folderId) {
        // When offline, only a toast is shown, and loadTask, folderApi and fileApi keep their
        // previous values.
        if (!FileUtils2.isNetworkAvailable(this.context)) {
            ToastHelper.show(context, this.context.getString(R.string.txt_network_not_found));

        } else {
            // Each load builds a new session and new folder and file APIs. The operations below
            // reuse these, so loadFolder must run at least once before any of them.
            this.session = new BoxSession(context);
            this.folderApi = new BoxApiFolder(this.session);
            this.fileApi = new BoxApiFile(this.session);
            loadTask = new LoadItemsTask(this.context, folderId, this.folderApi, this.view);
            loadTask.execute();
        }
    }

    /**
     * Load the folder with the given Id and report to the callback
     *
     * @param folder_id The Id of the folder
     * @param callback  The interface to get the callback
     */
    public void loadThumbnails(String folder_id, CloudCallback callback) {
        // Uses folderApi from the last loadFolder call, and it is null until then.
        new LoadCloudFilesTask(this.context, folder_id, this.folderApi, callback).execute();
    }

    /**
     * Create a folder on Box
     *
     * @param parentId   The Id of the parent folder
     * @param folderName The name of the folder to create
     */
    public void createFolder(String parentId, String folderName) {
        new CreateFolderTask(this.context, parentId, this.folderApi, this.view).execute(folderName);
    }

    /**
     * Delete item(s) from Box
     *
     * @param items List of Items to delete
     */
    public void deleteItems(List<BoxItem> items) {
        new DeleteItemsTask(this.context, this.folderApi, this.fileApi, items, this.view).execute();
    }


    /**
     * Copy items from one folder to another
     *
     * @param targetFolderId The Id of the target folder
     * @param items          List of the items to copy
     */
    public void copyItems(String targetFolderId, List<BoxItem> items) {
        new CopyItemsTask(this.context, targetFolderId, items, this.folderApi, this.fileApi, this.view).execute();
    }

    /**
     * Move items from one Folder to another
     *
     * @param targetFolderId The Id of the target folder
     * @param items          List of items to move
     */
    public void moveItems(String targetFolderId, List<BoxItem> items) {
        new MoveItemsTask(this.context, targetFolderId, items, this.folderApi, this.fileApi, this.view).execute();
    }

    /**
     * Rename an item
     *
     * @param item    The item to rename
     * @param newName The new name
     */
    public void renameItem(BoxItem item, String newName) {
        new RenameItemTask(this.context, item, this.folderApi, this.fileApi, this.view).execute(newName);
    }

    /**
     * Cancel the loading of cloud files
     */
    public void cancelLoading() {
        // Only the folder load is cancelled. Create, copy, move, rename and delete tasks aren't
        // kept and run to completion.
        if (loadTask != null && loadTask.isRunning())
            loadTask.cancel(true);

    }

    @Override
    public void onRefreshed(BoxAuthenticationInfo boxAuthenticationInfo) {

    }

    /**
     * These callbacks can arrive off the UI thread, hence runOnUiThread. The name and login are
     * kept in fields, and the account is reported with type "BOX".
     */
    @Override
    public void onAuthCreated(final BoxAuthenticationInfo info) {

        ((Activity) this.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                userName = info.getUser().getName();
                userLogin = info.getUser().getLogin();
                UserAccount account = new UserAccount("BOX", userName, userLogin);
                if (listener != null)
                    listener.onAccountAdded(account);
            }
        });
    }

    /**
     * Any authentication failure is reported as having no accounts, and the exception itself is
     * not passed on.
     */
    @Override
    public void onAuthFailure(BoxAuthenticationInfo boxAuthenticationInfo, Exception e) {

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onAccountsEmpty();
            }
        });
    }

    @Override
    public void onLoggedOut(BoxAuthenticationInfo boxAuthenticationInfo, final Exception e) {

        ((Activity) this.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The progress from logout() is dismissed whatever the outcome.
                FileUtils2.dismissProgress();
                // A non-null exception means the logout failed and is reported as onCancelled;
                // otherwise onAuthorized signals that the logout completed.
                if (logoutCallback != null) {
                    if (e != null) {
                        logoutCallback.onCancelled();
                    } else {
                        logoutCallback.onAuthorized();
                    }
                }
            }
        });
    }

    /**
     * Get the local path of a file
     *
     * @param file The Cloud File
     * @return The local path
     */
    public String getLocalPath(BoxFile file) {
        // The cache path is built from the "BOX" type plus the file id and name.
        return FileUtils2.getCloudCacheFilePath(this.context, "BOX", file.getId(), file.getName());
    }

    /**
     * Download a File from Box
     *
     * @param file             The Cloud File
     * @param action_when_done Action to perform when the Download is complete
     */
    public void downloadFile(BoxFile file, String action_when_done) {
        this.queueDownload(file, action_when_done);

    }

    /**
     * Add file to the download queue
     *
     * @param file             The Selected Cloud File
     * @param action_when_done Action to perform on the downloaded item
     */
    private void queueDownload(BoxFile file, String action_when_done) {
        // When offline, a dialog is shown and nothing is queued.
        if (!FileUtils2.isNetworkAvailable(this.context)) {
            FileUtils2.showInfoDialog(this.context, this.context.getString(R.string.txt_network_not_found));
        } else {
            CloudFileDownload fileDownload = new CloudFileDownload();
            fileDownload.file_id = file.getId();
            fileDownload.file_name = file.getName();
            fileDownload.type = "BOX";
            // Single downloads go to the cache path from getLocalPath, while batch downloads in
            // downloadFiles go to the user's download folder.
            fileDownload.local_path = this.getLocalPath(file);
            fileDownload.action_when_done = action_when_done;

            CloudQueueManager.startDownloadService(this.context, fileDownload);
        }
    }

    /**
     * Add multiple files to the download queue
     *
     * @param list The List of the Selected Cloud files
     */
    public void downloadFiles(List<BoxFile> list) {
        if (!FileUtils2.isNetworkAvailable(context)) {
            FileUtils2.showInfoDialog(context, this.context.getString(R.string.txt_network_not_found));
        } else {
            List<CloudFileDownload> fileDownloads = new ArrayList<>();
            for (BoxFile file : list) {
                CloudFileDownload fileDownload = new CloudFileDownload();
                fileDownload.file_id = file.getId();
                fileDownload.file_name = file.getName();
                fileDownload.type = "BOX";

                String downloadPath = SettingsPrefs.getDownloadPath(this.context);
                // Avoids a double slash. "/sdcard/Download/" and "/sdcard/Download" both give
                // "/sdcard/Download/a.txt" for a file named "a.txt".
                fileDownload.local_path = downloadPath.endsWith("/") ? downloadPath + file.getName() : downloadPath + "/" + file.getName();

                fileDownload.action_when_done = "";
                fileDownloads.add(fileDownload);
            }

            // The whole batch is queued as one parent entry carrying listFiles, with no file id or
            // local path of its own. An empty list still queues a parent.
            CloudFileDownload downloadParent = new CloudFileDownload();
            downloadParent.type = "BOX";
            downloadParent.action_when_done = "";
            downloadParent.listFiles = fileDownloads;

            CloudQueueManager.startDownloadService(this.context, downloadParent);

        }
    }

    /**
     * Add single file to the upload queue
     *
     * @param folder_id The Id of the target folder
     * @param intent    The Data Intent containing the file
     */
    public void uploadFile(String folder_id, Intent intent) {
        if (!FileUtils2.isNetworkAvailable(context)) {
            FileUtils2.showInfoDialog(context, this.context.getString(R.string.txt_network_not_found));
        } else {
            CloudFileUpload fileUpload = new CloudFileUpload();
            fileUpload.folder_id = folder_id;
            // Expects the intent to carry a data Uri, which is stored as a string.
            fileUpload.uri = intent.getData().toString();
            fileUpload.type = "BOX";
            CloudQueueManager.startUploadService(this.context, fileUpload);
        }
    }

    /**
     * Add multiple files to the upload queue
     *
     * @param folder_id The Id of the target folder
     * @param paths     List of paths to the local files
     */
    public void uploadFiles(String folder_id, List<String> paths) {
        if (!FileUtils2.isNetworkAvailable(context)) {
            FileUtils2.showInfoDialog(context, this.context.getString(R.string.txt_network_not_found));
        } else {
            CloudFileUpload fileUpload = new CloudFileUpload();
            fileUpload.folder_id = folder_id;
            // All paths go into one upload entry rather than one entry per file.
            fileUpload.paths = paths;
            fileUpload.type = "BOX";
            CloudQueueManager.startUploadService(this.context, fileUpload);
        }
    }
}
