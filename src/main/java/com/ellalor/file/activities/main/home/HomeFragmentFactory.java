/*
 * Builds the home screen of the file manager: storage usage bars, per-category file counts, a
 * grouped recent-files list and tiles that open other screens or category roots in the host
 * activity. onCreateView wires the views and attaches a CategoryPresenter, which reports each
 * category back through updateCategory; onResume refreshes storage and categories and registers
 * two broadcast receivers, and onPause unregisters them. The same object also serves as the
 * FileBrowserView callback for the file action menu and dialogs, so each action routes a FileInfo
 * to a dialog, a helper or a service. Storage and SD card permission results come back through
 * onRequestPermissionsResult and onActivityResult.
 */
package com.ellalor.file.activities.main.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellalor.file.activities.cloud.CloudActivity;
import com.ellalor.file.activities.main.CleanerView;
import com.ellalor.file.activities.main.FileBrowserView;
import com.ellalor.file.activities.main.MainActivity;
import com.ellalor.file.activities.main.apk.app.AppFileLoader;
import com.ellalor.file.activities.main.audio.list.AudioFileLoader;
import com.ellalor.file.activities.main.compress.CompressFileLoader;
import com.ellalor.file.activities.main.documents.picker.DocumentFileLoader;
import com.ellalor.file.activities.main.favorites.FavoriteHelper;
import com.ellalor.file.activities.main.favorites.picker.FavoriteFileLoader;
import com.ellalor.file.activities.main.stats.CategoryPresenter;
import com.ellalor.file.activities.main.intro.IntroView;
import com.ellalor.file.activities.main.media.image.ImageFolderLoader;
import com.ellalor.file.activities.main.recentfiles.RecentFilesLoader;
import com.ellalor.file.activities.main.storage.root.StorageRootLoader;
import com.ellalor.file.activities.main.videos.VideoFilesLoader;
import com.ellalor.file.activities.base.IntentHelper;
import com.ellalor.file.activities.search.SearchActivity;
import com.ellalor.file.activities.setting.SettingActivity;
import com.ellalor.file.activities.storage.StorageActivity;
import com.ellalor.file.adapter.RecentFilesAdapter;
import com.ellalor.file.controller.FileActionDialogs;
import com.ellalor.file.controller.FileActionMenu;
import com.ellalor.file.controller.fileops.FileOperations;
import com.ellalor.file.filemanager.BaseApplication;
import com.ellalor.file.filemanager.listener.OnFileInfoClickListener;
import com.ellalor.file.models.GroupRecentFiles;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.models.api.CleanerObject;
import com.ellalor.file.models.bookmark.FileBookMark;
import com.ellalor.file.observer.ObserverService;
import com.ellalor.file.recyclebin.RecycleBinLoader;
import com.ellalor.file.sendanywhere.SendAnyWhereService;
import com.ellalor.file.util.ClipboardHelper;
import com.ellalor.file.util.FileShortcutHelper;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.util.FileViewHelper;
import com.ellalor.file.util.PermissionHelper;
import com.ellalor.file.v2.R;
import com.ellalor.file.webserver.AndroidWebServiceActivity;
import com.common.Logger;
import com.common.Prefs;
import com.common.ToastHelper;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class HomeFragmentFactory extends Fragment
        implements View.OnClickListener, FileBrowserView, CleanerView, OnFileInfoClickListener {


    /**
     * Host activity, cast in onCreateView; every navigation goes through its updateContent, and
     * the cast throws ClassCastException if this fragment is hosted by any other activity.
     */
    private MainActivity mainActivity;
    private TextView sdcardText;
    private TextView internalText;
    private TextView totalRecentText;
    private TextView imageCount;
    private TextView audioCount;
    private TextView videoCount;
    private TextView appCount;
    private TextView compressCount;
    private TextView favoriteCount;
    private TextView recycleBinCount;
    private TextView documentCount;
    private TextView downloadCount;
    private TextView viewAllButton;
    /**
     * Sizes in GB, written by loadStorageInfo and read by updateStorageBars; the SD card pair is
     * set to 0 when no card path is found, which later hides the card row.
     */
    private double sdcardTotalGb;
    private double sdcardFreeGb;
    private double internalTotalGb;
    private double internalFreeGb;
    /**
     * Whole-number results of FileUtils2.percentOf for each volume; the bars show 100 minus these
     * values.
     */
    private int sdcardPercent;
    private int internalPercent;
    private boolean storagePermissionGranted = false;
    private IntroView safCallback = null;
    /**
     * Replaced by a new adapter every time showRecentFiles runs, not updated in place.
     */
    private RecentFilesAdapter recentAdapter;
    private CategoryPresenter categoryPresenter;
    /**
     * Taken from the application object in onCreateView, so favorites added here are the ones the
     * rest of the app reads.
     */
    private FavoriteHelper favoriteHelper;
    /**
     * Handles broadcasts whose action names match those sent to SendAnyWhereService in
     * favoriteFiles; it is registered only between onResume and onPause, so broadcasts arriving
     * while paused are not seen.
     */
    BroadcastReceiver sendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without an action there is nothing to switch on, and a null string would throw in
            // the switch.
            if (intent == null || intent.getAction() == null) return;
            switch (intent.getAction()) {
                case "send_start":
                    // Any earlier progress dialog is closed first so that repeated starts never
                    // stack two dialogs.
                    if (sendDialog != null && sendDialog.isShowing()) {
                        sendDialog.dismiss();
                    }
                    sendDialog = new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.message_generating_key)
                            .setPositiveButton(R.string.button_background, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reads the field at click time; it only closes the dialog and
                                    // cancels nothing.
                                    sendDialog.dismiss();
                                }
                            }).create();
                    sendDialog.show();
                    break;
                case "send_key":
                    // The key dialog replaces the progress dialog, so the field is cleared and a
                    // later send_cancel finds nothing to dismiss.
                    if (sendDialog != null && sendDialog.isShowing()) {
                        sendDialog.dismiss();
                        sendDialog = null;
                    }
                    // Final so the button listeners below can capture it; if the extra is missing
                    // the message shows the text "null".
                    final String sendKey = intent.getStringExtra("send_key");

                    // This key dialog is not stored in sendDialog, so send_cancel cannot close it;
                    // the user must pick a button because it is not cancelable.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.message_sendanywhere_key) + sendKey)
                            .setCancelable(false)
                            .setPositiveButton(R.string.button_share_key, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Shares the same message text as plain text through the
                                    // system chooser.
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.message_sendanywhere_key) + sendKey);
                                    startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.button_share_key)));
                                }
                            })
                            .setNeutralButton(R.string.button_copy_key, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ToastHelper.copyToClipboard(mainActivity, sendKey);
                                    ToastHelper.showToast(mainActivity, mainActivity.getString(R.string.msg_clipboard));
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                    break;
                case "send_cancel":
                    // Closes the progress dialog only if it is still on screen, then drops the
                    // reference.
                    if (sendDialog != null && sendDialog.isShowing()) {
                        sendDialog.dismiss();
                        sendDialog = null;
                    }
                    break;
                case "receive_success":
                    // A completed receive may add files, so the category counts are reloaded.
                    reloadData();
                    break;
            }
        }
    };
    private NestedScrollView scrollView;
    private RecyclerView recentList;

    private View rootView;
    private LinearLayout sdcardLayout;
    private LinearLayout internalLayout;
    private LinearLayout junkCleanerLayout;
    private LinearLayout storeLayout;
    private LinearLayout cloudLayout;
    private LinearLayout pcLayout;
    private View imageButton;
    private View audioButton;
    private View videoButton;
    private View documentButton;
    private View appButton;
    private View downloadButton;
    private View compressButton;
    private View favoriteButton;
    private View recycleBinButton;
    private FileActionMenu fileActionMenu;
    private FileActionDialogs fileActionDialogs;
    /**
     * Holds the progress dialog created on send_start so that later send_key or send_cancel
     * broadcasts can dismiss it.
     */
    AlertDialog sendDialog;
    private ProgressBar sdcardProgress;
    private ProgressBar internalProgress;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be assigned first, because the action helpers, the favorite helper and findViews
        // all use the activity.
        mainActivity = (MainActivity) getActivity();
        fileActionDialogs = new FileActionDialogs(this);
        fileActionMenu = new FileActionMenu(mainActivity, this);
        favoriteHelper = ((BaseApplication) mainActivity.getApplication()).getMainHelper();
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        categoryPresenter = new CategoryPresenter(mainActivity);
        // The presenter reports back through updateCategory, so it is attached before any load;
        // onDestroyView detaches it.
        categoryPresenter.attachView(this);
        // findViews must run before bindClickListeners, since the latter calls setOnClickListener
        // on the fields the former fills.
        findViews();
        bindClickListeners();
        // When permission is missing, the request goes through the fragment so its result arrives
        // at this fragment's onRequestPermissionsResult.
        if (!PermissionHelper.getInstance().hasStoragePermission(mainActivity)) {
            PermissionHelper.getInstance().requestStoragePermissionFromFragment(this);
        }
        Log.d("devtag", "onCreateView");
        return rootView;
    }

    /**
     * Recomputes storage figures and asks the presenter for fresh category data; used on every
     * resume and after storage permission is granted.
     */
    private void refreshHome() {
        mainActivity.getSupportActionBar().setTitle(R.string.title_file_manager);
        getStorageRoots();
        categoryPresenter.loadCategories();
        loadStorageInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on each resume picks up files changed while another screen was in front.
        refreshHome();
        try {
            // Both receivers are registered here and unregistered in onPause, keeping them active
            // only while the fragment is resumed.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("receive_success");
            intentFilter.addAction("send_key");
            intentFilter.addAction("send_start");
            intentFilter.addAction("send_cancel");
            getActivity().registerReceiver(sendReceiver, intentFilter);
            mainActivity.registerReceiver(refreshReceiver, new IntentFilter("REFRESH_DATA_FRAGMENT"));
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which the catch absorbs.
            mainActivity.unregisterReceiver(sendReceiver);
            mainActivity.unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Either opens a folder named in the broadcast or, with no such extra, just reloads category
     * counts.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is read twice, once to test for null and once to use it.
            if (intent != null && intent.getStringExtra("FILE_EXTRACT") != null) {
                String folderPath = intent.getStringExtra("FILE_EXTRACT");
                openFolder(folderPath);
            } else {
                reloadData();
            }

        }
    };

    private void openFolder(String folderPath) {
        File folderFile = new File(folderPath);
        // A path that no longer exists is ignored silently instead of opening an empty folder
        // view.
        if (folderFile.exists()) {
            FileInfo folderInfo = new FileInfo(folderFile.getAbsolutePath(), folderFile.getName());
            folderInfo.setType("folder");
            mainActivity.updateContent(folderInfo);
        }
    }

    /**
     * Returns internal storage first and adds the SD card entry only when one is detected, so the
     * list holds one or two roots.
     */
    private List<FileInfo> getStorageRoots() {
        List<FileInfo> storageInfo = new ArrayList<>();
        storageInfo.clear();
        storageInfo.add(new FileInfo(Environment.getExternalStorageDirectory().getAbsolutePath(), mainActivity.getString(R.string.txt_internal_storage)));
        if (FileUtils2.hasExternalSdCard(mainActivity)) {
            storageInfo.add(new FileInfo(FileUtils2.getExternalSdCardPath(mainActivity), mainActivity.getString(R.string.txt_sdcard)));
        }
        return storageInfo;
    }

    private void bindClickListeners() {
        imageButton.setOnClickListener(this);
        audioButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);
        documentButton.setOnClickListener(this);
        appButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        compressButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        recycleBinButton.setOnClickListener(this);
        sdcardLayout.setOnClickListener(this);
        internalLayout.setOnClickListener(this);
        junkCleanerLayout.setOnClickListener(this);
        storeLayout.setOnClickListener(this);
        cloudLayout.setOnClickListener(this);
        pcLayout.setOnClickListener(this);
        viewAllButton.setOnClickListener(this);
    }

    private void findViews() {
        // Sets a title and unlocks the drawer while looking up views; refreshHome later sets a
        // different title on each resume.
        mainActivity.getSupportActionBar().setTitle(getString(R.string.app_name));
        mainActivity.unlockDrawer();
        scrollView = rootView.findViewById(R.id.scrollHome);
        // Starts the screen scrolled to the top.
        scrollView.fullScroll(View.FOCUS_UP);
        recentList = rootView.findViewById(R.id.rv_recent_file);
        sdcardLayout = rootView.findViewById(R.id.ll_sdcard_home);
        internalLayout = rootView.findViewById(R.id.ll_internal_home);
        junkCleanerLayout = rootView.findViewById(R.id.ll_junk_cleaner_home);
        storeLayout = rootView.findViewById(R.id.ll_store_home);
        cloudLayout = rootView.findViewById(R.id.ll_clound_home);
        pcLayout = rootView.findViewById(R.id.ll_pc_home);
        imageButton = rootView.findViewById(R.id.btn_image_home);
        audioButton = rootView.findViewById(R.id.btn_audio_home);
        videoButton = rootView.findViewById(R.id.btn_video_home);
        documentButton = rootView.findViewById(R.id.btn_document_home);
        appButton = rootView.findViewById(R.id.btn_app_home);
        downloadButton = rootView.findViewById(R.id.btn_download_home);
        compressButton = rootView.findViewById(R.id.btn_compress_home);
        favoriteButton = rootView.findViewById(R.id.btn_favorite_home);
        recycleBinButton = rootView.findViewById(R.id.btn_recyclebin_home);
        viewAllButton = rootView.findViewById(R.id.tv_view_all);
        sdcardProgress = rootView.findViewById(R.id.progressbar_sdcard);
        // The lookups must match the ids in fragment_home; an id missing from that layout leaves
        // the field null and a later call on it fails.
        internalProgress = rootView.findViewById(R.id.progresbar_internal);
        sdcardText = rootView.findViewById(R.id.tv_sdcard);
        internalText = rootView.findViewById(R.id.tv_internal_storage);
        totalRecentText = rootView.findViewById(R.id.tv_total_file_recent);
        imageCount = rootView.findViewById(R.id.tv_count_image);
        audioCount = rootView.findViewById(R.id.tv_count_audio);
        videoCount = rootView.findViewById(R.id.tv_count_video);
        appCount = rootView.findViewById(R.id.tv_count_app);
        recycleBinCount = rootView.findViewById(R.id.tv_count_recyclebin);
        documentCount = rootView.findViewById(R.id.tv_count_document);
        downloadCount = rootView.findViewById(R.id.tv_count_download);
        compressCount = rootView.findViewById(R.id.tv_count_compress);
        favoriteCount = rootView.findViewById(R.id.tv_count_favorites);
    }

    /**
     * Called each time recent-file data arrives, creating a fresh adapter for the given groups.
     */
    private void showRecentFiles(List<GroupRecentFiles> listRecent) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity);
        RecyclerView.ItemAnimator itemAnimator = recentList.getItemAnimator();
        // Turning off change animations keeps rows from flashing when their contents are rebound.
        if (itemAnimator instanceof DefaultItemAnimator) {
            ((DefaultItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        recentAdapter = new RecentFilesAdapter(mainActivity, listRecent, this);
        // Auto-measure plus disabled nested scrolling let the list size to all its rows inside the
        // NestedScrollView, so the outer view does the scrolling.
        layoutManager.setAutoMeasureEnabled(true);
        recentList.setLayoutManager(layoutManager);
        recentList.setAdapter(recentAdapter);
        recentList.setNestedScrollingEnabled(false);
    }

    private void updateStorageBars() {
        // If percentOf yields 25 for a volume, its bar is set to 100 - 25 = 75.
        sdcardProgress.setProgress(100 - sdcardPercent);
        internalProgress.setProgress(100 - internalPercent);
        // Two fixed decimals: 64.0 total and 20.5 free gives "43.50GB/64.00GB" as used over total.
        NumberFormat nf = new DecimalFormat("#0.00");

        String internalRealSpace = "" + nf.format(internalTotalGb - internalFreeGb);
        String sdcardRealSpace = "" + nf.format(sdcardTotalGb - sdcardFreeGb);

        sdcardText.setText(sdcardRealSpace + "GB" + "/" + nf.format(sdcardTotalGb) + "GB");
        internalText.setText(internalRealSpace + "GB" + "/" + nf.format(internalTotalGb) + "GB");
        // With no card both values are 0, so the row is hidden rather than showing a 0.00GB bar.
        if (sdcardTotalGb <= 0) {
            sdcardLayout.setVisibility(View.GONE);
        } else {
            sdcardLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads total and free bytes for both volumes, converts them to GB, derives percentages and
     * then redraws the bars; it runs on the calling thread.
     */
    private void loadStorageInfo() {
        String sdCardPath = FileUtils2.getExternalSdCardPath(mainActivity);
        // A null card path means no SD card, so its figures are zeroed instead of being queried.
        if (sdCardPath != null) {
            sdcardTotalGb = FileUtils2.bytesToGb(FileUtils2.getTotalSpace(sdCardPath));
            sdcardFreeGb = FileUtils2.bytesToGb(FileUtils2.getFreeSpace(sdCardPath));
        } else {
            sdcardTotalGb = 0;
            sdcardFreeGb = 0;
        }
        internalTotalGb = FileUtils2.bytesToGb(FileUtils2.getTotalSpace(Environment.getExternalStorageDirectory().getAbsolutePath()));
        internalFreeGb = FileUtils2.bytesToGb(FileUtils2.getFreeSpace(Environment.getExternalStorageDirectory().getAbsolutePath()));
        // The double result is cast to int, which drops the fraction, e.g. 42.9 becomes 42.
        internalPercent = (int) FileUtils2.percentOf(internalTotalGb, internalFreeGb);
        sdcardPercent = (int) FileUtils2.percentOf(sdcardTotalGb, sdcardFreeGb);
        updateStorageBars();
    }

    /**
     * Dispatches every tile and button bound in bindClickListeners; category buttons open a root
     * FileInfo in the host activity and other tiles start separate activities.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_junk_cleaner_home:
                // Each tile that leaves this screen first writes KEY_APP_IS_UNLOCKED as true in
                // Prefs.
                Prefs.put(getContext(), "KEY_APP_IS_UNLOCKED", true);
                // The cleaner refresh runs only with a network connection; without one a toast is
                // shown and nothing is requested.
                if (ToastHelper.isNetworkAvailable(mainActivity)) {
                    categoryPresenter.refresh();
                } else {
                    ToastHelper.showToast(mainActivity, getString(R.string.pst_disconnected));
                }
                break;
            case R.id.ll_sdcard_home:
                mainActivity.updateContent(StorageRootLoader.createSdcardInfo(mainActivity));
                break;
            case R.id.ll_internal_home:
                mainActivity.updateContent(StorageRootLoader.createInternalStorageInfo());
                break;
            case R.id.ll_store_home:
                Prefs.put(getContext(), "KEY_APP_IS_UNLOCKED", true);
                startActivity(new Intent(mainActivity, StorageActivity.class));
                break;
            case R.id.ll_clound_home:
                Prefs.put(getContext(), "KEY_APP_IS_UNLOCKED", true);
                Intent intent = new Intent(getActivity(), CloudActivity.class);
                // CLEAR_TOP reuses an existing CloudActivity in the task and clears the activities
                // above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.ll_pc_home:
                Prefs.put(getContext(), "KEY_APP_IS_UNLOCKED", true);
                startActivity(new Intent(mainActivity, AndroidWebServiceActivity.class));
                break;
            case R.id.btn_app_home:
                mainActivity.updateContent(AppFileLoader.createRootItem());
                break;
            case R.id.btn_audio_home:
                mainActivity.updateContent(AudioFileLoader.createRootItem());
                break;
            case R.id.btn_video_home:
                mainActivity.updateContent(VideoFilesLoader.createVideoRootInfo());
                break;
            case R.id.btn_document_home:
                mainActivity.updateContent(DocumentFileLoader.createRootItem());
                break;
            case R.id.btn_image_home:
                mainActivity.updateContent(ImageFolderLoader.createRootInfo());
                break;
            case R.id.btn_recyclebin_home:
                mainActivity.updateContent(RecycleBinLoader.createRootItem());
                break;
            case R.id.btn_download_home:
                mainActivity.updateContent(StorageRootLoader.createDownloadsInfo());
                break;
            case R.id.btn_compress_home:
                mainActivity.updateContent(CompressFileLoader.createRootItem());
                break;
            case R.id.btn_favorite_home:
                mainActivity.updateContent(FavoriteFileLoader.createRootItem());
                break;
            case R.id.tv_view_all:
                mainActivity.updateContent(RecentFilesLoader.createRecentFileInfo());
                break;
        }
    }

    /**
     * Zip files go to the extract chooser through selectFile; any other file is opened by
     * FileUtils2; errors such as a null path are logged rather than thrown.
     */
    private void openItem(FileInfo file) {
        try {
            String path = file.getPath();
            File f = new File(path);
            if (FileUtils2.isZip(path)) {
                selectFile(file);
            } else {
                FileUtils2.openFile(f, mainActivity, false);
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Recent-list rows report two kinds of clicks: the popup icon opens the action menu for that
     * one file, and the row body opens the file.
     */
    @Override
    public void onFileInfoClick(View view, FileInfo file) {
        switch (view.getId()) {
            case R.id.iv_popup_list_recent:
                // The menu acts on a fixed-size single-item list with the "file" action.
                fileActionMenu.show(view, "file", Arrays.asList(file));
                break;
            case R.id.ll_child_recent:
                openItem(file);
                break;
        }
    }

    @Override
    public void onViewClick(View v) {

    }

    @Override
    public void onFileLongClick(View view, FileInfo f) {

    }

    /**
     * A null or empty path is skipped, so no File is built from it.
     */
    @Override
    public void onFileClick(View view, FileInfo f) {
        String path = f.getPath();
        if (path != null && !path.isEmpty()) {
            File clickedFile = new File(path);
            openFile(clickedFile);
        }
    }

    /**
     * Guards against a call, for example from a broadcast, before onCreateView has created the
     * presenter.
     */
    public void reloadData() {
        if (categoryPresenter != null) {
            categoryPresenter.loadCategories();
        }
    }

    /**
     * Decides by file name, unlike openItem, which tests the full path; zip files get the extract
     * chooser and others are opened directly.
     */
    private void openFile(File file) {
        if (FileUtils2.isZip(file.getName())) {
            fileActionDialogs.showExtractChooser(mainActivity, file.getAbsolutePath());
        } else {
            FileUtils2.openFile(file, mainActivity, false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        Logger.log("onRequestPermissionsResult");
        switch (requestCode) {
            // On grant the home data is refreshed, the observer service is started and the SD card
            // intro may appear; on denial a dialog and a toast are shown.
            case 1003: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    storagePermissionGranted = true;
                    refreshHome();
                    Intent fileObserver = new Intent(mainActivity, ObserverService.class);
                    mainActivity.startService(fileObserver);
                    showSdcardIntro();
                } else {
                    showPermissionDenied();
                    ToastHelper.showToast(mainActivity, mainActivity.getString(R.string.lbl_alert_storage_permission_denied));
                }
                break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Show storage permission intro
     */
    private void showSdcardIntro() {
        // The intro appears only when an SD card is present and write access to it is not yet
        // granted.
        if (FileUtils2.hasExternalSdCard(mainActivity)) {
            if (!FileOperations.hasSdCardPermission(mainActivity)) {
                FileViewHelper.showIntroduction(mainActivity, this, safCallback);
            }
        }
    }

    /**
     * Gives the user two choices: close the host activity or ask for storage permission again.
     */
    private void showPermissionDenied() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.permission_storage_denied_message);
        builder.setNegativeButton(R.string.button_exit_app, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
        builder.setPositiveButton(R.string.button_grant, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This retry is made through the activity, not the fragment as in onCreateView.
                PermissionHelper.getInstance().requestStoragePermission(mainActivity);
            }
        });
        builder.show();
    }

    /**
     * Opens the recycle/delete dialog for the given files with the "file" action.
     */
    @Override
    public void copyFiles(List<FileInfo> listFile) {
        String action = "file";
        fileActionDialogs.showRecycleDeleteDialog(mainActivity, listFile, action);
    }

    /**
     * Opens the rename dialog for the file's path; a null file does nothing.
     */
    @Override
    public void shareFile(FileInfo f) {
        if (f != null) {
            fileActionDialogs.showRenameDialog(mainActivity, f.getPath());
        }
    }

    /**
     * Opens the file through FileUtils2 with true as the third argument, where the other open
     * calls pass false.
     */
    @Override
    public void copyFile(FileInfo f) {
        boolean noLauncherFound = true;
        FileUtils2.openFile(new File(f.getPath()), mainActivity, noLauncherFound);
    }

    /**
     * Navigates to the folder containing the file by building a folder FileInfo for its parent; a
     * path with no parent makes getParentFile return null, and the resulting exception is logged.
     */
    @Override
    public void moveFile(FileInfo f) {
        try {
            File file = new File(f.getPath());
            FileInfo parent = new FileInfo();
            parent.setName(file.getParentFile().getName());
            parent.setPath(file.getParentFile().getAbsolutePath());
            parent.isDirectory = true;
            parent.setType("folder");
            mainActivity.updateContent(parent);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Shows the properties dialog for one file.
     */
    @Override
    public void compressFile(FileInfo f) {
        fileActionDialogs.showFileProperties(f, "file", mainActivity);
    }

    @Override
    public void compressFiles(List<FileInfo> listFile) {

    }

    /**
     * Puts the files on the app clipboard with a null third argument.
     */
    @Override
    public void moveFiles(List<FileInfo> listFile) {
        ClipboardHelper.copyFileList(mainActivity, listFile, null);
    }

    /**
     * Shows the copy/move dialog in copy mode; deleteFiles below uses the same dialog with isCopy
     * false.
     */
    @Override
    public void selectFiles(List<FileInfo> listFile) {
        String action = "file";
        boolean isCopy = true;
        fileActionDialogs.showCopyMoveDialog(mainActivity, listFile, isCopy, action);
    }

    @Override
    public void deleteFiles(List<FileInfo> listFile) {
        String action = "file";
        boolean isCopy = false;
        fileActionDialogs.showCopyMoveDialog(mainActivity, listFile, isCopy, action);
    }

    /**
     * Collects the paths and shares them; an empty list starts no share.
     */
    @Override
    public void showFilesDetails(List<FileInfo> listFile) {
        ArrayList<String> filesPath = new ArrayList<>();
        for (FileInfo info : listFile) {
            filesPath.add(info.getPath());
        }
        if (!filesPath.isEmpty()) {
            FileUtils2.shareFiles(mainActivity, filesPath);
        }
    }

    @Override
    public void deleteFile(FileInfo f) {

    }

    /**
     * Shows the extract chooser for the file's path; openItem reaches this for zip files.
     */
    @Override
    public void selectFile(FileInfo f) {
        fileActionDialogs.showExtractChooser(mainActivity, f.getPath());
    }

    @Override
    public void openFiles(List<FileInfo> listFile) {

    }

    /**
     * Starts a send through SendAnyWhereService with the paths of all non-directory entries; if
     * only folders were given, nothing is sent.
     */
    @Override
    public void favoriteFiles(List<FileInfo> listFile) {
        //send file
        ArrayList<String> paths = new ArrayList<>();
        for (FileInfo info : listFile) {
            File file = new File(info.getPath());
            if (!file.isDirectory()) {
                paths.add(info.getPath());
            }
        }
        if (paths.size() == 0) {
            return;
        }
        // The service receives the action send_start and the path list under send_paths.
        Intent intent = new Intent(getActivity(), SendAnyWhereService.class);
        intent.setAction("send_start");
        intent.putStringArrayListExtra("send_paths", paths);
        getActivity().startService(intent);
        reloadData();
    }

    /**
     * Marks the app unlocked in Prefs and opens the settings screen.
     */
    @Override
    public void clearSelection() {
        Prefs.put(mainActivity, "KEY_APP_IS_UNLOCKED", true);
        mainActivity.startActivity(new Intent(mainActivity, SettingActivity.class));
    }

    /**
     * Sets the file as wallpaper off the UI thread, then shows a success toast once the background
     * work returns.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public void showDetails(FileInfo f) {
        // THREAD_POOL_EXECUTOR lets this task run in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                fileActionDialogs.setAsWallpaper(mainActivity, f);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                ToastHelper.showToast(mainActivity, mainActivity.getString(R.string.lbl_set_wallpaper_successfully));
                super.onPostExecute(aVoid);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Creates a home-screen shortcut for the path only when FileShortcutHelper allows it;
     * otherwise nothing happens.
     */
    @Override
    public void openFile(FileInfo f) {
        if (FileShortcutHelper.canCreateShortcut(mainActivity, f.getPath())) {
            FileShortcutHelper.createShortcut(mainActivity, f.getPath(), fileActionDialogs);
        }
    }

    /**
     * The home screen never enters multi-select, so always false.
     */
    @Override
    public boolean isSelectionMode() {
        return false;
    }

    @Override
    public void selectAll() {

    }

    /**
     * Adds the file to the shared favorites, then reloads counts so the favorite tile updates.
     */
    @Override
    public void favoriteFile(FileInfo file) {
        FileBookMark favorite = new FileBookMark();
        favorite.setName(file.getName());
        favorite.setPathFile(file.getPath());
        favoriteHelper.add(file);
        reloadData();
    }

    /**
     * Removes every listed file from favorites and refreshes counts.
     */
    @Override
    public void unselectFiles(List<FileInfo> listFile) {
        favoriteHelper.removeAll(listFile);
        reloadData();
    }

    /**
     * Reports selection as whether the path is bookmarked in favorites.
     */
    @Override
    public boolean isFileSelected(FileInfo file) {
        return favoriteHelper.isBookmarked(file.getPath());
    }

    @Override
    public void hideFiles(List<FileInfo> listFile) {

    }

    /**
     * Before Lollipop this does nothing; after it, a stored TREE_URI lets the pending file action
     * run, and without one the SD card intro is shown to obtain access.
     */
    @Override
    public void reload() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!Prefs.getString(getContext(), "TREE_URI", "").isEmpty()) {
                if (fileActionDialogs != null) {
                    fileActionDialogs.runPendingAction(getContext());
                }
            } else {
                FileViewHelper.showIntroduction(mainActivity, this, safCallback);
            }
        }
    }

    public void onSdcardDenied() {

    }

    /**
     * Detaching before the views go away stops the presenter from updating views that no longer
     * exist.
     */
    @Override
    public void onDestroyView() {
        if (categoryPresenter != null) {
            categoryPresenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_main, menu);
        // The more_selected item from the shared menu is hidden here, since this screen has no
        // selection.
        MenuItem select = menu.findItem(R.id.more_selected);
        select.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                // Search covers everything, using the presenter's storage files and the current
                // storage roots.
                SearchActivity.start(mainActivity, null, "all", categoryPresenter.getStorageFiles(), getStorageRoots(), true);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    /**
     * Called by the presenter once per category; the name picks which count label to set, and
     * unknown names are ignored.
     */
    @Override
    public void updateCategory(CategoryPresenter.CategoryItem item) {
        switch (item.name) {
            case "image":
                imageCount.setText(String.valueOf(item.count));
                break;
            case "audio":
                audioCount.setText(String.valueOf(item.count));
                break;
            case "video":
                videoCount.setText(String.valueOf(item.count));
                break;
            case "document":
                documentCount.setText(String.valueOf(item.count));
                break;
            case "app":
                appCount.setText(String.valueOf(item.count));
                break;
            case "file_download":
                downloadCount.setText(String.valueOf(item.count));
                break;
            case "compress":
                compressCount.setText(String.valueOf(item.count));
                break;
            case "favorite":
                favoriteCount.setText(String.valueOf(item.count));
                break;
            case "recycler_bin":
                recycleBinCount.setText(String.valueOf(item.count));
                break;
            // Builds one group per label in the presenter's label order, with that label's files
            // from the map.
            case "file_recent":
                List<String> labels = categoryPresenter.getLabels();
                HashMap<String, List<FileInfo>> mapFile = categoryPresenter.getGroupedFiles();
                List<GroupRecentFiles> listRecentFiles = new ArrayList<>();
                try {
                    for (int i = 0; i < labels.size(); i++) {
                        String date = labels.get(i);
                        // A label with no entry in the map gives a null file list for its group.
                        List<FileInfo> fileInfoList = mapFile.get(date);
                        GroupRecentFiles groupRecentFiles = new GroupRecentFiles(date, fileInfoList);
                        listRecentFiles.add(groupRecentFiles);
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                }
                showRecentFiles(listRecentFiles);
                break;
            case "folder":
                // Passes the presenter's storage files to the activity as the current folder
                // selection with the "root" argument.
                mainActivity.setSelectedFiles(categoryPresenter.getStorageFiles(), "folder", "root");
        }

    }

    @Override
    public void showCleanerResult(CleanerObject results) {
        IntentHelper.launchApp((Context) mainActivity, results.cleaner);
    }

    /**
     * Only acts from Lollipop on; handles the tree URI result for request 1006 and shows a toast
     * for request 1023.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == 1006) {
                // A cancelled picker returns a result code other than RESULT_OK, so nothing is
                // stored.
                if (resultCode == Activity.RESULT_OK) {

                    Uri treeUri = resultData.getData();
                    Logger.log("Handle treeUri : " + treeUri.toString());
                    // The URI is kept only if it is a tree URI and a test write to it succeeds;
                    // otherwise the user is told to choose the SD card root.
                    if (FileOperations.isTreeUri(treeUri.toString()) && FileUtils2.canWriteToTree(getActivity(), treeUri)) {
                        // Persist access permissions.
                        final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                        getContext().grantUriPermission(getContext().getPackageName(), treeUri, takeFlags);
                        // Taking a persistable permission keeps access after restarts; the URI is
                        // then saved as TREE_URI, which reload checks.
                        getContext().getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                        Prefs.put(getContext(), "TREE_URI", treeUri.toString());
                        if (fileActionDialogs != null) {
                            // Runs the file action that was waiting for SD card access.
                            fileActionDialogs.runPendingAction(getContext());
                        }
                    } else {
                        ToastHelper.showToast(getContext(), getContext().getString(R.string.txt_alert_choose_root_sdcard));
                    }
                }
            }
            // Nested inside the Lollipop check, so the API level test here limits it to
            // Marshmallow and later.
            if (requestCode == 1023 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ToastHelper.showToast(mainActivity, getString(R.string.msg_set_permission_ring_tone));

            }
        }
    }
}
