/*
 * Shows the help page: a WebView with a bundled HTML help file, plus phone and e-mail contact
 * lines built from label resources and values held by the application singleton. Views are looked
 * up in onActivityCreated, after onCreateView has inflated the layout, and a tap on the e-mail
 * line opens the mail client with a MonitorHelp supplying recipient, subject and body.
 */
package it.torvaren.android.hkhealth.ui.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.BaseFragment;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.util.Utility;

public class HelpFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Static icon, title and page name for this page; linkedFragmentClass is left null.
	 */
	public final static int iconRes = R.drawable.ic_help;

	public final static int titleRes = R.string.help;

	public final static EPageName pageName = EPageName.HELP;

	public final static Class<?> linkedFragmentClass = null;

	// UI references.
	private WebView wvHelp;
	private TextView tvHelpPhone;
	private TextView tvHelpMail;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater
				.inflate(R.layout.fragment_help, container, false);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		//Get WebView
		wvHelp = (WebView) findViewById(R.id.WV_help);
		wvHelp.loadUrl("file:///android_res/raw/" + "help.html");
		//Get Help phone number and set it
		tvHelpPhone = (TextView) findViewById(R.id.TV_help_phone);
		// Each contact line is the label resource, one space, then the value taken from the
		// application singleton.
		String phoneHelp = getResources().getString(R.string.hk_phone) + " " + HKApplication.getInstance().getContactPhone();
		tvHelpPhone.setText(phoneHelp);
		//Get Help e-mail address and set it
		tvHelpMail = (TextView) findViewById(R.id.TV_help_mail);
		String mailHelp = getResources().getString(R.string.hk_mail) + " " + HKApplication.getInstance().getContactMail();
		tvHelpMail.setText(mailHelp);
		//Set click listener: open the mail client
		tvHelpMail.setOnClickListener(this);

	}

	@Override
	public void onClick(View v){

		// Only the e-mail view registers this listener, and the id check keeps any other view from
		// opening the mail client.
		if (v.getId() == R.id.TV_help_mail) {
			MonitorHelp monitor = new MonitorHelp( mainActivity );
			//Open the mail client
			Utility.sendMail(mainActivity, null, monitor);
		}
	}

}
