/*
 * Theme for pattern locks with nine button slots, nine active slots and a line colour; copy
 * returns a clone, or null if cloning throws.
 */
package com.obralix.lock.themes.data.model;

import com.obralix.lock.themes.R;

public class PatternTheme extends Theme implements Cloneable {
    /**
     * Holds drawable ids despite the name, as PatternThemeProvider fills every slot with the same
     * drawable.
     */
    public int[] buttonColors;
    public int[] activeButtonColors;
    /**
     * Colour resource id, white_transparent unless setColor changes it.
     */
    int color;

    public PatternTheme() {
        super();
        color = R.color.white_transparent;
        buttonColors = new int[9];
        activeButtonColors = new int[9];
    }

    @Override
    public Object clone() {
        return copy();
    }

    public PatternTheme copy() {
        PatternTheme theme = null;
        try {
            theme = (PatternTheme) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return theme;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
