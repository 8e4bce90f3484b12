package com.ellalor.file.models.api;

/**
 * Answer of moreapp.php: the store query that lists the maker's other apps.
 */
public class MoreObject {
    public String moreapp;
}
