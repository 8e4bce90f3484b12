package com.ellalor.file.filemanager.listener;

/**
 * Marks a view that holds resources to let go of when it is closed.
 */
public interface Releasable {
}
