/*
 * Adapts a local file to the upload library's file source by capturing its URI, name, size and
 * modification time once, then returning those fixed values.
 */
package com.ellalor.file.sendanywhere;

import android.net.Uri;

import com.obderia.upload.UploadSession;

import java.io.File;

public class LocalFileSource implements UploadSession.FileSource {

    private Uri uri;
    private String fileName;
    private long fileSize;
    private long lastModified;
    
    public LocalFileSource(File file) {
        initialize(file, null);
    }
    
    /**
     * Later changes to the file on disk are not seen. A null name falls back to the URI's last
     * path segment. The time is cut from milliseconds to whole seconds, so 1700000123456 becomes
     * 1700000123.
     */
    synchronized void initialize(File file, String name) {
    	uri = Uri.fromFile(file);
        fileName = (name == null) ? uri.getLastPathSegment() : name;
        fileSize = file.length();
        lastModified = file.lastModified() / 1000;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public long getSize() {
        return fileSize;
    }

    @Override
    public long getModifiedTime() {
        return lastModified;
    }
}
