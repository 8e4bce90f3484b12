/*
 * Theme holding ten digit slots; copy returns a clone of this theme, or null if cloning throws.
 */
package com.obralix.lock.themes.data.model;

public class NumberTheme extends Theme implements Cloneable {
    public int[] digits;

    public NumberTheme() {
        digits = new int[10];
    }

    @Override
    public Object clone() {
        return copy();
    }

    public NumberTheme copy() {
        NumberTheme theme = null;
        try {
            theme = (NumberTheme) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return theme;
    }
}
