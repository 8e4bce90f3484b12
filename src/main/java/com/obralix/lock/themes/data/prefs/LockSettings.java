/*
 * Reads and writes the lock screen's settings in one private SharedPreferences file: theme type
 * and index, passcode and several flags. Each factory builds a new wrapper, but every wrapper uses
 * the same file, so a value set through one is seen by the others.
 */
package com.obralix.lock.themes.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The lock library's settings, kept in their own SharedPreferences file. from, getInstance and
 * getSettings all read the same file.
 */
public class LockSettings {
    private final SharedPreferences prefs;

    private LockSettings(Context context) {
        prefs = context.getSharedPreferences("lock_themes_settings", Context.MODE_PRIVATE);
    }

    public static LockSettings from(Context context) {
        return new LockSettings(context);
    }

    public static LockSettings getInstance(Context context) {
        return from(context);
    }

    public static LockSettings getSettings(Context context) {
        return from(context);
    }

    /**
     * True when never stored; the fingerprint flag defaults to false and pattern visibility to
     * true.
     */
    public boolean isEnabled() {
        return prefs.getBoolean("enabled", true);
    }

    /**
     * Read-only here: with nothing stored it stays 0.
     */
    public int getLength() {
        return prefs.getInt("length", 0);
    }

    public int getIndex() {
        return prefs.getInt("index", 0);
    }

    public void setIndex(int index) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following getIndex already sees the new index.
        prefs.edit().putInt("index", index).apply();
    }

    public int getType() {
        return prefs.getInt("type", 0);
    }

    public void setType(int type) {
        prefs.edit().putInt("type", type).apply();
    }

    public String getPasscode() {
        return prefs.getString("passcode", "");
    }

    public void setPasscode(String passcode) {
        prefs.edit().putString("passcode", passcode).apply();
    }

    public boolean isFingerprintEnabled() {
        return prefs.getBoolean("fingerprint_enabled", false);
    }

    public boolean isPatternVisible() {
        return prefs.getBoolean("pattern_visible", true);
    }
}
