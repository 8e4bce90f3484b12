// Stand-in for the Box Android Content SDK's com.box.androidsdk.content.models.BoxFile.
package com.box.androidsdk.content.models;

public class BoxFile extends BoxItem {
}
