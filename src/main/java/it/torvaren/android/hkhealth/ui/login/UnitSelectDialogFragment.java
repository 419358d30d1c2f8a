/*
 * Dialog that lets the user pick one unit from a list and sends its code to the fragment that
 * opened it. newInstance packs the request code, title and list into the argument bundle, onCreate
 * reads them back, and onCreateView fills a spinner with them. On confirm, the selected unit's
 * code goes to the target fragment's onActivityResult with the same request code. It relies on the
 * caller having set a target fragment.
 */
package it.torvaren.android.hkhealth.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.model.ws.UO;

import java.io.Serializable;
import java.util.List;

public class UnitSelectDialogFragment extends DialogFragment implements OnClickListener {

	private int				requestCode;
	private String			title;
	private List<UO> unitList;
		
	private TextView 		tvTitle;
	private Spinner			sUnitList;
	private Button 			bConfirm;

	/**
	 * Values go into the arguments bundle rather than fields so they survive the fragment being
	 * recreated. The list is cast to Serializable, so it must be a serializable List
	 * implementation such as ArrayList, or the cast fails.
	 */
	public static UnitSelectDialogFragment newInstance(int requestCode, String title, List<UO> unitList) {
		UnitSelectDialogFragment f = new UnitSelectDialogFragment();

		// Supply data input as an argument.
		f.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		Bundle args = new Bundle();
		args.putInt("requestCode", requestCode);
		args.putCharSequence("title", title);
		args.putSerializable("unitList", (Serializable)unitList);
		f.setArguments(args);

		return f;
	}

	/**
	 * When creating, read the arguments supplied by newInstance
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read data input from the arguments.
		requestCode = getArguments().getInt("requestCode");
		title = (String) getArguments().getCharSequence("title");
		// Unchecked cast back to the list type stored by newInstance.
		unitList = (List<UO>)getArguments().getSerializable("unitList");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle(title);
		View v = inflater.inflate(R.layout.fragment_unit_select, container, false);

		tvTitle = (TextView) v.findViewById(R.id.TV_unit_select);
		tvTitle.setText(title);
		
		sUnitList = (Spinner)v.findViewById(R.id.S_unit_select);
		bConfirm = (Button)v.findViewById(R.id.B_unit_select_confirm);		
		bConfirm.setOnClickListener(this);
		
		// Spinner adapter
		UnitSpinnerArrayAdapter dataAdapter = new UnitSpinnerArrayAdapter(getActivity(),
		        unitList); 
	
		sUnitList.setAdapter(dataAdapter);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		
		// Set size to 90% of screen
		v.setMinimumWidth((int)(Math.min(displaymetrics.widthPixels,displaymetrics.heightPixels)*0.9f));
		
		return v;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.B_unit_select_confirm){			
			Intent intent = new Intent();
			// The result extra "unit" holds the selected UO's getSpIcode value, and the request
			// code is returned unchanged so the target can tell which request is being answered.
			intent.putExtra("unit", ((UO)sUnitList.getSelectedItem()).getSpIcode());
			getTargetFragment().onActivityResult(requestCode, Activity.RESULT_OK, intent);
			this.dismiss();
		}
	}
}
