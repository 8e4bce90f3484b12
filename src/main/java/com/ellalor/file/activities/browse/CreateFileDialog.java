/*
 * Shows a list dialog offering to create a folder or a file inside the folder given by fileInfo.
 * The index the user taps is passed, with that folder's path, to the matching FileActionDialogs
 * method, which opens the follow-up dialog.
 */
package com.ellalor.file.activities.browse;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.ellalor.file.controller.FileActionDialogs;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.v2.R;

public class CreateFileDialog {

    public static void showCreateDialog(final Context context, final FileInfo fileInfo, final FileActionDialogs dialogs) {

        new AlertDialog.Builder(context)
                .setTitle(R.string.title_create_file_folder)
                .setItems(R.array.list_create, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Indices follow the order of the list_create items: 0 opens folder
                        // creation and 1 opens file creation. Any other index falls through and
                        // does nothing.
                        switch (which) {
                            case 0:
                                dialogs.showCreateFolderDialog(context, fileInfo.getPath());
                                break;
                            case 1:
                                dialogs.showCreateFileDialog(context, fileInfo.getPath());
                                break;
                        }
                    }
                }).show();

    }

}
