/*
 * Lists a folder's contents as FileInfo entries through FileUtils2.listFilesWithInfo and keeps the
 * most recent result in files.
 */
package com.ellalor.file.activities.main.storage;

import android.content.Context;

import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.models.actionfile.FileInfo;

import java.util.List;

public class FileListLoader {
    private List<FileInfo> files;
    private Context context;
    public FileListLoader(Context context){
        this.context = context;
    }

    public List<FileInfo> listFiles(String path){
        this.files = FileUtils2.listFilesWithInfo(context, path);
        return files;
    }
}
