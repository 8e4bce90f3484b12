package com.ellalor.file.activities.cloud;

import com.ellalor.file.models.actionfile.FileInfo;

import java.util.List;

/**
 * Reports account and file-list events, each tagged with its account type.
 */
public interface CloudCallback {
    void onAccountRemoved(String accountType);

    void onAccountUpdated(String accountType, String change);

    void onFilesLoaded(String accountType, List<FileInfo> fileInfos);
}
