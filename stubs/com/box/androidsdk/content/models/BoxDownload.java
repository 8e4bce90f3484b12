// Stand-in for the Box Android Content SDK's com.box.androidsdk.content.models.BoxDownload: what a
// finished download wrote.
package com.box.androidsdk.content.models;

import java.io.File;

public class BoxDownload {
    private final File file;
    private final long contentLength;

    public BoxDownload(File file, long contentLength) {
        this.file = file;
        this.contentLength = contentLength;
    }

    public File getOutputFile() {
        return file;
    }

    public long getContentLength() {
        return contentLength;
    }
}
