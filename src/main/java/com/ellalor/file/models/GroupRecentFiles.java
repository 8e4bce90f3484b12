package com.ellalor.file.models;

import com.ellalor.file.models.actionfile.FileInfo;

import java.util.List;

/**
 * One day of recent files: its title and its files, and whether its rows are shown.
 */
public class GroupRecentFiles {
    public String title;
    public List<FileInfo> items;
    public boolean isExpanding;

    public GroupRecentFiles(String title, List<FileInfo> items) {
        this.title = title;
        this.items = items;
    }
}
