// Stand-in for the OneDrive SDK's com.onedrive.sdk.authentication.MSAAuthenticator. The Microsoft account
// sign-in is the sign-in service's part: this stand-in signs in one local user (system property
// "onedrive.user.name", default "OneDrive User") whose drive is the folder of
// com.onedrive.sdk.extensions.LocalOneDrive. Who is signed in is kept for the process and, when an
// Activity is given, in its SharedPreferences file "onedrive_session"; a login without an Activity is a
// silent login, which fails when no one signed in before.
package com.onedrive.sdk.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.LocalOneDrive;

import java.util.UUID;

public abstract class MSAAuthenticator implements IAuthenticator {
    private static volatile String signedInToken;
    private static SharedPreferences prefs;

    public abstract String getClientId();

    public abstract String[] getScopes();

    /** Signs the local user in; called by OneDriveClient.Builder.loginAndBuildClient off the main thread. */
    public synchronized void login(Activity activity) throws ClientException {
        if (activity != null) {
            prefs = activity.getApplicationContext().getSharedPreferences("onedrive_session", Context.MODE_PRIVATE);
            if (signedInToken == null) signedInToken = prefs.getString("access_token", null);
            if (signedInToken == null) {
                if (!LocalOneDrive.root().canWrite())
                    throw new ClientException("the OneDrive folder " + LocalOneDrive.root() + " can't be used", null);
                signedInToken = UUID.randomUUID().toString();
                prefs.edit().putString("access_token", signedInToken).apply();
            }
        } else if (signedInToken == null) {
            throw new ClientException("silent login failed: no account signed in", null);
        }
    }

    public static boolean isSignedIn(String token) {
        return token != null && token.equals(signedInToken);
    }

    @Override
    public IAccountInfo getAccountInfo() {
        final String token = signedInToken;
        if (token == null) return null;
        return new IAccountInfo() {
            @Override
            public AccountType getAccountType() {
                return AccountType.MicrosoftAccount;
            }

            @Override
            public String getAccessToken() {
                return token;
            }
        };
    }

    @Override
    public void logout(final ICallback<Void> callback) {
        synchronized (this) {
            signedInToken = null;
            if (prefs != null) prefs.edit().remove("access_token").apply();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.success(null);
            }
        });
    }
}
