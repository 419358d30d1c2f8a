/*
 * Displays the shared list of Pressure rows in reverse list order, so position 0 shows the last
 * element. getView, getItem and getItemId all apply the same index mapping, so the shown row, the
 * returned item and the id always agree. Each row shows the measurement date, the three values and
 * the short send-request date, marks sent rows with an icon, italicises rows whose patient is
 * empty, and switches colours for selected rows.
 */
package it.torvaren.android.hkhealth.ui.pressure;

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
import it.torvaren.android.hkhealth.core.db.Pressure;

import java.util.List;

public class PressureListAdapter extends BaseAdapter {
    /**
     * The list passed in is stored as is, not copied, so the owner's additions and removals change
     * what this adapter shows.
     */
    private final List<Pressure> rows;
    private final Context context;

    public PressureListAdapter(Context context, List<Pressure> items) {
        this.context = context;
        this.rows = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reverse mapping: with 5 rows, position 0 reads index 4 and position 4 reads index 0.
        Pressure row = rows.get((rows.size() - 1 - position));
        View itemView = convertView;
        // A recycled view is reused when one is given. Every property below is set in both
        // branches of each case, so nothing from the previous row carries over.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent
                    .getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.list_item_press, parent, false);
        }
        // NORMAL is set explicitly so that a recycled view that was italic goes back to normal.
        int typefaceStyle = Typeface.NORMAL;
        // Rows with an empty patient are shown in italics; NORMAL resets recycled views.
        if (row.getPatient().length() == 0) {
            typefaceStyle = Typeface.ITALIC;
        }
        LinearLayout llPressItem = (LinearLayout) itemView.findViewById(R.id.LLH_press_list);
        // The record is stored as the container's tag, so code holding the view can get the
        // Pressure back without knowing the position.
        llPressItem.setTag(row);
        TextView tvDateMis = (TextView) itemView.findViewById(R.id.TV_press_list_datamis);
        tvDateMis.setText(row.getDateMisShort());
        tvDateMis.setTypeface(null, typefaceStyle);
        TextView tvValueSist = (TextView) itemView.findViewById(R.id.TV_press_list_valuesist);
        tvValueSist.setText(row.getValueSist());
        tvValueSist.setTypeface(null, typefaceStyle);
        TextView tvValueDiast = (TextView) itemView.findViewById(R.id.TV_press_list_valuediast);
        tvValueDiast.setText(row.getValueDiast());
        tvValueDiast.setTypeface(null, typefaceStyle);
        TextView tvValueFreq = (TextView) itemView.findViewById(R.id.TV_press_list_valuefreq);
        tvValueFreq.setText(row.getValueFreq());
        tvValueFreq.setTypeface(null, typefaceStyle);
        TextView tvDateSend = (TextView) itemView.findViewById(R.id.TV_press_list_datesend);
        tvDateSend.setText(row.getDateSendReqShort());
        tvDateSend.setTypeface(null, typefaceStyle);
        ImageView ivSent = (ImageView) itemView.findViewById(R.id.IV_press_list_sent);
        // INVISIBLE rather than GONE keeps the icon's space, so the columns stay aligned whether
        // or not the row was sent.
        if (row.getDateSend() == null) {
            ivSent.setVisibility(View.INVISIBLE);
        } else {
            ivSent.setVisibility(View.VISIBLE);
        }
        // Selection comes from the record itself, so the background and all five text colours
        // follow isSelected on every bind.
        if (row.isSelected()) {
            llPressItem.setBackgroundResource(R.color.db_list_background_selected);
            tvDateMis.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
            tvValueSist.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
            tvValueDiast.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
            tvValueFreq.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
            tvDateSend.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
        } else {
            llPressItem.setBackgroundResource(R.color.db_list_background);
            tvDateMis.setTextColor(context.getResources().getColor(R.color.db_list_text));
            tvValueSist.setTextColor(context.getResources().getColor(R.color.db_list_text));
            tvValueDiast.setTextColor(context.getResources().getColor(R.color.db_list_text));
            tvValueFreq.setTextColor(context.getResources().getColor(R.color.db_list_text));
            tvDateSend.setTextColor(context.getResources().getColor(R.color.db_list_text));
        }
        return itemView;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get((rows.size() - 1 - position));
    }

    @Override
    public long getItemId(int position) {
        // The id is the list index; for example, with 5 rows position 1 gives id 3. Ids shift
        // whenever rows are added to or removed from the list.
        return (rows.size() - 1 - position);
    }

}
