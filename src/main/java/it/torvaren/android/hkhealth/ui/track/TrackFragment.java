/*
 * Shows the tracker page, whose date and step, calorie, distance and sleep values are
 * display-only, and overrides the ManualInputBaseFragment hooks with tracker-specific answers.
 * onActivityCreated binds the views to onClick and creates the TrackingDataSource, and onResume
 * warns when no tracker instrument is associated. The register button hands off to checkSendData.
 * The overrides return the service path, the instrument tag and the list page, and wrap a Tracking
 * record as a TrackingMeasure. The static getMeasureDialog fills a read-only dialog from a stored
 * Tracking record.
 */
package it.torvaren.android.hkhealth.ui.track;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.ManualInputBaseFragment;
import it.torvaren.android.hkhealth.core.db.Tracking;
import it.torvaren.android.hkhealth.core.db.TrackingDataSource;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.model.ws.TrackingMeasure;
import it.torvaren.android.hkhealth.core.util.Utility;

import java.util.Calendar;

public class TrackFragment extends ManualInputBaseFragment<Tracking, TrackingDataSource, TrackingMeasure>
        implements View.OnClickListener {

    // reference to page resource id
    public final static int iconRes      = R.drawable.ic_tracker;
    public final static int titleRes     = R.string.tracking;
    public final static EPageName pageName = EPageName.TRACKER;
    // reference to linked fragment
    public final static Class<?> linkedFragmentClass = TrackListFragment.class;

    // Textviews for tracked values
    private TextView tvSteps, tvCal, tvDist, tvSleepTime, tvSleepEff, tvNA;

	public TrackFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_track, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		tvPatient = (TextView) findViewById(R.id.TV_include_patient);

		this.bChangePat = (Button) findViewById(R.id.B_include_change);
		this.bChangePat.setOnClickListener(this);

		// The date field is clickable but not focusable, so a tap never opens the keyboard and
		// instead reaches onClick, which answers with the not_modifiable toast.
		etDate = (EditText) findViewById(R.id.ET_track_date);
		etDate.setFocusable(false);
		etDate.setClickable(true);
		etDate.setOnClickListener(this);

		tvSteps = (TextView) findViewById(R.id.TV_track_value_steps);
		tvSteps.setOnClickListener(this);
		tvCal = (TextView) findViewById(R.id.TV_track_value_cal);
		tvCal.setOnClickListener(this);
		tvDist = (TextView) findViewById(R.id.TV_track_value_dist);
		tvDist.setOnClickListener(this);
		tvSleepTime = (TextView) findViewById(R.id.TV_track_value_sleep_time);
		tvSleepTime.setOnClickListener(this);
		tvSleepEff = (TextView) findViewById(R.id.TV_track_value_sleep_eff);
		tvSleepEff.setOnClickListener(this);
		tvNA = (TextView) findViewById(R.id.TV_track_value_night_awk);
		tvNA.setOnClickListener(this);

		buttonRef(this);

		datasource = new TrackingDataSource(mainActivity);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// check instrument association
		if (getInstrumentCode(EParameterClass.TRACKER).equals("none")) {
			String msg = getResources().getString(R.string.no_instr);
			Toast.makeText(mainActivity, msg, Toast.LENGTH_LONG).show();			
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
        // super.onClick runs first for every click, so any handling in the base class happens
        // before the page-specific checks below.
        super.onClick(v);
		if (v.getId() == R.id.ET_track_date) {
			Toast.makeText(mainActivity, getResources().getString(R.string.not_modifiable), Toast.LENGTH_LONG).show();
		}
		// None of the six values can be typed in here; tapping any of them only shows the
		// not_inputtable toast.
		if ((v.getId() == R.id.TV_track_value_steps) ||
				(v.getId() == R.id.TV_track_value_cal) ||
				(v.getId() == R.id.TV_track_value_dist) ||
				(v.getId() == R.id.TV_track_value_sleep_time) ||
				(v.getId() == R.id.TV_track_value_sleep_eff) ||
				(v.getId() == R.id.TV_track_value_night_awk)
				) {
			Toast.makeText(mainActivity, getResources().getString(R.string.not_inputtable), Toast.LENGTH_LONG).show();
		}
		// Saving is delegated to the inherited checkSendData.
		if (v.getId() == R.id.B_mi_reg) {
			checkSendData();
		}	
	}

	/**
	 * Set values to default
	 */
	@Override
	protected void resetForm() {
        // The base reset runs first, then the six value views are cleared.
        super.resetForm();
		tvSteps.setText("");
		tvCal.setText("");
		tvDist.setText("");
		tvSleepTime.setText("");
		tvSleepEff.setText("");
		tvNA.setText("");
	}

    /**
     * Empty because this page has no numeric input.
     */
    @Override
    protected void showNumpad() {

    }

    @Override
    protected EParameterClass getInstrumentType() {
        return EParameterClass.TRACKER;
    }

    @Override
    protected EPageName getListPageName() {
        return EPageName.TRACK_LIST;
    }

    /**
     * Returns null rather than a Tracking built from the form.
     */
    @Override
    protected Tracking getSpecificRecord() {
        return null;
    }

    @Override
    protected TrackingMeasure getSpecificMeasureRecord(Tracking record) {
        // Wraps the Tracking record passed in by the caller as a TrackingMeasure.
        return new TrackingMeasure(record);
    }

    /**
     * Fixed values returned to the base class: the service path here and the instrument tag below.
     */
    @Override
    protected String getService() {
        return "/RegTracker";
    }

    @Override
    protected String getInstrTag() {
        return "MAN";
    }

    @Override
    protected boolean isDevicePage() {
        return false;
    }

    /**
	 * Create a measure dialog
	 * 
	 * @param d
	 *            the dialog
	 * @param ts
	 *            TextSize to set
	 * @param r
	 *            Tracking contains data to show
	 */
	public static void getMeasureDialog(final Dialog d, float ts, Tracking r) {

        // The date field is set from the record's dateMis.
        Calendar c = Utility.getCalFromString(r.getDateMis(), "dd/MM/yyyy HH:mm");

		// The record's dateMis is parsed with the pattern dd/MM/yyyy HH:mm and shown with
		// dd/MM/yyyy only, so the time part is dropped from the dialog.
		d.setTitle(R.string.tracking);
		d.setContentView(R.layout.dialog_track);
		
		TextView tvLocalLabel = (TextView) d.findViewById(R.id.TV_track_date_label);
		// Every label and value gets text size ts, so the caller controls the dialog's scale.
		tvLocalLabel.setTextSize(ts);
		tvLocalLabel = (TextView) d.findViewById(R.id.TV_track_steps_label);
		tvLocalLabel.setTextSize(ts);
		tvLocalLabel = (TextView) d.findViewById(R.id.TV_track_cal_label);
		tvLocalLabel.setTextSize(ts);
		tvLocalLabel = (TextView) d.findViewById(R.id.TV_track_dist_label);
		tvLocalLabel.setTextSize(ts);

		tvLocalLabel = (TextView) d.findViewById(R.id.TV_track_sleep_time_label);
		tvLocalLabel.setTextSize(ts);
		// Sleep time, sleep efficiency and night awakenings are optional. When one of them is null
		// or empty, both its label and its value view are set to GONE, so the row takes no space.
		// The same test is repeated for the value views below, and the two must stay in step.
		if ((r.getValueSleepTime() != null) && (!r.getValueSleepTime().equals(""))) {
			tvLocalLabel.setVisibility(View.VISIBLE);
		} else {
			tvLocalLabel.setVisibility(View.GONE);
		}
		tvLocalLabel = (TextView) d.findViewById(R.id.TV_track_sleep_eff_label);
		tvLocalLabel.setTextSize(ts);
		if ((r.getValueSleepEff() != null) && (!r.getValueSleepEff().equals(""))) {
			tvLocalLabel.setVisibility(View.VISIBLE);
		} else {
			tvLocalLabel.setVisibility(View.GONE);
		}
		tvLocalLabel = (TextView) d.findViewById(R.id.TV_track_night_awk_label);
		tvLocalLabel.setTextSize(ts);
		if ((r.getValueNighttimeAwake() != null) && (!r.getValueNighttimeAwake().equals(""))) {
			tvLocalLabel.setVisibility(View.VISIBLE);
		} else {
			tvLocalLabel.setVisibility(View.GONE);
		}

		EditText etLocal = (EditText) d.findViewById(R.id.ET_track_date);
		etLocal.setTextSize(ts);
		// Not focusable, so the date shown in the dialog cannot be edited.
		etLocal.setFocusable(false);
		etLocal.setText(Utility.getStringFromCalendar(c, "dd/MM/yyyy"));
		
		TextView tvLocal = (TextView) d.findViewById(R.id.TV_track_value_steps);
		tvLocal.setTextSize(ts);
		// Steps, calories and distance are always visible, even when empty.
		tvLocal.setText(r.getValueSteps());
		tvLocal = (TextView) d.findViewById(R.id.TV_track_value_cal);
		tvLocal.setTextSize(ts);
		tvLocal.setText(r.getValueCal());
		tvLocal = (TextView) d.findViewById(R.id.TV_track_value_dist);
		tvLocal.setTextSize(ts);
		tvLocal.setText(r.getValueDist());

		tvLocal = (TextView) d.findViewById(R.id.TV_track_value_sleep_time);
		tvLocal.setTextSize(ts);
		tvLocal.setText(r.getValueSleepTime());
		if ((r.getValueSleepTime() != null) && (!r.getValueSleepTime().equals(""))) {
			tvLocal.setVisibility(View.VISIBLE);
		} else {
			tvLocal.setVisibility(View.GONE);
		}

		tvLocal = (TextView) d.findViewById(R.id.TV_track_value_sleep_eff);
		tvLocal.setTextSize(ts);
		tvLocal.setText(r.getValueSleepEff());
		if ((r.getValueSleepEff() != null) && (!r.getValueSleepEff().equals(""))) {
			tvLocal.setVisibility(View.VISIBLE);
		} else {
			tvLocal.setVisibility(View.GONE);
		}

		tvLocal = (TextView) d.findViewById(R.id.TV_track_value_night_awk);
		tvLocal.setTextSize(ts);
		tvLocal.setText(r.getValueNighttimeAwake());
		if ((r.getValueNighttimeAwake() != null) && (!r.getValueNighttimeAwake().equals(""))) {
			tvLocal.setVisibility(View.VISIBLE);
		} else {
			tvLocal.setVisibility(View.GONE);
		}
		
		Button ok = (Button) d.findViewById(R.id.B_dialog_track_ok);
		// d is final so this listener can dismiss the dialog; OK only closes it and saves nothing.
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                d.dismiss();
            }
		});
		
	}


}
