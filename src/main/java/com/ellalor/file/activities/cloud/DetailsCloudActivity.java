/*
 * Shows the contents of one cloud account inside a CloudBrowserFragment chosen from the account
 * type passed in the intent. onCreate reads the intent extras first, then creates the fragment and
 * places it in the container. Two broadcast receivers, registered in onCreate and unregistered in
 * onDestroy, pass network changes and refresh requests to that fragment. Back presses, the home
 * arrow and the grid/list toggle are also routed to the fragment, and its handleBack result
 * decides whether the activity may close.
 */
package com.ellalor.file.activities.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.ellalor.file.activities.base.BaseActivity;
import com.ellalor.file.activities.cloud.box.BoxFragment;
import com.ellalor.file.activities.cloud.box.CloudBrowserFragment;
import com.ellalor.file.activities.cloud.box.CloudDropboxFragment;
import com.ellalor.file.activities.cloud.box.CloudOneDriveFragment;
import com.ellalor.file.activities.cloud.box.GoogleDriveFragment;
import com.ellalor.file.util.AdHelper;
import com.ellalor.file.util.AdHolder;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.v2.R;
import com.common.Logger;
import com.common.Prefs;
import com.common.ToastHelper;

public class DetailsCloudActivity extends BaseActivity implements View.OnClickListener {

    private Context context;
    private LinearLayout adsLayout;
    private MenuItem gridViewItem;
    private MenuItem listViewItem;
    /**
     * Stays null if the account type matches none of the four known values. onBackPressed, the
     * home item and refreshReceiver expect it to be set.
     */
    private CloudBrowserFragment contentFragment;
    /**
     * Read from KEY_TITLE_CLOUD. isSpecialActivity calls equals on it, so the launching intent
     * must carry that extra.
     */
    private String accountType;
    private String accountName;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_details);
        context = this;
        // Reads the extras, so it must run before the title is set and before isSpecialActivity,
        // since both use the account fields.
        popBackStackToRoot();
        initAdsLayout();
        lockApp();

        Toolbar tool_bar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tool_bar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(accountName);
        // The two registrations must stay paired with the two unregisterReceiver calls in
        // onDestroy.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(refreshReceiver, new IntentFilter("com.ellalor.file.v2.RECEIVER_REFRESH_LIST_FILE_CLOUD"));
        isSpecialActivity();
        // ready becomes true 100 ms later on the main thread. Until then connectivityReceiver
        // ignores broadcasts, including the sticky connectivity broadcast delivered at
        // registration.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                ready = true;
            }
        }, 100);
    }

    /**
     * Independent if checks map each type string to a request code and a fragment, and only the
     * matching check takes effect. Any exception from replaceFragment is swallowed, leaving the
     * container empty.
     */
    private void isSpecialActivity() {
        if (accountType.equals("GOOGLE_DRIVE")) {
            requestCode = 1002;
            contentFragment = new GoogleDriveFragment(accountName);
        }
        if (accountType.equals("DROPBOX")) {
            requestCode = 1003;
            contentFragment = new CloudDropboxFragment();
        }
        if (accountType.equals("ONE_DRIVE")) {
            requestCode = 1005;
            contentFragment = new CloudOneDriveFragment();
        }
        if (accountType.equals("BOX")) {
            requestCode = 1004;
            contentFragment = new BoxFragment();
        }
        try {
            replaceFragment(R.id.fr_container_details, contentFragment, false);
        } catch (Exception ignored) {
        }
    }

    private void lockApp() {

    }

    /**
     * Copies the account type and name from the launching intent; with no extras, both stay null.
     */
    private void popBackStackToRoot() {
        if (getIntent().getExtras() != null) {
            accountType = getIntent().getExtras().getString("KEY_TITLE_CLOUD");
            accountName = getIntent().getExtras().getString("KEY_NAME_CLOUD");
        }
    }

    /**
     * Only binds the container; loadAds attaches the shared banner on every onResume.
     */
    private void initAdsLayout() {
        adsLayout = (LinearLayout) findViewById(R.id.ll_ads_container_cloud_details);
    }

    private void loadAds() {
        AdHelper.attachBanner(adsLayout, AdHolder.banner);
    }

    /**
     * Stays false until the delayed runnable posted in onCreate runs.
     */
    private boolean ready = false;

    private int requestCode = 0;

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only request 1003, the code isSpecialActivity assigns for DROPBOX, is handled here. An empty
     * or denied result shows a storage-permission toast, and a grant does nothing extra.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1003:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    ToastHelper.showToast(getActivity(), getApplicationContext().getString(R.string.lbl_alert_storage_permission_denied));
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The activity handles back itself only when handleBack returns true; otherwise the fragment
     * has consumed the press.
     */
    @Override public void onBackPressed() {
        Prefs.put(getActivity(), "KEY_APP_IS_UNLOCKED", true);
        if (contentFragment.handleBack())
            super.onBackPressed();
    }

    /**
     * Calls the fragment's onResume directly, then reattaches the shared banner.
     */
    @Override protected void onResume() {
        if (contentFragment != null) {
            contentFragment.onResume();
        }
        loadAds();
        super.onResume();
    }

    @Override protected void onDestroy() {
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override public void onClick(View view) {
        switch (view.getId()) {
        }
    }

    /**
     * Shows only the item for the mode not in use, for example the grid item while in list mode.
     * It needs the items set in onCreateOptionsMenu.
     */
    private void updateViewToggle() {
        if (!isGridView()) {
            gridViewItem.setVisible(true);
            listViewItem.setVisible(false);
        } else {
            gridViewItem.setVisible(false);
            listViewItem.setVisible(true);
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_detail_cloud, menu);
        gridViewItem = menu.findItem(R.id.grid_view);
        listViewItem = menu.findItem(R.id.list_view);
        updateViewToggle();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The home arrow finishes the screen only if handleBack returns true. The toggle flips the
     * stored mode, tells the fragment, and refreshes the menu, then falls through so the
     * superclass also sees the item and its result is returned.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                Logger.debug("press back!");
                Prefs.put(DetailsCloudActivity.this, "KEY_APP_IS_UNLOCKED", true);
                if (contentFragment.handleBack())
                    finish();
                break;
            case R.id.list_view:
            case R.id.grid_view:
                setGridView(!isGridView());
                if (contentFragment != null) {
                    contentFragment.changeViewMode(isGridView());
                }
                updateViewToggle();
                // falls through
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Once ready and a fragment exists, gaining the network calls onPreload, and losing it calls
     * onPostLoad and shows a toast.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (contentFragment != null && ready)
                if (FileUtils2.isNetworkAvailable(context)) {
                    contentFragment.onPreload();
                } else {
                    contentFragment.onPostLoad();
                    ToastHelper.showToast(context, context.getString(R.string.txt_network_not_found));
                }
        }
    };

    /**
     * REFRESH_LIST_FILE passes the whole extras bundle to onRestoreState, and
     * NOTIFY_DATA_SET_CHANGED calls finishSelection. When both keys are present, both run in that
     * order.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                Bundle extras = intent.getExtras();
                if (extras.containsKey("REFRESH_LIST_FILE")) {
                    contentFragment.onRestoreState(extras);
                }
                if (extras.containsKey("NOTIFY_DATA_SET_CHANGED")) {
                    contentFragment.finishSelection();
                }
            }
        }
    };
}
