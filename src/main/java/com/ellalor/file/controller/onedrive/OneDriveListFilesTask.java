/*
 * Loads one OneDrive folder with its children and thumbnails, then turns the children into
 * FileOneDrive objects for the list view. getListFile sends a get request with expand options. On
 * success the callback hands the raw JSON to parseData, which parses the children array on a
 * background thread. Back on the main thread it builds the folder's display path and calls
 * onOneDriveFiles with the id, the path and the list. Any request failure calls
 * onOneDriveFiles(null, null, null) instead, and cancel sets a flag that makes a later request
 * callback skip its work.
 */
package com.ellalor.file.controller.onedrive;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.ellalor.file.activities.cloud.CloudFileListView;
import com.ellalor.file.models.onedrive.FileOneDrive;
import com.ellalor.file.v2.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.common.Logger;
import com.common.ToastHelper;
import com.onedrive.sdk.authentication.IAccountInfo;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OneDriveListFilesTask {

    private final Context mContext;

    private final IOneDriveClient oneDriveClient;

    private ProgressDialog progressDialog;

    private boolean isRunning = false;
    private boolean cancel = false;
    private final CloudFileListView detailsCloudListener;

    public OneDriveListFilesTask(final Context context, final IOneDriveClient oneDriveClient, final CloudFileListView listener) {
        mContext = context;
        this.oneDriveClient = oneDriveClient;
        this.detailsCloudListener = listener;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Without a client only a toast is shown; isRunning and the dialog are left unchanged and the
     * listener is not called.
     */
    public void getListFile(final String parentId) {
        if (oneDriveClient == null) {
            Logger.debug("oneDriveClient NULL");

            ToastHelper.show(mContext, mContext.getString(R.string.lbl_synchronize_failed));
        } else {
            isRunning = true;
            showDialog();

            // The callback keeps parentId, so the listener learns which folder the returned
            // children belong to.
            final ICallback<Item> itemCallback = getItemCallback(parentId);

            // The expand option makes the service include the children in the same response, which
            // is the array parseData reads.
            oneDriveClient.getDrive()
                    .getItems(parentId)
                    .buildRequest()
                    .expand(getExpansionOptions(oneDriveClient))
                    .get(itemCallback);
        }
    }

    /**
     * Gets the callback for getting file metadata
     *
     * @return the callback
     */
    private ICallback<Item> getItemCallback(final String itemId) {
        return new DefaultCallback<Item>(mContext) {
            @Override
            public void success(final Item item) {
                // isRunning is cleared as soon as the response arrives, before the background
                // parse has finished.
                isRunning = false;

                if (!cancel) {
                    try {
                        String rawString = item.getRawObject().toString();

                        // parseData reads both the children array and the parent path from this
                        // raw JSON, not from the typed Item.
                        parseData(itemId, rawString);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        dismissDialog();

                        if (detailsCloudListener != null) {
                            // Null id, path and list are the listener's failure signal, used both
                            // here and in the failure callback.
                            detailsCloudListener.onOneDriveFiles(null, null, null);
                        }
                    }
                }
            }

            @Override
            public void failure(ClientException ex) {
                isRunning = false;
                if (!cancel) {
                    dismissDialog();
                    if (detailsCloudListener != null) {
                        detailsCloudListener.onOneDriveFiles(null, null, null);
                    }
                }
            }
        };
    }

    /**
     * JSON parsing runs off the main thread; onPostExecute, which AsyncTask runs on the main
     * thread, updates the dialog and the listener.
     */
    private void parseData(final String itemId, final String rawString) {
        new AsyncTask<Void, Void, List<FileOneDrive>>() {

            @Override
            protected List<FileOneDrive> doInBackground(Void... voids) {
                List<FileOneDrive> listOneDrive = new ArrayList<>();
                try {
                    JSONObject jobj = new JSONObject(rawString);
                    // A missing or malformed children array throws, and the empty list is kept, so
                    // the listener gets an empty folder instead of null.
                    String childrenArray = jobj.getJSONArray("children").toString();
                    listOneDrive = parseFileOneDrive(childrenArray);
                } catch (Exception e) {
                }

                return listOneDrive;
            }

            @Override
            protected void onPostExecute(List<FileOneDrive> result) {
                super.onPostExecute(result);

                dismissDialog();

                StringBuilder remotePath = new StringBuilder();
                try {
                    final Gson gson = new Gson();
                    // From this second parse only the folder's own name and parentReference.path
                    // are used.
                    final FileOneDrive fileOneDrive = gson.fromJson(rawString, FileOneDrive.class);

                    // Strips the drive-root prefix: parent path "/drive/root:/Docs" with name
                    // "Report" gives "/Docs/Report". If parentReference or its path is missing,
                    // the exception is swallowed and the path stays empty.
                    remotePath.append(fileOneDrive.parentReference.path.replaceAll("\\/drive\\/root\\:", "")).append("/");
                    remotePath.append(fileOneDrive.name);
                } catch (Exception ex) {
                }

                if (detailsCloudListener != null) {
                    detailsCloudListener.onOneDriveFiles(itemId, remotePath.toString(), result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private List<FileOneDrive> parseFileOneDrive(final String jsonString) {
        final Gson gson = new Gson();
        // Gson needs an explicit Type for a generic List, so the JSON is read as a JsonArray and
        // then mapped with a TypeToken.
        final JsonArray jsonArray = gson.fromJson(jsonString, JsonArray.class);

        return gson.fromJson(jsonArray, new TypeToken<List<FileOneDrive>>() {
        }.getType());
    }


    /**
     * Selects the expansion options based on the type of account the user is signed in with
     *
     * @param client The authenticated client
     * @return The expand string
     */
    private String getExpansionOptions(final IOneDriveClient client) {
        // The account type reported by the authenticator chooses the expand string.
        final IAccountInfo information =
                client.getAuthenticator()
                        .getAccountInfo();

        final String expand;
        switch (information.getAccountType()) {
            case MicrosoftAccount:
                // For Microsoft accounts each child's thumbnails are expanded too; other account
                // types get the children and the item's own thumbnails only.
                expand = "children(expand=thumbnails),thumbnails";
                break;
            default:
                expand = "children,thumbnails";
        }
        return expand;
    }

    /**
     * cancel.
     */
    public void cancel() {
        Logger.debug("Cancel OneDriveListFilesTask");
        dismissDialog();

        isRunning = false;
        // Setting cancel makes a request callback that arrives later skip both parsing and the
        // listener call.
        cancel = true;
    }

    public void dismissDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    private void showDialog() {
        try {
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage(mContext.getString(R.string.lbl_loading_data));
            progressDialog.setCancelable(true);
            progressDialog.show();
        } catch (Exception e) {
        }
    }
}
