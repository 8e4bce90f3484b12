// Stand-in for the OneDrive SDK's com.onedrive.sdk.concurrency.AsyncMonitor: the monitor of an
// asynchronous copy (the stand-in's copy is done by the time the monitor is handed out).
package com.onedrive.sdk.concurrency;

public class AsyncMonitor<T> {
    private final T result;

    public AsyncMonitor(T result) {
        this.result = result;
    }
}
