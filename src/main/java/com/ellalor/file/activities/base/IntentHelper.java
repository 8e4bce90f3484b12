/*
 * Static helpers that build and fire intents to open the app store, launch another app, send
 * feedback by email and share this app. The store and launch helpers try the market scheme first
 * and fall back to a web store page when no activity handles it. shareApp calls buildShareIntent
 * once per target name and merges the resulting app-specific intents into one chooser.
 */
package com.ellalor.file.activities.base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import com.common.Logger;
import com.ellalor.file.v2.R;

import java.util.ArrayList;
import java.util.List;

public class IntentHelper {

    /**
     * appId is appended as-is after the scheme or base path, so the caller supplies the rest of
     * the path.
     */
    public static void openMarket(Activity context, String appId) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://" + appId)));

        } catch (ActivityNotFoundException ex) {
            // Only reached when nothing handles the market scheme; other failures are just logged.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/"
                            + appId)));

        } catch (Exception e) {
            Logger.log((Object) e);
        }
    }


    public static void launchApp(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        Intent i = manager.getLaunchIntentForPackage(packageName);

        if (i != null) {
            // NEW_TASK lets this start from a Context that is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);


        } else {
            // Launch Play Store
            try {
                // No launch intent means the package cannot be launched here, so its store page is
                // opened instead.
                i = new Intent(Intent.ACTION_VIEW);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setData(Uri.parse("market://details?id=" + packageName));
                context.startActivity(i);

            } catch (ActivityNotFoundException anfe) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://play.google.com/store/apps/details?id=" + packageName))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

            }
        }
    }

    public static void sendEmail(Activity context) {

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/email");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@support.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.lbl_report_problem));

        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.lbl_report_problem)));

    }

    public static void shareApp(Activity context) {

        // Order sets the chooser: the first matching name becomes the base intent and the rest
        // become its initial extras.
        String[] shareAppTos = {"facebook", "twitter", "plus", "line", "zalo", "gmail"};

        List<Intent> intentList = new ArrayList<>();
        Intent intent;

        for (String shareAppTo : shareAppTos) {
            intent = buildShareIntent(context, shareAppTo);
            if (intent != null) {
                intentList.add(intent);
            }
        }

        // When none of the targets resolves, the list is empty and no chooser is shown.
        if (!intentList.isEmpty()) {
            // Create a chooser starting with the first found app
            Intent chooserIntent = Intent.createChooser(
                    intentList.remove(0),
                    context.getString(R.string.lbl_share_app));
            // Add any remaining apps as options.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    intentList.toArray(new Parcelable[intentList.size()]));

            context.startActivity(chooserIntent);
        }
    }

    /**
     * Resolves the send activities for the chosen type and picks the first whose lowercased
     * package or class name contains type, so type must be lowercase to match. Returns null when
     * nothing resolves or nothing matches; on a match the intent carries the subject, the text and
     * that package.
     */
    public static Intent buildShareIntent(Activity context, String type) {
        final Intent intent = new Intent(Intent.ACTION_SEND);

        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        // The email target is matched with a wildcard type and all others with plain text.
        if (type.equals("gmail")) {
            intent.setType("*/*");

        } else {
            intent.setType("text/plain");
        }

        // obtain a list of resolve info objects.
        // Each object contains the android package name and name of the application
        List<ResolveInfo> infoList = context.getPackageManager()
                .queryIntentActivities(intent, 0);

        if (!infoList.isEmpty()) {
            boolean foundApps = false;

            // search relevant apps
            for (ResolveInfo info : infoList) {
                if (info.activityInfo.packageName.toLowerCase().contains(type) ||
                        info.activityInfo.name.toLowerCase().contains(type)) {

                    intent.putExtra(Intent.EXTRA_SUBJECT, "FileManager");
                    intent.putExtra(Intent.EXTRA_TEXT,
                            "http://play.google.com/store/apps/details?id=com.example.filemanager");

                    // set selected app to intent
                    intent.setPackage(info.activityInfo.packageName);

                    foundApps = true;
                    break;
                }
            }

            return (!foundApps) ? null : intent;
        }
        return null;
    }

}
