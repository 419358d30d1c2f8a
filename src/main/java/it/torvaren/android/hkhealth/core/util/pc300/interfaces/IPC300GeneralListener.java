/*
 * Callbacks for the link lifecycle (connecting, connected, standby, disconnected), error codes and
 * battery level.
 */
package it.torvaren.android.hkhealth.core.util.pc300.interfaces;

public interface IPC300GeneralListener {
	public void connected();
	public void onConnecting();
	public void onError(int errorCode);
	public void disconnected();
	public void onStandby();
	public void batteryLevel(int value);
}
