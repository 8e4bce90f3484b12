/*
 * Converts whole seconds or minutes to milliseconds, using int arithmetic before widening to long.
 */
package com.ellalor.file.util;

public class TimeUtils {

    public static long toMillis(int seconds) {
        return seconds * 1000;
    }

    public static long minutesToMillis(int minutes) {
        return toMillis(minutes * 60);
    }
}
