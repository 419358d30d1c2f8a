/*
 * Sets up the app's main screen and, on each resume, checks for stored measures and starts the
 * device scan. Creation starts a Mint session, loads the page configuration, registers this
 * activity with the HKApplication singleton and turns off web-service test mode.
 */
package it.torvaren.android.hkhealth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.splunk.mint.Mint;

import it.torvaren.android.hkdrivers.DriverManager;
import it.torvaren.android.hkhealth.core.BaseMainActivity;
import it.torvaren.android.hkhealth.core.util.Utility;
import it.torvaren.android.hkhealth.core.util.sendservice.MeasureSendRunnable;

public class MainActivity extends BaseMainActivity {

	public DriverManager driverManager = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Log
		if (HKApplication.getInstance().getStatus() == HKApplication.STATUS_TEST) {
			Mint.initAndStartSession(this, getResources().getString( R.string.bugSenseTest ));
		}

		if (HKApplication.getInstance().getStatus() == HKApplication.STATUS_PROD) {
			Mint.initAndStartSession(this, getResources().getString( R.string.bugSenseRelease ));
		}

		setContentView(R.layout.activity_main);

		// Assigned before createInit so the page configuration is already set when that inherited
		// setup runs.
		pagesConf = HKApplication.getInstance().getPagesConf();
		
		createInit(savedInstanceState);
		
		// Set Main Activity
		HKApplication.getInstance().setMainActivity(this);
		HKApplication.getInstance().setWsTestMode(false);

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Check old measures
		MeasureSendRunnable msr = new MeasureSendRunnable( this );
        // The notice is shown only when runAndCheck returns true and a connection is reported; its
        // OK button just dismisses it.
        if (msr.runAndCheck()) {
        	if (Utility.CheckInternet( this )) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage( "Invio misurazioni offline in corso" );
				alert.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alert.show();
        	}
        }

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Created once and kept in the field, so later resumes restart the scan on the same
			// manager.
			if (driverManager == null) {
				driverManager = DriverManager.get(this, null );
			}
			
			driverManager.startScan();
		}
		else {
			Toast.makeText( this, "Versione di Android non supportata", Toast.LENGTH_LONG ).show();
		}
	}

}
