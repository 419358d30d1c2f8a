/*
 * Draws InstrumentItem rows in a ListView and highlights the row whose code matches the code given
 * to the constructor. Because that code cannot change, callers build a new adapter each time the
 * selected code changes. getView also tags each row with its item, so click handlers can read the
 * item back from the view.
 */
package it.torvaren.android.hkhealth.ui.settings.instr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.torvaren.android.hkhealth.R;

import java.util.List;

/**
 *
 * Custom {@link BaseAdapter} to display the list of instruments of a given modality
 */
public class InstrumentsListAdapter extends BaseAdapter {
    /**
     * Keeps the caller's list, not a copy. Each position here is the same as the matching ListView
     * position.
     */
    private final List<InstrumentItem> rows;
    /**
     * Compared case-insensitively with each row's code. A null value highlights no row.
     */
    private final String selectedInstrCode;

    /**
     * @param context
     * @param items
     * @param selectedInstrCode to identify the instrument selected in the list
     */
    public InstrumentsListAdapter(Context context, List<InstrumentItem> items, String selectedInstrCode) {
        rows = items;
        this.selectedInstrCode=selectedInstrCode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final InstrumentItem row = rows.get(position);
        View itemView = convertView;
        // A new row is inflated only when the ListView offers no recycled view. Otherwise the old
        // row is rewritten field by field below.
        if (null == convertView) {
            final LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.list_item_instrument, null);
        }

        ///To pass the corresponding object to the clickListener
        LinearLayout llSettingsItem = (LinearLayout) itemView.findViewById(R.id.LL_settings_item);
        // Tag and background are set on every call, because a recycled view still holds the
        // previous row's item and highlight.
        llSettingsItem.setTag(row);
        if(row.getInstrCode().equalsIgnoreCase(this.selectedInstrCode)) {
            llSettingsItem.setBackgroundResource(R.color.db_list_background_selected);
        }
        else {
            llSettingsItem.setBackgroundResource(R.color.db_list_background);
        }

        //the icon of the instrument
        ImageView iv = (ImageView) itemView.findViewById(R.id.IV_settings_list_item);
        // A value of 0 or below means no icon. INVISIBLE, unlike GONE, keeps the icon's space, so
        // the text stays aligned. VISIBLE is set again for recycled views.
        if (row.getIconResource() > 0 ) {
            iv.setImageResource(row.getIconResource());
            iv.setVisibility(View.VISIBLE);
        } else {
            iv.setVisibility(View.INVISIBLE);
        }

        TextView tv = (TextView) itemView.findViewById(R.id.TV_settings_list_item);
        tv.setText(row.getTextResource());

        return itemView;
    }


    @Override
    public int getCount() {
        return  rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Items have no stable ids, so the position is used as the id.
        return position;
    }
}
