/*
 * String helpers for file names and paths, plus two file-system helpers: one reads a whole file
 * into memory, one picks a free name in a folder by inserting (1), (2) and so on before the
 * extension. Path splitting looks only at the last '/' and last '.', and the helpers treat null or
 * empty input differently, so check each one's contract.
 */
package com.ellalor.file.util;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class FileUtils {

    /**
     * Rejects names containing a backslash, slash, colon, asterisk, question mark, double quote,
     * angle bracket or pipe; an empty name passes and a null name throws.
     */
    public static boolean isValidFileName(String name) {
        String sysProhibitedCharacters = "\\/:*?\"<>|";
        for (int i = 0; i < sysProhibitedCharacters.length(); i++) {
            if (name.contains(String.valueOf(sysProhibitedCharacters.charAt(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns everything after the last '/', or the whole path when there is none; 'dir/' gives an
     * empty string, and null or empty input gives null.
     */
    public static String getFileName(String path) {
        if (!TextUtils.isEmpty(path)) {
            int start = TextUtils.lastIndexOf(path, '/') + 1;
            int end = path.length();
            return path.substring(start, end);
        }
        return null;
    }

    /**
     * @param path eg. 'file://xxx/123.png'
     * @return 123.png
     */
    public static String getLastPathSegment(String path) {
        if (!TextUtils.isEmpty(path)) {
            return path.substring(TextUtils.lastIndexOf(path, '/') + 1);
        }
        // Unlike getFileName, null or empty input comes back unchanged instead of as null.
        return path;
    }

    /**
     * @param path eg. 'xxx/123.png' or '123.png'
     * @return 123
     */
    public static String getFileNameWithoutExtension(String path) {
        if (!TextUtils.isEmpty(path)) {
            int start = TextUtils.lastIndexOf(path, '/') + 1;
            int end = TextUtils.lastIndexOf(path, '.');
            // A dot before the last slash belongs to a folder and is ignored: for 'a.b/c', start
            // is 4 and end 1, so end becomes the length and 'c' is returned whole.
            if (end == -1 || end < start) {
                end = path.length();
            }
            return path.substring(start, end);
        }
        return path;
    }

    public static String getExtension(String name) {
        int lastIndex = name.lastIndexOf('.');
        // Requiring an index above 0 means a leading dot does not count, so '.gitignore' has no
        // extension; 'a.' gives an empty string and 'A.PNG' gives 'png'.
        if (lastIndex > 0) {
            return name.substring(lastIndex + 1).toLowerCase();
        }
        return null;
    }

    /**
     * Null when the name has no extension or the platform MimeTypeMap knows no type for it.
     */
    public static String getMimeType(String name) {
        String mimeType = null;
        String ext = getExtension(name);
        if (ext != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        return mimeType;
    }


    /**
     * Read bytes from file path
     */
    public static byte[] readFileBytes(String path) {
        // Sizes the buffer from file.length() and fills it with readFully, so the whole file is
        // held in memory; an I/O error is printed and gives null, the same as a missing file.
        File file = new File(path);
        if (file.exists()) {
            try {
                byte[] data = new byte[(int) file.length()];
                DataInputStream dis = new DataInputStream(new FileInputStream(file));
                try {
                    dis.readFully(data);
                } finally {
                    dis.close();
                }
                return data;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Tries fileName, then fileName with (1), (2), ... until no such file exists under parent:
     * 'a.txt' with a.txt and a(1).txt present yields a(2).txt. Each candidate is built from the
     * original name, so suffixes never stack.
     */
    public static String findAvailableName(String parent, String fileName) {
        String newFileName;
        boolean exists;
        int i = 1;
        newFileName = fileName;
        do {
            exists = new File(parent + "/" + newFileName).exists();
            if (exists) {
                newFileName = appendIndexToName(fileName, i);
                i++;
            }
        } while (exists);

        return newFileName;
    }

    /**
     * Inserts (index) before the last dot, or appends it when there is none: 'photo.jpg' with 3
     * gives 'photo(3).jpg', and 'archive.tar.gz' gives 'archive.tar(3).gz'.
     */
    public static String appendIndexToName(String fileName, int index) {
        int i = fileName.lastIndexOf(".");
        if (i == -1) {
            return fileName + "(" + index + ")";
        } else {
            return fileName.substring(0, i) + "(" + index + ")" + fileName.substring(i);
        }
    }


}
