/*
 * A compound layout around a PatternView, adding a locked-app icon, a fingerprint hint and an
 * underlined forgot-password button. The constructor inflates through the overridable
 * inflateLayout and then finds each child by id, so a subclass can swap the layout as long as it
 * keeps the same ids. Theme and indicator listener calls are forwarded to the inner PatternView.
 * Forgot-password clicks go to the PasswordCheckListener when one is set.
 */
package com.obralix.lock.themes.custom.pattern;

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
import com.obralix.lock.themes.data.model.PatternTheme;
import com.obralix.lock.themes.device.FingerprintUnlock;

public class PatternViewWithIndicator extends RelativeLayout {
    Button forgotPassButton;
    PatternView patternView;
    ImageView appLockedIcon;
    TextView fingerprintGuide;
    private PasswordCheckListener passwordCheckListener;

    public PatternViewWithIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        init();
    }

    /**
     * Runs from the constructor. With attachToRoot true it returns this layout, so the later
     * findViewById calls search the inflated children.
     */
    protected View inflateLayout() {
        return LayoutInflater.from(getContext())
                .inflate(R.layout.layout_pattern_with_indicator, this, true);
    }

    private void initViews() {
        View view = inflateLayout();
        patternView = (PatternView) view.findViewById(R.id.pv_pattern_view);
        appLockedIcon = (ImageView) view.findViewById(R.id.imv_app_locked);

        fingerprintGuide = (TextView) view.findViewById(R.id.tv_guide_finger_print);
        if (!FingerprintUnlock.isAvailable(getContext())) {
            // INVISIBLE rather than GONE keeps the hint's space, so the rest of the layout does
            // not shift on devices without fingerprint support.
            fingerprintGuide.setVisibility(View.INVISIBLE);
        }

        forgotPassButton = (Button) view.findViewById(R.id.btn_forgot_pass);
        // ORs the underline flag into the existing paint flags, keeping any flags already set.
        forgotPassButton.setPaintFlags(forgotPassButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgotPassButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener may be attached after construction or never; until then, clicks do
                // nothing.
                if (passwordCheckListener != null) {
                    passwordCheckListener.onForgotPassword();
                }
            }
        });
    }

    private boolean alwaysHideIcon = false;
    /**
     * Only hides: passing false records the flag but does not make the icon or the button visible
     * again.
     */
    public void setAlwaysHideIconAndBtnForgotPass(boolean alwaysHide) {
        this.alwaysHideIcon = alwaysHide;
        if (alwaysHideIcon) {
            if (appLockedIcon != null) appLockedIcon.setVisibility(View.INVISIBLE);
            if (forgotPassButton != null) forgotPassButton.setVisibility(View.INVISIBLE);
        }
    }


    private void init() {
    }

    public void setOnPasswordCheckListener(PasswordCheckListener listener) {
        this.passwordCheckListener = listener;
    }

    /**
     * Delegates to patternView, which exists once the constructor has inflated the layout.
     */
    public void setOnPasswordListener(IndicatorListener listener) {
        patternView.setOnPasswordListener(listener);
    }

    public void setTheme(PatternTheme theme) {
        patternView.setTheme(theme);
    }

    public void setIconAppLocked(Drawable drawable) {
        appLockedIcon.setImageDrawable(drawable);
    }
    public View getIconAppLocked(){
        return appLockedIcon;
    }
}
