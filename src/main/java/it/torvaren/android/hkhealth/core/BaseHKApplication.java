/*
 * Keeps app-wide state for the one Application instance. It holds the page, settings, instrument
 * and parameter-class registries that subclasses fill during onCreate, the logged user with a
 * per-user _Settings record, and a few preference strings. setUser, logout and setParamActive all
 * end in updateVisibility. That method syncs the area registry and page visibility and, once
 * setMainActivity has been called, rebuilds the activity's side menu. Portal methods only build a
 * JSON body and pass it to post, which runs the HTTP exchange on a pool thread and calls the
 * listener back on the main thread.
 */
package it.torvaren.android.hkhealth.core;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.conf.InstrumentsConf;
import it.torvaren.android.hkhealth.core.conf.PagesConf;
import it.torvaren.android.hkhealth.core.conf.ParameterClassConf;
import it.torvaren.android.hkhealth.core.conf.SettingsConf;
import it.torvaren.android.hkhealth.core.db._Settings;
import it.torvaren.android.hkhealth.core.db._SettingsDataSource;
import it.torvaren.android.hkhealth.core.enums.EModality;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.enums.EUserType;
import it.torvaren.android.hkhealth.core.interfaces.IHttpRequestResponseListener;
import it.torvaren.android.hkhealth.core.interfaces.IMainActivity;
import it.torvaren.android.hkhealth.core.model.Instrument;
import it.torvaren.android.hkhealth.core.model.Patient;
import it.torvaren.android.hkhealth.core.model.PatientList;
import it.torvaren.android.hkhealth.core.model.RegPatient;
import it.torvaren.android.hkhealth.core.model.User;
import it.torvaren.android.hkhealth.core.model.UserData;
import it.torvaren.android.hkhealth.core.model.ws.TextResult;
import it.torvaren.android.hkhealth.core.model.ws.WSResult;
import it.torvaren.android.hkhealth.core.util.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Applicazione base: configurazioni, utente collegato e sue impostazioni, preferenze e
 * richieste al portale web.
 */
public abstract class BaseHKApplication extends Application {

	/** Codice di errore applicativo per portale non raggiungibile o risposta non valida */
	public static final int ERR_PORTAL = 12;
	/**
	 * Returned unchanged by getDaysLimit; nothing else in this class reads it.
	 */
	private static final int DAYS_LIMIT = 365;
	/**
	 * Used as both the connect and the read timeout of each portal request, in milliseconds as
	 * HttpURLConnection takes them, so each phase may last up to 15 seconds.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * Keys in the private "hkhealth" preferences file. PREF_USER holds the remembered user as
	 * JSON. The others are plain strings read with an empty default, except the mail, which falls
	 * back to a string resource.
	 */
	private static final String PREF_PORTAL = "portal";
	private static final String PREF_USER = "user";
	private static final String PREF_INFO = "info";
	private static final String PREF_TOU = "tou";
	private static final String PREF_PHONE = "contact_phone";
	private static final String PREF_MAIL = "contact_mail";

	/**
	 * Assigned at the start of onCreate, so getInstance returns null before the Application has
	 * been created.
	 */
	private static BaseHKApplication instance;

	private PagesConf pagesConf;
	private SettingsConf settingsConf;
	private InstrumentsConf instrumentsConf;
	private ParameterClassConf parameterClassesConf;

	/**
	 * Null until setMainActivity; updateVisibility and setWsTestMode skip the activity callback
	 * while it is null.
	 */
	private IMainActivity mainActivity;
	private SharedPreferences prefs;
	private ObjectMapper mapper;
	private ExecutorService executor;
	private Handler mainHandler;
	/**
	 * Package-private so BaseMainActivity can call speak and stop on it; ttsCapable turns true
	 * only when the engine's asynchronous onInit reports SUCCESS.
	 */
	TextToSpeech tts;
	private boolean ttsCapable;

	private User user;
	/**
	 * The stored settings row of user. logout clears both together, and the getters and setters
	 * below treat a null settings as "no user logged in".
	 */
	private _Settings settings;
	/**
	 * Kept in memory only. logout clears selectedPatient, while regPatient, lastNews and
	 * barcodeRead survive it.
	 */
	private Patient selectedPatient;
	private RegPatient regPatient;
	private TextResult lastNews;
	private String barcodeRead = "";

	public static BaseHKApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		prefs = getSharedPreferences("hkhealth", MODE_PRIVATE);
		// Unknown JSON properties are ignored, so fields the model classes do not declare do not
		// make readJsonValue fail and return null.
		mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Each post gets a pooled thread, reused when idle, so several requests can run at once
		// with no ordering between them.
		executor = Executors.newCachedThreadPool();
		// Used by post to hand each result back to the UI thread.
		mainHandler = new Handler(Looper.getMainLooper());

		// The registries are created empty and then filled by the subclass hooks. This must happen
		// before the user is restored, because setUser calls updateVisibility, which iterates
		// parameterClassesConf and writes into pagesConf.
		pagesConf = new PagesConf();
		settingsConf = new SettingsConf();
		instrumentsConf = new InstrumentsConf();
		parameterClassesConf = new ParameterClassConf();
		initPagesConf();
		initSettingsConf();
		initInstrumentsConf();
		initParameterClassesConf();

		// The engine starts asynchronously, and until onInit runs ttsCapable stays false, so
		// speakText in the activity is skipped.
		tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				ttsCapable = status == TextToSpeech.SUCCESS;
			}
		});

		// Utente ricordato dall'ultimo accesso
		User saved = readJsonValue(prefs.getString(PREF_USER, null), User.class);
		// readJsonValue gives null both when no user was saved and when the stored JSON cannot be
		// parsed, so either case starts logged out. A restored user is written back with
		// save=true, and since no activity is attached yet only the registries are updated.
		if (saved != null)
			setUser(saved, true);
	}

	/** 0 debug, 1 test, 2 produzione */
	public abstract int getStatus();

	/**
	 * The four hooks are called once from onCreate in the order pages, settings, instruments,
	 * parameter classes, each on a freshly created empty registry.
	 */
	protected abstract void initPagesConf();

	protected abstract void initSettingsConf();

	protected abstract void initInstrumentsConf();

	protected abstract void initParameterClassesConf();

	public PagesConf getPagesConf() {
		return pagesConf;
	}

	public SettingsConf getSettingsConf() {
		return settingsConf;
	}

	public InstrumentsConf getInstrumentsConf() {
		return instrumentsConf;
	}

	public ParameterClassConf getParameterClassesConf() {
		return parameterClassesConf;
	}

	public void setMainActivity(IMainActivity mainActivity) {
		// The current login state is pushed at once, so an activity attached after onCreate
		// restored a user still builds the right menu; the argument must not be null.
		this.mainActivity = mainActivity;
		mainActivity.initVisibility(user != null, getUserType());
	}

	public void setWsTestMode(boolean wsTestMode) {
		// With no activity attached the flag is dropped, not kept for later.
		if (mainActivity != null)
			mainActivity.setWsTestMode(wsTestMode);
	}

	// Utente

	public User getLoggedUser() {
		return user;
	}

	/**
	 * Imposta l'utente collegato e ne carica le impostazioni; save lo ricorda ai prossimi avvii.
	 * @return true al primo accesso di quell'utente
	 */
	public boolean setUser(User user, boolean save) {
		// user must not be null, since its id is read below. save=false also removes any
		// previously remembered user, so a login without "remember" replaces an earlier remembered
		// one.
		this.user = user;
		if (save)
			prefs.edit().putString(PREF_USER, writeValueAsString(user)).apply();
		else
			prefs.edit().remove(PREF_USER).apply();

		// A null from getUserRecords is taken as the user's first login. In that case a new
		// _Settings for the id is stored, and the record returned by updateRecord becomes
		// settings.
		_SettingsDataSource ds = new _SettingsDataSource(this);
		settings = ds.getUserRecords(user.getUserId());
		boolean firstLogin = settings == null;
		if (firstLogin)
			settings = ds.updateRecord(new _Settings(user.getUserId()));

		updateVisibility();
		return firstLogin;
	}

	/** Esce dall'utente collegato (pagina LOGOUT) */
	void logout() {
		// Package-private and called by BaseMainActivity when the LOGOUT page is requested. With
		// settings null, updateVisibility marks every area inactive and hides its page.
		user = null;
		settings = null;
		selectedPatient = null;
		prefs.edit().remove(PREF_USER).apply();
		updateVisibility();
	}

	private EUserType getUserType() {
		// Maps the numeric usrtype by EUserType declaration order, so the portal's value must
		// match the enum's ordinals; null when nobody is logged in.
		return user == null ? null : EUserType.values()[user.getUsrtype()];
	}

	/** Allinea aree attive, visibilità delle pagine e menu laterale */
	private void updateVisibility() {
		// Page visibility is set before the activity is called, because initVisibility builds the
		// side menu from those flags; with no settings every area ends inactive and hidden.
		for (EParameterClass pc : parameterClassesConf.keySet()) {
			boolean active = settings != null && settings.isParamActive(pc);
			parameterClassesConf.setActiveState(pc, active);
			pagesConf.setVisible(parameterClassesConf.getPageName(pc), active);
		}
		if (mainActivity != null)
			mainActivity.initVisibility(user != null, getUserType());
	}

	public EModality getModality() {
		if (user == null)
			return EModality.UNDEF;
		// Only the PATIENT ordinal gives PATIENT mode, and any other usrtype maps to PHYSICIAN;
		// UNDEF appears only with no user.
		return user.getUsrtype() == EUserType.PATIENT.ordinal() ? EModality.PATIENT : EModality.PHYSICIAN;
	}

	public UserData getUserData() {
		// With no user, a new empty UserData is returned that is not linked to any record, so
		// changes to it are not stored.
		return settings == null ? new UserData() : settings.getUserData();
	}

	public void setUserData(UserData userData) {
		if (settings != null) {
			settings.setUserData(userData);
			saveSettings();
		}
	}

	public Patient getSelectedPatient() {
		return selectedPatient;
	}

	public void setSelectedPatient(Patient selectedPatient) {
		this.selectedPatient = selectedPatient;
	}

	/** L'ultima lista pazienti ricevuta, o null */
	public PatientList getPatientList() {
		// The list is kept as a JSON string in settings and re-parsed on every call, so each call
		// returns a new object. The result is null when nothing was stored or the text cannot be
		// read.
		return settings == null ? null : readJsonValue(settings.getPatientList(), PatientList.class);
	}

	public void setPatientList(PatientList patientList) {
		if (settings != null) {
			settings.setPatientList(writeValueAsString(patientList));
			saveSettings();
		}
	}

	public RegPatient getRegPatient() {
		return regPatient;
	}

	public void setRegPatient(RegPatient regPatient) {
		this.regPatient = regPatient;
	}

	private void saveSettings() {
		// settings is replaced only by a non-null result, so after a failed write the in-memory
		// copy, already changed by the caller, is kept.
		_Settings saved = new _SettingsDataSource(this).updateRecord(settings);
		if (saved != null)
			settings = saved;
	}

	// Aree e strumenti

	public boolean isParamActive(EParameterClass paramClass) {
		return settings != null && settings.isParamActive(paramClass);
	}

	public void setParamActive(EParameterClass paramClass, boolean active) {
		if (settings != null) {
			settings.setParamActive(paramClass, active);
			saveSettings();
			// Called after saving so the area's page and the side menu follow the new flag at
			// once.
			updateVisibility();
		}
	}

	public boolean almostOneActive() {
		// True as soon as one configured area is active; false with no user, since isParamActive
		// then answers false for all.
		for (EParameterClass pc : parameterClassesConf.keySet())
			if (isParamActive(pc))
				return true;
		return false;
	}

	/** L'unica area attiva, o null se sono nessuna o più di una */
	public EParameterClass getUniqueActive() {
		// Returns early on the second active area. With areas A and C active the result is null on
		// reaching C, and with only B active it is B.
		EParameterClass unique = null;
		for (EParameterClass pc : parameterClassesConf.keySet()) {
			if (isParamActive(pc)) {
				if (unique != null)
					return null;
				unique = pc;
			}
		}
		return unique;
	}

	public EPageName getPagenameFromParamClass(EParameterClass paramClass) {
		return parameterClassesConf.getPageName(paramClass);
	}

	public EPageName getPageNameFromInstrCode(String internalCode) {
		return instrumentsConf.getPageNameFromInstrCode(internalCode);
	}

	public boolean getPageVisibility(EPageName pageName) {
		return pagesConf.isVisible(pageName);
	}

	public List<Instrument> getInstrumentForType(EParameterClass paramClass) {
		return instrumentsConf.getInstrumentForType(paramClass);
	}

	/**
	 * Codice dello strumento scelto per l'area: "none" (inserimento manuale) se non ne è stato
	 * scelto nessuno.
	 */
	public String getInstrumentCode(EParameterClass paramClass) {
		String code = settings == null ? null : settings.getInstrumentCode(paramClass);
		// Both a missing and an empty code become "none", so callers never get null or an empty
		// string.
		return code == null || code.length() == 0 ? "none" : code;
	}

	public void setInstrumentCode(EParameterClass paramClass, String code) {
		if (settings != null) {
			settings.setInstrumentCode(paramClass, code);
			saveSettings();
		}
	}

	public String getBg5Code() {
		// Empty string while no user is logged in; the same holds for getBg1Code.
		return settings == null ? "" : settings.getInstrGlycBG5code();
	}

	public void setBg5Code(String code) {
		if (settings != null) {
			settings.setInstrGlycBG5code(code);
			saveSettings();
		}
	}

	public String getBg1Code() {
		return settings == null ? "" : settings.getInstrGlycBG1code();
	}

	public void setBg1Code(String code) {
		if (settings != null) {
			settings.setInstrGlycBG1code(code);
			saveSettings();
		}
	}

	// Altre impostazioni

	public boolean isVoiceActive() {
		return settings != null && settings.isVoiceActive();
	}

	public void setVoiceActive(boolean voiceActive) {
		if (settings != null) {
			settings.setVoiceActive(voiceActive);
			saveSettings();
		}
	}

	public boolean isTTScapable() {
		return ttsCapable;
	}

	public String getLastNewRead() {
		// The fallback "0" is a string, matching the type stored in settings.
		return settings == null ? "0" : settings.getLastNewRead();
	}

	public void setLastNewRead(String lastNewRead) {
		if (settings != null) {
			settings.setLastNewRead(lastNewRead);
			saveSettings();
		}
	}

	public TextResult getLastNews() {
		return lastNews;
	}

	public void setLastNews(TextResult lastNews) {
		this.lastNews = lastNews;
	}

	public int getDaysLimit() {
		return DAYS_LIMIT;
	}

	public String getBarcodeRead() {
		return barcodeRead;
	}

	public void setBarcodeRead(String barcodeRead) {
		this.barcodeRead = barcodeRead;
	}

	public String getPortalAddress() {
		// Read by post on each call, so a changed address applies to requests made afterwards.
		return prefs.getString(PREF_PORTAL, "");
	}

	public void setPortalAddress(String address) {
		prefs.edit().putString(PREF_PORTAL, address).apply();
	}

	public String getInfoTxt() {
		return prefs.getString(PREF_INFO, "");
	}

	public void setInfoTxt(String text) {
		prefs.edit().putString(PREF_INFO, text).apply();
	}

	public String getTouTxt() {
		return prefs.getString(PREF_TOU, "");
	}

	public void setTouTxt(String text) {
		prefs.edit().putString(PREF_TOU, text).apply();
	}

	public String getContactPhone() {
		return prefs.getString(PREF_PHONE, "");
	}

	public void setContactPhone(String phone) {
		prefs.edit().putString(PREF_PHONE, phone).apply();
	}

	public String getContactMail() {
		// Falls back to the hk_mail_address string resource until a mail has been stored.
		return prefs.getString(PREF_MAIL, getString(R.string.hk_mail_address));
	}

	public void setContactMail(String mail) {
		prefs.edit().putString(PREF_MAIL, mail).apply();
	}

	// Dispositivo

	public boolean isTablet() {
		// Keeps only the screen-size bits of screenLayout. The size constants grow with size, so
		// LARGE and XLARGE count as tablet while SMALL and NORMAL do not.
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public boolean isBLEcapable() {
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	public boolean isCameraOK() {
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
	}

	public int getScreenWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	public String getVersion() {
		try {
			// Application name plus versionName; if the package lookup fails, only the name is
			// returned.
			return getString(R.string.app_name) + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return getString(R.string.app_name);
		}
	}

	// Json

	/** @return null se il testo manca o non si legge */
	public <T> T readJsonValue(String json, Class<T> valueType) {
		// Turns the class into a JavaType and delegates, so both overloads share the empty-input
		// and error handling.
		return readJsonValue(json, mapper.getTypeFactory().constructType(valueType));
	}

	public <T> T readJsonValue(String json, JavaType valueType) {
		// null or "" returns null without parsing. Any parse error is logged and also gives null,
		// so callers cannot tell unreadable JSON from absent JSON.
		if (json == null || json.length() == 0)
			return null;
		try {
			return mapper.readValue(json, valueType);
		} catch (Exception e) {
			Utility.writeLog(Log.ERROR, "readJsonValue " + e.getMessage());
			return null;
		}
	}

	public String writeValueAsString(Object value) {
		try {
			// Any serialization error is logged and null is returned instead of throwing.
			return mapper.writeValueAsString(value);
		} catch (Exception e) {
			Utility.writeLog(Log.ERROR, "writeValueAsString " + e.getMessage());
			return null;
		}
	}

	// Richieste al portale

	public void getTextHttpRequest(IHttpRequestResponseListener listener, String tag, String type) {
		// Request methods only build the body; post adds the path to the portal address and
		// delivers the reply.
		post("/GetText", json("type", type).toString(), listener, tag);
	}

	public void getUserInfoHttpRequest(IHttpRequestResponseListener listener, String tag, String userId, String password) {
		// Credentials go in the body under the keys "userId" and "pw".
		post("/GetUserInfo", json("userId", userId, "pw", password).toString(), listener, tag);
	}

	public void getPatientsHttpRequest(IHttpRequestResponseListener listener, String tag, String userId, String password, String unitIcode) {
		post("/GetPatients", json("userId", userId, "pw", password, "unitIcode", unitIcode).toString(), listener, tag);
	}

	public void regNewPatientHttpRequest(IHttpRequestResponseListener listener, String tag, RegPatient regPatient) {
		post("/RegPatient", writeValueAsString(regPatient), listener, tag);
	}

	public void regNewPatientPhysicianHttpRequest(IHttpRequestResponseListener listener, String tag, RegPatient regPatient) {
		post("/RegPatientPhysician", writeValueAsString(regPatient), listener, tag);
	}

	public void setTrackerUserDara(IHttpRequestResponseListener listener, String tag, User user, String heightCm, String weightKg, String stepsTarget, String activityLevel) {
		// The base body comes from Utility.makeUserDataJson with the user's stored id, password
		// and unit. The four values are added as strings, and a JSONException is only logged, so
		// the request is still sent with whatever was added.
		JSONObject body = Utility.makeUserDataJson(user.getUserId(), user.getUserPw(), user.getSelectedUnitIcode(), false);
		try {
			body.put("height", heightCm).put("weight", weightKg).put("stepsTarget", stepsTarget).put("activityLevel", activityLevel);
		} catch (JSONException e) {
			Utility.writeLog(Log.ERROR, "setTrackerUserDara " + e.getMessage());
		}
		post("/SetTrackerUserData", body.toString(), listener, tag);
	}

	public void regMeasureHttpRequest(String servicePath, IHttpRequestResponseListener listener, String tag, String json) throws JSONException {
		// Parsing and re-serializing means malformed input throws JSONException to the caller
		// before anything is queued, while valid input is sent in compact form.
		post(servicePath, new JSONObject(json).toString(), listener, tag);
	}

	private static JSONObject json(String... keyValues) {
		JSONObject json = new JSONObject();
		try {
			// keyValues is read as key/value pairs and must hold an even number of items:
			// json("userId", "a", "pw", "b") gives {"userId":"a","pw":"b"}. A null value leaves
			// its key out, since JSONObject.put removes the key for null.
			for (int i = 0; i < keyValues.length; i += 2)
				json.put(keyValues[i], keyValues[i + 1]);
		} catch (JSONException e) {
			Utility.writeLog(Log.ERROR, "json " + e.getMessage());
		}
		return json;
	}

	/**
	 * Invia body in POST al percorso del portale in un thread separato; la risposta arriva al
	 * listener sul thread principale.
	 */
	private void post(final String path, final String body, final IHttpRequestResponseListener listener, final String tag) {
		// The address is read on the calling thread when the request is queued, not when it runs.
		final String address = getPortalAddress();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				WSResult result = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL("http://" + address + path).openConnection();
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
					OutputStream os = conn.getOutputStream();
					os.write(body.getBytes(StandardCharsets.UTF_8));
					os.close();
					// The "\A" delimiter makes next() return the whole stream as one token; an
					// empty body leaves answer as "", which then fails JSON parsing.
					Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
					String answer = scanner.hasNext() ? scanner.next() : "";
					scanner.close();
					conn.disconnect();

					// The reply must be a JSON object with an integer c_err. err_msg is optional
					// and optString gives "" when it is missing. result is passed on as an object
					// or as an array according to its type, and the other slot is null.
					JSONObject json = new JSONObject(answer);
					Object res = json.opt("result");
					result = new WSResult(json.getInt("c_err"), json.optString("err_msg"),
							res instanceof JSONObject ? (JSONObject) res : null,
							res instanceof JSONArray ? (JSONArray) res : null);
				} catch (Exception e) {
					// Every failure leaves result null: connect, timeout, HTTP error status
					// (getInputStream throws on it), missing c_err or non-JSON text.
					Utility.writeLog(Log.ERROR, "post " + path + ": " + e);
				}

				final WSResult wsResult = result;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Each request gets exactly one callback on the main thread. A portal
						// reply with a non-zero c_err still goes to onResponse, and only transport
						// or parsing failures give ERR_PORTAL.
						if (wsResult != null)
							listener.onResponse(tag, wsResult);
						else
							listener.onErrorResponse(tag, ERR_PORTAL);
					}
				});
			}
		});
	}
}
