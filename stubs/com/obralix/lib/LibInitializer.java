// Stand-in for the maker's library start-up (com.obralix.lib.LibInitializer): records the first
// start time and counts the app's starts in the library's own preferences.
package com.obralix.lib;

import android.content.Context;
import android.content.SharedPreferences;

public class LibInitializer {
    static final String PREFS = "obralix_lib";

    public static void initialize(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains("first_start")) {
            editor.putLong("first_start", System.currentTimeMillis());
        }
        editor.putInt("start_count", prefs.getInt("start_count", 0) + 1);
        editor.apply();
    }
}
