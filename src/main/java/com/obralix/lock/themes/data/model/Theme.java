/*
 * Plain holder for one lock-screen theme's look: a type, an index, and colours and images given as
 * Android resource ids. Only some values can be read back here, and the two state colours have
 * fixed defaults with no setter.
 */
package com.obralix.lock.themes.data.model;

import com.obralix.lock.themes.R;

/**
 * Base of the pattern, passcode and number themes. Colours and images are resource ids.
 */
public class Theme implements Cloneable {
    private int type;
    private int index;
    private int backgroundColor;
    private int foregroundColor;
    private int previewImage;
    private int backgroundImage;
    private int textColor;
    /**
     * Nothing in this class changes these two, so every theme reports white_transparent and white
     * unless a subclass overrides the getters.
     */
    private int indicatorColor = R.color.white_transparent;
    private int activeColor = R.color.white;

    /**
     * The id is the index, so two themes with the same index report the same id.
     */
    public int getId() {
        return index;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setPreviewImage(int previewImage) {
        this.previewImage = previewImage;
    }

    public void setBackgroundImage(int backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    /**
     * Returns the background image, not the background colour.
     */
    public int getBackgroundId() {
        return backgroundImage;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getIndicatorColor() {
        return indicatorColor;
    }

    public int getActiveColor() {
        return activeColor;
    }
}
