/*
 * A LinearLayout that CoordinatorLayout pairs with MoveUpwardBehavior by default, so it shrinks
 * and fades out on downward nested scrolls and grows back on upward ones.
 */
package com.ellalor.file.view;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.widget.LinearLayout;

@CoordinatorLayout.DefaultBehavior(MoveUpwardBehavior.class)
public class ScrollHideLayout extends LinearLayout {
    protected ScrollHideLayout() {
        super(null);
    }

    public ScrollHideLayout(Context context) {
        super(context);
    }

    public ScrollHideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
