/*
 * Shows the passcode entry screen of the lock setup flow and hands each submitted code to a
 * PasscodeSetupPresenter, which decides the outcome and answers through the PasscodeSetupCallback
 * methods. The presenter is built from the saved state and attached in onCreateView before
 * setupViews runs, because setupViews reads the presenter's step to restore the confirmation
 * screen after recreation. Once the first entry is accepted, back presses routed through the
 * hosting SetupPasswordActivity open a dialog that offers to leave setup. A confirmed code is
 * saved through the presenter and the activity moves on to step 2.
 */
package com.ellalor.file.passcode.setup.passcode;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ellalor.file.passcode.setup.BackHandler;
import com.ellalor.file.passcode.setup.SetupPasswordActivity;
import com.ellalor.file.v2.R;
import com.obralix.lock.themes.custom.IndicatorListener;
import com.obralix.lock.themes.custom.passcode.PasscodeStatusView;
import com.obralix.lock.themes.custom.passcode.PasscodeView;
import com.obralix.lock.themes.custom.view.ScaledImageView;
import com.common.Prefs;

public class PasscodeSetupFragment extends Fragment implements BackHandler, PasscodeSetupCallback, IndicatorListener {
    private View rootView;
    private PasscodeSetupPresenter presenter;
    private PasscodeView passcodeView;
    private PasscodeStatusView statusView;
    private ScaledImageView iconView;
    private Context context;

    /**
     * Set when the first entry is accepted and not cleared anywhere in this class; while true,
     * handleBackPress opens the leave-setup dialog.
     */
    private boolean confirmPending = false;
    private MaterialDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setup_pass_code, container, false);
        context = getContext();
        // The presenter restores its step and first entry from savedInstanceState, so it has to
        // exist and be attached before setupViews checks presenter.state.
        presenter = new PasscodeSetupPresenter(context, savedInstanceState);
        presenter.attachView(this);
        setupViews();
        initListeners();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the presenter's step and first entry so a recreated fragment can resume in the
        // confirmation step.
        presenter.saveState(outState);
    }

    @Override
    public void onResume() {
        // On every resume this fragment registers again as the activity's back handler and makes
        // the activity's back view visible; both casts require the host to be a
        // SetupPasswordActivity.
        super.onResume();
        ((SetupPasswordActivity) context).setBackHandler(this);
        ((SetupPasswordActivity) context).popBackStackToRoot().setVisibility(View.VISIBLE);
    }

    private void setupViews() {
        statusView = (PasscodeStatusView) rootView.findViewById(R.id.tv_state_setup_passcode);
        // The prompt names a 4 to 12 digit range; the presenter itself enforces the minimum of
        // four comma-separated parts.
        statusView.setText(getString(R.string.enter_passcode) + "\n" + getString(R.string.passcode_4_12_digits));
        passcodeView = (PasscodeView) rootView.findViewById(R.id.pv_setup_passcode);
        iconView = (ScaledImageView) rootView.findViewById(R.id.simg_setup_passcode_default_icon);
        iconView.setVisibility(View.VISIBLE);
        passcodeView.setConfirmButtonVisible(true);
        statusView.setIsSettingUpPassword(true);
        statusView.setupWithPassCodeView(passcodeView);
        // Restored in the confirmation step
        if (presenter.state == 2) {
            // Replays the confirm-step setup with the restored first entry, so the input limit
            // again matches that entry's digit count.
            onPasscodeConfirmStep(presenter.typedPassword);
        }
    }

    private void initListeners() {
        passcodeView.addListener(this);
        passcodeView.setOnClickCancelListener(new PasscodeView.CancelListener() {
            @Override
            public void onCancel() {
                // Cancel resets the prompt to the plain entry text, without the digit-range hint.
                statusView.setText(getString(R.string.enter_passcode));
            }
        });
    }

    @Override
    public void onText(String text) {
        // Input is cleared before the presenter sees the text, so every outcome (invalid, confirm
        // step, mismatch) starts from an empty field.
        passcodeView.clearEntered();
        presenter.onPasswordEntered(text);
    }


    @Override
    public void isSpecialActivity() {
        statusView.clearText();
    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onPasscodeConfirmStep(String typedPassword) {
        statusView.setText(getText(R.string.enter_passcode_again));
        // The confirmation is limited to the first entry's length: "1,2,3,4,5" splits into five
        // parts, so at most five digits can be typed.
        int maxNumber = typedPassword.split(",").length;
        passcodeView.clearEntered();
        // From here on a back press asks before leaving setup.
        confirmPending = true;
        passcodeView.setMaxLength(maxNumber);
    }

    @Override
    public void onPasscodeConfirmed(String typedPassword) {
        // Stores the code through the presenter before the activity switches to step 2.
        presenter.savePassword(typedPassword);
        ((SetupPasswordActivity) context).showStep(2, false);
    }

    @Override
    public void onPasscodeMismatch() {
        statusView.setText(getText(R.string.passcode_not_match));
        // The current limit is read before clearing and set again afterwards, so the retry keeps
        // the first entry's length whatever clearEntered does to it.
        int maxNumber = passcodeView.getMaxLength();
        passcodeView.clearEntered();
        passcodeView.setMaxLength(maxNumber);
    }

    @Override
    public void onPasscodeInvalid() {
        passcodeView.clearEntered();
        // A too-short entry restores the full prompt with the digit-range hint.
        statusView.setText(getString(R.string.enter_passcode) + "\n" + getString(R.string.passcode_4_12_digits));
    }


    @Override
    public void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }

    @Override
    public boolean handleBackPress() {
        // Returning true reports the press as handled; before the first entry is accepted, false
        // leaves back handling to the activity.
        if (confirmPending) {
            showConfirmDialog();
            return true;
        }
        return false;
    }


    private void showConfirmDialog() {
        // OK stores KEY_APP_IS_UNLOCKED as true in Prefs and finishes the activity without saving
        // a passcode; the negative button has no callback and only closes the dialog.
        dialog = new MaterialDialog.Builder(context).
                content(context.getString(R.string.msg_confirm_state_setup_pass))
                .negativeText(context.getString(R.string.cancel))
                .positiveText(context.getString(R.string.ok)).
                        onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                Prefs.putValue(getContext(), "KEY_APP_IS_UNLOCKED", true);
                                getActivity().finish();
                            }
                        }).build();
        dialog.show();
    }
}
