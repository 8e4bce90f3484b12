// Stand-in for the maker's licence library (com.obralix.lib.LicenseManager). There is no licence
// server here: every licence request is refused, so the app always takes its unlicensed path.
package com.obralix.lib;

import android.content.Context;

public class LicenseManager {
    private static boolean unlocked = false;

    /**
     * Asks for a licence (and the library's own feedback prompt). Returns whether the library took
     * over; here the request is always refused.
     */
    public static boolean requestLicense(Context context, int mode, String feedbackMail, String appName) {
        unlocked = false;
        return false;
    }

    public static boolean isUnlocked() {
        return unlocked;
    }

    public static void setUnlocked(boolean value) {
        unlocked = value;
    }
}
