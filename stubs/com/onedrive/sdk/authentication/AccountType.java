// Stand-in for the OneDrive SDK's com.onedrive.sdk.authentication.AccountType.
package com.onedrive.sdk.authentication;

public enum AccountType {
    MicrosoftAccount, ActiveDirectory
}
