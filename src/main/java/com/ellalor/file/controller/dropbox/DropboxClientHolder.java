/*
 * Keeps one process-wide DbxClientV2 in a static field. The client is either built by init from an
 * access token or supplied directly through setClient. getClient returns whichever was set last,
 * or null before either has run.
 */
package com.ellalor.file.controller.dropbox;

import android.content.Context;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

import okhttp3.Request;

public class DropboxClientHolder {
    private static DbxClientV2 client;

    public static void setClient(DbxClientV2 client) {
        DropboxClientHolder.client = client;
    }

    public static void init(Context _context, String accessToken) {
        // The system property "dropbox.host" (host:port) points the client at a Dropbox stand-in
        // server served over plain http.
        final String host = System.getProperty("dropbox.host");
        // Create Dropbox client
        DbxRequestConfig config = DbxRequestConfig.newBuilder("File Explorer")
                .withHttpRequestor(host == null ? new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())
                        : new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()) {
                    @Override
                    protected void configureRequest(Request.Builder request) {
                        // Rewrites each outgoing request URL to plain http on the port taken after
                        // the colon. For example, a host value of "h:8080" gives port 8080.
                        request.url(request.build().url().newBuilder().scheme("http")
                                .port(Integer.parseInt(host.substring(host.indexOf(':') + 1))).build());
                    }
                })
                .build();
        // The part before the colon is used for all four DbxHost roles. The property must contain
        // a colon: otherwise indexOf returns -1 and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        client = host == null ? new DbxClientV2(config, accessToken)
                : new DbxClientV2(config, accessToken, new DbxHost(host.substring(0, host.indexOf(':')),
                        host.substring(0, host.indexOf(':')), host.substring(0, host.indexOf(':')), host.substring(0, host.indexOf(':'))));
    }

    public static DbxClientV2 getClient() {
        return client;
    }
}
