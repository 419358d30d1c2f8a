// Stand-in for the iHealth AM3 driver, used only by the orphan AM3Fragment: no AM3 can be given, so getDriver never finds one.
package it.torvaren.android.hkdrivers.iHealth;

import it.torvaren.android.hkdrivers.Driver;

public class AM3_Driver {

	public interface Handler extends Driver.Callbacks {
		void onReceive(String msg);
		void onConnect();
		void onReceiveUserStatus(int userStatus);
		void onReceiveUserId(int userId);
		void onReceiveUserInfo(String msg);
		void onReceiveRealData(String msg);
		void onReceiveActivityData(String msg);
		void onReceiveSleepData(String msg);
	}

	public void setFlyMode() {
	}

	public void disconnect() {
	}

	public void syncRealData() {
	}
}
