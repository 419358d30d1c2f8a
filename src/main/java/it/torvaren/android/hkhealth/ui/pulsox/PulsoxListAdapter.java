package it.torvaren.android.hkhealth.ui.pulsox;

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
import it.torvaren.android.hkhealth.core.db.Pulsox;

import java.util.List;

/**
 * BaseAdapter implementation for the pulsox list fragment.
 * 
 */
public class PulsoxListAdapter extends BaseAdapter {

	/** Caller Context. */
	private final Context context;
	/** List of rows data to populate the table. */
	private final List<Pulsox> rows;

	/**
	 * PulsoxListAdapter constructor.
	 * 
	 * @param context
	 *            the caller's context
	 * @param items
	 *            list of rows to be shown
	 */
	public PulsoxListAdapter(final Context context, final List<Pulsox> items) {
		this.context = context;
		this.rows = items;
	}

	/**
	 * Populates a row of the table, showing the newest records first.
	 * 
	 * @param position
	 *            the row position
	 * @param convertView
	 *            the view to reuse, if any
	 * @param parent
	 *            the parent view
	 * @return the row view
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// Rows are shown in reverse list order. With 5 rows, position 0 shows index 4 and position
		// 4 shows index 0.
		final Pulsox row = rows.get(rows.size() - 1 - position);
		View itemView;
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			itemView = inflater.inflate(R.layout.list_item_pulsox, parent, false);
		} else {
			itemView = convertView;
		}
		// Rows whose patient is empty are drawn in italics. getPatient must not return null.
		int tf = Typeface.NORMAL;
		if (row.getPatient().length() == 0) {
			tf = Typeface.ITALIC;
		}
		final LinearLayout llPulsoxItem = (LinearLayout) itemView.findViewById(R.id.LLH_pulsox_list);
		// The row record is attached to the layout as its tag.
		llPulsoxItem.setTag(row);
		final TextView tvDateMis = (TextView) itemView.findViewById(R.id.TV_pulsox_list_datamis);
		tvDateMis.setText(row.getDateMisShort());
		tvDateMis.setTypeface(null, tf);
		final TextView tvValueSat = (TextView) itemView.findViewById(R.id.TV_pulsox_list_valuesat);
		tvValueSat.setText(row.getValueSat());
		tvValueSat.setTypeface(null, tf);
		final TextView tvValueFreq = (TextView) itemView.findViewById(R.id.TV_pulsox_list_valuefreq);
		tvValueFreq.setText(row.getValueFreq());
		tvValueFreq.setTypeface(null, tf);
		final TextView tvDateSend = (TextView) itemView.findViewById(R.id.TV_pulsox_list_datesend);
		tvDateSend.setText(row.getDateSendReqShort());
		tvDateSend.setTypeface(null, tf);
		final ImageView ivSent = (ImageView) itemView.findViewById(R.id.IV_pulsox_list_sent);
		// INVISIBLE keeps the icon's space, so columns stay aligned whether or not the row was
		// sent.
		if (row.getDateSend() == null) {
			ivSent.setVisibility(View.INVISIBLE);
		} else {
			ivSent.setVisibility(View.VISIBLE);
		}

		// Views are reused, so both branches must set the background and every text color. Setting
		// only the selected state would leave stale colors on recycled rows.
		if (row.isSelected()) {
			llPulsoxItem.setBackgroundResource(R.color.db_list_background_selected);
			tvDateMis.setTextColor(this.context.getResources().getColor(R.color.db_list_text_selected));
			tvValueSat.setTextColor(this.context.getResources().getColor(R.color.db_list_text_selected));
			tvValueFreq.setTextColor(this.context.getResources().getColor(R.color.db_list_text_selected));
			tvDateSend.setTextColor(this.context.getResources().getColor(R.color.db_list_text_selected));
		} else {
			llPulsoxItem.setBackgroundResource(R.color.db_list_background);
			tvDateMis.setTextColor(this.context.getResources().getColor(R.color.db_list_text));
			tvValueSat.setTextColor(this.context.getResources().getColor(R.color.db_list_text));
			tvValueFreq.setTextColor(this.context.getResources().getColor(R.color.db_list_text));
			tvDateSend.setTextColor(this.context.getResources().getColor(R.color.db_list_text));
		}
		return itemView;
	}

	/**
	 * Getter for the rows size.
	 * 
	 * @return the size of the list of rows
	 */
	@Override
	public int getCount() {
		return this.rows.size();
	}

	@Override
	public Object getItem(final int position) {
		// Uses the same reversed mapping as getView, so getItem(position) is the record drawn at
		// that position.
		return this.rows.get(this.rows.size() - 1 - position);
	}

	@Override
	public long getItemId(final int position) {
		// The id is the index in rows, not a database key.
		return this.rows.size() - 1 - position;
	}

}
