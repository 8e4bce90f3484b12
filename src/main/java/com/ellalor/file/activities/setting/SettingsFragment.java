/*
 * Builds the preference screen from R.xml.preference and sends each click through
 * onPreferenceClick. Depending on the key, that method opens the recovery-email dialog, asks
 * ApiRequests for the more-apps link, runs the rate flow, sends mail, shares the app or shows the
 * gift interstitial. The fragment is the RequestCallback handed to ApiRequests, so request results
 * come back through onSuccess and onError. onCreate decides once whether the promotion entry
 * stays. onResume checks "ENABLE_PASSWORD" on every resume and removes or re-adds the
 * recovery-email entry; the recovery address itself lives in the "EMAIL_RESTORE" preference, which
 * onResume, the dialog and its save button all share.
 */
package com.ellalor.file.activities.setting;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.ellalor.file.AppConfig;
import com.ellalor.file.activities.base.IntentHelper;
import com.ellalor.file.activities.main.MainActivity;
import com.ellalor.file.models.api.CleanerObject;
import com.ellalor.file.models.api.MoreObject;
import com.ellalor.file.network.ApiRequests;
import com.ellalor.file.network.RequestCallback;
import com.ellalor.file.network.RequestType;
import com.ellalor.file.passcode.setup.LockSettings;
import com.ellalor.file.util.AdHelper;
import com.ellalor.file.util.AdHolder;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.v2.R;
import com.google.android.gms.ads.AdListener;
import com.common.Logger;
import com.common.Prefs;
import com.common.ToastHelper;
import com.obralix.lib.LicenseManager;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, RequestCallback {
    /**
     * Kept as a field because onResume may remove this entry from its category; findPreference
     * then returns null, and this reference is the only way to add the entry back.
     */
    Preference recoveryEmailPref;
    /**
     * Created on the first showRecoveryEmailDialog call and reused afterwards; its buttons get new
     * listeners on every show.
     */
    private Dialog dialog;
    LockSettings lockSettings;
    ApiRequests apiRequests;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing this makes the fragment the callback for every request sent through apiRequests.
        apiRequests = new ApiRequests( this );
        lockSettings = new LockSettings( getActivity() );
        addPreferencesFromResource(R.xml.preference);

        findPreference( "more_apps" ).setOnPreferenceClickListener( this );
        findPreference( "rate_5_stars" ).setOnPreferenceClickListener( this );
        findPreference( "report_problem" ).setOnPreferenceClickListener( this );
        findPreference( "share_app" ).setOnPreferenceClickListener( this );
        // Pro builds drop the promotion entry. Other builds keep it only if a network is available
        // when the fragment is created. The isPro test in the second condition stops a pro build
        // from removing the entry twice.
        if(AppConfig.isPro){
            ((PreferenceCategory) findPreference("other_setting")).removePreference(findPreference( "promotion_ads" ));
        }else
            findPreference( "promotion_ads" ).setOnPreferenceClickListener( this );
        if(!AppConfig.isPro && !FileUtils2.isNetworkAvailable(getActivity())){
            ((PreferenceCategory) findPreference("other_setting")).removePreference(findPreference( "promotion_ads" ));
        }

        // The click listener for this entry is attached in onResume, and only while a password is
        // enabled.
        recoveryEmailPref = findPreference( "recovery_email" );
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean isEnabledPass = Prefs.get( getActivity(), "ENABLE_PASSWORD", false );
        String savedRecoveryEmail = Prefs.get( getActivity(), "EMAIL_RESTORE", "" );

        PreferenceCategory pCat = (PreferenceCategory) findPreference( "general_setting" );
        if ( !isEnabledPass ) {
            //password is disabled -> hide recovery option
            pCat.removePreference( recoveryEmailPref );
        }
        else {
            // After an earlier resume has removed the entry, findPreference returns null and the
            // stored object is added back; the check keeps it from being added twice.
            if ( findPreference( "recovery_email" ) == null ) {
                pCat.addPreference( recoveryEmailPref );
            }
            recoveryEmailPref.setOnPreferenceClickListener( this );
            // An empty saved address clears the summary instead of showing a blank string.
            if ( savedRecoveryEmail.isEmpty() ) {
                recoveryEmailPref.setSummary( null );
            }
            else {
                recoveryEmailPref.setSummary( savedRecoveryEmail );
            }
        }

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Every case falls through to return true, so each click counts as handled; keys with no
        // case do nothing.
        switch ( preference.getKey() ) {
            case "recovery_email":
                showRecoveryEmailDialog();
                break;
            case "more_apps":
                // Offline, only a toast appears. Online, the reply arrives later in onSuccess as
                // MORE_REQUEST.
                if(ToastHelper.isConnected(getActivity())){
                    apiRequests.fetchMoreRequest();
                }else {
                    ToastHelper.showToast(getActivity(), getString(R.string.pst_disconnected));
                }
                break;
            case "rate_5_stars":
                // The unlock flag is set to false and the rate dialog opened only when
                // requestLicense returns false.
                if(!LicenseManager.requestLicense(getActivity(), 1, "feedback@mail.example", getString(R.string.app_name))){
                    // This is the only place in these classes that sets the flag to false; the Up,
                    // Back and navigation paths set it to true.
                    Prefs.put(getActivity(), "KEY_APP_IS_UNLOCKED", false);
                    MainActivity.openRateDialog(getActivity());
                }
                break;
            case "report_problem":
                IntentHelper.sendEmail(getActivity());
                break;
            case "share_app":
                IntentHelper.shareApp(getActivity());
                break;
            case "promotion_ads":
                // Shows the cached interstitial, then starts loading the next one. The null check
                // is repeated below because loadGiftInterstitial runs between the two checks.
                if(AdHolder.giftInterstitial != null){
                    AdHolder.giftInterstitial.show();
                    AdHelper.loadGiftInterstitial(getActivity());
                }
                if(AdHolder.giftInterstitial != null){
                    AdHolder.giftInterstitial.setAdListener(new AdListener(){
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                        }

                        @Override
                        public void onAdFailedToLoad(int i) {
                            super.onAdFailedToLoad(i);
                            // Any exception from the lookup or removal is logged through Logger
                            // rather than thrown out of the ad callback.
                            try{
                                ((PreferenceCategory) findPreference("other_setting")).removePreference(findPreference( "promotion_ads" ));
                            }catch (Exception e){
                                Logger.logException(e);
                            }
                        }
                    });
                }
                break;
        }

        return true;
    }

    @Override
    public void onSuccess(RequestType idRequest, String jsonObject) {
        // Two separate ifs, not else-if; a request type that matches neither is ignored. This
        // fragment itself only sends fetchMoreRequest.
        if(idRequest.equals(RequestType.CLEAN_REQUEST))
        {
            // When fromJson returns null, nothing is launched.
            CleanerObject cleanerObject = FileUtils2.fromJson(jsonObject, CleanerObject.class);
            if(cleanerObject != null){
                IntentHelper.launchApp(getActivity(), cleanerObject.cleaner);
            }
        }
        if(idRequest.equals(RequestType.MORE_REQUEST)){
            MoreObject moreObject = FileUtils2.fromJson(jsonObject, MoreObject.class);
            if(moreObject != null){
                IntentHelper.openMarket(getActivity(), moreObject.moreapp);
            }
        }
    }

    @Override
    public void onError(RequestType idRequest, String message) {
        // The message passed in is shown unchanged.
        ToastHelper.showToast(getActivity(), message);
    }

    private void showRecoveryEmailDialog() {
        // Inflation and window setup run only on the first call. requestFeature has to come before
        // setContentView, so NO_TITLE is requested first.
        if ( dialog == null ) {
            dialog = new Dialog( getActivity() );

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
            View blankView = inflater.inflate( R.layout.dialog_recover_email, null );
            dialog.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
            dialog.getWindow().requestFeature( Window.FEATURE_NO_TITLE );
            dialog.setContentView( blankView );
        }
        Button btnCancelRecovery = (Button) dialog.findViewById( R.id.btn_cancel_recover );
        Button btnChangeRecover = (Button) dialog.findViewById( R.id.btn_change_recover );
        final EditText etContent = (EditText) dialog.findViewById( R.id.et_content );

        // Read again on every show so the field holds the stored address, with the cursor placed
        // at its end.
        final String savedRecoveryEmail = Prefs.get( getActivity(), "EMAIL_RESTORE", "" );
        etContent.setText( savedRecoveryEmail );
        etContent.setSelection( savedRecoveryEmail.length() );

        btnCancelRecovery.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Puts the saved text back so the reused dialog does not keep unsaved edits.
                etContent.setText( savedRecoveryEmail );
                dialog.dismiss();
            }
        } );

        btnChangeRecover.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Input is trimmed before it is checked; for example, "   " becomes empty and
                // shows the enter-email message.
                String newRecoveryEmail = etContent.getText().toString().trim();
                if(newRecoveryEmail.isEmpty()){
                    ToastHelper.showToast(getActivity(), getString(R.string.msg_enter_email));
                }else if(!ToastHelper.isValidEmail(newRecoveryEmail)){
                    ToastHelper.showToast(getActivity(), getString(R.string.msg_email_incorrect_format));
                }else {
                    // Only a non-empty address that passed isValidEmail is stored. The summary is
                    // set here because showing a dialog does not pause the fragment, so onResume
                    // will not refresh it.
                    Prefs.put(getActivity(), "EMAIL_RESTORE", newRecoveryEmail);
                    findPreference("recovery_email").setSummary(newRecoveryEmail);
                    dialog.dismiss();
                }
            }
        } );

        dialog.show();
    }
}
