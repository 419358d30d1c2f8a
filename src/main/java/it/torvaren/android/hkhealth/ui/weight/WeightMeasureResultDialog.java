/*
 * Popup that shows a freshly taken weight measurement and lets a physician add the patient height
 * to get a BMI. The constructor stores its inputs and immediately builds, fills and shows the
 * dialog. In physician modality, tapping the height opens a NumpadDialog whose result returns
 * through numpadClosed, which updates the height and BMI views and writes the new BMI into the
 * record passed in.
 */
package it.torvaren.android.hkhealth.ui.weight;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.db.Weight;
import it.torvaren.android.hkhealth.core.enums.EModality;
import it.torvaren.android.hkhealth.core.interfaces.INumpadDialogCloseListener;
import it.torvaren.android.hkhealth.core.util.NumpadDialog;
import it.torvaren.android.hkhealth.core.util.Utility;

import java.util.Calendar;

public class WeightMeasureResultDialog implements INumpadDialogCloseListener {

	private Activity activity;
	private Dialog d;
	private int title;
	private int contentView;
	private Button ok;
	/**
	 * The caller's record is shared, so the BMI set in numpadClosed is visible to whoever supplied
	 * it.
	 */
	private Weight record;
	private EModality modality;

	public WeightMeasureResultDialog(Activity activity, int title, int contentView,
			Weight record, EModality modality) {
		this.activity = activity;
		this.title = title;
		this.contentView = contentView;
		this.record = record;
		this.modality = modality;

		// The dialog is shown as soon as the object exists; there is no separate show call.
		createDialog();
	}

	@Override
	public void numpadClosed(String tag, int activityResult, String value) {
		if (activityResult == Activity.RESULT_OK) {
			TextView tvHeight = (TextView) d.findViewById(R.id.TV_weight_height);
			tvHeight.setText(value);

			TextView tvValue = (TextView) d.findViewById(R.id.TV_weight_value);

			String bmi = WeightFragment.calcBmi(tvValue.getText().toString(), value);
			TextView tvBmi = (TextView) d.findViewById(R.id.TV_weight_bmi);
			tvBmi.setText(bmi);

			// Only the BMI is written back to the record; the entered height is shown but not
			// stored in it.
			record.setBmi(bmi);
		}
	}

	private void createDialog() {
		d = new Dialog(activity);
		d.setTitle(title);
		d.setContentView(contentView);

		float ts = Utility.getScaledFontSize(activity,
				R.dimen.fontsize_dialog_measure);
		// Text sizes are scaled from a dimension resource before the values are filled in.
		setTextSize(ts);

		ok = (Button) d.findViewById(R.id.B_dialog_weight_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				d.dismiss();
			}
		});

		setValues(record);

		d.show();

	}

	private void setTextSize(float ts) {
		TextView dateLabel = (TextView) d
				.findViewById(R.id.TV_weight_date_label);
		dateLabel.setTextSize(ts);
		TextView timeLabel = (TextView) d
				.findViewById(R.id.TV_weight_time_label);
		timeLabel.setTextSize(ts);
		TextView valueLabel = (TextView) d
				.findViewById(R.id.TV_weight_value_label);
		valueLabel.setTextSize(ts);
		TextView heightLabel = (TextView) d
				.findViewById(R.id.TV_weight_height_label);
		heightLabel.setTextSize(ts);
		TextView bmiLabel = (TextView) d
				.findViewById(R.id.TV_weight_bmi_label);
		bmiLabel.setTextSize(ts);

		EditText etDate = (EditText) d.findViewById(R.id.ET_weight_date);
		etDate.setTextSize(ts);
		EditText etTime = (EditText) d.findViewById(R.id.ET_weight_time);
		etTime.setTextSize(ts);

		TextView tvValue = (TextView) d.findViewById(R.id.TV_weight_value);
		tvValue.setTextSize(ts);
		TextView tvHeight = (TextView) d.findViewById(R.id.TV_weight_height);
		tvHeight.setTextSize(ts);
		TextView tvBmi = (TextView) d.findViewById(R.id.TV_weight_bmi);
		tvBmi.setTextSize(ts);
	}

	private void setValues(Weight record) {
		// The date and time show the current moment, not the record's stored dateMis.
		Calendar c = Calendar.getInstance();

		EditText etDate = (EditText) d.findViewById(R.id.ET_weight_date);
		etDate.setFocusable(false);
		etDate.setText(Utility.getStringFromCalendar(c, "dd/MM/yyyy"));

		EditText etTime = (EditText) d.findViewById(R.id.ET_weight_time);
		etTime.setFocusable(false);
		if (etTime != null) {
			etTime.setText(Utility.getStringFromCalendar(c, "HH:mm"));
		}
		
		TextView tvValue = (TextView) d.findViewById(R.id.TV_weight_value);
		tvValue.setText(record.getValue());

		TextView tvBmi = (TextView) d.findViewById(R.id.TV_weight_bmi);
		tvBmi.setText(record.getBmi());

		TextView tvHeight = (TextView) d.findViewById(R.id.TV_weight_height);
		// Only physician modality can enter a height. In other modalities both the height value
		// and its label are hidden, and the BMI stays as the record already holds it.
		if (modality.equals(EModality.PHYSICIAN)) {
			tvHeight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String title = activity.getResources().getString(
							R.string.patient_height);

					// The numpad starts empty, uses the same title string for both title
					// arguments, and reports back to this dialog through
					// INumpadDialogCloseListener.
					new NumpadDialog(activity, title, title, "", 3, 0,
							WeightMeasureResultDialog.this);
				}
			});
		} else {
			tvHeight.setVisibility(View.GONE);
			TextView heightLabel = (TextView) d
					.findViewById(R.id.TV_weight_height_label);
			heightLabel.setVisibility(View.GONE);
		}
	}
}
