// Stand-in for the OneDrive SDK's com.onedrive.sdk.logger.ILogger (at Debug level every request is logged).
package com.onedrive.sdk.logger;

import android.util.Log;

public class ILogger {
    private LoggerLevel level = LoggerLevel.Error;

    public void setLoggingLevel(LoggerLevel level) {
        this.level = level;
    }

    public void logDebug(String message) {
        if (level == LoggerLevel.Debug) Log.d("OneDriveSDK", message);
    }
}
