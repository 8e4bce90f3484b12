package com.ellalor.file.controller.drive;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.ellalor.file.activities.cloud.CloudAccountCallback;
import com.ellalor.file.activities.cloud.CloudCallback;
import com.ellalor.file.activities.cloud.CloudFileListView;
import com.ellalor.file.controller.CloudQueueManager;
import com.ellalor.file.controller.dropbox.AccountInfoTask;
import com.ellalor.file.controller.dropbox.CopyTask;
import com.ellalor.file.controller.dropbox.CreateFolderTask;
import com.ellalor.file.controller.dropbox.DeleteTask;
import com.ellalor.file.controller.dropbox.DropboxClientHolder;
import com.ellalor.file.controller.dropbox.FolderListTask;
import com.ellalor.file.controller.dropbox.MoveTask;
import com.ellalor.file.controller.dropbox.PicassoHolder;
import com.ellalor.file.controller.dropbox.ProgressListFolderTask;
import com.ellalor.file.controller.dropbox.RenameTask;
import com.ellalor.file.controller.models.CloudFileDownload;
import com.ellalor.file.controller.models.CloudFileUpload;
import com.ellalor.file.models.UserAccount;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.util.SettingsPrefs;
import com.ellalor.file.v2.R;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.users.FullAccount;
import com.common.Logger;
import com.common.Prefs;
import com.common.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Dropbox counterpart of BoxController. The client lives in DropboxClientHolder, so
 * restoreSession() or initClient() must have run before any operation here.
 */
public class DropboxController {

    private ProgressListFolderTask task;
    private Context context;
    private CloudAccountCallback listener;
    private CloudFileListView view;
    /**
     * Set by startAuth and consumed by fetchAccount, so the account is fetched once per started
     * login.
     */
    private boolean loginPending = false;
    /**
     * Counts listFolder attempts. It is reset on success, on a non-network error and by
     * cancelLoading.
     */
    private int retryCount = 0;
    /**
     * Handler holding a pending listFolder retry, so cancelLoading can drop it.
     */
    private Handler retryHandler;
    /**
     * Token revoked by logout. The SDK keeps returning the last OAuth token in this process, so
     * restoreSession must not store it again.
     */
    private static String revokedToken;

    /**
     * @param context  The Context
     * @param listener The Callback Interface
     * @param view     The view to display the files
     */
    public DropboxController(Context context, CloudAccountCallback listener, CloudFileListView view) {
        this.context = context;
        this.listener = listener;
        this.view = view;
    }

    /**
     * Initiate the login process
     */
    public void startAuth() {
        loginPending = true;
        // The token from this flow is picked up later by restoreSession through
        // Auth.getOAuth2Token().
        Auth.startOAuth2Authentication(context, "YOUR_DROPBOX_APP_KEY");
    }

    /**
     * Logout user by revoking the token
     */
    public void logout() {
        try {
            // The token is read before the prefs are cleared, because the revoke below still needs
            // it.
            final String token = Prefs.get(this.context, "dropbox-access-token", "");
            revokedToken = token;
            // Prefs are cleared right away, so a later restoreSession finds no stored token even
            // if the revoke fails.
            Prefs.put(this.context, "dropbox-access-token", "");
            Prefs.put(this.context, "dropbox-user-id", "");


            // tokenRevoke is a network call, so it runs on its own thread; Android does not allow
            // network access on the main thread.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        DropboxClientHolder.init(context, token);

                        DropboxClientHolder.getClient().auth().tokenRevoke();
                        // Drops the shared client after the revoke so later calls don't reuse it.
                        DropboxClientHolder.setClient(null);
                    } catch (Exception e) {
                        Logger.log(e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    /**
     * Restore Session from saved token
     */
    public void restoreSession() {

        // A stored token wins. Only when none is stored is the token from the last OAuth flow
        // taken and saved, unless logout revoked it. If neither exists, no client is initialised.
        String accessToken = Prefs.get(context, "dropbox-access-token", "");
        if (accessToken.isEmpty()) {
            if ((accessToken = Auth.getOAuth2Token()) != null && !accessToken.equals(revokedToken)) {
                Prefs.put(context, "dropbox-access-token", accessToken);
                initClient(accessToken);
            }
        } else {
            initClient(accessToken);
        }
        // The user id is written only when the SDK reports one and it differs from the stored id.
        String uid = Auth.getUid();
        String storedUid = Prefs.get(context, "dropbox-user-id", "");
        if (uid != null && !uid.equals(storedUid)) {
            Prefs.put(context, "dropbox-user-id", uid);
        }
    }

    /**
     * Cancel the loading of cloud files and reset the retry counter
     */
    public void cancelLoading() {
        if (task != null && task.isRunning()) {
            task.cancel(true);
        }
        if (retryHandler != null) {
            retryHandler.removeCallbacksAndMessages(null);
        }
        // Resetting here gives the next listFolder a full set of retries.
        retryCount = 0;
    }

    /**
     * Initialize the cloud client
     *
     * @param accessToken The Access token from the Authentication
     */
    public void initClient(String accessToken) {
        DropboxClientHolder.init(this.context, accessToken);
        // PicassoHolder gets the same client, so both are re-initialised together whenever the
        // token changes.
        PicassoHolder.init(this.context, DropboxClientHolder.getClient());
    }

    /**
     * Activate the loading of the content of the current folder
     *
     * @param path The actual path to the folder
     */
    public void listFolder(final String path) {
        if (!FileUtils2.isNetworkAvailable(this.context)) {
            ToastHelper.show(context, this.context.getString(R.string.txt_network_not_found));
        } else {
            // Counted before the task starts, and retryOnNetworkError checks this value. The first
            // call makes it 1, and retries follow at 1 and 2. The third attempt makes it 3 and no
            // retry follows, so there are at most three attempts.
            retryCount += 1;
            this.task = new ProgressListFolderTask(context, DropboxClientHolder.getClient(), new ProgressListFolderTask.ListFolderCallback() {
                @Override
                public void onSuccess(ListFolderResult listFolderResult) {
                    view.onDropboxFiles(path, listFolderResult.getEntries());
                    // Reset only on success, so the next load starts with full retries.
                    retryCount = 0;
                }

                @Override
                public void onError(Exception e) {
                    // The progress is dismissed before deciding whether to retry.
                    FileUtils2.dismissProgress();
                    retryOnNetworkError(path, e);
                }
            });
            this.task.execute(path);
        }
    }

    /**
     * Load the folder at the given path and report to the callback
     *
     * @param path     The path of the folder
     * @param callback The interface to get the callback
     */
    public void downloadFolder(String path, CloudCallback callback) {
        new FolderListTask(context, path, DropboxClientHolder.getClient(), callback).execute();
    }

    /**
     * Creates parentPath + "/" + folderToCreate; for example, "/Photos" and "New" give
     * "/Photos/New". On success the list is refreshed, and on failure a toast is shown.
     */
    public void createFolder(String parentPath, String folderToCreate) {
        new CreateFolderTask(this.context, DropboxClientHolder.getClient(), new CreateFolderTask.CreateFolderCallback() {
            @Override
            public void onSuccess() {
                view.setRefreshing(true);
            }

            @Override
            public void onError(Exception e) {
                ToastHelper.show(context, context.getString(R.string.message_create_folder_failed));

            }
        }).execute(parentPath + "/" + folderToCreate);
    }

    /**
     * Copy files from one Folder to another
     *
     * @param parentFolderPath Path to the Parent folder
     * @param paths            Paths to the files
     */
    public void copyItems(String parentFolderPath, List<String> paths) {
        new CopyTask(this.context, parentFolderPath, paths, DropboxClientHolder.getClient(), new CopyTask.CopyCallback() {
            @Override
            public void onSuccess() {
                view.setRefreshing(true);
            }

            @Override
            public void onError(Exception e) {
                Logger.log(e);
                ToastHelper.show(context, context.getString(R.string.message_copy_failed));
            }
        }).execute();
    }

    /**
     * Move files from one Folder to another
     *
     * @param parentFolderPath Path to the Parent folder
     * @param paths            Paths to the files
     */
    public void moveItems(String parentFolderPath, List<String> paths) {
        new MoveTask(this.context, parentFolderPath, paths, DropboxClientHolder.getClient(), new MoveTask.MoveCallback() {
            @Override
            public void onSuccess() {
                view.setRefreshing(true);
            }

            @Override
            public void onError(Exception e) {
                Logger.log(e);

                ToastHelper.show(context, context.getString(R.string.message_move_failed));
            }
        }).execute();
    }

    /**
     * Delete files from Dropbox
     *
     * @param paths Paths to the files
     */
    public void deleteItems(String[] paths) {
        new DeleteTask(this.context, DropboxClientHolder.getClient(), new DeleteTask.DeleteCallback() {
            @Override
            public void onSuccess() {
                view.setRefreshing(true);
            }

            @Override
            public void onError(Exception e) {
                ToastHelper.show(context, context.getString(R.string.message_delete_failed));
            }
        }).execute(paths);
    }

    /**
     * Rename a File on Dropbox
     *
     * @param path    The path of the file to rename
     * @param newName The new name of the file
     */
    public void renameItem(String path, String newName) {
        new RenameTask(this.context, DropboxClientHolder.getClient(), new RenameTask.RenameCallback() {
            @Override
            public void onSuccess() {
                view.setRefreshing(true);
            }

            @Override
            public void onError(Exception e) {
                ToastHelper.show(context, context.getString(R.string.message_rename_failed));
            }
        }).execute(path, newName);
    }

    /**
     * Get the local path of a file
     *
     * @param metadata The Cloud File
     * @return The local path
     */
    public String getLocalPath(FileMetadata metadata) {
        return FileUtils2.getCloudCacheFilePath(this.context, "DROPBOX", metadata.getId(), metadata.getName());
    }

    /**
     * Resume data loading on Network Error
     *
     * @param path The String Path of the folder to load
     * @param e    The exception
     */
    private void retryOnNetworkError(final String path, Exception e) {
        // Only a NetworkIOException while the device still reports a network is retried. Anything
        // else resets the counter and ends here without telling the view.
        if (!(e instanceof NetworkIOException) || !FileUtils2.isNetworkAvailable(context)) {
            retryCount = 0;
            return;
        }
        // When retries are exhausted the counter stays at 3 or more, so later network errors
        // aren't retried until a success or cancelLoading resets it.
        if (retryCount < 3) {
            // Restore the session and load the folder again after one second
            final Handler handler = new Handler();
            retryHandler = handler;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The session is restored first so the retried listing uses a client built
                    // from the stored token.
                    restoreSession();
                    listFolder(path);
                }
            }, 1000);
        }
    }

    /**
     * Load Account Information from Dropbox
     */
    public void fetchAccount() {

        // Does nothing unless startAuth ran since the last call. The flag is cleared before the
        // request so repeated calls don't fetch twice.
        if (loginPending) {
            FileUtils2.showProgress(context, this.context.getString(R.string.lbl_please_wait));
            loginPending = false;
            // Must come first: it stores the token from the OAuth flow and creates the client that
            // AccountInfoTask uses.
            this.restoreSession();

            // THREAD_POOL_EXECUTOR runs this in parallel instead of queueing it behind other
            // AsyncTasks on the default serial executor.
            new AccountInfoTask(DropboxClientHolder.getClient(), new AccountInfoTask.AccountCallback() {
                @Override
                public void onSuccess(FullAccount account) {
                    // The account is reported with type "DROPBOX", the display name and the email.
                    UserAccount userAccount = new UserAccount("DROPBOX", account.getName().getDisplayName(), account.getEmail());


                    if (listener != null) {
                        if (userAccount != null) {
                            listener.onAccountAdded(userAccount);
                        } else {
                            listener.onAccountsEmpty();
                        }
                    }
                    FileUtils2.dismissProgress();
                }

                @Override
                public void onError(Exception e) {

                    // On failure the progress is dismissed, the error is logged and the listener
                    // is told that no account was added.
                    FileUtils2.dismissProgress();
                    Logger.log(e);
                    if (listener != null) {
                        listener.onAccountsEmpty();
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Download a File from Dropbox
     *
     * @param metadata         The Cloud File
     * @param action_when_done Action to perform when the Download is complete
     */
    public void downloadFile(FileMetadata metadata, String action_when_done) {
        this.queueDownload(metadata, action_when_done);
    }

    /**
     * Add file to the download queue
     *
     * @param metadata         The Selected Cloud File
     * @param action_when_done Action to perform on the downloaded item
     */
    private void queueDownload(FileMetadata metadata, String action_when_done) {
        if (!FileUtils2.isNetworkAvailable(this.context)) {
            FileUtils2.showInfoDialog(this.context, this.context.getString(R.string.txt_network_not_found));
        } else {
            CloudFileDownload fileDownload = new CloudFileDownload();
            fileDownload.file_id = metadata.getId();
            fileDownload.file_name = metadata.getName();
            // Besides id and name, Dropbox entries carry path_lower and rev for the download
            // service.
            fileDownload.path_lower = metadata.getPathLower();
            // A single file goes to the cache path, while downloadFiles writes to the download
            // folder.
            fileDownload.local_path = getLocalPath(metadata);
            fileDownload.rev = metadata.getRev();
            fileDownload.type = "DROPBOX";
            fileDownload.action_when_done = action_when_done;

            CloudQueueManager.startDownloadService(this.context, fileDownload);
        }
    }

    /**
     * Add multiple files to the download queue
     *
     * @param list The List of the Selected Cloud files
     */
    public void downloadFiles(List<FileMetadata> list) {
        if (!FileUtils2.isNetworkAvailable(context)) {
            FileUtils2.showInfoDialog(context, this.context.getString(R.string.txt_network_not_found));
        } else {
            List<CloudFileDownload> fileDownloads = new ArrayList<>();
            for (FileMetadata metadata : list) {
                CloudFileDownload fileDownload = new CloudFileDownload();
                fileDownload.file_id = metadata.getId();
                fileDownload.file_name = metadata.getName();
                fileDownload.path_lower = metadata.getPathLower();

                String downloadPath = SettingsPrefs.getDownloadPath(this.context);
                // Avoids a double slash. "/sdcard/Download/" and "/sdcard/Download" both give
                // "/sdcard/Download/a.txt" for a file named "a.txt".
                fileDownload.local_path = downloadPath.endsWith("/") ? downloadPath + metadata.getName() : downloadPath + "/" + metadata.getName();

                fileDownload.rev = metadata.getRev();
                fileDownload.type = "DROPBOX";

                fileDownload.action_when_done = "";

                fileDownloads.add(fileDownload);
            }

            // The batch is queued as one parent entry carrying listFiles. An empty list still
            // queues a parent.
            CloudFileDownload downloadParent = new CloudFileDownload();
            downloadParent.type = "DROPBOX";
            downloadParent.action_when_done = "";
            downloadParent.listFiles = fileDownloads;

            CloudQueueManager.startDownloadService(this.context, downloadParent);

        }
    }

    /**
     * Add single file to the upload queue
     *
     * @param remote_folder_path The remote path of the folder
     * @param uri                The Uri of the local file
     */
    public void uploadFile(String remote_folder_path, String uri) {
        if (!FileUtils2.isNetworkAvailable(context)) {
            FileUtils2.showInfoDialog(context, this.context.getString(R.string.txt_network_not_found));
        } else {
            CloudFileUpload fileUpload = new CloudFileUpload();
            // Dropbox uploads address the target folder by path, not by folder id as Box does.
            fileUpload.remote_folder_path = remote_folder_path;
            fileUpload.uri = uri;
            fileUpload.type = "DROPBOX";
            CloudQueueManager.startUploadService(this.context, fileUpload);
        }
    }

    /**
     * Add multiple files to the upload queue
     *
     * @param remote_folder_path The remote path of the folder
     * @param paths              List of paths to the local files
     */
    public void uploadFiles(String remote_folder_path, List<String> paths) {
        if (!FileUtils2.isNetworkAvailable(context)) {
            FileUtils2.showInfoDialog(context, this.context.getString(R.string.txt_network_not_found));
        } else {
            CloudFileUpload fileUpload = new CloudFileUpload();
            fileUpload.remote_folder_path = remote_folder_path;
            // All paths go into one upload entry rather than one entry per file.
            fileUpload.paths = paths;
            fileUpload.type = "DROPBOX";
            CloudQueueManager.startUploadService(this.context, fileUpload);
        }
    }
}
