// Stand-in for the iHealth CardioLab (ABI) driver: a run gives it with ABI_Driver.give(mac, arm battery, leg battery, error, arm, leg), each limb {cuff pressures..., sys, dia, rate}, played at each start; error != 0 replaces the results.
package it.torvaren.android.hkdrivers.iHealth;

import com.jiuan.android.sdk.abi.bluetooth.ABICommManager;

import it.torvaren.android.hkdrivers.Driver;

public class ABI_Driver extends Driver<ABI_Driver.Handler> {

	public interface Handler extends Driver.Callbacks {
		void onError(Error error);
		void onBattery(Battery battery);
		void onReady(boolean ok, int status);
		void onPressure(Pressure pressure);
		void onMeasure(Measure measure);
		void onResult(Result result);
		void onReceive(String msg);
		void onPoweroff(int cause);
	}

	public static class Error {
		public final String description;
		Error(int code) { description = "E" + code; }
	}

	public static class Battery {
		public final int upper, lower;
		Battery(int upper, int lower) { this.upper = upper; this.lower = lower; }
	}

	public static class Pressure {
	}

	public static class Measure {
		public final int type, val0;
		Measure(int type, int val0) { this.type = type; this.val0 = val0; }
	}

	public static class Result {
		public final int type;
		public final int[] raw;
		Result(int type, int[] raw) { this.type = type; this.raw = raw; }
	}

	private final String mac;
	private final int upper, lower, error;
	private final int[] arm, leg;

	private ABI_Driver(String mac, int upper, int lower, int error, int[] arm, int[] leg) {
		this.mac = mac;
		this.upper = upper;
		this.lower = lower;
		this.error = error;
		this.arm = arm;
		this.leg = leg;
	}

	public static void give(String mac, int upper, int lower, int error, int[] arm, int[] leg) {
		new ABI_Driver(mac, upper, lower, error, arm, leg).give();
	}

	@Override
	protected void found() {
		ABICommManager.abiControl = this;
		post(() -> handler.discovered("ABI", mac));
	}

	public boolean isReady() {
		return true;
	}

	public void getBattery() {
		post(() -> handler.onBattery(new Battery(upper, lower)));
	}

	public void startMeasure() {
		measure(arm, leg);
	}

	public void startMeasureUpperLimb() {
		measure(arm);
	}

	public void interruptMeasure() {
		stop();
	}

	// Replays each limb: cuff pressures, then its result (raw = sys-dia, dia, rate) or the error.
	private void measure(int[]... limbs) {
		post(() -> handler.onReady(true, 0));
		for (int type = 0; type < limbs.length && limbs[type] != null; type++) {
			int[] v = limbs[type];
			int n = v.length - 3;
			for (int i = 0; i < n; i++) {
				Measure m = new Measure(type, v[i]);
				post(() -> handler.onMeasure(m));
			}
			if (error != 0) {
				post(() -> handler.onError(new Error(error)));
				return;
			}
			Result r = new Result(type, new int[] { v[n] - v[n + 1], v[n + 1], v[n + 2] });
			post(() -> handler.onResult(r));
		}
	}
}
