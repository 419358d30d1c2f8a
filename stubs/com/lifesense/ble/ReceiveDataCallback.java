// Stand-in for the lifesense data callback (orphan TranstekFragment_SDK only); the LsBleManager stand-in never calls it.
package com.lifesense.ble;

import com.lifesense.ble.bean.BloodPressureData;

public interface ReceiveDataCallback {
	void onConnectStateChange(DeviceConnectState state);
	void onReceiveBloodPressureData(BloodPressureData data);
}
