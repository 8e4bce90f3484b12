package com.ellalor.file.filemanager;

/**
 * Holds the screen to refresh when the list/grid view setting changes: the file list screen
 * (FileContentFragmentFactory) registers itself when it resumes. Until one has been shown there is
 * nothing to refresh.
 */
public class FileManagerRefresher {
    public static Callback callback = new Callback() {
        @Override
        public void refresh() {
        }
    };

    public interface Callback {
        void refresh();
    }
}
