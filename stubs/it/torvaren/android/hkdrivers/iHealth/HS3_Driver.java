// Stand-in for the iHealth HS3 driver: a run gives it with HS3_Driver.give(mac, error, weight kg or null, stored weighings...); the weighing is dated now, error != 0 replaces it.
package it.torvaren.android.hkdrivers.iHealth;

import it.torvaren.android.hkdrivers.Driver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The given weighing is sent straight after discovery, in found(). A real HS3 sends a weighing
 * only after somebody stands on the scale.
 */
public class HS3_Driver extends Driver<HS3_Driver.Handler> {

	public interface Handler extends Driver.Callbacks {
		void onReady(boolean ok, int status);
		void onReceiveOfflineData(List<Result> historyRecords);
		void onReceiveResult(Result resultData);
		void onError(Error error);
	}

	public static class Error {
		public final String description;
		Error(int code) { description = "E" + code; }
	}

	public static class Result {
		public String weight, date;
	}

	private final String mac, weight;
	private final int error;
	private List<Result> stored;

	private HS3_Driver(String mac, int error, String weight, List<Result> stored) {
		this.mac = mac;
		this.error = error;
		this.weight = weight;
		this.stored = stored;
	}

	public static void give(String mac, int error, String weight, Result... stored) {
		new HS3_Driver(mac, error, weight, new ArrayList<Result>(Arrays.asList(stored))).give();
	}

	@Override
	protected void found() {
		post(() -> handler.discovered("HS3", mac));
		post(() -> handler.onReady(true, 0));
		if (error != 0) {
			post(() -> handler.onError(new Error(error)));
		} else if (weight != null) {
			Result r = new Result();
			r.weight = weight;
			r.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			post(() -> handler.onReceiveResult(r));
		}
	}

	public void getOfflineData() {
		List<Result> s = stored;
		stored = new ArrayList<Result>();
		post(() -> handler.onReceiveOfflineData(s));
	}
}
