/*
 * Callbacks the pattern presenter uses to reject, re-ask, mismatch or accept a drawn pattern.
 */
package com.ellalor.file.passcode.setup.pattern;

import com.ellalor.file.activities.base.BaseView;

public interface PatternSetupCallback extends BaseView {

    void onPatternNotAcceptable();

    void onPatternConfirmed(String typedPattern);

    void onPatternRedrawRequested();

    void onPatternMismatch();
}
