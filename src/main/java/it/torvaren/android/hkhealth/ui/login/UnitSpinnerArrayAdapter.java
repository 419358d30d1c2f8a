/*
 * Feeds a spinner with rows built from a list of UO objects, using the spinner_uo layout for both
 * the closed view and the dropdown entries. Each row's text comes from getSpExdes, reshaped by
 * parseDescr, and its TextView tag holds getSpIcode, so code reading the view can get that value
 * back. Both view methods reuse convertView when the spinner passes one in and inflate a new row
 * only otherwise.
 */
package it.torvaren.android.hkhealth.ui.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.model.ws.UO;

import java.util.List;

public class UnitSpinnerArrayAdapter extends ArrayAdapter<UO> {
	private List<UO> units;
	private Context ctx;

	public UnitSpinnerArrayAdapter(Context ctx, List<UO> units) {
		super(ctx, R.layout.spinner_uo, units);
		this.ctx = ctx;
		this.units = units;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with attachToRoot false leaves it to the spinner to attach the row to the
			// parent.
			row = inflater.inflate(R.layout.spinner_uo, parent, false);
		}

		UO unit = units.get(position);
		TextView text = (TextView) row.findViewById(android.R.id.text1);

		String descr = parseDescr(unit.getSpExdes());

		text.setText(descr);
		text.setTag(unit.getSpIcode());
		return row;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.spinner_uo, parent, false);
		}

		UO unit = units.get(position);

		if (unit != null) {
			TextView text = (TextView) row.findViewById(android.R.id.text1);
			String descr = parseDescr(unit.getSpExdes());

			text.setText(descr);
			text.setTag(unit.getSpIcode());
		}
		return row;
	}

	// "last@first" descriptions are shown as "first last"
	private String parseDescr(String descr) {
		String parsedDescr = descr;
		// For example, "B@A" becomes "A B" and "A@B@C" becomes "B A", dropping the third part.
		// "B@" stays unchanged because split drops the trailing empty string, so only one part
		// remains.
		if (descr.contains("@")) {
			String[] phys = descr.split("@");
			if (phys.length > 1) {
				parsedDescr = phys[1] + " " + phys[0];
			}
		}

		return parsedDescr;
	}
}
