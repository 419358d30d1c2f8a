/*
 * Shows a numeric keypad dialog that edits a decimal string with at most maxInt digits before the
 * point and maxDec after it. newInstance packs the settings into the fragment arguments, onCreate
 * reads them back, and onCreateView wires every key to onClick. onClick builds a candidate string
 * on each key press and keeps it only if it passes the digit limits. Enter and cancel report
 * through the target fragment's onActivityResult with the request code, so the caller must set a
 * target fragment before showing the dialog.
 */
package it.torvaren.android.hkhealth.core.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.torvaren.android.hkhealth.R;

public class NumpadDialogFragment extends DialogFragment implements View.OnClickListener {

	private String value;
	private String title;
	private int maxInt;
	private int maxDec;
	private int requestCode;
	private TextView TVNumpadValue;
	private TextView TVNumpad0;
	private TextView TVNumpad1;
	private TextView TVNumpad2;
	private TextView TVNumpad3;
	private TextView TVNumpad4;
	private TextView TVNumpad5;
	private TextView TVNumpad6;
	private TextView TVNumpad7;
	private TextView TVNumpad8;
	private TextView TVNumpad9;
	private TextView TVNumpadPoint;
	private RelativeLayout RLNumpadBackspace;
	private TextView TVNumpadCancel;
	private RelativeLayout RLNumpadEnter;

	public NumpadDialogFragment() {
	}

	/**
	 * The settings go into the argument Bundle rather than into fields, because the framework
	 * keeps fragment arguments when it recreates the fragment through the empty constructor.
	 */
	public static NumpadDialogFragment newInstance(int requestCode, String title, String value, int maxInt, int maxDec) {
		NumpadDialogFragment f = new NumpadDialogFragment();

        Bundle args = new Bundle();
        args.putInt ("requestCode", requestCode);
        args.putCharSequence ("title", title);
        args.putCharSequence ("value", value);
        args.putInt ("maxInt", maxInt);
        args.putInt ("maxDec", maxDec);
        f.setArguments(args);

        return f;
	}

	/**
	 * The picture must be two integers around a '.', giving the digit limits: "3.1" gives maxInt 3
	 * and maxDec 1, and "3.0" gives an integer-only pad.
	 */
	public static NumpadDialogFragment newInstance(int requestCode, String title, String value, String picture) {
		int maxInt = Integer.valueOf (picture.substring (0, picture.indexOf ('.')));
		int maxDec = Integer.valueOf (picture.substring (picture.indexOf ('.') + 1, picture.length ()));

		return newInstance (requestCode, title, value, maxInt, maxDec);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // This assumes the instance was built by newInstance, so getArguments is not null.
        requestCode = getArguments ().getInt ("requestCode");
		title = (String)getArguments().getCharSequence("title");
        value = (String)getArguments().getCharSequence("value");
        // A null starting value becomes empty so that concatenation and backspace in onClick
        // always work on a string.
        if (value == null) {
        	value = "";
        }
        maxInt = getArguments().getInt("maxInt");
        maxDec = getArguments().getInt("maxDec");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getDialog().setTitle(title);

		View v = inflater.inflate(R.layout.fragment_numpad, container, false);
		TVNumpadValue = (TextView)v.findViewById(R.id.TV_numpad_value);
		TVNumpadValue.setText(value);
        TVNumpad1 = (TextView)v.findViewById(R.id.TV_numpad_1);
        // The tag is the character onClick appends for this key; backspace, cancel and enter get
        // no tag because onClick tells them apart by view id.
        TVNumpad1.setTag("1");
        TVNumpad1.setOnClickListener(this);
        TVNumpad2 = (TextView)v.findViewById(R.id.TV_numpad_2);
        TVNumpad2.setTag("2");
        TVNumpad2.setOnClickListener(this);
        TVNumpad3 = (TextView)v.findViewById(R.id.TV_numpad_3);
        TVNumpad3.setTag("3");
        TVNumpad3.setOnClickListener(this);
        TVNumpad4 = (TextView)v.findViewById(R.id.TV_numpad_4);
        TVNumpad4.setTag("4");
        TVNumpad4.setOnClickListener(this);
        TVNumpad5 = (TextView)v.findViewById(R.id.TV_numpad_5);
        TVNumpad5.setTag("5");
        TVNumpad5.setOnClickListener(this);
        TVNumpad6 = (TextView)v.findViewById(R.id.TV_numpad_6);
        TVNumpad6.setTag("6");
        TVNumpad6.setOnClickListener(this);
        TVNumpad7 = (TextView)v.findViewById(R.id.TV_numpad_7);
        TVNumpad7.setTag("7");
        TVNumpad7.setOnClickListener(this);
        TVNumpad8 = (TextView)v.findViewById(R.id.TV_numpad_8);
        TVNumpad8.setTag("8");
        TVNumpad8.setOnClickListener(this);
        TVNumpad9 = (TextView)v.findViewById(R.id.TV_numpad_9);
        TVNumpad9.setTag("9");
        TVNumpad9.setOnClickListener(this);
        TVNumpad0 = (TextView)v.findViewById(R.id.TV_numpad_0);
        TVNumpad0.setTag("0");
        TVNumpad0.setOnClickListener(this);
        TVNumpadPoint = (TextView)v.findViewById(R.id.TV_numpad_point);
        TVNumpadPoint.setOnClickListener(this);
        TVNumpadPoint.setTag(".");
        RLNumpadBackspace = (RelativeLayout)v.findViewById(R.id.RL_numpad_bs);
        RLNumpadBackspace.setOnClickListener(this);
        TVNumpadCancel = (TextView)v.findViewById(R.id.TV_numpad_cancel);
        TVNumpadCancel.setOnClickListener(this);
        RLNumpadEnter = (RelativeLayout)v.findViewById(R.id.RL_numpad_enter);
        RLNumpadEnter.setOnClickListener(this);

        // Larghezza minima
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Sets the minimum width to 90% of the shorter screen side, so it is the same in portrait
        // and landscape: 1080x1920 gives 972 px.
        v.setMinimumWidth((int)(Math.min(displaymetrics.widthPixels, displaymetrics.heightPixels) * 0.9f));

		return v;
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
				// tmpValue is only a candidate; value changes only if the candidate passes every
				// check below.
				String tmpValue = value + v.getTag();
				// -- se richieste zero decimali non considero il punto decimale
				if (maxDec == 0) {
					// -- se inizia per 0 o per punto decimale non lo considero
					// -- se c'è già un punto decimale nella stringa non lo considero
					if (tmpValue.subSequence(0, 1).equals("0") ||
						tmpValue.subSequence(0, 1).equals(".") ||
						tmpValue.contains(".")) {
						// With no decimals allowed, a leading zero or any point rejects the key,
						// so integer values never start with 0: "" plus "0" is refused.
						break;
					}
				}
				// -- se inizia per punto decimale sostituisco il punto con 0.
				if (tmpValue.subSequence(0, 1).equals(".")) {
					// A leading point becomes "0.", so "" plus "." gives "0.".
					tmpValue = "0.";
				}
				// This drops a single leading zero before a digit: "0" plus "5" gives "5", but "0"
				// plus "." stays "0.".
				if (tmpValue.length() == 2 && tmpValue.subSequence(0, 1).equals("0") && !tmpValue.subSequence(1, 2).equals(".")) {
						tmpValue = (String)tmpValue.subSequence(1, 2);
				}
				if (tmpValue.contains(".")) {
					// A second point rejects the key.
					if (tmpValue.indexOf(".") != tmpValue.lastIndexOf(".")) { break; } // -- check singolo punto decimale
					// -- check cifre prima e dopo il decimale
					if (tmpValue.indexOf(".") <= maxInt && tmpValue.substring(tmpValue.indexOf(".") + 1).length() <= maxDec) {
						value = tmpValue;
					}
				} else {
					if (tmpValue.length() <= maxInt) {
						value = tmpValue;
					}
				}
				TVNumpadValue.setText(value);
				break;
			case R.id.RL_numpad_bs:
				// -- backspace
				if (value.length() > 0) {
					value = value.substring(0,  value.length() - 1);
					TVNumpadValue.setText(value);
				}
				break;
			case R.id.TV_numpad_cancel:

				// Cancel passes a null Intent, so the target must not read extras on
				// RESULT_CANCELED.
				getTargetFragment().onActivityResult(requestCode, Activity.RESULT_CANCELED, null);

				dismiss();
				break;
			case R.id.RL_numpad_enter:

				// The returned text may be empty or end in a point, as in "12.", because enter
				// does no further checks.
				Intent intent = new Intent();
				intent.putExtra("value", value);
				getTargetFragment().onActivityResult(requestCode, Activity.RESULT_OK, intent);

				dismiss();
				break;
			default:
		}
	}
	
}
