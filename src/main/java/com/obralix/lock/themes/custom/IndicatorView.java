/*
 * Row of up to twelve passcode dots with a delete button and an optional confirm button, tinted
 * from the current Theme. The constructor inflates the layout, looks up the dots and shows the
 * first length of them, then wires the buttons. inflateLayout is called from the constructor, so a
 * subclass can swap the layout. Once registered with a passcode view, onProgress recolours the
 * dots as digits arrive, and while settingUp it also changes how many dots are visible.
 */
package com.obralix.lock.themes.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.obralix.lock.themes.R;
import com.obralix.lock.themes.custom.diy.DiyView;
import com.obralix.lock.themes.custom.passcode.PasscodeView;
import com.obralix.lock.themes.custom.view.ScaledImageView;
import com.obralix.lock.themes.data.model.Theme;
import com.obralix.lock.themes.data.provider.ThemeHelper;
import com.obralix.lock.themes.device.ShakeAnimations;

public class IndicatorView extends RelativeLayout implements IndicatorListener {
    String tag = "IndicatorView";
    /**
     * Layout ids of the twelve dots; position i here fills indicators[i], so both arrays must stay
     * twelve long and in the same order.
     */
    public int indicatorIds[] = {
            R.id.img_item_indicator_0,
            R.id.img_item_indicator_1,
            R.id.img_item_indicator_2,
            R.id.img_item_indicator_3,
            R.id.img_item_indicator_4,
            R.id.img_item_indicator_5,
            R.id.img_item_indicator_6,
            R.id.img_item_indicator_7,
            R.id.img_item_indicator_8,
            R.id.img_item_indicator_9,
            R.id.img_item_indicator_10,
            R.id.img_item_indicator_11
    };
    private Theme theme;
    private PasscodeView passcodeView;
    private ScaledImageView deleteButton;
    private ScaledImageView confirmButton;
    private ScaledImageView[] indicators = new ScaledImageView[12];
    private DiyView diyView;
    /**
     * Number of dots shown, 4 until setLength, or onProgress during setup, changes it; every tint
     * loop stops at it.
     */
    private int length = 4;
    /**
     * When true, onProgress also takes the progress count as the new length.
     */
    private boolean settingUp = false;

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
        bindViews();
        bindListeners();
    }

    public void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_password_indicator, this);
    }

    private void bindViews() {
        // Reads the theme through the ThemeHelper singleton, so the first view built also creates
        // that singleton.
        theme = ThemeHelper.getInstance(getContext()).getCurrentTheme(getContext());
        for (int i = 0; i < 12; i++) {
            Log.w(tag, "init: " + i);
            indicators[i] = (ScaledImageView) findViewById(indicatorIds[i]);
        }
        // A layout may lack the confirm button; it then stays null, which the null checks in
        // bindListeners and setConfirmButtonVisible rely on.
        confirmButton = (ScaledImageView) findViewById(R.id.img_indicator_confirm);
        updateIcons();
        deleteButton = (ScaledImageView) findViewById(R.id.img_indicator_delete);
    }

    private void bindListeners() {
        if (confirmButton != null) {
            confirmButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (passcodeView != null) {
                        passcodeView.onConfirmClicked();
                    }
                }
            });
        }
        // In DIY mode a delete tap clears the DIY selection and repaints every visible dot in the
        // indicator colour; with no DIY view only the shake runs.
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(ShakeAnimations.shake);
                if (diyView != null) {
                    diyView.clearSelection();
                    refreshTheme();
                }
            }
        });
    }

    private void updateIcons() {
        for (int i = 0; i < 12; i++) {
            // An exception while setting visibility stops the loop, leaving later dots in their
            // previous state.
            try {
                Log.w(tag, "updateIconsVisibility: " + i);
                if (null != indicators[i])
                    indicators[i].setVisibility(i < length ? View.VISIBLE : View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * Paints dots 0 to count-1 in activeColor and count to length-1 in inactiveColor, both given
     * as colour resource ids; with length 4 and count 1, dot 0 is active and dots 1 to 3 inactive.
     * Hidden dots past length are left untouched.
     */
    private void tintIndicators(int activeColor, int inactiveColor, int count) {
        for (int i = 0; i < count; i++) {
            if (i < length) {
                if (indicators[i] != null)
                    indicators[i].setColorFilter(getResources().getColor(activeColor));
            }
        }
        for (int j = count; j < length; j++) {
            if (indicators[j] != null)
                indicators[j].setColorFilter(getResources().getColor(inactiveColor));
        }
    }

    /**
     * Paints the first min(count, length) dots in one colour resource and leaves the rest as they
     * were.
     */
    private void tintFilled(int color, int count) {
        for (int i = 0; i < count; i++) {
            if (i < length) {
                if (indicators[i] != null)
                    indicators[i].setColorFilter(getResources().getColor(color));
            }
        }
    }

    public void setTheme(Theme theme) {
        this.theme = theme;
        // Passing 12 recolours every visible dot, since the loop stops at length.
        tintFilled(theme.getIndicatorColor(), 12);
    }

    public void setLength(int length) {
        Log.w(tag, "setLength: ");
        this.length = length;
        updateIcons();
    }

    public void refreshTheme() {
        tintFilled(theme.getIndicatorColor(), 12);
    }

    public void setupWithDiyView(DiyView diyView) {
        this.diyView = diyView;
        diyView.addItem(this);
    }

    /**
     * Registers this view as an IndicatorListener of the passcode view and keeps the view so
     * confirm taps can be forwarded to it.
     */
    public void setupWithPasscodeView(PasscodeView passcodeView) {
        this.passcodeView = passcodeView;
        passcodeView.addListener(this);
    }

    @Override
    public void onText(String name) {

    }

    @Override
    public void onProgress(int length) {
        // During setup, progress 3 sets length to 3, so three dots show and all three are then
        // tinted active.
        if (settingUp) {
            this.length = length;
            updateIcons();
        }
        // Uses the length argument, not the field, as the active count.
        tintIndicators(theme.getActiveColor(), theme.getIndicatorColor(), length);
    }

    public void setDeleteButtonVisible(boolean visible) {
        deleteButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setConfirmButtonVisible(boolean visible) {
        if (confirmButton != null) {
            confirmButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void isSpecialActivity() {

    }

    public void setIsSettingUpPassword(boolean settingUp) {
        this.settingUp = settingUp;
    }
}
