/*
 * Runs a manual glycemia entry form. The value comes from a numpad dialog that returns it through
 * onActivityResult, and the measure unit comes from a unit dialog through onMeasureUnitSelected.
 * That unit callback also stores the maximum integer and decimal digits that the numpad then
 * enforces. The register button calls the base checkSendData only when a value is present, and
 * getSpecificRecord builds the Glycemia from the form's current widgets. The static
 * getMeasureDialog fills a separate dialog for a given record and returns the two spinner choices
 * to a listener as one "med|meal" string.
 */
package it.torvaren.android.hkhealth.ui.glycemia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.ManualInputBaseFragment;
import it.torvaren.android.hkhealth.core.db.Glycemia;
import it.torvaren.android.hkhealth.core.db.GlycemiaDataSource;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.interfaces.IAlertDialogCloseListener;
import it.torvaren.android.hkhealth.core.interfaces.IMeasureUnitSelectListener;
import it.torvaren.android.hkhealth.core.model.ws.GlycemiaMeasure;
import it.torvaren.android.hkhealth.core.parameters.Parameter;
import it.torvaren.android.hkhealth.core.parameters.ParameterID;
import it.torvaren.android.hkhealth.core.parameters.Parameters;
import it.torvaren.android.hkhealth.core.util.NumpadDialogFragment;
import it.torvaren.android.hkhealth.core.util.Utility;

import java.util.Calendar;

public class GlycemiaFragment extends ManualInputBaseFragment<Glycemia, GlycemiaDataSource, GlycemiaMeasure>
					implements OnClickListener, IMeasureUnitSelectListener {
	
	/**
	 * Tag passed to the listener's alertClosed when the getMeasureDialog dialog is confirmed.
	 */
	public final static String TAG_MEASURE_DIALOG = "MEASURE_DIALOG";

	public static final int iconRes = R.drawable.ic_glycemia;
	public static final int titleRes = R.string.glicemia;
	public static final EPageName pageName = EPageName.GLYCEMIA;
	public static final Class<?> linkedFragmentClass = GlycemiaListFragment.class;

	private Spinner sGlycMed, sGlycMeal;
	private TextView tvGlycValue, tvGlycMu;
	/**
	 * True while the value field holds non-empty text. checkSaveEnabled uses it to show or hide
	 * the send button.
	 */
	private boolean glycemiaInserted = false;
	/**
	 * Digit limits for the numpad. They stay -1 until a unit is selected or resetForm finds
	 * exactly one unit.
	 */
	private int glycPicInt = -1, glycPicDec = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_glycemia, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		tvPatient = (TextView) findViewById(R.id.TV_include_patient);
		bChangePat = (Button) findViewById(R.id.B_include_change);
		bChangePat.setOnClickListener(this);		
		
		tvGlycValue = (TextView) findViewById(R.id.TV_glyc_value);
		tvGlycValue.setOnClickListener(this);
		tvGlycMu = (TextView) findViewById(R.id.TV_glyc_um);
		tvGlycMu.setOnClickListener(this);
        
        etTime = (EditText) findViewById(R.id.ET_glyc_time);
		// Not focusable but clickable, so tapping opens the date or time picker instead of the
		// keyboard.
		etTime.setFocusable(false);
		etTime.setClickable(true);
		etTime.setOnClickListener(this);
		
        etDate = (EditText) findViewById(R.id.ET_glyc_date);
		etDate.setFocusable(false);
		etDate.setClickable(true);
		etDate.setOnClickListener(this);
		
		sGlycMed = (Spinner) findViewById(R.id.S_glyc_med);
		sGlycMeal = (Spinner) findViewById(R.id.S_glyc_meal);

		buttonRef(this);

		datasource = new GlycemiaDataSource(mainActivity);
	}
	
	public void onClick(View v) {
		// The base class handles its shared buttons first; the checks below only match this form's
		// own views.
		super.onClick(v);
		
		if (v.getId() == R.id.ET_glyc_time) {
			showToast(R.string.not_modifiable);
			clickTime();			
		}

		if (v.getId() == R.id.ET_glyc_date)
			clickDate();
		
		if (v.getId()==R.id.TV_glyc_um)
			showUMDialog(ParameterID.Glycemia, this);

		if (v.getId() == R.id.B_mi_reg) {
			// An empty value shows a toast made of the "insert value" text followed by the
			// glycemia label, and nothing is sent.
			if(tvGlycValue.getText().toString().length() == 0)
				Toast.makeText(mainActivity, getResources().getString(R.string.insert_value) + " " + getResources().getString(R.string.glicemia), Toast.LENGTH_SHORT).show();
			else {
				checkSendData();
			}
		}

		if (v.getId()==R.id.TV_glyc_value) {
			showNumpad();
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// requestCode is not checked, so any OK result is read as numpad output; data must then
		// carry a "value" extra.
		if (resultCode == Activity.RESULT_OK) {
			// it's from Numpad
			String value = data.getStringExtra("value");
			tvGlycValue.setText(value);
			// An empty numpad result clears the flag, which hides the send button again.
			glycemiaInserted = value.length() > 0;
			checkSaveEnabled();
			checkValue(ParameterID.Glycemia, value, this);
		}
	}

	public void onMeasureUnitSelected(ParameterID parameterID, String umSelected, int maxInt, int maxDec) {
		// Only the glycemia parameter updates this form; other IDs are ignored.
		switch (parameterID) {
		case Glycemia:
			tvGlycMu.setText(umSelected);
			glycPicInt = maxInt;
			glycPicDec = maxDec;
			break;
		default:
		}
	}
	
	@Override
	protected void showNumpad() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		String title = mainActivity.getResources().getString(R.string.glicemia);
		// The numpad opens with the current text and the unit's digit limits, which are -1 if no
		// unit has been set yet.
		DialogFragment numpadFragment = NumpadDialogFragment.newInstance(0, title, (String)tvGlycValue.getText(), glycPicInt, glycPicDec);
		// Setting this fragment as the target is what sends the numpad's result to
		// onActivityResult.
		numpadFragment.setTargetFragment(this, 0);
		numpadFragment.show(ft, "dialog");
	}

	@Override
	protected void resetForm() {
		super.resetForm();
		sGlycMed.setSelection(0);
		sGlycMeal.setSelection(0);
		
		// setup Default MU
		Parameter p = Parameters.getParameter(ParameterID.Glycemia);
		// With exactly one unit, that unit is applied and the unit field is disabled. With several
		// units, the previous label and limits are kept.
		if (p.getMeasureUnits().size() == 1) {
			tvGlycMu.setText(p.getMeasureUnits().get(0).getDescr());
			glycPicInt = p.getMeasureUnits().get(0).getMaxInt();
			glycPicDec = p.getMeasureUnits().get(0).getMaxDec();
			tvGlycMu.setEnabled(false);
		}

		tvGlycValue.setText("");
		glycemiaInserted = false;
	}

    /**
     * The send button is shown only while a value has been entered.
     */
    private void checkSaveEnabled() {
    	boolean saveEnabled = glycemiaInserted;
    	if (saveEnabled)
    		bSend.setVisibility(View.VISIBLE);
    	else
    		bSend.setVisibility(View.GONE);    		
    }

	@Override
	protected EParameterClass getInstrumentType() {
		return EParameterClass.GLYCEMIA;
	}

	@Override
	protected String getInstrTag() {
		return "MAN";
	}

	@Override
	protected EPageName getListPageName() {
		return EPageName.GLYC_LIST;
	}

	@Override
	protected Glycemia getSpecificRecord() {
		Glycemia record = new Glycemia();
		
		// The date field is read as dd/MM/yyyy and combined with the time field's text.
		String dateMis = Utility.getDateTimeString(etDate.getText().toString(), etTime.getText().toString(), "dd/MM/yyyy");
		record.setDateMis(dateMis);
		record.setValue(tvGlycValue.getText().toString());
		record.setMed((String)sGlycMed.getSelectedItem());
		record.setMeal((String)sGlycMeal.getSelectedItem());
		
		return record;
	}

	@Override
	protected GlycemiaMeasure getSpecificMeasureRecord(Glycemia record) {
		return new GlycemiaMeasure(record);
	}

	@Override
	protected String getService() {
		return "/RegGlicemia";
	}

	@Override
	protected boolean isDevicePage() {
		return false;
	}

    /**
     * Fills dialog d with text size ts: the date and time fields show the current moment, not the
     * record's date, and the value comes from the record. OK sends the spinner choices to listener
     * as "med|meal" (for example "X|Y") and then dismisses d.
     */
    public static void getMeasureDialog(final Dialog d, float ts, final Glycemia record, final IAlertDialogCloseListener listener) {
        Calendar c = Calendar.getInstance();

        d.setTitle(R.string.glicemia);
        d.setContentView(R.layout.dialog_glycemia);

        TextView label = (TextView) d.findViewById(R.id.TV_glyc_date_label);
        label.setTextSize(ts);
        label = (TextView) d.findViewById(R.id.TV_glyc_time_label);
        label.setTextSize(ts);
        label = (TextView) d.findViewById(R.id.TV_glyc_value_label);
        label.setTextSize(ts);
        label = (TextView) d.findViewById(R.id.TV_glyc_med_label);
        label.setTextSize(ts);
        label = (TextView) d.findViewById(R.id.TV_glyc_meal_label);
        label.setTextSize(ts);

        EditText etDate = (EditText) d.findViewById(R.id.ET_glyc_date);
        etDate.setTextSize(ts);
        etDate.setFocusable(false);
        etDate.setText(Utility.getStringFromCalendar(c, "dd/MM/yyyy"));
        EditText etTime = (EditText) d.findViewById(R.id.ET_glyc_time);
        etTime.setTextSize(ts);
        etTime.setFocusable(false);
        if (etTime!=null)
        	etTime.setText(Utility.getStringFromCalendar(c, "HH:mm"));

        TextView tvGlycMu = (TextView) d.findViewById(R.id.TV_glyc_um);
        tvGlycMu.setTextSize(ts);
		// Always shows the first configured unit for glycemia, whichever unit the record was
		// entered in.
		tvGlycMu.setText(Parameters.getParameter(ParameterID.Glycemia).getMeasureUnits().get(0).getDescr());
        TextView tvGlycValue = (TextView) d.findViewById(R.id.TV_glyc_value);
        tvGlycValue.setTextSize(ts);
		tvGlycValue.setText(record.getValue());

        final Spinner sGlycMed = (Spinner) d.findViewById(R.id.S_glyc_med);
        final Spinner sGlycMeal = (Spinner) d.findViewById(R.id.S_glyc_meal);

        Button ok = (Button) d.findViewById(R.id.B_dialog_glyc_ok);
        ok.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	String spinnerSel = (String)sGlycMed.getSelectedItem()+"|";
            	spinnerSel += (String)sGlycMeal.getSelectedItem();
            	listener.alertClosed(TAG_MEASURE_DIALOG, spinnerSel);
            	d.dismiss();
            }
        });
    }

}
