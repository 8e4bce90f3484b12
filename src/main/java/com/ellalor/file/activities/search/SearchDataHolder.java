/*
 * Process-wide singleton that carries the two file lists from SearchActivity.start to the
 * activity's onCreate, keeping the references as given. clear nulls both lists, so the getters
 * return null until setData runs again.
 */
package com.ellalor.file.activities.search;

import com.ellalor.file.models.actionfile.FileInfo;

import java.util.ArrayList;
import java.util.List;

// Hands the file lists to SearchActivity outside of the intent extras.
public class SearchDataHolder {

    private static SearchDataHolder instance;

    private List<FileInfo> files = new ArrayList<>();

    private List<FileInfo> initialFiles = new ArrayList<>();

    public static SearchDataHolder getInstance() {
        if (instance == null) {
            instance = new SearchDataHolder();
        }
        return instance;
    }

    public void setData(List<FileInfo> files, List<FileInfo> initialFiles) {
        this.files = files;
        this.initialFiles = initialFiles;
    }

    public List<FileInfo> getFiles() {
        return files;
    }

    public List<FileInfo> getInitialFiles() {
        return initialFiles;
    }

    public void clear(){
        files = null;
        initialFiles = null;
    }
}
