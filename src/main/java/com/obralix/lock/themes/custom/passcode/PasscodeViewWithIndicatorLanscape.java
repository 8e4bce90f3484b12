/*
 * Builds the same composite view from the landscape layout by overriding only the inflation step.
 */
package com.obralix.lock.themes.custom.passcode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.obralix.lock.themes.R;

public class PasscodeViewWithIndicatorLanscape extends PasscodeViewWithIndicator {

    public PasscodeViewWithIndicatorLanscape(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        return inflater.inflate(R.layout.layout_passcode_with_indicator_lanscape, this);
    }

}
