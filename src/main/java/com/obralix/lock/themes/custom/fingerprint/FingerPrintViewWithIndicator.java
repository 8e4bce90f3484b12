/*
 * Fingerprint lock panel with an app icon, a title, a status message, a fingerprint image and a
 * back button, all found after inflating the layout from the overridable inflateView. The status
 * message starts hidden. showStatusAuthen shows it with an error image and posts one reset that
 * restores the idle state after a timeout, with each new call cancelling the previous reset. The
 * back button reports to OnFingerPrintListener, and several getters hand out the child views so
 * callers can style them directly.
 */
package com.obralix.lock.themes.custom.fingerprint;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.h.a.a_2;
import com.obralix.lock.themes.R;
import com.obralix.lock.themes.custom.PasswordCheckListener;

public class FingerPrintViewWithIndicator extends RelativeLayout {
    private View container;
    private ImageView lockedIcon;
    private TextView titleLocked;
    private TextView statusAuthen;
    /**
     * Public, and also returned by getBtnBack.
     */
    public Button backButton;
    private ImageView fingerprintImage;
    private OnFingerPrintListener fingerPrintListener;
    private PasswordCheckListener passwordCheckListener;
    private a_2 fingerPrintHolder = null;
    private boolean alwaysHideIconAndBtn = false;
    /**
     * The one pending reset from showStatusAuthen, kept so the next call can cancel it.
     */
    private Runnable statusReset;

    public FingerPrintViewWithIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public void setOnPasswordCheckListener(PasswordCheckListener listener) {
        this.passwordCheckListener = listener;
    }

    public void setAlwaysHideIconAndBtnForgotPass(boolean status) {
        alwaysHideIconAndBtn = status;
        // Only hides; passing false leaves both views as they are.
        if (alwaysHideIconAndBtn) {
            if (lockedIcon != null) lockedIcon.setVisibility(INVISIBLE);
            if (titleLocked != null) titleLocked.setVisibility(INVISIBLE);
        }
    }

    /**
     * Receives back-button taps, forwarded through notifyBackClicked.
     */
    public interface OnFingerPrintListener {
        void onBackClick();
    }

    public void setItfFingerPrintListener(OnFingerPrintListener listener) {
        fingerPrintListener = listener;
    }

    /**
     * Runs from the constructor, so a subclass override executes before the subclass's own
     * constructor body, and the layout it inflates must supply every id looked up in initViews.
     */
    protected View inflateView() {
        return LayoutInflater.from(getContext()).inflate(R.layout.layout_fingerprint_lock, this);
    }

    private void initViews() {
        inflateView();

        container = findViewById(R.id.view_container);
        lockedIcon = (ImageView) findViewById(R.id.imv_app_locked);
        titleLocked = (TextView) findViewById(R.id.tv_title_locked);
        statusAuthen = (TextView) findViewById(R.id.tv_status_authen);
        statusAuthen.setVisibility(INVISIBLE);

        fingerprintImage = (ImageView) findViewById(R.id.imv_fingerprint);
        // The fingerprint image is made visible 50 ms later and plays the 250 ms show animation.
        fingerprintImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                fingerprintImage.setVisibility(View.VISIBLE);
                animateViewWithDuration(fingerprintImage, true, 250);
            }
        }, 50);

        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyBackClicked();
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void setBackground(Drawable background) {
        // Overridden so backgrounds go to the inner container instead of this view.
        container.setBackgroundDrawable(background);
    }

    public void setStatusAuthenTextColor(int color) {
        statusAuthen.setTextColor(color);
    }

    public void setStatusAuthenTextColor(ColorStateList color) {
        statusAuthen.setTextColor(color);
    }

    public void showStatusAuthen(String text, long timeOut) {
        statusAuthen.setText(text);
        // Animating only when hidden means a second message while one is showing just swaps the
        // text without replaying the pop-in.
        if (statusAuthen.getVisibility() != View.VISIBLE) {
            animateView(statusAuthen, true);
        }
        statusAuthen.setVisibility(VISIBLE);
        fingerprintImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.finger_default_error_small));
        // Each call cancels the previous reset and posts its own after timeOut milliseconds. The
        // reset clears the text, hides it and restores the default fingerprint image.
        statusAuthen.removeCallbacks(statusReset);
        statusReset = new Runnable() {
            @Override
            public void run() {
                statusAuthen.setText("");
                statusAuthen.setVisibility(View.INVISIBLE);
                fingerprintImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.fingerprint_default_small));
            }
        };
        statusAuthen.postDelayed(statusReset, timeOut);
    }

    public void setStatusAuthenText(String text) {
        // Uses a fixed timeout of 2000 ms, so the message resets two seconds later unless another
        // status call comes first.
        showStatusAuthen(text, 2000);
    }

    /**
     * Show fades in and grows from 80% to full size, and hide fades out and shrinks to nothing.
     * Both scales pivot at the top-left corner, and visibility itself is left to the caller.
     */
    public void animateViewWithDuration(View view, boolean isShow, long duration) {
        AnimationSet anim = new AnimationSet(true);
        if (isShow) {
            anim.addAnimation(new AlphaAnimation(0, 1));
            anim.addAnimation(new ScaleAnimation(0.8f, 1, 0.8f, 1));
        } else {
            anim.addAnimation(new AlphaAnimation(1, 0));
            anim.addAnimation(new ScaleAnimation(1f, 0, 1f, 0));
        }
        anim.setDuration(duration);
        view.startAnimation(anim);
    }

    /**
     * Same animation as animateViewWithDuration, with a fixed 200 ms duration.
     */
    public void animateView(View view, boolean isShow) {
        AnimationSet anim = new AnimationSet(true);
        if (isShow) {
            anim.addAnimation(new AlphaAnimation(0, 1));
            anim.addAnimation(new ScaleAnimation(0.8f, 1, 0.8f, 1));
        } else {
            anim.addAnimation(new AlphaAnimation(1, 0));
            anim.addAnimation(new ScaleAnimation(1f, 0, 1f, 0));
        }
        anim.setDuration(200);
        view.startAnimation(anim);
    }

    public TextView getTvTitleLocked() {
        return titleLocked;
    }

    public void setTitleLocked(String title) {
        titleLocked.setText(title);
    }

    public void setIconLocked(Drawable icon) {
        lockedIcon.setImageDrawable(icon);
    }

    /**
     * getIconAppLocked and getImvLocked both return the locked icon, and getImvFingerPrint and
     * getMF both return the fingerprint image.
     */
    public View getIconAppLocked() {
        return lockedIcon;
    }

    public ImageView getImvLocked() {
        return lockedIcon;
    }

    public void setImageFingerPrint(Drawable drawable) {
        fingerprintImage.setImageDrawable(drawable);
    }

    public ImageView getImvFingerPrint() {
        return fingerprintImage;
    }

    public ImageView getMF() {
        return fingerprintImage;
    }

    public void setTextBtnBack(String text) {
        backButton.setText(text);
    }

    public Button getBtnBack() {
        return backButton;
    }

    public void notifyBackClicked() {
        // Without a listener, a back tap or a direct call does nothing.
        if (fingerPrintListener != null) {
            fingerPrintListener.onBackClick();
        }
    }
}
