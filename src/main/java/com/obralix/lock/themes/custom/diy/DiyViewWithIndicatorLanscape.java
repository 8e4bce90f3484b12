/*
 * Landscape variant of the DIY lock panel that only changes the layout inflated by the parent
 * constructor, so that layout must provide the same view ids the parent looks up.
 */
package com.obralix.lock.themes.custom.diy;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.obralix.lock.themes.R;

public class DiyViewWithIndicatorLanscape extends DiyViewWithIndicator {

    public DiyViewWithIndicatorLanscape(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View inflateView() {
        return LayoutInflater.from(getContext()).inflate(R.layout.layout_diy_view_with_indicator_small_lanscape, this);
    }
}
