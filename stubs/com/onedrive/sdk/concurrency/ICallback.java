// Stand-in for the OneDrive SDK's com.onedrive.sdk.concurrency.ICallback.
package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;

public interface ICallback<Result> {
    void success(Result result);

    void failure(ClientException ex);
}
