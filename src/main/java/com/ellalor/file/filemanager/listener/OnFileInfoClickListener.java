/*
 * Callback receiving the clicked view and the FileInfo of that row.
 */
package com.ellalor.file.filemanager.listener;

import android.view.View;

import com.ellalor.file.models.actionfile.FileInfo;

public interface OnFileInfoClickListener {
    void onFileInfoClick(View view, FileInfo fileInfo);
}
