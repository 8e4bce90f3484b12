package com.ellalor.file.models.actionfile;

import java.io.Serializable;

/**
 * One entry in a file list: a file, a folder, or a list root whose type names its loader.
 * Plain fields, so Gson reads and writes it as it is.
 */
public class FileInfo implements Serializable {
    public String path;
    public String name;
    public String type;
    public String createTime;
    public boolean isDirectory;
    public boolean isSelectItem;
    public long sizeFile;
    public long modifyTime;
    public int childFiles;
    public String thumbnailPath;
    public long idFileMark = -1;
    public String pathOrigin;
    public long deleteTime;
    public int currentPosition;
    public int offsetPosition;

    public FileInfo() {
    }

    public FileInfo(String path, String name) {
        this.path = path;
        this.name = name;
    }

    public FileInfo(String path, String name, String createTime) {
        this(path, name);
        this.createTime = createTime;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreateTime() {
        return createTime;
    }
}
