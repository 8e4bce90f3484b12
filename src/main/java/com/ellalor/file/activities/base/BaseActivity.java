/*
 * Base for the app's activities that puts a passcode screen in front of each start and shares
 * fragment, ad and view-mode helpers. The locked field starts true in onCreate and is set again in
 * onStop. onStart asks requiresUnlock, which also reads the stored KEY_APP_IS_UNLOCKED and
 * ENABLE_PASSWORD preferences, and then either launches UnlockAppActivity or consumes the stored
 * flag.
 */
package com.ellalor.file.activities.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.common.Logger;
import com.common.Prefs;
import com.ellalor.file.filemanager.FileManagerRefresher;
import com.ellalor.file.util.AdHolder;
import com.ellalor.file.passcode.UnlockAppActivity;
import com.ellalor.file.passcode.forgot.ForgotPasswordActivity;
import com.ellalor.file.passcode.setup.SetupPasswordActivity;

public abstract class BaseActivity extends AppCompatActivity {

    private Context activity;

    /**
     * True from onCreate, and again after onStop, until onStart clears it.
     */
    private boolean locked;
    private boolean passcodeShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        locked = true;

    }

    @Override
    protected void onStart() {
        super.onStart();

        final boolean passwordEnabled = Prefs.get(this, "ENABLE_PASSWORD", false);

        // Example: after startActivityUnlocked the new screen is locked but finds the stored flag
        // true, so this is false and the else branch resets the flag, making that pass good for
        // one start only.
        if (requiresUnlock() ) {

            if (passwordEnabled && !isSpecialActivity()) {

                Logger.log("start pass screen");
                Intent intent = new Intent(this, UnlockAppActivity.class);
                startActivity(intent);
            }

            // Runs even when no unlock screen is launched, as for the passcode screens themselves.
            unlockApp();

        } else {
            // clear unlock flag
            Logger.log("clear session unlock");
            Prefs.put(this, "KEY_APP_IS_UNLOCKED", false);

            setPasscodeShown(false);
        }
    }

    /**
     * Every call bumps the shared counter, and an ad shows only on calls 5, 10, 15 and so on, and
     * only if one is loaded, so a missed fifth call waits for the tenth. Returns whether an ad was
     * shown.
     */
    public boolean tryShowInterstitial() {

        AdHolder.adCounter++;

        Logger.debug("CountFullScreenAd: " + AdHolder.adCounter);

        boolean itl = false;
        if (AdHolder.adCounter % 5 == 0
                && AdHolder.interstitial != null && AdHolder.interstitial.isLoaded()) {
            itl = true;
            AdHolder.interstitial.show();
        }

        return itl;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Passcode screens, and an activity with the passcode-shown flag set, stay unlocked across
        // a stop.
        if (!isPasscodeShown() && !isSpecialActivity()) {
            lockApp();
        }
    }

    private boolean isSpecialActivity() {
        boolean special = this instanceof UnlockAppActivity
                || this instanceof SetupPasswordActivity
                || this instanceof ForgotPasswordActivity;

        Logger.log("isSpecialActivity : " + special);
        return special;
    }

    private void lockApp() {
        Logger.log("lockApp");
        locked = true;
    }

    public void unlockApp() {
        Logger.log("unLockApp");
        locked = false;
    }

    public boolean requiresUnlock() {
        boolean unLocked = Prefs.get(getActivity(), "KEY_APP_IS_UNLOCKED", false);
        final boolean passwordEnabled = Prefs.get(this, "ENABLE_PASSWORD", false);

        return locked && !unLocked && passwordEnabled;
    }

    public void setPasscodeShown(boolean passcodeShown) {
        this.passcodeShown = passcodeShown;
    }

    public boolean isPasscodeShown() {
        return passcodeShown;
    }

    /**
     * Unlock on exit app
     */
    @Override
    public void onBackPressed() {
        // The screen reached by going back then skips the passcode once.
        Prefs.put(this, "KEY_APP_IS_UNLOCKED", true);
        super.onBackPressed();
    }

    /**
     * Without keepBack every stacked entry is popped first, so the new fragment becomes the root.
     * Exceptions are logged and swallowed.
     */
    public void replaceFragment(int fragmentId, Fragment fragment, boolean keepBack) {
        try {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            // replace fragment
            transaction.replace(fragmentId, fragment);

            if (keepBack) {
                transaction.addToBackStack(null);
            } else {
                popBackStackToRoot();
            }

            transaction.commit();

        } catch (Exception e) {
            Logger.log(e);
        }
    }

    private void popBackStackToRoot() {
        FragmentManager manager = getSupportFragmentManager();
        // pop all fragment of Stack
        if (manager.getBackStackEntryCount() > 0) {
            // Popping the oldest entry inclusively removes it and all entries above it, emptying
            // the stack.
            FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(0);
            manager.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    protected void startActivityUnlocked(Class<? extends BaseActivity> activityClass) {
        Intent intent = new Intent(this, activityClass);
        // Set first so that the target's onStart skips the passcode and clears the flag again.
        Prefs.put(this, "KEY_APP_IS_UNLOCKED", true);

        startActivity(intent);
    }

    public Context getActivity() {
        return activity;
    }

    //----------------------VIEW SWITCH-------------------------------//
    public boolean isGridView() {
        return Prefs.get(getActivity(), "GRID_VIEW", true);
    }

    public void setGridView(boolean enabled) {
        Prefs.put(getActivity(), "GRID_VIEW", enabled);
        // Stored as the inverse of GRID_VIEW before the shared static refresher callback is told
        // to refresh.
        Prefs.put(activity, "KEY_CHANGE_VIEW", !enabled);
        FileManagerRefresher.callback.refresh();
    }
}
