// Stand-in for the OneDrive SDK's com.onedrive.sdk.authentication.IAccountInfo.
package com.onedrive.sdk.authentication;

public interface IAccountInfo {
    AccountType getAccountType();

    String getAccessToken();
}
