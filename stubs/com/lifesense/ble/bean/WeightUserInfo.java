// Stand-in for the lifesense user profile (orphan DeviceCoupler only): the LsBleManager stand-in does not use it.
package com.lifesense.ble.bean;

public class WeightUserInfo {

	public void setAge(int age) {
	}

	public void setAthleteActivityLevel(int level) {
	}

	public void setHeight(float height) {
	}

	public void setSex(SexType sex) {
	}

	public void setAthlete(boolean athlete) {
	}

	public void setProductUserNumber(int number) {
	}

	public void setUnit(UnitType unit) {
	}

	public void setGoalWeight(float weight) {
	}

	public void setWaistline(float waistline) {
	}
}
