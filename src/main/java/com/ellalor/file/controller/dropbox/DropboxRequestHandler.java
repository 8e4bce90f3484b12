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
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class DropboxRequestHandler extends RequestHandler {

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
    public boolean canHandleRequest(Request request) {
        // Both the scheme and the host must be "dropbox", matching exactly what buildUri produces.
        return "dropbox".equals(request.uri.getScheme()) && "dropbox".equals(request.uri.getHost());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        try {
            DbxDownloader<FileMetadata> downloader = client.files()
                    .getThumbnailBuilder(request.uri.getPath())
                    .withFormat(ThumbnailFormat.JPEG)
                    .withSize(ThumbnailSize.W1024H768)
                    .start();
            // The downloader's stream is handed to Picasso to read. A DbxException from starting
            // the download is rethrown as IOException, the only checked exception load may throw.
            return new Result(downloader.getInputStream(), Picasso.LoadedFrom.NETWORK);
        } catch (DbxException e) {
            throw new IOException(e);
        }
    }
}
