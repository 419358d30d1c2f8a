/*
 * Binds a list of ParameterItem rows to list_item_parameter views, showing each row's icon, text
 * and checkbox state. The list is held by reference, so flags changed on its items show up after
 * notifyDataSetChanged.
 */
package it.torvaren.android.hkhealth.ui.settings.parameters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.torvaren.android.hkhealth.R;

import java.util.List;

public class ParametersListAdapter extends BaseAdapter
{

	private final List<ParameterItem> rows;

	public ParametersListAdapter(final Context context,final List<ParameterItem> rows)
	{
		this.rows = rows;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{

		final View itemView;

		final ParameterItem row = rows.get(position);

		// Recycled rows are reused as they are, so every field below is set again on each bind.
		if (convertView == null)
		{

			final LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			itemView = inflater.inflate(R.layout.list_item_parameter, null);

		}
		else
		{
			itemView = convertView;
		}

		LinearLayout llSettingsItem=(LinearLayout)itemView.findViewById(R.id.LL_parameter_item);
		// The settings fragment reads the clicked row from the view tag, so the tag is refreshed
		// on every bind, recycled views included.
		llSettingsItem.setTag(row);

		// image
		final ImageView iv = (ImageView) itemView.findViewById(R.id.IV_parameter_list_item);
		iv.setImageResource(row.getIconResource());
		iv.setVisibility(View.VISIBLE);
		
		// text
		final TextView tv = (TextView) itemView.findViewById(R.id.TV_parameter_list_item);
		tv.setText(row.getTextResource());

		// enabled
		final CheckBox cb = (CheckBox) itemView.findViewById(R.id.CB_parameter_list_item);
		// Set explicitly each time, so a recycled view never keeps the tick from an earlier row.
		cb.setChecked(row.isActive());

		return itemView;
	}

	@Override
	public int getCount()
	{
		return rows.size();
	}

	@Override
	public Object getItem(final int position)
	{
		return rows.get(position);
	}

	@Override
	public long getItemId(final int position)
	{
		// The row id is just the position.
		return position;
	}

}
