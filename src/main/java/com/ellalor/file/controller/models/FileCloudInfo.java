/*
 * Extends FileInfo with a cloud item id and an optional Dropbox thumbnail Uri.
 */
package com.ellalor.file.controller.models;

import android.net.Uri;

import com.ellalor.file.models.actionfile.FileInfo;

public class FileCloudInfo extends FileInfo {
    public String id;
    /** drop box Thumnail uri */
    public Uri dropboxThumbnailUri;
}
