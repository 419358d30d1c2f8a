/*
 * Manual weight entry screen, plus static helpers that other screens use to show a weight record
 * and compute BMI. onCreateView inflates the layout, onActivityCreated binds the views, click
 * listeners and datasource, and onResume shows the height row only in physician modality. Tapping
 * weight or height records which one is being edited in fieldSelected and opens a numpad dialog
 * targeted at this fragment. Its result comes back through onActivityResult, which fills the
 * field, recomputes BMI and shows the send button. Sending goes through the base class's
 * checkSendData, which builds the record from getSpecificRecord.
 */
package it.torvaren.android.hkhealth.ui.weight;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.ManualInputBaseFragment;
import it.torvaren.android.hkhealth.core.db.Weight;
import it.torvaren.android.hkhealth.core.db.WeightDataSource;
import it.torvaren.android.hkhealth.core.enums.EModality;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.model.ws.WeightMeasure;
import it.torvaren.android.hkhealth.core.parameters.ParameterID;
import it.torvaren.android.hkhealth.core.util.NumpadDialogFragment;
import it.torvaren.android.hkhealth.core.util.Utility;

import java.util.Calendar;
import java.util.Locale;

public class WeightFragment
		extends
			ManualInputBaseFragment<Weight, WeightDataSource, WeightMeasure>
		implements
			View.OnClickListener {

	/**
	 * Tag for the alert that explains BMI to a patient; alertClosed does not handle this tag, so
	 * closing that alert has no follow-up action.
	 */
	private static final String TAG_HEIGHT_INFO = "HEIGHT-INFO";

	public static final String TAG_MEASURE_DIALOG = "MEASURE-DIALOG";

	private TextView tvWeightValue;
	private TextView tvWeightHeight;
	private TextView tvWeightBmi;
	private TextView tvWeightHeightLabel;
	/**
	 * Which numeric field the open numpad edits; onActivityResult and showNumpad switch on it to
	 * route the returned value.
	 */
	private ParameterID fieldSelected;

	/**
	 * True once a non-empty weight has come back from the numpad; it gates both the BMI
	 * calculation and the visibility of the send button.
	 */
	private boolean weightInserted = false;

	/**
	 * Public static page metadata; linkedFragmentClass ties this entry screen to the list page for
	 * the same measure.
	 */
	public static final int iconRes = R.drawable.ic_weight;
	public static final int titleRes = R.string.peso;
	public static final EPageName pageName = EPageName.WEIGHT;
	public static final Class<?> linkedFragmentClass = WeightListFragment.class;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.fragment_weight, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		tvPatient = (TextView) findViewById(R.id.TV_include_patient);
		bChangePat = (Button) findViewById(R.id.B_include_change);
		bChangePat.setOnClickListener(this);

		tvWeightValue = (TextView) findViewById(R.id.TV_weight_value);
		tvWeightValue.setOnClickListener(this);

		tvWeightHeightLabel = (TextView) findViewById(R.id.TV_weight_height_label);
		tvWeightHeight = (TextView) findViewById(R.id.TV_weight_height);
		tvWeightHeight.setOnClickListener(this);

		tvWeightBmi = (TextView) findViewById(R.id.TV_weight_bmi);
		tvWeightBmi.setOnClickListener(this);

		etTime = (EditText) findViewById(R.id.ET_weight_time);
		etTime.setFocusable(false);
		etTime.setClickable(true);
		etTime.setOnClickListener(this);

		etDate = (EditText) findViewById(R.id.ET_weight_date);
		etDate.setFocusable(false);
		etDate.setClickable(true);
		etDate.setOnClickListener(this);

		buttonRef(this);

		// Created here rather than in onCreateView, because mainActivity is used as the context.
		datasource = new WeightDataSource(mainActivity);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Height can only be typed in physician modality; in patient modality calcBmi reads the
		// stored patient height instead, so the row is hidden.
		if (HKApplication.getInstance().getModality()
				.equals(EModality.PHYSICIAN)) {
			tvWeightHeightLabel.setVisibility(View.VISIBLE);
			tvWeightHeight.setVisibility(View.VISIBLE);
		} else {
			tvWeightHeightLabel.setVisibility(View.GONE);
			tvWeightHeight.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Calling the base handler first lets it process shared controls, such as the patient
		// button, before the weight-specific ids are checked.
		super.onClick(v);

		if (v.getId() == R.id.ET_weight_time) {
			clickTime();
		}
		if (v.getId() == R.id.ET_weight_date) {
			clickDate();
		}

		if (v.getId() == R.id.TV_weight_value) {
			fieldSelected = ParameterID.Weight;
			showNumpad();
		}

		if (v.getId() == R.id.TV_weight_height) {
			fieldSelected = ParameterID.Height;
			showNumpad();
		}

		// In patient modality BMI is derived from the stored height, so tapping it only shows an
		// info alert; in physician modality the tap does nothing.
		if (v.getId() == R.id.TV_weight_bmi) {
			if (HKApplication.getInstance().getModality()
					.equals(EModality.PATIENT)) {
				singleButtonAlertDialog(TAG_HEIGHT_INFO, R.string.warning,
						R.string.bmi_info, WeightFragment.this);
			}
		}

		if (v.getId() == R.id.B_mi_reg) {
			// Only the weight is required to send; height and BMI may be empty.
			if (tvWeightValue.getText().toString().length() == 0) {
				Toast.makeText(
						mainActivity,
						getResources().getString(R.string.insert_value)
								+ " "
								+ getResources().getString(
										R.string.peso),
						Toast.LENGTH_SHORT).show();
			} else {
				checkSendData();
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled numpads leave every field and weightInserted unchanged.
		if (resultCode == Activity.RESULT_OK) {
			String value = data.getStringExtra("value");
			switch (fieldSelected) {
				case Weight :
					tvWeightValue.setText(value);
					// Only a weight result updates the flag, so entering a height before any
					// weight leaves BMI blank and the send button hidden.
					weightInserted = value.length() > 0;
					break;
				case Height :
					tvWeightHeight.setText(value);
					break;
				default :
					break;
			}

			// A height change recomputes BMI against the weight already shown, so both numpad
			// results pass through here.
			if (weightInserted) {
				tvWeightBmi.setText(calcBmi(
						tvWeightValue.getText().toString(), tvWeightHeight
								.getText().toString()));
			} else {
				tvWeightBmi.setText("");
			}

			checkSaveEnabled();
		}
	}

	@Override
	public void alertClosed(String tag, String command) {
		// A CHECK-VALUE alert closed without OK reopens the numpad for the same fieldSelected, so
		// the user can correct the value.
		if (tag.equals("CHECK-VALUE")) {
			if (!command.contains("OK")) {
				showNumpad();
			}
		}

		// Data is sent only when the patient confirmation alert is closed with OK.
		if (tag.equals("CHECK-PATIENT")) {
			if (command.contains("OK")) {
				sendData();
			}
		}
	}

	/**
	 * The numpad is shown with the current field text as its initial value, and its request code
	 * is the ParameterID ordinal. Weight and height use different trailing arguments: 1 for weight
	 * and 0 for height.
	 */
	@Override
	protected void showNumpad() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		DialogFragment numpadFragment = null;
		String title;
		switch (fieldSelected) {
			case Weight :
				title = mainActivity.getResources().getString(
						R.string.peso);
				numpadFragment = NumpadDialogFragment.newInstance(
						fieldSelected.ordinal(), title, (String) tvWeightValue
								.getText(), 3,
						1);
				break;
			case Height :
				title = mainActivity.getResources()
						.getString(R.string.patient_height);
				numpadFragment = NumpadDialogFragment.newInstance(
						fieldSelected.ordinal(), title, (String) tvWeightHeight
								.getText(), 3, 0);
				break;
			default :
				break;
		}

		if (numpadFragment != null) {
			// Setting the target fragment is what routes the numpad result back into
			// onActivityResult.
			numpadFragment.setTargetFragment(WeightFragment.this, 0);
			numpadFragment.show(ft, "dialog");
		}
	}

	@Override
	protected void resetForm() {
		super.resetForm();
		tvWeightValue.setText("");
		tvWeightHeight.setText("");
		tvWeightBmi.setText("");

		// Clearing the flag alone does not hide the send button; checkSaveEnabled only runs after
		// a numpad result.
		weightInserted = false;
	}

	private void checkSaveEnabled() {
		boolean saveEnabled = weightInserted;

		if (saveEnabled) {
			bSend.setVisibility(View.VISIBLE);
		} else {
			bSend.setVisibility(View.GONE);
		}
	}

	@Override
	protected EParameterClass getInstrumentType() {
		return EParameterClass.WEIGHT;
	}

	@Override
	protected String getInstrTag() {
		return "MAN";
	}

	@Override
	protected EPageName getListPageName() {
		return EPageName.WEIGHT_LIST;
	}
	
	@Override
	protected Weight getSpecificRecord() {
		Weight record = new Weight();
		// The date text, the time text and the date pattern go to Utility.getDateTimeString, which
		// composes the stored measurement timestamp.
		String dateMis = Utility.getDateTimeString(etDate.getText().toString(),
                etTime.getText().toString(), "dd/MM/yyyy");
        record.setDateMis(dateMis);
		record.setValue(tvWeightValue.getText().toString());
		record.setBmi(tvWeightBmi.getText().toString());

		return record;
	}

	@Override
	protected WeightMeasure getSpecificMeasureRecord(Weight record) {
		return new WeightMeasure(record);
	}

	@Override
	protected String getService() {
		return "/RegPeso";
	}


	@Override
	protected boolean isDevicePage()
	{
		return false;
	}

	/* *********** */
	/* STATIC CODE */
	/* *********** */

	public static void getMeasureDialog(final Dialog dialog, float textSize,
			Weight record) {

		TextView dateLabel;
		TextView timeLabel;
		TextView valueLabel;
		TextView heightLabel;
		TextView bmiLabel;
		EditText etDate;
		EditText etTime;
		TextView tvWeight;
		TextView tvHeight;
		TextView tvBmi;

		// The stored dateMis is parsed with the full "dd/MM/yyyy HH:mm" pattern, so one Calendar
		// feeds both the date and the time fields.
		Calendar c = Utility.getCalFromString(record.getDateMis(), "dd/MM/yyyy HH:mm");

		dialog.setTitle(R.string.peso);
		dialog.setContentView(R.layout.dialog_weight);

		dateLabel = (TextView) dialog.findViewById(R.id.TV_weight_date_label);
		dateLabel.setTextSize(textSize);
		timeLabel = (TextView) dialog.findViewById(R.id.TV_weight_time_label);
		timeLabel.setTextSize(textSize);
		valueLabel = (TextView) dialog.findViewById(R.id.TV_weight_value_label);
		valueLabel.setTextSize(textSize);
		heightLabel = (TextView) dialog
				.findViewById(R.id.TV_weight_height_label);
		// Only the height label is hidden here and no text size is set on it; the height value is
		// hidden further down.
		heightLabel.setVisibility(View.GONE);
		bmiLabel = (TextView) dialog.findViewById(R.id.TV_weight_bmi_label);
		bmiLabel.setTextSize(textSize);

		etDate = (EditText) dialog.findViewById(R.id.ET_weight_date);
		etDate.setTextSize(textSize);
		etDate.setFocusable(false);
		etDate.setText(Utility.getStringFromCalendar(c,
				"dd/MM/yyyy"));

		etTime = (EditText) dialog.findViewById(R.id.ET_weight_time);
		etTime.setTextSize(textSize);
		etTime.setFocusable(false);
		if (etTime != null) {
			etTime.setText(Utility.getStringFromCalendar(c,
					"HH:mm"));
		}

		tvWeight = (TextView) dialog.findViewById(R.id.TV_weight_value);
		tvWeight.setTextSize(textSize);
		tvWeight.setText(record.getValue());

		tvHeight = (TextView) dialog.findViewById(R.id.TV_weight_height);
		tvHeight.setVisibility(View.GONE);

		tvBmi = (TextView) dialog.findViewById(R.id.TV_weight_bmi);
		tvBmi.setTextSize(textSize);
		tvBmi.setText(record.getBmi());

		Button ok = (Button) dialog.findViewById(R.id.B_dialog_weight_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Returns BMI as weight divided by the square of the height in metres, formatted to one
	 * decimal with a dot because of Locale.US. The height source depends on the application
	 * modality, not on patHeight alone: patient modality uses the stored patient height in cm. For
	 * example, weight "70" with 175 cm gives 70 / (1.75 × 1.75) = 22.857, which formats as "22.9".
	 * Physician modality parses patHeight, so "70" with "180" gives 21.6. A missing or zero
	 * height, or a weight that cannot be parsed, returns "" instead of throwing.
	 */
	public static String calcBmi(String patWeight, String patHeight) {
		String sBmi = "";
		try {

			float bmi;

			float patWeightFloat = Float.parseFloat(patWeight);

			float patHeightM = 0f;

			if (HKApplication.getInstance().getModality()
					.equals(EModality.PATIENT)) {
				patHeightM = (float) HKApplication.getInstance().getUserData()
						.getPatientHeightCm() / 100f;
			} else {
				if (patHeight != null && patHeight.length() > 0) {
					patHeightM = Float.parseFloat(patHeight) / 100f;
				}
			}

			if (patHeightM == 0f) {
				sBmi = "";
			} else {
				bmi = patWeightFloat / (patHeightM * patHeightM);
				// String.format rounds half-up at one decimal, so 22.857 becomes "22.9" and not
				// "22.8".
				sBmi = String.format(Locale.US, "%.1f", bmi);
			}
		} catch (NumberFormatException e) {
			Utility.writeLog(Log.ERROR, e.getMessage());
		}

		return sBmi;
	}

	/**
	 * Constructing the dialog also shows it, because the constructor builds and displays it
	 * immediately.
	 */
	public static WeightMeasureResultDialog showMeasureResultDialog(
			Activity activity, Weight record, EModality modality) {
		return new WeightMeasureResultDialog(activity, R.string.peso,
				R.layout.dialog_weight, record, modality);
	}
}
