/*
 * Stores Tracking records in the tracking table through _BaseDataSource, which gets the table
 * name, the column list and the field mappings from this class. insertOrUpdate upserts one record
 * keyed by type, patient and measurement date, filling fields left null from the stored row.
 * getCurrentRecord fetches today's midnight row, and getJsonLastSleepData scans for the latest
 * non-empty sleep JSON. Each of these three opens the database itself, returns null when opening
 * throws SQLException, and closes its cursor and connection before returning.
 */
package it.torvaren.android.hkhealth.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import it.torvaren.android.hkhealth.core.util.Utility;

import java.util.Calendar;

public class TrackingDataSource extends _BaseDataSource<Tracking> {
	/**
	 * Values are read back by getColumnIndex, which gives -1 for a missing name, so these names
	 * must match those used in putSpecificValues and setSpecificField.
	 */
	private String[] allColumns = { 
			"_id",
			"patient",
			"date_mis", 
			"value_type",
			"value_steps", 
			"value_cal",
			"value_dist", 
			"value_sltim",
			"value_sleff", 
			"value_na",
			"value_sdj",
			"value_stdate",
			"value_sttime",
			"value_endate",
			"value_entime",
			"instr",
			"user_data",
			"user_type",
			"last_notify",
			"date_send_req", 
			"date_send"
           };

	public TrackingDataSource(Context context) {
		super(context);
	}

	@Override
	protected String getTableName() {
		return "tracking";
	}

	@Override
	protected String[] getAllColumns() {
		return allColumns;
	}
	/**
	 * The query has no ORDER BY, so "last" is the cursor's own order. It returns null if opening
	 * fails or the table is empty, because an empty cursor reports isBeforeFirst and the loop
	 * never runs. If every row is empty, it returns the empty string, since the loop leaves the
	 * first row's value in place.
	 */
	public String getJsonLastSleepData() {
		String jsonSleepData=null;
		try {
      open();
		} catch (SQLException e) {
			return jsonSleepData; 
		}
		Cursor cursor = database.query(getTableName(), allColumns, null,  null, null, null, null);
	    // walk backwards until a record with non-empty sleep data is found
	    cursor.moveToLast();
	    while (!cursor.isBeforeFirst()) {
	    	jsonSleepData=cursor.getString(cursor.getColumnIndex("value_sdj"));
	    	if (jsonSleepData.length()!=0) break;
	    	cursor.moveToPrevious();
	    }
	    cursor.close();
	    close();
		return jsonSleepData;
	} 
	/**
	 * The passed object is changed in place. After an update it comes back with the matched row's
	 * id; after an insert, whatever addRecord returns is given back instead.
	 */
	public Tracking insertOrUpdate(Tracking newTrackingData) {
		try {
      open();
		} catch (SQLException e) {
			return null; 
		}
		String whereClause="value_type = ? and patient = ? and date_mis = ?";
		// Keys are compared as text, so the date goes through the same ISO conversion used when
		// rows are read back by date. A record with no type is looked up as an activity record,
		// the type it is inserted with.
		String[] whereArgs={newTrackingData.getType() == null ? "A" : newTrackingData.getType(), String.valueOf(newTrackingData.getPatient()), String.valueOf(Utility.datetimeToIso(newTrackingData.getDateMis()))};

		Cursor cursor = database.query(getTableName(), allColumns, whereClause,  whereArgs, null, null, "date_mis");
	    cursor.moveToFirst();
	    // Only the first matching row is merged. An empty string counts as supplied and overwrites
	    // the stored value. Example: stored steps "5000" and cal "200", with new steps "6000" and
	    // cal null, leave the row at steps "6000" and cal "200".
	    if (!cursor.isAfterLast()) {
	    	// existing record: keep stored values for fields not supplied
	    	if (newTrackingData.getValueSteps()==null) newTrackingData.setValueSteps(cursor.getString(cursor.getColumnIndex("value_steps")));
	    	if (newTrackingData.getValueCal()==null) newTrackingData.setValueCal(cursor.getString(cursor.getColumnIndex("value_cal")));
	    	if (newTrackingData.getValueDist()==null) newTrackingData.setValueDist(cursor.getString(cursor.getColumnIndex("value_dist")));
	    	if (newTrackingData.getValueSleepTime()==null) newTrackingData.setValueSleepTime(cursor.getString(cursor.getColumnIndex("value_sltim")));
	    	if (newTrackingData.getValueSleepEff()==null) newTrackingData.setValueSleepEff(cursor.getString(cursor.getColumnIndex("value_sleff")));
	    	if (newTrackingData.getValueNighttimeAwake()==null) newTrackingData.setValueNighttimeAwake(cursor.getString(cursor.getColumnIndex("value_na")));
	    	if (newTrackingData.getSleepDataJson()==null) newTrackingData.setSleepDataJson(cursor.getString(cursor.getColumnIndex("value_sdj")));
	    	if (newTrackingData.getType()==null) newTrackingData.setType(cursor.getString(cursor.getColumnIndex("value_type")));
	    	if (newTrackingData.getValueStdate()==null) newTrackingData.setValueStdate(cursor.getString(cursor.getColumnIndex("value_stdate")));
	    	if (newTrackingData.getValueSttime()==null) newTrackingData.setValueSttime(cursor.getString(cursor.getColumnIndex("value_sttime")));
	    	if (newTrackingData.getValueEndate()==null) newTrackingData.setValueEndate(cursor.getString(cursor.getColumnIndex("value_endate")));
	    	if (newTrackingData.getValueEntime()==null) newTrackingData.setValueEntime(cursor.getString(cursor.getColumnIndex("value_entime")));
	    	newTrackingData.setId(cursor.getLong(cursor.getColumnIndex("_id")));
	    	
	    	updateRecord(newTrackingData);
	    	cursor.close();
	    	close();
	    } else {
	    	// New row: type defaults to "A", the same key the lookup above used. Every other
	    	// missing value becomes an empty string rather than null, which getJsonLastSleepData's
	    	// length test expects.
	    	if (newTrackingData.getType()==null) newTrackingData.setType("A");

	    	if (newTrackingData.getValueSteps()==null) newTrackingData.setValueSteps("");
	    	if (newTrackingData.getValueCal()==null) newTrackingData.setValueCal("");
	    	if (newTrackingData.getValueDist()==null) newTrackingData.setValueDist("");
	    	if (newTrackingData.getValueSleepTime()==null) newTrackingData.setValueSleepTime("");
	    	if (newTrackingData.getValueSleepEff()==null) newTrackingData.setValueSleepEff("");
	    	if (newTrackingData.getValueNighttimeAwake()==null) newTrackingData.setValueNighttimeAwake("");
	    	if (newTrackingData.getSleepDataJson()==null) newTrackingData.setSleepDataJson("");
	    	if (newTrackingData.getValueStdate()==null) newTrackingData.setValueStdate("");
	    	if (newTrackingData.getValueSttime()==null) newTrackingData.setValueSttime("");
	    	if (newTrackingData.getValueEndate()==null) newTrackingData.setValueEndate("");
	    	if (newTrackingData.getValueEntime()==null) newTrackingData.setValueEntime("");
	    	cursor.close();
	    	close();
			// addRecord is called only after this method has closed its own cursor and connection.
			newTrackingData = addRecord(newTrackingData);
	    }
	    return newTrackingData;
	}

	/**
	 * Today's date as dd/MM/yyyy plus 00:00 goes through the same ISO conversion as stored dates
	 * and is matched exactly, so only a row saved at today's midnight is found. value_type is not
	 * filtered, so the first row returned wins.
	 */
	public Tracking getCurrentRecord() {
		Tracking currentTrackRecord=null;
		try {
      open();
		} catch (SQLException e) {
			return currentTrackRecord; 
		}
		String currDateTimeString=Utility.getStringFromCalendar(Calendar.getInstance(), "dd/MM/yyyy")+" 00:00";
		String whereClause="date_mis = '"+Utility.datetimeToIso(currDateTimeString)+"'";

		Cursor cursor = database.query(getTableName(), allColumns, whereClause,  null, null, null, null);
	    cursor.moveToFirst();
	    if (!cursor.isAfterLast()) {
	    	currentTrackRecord=cursorToPOJO(cursor);
	    }
	    cursor.close();
	    close();
	    return currentTrackRecord;
	}
	
	@Override
	protected void putSpecificValues(ContentValues values, Tracking record) {
		values.put("value_steps", record.getValueSteps());
	    values.put("value_cal", record.getValueCal());
	    values.put("value_dist", record.getValueDist());
	    values.put("value_sltim", record.getValueSleepTime());
	    values.put("value_sleff", record.getValueSleepEff());
	    values.put("value_na", record.getValueNighttimeAwake());
	    values.put("value_sdj", record.getSleepDataJson());
	    values.put("value_type", record.getType());
	    values.put("value_stdate", record.getValueStdate());
	    values.put("value_sttime", record.getValueSttime());
	    values.put("value_endate", record.getValueEndate());
	    values.put("value_entime", record.getValueEntime());
	}

	@Override
	protected Tracking getNewRecord() {
		return new Tracking();
	}

	@Override
	protected void setSpecificField(Cursor cursor, Tracking newRecord) {
		newRecord.setValueSteps(cursor.getString(cursor.getColumnIndex("value_steps")));
		newRecord.setValueCal(cursor.getString(cursor.getColumnIndex("value_cal")));
		newRecord.setValueDist(cursor.getString(cursor.getColumnIndex("value_dist")));
		newRecord.setValueSleepTime(cursor.getString(cursor.getColumnIndex("value_sltim")));
		newRecord.setValueSleepEff(cursor.getString(cursor.getColumnIndex("value_sleff")));
		newRecord.setValueNighttimeAwake(cursor.getString(cursor.getColumnIndex("value_na")));
		newRecord.setSleepDataJson(cursor.getString(cursor.getColumnIndex("value_sdj")));
		newRecord.setType(cursor.getString(cursor.getColumnIndex("value_type")));
		newRecord.setValueStdate(cursor.getString(cursor.getColumnIndex("value_stdate")));
		newRecord.setValueSttime(cursor.getString(cursor.getColumnIndex("value_sttime")));
		newRecord.setValueEndate(cursor.getString(cursor.getColumnIndex("value_endate")));
		newRecord.setValueEntime(cursor.getString(cursor.getColumnIndex("value_entime")));
	}

	@Override
	public String getRegServiceName() {
	  return "/RegTracker";
	}
}
