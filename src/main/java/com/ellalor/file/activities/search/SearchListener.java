/*
 * Callbacks from SearchAdapter to its host: a row tap with its adapter position, and the new list
 * after each filter pass.
 */
package com.ellalor.file.activities.search;

import android.view.View;

import com.ellalor.file.models.actionfile.FileInfo;

import java.util.List;

public interface SearchListener {

    void onItemClick(View view, int position);

    void onResultsChanged(List<FileInfo> list);
}
