/*
 * A landscape variant that behaves exactly like PatternViewWithIndicator but inflates a different
 * layout resource, which must contain the same view ids.
 */
package com.obralix.lock.themes.custom.pattern;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.obralix.lock.themes.R;

public class PatternViewWithIndicatorLanscape extends PatternViewWithIndicator {

    public PatternViewWithIndicatorLanscape(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected View inflateLayout() {
        return LayoutInflater.from(getContext())
                .inflate(R.layout.layout_pattern_with_indicator_lanscape, this, true);
    }
}
