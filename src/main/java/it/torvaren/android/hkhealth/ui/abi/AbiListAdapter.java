/*
 * Binds a list of Abi records to list rows in reverse order, so the last element of the list
 * appears at position 0 and the first element appears at the bottom. getView, getItem and
 * getItemId all map a position p to the list index size-1-p, which keeps the shown row, the
 * returned object and the id in step. Each row shows the measurement values, a send date, a sent
 * icon and a selection colour scheme. The Abi object is also stored as the tag of the row's
 * container, so click handling can get it back.
 */
package it.torvaren.android.hkhealth.ui.abi;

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
import it.torvaren.android.hkhealth.core.db.Abi;

import java.util.List;

/**
 * The Class AbiListAdapter.
 */
public class AbiListAdapter extends BaseAdapter {
	
	/** The context. */
	private final Context context;
	
	/** The rows. */
	private final List<Abi> rows;

	/**
	 * Instantiates a new abi list adapter.
	 *
	 * @param context the context
	 * @param items the rows
	 */
	public AbiListAdapter(Context context, List<Abi> items) {
		this.context = context;
		// The caller's list is kept by reference, not copied, so getCount and getView always
		// report whatever that list holds at the moment they are called.
		this.rows = items;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		// Reverses the order: with 5 rows, position 0 reads index 4 and position 4 reads index 0.
		final Abi row = rows.get(rows.size()-1-position);
		
		// A recycled view is reused when one is offered. For that reason every visibility,
		// typeface and colour below is set in both branches, so a recycled row never keeps the
		// look of the record it showed before.
		View itemView = convertView;
		if(convertView == null)
		{
			LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			itemView = vi.inflate(R.layout.list_item_abi, parent, false);
		}
		
		// Rows whose patient is the empty string are drawn bold italic and every other row plain
		// bold. getPatient must not return null here, or equals throws a NullPointerException.
		int tf = Typeface.BOLD;
		if (row.getPatient().equals("")){
			tf = Typeface.BOLD_ITALIC;
		}

		LinearLayout llItem = (LinearLayout) itemView.findViewById(R.id.LL_abi_list);
		// The record is stored on the container so listeners on that view can get the Abi back
		// without recomputing the reversed index.
		llItem.setTag(row);
		
		TextView tvDateMis = (TextView) itemView.findViewById(R.id.TV_abi_list_datamis);
		tvDateMis.setText(row.getDateMisShort());		
		tvDateMis.setTypeface(null, tf);

		TextView tvSistArm = (TextView) itemView.findViewById(R.id.TV_abi_list_sist_arm);
		tvSistArm.setText(row.getValueSistArm());		
		tvSistArm.setTypeface(null, tf);

		TextView tvDiastArm = (TextView) itemView.findViewById(R.id.TV_abi_list_diast_arm);
		tvDiastArm.setText(row.getValueDiastArm());		
		tvDiastArm.setTypeface(null, tf);

		TextView tvFreqArm = (TextView) itemView.findViewById(R.id.TV_abi_list_freq_arm);
		tvFreqArm.setText(row.getValueFreqArm());		
		tvFreqArm.setTypeface(null, tf);

		TextView tvSistLeg = (TextView) itemView.findViewById(R.id.TV_abi_list_sist_leg);
		tvSistLeg.setText(row.getValueSistLeg());		
		tvSistLeg.setTypeface(null, tf);

		TextView tvDiastLeg = (TextView) itemView.findViewById(R.id.TV_abi_list_diast_leg);
		tvDiastLeg.setText(row.getValueDiastLeg());		
		tvDiastLeg.setTypeface(null, tf);

		TextView tvFreqLeg = (TextView) itemView.findViewById(R.id.TV_abi_list_freq_leg);
		tvFreqLeg.setText(row.getValueFreqLeg());		
		tvFreqLeg.setTypeface(null, tf);

		TextView tvAbi = (TextView) itemView.findViewById(R.id.TV_abi_list_abi);
		tvAbi.setText(row.getValueAbi());		
		tvAbi.setTypeface(null, tf);

		TextView tvPp = (TextView) itemView.findViewById(R.id.TV_abi_list_pp);
		tvPp.setText(row.getValuePp());		
		tvPp.setTypeface(null, tf);

		TextView tvMap = (TextView) itemView.findViewById(R.id.TV_abi_list_map);
		tvMap.setText(row.getValueMap());		
		tvMap.setTypeface(null, tf);

		TextView tvVs = (TextView) itemView.findViewById(R.id.TV_abi_list_vs);
		tvVs.setText(row.getValueVs());		
		tvVs.setTypeface(null, tf);

		TextView tvCo = (TextView) itemView.findViewById(R.id.TV_abi_list_co);
		tvCo.setText(row.getValueCo());		
		tvCo.setTypeface(null, tf);

		TextView tvDateSend = (TextView) itemView.findViewById(R.id.TV_abi_list_datesend);
		tvDateSend.setText(row.getDateSendReqShort());		
		tvDateSend.setTypeface(null, tf);

		// The label follows getDateSendShort while the icon below follows getDateSend. The label
		// uses GONE and drops out of the layout, while the icon uses INVISIBLE and keeps its
		// space.
		TextView tvDateSendLabel = (TextView) itemView.findViewById(R.id.TV_abi_list_datesend_label);
		if (row.getDateSendShort()==null){
			tvDateSendLabel.setVisibility(View.GONE);
		}else{
			tvDateSendLabel.setVisibility(View.VISIBLE);
		}		

		ImageView ivSent = (ImageView) itemView.findViewById(R.id.IV_abi_list_sent);
		if (row.getDateSend()==null){
			ivSent.setVisibility(ImageView.INVISIBLE);
		}else{
			ivSent.setVisibility(ImageView.VISIBLE);
		}		
		
		// Selected rows get the selected background and text colour on all thirteen value views.
		// Other rows are reset to the normal colours, which again matters when a view is recycled.
		if (row.isSelected()){
			llItem.setBackgroundResource(R.color.db_list_background_selected);
			tvDateMis.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
			tvSistArm.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
			tvDiastArm.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
			tvFreqArm.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
			tvSistLeg.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
			tvDiastLeg.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
			tvFreqLeg.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
			tvAbi.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
			tvPp.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
			tvMap.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
			tvVs.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
			tvCo.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
			tvDateSend.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
		}else{
			llItem.setBackgroundResource(R.color.db_list_background);
			tvDateMis.setTextColor(context.getResources().getColor(R.color.db_list_text));
			tvSistArm.setTextColor(context.getResources().getColor(R.color.db_list_text));
			tvDiastArm.setTextColor(context.getResources().getColor(R.color.db_list_text));
			tvFreqArm.setTextColor(context.getResources().getColor(R.color.db_list_text));
			tvSistLeg.setTextColor(context.getResources().getColor(R.color.db_list_text));
			tvDiastLeg.setTextColor(context.getResources().getColor(R.color.db_list_text));
			tvFreqLeg.setTextColor(context.getResources().getColor(R.color.db_list_text));
			tvAbi.setTextColor(context.getResources().getColor(R.color.db_list_text));
			tvPp.setTextColor(context.getResources().getColor(R.color.db_list_text));
			tvMap.setTextColor(context.getResources().getColor(R.color.db_list_text));
			tvVs.setTextColor(context.getResources().getColor(R.color.db_list_text));
			tvCo.setTextColor(context.getResources().getColor(R.color.db_list_text));
			tvDateSend.setTextColor(context.getResources().getColor(R.color.db_list_text));
		}

		return itemView;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return rows.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return rows.get(rows.size()-1-position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// The id is the underlying list index, not the position: with 5 rows, position 1 yields id
		// 3.
		return rows.size()-1-position;
	}

}
