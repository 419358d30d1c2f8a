/*
 * Holds one tracking row as text: an activity record (steps, calories, distance) or a sleep record
 * (sleep time, efficiency, nighttime awake, a JSON blob and start and end date and time), told
 * apart by the type code "A" or "S". TrackingDataSource copies each field to and from a column of
 * the tracking table. toString sums up the activity values with the inherited measurement and send
 * dates.
 */
package it.torvaren.android.hkhealth.core.db;

import android.content.res.Resources;

import it.torvaren.android.hkhealth.R;

public class Tracking extends _BaseRecord {
	/**
	 * "S" marks a sleep record and "A" an activity record; TrackingDataSource reads null as not
	 * supplied and gives new rows "A".
	 */
	private String type;
	private String valueSteps;
	private String valueCal;
	private String valueDist;
	private String valueSleepTime;
	private String valueSleepEff;
	private String valueNighttimeAwake;
	/**
	 * An empty string means the record has no sleep data, which is what getJsonLastSleepData skips
	 * over.
	 */
	private String sleepDataJson;
	private String valueStdate;
	private String valueSttime;
	private String valueEndate;
	private String valueEntime;
	
	/**
	 * The comparison is called on type, so it must be set first: a null type throws here.
	 */
	public boolean isSleepRecord() {
		boolean isSleepRecord=false;
		if(type.equals("S")) isSleepRecord=true;
		return isSleepRecord;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setAsSleepRecord() {
		this.type="S";
	}
	public void setAsActivityRecord() {
		this.type="A";
	}
	public String getValueSteps() {
		return valueSteps;
	}
	public void setValueSteps(String valueSteps) {
		this.valueSteps = valueSteps;
	}
	public String getValueCal() {
		return valueCal;
	}
	public void setValueCal(String valueCal) {
		this.valueCal = valueCal;
	}
	public String getValueDist() {
		return valueDist;
	}
	public void setValueDist(String valueDist) {
		this.valueDist = valueDist;
	}
	public String getValueSleepTime() {
		return valueSleepTime;
	}
	public void setValueSleepTime(String valueSleepTime) {
		this.valueSleepTime = valueSleepTime;
	}
	public String getValueSleepEff() {
		return valueSleepEff;
	}
	public void setValueSleepEff(String valueSleepEff) {
		this.valueSleepEff = valueSleepEff;
	}
	public String getValueNighttimeAwake() {
		return valueNighttimeAwake;
	}
	public void setValueNighttimeAwake(String valueNighttimeAwake) {
		this.valueNighttimeAwake = valueNighttimeAwake;
	}
	public String getSleepDataJson() {
		return sleepDataJson;
	}

	public void setSleepDataJson(String sleepDataJson) {
		this.sleepDataJson = sleepDataJson;
	}

	public String getValueStdate() {
		return valueStdate;
	}

	public String getValueSttime() {
		return valueSttime;
	}

	public String getValueEndate() {
		return valueEndate;
	}

	public String getValueEntime() {
		return valueEntime;
	}

	public void setValueStdate(String valueStdate) {
		this.valueStdate = valueStdate;
	}

	public void setValueSttime(String valueSttime) {
		this.valueSttime = valueSttime;
	}

	public void setValueEndate(String valueEndate) {
		this.valueEndate = valueEndate;
	}

	public void setValueEntime(String valueEntime) {
		this.valueEntime = valueEntime;
	}
	@Override
	public int getParamNameRes() {
		return R.string.tracking;
	}
	@Override
	public String toString(Resources res) {
		StringBuilder sb=new StringBuilder();
		sb.append(res.getString(R.string.data_mis)+": "+this.dateMis+" -");
		sb.append(res.getString(R.string.steps)+": "+this.valueSteps+" -");
		sb.append(res.getString(R.string.calorie)+": "+this.valueCal+" -");
		sb.append(res.getString(R.string.distance)+ ": "+this.valueDist);
		if (dateSend!=null) {
			sb.append(" - "+res.getString(R.string.sent_list)+": "+this.dateSend);
		} 
		return sb.toString();
	}
}
