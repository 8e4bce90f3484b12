/*
 * Sends every log call through one private writer that tags the line "FileManager" and prints it
 * with Log.println at a fixed priority per method. The public methods are aliases grouped by
 * level: four at DEBUG, two at INFO, one at WARN and three at ERROR.
 */
package com.common;

import android.util.Log;

/**
 * Writes the app's log lines through android.util.Log. Each method takes a message or a Throwable;
 * a Throwable is written with its stack trace.
 */
public class Logger {
    private static final String TAG = "FileManager";

    /**
     * A Throwable becomes its full stack trace text; anything else goes through String.valueOf, so
     * a null message logs the word "null".
     */
    private static void write(int priority, Object message) {
        if (message instanceof Throwable) {
            Log.println(priority, TAG, Log.getStackTraceString((Throwable) message));
        } else {
            Log.println(priority, TAG, String.valueOf(message));
        }
    }

    public static void log(Object message) {
        write(Log.DEBUG, message);
    }

    public static void print(Object message) {
        write(Log.DEBUG, message);
    }

    public static void debug(Object message) {
        write(Log.DEBUG, message);
    }

    public static void logDebug(Object message) {
        write(Log.DEBUG, message);
    }

    public static void info(Object message) {
        write(Log.INFO, message);
    }

    public static void logInfo(Object message) {
        write(Log.INFO, message);
    }

    public static void warn(Object message) {
        write(Log.WARN, message);
    }

    public static void error(Object message) {
        write(Log.ERROR, message);
    }

    public static void logError(Object message) {
        write(Log.ERROR, message);
    }

    public static void logException(Object message) {
        write(Log.ERROR, message);
    }
}
