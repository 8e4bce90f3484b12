package com.obderia.upload;

/**
 * The credentials a transfer request carries: the device id and password (Basic authentication and
 * the "device_id" field of state updates), and a user's sign-in. DeviceIdentityStore keeps them.
 */
public class FileExtensions {

	private String deviceId;
	private String password;
	private String userId;
	private String userPassword;

	void setDeviceCredentials(String id, String password) {
		this.deviceId = id;
		this.password = password;
	}

	void setUserCredentials(String userId, String userPassword) {
		this.userId = userId;
		this.userPassword = userPassword;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * No token is ever issued to this app (it has no user sign-in), so requests authenticate as the
	 * device.
	 */
	public String getAccessToken() {
		return null;
	}
}
