/*
 * Abstract base for fragments hosted by MainActivity. It caches the host in onActivityCreated and
 * forwards UI-thread work, view lookup, Bluetooth and speech to it. It forwards shared state to
 * the HKApplication singleton: modality, logged user, selected patient, instrument codes, barcode
 * and news. It offers toasts, decoded error messages, a single progress dialog, and one- or
 * two-button alerts that report their closing to an IAlertDialogCloseListener with a string tag.
 * Helpers that touch mainActivity work only after onActivityCreated has run.
 */
package it.torvaren.android.hkhealth.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.MainActivity;
import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.enums.EModality;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.enums.EProgressDialogCancelTag;
import it.torvaren.android.hkhealth.core.interfaces.IAlertDialogCloseListener;
import it.torvaren.android.hkhealth.core.interfaces.IBluetoothActionListener;
import it.torvaren.android.hkhealth.core.interfaces.IHttpRequestResponseListener;
import it.torvaren.android.hkhealth.core.interfaces.IProgressDialogCancelListener;
import it.torvaren.android.hkhealth.core.model.Patient;
import it.torvaren.android.hkhealth.core.model.ws.TextResult;
import it.torvaren.android.hkhealth.core.parameters.ParameterID;
import it.torvaren.android.hkhealth.core.parameters.Parameters;
import it.torvaren.android.hkhealth.core.util.DecodeErrorCodes;
import it.torvaren.android.hkhealth.core.util.Utility;

import org.json.JSONException;

abstract public class BaseFragment extends Fragment {

	/**
	 * Not assigned in this class; ManualInputBaseFragment.updateMenu reads it and does nothing
	 * while it is null.
	 */
	protected Menu mMenu;
	/**
	 * Null until onActivityCreated, so calls that use it before then throw NullPointerException.
	 */
	protected MainActivity mainActivity;
	/**
	 * The one progress dialog currently tracked; stopProgress always clears it.
	 */
	protected ProgressDialog mProgress;

	/**
	 * Tags are passed back through alertClosed so one listener can tell which dialog closed.
	 */
	protected static final String TAG_DATETIME_WARN   = "DATETIME_WARN";
	protected static final String TAG_DELETE_CONFIRM  = "DELETE_CONFIRM";
	protected static final String TAG_SEND_CONFIRM    = "SEND_CONFIRM";
	protected static final String TAG_CHECK_PATIENT   = "CHECK-PATIENT";
	protected static final String TAG_PATIENT_ALERT   = "PATIENT-ALERT";
	protected static final String TAG_CHECK_VALUE     = "CHECK-VALUE";
	
	// Menu
	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );

		// The cast fails with ClassCastException if the fragment is hosted by any other activity.
		this.mainActivity = (MainActivity) this.getActivity( );
		// Needed so the framework calls this fragment's onCreateOptionsMenu.
		setHasOptionsMenu( true );
	}

	@Override
    public void onPause() {
       super.onPause();

       // Cancel speaker
       this.mainActivity.stopSpeakText( );
    }
	
	protected void runOnUiThread( Runnable action ) {
		this.mainActivity.runOnUiThread( action );
	}
	
	/**
	 * Searches the host activity's whole window, not just this fragment's view, so ids from the
	 * activity layout resolve too.
	 */
	protected View findViewById( int id ) {
		return this.mainActivity.findViewById( id );
	}
	
	// Toast
	protected void showToast( String msg ) {
		// The text overload shows a long toast, the resource-id overload a short one.
		Toast.makeText( mainActivity, msg, Toast.LENGTH_LONG ).show( );
	}

	// Toast
	protected void showToast( int resId ) {
	    Toast.makeText( mainActivity, resId, Toast.LENGTH_SHORT ).show( );
	}

	// Instrument error
	protected void showInstrErrorMessage( int errCode, int duration, String instrCode ) {
		// The message depends on the instrument code as well as the error code; duration goes
		// straight to Toast, so pass LENGTH_SHORT or LENGTH_LONG.
		String msgText = DecodeErrorCodes.decodeInstrErrorCode( this.mainActivity, instrCode, errCode );
		Toast.makeText( mainActivity, msgText, duration ).show( );
	}

	// Error code
	protected void showAppErrorMessage( int errCode, int duration ) {
		String msgText = DecodeErrorCodes.decodeAppErrorCode( this.mainActivity, errCode );
		Toast.makeText( mainActivity, msgText, duration ).show( );
	}
	
	// WS error
	protected void showWsErrorMessage( int errCode, int duration ) {
		String msgText = DecodeErrorCodes.decodeWsErrorCode( this.mainActivity, errCode );
		
		Toast.makeText( mainActivity, msgText, duration ).show( );
	}
	
	/**
	 * Shows a confirm dialog tagged TAG_CHECK_VALUE only when the value is outside the parameter's
	 * alert limits; otherwise the listener is never called. Comparisons are strict, so a value
	 * equal to a limit passes. Example: limits 60 and 140, value "150" gives a message ending with
	 * "(140.0)" followed by the confirm question. Non-numeric text throws NumberFormatException
	 * from Float.parseFloat.
	 */
	protected void checkValue( final ParameterID param, String value, IAlertDialogCloseListener listener ) {
		
		// Empty values
		if (value.length( ) == 0) {
			return;
		}

		float limitSup = Parameters.getParameter( param ).getAlertLimitSup( );
		float limitInf = Parameters.getParameter( param ).getAlertLimitInf( );
		float iVal = Float.parseFloat( value );

		String message = null;

		if (iVal > limitSup) {
			message = "Valore impostato superiore alla soglia di allarme (" + limitSup;
		}

		if (iVal < limitInf) {
			message = "Valore impostato inferiore alla soglia di allarme (" + limitInf;
		}
		
		if (message != null) {
			message += ")\nConfermi il valore impostato?";
			this.doubleButtonAlertDialog( TAG_CHECK_VALUE, R.string.warning, message, listener );
		}
	}

	/**
	 * Only Send and Delete produce a dialog; any other command leaves title at 0 and shows
	 * nothing. One selection uses the singular text. Otherwise "[%nSel]" in the plural text is
	 * replaced by the count, so nSel 3 puts "3" there.
	 */
	protected void listOperationMessage( final ParameterID command, int nSel, IAlertDialogCloseListener listener ) {
		int title   = 0;
		String message = null;
		String tag     = null;

		if (command.equals( ParameterID.Send )) {
			title   = R.string.send;
			tag     = TAG_SEND_CONFIRM;

			if (nSel == 1) {
				message = getResources( ).getString( R.string.send_confirm );
			}
			else {
				message = getResources( ).getString( R.string.multiple_send_confirm ).replace( "[%nSel]", String.valueOf( nSel ) );
			}
		}

		if (command.equals( ParameterID.Delete )) {
			title   = R.string.delete;
			tag     = TAG_DELETE_CONFIRM;

			if (nSel == 1) {
				message = getResources( ).getString( R.string.delete_confirm );
			}
			else {
				message = getResources( ).getString( R.string.multiple_delete_confirm ).replace( "[%nSel]", String.valueOf( nSel ) );
			}
		}

		if (title != 0) {
			this.doubleButtonAlertDialog( tag, title, message, listener );
		}
	}
	
	// Show progress
	protected void showProgress( int titleId, int messageId, boolean cancelable, final IProgressDialogCancelListener listener, final EProgressDialogCancelTag tag ) {
		
		String title = "";
		// Returns before getResources, which throws on a fragment that is not attached.
		if (getActivity( ) == null || !isAdded( )) {
			return;
		}
		
		// An id of 0 or less leaves that text empty, so 0 can be passed to omit a title or
		// message.
		if (titleId > 0) {
			title = getResources( ).getString( titleId );
		}

		String message = "";
		if (messageId > 0) {
			message = getResources( ).getString( messageId );
		}

		showProgress( title, message, cancelable, listener, tag );
	}
	
	protected void showProgress( String title, String message, boolean cancelable, final IProgressDialogCancelListener listener, final EProgressDialogCancelTag tag ) {
		
		if (!this.isAdded( )) {
			return;
		}
		
		// init
		stopProgress( );
		
		// ProgressDialog.show creates and displays the dialog; the settings below apply to that
		// same instance.
		mProgress = ProgressDialog.show( mainActivity, title, message );
        mProgress.setCancelable( cancelable );
        // Touching outside is disabled, so cancelling happens only through back when cancelable is
        // true. The caller's tag tells the listener which operation was cancelled.
        mProgress.setOnCancelListener( new DialogInterface.OnCancelListener( ) {
        	
        	@Override
			public void onCancel( DialogInterface dialog ) {
        		if (listener != null) {
        			listener.onCancel( tag );
        		}
			}
		});
        mProgress.setCanceledOnTouchOutside( false );
        mProgress.setMessage( message );
        mProgress.show();
	}

	/**
	 * Exceptions from dismiss are swallowed, and finally clears the reference in every case so the
	 * next showProgress starts fresh.
	 */
	protected void stopProgress( ) {
		try {
			if (mProgress != null && mProgress.isShowing( )) {
				mProgress.dismiss( );
			}
		}
		catch (Exception e) {}
		finally {
			mProgress = null;
		}
	}
	
	// Alert
	protected AlertDialog singleButtonAlertDialog( final String tag, String title, String message, final IAlertDialogCloseListener listener ) {

		// Confirm reports "OK" to the listener. A back-press dismissal reports nothing. The shown
		// dialog is returned so the caller can dismiss it.
		AlertDialog.Builder builder = new AlertDialog.Builder( mainActivity );
		builder.setTitle( title );
		builder.setMessage( message );
		builder.setCancelable( true );
		builder.setPositiveButton( getResources( ).getString( R.string.confirm ), new DialogInterface.OnClickListener( ) {

			@Override
			public void onClick( DialogInterface dialog, int id ) {
				dialog.dismiss( );

				if (listener != null) {
					listener.alertClosed( tag, "OK" );
				}
			}
		});
		AlertDialog alertDialog = builder.create( );
		alertDialog.show( );

		return alertDialog;
	}

	protected AlertDialog singleButtonAlertDialog( final String tag, int titleId, String message, final IAlertDialogCloseListener listener ) {
		
		// Resource-id overloads resolve their strings and delegate to the string version.
		String title = getResources( ).getString( titleId );
		
		return this.singleButtonAlertDialog( tag, title, message, listener );
	}

	protected AlertDialog singleButtonAlertDialog( final String tag, int titleId, int messageId, final IAlertDialogCloseListener listener ) {

		String message = getResources( ).getString( messageId );
		
		return this.singleButtonAlertDialog( tag, titleId, message, listener );
	}

	protected AlertDialog doubleButtonAlertDialog( final String tag, String title, String message, final IAlertDialogCloseListener listener ) {

		// Confirm reports "OK" and cancel reports an empty string, so listeners compare the result
		// with "OK". A back-press dismissal reports nothing.
		AlertDialog.Builder builder = new AlertDialog.Builder( mainActivity );
		builder.setTitle( title );
		builder.setMessage( message );
		builder.setCancelable( true );
		builder.setPositiveButton( getResources( ).getString( R.string.confirm ), new DialogInterface.OnClickListener( ) {

			@Override
			public void onClick( DialogInterface dialog, int id ) {
				dialog.dismiss( );

				if (listener != null) {
					listener.alertClosed( tag, "OK" );
				}
			}
		});

		builder.setNegativeButton( getResources( ).getString( R.string.cancel ), new DialogInterface.OnClickListener( ) {

			@Override
			public void onClick( DialogInterface dialog, int id ) {
				dialog.dismiss( );

				if (listener != null) {
					listener.alertClosed( tag, "" );
				}
			}
		});
		
		AlertDialog alertDialog = builder.create( );

		alertDialog.show( );
		return alertDialog;
	}
	
	protected AlertDialog doubleButtonAlertDialog( final String tag, int titleId, String message, final IAlertDialogCloseListener listener ) {
		
		String title = getResources( ).getString( titleId );
		
		return this.doubleButtonAlertDialog( tag, title, message, listener );
	}

	protected AlertDialog doubleButtonAlertDialog( final String tag, int titleId, int messageId, final IAlertDialogCloseListener listener ) {

		String title   = getResources( ).getString( titleId );
		String message = getResources( ).getString( messageId );
		
		return this.doubleButtonAlertDialog( tag, title, message, listener );
	}

	// Get Values
	protected boolean isTablet( ) {
		// These getters read app-wide state from HKApplication, shared by every fragment.
		return HKApplication.getInstance( ).isTablet( );
	}
		
	protected boolean isBLEcapable( ) {
		return HKApplication.getInstance( ).isBLEcapable( );
	}
	
	protected boolean getPageVisibility( EPageName pageName ) {
		return HKApplication.getInstance( ).getPageVisibility( pageName );
	}
	
	protected EPageName getPageNameFromInstrCode( String internalCode ) {
		return HKApplication.getInstance( ).getPageNameFromInstrCode( internalCode );
	}
	
	protected void bluetoothDeviceDiscovery( IBluetoothActionListener listener ) {
		this.mainActivity.bluetoothDeviceDiscovery( listener );
	}
	
	protected void enableBluetooth( IBluetoothActionListener listener ) {
		this.mainActivity.enableBluetooth( listener );
	}
	
	protected boolean isBluetoothEnabled( ) {
		return this.mainActivity.isBluetoothEnabled( );
	}
	
	protected String getBarcodeRead( ) {
		return HKApplication.getInstance( ).getBarcodeRead( );
	}

	protected void setBarcodeRead( String barcodeRead ) {
		HKApplication.getInstance( ).setBarcodeRead( barcodeRead );
	}

	protected boolean isCameraOK( ) {
		return HKApplication.getInstance( ).isCameraOK( );
	}

	protected EModality getModality( ) {
		return HKApplication.getInstance( ).getModality( );
	}

	protected boolean isPatientMode( ) {
		return getModality( ).equals( EModality.PATIENT );
	}

	protected boolean isPhysicianMode( ) {
		return getModality( ).equals( EModality.PHYSICIAN );
	}

	protected boolean isUndefMode( ) {
		return getModality( ).equals( EModality.UNDEF );
	}

	protected String getPatientEmail( ) {
		// Patient mode returns the logged user's email. Physician mode returns the selected
		// patient's email, or null if none is selected. Any other modality returns null.
		String patientEmail = null;

		if (getModality( ).equals( EModality.PATIENT )) {
			patientEmail = HKApplication.getInstance( ).getLoggedUser( ).getEmail( );
		}
		else if (getModality( ).equals( EModality.PHYSICIAN )) {
			Patient patient = HKApplication.getInstance( ).getSelectedPatient( );
			if (patient != null) {
				patientEmail = patient.getPaEmail( );
			}
		}

		return patientEmail;
	}

	protected void getText( IHttpRequestResponseListener listener, String requestTag, String type ) throws JSONException {
		HKApplication.getInstance( ).getTextHttpRequest( listener, requestTag, type );
	}

	protected boolean isNewsToShow( ) {
		// True only when a last news item exists, today falls in its start–end window, a user is
		// logged in, and its progressive number exceeds the last one read. Example: last read 4
		// and news 5 gives true; news 4 gives false.
		boolean isNewsTo = false;

		TextResult news = HKApplication.getInstance( ).getLastNews( );
		if (news != null) {
			if (Utility.isInPeriod( news.getSdate( ), news.getEdate( ), "dd/MM/yyyy" )) {
				if (HKApplication.getInstance( ).getLoggedUser( ) != null) {
					int lnr = Integer.valueOf( HKApplication.getInstance( ).getLastNewRead( ) );
					if (lnr < news.getProgressivo( )) {
						isNewsTo = true;
					}
				}
			}
		}

		return isNewsTo;
	}

	/**
	 * Bit 0x01 requires isCameraOK and bit 0x02 requires isBLEcapable. The camera is checked first
	 * and the first failure's message is returned. An empty string means all requested
	 * capabilities are present. Example: 0x03 on a device failing the camera check returns the
	 * camera message without checking BLE.
	 */
	protected String checkCapabilities( int requiredCapabilites ) {
		String capabilitesOKmsg = "";

		if ((requiredCapabilites & 0x01) == 0x01) {
			if (!this.isCameraOK( )) {
				capabilitesOKmsg = getResources( ).getString( R.string.not_autofocus_camera );
				return capabilitesOKmsg;
			}
		}

		if ((requiredCapabilites & 0x02) == 0x02) {
			if (!this.isBLEcapable( )) {
				capabilitesOKmsg = getResources( ).getString( R.string.not_ble );
				return capabilitesOKmsg;
			}
		}

		return capabilitesOKmsg;
	}

	/**
	 * Instrument codes are kept per parameter class in HKApplication.
	 */
	protected String getInstrumentCode( EParameterClass instrType ) {
		return HKApplication.getInstance( ).getInstrumentCode( instrType );
	}
	
	protected void setInstrumentCode( EParameterClass instrType, String code ) {
		HKApplication.getInstance( ).setInstrumentCode( instrType, code );
	}

	protected int getDayLimit( ) {
		return HKApplication.getInstance( ).getDaysLimit( );
	}
	
	// Log
	protected void mintLogEventDebug( String event ) {
		Mint.logEvent( event, MintLogLevel.Debug );
	}
	
	protected void mintLogEventError( String event ) {
		Mint.logEvent( event, MintLogLevel.Error );
	}

	protected void mintLogEventInfo( String event ) {
		Mint.logEvent( event, MintLogLevel.Info );
	}
	
	protected void mintLogEventVerbose( String event ) {
		Mint.logEvent( event, MintLogLevel.Verbose );
	}
	
	protected void mintLogEventWarning( String event ) {
		Mint.logEvent( event, MintLogLevel.Warning );
	}
		
	/**
	 * Speech runs in the host; onPause stops it when the fragment pauses.
	 */
	protected void speakText( int stringResId ) {
		this.mainActivity.speakText( stringResId );
	}
}
