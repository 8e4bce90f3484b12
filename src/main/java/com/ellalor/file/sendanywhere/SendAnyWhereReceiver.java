/*
 * Listens on MainActivity, while registered, for the broadcasts SendAnyWhereService sends, and
 * turns them into dialogs or a path callback. send_start shows a key-generation dialog, send_key
 * replaces it with a dialog that shows the key and offers to share or copy it, send_cancel
 * dismisses it, receive_error shows the given message, and receive_success calls the PathListener.
 * register and unregister have to be paired, since Android throws when a receiver that is not
 * registered gets unregistered.
 */
package com.ellalor.file.sendanywhere;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;

import com.ellalor.file.activities.browse.PathListener;
import com.ellalor.file.activities.main.MainActivity;
import com.ellalor.file.v2.R;
import com.common.ToastHelper;

public class SendAnyWhereReceiver extends BroadcastReceiver {
    MainActivity activity;
    /**
     * Holds only the send_start dialog; the key and error dialogs are shown without being kept.
     */
    AlertDialog dialog;
    PathListener callback;
    public SendAnyWhereReceiver(MainActivity activity,PathListener callback) {
        this.activity = activity;
        this.callback = callback;

        // Initializes the transfer library with the shared key as soon as the receiver is built.
        com.obderia.upload.TransferSession.init(SendAnyWhereConfig.apiKey);
    }

    public void register() {
        IntentFilter filter = new IntentFilter();
        // These action names must match the ones SendAnyWhereService broadcasts.
        filter.addAction("receive_success");
        filter.addAction("send_key");
        filter.addAction("send_start");
        filter.addAction("send_cancel");
        filter.addAction("receive_error");
        activity.registerReceiver(this, filter);
    }

    public void unregister() {
        activity.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Guards the string switch, which would throw on a null action.
        if (intent!=null&&intent.getAction()!=null) {
            switch (intent.getAction()) {
                case "receive_success":
                    // After a finished receive, the path listener is told that the current path
                    // changed.
                    callback.onPathChanged();
                    break;
                case "send_key":
                    // Closes the key-generation dialog before the key dialog appears.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    }

                    // Declared final so both button listeners can read it.
                    final String key = intent.getStringExtra("send_key");
                    new AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.message_sendanywhere_key) + key)
                            .setCancelable(false)
                            .setPositiveButton(R.string.button_share_key, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Shares the same message and key text through the system
                                    // chooser.
                                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                                    shareIntent.setType("text/plain");

                                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                            activity.getString(R.string.message_sendanywhere_key) + key);

                                    activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getString(R.string.button_share_key)));
                                }
                            })
                            .setNeutralButton(R.string.button_copy_key, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Copies only the key, without the message prefix, then
                                    // confirms with a toast.
                                    ToastHelper.copyToClipboard(activity,key);
                                    ToastHelper.showToast(activity,activity.getString(R.string.msg_clipboard));
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                    break;
                case "receive_error":
                    // The error text comes from the "message" extra; OK only closes the dialog.
                    new AlertDialog.Builder(activity)
                            .setMessage(intent.getStringExtra("message"))
                            .setCancelable(false)
                            .setNegativeButton(R.string.ok, null)
                            .show();
                    break;
                case "send_start":
                    // Any showing dialog is replaced so only one is on screen, and the field ends
                    // up holding the new one.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    dialog = new AlertDialog.Builder(activity)
                            .setMessage(R.string.message_generating_key)
                            .setPositiveButton(R.string.button_background, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The parameter shadows the field, so the outer field is named
                                    // explicitly; no cancel reaches the service, so the send goes
                                    // on in the background.
                                    SendAnyWhereReceiver.this.dialog.dismiss();
                                }
                            })
                            .create();
                    dialog.show();
                    break;
                case "send_cancel":
                    // The field is cleared so a later send_key finds nothing to dismiss.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    break;
            }
        }
    }
}
