// Stand-in for the lifesense unit type (orphan DeviceCoupler only).
package com.lifesense.ble.bean;

public enum UnitType { UNIT_KG }
