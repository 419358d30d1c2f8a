/*
 * Maps Pressure records to and from the "pressure" table by supplying _BaseDataSource with its
 * table name, column projection, a new record and the per-field copy steps. The three reading
 * columns are copied one to one as text in both directions.
 */
package it.torvaren.android.hkhealth.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class PressureDataSource extends _BaseDataSource<Pressure> {
	
	/**
	 * Each name read in setSpecificField must be present here; the shared columns repeat the same
	 * list used by the other data sources.
	 */
	private String[] allColumns = { 
			"_id",
			"patient",
			"date_mis",
			"value_sist",
			"value_diast",
			"value_freq",
			"instr",
			"user_data", 
			"user_type", 
			"last_notify", 
			"date_send_req", 
			"date_send" };
	
	public PressureDataSource(Context context) {
		super(context);
	}

	@Override
	protected String getTableName() {
		return "pressure";
	}

	@Override
	protected String[] getAllColumns() {
		return allColumns;
	}

	@Override
	protected void putSpecificValues(ContentValues values, Pressure record) {
		values.put("value_sist", record.getValueSist());
		values.put("value_diast", record.getValueDiast());
		values.put("value_freq", record.getValueFreq());
	}

	@Override
	protected Pressure getNewRecord() {
		return new Pressure();
	}

	@Override
	protected void setSpecificField(Cursor cursor, Pressure record) {
		record.setValueSist(cursor.getString(
				cursor.getColumnIndex("value_sist")));
		record.setValueDiast(cursor.getString(
				cursor.getColumnIndex("value_diast")));
		record.setValueFreq(cursor.getString(
				cursor.getColumnIndex("value_freq")));
	}

	/**
	 * Each data source returns its own path here.
	 */
	@Override
	public String getRegServiceName() {
		return "/RegPressione";
	}
}
