/*
 * Drives the two-step passcode entry: the first valid entry is kept and the view asked to confirm
 * it, then an equal second entry is accepted and a different one reported as a mismatch. Step and
 * first entry survive recreation through saveState and the constructor's Bundle, and a confirmed
 * passcode is written to LockSettings as lock type 1.
 */
package com.ellalor.file.passcode.setup.passcode;

import android.content.Context;
import android.os.Bundle;

import com.ellalor.file.activities.base.BasePresenter;
import com.ellalor.file.passcode.setup.LockSettings;

public class PasscodeSetupPresenter extends BasePresenter<PasscodeSetupCallback> {
    private Context context;

    /**
     * state and typedPassword are initialized before this body runs, despite being declared below,
     * so restored values are not overwritten; missing keys fall back to step 1 and an empty entry.
     */
    public PasscodeSetupPresenter(Context context, Bundle savedInstance) {
        super("");
        this.context = context;
        if (savedInstance != null) {
            state = savedInstance.getInt("state", 1);
            typedPassword = savedInstance.getString("typed_password", "");
        }
    }

    // 1: first entry, 2: confirming the first entry
    int state = 1;
    /**
     * Public so the fragment can size the confirmation input after a restore.
     */
    public String typedPassword = "";

    public void saveState(Bundle bundle) {
        bundle.putString("typed_password", typedPassword);
        bundle.putInt("state", state);
    }

    private boolean isValidLength(String typedPassword) {
        // Counts comma-separated parts: "1,2,3" gives three and fails, "1,2,3,4" passes; an empty
        // string splits into one part.
        return (typedPassword.split(",").length >= 4);
    }

    public void onPasswordEntered(String typedPassword) {
        // Checked in both steps, so a short confirmation gets the invalid callback rather than a
        // mismatch.
        if (!isValidLength(typedPassword)) {
            getView().onPasscodeInvalid();
            return;
        }
        if (state == 1) {
            getView().onPasscodeConfirmStep(typedPassword);
            state = 2;
            this.typedPassword = typedPassword;
            return;
        }
        if (state == 2) {
            // On a mismatch state stays 2 and the first entry is kept, so the user can retry only
            // the confirmation.
            if (matchesTyped(typedPassword)) {
                getView().onPasscodeConfirmed(typedPassword);
            } else {
                getView().onPasscodeMismatch();
            }
        }
    }

    public void savePassword(String typedPassword) {
        LockSettings settings = new LockSettings(context);
        // Lock type 1 marks a passcode; the pattern presenter writes 0.
        settings.setLockType(1);
        settings.setPassword(typedPassword);
    }

    private boolean matchesTyped(String typedPassword) {
        return (this.typedPassword.equals(typedPassword));
    }

}
