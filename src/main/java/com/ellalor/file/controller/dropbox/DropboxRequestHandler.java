package com.ellalor.file.controller.dropbox;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.i.b.t;
import com.i.b.w;
import com.i.b.y;

import java.io.IOException;

/**
 * Serves Dropbox thumbnails for URIs of the form made by buildUri.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class DropboxRequestHandler extends y {

    private final DbxClientV2 client;

    public DropboxRequestHandler(DbxClientV2 _client) {
        client = _client;
    }


    /**
     * Creates a URI to reference a Dropbox file for the image loader.
     */
    public static Uri buildUri(FileMetadata fileMetadata) {
        return new Uri.Builder()
                .scheme("dropbox")
                .authority("dropbox")
                .path(fileMetadata.getPathLower())
                .build();
    }

    @Override
    public boolean a(w request) {
        // Requires both the scheme and the host to be "dropbox", as buildUri produces.
        return "dropbox".equals(request.d.getScheme()) && "dropbox".equals(request.d.getHost());
    }

    @Override
    public y.a_2 a(w request, int networkPolicy) throws IOException {
        try {
            // Requests a JPEG thumbnail at 1024x768, not the original file.
            DbxDownloader<FileMetadata> downloader = client.files()
                    .getThumbnailBuilder(request.d.getPath())
                    .withFormat(ThumbnailFormat.JPEG)
                    .withSize(ThumbnailSize.W1024H768)
                    .start();
            return new y.a_2(downloader.getInputStream(), t.d_2.NETWORK);
        } catch (DbxException e) {
            // DbxException is wrapped because IOException is the only checked exception this
            // method declares.
            throw new IOException(e);
        }
    }
}
