/*
 * Opens the store listing of this app's pro edition, first through the store app's market link
 * and, if nothing can handle that, through the web store page.
 */
package com.ellalor.file.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the store page of the pro version of this app.
 */
public class ProUpgradeLauncher {

    public static void launch(Context context) {
        // The pro edition's id is this package name plus ".pro", so a.b becomes a.b.pro.
        String proPackage = context.getPackageName() + ".pro";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + proPackage));
        // Needed because the context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The same intent is reused with the web address; if this start also fails, the
            // exception reaches the caller.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + proPackage));
            context.startActivity(intent);
        }
    }
}
