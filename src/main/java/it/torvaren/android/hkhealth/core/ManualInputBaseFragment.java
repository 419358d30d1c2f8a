/*
 * Abstract base for manual measure-entry screens, generic over record, data source and a third
 * type passed to RegisterMeasureBaseFragment. It keeps a date field (dd/MM/yyyy) and an optional
 * time field (HH:mm), opens pickers seeded from their text, and rejects any pick that would place
 * the measure after now. resetForm runs on every resume: it shows the patient name, fills in the
 * current date and time, hides the send button and refreshes the menu and list. tvPatient, etDate
 * and bSend are dereferenced without null checks, so they must be set before onResume.
 */
package it.torvaren.android.hkhealth.core;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.db._BaseDataSource;
import it.torvaren.android.hkhealth.core.db._BaseRecord;
import it.torvaren.android.hkhealth.core.enums.EModality;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.interfaces.IAlertDialogCloseListener;
import it.torvaren.android.hkhealth.core.interfaces.IHttpRequestResponseListener;
import it.torvaren.android.hkhealth.core.interfaces.IMeasureUnitSelectListener;
import it.torvaren.android.hkhealth.core.model.Patient;
import it.torvaren.android.hkhealth.core.model.User;
import it.torvaren.android.hkhealth.core.parameters.MeasureUnit;
import it.torvaren.android.hkhealth.core.parameters.ParameterID;
import it.torvaren.android.hkhealth.core.parameters.Parameters;
import it.torvaren.android.hkhealth.core.util.Utility;

import java.util.Calendar;

public abstract class ManualInputBaseFragment<T extends _BaseRecord, U extends _BaseDataSource<T>, V> 
	extends RegisterMeasureBaseFragment<T, U, V> 
	implements IAlertDialogCloseListener, IHttpRequestResponseListener, View.OnClickListener {

	protected EditText etDate;
	/**
	 * May stay null; the code then treats the form as date-only.
	 */
	protected EditText etTime;

	protected Button bSend;
	protected Button bList;
	protected Button bChangePat;

	protected TimePickerDialog timePickerDialog;
	protected DatePickerDialog datePickerDialog;
	
	protected TextView tvPatient;
	
	protected static final int MENU_SHOW_DATA  = 0;
	protected static final int MENU_USE_DEVICE = 1;
	
	/**
	 * Only hour and minute are taken from the picker. checkInsertedDateTime pairs them with the
	 * date field, and the field is written only if that check passes. Example: date field today,
	 * now 10:00, pick 11:30 gives a warning and the field keeps its old value.
	 */
	protected TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener( ) {

		@Override
		public void onTimeSet( TimePicker view, int hourOfDay, int minute ) {
			Calendar c =  Calendar.getInstance( );

			c.set( Calendar.HOUR_OF_DAY, hourOfDay );
			c.set( Calendar.MINUTE, minute );

			if (checkInsertedDateTime( null, c )) {
				String sTime = Utility.getStringFromCalendar( c, "HH:mm" );

				etTime.setText( sTime );
			}
		}
	};

	/**
	 * Calendar.set keeps the current time of day; the date is checked against the time field. The
	 * zero-based month from the picker matches Calendar's.
	 */
	protected DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener( ) {

		@Override
		public void onDateSet( DatePicker view, int year, int monthOfYear, int dayOfMonth ) {
			Calendar c = Calendar.getInstance();
			c.set( year, monthOfYear, dayOfMonth );

			if (checkInsertedDateTime( c, null )) {
				String sDate = Utility.getStringFromCalendar( c, "dd/MM/yyyy" );
				etDate.setText( sDate );
			}
		}
	};

	protected abstract void showNumpad( );

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );

		bChangePat = (Button) findViewById( R.id.B_include_change );

		// In patient mode the change-patient button is hidden.
		if (HKApplication.getInstance( ).getModality( ) == EModality.PATIENT) {
			bChangePat.setVisibility( View.GONE );
		}
	}
	
	@Override
	protected void resetForm( ) {
		
		// Patient mode expects a logged user. In physician mode with no selected patient, the
		// previous name text is left as it was.
		if (isPatientMode( )) {
			User user = HKApplication.getInstance( ).getLoggedUser( );
			tvPatient.setText( user.getFname( ) + " " + user.getLname( ) );
		}
		else {
			Patient patient = HKApplication.getInstance( ).getSelectedPatient( );
			if (patient != null) {
				tvPatient.setText( patient.getPaFname( ) + " " + patient.getPaLname( ) );
			}
		}

		// Date Time
		Calendar c = Calendar.getInstance( );

		if (etTime != null) {
			etTime.setText( Utility.getStringFromCalendar( c, "HH:mm" ) );
		}

		etDate.setText( Utility.getStringFromCalendar( c, "dd/MM/yyyy" ) );

		// Hidden on every reset.
		bSend.setVisibility( View.GONE );

        updateMenu( );
       	refreshList( );  
	}
	
	@Override
	public void onResume( ) {
		super.onResume( );
		this.resetForm( );
	}

	protected void changePatient( ) {
		
		// Patient mode goes back to login, physician mode to the patient list
		if (isPatientMode( )) {
			this.mainActivity.displayView( EPageName.LOGIN );
		}

		// In UNDEF mode neither branch runs and nothing changes.
		if (isPhysicianMode( )) {
			this.mainActivity.displayView( EPageName.PATIENT_LIST );
		}
	}

	/**
	 * onClick here does not handle R.id.B_mi_reg, so the listener passed in must handle the send
	 * button. On tablets the list button is hidden and gets no listener.
	 */
	protected void buttonRef( View.OnClickListener listener ) {
		
		bSend = (Button) findViewById( R.id.B_mi_reg );
		bSend.setOnClickListener( listener );

		// Elenco
		bList = (Button) findViewById( R.id.B_mi_list );

		if (this.isTablet( )) {
			bList.setVisibility( View.GONE );
		}
		else {
			bList.setOnClickListener( listener );
		}
	}

	protected void refreshList( ) {
		this.mainActivity.refreshList( );
	}

    /**
     * Lists the parameter's measure units. A tap reads the unit from the row view's tag; a row
     * without a tag is ignored and keeps the dialog open. The listener, which must not be null,
     * receives the description and the maximum integer and decimal digits.
     */
    protected void showUMDialog( final ParameterID parameterID, final IMeasureUnitSelectListener listener ) {

		final Dialog d = new Dialog( this.mainActivity );
		d.requestWindowFeature( Window.FEATURE_NO_TITLE );
		d.setContentView( R.layout.dialog_mu );

		ListView lv = (ListView) d.findViewById( R.id.LV_dialog_mu );

		final MeasureUnitAdapter muAdapter = new MeasureUnitAdapter( this.mainActivity, Parameters.getParameter( parameterID ).getMeasureUnits( ) );
		lv.setAdapter( muAdapter );

		lv.setOnItemClickListener( new AdapterView.OnItemClickListener( ) {

			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {

				MeasureUnit mu = (MeasureUnit) view.getTag( );
				if (mu != null) {
					listener.onMeasureUnitSelected( parameterID, mu.getDescr( ), mu.getMaxInt( ), mu.getMaxDec( ) );
					d.dismiss( );
				}
			}
		});

		d.show( );
	}
    
    @Override
	public void onClick( View v ) {
		
    	// Independent checks; clicks from other views are ignored here.
    	if (v.getId( ) == R.id.B_mi_list) {
			this.clickList( );
		}

    	if (v.getId( ) == R.id.B_include_change) {
			this.changePatient( );
		}
    }

	protected void clickDate( ) {
		String dt = etDate.getText( ).toString( );
		Calendar c;

		// A full dd/MM/yyyy value has 10 characters; anything shorter seeds the picker with today.
		if (dt.length( ) < 10) {
			c = Calendar.getInstance( );
		}
		else {
			c = Utility.getCalFromString( dt, "dd/MM/yyyy" );
		}

		int day = c.get( Calendar.DAY_OF_MONTH );
		int month = c.get( Calendar.MONTH );
		int year = c.get( Calendar.YEAR );

		datePickerDialog = new DatePickerDialog( this.mainActivity, mDateSetListener, year, month, day );
		datePickerDialog.show( );
	}

	protected void clickTime( ) {
		String dt = etTime.getText( ).toString( );

		Calendar c;

		// HH:mm needs 5 characters; shorter text seeds the picker with the current time. The
		// picker uses 24-hour mode.
		if (dt.length( ) < 5) {
			c = Calendar.getInstance( );
		}
		else {
			c = Utility.getCalFromString( dt, "HH:mm" );
		}

		int hourOfDay = c.get( Calendar.HOUR_OF_DAY );
		int minute = c.get( Calendar.MINUTE );

		this.timePickerDialog = new TimePickerDialog( this.mainActivity, this.mTimeSetListener, hourOfDay, minute, true );
		this.timePickerDialog.show( );
	}

	protected void clickList( ) {
		mainActivity.displayView( this.getListPageName( ) );
	}

	// Menu
	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
		super.onCreateOptionsMenu( menu, inflater );
    }

	@Override
	protected void updateMenu( ) {
		super.updateMenu( );

		// Skipped while the menu or list button is missing. Otherwise the list button is shown
		// only when the menu holds an item with id MENU_SHOW_DATA.
		if (mMenu != null && bList != null) {
			if (mMenu.findItem( MENU_SHOW_DATA ) == null) {
				bList.setVisibility( View.GONE );
			}
			else {
				bList.setVisibility( View.VISIBLE );
			}
		}
	}
	
    /**
     * A picked value replaces the matching field's text; the other part comes from its field. The
     * combined value is parsed as "dd/MM/yyyy HH:mm". If it is strictly after now, a warning
     * tagged TAG_DATETIME_WARN is shown with this fragment as listener and false is returned; a
     * value equal to now passes.
     */
    private boolean checkInsertedDateTime( Calendar cDate, Calendar cTime ) {

		String sDate;
		if (cDate == null) {
			sDate = etDate.getText( ).toString( );
		}
		else {
			sDate = Utility.getStringFromCalendar( cDate, "dd/MM/yyyy" );
		}

		// Without a time field the day is checked from its start
		String sTime;
		if (cTime == null) {
			sTime = etTime != null ? etTime.getText( ).toString( ) : "00:00";
		}
		else {
			sTime = Utility.getStringFromCalendar( cTime, "HH:mm" );
		}

		Calendar c = Utility.getCalFromString( Utility.getDateTimeString( sDate, sTime, "dd/MM/yyyy" ), "dd/MM/yyyy HH:mm" );
		Calendar now = Calendar.getInstance( );

		// Date and time must not be in the future
		if (c.after( now )) {
			this.singleButtonAlertDialog( TAG_DATETIME_WARN, R.string.warning, R.string.datetime_alert_msg, this );
			return false;
		}

		return true;
	}
}
