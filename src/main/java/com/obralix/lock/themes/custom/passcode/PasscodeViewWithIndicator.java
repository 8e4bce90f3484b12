/*
 * Combines a keypad, a status view, an app icon, a fingerprint hint and a forgot-password button
 * in one layout. The constructor inflates the layout through the overridable inflateLayout, links
 * the status view's indicator to the keypad, and registers itself as the keypad's cancel listener.
 * A cancel on the keypad then resets the indicator. Theme and password length are pushed to both
 * the keypad and the status view so that the two stay in step.
 */
package com.obralix.lock.themes.custom.passcode;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obralix.lock.themes.R;
import com.obralix.lock.themes.custom.IndicatorListener;
import com.obralix.lock.themes.custom.PasswordCheckListener;
import com.obralix.lock.themes.data.model.PasscodeTheme;
import com.obralix.lock.themes.device.FingerprintUnlock;

/**
 * Acts as the keypad's CancelListener, so onCancel runs after the keypad has cleared its digits.
 */
public class PasscodeViewWithIndicator extends RelativeLayout implements PasscodeView.CancelListener {
    PasscodeView passcodeView;
    PasscodeStatusView statusView;
    ImageView appIcon;
    TextView fingerprintGuide;
    Button forgotButton;
    private PasswordCheckListener passwordCheckListener;
    private boolean alwaysHideIconAndButton = false;

    public PasscodeViewWithIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // bindViews must run before bindCancelListener, because passcodeView is only set once the
        // layout has been inflated.
        bindViews();
        bindCancelListener();
    }

    public void setOnPasswordCheckListener(PasswordCheckListener listener) {
        this.passwordCheckListener = listener;
    }

    /**
     * Only a true value hides anything. Passing false stores the flag but does not show views that
     * were hidden before.
     */
    public void setAlwaysHideIconAndBtnForgotPass(boolean alwaysHideIconAndButton) {
        this.alwaysHideIconAndButton = alwaysHideIconAndButton;
        if (alwaysHideIconAndButton) {
            if (appIcon != null) {
                appIcon.setVisibility(View.INVISIBLE);
            }

            if (forgotButton != null) {
                forgotButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Called from the constructor through bindViews, so an override runs before the subclass's own
     * fields are set up. It must return the view that holds all the ids read in bindViews.
     */
    protected View inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        return inflater.inflate(R.layout.layout_passcode_with_indicator, this);
    }

    private void bindViews() {
        View view = inflateLayout();

        this.passcodeView = ((PasscodeView) view.findViewById(R.id.passcode_view_passcode_view_with_indicator));
        this.statusView = ((PasscodeStatusView) view.findViewById(R.id.passcode_status_view));
        // The status text starts empty, so the watcher in PasscodeStatusView leaves the indicator
        // showing.
        this.statusView.setupWithPassCodeView(this.passcodeView);
        this.statusView.setText("");
        this.appIcon = (ImageView) view.findViewById(R.id.imv_app_locked);

        this.fingerprintGuide = (TextView) view.findViewById(R.id.tv_guide_finger_print);
        // The guide is hidden but keeps its space when fingerprint unlock is not available.
        if (!FingerprintUnlock.isAvailable(getContext())) {
            fingerprintGuide.setVisibility(View.INVISIBLE);
        }

        this.forgotButton = (Button) view.findViewById(R.id.btn_forgot_pass);
        forgotButton.setPaintFlags(forgotButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgotButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps before a PasswordCheckListener is set are ignored.
                if (passwordCheckListener != null) {
                    passwordCheckListener.onForgotPassword();
                }
            }
        });
    }

    public void setIconAppLocked(Drawable icon) {
        appIcon.setImageDrawable(icon);
    }

    public View getIconAppLocked() {
        return appIcon;
    }

    private void bindCancelListener() {
        this.passcodeView.setOnClickCancelListener(this);
    }

    /**
     * Adds to the keypad's list rather than replacing it, so each call registers another listener.
     */
    public void setOnPasswordListener(IndicatorListener callback) {
        passcodeView.addListener(callback);
    }

    public void setTheme(PasscodeTheme theme) {
        passcodeView.setTheme(theme);
        statusView.setTheme(theme);
    }

    @Override
    public void onCancel() {
        statusView.resetIndicator();
    }

    /**
     * The keypad uses the length to decide when to send the entry, and the indicator uses it for
     * display.
     */
    public void setPasswordLength(int length) {
        passcodeView.setMaxLength(length);
        statusView.setLength(length);
    }

    public void setConfirmButtonVisible(boolean isVisible) {
        passcodeView.setConfirmButtonVisible(isVisible);
    }
}
