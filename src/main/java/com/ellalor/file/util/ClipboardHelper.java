/*
 * Passes a list of FileInfo from copy to paste through the system clipboard as Gson JSON text
 * labelled [FM_PATH_COPY]. copyFileList writes the list, optionally prefixed by a source path
 * wrapped in two copies of fileTypeMarker; getCopiedFileList strips that prefix and parses the
 * rest. hasCopiedFiles reports whether that parse gives a non-empty list, and clearClipboard
 * overwrites the clip with empty text.
 */
package com.ellalor.file.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.ellalor.file.models.actionfile.FileInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.common.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ClipboardHelper {
    /**
     * Wraps the source path on both sides, e.g. /sdcard/A gives
     * [FM_FILE_TYPE]/sdcard/A[FM_FILE_TYPE] followed by the JSON; the reader finds the second
     * occurrence to know where the JSON starts.
     */
    private static String fileTypeMarker = "[FM_FILE_TYPE]";

    public static void clearClipboard(Context context) {

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("[FM_PATH_COPY]", "");
        clipboard.setPrimaryClip(clipData);
    }

    public static void copyFileList(Context context, List<FileInfo> fileInfoList, String filePath) {
        try {
            //Serialized
            Type type = new TypeToken<List<FileInfo>>() {
            }.getType();
            Gson gson = new Gson();
            String pathCopyInClipboard = gson.toJson(fileInfoList, type);

            // save to clipboard
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // A null filePath leaves bare JSON with no prefix, which getCopiedFileList also
            // accepts.
            if (filePath != null) {
                pathCopyInClipboard = fileTypeMarker + filePath.toString() + fileTypeMarker + pathCopyInClipboard;
            }
            Logger.log(pathCopyInClipboard);
            ClipData clipData = ClipData.newPlainText("[FM_PATH_COPY]", pathCopyInClipboard);
            clipboard.setPrimaryClip(clipData);
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    public static List<FileInfo> getCopiedFileList(Context context) {
        ArrayList<FileInfo> fileInfoList = new ArrayList<>();
        try {
            //get from clip board
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = clipboard.getPrimaryClip();
            if (clipData != null) {
                ClipData.Item item = clipData.getItemAt(0);

                //Type
                String title = clipData.getDescription().getLabel().toString();
                Logger.log("Data title : " + item.getText().toString());
                String pathCopyInClipboard = item.getText().toString();
                Logger.log("PathCopyInClipboard:" + "\n" + pathCopyInClipboard);
                if (pathCopyInClipboard.startsWith(fileTypeMarker)) {
                    // Searches for the closing marker after the opening one and keeps what
                    // follows; with the 14-character marker and path /a, the text
                    // [FM_FILE_TYPE]/a[FM_FILE_TYPE][] finds the second marker at 16 and keeps []
                    // from index 30.
                    pathCopyInClipboard = pathCopyInClipboard.substring(pathCopyInClipboard.indexOf(fileTypeMarker, fileTypeMarker.length()) + fileTypeMarker.length());
                }

                //Deserialized
                Type typeD = new TypeToken<List<FileInfo>>() {
                }.getType();
                Gson gs = new Gson();
                // Clip text that is not JSON for such a list makes fromJson throw, and the catch
                // then returns the empty fileInfoList.
                return gs.fromJson(pathCopyInClipboard, typeD);
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        return fileInfoList;
    }

    /**
     * Parses the whole clipboard list just to test for emptiness; any exception, including one
     * from a null parse result, yields false.
     */
    public static boolean hasCopiedFiles(Context context) {
        try {
            List<FileInfo> fileInfoList = getCopiedFileList(context);
            return !fileInfoList.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }
}
