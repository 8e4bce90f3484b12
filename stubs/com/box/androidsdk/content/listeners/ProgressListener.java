// Stand-in for the Box Android Content SDK's com.box.androidsdk.content.listeners.ProgressListener.
package com.box.androidsdk.content.listeners;

public interface ProgressListener {
    void onProgressChanged(long numBytes, long totalBytes);
}
