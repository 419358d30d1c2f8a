package it.torvaren.android.hkhealth.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.torvaren.android.hkhealth.core.parameters.MeasureUnit;

import java.util.List;

/**
 * Custom adapter for the changeable measure unit
 * 
 */
public class MeasureUnitAdapter extends ArrayAdapter<MeasureUnit> {

	private Context ctx;
	private final List<MeasureUnit> items;

	/**
	 * Constructor and data set
	 * 
	 * @param ctx
	 *            Context of the application
	 * @param items
	 *            Measure units to be displayed
	 */
	public MeasureUnitAdapter(Context ctx, List<MeasureUnit> items) {
		// Use simple one
		super(ctx, android.R.layout.simple_list_item_1, items);

		// Own references are kept because getView reads the items and inflates rows itself.
		this.ctx = ctx;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Inflate if not recicled
		View row = convertView;
		// Recycled rows are reused as they are. A new row is inflated only when none is passed in.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Use a Default (from the framework) if not custom row need
			row = inflater.inflate(android.R.layout.simple_list_item_1, parent,
					false);
		}

		// The object in the list
		MeasureUnit mu = items.get(position);

		// Setting TextView for the Description
		TextView tvMeasure = (TextView) row
				.findViewById(android.R.id.text1);

		tvMeasure.setText(mu.getDescr());
		// The MeasureUnit is stored as the tag so a listener can recover the object from the text
		// view.
		tvMeasure.setTag(mu);

		return row;
	}
}
