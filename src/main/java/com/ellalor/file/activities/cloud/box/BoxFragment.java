/*
 * Shows the contents of one Box cloud folder in a list or grid and runs folder and file actions on
 * it through a BoxController. Listings arrive in onBoxFiles, are cached per folder id in
 * cachedFolders, and are copied into boxItems whenever they belong to the folder on top of the
 * inherited path stack; refreshContent then maps boxItems to FileCloudInfo rows for the adapter.
 * Adapter positions are turned back into BoxItem objects by matching ids, so boxItems and the
 * adapter rows must come from the same listing. Downloads report back through broadcasts, which
 * the receiver turns into open or share steps and uses to close the progress dialog.
 */
package com.ellalor.file.activities.cloud.box;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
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

import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.ellalor.file.activities.cloud.FolderPickerDialog;
import com.ellalor.file.activities.cloud.adapter.SelectableFileAdapter;
import com.ellalor.file.controller.drive.BoxController;
import com.ellalor.file.controller.models.CloudFileDownload;
import com.ellalor.file.controller.models.CloudFileUpload;
import com.ellalor.file.controller.models.FileCloudInfo;
import com.ellalor.file.filemanager.listener.OnItemLongClickListener;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.util.AdHelper;
import com.ellalor.file.util.AdHolder;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.util.FileViewHelper;
import com.ellalor.file.util.SettingsPrefs;
import com.ellalor.file.v2.R;
import com.common.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BoxFragment extends CloudBrowserFragment implements OnItemLongClickListener {

    private View rootView;
    private RecyclerView recyclerView;
    LinearLayout emptyView;
    TextView emptyTitle;
    RelativeLayout emptyAdView;
    private SwipeRefreshLayout refreshLayout;

    private FloatingActionButton createFolderButton;
    private BoxController boxController;

    /**
     * Items of the folder now on screen; it is the only source for the adapter rows and for
     * resolving positions back to Box items.
     */
    private List<BoxItem> boxItems = new ArrayList<>();
    /**
     * Listings keyed by Box folder id, so returning to a folder already fetched needs no network
     * call; entries are removed when a move, copy or upload changes that folder.
     */
    private HashMap<String, List<BoxItem>> cachedFolders = new HashMap<>();

    private boolean needsReload = false;

    private IntentFilter downloadFilter;
    private AlertDialog downloadDialog;
    /**
     * Any action that reaches this receiver first ends the current selection mode, then a finished
     * download is handled before the progress dialog closes, and a cancelled one only closes the
     * dialog.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (actionMode != null) {
                    actionMode.finish();
                }
                switch (intent.getAction()) {
                    case "CLOUD_FILE_DOWNLOAD_DONE":
                        CloudFileDownload fileDownload = (CloudFileDownload) intent.getSerializableExtra("CLOUD_FILE_DOWNLOAD");
                        handleDownloadDone(fileDownload);
                        dismissDownloadingDialog();
                        break;
                    case "CLOUD_FILE_DOWNLOAD_CANCEL":
                        dismissDownloadingDialog();
                        break;
                }
            }
        }
    };

    @Override
    String getCloudType() {
        return "BOX";
    }

    @Override
    String getParentId() {
        // "0" is the id of the Box root folder
        String defaultId = "0";
        // When no folder has been pushed yet, the listing is the root folder.
        return pathStack != null && !pathStack.isEmpty() ? pathStack.lastElement().id : defaultId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cloud_box, container, false);
        // The controller must exist before bindViews, which starts the first folder load through
        // it.
        boxController = new BoxController(getActivity(), null, this);
        bindViews();
        initViews(rootView);
        return rootView;
    }

    /**
     * Builds one adapter row per item, in the same order as boxItems; modifyTime is left unset
     * when Box gives no modification date.
     */
    private List<FileInfo> toFileInfos() {
        List<FileInfo> infos = new ArrayList<>();
        for (BoxItem item : boxItems) {
            FileCloudInfo fileCloudInfo = new FileCloudInfo();
            fileCloudInfo.id = item.getId();
            fileCloudInfo.setName(item.getName());
            fileCloudInfo.isDirectory = item instanceof BoxFolder;
            if (item.getModifiedAt() != null) {
                fileCloudInfo.modifyTime = item.getModifiedAt().getTime();
            }
            infos.add(fileCloudInfo);
        }
        return infos;
    }

    private FileCloudInfo toFileCloudInfo(BoxItem item) {
        FileCloudInfo fileCloudInfo = new FileCloudInfo();
        fileCloudInfo.id = item.getId();
        fileCloudInfo.setName(item.getName());
        fileCloudInfo.isDirectory = item instanceof BoxFolder;
        if (item.getModifiedAt() != null) {
            fileCloudInfo.modifyTime = item.getModifiedAt().getTime();
        }
        return fileCloudInfo;
    }

    /**
     * Resolves an adapter position by id instead of by index, with a linear scan over boxItems,
     * and returns null when no item has that id.
     */
    private BoxItem getBoxItem(int index) {
        FileCloudInfo fileInfo = (FileCloudInfo) fileAdapter.getItem(index);
        for (BoxItem item : boxItems) {
            if (item.getId().equals(fileInfo.id)) {
                return item;
            }
        }
        return null;
    }

    private void bindViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_cloud_box);
        emptyView = (LinearLayout) rootView.findViewById(R.id.empty_view);
        emptyTitle = (TextView) rootView.findViewById(R.id.empty_title_view);
        emptyAdView = (RelativeLayout) rootView.findViewById(R.id.empty_ad_view);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_cloud_box);

        createFolderButton = (FloatingActionButton) rootView.findViewById(R.id.button_create_folder);
        createFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateDialog();
            }
        });

        // The first listing is requested here, and the create button stays hidden until onBoxFiles
        // gets a non-null result.
        boxController.loadFolder(getParentId());
        createFolderButton.setVisibility(View.GONE);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloading during selection mode would swap the rows under the selected
                // positions, so a pull is ignored while items are selected.
                if (boxController != null && (fileAdapter == null || !fileAdapter.isSelectionMode())) {
                    boxController.loadFolder(getParentId());
                }
                // The spinner is stopped at once; the reload itself goes on in the controller.
                refreshLayout.setRefreshing(false);
            }
        });

        downloadFilter = new IntentFilter();
        downloadFilter.addAction("CLOUD_FILE_DOWNLOAD_DONE");
        downloadFilter.addAction("CLOUD_FILE_DOWNLOAD_CANCEL");
    }

    /**
     * Builds a new adapter from boxItems on each call, so any selection it held is dropped; grid
     * mode takes its column count from FileViewHelper, while list mode uses a single column.
     */
    private void setupRecyclerView() {
        if (getActivity() != null) {
            if (isGridView()) {
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), FileViewHelper.getColumnCount(getActivity(), "file")));
            } else {
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            fileAdapter = new SelectableFileAdapter(getActivity(), toFileInfos(), this)
                    .setGridMode(isGridView())
                    .setFileType((String) null)
                    .setLongClickEnabled(true);
            ((SelectableFileAdapter) fileAdapter).setSelectionListener(selectionListener);
            recyclerView.setAdapter(fileAdapter);
        }
    }

    @Override
    void createFolder(String s) {
        boxController.createFolder(getParentId(), s);
    }

    @Override
    void uploadFiles(List<String> filePaths) {
        boxController.uploadFiles(getParentId(), filePaths);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its rows, then switches between
     * the list and the empty view, which also gets a banner ad.
     */
    private void refreshContent() {
        if (fileAdapter == null) {
            setupRecyclerView();
        } else {
            fileAdapter.setItems(toFileInfos());
            fileAdapter.notifyDataSetChanged();
        }
        if (boxItems.isEmpty()) {
            recyclerView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
            AdHelper.attachBanner(emptyAdView, AdHolder.autoShowBanner);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding the layout manager lets the grid column count follow the new screen size.
        setupRecyclerView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request 1004 passes the returned intent to the controller as an upload into the
            // current folder; request 1008 only reloads the current folder.
            case 1004:
                if (data != null) {
                    boxController.uploadFile(getParentId(), data);
                }
                break;
            case 1008:
                if (boxController != null) {
                    boxController.loadFolder(getParentId());
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setLoading(boolean loading) {
        // The flag is not used: both the start and the end of loading rebuild the adapter from the
        // current items.
        setupRecyclerView();
    }

    @Override
    public void onPreload() {
        if (boxController != null) {
            // The load waits 1000 ms on a Handler bound to the calling thread's looper, and runs
            // even if the fragment has been left by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    boxController.loadFolder(getParentId());
                }
            }, 1000);
        }
    }

    @Override
    public void onPostLoad() {
        if (boxController != null) {
            boxController.cancelLoading();
        }
    }

    @Override
    public boolean handleBack() {
        return super.handleBack();
    }

    @Override
    protected void openFolder(FileCloudInfo folder) {
        // A cached folder is shown straight away; otherwise the rows stay as they are until
        // onBoxFiles delivers that folder.
        if (cachedFolders.containsKey(folder.id)) {
            boxItems.clear();
            boxItems.addAll(cachedFolders.get(folder.id));
            refreshContent();
        } else {
            needsReload = true;
            boxController.loadFolder(folder.id);
        }
    }

    @Override
    protected void loadRootFolder() {
        if (cachedFolders.containsKey("0")) {
            boxItems.clear();
            boxItems.addAll(cachedFolders.get("0"));
            refreshContent();
        } else {
            needsReload = true;
            boxController.loadFolder("0");
        }
    }

    @Override
    public void onBoxFiles(String folderId, List<BoxItem> files) {
        // Results are cached even for folders no longer on top, so a slow reply still saves a
        // later fetch; for example, if the user opens folder A and then goes back to root before
        // A's listing arrives, A is stored but root stays on screen.
        super.onBoxFiles(folderId, files);
        if (files != null) {
            createFolderButton.setVisibility(View.VISIBLE);
            cachedFolders.put(folderId, files);
            // Only the listing for the folder on top of the path stack replaces the visible rows.
            if (folderId.equals(getParentId())) {
                boxItems.clear();
                boxItems.addAll(files);
                refreshContent();
            }
        }
    }

    public void openBoxFolder(BoxFolder folder) {
        // With no network, nothing is pushed, so the path stack and the visible rows stay on the
        // current folder.
        if (!FileUtils2.isNetworkAvailable(getContext())) {
            ToastHelper.showToast(getContext(), getContext().getString(R.string.txt_network_not_found));
        } else {
            if (cachedFolders.containsKey(folder.getId())) {
                boxItems.clear();
                boxItems.addAll(cachedFolders.get(folder.getId()));
                refreshContent();
            } else {
                boxController.loadFolder(folder.getId());
            }
            // The folder is pushed after the load is started, and getParentId reads the path
            // stack, so it now returns this folder's id; this way the onBoxFiles check accepts the
            // incoming listing.
            pushFolder(toFileCloudInfo(folder));
        }
    }

    public void openFile(BoxFile boxFile) {
        openDownloadedFile(boxFile);
    }

    private void downloadFile(final BoxFile boxFile, final String action) {
        if (!FileUtils2.isNetworkAvailable(getActivity())) {
            FileUtils2.showInfoDialog(getActivity(), getString(R.string.txt_network_not_found));
        } else {
            // A confirmation is asked for only on a plain download (empty action) of a file
            // already present at the app path; open and share actions skip it and show the
            // progress dialog instead.
            if (new File(boxController.getLocalPath(boxFile)).exists() && "".equals(action)) {
                FileUtils2.showConfirmDialog(getActivity(),
                        getString(R.string.lbl_confirm_download_file_exist),
                        getString(R.string.txt_download),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                boxController.downloadFile(boxFile, action);
                            }
                        });
            } else {
                boxController.downloadFile(boxFile, action);
                if (!"".equals(action)) {
                    showDownloadingDialog();
                }
            }
        }
    }

    private void showDownloadingDialog() {
        // At most one progress dialog exists; an old one is closed first, which also unregisters
        // the receiver before it is registered again.
        if (downloadDialog != null && downloadDialog.isShowing()) {
            dismissDownloadingDialog();
        }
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
        dismissDownloadingDialog();
        super.onDestroy();
    }

    private void dismissDownloadingDialog() {
        // The receiver is unregistered only together with a dialog that is still showing.
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
            unregisterDownloadReceiver();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered while the fragment is in the foreground and unregistered in onPause, so
        // broadcasts that come while paused are missed.
        registerDownloadReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterDownloadReceiver();
    }

    private void registerDownloadReceiver() {
        // Exceptions are swallowed, which covers a detached fragment where getActivity() is null.
        try {
            getActivity().registerReceiver(downloadReceiver, downloadFilter);
        } catch (Exception ignored) {
        }
    }

    private void unregisterDownloadReceiver() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // happens after the dialog or onPause has already removed it; the catch absorbs that.
        try {
            getActivity().unregisterReceiver(downloadReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        // A pending Box upload into the folder on screen triggers a reload; for any other folder
        // its cache entry is dropped, so the next visit fetches it with the new file.
        if (savedInstanceState.containsKey("CLOUD_FILE_UPLOAD")) {
            CloudFileUpload fileUpload = (CloudFileUpload) savedInstanceState.getSerializable("CLOUD_FILE_UPLOAD");
            if (fileUpload.type.equals("BOX")) {
                String uploadFolderId = fileUpload.folder_id;
                if (uploadFolderId.equals(getParentId())) {
                    boxController.loadFolder(uploadFolderId);
                } else {
                    needsReload = true;
                    cachedFolders.remove(uploadFolderId);
                }
            }
        }
    }

    @Override
    public void finishSelection() {
        super.finishSelection();
        if (fileAdapter != null) {
            // Only the rows are swapped here; no notify call follows in this method.
            fileAdapter.setItems(toFileInfos());
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        if (refreshing) {
            boxController.loadFolder(getParentId());
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // A long press opens the item: folders are entered and files go through
        // openDownloadedFile; the cast to BoxFile assumes a non-folder item.
        BoxItem boxItem = getBoxItem(position);
        if (boxItem instanceof BoxFolder) {
            openBoxFolder((BoxFolder) boxItem);
        } else {
            openFile((BoxFile) boxItem);
        }
    }

    private void handleDownloadDone(CloudFileDownload fileDownload) {
        File f = new File(fileDownload.local_path);
        if (f.exists()) {
            // Only the two known action values do anything; any other value, or a missing local
            // file, leaves the download as it is.
            switch (fileDownload.action_when_done) {
                case "open_when_done":
                    openLocalFile(fileDownload.file_id, f);
                    break;
                case "share_when_done":
                    FileUtils2.shareFile(getActivity(), fileDownload.local_path);
                    break;
            }
        }
    }

    @Override
    void deleteItems(List<Integer> positions) {
        List<BoxItem> boxItemsList = new ArrayList<>();
        for (int i = 0; i < positions.size(); i++) {
            // Positions are resolved one by one, so the list sent for deletion keeps the order of
            // the selection.
            boxItemsList.add(getBoxItem(positions.get(i)));
        }
        boxController.deleteItems(boxItemsList);
    }

    @Override
    void downloadItems(List<Integer> positions) {
        final List<BoxFile> fileList = new ArrayList<>();
        int existsCount = 0;
        for (Integer i : positions) {
            // Every selected position is cast to BoxFile, so this path expects only files in the
            // selection.
            BoxFile file = (BoxFile) getBoxItem(i);
            fileList.add(file);
            if (localFileExists(file.getName())) {
                existsCount++;
            }
        }
        // When at least one file is already present, one confirmation covers the whole batch; for
        // example, with 3 present the message starts with "3 " and then the plural text, while
        // with 1 present it uses the singular text.
        if (existsCount > 0) {
            String message = "";
            message += existsCount + " " + (existsCount == 1 ?
                    getString(R.string.lbl_confirm_download_1_file_exist) :
                    getString(R.string.lbl_confirm_download_n_files_exist));
            FileUtils2.showConfirmDialog(getActivity(),
                    message,
                    getString(R.string.txt_download),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            boxController.downloadFiles(fileList);
                        }
                    });
        } else {
            boxController.downloadFiles(fileList);
        }
    }

    @Override
    void renameItem(int position, String s) {
        boxController.renameItem(getBoxItem(position), s);
    }

    @Override
    void shareItem(int position) {
        BoxFile boxFile = (BoxFile) getBoxItem(position);
        shareDownloadedFile(boxFile);
    }

    @Override
    void moveItems(List<Integer> positions) {
        ArrayList<String> itemIds = new ArrayList<>();
        for (Integer i : positions) {
            itemIds.add(getBoxItem(i).getId());
        }
        FolderPickerDialog folderPickerDialog = FolderPickerDialog
                .newInstance("BOX",
                        "BOX", itemIds, boxController);
        // Request code 1012 marks a move and 1011 marks a copy; the picker gets the ids and the
        // controller so it can browse Box folders itself.
        folderPickerDialog.setTargetFragment(this, 1012);
        folderPickerDialog.show(getActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void moveItemsTo(List<String> itemIds, String destinationFolderId) {
        List<BoxItem> items = new ArrayList<>();
        // Selected ids are matched against the visible items, so ids not in boxItems are dropped,
        // and the result follows the order of boxItems.
        for (BoxItem boxItem : boxItems) {
            for(String id : itemIds){
                if(boxItem.getId().equals(id)){
                    items.add(boxItem);
                    break;
                }
            }
        }
        // A move changes both the target folder and the folder on screen, so both cached listings
        // are discarded.
        cachedFolders.remove(destinationFolderId);
        cachedFolders.remove(getParentId());
        boxController.moveItems(destinationFolderId, items);
    }

    @Override
    void copyItems(List<Integer> positions) {
        ArrayList<String> itemIds = new ArrayList<>();
        for (Integer i : positions) {
            itemIds.add(getBoxItem(i).getId());
        }
        FolderPickerDialog folderPickerDialog = FolderPickerDialog
                .newInstance("BOX",
                        "BOX", itemIds, boxController);
        folderPickerDialog.setTargetFragment(this, 1011);
        folderPickerDialog.show(getActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void copyItemsTo(List<String> itemIds, String destinationFolderId) {
        List<BoxItem> items = new ArrayList<>();
        for (BoxItem boxItem : boxItems) {
            for(String id : itemIds){
                if(boxItem.getId().equals(id)){
                    items.add(boxItem);
                    break;
                }
            }
        }
        // A copy leaves the source folder as it was, so only the destination's cached listing is
        // discarded.
        cachedFolders.remove(destinationFolderId);
        boxController.copyItems(destinationFolderId, items);
    }

    private void openDownloadedFile(BoxFile boxFile) {
        File appFile = new File(boxController.getLocalPath(boxFile));
        // A copy in the user's download folder, found by file name alone, wins over the app's own
        // copy; if neither exists the file is downloaded and opened once the done broadcast
        // arrives.
        File sdFile = new File(SettingsPrefs.getDownloadPath(getActivity()), boxFile.getName());
        if (sdFile.exists()) {
            openLocalFile(boxFile.getId(), sdFile);
        } else if (appFile.exists()) {
            openLocalFile(boxFile.getId(), appFile);
        } else {
            downloadFile(boxFile, "open_when_done");
        }
    }

    private void shareDownloadedFile(BoxFile boxFile) {
        File appFile = new File(boxController.getLocalPath(boxFile));
        // Sharing checks only the app's local path, not the download folder, before it falls back
        // to a download with the share action.
        if (appFile.exists()) {
            FileUtils2.shareFile(getActivity(), appFile.getPath());
        } else {
            downloadFile(boxFile, "share_when_done");
        }
    }
}
