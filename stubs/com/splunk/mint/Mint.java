// Stand-in for Splunk Mint's Mint (crash/event reporter): writes to android.util.Log, sends nothing.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {

	private static final String TAG = "Mint";

	public static void initAndStartSession(Context context, String apiKey) {
		Log.i(TAG, "initAndStartSession " + context.getPackageName());
	}

	public static void logEvent(String event, MintLogLevel level) {
		Log.println(level.priority, TAG, event);
	}
}
