/*
 * Thin wrapper that passes this context to the ThemeManager singleton for reading and writing the
 * lock type and setting the passcode.
 */
package com.ellalor.file.passcode.setup;

import android.content.Context;

import com.obralix.lock.themes.ThemeManager;

public class LockSettings {
    private Context context;

    public LockSettings(Context context) {
        this.context = context;
    }

    public void setLockType(int type) {
        getLockManager().setType(context, type);
    }

    public int getLockType() {
        return getLockManager().getType(context);
    }

    public void setPassword(String password) {
        getLockManager().setPasscode(context, password);
    }

    /**
     * Fetches the singleton on each call rather than keeping a reference.
     */
    public ThemeManager getLockManager() {
        return ThemeManager.getInstance();
    }
}
