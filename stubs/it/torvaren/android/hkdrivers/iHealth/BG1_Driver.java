// Stand-in for the iHealth BG1 driver (audio jack, always there): a run gives the next reading with BG1_Driver.give(error, mg/dL), played when the page sets the strip code; error != 0 replaces the result.
package it.torvaren.android.hkdrivers.iHealth;

import it.torvaren.android.hkdrivers.Driver;

public class BG1_Driver extends Driver<BG1_Driver.Handler> {

	public interface Handler extends Driver.Callbacks {
		void onPlugIn();
		void onPullOut();
		void onReady(boolean ok, int bgSeqNo);
		void onStripIn();
		void onGetBlood();
		void onStripOut();
		void onResult(int result);
		void onError(Error error);
	}

	public static class Error {
		public final String description;
		Error(int code) { description = "E" + code; }
	}

	private static int[] given;

	public static void give(int error, int result) {
		given = new int[] { error, result };
	}

	public BG1_Driver(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected void found() {
	}

	public void setQRcode(String code) {
		int[] g = given;
		if (g == null) return;
		given = null;
		post(() -> handler.onReady(true, 0));
		post(() -> handler.onStripIn());
		post(() -> handler.onGetBlood());
		post(g[0] != 0 ? () -> handler.onError(new Error(g[0])) : () -> handler.onResult(g[1]));
	}
}
