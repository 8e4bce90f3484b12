/*
 * Mirrors the start, update and finish broadcasts as a progress dialog on an Activity.
 * registerActions must run before broadcasts are seen, and unregisterActions, which also closes
 * the dialog, must run before the activity is torn down. title and message persist between
 * broadcasts so each progress update can rebuild the content from the message.
 */
package com.ellalor.file.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ellalor.file.v2.R;

public class FileActionReceiver extends BroadcastReceiver {
	private Activity activity;
	private MaterialDialog dialog;
	String title,message;
	
	public FileActionReceiver(Activity activity){
		this.activity = activity;
		title = "";
		message = "";
	}
	
	public void registerActions() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(FileActionBroadcasts.actionStart);
		filter.addAction(FileActionBroadcasts.actionUpdate);
		filter.addAction(FileActionBroadcasts.actionFinish);
		activity.registerReceiver(this, filter);
	}
	
	public void unregisterActions() {
		dismissDialog();
		activity.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		String action = intent.getAction();
		if(FileActionBroadcasts.actionStart.equals(action)){
			// A start broadcast without a type gives -1, which falls to the default branch.
			showProgressDialog(intent.getIntExtra("type", -1));
		}
		else if(FileActionBroadcasts.actionFinish.equals(action)){
			dismissDialog();
		}
		else if(FileActionBroadcasts.actionUpdate.equals(action)){
			updateProgress(intent.getLongExtra(FileActionBroadcasts.actionProgress , 0l), intent.getStringExtra(FileActionBroadcasts.currentData));
		}
	}
	
	/**
	 * Any dialog still showing is replaced. An unknown type keeps the previous title and message,
	 * which are empty after a dismiss.
	 */
	private void showProgressDialog(int type){
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        switch (type) {
            case 0:
                title = activity.getString(R.string.lbl_copy); 
                message = activity.getString(R.string.txt_copying); 
                break;
            case 1:
                title = activity.getString(R.string.lbl_move);
                message = activity.getString(R.string.message_moving); 
                break;
            case 2:
                title = activity.getString(R.string.popup_delete); 
                message = activity.getString(R.string.message_file_deleting); 
                break;
            case 3:
                title = activity.getString(R.string.lbl_compress); 
                message = activity.getString(R.string.lbl_compressing); 
                break;
            case 4:
                title = activity.getString(R.string.btn_extract_file); 
                message = activity.getString(R.string.msg_etracting); 
                break;
            case 5:
            	title = activity.getString(R.string.lbl_restore); 
                message = activity.getString(R.string.txt_restoring); 
                break;
            default:
            break;
        }
        // No dialog is built for a finishing activity, so later updates find dialog null or the
        // old one.
        if (!activity.isFinishing()) {
            // Determinate progress with a maximum of 100, so progress values are read as
            // percentages. The negative callback does nothing.
            dialog = new MaterialDialog.Builder(activity)
                    .title(title).content(message)
                    .progress(false, 100, true).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog,
                                DialogAction dialogAction) {
                        }
                    }).positiveText(R.string.button_background)
                    .show();
        }
    }


    public void updateProgress(long progress, String path){
        if( dialog != null && !dialog.isCancelled()){
            // The long is cast to int; a progress of 42 fills 42 of 100.
            dialog.setProgress((int)progress);
            // Content becomes the operation message, a colon and the current path, for example
            // "Copying:/sdcard/a.txt".
            dialog.setContent(message+":"+path);
        }
            
    }

    public void dismissDialog() {
        // Resetting title and message here means a later start with an unknown type shows empty
        // text.
        if (dialog != null && !dialog.isCancelled()) {
            dialog.dismiss();
            dialog = null;
            title = "";
            message = "";
        }
    }



}
