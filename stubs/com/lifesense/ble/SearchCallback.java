// Stand-in for the lifesense search callback (orphan DeviceCoupler only); the LsBleManager stand-in never calls it.
package com.lifesense.ble;

import com.lifesense.ble.bean.LsDeviceInfo;

public interface SearchCallback {
	void onSearchResults(LsDeviceInfo device);
}
