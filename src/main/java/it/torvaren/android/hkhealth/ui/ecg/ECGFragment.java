/*
 * Screen for recording an ECG reading by hand. It inflates the ECG layout, binds the patient,
 * date, time, frequency and plot views, and passes the shared save flow to ManualInputBaseFragment
 * through the overridden hooks. On save, getSpecificRecord copies the form into an ECG row, and
 * getSpecificMeasureRecord wraps that row as an EcgMeasure for the /RegECG service. Date, time and
 * frequency cannot be edited here; tapping them only shows a toast. The static getMeasureDialog
 * pair fills a separate dialog layout with one ECG record for display.
 */
package it.torvaren.android.hkhealth.ui.ecg;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.ManualInputBaseFragment;
import it.torvaren.android.hkhealth.core.db.ECG;
import it.torvaren.android.hkhealth.core.db.ECGDataSource;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.model.ws.EcgMeasure;
import it.torvaren.android.hkhealth.core.util.Utility;

import java.util.Calendar;

public class ECGFragment extends ManualInputBaseFragment<ECG, ECGDataSource, EcgMeasure> implements View.OnClickListener {
	
	public static final int iconRes = R.drawable.ic_ecg;
	public static final int titleRes = R.string.ecg;
	public static final EPageName pageName = EPageName.ECG;
	/**
	 * Points this page at ECGListFragment, its list counterpart.
	 */
	public static final Class<?> linkedFragmentClass = ECGListFragment.class;
	
	private TextView tvFreq;
	private ImageView ivECG;
	/**
	 * Plot data copied into each record built by getSpecificRecord; resetForm sets it back to
	 * empty.
	 */
	private String plotPoints;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_ecg, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		 // Each tappable view gets this fragment as its listener, so taps reach onClick below.
		 tvPatient = (TextView)findViewById(R.id.TV_include_patient);
		    
	    bChangePat = (Button)findViewById(R.id.B_include_change);
	    bChangePat.setOnClickListener(this); 
	    
	    etDate = (EditText)findViewById(R.id.ET_ecg_date);
		// Not focusable but clickable, so a tap raises a click handled in onClick instead of
		// opening the keyboard.
		etDate.setFocusable(false);
		etDate.setClickable(true);	
		etDate.setOnClickListener(this);
		
		etTime = (EditText)findViewById(R.id.ET_ecg_time);
		etTime.setFocusable(false);
		etTime.setClickable(true);	
		etTime.setOnClickListener(this);
		
		tvFreq = (TextView)findViewById(R.id.TV_ecg_value_freq);
		tvFreq.setOnClickListener(this);
		
		ivECG = (ImageView)findViewById(R.id.IV_ecg_plot);
		
		buttonRef(this);
		
		// Created after the views are bound, filling the base class's datasource field.
		datasource = new ECGDataSource(mainActivity);
	}
	
	
	// Called when the fragment becomes visible
	@Override
	public void onResume() {
		super.onResume();
	    	
	    // check instrument
    	if(getInstrumentCode(EParameterClass.ECG).equals("none")) {
    		String msg = getResources().getString(R.string.no_instr);
    		Toast.makeText(mainActivity, msg, Toast.LENGTH_LONG).show();
    	}
	}

	
	@Override
	public void onClick(View v) {
		// The base class handles its shared buttons first; the checks below add this page's own
		// views.
		super.onClick(v);
		
		if(v.getId() == R.id.ET_ecg_time)
		{
			showToast(R.string.not_modifiable); 
		}
		
		if(v.getId() == R.id.ET_ecg_date)
		{
			showToast(R.string.not_modifiable);
		}

		if(v.getId() == R.id.TV_ecg_value_freq)
		{
			showToast(R.string.not_modifiable);
		}
		
		// On the register button, an empty frequency shows a toast naming the missing field, and
		// checkSendData is then called.
		if(v.getId() == R.id.B_mi_reg) {
			if(tvFreq.getText().toString().length() == 0) {
				showToast(getResources().getString(R.string.insert_value) + " " + getResources().getString(R.string.frequenza));
			}
			checkSendData();
		} 
	}
	
	@Override
	protected void resetForm(){
		// Besides the base fields, the frequency, plot data and plot image are cleared so the next
		// reading starts blank.
		super.resetForm();
		tvFreq.setText("");	
		plotPoints = "";
		ivECG.setVisibility(View.INVISIBLE);
	}
	
	
	/**
	 * Does nothing here, since the frequency view takes no typed input.
	 */
	@Override
	protected void showNumpad() {
		
	}
	
	@Override
	protected EParameterClass getInstrumentType() {
		return EParameterClass.ECG;
	}

	@Override
	protected String getInstrTag() {
		return "MAN"; 
	}

	@Override
	protected EPageName getListPageName() {
		return EPageName.ECG_LIST;
	}

	@Override
	protected ECG getSpecificRecord() {
		ECG record = new ECG();
		
		// The date text in dd/MM/yyyy form and the time text are joined by Utility into the single
		// dateMis string stored on the record.
		String dateMis = Utility.getDateTimeString(etDate.getText().toString(), etTime.getText().toString(), "dd/MM/yyyy");
		record.setDateMis(dateMis);
		record.setValueFreq(tvFreq.getText().toString());
		record.setPlotPoints(plotPoints);
		
		return record;
	}
	
	@Override
	protected EcgMeasure getSpecificMeasureRecord(ECG record) {
		return new EcgMeasure(record);
	}
	
	@Override
	protected String getService() {
		return "/RegECG";
	}
	
	@Override
	protected boolean isDevicePage() {
		return false;
	}
	
	
	/**
	 * Uses the current moment, with the date formatted dd/MM/yyyy and the time formatted HH:mm,
	 * then delegates to the five-argument version.
	 */
	public static void getMeasureDialog(Dialog dialog, float textSize, ECG record) {
		// get current date time
		Calendar calendar = Calendar.getInstance();
		String date = Utility.getStringFromCalendar(calendar, "dd/MM/yyyy");
		String time = Utility.getStringFromCalendar(calendar, "HH:mm");
		getMeasureDialog(dialog, textSize, record, date, time);
	}
	
	
	/**
	 * Fills the dialog_ecg layout from the record. Every label and value view gets textSize, the
	 * date and time fields are made non-focusable, and the frequency text is copied over.
	 */
	public static void getMeasureDialog(Dialog dialog, float textSize, ECG record, String date, String time) {
		
		dialog.setTitle(R.string.ecg);
		dialog.setContentView(R.layout.dialog_ecg);
		
		TextView tvDateLabel = (TextView) dialog.findViewById(R.id.TV_ecg_date_label);
		tvDateLabel.setTextSize(textSize);
		
		TextView tvTimeLabel = (TextView) dialog.findViewById(R.id.TV_ecg_time_label);
		tvTimeLabel.setTextSize(textSize);
		
		TextView tvValueLabel = (TextView) dialog.findViewById(R.id.TV_ecg_value_label);
		tvValueLabel.setTextSize(textSize);
		
		TextView tvPlot = (TextView) dialog.findViewById(R.id.TV_ecg_plot);
		tvPlot.setTextSize(textSize);
		
		EditText etDate = (EditText) dialog.findViewById(R.id.ET_ecg_date);
		etDate.setTextSize(textSize);
		etDate.setFocusable(false);
		etDate.setText(date);
 
		EditText etTime = (EditText) dialog.findViewById(R.id.ET_ecg_time);
		etTime.setTextSize(textSize);
		etTime.setFocusable(false);
		if(etTime!=null)
			etTime.setText(time);		
		
		TextView tvEcgFreq = (TextView) dialog.findViewById(R.id.TV_ecg_value_freq);
		tvEcgFreq.setTextSize(textSize);
		tvEcgFreq.setText(record.getValueFreq());
		
		// The plot image is only shown or hidden, and it is visible just when the record has
		// non-empty plot points.
		ImageView ivECG = (ImageView) dialog.findViewById(R.id.IV_ecg_plot);
		String plotPoints = record.getPlotPoints();
		if (plotPoints != null && plotPoints.length() > 0) {
			ivECG.setVisibility(View.VISIBLE);
		} else {
			ivECG.setVisibility(View.INVISIBLE);
		}
		
		Button ok = (Button) dialog.findViewById(R.id.B_dialog_ecg_ok);
		// OK only closes the dialog; nothing is saved.
		ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	dialog.dismiss();
            }
        });
	}
	
}
