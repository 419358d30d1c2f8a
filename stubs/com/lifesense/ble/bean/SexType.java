// Stand-in for the lifesense sex type (orphan DeviceCoupler only).
package com.lifesense.ble.bean;

public enum SexType { FEMALE }
