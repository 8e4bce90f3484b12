package com.ellalor.file.models.actionfile;

import java.io.Serializable;
import java.util.List;

/**
 * One queued zip for ActionWithFileService and ZipFileService.
 */
public class FileZip implements Serializable {
    public String fileType;
    /** The archive to write. */
    public String pathZip;
    /** The folder the archive goes into. */
    public String pathSource;
    public boolean isZipFile;
    public List<FileInfo> listFiles;
}
