// Stand-in for the Box Android Content SDK's com.box.androidsdk.content.auth.BoxAuthentication: its
// AuthListener and BoxAuthenticationInfo (the signing in itself is done by BoxSession's stand-in).
package com.box.androidsdk.content.auth;

import com.box.androidsdk.content.models.BoxUser;

public class BoxAuthentication {

    public interface AuthListener {
        void onRefreshed(BoxAuthenticationInfo info);

        void onAuthCreated(BoxAuthenticationInfo info);

        void onAuthFailure(BoxAuthenticationInfo info, Exception ex);

        void onLoggedOut(BoxAuthenticationInfo info, Exception ex);
    }

    public static class BoxAuthenticationInfo {
        private final BoxUser user;

        public BoxAuthenticationInfo(BoxUser user) {
            this.user = user;
        }

        public BoxUser getUser() {
            return user;
        }
    }
}
