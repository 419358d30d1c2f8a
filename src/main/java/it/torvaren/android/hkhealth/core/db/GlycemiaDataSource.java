/*
 * Maps Glycemia records to and from the "glycemia" table through the _BaseDataSource hooks; the
 * med field is stored in the column named "medicine".
 */
package it.torvaren.android.hkhealth.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class GlycemiaDataSource extends _BaseDataSource<Glycemia> {

	private String[] allColumns = { 
			"_id",
			"patient",
			"date_mis",
			"value",
			"medicine",
			"meal",
			"instr",
			"user_data", 
			"user_type", 
			"last_notify", 
			"date_send_req", 
			"date_send" };

	public GlycemiaDataSource(Context context) {
		super(context);
	}

	@Override
	protected String getTableName() {
		return "glycemia";
	}

	@Override
	protected String[] getAllColumns() {
		return allColumns;
	}

	@Override
	protected void putSpecificValues(ContentValues values, Glycemia record) {
		values.put("value", record.getValue());
		// A null med or meal leaves its key out of the ContentValues instead of writing an
		// explicit null, while value is put even when null.
		if (record.getMed() != null)
			values.put("medicine", record.getMed());
		if (record.getMeal() != null)
			values.put("meal", record.getMeal());
	}

	@Override
	protected Glycemia getNewRecord() {
		return new Glycemia();
	}

	@Override
	protected void setSpecificField(Cursor cursor, Glycemia record) {
		record.setValue(cursor.getString(
				cursor.getColumnIndex("value")));
		// med is read from the "medicine" column, the same key that putSpecificValues writes.
		record.setMed(cursor.getString(
				cursor.getColumnIndex("medicine")));
		record.setMeal(cursor.getString(
				cursor.getColumnIndex("meal")));
	}

	@Override
	public String getRegServiceName() {
		return "/RegGlicemia";
	}

}
