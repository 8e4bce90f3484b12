// Stand-in for the Box Android Content SDK's com.box.androidsdk.content.models.BoxFolder.
package com.box.androidsdk.content.models;

public class BoxFolder extends BoxItem {
}
