/*
 * List adapter that shows weight records newest-first, by reading the backing list from its end.
 * getView fills one row per record: italic text when the record has no patient, a sent icon when
 * it has a send date, and selected colours when the record is flagged selected. getItem uses the
 * same reversed index, so a row tapped at a given position maps to the record displayed there.
 */
package it.torvaren.android.hkhealth.ui.weight;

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
import it.torvaren.android.hkhealth.core.db.Weight;

import java.util.List;

public class WeightListAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * The list is held by reference, not copied; the owning fragment updates it, and getCount
	 * follows its current size.
	 */
	private final List<Weight> rows;

	public WeightListAdapter(Context _context, List<Weight> _items) {
		this.context = _context;
		this.rows = _items;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;

		// Positions are reversed: with 3 rows, position 0 reads index 2 and position 2 reads index
		// 0. This shows the list's last element at the top.
		Weight row = rows.get(rows.size() - 1 - position);

		int textStyle = Typeface.NORMAL;

		// Rows are recycled, so every attribute below is set in both branches; skipping one would
		// leak a style from a previously shown record.
		if (itemView == null) {
			final LayoutInflater inflater = (LayoutInflater) parent
					.getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			itemView = inflater.inflate(R.layout.list_item_weight, parent, false);
		}

		// A record with an empty patient string is drawn in italics.
		if (row.getPatient().length() == 0) {
			textStyle = Typeface.ITALIC;
		}

		LinearLayout llItem = (LinearLayout) itemView
				.findViewById(R.id.LLH_weight_list);
		// The record is stored on the row layout so click handlers can get it back from the view.
		llItem.setTag(row);

		TextView tvDateMis = (TextView) itemView
				.findViewById(R.id.TV_weight_list_datamis);
		tvDateMis.setText(row.getDateMisShort());
		tvDateMis.setTypeface(null, textStyle);

		TextView tvValue = (TextView) itemView
				.findViewById(R.id.TV_weight_list_value);
		tvValue.setText(row.getValue());
		tvValue.setTypeface(null, textStyle);

		TextView tvBmi = (TextView) itemView
				.findViewById(R.id.TV_weight_list_bmi);
		tvBmi.setText(row.getBmi());
		tvBmi.setTypeface(null, textStyle);

		TextView tvDateSend = (TextView) itemView
				.findViewById(R.id.TV_weight_list_datesend);
		tvDateSend.setText(row.getDateSendReqShort());
		tvDateSend.setTypeface(null, textStyle);

		ImageView ivSent = (ImageView) itemView
				.findViewById(R.id.IV_weight_list_sent);
		if (row.getDateSend() == null) {
			// INVISIBLE rather than GONE keeps the icon's space, so columns stay aligned whether
			// or not a record was sent.
			ivSent.setVisibility(ImageView.INVISIBLE);
		} else {
			ivSent.setVisibility(ImageView.VISIBLE);
		}

		if (row.isSelected()) {
			llItem.setBackgroundResource(R.color.db_list_background_selected);
			tvDateMis.setTextColor(context.getResources().getColor(
					R.color.db_list_text_selected));
			tvValue.setTextColor(context.getResources().getColor(
					R.color.db_list_text_selected));
			tvBmi.setTextColor(context.getResources().getColor(
					R.color.db_list_text_selected));
			tvDateSend.setTextColor(context.getResources().getColor(
					R.color.db_list_text_selected));
		} else {
			llItem.setBackgroundResource(R.color.db_list_background);
			tvDateMis.setTextColor(context.getResources().getColor(
					R.color.db_list_text));
			tvValue.setTextColor(context.getResources().getColor(
					R.color.db_list_text));
			tvBmi.setTextColor(context.getResources().getColor(
					R.color.db_list_text));
			tvDateSend.setTextColor(context.getResources().getColor(
					R.color.db_list_text));
		}

		return itemView;
	}

	public int getCount() {
		return rows.size();
	}

	public Object getItem(int position) {
		return rows.get(rows.size() - 1 - position);
	}

	/**
	 * The id is the display position, not a record key, so it changes whenever rows are added.
	 */
	public long getItemId(int position) {
		return position;
	}
}
