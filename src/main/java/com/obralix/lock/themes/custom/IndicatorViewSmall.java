/*
 * Same indicator row and behaviour as IndicatorView, built from a smaller layout by overriding
 * inflateLayout, which the parent constructor calls before looking up any views.
 */
package com.obralix.lock.themes.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.obralix.lock.themes.R;

public class IndicatorViewSmall extends IndicatorView {

  public IndicatorViewSmall(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void inflateLayout() {
    LayoutInflater.from(getContext()).inflate(R.layout.layout_password_indicator_small, this);
  }

}
