// Stand-in for the OneDrive SDK's com.onedrive.sdk.core.IClientConfig.
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.logger.ILogger;

public interface IClientConfig {
    ILogger getLogger();

    IAuthenticator getAuthenticator();
}
