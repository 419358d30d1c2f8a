/*
 * Backs a filterable patient ListView. The constructor copies the given items into a full list and
 * a filtered list, and the count, item and view methods all read only the filtered one.
 * PatientFilter matches last-name prefixes, ignoring case, on a background thread, then swaps the
 * filtered list and notifies the list view in publishResults. The patient passed in as selected is
 * highlighted by comparing getPaFiscale values.
 */
package it.torvaren.android.hkhealth.ui.patientlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.model.Patient;

import java.util.ArrayList;
import java.util.List;

public class PatientListAdapter extends BaseAdapter implements Filterable {
	/**
	 * Holds every patient for the adapter's lifetime, so each new query filters from the whole
	 * list and not from the previous result.
	 */
	private final List<Patient> rows = new ArrayList<Patient>();
	private List<Patient> filteredRows;
	private PatientFilter filter;
	private Patient selectedPatient;
	private Context context;

	public PatientListAdapter(Context context, List<Patient> items,
			Patient selectedPatient) {
		rows.addAll(items);
		filteredRows = new ArrayList<Patient>();
		filteredRows.addAll(items);
		this.selectedPatient = selectedPatient;
		this.context = context;
		// Creates the single PatientFilter up front, and later getFilter calls return that same
		// instance.
		getFilter();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Patient row = filteredRows.get(position);
		View itemView = convertView == null ? ((LayoutInflater) parent
				.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.list_item_patient, null) : convertView;

		RelativeLayout rlItem = (RelativeLayout) itemView
				.findViewById(R.id.RL_patient_item);
		// The row layout carries its Patient as a tag, so a click handler can recover the bound
		// patient from the view.
		rlItem.setTag(row);

		TextView tv_name = (TextView) itemView
				.findViewById(R.id.TV_patient_list_name);
		tv_name.setText(row.getPaLname() + " " + row.getPaFname());

		TextView tv_gender = (TextView) itemView
				.findViewById(R.id.TV_patient_list_gender);
		tv_gender.setText(row.getPaSesso());

		TextView tv_dob = (TextView) itemView
				.findViewById(R.id.TV_patient_list_dob);
		tv_dob.setText(row.getPaBirth());

		// Both branches set the background and the text colors because a recycled view would
		// otherwise keep the colors of the row it showed before.
		if (selectedPatient != null
				&& row.getPaFiscale().equals(selectedPatient.getPaFiscale())) {
			rlItem.setBackgroundResource(R.color.db_list_background_selected);
			tv_name.setTextColor(context.getResources().getColor(
					R.color.db_list_text_selected));
			tv_gender.setTextColor(context.getResources().getColor(
					R.color.db_list_text_selected));
			tv_dob.setTextColor(context.getResources().getColor(
					R.color.db_list_text_selected));
		}
		else {
			rlItem.setBackgroundResource(R.color.db_list_background);
			tv_name.setTextColor(context.getResources().getColor(
					R.color.db_list_text));
			tv_gender.setTextColor(context.getResources().getColor(
					R.color.db_list_text));
			tv_dob.setTextColor(context.getResources().getColor(
					R.color.db_list_text));
		}

		return itemView;
	}

	@Override
	public int getCount() {
		return filteredRows.size();
	}

	@Override
	public Object getItem(int position) {
		return filteredRows.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so the same patient can get a different id once the
		// filter changes.
		return position;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new PatientFilter();
		}
		return filter;
	}

	private class PatientFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// NOTE: this function is *always* called from a background thread,
			// and not the UI thread.
			constraint = constraint.toString().toLowerCase();
			FilterResults result = new FilterResults();

			// The query is lowercased before matching. For example, "Ro" keeps "Rota" but not
			// "Caro", because only the start of the lowercased last name is compared.
			if (constraint != null && constraint.toString().length() > 0) {
				ArrayList<Patient> filteredItems = new ArrayList<Patient>();
				int l = rows.size();
				for (int i = 0; i < l; i++) {
					Patient p = rows.get(i);
					if (p.getPaLname().toLowerCase()
							.startsWith(constraint.toString())) {
						filteredItems.add(p);
					}
				}
				result.count = filteredItems.size();
				result.values = filteredItems;
			} else {
				synchronized (this) {
					// An empty query hands back the full rows list itself, so after publishing,
					// filteredRows and rows are the same object.
					result.values = rows;
					result.count = rows.size();
				}
			}

			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// NOTE: this function is *always* called from the UI
			// thread.
			filteredRows = (ArrayList<Patient>) results.values;
			notifyDataSetChanged();
		}
	}
}
