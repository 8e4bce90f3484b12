package com.ellalor.file.models.onedrive;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A OneDrive item as read with Gson from the SDK's raw JSON. folder is null for a file.
 */
public class FileOneDrive {
    public String id;
    public String name;
    @SerializedName("@content.downloadUrl")
    public String url;
    public Folder folder;
    public String lastModifiedDateTime;
    public ParentReference parentReference;
    public List<ThumbnailSet> thumbnails;

    public static class Folder {
        public int childCount;
    }

    public static class ParentReference {
        public String id;
        public String path;
    }

    public static class ThumbnailSet {
        private Thumbnail large;

        public Thumbnail getLarge() {
            return large;
        }
    }

    public static class Thumbnail {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
