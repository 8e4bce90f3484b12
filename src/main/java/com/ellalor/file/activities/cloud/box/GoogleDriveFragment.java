/*
 * Shows one Google Drive folder at a time through GoogleCloudCenter and lets the user browse,
 * page, download, open, share, move, copy, rename and delete its entries. Listings come back
 * through onGoogleDriveFiles, which replaces or extends the shared files list, stores a copy per
 * folder id in filesCache, and rebuilds the adapter items from it. Navigation methods show a
 * cached list at once or request a folder's first page, and a scroll listener requests later pages
 * with pageToken. Downloads started here are finished by broadcasts that downloadReceiver handles
 * while the progress dialog is up, and item actions map adapter positions back to Drive files by
 * id.
 */
package com.ellalor.file.activities.cloud.box;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.ellalor.file.controller.drive.GoogleCloudCenter;
import com.ellalor.file.controller.models.CloudFileDownload;
import com.ellalor.file.controller.models.CloudFileUpload;
import com.ellalor.file.controller.models.FileCloudInfo;
import com.ellalor.file.filemanager.listener.OnItemLongClickListener;
import com.ellalor.file.util.AdHelper;
import com.ellalor.file.util.AdHolder;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.util.FileViewHelper;
import com.ellalor.file.util.SettingsPrefs;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.v2.R;
import com.google.api.services.drive.model.File;
import com.common.Logger;
import com.common.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Long clicks on list items arrive in onItemLongClick, which opens a folder or opens a file.
 */
public class GoogleDriveFragment extends CloudBrowserFragment implements OnItemLongClickListener {
    /**
     * Shown instead of the list when files is empty; emptyAdView then hosts a banner.
     */
    LinearLayout emptyView;
    TextView emptyTitleView;
    RelativeLayout emptyAdView;

    private FloatingActionButton createFolderButton;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private GoogleCloudCenter cloudController;
    private View rootView;

    /**
     * Drive entries of the current folder, with every page loaded so far. Adapter items are
     * rebuilt from this list, and findDriveFile searches it by id.
     */
    private List<File> files = new ArrayList<>();
    /**
     * Keyed by folder id, with "root" for the top level; each value is a copy, so clearing files
     * never changes it. Entries are removed when an upload, move or copy changes a folder.
     */
    private HashMap<String, List<File>> filesCache = new HashMap<>();

    /**
     * Token for the next page, taken from the last listing; null or empty turns scroll paging off.
     * Navigation resets it to "".
     */
    private String pageToken = "";
    private AlertDialog progressDialog;
    private IntentFilter downloadFilter;
    private boolean initialLoad = true;
    private boolean reloadPending = false;

    private int visibleCount, totalCount, firstVisiblePosition;
    /**
     * Starts true, so the scroll listener asks for no page before the first listing clears it.
     * onGoogleDriveFiles also reads it to tell an appended page from a replacement.
     */
    private boolean loadingMore = true;
    /**
     * Example: 50 items, 10 visible, first visible at 36 gives 50 - 10 = 40 <= 36 + 5, so the next
     * page is requested.
     */
    private int prefetchThreshold = 5;


    public GoogleDriveFragment() {

    }

    @SuppressLint("ValidFragment")
    public GoogleDriveFragment(String cloudType) {
    }

    @Override
    String getCloudType() {
        // Same tag is passed to FolderPickerDialog and compared with upload.type in
        // onRestoreState.
        return "GOOGLE_DRIVE";
    }


    @Override
    String getParentId() {
        // The current folder is the top of pathStack; with no stack or an empty one it is "root",
        // the key filesCache uses for the top level.
        return pathStack != null && !pathStack.isEmpty() ? pathStack.lastElement().id : "root";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cloud_google, container, false);
        // Must exist before initViews(), which signs in and loads through it; initViews(rootView)
        // is the inherited overload.
        cloudController = new GoogleCloudCenter(getActivity(), null, this);
        initViews();
        initViews(rootView);
        return rootView;
    }

    private void initViews() {

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_cloud_google);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_cloud_google);

        emptyView = rootView.findViewById(R.id.empty_view);
        emptyTitleView = rootView.findViewById(R.id.empty_title_view);
        emptyAdView = rootView.findViewById(R.id.empty_ad_view);

        createFolderButton = (FloatingActionButton) rootView.findViewById(R.id.button_create_folder);
        createFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCreateDialog();
            }
        });

        // Signs in, then requests the current folder's page for pageToken, which is "" at this
        // point.
        cloudController.signIn();
        cloudController.loadFiles(getParentId(), pageToken);
        // Hidden until the first listing arrives, when onGoogleDriveFiles shows it.
        createFolderButton.setVisibility(View.GONE);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (cloudController != null) {
                    // Refresh is ignored in selection mode so selected positions keep pointing at
                    // the same items. Passing "" with loadingMore false makes the response replace
                    // the list.
                    if (fileAdapter == null || !fileAdapter.isSelectionMode()) {
                        reloadPending = true;
                        cloudController.loadFiles(getParentId(), "");
                    }
                }
                // The spinner stops at once instead of waiting for the response.
                refreshLayout.setRefreshing(false);
            }
        });

        // khởi tạo download
        downloadFilter = new IntentFilter();
        // These are the two actions downloadReceiver handles.
        downloadFilter.addAction("CLOUD_FILE_DOWNLOAD_DONE");
        downloadFilter.addAction("CLOUD_FILE_DOWNLOAD_CANCEL");
    }


    /**
     * A mime type containing "google-apps.folder" marks a directory. If reading the modified time
     * throws, the thumbnail and size are skipped as well, since they come after it in the same
     * try, but the item is still added.
     */
    private List<FileInfo> buildFileInfoList() {
        List<FileInfo> list = new ArrayList<>();
        for (File file : files) {
            FileCloudInfo info = new FileCloudInfo();
            info.id = file.getId();
            info.isDirectory = file.getMimeType().contains("google-apps.folder");
            info.setName(file.getName());
            try {
                info.modifyTime = file.getModifiedTime().getValue();
                info.thumbnailPath = getThumbnail(file);
                info.sizeFile = file.getSize();
            } catch (Exception e) {
            }
            list.add(info);
        }

        return list;
    }

    /**
     * Unlike buildFileInfoList, this has no try block and sets no size; it builds the entry pushed
     * onto the path stack.
     */
    private FileCloudInfo toFileCloudInfo(File file) {
        FileCloudInfo info = new FileCloudInfo();
        info.id = file.getId();
        info.isDirectory = file.getMimeType().contains("google-apps.folder");
        info.setName(file.getName());
        info.modifyTime = file.getModifiedTime().getValue();
        info.thumbnailPath = getThumbnail(file);

        return info;
    }

    /**
     * Linear scan of the current files by id; returns null when the id is not among them.
     */
    private File findDriveFile(FileCloudInfo info) {
        for (File file : files) {
            if (file.getId().equals(info.id)) {
                return file;
            }
        }
        return null;
    }

    /**
     * The icon link wins over the thumbnail link; with neither set the result is "".
     */
    private String getThumbnail(File file) {
        String thumbnail = "";

        if (file.getIconLink() != null && !file.getIconLink().isEmpty())
            thumbnail = file.getIconLink();
        else if (file.getThumbnailLink() != null && !file.getThumbnailLink().isEmpty()) {
            thumbnail = file.getThumbnailLink();
        }

        return thumbnail;
    }

    /**
     * Builds a new layout manager and a new adapter on each call, so grid mode and column count
     * follow the current settings. Returns without change if the fragment is detached.
     */
    private void setupAdapter() {

        if (getActivity() == null) return;

        LinearLayoutManager layoutManager;

        if (isGridView()) {
            layoutManager = new GridLayoutManager(getContext(), FileViewHelper
                    .getColumnCount(getActivity(), "file"));
        } else {
            layoutManager = new LinearLayoutManager(getContext());
        }

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        fileAdapter = new SelectableFileAdapter(getActivity(), buildFileInfoList(), this)
                .setGridMode(isGridView()).setFileType((String) null).setLongClickEnabled(true);

        ((SelectableFileAdapter) fileAdapter).setSelectionListener(selectionListener);

        recyclerView.setAdapter(fileAdapter);
        // Drops the previous paging listener, which holds the old layout manager, so only one
        // listener requests pages.
        recyclerView.clearOnScrollListeners();
        addScrollListener(layoutManager);
    }

    private void addScrollListener(final RecyclerView.LayoutManager layoutManager) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger paging. GridLayoutManager is a
                // LinearLayoutManager, so both branches read the same position.
                if (dy > 0) {
                    visibleCount = layoutManager.getChildCount();
                    totalCount = layoutManager.getItemCount();
                    if (layoutManager instanceof GridLayoutManager) {
                        firstVisiblePosition = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
                    } else {
                        if (layoutManager instanceof LinearLayoutManager) {
                            firstVisiblePosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                        }
                    }
                    if (pageToken != null && !pageToken.isEmpty() && !loadingMore
                            && (totalCount - visibleCount) <= (firstVisiblePosition
                            + prefetchThreshold)) {
                        Logger.log("Load more");
                        // Set before the request so later scroll events do not ask for the same
                        // page again; onGoogleDriveFiles clears it.
                        loadingMore = true;
                        cloudController.loadFiles(getParentId(), pageToken);

                    }
                }
            }
        });
    }

    /**
     * The first call creates the adapter; later calls only swap its items.
     */
    private void updateFileList() {
        Logger.log("updateListFiles");
        if (fileAdapter == null) {
            setupAdapter();
        } else {
            fileAdapter.setItems(buildFileInfoList());
            fileAdapter.notifyDataSetChanged();
        }

        // An empty folder hides the list and shows the empty view with a banner.
        if (files.isEmpty()) {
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
        cloudController.createFolder(getParentId(), folderName);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the adapter so the grid column count fits the new configuration.
        setupAdapter();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1002 passes the returned intent to the controller for upload into the current folder.
        // 1007 is the authorization result, which retries the load with the current token. 1008
        // reloads the first page on success.
        switch (requestCode) {
            case 1002:
                if (data != null && cloudController != null) {
                    cloudController.uploadFromIntent(getParentId(), data);
                }
                break;
            case 1007:
                Logger.log("REQUEST_AUTHORIZATION: ");
                FileUtils2.dismissProgress();
                if (resultCode == Activity.RESULT_OK) {
                    cloudController.loadFiles(getParentId(), pageToken);
                } else {
                    ToastHelper.show(getContext(), getContext().getString(R.string.lbl_authenticate_failed));
                }
                break;
            case 1008:
                if (resultCode == Activity.RESULT_OK) {
                    if (cloudController != null) {
                        cloudController.loadFiles(getParentId(), "");
                    }
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    void uploadFiles(List<String> paths) {
        cloudController.uploadPaths(getParentId(), paths);
    }

    @Override
    public void onResume() {
        if (cloudController != null) {
            // The controller is resumed before the superclass.
            cloudController.onResume();
        }
        super.onResume();
        // onPause unregisters the receiver, so it is registered again while a download dialog is
        // still up.
        if (progressDialog != null && progressDialog.isShowing()) {
            registerDownloadReceiver();
        }
    }

    @Override
    public void setLoading(boolean show) {
        // Rebuilds the adapter whatever the value of show.
        setupAdapter();
    }

    @Override
    public void onGoogleDriveFiles(String parentId, String token, List<File> files) {
        super.onGoogleDriveFiles(parentId, token, files);

        Logger.log("refreshListFileGoogleDrive");
        // Worked out before loadingMore is cleared and pageToken replaced, so it uses the token
        // that was requested. Example: the first page returns token T; a scroll sets loadingMore
        // and requests T; that response appends. The first listing replaces, since pageToken is
        // still "".
        boolean nextPage = loadingMore && pageToken != null && !pageToken.isEmpty();
        this.loadingMore = false;
        this.createFolderButton.setVisibility(View.VISIBLE);

        // A null batch leaves the list and token as they were, but loadingMore is already cleared.
        if (files != null) {
            // A next page (asked for with a token while loading more) is added to the shown list;
            // any other batch replaces it. The cache entry for parentId holds all pages shown.
            if (!nextPage) this.files.clear();
            // A null or empty token stops further scroll paging for this folder.
            this.pageToken = token;
            this.files.addAll(files);
            this.filesCache.put(parentId, new ArrayList<>(this.files));
            updateFileList();
        }
    }

    @Override
    public void onPreload() {
        if (cloudController != null) {
            // Reloads the current folder from its first page.
            cloudController.loadFiles(getParentId(), "");
        }
    }

    @Override
    public void onPostLoad() {
        if (cloudController != null) {
            // Cancels the controller's running task.
            cloudController.cancelTask();
        }
    }

    @Override
    public boolean handleBack() {
        return super.handleBack();
    }

    @Override
    protected void openFolder(FileCloudInfo info) {
        // A cached folder is shown without a request. Otherwise its first page is loaded.
        pageToken = "";
        if (filesCache.containsKey(info.id)) {
            files.clear();
            // pageToken is "" here, so a list shown from the cache gets no scroll paging.
            files.addAll(filesCache.get(info.id));
            updateFileList();
        } else {
            reloadPending = true;
            cloudController.loadFiles(info.id, "");
        }


    }

    @Override
    protected void loadRootFolder() {
        // Same cache-or-load rule as openFolder, for the "root" key.
        pageToken = "";
        if (filesCache.containsKey("root")) {
            files.clear();
            files.addAll(filesCache.get("root"));
            updateFileList();
        } else {
            reloadPending = true;
            cloudController.loadFiles("root", "");
        }
    }

    public void openFileItem(File file) {

        // The network is checked even when the folder is cached.
        if (!FileUtils2.isNetworkAvailable(getContext())) {
            ToastHelper.show(getContext(), getContext().getString(R.string.txt_network_not_found));
        } else {
            pageToken = "";

            // The request uses the folder id directly; pushFolder runs afterwards, so from then on
            // getParentId returns this folder.
            if (filesCache.containsKey(file.getId())) {
                files.clear();
                files.addAll(filesCache.get(file.getId()));
                updateFileList();
            } else {
                cloudController.loadFiles(file.getId(), pageToken);
            }
            pushFolder(toFileCloudInfo(file));
        }
    }

    public void openFile(File file) {
        downloadOrOpen(file);
    }

    /**
     * An empty action is a plain download: an existing local copy asks for confirmation first. A
     * non-empty action (open or share) skips the question and shows the blocking dialog. The
     * receiver is registered before the download starts so the done broadcast is not missed.
     */
    private void downloadFile(final File file, final String action) {
        if (!FileUtils2.isNetworkAvailable(getActivity())) {
            FileUtils2.showInfoDialog(getActivity(), getString(R.string.txt_network_not_found));
        } else {
            registerDownloadReceiver();
            java.io.File localFile = new java.io.File(cloudController.getDestinationPath(file));

            if (localFile.exists() && "".equals(action)) {
                // Confirm to download when file exist
                FileUtils2.showConfirmDialog(
                        getActivity(),
                        getString(R.string.lbl_confirm_download_file_exist),
                        getString(R.string.txt_download),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cloudController.downloadFile(file, action);
                            }
                        });
            } else {
                cloudController.downloadFile(file, action);

                if (!"".equals(action)) {
                    showDownloadDialog();
                }
            }
        }
    }

    private void showDownloadDialog() {
        // Only one dialog is kept; dismissing the old one also unregisters the receiver.
        if (progressDialog != null && progressDialog.isShowing()) {
            dismissDownloadDialog();
        }

        progressDialog = new AlertDialog.Builder(getActivity())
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
        // Closing the dialog here also unregisters the receiver.
        dismissDownloadDialog();
        super.onDestroy();
    }

    private void dismissDownloadDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            unregisterDownloadReceiver();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, which registers again only while the dialog is showing.
        unregisterDownloadReceiver();
    }

    private void registerDownloadReceiver() {
        // Exceptions are swallowed: unregisterReceiver throws IllegalArgumentException for a
        // receiver that is not registered, and getActivity may be null.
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

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                Logger.log(intent.getAction());

                // Any download broadcast ends the current action mode.
                if (actionMode != null) {
                    actionMode.finish();
                }

                switch (intent.getAction()) {
                    case "CLOUD_FILE_DOWNLOAD_DONE":
                        CloudFileDownload downloadDone =
                                (CloudFileDownload) intent.getSerializableExtra("CLOUD_FILE_DOWNLOAD");
                        handleDownloadDone(downloadDone);
                        // The dialog closes after the completion step has run.
                        dismissDownloadDialog();
                        break;
                    case "CLOUD_FILE_DOWNLOAD_CANCEL":
                        Logger.log("CLOUD_FILE_DOWNLOAD_CANCEL");
                        dismissDownloadDialog();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void onRestoreState(Bundle state) {
        super.onRestoreState(state);

        Logger.log("updateFileList");

        // Handles an upload saved in the state for this cloud type. An upload into the current
        // folder reloads its first page; one into another folder drops that folder's cache so
        // opening it loads afresh.
        if (state.containsKey("CLOUD_FILE_UPLOAD")) {
            CloudFileUpload upload = (CloudFileUpload) state.getSerializable("CLOUD_FILE_UPLOAD");

            if (upload.type.equals("GOOGLE_DRIVE")) {
                if (upload.folder_id.equals(getParentId())) {
                    pageToken = "";
                    cloudController.loadFiles(getParentId(), "");
                } else {
                    reloadPending = true;
                    filesCache.remove(upload.folder_id);
                }
            }
        }
    }

    @Override
    public void finishSelection() {
        Logger.log("notifyDataSetChangedAdapter");
        super.finishSelection();

        // Items are rebuilt from files once selection mode ends.
        if (fileAdapter != null) {
            fileAdapter.setItems(buildFileInfoList());
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        Logger.log("shouldReloadData");
        super.setRefreshing(refreshing);

        // The reload starts again from the first page.
        if (refreshing) {
            reloadPending = true;
            cloudController.loadFiles(getParentId(), "");
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // The adapter item gives the folder flag, and findDriveFile gives the Drive file with the
        // same id.
        FileCloudInfo item = (FileCloudInfo) fileAdapter.getItem(position);
        File findItem = findDriveFile((FileCloudInfo) fileAdapter.getItem(position));

        // # xem và tải file
        if (item.isDirectory) openFileItem(findItem);
        else {
            openFile(findItem);
        }
    }

    // # tải về và mở file ngay

    private void handleDownloadDone(CloudFileDownload download) {
        // Runs only if the local file exists. The action values match those passed by
        // downloadOrOpen and openOrShare; any other value does nothing.
        java.io.File file = new java.io.File(download.local_path);
        if (file.exists()) {
            switch (download.action_when_done) {
                case "open_when_done":
                    openLocalFile(download.file_id, file);
                    break;
                case "share_when_done":
                    FileUtils2.shareFile(getActivity(), download.local_path);
                    break;
            }
        }
    }


    // ========== file actions zone ===============
    @Override
    void deleteItems(List<Integer> positions) {
        // Adapter positions are mapped to Drive files through findDriveFile before the delete
        // request.
        List<File> fileList = new ArrayList<>();
        for (int index : positions) {
            fileList.add(findDriveFile((FileCloudInfo) fileAdapter.getItem(index)));
        }

        cloudController.deleteFiles(fileList);
    }

    @Override
    void downloadItems(List<Integer> positions) {
        List<File> downloadFileList = new ArrayList<>();
        // Counts selected files whose name already exists locally. Example: two matches give "2 "
        // plus the several-files text, and the download waits for confirmation.
        int fileExistsCount = 0;

        for (int position : positions) {
            File file = findDriveFile((FileCloudInfo) fileAdapter.getItem(position));
            downloadFileList.add(file);
            fileExistsCount += localFileExists(file.getName()) ? 1 : 0;
        }
        // Final copy so the dialog listener can capture the list.
        final List<File> finalDownloadFileList = downloadFileList;
        if (fileExistsCount > 0) {
            String message = fileExistsCount + " " + (fileExistsCount == 1 ? getString(R.string
                    .lbl_confirm_download_1_file_exist) : getString(R.string
                    .lbl_confirm_download_n_files_exist));

            FileUtils2.showConfirmDialog(getActivity(), message, getString(R.string.txt_download),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            cloudController.downloadAll(finalDownloadFileList);
                        }
                    });
        } else {
            cloudController.downloadAll(downloadFileList);
        }
    }

    @Override
    void renameItem(int position, String newName) {
        // Rename is skipped when no Drive file has the item's id.
        File source = findDriveFile((FileCloudInfo) fileAdapter.getItem(position));
        if (source != null) {
            cloudController.renameFile(source.getId(), newName);
        }
    }

    @Override
    void shareItem(int index) {
        File driveFile = findDriveFile((FileCloudInfo) fileAdapter.getItem(index));
        openOrShare(driveFile);
    }

    @Override
    void moveItems(List<Integer> indexes) {
        // Collects the selected ids for the picker. The fragment is its target with request code
        // 1012, and moveItemsTo receives the chosen ids and target folder.
        ArrayList<String> selectedIds = new ArrayList<>();
        for (int index : indexes) {
            File file = findDriveFile((FileCloudInfo) fileAdapter.getItem(index));
            if (file != null) {
                selectedIds.add(file.getId());
            }
        }

        final FolderPickerDialog pickerDialog =
                FolderPickerDialog.newInstance("GOOGLE_DRIVE", "GOOGLE_DRIVE", selectedIds, cloudController);
        pickerDialog.setTargetFragment(GoogleDriveFragment.this, 1012);
        pickerDialog.show(getActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void moveItemsTo(List<String> ids, String targetFolder) {
        // Rebuilds Drive files from the ids, keeping the order of files. Both the target and the
        // current folder lose their cache entries, since each one's contents change.
        List<File> selectedIds = new ArrayList<>();
        for (File file : files) {
            for (String id : ids)
                if (file.getId().equals(id)) {
                    selectedIds.add(file);
                    break;
                }
        }

        filesCache.remove(targetFolder);
        filesCache.remove(getParentId());

        cloudController.moveFiles(targetFolder, selectedIds);
    }

    @Override
    void copyItems(List<Integer> indexes) {
        ArrayList<String> selectedIds = new ArrayList<>();
        for (int index : indexes) {
            File file = findDriveFile((FileCloudInfo) fileAdapter.getItem(index));
            if (file != null) {
                selectedIds.add(file.getId());
            }
        }

        final FolderPickerDialog pickerDialog =
                FolderPickerDialog.newInstance("GOOGLE_DRIVE", "GOOGLE_DRIVE", selectedIds, cloudController);
        // Same picker as moveItems, with request code 1011; copyItemsTo receives the result.
        pickerDialog.setTargetFragment(GoogleDriveFragment.this, 1011);
        pickerDialog.show(getActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void copyItemsTo(List<String> paths, String targetFolder) {
        // Only the target's cache is dropped, because a copy leaves the current folder as it was.
        filesCache.remove(targetFolder);
        cloudController.copyFiles(targetFolder, paths);
    }

    /**
     * Download and open file
     *
     * @param file cloud file
     */
    private void downloadOrOpen(File file) {
        // Looks for a copy with the same name in the download path first, then at the controller's
        // local path, and downloads with "open_when_done" only when neither exists.
        java.io.File localFile = new java.io.File(cloudController.getLocalPath(file));
        java.io.File f = new java.io.File(SettingsPrefs.getDownloadPath(getActivity()), file.getName());

        if (f.exists()) {
            openLocalFile(file.getId(), f);
        } else if (localFile.exists()) {
            openLocalFile(file.getId(), localFile);
        } else {
            downloadFile(file, "open_when_done");
        }
    }

    private void openOrShare(File file) {
        // Only the controller's local path is checked; otherwise the file is downloaded with
        // "share_when_done".
        java.io.File localFile = new java.io.File(cloudController.getLocalPath(file));

        if (localFile.exists()) {
            FileUtils2.shareFile(getActivity(), localFile.getPath());
        } else {
            downloadFile(file, "share_when_done");
        }
    }
}
