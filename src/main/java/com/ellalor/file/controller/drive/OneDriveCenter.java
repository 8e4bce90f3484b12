/*
 * Runs OneDrive sign-in, account lookup and file operations through the OneDrive SDK client held
 * in clientRef. login signs in on the Activity context, stores the client, shares the same
 * AtomicReference with CloudQueueManager and then calls the supplied callback. fetchAccountInfo
 * reads the drive owner and reports a UserAccount to cloudListener. File operations build OneDrive
 * task objects with the current client and fileListener, while downloads and uploads are packed
 * into records for CloudQueueManager. Most operations expect a client to exist already;
 * connectAndFetch and synchronize are the methods that log in when it is missing.
 */
package com.ellalor.file.controller.drive;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.ellalor.file.activities.cloud.CloudAccountCallback;
import com.ellalor.file.activities.cloud.CloudCallback;
import com.ellalor.file.activities.cloud.CloudFileListView;
import com.ellalor.file.controller.CloudController;
import com.ellalor.file.controller.CloudQueueManager;
import com.ellalor.file.controller.models.CloudFileDownload;
import com.ellalor.file.controller.models.CloudFileUpload;
import com.ellalor.file.controller.onedrive.DefaultCallback;
import com.ellalor.file.controller.onedrive.OneDriveCopyListItemsTask;
import com.ellalor.file.controller.onedrive.OneDriveCreateFolderTask;
import com.ellalor.file.controller.onedrive.OneDriveDeleteListItemsTask;
import com.ellalor.file.controller.onedrive.OneDriveListFilesTask;
import com.ellalor.file.controller.onedrive.OneDriveListFoldersTask;
import com.ellalor.file.controller.onedrive.OneDriveMoveListItemsTask;
import com.ellalor.file.controller.onedrive.OneDriveRenameItemTask;
import com.ellalor.file.models.UserAccount;
import com.ellalor.file.models.onedrive.FileOneDrive;
import com.ellalor.file.models.onedrive.OneDriveInformation;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.util.SettingsPrefs;
import com.ellalor.file.v2.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.common.Logger;
import com.common.ToastHelper;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.extensions.Drive;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.onedrive.sdk.logger.LoggerLevel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class OneDriveCenter {

    private Context context;
    private CloudAccountCallback cloudListener;
    private CloudFileListView fileListener;
    private String accountName;
    private String accessToken;
    /**
     * Starts as "root" but every listFiles call overwrites it, so synchronize lists the last
     * folder shown. For example, after listFiles("abc"), synchronize lists "abc" again.
     */
    private String rootFolderId = "root";
    /**
     * login hands this very reference to CloudQueueManager, so a client set by login or cleared by
     * logout2 is seen there too.
     */
    private final AtomicReference<IOneDriveClient> clientRef = new AtomicReference<>();
    private OneDriveListFilesTask listTask;

    public OneDriveCenter(Context context, CloudAccountCallback cloudListener,
                          CloudFileListView fileListener) {
        this.context = context;
        this.cloudListener = cloudListener;
        this.fileListener = fileListener;
        // Built once here, and used by connectAndFetch when it must log in first.
        this.initCallback = newInitCallback();
    }

    /// ***********************************************
    /// *************** Account Information ***********
    /// ***********************************************
    private ICallback<Void> initCallback;

    private ICallback<Void> newInitCallback() {
        return new DefaultCallback(context) {
        @Override
        public void success(Object result) {
            // login always calls success with null, so the cast only passes null along.
            onInitialized((Void) result);
        }

        @Override
        public void failure(ClientException error) {
            super.failure(error);
            FileUtils2.dismissProgress();
            // A failed sign-in is reported to the listener as having no accounts.
            cloudListener.onAccountsEmpty();
        }

        public void onInitialized(Void aVoid) {
            // The progress is dismissed right away here, and again by fetchAccountInfo's own
            // callbacks when the drive request finishes.
            fetchAccountInfo();
            FileUtils2.dismissProgress();
        }
    };
    }

    private void fetchAccountInfo() {
        // May be null before login; the getDrive call at the end then throws out of this method,
        // which connectAndFetch catches to start a login.
        final IOneDriveClient client = getClient();
        DefaultCallback accountCallback = new DefaultCallback(context) {

            @Override
            public void success(Object result) {
                FileUtils2.dismissProgress();
                onDriveLoaded((Drive) result);
            }

            @Override
            public void failure(ClientException error) {
                FileUtils2.dismissProgress();
                super.failure(error);
                if (cloudListener != null) cloudListener.onAccountsEmpty();
            }

            public void onDriveLoaded(Drive drive) {
                try {
                    JsonObject jsonObject = drive.getRawObject();
                    Gson gson = new Gson();
                    OneDriveInformation driveInformation = gson.fromJson(jsonObject, OneDriveInformation.class);
                    // Every link of owner.user is checked. If any link is missing, accountName
                    // keeps its earlier value, and it falls back to R.string.txt_onedrive when
                    // null or empty.
                    if (driveInformation != null && driveInformation.owner != null
                            && driveInformation.owner.user != null) {
                        accountName = driveInformation.owner.user.displayName;
                        Logger.logDebug("accountName: " + accountName);
                    }
                    if (accountName == null || accountName.isEmpty()) {
                        accountName = context.getString(R.string.txt_onedrive);
                    }
                    // The access token and account type both come from the authenticator's current
                    // account info.
                    accessToken = client.getAuthenticator().getAccountInfo().getAccessToken().intern();

                    // The third field is the name of the account type enum constant.
                    UserAccount userAccount = new UserAccount("ONE_DRIVE", accountName,
                            client.getAuthenticator().getAccountInfo().getAccountType().name());

                    if (cloudListener != null) cloudListener.onAccountAdded(userAccount);

                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
        };

        // Asynchronous request; the Drive result or the error arrives in accountCallback.
        client.getDrive().buildRequest().get(accountCallback);
    }

    public void connectAndFetch() {
        // The progress shown here is dismissed by fetchAccountInfo's callbacks or, after a login,
        // by initCallback.
        FileUtils2.showProgress(context, context.getString(R.string.lbl_please_wait));
        try {
            // With no client yet, this throws, and the catch logs in with initCallback, whose
            // success runs fetchAccountInfo again.
            fetchAccountInfo();
        } catch (Exception e) {
            login(initCallback);
        }
    }

    public void logout2(final CloudController.AuthCallback callback) {

        // With no client, nothing happens and the callback is never called.
        if (clientRef.get() != null) {

            FileUtils2.showProgress(context, context.getString(R.string.lbl_please_wait));

            clientRef.get().getAuthenticator().logout(new ICallback() {
                @Override
                public void success(Object result) {
                    onLogout((Void) result);
                }

                public void onLogout(final Void result) {
                    // Clearing the reference makes getClient return null, so a later synchronize
                    // logs in again.
                    clientRef.set(null);
                    FileUtils2.dismissProgress();
                    if (callback != null) callback.onAuthorized();
                }

                @Override
                public void failure(ClientException error) {
                    FileUtils2.dismissProgress();
                    // On failure the client is kept, and the caller hears onCancelled.
                    Toast.makeText(context, "Logout error " + error, Toast.LENGTH_LONG).show();
                    if (callback != null) callback.onCancelled();
                }
            });
        }
    }

    public String getLocalPath(FileOneDrive file) {
        return FileUtils2.getCloudCacheFilePath(context, "ONE_DRIVE", file.id, file.name);
    }

    public void listFolders(String parent, CloudCallback callback) {
        new OneDriveListFoldersTask(context, getClient(), callback).
                getListFile(parent);
    }

    public void downloadFile(final FileOneDrive file, final String action_when_done) {
        File downloadedFile = new File(getLocalPath(file));
        // Asks for confirmation only when a cached copy exists and no follow-up action is
        // requested; with an action, the download starts at once. For example, file "x" already
        // cached with action "" shows the dialog, and the download starts only from its confirm
        // button.
        if (downloadedFile.exists() && "".equals(action_when_done)) {
            FileUtils2.showConfirmDialog(context, context.getString(R.string.lbl_confirm_download_file_exist),
                    context.getString(R.string.txt_download), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startDownload(file, action_when_done);
                        }
                    });
        } else {
            startDownload(file, action_when_done);
        }
    }

    public void createFolder2(String parent, String folderName) {
        new OneDriveCreateFolderTask(context, getClient(), fileListener).createFolder(parent, folderName);
    }

    public void renameItem2(String parent, String newName) {
        new OneDriveRenameItemTask(context, getClient(), fileListener).renameItem(parent, newName);
    }

    public void deleteItems(List<FileOneDrive> list) {
        // Only the task is constructed here, with the current client and the items to delete.
        new OneDriveDeleteListItemsTask(context, getClient(), list, fileListener);
    }

    public void copyItems(String targetId, List<FileOneDrive> list) {
        new OneDriveCopyListItemsTask(context, getClient(), targetId, list, fileListener);
    }

    public void moveItems(String targetId, List<String> list) {
        new OneDriveMoveListItemsTask(context, getClient(), targetId, list, fileListener);
    }

    /**
     * Unlike the Google Drive record, this one carries the item URL and no MIME type.
     */
    private void startDownload(FileOneDrive file, String action_when_done) {
        if (!FileUtils2.isNetworkAvailable(context)) {
            FileUtils2.showInfoDialog(context, context.getString(R.string.txt_network_not_found));
        } else {
            CloudFileDownload download = new CloudFileDownload();
            download.file_id = file.id;
            download.file_url = file.url;
            download.file_name = file.name;
            download.type = "ONE_DRIVE";
            download.local_path = getLocalPath(file);
            download.action_when_done = action_when_done;

            CloudQueueManager.startDownloadService(context, download);
        }
    }

    // Download all files to the download folder
    public void downloadAll(List<FileOneDrive> list) {
        if (!FileUtils2.isNetworkAvailable(context)) {
            FileUtils2.showInfoDialog(context, context.getString(R.string.txt_network_not_found));
        } else {
            List<CloudFileDownload> filesList = new ArrayList<>();
            for (FileOneDrive file : list) {
                CloudFileDownload download = new CloudFileDownload();
                download.file_id = file.id;
                download.file_url = file.url;
                download.file_name = file.name;
                download.type = "ONE_DRIVE";
                // Same one-slash join as elsewhere: "/sdcard/Download" plus "a.txt" gives
                // "/sdcard/Download/a.txt".
                String dest = SettingsPrefs.getDownloadPath(context);
                if (dest.endsWith("/")) dest = dest + file.name;
                else dest = dest + "/" + file.name;
                download.local_path = dest;
                download.action_when_done = "";
                filesList.add(download);
            }
            // An outer record without a file id carries the batch in listFiles, so one service
            // start covers every file, even when the batch is empty.
            CloudFileDownload download = new CloudFileDownload();
            download.type = "ONE_DRIVE";
            download.action_when_done = "";
            download.listFiles = filesList;

            CloudQueueManager.startDownloadService(context, download);

        }

    }

    // Upload a single file Uri intent path
    public void uploadFromIntent(String path, Intent data) {
        if (!FileUtils2.isNetworkAvailable(context)) {
            FileUtils2.showInfoDialog(context, context.getString(R.string.txt_network_not_found));
        } else {
            CloudFileUpload upload = new CloudFileUpload();
            // The target goes in item_id, whereas Google Drive uploads use folder_id. The intent
            // must hold a data Uri.
            upload.item_id = path;
            upload.uri = data.getData().toString();
            upload.type = "ONE_DRIVE";

            CloudQueueManager.startUploadService(context, upload);
        }
    }

    // Upload all files in the path list
    public void uploadPaths(String path, List<String> list) {
        if (!FileUtils2.isNetworkAvailable(context)) {
            FileUtils2.showInfoDialog(context, context.getString(R.string.txt_network_not_found));
        } else {
            CloudFileUpload upload = new CloudFileUpload();
            upload.item_id = path;
            upload.paths = list;
            upload.type = "ONE_DRIVE";

            CloudQueueManager.startUploadService(context, upload);
        }
    }

    /// ***********************************************
    /// *************** File Information **************
    /// ***********************************************
    public void synchronize() {
        // Used only when no client exists yet; its success lists rootFolderId after login
        // finishes.
        ICallback<Void> folderCallback = new DefaultCallback(context) {
            @Override
            public void success(Object result) {
                onSynced((Void) result);
            }

            @Override
            public void failure(ClientException error) {
                // A failed login dismisses the progress that login showed and shows a sync-failure
                // toast.
                FileUtils2.dismissProgress();
                ToastHelper.show(context, context.getString(R.string.lbl_synchronize_failed));
            }

            public void onSynced(Void aVoid) {
                FileUtils2.dismissProgress();
                listFiles(rootFolderId);
            }
        };

        try {
            // With a client present, listing starts at once and no progress dialog is shown from
            // here.
            if (getClient() == null) login(folderCallback);
            else listFiles(rootFolderId);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    public void listFiles(String id) {
        if (!FileUtils2.isNetworkAvailable(context)) {
            ToastHelper.show(context, context.getString(R.string.txt_network_not_found));
        } else {
            // The id is recorded before the task starts, so a later synchronize lists this folder
            // even if the task fails.
            rootFolderId = id;
            // Kept so cancelTask can stop the newest listing; earlier listing tasks are no longer
            // reachable.
            listTask = new OneDriveListFilesTask(context, getClient(), fileListener);
            listTask.getListFile(id);
        }
    }

    public void cancelTask() {
        // The progress dialog is dismissed even when there is no task to cancel.
        FileUtils2.dismissProgress();
        if (listTask != null) {
            if (listTask.isRunning()) listTask.cancel();
        }
    }

    /// ***********************************************
    /// *************** Security Information **********
    /// ***********************************************
    private IClientConfig buildClientConfig() {

        // The authenticator supplies the app client id and the scopes requested at sign-in.
        IClientConfig clientConfig = DefaultClientConfig.createWithAuthenticator(new MSAAuthenticator() {

            @Override
            public String getClientId() {
                return "YOUR_ONEDRIVE_CLIENT_ID";
            }

            @Override
            public String[] getScopes() {
                // Read and write access, the app folder and offline access.
                return new String[]{"onedrive.readwrite", "onedrive.appfolder", "wl.offline_access"};
            }
        });
        // The SDK logger is set to its most detailed (Debug) level.
        clientConfig.getLogger().setLoggingLevel(LoggerLevel.Debug);
        return clientConfig;
    }

    /**
     * Returns null before login and after logout2; it is synchronized like login.
     */
    public synchronized IOneDriveClient getClient() {
        return clientRef.get() == null ? null : clientRef.get();
    }

    public synchronized void login(final ICallback<Void> callback) {

        // The dialog is not dismissed here; the supplied callback's success or failure must
        // dismiss it.
        FileUtils2.showProgressDialog(context, true, context.getString(R.string.lbl_please_wait));

        DefaultCallback authCallback = new DefaultCallback(context) {

            @Override
            public void success(Object result) {
                onClient((IOneDriveClient) result);
            }

            public void onClient(IOneDriveClient client) {
                // The client is stored before it is shared and before the caller is told, so
                // getClient returns it inside the caller's success.
                clientRef.set(client);
                CloudQueueManager.getInstance().setOneDriveClient(clientRef);
                // The caller's success runs only while a context is held; failures are always
                // passed through.
                if (context != null) callback.success(null);
            }

            @Override
            public void failure(ClientException error) {
                callback.failure(error);
            }
        };

        // The context must be an Activity, because the sign-in UI runs on it.
        new OneDriveClient.Builder().fromConfig(buildClientConfig()).loginAndBuildClient((Activity) context, authCallback);

    }

}
