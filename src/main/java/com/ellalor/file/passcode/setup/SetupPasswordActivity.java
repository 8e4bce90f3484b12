/*
 * Hosts the password setup steps in one fragment container: steps 0 and 1 show a passcode or
 * pattern setup fragment, and step 2 shows the recovery email fragment or ends at once. A header
 * button switches between the two lock types and shows the type it would switch to. currentStep
 * and currentLockType are saved across recreation, and after restore the header is updated without
 * adding a fragment, because the fragment manager restores the current one. Back presses go first
 * to the BackHandler that the visible fragment registers.
 */
package com.ellalor.file.passcode.setup;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellalor.file.activities.base.BaseActivity;
import com.ellalor.file.passcode.grantaccess.GrantAccessFragment;
import com.ellalor.file.passcode.setup.passcode.PasscodeSetupFragment;
import com.ellalor.file.passcode.setup.pattern.PatternSetupFragment;
import com.ellalor.file.v2.R;
import com.common.Logger;
import com.common.Prefs;

public class SetupPasswordActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    private FrameLayout container;
    private TextView changePassTypeText;
    private LinearLayout changePassTypeLayout;
    private ImageView changePassTypeIcon;
    
    private BackHandler backHandler;

    /**
     * Step 0 and 1 pick a lock-type fragment; step 2 is the recovery email step.
     */
    private int currentStep = 0;
    /**
     * This starting value is always replaced in initViews, by 0 on a fresh start or by the saved
     * value.
     */
    private int currentLockType = 1;

    public void setBackHandler(BackHandler backHandler) {
        this.backHandler = backHandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        context = getActivity();
        initViews(savedInstanceState);
    }

    public String getIntentAction() {
        return getIntent().getAction();
    }

    public boolean lockApp() {
        String recoverEmail = Prefs.get(getActivity(), "EMAIL_RESTORE", "");
        // Returns false only when opened for password replacement with a recovery email already
        // stored; then step 2 finishes instead of asking for an email again.
        return !("action_replace_password".equals(getIntentAction()) && !recoverEmail.isEmpty());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("current_lock_type", currentLockType);
        outState.putInt("current_step", currentStep);
        super.onSaveInstanceState(outState);
        Logger.log("");
    }

    /**
     * Returns the header switch layout; step 2 uses it to hide the switch.
     */
    public LinearLayout popBackStackToRoot() {
        return changePassTypeLayout;
    }

    private void initViews(Bundle savedInstanceState) {
        Logger.log("");
        if (savedInstanceState == null) {
            currentStep = 0;
            currentLockType = 0;
        } else {
            currentLockType = savedInstanceState.getInt("current_lock_type", 0);
            currentStep = savedInstanceState.getInt("current_step", 0);
        }

        container = (FrameLayout) findViewById(R.id.fr_container_setup);

        changePassTypeLayout = (LinearLayout) findViewById(R.id.layout_change_pass_type);
        changePassTypeText = (TextView) findViewById(R.id.tv_change_pass_type);
        changePassTypeIcon = (ImageView) findViewById(R.id.img_change_pass_type);
        changePassTypeText.setText(getText(R.string.passcode));
        changePassTypeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_change_to_passcode));
        changePassTypeLayout.setOnClickListener(this);

        changePassTypeText.setText(getText(R.string.passcode));
        changePassTypeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_change_to_passcode));

        // Passing reload as true after restore keeps the restored fragment and only refreshes the
        // header.
        showStep(currentStep, savedInstanceState != null);
    }

    public void showLockType(int type, boolean reload) {
        currentLockType = type;
        // The header names the other type: type 1 shows the passcode fragment with a "pattern"
        // label, type 0 shows the pattern fragment with a "passcode" label.
        if (currentLockType == 1) {
            changePassTypeText.setText(getText(R.string.pattern));
            changePassTypeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pattern));
            if (!reload)
                replaceFragment(new PasscodeSetupFragment(), false);
        } else {
            changePassTypeText.setText(getText(R.string.passcode));
            changePassTypeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_change_to_passcode));
            if (!reload)
                replaceFragment(new PatternSetupFragment(), false);
        }
    }

    public void showStep(final int step, boolean reload) {
        currentStep = step;
        switch (currentStep) {
            case 0:
                showLockType(currentLockType, reload);
                break;
            case 1:
                showLockType(currentLockType, reload);
                break;
            case 2:
                // With no email to ask for, the result goes straight back as RESULT_OK;
                // ForgotPasswordActivity waits for it to close itself.
                if (lockApp()) {
                    popBackStackToRoot().setVisibility(View.GONE);
                    if (!reload)
                        replaceFragment(new GrantAccessFragment(), false);
                } else {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_change_pass_type:
                // Toggles 0 and 1; for example, from 0 the pattern fragment is replaced by the
                // passcode fragment.
                int type = currentLockType == 0 ? 1 : 0;
                showLockType(type, false);
                break;
        }
    }

    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fr_container_setup, fragment);
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null);
        } else {
            // Without back stack, older entries are popped first so back cannot return to a
            // replaced step.
            clearBackStack();
        }
        fragmentTransaction.commit();
    }

    private void clearBackStack() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            // Popping inclusive from the first entry empties the whole back stack in one call.
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    protected void onStart() {
        Logger.log("");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.log("");
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // The fragment's handler decides first; only a false return lets the default back action
        // run.
        if(!backHandler.handleBackPress()){
            super.onBackPressed();
        }
    }
}
