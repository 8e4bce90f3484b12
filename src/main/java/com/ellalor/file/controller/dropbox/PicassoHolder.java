package com.ellalor.file.controller.dropbox;

import android.content.Context;

import com.dropbox.core.v2.DbxClientV2;
import com.i.b.s;
import com.i.b.t;

/**
 * getPicasso returns null until init has run. Each init builds a new instance and replaces the
 * earlier one.
 */
public class PicassoHolder {
    private static t picasso;

    public static void init(Context context, DbxClientV2 client) {
        picasso = new t.a_2(context)
                .a(new s(context))
                .a(new DropboxRequestHandler(client))
                .a();
    }

    public static t getPicasso() {
        return picasso;
    }
}
