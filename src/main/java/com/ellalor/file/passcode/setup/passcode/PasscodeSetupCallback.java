/*
 * Callbacks the passcode presenter uses to tell its view to reject, re-ask, mismatch or accept a
 * typed passcode.
 */
package com.ellalor.file.passcode.setup.passcode;

import com.ellalor.file.activities.base.BaseView;

public interface PasscodeSetupCallback extends BaseView {

    void onPasscodeMismatch();

    void onPasscodeConfirmStep(String typedPass);
    void onPasscodeInvalid();

    void onPasscodeConfirmed(String typedPass);
}
