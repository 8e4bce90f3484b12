package com.ellalor.file.controller.dropbox;

import android.content.Context;

import com.dropbox.core.v2.DbxClientV2;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

/**
 * getPicasso returns null until init has run. Each init builds a new instance and replaces the
 * earlier one.
 */
public class PicassoHolder {
    private static Picasso picasso;

    public static void init(Context context, DbxClientV2 client) {
        picasso = new Picasso.Builder(context)
                .downloader(new OkHttpDownloader(context))
                .addRequestHandler(new DropboxRequestHandler(client))
                .build();
    }

    public static Picasso getPicasso() {
        return picasso;
    }
}
