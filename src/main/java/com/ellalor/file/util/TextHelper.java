/*
 * Turns cloud type codes into service names for NotificationHelper, and copy or move counts into
 * localized result messages.
 */
package com.ellalor.file.util;

import android.content.Context;

import com.ellalor.file.v2.R;

public class TextHelper {

    /**
     * Compares case-insensitively, so "dropbox" and "DROPBOX" both map to txt_dropbox. Any other
     * code yields an empty string, and a null type throws NullPointerException.
     */
    public static String getCloudTypeName(Context context , String type) {
        if (type.equalsIgnoreCase("DROPBOX")) {
            return context.getString(R.string.txt_dropbox);
        } else if (type.equalsIgnoreCase("GOOGLE_DRIVE")) {
            return context.getString(R.string.txt_google_drive);
        } else if (type.equalsIgnoreCase("ONE_DRIVE")) {
            return context.getString(R.string.txt_onedrive);
        } else if (type.equalsIgnoreCase("BOX")) {
            return context.getString(R.string.txt_box);
        } else {
            return "";
        }
    }

    /**
     * With successFiles 3 and errorFiles 1 this gives the copy-success text, " 3 ", lbl_files, a
     * newline, then the copy-failed text, " 1 " and lbl_file. The error count appears only when at
     * least one file succeeded; with no successes the result is just the failure text, even when
     * errorFiles is 0.
     */
    public static String getCopyResultMessage(Context context , int successFiles, int errorFiles) {
        StringBuilder message = new StringBuilder();
        if (successFiles > 0) {
            message.append(context.getString(R.string.txt_copy_success));
            message.append(" ").append(successFiles).append(" ").append(successFiles > 1 ? context.getString(R.string.lbl_files) : context.getString(R.string.lbl_file));
            if (errorFiles > 0) {
                message.append("\n");
                message.append(context.getString(R.string.message_copy_failed));
                message.append(" ").append(errorFiles).append(" ").append(errorFiles > 1 ? context.getString(R.string.lbl_files) : context.getString(R.string.lbl_file));
            }
        } else {
            message.append(context.getString(R.string.message_copy_failed));
        }

        return message.toString();
    }

    /**
     * Builds the same structure as getCopyResultMessage, using the move success and failure
     * strings.
     */
    public static String getMoveResultMessage(Context context , int successFiles, int errorFiles) {
        StringBuilder message = new StringBuilder();
        if (successFiles > 0) {
            message.append(context.getString(R.string.txt_move_success));
            message.append(" ").append(successFiles).append(" ").append(successFiles > 1 ? context.getString(R.string.lbl_files) : context.getString(R.string.lbl_file));
            if (errorFiles > 0) {
                message.append("\n");
                message.append(context.getString(R.string.message_move_failed));
                message.append(" ").append(errorFiles).append(" ").append(errorFiles > 1 ? context.getString(R.string.lbl_files) : context.getString(R.string.lbl_file));
            }
        } else {
            message.append(context.getString(R.string.message_move_failed));
        }

        return message.toString();
    }
}
