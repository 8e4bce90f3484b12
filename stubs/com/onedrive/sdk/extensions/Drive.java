// Stand-in for the OneDrive SDK's com.onedrive.sdk.extensions.Drive.
package com.onedrive.sdk.extensions;

import com.google.gson.JsonObject;

public class Drive {
    private final JsonObject raw;

    Drive(JsonObject raw) {
        this.raw = raw;
    }

    public JsonObject getRawObject() {
        return raw;
    }
}
