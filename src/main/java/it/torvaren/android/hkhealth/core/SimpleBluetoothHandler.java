package it.torvaren.android.hkhealth.core;

import android.bluetooth.BluetoothDevice;

/**
 * Simple blueTooth Handler
 * 
 *
 */
public interface SimpleBluetoothHandler {
	// BT is On
    void btOn();

    // BT is OFF
    void btOff();

    // Searching starts
    void btDiscoveryStarted();

    // Serching finished
    void btDiscoveryFinished();

    // A device from the paired list is found
    void btDeviceFound(BluetoothDevice d);

    // The BT is paired with somebody
    void btDeviceBonded();

    // The device is not found on the list, so we need to pair
    void btDeviceNotBonded();
}
