// Stand-in for the OneDrive SDK's com.onedrive.sdk.extensions.OneDriveClient: a client of the drive
// kept in a folder on this machine (LocalOneDrive), signed in through the MSAAuthenticator stand-in.
package com.onedrive.sdk.extensions;

import android.app.Activity;

import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;

public class OneDriveClient implements IOneDriveClient {
    private final IClientConfig config;

    private OneDriveClient(IClientConfig config) {
        this.config = config;
    }

    @Override
    public LocalOneDrive.DriveRequestBuilder getDrive() {
        return new LocalOneDrive.DriveRequestBuilder(config);
    }

    @Override
    public IAuthenticator getAuthenticator() {
        return config.getAuthenticator();
    }

    public static class Builder {
        private IClientConfig config;

        public Builder fromConfig(IClientConfig config) {
            this.config = config;
            return this;
        }

        public void loginAndBuildClient(final Activity activity, final ICallback<IOneDriveClient> callback) {
            LocalOneDrive.run(callback, new LocalOneDrive.Work<IOneDriveClient>() {
                @Override
                public IOneDriveClient run() {
                    // Only an MSAAuthenticator is accepted here; the SDK's builder works with any
                    // IAuthenticator.
                    if (!(config.getAuthenticator() instanceof MSAAuthenticator))
                        throw new ClientException("no authenticator", null);
                    ((MSAAuthenticator) config.getAuthenticator()).login(activity);
                    return new OneDriveClient(config);
                }
            }, null);
        }
    }
}
