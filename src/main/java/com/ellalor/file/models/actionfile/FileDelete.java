package com.ellalor.file.models.actionfile;

import java.io.Serializable;
import java.util.List;

/**
 * One queued permanent delete for ActionWithFileService and DeleteFilesService.
 */
public class FileDelete implements Serializable {
    /** Source folder, shown in the notification. */
    public String path;
    public String fileType;
    public boolean isDeleting;
    public List<FileInfo> listFileInfo;
}
