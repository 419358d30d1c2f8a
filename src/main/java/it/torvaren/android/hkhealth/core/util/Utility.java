/*
 * Static helpers that the rest of the app calls without shared state. Date text is parsed and
 * formatted with SimpleDateFormat in the Italian locale, switching between the display form and
 * the sortable stored form. Passwords and mail bodies pass through Base64, and payloads through
 * gzip plus Base64. Byte helpers give the device CRC and hex dumps. The mail and alarm helpers
 * hand work to the platform through Intents. Most helpers log failures and return a fallback
 * (null, the current time, empty text or a partial result) instead of throwing.
 */
package it.torvaren.android.hkhealth.core.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.interfaces.IMonitor;
import it.torvaren.android.hkhealth.core.util.sendservice.MeasureSend;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Funzioni di utilità: log, date, rete, json, compressione, crc e mail.
 */
public class Utility {

	private static final String TAG = "HKHealth";
	/** Forma delle date nel database: ordinabile come testo */
	private static final String ISO_FORMAT = "yyyy/MM/dd HH:mm";
	/**
	 * Display form of a date and time. datetimeToIso and datetimeFromIso convert between this form
	 * and ISO_FORMAT.
	 */
	private static final String DATETIME_FORMAT = "dd/MM/yyyy HH:mm";

	public static void writeLog(int level, String msg) {
		// String.valueOf turns a null message into the text "null", so the log call always gets a
		// string.
		Log.println(level, TAG, String.valueOf(msg));
	}

	public static boolean CheckInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager, or no active network, both count as offline.
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	// Date

	public static String getStringFromCalendar(Calendar cal, String format) {
		return new SimpleDateFormat(format, Locale.ITALY).format(cal.getTime());
	}

	/**
	 * Un testo che non si legge dà la data attuale.
	 */
	public static Calendar getCalFromString(String date, String format) {
		// Starts at the current time, so when parsing fails the caller still gets a usable
		// Calendar holding "now".
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(new SimpleDateFormat(format, Locale.ITALY).parse(date));
		} catch (ParseException | NullPointerException e) {
			writeLog(Log.WARN, "getCalFromString [" + date + "] " + e.getMessage());
		}
		return cal;
	}

	public static String getDateTimeString(String date, String time, String dateFormat) {
		// Joins date and time with a space and appends " HH:mm" to the caller's date format. With
		// dateFormat "dd-MM-yyyy", the text is read with "dd-MM-yyyy HH:mm" and returned in
		// DATETIME_FORMAT.
		return getDateTimeConverted(date + " " + time, dateFormat + " HH:mm", DATETIME_FORMAT);
	}

	public static String getDateTimeConverted(String dateTime, String inFormat, String outFormat) {
		// A null input and text that does not parse both give null, so callers must check the
		// result.
		if (dateTime == null)
			return null;
		try {
			return new SimpleDateFormat(outFormat, Locale.ITALY).format(new SimpleDateFormat(inFormat, Locale.ITALY).parse(dateTime));
		} catch (ParseException e) {
			writeLog(Log.WARN, "getDateTimeConverted [" + dateTime + "] " + e.getMessage());
			return null;
		}
	}

	public static String datetimeToIso(String dateTime) {
		return getDateTimeConverted(dateTime, DATETIME_FORMAT, ISO_FORMAT);
	}

	public static String datetimeFromIso(String isoDateTime) {
		return getDateTimeConverted(isoDateTime, ISO_FORMAT, DATETIME_FORMAT);
	}

	public static String isoDateTimeDaysAdd(String isoDateTime, int days) {
		// Text that does not parse makes getCalFromString fall back to now, so the result is then
		// now plus days.
		Calendar cal = getCalFromString(isoDateTime, ISO_FORMAT);
		// Calendar.add rolls months and years over, so adding 3 days to the 30th of a 31-day month
		// lands on the 2nd of the next month.
		cal.add(Calendar.DAY_OF_MONTH, days);
		return getStringFromCalendar(cal, ISO_FORMAT);
	}

	public static int getAge(String dob, String format) {
		Calendar birth = getCalFromString(dob, format);
		Calendar now = Calendar.getInstance();
		// Counts calendar years, then takes one off if this year's day-of-year has not yet reached
		// the birth day-of-year. Born on day 200, checked on day 100 thirty years later, this
		// gives 29.
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR))
			age--;
		return age;
	}

	/**
	 * Oggi è compreso tra start ed end, estremi inclusi.
	 */
	public static boolean isInPeriod(String start, String end, String format) {
		// yyyyMMdd has a fixed width with the most significant field first, so comparing the
		// strings orders the dates correctly.
		String today = getStringFromCalendar(Calendar.getInstance(), "yyyyMMdd");
		String s = getDateTimeConverted(start, format, "yyyyMMdd");
		String e = getDateTimeConverted(end, format, "yyyyMMdd");
		// If start or end does not parse, the conversion gives null and the result is false.
		return s != null && e != null && today.compareTo(s) >= 0 && today.compareTo(e) <= 0;
	}

	// Password

	public static String crypt(String text) {
		// Base64 of the UTF-8 bytes without line breaks; decrypt reverses it exactly.
		return text == null ? null : Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public static String decrypt(String text) {
		return text == null ? null : new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
	}

	// Json

	public static JSONObject makeUserDataJson(String userId, String pw, String unitIcode, boolean plainPw) {
		JSONObject json = new JSONObject();
		try {
			JSONObject userData = new JSONObject();
			userData.put("userId", userId);
			// plainPw true means pw is raw and is encoded here; false means pw is already in the
			// encoded form and goes in unchanged.
			userData.put("pw", plainPw ? crypt(pw) : pw);
			userData.put("unitIcode", unitIcode);
			json.put("userData", userData);
		} catch (JSONException e) {
			writeLog(Log.ERROR, "makeUserDataJson " + e.getMessage());
		}
		return json;
	}

	public static JSONObject makeUserDataAndMeasureJson(String userId, String pw, String dataKey, String unitIcode, String measureJson) {
		// Passes false, so pw must already be encoded. If measureJson does not parse, the error is
		// logged and the returned object holds only userData.
		JSONObject json = makeUserDataJson(userId, pw, unitIcode, false);
		try {
			json.put(dataKey, new JSONObject(measureJson));
		} catch (JSONException e) {
			writeLog(Log.ERROR, "makeUserDataAndMeasureJson " + e.getMessage());
		}
		return json;
	}

	// Compressione

	public static byte[] gzipCompress(String text) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The stream must close before toByteArray, because closing writes the gzip trailer. A
		// null text compresses as the empty string.
		try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
			gz.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			writeLog(Log.ERROR, "gzipCompress " + e.getMessage());
		}
		return bos.toByteArray();
	}

	public static String gzipDecompress(byte[] zipped) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (InputStream gz = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
			byte[] buf = new byte[1024];
			// Copies in 1 KB chunks until read signals the end. On an IOException, the text
			// decoded so far is returned.
			for (int n; (n = gz.read(buf)) > 0; )
				bos.write(buf, 0, n);
		} catch (IOException e) {
			writeLog(Log.ERROR, "gzipDecompress " + e.getMessage());
		}
		return new String(bos.toByteArray(), StandardCharsets.UTF_8);
	}

	public static String base64encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] base64decode(String text) {
		return Base64.decode(text, Base64.NO_WRAP);
	}

	// Byte

	/**
	 * CRC-8/MAXIM (polinomio 0x31 riflesso, valore iniziale 0) dei primi len byte.
	 */
	public static byte calcCRC8(byte[] data, int len) {
		// Each byte is XORed into the low bits, then eight right shifts follow, each XORing 0x8C
		// when a 1 bit falls out. For the single byte 0x01 the result is 0x5E.
		int crc = 0;
		for (int i = 0; i < len; i++) {
			crc ^= data[i] & 0xFF;
			for (int b = 0; b < 8; b++)
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
		}
		return (byte) crc;
	}

	public static int byteToUnsignedInt(byte b) {
		return b & 0xFF;
	}

	public static String byteToHex(byte b) {
		// Always two uppercase hex digits, so bytesToHex of {0x0A, (byte) 0xFF} gives "0AFF".
		return String.format("%02X", b & 0xFF);
	}

	public static String bytesToHex(byte[] data) {
		// len must not exceed the array length, or indexing throws.
		return bytesToHex(data, data.length);
	}

	public static String bytesToHex(byte[] data, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++)
			sb.append(byteToHex(data[i]));
		return sb.toString();
	}

	// Vista

	public static float getScaledFontSize(Context context, int dimenRes) {
		// Divides the pixel size by scaledDensity to get sp. For example, 24 px at a scaledDensity
		// of 1.5 gives 16.
		return context.getResources().getDimension(dimenRes) / context.getResources().getDisplayMetrics().scaledDensity;
	}

	public static void disableCopyAndPaste(EditText editText) {
		editText.setLongClickable(false);
		editText.setTextIsSelectable(false);
	}

	// Mail

	public static void sendMail(Context context, Uri attachment, IMonitor monitor) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		// The doctor's address is the receiver, and the patient's address, when there is one, goes
		// in CC.
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { monitor.getReceiver() });
		if (monitor.getPatientEmail() != null)
			intent.putExtra(Intent.EXTRA_CC, new String[] { monitor.getPatientEmail() });
		intent.putExtra(Intent.EXTRA_SUBJECT, monitor.getSubject());
		// When the monitor requires it, the body is sent Base64-encoded through crypt.
		intent.putExtra(Intent.EXTRA_TEXT, monitor.cryptRequired() ? crypt(monitor.getBody()) : monitor.getBody());
		if (attachment != null)
			intent.putExtra(Intent.EXTRA_STREAM, attachment);
		// NEW_TASK lets the chooser start from a non-Activity context. The chooser Intent is
		// flagged too, because it is the one that gets started.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_mail)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException e) {
			// With no app able to send mail, the user sees a toast and nothing is sent.
			Toast.makeText(context, R.string.mailclient_not_found, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Programma l'invio delle misure non inviate tra minutes minuti.
	 */
	public static void setAlarm(Context context, int minutes) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The request code and Intent are always the same, so each call yields the same
		// PendingIntent and replaces any alarm set before.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, MeasureSend.class), PendingIntent.FLAG_IMMUTABLE);
		// 60000L makes the product a long, so a large minutes value cannot overflow int
		// arithmetic.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + minutes * 60000L, pi);
	}
}
