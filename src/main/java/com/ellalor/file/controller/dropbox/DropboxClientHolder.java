package com.ellalor.file.controller.dropbox;

import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Process-wide holder for one Dropbox client. getClient returns null until init or setClient has
 * run.
 */
public class DropboxClientHolder {
    private static DbxClientV2 client;

    public static void setClient(DbxClientV2 client) {
        DropboxClientHolder.client = client;
    }

    public static void init(Context _context, String accessToken) {
        // Create Dropbox client
        DbxRequestConfig config = DbxRequestConfig.newBuilder("File Explorer")
                .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                .build();
        // Each call replaces the earlier client.
        client = new DbxClientV2(config, accessToken);
    }

    public static DbxClientV2 getClient() {
        return client;
    }
}
