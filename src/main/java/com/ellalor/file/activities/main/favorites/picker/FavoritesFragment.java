/*
 * Shows the picker screen for adding files to favorites inside MainActivity. It builds a
 * FileNavigator over itself and a FavoriteFilesAdapter over the navigator's current files. It then
 * opens the "favorite_pick" root, and the navigator calls back into showLoading, showFiles or
 * showEmptyMessage as loading goes on. Taps on folders open them in the navigator; taps on the
 * more-option view toggle the item's favorite state. While the screen is showing, the drawer is
 * locked, and it is unlocked on pause.
 */
package com.ellalor.file.activities.main.favorites.picker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import com.ellalor.file.activities.browse.FileContentFragmentFactory;
import com.ellalor.file.activities.browse.FileNavigator;
import com.ellalor.file.activities.browse.NavigatorView;
import com.ellalor.file.activities.browse.PathListener;
import com.ellalor.file.activities.main.MainActivity;
import com.ellalor.file.favorite.FavoriteFilesAdapter;
import com.ellalor.file.filemanager.listener.OnItemLongClickListener;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.util.AdHelper;
import com.ellalor.file.util.AdHolder;
import com.ellalor.file.v2.R;

import java.util.List;

public class FavoritesFragment extends Fragment implements PathListener, NavigatorView, OnItemLongClickListener {

    RecyclerView recyclerView;
    ProgressBar progressBar;
    LinearLayout emptyView;
    TextView emptyTitleView;
    FileNavigator adapter;
    FavoriteFilesAdapter listAdapter;
    MainActivity mainActivity;
    RelativeLayout emptyAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the Done item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorite_picker, container, false);
        mainActivity = (MainActivity) getActivity();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list_item);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loading_bar);
        emptyView = (LinearLayout) rootView.findViewById(R.id.empty_view);
        emptyTitleView = (TextView) rootView.findViewById(R.id.empty_title_view);

        emptyAdView = (RelativeLayout) rootView.findViewById(R.id.empty_ad_view);
        // The navigator is kept when the view is recreated, so it survives while the fragment
        // instance lives.
        if (adapter == null)
            adapter = new FileNavigator(getActivity(), this);

        String currentType = adapter.currentType();
        listAdapter = new FavoriteFilesAdapter(getContext(), adapter.currentFiles(), this);
        listAdapter.setGridMode(false);
        listAdapter.setFileType(currentType);
        // Long-press selection is turned off, and taps come through onItemLongClick instead.
        listAdapter.setLongClickEnabled(false);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(listAdapter);
        // Opening the root starts a load whose results arrive through the NavigatorView callbacks
        // below.
        adapter.open(FavoritePickLoader.createAddFileRoot(mainActivity), true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        mainActivity.setCurrentFragment(this);
        mainActivity.lockDrawer();

        // The title follows the folder the navigator currently has open, which on first show is
        // the "add file" root.
        mainActivity.getSupportActionBar().setTitle(adapter.currentFolder().getName());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_favorite_picker, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case (R.id.menu_done):
                // Done simply leaves the picker; favorites are saved as each item is toggled, not
                // here.
                mainActivity.getSupportFragmentManager().popBackStack();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        mainActivity.unlockDrawer();
        mainActivity.isSpecialActivity();
    }

    /**
     * The picker needs no path, refresh or home handling, so these callbacks do nothing.
     */
    @Override
    public void onPathChanged() {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void goHome() {

    }

    @Override
    public FileContentFragmentFactory openPathItem(FileInfo item) {
        return null;
    }

    /**
     * Handles both kinds of tap: the more-option view toggles the favorite, and any other view
     * opens a directory. A tap on a plain file does nothing.
     */
    @Override
    public void onItemLongClick(View v, int position) {
        if (v.getId() == R.id.item_more_option) {
            listAdapter.toggleFavorite(position);
        } else {
            FileInfo item = listAdapter.getItem(position);
            // Setting the type keeps the opened folder under the picker type used for the root.
            item.setType("favorite_pick");
            if (item.isDirectory) {
                adapter.open(item, true);
            }
        }
    }

    @Override
    public void showLoading() {
        recyclerView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showFiles(List<FileInfo> files) {
        recyclerView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.INVISIBLE);
        // The navigator's current type is passed along so the adapter shows the rows for that
        // category.
        listAdapter.setItemsWithType(files, adapter.currentType());
    }

    @Override
    public void appendFiles(List<FileInfo> files) {
    }

    @Override
    public void showEmptyMessage(String message) {
        recyclerView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.VISIBLE);
        emptyTitleView.setText(message);
        RelativeLayout adView = emptyAdView;
        // The banner is attached to the empty view only when the empty message is shown.
        AdHelper.attachBanner(adView, AdHolder.autoShowBanner);
    }

    /**
     * Returns true while the navigator can still move up a level, so back walks up the folders
     * before it closes the fragment.
     */
    @Override
    public boolean onBackPressed() {
        return adapter.goBack();
    }

    @Override
    public void setTitle(String filename) {

    }
}
