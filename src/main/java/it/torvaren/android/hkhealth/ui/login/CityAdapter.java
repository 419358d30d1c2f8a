/*
 * Backs a city list with a case-insensitive prefix filter. The constructor keeps the caller's list
 * as the adapter's live data and a shallow copy as the full set; the filter searches that copy on
 * each query and publishResults rewrites the live list with the matches, while getView draws each
 * entry as padded text.
 */
package it.torvaren.android.hkhealth.ui.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;

public class CityAdapter extends ArrayAdapter<String> {

	/**
	 * Same list object handed to the ArrayAdapter superclass, so clear() and add() change it too.
	 */
	private ArrayList<String> items;
	//auxiliary array that contains the content of items
	private ArrayList<String> itemsAll;
	private ArrayList<String> suggestions;
	private int viewResourceId;
	private int padding;

	public CityAdapter(Context context, int viewResourceId, ArrayList<String> items, int padding) {
		super(context, viewResourceId, items);
		this.items = items;
		// Copied once here, so every later filter starts from the full list even after items has
		// been narrowed.
		this.itemsAll = (ArrayList<String>) items.clone();
		this.suggestions = new ArrayList<String>();
		this.viewResourceId = viewResourceId;
		this.padding = padding;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled row is reused; a new one is inflated only when convertView is null.
			v = vi.inflate(viewResourceId, null);
		}
		
		String cityDescr = items.get(position);
		if (cityDescr != null) {
			TextView descr = (TextView) v.findViewById(android.R.id.text1);
			if(descr != null){
				descr.setText(cityDescr);
				descr.setPadding(padding,padding,padding,padding);
			}
		}
		return v;
	}

	@Override
	public Filter getFilter() {
		return nameFilter;
	}

	Filter nameFilter = new Filter() {
		@Override
		public String convertResultToString(Object resultValue) {
			return (String) resultValue;
		}

		@SuppressLint("DefaultLocale")
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults;
			if(constraint != null) { 
				// Each run fills a new list, so a later run cannot change the one being published.
				suggestions = new ArrayList<String>();
				for (String cityDescr : itemsAll) {
					// Prefix match in lower case: "ro" keeps "Roma" and "Rovigo" but not "Torino".
					if (cityDescr.toLowerCase().startsWith(constraint.toString().toLowerCase())){
						suggestions.add(cityDescr);
					}
				}
				filterResults = new FilterResults();
				filterResults.values = suggestions;
				filterResults.count = suggestions.size();
			}
			else {
				filterResults = new FilterResults();
			}
			
			return filterResults;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// With no matches, or a null constraint, the displayed list is left as it was.
			if (results != null && results.count > 0) {
				ArrayList<String> values = (ArrayList<String>) results.values;
				// clear() and add() below change items, so the results are copied first.
				ArrayList<String> filteredList = (ArrayList<String>) values.clone();
				clear();
				for (String c : filteredList) {
					add(c);
				}
				notifyDataSetChanged();
			}
		}
	};
}
