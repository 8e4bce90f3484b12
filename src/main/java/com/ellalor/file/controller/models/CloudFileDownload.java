/*
 * Serializable holder for one cloud file to download: remote identifiers and names as strings that
 * default to empty, a device path, a callback, and a nested list of further download entries.
 */
package com.ellalor.file.controller.models;

import com.ellalor.file.controller.FileCallback;

import java.io.Serializable;
import java.util.List;

public class CloudFileDownload implements Serializable {
    public String type = "";
    public String file_name = "";
    public String action_when_done = "";
    public String mime_type = "";
    public String file_id = "";
    public String file_url = "";
    public String path_lower = "";
    public String rev = "";
    /** Device path local */
    public String local_path;

    public FileCallback downloadFileCallBack;
    public List<CloudFileDownload> listFiles;
}
