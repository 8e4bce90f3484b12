/*
 * Holds one shake animation, configured once when the class loads, and a helper that sets a view's
 * background.
 */
package com.obralix.lock.themes.device;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

public class ShakeAnimations {

    /**
     * a short sideways shake: three swings of 10px in 300 ms
     */
    public static final Animation shake = new TranslateAnimation(0, 10, 0, 0);

    static {
        shake.setInterpolator(new CycleInterpolator(3));
        shake.setDuration(300);
    }

    public static void applyBackground(View view, Drawable background) {
        view.setBackground(background);
    }
}
