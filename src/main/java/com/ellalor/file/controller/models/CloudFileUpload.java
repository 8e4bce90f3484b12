/*
 * Serializable upload request: file, item and folder identifiers as strings that default to empty
 * rather than null, a list of path strings, and a StatusListener callback.
 */
package com.ellalor.file.controller.models;

import com.ellalor.file.controller.StatusListener;

import java.io.Serializable;
import java.util.List;

public class CloudFileUpload implements Serializable {
    public String type = "";
    public String file_name = "";
    public String item_id = "";
    public String folder_id = "";
    public String remote_folder_path = "";
    @Deprecated
    public String uri;
    public List<String> paths;

    public StatusListener uploadFileCallBack;
}
