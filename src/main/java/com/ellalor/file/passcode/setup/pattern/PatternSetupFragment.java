/*
 * Shows the pattern drawing screen of the lock setup flow and forwards each finished drawing,
 * which arrives through the IndicatorListener onText callback, to a PatternSetupPresenter that
 * answers through the PatternSetupCallback methods. The presenter is created from the saved state
 * and attached in onCreateView before setupViews, which restores the redraw prompt when the saved
 * step is confirmation. After the first acceptable drawing, a back press opens a dialog offering
 * to leave setup. A matching second drawing is saved and the host activity moves on to step 2.
 */
package com.ellalor.file.passcode.setup.pattern;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ellalor.file.passcode.setup.BackHandler;
import com.ellalor.file.passcode.setup.SetupPasswordActivity;
import com.ellalor.file.v2.R;
import com.obralix.lock.themes.custom.IndicatorListener;
import com.obralix.lock.themes.custom.pattern.PatternView;
import com.obralix.lock.themes.custom.view.ScaledImageView;
import com.common.Prefs;

public class PatternSetupFragment extends Fragment implements BackHandler, PatternSetupCallback, IndicatorListener {
    private PatternView patternView;
    private TextView statusText;
    private ScaledImageView iconView;
    private PatternSetupPresenter presenter;
    /**
     * Set by onPatternRedrawRequested and never cleared here; it decides whether back presses are
     * intercepted.
     */
    private boolean confirmPending = false;

    private MaterialDialog dialog;

    private View rootView;

    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        rootView = inflater.inflate(R.layout.fragment_setup_pattern, container, false);
        context = getContext();
        // The presenter must be restored and attached before setupViews reads presenter.state.
        presenter = new PatternSetupPresenter(context, savedInstance);
        presenter.attachView(this);
        ((SetupPasswordActivity) context).setBackHandler(this);
        setupViews();
        bindPatternListener();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        presenter.saveState(outState);
    }

    /**
     * The back handler is registered here and again on each resume, before super is called, and
     * the activity's back view is shown; the casts require a SetupPasswordActivity host.
     */
    @Override
    public void onResume() {
        ((SetupPasswordActivity) context).popBackStackToRoot().setVisibility(View.VISIBLE);
        ((SetupPasswordActivity) context).setBackHandler(this);
        super.onResume();
    }

    private void setupViews() {
        patternView = (PatternView) rootView.findViewById(R.id.pv_setup_pattern);
        statusText = (TextView) rootView.findViewById(R.id.tv_state_setup_pattern);
        iconView = (ScaledImageView) rootView.findViewById(R.id.img_setup_pattern_default_icon);
        iconView.setVisibility(View.VISIBLE);
        // Restored in the confirmation step
        if (presenter.state == 2) {
            // Reuses the redraw callback after recreation so the confirm prompt shows and
            // confirmPending is set again.
            onPatternRedrawRequested();
        }
    }

    private void bindPatternListener() {
        // The drawn pattern comes back to this fragment as text through onText.
        patternView.setOnPasswordListener(this);
    }

    @Override
    public void onText(String text) {
        // Nothing is reset here; each of the four presenter callbacks resets the pattern view
        // itself.
        presenter.onPatternEntered(text);
    }


    @Override
    public void isSpecialActivity() {
        statusText.setText("");
    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onPatternNotAcceptable() {
        statusText.setText(getText(R.string.warning_pattern_not_acceptable));
        patternView.reset();
    }

    @Override
    public void onPatternRedrawRequested() {
        // From the confirmation step on, a back press asks before leaving setup.
        confirmPending = true;
        statusText.setText(getText(R.string.draw_pattern_again));
        patternView.reset();
    }

    @Override
    public void onPatternConfirmed(String typedPattern) {
        patternView.reset();
        // The pattern is saved through the presenter before the activity switches to step 2.
        presenter.savePattern(typedPattern);
        ((SetupPasswordActivity) context).showStep(2, false);
    }

    @Override
    public void onPatternMismatch() {
        statusText.setText(getText(R.string.pattern_not_matched));
        patternView.reset();
    }

    @Override
    public void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }

    @Override
    public boolean handleBackPress() {
        // Returning true reports the press as handled; before the first drawing is accepted, the
        // activity handles back itself.
        if (confirmPending) {
            showConfirmDialog();
            return true;
        }
        return false;
    }


    private void showConfirmDialog() {
        // OK stores KEY_APP_IS_UNLOCKED as true in Prefs and finishes the activity without saving
        // a pattern; cancel only closes the dialog.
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
