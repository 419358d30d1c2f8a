// Stand-in for the lifesense BLE manager, used only by orphan pages: it has no Bluetooth, finds and pairs nothing, and no run gives it readings.
package com.lifesense.ble;

import android.content.Context;

import com.lifesense.ble.bean.LsDeviceInfo;
import com.lifesense.ble.bean.VibrationVoice;
import com.lifesense.ble.bean.WeightUserInfo;
import com.lifesense.ble.commom.BroadcastType;
import com.lifesense.ble.commom.DeviceType;

import java.util.List;

public class LsBleManager {

	public static LsBleManager newInstance() {
		return new LsBleManager();
	}

	public void initialize(Context context) {
	}

	public void stopDataReceiveService() {
	}

	public void startDataReceiveService(ReceiveDataCallback callback) {
	}

	public void addMeasureDevice(LsDeviceInfo device) {
	}

	public void setProductUserInfo(WeightUserInfo info) {
	}

	public boolean isOpenBluetooth() {
		return false;
	}

	public boolean isSupportLowEnergy() {
		return false;
	}

	public boolean searchLsDevice(SearchCallback callback, List<DeviceType> types, BroadcastType broadcast) {
		return false;
	}

	public void setVibrationVoice(VibrationVoice voice) {
	}

	public void stopSearch() {
	}

	public void startPairing(LsDeviceInfo device, PairCallback callback) {
	}

	public void bindDeviceUser(int userNumber, String name) {
	}
}
