// Stand-in for the OneDrive SDK's com.onedrive.sdk.extensions.Item.
package com.onedrive.sdk.extensions;

import com.google.gson.JsonObject;

/**
 * Only id, name, folder and parentReference are fields; the SDK's Item also has size, file,
 * thumbnails.
 */
public class Item {
    public String id;
    public String name;
    public Folder folder;
    public ItemReference parentReference;
    private JsonObject raw;

    static Item of(JsonObject raw) {
        Item item = new Item();
        item.raw = raw;
        item.id = raw.get("id").getAsString();
        item.name = raw.get("name").getAsString();
        if (raw.has("folder")) {
            item.folder = new Folder();
            item.folder.childCount = raw.getAsJsonObject("folder").get("childCount").getAsInt();
        }
        if (raw.has("parentReference")) {
            item.parentReference = new ItemReference();
            item.parentReference.id = raw.getAsJsonObject("parentReference").get("id").getAsString();
            item.parentReference.path = raw.getAsJsonObject("parentReference").get("path").getAsString();
        }
        return item;
    }

    public JsonObject getRawObject() {
        return raw;
    }
}
