// Stand-in for the Box Android Content SDK's com.box.androidsdk.content.models.BoxSession. Signing in is
// the sign-in service's part: this stand-in signs in one local user (system properties "box.user.name"
// and "box.user.login", defaults "Box User" / "user@box.local") whose cloud is the folder of
// com.box.androidsdk.content.BoxLocalCloud, and keeps who is signed in in the SharedPreferences file
// "box_session", as the SDK keeps its last user.
package com.box.androidsdk.content.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.BoxLocalCloud;
import com.box.androidsdk.content.auth.BoxAuthentication.AuthListener;
import com.box.androidsdk.content.auth.BoxAuthentication.BoxAuthenticationInfo;

public class BoxSession {
    private final SharedPreferences prefs;
    private AuthListener listener;

    public BoxSession(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("box_session", Context.MODE_PRIVATE);
    }

    public void setSessionAuthListener(AuthListener listener) {
        this.listener = listener;
    }

    public void authenticate(Context context) {
        if (!BoxLocalCloud.root().canWrite()) {
            if (listener != null)
                listener.onAuthFailure(null, new BoxException("the Box folder " + BoxLocalCloud.root() + " can't be used"));
            return;
        }
        prefs.edit().putString("user_id", "1")
                .putString("user_name", System.getProperty("box.user.name", "Box User"))
                .putString("user_login", System.getProperty("box.user.login", "user@box.local"))
                .apply();
        if (listener != null)
            listener.onAuthCreated(new BoxAuthenticationInfo(getUser()));
    }

    public void logout() {
        BoxUser user = getUser();
        prefs.edit().clear().apply();
        if (listener != null)
            listener.onLoggedOut(new BoxAuthenticationInfo(user), null);
    }

    public String getUserId() {
        return prefs.getString("user_id", null);
    }

    public BoxUser getUser() {
        if (getUserId() == null) return null;
        return new BoxUser(getUserId(), prefs.getString("user_name", null), prefs.getString("user_login", null));
    }

    /** Requests are refused while no one is signed in, as the SDK refuses them without a token. */
    public void checkSignedIn() throws BoxException {
        if (getUserId() == null) throw new BoxException("401 unauthorized: no Box user signed in");
    }
}
