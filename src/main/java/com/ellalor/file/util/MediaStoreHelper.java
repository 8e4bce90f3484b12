/*
 * Keeps the system MediaStore in step with file changes the app makes. Below Android 7.0 (API 24)
 * adds and removes send a media-scanner broadcast for the file's URI; from then on they write the
 * row directly through the ContentResolver, picking the images, audio, video or generic files
 * table by file type. It also builds a query selection that hides the recycle bin, and sets an
 * audio file as the default ringtone using a duration read from its metadata.
 */
package com.ellalor.file.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.ellalor.file.v2.R;
import com.common.Logger;
import com.common.ToastHelper;

import java.io.File;

public class MediaStoreHelper {

    // Hidden paths are only excluded when hidden files are not shown
    public static String getExcludeRecycleBinSelection(Context context) {
        if (SettingsPrefs.getShowHiddenFiles(context)) {
            // Returns a WHERE fragment for MediaStore file queries; the LIKE pattern drops any
            // path containing .recyclebin_toh_2.
            return MediaStore.Files.FileColumns.DATA + " NOT LIKE '%" + ".recyclebin_toh_2" + "%' ";
        } else {
            // '%/.%' matches any path with a segment starting with a dot, so files inside hidden
            // folders are dropped too, not only hidden files.
            return MediaStore.Files.FileColumns.DATA + " NOT LIKE '%" + ".recyclebin_toh_2" + "%' " + " AND " + MediaStore.Files.FileColumns.DATA + " NOT LIKE '%/.%' ";
        }
    }

    public static void removeFromMediaStore(Context context, String filePath) {
        Logger.log("remove from store : " + filePath);
        // Below N, removal uses the same scanner broadcast as adding, leaving the scanner to
        // update the index from the file's current state; from N on the row is deleted by path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Uri uri = FileUtils2.getFileUri(context, filePath);
            scanMediaFile(context, uri);
        } else {
            deleteFromMediaStore(context, filePath);
        }
    }

    /**
     * Must pick the same table insertIntoMediaStore chose for the path, which holds because both
     * test image, audio, video, then other, in that order; matching is by exact DATA path.
     */
    private static void deleteFromMediaStore(Context context, String filePath) {
        ContentResolver resolver = context.getContentResolver();
        if (FileUtils2.isImage(filePath)) {
            resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns.DATA + "=?", new String[]{filePath});
        } else if (FileUtils2.isAudio(filePath)) {
            resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.AudioColumns.DATA + "=?", new String[]{filePath});
        } else if (FileUtils2.isVideo(filePath)) {
            resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.VideoColumns.DATA + "=?", new String[]{filePath});
        } else {
            resolver.delete(MediaStore.Files.getContentUri("external"), MediaStore.Files.FileColumns.DATA + "=?", new String[]{filePath});
        }
    }

    public static void addToMediaStore(Context context, String filePath) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Uri uri = FileUtils2.getFileUri(context, filePath);
            scanMediaFile(context, uri);
        } else {
            insertIntoMediaStore(context, filePath);
        }
    }

    /**
     * The broadcast returns at once and the scan happens later, so the index may not be updated
     * yet when this returns; a failure to send is only logged.
     */
    public static void scanMediaFile(Context context, Uri uri) {
        try {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(uri);
            context.sendBroadcast(mediaScanIntent);
        } catch (Exception e) {
            Logger.log("notifyToMediaStoreAboveV24 : " + uri.toString());
            Logger.log(e);
        }
    }

    /**
     * Builds the row from the file name, the MIME type from the path and the current time, then
     * inserts it into the type-specific table deleteFromMediaStore also uses.
     */
    private static void insertIntoMediaStore(Context context, String filePath) {
        File file = new File(filePath);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, FileUtils2.getMimeType(filePath));
        // MediaStore keeps both timestamps in seconds.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.MediaColumns.DATA, filePath);

        Uri uri;
        if (FileUtils2.isImage(filePath)) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (FileUtils2.isAudio(filePath)) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else if (FileUtils2.isVideo(filePath)) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            uri = MediaStore.Files.getContentUri("external");
        }
        context.getContentResolver().insert(uri, values);
    }

    /**
     * Refuses when FileUtils2.hasNoMediaFile is true for the parent folder; otherwise replaces any
     * audio row for the path with one flagged only as a ringtone and hands the new row's URI to
     * RingtoneManager. Any exception, such as an unreadable duration, shows the failure toast.
     */
    public static void setAsRingtone(Context context, String filePath) {
        try {
            File file = new File(filePath);

            File folderAudio = file.getParentFile();
            if (FileUtils2.hasNoMediaFile(folderAudio)) {
                ToastHelper.show(context, context.getString(R.string.msg_set_as_ringtone_folder_media_failed));
                return;
            }


            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, file.getName());
            values.put(MediaStore.Audio.Media.DURATION, getDuration(context, filePath));
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

            // Deleting first keeps one row per path, and the insert returns the URI passed to
            // RingtoneManager.
            context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()});
            Uri newUri = context.getContentResolver().insert(uri, values);

            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);

            ToastHelper.show(context, context.getString(R.string.lbl_set_ringtone_successfully));
        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.show(context, context.getString(R.string.msg_set_as_ringtone_failed));
        }
    }

    /**
     * Returns the duration in milliseconds from the file's metadata; a missing or non-numeric
     * value makes parseInt throw into setAsRingtone's catch. The retriever is released either way.
     */
    private static int getDuration(Context context, String path) {
        Uri uri = FileUtils2.getFileUri(context, path);
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(context, uri);
            return Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (Exception e) {
                Logger.log(e);
            }
        }
    }
}
