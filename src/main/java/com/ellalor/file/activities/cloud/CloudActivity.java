/*
 * Lists the connected cloud storage accounts and lets the user add one, log out of one, clear its
 * cache, remove it, or open it. An AccountPresenter loads and stores the accounts and calls back
 * into this activity through onAccountsLoaded and onAccountAdded. A CloudController connects and
 * syncs accounts, and the activity forwards activity results and permission results to it. The
 * accounts field holds the list last delivered by the presenter, and every position-based action
 * indexes into it. Going back, using the home arrow, or opening an account first stores
 * KEY_APP_IS_UNLOCKED as true in Prefs.
 */
package com.ellalor.file.activities.cloud;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ellalor.file.activities.base.BaseActivity;
import com.ellalor.file.activities.cloud.adapter.AccountAdapter;
import com.ellalor.file.activities.cloud.presenter.AccountPresenter;
import com.ellalor.file.controller.ClearCacheTask;
import com.ellalor.file.controller.CloudController;
import com.ellalor.file.controller.CloudOperations;
import com.ellalor.file.filemanager.listener.OnItemLongClickListener;
import com.ellalor.file.models.UserAccount;
import com.ellalor.file.util.AdHelper;
import com.ellalor.file.util.AdHolder;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.util.TextHelper;
import com.ellalor.file.v2.R;
import com.common.Logger;
import com.common.Prefs;
import com.common.ToastHelper;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Screen Cloud Manager
 */

public class CloudActivity extends BaseActivity implements View.OnClickListener, CloudAccountView, OnItemLongClickListener {

    private Context context;
    private View backButton;
    private ListView accountListView;
    private ImageView addCloudButton;
    /**
     * Built on the first showCloudDialog call and reused after that; onDestroy dismisses it if it
     * is showing.
     */
    private Dialog accountDialog;
    private AccountPresenter accountPresenter;
    private AccountAdapter accountAdapter;
    private LinearLayout addCloudLayout;
    /**
     * Set only in onAccountsLoaded, where the adapter is built from this same list, so adapter
     * positions index it directly.
     */
    private List<UserAccount> accounts;
    /**
     * Holds the most recent account popup so that onStop can dismiss it.
     */
    private PopupMenu popupMenu;
    /**
     * Typed as the CloudOperations interface but built as a CloudController in onCreate, with this
     * activity passed as its view.
     */
    private CloudOperations cloudController;
    private LinearLayout adsLayout;
    /**
     * A new dialog is built each time a logout confirmation is shown.
     */
    private AlertDialog logoutDialog;
    private ImageView addCenterButton;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_drive);
        context = getActivity();
        // The views must be bound before loadAccounts, because onAccountsLoaded changes the
        // visibility of accountListView and addCloudLayout.
        lockApp();
        initAds();
        accountPresenter = new AccountPresenter(getActivity());
        // Attaching the view before loading gives the presenter somewhere to deliver its
        // callbacks.
        accountPresenter.attachView(this);
        accountPresenter.loadAccounts();
        cloudController = new CloudController(getActivity(), this, null);
        setClickListeners();
    }

    /**
     * Binds the list, the empty-state layout, both add buttons, the back button and the ads
     * container, then installs the toolbar as the action bar with an up arrow and the cloud drive
     * title.
     */
    private void lockApp() {
        backButton = findViewById(R.id.btn_back_cloud);
        accountListView = (ListView) findViewById(R.id.lv_account_cloud);
        adsLayout = (LinearLayout) findViewById(R.id.ll_ads_container);
        addCloudLayout = (LinearLayout) findViewById(R.id.ll_add_cloud);
        addCloudButton = (ImageView) findViewById(R.id.iv_add_cloud);
        addCenterButton = (ImageView) findViewById(R.id.iv_add_center_cloud);
        Toolbar tool_bar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(tool_bar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.txt_cloud_drive);
    }

    /**
     * Puts the shared AdHolder.banner into this screen's ads container. It runs on every onResume
     * because DetailsCloudActivity attaches the same banner to its own container.
     */
    private void popBackStackToRoot() {
        AdHelper.attachBanner(adsLayout, AdHolder.banner);
    }

    /**
     * Creates the shared banner only while AdHolder.banner is null and the network is available.
     * If it stays null, null is what reaches attachBanner.
     */
    private void initAds() {
        if (AdHolder.banner == null && FileUtils2.isNetworkAvailable(context)) {
            AdHolder.banner = AdHelper.createBannerShowOnLoad(getApplicationContext());
        }
    }

    /**
     * Each time the screen returns to the foreground, the banner is reattached and stopSync is
     * called before the superclass resume.
     */
    @Override protected void onResume() {
        popBackStackToRoot();
        if (cloudController != null) {
            cloudController.stopSync();
        }
        super.onResume();
    }

    @Override protected void onStop() {
        dismissPopup();
        super.onStop();
    }

    /**
     * Any exception thrown by dismiss is swallowed, so onStop still reaches the superclass call.
     */
    private void dismissPopup() {
        if (popupMenu != null) {
            try {
                popupMenu.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    private void setClickListeners() {
        addCloudButton.setOnClickListener(this);
        addCenterButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    /**
     * Does nothing while the provider picker is already showing.
     */
    private void showCloudDialog() {
        if (accountDialog == null || !accountDialog.isShowing()) {
            if (accountDialog == null) {
                accountDialog = new Dialog(CloudActivity.this);
                accountDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.dialog_account_cloud, null);
                // A window feature must be requested before content is set, so FEATURE_NO_TITLE
                // comes before setContentView.
                accountDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                accountDialog.setContentView(view);
            }
            LinearLayout googleDriveLayout = (LinearLayout) accountDialog.findViewById(R.id.ll_google_clound);
            LinearLayout dropboxLayout = (LinearLayout) accountDialog.findViewById(R.id.ll_dropbox_cloud);
            LinearLayout oneDriveLayout = (LinearLayout) accountDialog.findViewById(R.id.ll_one_drive_cloud);
            LinearLayout boxLayout = (LinearLayout) accountDialog.findViewById(R.id.ll_box_cloud);
            // The listeners are set again on every show, and all four rows are routed to onClick.
            googleDriveLayout.setOnClickListener(this);
            dropboxLayout.setOnClickListener(this);
            oneDriveLayout.setOnClickListener(this);
            boxLayout.setOnClickListener(this);
            // The ll_dropbox_cloud row is shown only on API level 19 and above.
            if (Build.VERSION.SDK_INT >= 19) {
                dropboxLayout.setVisibility(View.VISIBLE);
            } else {
                dropboxLayout.setVisibility(View.GONE);
            }
            accountDialog.show();
        }
    }

    /**
     * The message is the type's display name from TextHelper followed by the confirm text. The
     * negative button performs the logout and then closes the picker; the positive button only
     * cancels.
     */
    public void showLogoutConfirm(final String accountType) {
        if (logoutDialog == null || !logoutDialog.isShowing()) {
            logoutDialog = new AlertDialog.Builder(context)
                    .setMessage(String
                            .format("%s " + context.getString(R.string.lbl_confirm_logout_cloud_exist), TextHelper.getCloudTypeName(context, accountType)))
                    .setNegativeButton(context.getString(R.string.txt_logout), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            logoutAccount(accountType);
                            accountDialog.dismiss();
                        }
                    }).setPositiveButton(context.getString(R.string.cancel), null).create();
            logoutDialog.show();
        }
    }

    /**
     * For ONE_DRIVE and BOX, both branches run the same steps: sync gets an AuthCallback, and the
     * stored account is deleted and connect is called only after onAuthorized. onCancelled shows a
     * failure toast and keeps the account.
     */
    private void logoutAccount(final String accountType) {
        if (cloudController != null) {
            if (accountType.equals("ONE_DRIVE")) {
                cloudController.sync(accountType, new CloudController.AuthCallback() {
                    @Override public void onAuthorized() {
                        accountPresenter.deleteAccount(accountType);
                        cloudController.connect(accountType);
                    }

                    @Override public void onCancelled() {
                        ToastHelper.showToast(context, context.getString(R.string.lbl_logout_failed));
                    }
                });
            } else if (accountType.equals("BOX")) {
                cloudController.sync(accountType, new CloudController.AuthCallback() {
                    @Override public void onAuthorized() {
                        accountPresenter.deleteAccount(accountType);
                        cloudController.connect(accountType);
                    }

                    @Override public void onCancelled() {
                        ToastHelper.showToast(context, context.getString(R.string.lbl_logout_failed));
                    }
                });
            } else {
                // For any other type, the account is deleted at once, then synced with a null
                // callback, then connect is called.
                accountPresenter.deleteAccount(accountType);
                cloudController.sync(accountType, null);
                cloudController.connect(accountType);
            }
        }
    }

    /**
     * Both add buttons open the picker. Each provider row first checks the network. If an account
     * of that type is already stored, the row offers a logout; otherwise it connects a new account
     * and closes the picker.
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back_cloud:
                // Stores the unlock flag before closing, as every other exit from this screen
                // does.
                Prefs.put(CloudActivity.this, "KEY_APP_IS_UNLOCKED", true);
                finish();
                break;
            case R.id.iv_add_cloud:
                showCloudDialog();
                break;
            case R.id.iv_add_center_cloud:
                showCloudDialog();
                break;
            case R.id.ll_google_clound:
                if (!FileUtils2.isNetworkAvailable(context)) {
                    ToastHelper.showToast(context, context.getString(R.string.txt_network_not_found));
                    // Breaking here skips dismiss, so the picker stays open and the user can retry
                    // once online.
                    break;
                }
                if (accountPresenter.hasAccount("GOOGLE_DRIVE")) {
                    showLogoutConfirm("GOOGLE_DRIVE");
                } else {
                    if (cloudController != null) {
                        cloudController.connect("GOOGLE_DRIVE");
                    }
                    accountDialog.dismiss();
                }
                break;
            case R.id.ll_dropbox_cloud:
                if (!FileUtils2.isNetworkAvailable(context)) {
                    ToastHelper.showToast(context, context.getString(R.string.txt_network_not_found));
                    break;
                }
                if (accountPresenter.hasAccount("DROPBOX")) {
                    showLogoutConfirm("DROPBOX");
                } else {
                    if (cloudController != null) {
                        cloudController.connect("DROPBOX");
                    }
                    accountDialog.dismiss();
                }
                break;
            case R.id.ll_one_drive_cloud:
                if (!FileUtils2.isNetworkAvailable(context)) {
                    ToastHelper.showToast(context, context.getString(R.string.txt_network_not_found));
                    break;
                }
                if (accountPresenter.hasAccount("ONE_DRIVE")) {
                    showLogoutConfirm("ONE_DRIVE");
                } else {
                    if (cloudController != null) {
                        cloudController.connect("ONE_DRIVE");
                    }
                    accountDialog.dismiss();
                }
                break;
            case R.id.ll_box_cloud:
                if (!FileUtils2.isNetworkAvailable(context)) {
                    ToastHelper.showToast(context, context.getString(R.string.txt_network_not_found));
                    break;
                }
                if (accountPresenter.hasAccount("BOX")) {
                    showLogoutConfirm("BOX");
                } else {
                    if (cloudController != null) {
                        cloudController.connect("BOX");
                    }
                    accountDialog.dismiss();
                }
                break;
        }
    }

    /**
     * menu_add opens the picker, and the home arrow finishes the screen like the back button. The
     * superclass is still called for every item, and its result is returned.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add:
                showCloudDialog();
                break;
            case android.R.id.home:
                Prefs.put(CloudActivity.this, "KEY_APP_IS_UNLOCKED", true);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cloud_manager, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Request 1010 reconnects GOOGLE_DRIVE only on RESULT_OK. Request 1000 passes its data to
     * handleResult whatever the result code, so a cancelled result reaches it too.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1010:
                if (resultCode == RESULT_OK) {
                    cloudController.connect("GOOGLE_DRIVE");
                }
                break;
            case 1000:
                cloudController.handleResult("GOOGLE_DRIVE", data);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Every permission result is forwarded to the controller before the superclass handles it.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (cloudController != null) {
            cloudController.handlePermissionResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Showing dialogs are dismissed so that they do not outlive the activity window, and then this
     * view is detached from the presenter.
     */
    @Override protected void onDestroy() {
        if (logoutDialog != null && logoutDialog.isShowing()) {
            logoutDialog.dismiss();
        }
        if (accountDialog != null && accountDialog.isShowing()) {
            accountDialog.dismiss();
        }
        accountPresenter.detachView();
        super.onDestroy();
    }

    /**
     * The clicked view decides the action: the row opens the details screen and the menu icon
     * opens the action popup. The position must index the list last passed to onAccountsLoaded.
     */
    @Override public void onItemLongClick(View view, int position) {
        switch (view.getId()) {
            case R.id.view_item_account:
                // Opening an account needs the network. When offline, an info dialog is shown and
                // nothing opens.
                if (!FileUtils2.isNetworkAvailable(getActivity())) {
                    FileUtils2.showInfoDialog(getActivity(), getActivity().getString(R.string.txt_network_not_found));
                    return;
                }
                String accountType = accounts.get(position).type;
                String accountName = accounts.get(position).name;
                // The type and name go under the keys that DetailsCloudActivity reads to choose
                // its fragment and its toolbar title.
                Intent intent = new Intent(this, DetailsCloudActivity.class);
                Prefs.put(CloudActivity.this, "KEY_APP_IS_UNLOCKED", true);
                intent.putExtra("KEY_TITLE_CLOUD", accountType);
                intent.putExtra("KEY_NAME_CLOUD", accountName);
                startActivity(intent);
                break;
            case R.id.iv_menu_cloud:
                showAccountMenu(position, view.findViewById(R.id.iv_menu_cloud));
                break;
        }
    }

    /**
     * Builds a new white-themed popup on each call and replaces popupMenu, so onStop dismisses
     * only the latest popup.
     */
    @SuppressLint("RestrictedApi") private void showAccountMenu(final int position, View view) {
        Context wrapper = new ContextThemeWrapper(CloudActivity.this, R.style.PopupMenuWhite);
        popupMenu = new PopupMenu(wrapper, view);
        try {
            // Force the popup menu to show item icons
            Field mPopup = popupMenu.getClass().getDeclaredField("mPopup");
            mPopup.setAccessible(true);
            MenuPopupHelper menuPopupHelper = (MenuPopupHelper) mPopup.get(popupMenu);
            menuPopupHelper.setForceShowIcon(true);
        } catch (Exception e) {
            Logger.logException(e);
        }
        popupMenu.getMenuInflater().inflate(R.menu.menu_cloud_account_action, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The popup is closed first. position is the row index captured when this popup
                // was built.
                popupMenu.dismiss();
                switch (menuItem.getItemId()) {
                    case R.id.clear_cache_cloud:
                        // Cache clearing runs as a ClearCacheTask on the account type.
                        new ClearCacheTask(CloudActivity.this).execute(accounts.get(position).type);
                        break;
                    case R.id.delete_cloud:
                        if (!FileUtils2.isNetworkAvailable(context)) {
                            ToastHelper.showToast(context, context.getString(R.string.txt_network_not_found));
                            return true;
                        }
                        // removeAccount syncs the type with a null callback, and then the
                        // presenter drops the row at the same position. This relies on accounts
                        // still matching the list on screen.
                        removeAccount(accounts.get(position).type);
                        accountPresenter.removeAccountAt(position);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * A null or empty list hides the list and shows addCloudLayout; otherwise the reverse. A new
     * adapter is created on every call, even for null, with this activity as its long-click
     * listener.
     */
    @Override public void onAccountsLoaded(List<UserAccount> accounts) {
        this.accounts = accounts;
        if (accounts == null || accounts.size() == 0) {
            accountListView.setVisibility(View.GONE);
            addCloudLayout.setVisibility(View.VISIBLE);
        } else {
            accountListView.setVisibility(View.VISIBLE);
            addCloudLayout.setVisibility(View.GONE);
        }
        accountAdapter = new AccountAdapter(context, R.layout.item_list_account, accounts, this);
        accountListView.setAdapter(accountAdapter);
    }

    /**
     * Only syncs the type with a null callback. The stored record is removed by the caller through
     * removeAccountAt.
     */
    public void removeAccount(final String accountType) {
        Logger.debug("account_type: " + accountType);
        if (cloudController != null) {
            cloudController.sync(accountType, null);
        }
    }

    /**
     * The progress indicator is always dismissed. A null account saves nothing; otherwise the
     * account is saved and the list is reloaded.
     */
    @Override public void onAccountAdded(UserAccount account) {
        FileUtils2.dismissProgress();
        if (account != null) {
            Logger.debug("account_type: " + account.type);
            accountPresenter.saveAccount(account);
            accountPresenter.reloadAccounts();
        }
    }

    /**
     * Only logs; the empty state is shown by onAccountsLoaded.
     */
    @Override public void onAccountsEmpty() {
        Logger.debug("");
    }
}
