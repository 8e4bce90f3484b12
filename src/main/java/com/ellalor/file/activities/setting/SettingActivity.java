/*
 * Hosts the settings screen. onCreate inflates the layout, makes the toolbar the action bar with
 * an Up arrow, and puts a new SettingsFragment into the container. onResume attaches the banner ad
 * each time the screen comes back to the foreground. Both exits, Up and Back, write true to the
 * "KEY_APP_IS_UNLOCKED" preference before leaving.
 */
package com.ellalor.file.activities.setting;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.ellalor.file.activities.base.BaseActivity;
import com.ellalor.file.util.AdHelper;
import com.ellalor.file.util.AdHolder;
import com.ellalor.file.v2.R;
import com.common.Prefs;

public class SettingActivity extends BaseActivity {
    private ViewGroup bannerContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        bannerContainer = (ViewGroup) findViewById(R.id.ll_banner_settings);

        // replace runs on every onCreate, including after recreation, so a fresh fragment takes
        // the container's place each time.
        getFragmentManager().beginTransaction().replace(R.id.container, new SettingsFragment()).commit();

        // These calls rely on the setSupportActionBar call above having installed the toolbar as
        // the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.lbl_settings);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attached on every resume, not once; StorageActivity attaches the same
        // AdHolder.dialogMediumBanner instance to its own container.
        AdHelper.attachBanner(bannerContainer, AdHolder.dialogMediumBanner);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // onBackPressed writes the same flag, so both exit paths leave it true.
                Prefs.put(this, "KEY_APP_IS_UNLOCKED", true);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Prefs.put(this, "KEY_APP_IS_UNLOCKED", true);
        super.onBackPressed();
    }
}
