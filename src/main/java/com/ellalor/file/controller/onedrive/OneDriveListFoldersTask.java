/*
 * Lists the subfolders of one OneDrive item and reports them to a CloudCallback. getListFile sends
 * an asynchronous request for the item with its children expanded, then tells the listener the
 * load has started. The callback built by getItemCallback clears isRunning and drops the result if
 * cancel was set. Otherwise it passes the item's raw JSON to parseData, which maps the "children"
 * array through Gson and keeps only entries that carry a folder facet. cancel only sets flags: the
 * request still runs, and the callback ignores its result.
 */
package com.ellalor.file.controller.onedrive;

import android.content.Context;

import com.ellalor.file.activities.cloud.CloudCallback;
import com.ellalor.file.controller.models.FileCloudInfo;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.models.onedrive.FileOneDrive;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.v2.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.common.Logger;
import com.common.ToastHelper;
import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OneDriveListFoldersTask {
    private final Context mContext;
    private final IOneDriveClient oneDriveClient;
    private final CloudCallback detailsCloudListener;
    /**
     * isRunning is true from getListFile until either callback branch runs or cancel is called.
     * cancel is never reset, so once an instance is cancelled, every later result it receives is
     * dropped.
     */
    private boolean isRunning = false, cancel = false;

    public boolean isRunning() {
        return isRunning;
    }

    public OneDriveListFoldersTask(Context context, IOneDriveClient client, CloudCallback listener) {
        mContext = context;
        this.oneDriveClient = client;
        this.detailsCloudListener = listener;
    }

    /**
     * item is a OneDrive item id. With a null client the method shows a failure toast and returns,
     * and the listener is never called.
     */
    public void getListFile(final String item) {
        if (oneDriveClient == null) {
            Logger.debug("oneDriveClient NULL");
            ToastHelper.show(mContext, mContext.getString(R.string.lbl_synchronize_failed));
            return;
        }
        isRunning = true;
        final ICallback<Item> iCallback = getItemCallback(item);
        this.oneDriveClient.getDrive()
                .getItems(item)
                .buildRequest()
                .expand(getExpansionOptions(oneDriveClient))
                .get(iCallback);
        // The listener is notified only after the request has been handed to the SDK.
        if (detailsCloudListener != null)
            detailsCloudListener.onLoadStarted(item);
    }

    /**
     * itemId is captured so that each success or failure is reported with the id it was requested
     * for.
     */
    private ICallback<Item> getItemCallback(final String itemId) {
        return new DefaultCallback<Item>(mContext) {
            @Override
            public void success(Item result) {
                isRunning = false;
                // isRunning is cleared before the cancel check, so a cancelled task also ends up
                // not running.
                if (cancel) return;
                try {
                    final String rawItem = result.getRawObject().toString();
                    parseData(itemId, rawItem);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (detailsCloudListener != null)
                        detailsCloudListener.onLoadFailed(itemId, e.getMessage());
                }
            }

            @Override
            public void failure(ClientException error) {
                isRunning = false;
                if (cancel) return;
                // The listener gets the ClientException's message here.
                if (detailsCloudListener != null)
                    detailsCloudListener.onLoadFailed(itemId, error.getMessage());
            }
        };
    }

    /**
     * Any parse error is swallowed here, including a response without a "children" key, so in that
     * case neither onFoldersLoaded nor onLoadFailed fires. Example: children holding one folder
     * and one file produce a list with one FileCloudInfo. An item with no folder children yields
     * an empty list, which is still reported.
     */
    private void parseData(final String itemId, String raw) {
        try {
            JSONObject data = new JSONObject(raw);
            JSONArray children = data.getJSONArray("children");
            // The children array is serialised back to a string so that Gson can map it into
            // FileOneDrive objects.
            List<FileOneDrive> items = parseFileOneDrive(children.toString());
            final List<FileInfo> infoList = new ArrayList<>();
            for (FileOneDrive item : items) {
                if (item.folder != null) {
                    FileCloudInfo info = new FileCloudInfo();
                    info.id = item.id;
                    info.setName(item.name);
                    info.modifyTime = FileUtils2.parseDate(item.lastModifiedDateTime);
                    infoList.add(info);
                }
            }
            if (detailsCloudListener != null)
                detailsCloudListener.onFoldersLoaded(itemId, infoList);
        } catch (Exception ignored) {

        }
    }

    private List<FileOneDrive> parseFileOneDrive(String rawData) {
        Logger.debug("Response : " + rawData);
        Gson gson = new Gson();
        JsonArray array = gson.fromJson(rawData, JsonArray.class);
        // TypeToken carries the generic List<FileOneDrive> type, which Gson cannot read from a
        // class literal because of erasure.
        return gson.fromJson(array, new TypeToken<List<FileOneDrive>>() {
        }.getType());
    }

    private String getExpansionOptions(
            final IOneDriveClient clientHandle) {
        final IAuthenticator authenticator = clientHandle.getAuthenticator();
        final String expand;
        // Microsoft accounts also get each child's thumbnails. Any other account type gets the
        // children and only the parent item's thumbnails.
        switch (authenticator.getAccountInfo().getAccountType()) {
            case MicrosoftAccount:
                expand = "children(expand=thumbnails),thumbnails";
                break;

            default:
                expand = "children,thumbnails";
                break;
        }

        return expand;
    }

    /**
     * cancel does not abort the network request. It only makes the callback ignore whatever comes
     * back.
     */
    public void cancel() {
        Logger.debug("Cancel OneDriveListFilesTask");
        this.isRunning = false;
        this.cancel = true;
    }
}
