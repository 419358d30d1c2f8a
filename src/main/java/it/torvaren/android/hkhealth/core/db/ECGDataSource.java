/*
 * Maps ECG records to and from the "ecg" table with the same per-type hooks as the other data
 * sources. The plot points are the one field transformed on the way: they are passed through
 * Utility.gzipCompress and then Utility.base64encode before storing, and restored in the reverse
 * order.
 */
package it.torvaren.android.hkhealth.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.torvaren.android.hkhealth.core.util.Utility;

public class ECGDataSource extends _BaseDataSource<ECG> {
	
	private String[] allColumns = { 
			"_id",
			"patient",
			"date_mis",
			"value_freq",
			"plot_points",
			"instr",
			"user_data", 
			"user_type", 
			"last_notify", 
			"date_send_req", 
			"date_send" };

	public ECGDataSource(Context context) {
		super(context);
	}

	@Override
	protected String getTableName() {
		return "ecg";
	}

	@Override
	protected String[] getAllColumns() {
		return allColumns;
	}

	@Override
	protected void putSpecificValues(ContentValues values, ECG record) {
		values.put("value_freq", record.getValueFreq());
		// Only the plot points are transformed; value_freq is stored as raw text.
		String compressedPlotPoints = Utility.base64encode(
				Utility.gzipCompress(record.getPlotPoints()));
		values.put("plot_points", compressedPlotPoints);
	}

	@Override
	protected ECG getNewRecord() {
		return new ECG();
	}

	@Override
	protected void setSpecificField(Cursor cursor, ECG record) {
		record.setValueFreq(cursor.getString(
				cursor.getColumnIndex("value_freq")));

		String b64 = cursor.getString(
				cursor.getColumnIndex("plot_points"));
		// Reverses the steps of putSpecificValues, base64 decode first and then gzip decompress,
		// so any row written by another path must use the same encoding.
		byte[] zipped = Utility.base64decode(b64);
		String uncompressedPlotPoints = Utility.gzipDecompress(zipped);
		record.setPlotPoints(uncompressedPlotPoints);
	}

	@Override
	public String getRegServiceName() {
		return "/RegECG";
	}
}
