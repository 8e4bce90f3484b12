package com.ellalor.file.activities.cloud;

import com.ellalor.file.models.actionfile.FileInfo;

import java.util.List;

/**
 * Reports a folder listing: its start, its folders, or its failure, each tagged with the folder id.
 */
public interface CloudCallback {
    void onLoadStarted(String folderId);

    void onLoadFailed(String folderId, String message);

    void onFoldersLoaded(String folderId, List<FileInfo> fileInfos);
}
