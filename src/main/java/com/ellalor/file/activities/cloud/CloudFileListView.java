/*
 * Receives folder listings from four cloud services, each in that service's own item type with the
 * current folder id or path, plus calls that toggle the loading and refreshing indicators.
 */
package com.ellalor.file.activities.cloud;

import com.box.androidsdk.content.models.BoxItem;
import com.ellalor.file.models.onedrive.FileOneDrive;
import com.dropbox.core.v2.files.Metadata;
import com.google.api.services.drive.model.File;

import java.util.List;

public interface CloudFileListView {
    void onGoogleDriveFiles(String currentId, String parentId, List<File> driveFiles);
    void onDropboxFiles(String currentId, List<Metadata> dropboxFiles);
    void onBoxFiles(String path, List<BoxItem> fileFactoryList);
    void onOneDriveFiles(String currentId, String path, List<FileOneDrive> lst);
    void setLoading(boolean loading);
    public void setRefreshing(boolean refreshing);
}
