// Stand-in base of the iHealth drivers: holds the device a run gave (X_Driver.give) until getDriver finds it, and posts its reports on the main thread, one after another 200 ms apart as a device sends them.
package it.torvaren.android.hkdrivers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public abstract class Driver<H extends Driver.Callbacks> {

	public interface Callbacks {
		void registered(String deviceType, String deviceMac);
		void discovered(String deviceType, String deviceMac);
		void unregistered(String deviceType, String deviceMac);
	}

	static final Map<Class<?>, Driver<?>> given = new HashMap<Class<?>, Driver<?>>();
	private final Handler main = new Handler(Looper.getMainLooper());
	protected Context context;
	protected H handler;
	private long next;

	protected void give() {
		given.put(getClass(), this);
	}

	protected abstract void found();

	protected void post(Runnable r) {
		next = Math.max(next, SystemClock.uptimeMillis()) + 200;
		main.postAtTime(r, next);
	}

	protected void stop() {
		main.removeCallbacksAndMessages(null);
		next = 0;
	}
}
