/*
 * Final step of password setup: asks for a recovery email that the forgot-password flow later
 * sends reset codes to. The field is filled from saved instance state after recreation; otherwise
 * it is filled from the stored email and a Google account picker opens, whose choice replaces the
 * text. Submitting a valid address, or confirming that none is wanted, stores it, enables the
 * password, marks the app unlocked and finishes the host activity. The fragment registers as the
 * host's BackHandler, so back shows a confirm dialog instead of leaving at once.
 */
package com.ellalor.file.passcode.grantaccess;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ellalor.file.passcode.setup.BackHandler;
import com.ellalor.file.passcode.setup.SetupPasswordActivity;
import com.ellalor.file.util.DialogHelper;
import com.ellalor.file.v2.R;
import com.google.android.gms.common.AccountPicker;
import com.common.Logger;
import com.common.Prefs;
import com.common.ToastHelper;

public class GrantAccessFragment extends Fragment implements View.OnClickListener, BackHandler {
    private Context context;
    private View rootView;
    private EditText emailField;
    private LinearLayout submitLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log("onCreateView : called");
        rootView = inflater.inflate(R.layout.fragment_grand_access, container, false);
        context = getContext();
        initViews(savedInstanceState);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps half-typed text across recreation; initViews uses it to skip the picker and leave
        // the user's text unchanged.
        outState.putString("current_typed_email", emailField.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SetupPasswordActivity) context).setBackHandler(this);
    }

    private void initViews(Bundle savedInstanceState) {
        Logger.log("initViews : called");
        emailField = (EditText) rootView.findViewById(R.id.edt_email);
        submitLayout = (LinearLayout) rootView.findViewById(R.id.layout_submit);
        submitLayout.setOnClickListener(this);
        emailField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                emailField.setCursorVisible(true);
                // Returning false lets the normal touch handling continue, so focus and the
                // keyboard still work.
                return false;
            }
        });

        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key hides the cursor and the keyboard but does not submit; only the
                // submit layout does.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    emailField.setCursorVisible(false);
                    ToastHelper.hideKeyboard(context, emailField);
                    return true;
                }
                return false;
            }
        });

        boolean restoreInstance = false;
        String savedEmail = Prefs.get(context, "EMAIL_RESTORE", "");
        if (savedInstanceState != null) {
            String typedEmail = savedInstanceState.getString("current_typed_email", null);
            Logger.log("typedEmail: " + typedEmail);
            if (typedEmail != null) {
                emailField.setText(typedEmail);
                restoreInstance = true;
            }
        }

        // The stored email and the account picker apply only on a fresh start, so a rotation does
        // not reopen the picker over what was typed.
        if (!restoreInstance) {
            if (!savedEmail.isEmpty()) {
                Logger.log("");
                emailField.setText(savedEmail);
                emailField.setSelection(savedEmail.length());
            }
            // Limits the picker to Google accounts; the chosen name returns to onActivityResult
            // under request code 900.
            Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                    new String[]{"com.google"}, false, null, null, null, null);
            startActivityForResult(intent, 900);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_submit:
                submit();
                break;
            default:
                break;
        }
    }

    private void submit() {
        String email = emailField.getText().toString();
        // Invalid input does nothing further here. An empty field is handled by validateEmail's
        // dialog, which finishes setup from its own callback.
        if (validateEmail(email)) {
            completeSetup(email);
        }
    }

    private boolean validateEmail(String email) {
        boolean valid = false;
        if (email.isEmpty()) {
            // An empty field is allowed only after confirmation, which stores an empty recovery
            // email. The method still returns false, so submit does not also call completeSetup.
            DialogHelper.showConfirmDialog(getActivity(), R.string.warning_email_not_input, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    completeSetup("");
                }
            });
        } else {
            if (!ToastHelper.isValidEmail(email)) {
                ToastHelper.showToast(context, getString(R.string.msg_email_incorrect_format));
                valid = false;
            } else {
                valid = true;
            }
        }
        return valid;
    }

    private void completeSetup(String email) {
        // Setup ends with the password enabled, the app unlocked and the email stored, whether or
        // not the email is empty.
        Prefs.put(context, "KEY_APP_IS_UNLOCKED", true);
        Prefs.put(getContext(), "ENABLE_PASSWORD", true);

        Prefs.put(context, "EMAIL_RESTORE", email);
        getActivity().finish();
        ToastHelper.showToast(context, context.getString(R.string.msg_setup_successful));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker usually returns null data, so the field keeps its current text.
        if (requestCode == 900 && data != null) {
            String emailSelected = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (emailSelected != null) {
                emailField.setText(emailSelected);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean handleBackPress() {
        showConfirmDialog();
        // Always returns true, so the host never runs the default back action while this fragment
        // handles back.
        return true;
    }

    private void showConfirmDialog() {
        new MaterialDialog.Builder(context)
                .content(context.getString(R.string.msg_confirm_state_setup_pass))
                .negativeText(context.getString(R.string.cancel))
                .positiveText(context.getString(R.string.ok))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                        // Leaving from the dialog marks the app unlocked and closes setup without
                        // storing an email or setting ENABLE_PASSWORD.
                        Prefs.put(getContext(), "KEY_APP_IS_UNLOCKED", true);
                        getActivity().finish();
                    }
                })
                .build()
                .show();

    }
}
