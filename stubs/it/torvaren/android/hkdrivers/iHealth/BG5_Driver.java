// Stand-in for the iHealth BG5 driver: a run gives it with BG5_Driver.give(mac, error, mg/dL, stored readings...), played once init gets a strip code; error != 0 replaces the result.
package it.torvaren.android.hkdrivers.iHealth;

import it.torvaren.android.hkdrivers.Driver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BG5_Driver extends Driver<BG5_Driver.Handler> {

	public interface Handler extends Driver.Callbacks {
		void onPlugIn();
		void onPullOut();
		void onReady(boolean isNormal, int battery);
		void onReceiveOfflineData(List<OfflineData> dataList);
		void onStripIn();
		void onGetBlood();
		void onStripOut();
		void onResult(int result);
		void onPowerOff();
		void onError(Error error);
	}

	public static class Error {
		// The meter's error texts by code (the codes DecodeErrorCodes knows for ihealth_bg5); 11, the strip code missing, as BG5Fragment reads it.
		private static final String[] TEXTS = { "No error", "No test strip", "No battery", "Low voltage", "Temperature too high",
				"Temperature too low", "Test strip error", "Device error", "Communication error", "Target value", "Out of range (high)",
				"Strip code missing" };
		public final int errNum;
		public final String description;
		Error(int code) { errNum = code; description = code >= 0 && code < TEXTS.length ? TEXTS[code] : "Error " + code; }
	}

	public static class OfflineData {
		public int val;
		public String date;
	}

	private final String mac;
	private final int error, result;
	private final List<OfflineData> stored;
	private boolean measured;

	private BG5_Driver(String mac, int error, int result, List<OfflineData> stored) {
		this.mac = mac;
		this.error = error;
		this.result = result;
		this.stored = stored;
	}

	public static void give(String mac, int error, int result, OfflineData... stored) {
		new BG5_Driver(mac, error, result, new ArrayList<OfflineData>(Arrays.asList(stored))).give();
	}

	@Override
	protected void found() {
		post(() -> handler.discovered("BG5", mac));
	}

	public boolean init(String code) {
		if (code == null || code.length() == 0) return false;
		if (!measured) {
			measured = true;
			post(() -> handler.onStripIn());
			post(() -> handler.onGetBlood());
			post(error != 0 ? () -> handler.onError(new Error(error)) : () -> handler.onResult(result));
		}
		post(() -> handler.onReceiveOfflineData(new ArrayList<OfflineData>(stored)));
		return true;
	}

	public void disconnect() {
		stop();
	}

	public void deleteOfflineData() {
		post(stored::clear);
	}
}
