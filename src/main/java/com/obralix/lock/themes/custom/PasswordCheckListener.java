/*
 * Single-method callback a lock screen invokes for forgotten passwords.
 */
package com.obralix.lock.themes.custom;

public interface PasswordCheckListener {
    void onForgotPassword();
}
