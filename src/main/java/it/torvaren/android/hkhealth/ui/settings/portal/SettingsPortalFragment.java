/*
 * Lets the user view, edit and store the portal address kept by HKApplication. onActivityCreated
 * binds the text field and the two buttons to onClick. onResume fills the field from the stored
 * address each time the page shows, then lets a pending barcode value override it. Saving strips a
 * leading scheme and stores only a non-empty result, while the scan button navigates to the SCAN
 * page instead.
 */
package it.torvaren.android.hkhealth.ui.settings.portal;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.MainActivity;
import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.BaseFragment;
import it.torvaren.android.hkhealth.core.enums.EPageName;

/**
 * PORTAL SETTINGS PAGE.
 *
 */
public class SettingsPortalFragment extends BaseFragment implements
        View.OnClickListener {

    // reference to page resource id
    public final static int iconRes      = R.drawable.ic_settings;
    public final static int titleRes     = R.string.portal;
    public final static EPageName pageName = EPageName.SETTINGS_PORTAL;
    // reference to linked fragment
    public final static Class<?> linkedFragmentClass = null;

	// Label with actual portal address
    private EditText etPortal;
	// Icon for barcode scan
    private ImageButton ibPortal;
	// Button Save
	private Button bSave;

    public SettingsPortalFragment() {
		// Empty constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings_portal, container,
				false);
		return rootView;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mainActivity is needed by onClick for the keyboard service and for the scan navigation,
		// so it must be set before any click arrives.
		mainActivity = (MainActivity) getActivity();

		etPortal = (EditText) findViewById(R.id.ET_settings_portal);
		ibPortal = (ImageButton) findViewById(R.id.IB_settings_portal);
		ibPortal.setOnClickListener(this);
		bSave = (Button) findViewById(R.id.B_settings_portal);
		bSave.setOnClickListener(this);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		etPortal.setText(HKApplication.getInstance().getPortalAddress());
		// check barcode
		String barcodeRead = getBarcodeRead();
		// A non-empty barcode value wins over the stored address; clearing it first means it is
		// applied on this resume only, and later resumes show the stored address again.
		if (barcodeRead.length()>0) {
			setBarcodeRead("");
			etPortal.setText(barcodeRead);
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Save portal address
		if (v.getId() == R.id.B_settings_portal) {
			// purge 'http://' and 'https://' substring
			String portalAddress = etPortal.getText().toString();
			if (portalAddress.startsWith("http://")) {
				portalAddress = portalAddress.substring(7); 
			}
			if (portalAddress.startsWith("https://")) {
				portalAddress = portalAddress.substring(8);
			}
			etPortal.setText(portalAddress);
			// An empty result is not stored; only the empty_portal toast is shown.
			if (portalAddress.length() > 0) {
				// hide keyboard
				InputMethodManager inputManager = (InputMethodManager) mainActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(mainActivity
						.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

				HKApplication.getInstance().setPortalAddress(portalAddress);
                showToast(R.string.settings_updated);
			} else {
                showToast(R.string.empty_portal);
			}
		}
		// Scan barcode
		if (v.getId() == R.id.IB_settings_portal) {
			// Only navigates; any scanned value is read by onResume through getBarcodeRead when
			// this page resumes.
			mainActivity.displayView(EPageName.SCAN);
		}
	}

}
