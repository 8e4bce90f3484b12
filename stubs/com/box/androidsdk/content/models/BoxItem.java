// Stand-in for the Box Android Content SDK's com.box.androidsdk.content.models.BoxItem (called members only).
package com.box.androidsdk.content.models;

import java.util.Date;

public abstract class BoxItem {
    private String id;
    private String name;
    private Date modifiedAt;

    /** Filled in by the stand-in's local cloud (com.box.androidsdk.content.BoxLocalCloud). */
    public void set(String id, String name, Date modifiedAt) {
        this.id = id;
        this.name = name;
        this.modifiedAt = modifiedAt;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }
}
