/*
 * Shows a Dropbox folder listing and runs file actions on it, with DropboxController doing the
 * remote calls and reporting listings back through onDropboxFiles. Each listing is stored in
 * pathCache under its folder path and copied into entries only when that path is the current one,
 * as given by getParentId from the top of pathStack; entries is then turned into FileCloudInfo
 * items for the CloudFileAdapter. Actions from the selection tray arrive as adapter positions, are
 * mapped back to Dropbox Metadata by id, and are handed to the controller, dropping cached
 * listings that a move or copy changes. Downloads that must open or share a file show a dialog
 * that cannot be cancelled and listen for completion broadcasts while it is up.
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

import com.common.Logger;
import com.common.ToastHelper;
import com.ellalor.file.activities.cloud.FolderPickerDialog;
import com.ellalor.file.activities.cloud.adapter.CloudFileAdapter;
import com.ellalor.file.controller.drive.DropboxController;
import com.ellalor.file.controller.dropbox.DropboxRequestHandler;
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
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CloudDropboxFragment extends CloudBrowserFragment implements OnItemLongClickListener {

    /**
     * Static, so it is shared by all instances; getParentId and loadRootFolder use it as the path
     * of the top-level folder, and its listing is cached under this same key.
     */
    public static String rootPath = "";
    LinearLayout emptyView;
    private TextView currentPathView;
    TextView emptyTitleView;
    RelativeLayout emptyAdView;
    /**
     * Listing of the folder now shown; adapter items are rebuilt from it, and goToLevel searches
     * it by id to turn an adapter position back into Dropbox metadata.
     */
    private List<Metadata> entries = new ArrayList<>();
    private boolean refreshPending = false;
    /**
     * Listings by folder path as received from the controller; a hit lets openFolder,
     * loadRootFolder and navigateToFolder show a folder without a request. Keys are removed when
     * an upload, move or copy changes that folder.
     */
    private HashMap<String, List<Metadata>> pathCache = new HashMap<>();
    private FloatingActionButton createFolderButton;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private DropboxController presenter;
    private IntentFilter downloadFilter;
    private AlertDialog downloadDialog;
    private View rootView;
    /**
     * Handles the completion and cancel broadcasts for a download started with a follow-up action;
     * it is registered only around the download dialog.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            // Any broadcast with an action ends an open selection action mode before the result is
            // handled.
            if (actionMode != null) {
                actionMode.finish();
            }

            switch (intent.getAction()) {
                case "CLOUD_FILE_DOWNLOAD_DONE":
                    CloudFileDownload cloudFileDownload = (CloudFileDownload) intent.getSerializableExtra("CLOUD_FILE_DOWNLOAD");
                    onDownloadDone(cloudFileDownload);

                case "CLOUD_FILE_DOWNLOAD_CANCEL":
                    dismissDownloadDialog();
                    break;
            }
        }
    };

    @Override
    String getCloudType() {
        return "DROPBOX";
    }

    @Override
    String getParentId() {
        // The current folder is the path of the top FileCloudInfo on pathStack, or rootPath when
        // the stack is null or empty; listing, upload, create and rename all target it.
        return pathStack == null || pathStack.isEmpty() ? rootPath : pathStack.lastElement().getPath();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cloud_dropbox, container, false);
        // rootView must be set before bindViews, which looks up every child view through it.
        bindViews();
        initViews(rootView);
        return rootView;
    }

    private void bindViews() {
        recyclerView = rootView.findViewById(R.id.rv_cloud_dropbox);
        emptyView = rootView.findViewById(R.id.empty_view);
        emptyTitleView = rootView.findViewById(R.id.empty_title_view);
        emptyAdView = rootView.findViewById(R.id.empty_ad_view);
        swipeRefreshLayout = rootView.findViewById(R.id.srl_cloud_dropbox);
        currentPathView = rootView.findViewById(R.id.tv_current_path);
        // The controller is created here, so the methods that call presenter without a null check
        // depend on onCreateView having run; listings come back through onDropboxFiles.
        presenter = new DropboxController(getActivity(), null, this);
        createFolderButton = rootView.findViewById(R.id.button_create_folder);
        createFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateDialog();
            }
        });
        // The saved session is restored before the first listing of the current folder is
        // requested.
        presenter.restoreSession();
        presenter.listFolder(getParentId());
        // The create-folder button stays hidden until onDropboxFiles delivers a listing.
        createFolderButton.setVisibility(View.GONE);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // No reload while the adapter is in selection mode, since a new listing would
                // replace the items the selected positions point to. The spinner is stopped at
                // once either way; any new listing is shown by onDropboxFiles.
                if (presenter != null && (fileAdapter == null || !fileAdapter.isSelectionMode())) {
                    presenter.listFolder(getParentId());
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // The filter is only built here; registerDownloadReceiver uses it when a download dialog
        // is shown.
        downloadFilter = new IntentFilter();
        downloadFilter.addAction("CLOUD_FILE_DOWNLOAD_DONE");
        downloadFilter.addAction("CLOUD_FILE_DOWNLOAD_CANCEL");
    }

    @Override
    void createFolder(String foldername) {
        presenter.createFolder(getParentId(), foldername);
    }

    /**
     * Builds adapter items in the same order as entries. Folders get modifyTime -1, files get
     * their server modified time in milliseconds and a thumbnail URI from DropboxRequestHandler;
     * other Metadata kinds get only name and path.
     */
    private List<FileInfo> toFileInfoList() {
        List<FileInfo> info = new ArrayList<>();
        for (Metadata m : entries) {
            FileCloudInfo ci = new FileCloudInfo();
            if (m instanceof FolderMetadata) {
                ci.isDirectory = true;
                ci.id = ((FolderMetadata) m).getId();
                ci.modifyTime = -1;
            } else if (m instanceof FileMetadata) {
                ci.isDirectory = false;
                ci.id = ((FileMetadata) m).getId();
                ci.dropboxThumbnailUri = DropboxRequestHandler.buildUri((FileMetadata) m);
                Logger.log("Thumbnail Path : " + ci.thumbnailPath);
                ci.modifyTime = ((FileMetadata) m).getServerModified().getTime();
            }
            ci.setName(m.getName());
            ci.setPath(m.getPathDisplay());
            info.add(ci);
        }
        return info;
    }

    /**
     * Same conversion as toFileInfoList for a single entry; navigateToFolder uses it to build the
     * element pushed on pathStack.
     */
    private FileCloudInfo toFileCloudInfo(Metadata m) {
        FileCloudInfo ci = new FileCloudInfo();
        if (m instanceof FolderMetadata) {
            ci.isDirectory = true;
            ci.id = ((FolderMetadata) m).getId();
            ci.modifyTime = -1;
        } else if (m instanceof FileMetadata) {
            ci.isDirectory = false;
            ci.id = ((FileMetadata) m).getId();
            ci.dropboxThumbnailUri = DropboxRequestHandler.buildUri((FileMetadata) m);
            Logger.log("Thumbnail Path : " + ci.thumbnailPath);
            ci.modifyTime = ((FileMetadata) m).getServerModified().getTime();
        }
        ci.setName(m.getName());
        ci.setPath(m.getPathDisplay());
        return ci;
    }

    /**
     * Matches the adapter item's id against folder and file ids in entries and returns the first
     * match, or null when none matches, so callers rely on entries and the adapter items coming
     * from the same listing.
     */
    private Metadata goToLevel(int position) {
        FileCloudInfo selectedItem = (FileCloudInfo) fileAdapter.getItem(position);
        Metadata dataModel = null;
        for (Metadata tmp : entries) {
            if (tmp instanceof FolderMetadata
                    && ((FolderMetadata) tmp).getId().equals(selectedItem.id)) {
                dataModel = tmp;
                break;
            } else if (tmp instanceof FileMetadata
                    && ((FileMetadata) tmp).getId().equals(selectedItem.id)) {
                dataModel = tmp;
                break;
            }
        }
        return dataModel;
    }

    /**
     * Builds a new adapter from entries on every call, with a grid using FileViewHelper's column
     * count or a linear list as isGridView says. Nothing happens while the fragment has no
     * activity.
     */
    private void setupRecyclerView() {
        if (getActivity() != null) {
            recyclerView.setLayoutManager(isGridView() ? new GridLayoutManager(getContext(), FileViewHelper.getColumnCount(getActivity(), "file")) : new LinearLayoutManager(getContext()));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            fileAdapter = new CloudFileAdapter(getActivity(), toFileInfoList(), this).setGridMode(isGridView())
                    .setFileType(null).setLongClickEnabled(true);
            ((CloudFileAdapter) fileAdapter).setSelectionListener(selectionListener);
            recyclerView.setAdapter(fileAdapter);
        }
    }

    /**
     * Uploads the given files into the current folder.
     */
    @Override
    void uploadFiles(List<String> filePaths) {
        presenter.uploadFiles(getParentId(), filePaths);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding the adapter and layout manager lets the grid column count follow the new
        // configuration.
        setupRecyclerView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1003 uploads the returned data URI, as a string, into the current folder;
        // 1008 only lists the current folder again.
        switch (requestCode) {
            case 1003:
                if (data != null) {
                    presenter.uploadFile(getParentId(), data.getData().toString());
                }
                break;
            case 1008:
                if (presenter != null) {
                    presenter.listFolder(getParentId());
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterDownloadReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered again after a pause only while the download dialog is still
        // up, so completion broadcasts received after resuming still reach onDownloadDone.
        if (downloadDialog != null && downloadDialog.isShowing()) {
            registerDownloadReceiver();
        }
    }

    private void registerDownloadReceiver() {
        try {
            getActivity().registerReceiver(downloadReceiver, downloadFilter);
        } catch (Exception ignore) {
        }

    }

    private void unregisterDownloadReceiver() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // as on a pause with no download dialog; the catch lets callers invoke this whether or not
        // it is registered.
        try {
            getActivity().unregisterReceiver(downloadReceiver);
        } catch (Exception ignore) {

        }
    }


    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        if (refreshing) {
            // Turning refreshing on also requests a new listing of the current folder.
            presenter.listFolder(getParentId());
        }
    }

    @Override
    public void onPreload() {
        if (presenter != null) {
            // new Handler() posts on the calling thread's looper; after one second the session is
            // restored and the current folder is listed again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    presenter.restoreSession();
                    presenter.listFolder(getParentId());
                }
            }, 1000);
        }
    }

    @Override
    public void onPostLoad() {
        if (presenter != null) {
            presenter.cancelLoading();
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // Opens the item at this position: folders are entered, files opened and downloaded first
        // if needed. A null from goToLevel does nothing.
        Metadata selectedItem = goToLevel(position);
        if (selectedItem instanceof FolderMetadata) {
            navigateToFolder((FolderMetadata) selectedItem);
        } else if (selectedItem instanceof FileMetadata) {
            handleFileClick((FileMetadata) selectedItem);
        }
    }

    @Override
    public boolean handleBack() {
        return super.handleBack();
    }

    @Override
    protected void openFolder(FileCloudInfo info) {
        // Uses the cached listing when there is one; otherwise the listing is requested and
        // onDropboxFiles shows it once its path matches getParentId.
        if (pathCache.containsKey(info.getPath())) {
            entries.clear();
            entries.addAll(pathCache.get(info.getPath()));
            updateViews();
        } else {
            refreshPending = true;
            presenter.listFolder(info.getPath());
        }
    }

    @Override
    protected void loadRootFolder() {
        // Same cache-first loading as openFolder, keyed by rootPath.
        if (pathCache.containsKey(rootPath)) {
            entries.clear();
            entries.addAll(pathCache.get(rootPath));
            updateViews();
        } else {
            refreshPending = true;
            presenter.listFolder(rootPath);
        }
    }

    /**
     * Shows the empty view with a banner attached when entries is empty, else the list. The first
     * call creates the adapter; later calls swap its items.
     */
    private void updateViews() {
        //Update the adapter to populate with the new items.
        if (fileAdapter == null) {
            setupRecyclerView();
        } else {
            fileAdapter.setItems(toFileInfoList());
            fileAdapter.notifyDataSetChanged();
        }
        if (entries.isEmpty()) {
            recyclerView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
            AdHelper.attachBanner(emptyAdView, AdHolder.autoShowBanner);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setLoading(boolean loading) {
        setupRecyclerView();
    }

    @Override
    public void onDropboxFiles(String folderPath, List<Metadata> entries) {
        // The parameter shadows the field: entries here is the received listing, this.entries the
        // one shown. A null listing is cached as an empty list.
        super.onDropboxFiles(folderPath, entries);
        if (entries == null) {
            entries = new ArrayList<>();
        }
        FileUtils2.dismissProgress();
        // Every listing is cached, even one for a folder not shown. Example: with getParentId() at
        // /Photos, a listing for /Docs is only stored and appears from the cache when /Docs is
        // opened. addAll copies the elements, so clearing this.entries later leaves the cached
        // list intact.
        pathCache.put(folderPath, entries);
        createFolderButton.setVisibility(View.VISIBLE);
        if (folderPath.equals(getParentId())) {
            this.entries.clear();
            this.entries.addAll(entries);
            updateViews();
        }
    }

    //Opens the given folder, using the cached listing when there is one.
    public void navigateToFolder(FolderMetadata folder) {
        // Without a network connection only a toast is shown and pathStack is left as is, even
        // when the folder is cached.
        if (FileUtils2.isNetworkAvailable(getContext())) {
            if (presenter != null) {
                if (pathCache.containsKey(folder.getPathDisplay())) {
                    this.entries.clear();
                    this.entries.addAll(pathCache.get(folder.getPathDisplay()));
                    updateViews();
                } else {
                    presenter.listFolder(folder.getPathDisplay());
                }
                // The folder is pushed in both branches, after its listing is requested or shown,
                // which makes it the new getParentId().
                pushFolder(toFileCloudInfo(folder));
            }
        } else {
            ToastHelper.showToast(getContext(), getContext().getString(R.string.txt_network_not_found));
        }
    }

    public void handleFileClick(FileMetadata selectedItem) {
        openFile(selectedItem);
    }


    /**
     * Downloads a file; the action tells what to do once the download is done.
     */
    private void downloadFile(final FileMetadata file, final String action) {

        // Within this class it is called only with open_when_done or share_when_done, after the
        // caller found no local copy. The confirmation for an existing copy applies only when
        // action is empty; any other action downloads at once and shows the dialog that waits for
        // the result.
        if (!FileUtils2.isNetworkAvailable(getActivity())) {
            FileUtils2.showInfoDialog(getActivity(), getString(R.string.txt_network_not_found));
        } else if (new File(presenter.getLocalPath(file)).exists() && "".equals(action)) {
            FileUtils2.showConfirmDialog(getActivity(), getString(R.string.lbl_confirm_download_file_exist),
                    getString(R.string.txt_download), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            presenter.downloadFile(file, action);
                        }
                    });
        } else {
            presenter.downloadFile(file, action);
            if (!"".equals(action)) {
                showDownloadDialog();
            }
        }
    }

    private void showDownloadDialog() {
        // An earlier dialog is dismissed first, which also unregisters the receiver, before the
        // receiver is registered again for this download.
        if (downloadDialog != null && downloadDialog.isShowing()) {
            dismissDownloadDialog();
        }
        registerDownloadReceiver();
        // Its only button closes the dialog and unregisters the receiver, so the download goes on
        // but this fragment no longer runs the open or share step for it.
        downloadDialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.message_downloading_file)
                .setCancelable(false)
                .setNegativeButton(R.string.button_background,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                unregisterDownloadReceiver();
                            }
                        })
                .show();
    }

    @Override
    public void onDestroy() {
        // Dismissing before super also unregisters the receiver when the dialog is up.
        dismissDownloadDialog();
        super.onDestroy();
    }

    private void dismissDownloadDialog() {
        // The receiver is unregistered here only together with a showing dialog; onPause covers
        // the other cases.
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
            unregisterDownloadReceiver();
        }
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        // A restored upload refreshes the view only if it targeted the folder now shown. An upload
        // to another folder leaves a refresh pending and drops that folder's cached listing.
        if (savedInstanceState.containsKey("CLOUD_FILE_UPLOAD")) {
            CloudFileUpload cloudFileUpload = (CloudFileUpload) savedInstanceState.getSerializable("CLOUD_FILE_UPLOAD");
            // Only uploads of the DROPBOX type are acted on; savedInstanceState must be non-null
            // to reach this check.
            if (cloudFileUpload.type.equals("DROPBOX")) {
                if (cloudFileUpload.remote_folder_path.equals(getParentId())) {
                    presenter.listFolder(getParentId());
                } else {
                    refreshPending = true;
                    pathCache.remove(cloudFileUpload.remote_folder_path);
                }
            }
        }

    }

    @Override
    public void finishSelection() {
        super.finishSelection();
        if (fileAdapter != null) {
            fileAdapter.setItems(toFileInfoList());
        }
    }

    private void onDownloadDone(CloudFileDownload res) {
        // Ignores results without a local path, results for files not in the current listing, and
        // files no longer on disk. Only open_when_done and share_when_done lead to an action; any
        // other value does nothing.
        if (res == null || res.local_path == null || !isRequestedDownload(res)) {
            return;
        }
        File file = new File(res.local_path);
        if (!file.exists()) {
            return;
        }

        switch (res.action_when_done) {
            case "open_when_done":
                openLocalFile(res.file_id, file);
                break;

            case "share_when_done":
                FileUtils2.shareFile(getActivity(), res.local_path);
                break;
        }
    }

    //Checks that the download belongs to a file of the current listing and went to its local copy
    private boolean isRequestedDownload(CloudFileDownload res) {
        // Finds the first file in entries with the broadcast's file_id and accepts the result if
        // local_path is the controller's local path for it or the download directory plus its
        // name. Example: after leaving that folder the id is not found and the broadcast is
        // ignored.
        for (Metadata m : entries) {
            if (m instanceof FileMetadata && ((FileMetadata) m).getId().equals(res.file_id)) {
                FileMetadata fm = (FileMetadata) m;
                File local = new File(res.local_path);
                return local.equals(new File(presenter.getLocalPath(fm)))
                        || local.equals(new File(SettingsPrefs.getDownloadPath(getActivity()), fm.getName()));
            }
        }
        return false;
    }

    @Override
    void deleteItems(List<Integer> filesInTray) {
        // Paths are collected in the order of the tray positions and passed to the controller in
        // one call.
        String[] paths = new String[filesInTray.size()];
        for (int i = 0; i < filesInTray.size(); i++) {
            Metadata entry = goToLevel(filesInTray.get(i));
            paths[i] = entry.getPathDisplay();
        }
        presenter.deleteItems(paths);
    }

    @Override
    void downloadItems(List<Integer> filesInTray) {
        final List<FileMetadata> arr = new ArrayList<>();
        // exist counts selected files whose name localFileExists reports; the message is that
        // count followed by the singular or plural text, so 3 such files give 3 then the n-files
        // text. Confirming downloads every selected file, existing ones included.
        int exist = 0;
        for (Integer index : filesInTray) {
            arr.add((FileMetadata) goToLevel(index));
            if (localFileExists(goToLevel(index).getName())) {
                exist++;
            }
        }
        if (exist > 0) {
            String txt = exist + (exist == 1
                    ? getString(R.string.lbl_confirm_download_1_file_exist)
                    : getString(R.string.lbl_confirm_download_n_files_exist));

            FileUtils2.showConfirmDialog(getActivity(), txt,
                    getString(R.string.txt_download), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            presenter.downloadFiles(arr);
                        }
                    });
        } else {
            presenter.downloadFiles(arr);
        }
    }

    @Override
    void renameItem(int itemInTray, String newname) {
        Metadata audioFile = goToLevel(itemInTray);
        // Old and new paths join getParentId(), a slash and the name; in /Docs, renaming a.txt to
        // b.txt sends /Docs/a.txt and /Docs/b.txt.
        presenter.renameItem(getParentId() + "/" + audioFile.getName(),
                getParentId() + "/" + newname);
    }

    @Override
    void shareItem(int itemInTray) {
        shareFile((FileMetadata) goToLevel(itemInTray));
    }

    @Override
    void moveItems(List<Integer> filesInTray) {
        ArrayList<String> paths = new ArrayList<>();
        for (Integer index : filesInTray) {
            Metadata entry = goToLevel(index);
            paths.add(entry.getPathDisplay());
        }
        // The picker gets the selected paths and the controller; this fragment is its target with
        // request code 1012, while copyItems uses 1011.
        final FolderPickerDialog dialog = FolderPickerDialog.newInstance("DROPBOX", "DROPBOX", paths, presenter);
        dialog.setTargetFragment(this, 1012);
        dialog.show(getActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void moveItemsTo(List<String> folderPaths, String remoteFolderPath) {
        //Remove the paths from the cache
        pathCache.remove(remoteFolderPath);
        // The current folder is dropped too, since moved items leave it; the next visit to either
        // folder requests its listing again.
        pathCache.remove(getParentId());
        presenter.moveItems(remoteFolderPath, folderPaths);
    }

    @Override
    void copyItems(List<Integer> filesInTray) {
        ArrayList<String> paths = new ArrayList<>();
        for (Integer index : filesInTray) {
            Metadata file = goToLevel(index);
            paths.add(file.getPathDisplay());
        }
        final FolderPickerDialog dialog = FolderPickerDialog.newInstance("DROPBOX", "DROPBOX", paths, presenter);
        dialog.setTargetFragment(this, 1011);
        dialog.show(getActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void copyItemsTo(List<String> filePaths, String remoteFolderPath) {
        //Remove the paths from the cache
        pathCache.remove(remoteFolderPath);
        // Only the destination is dropped, since a copy leaves the source folder's listing
        // unchanged.
        presenter.copyItems(remoteFolderPath, filePaths);
    }

    //Open a file, downloading it first when there is no local copy
    private void openFile(FileMetadata file) {
        // A copy in the download directory is preferred over the controller's local path; only
        // when neither exists is the file downloaded with open_when_done.
        File localFile = new File(presenter.getLocalPath(file));
        File downloadedFile = new File(SettingsPrefs.getDownloadPath(getActivity()), file.getName());
        if (downloadedFile.exists()) {
            openLocalFile(file.getId(), downloadedFile);
        } else if (localFile.exists()) {
            openLocalFile(file.getId(), localFile);
        } else {
            downloadFile(file, "open_when_done");
        }
    }

    //Share a file, downloading it first when there is no local copy
    private void shareFile(FileMetadata file) {
        // Unlike openFile, only the controller's local path is checked before downloading with
        // share_when_done.
        File localFile = new File(presenter.getLocalPath(file));
        if (localFile.exists()) {
            FileUtils2.shareFile(getActivity(), localFile.getPath());
        } else {
            downloadFile(file, "share_when_done");
        }
    }
}
