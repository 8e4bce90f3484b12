/*
 * Shows two dialogs: an OK/Cancel confirmation whose OK button runs the caller's listener, and an
 * editor for the recovery email stored in Prefs under EMAIL_RESTORE. The email dialog inflates its
 * layout, prefills the stored value and writes a new value back only after it passes the empty and
 * format checks; Cancel leaves the stored value as it was.
 */
package com.ellalor.file.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.ellalor.file.v2.R;
import com.common.Prefs;
import com.common.ToastHelper;

public class DialogHelper {

    /**
     * Cancel gets a null listener, so it only dismisses; messageRes must be a string resource ID.
     */
    public static void showConfirmDialog(Context context, int messageRes, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(context)
                .setMessage(context.getString(messageRes))
                .setPositiveButton(R.string.ok, onClickListener)
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    public static void showRecoverEmailDialog(final Context context) {
        final Dialog dialog = new Dialog(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_recover_email, null);
        // requestFeature must run before setContentView, since a window rejects feature requests
        // once content is set; the transparent background drops the default dialog frame so only
        // the layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);

        Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel_recover);
        Button btnChange = (Button) dialog.findViewById(R.id.btn_change_recover);
        final EditText editText = (EditText) dialog.findViewById(R.id.et_content);
        final String email = Prefs.getString(context, "EMAIL_RESTORE", "");

        editText.setText(email);
        // Puts the cursor after the prefilled address.
        editText.setSelection(email.length());

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the field to the stored address before dismissing; Prefs is not
                // touched.
                editText.setText(email);
                dialog.dismiss();
            }
        });

        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newEmail = editText.getText().toString().trim();
                // The text was trimmed, so input of only spaces counts as empty and surrounding
                // spaces are never saved. Each failed check shows a toast and leaves the dialog
                // open; only the valid branch saves and dismisses.
                if (newEmail.isEmpty()) {
                    ToastHelper.show(context, context.getString(R.string.msg_enter_email));
                } else if (!ToastHelper.isValidEmail(newEmail)) {
                    ToastHelper.show(context, context.getString(R.string.msg_email_incorrect_format));
                } else {
                    Prefs.putString(context, "EMAIL_RESTORE", newEmail);
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

}
