// Stand-in for the lifesense pairing callback (orphan DeviceCoupler only); the LsBleManager stand-in never calls it.
package com.lifesense.ble;

import com.lifesense.ble.bean.DeviceUserInfo;
import com.lifesense.ble.bean.LsDeviceInfo;

import java.util.List;

public interface PairCallback {
	void onPairResults(LsDeviceInfo device, int pairStatus);
	void onDiscoverUserInfo(List<DeviceUserInfo> userList);
}
