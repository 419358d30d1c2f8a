/*
 * Manual-entry page for a pulse-oximeter reading, made up of saturation and frequency plus the
 * date and time of the measure. Tapping a value field stores which field was tapped and opens a
 * numeric keypad dialog. The result comes back through onActivityResult, which writes the value,
 * updates the inserted flags, shows or hides the send button and validates the value. The register
 * button requires both fields to have text before calling checkSendData, which builds the stored
 * record through getSpecificRecord. Views and the datasource are assigned in onActivityCreated, so
 * no click handling can run before it. The static getMeasureDialog shows a saved record read-only.
 */
package it.torvaren.android.hkhealth.ui.pulsox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.ManualInputBaseFragment;
import it.torvaren.android.hkhealth.core.db.Pulsox;
import it.torvaren.android.hkhealth.core.db.PulsoxDataSource;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.model.ws.PulsoxMeasure;
import it.torvaren.android.hkhealth.core.parameters.ParameterID;
import it.torvaren.android.hkhealth.core.parameters.Parameters;
import it.torvaren.android.hkhealth.core.util.NumpadDialogFragment;
import it.torvaren.android.hkhealth.core.util.Utility;

import java.util.Calendar;


public class PulsoxFragment extends ManualInputBaseFragment<Pulsox, PulsoxDataSource, PulsoxMeasure> implements
		View.OnClickListener {
	
	public static final int iconRes = R.drawable.ic_pulsox;
	public static final int titleRes = R.string.pulsox;
	public static final EPageName pageName = EPageName.PULSOX;
	/**
	 * The list page that shows records entered here.
	 */
	public static final Class<?> linkedFragmentClass = PulsoxListFragment.class;

	private TextView tvPulsoxSat;
	private TextView tvPulsoxFreq;
		
	/**
	 * Copied into the record's Pi value by getSpecificRecord; this class only ever assigns it the
	 * empty string, in resetForm.
	 */
	private String pi;

	/**
	 * True while the field holds a non-empty keypad result. checkSaveEnabled reads these flags,
	 * not the field text.
	 */
	private boolean satInserted = false;
	private boolean freqInserted = false;
	
	/**
	 * Tells showNumpad which keypad to build; it is set before each showNumpad call.
	 */
	private ParameterID fieldSelected;

	public PulsoxFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_pulsox, container, false);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		tvPatient = (TextView) findViewById(R.id.TV_include_patient);
		
		bChangePat = (Button) findViewById(R.id.B_include_change);
		bChangePat.setOnClickListener(this);

		tvPulsoxSat = (TextView) findViewById(R.id.TV_pulsox_sat);
		tvPulsoxSat.setOnClickListener(this);
		
		etTime = (EditText) findViewById(R.id.ET_pulsox_time);
		// Not focusable but clickable, so a tap reaches onClick and opens the time picker instead
		// of the soft keyboard; the date field below is set up the same way.
		etTime.setFocusable(false);
		etTime.setClickable(true);
		etTime.setOnClickListener(this);

		tvPulsoxFreq = (TextView) findViewById(R.id.TV_pulsox_freq);
		tvPulsoxFreq.setOnClickListener(this);
		
		etDate = (EditText) findViewById(R.id.ET_pulsox_date);
		etDate.setFocusable(false);
		etDate.setClickable(true);
		etDate.setOnClickListener(this);
		
		buttonRef(this);
		
		datasource = new PulsoxDataSource(mainActivity);
	}
	
	@Override
	public void onClick(View v) {
		// The base handler sees every click first; the checks below are independent ifs on the
		// view id.
		super.onClick(v);
	
		if (v.getId() == R.id.ET_pulsox_time) {
			clickTime();
		}
		if (v.getId() == R.id.ET_pulsox_date) {
			clickDate();
		}
		if(v.getId()==R.id.TV_pulsox_sat){
			fieldSelected = ParameterID.Saturation;
			showNumpad();
		}
		if(v.getId()==R.id.TV_pulsox_freq){
			fieldSelected = ParameterID.Frequency;
			showNumpad();
		}
		if (v.getId() == R.id.B_mi_reg) {
			// Saturation is checked before frequency, so with both empty only saturation is named
			// in the toast. This check ignores the mandatory settings used by checkSaveEnabled.
			if (tvPulsoxSat.getText().toString().length() == 0) {
				Toast.makeText(mainActivity, getResources().getString(R.string.insert_value)+" "+getResources().getString(R.string.saturation), Toast.LENGTH_SHORT).show();
			} else if (tvPulsoxFreq.getText().toString().length() == 0) {
				Toast.makeText(mainActivity, getResources().getString(R.string.insert_value)+" "+getResources().getString(R.string.frequenza), Toast.LENGTH_SHORT).show();
			} else {
				checkSendData();
			}			
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result code leaves the fields and flags unchanged; with RESULT_OK the intent
        // must carry a "value" extra.
        if(resultCode == Activity.RESULT_OK){
          String value = data.getStringExtra("value");
          // The numpad's request code is the field's ordinal; fieldSelected is lost if the page was recreated.
          fieldSelected = ParameterID.values()[requestCode];
          switch (fieldSelected) {
		case Saturation:
			tvPulsoxSat.setText(value);
			// An empty keypad result clears the flag, which can hide the send button again.
			satInserted = value.length() > 0;
			break;
		case Frequency:
			tvPulsoxFreq.setText(value);
			freqInserted = value.length() > 0;
			break;
		default:
			break;
          }
          
          // The visibility update runs before the value is checked, so it happens even for a value
          // that checkValue flags.
          checkSaveEnabled();          
          checkValue(fieldSelected, value, this);
        }
    }
	
	// This method create an instance of the NumpadDialogFragment and tells to the Dialog to show
	// it (this method is called when clicking on the textViews)
	@Override
	protected void showNumpad() {

		FragmentTransaction ft = getFragmentManager().beginTransaction();

		DialogFragment numpadFragment = null;
		switch (fieldSelected) {
		case Saturation:
			String title = mainActivity.getResources().getString(R.string.saturation);
			// The field's ordinal travels as the request code. onActivityResult turns it back into
			// the field, and the current text preloads the keypad.
			numpadFragment = NumpadDialogFragment.newInstance(fieldSelected.ordinal(), title, (String)tvPulsoxSat.getText(), 3, 1);		
			break;
		case Frequency:
			title = mainActivity.getResources().getString(R.string.frequenza);
			numpadFragment = NumpadDialogFragment.newInstance(fieldSelected.ordinal(), title, (String)tvPulsoxFreq.getText(), 3, 0);
			break;
		default:
			break;
		}
		// When fieldSelected is neither field, no dialog is shown.
		if (numpadFragment != null) {
			numpadFragment.setTargetFragment(this, 0);
			numpadFragment.show(ft, "dialog");
		}
	}
	
	@Override
	protected void resetForm() {
		super.resetForm();

		tvPulsoxSat.setText("");
		tvPulsoxFreq.setText("");
		// checkSaveEnabled is not called here, so the send button keeps its previous visibility
		// until the next keypad result.
		satInserted = freqInserted = false;
		pi = "";	
	}
	
	/**
	 * Shows the send button unless a mandatory field is missing. For example, if saturation is
	 * mandatory and satInserted is false, the button is GONE; if neither parameter is mandatory,
	 * it is always VISIBLE.
	 */
	private void checkSaveEnabled() {
		boolean enabled = true;
		if (!satInserted && Parameters.getParameter(ParameterID.Saturation).isMandatory()){ 
			enabled = false;
		}
		
		// Same test as the saturation branch, written as an expression: it clears enabled only
		// when frequency is missing and mandatory.
		enabled &= (!freqInserted && Parameters.getParameter(ParameterID.Frequency).isMandatory())?false:true;
		
		if (enabled) {
			bSend.setVisibility(View.VISIBLE);
		} else {
			bSend.setVisibility(View.GONE);
		}
	}

	@Override
	protected EParameterClass getInstrumentType() {
		return EParameterClass.PULSOX;
	}

	@Override
	protected String getInstrTag() {
		return "MAN";
	}

	@Override
	protected EPageName getListPageName() {
		return EPageName.PULSOX_LIST;
	}
	
	@Override
	protected Pulsox getSpecificRecord() {
		Pulsox record = new Pulsox();

		// getMeasureDialog later parses the stored dateMis with the pattern "dd/MM/yyyy HH:mm".
		String dateMis = Utility.getDateTimeString(etDate.getText().toString(), etTime.getText().toString(), "dd/MM/yyyy");

		record.setDateMis(dateMis);
		record.setValueSat(tvPulsoxSat.getText().toString());
		record.setValueFreq(tvPulsoxFreq.getText().toString());
		record.setValuePi(pi);
		
		return record;
	}
	
	@Override
	protected PulsoxMeasure getSpecificMeasureRecord(Pulsox record) {
		return new PulsoxMeasure(record);
	}
	
	@Override
	protected String getService() {
		return "/RegOssimetria";
	}

	@Override
	protected boolean isDevicePage() {
		return false;
	}
	
	/**
	 * Fills a read-only dialog for a stored record at text size ts. The date and time fields show
	 * the record's dateMis; of its values only saturation and frequency are shown.
	 */
	public static void getMeasureDialog(final Dialog d, float ts, Pulsox record) {

		// The date and time fields are both formatted from this one parsed calendar.
		Calendar c = Utility.getCalFromString(record.getDateMis(), "dd/MM/yyyy HH:mm");
		
		d.setTitle(R.string.pulsox);
		d.setContentView(R.layout.dialog_pulsox);

		TextView dateLabel = (TextView) d.findViewById(R.id.TV_pulsox_date_label);
		dateLabel.setTextSize(ts);
		
		TextView timeLabel = (TextView) d.findViewById(R.id.TV_pulsox_time_label);
		timeLabel.setTextSize(ts);
		
		TextView satLabel = (TextView) d.findViewById(R.id.TV_pulsox_sat_label);
		satLabel.setTextSize(ts);
		
		TextView freqLabel = (TextView) d.findViewById(R.id.TV_pulsox_freq_label);
		freqLabel.setTextSize(ts);
		
		EditText etDate = (EditText) d.findViewById(R.id.ET_pulsox_date);
		etDate.setTextSize(ts);
		etDate.setFocusable(false);
		etDate.setText(Utility.getStringFromCalendar(c, "dd/MM/yyyy"));

		EditText etTime = (EditText) d.findViewById(R.id.ET_pulsox_time);
		etTime.setTextSize(ts);
		etTime.setFocusable(false);
				
		if (etTime != null) {
			etTime.setText(Utility.getStringFromCalendar(c, "HH:mm"));
		}
		
		TextView tvPulsoxSat = (TextView) d.findViewById(R.id.TV_pulsox_sat);
		tvPulsoxSat.setTextSize(ts);
		tvPulsoxSat.setText(record.getValueSat());
		
		TextView tvPulsoxFreq = (TextView)d.findViewById(R.id.TV_pulsox_freq);
		tvPulsoxFreq.setTextSize(ts);
		tvPulsoxFreq.setText(record.getValueFreq());

		Button ok = (Button) d.findViewById(R.id.B_dialog_pulsox_ok);
		// OK only dismisses; nothing in the dialog can be edited.
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});
	}
}
