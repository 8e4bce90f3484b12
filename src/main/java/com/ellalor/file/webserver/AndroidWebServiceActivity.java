/*
 * Drives the PC transfer screen, where one card starts or stops the web service and the layout
 * switches between connection steps and the server address. While resumed, the screen binds to
 * AndroidWebService to read its flag and address, and it listens for the service's start and stop
 * broadcasts; both links are dropped in onPause. A Wi-Fi receiver, kept from onCreate to
 * onDestroy, refreshes the address. An "event_request_sdcard" broadcast shows an intro overlay,
 * and when the intro finishes the document-tree picker opens and the chosen SD card tree URI is
 * kept with persisted permissions.
 */
package com.ellalor.file.webserver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellalor.file.activities.base.BaseActivity;
import com.ellalor.file.activities.main.intro.IntroView;
import com.ellalor.file.controller.fileops.FileOperations;
import com.ellalor.file.util.AdHelper;
import com.ellalor.file.util.AdHolder;
import com.ellalor.file.v2.R;
import com.common.Prefs;
import com.common.ToastHelper;

public class AndroidWebServiceActivity extends BaseActivity {
    private View rootView;
    private CardView startStopCard;
    private TextView startStopLabel;
    private LinearLayout stepByConnectLayout, ipAddressLayout, bannerLayout;
    private TextView ipAddressText;
    /**
     * Usable only while serviceBound is true. It is set in onServiceConnected, and every reader
     * checks the flag first.
     */
    AndroidWebService service;
    boolean serviceBound = false;
    private Toolbar toolbar;
    /**
     * Registered in onResume with intentFilter, so the layout only follows the service's
     * broadcasts while the screen is in front.
     */
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action)
            {
                case "event_start":
                    showRunningState();
                    break;
                case "event_stop":
                    showStoppedState();
                    break;
                case "event_request_sdcard":
                    showIntro();
                    break;
            }
        }
    };

    private IntentFilter intentFilter;

    View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks that come before the service connects, or after onPause, do nothing.
            if (serviceBound)
            {
                // check if wifi is available
                if (service.isWifiAvailable())
                {
                    if (!service.running)
                    {
                        Intent intent = new Intent(AndroidWebServiceActivity.this,
                                                                        AndroidWebService.class);
                        intent.setAction("action_start");
                        startService(intent);
                    }
                    else
                    {
                        Intent intent = new Intent(AndroidWebServiceActivity.this,
                                                                        AndroidWebService.class);
                        intent.setAction("action_stop");
                        startService(intent);
                    }
                }
                else
                {
                    // Without Wi-Fi the server is neither started nor stopped; only the message
                    // appears.
                    Snackbar.make(rootView, getString(R.string.wifi_message), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_control);

        rootView = findViewById(R.id.root_view);
        startStopCard = (CardView) findViewById(R.id.btn_start_stop);
        startStopLabel = (TextView) findViewById(R.id.tv_btn_start_stop);
        startStopCard.setOnClickListener(toggleClickListener);

        stepByConnectLayout = (LinearLayout)findViewById(R.id.ll_step_by_connect);
        ipAddressLayout = (LinearLayout)findViewById(R.id.ll_show_ip_address);
        ipAddressText = (TextView) findViewById(R.id.tv_ip_address_wifi);
        bannerLayout = (LinearLayout)findViewById(R.id.ll_banner_transfer);

        toolbar = (Toolbar) findViewById(R.id.tool_bar_store);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.txt_pc_file_transfer);

        // serviceBound is still false at this point, so the address text stays unchanged. It is
        // filled in later by showRunningState, or by a Wi-Fi broadcast that arrives while bound.
        updateIpAddress();

        initBanner();

        // Registered once per activity and removed only in onDestroy, unlike statusReceiver, which
        // follows onResume and onPause.
        registerWifiReceiver();

        // Must be built here, before onResume uses it to register statusReceiver.
        intentFilter = new IntentFilter();
        intentFilter.addAction("event_start");
        intentFilter.addAction("event_stop");
        intentFilter.addAction("event_request_sdcard");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        registerReceiver(statusReceiver, intentFilter);
        // BIND_AUTO_CREATE creates the service if needed; binding alone does not start the file
        // server.
        bindService(new Intent(this, AndroidWebService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Undoes the registration and binding from onResume. serviceBound is cleared so no click
        // or update uses the service until the next connection.
        unregisterReceiver(statusReceiver);
        unbindService(serviceConnection);
        serviceBound = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home) {
            // Saves the unlock preference before leaving by the up button; onBackPressed does the
            // same.
            Prefs.put(this, "KEY_APP_IS_UNLOCKED", true);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on connection, so the screen shows a server that was already running before this
     * activity was resumed.
     */
    private void updateServiceState()
    {
        if (serviceBound)
        {
            if (service.running)
            {
                showRunningState();
            }
            else
            {
                showStoppedState();
            }
        }
    }

    private void showRunningState()
    {
        // INVISIBLE keeps the space of the steps layout while the address layout shows.
        // showStoppedState hides the address layout with GONE instead.
        stepByConnectLayout.setVisibility(View.INVISIBLE);
        ipAddressLayout.setVisibility(View.VISIBLE);
        startStopLabel.setText(getString(R.string.cancel));
        startStopCard.setCardBackgroundColor(Color.parseColor("#CE6362"));
        // Refreshes the address every time the service reports it is running.
        updateIpAddress();
    }

    private void showStoppedState()
    {
        stepByConnectLayout.setVisibility(View.VISIBLE);
        ipAddressLayout.setVisibility(View.GONE);
        startStopLabel.setText(getString(R.string.txt_start));
        startStopCard.setCardBackgroundColor(Color.parseColor("#2A8CBD"));
    }

    private void initBanner(){
        AdHelper.attachBanner(bannerLayout, AdHolder.dialogMediumBanner);
    }

    /**
     * Used by onResume and onPause. A disconnect only clears serviceBound, which is checked before
     * every use of service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder iBinder) {
            // The cast holds for the LocalBinder that AndroidWebService.onBind returns, since that
            // is the service bound in onResume.
            AndroidWebService.LocalBinder serviceBinder = (AndroidWebService.LocalBinder) iBinder;
            service = serviceBinder.getService();
            serviceBound = true;

            updateServiceState();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    private void updateIpAddress()
    {
        // Does nothing until the service is bound.
        if (serviceBound && ipAddressText != null)
        {
            ipAddressText.setText(service.getServerAddress());
        }
    }

    private BroadcastReceiver wifiReceiver;
    private void registerWifiReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateIpAddress();
            }
        };
        super.registerReceiver(wifiReceiver, filter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Below Lollipop the result goes straight to the superclass and no tree URI is handled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        switch (requestCode) {
            // 1006 is the request code used when the intro finishes and launches the document-tree
            // picker.
            case 1006:
                if (resultCode == RESULT_OK) {
                    Uri treeUri = intent.getData();

                    // Only a tree URI is accepted. Read and write access is granted and made
                    // persistable so it lasts across restarts, and the URI string is saved under
                    // "TREE_URI".
                    if (FileOperations.isTreeUri(treeUri.toString())) {
                        grantUriPermission(getPackageName(), treeUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContentResolver().takePersistableUriPermission(treeUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        Prefs.put(this, "TREE_URI", treeUri.toString());
                    } else {
                        // Show a toast stating that the chosen directory must be the SD card root
                        ToastHelper.show(this,
                                                        getString(R.string.txt_alert_choose_root_sdcard));
                    }
                }
                break;
        }
        // Results with request codes other than 1006 also reach this call.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    protected IntroView introView;

    /**
     * Called from statusReceiver when an "event_request_sdcard" broadcast arrives.
     */
    private void showIntro() {
        // Remove the current IntroView if it exists
        if(introView != null && introView.getParent() != null) {
            ((ViewGroup)introView.getParent()).removeView(introView);
        }

        // Full-screen params, so the overlay covers the layout set in onCreate.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Create the IntroView if it doesn't already exist
        if(introView == null) {
            introView = new IntroView(this);
            addContentView(introView, params);
        } else {
            // IntroView already exists and we want to reuse it, so reset it back to its fresh state
            addContentView(introView, params);
            introView.show();
        }

        // When the intro finishes, the overlay is removed and introView is set to null, so the
        // next request builds a new one. The picker's result comes back in onActivityResult with
        // code 1006.
        IntroView.IntroListener introListener = new IntroView.IntroListener() {
            @Override
            public void onIntroFinished() {
                // Remove the introduction and let the user pick the SD card root
                introShowing = false;
                ((ViewGroup)introView.getParent()).removeView(introView);
                introView = null;

                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                startActivityForResult(intent, 1006);
            }
        };
        introView.setIntroductionListener(introListener);
        // While this is true, the back button does not leave the activity.
        introShowing = true;
    }

    private boolean introShowing;

    @Override
    public void onBackPressed() {
        // The unlock preference is saved on every back press, even when the intro keeps the user
        // on this screen.
        Prefs.put(this, "KEY_APP_IS_UNLOCKED", true);
        if(!introShowing)
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(wifiReceiver != null) {
            // Unregister the Wifi receiver
            unregisterReceiver(wifiReceiver);
        }
    }
}
