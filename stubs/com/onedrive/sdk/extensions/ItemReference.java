// Stand-in for the OneDrive SDK's com.onedrive.sdk.extensions.ItemReference.
package com.onedrive.sdk.extensions;

public class ItemReference {
    public String id;
    public String path;
}
