/*
 * Declares the callbacks a file-browser screen handles: view clicks, file clicks and long clicks,
 * selection state, and file actions (share, copy, move, compress, delete, details, open, favorite,
 * hide). Most actions come in a one-file and a list form. Reload and release calls are inherited
 * from Reloadable and Releasable.
 */
package com.ellalor.file.activities.main;

import android.view.View;

import com.ellalor.file.filemanager.listener.Releasable;
import com.ellalor.file.models.actionfile.FileInfo;

import java.util.List;

public interface FileBrowserView extends Reloadable, Releasable {

    void onViewClick(View v);

    void onFileClick(View v, FileInfo file);

    /**
     * Tells callers whether clicks should act on the selection rather than open a file.
     */
    boolean isSelectionMode();

    void onFileLongClick(View view, FileInfo file);

    void shareFile(FileInfo file);

    void copyFile(FileInfo fileInfo);

    void copyFiles(List<FileInfo> files);

    void moveFile(FileInfo file);

    void moveFiles(List<FileInfo> files);

    void compressFile(FileInfo fileInfo);

    void compressFiles(List<FileInfo> files);

    void clearSelection();

    void selectFile(FileInfo fileInfo);

    void selectFiles(List<FileInfo> files);

    void selectAll();

    void deleteFile(FileInfo file);

    void deleteFiles(List<FileInfo> files);

    void showDetails(FileInfo file);

    void showFilesDetails(List<FileInfo> files);

    void openFile(FileInfo file);

    void openFiles(List<FileInfo> files);

    void favoriteFile(FileInfo fileInfo);

    void favoriteFiles(List<FileInfo> files);

    boolean isFileSelected(FileInfo file);

    void unselectFiles(List<FileInfo> files);

    void hideFiles(List<FileInfo> files);
}
