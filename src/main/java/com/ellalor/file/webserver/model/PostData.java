/*
 * Read-only holder for the fields of one posted request. Nothing in the class writes its fields,
 * so each getter returns null until a JSON reader has filled that field from the body.
 */
package com.ellalor.file.webserver.model;

import java.util.List;

/** The JSON body the web page posts to /bridges/php/handler.php. */
public class PostData {
    private String action;
    private String path;
    private String item;
    private String newItemPath;
    private List<String> items;
    private String newPath;
    private String singleFilename;

    public String getAction() {
        return action;
    }

    public String getPath() {
        return path;
    }

    public String getItem() {
        return item;
    }

    public String getNewItemPath() {
        return newItemPath;
    }

    public List<String> getItems() {
        return items;
    }

    public String getNewPath() {
        return newPath;
    }

    public String getSingleFilename() {
        return singleFilename;
    }
}
