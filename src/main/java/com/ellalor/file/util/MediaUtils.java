/*
 * Media queries: formats a file's playback length as hh:mm:ss and checks whether a path is indexed
 * in the MediaStore audio table.
 */
package com.ellalor.file.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.common.Logger;

import java.util.concurrent.TimeUnit;

public class MediaUtils {

    /**
     * @return duration of the media as hh:mm:ss, or 00:00:00 if it cannot be read
     */
    @SuppressLint("DefaultLocale")
    public static String formatDuration(Context context,String path) {
        String duration = "00:00:00";
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            // path is parsed as a URI string; any failure, from setDataSource to a missing
            // duration value, is logged and leaves the 00:00:00 default.
            Uri uri = Uri.parse(path);
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(context, uri);
            int time = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

            // Hours are not wrapped, and minutes and seconds are the remainders after whole hours
            // and minutes: 3,725,000 ms gives 01:02:05.
            duration = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(time),
                    TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(time)),
                    TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
        } catch (Exception e) {
            Logger.log(e);
        } finally {
            if (mediaMetadataRetriever != null) {
                try {
                    mediaMetadataRetriever.release();
                } catch (Exception e) {
                    Logger.log(e);
                }
            }
        }
        return duration;
    }


    /**
     * Queries only the audio table, so images, videos and other files count as absent even when
     * indexed; true when at least one row has exactly this DATA path.
     */
    public static boolean existsInMediaStore(Context context, String path) {
        String[] projection = {
                MediaStore.Files.FileColumns.DATA,
        };

        Uri mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String constraint = MediaStore.Files.FileColumns.DATA + " = ? ";
        String[] bindingValues = {path};
        Cursor cursor = context.getContentResolver().query(mediaUri, projection, constraint, bindingValues, null);

        if (cursor != null && cursor.moveToFirst()) {
            cursor.close();
            return true;
        }

        if (cursor != null)
            cursor.close();

        return false;

    }
}
