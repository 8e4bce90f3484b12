// Stand-in for the OneDrive SDK's com.onedrive.sdk.authentication.IAuthenticator.
package com.onedrive.sdk.authentication;

import com.onedrive.sdk.concurrency.ICallback;

public interface IAuthenticator {
    IAccountInfo getAccountInfo();

    void logout(ICallback<Void> callback);
}
