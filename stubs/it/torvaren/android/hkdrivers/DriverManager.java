// Stand-in for the iHealth driver manager: getDriver takes the device a run gave with X_Driver.give(...), else null; BG1 (audio jack) is always there.
package it.torvaren.android.hkdrivers;

import android.content.Context;

import it.torvaren.android.hkdrivers.iHealth.ABI_Driver;
import it.torvaren.android.hkdrivers.iHealth.AM3S_Driver;
import it.torvaren.android.hkdrivers.iHealth.AM3_Driver;
import it.torvaren.android.hkdrivers.iHealth.BG1_Driver;
import it.torvaren.android.hkdrivers.iHealth.BG5_Driver;
import it.torvaren.android.hkdrivers.iHealth.BP5_Driver;
import it.torvaren.android.hkdrivers.iHealth.HS3_Driver;
import it.torvaren.android.hkdrivers.iHealth.PO3_Driver;

public class DriverManager {

	private final Context context;

	private DriverManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static DriverManager get(Context context, Object x) {
		return new DriverManager(context);
	}

	public void startScan() {
	}

	public ABI_Driver getDriver(ABI_Driver.Handler h) { return find(ABI_Driver.class, h); }
	public BP5_Driver getDriver(BP5_Driver.Handler h) { return find(BP5_Driver.class, h); }
	public BG1_Driver getDriver(BG1_Driver.Handler h) { return new BG1_Driver(h); }
	public BG5_Driver getDriver(BG5_Driver.Handler h) { return find(BG5_Driver.class, h); }
	public PO3_Driver getDriver(PO3_Driver.Handler h) { return find(PO3_Driver.class, h); }
	public HS3_Driver getDriver(HS3_Driver.Handler h) { return find(HS3_Driver.class, h); }
	public AM3S_Driver getDriver(AM3S_Driver.Handler h) { return find(AM3S_Driver.class, h); }
	public AM3_Driver getDriver(AM3_Driver.Handler h) { return null; }

	private <D extends Driver<H>, H extends Driver.Callbacks> D find(Class<D> c, H h) {
		D d = c.cast(Driver.given.remove(c));
		if (d != null) {
			d.context = context;
			d.handler = h;
			d.found();
		}
		return d;
	}
}
