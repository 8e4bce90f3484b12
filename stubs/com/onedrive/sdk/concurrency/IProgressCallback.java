// Stand-in for the OneDrive SDK's com.onedrive.sdk.concurrency.IProgressCallback.
package com.onedrive.sdk.concurrency;

public interface IProgressCallback<Result> extends ICallback<Result> {
    void progress(long current, long max);
}
