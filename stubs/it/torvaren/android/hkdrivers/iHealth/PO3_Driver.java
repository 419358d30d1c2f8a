// Stand-in for the iHealth PO3 driver: a run gives it with PO3_Driver.give(mac, battery, error, live frames, stored readings...); the last live frame is the result, error != 0 replaces it.
package it.torvaren.android.hkdrivers.iHealth;

import it.torvaren.android.hkdrivers.Driver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * startRealTime plays the given frames once; live is then cleared, so later calls do nothing. A
 * real PO3 streams whatever its probe reads for as long as a finger is in it.
 */
public class PO3_Driver extends Driver<PO3_Driver.Handler> {

	public interface Handler extends Driver.Callbacks {
		void onError(Error error);
		void onReady(boolean success, int cmd);
		void onBattery(int battery);
		void onReceiveHistoryData(List<OfflineData> historyData);
		void onReceiveRealtimeData(RealTimeData data);
		void onReceiveResultData(RealTimeData resultData);
	}

	public static class Error {
		public final String description;
		Error(int code) { description = "E" + code; }
	}

	public static class RealTimeData {
		public String bloodOxygen, pulseRate, pi;
	}

	public static class OfflineData {
		public int bloodOxygen, pulseRate;
		public String pi, datetime;
	}

	private final String mac;
	private final int battery, error;
	private RealTimeData[] live;
	private List<OfflineData> history;

	private PO3_Driver(String mac, int battery, int error, RealTimeData[] live, List<OfflineData> history) {
		this.mac = mac;
		this.battery = battery;
		this.error = error;
		this.live = live;
		this.history = history;
	}

	public static void give(String mac, int battery, int error, RealTimeData[] live, OfflineData... history) {
		new PO3_Driver(mac, battery, error, live, new ArrayList<OfflineData>(Arrays.asList(history))).give();
	}

	@Override
	protected void found() {
		post(() -> handler.discovered("PO3", mac));
		post(() -> handler.onReady(true, 0));
	}

	public void getBattery() {
		post(() -> handler.onBattery(battery));
	}

	public void getHistoryData() {
		List<OfflineData> h = history;
		history = new ArrayList<OfflineData>();
		post(() -> handler.onReceiveHistoryData(h));
	}

	public void startRealTime() {
		RealTimeData[] v = live;
		if (v == null || v.length == 0) return;
		live = null;
		for (RealTimeData d : v) post(() -> handler.onReceiveRealtimeData(d));
		post(error != 0 ? () -> handler.onError(new Error(error)) : () -> handler.onReceiveResultData(v[v.length - 1]));
	}
}
