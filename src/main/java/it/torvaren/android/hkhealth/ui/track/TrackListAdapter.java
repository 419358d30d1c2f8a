/*
 * Binds a list of Tracking records to list rows in reverse order, so adapter position 0 shows the
 * last element of the list. Each row is drawn either as a sleep record, with sleep time,
 * efficiency and night-time awakenings, or as an activity record, with steps, calories and
 * distance. The text is bold, and bold italic when the record's patient is an empty string.
 * Recycled row views keep whatever an earlier row set, so getView sets the visibility and colour
 * of every field on each call.
 */
package it.torvaren.android.hkhealth.ui.track;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.db.Tracking;

import java.util.List;

public class TrackListAdapter extends BaseAdapter
{
    private final Context context;
    /**
     * Stored by reference, not copied, so the caller's later edits to this list are what getCount,
     * getItem and getView read.
     */
    private final List<Tracking> rows;

    public TrackListAdapter(Context context, List<Tracking> items)
    {
        this.context = context;
        rows = items;
    }

    @Override
    public int getCount()
    {
        return rows.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Reverses the position: with 5 rows, position 0 reads index 4 and position 4 reads index
        // 0.
        return rows.get(rows.size() - 1 - position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the same reversed index that getItem reads, not a database key.
        return rows.size() - 1 - position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Uses the same reversed mapping as getItem, so the drawn row and the item at this
        // position are one record.
        final Tracking row = rows.get(rows.size() - 1 - position);
        View rowView = convertView;

        // A view is inflated only when there is none to reuse; a reused view still carries the
        // previous row's text, colours and visibility.
        if (rowView == null)
        {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(R.layout.list_item_track, parent, false);
        }

        // Fill data
        int tf = Typeface.BOLD;
        // Rows whose patient is an empty string are told apart by italics; getPatient must not
        // return null here.
        if (row.getPatient().equals("")) tf = Typeface.BOLD_ITALIC;

        LinearLayout llItem = (LinearLayout) rowView.findViewById(R.id.LL_track_list);
        // The row container carries its Tracking record as its tag.
        llItem.setTag(row);

        TextView tvDateMis = (TextView) rowView.findViewById(R.id.TV_track_list_datamis);
        tvDateMis.setText(row.getDateMisShort());
        tvDateMis.setTypeface(null, tf);

        TextView tvDateSend = (TextView) rowView.findViewById(R.id.TV_track_list_datesend);
        tvDateSend.setText(row.getDateSendReqShort());
        tvDateSend.setTypeface(null, tf);

        LinearLayout llSlRow = (LinearLayout) rowView.findViewById(R.id.LL_track_list_a);
        LinearLayout llSleep = (LinearLayout) rowView.findViewById(R.id.LL_track_list_s);

        TextView tvDateSendLabel = (TextView) rowView.findViewById(R.id.TV_track_list_datesend_label);
        TextView tvSlTimeLbl = (TextView) rowView.findViewById(R.id.TV_track_list_sleep_time_lbl);
        TextView tvSlTime = (TextView) rowView.findViewById(R.id.TV_track_list_sleep_time);
        TextView tvSlEffLbl = (TextView) rowView.findViewById(R.id.TV_track_list_sleep_eff_lbl);
        TextView tvSlEff = (TextView) rowView.findViewById(R.id.TV_track_list_sleep_eff);
        TextView tvNightAwkLbl = (TextView) rowView.findViewById(R.id.TV_track_list_night_awk_lbl);
        TextView tvNightAwk = (TextView) rowView.findViewById(R.id.TV_track_list_night_awk);

        TextView tvSteps = (TextView) rowView.findViewById(R.id.TV_track_list_steps);
        TextView tvCal = (TextView) rowView.findViewById(R.id.TV_track_list_cal);
        TextView tvDist = (TextView) rowView.findViewById(R.id.TV_track_list_dist);

        // The label depends on getDateSendShort, while the sent icon further down depends on
        // getDateSend.
        if (row.getDateSendShort() == null)
            tvDateSendLabel.setVisibility(View.GONE);
        else
            tvDateSendLabel.setVisibility(View.VISIBLE);

        // Sleep rows show the LL_track_list_s container and hide LL_track_list_a; activity rows do
        // the reverse.
        if (row.isSleepRecord()) {
            // An empty value hides both the value and its label, so no label is left without a
            // number; the same rule holds for efficiency and awakenings below.
            if (!row.getValueSleepTime().equals("")){
                tvSlTime.setText(row.getValueSleepTime());
                tvSlTime.setTypeface(null, tf);
                tvSlTime.setVisibility(View.VISIBLE);
                tvSlTimeLbl.setVisibility(View.VISIBLE);
            }else{
                tvSlTime.setVisibility(View.GONE);
                tvSlTimeLbl.setVisibility(View.GONE);
            }

            if (!row.getValueSleepEff().equals("")){
                // The efficiency gets a percent sign appended, so "85" is shown as "85%".
                tvSlEff.setText(row.getValueSleepEff()+"%");
                tvSlEff.setTypeface(null, tf);
                tvSlEff.setVisibility(View.VISIBLE);
                tvSlEffLbl.setVisibility(View.VISIBLE);
            }else{
                tvSlEff.setVisibility(View.GONE);
                tvSlEffLbl.setVisibility(View.GONE);
            }

            if (!row.getValueNighttimeAwake().equals("")){
                tvNightAwk.setText(row.getValueNighttimeAwake());
                tvNightAwk.setTypeface(null, tf);
                tvNightAwk.setVisibility(View.VISIBLE);
                tvNightAwkLbl.setVisibility(View.VISIBLE);
            }else{
                tvNightAwk.setVisibility(View.GONE);
                tvNightAwkLbl.setVisibility(View.GONE);
            }

            // Selection swaps both the container background and the text colours, and each branch
            // resets them, so a recycled row does not keep another row's highlight.
            if (row.isSelected()) {
                llItem.setBackgroundResource(R.color.db_list_background_selected);
                tvDateMis.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
                tvSlEff.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
                tvNightAwk.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
                tvDateSend.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
            } else {
                llItem.setBackgroundResource(R.color.db_list_background);
                tvDateMis.setTextColor(context.getResources().getColor(R.color.db_list_text));
                tvSlEff.setTextColor(context.getResources().getColor(R.color.db_list_text));
                tvNightAwk.setTextColor(context.getResources().getColor(R.color.db_list_text));
                tvDateSend.setTextColor(context.getResources().getColor(R.color.db_list_text));
            }

            llSlRow.setVisibility(View.GONE);
            llSleep.setVisibility(View.VISIBLE);
            llItem.setBackgroundColor(Color.parseColor("#5F0099CC"));

        } else {
            // Activity values are set as they are, with no empty-string check, so an empty value
            // shows as an empty field with its label still visible.
            tvSteps.setText(row.getValueSteps());
            tvSteps.setTypeface(null, tf);

            tvCal.setText(row.getValueCal());
            tvCal.setTypeface(null, tf);

            tvDist.setText(row.getValueDist());
            tvDist.setTypeface(null, tf);

            if (row.isSelected()) {
                llItem.setBackgroundResource(R.color.db_list_background_selected);
                tvDateMis.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
                tvSteps.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
                tvCal.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
                tvDist.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
                tvDateSend.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
            } else {
                llItem.setBackgroundResource(R.color.db_list_background);
                tvDateMis.setTextColor(context.getResources().getColor(R.color.db_list_text));
                tvSteps.setTextColor(context.getResources().getColor(R.color.db_list_text));
                tvCal.setTextColor(context.getResources().getColor(R.color.db_list_text));
                tvDist.setTextColor(context.getResources().getColor(R.color.db_list_text));
                tvDateSend.setTextColor(context.getResources().getColor(R.color.db_list_text));
            }

            llSlRow.setVisibility(View.VISIBLE);
            llSleep.setVisibility(View.GONE);
            llItem.setBackgroundColor(Color.parseColor("#5FFF8800"));
        }

        ImageView ivSent = (ImageView) rowView.findViewById(R.id.IV_track_list_sent);
        // INVISIBLE rather than GONE keeps the icon's space, so rows with and without a send date
        // line up the same way.
        if (row.getDateSend() == null) ivSent.setVisibility(View.INVISIBLE);
        else ivSent.setVisibility(View.VISIBLE);

        return rowView;
    }
}
