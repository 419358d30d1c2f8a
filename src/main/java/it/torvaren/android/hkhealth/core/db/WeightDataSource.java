/*
 * Stores Weight records in the weight table through _BaseDataSource, supplying the table name, the
 * column list, the mapping of the two record-specific fields and a service path. This class runs
 * no queries of its own.
 */
package it.torvaren.android.hkhealth.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class WeightDataSource extends _BaseDataSource<Weight> {
	private String[] allColumns = { 
			"_id",
			"patient",
			"date_mis", 
			"value",
			"bmi",
			"instr",
			"user_data",
			"user_type",
			"last_notify",
			"date_send_req", 
			"date_send"
          };
  
	public WeightDataSource(Context context) {
		super(context);
	}

	@Override
	protected String getTableName() {
		return "weight";
	}

	@Override
	protected String[] getAllColumns() {
		return allColumns;
	}
	@Override
	protected void putSpecificValues(ContentValues values, Weight record) {
		values.put("value", record.getValue());
    values.put("bmi", record.getBmi());
	}

	@Override
	protected Weight getNewRecord() {
		return new Weight();
	}

	@Override
	protected void setSpecificField(Cursor cursor, Weight newRecord) {
		newRecord.setValue(cursor.getString(cursor.getColumnIndex("value")));
    newRecord.setBmi(cursor.getString(cursor.getColumnIndex("bmi")));
	}

	@Override
	public String getRegServiceName() {
	  return "/RegPeso";
	}
}
