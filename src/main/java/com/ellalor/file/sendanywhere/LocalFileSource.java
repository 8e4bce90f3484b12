package com.ellalor.file.sendanywhere;

import android.net.Uri;

import java.io.File;

public class LocalFileSource implements com.e.a.a.a.b_2.a_2 {

    private Uri uri;
    private String fileName;
    private long fileSize;
    private long lastModified;
    
    public LocalFileSource(File file) {
        initialize(file, null);
    }
    
    synchronized void initialize(File file, String name) {
    	uri = Uri.fromFile(file);
        fileName = (name == null) ? uri.getLastPathSegment() : name;
        fileSize = file.length();
        lastModified = file.lastModified() / 1000;
    }

    @Override
    public Uri a() {
        return uri;
    }

    @Override
    public String b() {
        return fileName;
    }

    @Override
    public long c() {
        return fileSize;
    }

    @Override
    public long d() {
        return lastModified;
    }
}
