/*
 * Persists device and user credentials in private SharedPreferences. The constructor loads the
 * four stored strings, which are null when absent, and passes them to the parent through direct
 * super calls, so loading does not write them back. The overrides update the parent first and then
 * commit both values of each pair.
 */
package com.obderia.upload;

import android.content.Context;
import android.content.SharedPreferences;

final public class DeviceIdentityStore extends FileExtensions {

	private Context context;

	public DeviceIdentityStore(Context context) {
		super();
		this.context = context;
		SharedPreferences pref = context.getSharedPreferences("sendanywhere_device", Context.MODE_PRIVATE);
		String id = pref.getString("device_id", null);
		String password = pref.getString("device_password",  null);
		String userId = pref.getString("user_id", null);
		String userPassword = pref.getString("user_password", null);
		super.setDeviceCredentials(id, password);
		super.setUserCredentials(userId, userPassword);
	}

	@Override
	final void setDeviceCredentials(String id, String password) {
		super.setDeviceCredentials(id, password);
		SharedPreferences pref = context.getSharedPreferences("sendanywhere_device", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("device_id", id);
		editor.putString("device_password", password);
		// commit writes synchronously on the calling thread; a null value removes the key, so it
		// reads back as null.
		editor.commit();
	}

	@Override
	final void setUserCredentials(String userId, String userPassword) {
		super.setUserCredentials(userId, userPassword);
		SharedPreferences pref = context.getSharedPreferences("sendanywhere_device", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("user_id", userId);
		editor.putString("user_password", userPassword);
		editor.commit();
	}
}
