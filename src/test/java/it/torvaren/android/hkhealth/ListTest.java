/*
 * Checks the measure lists of the seven areas against records written directly into their data
 * sources, so each list, chart and cleanup sees known values. storeAll writes one record per area,
 * with values built from a small digit, and record fills the common fields as an area page does.
 * openList then reaches the list page through the side menu. The remaining tests cover selection
 * and deletion, the chart view and its touch toast, the tablet layout, the day-limit cleanup, and
 * the upgrade of a version 1 database.
 */
package it.torvaren.android.hkhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import it.torvaren.android.hkhealth.core.db.*;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.model.User;
import it.torvaren.android.hkhealth.core.model.ws.*;
import it.torvaren.android.hkhealth.core.util.Utility;
import it.torvaren.android.hkhealth.ui.HomeFragment;
import it.torvaren.android.hkhealth.ui.IntroFragment;
import it.torvaren.android.hkhealth.ui.abi.AbiListFragment;
import it.torvaren.android.hkhealth.ui.ecg.ECGListFragment;
import it.torvaren.android.hkhealth.ui.glycemia.GlycemiaListFragment;
import it.torvaren.android.hkhealth.ui.pressure.PressureFragment;
import it.torvaren.android.hkhealth.ui.pressure.PressureListFragment;
import it.torvaren.android.hkhealth.ui.pulsox.PulsoxListFragment;
import it.torvaren.android.hkhealth.ui.track.TrackListFragment;
import it.torvaren.android.hkhealth.ui.weight.WeightListFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Issue 8: measure lists, selection and deletion, charts, two panes on a tablet, old records. */
public class ListTest extends AppTestBase {

	/**
	 * Measure times in the dd/MM/yyyy HH:mm form the records keep; OLD is the earlier of the two.
	 */
	private static final String OLD = "05/03/2025 08:30", NEW = "06/03/2025 09:15";
	// Each area: page, list page, its rows' date and "sent" icon
	private static final Object[][] AREAS = {
			{ EParameterClass.PRESSURE, EPageName.PRESSURE, PressureListFragment.class, R.id.TV_press_list_datamis, R.id.IV_press_list_sent },
			{ EParameterClass.GLYCEMIA, EPageName.GLYCEMIA, GlycemiaListFragment.class, R.id.TV_glyc_list_datamis, R.id.IV_glyc_list_sent },
			{ EParameterClass.ECG, EPageName.ECG, ECGListFragment.class, R.id.TV_ecg_list_datamis, R.id.IV_ecg_list_sent },
			{ EParameterClass.PULSOX, EPageName.PULSOX, PulsoxListFragment.class, R.id.TV_pulsox_list_datamis, R.id.IV_pulsox_list_sent },
			{ EParameterClass.WEIGHT, EPageName.WEIGHT, WeightListFragment.class, R.id.TV_weight_list_datamis, R.id.IV_weight_list_sent },
			{ EParameterClass.ABI, EPageName.ABI, AbiListFragment.class, R.id.TV_abi_list_datamis, R.id.IV_abi_list_sent },
			{ EParameterClass.TRACKER, EPageName.TRACKER, TrackListFragment.class, R.id.TV_track_list_datamis, R.id.IV_track_list_sent } };

	/**
	 * NEW records are unsent with v = 2 and OLD ones are sent with v = 1. Each list must show two
	 * rows, newest first, with dates as dd/MM/yy HH:mm and the sent icon only on the OLD row. For
	 * ABI the newest row reads MAP "10"+2 = 102, VS 82 and CO 5.(5+2) = 5.7, all from storeAll.
	 */
	@Test
	public void eachAreaListsItsMeasuresNewestFirstWithTheSentOnesMarked() throws Exception {
		startAndLoginPatient();
		storeAll(NEW, false, 2);
		storeAll(OLD, true, 1);
		Tracking t = new Tracking(); // the day's activity again, its type unset: the row is updated
		t.setValueSteps("2500");
		new TrackingDataSource(activity).insertOrUpdate(record(t, NEW, false, TrackingMeasure::new));
		for (Object[] a : AREAS) {
			openList(a);
			ListView lv = list();
			assertEquals(2, lv.getCount());
			assertEquals("06/03/25 09:15", text(lv.getChildAt(0), (Integer) a[3]));
			assertEquals(View.INVISIBLE, lv.getChildAt(0).findViewById((Integer) a[4]).getVisibility());
			assertEquals("05/03/25 08:30", text(lv.getChildAt(1), (Integer) a[3]));
			assertEquals(View.VISIBLE, lv.getChildAt(1).findViewById((Integer) a[4]).getVisibility());
			assertSame(lv.getChildAt(0).getTag(), lv.getItemAtPosition(0)); // the adapter's item is the row's record
			if (a[0] == EParameterClass.ABI) { // its own VS and CO columns, not MAP again
				assertEquals("102", text(lv.getChildAt(0), R.id.TV_abi_list_map));
				assertEquals("82", text(lv.getChildAt(0), R.id.TV_abi_list_vs));
				assertEquals("5.7", text(lv.getChildAt(0), R.id.TV_abi_list_co));
			}
		}
	}

	/**
	 * Days 1 to 4 give four pressure rows, listed newest first. Deleting row 0 removes day 4. Of
	 * the three left, rows 0 and 2 are days 3 and 1, so only day 2 stays, and the second
	 * confirmation text counts the two selected measures.
	 */
	@Test
	public void selectedRowsAreDeletedAfterTheConfirmation() throws Exception {
		startAndLoginPatient();
		for (int i = 1; i <= 4; i++)
			storeAll("0" + i + "/03/2025 08:00", false, i);
		openList(AREAS[0]);
		// a selection hides the chart button and shows delete; none selected, the reverse
		clickRow(R.id.LV_list, 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.B_list_delete).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.B_list_chart).getVisibility());
		clickRow(R.id.LV_list, 0);
		assertEquals(View.GONE, activity.findViewById(R.id.B_list_delete).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.B_list_chart).getVisibility());

		clickRow(R.id.LV_list, 0);
		click(R.id.B_list_delete);
		confirmDialog(R.string.delete_confirm);
		assertEquals(View.GONE, activity.findViewById(R.id.B_list_delete).getVisibility()); // the reloaded list has none selected
		assertEquals(View.VISIBLE, activity.findViewById(R.id.B_list_chart).getVisibility());
		PressureDataSource ds = new PressureDataSource(activity);
		// getAllRecords returns the oldest first, the reverse of the list's order.
		assertEquals(Arrays.asList("01/03/2025 08:00", "02/03/2025 08:00", "03/03/2025 08:00"), dates(ds.getAllRecords(PATIENT_MAIL)));
		assertEquals(3, list().getCount());

		clickRow(R.id.LV_list, 0);
		clickRow(R.id.LV_list, 2);
		click(R.id.B_list_delete);
		confirmDialog("Eliminare le 2 misure selezionate?");
		assertEquals(Arrays.asList("02/03/2025 08:00"), dates(ds.getAllRecords(PATIENT_MAIL)));
		assertEquals(1, list().getCount());
	}

	/**
	 * The chart plots oldest to newest: systolic 121 then 122 from v = 1 and v = 2, with diastolic
	 * and rate built the same way. Tracker calories are v × 50 + 50, so 100 and 150.
	 */
	@Test
	public void chartShowsTheMeasuresAsLinesAndATouchedPointsRecord() throws Exception {
		startAndLoginPatient();
		storeAll(OLD, true, 1);
		storeAll(NEW, false, 2);
		openList(AREAS[0]);
		click(R.id.B_list_chart);
		idle(100);
		LineChart chart = (LineChart) activity.findViewById(R.id.LC_list);
		assertEquals(View.VISIBLE, chart.getVisibility());
		assertEquals(View.GONE, list().getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.B_list_table).getVisibility());
		assertEquals("[Sistolica 121.0 122.0, Diastolica 81.0 82.0, Frequenza 61.0 62.0]", series(chart));

		// the newest systolic value is the highest: the stand-in draws it at the plot's top right,
		// 16dp in from the right edge and 23dp below the top (x labels and legend are below the plot)
		float dp = activity.getResources().getDisplayMetrics().density;
		touch(chart, chart.getWidth() - 16 * dp, 23 * dp);
		// The toast must show the newest record's text, which is the second record from
		// getAllRecords.
		Pressure newest = new PressureDataSource(activity).getAllRecords(PATIENT_MAIL).get(1);
		assertEquals(newest.toString(activity.getResources()), ShadowToast.getTextOfLatestToast());

		click(R.id.B_list_table);
		assertEquals(View.GONE, chart.getVisibility());
		assertEquals(View.VISIBLE, list().getVisibility());

		// AREAS[6] is the tracker.
		openList(AREAS[6]);
		click(R.id.B_list_chart);
		assertEquals("[Passi 1000.0 2000.0, Distanza (Km) 1.0 2.0, Calorie (Kcal) 100.0 150.0]", series((LineChart) activity.findViewById(R.id.LC_list)));
	}

	/**
	 * On an xlarge landscape screen the pressure page puts the list fragment in FL_list, to the
	 * right of FL_main, and hides the list button. A measure saved with the network off must
	 * appear at once as the top row of that list.
	 */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void onATabletThePageAndItsListShowSideBySideAndASavedMeasureIsListed() throws Exception {
		startAndLoginPatient();
		storeAll(OLD, true, 1);
		openFromMenu(EPageName.PRESSURE);
		waitForPage(PressureFragment.class);
		View list = activity.findViewById(R.id.FL_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.FL_list) instanceof PressureListFragment);
		assertTrue(list.getLeft() >= activity.findViewById(R.id.FL_main).getRight());
		assertEquals(View.GONE, activity.findViewById(R.id.B_mi_list).getVisibility());
		assertEquals(1, list().getCount());

		setNetwork(false);
		numpad(R.id.TV_press_sist, "135");
		numpad(R.id.TV_press_diast, "85");
		numpad(R.id.TV_press_freq, "66");
		click(R.id.B_mi_reg);
		assertEquals(2, list().getCount());
		assertEquals("135", text(list().getChildAt(0), R.id.TV_press_list_valuesist));
	}

	/**
	 * Records from today and from 364 days back stay, and one from 366 days back goes, so each
	 * area keeps two: 7 × 2 = 14, listed oldest first. A record from 400 days back is then removed
	 * by Home once newProcess clears the once-per-process flags.
	 */
	@Test
	public void recordsOlderThanTheDaysLimitGoWhenTheSplashOrHomeRuns() throws Exception {
		startAndLoginPatient();
		String[] kept = { date(0), date(-364) };
		storeAll(kept[0], false, 1);
		storeAll(kept[1], true, 2);
		storeAll(date(-366), true, 3);
		// The login already ran the cleanup in this process, so without clearing its flag the
		// splash would skip the cleanup.
		newProcess();
		restart(); // the splash
		waitFor(() -> count() == 14);
		for (_BaseDataSource<?> ds : dataSources())
			assertEquals(ds.getClass().getSimpleName(), Arrays.asList(kept[1], kept[0]), dates(ds.getAllRecords(PATIENT_MAIL)));

		storeAll(date(-400), true, 4);
		newProcess();
		openFromMenu(EPageName.HOME);
		waitForPage(HomeFragment.class);
		waitFor(() -> count() == 14);
		assertEquals(14, count());
	}

	/**
	 * A version 1 file with one glycemia row must open at login, with its row listed for the
	 * logged-in patient. Afterwards every table must have the same columns as a fresh install.
	 */
	@Test
	public void aDatabaseOfTheFirstVersionIsUpgradedAtTheStartAndKeepsItsMeasure() throws Exception {
		// monitor.db at version 1 as the upgrade steps imply it: glycemia alone, without the columns they add
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("monitor.db"), null);
		old.execSQL("create table glycemia (_id integer primary key autoincrement, date_mis text not null, value text not null, date_send text)");
		old.execSQL("insert into glycemia (date_mis, value) values (?, ?)", new Object[] { OLD, "95" });
		old.setVersion(1);
		old.close();
		startAndLoginPatient();
		assertEquals(Arrays.asList(OLD), dates(new GlycemiaDataSource(activity).getAllRecords(PATIENT_MAIL)));
		// every table with the columns of a new install
		SQLiteDatabase fresh = SQLiteDatabase.create(null);
		// SQLiteDatabase.create(null) gives an in-memory database, which onCreate fills with the
		// expected tables and columns.
		new _MonitorDB(activity).onCreate(fresh);
		SQLiteDatabase upgraded = new _MonitorDB(activity).getReadableDatabase();
		Cursor tables = fresh.rawQuery("select name from sqlite_master where type = 'table'", null);
		while (tables.moveToNext())
			assertEquals(tables.getString(0), columns(fresh, tables.getString(0)), columns(upgraded, tables.getString(0)));
		tables.close();
		fresh.close();
		upgraded.close();
	}

	// --- steps

	private static Set<String> columns(SQLiteDatabase db, String table) {
		Set<String> names = new TreeSet<>();
		Cursor c = db.rawQuery("pragma table_info(" + table + ")", null);
		while (c.moveToNext())
			names.add(c.getString(1));
		c.close();
		return names;
	}

	/** Activates the area (as its settings do), opens its page from the side menu and its list with the list button */
	private void openList(Object[] area) throws Exception {
		// Activating the area through the application lets its page and its list button appear.
		application().setParamActive((EParameterClass) area[0], true);
		openFromMenu((EPageName) area[1]);
		// The list button can appear only after the page opens, so the wait covers both a missing
		// and a hidden button.
		waitFor(() -> activity.findViewById(R.id.B_mi_list) != null && activity.findViewById(R.id.B_mi_list).getVisibility() == View.VISIBLE);
		click(R.id.B_mi_list);
		waitForPage((Class<?>) area[2]);
		idle(100);
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.LV_list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A tap as the screen gives it: down and up at the point, in window coordinates */
	private void touch(View v, float x, float y) {
		int[] at = new int[2];
		// The decor view takes window coordinates, so the view's window offset is added to the
		// point inside it.
		v.getLocationInWindow(at);
		// Down and up share one timestamp, making a tap with no hold.
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + x, at[1] + y, 0));
		// Idling the main looper runs what the tap posted before the caller reads the toast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The chart's data sets as "label values..." (read from the stand-in's field: the app never reads the data back). */
	private static String series(LineChart chart) throws Exception {
		// LineChart keeps its data in a private field named data, which reflection reads directly;
		// Entry.getVal gives floats, hence values like 121.0.
		Field field = LineChart.class.getDeclaredField("data");
		field.setAccessible(true);
		LineData data = (LineData) field.get(chart);
		List<String> out = new ArrayList<>();
		for (LineDataSet set : data.getDataSets()) {
			StringBuilder s = new StringBuilder(set.getLabel());
			for (Entry e : set.getEntries())
				s.append(' ').append(e.getVal());
			out.add(s.toString());
		}
		return out.toString();
	}

	/** The splash and Home clean up once a process (static flags); a new process cleans up again */
	private static void newProcess() throws Exception {
		for (Class<?> page : new Class<?>[] { IntroFragment.class, HomeFragment.class }) {
			// Both pages keep a static oldRecordDeleted flag, so it is set with a null target.
			Field done = page.getDeclaredField("oldRecordDeleted");
			done.setAccessible(true);
			done.setBoolean(null, false);
		}
	}

	private static String date(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		// The fixed 07:00 time keeps each date in the dd/MM/yyyy HH:mm form the records use.
		return Utility.getStringFromCalendar(c, "dd/MM/yyyy") + " 07:00";
	}

	private static List<String> dates(List<? extends _BaseRecord> records) {
		List<String> out = new ArrayList<>();
		for (_BaseRecord r : records)
			out.add(r.getDateMis());
		return out;
	}

	private List<_BaseDataSource<?>> dataSources() {
		// The seven areas' data sources, in the order of AREAS; count sums their records for the
		// patient.
		return Arrays.asList(new PressureDataSource(activity), new GlycemiaDataSource(activity), new ECGDataSource(activity),
				new PulsoxDataSource(activity), new WeightDataSource(activity), new AbiDataSource(activity), new TrackingDataSource(activity));
	}

	private int count() {
		int n = 0;
		for (_BaseDataSource<?> ds : dataSources())
			n += ds.getAllRecords(PATIENT_MAIL).size();
		return n;
	}

	/** One measure of each area at the date, values growing with v, stored as the app stores it */
	private void storeAll(String date, boolean sent, int v) {
		Pressure p = new Pressure();
		// String concatenation gives v = 1 the values 121/81/61 and v = 2 the values 122/82/62; v
		// stays a single digit in these tests.
		p.setValueSist("12" + v);
		p.setValueDiast("8" + v);
		p.setValueFreq("6" + v);
		new PressureDataSource(activity).addRecord(record(p, date, sent, PressureMeasure::new));
		Glycemia g = new Glycemia();
		g.setValue("9" + v);
		g.setMed("Nessuna");
		g.setMeal("Digiuno");
		new GlycemiaDataSource(activity).addRecord(record(g, date, sent, GlycemiaMeasure::new));
		ECG e = new ECG();
		e.setValueFreq("7" + v);
		e.setPlotPoints("0,1,2,1,0");
		new ECGDataSource(activity).addRecord(record(e, date, sent, EcgMeasure::new));
		Pulsox o = new Pulsox();
		o.setValueSat("9" + v);
		o.setValueFreq("7" + v);
		o.setValuePi("");
		new PulsoxDataSource(activity).addRecord(record(o, date, sent, PulsoxMeasure::new));
		Weight w = new Weight();
		w.setValue("6" + v);
		w.setBmi("2" + v);
		new WeightDataSource(activity).addRecord(record(w, date, sent, WeightMeasure::new));
		Abi a = new Abi();
		a.setValueSistArm("13" + v);
		a.setValueDiastArm("8" + v);
		a.setValueFreqArm("7" + v);
		a.setValueSistLeg("14" + v);
		a.setValueDiastLeg("8" + v);
		a.setValueFreqLeg("7" + v);
		a.setValueAbi("1.0" + v);
		a.setValuePp("5" + v);
		a.setValueMap("10" + v);
		a.setValueVs("8" + v);
		// CO is 5.(5+v): 5.6 for v = 1 and 5.7 for v = 2.
		a.setValueCo("5." + (5 + v));
		new AbiDataSource(activity).addRecord(record(a, date, sent, AbiMeasure::new));
		Tracking t = new Tracking();
		t.setAsActivityRecord();
		t.setValueSteps(v + "000");
		t.setValueDist(String.valueOf(v));
		// v * 50 + 50 is added up before the empty string turns it into text: 100 for v = 1.
		t.setValueCal(v * 50 + 50 + "");
		// Rewrites the dd/MM/yyyy part as yyyy-MM-dd for the tracker's start and end day.
		String day = date.substring(6, 10) + "-" + date.substring(3, 5) + "-" + date.substring(0, 2);
		t.setValueStdate(day);
		t.setValueSttime("00:00");
		t.setValueEndate(day);
		t.setValueEntime("23:59");
		// insertOrUpdate instead of addRecord: the first test relies on a second activity record
		// for the same day updating this row.
		new TrackingDataSource(activity).insertOrUpdate(record(t, date, sent, TrackingMeasure::new));
	}

	/** The common fields as an area page fills them (RegisterMeasureBaseFragment.getRecord); a sent one has the portal's receipt date */
	private static <T extends _BaseRecord> T record(T r, String date, boolean sent, Function<T, Object> measure) {
		// The logged user's mail, type and credentials go into the record, so the lists show it
		// for the patient. The user data wraps the area's measure JSON under Misura.
		User u = application().getLoggedUser();
		r.setPatient(u.getEmail());
		r.setInstr("MAN");
		r.setDateMis(date);
		// Every date field gets the given date, so ordering and the day-limit cleanup depend only
		// on it.
		r.setDateSendReq(date);
		r.setLastNotify(date);
		r.setUserType(String.valueOf(u.getUsrtype()));
		r.setUserData(Utility.makeUserDataAndMeasureJson(u.getUserId(), u.getUserPw(), "Misura", u.getSelectedUnitIcode(),
				application().writeValueAsString(measure.apply(r))).toString());
		// Only a sent record gets a send date, which the lists show as the sent icon.
		if (sent)
			r.setDateSend(date);
		return r;
	}
}
