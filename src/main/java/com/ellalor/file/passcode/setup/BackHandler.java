package com.ellalor.file.passcode.setup;

/**
 * -> SetupPasswordActivity will setBackHandler of current fragment to be able to handle
 * back pressing for fragment when this fragment is running
 */
public interface BackHandler {
    /**
     * Return true if the press was consumed. False lets the activity perform its default back.
     */
    boolean handleBackPress();
}
