package com.ellalor.file.models;

/**
 * The "more" row under a group of recent files.
 */
public class ItemMoreRecent {
    public String title;
    public int groupIndex;
}
