/*
 * Hosts a status text line and an indicator in one slot and shows only one of them. When the text
 * is non-empty the indicator is hidden; when it is empty the indicator is shown. The setters for
 * theme, length, confirm-button visibility and set-up mode only forward to that indicator, which
 * is linked to a keypad through setupWithPassCodeView.
 */
package com.obralix.lock.themes.custom.passcode;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obralix.lock.themes.R;
import com.obralix.lock.themes.custom.IndicatorView;
import com.obralix.lock.themes.data.model.PasscodeTheme;

public class PasscodeStatusView extends RelativeLayout {
    private TextView statusText;
    private PasscodeTheme theme;
    private IndicatorView indicator;
    /**
     * Kept here so getLength can answer without asking the indicator, and also pushed to the
     * indicator by setLength.
     */
    public int length = 0;

    public PasscodeStatusView(Context context) {
        super(context);
    }

    /**
     * Only this constructor inflates the layout and attaches the watcher, so the other methods
     * need a view built this way, for example from XML.
     */
    public PasscodeStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        inflateViews();
        // Must follow inflateViews, because the watcher is attached to statusText and reads
        // indicator, which are only found after inflation.
        setupTextWatcher();
    }

    private void inflateViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_passcode_status_view, this);
        statusText = (TextView) findViewById(R.id.tv_passcode_status_view_state);
        indicator = (IndicatorView) findViewById(R.id.indicator_view_passcode_status);
    }

    private void setupTextWatcher() {
        statusText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text, for example an error message, hides the indicator and
                // redraws it with the current theme. Clearing the text brings the indicator back.
                if (s.length() != 0) {
                    // INVISIBLE rather than GONE keeps the indicator's space in the layout, so the
                    // layout does not shift when a message appears.
                    indicator.setVisibility(View.INVISIBLE);
                    indicator.refreshTheme();
                } else {
                    indicator.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void setText(CharSequence text) {
        statusText.setText(text);
    }

    public void setTextColor(int color) {
        statusText.setTextColor(color);
    }

    public void setupWithPassCodeView(PasscodeView passcodeView) {
        indicator.setupWithPasscodeView(passcodeView);
    }

    public void setTheme(PasscodeTheme theme) {
        this.theme = theme;
        indicator.setTheme(theme);
    }

    public void resetIndicator() {
        indicator.refreshTheme();
    }

    public int getLength() {
        return length;
    }

    /**
     * Updates this field and the indicator together so that getLength and the indicator agree.
     */
    public void setLength(int length) {
        this.length = length;
        indicator.setLength(this.length);
    }

    public void setConfirmButtonVisible(boolean isVisible) {
        indicator.setConfirmButtonVisible(isVisible);
    }

    public void setIsSettingUpPassword(boolean isSettingUpPassword) {
        indicator.setIsSettingUpPassword(isSettingUpPassword);
    }

    /**
     * Goes through setText, so the watcher sees an empty string and makes the indicator visible
     * again.
     */
    public void clearText() {
        setText("");
    }
}
