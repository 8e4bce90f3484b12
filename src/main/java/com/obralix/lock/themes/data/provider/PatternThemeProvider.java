/*
 * Builds one built-in pattern theme of type 0 with white buttons and the first line and text
 * colours, and hands out the list, rebuilding it whenever it is found empty.
 */
package com.obralix.lock.themes.data.provider;

import com.obralix.lock.themes.R;
import com.obralix.lock.themes.data.model.PatternTheme;

import java.util.ArrayList;
import java.util.Arrays;

public class PatternThemeProvider {

    private ArrayList<PatternTheme> themes;

    public PatternThemeProvider() {
        themes = new ArrayList<>();
        buildDefaults();
    }

    private void buildDefaults() {
        // Clears in place, unlike the passcode provider, so a list already handed out is emptied
        // and refilled as well.
        themes.clear();
        PatternTheme theme = new PatternTheme();
        theme.setType(0);
        theme.setBackgroundColor(R.color.black);
        theme.setForegroundColor(R.color.white);
        theme.setIndex(0);
        theme.setColor(R.color.line_color_1);
        theme.setTextColor(R.color.text_color_1);
        theme.setPreviewImage(R.drawable.pattern_preview1);
        theme.setBackgroundImage(R.drawable.bg1);
        // Fills all nine slots of each array with a single drawable.
        Arrays.fill(theme.buttonColors, R.drawable.btn_white);
        Arrays.fill(theme.activeButtonColors, R.drawable.btn_active_white);
        themes.add(theme.copy());
    }

    public ArrayList<PatternTheme> getThemes() {
        if (themes.isEmpty()) {
            buildDefaults();
        }
        return themes;
    }
}
