// Stand-in for the iHealth BP5 driver: a run gives it with BP5_Driver.give(mac, battery, error, cuff pressures..., sys, dia, rate), played at each start; error != 0 replaces the result.
package it.torvaren.android.hkdrivers.iHealth;

import it.torvaren.android.hkdrivers.Driver;

/**
 * Every startMeasure call replays the same given cuff pressures and the same result, because
 * values is never cleared. A real BP5 instead reports what its cuff actually measures, and
 * getBatteryLevel here only ever returns the battery value that was given.
 */
public class BP5_Driver extends Driver<BP5_Driver.Handler> {

	public interface Handler extends Driver.Callbacks {
		void onError(Error error);
		void onBattery(int battery);
		void onReady(boolean deviceOnline, int hsStatus);
		void onMeasure(int pressure);
		void onResult(Result result);
		void onPoweroff();
	}

	public static class Error {
		// The device's error texts by code (the codes DecodeErrorCodes knows for ihealth_bp5).
		private static final String[] TEXTS = { "No error", "No AC power", "No battery", "Low voltage", "Cuff error", "Kernel error",
				"Communication error", "Measure process interrupted", "No result", null, "Single error signal too big", null,
				"Abnormal signal on kernel", "Abnormal signal on cuff", null, "Device error", "Wait for taking off the cuff", "No signal" };
		public final String description;
		Error(int code) { description = code >= 0 && code < TEXTS.length && TEXTS[code] != null ? TEXTS[code] : "Error " + code; }
	}

	public static class Result {
		public final int systolic, diastolic, frequency;
		Result(int systolic, int diastolic, int frequency) { this.systolic = systolic; this.diastolic = diastolic; this.frequency = frequency; }
	}

	private final String mac;
	private final int battery, error;
	private final int[] values;
	private boolean connected;

	private BP5_Driver(String mac, int battery, int error, int[] values) {
		this.mac = mac;
		this.battery = battery;
		this.error = error;
		this.values = values;
	}

	public static void give(String mac, int battery, int error, int... values) {
		new BP5_Driver(mac, battery, error, values).give();
	}

	@Override
	protected void found() {
		connected = true;
		post(() -> handler.discovered("BP5", mac));
		post(() -> handler.onBattery(battery));
	}

	public int getBatteryLevel() {
		return battery;
	}

	public boolean isConnected() {
		return connected;
	}

	public void startMeasure() {
		int[] v = values;
		int n = v.length - 3;
		post(() -> handler.onReady(true, 0));
		for (int i = 0; i < n; i++) {
			int p = v[i];
			post(() -> handler.onMeasure(p));
		}
		Result r = new Result(v[n], v[n + 1], v[n + 2]);
		post(error != 0 ? () -> handler.onError(new Error(error)) : () -> handler.onResult(r));
	}

	public void stopMeasure() {
		stop();
	}

	public void disconnect() {
		connected = false;
		stop();
	}
}
