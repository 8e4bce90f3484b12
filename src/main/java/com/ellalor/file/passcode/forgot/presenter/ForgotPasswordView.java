/*
 * Callback the presenter uses once the typed reset code matches.
 */
package com.ellalor.file.passcode.forgot.presenter;

import com.ellalor.file.activities.base.BaseView;

public interface ForgotPasswordView extends BaseView {
    void isSpecialActivity();

}
