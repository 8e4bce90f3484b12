// Stand-in for the OneDrive SDK's com.onedrive.sdk.extensions.IOneDriveClient.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.authentication.IAuthenticator;

public interface IOneDriveClient {
    LocalOneDrive.DriveRequestBuilder getDrive();

    IAuthenticator getAuthenticator();
}
