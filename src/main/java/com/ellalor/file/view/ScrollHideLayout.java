package com.ellalor.file.view;

import android.support.design.widget.CoordinatorLayout;
import android.widget.LinearLayout;

@CoordinatorLayout.DefaultBehavior(MoveUpwardBehavior.class)
public class ScrollHideLayout extends LinearLayout {
    protected ScrollHideLayout() {
        super(null);
    }
}
