/*
 * Shows the about page: a WebView that switches between two HTML texts held by the application
 * singleton, and a line reporting device capabilities. The page starts on getInfoTxt; each press
 * of the button swaps to the other text and relabels the button with the name of the text now
 * hidden.
 */
package it.torvaren.android.hkhealth.ui.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.MainActivity;
import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.BaseFragment;
import it.torvaren.android.hkhealth.core.enums.EPageName;

public class InfoFragment  extends BaseFragment {
	
	public final static int iconRes = R.drawable.ic_info;

	public final static int titleRes = R.string.informazioni;

	public final static EPageName pageName = EPageName.INFO;

	public final static Class<?> linkedFragmentClass = null;
	
	private WebView wvInfo;
	private Button bInfo;
	/**
	 * False, the default, while getInfoTxt is on screen; true while getTouTxt is shown.
	 */
	private boolean showInfo;
	private TextView tvInfo;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater
				.inflate(R.layout.fragment_info, container, false);
				
		return rootView;
	}

	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		this.mainActivity = (MainActivity) getActivity();
		
		wvInfo = (WebView)findViewById(R.id.WV_info);
		// loadData takes the HTML as a string; the charset is declared in the MIME type and the
		// encoding argument is left null.
		wvInfo.loadData(HKApplication.getInstance().getInfoTxt(), "text/html; charset=UTF-8", null);
		
		bInfo = (Button)findViewById(R.id.B_info);
		bInfo.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				if (showInfo) {
					showInfo = false;
					wvInfo.loadData(HKApplication.getInstance().getInfoTxt(), "text/html; charset=UTF-8", null);
					bInfo.setText(getResources().getString(R.string.disclaimer));
				}
				else {
					showInfo = true;
					wvInfo.loadData(HKApplication.getInstance().getTouTxt(), "text/html; charset=UTF-8", null);
					bInfo.setText(getResources().getString(R.string.info));
				}
			}
		});
		
		tvInfo = (TextView) findViewById(R.id.TV_info);
		// Builds a string such as "BLE SUPPORTED/AUTOFOCUS UNSUPPORTED" from the results of
		// isBLEcapable and isCameraOK.
		String info = "BLE ";
		if (isBLEcapable()) {
			info += "SUPPORTED";
		}
		else {
			info += "UNSUPPORTED";
		}
		if (isCameraOK()){
			info += "/AUTOFOCUS SUPPORTED";
		}
		else{
			info += "/AUTOFOCUS UNSUPPORTED";
		}
		
		tvInfo.setText(info);

	}
}
