// Stand-in for the lifesense device types (orphan DeviceCoupler only).
package com.lifesense.ble.commom;

public enum DeviceType { SPHYGMOMANOMETER }
