package com.ellalor.file.models.actionfile;

import java.io.Serializable;

/**
 * One queued extract for ActionWithFileService and ExtractFileService.
 */
public class FileExtract implements Serializable {
    public String pathExtractSource;
    public String pathExtractTarget;
    public boolean isExtractFile;
}
