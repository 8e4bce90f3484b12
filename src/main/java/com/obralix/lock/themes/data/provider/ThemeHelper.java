/*
 * Lazily created singleton that loads the built-in pattern, passcode and number theme lists once,
 * from their providers, and picks one by type and index. getCurrentTheme asks ThemeManager for the
 * stored type. getTheme adds the stored active index only when the requested type matches the
 * stored one. selectTheme maps the type to a list and falls back to position 0 when the index runs
 * past the end of that list.
 */
package com.obralix.lock.themes.data.provider;

import android.content.Context;
import android.util.Log;

import com.obralix.lock.themes.ThemeManager;
import com.obralix.lock.themes.data.model.NumberTheme;
import com.obralix.lock.themes.data.model.PasscodeTheme;
import com.obralix.lock.themes.data.model.PatternTheme;
import com.obralix.lock.themes.data.model.Theme;

import java.util.ArrayList;

public class ThemeHelper<T extends Theme> {
    private static ThemeHelper instance;
    private Context context;
    private ArrayList<PatternTheme> patternThemes;
    private ArrayList<PasscodeTheme> passcodeThemes;
    private ArrayList<NumberTheme> numberThemes;

    @Deprecated
    public ThemeHelper(Context context) {
        this.context = context;
        patternThemes = new PatternThemeProvider().getThemes();
        passcodeThemes = new PasscodeThemeProvider().getThemes();
        numberThemes = new NumberThemeProvider().getThemes();
        this.context = context;
    }

    /**
     * The first call's Context is kept for the life of the instance; Contexts from later calls are
     * ignored here.
     */
    public static ThemeHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ThemeHelper<>(context);
        }
        return instance;
    }

    private ArrayList<PatternTheme> getPatternThemes() {
        return patternThemes;
    }

    private ArrayList<PasscodeTheme> getPasscodeThemes() {
        return passcodeThemes;
    }

    private ArrayList<NumberTheme> getNumberThemes() {
        return numberThemes;
    }

    public T getCurrentTheme(Context context) {
        return getTheme(context, ThemeManager.getInstance().getType(context));
    }

    public T getTheme(Context context, int type) {
        int index = 0;
        if (type == ThemeManager.getInstance().getType(context)) {
            // A negative active index becomes 0, and for any type other than the stored one the
            // index stays 0.
            index = getSettings().getActiveIndex(context) >= 0 ?
                    ThemeManager.getInstance().getActiveIndex(context) : 0;
        }
        Log.i("ThemeHelper", "getTheme, type : " + type + " index : " + index);
        return selectTheme(index, type);
    }

    public T selectTheme(int index, int type) {
        Theme theme;
        // Type 1 selects passcode, 2 selects number, and every other value, 0 included, selects
        // pattern; with one passcode theme, selectTheme(3, 1) returns position 0.
        switch (type) {
            case 1:
                theme = getPasscodeThemes().get(index >= getPasscodeThemes().size() ? 0 : index);
                break;
            case 2:
                theme = getNumberThemes().get(index >= getNumberThemes().size() ? 0 : index);
                break;
            default:
                theme = getPatternThemes().get(index >= getPatternThemes().size() ? 0 : index);
                break;
        }
        // Unchecked cast, so the caller's T must match the list that the type chose.
        return (T) theme;
    }

    public ThemeManager getSettings() {
        return ThemeManager.getInstance();
    }
}
