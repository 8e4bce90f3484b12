/*
 * Theme for passcode locks carrying key images and their active counterparts as drawable ids; copy
 * returns a clone, or null if cloning throws.
 */
package com.obralix.lock.themes.data.model;

public class PasscodeTheme extends Theme implements Cloneable {
    //  passcode theme has only keyImages, not keyColors
    public int[] keyImages;
    /**
     * Paired with keyImages by position; the provider fills both arrays with eleven entries in
     * matching order.
     */
    public int[] activeKeyImages;

    @Override
    public Object clone() {
        return copy();
    }

    public PasscodeTheme copy() {
        PasscodeTheme theme = null;
        try {
            theme = (PasscodeTheme) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return theme;
    }
}
