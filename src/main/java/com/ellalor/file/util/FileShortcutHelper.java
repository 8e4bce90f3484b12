package com.ellalor.file.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.ellalor.file.controller.FileActionDialogs;

/**
 * Sets an audio file as the ringtone from the per-file menu. From API 23 this needs the "modify
 * system settings" grant: without it the settings screen is opened (request 1023) and nothing is
 * set.
 */
public class FileShortcutHelper {

    public static boolean canCreateShortcut(Activity activity, String path) {
        if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(activity)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, 1023);
            return false;
        }
        return true;
    }

    public static void createShortcut(Activity activity, String path, FileActionDialogs dialogs) {
        dialogs.openFile(activity, path);
    }
}
