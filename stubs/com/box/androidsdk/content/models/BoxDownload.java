// Stand-in for the Box Android Content SDK's com.box.androidsdk.content.models.BoxDownload: the answer
// to a finished download (the caller only checks that one came back).
package com.box.androidsdk.content.models;

import java.io.File;

public class BoxDownload {
    public BoxDownload(File file, long contentLength) {
    }
}
