/*
 * Maps Abi records to and from the "abi" table for _BaseDataSource by supplying the table name,
 * the column projection, a fresh record and the copy step in each direction. Only the eleven
 * Abi-specific columns are written and read here. The shared columns listed in allColumns
 * (patient, date_mis, instr, user_data, user_type, last_notify, date_send_req, date_send) are not
 * touched by this class.
 */
package it.torvaren.android.hkhealth.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class AbiDataSource extends _BaseDataSource<Abi> {

	/**
	 * Projection listing every column; each name read in setSpecificField must appear here and
	 * match the key used in putSpecificValues.
	 */
	private String[] allColumns = { 
			"_id",
			"patient",
			"date_mis",
			"value_sist_arm",
			"value_diast_arm",
			"value_freq_arm",
			"value_sist_leg",
			"value_diast_leg",
			"value_freq_leg",
			"value_abi",
			"value_pp",
			"value_map",
			"value_vs",
			"value_co",
			"instr",
			"user_data", 
			"user_type", 
			"last_notify", 
			"date_send_req", 
			"date_send" };

	public AbiDataSource(Context context) {
		super(context);
	}

	@Override
	protected String getTableName() {
		return "abi";
	}

	@Override
	protected String[] getAllColumns() {
		return allColumns;
	}

	@Override
	protected void putSpecificValues(ContentValues values, Abi record) {
		// Derived values are written exactly as they are on the record, so they are null in the
		// row unless calc succeeded or their setters ran before saving.
		values.put("value_sist_arm", record.getValueSistArm());
		values.put("value_diast_arm", record.getValueDiastArm());
		values.put("value_freq_arm", record.getValueFreqArm());
		values.put("value_sist_leg", record.getValueSistLeg());
		values.put("value_diast_leg", record.getValueDiastLeg());
		values.put("value_freq_leg", record.getValueFreqLeg());
		values.put("value_abi", record.getValueAbi());
		values.put("value_pp", record.getValuePp());
		values.put("value_map", record.getValueMap());
		values.put("value_vs", record.getValueVs());
		values.put("value_co", record.getValueCo());
	}

	@Override
	protected Abi getNewRecord() {
		return new Abi();
	}

	@Override
	protected void setSpecificField(Cursor cursor, Abi record) {
		// Columns are located by name with getColumnIndex, so the order of allColumns does not
		// matter for these reads.
		record.setValueSistArm(cursor.getString(
				cursor.getColumnIndex("value_sist_arm")));
		record.setValueDiastArm(cursor.getString(
				cursor.getColumnIndex("value_diast_arm")));
		record.setValueFreqArm(cursor.getString(
				cursor.getColumnIndex("value_freq_arm")));
		record.setValueSistLeg(cursor.getString(
				cursor.getColumnIndex("value_sist_leg")));
		record.setValueDiastLeg(cursor.getString(
				cursor.getColumnIndex("value_diast_leg")));
		record.setValueFreqLeg(cursor.getString(
				cursor.getColumnIndex("value_freq_leg")));
		record.setValueAbi(cursor.getString(
				cursor.getColumnIndex("value_abi")));
		record.setValuePp(cursor.getString(
				cursor.getColumnIndex("value_pp")));
		record.setValueMap(cursor.getString(
				cursor.getColumnIndex("value_map")));
		record.setValueVs(cursor.getString(
				cursor.getColumnIndex("value_vs")));
		record.setValueCo(cursor.getString(
				cursor.getColumnIndex("value_co")));
	}

	@Override
	public String getRegServiceName() {
		return "/RegCardioLab";
	}

}
