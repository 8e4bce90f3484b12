/*
 * Shows a OneDrive folder as a selectable list or grid and turns the user's actions on it into
 * calls on a OneDriveCenter. Listings arrive asynchronously through onOneDriveFiles and are cached
 * per folder id in drivesCache. They are copied into drives only when their id matches the current
 * folder, and refreshList then rebuilds the adapter's FileCloudInfo items from drives. Opening a
 * folder uses its cached listing when present and otherwise asks the controller to fetch it. Files
 * are opened or shared from a local copy when one exists; otherwise a download starts, and for
 * downloads with a follow-up action a modal dialog and a broadcast receiver wait for the done or
 * cancel broadcast.
 */
package com.ellalor.file.activities.cloud.box;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellalor.file.activities.cloud.FolderPickerDialog;
import com.ellalor.file.activities.cloud.adapter.SelectableFileAdapter;
import com.ellalor.file.controller.drive.OneDriveCenter;
import com.ellalor.file.controller.models.CloudFileDownload;
import com.ellalor.file.controller.models.CloudFileUpload;
import com.ellalor.file.controller.models.FileCloudInfo;
import com.ellalor.file.filemanager.listener.OnItemLongClickListener;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.models.onedrive.FileOneDrive;
import com.ellalor.file.util.AdHelper;
import com.ellalor.file.util.AdHolder;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.util.FileViewHelper;
import com.ellalor.file.util.SettingsPrefs;
import com.ellalor.file.v2.R;
import com.common.Logger;
import com.common.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CloudOneDriveFragment extends CloudBrowserFragment implements OnItemLongClickListener {
    LinearLayout emptyView;
    TextView emptyTitleView;
    RelativeLayout emptyAdView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private TextView currentPathView;
    private FloatingActionButton createFolderButton;
    private OneDriveCenter controller;
    /**
     * Listing of the folder currently shown; adapter items are built from it in order, and adapter
     * positions are resolved back to entries in it by id.
     */
    private List<FileOneDrive> drives = new ArrayList<>();
    /**
     * Listings keyed by folder id, with "root" for the top level. An entry is removed whenever a
     * move, copy or upload may have changed that folder, which forces a fresh fetch the next time
     * it is opened.
     */
    private HashMap<String, List<FileOneDrive>> drivesCache = new HashMap<>();
    private View rootView;
    private boolean pendingRefresh = false;
    private AlertDialog downloadDialog;
    private IntentFilter downloadFilter;
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                // Any matching broadcast first ends an active selection action mode, whether the
                // download finished or was cancelled.
                if (actionMode != null)
                    actionMode.finish();
                switch (intent.getAction()) {
                    case "CLOUD_FILE_DOWNLOAD_DONE":
                        CloudFileDownload task = (CloudFileDownload) intent.getSerializableExtra("CLOUD_FILE_DOWNLOAD");
                        handleDownloadDone(task);
                        dismissDownloadDialog();
                        break;
                    case "CLOUD_FILE_DOWNLOAD_CANCEL":
                        dismissDownloadDialog();
                        break;
                }
            }
        }
    };

    @Override
    String getCloudType() {
        // The same constant is compared against an upload task's type in onRestoreState.
        return "ONE_DRIVE";
    }

    @Override
    String getParentId() {
        // An empty stack means the top level, and "root" is both the id sent to the controller and
        // the key used in drivesCache.
        if (pathStack == null || pathStack.isEmpty()) return "root";
        return pathStack.lastElement().id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cloud_one_drive, container, false);
        // initViews must run before initController, which hides the create-folder button found
        // here.
        initViews();
        initController();
        initViews(rootView);
        return rootView;
    }

    private void initViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_cloud_one_drive);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_cloud_one_drive);
        currentPathView = (TextView) rootView.findViewById(R.id.tv_current_path_one_drive);
        emptyView = (LinearLayout) rootView.findViewById(R.id.empty_view);
        emptyTitleView = (TextView) rootView.findViewById(R.id.empty_title_view);
        emptyAdView = (RelativeLayout) rootView.findViewById(R.id.empty_ad_view);
        createFolderButton = (FloatingActionButton) rootView.findViewById(R.id.button_create_folder);
        createFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCreateDialog();
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh refetches the current folder unless items are selected. The
                // spinner is stopped at once rather than when the listing arrives.
                if (controller != null && (fileAdapter == null || !fileAdapter.isSelectionMode()))
                    controller.listFiles(getParentId());
                refreshLayout.setRefreshing(false);
            }
        });
        // The filter is built here but registered only while a download dialog is showing.
        downloadFilter = new IntentFilter();
        downloadFilter.addAction("CLOUD_FILE_DOWNLOAD_DONE");
        downloadFilter.addAction("CLOUD_FILE_DOWNLOAD_CANCEL");
    }

    private void initController() {
        controller = new OneDriveCenter(getActivity(), null, this);
        controller.synchronize();
        // The create-folder button stays hidden until the first non-null listing reaches
        // onOneDriveFiles.
        createFolderButton.setVisibility(View.GONE);
    }

    /**
     * Converts each entry of drives in order, so adapter positions match positions in drives, and
     * entries with a folder facet become directories. A date that fails to parse leaves modifyTime
     * unset. Only files get a thumbnail, taken as the large URL of the first thumbnail set, and
     * failures there are logged.
     */
    private List<FileInfo> buildFileInfoList() {
        List<FileInfo> infoFiles = new ArrayList<>();
        for (FileOneDrive mFile : drives) {
            FileCloudInfo info = new FileCloudInfo();
            info.id = mFile.id;
            info.isDirectory = mFile.folder != null;
            info.setName(mFile.name);
            try {
                info.modifyTime = FileUtils2.parseDate(mFile.lastModifiedDateTime);
            } catch (Exception e) {
            }
            if (!info.isDirectory) {
                try {
                    if (mFile.thumbnails != null && mFile.thumbnails.size() > 0)
                        info.thumbnailPath = mFile.thumbnails.get(0).getLarge().getUrl();
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
            infoFiles.add(info);
        }
        return infoFiles;
    }

    /**
     * Performs the same conversion as buildFileInfoList for a single entry; it describes a folder
     * being pushed on the navigation stack.
     */
    private FileCloudInfo toFileCloudInfo(FileOneDrive mFile) {
        FileCloudInfo info = new FileCloudInfo();
        info.id = mFile.id;
        info.isDirectory = mFile.folder != null;
        info.setName(mFile.name);
        try {
            info.modifyTime = FileUtils2.parseDate(mFile.lastModifiedDateTime);
        } catch (Exception e) {
        }
        if (!info.isDirectory) {
            try {
                if (mFile.thumbnails != null && mFile.thumbnails.size() > 0)
                    info.thumbnailPath = mFile.thumbnails.get(0).getLarge().getUrl();
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        return info;
    }

    /**
     * Creates a new layout manager and a new adapter on each call, choosing grid or list from
     * isGridView, so it also applies view-mode and configuration changes. It does nothing while
     * the fragment has no activity.
     */
    private void setupRecyclerView() {
        if (getActivity() != null) {
            recyclerView.setLayoutManager(isGridView() ? new GridLayoutManager(getContext(), FileViewHelper.getColumnCount(getActivity(), "file")) : new LinearLayoutManager(getContext()));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            fileAdapter = new SelectableFileAdapter(getActivity(), buildFileInfoList(), this)
                    .setGridMode(isGridView()).setFileType((String) null).setLongClickEnabled(true);
            ((SelectableFileAdapter) fileAdapter).setSelectionListener(selectionListener);
            recyclerView.setAdapter(fileAdapter);
        }
    }

    /**
     * Reuses the adapter when one exists. An empty listing hides the list and shows the empty view
     * with a banner ad attached.
     */
    private void refreshList() {
        if (fileAdapter == null)
            setupRecyclerView();
        else
            fileAdapter.setItems(buildFileInfoList());
        if (drives.isEmpty()) {
            recyclerView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
            AdHelper.attachBanner(emptyAdView, AdHolder.autoShowBanner);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    void createFolder(String folderName) {
        controller.createFolder2(getParentId(), folderName);
    }

    @Override
    public void setLoading(boolean loading) {
        // The flag is not read; the list's layout and adapter are rebuilt on every call.
        setupRecyclerView();
    }

    @Override
    void uploadFiles(List<String> files) {
        controller.uploadPaths(getParentId(), files);
    }

    @Override
    public void onOneDriveFiles(String id, String nextPageToken, List<FileOneDrive> files) {
        super.onOneDriveFiles(id, nextPageToken, files);
        // A null listing changes nothing. A listing for a folder other than the current one is
        // still cached, so a later open of that folder is served without a fetch.
        if (files != null) {
            createFolderButton.setVisibility(View.VISIBLE);
            drivesCache.put(id, files);
            if (getParentId().equals(id)) {
                drives.clear();
                drives.addAll(files);
                refreshList();
            }
        }
    }

    @Override
    public boolean handleBack() {
        return super.handleBack();
    }

    @Override
    protected void openFolder(FileCloudInfo folder) {
        // A cache miss only requests the listing; drives is replaced later in onOneDriveFiles,
        // once the result's id matches the current folder.
        if (drivesCache.containsKey(folder.id)) {
            drives.clear();
            drives.addAll(drivesCache.get(folder.id));
            refreshList();
        } else {
            pendingRefresh = true;
            controller.listFiles(folder.id);
        }
    }

    @Override
    protected void loadRootFolder() {
        // Check cached list
        if (drivesCache.containsKey("root")) {
            drives.clear();
            drives.addAll(drivesCache.get("root"));
            refreshList();
        } else {
            pendingRefresh = true;
            controller.listFiles("root");
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // Passing true refetches the current folder; false only clears the flag.
        pendingRefresh = refreshing;
        if (refreshing && controller != null)
            controller.listFiles(getParentId());
    }

    @Override
    public void onPreload() {
        if (controller != null)
            controller.synchronize();
    }

    @Override
    public void onPostLoad() {
        controller.cancelTask();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the layout manager so the grid column count is taken again for the new
        // configuration.
        setupRecyclerView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1005:
                // Request code 1005 uploads what the returned intent carries into the current
                // folder; 1008 refetches the current folder.
                if (data != null)
                    controller.uploadFromIntent(getParentId(), data);
                break;
            case 1008:
                if (controller != null)
                    controller.listFiles(getParentId());
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemLongClick(View view, int pos) {
        // A long-click opens the item: a folder is entered, and a file is opened or downloaded.
        FileOneDrive item = goToLevel(pos);
        if (goToLevel(pos).folder != null) {
            openDrive(item);
        } else {
            openItem(item);
        }
    }

    public void openDrive(FileOneDrive drive) {
        // Without a network only a toast is shown, so neither the listing nor the navigation stack
        // changes.
        if (!FileUtils2.isNetworkAvailable(getContext()))
            ToastHelper.show(getContext(), getContext().getString(R.string.txt_network_not_found));
        else {
            if (controller != null) {
                if (drivesCache.containsKey(drive.id)) {
                    drives.clear();
                    drives.addAll(drivesCache.get(drive.id));
                    refreshList();
                } else
                    controller.listFiles(drive.id);
            }
            // The folder is pushed whether its listing came from the cache or is still being
            // fetched.
            pushFolder(toFileCloudInfo(drive));
        }
    }

    public void openItem(FileOneDrive drive) {
        if (drive != null)
            openOrDownloadFile(drive);
    }

    private void openOrDownloadFile(FileOneDrive drive) {
        // A copy with the same name under the user's download directory takes precedence over the
        // controller's local copy. Only when neither exists is the file downloaded, to be opened
        // once the done broadcast arrives.
        File localFileSrc = new File(controller.getLocalPath(drive));
        File localFileDesc = new File(SettingsPrefs.getDownloadPath(getActivity()), drive.name);
        if (localFileDesc.exists())
            openLocalFile(drive.id, localFileDesc);
        else if (localFileSrc.exists())
            openLocalFile(drive.id, localFileSrc);
        else {
            downloadFile(drive, "open_when_done");
        }
    }

    // An empty action means a plain download without a follow-up action
    private void downloadFile(FileOneDrive drive, final String action) {
        if (!FileUtils2.isNetworkAvailable(getActivity())) {
            FileUtils2.showInfoDialog(getActivity(), getString(R.string.txt_network_not_found));
            return;
        }

        // Only a plain download of a file already present locally asks for confirmation first. A
        // download with a follow-up action goes ahead and shows the progress dialog. After
        // confirmation the action is still empty, so no dialog follows.
        if(new File(controller.getLocalPath(drive)).exists() && "".equals(action)){
            FileUtils2.showConfirmDialog(getActivity(), getString(R.string.lbl_confirm_download_file_exist),getString(R.string.txt_download)
                    , new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    controller.downloadFile(drive, action);
                }
            });
            return;
        }
        controller.downloadFile(drive, action);
        if (!"".equals(action))
            showDownloadDialog(drive);
    }

    private void showDownloadDialog(FileOneDrive drive) {
        // Dismissing an earlier dialog also unregisters the receiver, which is registered again
        // just below, so only one registration is active.
        if (downloadDialog != null && downloadDialog.isShowing())
            dismissDownloadDialog();
        registerDownloadReceiver();
        downloadDialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.message_downloading_file)
                .setCancelable(false)
                .setNegativeButton(R.string.button_background, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unregisterDownloadReceiver();
                    }
                })
                .show();
    }

    @Override
    public void onDestroy() {
        dismissDownloadDialog();
        super.onDestroy();
    }

    private void dismissDownloadDialog() {
        // The receiver is unregistered only together with a visible dialog; onPause covers the
        // other cases.
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
            unregisterDownloadReceiver();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is released while the fragment is paused, and onResume registers it again
        // only if the dialog is still up.
        unregisterDownloadReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (downloadDialog != null && downloadDialog.isShowing())
            registerDownloadReceiver();
    }

    private void registerDownloadReceiver() {
        // Exceptions are swallowed so these helpers can be called without tracking whether the
        // receiver is registered, for example unregistering in onPause when no dialog was ever
        // shown.
        try {
            getActivity().registerReceiver(downloadReceiver, downloadFilter);
        } catch (Exception e) {
        }
    }

    private void unregisterDownloadReceiver() {
        try {
            getActivity().unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onRestoreState(Bundle outState) {
        super.onRestoreState(outState);
        // Applies only to an upload of this cloud type. If it targeted the folder being shown,
        // that folder is reloaded now; otherwise its cached listing is dropped so it is fetched
        // again when opened.
        if (outState.containsKey("CLOUD_FILE_UPLOAD")) {
            CloudFileUpload task = (CloudFileUpload) outState.getSerializable("CLOUD_FILE_UPLOAD");
            if (task.type.equals("ONE_DRIVE")) {
                // The upload task's item_id is the id of the folder it uploaded into.
                if (task.item_id.equals(getParentId())) {
                    controller.listFiles(getParentId());
                } else {
                    drivesCache.remove(task.item_id);
                    pendingRefresh = true;
                }
            }
        }
    }

    @Override
    public void finishSelection() {
        // After the superclass ends selection, the adapter gets freshly built items from drives.
        super.finishSelection();
        if (fileAdapter != null) {
            fileAdapter.setItems(buildFileInfoList());
        }
    }

    private void handleDownloadDone(CloudFileDownload task) {
        File file = new File(task.local_path);
        // Nothing happens if the downloaded file is missing or the action is neither open nor
        // share. This covers plain downloads, whose action is empty.
        if (file.exists()) {
            switch (task.action_when_done) {
                case "open_when_done":
                    openLocalFile(task.file_id, file);
                    break;
                case "share_when_done":
                    FileUtils2.shareFile(getActivity(), task.local_path);
                    break;
            }
        }
    }

    @Override
    void deleteItems(List<Integer> positions) {
        // Positions are resolved to listing entries by id through goToLevel.
        List<FileOneDrive> items = new ArrayList<>();
        for (int pos : positions) {
            items.add(goToLevel(pos));
        }
        controller.deleteItems(items);
    }

    @Override
    void downloadItems(List<Integer> positions) {
        final List<FileOneDrive> items = new ArrayList<>();
        // Counts the selected files whose name already exists locally. For example, if three items
        // are selected and two exist, the prompt reads 2 followed by the several-files text. A
        // count of exactly 1 uses the single-file text. Confirming downloads all selected items,
        // including those not present.
        int count = 0;
        for (int pos : positions) {
            items.add(goToLevel(pos));
            if(localFileExists(goToLevel(pos).name)) count++;
        }
        if(count > 0) {
            String txt = count + (count == 1 ? getString(R.string.lbl_confirm_download_1_file_exist) :
                    getString(R.string.lbl_confirm_download_n_files_exist));
            FileUtils2.showConfirmDialog(getActivity(), txt, getString(R.string.txt_download), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    controller.downloadAll(items);
                }
            });
        }
        else controller.downloadAll(items);
    }

    @Override
    void renameItem(int position, String newName) {
        controller.renameItem2(goToLevel(position).id, newName);
    }

    @Override
    void shareItem(int position) {
        shareFile(goToLevel(position));
    }

    private void shareFile(FileOneDrive drive) {
        // Unlike opening, sharing checks only the controller's local path and not the download
        // directory.
        File localFileSrc = new File(controller.getLocalPath(drive));
        if (localFileSrc.exists())
            FileUtils2.shareFile(getActivity(), localFileSrc.getPath());
        else {
            downloadFile(drive, "share_when_done");
        }
    }

    @Override
    void moveItems(List<Integer> positions) {
        ArrayList<String> ids = new ArrayList<>();
        for (int pos : positions) {
            ids.add(goToLevel(pos).id);
        }
        // The picker targets this fragment with request code 1012, while the copy picker uses
        // 1011, which keeps the two pickers apart.
        FolderPickerDialog picker = FolderPickerDialog.newInstance("ONE_DRIVE", "ONE_DRIVE",
                ids,
                controller);
        picker.setTargetFragment(CloudOneDriveFragment.this, 1012);
        picker.show(getActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void moveItemsTo(List<String> ids, String localId) {
        // Both the destination and the current folder change on a move, so both cached listings
        // are dropped.
        drivesCache.remove(localId);
        drivesCache.remove(getParentId());
        controller.moveItems(localId,ids);
    }

    @Override
    void copyItems(List<Integer> positions) {
        ArrayList<String> ids = new ArrayList<>();
        for (int pos : positions) {
            ids.add(goToLevel(pos).id);
        }
        FolderPickerDialog picker = FolderPickerDialog.newInstance("ONE_DRIVE", "ONE_DRIVE",
                ids,
                controller);
        picker.setTargetFragment(CloudOneDriveFragment.this, 1011);
        picker.show(getActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void copyItemsTo(List<String> ids, String localId) {
        // Ids are resolved against the current listing. An id not found in drives is skipped, and
        // each entry is added at most once.
        List<FileOneDrive> files = new ArrayList<>();
        for (FileOneDrive item : drives) {
            for (String id : ids) {
                if (item.id.equals(id)) {
                    files.add(item);
                    break;
                }
            }
        }
        // Only the destination changes on a copy, so the source folder's cached listing is kept.
        drivesCache.remove(localId);
        controller.copyItems(localId,files);
    }

    /**
     * Maps an adapter position to its entry by comparing ids in a linear scan, and returns null
     * when no entry in drives has that id.
     */
    private FileOneDrive goToLevel(int position) {
        FileCloudInfo fileInfo = (FileCloudInfo) fileAdapter.getItem(position);
        for (FileOneDrive drive : drives) {
            if (drive.id.equals(fileInfo.id)) return drive;
        }
        return null;
    }
}
