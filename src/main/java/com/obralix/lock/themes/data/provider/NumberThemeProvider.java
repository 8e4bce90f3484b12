/*
 * Supplies the number-pad lock themes: a single default with a black background, white foreground
 * and text, the bg1 image and one drawable per digit. The list is built on construction and
 * rebuilt whenever it is found empty.
 */
package com.obralix.lock.themes.data.provider;

import com.obralix.lock.themes.R;
import com.obralix.lock.themes.data.model.NumberTheme;

import java.util.ArrayList;

public class NumberThemeProvider {

    private ArrayList<NumberTheme> themes;

    public NumberThemeProvider() {
        themes = new ArrayList<>();
        buildDefaults();
    }

    private void buildDefaults() {
        // Clearing first makes a rebuild replace the list, so it always ends with one theme.
        themes.clear();
        NumberTheme theme = new NumberTheme();
        // type 2 is the value ThemeHelper.selectTheme routes to the number list
        theme.setType(2);
        theme.setBackgroundColor(R.color.black);
        theme.setForegroundColor(R.color.white);
        theme.setIndex(0);
        theme.setBackgroundImage(R.drawable.bg1);
        theme.setTextColor(R.color.white);
        // The array position is the digit shown, e.g. digits[7] is number7.
        theme.digits = new int[]{
                R.drawable.number0,
                R.drawable.number1,
                R.drawable.number2,
                R.drawable.number3,
                R.drawable.number4,
                R.drawable.number5,
                R.drawable.number6,
                R.drawable.number7,
                R.drawable.number8,
                R.drawable.number9
        };
        themes.add(theme.copy());
    }

    public ArrayList<NumberTheme> getThemes() {
        // Callers get the provider's own list, so if one empties it, the next call restores the
        // default.
        if (themes.isEmpty()) {
            buildDefaults();
        }
        return themes;
    }
}
