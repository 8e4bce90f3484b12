// Stand-in for the OneDrive SDK's com.onedrive.sdk.core.DefaultClientConfig.
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.logger.ILogger;

/**
 * Holds only the authenticator and logger; the SDK's config adds an HTTP provider.
 */
public class DefaultClientConfig implements IClientConfig {
    private final IAuthenticator authenticator;
    private final ILogger logger = new ILogger();

    private DefaultClientConfig(IAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    public static IClientConfig createWithAuthenticator(IAuthenticator authenticator) {
        return new DefaultClientConfig(authenticator);
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }

    @Override
    public IAuthenticator getAuthenticator() {
        return authenticator;
    }
}
