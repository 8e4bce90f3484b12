/*
 * Keeps the reset code and the time it was saved in Prefs, and treats a code older than 30 minutes
 * as expired.
 */
package com.ellalor.file.passcode.forgot.storage;

import android.content.Context;

import com.ellalor.file.util.TimeUtils;
import com.common.Prefs;

public class VerifyCodeStorage {
    private Context context;

    public VerifyCodeStorage(Context context) {
        this.context = context;
    }

    public void saveVerifyCode(String code) {
        // The timestamp is written with every code, including the empty one used to expire it.
        Prefs.put(context, "TIME_SAVE_VERIFY_CODE", System.currentTimeMillis());
        Prefs.put(context, "VERIFY_CODE", code);
    }

    public String getVerifyCode() {
        long timeSaveCode = Prefs.get(context, "TIME_SAVE_VERIFY_CODE", 0l);
        if (timeSaveCode > 0l) {
            long deltaTime = System.currentTimeMillis() - timeSaveCode;
            // For example, a code saved 31 minutes ago gives 1,860,000 ms, above 1,800,000, so it
            // is replaced by an empty string and the time is reset to now.
            if (deltaTime > TimeUtils.minutesToMillis(30)) {
                saveVerifyCode("");
            }
        }
        return Prefs.get(context, "VERIFY_CODE", "");
    }
}
