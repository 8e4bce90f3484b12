/*
 * Sends the start, progress and finish broadcasts that FileActionReceiver listens for; the action
 * and extra names are public static fields shared with it.
 */
package com.ellalor.file.services;

import android.content.Context;
import android.content.Intent;

public class FileActionBroadcasts {
	public static String actionStart = "action_start";
	public static String actionUpdate = "action_update";
	public static String actionFinish = "action_finish";
	public static String currentData = "current_data";
	public static String actionProgress = "action_progress";
	
	/**
	 * FileActionReceiver maps the type to a dialog title: 0 copy, 1 move, 2 delete, 3 compress, 4
	 * extract, 5 restore.
	 */
	public static void broadcastStart(Context ctx, int type){
		Intent intent = new Intent(actionStart);
		intent.putExtra("type", type);
		ctx.sendBroadcast(intent);
		
	}
	
	public static void broadcastProgress(Context ctx, long progress, String data){
		Intent intent = new Intent(actionUpdate);
		intent.putExtra(actionProgress, progress);
		intent.putExtra(currentData, data);
		ctx.sendBroadcast(intent);
	}
	public static void broadcastFinish(Context ctx){
		ctx.sendBroadcast(new Intent(actionFinish));
	}
}
