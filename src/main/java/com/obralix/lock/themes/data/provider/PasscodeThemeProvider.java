/*
 * Builds a list holding one built-in passcode theme of type 1, with digit and cross key images,
 * and hands that list out, rebuilding it whenever it is found empty.
 */
package com.obralix.lock.themes.data.provider;

import com.obralix.lock.themes.R;
import com.obralix.lock.themes.data.model.PasscodeTheme;

import java.util.ArrayList;

public class PasscodeThemeProvider {

    private ArrayList<PasscodeTheme> themes;

    public PasscodeThemeProvider() {
        themes = new ArrayList<>();
        buildDefaults();
    }

    private void buildDefaults() {
        // Replaces the list rather than clearing it, so a list handed out earlier keeps its old
        // contents.
        themes = new ArrayList<>();

        PasscodeTheme theme = new PasscodeTheme();
        theme.setType(1);
        theme.setBackgroundColor(R.color.black);
        theme.setForegroundColor(R.color.white);
        theme.setIndex(0);
        theme.setPreviewImage(R.drawable.passcode_preview1);
        theme.setBackgroundImage(R.drawable.bg1);
        theme.setTextColor(R.color.white);
        //  passcode theme has only keyImages, not keyColors
        theme.keyImages = new int[]{
                R.drawable.number0,
                R.drawable.number1,
                R.drawable.number2,
                R.drawable.number3,
                R.drawable.number4,
                R.drawable.number5,
                R.drawable.number6,
                R.drawable.number7,
                R.drawable.number8,
                R.drawable.number9,
                R.drawable.ic_cross
        };
        // Position i pairs with keyImages[i]: the digits 0 to 9 sit at positions 0 to 9 and the
        // cross at 10.
        theme.activeKeyImages = new int[]{
                R.drawable.number0_active,
                R.drawable.number1_active,
                R.drawable.number2_active,
                R.drawable.number3_active,
                R.drawable.number4_active,
                R.drawable.number5_active,
                R.drawable.number6_active,
                R.drawable.number7_active,
                R.drawable.number8_active,
                R.drawable.number9_active,
                R.drawable.ic_cross_active
        };
        // Adds the result of copy rather than the local theme; copy yields null if cloning throws.
        themes.add(theme.copy());
    }

    /**
     * Returns the provider's own list, not a copy, so a caller that changes it changes what later
     * calls return.
     */
    public ArrayList<PasscodeTheme> getThemes() {
        if (themes.isEmpty()) {
            buildDefaults();
        }
        return themes;
    }
}
