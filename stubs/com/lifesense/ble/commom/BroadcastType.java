// Stand-in for the lifesense broadcast types (orphan DeviceCoupler only).
package com.lifesense.ble.commom;

public enum BroadcastType { ALL }
