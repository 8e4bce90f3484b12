/*
 * Turns a content URI into data the app can store: getFileBytes reads the whole file into one byte
 * array, and getValidFileName picks a name and replaces characters that file paths reject.
 */
package com.ellalor.file.controller.onedrive;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a content URI picked from another app: its bytes and a file name usable on disk.
 */
public class FileContent {

    public static byte[] getFileBytes(ContentProviderClient client, Uri uri) throws IOException, RemoteException {
        // Opened read-only; both the stream and this descriptor are closed in the finally block,
        // whether the copy finishes or throws.
        ParcelFileDescriptor descriptor = client.openFile(uri, "r");
        InputStream in = new FileInputStream(descriptor.getFileDescriptor());
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The whole file is held in memory at once, so the file's size is bounded by the
            // available heap.
            return out.toByteArray();
        } finally {
            in.close();
            descriptor.close();
        }
    }

    /**
     * The provider's display name, else the URI's last segment, with characters that are not
     * allowed in file names replaced by "_".
     */
    public static String getValidFileName(ContentResolver resolver, Uri uri) {
        String name = null;
        Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        // Falls back first to the URI's last path segment and then to "file"; a name such as
        // "a/b:c.txt" comes out as "a_b_c.txt".
        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment();
        }
        if (name == null || name.isEmpty()) {
            name = "file";
        }
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
