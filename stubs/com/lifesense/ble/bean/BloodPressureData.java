// Stand-in for a lifesense blood pressure reading (orphan TranstekFragment_SDK only); the LsBleManager stand-in never makes one.
package com.lifesense.ble.bean;

public class BloodPressureData {

	private double systolic, diastolic, pulseRate;

	public double getSystolic() {
		return systolic;
	}

	public double getDiastolic() {
		return diastolic;
	}

	public double getPulseRate() {
		return pulseRate;
	}
}
