/*
 * Maps Pulsox records to and from the "pulsox" table, following the same hook pattern as the other
 * data sources: table name, column projection, new record and a copy step in each direction. Its
 * three reading columns are stored and read as plain text with no conversion.
 */
package it.torvaren.android.hkhealth.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class PulsoxDataSource extends _BaseDataSource<Pulsox> {

	private String[] allColumns = { 
			"_id",
			"patient",
			"date_mis",
			"value_freq",
			"value_sat",
			"value_pi",
			"instr",
			"user_data", 
			"user_type", 
			"last_notify", 
			"date_send_req", 
			"date_send" };

	public PulsoxDataSource(Context context) {
		super(context);
	}

	@Override
	protected String getTableName() {
		return "pulsox";
	}

	@Override
	protected String[] getAllColumns() {
		return allColumns;
	}

	@Override
	protected void putSpecificValues(ContentValues values, Pulsox record) {
		// These keys must match the names in allColumns and those read in setSpecificField.
		values.put("value_freq", record.getValueFreq());
		values.put("value_sat", record.getValueSat());
		values.put("value_pi", record.getValuePi());
	}

	@Override
	protected Pulsox getNewRecord() {
		return new Pulsox();
	}

	@Override
	protected void setSpecificField(Cursor cursor, Pulsox record) {
		record.setValueFreq(cursor.getString(
				cursor.getColumnIndex("value_freq")));
		record.setValueSat(cursor.getString(
				cursor.getColumnIndex("value_sat")));
		record.setValuePi(cursor.getString(
				cursor.getColumnIndex("value_pi")));
	}

	@Override
	public String getRegServiceName() {
		return "/RegOssimetria";
	}
}
