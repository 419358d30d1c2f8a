/*
 * Registers one broadcast receiver on the given context in its constructor and turns Bluetooth
 * broadcasts into calls on a SimpleBluetoothHandler. The calls cover adapter on and off, discovery
 * start and finish, device found, and bonding made or removed. Events arrive only between
 * construction and destroy, which must be called once on the same instance.
 */
package it.torvaren.android.hkhealth.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Riceve gli eventi Bluetooth di sistema e li inoltra al SimpleBluetoothHandler finche' non si chiama destroy().
 */
public class SimpleBluetoothManager {
    private final Context context;

    private final BroadcastReceiver receiver;

    public SimpleBluetoothManager(final SimpleBluetoothHandler handler, Context context) {
        this.context = context;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // Intermediate states such as turning on or off, and the ERROR default for a
                    // missing extra, match neither branch and are ignored.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_ON) handler.btOn();
                    else if (state == BluetoothAdapter.STATE_OFF) handler.btOff();
                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    handler.btDiscoveryStarted();
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    handler.btDiscoveryFinished();
                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    handler.btDeviceFound((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    // BOND_BONDING and a missing extra are ignored; only the two end states reach
                    // the handler.
                    int bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    if (bond == BluetoothDevice.BOND_BONDED) handler.btDeviceBonded();
                    else if (bond == BluetoothDevice.BOND_NONE) handler.btDeviceNotBonded();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
    }

    public void destroy() {
        // A second call throws IllegalArgumentException, since the receiver is no longer
        // registered.
        context.unregisterReceiver(receiver);
    }
}
