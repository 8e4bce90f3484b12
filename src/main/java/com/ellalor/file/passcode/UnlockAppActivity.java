/*
 * Keeps the app locked until the stored lock is entered, on a numeric passcode pad or a pattern
 * view chosen by the saved lock type. Both views report to this activity as their listener, and
 * the entry is compared as a string with the stored passcode. A match sets KEY_APP_IS_UNLOCKED and
 * finishes the activity. A miss clears both inputs and shows the forgot-password link, whose
 * recovery screen unlocks the same way when it returns OK.
 */
package com.ellalor.file.passcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ellalor.file.activities.base.BaseActivity;
import com.ellalor.file.passcode.forgot.ForgotPasswordActivity;
import com.ellalor.file.passcode.setup.LockSettings;
import com.ellalor.file.v2.R;
import com.common.Logger;
import com.common.Prefs;
import com.common.ToastHelper;
import com.obralix.lock.themes.custom.IndicatorListener;
import com.obralix.lock.themes.custom.passcode.PasscodeStatusView;
import com.obralix.lock.themes.custom.passcode.PasscodeView;
import com.obralix.lock.themes.custom.pattern.PatternView;

public class UnlockAppActivity extends BaseActivity implements View.OnClickListener, IndicatorListener {


    private TextView forgotPasswordView;
    private PatternView patternView;
    private PasscodeStatusView statusView;
    private PasscodeView passcodeView;
    private LockSettings lockSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock_pass_code);
        // Must exist before lockApp, which reads the lock type and passcode from it.
        lockSettings = new LockSettings(this);
        lockApp();
        // Only registers listeners, so it must run after lockApp has looked up the views.
        popBackStackToRoot();
    }


    private void lockApp() {
        forgotPasswordView = (TextView) findViewById(R.id.tv_forgot_password);
        forgotPasswordView.setPaintFlags(forgotPasswordView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgotPasswordView.setOnClickListener(this);
        patternView = (PatternView) findViewById(R.id.pv_pattern_view);


        statusView = (PasscodeStatusView) findViewById(R.id.tv_state_setup_passcode);
        passcodeView = (PasscodeView) findViewById(R.id.pv_passcode_view);
        statusView.setIsSettingUpPassword(true);
        statusView.setupWithPassCodeView(passcodeView);
        passcodeView.setConfirmButtonVisible(true);
        passcodeView.setCancelButtonVisibility(true);


        // Mode 1 is passcode, otherwise pattern
        if (lockSettings.getLockType() == 1) {
            passcodeView.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.VISIBLE);
            patternView.setVisibility(View.GONE);

            String pass = lockSettings.getLockManager().getPasscode(getActivity());
            // The element count of the comma-split passcode sets how many digits the pad accepts.
            // Example: "1,2,3,4" splits into four elements, so the pad takes four.
            String[] passArray = pass.split(",");
            int numOfLockPass = passArray.length;

            passcodeView.setMaxLength(numOfLockPass);

        } else {
            passcodeView.setVisibility(View.GONE);
            // INVISIBLE, not GONE, keeps the status view's space in the layout while the pattern
            // is shown.
            statusView.setVisibility(View.INVISIBLE);
            patternView.setVisibility(View.VISIBLE);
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

    private void popBackStackToRoot() {

        passcodeView.addListener(this);
        patternView.setOnPasswordListener(this);

        passcodeView.setOnClickCancelListener(new PasscodeView.CancelListener() {
            @Override
            public void onCancel() {
                // Cancel restores the enter-passcode prompt.
                statusView.setText(getString(R.string.enter_passcode));
            }
        });

    }

    // Watch the Passcode and verify it.
    @Override
    public void onText(String pattern) {
        verifyPasscode(pattern);
    }


    private void verifyPasscode(String enteredPassCode) {
        Logger.log("");
        statusView.setText(getString(R.string.enter_passcode));

        String realPasscode = lockSettings.getLockManager().getPasscode(getActivity());
        // TextUtils.equals is null-safe and treats two nulls as equal.
        boolean isCorrectPasscode = TextUtils.equals(enteredPassCode, realPasscode);

        if (isCorrectPasscode) {
            forgotPasswordView.setVisibility(View.GONE);
            passcodeView.clearEntered();
            patternView.reset();

            // The flag is written before finish, so it is already set when this screen closes.
            Prefs.put(this, "KEY_APP_IS_UNLOCKED", true);
            Logger.log("unlock app done!");
            finish();

        } else {
            // Both inputs are reset whichever one was used, so the next attempt starts empty.
            ToastHelper.show(this, getString(R.string.please_try_again));
            forgotPasswordView.setVisibility(View.VISIBLE);
            passcodeView.clearEntered();
            patternView.reset();

        }
    }

    @Override
    public void isSpecialActivity() {
        // Clears the status text when this callback fires.
        statusView.clearText();
    }

    /**
     * Progress reports from the input views are ignored.
     */
    @Override
    public void onProgress(int progress) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1024 is the request code used to launch ForgotPasswordActivity below. Only an OK result
        // unlocks; any other result leaves the lock screen up.
        if (resultCode == Activity.RESULT_OK && requestCode == 1024) {
            Prefs.put(this, "KEY_APP_IS_UNLOCKED", true);
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The task goes to the background instead of this activity finishing, so the lock screen
        // is still on top when the user returns.
        moveTaskToBack(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Opens the recovery screen for a result, which onActivityResult checks against
            // request code 1024.
            case R.id.tv_forgot_password: {
                Intent intent = new Intent(this, ForgotPasswordActivity.class);
                startActivityForResult(intent, 1024);
            }
            break;

        }
    }
}
