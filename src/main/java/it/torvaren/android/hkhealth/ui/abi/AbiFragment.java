/*
 * Manual-entry form for abi records, built on ManualInputBaseFragment with Abi as the stored
 * record, AbiDataSource as storage and AbiMeasure as the measure type. The date, time and eleven
 * value views are read-only here: taps on them show a not-modifiable message and showNumpad does
 * nothing. The base class drives the form through the overridden hooks, which give it the
 * parameter class, the instrument tag, the list page, the service path and a record built from the
 * current view texts. getMeasureDialog is a separate static helper that shows one stored record in
 * a dialog.
 */
package it.torvaren.android.hkhealth.ui.abi;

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
import it.torvaren.android.hkhealth.core.db.Abi;
import it.torvaren.android.hkhealth.core.db.AbiDataSource;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.model.ws.AbiMeasure;
import it.torvaren.android.hkhealth.core.util.Utility;

import java.util.Calendar;

public class AbiFragment extends ManualInputBaseFragment<Abi, AbiDataSource, AbiMeasure> implements View.OnClickListener {

    public static final int    		iconRes 				= R.drawable.ic_abi;
    public static final int    		titleRes 				= R.string.abi;
    public static final EPageName	pageName         		= EPageName.ABI;
    /**
     * linkedFragmentClass names AbiListFragment here, while IntroFragment and NewsFragment leave
     * it null.
     */
    public static final Class<?>	linkedFragmentClass 	= AbiListFragment.class;

    //Campi
    private TextView tvAbiSistArm;
    private TextView tvAbiDiastArm;
    private TextView tvAbiFreqArm;
    private TextView tvAbiSistLeg;
    private TextView tvAbiDiastLeg;
    private TextView tvAbiFreqLeg;
    private TextView tvAbiAbi;
    private TextView tvAbiPp;
    private TextView tvAbiMap;
    private TextView tvAbiVs;
    private TextView tvAbiCo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_abi, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // tvPatient, bChangePat, etDate and etTime are inherited fields; this layout supplies
        // their views.
        tvPatient = (TextView) findViewById(R.id.TV_include_patient);
        bChangePat = (Button) findViewById(R.id.B_include_change);
        bChangePat.setOnClickListener(this);

        etDate = (EditText) findViewById(R.id.ET_abi_date);
        // Not focusable, so no keyboard opens and a tap goes to onClick instead.
        etDate.setFocusable(false);
        etDate.setClickable(true);
        etDate.setOnClickListener(this);

        etTime = (EditText) findViewById(R.id.ET_abi_time);
        etTime.setFocusable(false);
        etTime.setClickable(true);
        etTime.setOnClickListener(this);

        //campi
        tvAbiSistArm = (TextView) findViewById(R.id.TV_abi_sist_arm);
        // Each value view gets this listener only so a tap can show the not-modifiable message.
        tvAbiSistArm.setOnClickListener(this);
        tvAbiDiastArm = (TextView) findViewById(R.id.TV_abi_diast_arm);
        tvAbiDiastArm.setOnClickListener(this);
        tvAbiFreqArm = (TextView) findViewById(R.id.TV_abi_freq_arm);
        tvAbiFreqArm.setOnClickListener(this);

        tvAbiSistLeg = (TextView) findViewById(R.id.TV_abi_sist_leg);
        tvAbiSistLeg.setOnClickListener(this);
        tvAbiDiastLeg = (TextView) findViewById(R.id.TV_abi_diast_leg);
        tvAbiDiastLeg.setOnClickListener(this);
        tvAbiFreqLeg = (TextView) findViewById(R.id.TV_abi_freq_leg);
        tvAbiFreqLeg.setOnClickListener(this);

        tvAbiAbi = (TextView) findViewById(R.id.TV_abi_abi);
        tvAbiAbi.setOnClickListener(this);
        tvAbiPp = (TextView) findViewById(R.id.TV_abi_pp);
        tvAbiPp.setOnClickListener(this);
        tvAbiMap = (TextView) findViewById(R.id.TV_abi_map);
        tvAbiMap.setOnClickListener(this);
        tvAbiVs = (TextView) findViewById(R.id.TV_abi_vs);
        tvAbiVs.setOnClickListener(this);
        tvAbiCo = (TextView) findViewById(R.id.TV_abi_co);
        tvAbiCo.setOnClickListener(this);

        buttonRef(this);
        // The data source is created after all views are bound, built on mainActivity.
        datasource = new AbiDataSource(mainActivity);

    }

    @Override
    public void onResume() {

        super.onResume();

        // An ABI instrument code of "none" only brings a long warning toast; nothing else on the
        // form changes.
        if (getInstrumentCode(EParameterClass.ABI).equals("none")) {
            String msg = getResources().getString(R.string.no_instr);
            Toast.makeText(mainActivity, msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks on bChangePat reach only the base handling, as its id is not in the list below.
        super.onClick(v);
            if (v.getId() == R.id.ET_abi_date ||  v.getId() == R.id.ET_abi_time
                    || v.getId() == R.id.TV_abi_sist_arm
                    || v.getId() == R.id.TV_abi_diast_arm
                    || v.getId() == R.id.TV_abi_freq_arm
                    || v.getId() == R.id.TV_abi_sist_leg
                    || v.getId() == R.id.TV_abi_diast_leg
                    || v.getId() == R.id.TV_abi_freq_leg

                    || v.getId() == R.id.TV_abi_abi
                    || v.getId() == R.id.TV_abi_pp
                    || v.getId() == R.id.TV_abi_map
                    || v.getId() == R.id.TV_abi_vs
                    || v.getId() == R.id.TV_abi_co) {

                showToast(R.string.not_modifiable);
            }
    }

    /**
     * Left empty so that no numeric pad opens on this form.
     */
    @Override
    protected void showNumpad() {
    }

    @Override
    protected void resetForm(){
        // The base reset runs first, then each of the eleven values is cleared.
        super.resetForm();
        tvAbiSistArm.setText("");
        tvAbiDiastArm.setText("");
        tvAbiFreqArm.setText("");
        tvAbiSistLeg.setText("");
        tvAbiDiastLeg.setText("");
        tvAbiFreqLeg.setText("");
        tvAbiAbi.setText("");
        tvAbiPp.setText("");
        tvAbiMap.setText("");
        tvAbiVs.setText("");
        tvAbiCo.setText("");
    }

    @Override
    protected EParameterClass getInstrumentType() {
        return EParameterClass.ABI;
    }

    @Override
    protected String getInstrTag() {
        // A fixed tag, the same for every record made on this form.
        return "MAN";
    }

    @Override
    protected EPageName getListPageName() {
        return EPageName.ABI_LIST;
    }

    /**
     * Builds an Abi from the current view texts with no parsing or checks, so an unfilled value is
     * stored as an empty string.
     */
    @Override
    protected Abi getSpecificRecord(){

        Abi record = new Abi();

        String date = etDate.getText().toString();
        String time = etTime.getText().toString();

        // Date and time are joined with the date in dd/MM/yyyy; getMeasureDialog later reads
        // dateMis back as dd/MM/yyyy HH:mm.
        String dateMis = Utility.getDateTimeString(date, time, "dd/MM/yyyy");
        record.setDateMis(dateMis);

        record.setValueSistArm(tvAbiSistArm.getText().toString());
        record.setValueDiastArm(tvAbiDiastArm.getText().toString());
        record.setValueFreqArm(tvAbiFreqArm.getText().toString());
        record.setValueSistLeg(tvAbiSistLeg.getText().toString());
        record.setValueDiastLeg(tvAbiDiastLeg.getText().toString());
        record.setValueFreqLeg(tvAbiFreqLeg.getText().toString());

        record.setValueAbi(tvAbiAbi.getText().toString());
        record.setValuePp(tvAbiPp.getText().toString());
        record.setValueMap(tvAbiMap.getText().toString());
        record.setValueVs(tvAbiVs.getText().toString());
        record.setValueCo(tvAbiCo.getText().toString());

        return record;
    }

    @Override
    protected AbiMeasure getSpecificMeasureRecord(Abi record) {
        // Converts the stored record into the measure type the base class works with.
        return new AbiMeasure(record);
    }

    @Override
    protected String getService() {
        // Server service path used for this parameter's records.
        return "/RegCardioLab";
    }

    @Override
    protected boolean isDevicePage() {
        // false marks this as a manual-input page rather than one fed by a device.
        return false;
    }


    /**
     * Fills the dialog with one stored record, read-only. ts sets the text size of every label and
     * value. The date and time fields show the record's dateMis.
     */
    public static void getMeasureDialog( final Dialog d, float ts, Abi record){

        // One Calendar parsed from dateMis feeds both the date and the time field.
        Calendar c = Utility.getCalFromString(record.getDateMis(), "dd/MM/yyyy HH:mm");

        d.setTitle(R.string.abi);
        // The layout must be set before any findViewById on the dialog, or no views would be
        // found.
        d.setContentView(R.layout.dialog_abi);

        TextView tv;

        tv = (TextView) d.findViewById(R.id.TV_abi_date_label);
        tv.setTextSize(ts);
        tv = (TextView) d.findViewById(R.id.TV_abi_time_label);
        tv.setTextSize(ts);

        tv = (TextView) d.findViewById(R.id.TV_abi_sist_arm_label);
        tv.setTextSize(ts);
        tv = (TextView) d.findViewById(R.id.TV_abi_diast_arm_label);
        tv.setTextSize(ts);
        tv = (TextView) d.findViewById(R.id.TV_abi_freq_arm_label);
        tv.setTextSize(ts);

        tv = (TextView) d.findViewById(R.id.TV_abi_sist_leg_label);
        tv.setTextSize(ts);
        tv = (TextView) d.findViewById(R.id.TV_abi_diast_leg_label);
        tv.setTextSize(ts);
        tv = (TextView) d.findViewById(R.id.TV_abi_freq_leg_label);
        tv.setTextSize(ts);

        tv = (TextView) d.findViewById(R.id.TV_abi_abi_label);
        tv.setTextSize(ts);
        tv = (TextView) d.findViewById(R.id.TV_abi_pp_label);
        tv.setTextSize(ts);
        tv = (TextView) d.findViewById(R.id.TV_abi_map_label);
        tv.setTextSize(ts);
        tv = (TextView) d.findViewById(R.id.TV_abi_vs_label);
        tv.setTextSize(ts);
        tv = (TextView) d.findViewById(R.id.TV_abi_co_label);
        tv.setTextSize(ts);

        EditText etDate = (EditText) d.findViewById(R.id.ET_abi_date);
        etDate.setTextSize(ts);
        // Not focusable, so the date and time cannot be edited in the dialog.
        etDate.setFocusable(false);
        etDate.setText( Utility.getStringFromCalendar(c, "dd/MM/yyyy"));

        EditText etTime = (EditText) d.findViewById(R.id.ET_abi_time);
        etTime.setTextSize(ts);
        etTime.setFocusable(false);
        if (etTime != null)
            etTime.setText( Utility.getStringFromCalendar(c, "HH:mm")  );

        // Each value is shown as the stored text, with no formatting or unit.
        tv = (TextView) d.findViewById(R.id.TV_abi_sist_arm);
        tv.setTextSize(ts);
        tv.setText(  record.getValueSistArm() );
        tv = (TextView) d.findViewById(R.id.TV_abi_diast_arm);
        tv.setTextSize(ts);
        tv.setText(  record.getValueDiastArm() );
        tv = (TextView) d.findViewById(R.id.TV_abi_freq_arm);
        tv.setTextSize(ts);
        tv.setText(  record.getValueFreqArm() );

        tv = (TextView) d.findViewById(R.id.TV_abi_sist_leg);
        tv.setTextSize(ts);
        tv.setText(  record.getValueSistLeg() );
        tv = (TextView) d.findViewById(R.id.TV_abi_diast_leg);
        tv.setTextSize(ts);
        tv.setText(  record.getValueDiastLeg() );
        tv = (TextView) d.findViewById(R.id.TV_abi_freq_leg);
        tv.setTextSize(ts);
        tv.setText(  record.getValueFreqLeg() );

        tv = (TextView) d.findViewById(R.id.TV_abi_abi);
        tv.setTextSize(ts);
        tv.setText(  record.getValueAbi() );
        tv = (TextView) d.findViewById(R.id.TV_abi_pp);
        tv.setTextSize(ts);
        tv.setText(  record.getValuePp() );
        tv = (TextView) d.findViewById(R.id.TV_abi_map);
        tv.setTextSize(ts);
        tv.setText(  record.getValueMap() );
        tv = (TextView) d.findViewById(R.id.TV_abi_vs);
        tv.setTextSize(ts);
        tv.setText(  record.getValueVs() );
        tv = (TextView) d.findViewById(R.id.TV_abi_co);
        tv.setTextSize(ts);
        tv.setText(  record.getValueCo() );

        // This method never calls show, so the caller shows the dialog; this button is the only
        // dismiss wired here.
        final Button ok = (Button) d.findViewById(R.id.B_dialog_abi_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
    }

}
