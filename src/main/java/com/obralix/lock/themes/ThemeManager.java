/*
 * Lazily created singleton that reads a fresh LockSettings from the given Context on each call and
 * keeps no settings itself. Every getter and setter goes through getSettings, so the Context
 * passed in decides which stored settings are used. ThemeHelper reads the type and active index
 * here to pick a theme, and FingerprintUnlock reads the fingerprint flag.
 */
package com.obralix.lock.themes;

import android.content.Context;

import com.google.gson.Gson;
import com.obralix.lock.themes.data.prefs.LockSettings;

public class ThemeManager {
    private static ThemeManager instance;
    private final String tag = getClass().getSimpleName();
    private Gson gson = new Gson();

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    public boolean isEnabled(Context context) {
        return getSettings(context).isEnabled();
    }

    public int getLength(Context context) {
        return getSettings(context).getLength();
    }

    public int getIndex(Context context) {
        return getSettings(context).getIndex();
    }

    public int getType(Context context) {
        return getSettings(context).getType();
    }

    public void setIndex(Context context, int i) {
        getSettings(context).setIndex(i);
    }

    public void setType(Context context, int type) {
        getSettings(context).setType(type);
    }

    /**
     * When the lock is enabled this returns the stored length, otherwise the stored index;
     * ThemeHelper uses the result as the list position of the current theme.
     */
    public int getActiveIndex(Context context) {
        return isEnabled(context) ? getLength(context) : getIndex(context);
    }

    public String getPasscode(Context context) {
        return getSettings(context).getPasscode();
    }

    public void setPasscode(Context context, String passcode) {
        getSettings(context).setPasscode(passcode);
    }

    public boolean isFingerprintEnabled(Context context) {
        return getSettings(context).isFingerprintEnabled();
    }

    private LockSettings getSettings(Context context) {
        return LockSettings.from(context);
    }
}
