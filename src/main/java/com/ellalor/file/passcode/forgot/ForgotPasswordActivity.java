/*
 * Lets a user who forgot the lock password request an emailed reset code and then type it back to
 * unlock password replacement. Clicks go to ForgotPasswordPresenter, which sends or checks the
 * code and, on a match, calls back isSpecialActivity through the ForgotPasswordView interface.
 * That callback opens SetupPasswordActivity in replace mode and waits for its result. The
 * presenter is attached in onCreate and detached in onDestroy, so callbacks only reach a live
 * view.
 */
package com.ellalor.file.passcode.forgot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ellalor.file.activities.base.BaseActivity;
import com.ellalor.file.passcode.forgot.presenter.ForgotPasswordPresenter;
import com.ellalor.file.passcode.forgot.presenter.ForgotPasswordView;
import com.ellalor.file.passcode.setup.SetupPasswordActivity;
import com.ellalor.file.util.DialogHelper;
import com.ellalor.file.v2.R;
import com.common.Logger;
import com.common.Prefs;

public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener, ForgotPasswordView {
    private Context context;
    private EditText codeField;
    private ForgotPasswordPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pass);
        context = this;
        // The presenter must exist and have this view attached before any click can reach it, so
        // both happen before initViews wires the listeners.
        presenter = new ForgotPasswordPresenter(context);
        presenter.attachView(this);
        initViews();
    }

    private void initViews() {
        codeField = findViewById(R.id.edt_code_to_reset_pass);
        LinearLayout layout_send_verify_code = findViewById(R.id.view_send_verify_code);
        LinearLayout view_click_reset = findViewById(R.id.view_click_reset);
        view_click_reset.setOnClickListener(this);
        layout_send_verify_code.setOnClickListener(this);
    }

    @Override
    public void isSpecialActivity() {
        // Marks the app as unlocked before the setup screen opens, so reaching it through a
        // verified code counts as an unlock.
        Prefs.put(this, "KEY_APP_IS_UNLOCKED", true);
        Intent intentSetup = new Intent(this, SetupPasswordActivity.class);
        // SetupPasswordActivity.lockApp reads this action: with a recovery email already saved,
        // step 2 skips the email screen and returns RESULT_OK.
        intentSetup.setAction("action_replace_password");
        startActivityForResult(intentSetup, 1025);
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
    protected void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_send_verify_code:
                // A missing recovery email shows a dialog instead of a request, so the presenter
                // is only asked to send when an address exists.
                String recoverEmail = Prefs.get(this, "EMAIL_RESTORE", "");
                if (recoverEmail.isEmpty()) {
                    DialogHelper.showRecoverEmailDialog(this);
                } else {
                    presenter.sendVerifyCode();
                }
                break;
            case R.id.view_click_reset:
                presenter.verifyCode(codeField.getText().toString());
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful replacement from the 1025 request closes this screen, passing
        // RESULT_OK on to whoever opened it; a cancel leaves the user here to try again.
        if (requestCode == 1025 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
