// Stand-in for a lifesense device description (orphan pages only): a plain bean, stored with Gson by DeviceCoupler.
package com.lifesense.ble.bean;

public class LsDeviceInfo {

	private String deviceName, deviceType, broadcastID, protocolType, modelNumber, macAddress, deviceId;
	private int pairStatus;

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getBroadcastID() {
		return broadcastID;
	}

	public void setBroadcastID(String broadcastID) {
		this.broadcastID = broadcastID;
	}

	public String getProtocolType() {
		return protocolType;
	}

	public void setProtocolType(String protocolType) {
		this.protocolType = protocolType;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public int getPairStatus() {
		return pairStatus;
	}
}
