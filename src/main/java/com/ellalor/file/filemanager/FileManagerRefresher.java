package com.ellalor.file.filemanager;

/**
 * Holds the screen to refresh when the list/grid view setting changes.
 */
public class FileManagerRefresher {
    public static Callback callback;

    public interface Callback {
        void refresh();
    }
}
