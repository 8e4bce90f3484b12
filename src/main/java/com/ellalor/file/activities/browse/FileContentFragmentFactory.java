/*
 * Shows the contents of one location in a list or grid, tracks a multi-item selection, and routes
 * file actions to dialogs, the clipboard, favorites, the recycle bin and a background transfer
 * service. FileNavigator is built with this fragment as its view, and FileListAdapter holds the
 * rows. showLoading, showFiles, appendFiles, showEmptyMessage and setTitle render what is loaded.
 * Reloads go through onPathChanged, which clears any selection at once and calls navigator.reload
 * 200 ms later. Selection state is shared by the adapter and the actionMode field, and is torn
 * down in onDestroyActionMode. Broadcast receivers are registered in onResume and released in
 * onPause or onDestroyView.
 */
package com.ellalor.file.activities.browse;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ellalor.file.activities.main.ExtendedFileBrowserView;
import com.ellalor.file.activities.main.MainActivity;
import com.ellalor.file.activities.main.favorites.FavoriteHelper;
import com.ellalor.file.activities.main.favorites.picker.FavoritePickLoader;
import com.ellalor.file.activities.main.home.HomeFragmentFactory;
import com.ellalor.file.activities.main.intro.IntroView;
import com.ellalor.file.activities.search.SearchActivity;
import com.ellalor.file.activities.setting.SettingActivity;
import com.ellalor.file.adapter.FileListAdapter;
import com.ellalor.file.controller.FileActionDialogs;
import com.ellalor.file.controller.FileActionMenu;
import com.ellalor.file.controller.fileops.FileOperations;
import com.ellalor.file.filemanager.BaseApplication;
import com.ellalor.file.filemanager.FileManagerRefresher;
import com.ellalor.file.filemanager.listener.OnItemClickListener;
import com.ellalor.file.filemanager.listener.OnItemLongClickListener;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.models.bookmark.FileBookMark;
import com.ellalor.file.recyclebin.RecycleBinManager;
import com.ellalor.file.sendanywhere.SendAnyWhereReceiver;
import com.ellalor.file.sendanywhere.SendAnyWhereService;
import com.ellalor.file.services.FileActionReceiver;
import com.ellalor.file.util.AdHelper;
import com.ellalor.file.util.AdHolder;
import com.ellalor.file.util.ClipboardHelper;
import com.ellalor.file.util.FileShortcutHelper;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.util.FileViewHelper;
import com.ellalor.file.v2.R;
import com.common.Logger;
import com.common.Prefs;
import com.common.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * One instance serves as path listener, navigator view, browser view, row click listener and
 * refresher callback. onResume also stores it in the static FileManagerRefresher.callback, so the
 * most recently resumed instance receives refresher calls.
 */
public class FileContentFragmentFactory extends Fragment implements PathListener, NavigatorView, ExtendedFileBrowserView, OnItemClickListener, OnItemLongClickListener, FileManagerRefresher.Callback {

    /**
     * Assigned in onCreateView by casting the host activity, so the host must be a MainActivity or
     * that cast throws ClassCastException. Methods that use it assume the view has been created.
     */
    MainActivity mainActivity;
    PathBar pathBar;

    /**
     * Created only when still null, so a recreated view keeps the same navigator and its history,
     * current type and loaded files.
     */
    FileNavigator navigator;

    RecyclerView recyclerView;
    ProgressBar progressBar;
    LinearLayout emptyView;
    TextView emptyTitleView;
    RelativeLayout emptyAdView;
    FloatingActionButton newButton;

    SwipeRefreshLayout swipeRefresh;

    /**
     * Non-null only while the contextual selection bar is shown. onDestroyActionMode sets it back
     * to null, and the first selected row starts a new one.
     */
    ActionMode actionMode;
    FileListAdapter adapter;
    private FileActionDialogs actionDialogs;
    private FileActionMenu actionMenu;
    private IntroView introView;
    private FavoriteHelper favoriteHelper;
    private RecycleBinManager recycleBinManager;
    /**
     * Holds an item passed to openPathItem before the navigator existed. onResume opens it and
     * clears it instead of doing a plain reload.
     */
    private FileInfo pendingFile;
    private FileActionReceiver fileActionReceiver;
    private SendAnyWhereReceiver sendAnyWhereReceiver;
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * Drives the contextual bar started from onItemClick. Each way of ending it (deselect, back,
     * reload, action completion) passes through onDestroyActionMode.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Logger.debug("");
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_select_item, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            Logger.debug("");
            // Shows or hides selection actions for the current type and the adapter's selection.
            // It runs again each time the mode is invalidated, for example after select-all or a
            // change in the selection count.
            FileActionMenu.updateSelectionMenu(navigator.currentType(), menu, adapter);
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = true;
            switch (item.getItemId()) {
                case R.id.delete_selected:
                    // Routes through copyFiles to showFileAction with the current type as source,
                    // which opens the recycle-bin delete dialog for the selected rows.
                    copyFiles(adapter.getSelectedItems());
                    break;

                case R.id.deselect_all:
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    break;

                case R.id.more_selected:
                    // The popup is anchored to the toolbar item view looked up in the activity,
                    // not to the MenuItem.
                    actionMenu.show(getActivity().findViewById(R.id.more_selected), navigator.currentType(), adapter.getSelectedItems());
                    break;

                case R.id.select_all:
                    adapter.selectAll();
                    updateSelectionTitle();
                    // Invalidating reruns onPrepareActionMode, so items that depend on the
                    // selection count are updated after every row has been selected.
                    mode.invalidate();
                    break;

                default:
                    result = false;
                    break;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs for every way the mode ends, so the adapter selection is cleared here rather
            // than at each caller. Nulling the field lets the next first selection start a fresh
            // mode.
            adapter.clearSelection();
            mainActivity.invalidateOptionsMenu();
            actionMode = null;
        }
    };
    /**
     * Registered in onResume for the REFRESH_DATA_FRAGMENT action. A FILE_EXTRACT extra names a
     * folder to open; any other intent, including one without that extra, triggers a reload.
     */
    private BroadcastReceiver fileExtractReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getStringExtra("FILE_EXTRACT") != null) {
                String folderPath = intent.getStringExtra("FILE_EXTRACT");
                openExtractedFolder(folderPath);
            } else
                onPathChanged();
        }
    };
    /**
     * Created with the fragment on the main thread, so the delayed reload from onPathChanged runs
     * on the UI thread.
     */
    Handler handler = new Handler();

    /**
     * Returns this for chaining. With a navigator, it opens the item and pushes it onto the
     * history, ends any selection and refreshes the options menu. Without one, it defers the item
     * to onResume.
     */
    @Override
    public FileContentFragmentFactory openPathItem(FileInfo item) {

        if (navigator != null) {
            navigator.open(item, true);

            if (actionMode != null) {
                actionMode.finish();
            }

            mainActivity.invalidateOptionsMenu();
        } else {
            pendingFile = item;
        }
        return this;
    }

    /**
     * Called whenever the shown location changes, so the floating button and scroll listener are
     * reset per location type.
     */
    @Override
    public void setTitle(String title) {
        if (mainActivity.getSupportActionBar() != null)
            mainActivity.getSupportActionBar().setTitle(title);
        pathBar.updatePath();
        // The previous listener is removed before a new one is added, so exactly one listener is
        // attached no matter how often the title changes.
        if (scrollListener != null)
            recyclerView.removeOnScrollListener(scrollListener);
        // Only folder and favorite views show the add button. There it hides while scrolling down
        // (dy > 0) and reappears on any upward scroll (dy < 0).
        if (isFolderOrFavorite()) {
            newButton.setVisibility(View.VISIBLE);
            recyclerView.addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (dy > 0 && newButton.isShown())
                        newButton.setVisibility(View.GONE);
                    else if (dy < 0 && !newButton.isShown())
                        newButton.setVisibility(View.VISIBLE);
                    super.onScrolled(recyclerView, dx, dy);
                    loadMoreIfNeeded(recyclerView, dy);
                }
            });
        } else {
            newButton.setVisibility(View.GONE);
            recyclerView.addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    loadMoreIfNeeded(recyclerView, dy);
                }
            });
        }
        // Long-click handling on rows follows isSelectionMode for the new location.
        adapter.setLongClickEnabled(isSelectionMode());
    }

    /**
     * Triggers paging when the last visible row is the last row the adapter holds. With 50 rows
     * and index 49 visible, lastPosition becomes 50, and 50 >= 50 calls loadMore. It fires on
     * every scroll event at the bottom, so the loader's canLoadMore guard stops repeated requests.
     */
    public void loadMoreIfNeeded(RecyclerView recyclerView, int dy) {
        if (navigator.getLoader() != null && navigator.getLoader().canLoadMore()) {
            int totalItemCount, lastPosition;
            LinearLayoutManager _layoutManager;
            // GridLayoutManager extends LinearLayoutManager, so both branches produce a
            // LinearLayoutManager and findLastVisibleItemPosition works for list and grid alike.
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                _layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            } else {
                _layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            }
            totalItemCount = _layoutManager.getItemCount();

            lastPosition = _layoutManager.findLastVisibleItemPosition() + 1;
            if (lastPosition >= totalItemCount) {
                navigator.getLoader().loadMore();
            }
        }
    }

    /**
     * Requires currentType to be non-null, because equals is called on it directly.
     */
    private boolean isFolderOrFavorite() {
        String type = navigator.currentType();
        return type.equals("folder") || type.equals("favorite");
    }

    /**
     * False only when the type is image, audio or video and the current folder's path is exactly
     * "root". For example, image at "root" gives false, image inside any other folder gives true,
     * and folder anywhere gives true.
     */
    @Override
    public boolean isSelectionMode() {
        String type = navigator.currentType();
        return !("image".equals(type) || "audio".equals(type) || "video".equals(type)) || !navigator.currentFolder().getPath().equals("root");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created once per fragment instance, before any view exists, so dialog state survives
        // view recreation.
        actionDialogs = new FileActionDialogs(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the layout manager so the grid column count and the portrait-only empty banner
        // match the new configuration.
        refreshLayoutManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching to container, as the fragment manager adds it
        // itself.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_base_file, container, false);
        mainActivity = ((MainActivity) getActivity());
        fileActionReceiver = new FileActionReceiver(mainActivity);
        sendAnyWhereReceiver = new SendAnyWhereReceiver(mainActivity, this);
        // The navigator must exist before PathBar, the add-button handler and the adapter below,
        // because each of them reads it.
        if (navigator == null)
            navigator = new FileNavigator(mainActivity, this);
        pathBar = new PathBar(mainActivity, this, view, navigator);
        favoriteHelper = BaseApplication.getInstance().getMainHelper();
        recycleBinManager = new RecycleBinManager(getContext());
        recyclerView = view.findViewById(R.id.list_item);
        progressBar = view.findViewById(R.id.loading_bar);
        emptyView = view.findViewById(R.id.empty_view);
        emptyTitleView = view.findViewById(R.id.empty_title_view);
        emptyAdView = view.findViewById(R.id.empty_ad_view);
        newButton = view.findViewById(R.id.button_new);
        actionMenu = new FileActionMenu(getActivity(), this);
        // In favorite view, the button leaves selection mode and switches the activity to the
        // favorites picker. Everywhere else it opens the create dialog for the current folder.
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (navigator.currentType().equals("favorite")) {
                    exitSelectionMode();
                    mainActivity.updateContent(FavoritePickLoader.createAddFileRoot(mainActivity));
                } else {
                    CreateFileDialog.showCreateDialog(mainActivity, navigator.currentFolder(), actionDialogs);
                }
            }
        });

        boolean isGridView = FileViewHelper.isGridView(getContext());
        String type = navigator.currentType();
        // Seeded with whatever the navigator already holds, so a recreated view shows the previous
        // items until the reload posted from onResume replaces them.
        adapter = new FileListAdapter(getContext(), navigator.currentFiles(), this, this)
                .setGridMode(isGridView)
                .setFileType(type)
                .setLongClickEnabled(true);

        // The stored grid preference picks the manager, and the grid column count depends on the
        // current type. refreshLayoutManager repeats this choice later.
        final RecyclerView.LayoutManager layoutManager;
        if (!isGridView) {
            layoutManager = new LinearLayoutManager(getContext());
        } else {
            layoutManager = new GridLayoutManager(getContext(), FileViewHelper.getColumnCount(getContext(), type));
        }

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        swipeRefresh = view.findViewById(R.id.refresh_list);
        // Pull-to-refresh reloads the location. The spinner is stopped in showFiles or
        // showEmptyMessage once a result arrives.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onPathChanged();
            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first makes menu_main replace any items already in the menu instead of adding
        // to them.
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Adjusts the main menu items for the current type and the adapter's state each time the
        // menu is invalidated.
        FileActionMenu.updateViewMenu(mainActivity, navigator.currentType(), menu, adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_empty_trash:
                // Opens the empty-bin dialog over every recycle root known to the manager.
                actionDialogs.showEmptyRecycleBinDialog(mainActivity, recycleBinManager.getRecycleRoots());
                break;

            case R.id.menu_search:
                // Passes the current path and type, the loader's "allfile" list and the visible
                // items. This assumes the navigator already has a loader.
                SearchActivity.start(mainActivity, navigator.currentFolder().getPath(), navigator.currentType(), navigator.getLoader().getFiles("allfile"), navigator.currentFiles(), true);
                break;

            case R.id.menu_view_grid:
                // The grid flag is saved first, so refreshLayoutManager reads the new value.
                // Invalidating the menu then lets the view toggle reflect it.
                FileViewHelper.setGridView(mainActivity, true);
                refreshLayoutManager();
                getActivity().invalidateOptionsMenu();
                break;

            case R.id.menu_view_list:
                FileViewHelper.setGridView(mainActivity, false);
                refreshLayoutManager();
                getActivity().invalidateOptionsMenu();
                break;

            case R.id.more_selected:
                actionMenu.show(getActivity().findViewById(R.id.more_selected), navigator.currentType(), adapter.getSelectedItems());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A deferred open replaces the normal reload, so the location is not loaded twice on
        // resume.
        if (pendingFile != null) {
            openPathItem(pendingFile);
            pendingFile = null;
        } else {
            this.onPathChanged();
        }

        mainActivity.setCurrentFragment(this);
        // Static hook, overwritten by whichever fragment resumed last.
        FileManagerRefresher.callback = this;

        // The three registrations share one try block, so if one throws, the later ones are
        // skipped and only the error is logged.
        try {
            fileActionReceiver.registerActions();
            sendAnyWhereReceiver.register();
            mainActivity.registerReceiver(fileExtractReceiver, new IntentFilter("REFRESH_DATA_FRAGMENT"));
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The return value is not used.
        mainActivity.isSpecialActivity();

        try {
            // Closes any open popup so it does not outlive the paused screen. fileExtractReceiver
            // stays registered until onDestroyView, so extract broadcasts still reach a paused
            // fragment.
            actionMenu.dismiss();
            fileActionReceiver.unregisterActions();
            sendAnyWhereReceiver.unregister();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, as
        // happens when registration in onResume failed, so the failure is caught and printed.
        try {
            mainActivity.unregisterReceiver(fileExtractReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * Opens rows or shows menus. A tap on the row's more-option view opens the action popup for
     * that single item. Any other view opens directories and files according to the current type.
     */
    @Override
    public void onItemLongClick(View view, int position) {
        FileInfo item = adapter.getItem(position);
        switch (view.getId()) {
            case R.id.item_more_option:
                actionMenu.show(view, navigator.currentType(), Collections.singletonList(item));
                break;

            default:
                // The child's type is set before opening, so the navigator loads it as a plain
                // folder from favorites or keeps the current type elsewhere. In the recycle bin,
                // directories only show properties and are not entered.
                if (item.isDirectory) {
                    if (navigator.currentType().equals("favorite")) {
                        item.setType("folder");
                    } else if ("recycler_bin".equals(navigator.currentType())) {
                        actionDialogs.showRecycleBinProperties(item, mainActivity);
                        break;
                    } else {
                        item.setType(navigator.currentType());
                    }
                    openPathItem(item);
                } else {
                    if ("recycler_bin".equals(navigator.currentType())) {
                        actionDialogs.showRecycleBinProperties(item, mainActivity);
                    } else if (FileUtils2.isZip(item.getPath())) {
                        openFile(new File(item.getPath()));
                    } else
                        FileUtils2.openFile(new File(item.getPath()), getContext(), false);
                }
                break;
        }
    }

    /**
     * Toggles the row's flag, then acts on the new count. Going from 0 to 1 starts the action
     * mode. Dropping to 0 finishes it, and onDestroyActionMode clears the selection. Other counts
     * only redraw the row. Example: tap A gives count 1 and starts the mode, tap B gives 2 and
     * redraws B, tap B again gives 1 with a mode already present so it only redraws.
     */
    @Override
    public void onItemClick(View view, int position) {
        FileInfo item = adapter.getItem(position);
        item.isSelectItem = !item.isSelectItem;

        int selectedCount = adapter.getSelectedCount();
        if (selectedCount == 1) {
            if (actionMode == null) {
                // startSupportActionMode calls onCreateActionMode on the callback before
                // returning.
                actionMode = mainActivity.startSupportActionMode(actionModeCallback);
                // When the adapter is already in selection mode only this row is redrawn.
                // Otherwise selection mode is switched on for the adapter.
                if (adapter.isSelectionMode()) {
                    adapter.notifyItemChanged(position);
                } else {
                    adapter.setSelectionMode(true);
                }
            } else {
                adapter.notifyItemChanged(position);
            }
        } else if (selectedCount == 0 && actionMode != null) {
            actionMode.finish();
        } else {
            adapter.notifyItemChanged(position);
        }

        updateSelectionTitle();
    }

    /**
     * Sets "1 item" or "N items" from string resources, for example "3 " plus the plural label. It
     * invalidates even when the count is 0, so the menu is prepared again.
     */
    private void updateSelectionTitle() {
        if (actionMode != null && adapter != null) {
            int selectedCount = adapter.getSelectedCount();
            if (selectedCount >= 1) {
                if (selectedCount == 1) {
                    actionMode.setTitle("1 " + getString(R.string.lbl_item));
                } else {
                    actionMode.setTitle(selectedCount + " " + getString(R.string.lbl_items));
                }
            }
            actionMode.invalidate();
        }
    }

    @Override
    public void showLoading() {
        // INVISIBLE rather than GONE keeps the list's layout space while the spinner is shown.
        recyclerView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds a new manager from the saved grid preference and current type, then sets the adapter
     * again so every row is re-bound in the new mode. It does nothing once the fragment is
     * detached and getContext returns null.
     */
    private void refreshLayoutManager() {
        if (getContext() != null) {
            RecyclerView.LayoutManager layoutManager;
            boolean isGridMode = FileViewHelper.isGridView(getContext());
            String type = navigator.currentType();
            if (!isGridMode) {
                layoutManager = new LinearLayoutManager(getContext());
            } else {
                layoutManager = new GridLayoutManager(getContext(), FileViewHelper.getColumnCount(getContext(), type));
            }
            recyclerView.setLayoutManager(layoutManager);
            adapter.setGridMode(isGridMode);
            recyclerView.setAdapter(adapter);
            // Posted so the path-bar check runs after the next layout pass, when the last-item
            // visibility reflects the new manager.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    updateEmptyState();
                }
            });
            updateAdVisibility();
        }
    }

    /**
     * Decides path bar visibility. It is hidden when there is no loader or file list, shown while
     * loading, and shown when the list is non-empty and its last row is not fully visible.
     * Otherwise it is hidden. Example: 3 rows that all fit hide it, while 100 rows scrolled to the
     * top show it.
     */
    private void updateEmptyState() {

        if (navigator.getLoader() == null || navigator.currentFiles() == null) {
            pathBar.hidePathBar();
            return;
        }

        if (navigator.getLoader().loadState == FileLoader.STATE_LOADING) {
            pathBar.showPathBar();
        } else if (!navigator.currentFiles().isEmpty() && !isLastItemVisible()) {
            pathBar.showPathBar();
        } else {
            pathBar.hidePathBar();
        }
    }


    private boolean isLastItemVisible() {
        // The cast holds for both list and grid because GridLayoutManager extends
        // LinearLayoutManager.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
        // Compares against the navigator's list size, not the adapter count. If the two differ,
        // the check can disagree with what is on screen.
        return lastVisiblePosition == (navigator.currentFiles().size() - 1);
    }

    private void showList() {
        recyclerView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.INVISIBLE);
    }

    /**
     * The layout manager is rebuilt before the items are set, so grid columns match the type of
     * the newly loaded location.
     */
    @Override
    public void showFiles(List<FileInfo> items) {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
        showList();
        refreshLayoutManager();

        adapter.setItemsWithType(items, navigator.currentType());
        mainActivity.invalidateOptionsMenu();
    }

    @Override
    public void appendFiles(List<FileInfo> fileInfos) {
        Logger.debug("showMoreDataLoadedView");
        // Adds a further page from loadMoreIfNeeded to the existing rows without rebuilding the
        // layout.
        adapter.addItems(fileInfos);
    }

    /**
     * Clears the adapter and shows the message in the empty panel. In portrait the panel also
     * carries a banner.
     */
    @Override
    public void showEmptyMessage(String message) {
        Logger.debug("");
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }

        updateEmptyState();

        // A fresh empty list is given to the adapter, so rows from the previous location cannot
        // remain visible behind the empty panel.
        adapter.setItems(new ArrayList<FileInfo>());

        recyclerView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.VISIBLE);
        emptyTitleView.setText(message);
        updateAdVisibility();

        mainActivity.invalidateOptionsMenu();
    }

    /**
     * The empty-state banner is attached and shown only in portrait. Any other orientation hides
     * the panel.
     */
    private void updateAdVisibility() {
        if (getActivity() != null &&
                getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            emptyAdView.setVisibility(View.VISIBLE);
            AdHelper.attachBanner(emptyAdView, AdHolder.autoShowBanner);
        } else
            emptyAdView.setVisibility(View.GONE);
    }

    /**
     * Returns true only when the adapter was in selection mode. Finishing the action mode already
     * refreshes the menu through onDestroyActionMode, so the menu is invalidated directly only
     * when no mode exists.
     */
    private boolean exitSelectionMode() {
        boolean handled = false;

        if (adapter != null && adapter.isSelectionMode()) {
            adapter.setSelectionMode(false);
            if (actionMode != null) {
                actionMode.finish();
            } else {
                mainActivity.invalidateOptionsMenu();
            }

            handled = true;
        }

        return handled;
    }

    @Override
    public void refresh() {
        // Re-binds the current rows without reloading from storage.
        adapter.refreshItems(true);
    }

    /**
     * Back while this screen is not the registered one: one step back in its history, or off the
     * activity's back stack when there is none.
     */
    @Override
    public void refreshList() {
        if (!onBackPressed()) {
            mainActivity.getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first leaves selection mode and only then steps back through the navigator's
        // history. A false result tells the caller nothing was handled here.
        boolean goBackHandled;

        if (exitSelectionMode()) {
            goBackHandled = true;
        } else {
            goBackHandled = navigator.goBack();
            if (goBackHandled) {
                mainActivity.invalidateOptionsMenu();
            }
        }

        return goBackHandled;
    }

    @Override
    public void goHome() {
        // Ends any selection before replacing this screen with the home fragment under its tag.
        if (actionMode != null) {
            actionMode.finish();
        }
        mainActivity.showFragment(new HomeFragmentFactory(), false, " FG_HOME");
    }

    @Override
    public void onViewClick(View view) {
        // Opens the sort dialog with this fragment as its callback.
        FileViewHelper.showSortDialog(mainActivity, this);
    }

    /**
     * The current type is passed as sourcePath, so a non-null type opens the recycle-bin delete
     * dialog. Only a null type would reach the plain delete dialog.
     */
    @Override
    public void copyFiles(List<FileInfo> selectedItems) {
        Logger.debug("onDeleteFiles : " + selectedItems.size());
        showFileAction(selectedItems, navigator.currentType());

    }

    /**
     * Opens the rename dialog for the item's path. A null item does nothing.
     */
    @Override
    public void shareFile(FileInfo item) {
        if (item != null) {
            actionDialogs.showRenameDialog(getContext(), item.getPath());
        }
    }

    /**
     * Differs from the other FileUtils2.openFile calls here only by passing true as its last
     * argument.
     */
    @Override
    public void copyFile(FileInfo item) {
        FileUtils2.openFile(new File(item.getPath()), mainActivity, true);
    }

    /**
     * Saves the clicked row's adapter index and top pixel offset on the top history entry before
     * leaving, then opens directories as locations and files through openFile. With an empty
     * history, the path goes to openFile whether or not it is a directory.
     */
    @Override
    public void onFileClick(View view, FileInfo item) {
        String filePath = item.getPath();

        if (filePath != null && !filePath.isEmpty()) {
            File file = new File(filePath);
            Stack<FileInfo> history = navigator.getHistory();
            if (!history.empty()) {

                int curPos = adapter.indexOfItem(item);
                history.lastElement().currentPosition = curPos;
                history.lastElement().offsetPosition = view.getTop();

                if (file.isDirectory()) {
                    // A folder opened from favorites is typed "folder", so it is listed as a
                    // normal directory rather than as favorites.
                    item.setType(navigator.currentType().equals("favorite") ? "folder" : navigator.currentType());
                    openPathItem(item);
                } else {
                    openFile(file);
                }
            } else
                openFile(file);
        }
    }

    /**
     * Archive names (checked on the file name) get the extract chooser, and everything else is
     * opened directly. This private overload is separate from the public openFile(FileInfo).
     */
    private void openFile(File f) {
        if (FileUtils2.isZip(f.getName())) {
            actionDialogs.showExtractChooser(getContext(), f.getAbsolutePath());
        } else
            FileUtils2.openFile(f, mainActivity, false);
    }

    /**
     * Opens the directory that contains the item, typed as a folder. Example:
     * /sdcard/Download/a.pdf opens /sdcard/Download, named Download. A path with no parent makes
     * getParentFile return null, and the resulting exception is only logged.
     */
    @Override
    public void moveFile(FileInfo item) {
        try {
            File itemFile = new File(item.getPath());
            FileInfo fileInfo = new FileInfo();
            fileInfo.setName(itemFile.getParentFile().getName());
            fileInfo.setPath(itemFile.getParentFile().getAbsolutePath());
            fileInfo.isDirectory = true;
            fileInfo.setType("folder");
            openPathItem(fileInfo);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Shows the item's properties, using the recycle-bin variant while viewing the bin.
     */
    @Override
    public void compressFile(FileInfo item) {
        if ("recycler_bin".equals(navigator.currentType()))
            actionDialogs.showRecycleBinProperties(item, mainActivity);
        else {
            actionDialogs.showFileProperties(item, navigator.currentType(), mainActivity);
        }
    }

    /**
     * Copies the given items to the app clipboard, switches the activity's menu icon state off and
     * reloads, which also ends any selection. When the adapter has no selected paths, the first
     * item is read, so an empty list throws here.
     */
    @Override
    public void moveFiles(List<FileInfo> selectedItems) {
        if (adapter != null) {
            ArrayList<String> selectedPaths = adapter.getSelectedPaths();
            if (adapter.getSelectedPaths().isEmpty()) {
                selectedPaths.add(selectedItems.get(0).getPath());
            }
            mainActivity.setMenuIconState(false);
            ClipboardHelper.copyFileList(getContext(), selectedItems, null);
            onPathChanged();
        }
    }

    /**
     * Pastes the clipboard list into the current folder, with the current type as the action
     * argument. The clipboard is cleared straight after the operation starts, so each copy can be
     * pasted only once.
     */
    @Override
    public void compressFiles(List<FileInfo> selectedItems) {
        List<FileInfo> listFiles = ClipboardHelper.getCopiedFileList(getContext());
        startCopyMove(listFiles, navigator.currentFolder().getPath(), navigator.currentType());
        ClipboardHelper.clearClipboard(mainActivity);
    }

    /**
     * Opens the copy/move dialog for the items. It differs from deleteFiles only in the true flag.
     */
    @Override
    public void selectFiles(List<FileInfo> selectedItems) {
        actionDialogs.showCopyMoveDialog(getContext(), selectedItems, true, navigator.currentType());
    }

    @Override
    public void deleteFiles(List<FileInfo> selectedItems) {
        // Same dialog as selectFiles with the flag false.
        actionDialogs.showCopyMoveDialog(getContext(), selectedItems, false, navigator.currentType());
    }

    /**
     * Shares the items' paths when there are any, then reloads in every case, which also ends the
     * selection.
     */
    @Override
    public void showFilesDetails(List<FileInfo> selectedItems) {
        ArrayList<String> paths = new ArrayList<>();
        for (FileInfo f : selectedItems) {
            paths.add(f.getPath());
        }

        if (!paths.isEmpty()) {
            FileUtils2.shareFiles(getContext(), paths);
        }
        onPathChanged();
    }

    @Override
    public void selectFile(FileInfo item) {
        // Offers the extract chooser for the item's path.
        actionDialogs.showExtractChooser(getContext(), item.getPath());
    }

    /**
     * Opens the zip dialog named after the first item, with the current folder as destination. A
     * non-null but empty list throws on get(0).
     */
    @Override
    public void openFiles(List<FileInfo> selectedItems) {
        if (selectedItems != null) {
            actionDialogs.showZipDialog(getContext(), selectedItems, selectedItems.get(0).getName(), navigator.currentFolder().getPath());
        }
    }

    /**
     * Only regular files are sent. Directories are dropped. If every item is a directory, no
     * service is started and no reload happens.
     */
    @Override
    public void favoriteFiles(List<FileInfo> selectedItems) {
        ArrayList<String> paths = new ArrayList<>();
        for (FileInfo f : selectedItems) {
            if (!new File(f.getPath()).isDirectory()) {
                paths.add(f.getPath());

            }
        }
        if (paths.size() != 0) {
            // Starts the transfer service with action "send_start" and the file paths under
            // "send_paths".
            Intent intent = new Intent(mainActivity, SendAnyWhereService.class);
            intent.setAction("send_start");
            intent.putStringArrayListExtra("send_paths", paths);
            mainActivity.startService(intent);
            onPathChanged();
        }
    }

    /**
     * Asks for a receive key and starts a download into the current folder. The input callback
     * does nothing, so the key is read from the dialog's edit text when the positive button is
     * pressed.
     */
    @Override
    public void onFileLongClick(View view, FileInfo item) {
        new MaterialDialog.Builder(getActivity())
                .content(R.string.message_sendanywhere_key)
                .inputType(1)
                .input(getString(R.string.hint_input_sendanywhere_key), "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                    }
                })
                .positiveText(getString(R.string.txt_download))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Starts empty when the dialog has no edit text, which leads to the "input
                        // required" toast below. Surrounding spaces are trimmed.
                        String key = "";
                        if (dialog.getInputEditText() != null) {
                            key = dialog.getInputEditText().getText().toString().trim();
                        }

                        if (!key.isEmpty()) {
                            String receivePath = navigator.currentFolder().getPath();

                            // Receiving into external storage needs the SD-card grant first.
                            // Without it, a toast is shown and no service is started.
                            if (FileUtils2.isInExternalStorage(getActivity(), receivePath)) {
                                if (!FileOperations.hasSdCardPermission(getActivity())) {
                                    ToastHelper.show(getActivity(), getString(R.string.message_need_sdcard_access_permission));
                                    return;
                                }
                            }
                            // Starts the transfer service with action "receive_start" and the key
                            // and destination path as extras.
                            Intent intent = new Intent(getActivity(), SendAnyWhereService.class);
                            intent.setAction("receive_start");
                            intent.putExtra("receive_key", key);
                            intent.putExtra("receive_path", receivePath);
                            getActivity().startService(intent);

                        } else {
                            ToastHelper.show(getActivity(), getString(R.string.message_input_receive));
                        }
                    }
                })
                .build()
                .show();
    }

    @Override
    public void clearSelection() {
        // Stores true under KEY_APP_IS_UNLOCKED before the settings screen opens. onActivityResult
        // sets the same flag.
        Prefs.put(mainActivity, "KEY_APP_IS_UNLOCKED", true);
        mainActivity.startActivity(new Intent(mainActivity, SettingActivity.class));
    }

    @Override
    public void deleteFile(FileInfo item) {
        // An item present in the adapter has its selection toggled. Otherwise (index -1) the
        // adapter just enters selection mode.
        if (adapter != null) {
            boolean isSelectionMode = adapter.indexOfItem(item) != -1;
            if (isSelectionMode) {
                int position = adapter.indexOfItem(item);
                adapter.toggleSelection(position);
            } else {
                adapter.enterSelectionMode();
            }
        }
        mainActivity.invalidateOptionsMenu();
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public void showDetails(final FileInfo info) {
        // Runs setAsWallpaper on the thread pool with the progress bar visible. On completion it
        // clears the selection, hides the bar and shows the success toast on the UI thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return setWallpaperInBackground(params);
            }

            @Override
            protected void onPostExecute(Void unused) {
                onWallpaperSet(unused);
            }

            @Override
            protected void onPreExecute() {
                progressBar.setVisibility(View.VISIBLE);
                super.onPreExecute();
            }

            protected Void setWallpaperInBackground(Void[] params) {
                actionDialogs.setAsWallpaper(mainActivity, info);
                return null;
            }

            protected void onWallpaperSet(Void unused) {
                // Clears the selection and ends the action mode once the work is done.
                selectAll();
                progressBar.setVisibility(View.GONE);
                ToastHelper.show(mainActivity, mainActivity.getString(R.string.lbl_set_wallpaper_successfully));
                super.onPostExecute(unused);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void openFile(FileInfo item) {
        // Creates a home-screen shortcut only when the helper allows it for the path, then clears
        // the selection. Otherwise it does nothing.
        if (FileShortcutHelper.canCreateShortcut(mainActivity, item.getPath())) {
            FileShortcutHelper.createShortcut(mainActivity, item.getPath(), actionDialogs);
            selectAll();
        }
    }

    /**
     * Clears the adapter's selection, ends any action mode and refreshes the menu. It is used
     * after an action completes to leave selection.
     */
    @Override
    public void selectAll() {
        adapter.clearSelection();
        if (actionMode != null) {
            actionMode.finish();
        }
        mainActivity.invalidateOptionsMenu();
    }

    @Override
    public void favoriteFile(FileInfo item) {
        FileBookMark bookMark = new FileBookMark();

        bookMark.setName(item.getName());
        bookMark.setPathFile(item.getPath());
        // Adds the item to favorites through the application-wide helper obtained in onCreateView.
        favoriteHelper.add(item);
    }

    /**
     * Removes the items from favorites. The list is reloaded only while favorites are shown (type
     * compared case-insensitively), and a toast follows either way.
     */
    @Override
    public void unselectFiles(List<FileInfo> selectedItems) {
        favoriteHelper.removeAll(selectedItems);
        if (navigator.currentType().equalsIgnoreCase("favorite"))
            onPathChanged();
        ToastHelper.show(getContext(), getString(R.string.msg_remove_favorite_success));
    }

    @Override
    public boolean isFileSelected(FileInfo item) {
        // True when the item's path is bookmarked in favorites.
        return favoriteHelper.isBookmarked(item.getPath());
    }

    @Override
    public void hideFiles(List<FileInfo> selectedItems) {
        // Restores the items from the recycle bin, then reloads so they leave the bin list.
        recycleBinManager.restoreItems(selectedItems);
        onPathChanged();
    }

    /**
     * On API 21 and later, a stored tree URI lets the pending file action run. Without one, the
     * intro is shown, and finishing it opens the folder-tree picker. Below API 21 nothing happens.
     */
    @Override
    public void reload() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String uri = Prefs.getString(getContext(), "TREE_URI", "");
            if (!uri.isEmpty()) {
                if (actionDialogs != null) {
                    actionDialogs.runPendingAction(getContext());
                }
            } else
                showIntroduction();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("appdev", "onActivityResult");
        // Set for every result, before the request code is checked.
        Prefs.put(getContext(), "KEY_APP_IS_UNLOCKED", true);
        if (requestCode == 1008 && resultCode == Activity.RESULT_OK) {
            onPathChanged();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 1006 is the code used when showIntroduction launches the document-tree picker. The
            // chosen tree must be a tree URI that can be written to.
            if (requestCode == 1006 && resultCode == Activity.RESULT_OK) {
                Uri treeUri = intent.getData();
                assert treeUri != null;
                Logger.info("Handle treeUri : " + treeUri.toString());
                if (FileOperations.isTreeUri(treeUri.toString()) && FileUtils2.canWriteToTree(getActivity(), treeUri)) {
                    // Taking a persistable read/write grant keeps access to the tree after the app
                    // restarts. After that, the action that was waiting for access runs.
                    getContext().grantUriPermission(getContext().getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContext().getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    if (actionDialogs != null)
                        actionDialogs.runPendingAction(getContext());
                } else {
                    ToastHelper.show(getContext(), getContext().getString(R.string.txt_alert_choose_root_sdcard));

                }
                // Selection mode is left whether or not the chosen tree was accepted.
                if (adapter != null)
                    adapter.setSelectionMode(false);
            }

            if (requestCode == 1023 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ToastHelper.show(mainActivity, getString(R.string.msg_set_permission_ring_tone));
            }
        }
    }

    public void onStorageDenied() {
    }

    /**
     * Delegates the copy or move of the items into destPath to the action dialogs, with this
     * fragment's context.
     */
    public void startCopyMove(List<FileInfo> selectedItems, String destPath, String action) {
        actionDialogs.startCopyMove(getContext(), selectedItems, destPath, action);
    }

    /**
     * A non-null source opens the recycle-bin delete dialog, and null opens the plain delete
     * dialog.
     */
    public void showFileAction(List<FileInfo> selectedItems, String sourcePath) {
        if (sourcePath != null) {
            actionDialogs.showRecycleDeleteDialog(getContext(), selectedItems, sourcePath);
        } else {
            actionDialogs.showDeleteDialog(getContext(), selectedItems);
        }
    }

    /**
     * Shows the full-screen intro over the activity. Back is disabled until it finishes, and
     * finishing it opens the tree picker with code 1006.
     */
    private void showIntroduction() {
        // Detaches the view from any earlier parent first, because adding a view that already has
        // a parent throws IllegalStateException.
        if (introView != null &&
                introView.getParent() != null)
            ((ViewGroup) introView.getParent()).removeView(introView);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The first call creates the view. Later calls re-add the existing view and call show on
        // it.
        if (introView == null) {
            introView = new IntroView(getContext());
            ((Activity) getContext()).addContentView(introView, layoutParams);
        } else {
            ((Activity) getContext()).addContentView(introView, layoutParams);
            introView.show();
        }

        IntroView.IntroListener introListener = new IntroView.IntroListener() {
            @Override
            public void onIntroFinished() {
                // Finishing the intro re-enables back, removes and drops the view, then launches
                // the picker. If the launch throws, the error is ignored and nothing is shown.
                mainActivity.backDisabled = false;
                ((ViewGroup) introView.getParent()).removeView(introView);
                introView = null;
                try {
                    if (getContext() instanceof Activity &&
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 1006);
                    }
                } catch (Exception e) {
                    // ignored
                }
            }
        };
        introView.setIntroductionListener(introListener);
        mainActivity.backDisabled = true;
    }

    /**
     * Opens the extracted folder as a plain folder only if it exists. Otherwise the broadcast is
     * ignored.
     */
    private void openExtractedFolder(String path) {
        File folder = new File(path);
        if (folder.exists()) {
            FileInfo info = new FileInfo(folder.getAbsolutePath(), folder.getName());
            info.setType("folder");
            openPathItem(info);
        }
    }

    /**
     * The reload is delayed 200 ms, while the selection is cleared and the action mode ended
     * immediately. Each call posts its own reload, so three calls within the delay load the
     * location three times.
     */
    @Override
    public void onPathChanged() {
        Logger.debug("");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                navigator.reload();
            }
        }, 200);
        if (adapter.isSelectionMode()) {
            adapter.clearSelection();
        }
        if (actionMode != null) {
            actionMode.finish();
        }
    }
}
