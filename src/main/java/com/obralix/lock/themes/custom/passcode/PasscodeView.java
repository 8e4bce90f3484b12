/*
 * Runs a numeric keypad of ten digit keys plus confirm and cancel, and collects the pressed digits
 * in order. Each digit press notifies every registered IndicatorListener of the new count, and the
 * first press of an entry also calls isSpecialActivity. The entry is sent as a string through
 * onText when its size reaches maxLength or 12, or when confirm is pressed with at least four
 * digits. Cancel clears the entry and tells the single CancelListener. The key images come from a
 * PasscodeTheme, which must supply an image for each of the ten digits and one more for cancel.
 */
package com.obralix.lock.themes.custom.passcode;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obralix.lock.themes.R;
import com.obralix.lock.themes.custom.IndicatorListener;
import com.obralix.lock.themes.data.model.PasscodeTheme;
import com.obralix.lock.themes.data.provider.ThemeHelper;

import java.util.ArrayList;

public class PasscodeView extends RelativeLayout {
    /**
     * The index is the digit value: the view at index 3 enters 3. Its length also sets how many
     * key images applyThemeImages reads.
     */
    public int[] digitImageIds = new int[]{
            R.id.img_passcode_view_number_0,
            R.id.img_passcode_view_number_1,
            R.id.img_passcode_view_number_2,
            R.id.img_passcode_view_number_3,
            R.id.img_passcode_view_number_4,
            R.id.img_passcode_view_number_5,
            R.id.img_passcode_view_number_6,
            R.id.img_passcode_view_number_7,
            R.id.img_passcode_view_number_8,
            R.id.img_passcode_view_number_9
    };
    private ImageView[] digitButtons;
    private ImageView confirmButton;
    private ImageView cancelButton;
    /**
     * Sending an entry does not empty this list; only clearEntered, which cancel also calls,
     * starts a new entry.
     */
    java.util.ArrayList<Integer> enteredDigits;
    /**
     * Listeners are kept in the order they were added. Adding the same one twice means it is told
     * twice.
     */
    ArrayList<IndicatorListener> listeners = new ArrayList<>();
    private PasscodeTheme theme;
    private CancelListener cancelListener;
    /**
     * With the default of 0 the size check never matches, because the list has at least one digit
     * when it is checked. Only the cap of 12 or the confirm key then sends the entry.
     */
    private int maxLength = 0;

    public PasscodeView(Context context) {
        super(context);
        init();
    }

    public PasscodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(this.getContext());

        inflater.inflate(R.layout.layout_passcode_view, this);

        confirmButton = (ImageView) findViewById(R.id.img_passcode_view_confirm);
        cancelButton = (ImageView) findViewById(R.id.img_passcode_view_cancel);

        digitButtons = new ImageView[digitImageIds.length];
        for (int i = 0; i < digitImageIds.length; i++) {
            digitButtons[i] = (ImageView) findViewById(digitImageIds[i]);
        }

        // Confirm starts hidden, but still takes up layout space. setConfirmButtonVisible later
        // switches it between VISIBLE and GONE.
        confirmButton.setVisibility(View.INVISIBLE);

        enteredDigits = new ArrayList<>();

        // A starting theme is needed here, because applyThemeImages runs next and reads its image
        // arrays.
        theme = (PasscodeTheme) ThemeHelper.getInstance(getContext()).selectTheme(0, 1);

        setupClickListeners();

        applyThemeImages();
    }

    private void applyThemeImages() {
        // the entry after the ten digits is the cancel key
        for (int i = 0; i <= digitImageIds.length; i++) {
            // Pressed and focused keys show the active image, and any other state falls back to
            // the plain image. The empty state set is added last, since a StateListDrawable uses
            // the first state that matches.
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(theme.activeKeyImages[i]));
            stateListDrawable.addState(new int[]{android.R.attr.state_focused}, getResources().getDrawable(theme.activeKeyImages[i]));
            stateListDrawable.addState(new int[]{}, getResources().getDrawable(theme.keyImages[i]));

            if (i < digitImageIds.length) {
                digitButtons[i].setImageDrawable(stateListDrawable);
            } else {
                cancelButton.setImageDrawable(stateListDrawable);
            }
        }
    }

    private void setupClickListeners() {
        for (int i = 0; i < this.digitImageIds.length; i++) {
            // A final copy of the loop index, so each anonymous listener keeps its own digit.
            final int digit = i;
            findViewById(digitImageIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDigitClicked(digit);
                }
            });
        }
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fades the key to half opacity as feedback before the entry is checked.
                view.startAnimation(new AlphaAnimation(1.0f, 0.5f));
                onConfirmClicked();
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancelClicked();
            }
        });
    }

    private void onDigitClicked(int digit) {
        Log.w("PasscodeView", "onClickNumber mMaxLength : " + maxLength);
        // isSpecialActivity is called only when a new entry starts, meaning the list was empty
        // before this press.
        if (enteredDigits.isEmpty()) {
            for (IndicatorListener listener : listeners) {
                listener.isSpecialActivity();
            }
        }
        enteredDigits.add(digit);
        for (IndicatorListener listener : listeners) {
            listener.onProgress(enteredDigits.size());
        }
        // Example: with maxLength 4 the fourth digit sends the entry. A fifth digit makes the size
        // 5, which sends nothing, until the size reaches 12 or confirm is pressed.
        if (enteredDigits.size() == this.maxLength || enteredDigits.size() == 12) {
            this.dispatchPassword();
        }
    }

    /**
     * The text is the list's toString, so the digits 1, 2, 3, 4 arrive as "[1, 2, 3, 4]". Every
     * listener receives the same string.
     */
    public void dispatchPassword() {
        for (IndicatorListener listener : listeners) {
            listener.onText(enteredDigits.toString());
        }
    }

    /**
     * The digits are cleared before the listener runs, so the listener sees an empty entry.
     */
    private void onCancelClicked() {
        clearEntered();
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    public void clearEntered() {
        enteredDigits.clear();
    }

    /**
     * A theme with the same id as the current one changes nothing. Otherwise all eleven key images
     * are rebuilt from the new theme.
     */
    public void setTheme(PasscodeTheme theme) {
        if (theme.getId() != this.theme.getId()) {
            this.theme = theme;

            applyThemeImages();
            invalidate();
        }
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void addListener(IndicatorListener indicatorListener) {
        this.listeners.add(indicatorListener);
    }

    /**
     * INVISIBLE rather than GONE keeps the cancel key's place, so the other keys do not move.
     */
    public void setCancelButtonVisibility(boolean visible) {
        cancelButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Entries shorter than four digits are ignored here. Digit presses can still send shorter
     * entries when maxLength is below 4.
     */
    public void onConfirmClicked() {
        if (enteredDigits.size() >= 4) {
            this.dispatchPassword();
        }
    }

    public void setConfirmButtonVisible(boolean isVisible) {
        confirmButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setOnClickCancelListener(CancelListener l) {
        this.cancelListener = l;
    }

    public interface CancelListener {
        void onCancel();
    }

}
