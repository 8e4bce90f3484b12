/*
 * Connects the app's cloud screens to Google Drive through one OAuth2 credential for the Drive
 * scopes. The account comes either from the name saved under "GOOGLE_ACCOUNT_NAME" or from the
 * system account chooser. Listing, folder creation, copy, move, delete and rename each run as a
 * background task that uses this credential and reports to the shared CloudFileListView. Downloads
 * and uploads are not run here: they are packed into CloudFileDownload or CloudFileUpload records
 * and handed to CloudQueueManager. loadFiles, onResume and cancelTask share the listing state
 * (folderId, fileTask, taskRunning), and the Context must be an Activity for the chooser, the
 * error dialogs and finish().
 */
package com.ellalor.file.controller.drive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ellalor.file.activities.cloud.CloudAccountCallback;
import com.ellalor.file.activities.cloud.CloudCallback;
import com.ellalor.file.activities.cloud.CloudFileListView;
import com.ellalor.file.controller.CloudQueueManager;
import com.ellalor.file.controller.drive2.CopyFilesTask;
import com.ellalor.file.controller.drive2.CreateFolderTask;
import com.ellalor.file.controller.drive2.DeleteFilesTask;
import com.ellalor.file.controller.drive2.ListFilesTask;
import com.ellalor.file.controller.drive2.ListItemsTask;
import com.ellalor.file.controller.drive2.MoveFilesTask;
import com.ellalor.file.controller.drive2.RenameFileTask;
import com.ellalor.file.controller.models.CloudFileDownload;
import com.ellalor.file.controller.models.CloudFileUpload;
import com.ellalor.file.models.UserAccount;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.util.PermissionHelper;
import com.ellalor.file.util.SettingsPrefs;
import com.ellalor.file.v2.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.common.Logger;
import com.common.Prefs;
import com.common.ToastHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleCloudCenter implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Full Drive access plus read-only metadata access; initCredential passes both to
     * GoogleAccountCredential.usingOAuth2.
     */
    public static final String[] DRIVE_SCOPES = {
            DriveScopes.DRIVE,
            DriveScopes.DRIVE_METADATA_READONLY};

    /**
     * Folder last requested through loadFiles; onResume lists it again. It stays empty until the
     * first loadFiles call.
     */
    private String folderId = "";
    private Context context;
    private CloudAccountCallback callback;
    /**
     * Set true when a listing task starts and false once that task publishes its results; onResume
     * starts a new listing only while it is false, so two listings of the same folder do not
     * overlap.
     */
    private boolean taskRunning = false;
    /**
     * Most recent listing task, null until loadFiles runs; onResume sets it back to null when the
     * task reports that authorization is needed.
     */
    private ListItemsTask fileTask;
    private GoogleAccountCredential credential;
    private CloudFileListView listener;

    /**
     * Root URL of the Drive REST service. The "GOOGLE_DRIVE_ROOT_URL" setting points the Drive
     * client at another server (the stand-in server on this machine).
     */
    public static String getRootUrl(Context context) {
        return Prefs.getString(context, "GOOGLE_DRIVE_ROOT_URL", Drive.DEFAULT_ROOT_URL);
    }

    public GoogleCloudCenter(Context context, CloudAccountCallback bridge, CloudFileListView listener) {
        this.context = context;
        this.callback = bridge;
        this.listener = listener;
        // The credential is built during construction, so every public method can use it straight
        // away.
        initCredential();
    }

    public void initCredential() {
        try {
            // The back-off policy is kept on the credential, which uses it when fetching tokens.
            // Any exception here is only logged, and the credential field then stays unset.
            credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(DRIVE_SCOPES))
                    .setBackOff(new ExponentialBackOff());
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    public void signIn() {
        selectAccount();
    }

    public void onAccountPicked(Intent data) {
        if (data != null) {
            try {
                // The account chooser returns the picked name under
                // AccountManager.KEY_ACCOUNT_NAME.
                String selectedAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (selectedAccountName != null && !selectedAccountName.isEmpty()) {
                    // Saving the name lets a later selectAccount skip the chooser and reuse this
                    // account.
                    Prefs.putString(context, "GOOGLE_ACCOUNT_NAME", selectedAccountName);
                    credential.setSelectedAccountName(selectedAccountName);
                    startSync();
                }
                // This runs even when the name was null or empty, so the reported UserAccount can
                // carry no account name; its display label is always the fixed "Google Drive".
                if (callback != null) {
                    UserAccount userAccount = new UserAccount("GOOGLE_DRIVE", "Google Drive", selectedAccountName);
                    callback.onAccountAdded(userAccount);
                }
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
    }

    private void startSync() {
        // Checks run in order: Play services first, then a selected account, then only a network
        // warning. No listing is started from here.
        if (!isPlayServicesAvailable()) showPlayServicesError();
        else if (credential.getSelectedAccountName() == null) selectAccount();
        else {
            if (!FileUtils2.isNetworkAvailable(context))
                ToastHelper.show(context, context.getString(R.string.txt_network_not_found));
        }
    }

    public void loadFiles(String id, String token) {
        if (!FileUtils2.isNetworkAvailable(context)) {
            ToastHelper.show(context, context.getString(R.string.txt_network_not_found));
        } else {
            // Kept so onResume can list the same folder again.
            folderId = id;
            taskRunning = true;
            Logger.logDebug("GoogleCloudCenter new googleFileTask");
            // The anonymous subclass clears taskRunning only after the base class has published
            // the files.
            fileTask = new ListItemsTask(context, folderId, credential, listener) {
                @Override
                protected void publishResults(List<File> files) {
                    super.publishResults(files);
                    taskRunning = false;
                    Logger.logDebug("GoogleCloudCenter finish execute");
                }
            };
            fileTask.setShowProgress(true);
            fileTask.execute(token);
            Logger.logDebug("GoogleCloudCenter start execute");
        }
    }

    /**
     * Reports to the caller's CloudCallback rather than the shared listener, and leaves fileTask
     * and taskRunning untouched, so cancelTask cannot stop this listing.
     */
    public void listFolders(String path, CloudCallback callback) {
        new ListFilesTask(context, path, credential, callback).execute();
    }

    public void createFolder(String path, String folderName) {
        new CreateFolderTask(context, path, credential, listener).execute(folderName);
    }

    public void copyFiles(String path, List<String> idsToCopy) {
        new CopyFilesTask(context, path, idsToCopy, credential, listener).execute();
    }

    public void moveFiles(String targetPath, List<File> items) {
        new MoveFilesTask(context, targetPath, items, credential, listener).execute();
    }

    public void deleteFiles(List<File> pathsToDelete) {
        new DeleteFilesTask(context, pathsToDelete, credential, listener).execute();
    }

    public void renameFile(String fileId, String newName) {
        new RenameFileTask(context, fileId, newName, credential, listener).execute();
    }

    /**
     * The GoogleApiClient callbacks only log; none of them changes state.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Logger.logDebug("GoogleApiClient connected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.logDebug("GoogleApiClient connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.logDebug(connectionResult.getErrorMessage());
    }

    /**
     * Does nothing until loadFiles has created a task. If no authorization is pending, the old
     * task's dialog is hidden and, when no listing is in flight, folderId is listed again. If
     * authorization is pending, the hosting Activity is finished instead.
     */
    public synchronized void onResume() {
        Logger.logDebug("GoogleCloudCenter onResume");
        if (fileTask != null) {
            if (!fileTask.needsAuthorization()) {
                fileTask.hideLoadingDialog();
                if (!taskRunning) {
                    taskRunning = true;
                    Logger.logDebug("GoogleCloudCenter new googleFileTask");
                    fileTask = new ListItemsTask(context, folderId, credential, listener) {
                        @Override
                        protected void publishResults(List<File> files) {
                            super.publishResults(files);
                            taskRunning = false;
                            Logger.logDebug("GoogleCloudCenter finish execute");
                        }
                    };
                    // The relisting passes an empty token and never calls setShowProgress(true),
                    // unlike loadFiles.
                    fileTask.execute("");
                    Logger.logDebug("GoogleCloudCenter start execute");
                }
            } else {
                ((Activity) context).finish();
                fileTask = null;
            }
        }
    }

    /**
     * Only the latest listing task can be cancelled, and only while it is still loading; tasks
     * started by the other methods are not tracked.
     */
    public void cancelTask() {
        if (fileTask != null) {
            if (fileTask.isLoading()) fileTask.cancel(true);
        }
    }

    public void selectAccount() {
        // Without the accounts permission, only the permission request is made; the caller must
        // call selectAccount again after it is granted.
        if (PermissionHelper.getInstance().hasAccountsPermission(context)) {
            String accountName = Prefs.getString(context, "GOOGLE_ACCOUNT_NAME", "");
            // An empty saved name means no account yet, so the chooser opens. Its result returns
            // to the Activity under request code 1000.
            if (accountName.isEmpty()) {
                // request code of the account chooser
                ((Activity) context).startActivityForResult(credential.newChooseAccountIntent(),
                        1000);
            } else {
                credential.setSelectedAccountName(accountName);
                if (callback != null) {
                    // Unlike onAccountPicked, both the label and the account field hold the stored
                    // account name here.
                    UserAccount userAccount = new UserAccount("GOOGLE_DRIVE", accountName, accountName);
                    callback.onAccountAdded(userAccount);
                }
                startSync();
            }
        } else {
            PermissionHelper.getInstance().requestAccountsPermission(context);
        }
    }

    private boolean isPlayServicesAvailable() {
        final int connectionStatusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Any status other than SUCCESS, including one the user could resolve, counts as
        // unavailable.
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    private void showPlayServicesError() {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(context);
        // Errors the user cannot resolve show nothing.
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) showErrorDialog(connectionStatusCode);
    }

    private void showErrorDialog(int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // request code of the Play services error dialog
        apiAvailability.getErrorDialog((Activity) context, connectionStatusCode, 1006).show();
    }

    /**
     * After this, the next selectAccount finds an empty name and opens the chooser again.
     */
    public void clearAccount() {
        Prefs.putString(context, "GOOGLE_ACCOUNT_NAME", "");
        credential.setSelectedAccountName(null);
    }

    public void downloadFile(File file, String action_when_done) {
        startDownload(file, action_when_done);
    }

    /**
     * Cache location built from the provider key "GOOGLE_DRIVE", the Drive file id and its name;
     * startDownload uses it for single-file downloads.
     */
    public String getLocalPath(File file) {
        return FileUtils2.getCloudCacheFilePath(context, "GOOGLE_DRIVE", file.getId(), file.getName());
    }

    /**
     * Joins the download folder and file name with exactly one slash. For example,
     * "/sdcard/Download/" plus "a.pdf" and "/sdcard/Download" plus "a.pdf" both give
     * "/sdcard/Download/a.pdf".
     */
    public String getDestinationPath(File file) {
        String dest = SettingsPrefs.getDownloadPath(context);
        if (dest.endsWith("/")) dest = dest + file.getName();
        else dest = dest + "/" + file.getName();
        return dest;
    }

    private void startDownload(File file, String action_when_done) {
        if (!FileUtils2.isNetworkAvailable(context)) {
            FileUtils2.showInfoDialog(context, context.getString(R.string.txt_network_not_found));
        } else {
            // A single download goes to the cache path and carries action_when_done to the
            // download service.
            CloudFileDownload download = new CloudFileDownload();
            download.file_id = file.getId();
            download.local_path = getLocalPath(file);
            download.file_name = file.getName();
            download.mime_type = file.getMimeType();
            download.type = "GOOGLE_DRIVE";
            download.action_when_done = action_when_done;

            CloudQueueManager.startDownloadService(context, download);
        }
    }

    // Download all files from Google Drive to the download folder
    public void downloadAll(List<File> list) {
        if (!FileUtils2.isNetworkAvailable(context)) {
            FileUtils2.showInfoDialog(context, context.getString(R.string.txt_network_not_found));
        } else {
            // Each file goes to the download folder rather than the cache, with no follow-up
            // action.
            List<CloudFileDownload> filesList = new ArrayList<>();
            for (File file : list) {
                CloudFileDownload download = new CloudFileDownload();
                download.file_id = file.getId();
                download.local_path = getDestinationPath(file);
                download.file_name = file.getName();
                download.mime_type = file.getMimeType();
                download.type = "GOOGLE_DRIVE";
                download.action_when_done = "";
                filesList.add(download);
            }
            // An outer record without a file id wraps the batch in listFiles, so one service start
            // covers every file. An empty input list still starts the service, with an empty
            // batch.
            CloudFileDownload download = new CloudFileDownload();
            download.type = "GOOGLE_DRIVE";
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
            upload.folder_id = path;
            // The intent must carry a data Uri, because getData() is dereferenced directly; the
            // Uri travels as a string.
            upload.uri = data.getData().toString();
            upload.type = "GOOGLE_DRIVE";

            CloudQueueManager.startUploadService(context, upload);
        }
    }

    // Upload all files in the path list
    public void uploadPaths(String path, List<String> list) {
        if (!FileUtils2.isNetworkAvailable(context)) {
            FileUtils2.showInfoDialog(context, context.getString(R.string.txt_network_not_found));
        } else {
            CloudFileUpload upload = new CloudFileUpload();
            upload.folder_id = path;
            // The list is stored as given, and the target folder goes in folder_id.
            upload.paths = list;
            upload.type = "GOOGLE_DRIVE";

            CloudQueueManager.startUploadService(context, upload);
        }
    }

}
