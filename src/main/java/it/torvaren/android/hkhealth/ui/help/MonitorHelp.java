/*
 * Supplies the help e-mail's recipient, subject and body from string resources of the given
 * context, with no patient address and no encryption requested.
 */
package it.torvaren.android.hkhealth.ui.help;

import android.content.Context;

import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.interfaces.IMonitor;

public class MonitorHelp implements IMonitor {

	private Context context;

	/**
	 * The context is kept only to read resources each time a getter is called.
	 */
	public MonitorHelp(Context context) {
		this.context = context;
		
	}
	
	@Override
	public String getReceiver() {
		return context.getResources().getString(R.string.hk_mail_address);
	}

	@Override
	public String getSubject() {
		return context.getResources().getString(R.string.hk_mail_subject);
	}

	@Override
	public String getBody() {
		return context.getResources().getString(R.string.hk_mail_body);
	}

	@Override
	public String getPatientEmail() {
		return null;
	}

	@Override
	public boolean cryptRequired() {
		return false;
	}

}
