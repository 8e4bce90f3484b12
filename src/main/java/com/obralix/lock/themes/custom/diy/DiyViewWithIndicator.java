/*
 * Lock-screen panel that wraps a DiyView with a password indicator, a title, a fingerprint hint
 * and a forgot-password button. The constructor calls initViews, which inflates through the
 * overridable inflateView, so a subclass can swap the layout, but its override runs before the
 * subclass's own constructor body. Password listeners are handed on to the inner DiyView, and a
 * forgot-password tap goes to the PasswordCheckListener when one is set. Backgrounds are drawn on
 * the inner container rather than on this view.
 */
package com.obralix.lock.themes.custom.diy;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obralix.lock.themes.R;
import com.obralix.lock.themes.custom.IndicatorListener;
import com.obralix.lock.themes.custom.IndicatorView;
import com.obralix.lock.themes.custom.PasswordCheckListener;
import com.obralix.lock.themes.data.model.NumberTheme;
import com.obralix.lock.themes.device.FingerprintUnlock;
import com.obralix.lock.themes.device.ShakeAnimations;

import java.util.ArrayList;

public class DiyViewWithIndicator extends RelativeLayout {
    TextView fingerprintHint;
    private IndicatorView indicator;
    private DiyView diyView;
    private View container;
    private TextView titleText;
    private ArrayList<String> pathPhotos;
    private Button forgotPassButton;
    private PasswordCheckListener passwordCheckListener;
    private boolean alwaysHideIconAndBtn = false;
    private NumberTheme theme;

    public DiyViewWithIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public View inflateView() {
        // Inflating with this as root attaches the layout here and returns this view, so the
        // lookups in initViews search this view's tree.
        return LayoutInflater.from(getContext()).inflate(R.layout.layout_diy_view_with_indicator_small, this);
    }

    private void initViews() {
        View view = inflateView();
        diyView = (DiyView) view.findViewById(R.id.diy_view);
        indicator = (IndicatorView) view.findViewById(R.id.password_indicator);
        container = view.findViewById(R.id.view_container);
        titleText = (TextView) view.findViewById(R.id.tv_diy_view_with_indicator_title);
        fingerprintHint = (TextView) view.findViewById(R.id.tv_guide_finger_print);
        // INVISIBLE rather than GONE keeps the hint's space in the layout.
        if (!FingerprintUnlock.isAvailable(getContext()))
            fingerprintHint.setVisibility(INVISIBLE);

        forgotPassButton = (Button) findViewById(R.id.btn_forgot_pass);
        // OR-ing in the underline flag keeps the button's other paint flags.
        forgotPassButton.setPaintFlags(forgotPassButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgotPassButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap before a listener is set does nothing.
                if (passwordCheckListener != null)
                    passwordCheckListener.onForgotPassword();
            }
        });
        indicator.setDeleteButtonVisible(true);
    }

    @Override
    public void setBackground(Drawable background) {
        // Overridden so backgrounds, including the one from setBackgroundTheme, land on the inner
        // container through ShakeAnimations.applyBackground.
        ShakeAnimations.applyBackground(container, background);
    }

    public void setOnPasswordCheckListener(PasswordCheckListener listener) {
        this.passwordCheckListener = listener;
    }

    public void setAlwaysHideIconAndBtnForgotPass(boolean status) {
        alwaysHideIconAndBtn = status;
        // Only hides; passing false does not show the button again.
        if (alwaysHideIconAndBtn)
            if (forgotPassButton != null)
                forgotPassButton.setVisibility(View.INVISIBLE);
    }

    private ArrayList<String> getPathPhotos() {
        return this.pathPhotos;
    }

    public void setBackgroundTheme(NumberTheme theme) {
        // A null theme leaves the current background unchanged.
        if (theme != null) {
            setBackground(getResources().getDrawable(theme.getBackgroundId()));
        }
    }

    public void setOnPasswordListener(IndicatorListener item) {
        diyView.addItem(item);
    }

    public void setText(String s) {
        titleText.setText(s);
    }

    public void setTheme(NumberTheme theme) {
        this.theme = theme;
    }

    public void setFingerGuideVisible(boolean visible) {
        fingerprintHint.setVisibility(visible ? VISIBLE : INVISIBLE);
    }
}
