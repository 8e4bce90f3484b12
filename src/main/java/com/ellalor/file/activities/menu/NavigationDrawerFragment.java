/*
 * Side menu fragment that inflates the drawer layout, sends taps on its rows to MainActivity, and
 * manages a password switch and a recovery email stored in Prefs. Each row tap closes the drawer
 * and hands the tapped view to MainActivity's onNavigationDrawerItemSelected 300 ms later.
 * onResume registers a receiver that reveals the gift row when a gift ad loads, and onPause
 * unregisters it. onResume also reloads the switch state and the email from Prefs. The host must
 * call setUp with its DrawerLayout and Toolbar, since the drawer toggle is created there.
 */
package com.ellalor.file.activities.menu;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellalor.file.AppConfig;
import com.ellalor.file.activities.main.MainActivity;
import com.ellalor.file.util.AdHolder;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.passcode.setup.SetupPasswordActivity;
import com.ellalor.file.v2.R;
import com.common.Logger;
import com.common.Prefs;
import com.common.ToastHelper;

public class NavigationDrawerFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Set by setUp; onClick checks it for null before closing the drawer.
     */
    public DrawerLayout drawerLayout;

    public View drawerView;

    /**
     * Created only in setUp. onOptionsItemSelected uses it without a null check, so setUp has to
     * run before menu items are handled.
     */
    private ActionBarDrawerToggle drawerToggle;

    private View rootView;

    /**
     * Points at the gift row. It is cleared in onDestroyView, which is why the receiver checks it
     * for null.
     */
    private View giftLayout;
    private LinearLayout recoverEmailLayout;
    private TextView emailText;
    private TextView passwordText;
    private SwitchCompat passwordSwitch;

    /**
     * Built on first use and then reused, so the dialog layout is inflated at most once per
     * fragment instance.
     */
    private Dialog recoverDialog;

    /**
     * Registered for the "action_gift_ad_loaded" action while the fragment is resumed. It only
     * shows the gift row and never hides it.
     */
    BroadcastReceiver giftAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (giftLayout != null)
                giftLayout.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Mirrors the ENABLE_PASSWORD preference as read in onResume; the set-password row's listener
     * flips it.
     */
    boolean passwordEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework routes menu item selections to onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        initViews();
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Gift row visibility is recomputed from the ad's loaded state on every resume, overriding
        // what initViews decided.
        if (AdHolder.giftInterstitial != null && AdHolder.giftInterstitial.isLoaded()) {
            giftLayout.setVisibility(View.VISIBLE);
        } else {
            giftLayout.setVisibility(View.GONE);
        }

        IntentFilter giftAdFilter = new IntentFilter();
        giftAdFilter.addAction("action_gift_ad_loaded");
        // Paired with unregisterReceiver in onPause, so the receiver is registered at most once at
        // a time.
        getActivity().registerReceiver(giftAdReceiver, giftAdFilter);

        passwordEnabled = Prefs.getBoolean(getActivity(), "ENABLE_PASSWORD", false);

        // The listener is removed while the stored value is applied. Otherwise setChecked(true)
        // would call onCheckedChanged and launch password setup, and setChecked(false) would
        // rewrite the preference.
        passwordSwitch.setOnCheckedChangeListener(null);
        passwordSwitch.setChecked(passwordEnabled);
        passwordSwitch.setOnCheckedChangeListener(this);


        // An empty saved email hides the label; any other value shows it.
        String email = Prefs.getString(getContext(), "EMAIL_RESTORE", "");
        if (email.isEmpty()) {
            emailText.setVisibility(View.GONE);
        } else {
            emailText.setVisibility(View.VISIBLE);
        }
        emailText.setText(email);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must mirror the registration in onResume, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(giftAdReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets the receiver skip a view that no longer exists.
        giftLayout = null;
    }

    public void initViews() {

        // The version line shows the app_version text plus versionName. If the lookup fails, the
        // error is logged and the layout's default text remains.
        TextView version = (TextView) rootView.findViewById(R.id.tv_version_settings);
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            version.setText(getResources().getString(R.string.app_version) + " " + pInfo.versionName);
        } catch (Exception e) {
            Logger.info(Log.getStackTraceString(e));
        }

        recoverEmailLayout = (LinearLayout) rootView.findViewById(R.id.ll_recover_email);
        emailText = (TextView) rootView.findViewById(R.id.tv_email_settings);

        LinearLayout homeSettingsLayout = (LinearLayout) rootView.findViewById(R.id.ll_home_settings);
        LinearLayout settingsSettingsLayout = (LinearLayout) rootView.findViewById(R.id.ll_settings);

        LinearLayout setPasswordLayout = (LinearLayout) rootView.findViewById(R.id.ll_set_password);

        LinearLayout imagesSettingsLayout = (LinearLayout) rootView.findViewById(R.id.ll_images_settings);
        LinearLayout audioSettingsLayout = (LinearLayout) rootView.findViewById(R.id.ll_audios_settings);
        LinearLayout videosSettingsLayout = (LinearLayout) rootView.findViewById(R.id.ll_videos_settings);
        LinearLayout documentsSettingsLayout = (LinearLayout) rootView.findViewById(R.id.ll_documents_settings);
        LinearLayout appsSettingsLayout = (LinearLayout) rootView.findViewById(R.id.ll_apps_settings);
        LinearLayout downloadSettingsLayout = (LinearLayout) rootView.findViewById(R.id.ll_downloads_settings);
        LinearLayout internalSettingsLayout = (LinearLayout) rootView.findViewById(R.id.ll_internal_settings);
        LinearLayout compressSettingsLayout = (LinearLayout) rootView.findViewById(R.id.ll_compress_settings);
        LinearLayout favoritesSettingsLayout = (LinearLayout) rootView.findViewById(R.id.ll_favorites_settings);
        LinearLayout recycleSettingsLayout = (LinearLayout) rootView.findViewById(R.id.ll_recycle_bin_settings);
        LinearLayout sdcardSettingsLayout = (LinearLayout) rootView.findViewById(R.id.ll_sdcard_settings);
        LinearLayout junkCleanSettingsLayout = (LinearLayout) rootView.findViewById(R.id.ll_junk_clean_settings);
        LinearLayout cloudSettingsLayout = (LinearLayout) rootView.findViewById(R.id.ll_cloud_settings);
        LinearLayout storeSettingsLayout = (LinearLayout) rootView.findViewById(R.id.ll_store_settings);
        LinearLayout pcFileSettingsLayout = (LinearLayout) rootView.findViewById(R.id.ll_PcFile_Settings);

        LinearLayout moreapp_layout = (LinearLayout) rootView.findViewById(R.id.ll_more_app_settings);
        LinearLayout rateapp_layout = (LinearLayout) rootView.findViewById(R.id.ll_rate_app_settings);
        LinearLayout feedback_layout = (LinearLayout) rootView.findViewById(R.id.ll_feedback_settings);
        LinearLayout share_layout = (LinearLayout) rootView.findViewById(R.id.ll_share_settings);
        LinearLayout removeAdsSettingsLayout = (LinearLayout) rootView.findViewById(R.id.ll_remove_ads_settings);
        LinearLayout giftSettingsLayout = (LinearLayout) rootView.findViewById(R.id.ll_gift_settings);

        passwordSwitch = (SwitchCompat) rootView.findViewById(R.id.sw_action_password);
        passwordText = (TextView) rootView.findViewById(R.id.text_set_password);
        passwordText.setSelected(true);

        giftLayout = giftSettingsLayout;

        // Every row goes through onClick, but the set-password row's listener is replaced further
        // down.
        homeSettingsLayout.setOnClickListener(this);
        settingsSettingsLayout.setOnClickListener(this);
        setPasswordLayout.setOnClickListener(this);
        imagesSettingsLayout.setOnClickListener(this);
        audioSettingsLayout.setOnClickListener(this);
        videosSettingsLayout.setOnClickListener(this);
        documentsSettingsLayout.setOnClickListener(this);
        appsSettingsLayout.setOnClickListener(this);
        compressSettingsLayout.setOnClickListener(this);
        favoritesSettingsLayout.setOnClickListener(this);
        recycleSettingsLayout.setOnClickListener(this);
        downloadSettingsLayout.setOnClickListener(this);
        internalSettingsLayout.setOnClickListener(this);
        sdcardSettingsLayout.setOnClickListener(this);
        junkCleanSettingsLayout.setOnClickListener(this);
        cloudSettingsLayout.setOnClickListener(this);
        storeSettingsLayout.setOnClickListener(this);
        pcFileSettingsLayout.setOnClickListener(this);

        moreapp_layout.setOnClickListener(this);
        rateapp_layout.setOnClickListener(this);
        feedback_layout.setOnClickListener(this);
        share_layout.setOnClickListener(this);
        giftSettingsLayout.setOnClickListener(this);
        removeAdsSettingsLayout.setOnClickListener(this);
        recoverEmailLayout.setOnClickListener(this);

        // The SD card row appears only when hasExternalSdCard reports a card.
        if (FileUtils2.hasExternalSdCard(getContext())) {
            sdcardSettingsLayout.setVisibility(View.VISIBLE);
        } else {
            sdcardSettingsLayout.setVisibility(View.GONE);
        }

        // With ads removed, both ad rows are hidden. Without a network, the gift row is hidden as
        // well.
        if (AppConfig.adsRemoved) {
            giftSettingsLayout.setVisibility(View.GONE);
            removeAdsSettingsLayout.setVisibility(View.GONE);
        }

        if (!FileUtils2.isNetworkAvailable(getContext())) {
            giftSettingsLayout.setVisibility(View.GONE);
        }

        // Registering the switch listener here covers the time before the first onResume, which
        // rebinds it.
        passwordSwitch.setOnCheckedChangeListener(this);
        // Replaces the shared listener set above. Tapping this row toggles the switch instead of
        // closing the drawer, and the toggle then reaches onCheckedChanged.
        setPasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEnabled = !passwordSwitch.isChecked();
                passwordSwitch.setChecked(passwordEnabled);
            }
        });
    }

    public void refreshPasswordText() {
        // Invalidates and re-selects the label so it is redrawn with its selected state.
        passwordText.invalidate();
        passwordText.setSelected(true);
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // fragmentId is looked up in the activity's layout, so this must run after the activity
        // has set its content.
        this.drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        this.drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.title_file_manager,
                R.string.title_file_manager) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // The label is refreshed each time the drawer opens, picking up an email saved
                // elsewhere.
                String email = Prefs.getString(getContext(), "EMAIL_RESTORE", "");
                emailText.setText(email);
                super.onDrawerOpened(drawerView);
            }
        };
        this.drawerLayout.addDrawerListener(drawerToggle);
        // Posted so the toggle changes run after the current layout pass. The drawer indicator is
        // turned off, and syncState aligns the toggle with the drawer's open or closed state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets first claim on the item; the default handling runs only if it declines.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(final View v) {
        // The host activity must be MainActivity, or this cast throws ClassCastException.
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
        // Forwarding runs 300 ms after closeDrawer is requested, using the activity captured as
        // final for the Runnable.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mainActivity.onNavigationDrawerItemSelected(v);
            }
        }, 300);

        // The recovery email row is both forwarded to MainActivity and opens its dialog here.
        if (v.getId() == R.id.ll_recover_email) {
            showRecoverEmailDialog();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning the switch on does not write ENABLE_PASSWORD. It marks the app unlocked and
        // starts password setup with request code 1025, and the switch is re-read from Prefs on
        // the next resume. Turning it off clears ENABLE_PASSWORD at once.
        if (isChecked) {
            Prefs.putBoolean(getActivity(), "KEY_APP_IS_UNLOCKED", true);
            Intent setPassIntent = new Intent(getActivity(), SetupPasswordActivity.class);
            setPassIntent.setAction("action_new_password");
            startActivityForResult(setPassIntent, 1025);
        } else {
            Prefs.putBoolean(getContext(), "ENABLE_PASSWORD", false);
        }
    }

    private void showRecoverEmailDialog() {
        if (recoverDialog == null) {
            recoverDialog = new Dialog(getContext());

            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View deleteDialogView = inflater.inflate(
                    R.layout.dialog_recover_email, null);
            recoverDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            // requestFeature has to come before setContentView, since Android rejects window
            // feature requests once content is added.
            recoverDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            recoverDialog.setContentView(deleteDialogView);
        }

        // Views are found and listeners rebound on every show, so the field always starts from the
        // saved email.
        Button btnCancel = (Button) recoverDialog.findViewById(R.id.btn_cancel_recover);
        Button btnLogin = (Button) recoverDialog.findViewById(R.id.btn_change_recover);
        final EditText editText = (EditText) recoverDialog.findViewById(R.id.et_content);

        String oldValue = Prefs.getString(getActivity(), "EMAIL_RESTORE", "");
        editText.setText(oldValue);
        // Places the cursor after the last character of the loaded value.
        editText.setSelection(oldValue.length());

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recoverDialog.dismiss();
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed. An empty or malformed value shows a toast and returns, leaving
                // the dialog open and Prefs unchanged.
                String value = editText.getText().toString().trim();
                if (value.isEmpty()) {
                    ToastHelper.showToast(getActivity(), getString(R.string.msg_enter_email));
                    return;
                }
                if (!ToastHelper.isValidEmail(value)) {
                    ToastHelper.showToast(getContext(), getString(R.string.msg_email_incorrect_format));
                    return;
                }

                // A valid value is saved, the dialog closed, and the drawer label updated and
                // shown without waiting for the next resume.
                Prefs.putString(getContext(), "EMAIL_RESTORE", value);
                recoverDialog.dismiss();
                emailText.setText(value);
                emailText.setVisibility(View.VISIBLE);
            }
        });

        recoverDialog.show();
    }

}
