// Stand-in for the lifesense connection states (orphan TranstekFragment_SDK only).
package com.lifesense.ble;

public enum DeviceConnectState { CONNECTED_SUCCESS, CONNECTED_FAILED }
