package com.common;

import android.content.Context;

/**
 * Writes settings into the same SharedPreferences file as Prefs, under the same keys.
 */
public class AppSettings {

    public static void put(Context context, String key, boolean value) {
        Prefs.put(context, key, value);
    }

    public static void put(Context context, String key, String value) {
        Prefs.put(context, key, value);
    }
}
