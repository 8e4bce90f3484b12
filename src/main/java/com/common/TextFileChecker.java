package com.common;

import java.util.Locale;

/**
 * Decides from a file name's extension whether the file holds plain text.
 */
public class TextFileChecker {
    private static final String[] TEXT_EXTENSIONS = {
            ".txt", ".log", ".csv", ".xml", ".json", ".html", ".htm", ".md", ".ini", ".conf", ".properties"
    };

    public static boolean isTextFile(String fileName) {
        String name = fileName.toLowerCase(Locale.US);
        for (String extension : TEXT_EXTENSIONS) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
