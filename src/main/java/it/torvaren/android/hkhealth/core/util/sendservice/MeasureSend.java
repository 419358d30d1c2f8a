/*
 * Broadcast receiver that logs the incoming action and starts a new thread running a fresh
 * MeasureSendRunnable, so the upload pass runs off the receiver's callback.
 */
package it.torvaren.android.hkhealth.core.util.sendservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import it.torvaren.android.hkhealth.core.util.Utility;

public class MeasureSend extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Utility.writeLog(Log.INFO, "onReceive fired! Action: " + intent.getAction());
		Thread checker = new Thread(new MeasureSendRunnable(context));
		checker.start();
	}

}
