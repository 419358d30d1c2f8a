/*
 * Callbacks for Bluetooth events: adapter enabled, discovery started and finished, each device
 * found, and disconnection.
 */
package it.torvaren.android.hkhealth.core.interfaces;

import android.bluetooth.BluetoothDevice;

public interface IBluetoothActionListener {
    void onBluetoothEnabled();

    void onDiscoveryStarted();

    void onDiscoveryFinished();

    void onDeviceFound(BluetoothDevice bluetoothDevice);

    void onDeviceDisconnected();
}
