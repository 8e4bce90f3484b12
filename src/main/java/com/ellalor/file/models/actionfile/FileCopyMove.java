package com.ellalor.file.models.actionfile;

import java.io.Serializable;
import java.util.List;

/**
 * One queued copy, move or recycle-bin move/restore for ActionWithFileService and CopyFileService.
 */
public class FileCopyMove implements Serializable {
    /** Source folder, shown in the notification. */
    public String from;
    public String to;
    public String fileType;
    public boolean isMoveFiles;
    public boolean isRestoring;
    public boolean isCopying;
    public List<FileInfo> listFiles;
    /** Per-item targets for the recycle bin, read at the same index as listFiles. */
    public List<String> listPathTarget;
}
