/*
 * Shows a numeric keypad dialog that edits a decimal string within integer-digit and decimal-digit
 * limits, then hands the string back through INumpadDialogCloseListener. The constructor builds
 * and shows the dialog at once. Every key goes to onClick, which checks each candidate string
 * before accepting it into value and the display. Cancel and Enter both report the current value
 * with the caller's tag, then dismiss the dialog.
 */
package it.torvaren.android.hkhealth.core.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.interfaces.INumpadDialogCloseListener;

public class NumpadDialog implements View.OnClickListener {

	private Dialog dialog;
	private INumpadDialogCloseListener listener;
	private String tag;
	private String title;
	/**
	 * The text being edited, kept in step with TVNumpadValue; it starts as the caller's initial
	 * value.
	 */
	private String value;
	private int maxInt;
	/**
	 * maxInt caps the digits before the point and maxDec the digits after it; a maxDec of 0
	 * restricts input to whole numbers.
	 */
	private int maxDec;
	
	private TextView TVNumpadValue;
	
	private TextView TVNumpad1;
	private TextView TVNumpad2;
	private TextView TVNumpad3;
	private TextView TVNumpad4;
	private TextView TVNumpad5;
	private TextView TVNumpad6;
	private TextView TVNumpad7;
	private TextView TVNumpad8;
	private TextView TVNumpad9;
	private TextView TVNumpad0;
	private TextView TVNumpadPoint;
	private RelativeLayout RLNumpadBackspace;
	private TextView TVNumpadCancel;
	private RelativeLayout RLNumpadEnter;
	
	public NumpadDialog(Activity activity, String tag, String title, String value, int maxInt, int maxDec,
			INumpadDialogCloseListener listener) {
		this.tag = tag;
		this.title = title;
		this.value = value;
		this.maxInt = maxInt;
		this.maxDec = maxDec;
		this.listener = listener;
		this.dialog = new Dialog(activity);
		createView();
	}
	
	private void createView() {
		dialog.setTitle(title);
		dialog.setContentView(R.layout.fragment_numpad);
		
		TVNumpadValue = (TextView) dialog.findViewById(R.id.TV_numpad_value);
		TVNumpadValue.setText(value);
		
	    TVNumpad1 = (TextView) dialog.findViewById(R.id.TV_numpad_1);
	    // Each key's tag is the exact character that onClick appends to value.
	    TVNumpad1.setTag("1");
	    TVNumpad1.setOnClickListener(this);
	    TVNumpad2 = (TextView) dialog.findViewById(R.id.TV_numpad_2);
	    TVNumpad2.setTag("2");
	    TVNumpad2.setOnClickListener(this);
	    TVNumpad3 = (TextView) dialog.findViewById(R.id.TV_numpad_3);
	    TVNumpad3.setTag("3");
	    TVNumpad3.setOnClickListener(this);
	    TVNumpad4 = (TextView) dialog.findViewById(R.id.TV_numpad_4);
	    TVNumpad4.setTag("4");
	    TVNumpad4.setOnClickListener(this);
	    TVNumpad5 = (TextView) dialog.findViewById(R.id.TV_numpad_5);
	    TVNumpad5.setTag("5");
	    TVNumpad5.setOnClickListener(this);
	    TVNumpad6 = (TextView) dialog.findViewById(R.id.TV_numpad_6);
	    TVNumpad6.setTag("6");
	    TVNumpad6.setOnClickListener(this);
	    TVNumpad7 = (TextView) dialog.findViewById(R.id.TV_numpad_7);
	    TVNumpad7.setTag("7");
	    TVNumpad7.setOnClickListener(this);
	    TVNumpad8 = (TextView) dialog.findViewById(R.id.TV_numpad_8);
	    TVNumpad8.setTag("8");
	    TVNumpad8.setOnClickListener(this);
	    TVNumpad9 = (TextView) dialog.findViewById(R.id.TV_numpad_9);
	    TVNumpad9.setTag("9");
	    TVNumpad9.setOnClickListener(this);
	    TVNumpad0 = (TextView) dialog.findViewById(R.id.TV_numpad_0);
	    TVNumpad0.setTag("0");
	    TVNumpad0.setOnClickListener(this);
	    TVNumpadPoint = (TextView) dialog.findViewById(R.id.TV_numpad_point);
	    TVNumpadPoint.setOnClickListener(this);
	    TVNumpadPoint.setTag(".");
		// Backspace, cancel and enter get no tag; onClick tells them apart by view id.
		RLNumpadBackspace = (RelativeLayout) dialog.findViewById(R.id.RL_numpad_bs);
		RLNumpadBackspace.setOnClickListener(this);
		TVNumpadCancel = (TextView) dialog.findViewById(R.id.TV_numpad_cancel);
		TVNumpadCancel.setOnClickListener(this);
		RLNumpadEnter = (RelativeLayout) dialog.findViewById(R.id.RL_numpad_enter);
		RLNumpadEnter.setOnClickListener(this);
		
		dialog.show();
	}
	
	@Override
	public void onClick(View v) {	
		switch (v.getId()) {
		case R.id.TV_numpad_1: 
		case R.id.TV_numpad_2: 
		case R.id.TV_numpad_3: 
		case R.id.TV_numpad_4: 
		case R.id.TV_numpad_5: 
		case R.id.TV_numpad_6: 
		case R.id.TV_numpad_7: 
		case R.id.TV_numpad_8: 
		case R.id.TV_numpad_9: 
		case R.id.TV_numpad_0: 
		case R.id.TV_numpad_point:
			// Appends the key's character to a candidate string; value changes only if the
			// candidate passes the checks below, and any break leaves it as it was. With maxDec 0,
			// a candidate that starts with 0 or a point, or contains a point, is dropped, so
			// tapping 0 or the point on an empty pad does nothing.
			String tmpValue = value + v.getTag();
			//Verifica per impostare correttamente il valore dei decimali
			if (!(maxDec == 0 && (tmpValue.subSequence(0, 1).equals("0") ||
								tmpValue.subSequence(0, 1).equals(".") ||
								(tmpValue.contains("."))))) {
				// A leading point can only come from an empty value, and it is stored as "0.".
				if (tmpValue.subSequence(0, 1).equals("."))
					tmpValue = "0.";
				// Drops a lone leading zero before a digit: "0" then 5 gives "05", which is stored
				// as "5", while "0" then the point stays "0.".
				if ((tmpValue.length() == 2) && (tmpValue.subSequence(0, 1).equals("0") && 
								!tmpValue.subSequence(1, 2).equals(".")))
					tmpValue = (String) tmpValue.subSequence(1, 2);
				//Verifica sulla lunghezza complessiva e contemporanea della parte intera e della decimale
				if (tmpValue.contains(".")) {
					// Rejects a second point: "1.5" followed by the point is ignored.
					if (tmpValue.indexOf(".") != tmpValue.lastIndexOf(".")) //Nella stringa c'e' piu' di un punto decimale
						break;
					// The point's index equals the number of integer digits; with maxInt 3 and
					// maxDec 1, "12.3" is accepted but "12.34" is not.
					if ((tmpValue.indexOf(".") > maxInt) || tmpValue.substring(tmpValue.indexOf(".") + 1).length() > maxDec)
						break;
					value = tmpValue;
				} else {
					// Without a point, the whole length counts as integer digits: with maxInt 3,
					// "123" followed by 4 is ignored.
					if ((tmpValue.length() > maxInt))
						break;
					value = tmpValue;
				}
				TVNumpadValue.setText(value);
			}
			break;
		case R.id.RL_numpad_bs:
			// Does nothing on an empty value; otherwise it removes the last character, which may
			// be the point.
			if (value.length() > 0) {
				value = value.substring(0, value.length() - 1);
				TVNumpadValue.setText(value);
			}
			break;
		case R.id.TV_numpad_cancel:
			// Cancel and Enter both pass back the current value, and only the code tells them
			// apart: RESULT_CANCELED for cancel, RESULT_OK for enter.
			listener.numpadClosed(tag, Activity.RESULT_CANCELED, value);
			dialog.dismiss();
			break;
		case R.id.RL_numpad_enter:
			listener.numpadClosed(tag, Activity.RESULT_OK, value);
			dialog.dismiss();
			break;
		}
	}
}
