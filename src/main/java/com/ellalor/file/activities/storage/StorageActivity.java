/*
 * Shows a storage breakdown for internal storage and, when one is detected, an SD card. The
 * activity is the view for StoragePresenter: each onResume calls load, which first displays the
 * last saved StoreObject and then starts a StoreAnalyzerTask whose result comes back through
 * onStoreLoaded again. The refresh menu item starts only the task. onStoreLoaded fills the size
 * texts and both usage charts, then hides the progress bar. The large-file and recent-file rows
 * open MainActivity with an action string; those rows, Up and toolbar navigation all write true to
 * "KEY_APP_IS_UNLOCKED" first.
 */
package com.ellalor.file.activities.storage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellalor.file.activities.base.BaseActivity;
import com.ellalor.file.activities.main.MainActivity;
import com.ellalor.file.models.StoreObject;
import com.ellalor.file.util.AdHelper;
import com.ellalor.file.util.AdHolder;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.v2.R;
import com.common.Prefs;

import java.text.DecimalFormat;

public class StorageActivity extends BaseActivity implements View.OnClickListener, StorageView, StorageViewContract {

    /**
     * Created in onCreate and detached in onDestroy; every load and refresh goes through it.
     */
    private StoragePresenter mPresenter;
    private LinearLayout internalAnalyzerLayout;
    private LinearLayout sdcardAnalyzerLayout;
    private LinearLayout largeFileLayout;
    private LinearLayout recentFileLayout;
    private ProgressBar progressBar;
    /**
     * Holds this activity so the anonymous toolbar listener can reach it, since this inside the
     * listener means the listener.
     */
    private Context context;
    private Toolbar toolbar;
    private TextView totalInternalView;
    private TextView freeInternalView;
    private TextView totalImageInternalView;
    private TextView totalAudioInternalView;
    private TextView totalVideoInternalView;
    private TextView totalDocumentInternalView;
    private TextView totalAppInternalView;
    private TextView totalOthersInternalView;
    private TextView totalSdcardView;
    private TextView freeSdcardView;
    private TextView totalImageSdcardView;
    private TextView totalAudioSdcardView;
    private TextView totalVideoSdcardView;
    private TextView totalDocumentSdcardView;
    private TextView totalAppSdcardView;
    private TextView totalOthersSdcardView;
    /**
     * Both charts show a drawable that FileUtils2.getCircleDrawable picks from a used-space
     * percentage.
     */
    private ImageView internalChart;
    private ImageView sdcardChart;
    private LinearLayout bannerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        context = StorageActivity.this;
        // The activity is passed twice: to the constructor as the StorageView that the presenter
        // and its tasks call back, and to attachView as the StorageViewContract.
        mPresenter = new StoragePresenter(context, this);
        mPresenter.attachView(this);

        // bindViews must run first, because setListeners and loadBanner use the fields it fills.
        bindViews();
        setListeners();
        loadBanner();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from MainActivity shows the cached data again and
        // starts a new scan.
        mPresenter.load();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_storage_analyzer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Refresh skips the cached display and only starts a new scan.
                mPresenter.refresh();
                break;
            case android.R.id.home:
                Log.i("appdev", "finish");
                // Writes the same flag as the toolbar navigation listener in setListeners.
                Prefs.put(this, "KEY_APP_IS_UNLOCKED", true);
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadBanner(){
        // Attached once in onCreate here, unlike SettingActivity, which attaches the same banner
        // instance on every resume.
        AdHelper.attachBanner(bannerLayout, AdHolder.dialogMediumBanner);
    }

    private void bindViews(){
        progressBar = (ProgressBar) findViewById(R.id.progressbar_storage);
        toolbar = (Toolbar) findViewById(R.id.tool_bar_store);
        bannerLayout = (LinearLayout) findViewById(R.id.ll_banner_storage);
        largeFileLayout = (LinearLayout) findViewById(R.id.ll_large_file);
        recentFileLayout = (LinearLayout) findViewById(R.id.ll_recent_file);
        internalAnalyzerLayout = (LinearLayout) findViewById(R.id.ll_internal_analyzer);
        sdcardAnalyzerLayout = (LinearLayout) findViewById(R.id.ll_sdcard_analyzer);
        totalInternalView = (TextView) findViewById(R.id.tv_total_internal);
        freeInternalView = (TextView) findViewById(R.id.tv_free_internal);
        totalImageInternalView = (TextView) findViewById(R.id.tv_total_image_internal);
        totalAudioInternalView = (TextView) findViewById(R.id.tv_total_audio_internal);
        totalVideoInternalView = (TextView) findViewById(R.id.tv_total_video_internal);
        totalDocumentInternalView = (TextView) findViewById(R.id.tv_total_document_internal);
        totalAppInternalView = (TextView) findViewById(R.id.tv_total_app_internal);
        totalOthersInternalView = (TextView) findViewById(R.id.tv_total_others_internal);
        totalSdcardView = (TextView) findViewById(R.id.tv_total_sdcard);
        freeSdcardView = (TextView) findViewById(R.id.tv_free_sdcard);
        totalImageSdcardView = (TextView) findViewById(R.id.tv_total_image_sdcard);
        totalAudioSdcardView = (TextView) findViewById(R.id.tv_total_audio_sdcard);
        totalVideoSdcardView = (TextView) findViewById(R.id.tv_total_video_sdcard);
        totalDocumentSdcardView = (TextView) findViewById(R.id.tv_total_document_sdcard);
        totalAppSdcardView = (TextView) findViewById(R.id.tv_total_app_sdcard);
        totalOthersSdcardView = (TextView) findViewById(R.id.tv_total_others_sdcard);
        internalChart = (ImageView) findViewById(R.id.iv_chart_internal);
        sdcardChart = (ImageView) findViewById(R.id.iv_chart_sdcard);

        // The SD section is shown only when FileUtils2 detects a card; showStoreData fills its
        // texts either way.
        if(FileUtils2.hasExternalSdCard(this)){
            sdcardAnalyzerLayout.setVisibility(View.VISIBLE);
        }else {
            sdcardAnalyzerLayout.setVisibility(View.GONE);
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.txt_store_analyzer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setListeners(){
        largeFileLayout.setOnClickListener(this);
        recentFileLayout.setOnClickListener(this);
        internalAnalyzerLayout.setOnClickListener(this);
        sdcardAnalyzerLayout.setOnClickListener(this);
        // Set after setSupportActionBar in bindViews, this listener replaces the action bar's own
        // navigation handling. A tap on the arrow therefore runs this code rather than the
        // android.R.id.home case.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Prefs.put(context, "KEY_APP_IS_UNLOCKED", true);
                            finish();
                        }
                    });
    }

    private void showStoreData(StoreObject storeObject){
        try{
            // "#0.00" always gives two decimals and at least one integer digit: 3.14159 becomes
            // "3.14", 0.5 becomes "0.50".
            DecimalFormat df = new DecimalFormat("#0.00");
            // Totals are appended as raw doubles without df, so a total of 25.6 shows as "25.6
            // GB", while the free value always has two decimals.
            totalInternalView.setText( getString( R.string.lbl_total ) + storeObject.totalInternal + " GB" );
            freeInternalView.setText( getString( R.string.lbl_free ) + df.format(storeObject.freeInternal) + " GB" );
            // Category sizes are byte counts, turned into text by FileUtils2.formatSize.
            totalImageInternalView.setText( FileUtils2.formatSize(storeObject.totalImageInternal) );
            totalAudioInternalView.setText( FileUtils2.formatSize(storeObject.totalAudioInternal) );
            totalDocumentInternalView.setText( FileUtils2.formatSize(storeObject.totalDocumentInternal) );
            totalAppInternalView.setText( FileUtils2.formatSize(storeObject.totalAppInternal) );
            totalVideoInternalView.setText( FileUtils2.formatSize(storeObject.totalVideoInternal) );
            totalOthersInternalView.setText( FileUtils2.formatSize(storeObject.totalOthersInternal) );
            totalSdcardView.setText( getString( R.string.lbl_total ) + storeObject.totalSdcard + " GB" );
            freeSdcardView.setText( getString( R.string.lbl_free ) + df.format(storeObject.freeSdcard) + " GB" );
            totalImageSdcardView.setText( FileUtils2.formatSize(storeObject.totalImageSdcard) );
            totalAudioSdcardView.setText( FileUtils2.formatSize(storeObject.totalAudioSdcard) );
            totalDocumentSdcardView.setText( FileUtils2.formatSize(storeObject.totalDocumentSdcard) );
            totalAppSdcardView.setText( FileUtils2.formatSize(storeObject.totalAppSdcard) );
            totalVideoSdcardView.setText( FileUtils2.formatSize(storeObject.totalVideoSdcard) );
            totalOthersSdcardView.setText( FileUtils2.formatSize(storeObject.totalOthersSdcard) );
            // Percent used is (total - free) / total * 100. For example, a total of 32.0 with 8.0
            // free gives 75.0.
            double percentInternal = (((storeObject.totalInternal - storeObject.freeInternal) / storeObject.totalInternal) * 100);
            double percentSdcard = (((storeObject.totalSdcard - storeObject.freeSdcard) / storeObject.totalSdcard) * 100);
            sdcardChart.setImageResource(FileUtils2.getCircleDrawable(percentSdcard));
            internalChart.setImageResource(FileUtils2.getCircleDrawable(percentInternal));
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ll_large_file:
                Intent intentLarge = new Intent(this, MainActivity.class);
                Prefs.put(this, "KEY_APP_IS_UNLOCKED", true);
                // The action string is the only data this intent carries; no extras are added.
                intentLarge.setAction("ACTION_LARGE");
                startActivity(intentLarge);
                break;
            case R.id.ll_recent_file:
                Intent intentStore = new Intent(this, MainActivity.class);
                Prefs.put(this, "KEY_APP_IS_UNLOCKED", true);
                intentStore.setAction("ACTION_STORE");
                startActivity(intentStore);
                break;
        }
    }

    @Override
    public void onStoreLoaded(StoreObject storeObject) {
        // Called twice for each resume: first with the cached object from load, then with the
        // fresh result from the task.
        showStoreData(storeObject);
        hideProgress();
    }

    @Override
    public void showProgress() {
        if(progressBar != null){
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if(progressBar != null){
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the attachView call made in onCreate.
        mPresenter.detachView();
        super.onDestroy();
    }
}
