package com.ellalor.file.models.api;

/**
 * Answer of linkapp.php: the store id of the cleaner app to promote.
 */
public class CleanerObject {
    public String cleaner;
}
