/*
 * Reads two settings from Prefs: whether hidden files are shown, off by default, and the cloud
 * download folder, which defaults to the public Downloads directory's absolute path.
 */
package com.ellalor.file.util;

import android.content.Context;
import android.os.Environment;

import com.common.Prefs;

public class SettingsPrefs {

    public static boolean getShowHiddenFiles(Context context) {
        return Prefs.get(context, "show_hidden_files", false);
    }

    public static String getDownloadPath(Context context) {
        String defaultPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        return Prefs.get(context, "cloud_download_path", defaultPath);
    }
}
