/*
 * Display side driven by FileNavigator: the title, a loading state, a full list, appended pages,
 * or an empty message.
 */
package com.ellalor.file.activities.browse;

import com.ellalor.file.models.actionfile.FileInfo;

import java.util.List;

public interface NavigatorView {

    void showFiles(List<FileInfo> files);
    void setTitle(String title);
    void showLoading();
    void appendFiles(List<FileInfo> files);
    void showEmptyMessage(String message);

}
