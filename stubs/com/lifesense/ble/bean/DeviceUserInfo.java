// Stand-in for a lifesense device user (orphan DeviceCoupler only); the LsBleManager stand-in never makes one.
package com.lifesense.ble.bean;

public class DeviceUserInfo {

	private String deviceId, userName;
	private int userNumber;

	public String getDeviceId() {
		return deviceId;
	}

	public String getUserName() {
		return userName;
	}

	public int getUserNumber() {
		return userNumber;
	}
}
