/*
 * Adapter that feeds a list of ECG records to a list view in reverse order, so position 0 is the
 * last element of rows. getView reuses or inflates a list_item_ecg row, fills in the measure date,
 * frequency, request date and icons, and tags the row layout with its ECG so a click handler can
 * read it back. getCount, getItem and getItemId use the same reversed index.
 */
package it.torvaren.android.hkhealth.ui.ecg;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.db.ECG;

import java.util.List;

public class ECGListAdapter extends BaseAdapter {
	
	private final Context context; 
	/**
	 * Kept as passed in, not copied, so changes the owner makes to this list are what the adapter
	 * reads.
	 */
	private final List<ECG> rows;
	
	public ECGListAdapter(Context context, List<ECG> rows){
		this.context = context;
		this.rows = rows;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Reversed index: with 3 rows, position 0 reads rows[2] and position 2 reads rows[0].
		ECG row = this.rows.get(rows.size()-1-position);
		
		View rowView = convertView;
		// A reused row still carries the previous record's state, which is why every setting below
		// covers both the shown and the hidden case.
		if (rowView == null)
		{
		    LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    rowView = inflater.inflate(R.layout.list_item_ecg, parent, false);
		}
		
		int typeStyle = Typeface.NORMAL;
		// Records with an empty patient are drawn in italics.
		if(row.getPatient().length() == 0) {
			typeStyle = Typeface.ITALIC;
		}
		
		LinearLayout llECGItem = (LinearLayout)rowView.findViewById(R.id.LLH_ecg_list);
		// The tag lets a click on the row recover its ECG object.
		llECGItem.setTag(row);
		
		TextView tvDateMis = (TextView)rowView.findViewById(R.id.TV_ecg_list_datamis);
		tvDateMis.setText(row.getDateMisShort());
		tvDateMis.setTypeface(null, typeStyle);
		
		TextView tvValueFreq = (TextView)rowView.findViewById(R.id.TV_ecg_list_valuefreq);
		tvValueFreq.setText(row.getValueFreq());
		tvValueFreq.setTypeface(null, typeStyle);
		
		ImageView ivPlotPoints = (ImageView)rowView.findViewById(R.id.IV_ecg_list_plot);
		if (row.getPlotPoints()!=null && row.getPlotPoints().length()>0) {
			ivPlotPoints.setVisibility(View.VISIBLE);
		} else {
			ivPlotPoints.setVisibility(View.INVISIBLE);
			}
		
		TextView tvDateSend = (TextView)rowView.findViewById(R.id.TV_ecg_list_datesend);
		tvDateSend.setText(row.getDateSendReqShort());
		tvDateSend.setTypeface(null, typeStyle);

		ImageView ivSent = (ImageView)rowView.findViewById(R.id.IV_ecg_list_sent);
		// The sent icon appears only once the record has a send date.
		if(row.getDateSend() == null) {
			ivSent.setVisibility(View.INVISIBLE);
		}
		else {
			ivSent.setVisibility(View.VISIBLE);			
		}
		
		// selected
		if(row.isSelected()) {
			llECGItem.setBackgroundResource(R.color.db_list_background_selected);
			tvDateMis.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
			tvValueFreq.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
			tvDateSend.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
		}
		else {
			llECGItem.setBackgroundResource(R.color.db_list_background);
			tvDateMis.setTextColor(context.getResources().getColor(R.color.db_list_text));
			tvValueFreq.setTextColor(context.getResources().getColor(R.color.db_list_text));
			tvDateSend.setTextColor(context.getResources().getColor(R.color.db_list_text));
		}
		
		return rowView;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(rows.size()-1-position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the index in rows, so it matches the element getItem returns for the same
		// position.
		return rows.size()-1-position;
	}


}
