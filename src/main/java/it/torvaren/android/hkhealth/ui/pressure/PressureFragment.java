/*
 * Collects one manual blood-pressure reading (systolic, diastolic and frequency, plus date and
 * time) and hands it to the shared manual-input base class to be saved and sent. Tapping a value
 * field stores which field is being edited in fieldSelected and opens a numeric pad whose request
 * code is that field's enum ordinal. The result comes back through onActivityResult, which writes
 * the value, updates the per-field inserted flags, rejects a diastolic that is not below the
 * systolic, and then shows or hides the send button. The button with id B_mi_reg insists that all
 * three fields are non-empty before calling the base class's checkSendData, which builds the
 * record through getSpecificRecord. A static helper fills a read-only dialog from an existing
 * record.
 */
package it.torvaren.android.hkhealth.ui.pressure;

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
import it.torvaren.android.hkhealth.core.db.Pressure;
import it.torvaren.android.hkhealth.core.db.PressureDataSource;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.model.ws.PressureMeasure;
import it.torvaren.android.hkhealth.core.parameters.ParameterID;
import it.torvaren.android.hkhealth.core.parameters.Parameters;
import it.torvaren.android.hkhealth.core.util.NumpadDialogFragment;
import it.torvaren.android.hkhealth.core.util.Utility;

import java.util.Calendar;

public class PressureFragment extends ManualInputBaseFragment<Pressure, PressureDataSource, PressureMeasure>
        implements View.OnClickListener {

    /**
     * Public static page descriptors; linkedFragmentClass points to the list page that shows the
     * stored pressure readings.
     */
    public static final int iconRes = R.drawable.ic_pressure;
    public static final int titleRes = R.string.pressione;
    public static final EPageName pageName = EPageName.PRESSURE;
    public static final Class<?> linkedFragmentClass = PressureListFragment.class;

    /**
     * The value field the numpad is currently editing. It is set on each click and set again from
     * the request code when the numpad result arrives.
     */
    private ParameterID fieldSelected;
    // Sistolic values
    private TextView tvPressSist;
    // Diastolic values
    private TextView tvPressDiast;
    // Freq values
    private TextView tvPressFreq;
    // check if at least Sistole is inserted
    private boolean sistInserted = false;
    // check if at least Diastole is inserted
    private boolean diastInserted = false;
    // check if at least Frequenza is inserted
    private boolean freqInserted = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pressure, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // tvPatient, bChangePat, etTime and etDate are not declared here, so they are inherited
        // fields; assigning them binds the base class's patient and date/time handling to this
        // layout's views.
        tvPatient = (TextView) findViewById(R.id.TV_include_patient);
        bChangePat = (Button) findViewById(R.id.B_include_change);
        // Change patient button listener
        bChangePat.setOnClickListener(this);
        tvPressSist = (TextView) findViewById(R.id.TV_press_sist);
        tvPressSist.setOnClickListener(this);
        tvPressDiast = (TextView) findViewById(R.id.TV_press_diast);
        tvPressDiast.setOnClickListener(this);
        // Time clickable
        etTime = (EditText) findViewById(R.id.ET_main_press_time);
        // Making the field non-focusable but clickable lets a tap reach onClick, and so clickTime,
        // instead of opening the soft keyboard for free typing.
        etTime.setFocusable(false);
        etTime.setClickable(true);
        etTime.setOnClickListener(this);
        tvPressFreq = (TextView) findViewById(R.id.TV_press_freq);
        tvPressFreq.setOnClickListener(this);
        // Date clickable
        etDate = (EditText) findViewById(R.id.ET_press_date);
        etDate.setFocusable(false);
        etDate.setClickable(true);
        etDate.setOnClickListener(this);
        buttonRef(this);
        datasource = new PressureDataSource(mainActivity);
    }

    @Override
    public void onClick(View v) {
        // time/date base methods
        super.onClick(v);
        // These are separate ifs rather than else-ifs, but each view id matches at most one of
        // them, so each tap triggers only one action.
        if (v.getId() == R.id.ET_main_press_time) {
            clickTime();
        }
        if (v.getId() == R.id.ET_press_date) {
            clickDate();
        }
        // sistole/diastole insered
        if (v.getId() == R.id.TV_press_sist) {
            // The target field must be stored before showNumpad runs, because showNumpad reads
            // fieldSelected to pick the title, the current text and the request code.
            fieldSelected = ParameterID.Sistolic;
            showNumpad();
        }
        if (v.getId() == R.id.TV_press_diast) {
            fieldSelected = ParameterID.Diastolic;
            showNumpad();
        }
        if (v.getId() == R.id.TV_press_freq) {
            fieldSelected = ParameterID.Frequency;
            showNumpad();
        }
        // if all is ok: send data
        if (v.getId() == R.id.B_mi_reg) {
            // check if Sistole is inserted
            if (tvPressSist.getText().toString().length() == 0) {
                // value is needed
                Toast.makeText(mainActivity,
                        getResources().getString(R.string.insert_value) + " " + getResources().getString(R.string.sistolica),
                        Toast.LENGTH_SHORT).show();
            } else if (tvPressDiast.getText().toString().length() == 0) {
                // value is needed
                Toast.makeText(mainActivity,
                        getResources().getString(R.string.insert_value) + " " + getResources().getString(R.string.diastolica),
                        Toast.LENGTH_SHORT).show();
            } else if (tvPressFreq.getText().toString().length() == 0) {
                // value is needed
                Toast.makeText(mainActivity,
                        getResources().getString(R.string.insert_value) + " " + getResources().getString(R.string.frequenza),
                        Toast.LENGTH_SHORT).show();
            } else {
                // Missing values are reported one at a time, systolic first, then diastolic, then
                // frequency; the send check runs only when all three have text, whether or not a
                // parameter is mandatory.
                checkSendData();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled numpad leaves the fields and flags unchanged; the Intent extra is read only
        // when the result is RESULT_OK.
        if (resultCode == Activity.RESULT_OK) {
            String value = data.getStringExtra("value");
            // The numpad's request code is the field's ordinal; fieldSelected is lost if the page was recreated.
            fieldSelected = ParameterID.values()[requestCode];
            switch (fieldSelected) {
                case Sistolic: {
                    tvPressSist.setText(value);
                    // A value emptied on the numpad clears its flag, so checkSaveEnabled can hide
                    // the send button again.
                    sistInserted = (value.length() > 0);
                    // The cross-check runs after either pressure value changes; frequency has no
                    // counterpart to compare against, so it skips the check.
                    checkSistDiast();
                    break;
                }
                case Diastolic: {
                    tvPressDiast.setText(value);
                    diastInserted = (value.length() > 0);
                    checkSistDiast();
                    break;
                }
                case Frequency: {
                    tvPressFreq.setText(value);
                    freqInserted = (value.length() > 0);
                    break;
                }
                default:
                    break;
            }
            // Visibility is recomputed after checkSistDiast, so a value that check rejected and
            // cleared already counts as not inserted.
            checkSaveEnabled();
            checkValue(fieldSelected, value, PressureFragment.this);
        }
    }

    @Override
    protected void showNumpad() {
        // The transaction is opened before the dialog is chosen and is only used by show when a
        // dialog was actually built.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        DialogFragment numpadFragment = null;
        switch (fieldSelected) {
            case Sistolic: {
                String title = mainActivity.getResources().getString(R.string.sistolica);
                // The ordinal is used as the request code, so onActivityResult can turn it back
                // into the ParameterID even if fieldSelected has been lost. The field's current
                // text is passed in so the pad opens on the existing value.
                numpadFragment = NumpadDialogFragment.newInstance(
                        fieldSelected.ordinal(), title, (String) tvPressSist.getText(), 3, 0);
                break;
            }
            case Diastolic: {
                String title = mainActivity.getResources().getString(R.string.diastolica);
                numpadFragment = NumpadDialogFragment.newInstance(
                        fieldSelected.ordinal(), title, (String) tvPressDiast.getText(), 3, 0);
                break;
            }
            case Frequency: {
                String title = mainActivity.getResources().getString(R.string.frequenza);
                numpadFragment = NumpadDialogFragment.newInstance(
                        fieldSelected.ordinal(), title, (String) tvPressFreq.getText(), 3, 0);
                break;
            }
            default:
                break;
        }
        // numpadFragment stays null when fieldSelected is none of the three pressure fields, and
        // then no dialog is shown.
        if (numpadFragment != null) {
            // Targeting this fragment lets the numpad's result come back to onActivityResult. The
            // field is identified by the ordinal given to newInstance, not by the 0 passed here.
            numpadFragment.setTargetFragment(PressureFragment.this, 0);
            numpadFragment.show(ft, "dialog");
        }
    }

    @Override
    protected void resetForm() {
        // Clears the three values and their inserted flags on top of the base form fields.
        super.resetForm();
        tvPressSist.setText("");
        tvPressDiast.setText("");
        tvPressFreq.setText("");
        sistInserted = diastInserted = freqInserted = false;
    }

    /**
     * Shows the send button only when every mandatory value is inserted
     */
    private void checkSaveEnabled() {
        // check if Sistole is inserted
        boolean saveEnabled = sistInserted || !Parameters.getParameter(ParameterID.Sistolic).isMandatory();
        // check if Diastole is inserted
        saveEnabled &= diastInserted || !Parameters.getParameter(ParameterID.Diastolic).isMandatory();
        // check if Frequenza is inserted
        saveEnabled &= freqInserted || !Parameters.getParameter(ParameterID.Frequency).isMandatory();
        // Worked example: systolic and diastolic inserted, frequency empty and mandatory gives
        // false, so the button is GONE; if frequency were not mandatory the result would be true
        // and the button VISIBLE.
        if (saveEnabled) {
            bSend.setVisibility(View.VISIBLE);
        } else {
            bSend.setVisibility(View.GONE);
        }
    }

    /**
     * This check acts only when both pressure fields hold text, which is parsed as float. If
     * diastolic is greater than or equal to systolic, the field just edited is cleared. For
     * example, entering systolic 80 while diastolic is 90 clears systolic with sys_error, and
     * entering diastolic 120 against systolic 120 clears diastolic with dias_error.
     */
    private void checkSistDiast() {
        if ((tvPressSist.getText() != null && tvPressDiast.getText() != null) &&
                (tvPressSist.getText().length() != 0 && tvPressDiast.getText().length() != 0)) {
            float sist = Float.parseFloat(tvPressSist.getText().toString());
            float diast = Float.parseFloat(tvPressDiast.getText().toString());
            if (diast >= sist) {
                String message;
                if (fieldSelected == ParameterID.Sistolic) {
                    message = mainActivity.getResources().getString(R.string.sys_error);
                    tvPressSist.setText("");
                    sistInserted = false;
                } else {
                    message = mainActivity.getResources().getString(R.string.dias_error);
                    tvPressDiast.setText("");
                    diastInserted = false;
                }
                // The matching inserted flag was reset above, so the checkSaveEnabled call that
                // follows in onActivityResult hides the send button until a valid value is
                // entered.
                singleButtonAlertDialog("PRESS_CHECK", mainActivity.getResources().getString(R.string.warning), message, this);
            }
        }
    }

    @Override
    protected EParameterClass getInstrumentType() {
        return EParameterClass.PRESSURE;
    }

    @Override
    protected String getInstrTag() {
        // A fixed instrument tag returned to the base class for every reading entered on this
        // page.
        return "MAN";
    }

    @Override
    protected EPageName getListPageName() {
        return EPageName.PRESS_LIST;
    }

    @Override
    protected Pressure getSpecificRecord() {
        Pressure record = new Pressure();
        // Date and time texts are merged by Utility, with dd/MM/yyyy given as the pattern of the
        // date part.
        String dateMis = Utility.getDateTimeString(etDate.getText().toString(), etTime.getText().toString(), "dd/MM/yyyy");
        record.setDateMis(dateMis);
        // The three values are stored as the raw field text; no numeric conversion happens here.
        record.setValueSist(tvPressSist.getText().toString());
        record.setValueDiast(tvPressDiast.getText().toString());
        record.setValueFreq(tvPressFreq.getText().toString());
        return record;
    }

    @Override
    protected PressureMeasure getSpecificMeasureRecord(Pressure record) {
        return new PressureMeasure(record);
    }

    @Override
    protected String getService() {
        // The service path segment for this measure type, returned to the base class.
        return "/RegPressione";
    }

    @Override
    protected boolean isDevicePage() {
        return false;
    }

    /**
     * Fills a read-only dialog with a record's three values. The date and time fields show the
     * record's measurement date. The OK button only dismisses the dialog.
     */
    public static void getMeasureDialog(final Dialog dialog, float textSize, Pressure record) {
        // The stored dateMis is parsed with the dd/MM/yyyy HH:mm pattern and then split back into
        // separate date and time texts.
        Calendar calendar = Utility.getCalFromString(record.getDateMis(), "dd/MM/yyyy HH:mm");
        dialog.setTitle(R.string.pressione);
        dialog.setContentView(R.layout.dialog_pressure);
        // Every label and field takes the caller's textSize, so the dialog scales as a whole.
        TextView dateLabel = (TextView) dialog.findViewById(R.id.TV_press_date_label);
        dateLabel.setTextSize(textSize);
        TextView timeLabel = (TextView) dialog.findViewById(R.id.TV_press_time_label);
        timeLabel.setTextSize(textSize);
        TextView sistLabel = (TextView) dialog.findViewById(R.id.TV_press_sist_label);
        sistLabel.setTextSize(textSize);
        TextView diastLabel = (TextView) dialog.findViewById(R.id.TV_press_diast_label);
        diastLabel.setTextSize(textSize);
        TextView freqLabel = (TextView) dialog.findViewById(R.id.TV_press_freq_label);
        freqLabel.setTextSize(textSize);
        EditText etDate = (EditText) dialog.findViewById(R.id.ET_press_date);
        etDate.setTextSize(textSize);
        etDate.setFocusable(false);
        etDate.setText(Utility.getStringFromCalendar(calendar, "dd/MM/yyyy"));
        EditText etTime = (EditText) dialog.findViewById(R.id.ET_main_press_time);
        etTime.setTextSize(textSize);
        etTime.setFocusable(false);
        if (etTime != null) {
            etTime.setText(Utility.getStringFromCalendar(calendar, "HH:mm"));
        }
        TextView tvPressSist = (TextView) dialog.findViewById(R.id.TV_press_sist);
        tvPressSist.setTextSize(textSize);
        tvPressSist.setText(record.getValueSist());
        TextView tvPressDiast = (TextView) dialog.findViewById(R.id.TV_press_diast);
        tvPressDiast.setTextSize(textSize);
        tvPressDiast.setText(record.getValueDiast());
        TextView tvPressFreq = (TextView) dialog.findViewById(R.id.TV_press_freq);
        tvPressFreq.setTextSize(textSize);
        tvPressFreq.setText(record.getValueFreq());
        Button ok = (Button) dialog.findViewById(R.id.B_dialog_press_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
