/*
 * Turns a content or file Uri into a local File by finding the filesystem path behind it. resolve
 * tries document URIs from the external storage, downloads and media providers first, then any
 * other content URI, then file URIs. Content lookups go through queryDataColumn, which reads the
 * DATA column of the first matching row. Whenever no path is found, the result is null rather than
 * an exception.
 */
package com.ellalor.file.controller.dropbox;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.common.Logger;

import java.io.File;

@TargetApi(Build.VERSION_CODES.KITKAT)
public final class UriFileResolver {

    public static File resolve(Context _context, Uri _uri) {
        String filePath = null;

        // DocumentProvider
        if (DocumentsContract.isDocumentUri(_context, _uri)) {
            Logger.logInfo("isDocuments: " + _uri.toString());
            // ExternalStorageProvider
            if (isExternalStorageDocument(_uri)) {
                Logger.logInfo("isExternalStorageDocument: " + _uri.toString());
                final String docId = DocumentsContract.getDocumentId(_uri);
                // Splitting at the first colon only gives the volume type and the relative path.
                // For example, "primary:DCIM/a.jpg" yields "primary" and "DCIM/a.jpg". Only the
                // primary volume is mapped, so other volume types leave filePath null. An id with
                // no colon would make split[1] throw.
                final String[] split = docId.split(":", 2);
                final String type = split[0];

                if ("primary".equalsIgnoreCase(type)) {
                    filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            }
            // DownloadsProvider
            else if (isDownloadsDocument(_uri)) {
                Logger.logInfo("isDownloadsDocument: " + _uri.toString());
                final String id = DocumentsContract.getDocumentId(_uri);
                try {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

                    filePath = queryDataColumn(_context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    // A non-numeric id has no row here; filePath stays null.
                }

            }
            // MediaProvider
            else if (isMediaDocument(_uri)) {
                Logger.logInfo("isMediaDocument: " + _uri.toString());
                final String docId = DocumentsContract.getDocumentId(_uri);
                final String[] split = docId.split(":", 2);
                final String type = split[0];
                Uri contentUri = null;
                // Only the image, video and audio types map to a MediaStore table. Any other type
                // returns null at once.
                if ("image".equals(type))
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                else if ("video".equals(type))
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                else if ("audio".equals(type))
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                if (contentUri == null) return null;

                String selection = "_id=?";
                // The part after the colon is the row id matched by the _id selection. For
                // example, "image:17" looks up row 17 of the images table.
                String[] selectionArgs = new String[]{split[1]};
                filePath = queryDataColumn(_context, contentUri, selection, selectionArgs);
            }
        }
        // MediaStore (and general)
        else if ("content".equalsIgnoreCase(_uri.getScheme())) {
            Logger.logInfo("isMediaStore: " + _uri.getScheme());
            // Any other content URI is queried directly for its DATA column. If the provider's
            // cursor lacks that column, getColumnIndexOrThrow throws IllegalArgumentException and
            // the result becomes null.
            filePath = queryDataColumn(_context, _uri, null, null);
        }
        // File
        else if ("file".equalsIgnoreCase(_uri.getScheme())) {
            Logger.logInfo("isFile: " + _uri.getScheme());
            // A file URI already carries the path, so no query is needed.
            filePath = _uri.getPath();
        }

        return (filePath != null) ? new File(filePath) : null;
    }

    private static String queryDataColumn(Context context, Uri uri, String selection,
                                          String[] selectionArgs) {

        Cursor cursor = null;
        String column = MediaStore.MediaColumns.DATA;
        String[] projection = {column};

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            // A null cursor, an empty cursor and a missing column each yield null. The finally
            // block closes the cursor on every path, including the early returns.
            if (cursor == null) return null;
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } catch (IllegalArgumentException e) {
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }

        return null;
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
