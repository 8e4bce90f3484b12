/*
 * Drives the two-step pattern setup: a drawing with at least four points is kept and a redraw
 * requested, then an identical second drawing is confirmed and any other reported as a mismatch.
 * Drawings arrive as JSON text for a list of PatternPoint objects, which Gson parses only to count
 * the points, while matching compares the raw strings. Step and first drawing survive recreation
 * under the same Bundle keys the passcode presenter uses, and a confirmed pattern is stored in
 * LockSettings as lock type 0.
 */
package com.ellalor.file.passcode.setup.pattern;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellalor.file.activities.base.BasePresenter;
import com.ellalor.file.passcode.setup.LockSettings;
import com.obralix.lock.themes.custom.pattern.PatternPoint;

import java.util.List;

public class PatternSetupPresenter extends BasePresenter<PatternSetupCallback> {
    // 1: first drawing, 2: confirming the first drawing
    int state = 1;
    private Context context;

    public PatternSetupPresenter(Context context, Bundle bundle) {
        super("");
        this.context = context;
        if (bundle != null) {
            state = bundle.getInt("state", 1);
            // The pattern is stored under "typed_password", the same key the passcode presenter
            // uses.
            typedPattern = bundle.getString("typed_password", "");
        }

    }

    /**
     * Although declared after the constructor, this initializer runs before the constructor body,
     * so the restored value is not replaced by the empty default.
     */
    private String typedPattern = "";

    public void saveState(Bundle bundle) {
        bundle.putString("typed_password", typedPattern);
        bundle.putInt("state", state);
    }

    public void onPatternEntered(String typedPattern) {

        // Validity is checked in both steps, so a short redraw is reported as not acceptable
        // rather than as a mismatch.
        if (!isValidPattern(typedPattern)) {
            getView().onPatternNotAcceptable();
            return;
        }
        if (state == 1) {
            this.typedPattern = typedPattern;
            getView().onPatternRedrawRequested();
            state = 2;
            return;
        }
        if (state == 2) {
            // Exact string equality: both drawings must produce identical JSON, including point
            // order; a mismatch keeps step 2 for another try.
            if (matchesTyped(typedPattern)) {
                getView().onPatternConfirmed(typedPattern);
            } else {
                getView().onPatternMismatch();
            }
        }
    }

    private boolean matchesTyped(String typedPattern) {
        return (this.typedPattern.equals(typedPattern));
    }

    private boolean isValidPattern(String typedPattern) {
        Gson gson = new Gson();
        // The JSON array becomes a list of PatternPoint objects; three points fail the check and
        // four pass.
        List<PatternPoint> patternList = gson.fromJson(typedPattern, new TypeToken<List<PatternPoint>>() {}.getType());
        return (patternList.size() >= 4);
    }


    public void savePattern(String typedPattern) {
        LockSettings settings = new LockSettings(context);
        // Lock type 0 marks a pattern, and the stored password is the JSON string itself.
        settings.setLockType(0);
        settings.setPassword(typedPattern);
    }
}
