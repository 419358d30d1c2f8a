// Stand-in for the iHealth AM3S driver: a run gives it with AM3S_Driver.give(mac, pairing code, battery, user status or 0, sleep blocks, past activity blocks, today's totals); the pairing is kept in the AM3S_USERCODE preference.
package it.torvaren.android.hkdrivers.iHealth;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.torvaren.android.hkdrivers.Driver;

import java.util.Vector;

public class AM3S_Driver extends Driver<AM3S_Driver.Handler> {

	public static abstract class Handler implements Driver.Callbacks {
		public void setUserEmail(String email, String domain) {
		}
		public abstract void onReceiveUserStatus(int userStatus);
		public abstract void onReceiveUserId(int userId);
		public abstract void onReceiveRandomCode(boolean ok);
		public abstract void onReceiveSetUserId(boolean ok);
		public abstract void onReceiveSetUserInfo(boolean ok);
		public abstract void onReceiveStateInfo(int state, int battery);
		public abstract void onReceiveUserInfo(UserData userData);
		public abstract void onReceiveRealData(ActivityData result);
		public abstract void onReceiveActivityData(Vector<ActivityDataBlock> result);
		public abstract void onReceiveSleepDataResult(Vector<SleepDataBlock> result);
		public abstract void onReceive(String msg);
	}

	public static class UserData {
		public final int gender, age, height;
		public final float weight;
		UserData(int gender, int age, int height, float weight) { this.gender = gender; this.age = age; this.height = height; this.weight = weight; }
	}

	public static class ActivityData {
		public String steps, calorie, distance;
	}

	public static class ActivityDataBlock {
		public String dataStart, oraStart, dataEnd, oraEnd;
		public ActivityData lastRecord;
	}

	public static class SleepDataBlock {
		public String sleepTime, sleepEfficiency, sleepAwakenings, jsonData, dataStart, oraStart, dataEnd, oraEnd;
	}

	private static final String USERCODE = "AM3S_USERCODE";
	private final String mac, code;
	private final int battery;
	private int userStatus;
	private Vector<SleepDataBlock> sleep;
	private Vector<ActivityDataBlock> activity;
	private final ActivityData today;
	private UserData user;

	private AM3S_Driver(String mac, String code, int battery, int userStatus, Vector<SleepDataBlock> sleep, Vector<ActivityDataBlock> activity, ActivityData today) {
		this.mac = mac;
		this.code = code;
		this.battery = battery;
		this.userStatus = userStatus;
		this.sleep = sleep;
		this.activity = activity;
		this.today = today;
	}

	public static void give(String mac, String code, int battery, int userStatus, Vector<SleepDataBlock> sleep, Vector<ActivityDataBlock> activity, ActivityData today) {
		new AM3S_Driver(mac, code, battery, userStatus, sleep, activity, today).give();
	}

	// Calories of the activity plus the day's basal metabolic rate (Mifflin-St Jeor; gender 0 = female).
	public static String calcBMRKcal(int kcal, float weightKg, int heightCm, int gender, int age) {
		return String.valueOf(kcal + Math.round(10 * weightKg + 6.25 * heightCm - 5 * age + (gender == 0 ? -161 : 5)));
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	protected void found() {
		post(() -> handler.discovered("AM3S", mac));
	}

	// One user slot: id 1 once this phone holds the device's pairing code, 0 to ask for pairing.
	public void getUser() {
		int s = userStatus;
		userStatus = 0;
		if (s != 0) {
			post(() -> handler.onReceiveUserStatus(s));
		} else {
			int id = prefs().getString(USERCODE, "").equals(code) ? 1 : 0;
			post(() -> handler.onReceiveUserId(id));
		}
	}

	public void getRandomCode() {
		post(() -> handler.onReceiveRandomCode(code != null));
	}

	public void setUser(String typed) {
		boolean ok = typed.equals(code);
		if (ok) prefs().edit().putString(USERCODE, typed).commit();
		post(() -> handler.onReceiveSetUserId(ok));
	}

	public void setUserInfo(int age, int height, float weight, int gender, int unit, int stepsTarget, int activityLevel) {
		user = new UserData(gender, age, height, weight);
		post(() -> handler.onReceiveSetUserInfo(true));
	}

	public void getUserInfo() {
		UserData u = user;
		post(() -> handler.onReceiveUserInfo(u));
	}

	public void checkStates() {
		post(() -> handler.onReceiveStateInfo(0, battery));
	}

	public void setFlyMode() {
	}

	public void syncSleepData() {
		Vector<SleepDataBlock> s = sleep;
		sleep = new Vector<SleepDataBlock>();
		post(() -> handler.onReceiveSleepDataResult(s));
	}

	public void syncActivityData(int gender, int height) {
		Vector<ActivityDataBlock> a = activity;
		activity = new Vector<ActivityDataBlock>();
		post(() -> handler.onReceiveActivityData(a));
	}

	public void syncRealData(int gender, int height) {
		post(() -> handler.onReceiveRealData(today));
	}
}
