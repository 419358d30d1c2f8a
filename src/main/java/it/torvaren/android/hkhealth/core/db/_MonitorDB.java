/*
 * Defines the SQLite schema of a local store of health readings (glycemia, pressure, weight,
 * thyroid, ECG, tracking, pulse oximetry, ABI) plus one settings table, and brings older database
 * files up to it. Table and column names are public constants, so query code elsewhere can build
 * its SQL from them; every reading table shares the patient, date_mis, date_send_req, date_send,
 * user_data, user_type and last_notify columns. A new file gets the nine full CREATE statements in
 * onCreate. An older file runs, through onUpgrade, each updateToN step above its stored version in
 * ascending order: some steps create tables in an earlier shape and later steps add columns with
 * ALTER TABLE, while three steps also rewrite row values with cursor loops. The create strings and
 * the chain of steps must therefore end up with the same set of columns.
 */
package it.torvaren.android.hkhealth.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.torvaren.android.hkhealth.core.util.Utility;

/**
 * All schema knowledge lives in static strings. A column change has to be made in three places:
 * the name constant, the matching DATABASE_CREATE string, and a new updateToN step with its branch
 * in onUpgrade.
 */
public class _MonitorDB extends SQLiteOpenHelper {

	/**
	 * File name handed to SQLiteOpenHelper. Changing it makes the helper open a different, empty
	 * file and run onCreate, leaving the existing data in the old file.
	 */
	private static final String DATABASE_NAME = "monitor.db";
	/**
	 * Must match the highest updateToN step. Raising it to 16 without an if(oldVersion < 16)
	 * branch gives new installs the new columns from the create strings, but leaves existing files
	 * without them.
	 */
	private static final int DATABASE_VERSION = 15;
	
	/**
	 * Changing one of these values renames nothing inside existing files. It only points all code
	 * that uses the constant at a table name the file may not contain.
	 */
	public static final String TABLE_SETTINGS = "user_settings";
	public static final String TABLE_GLYC = "glycemia";
	public static final String TABLE_PRESS = "pressure";
	public static final String TABLE_WEIGHT = "weight";
	public static final String TABLE_THYR = "thyroid";
	public static final String TABLE_ECG = "ecg";
	public static final String TABLE_TRACK = "tracking";
	public static final String TABLE_PULSOX = "pulsox";
	public static final String TABLE_ABI = "abi";
	
	/**
	 * Autoincrement integer key of every table here; the row-rewriting helpers below use it to
	 * target exactly one row per update.
	 */
	public static final String _ID = "_id";
	public static final String _PATIENT = "patient";				//GLYC, ECG, PRESS, THYRO, WEIGHT, TRACKING, PULSOX, ABI
	public static final String _DATEMIS = "date_mis";				//GLYC, ECG, PRESS, THYRO, WEIGHT, TRACKING, PULSOX, ABI
	public static final String _INSTR = "instr";					//GLYC, ECG, PRESS, WEIGHT, TRACKING, PULSOX, ABI
	public static final String _USERDATA = "user_data";				//GLYC, ECG, PRESS, THYRO, WEIGHT, TRACKING, PULSOX, ABI
	public static final String _USERTYPE = "user_type";				//GLYC, ECG, PRESS, THYRO, WEIGHT, TRACKING, PULSOX, ABI
	public static final String _DATESEND = "date_send";				//GLYC, ECG, PRESS, THYRO, WEIGHT, TRACKING, PULSOX, ABI
	public static final String _DATESENDREQ = "date_send_req";		//GLYC, ECG, PRESS, THYRO, WEIGHT, TRACKING, PULSOX, ABI
	public static final String _LASTNOTIFY = "last_notify";			//GLYC, ECG, PRESS, THYRO, WEIGHT, TRACKING, PULSOX, ABI
	

	/**
	 * Columns of the settings table. In a new file none of them has a default, so an insert must
	 * supply every one; in upgraded files only the columns added by ALTER TABLE carry defaults.
	 */
	public static final String SETTINGS_USER_ID = "user_id";
	public static final String SETTINGS_GLYC_ACTIVE = "glyc_active";
	public static final String SETTINGS_PRESS_ACTIVE = "press_active";
	public static final String SETTINGS_WEIGHT_ACTIVE = "weight_active";
	public static final String SETTINGS_THYR_ACTIVE = "thyr_active";
	public static final String SETTINGS_ECG_ACTIVE = "ecg_active";
	public static final String SETTINGS_TRACK_ACTIVE = "track_active";
	public static final String SETTINGS_PULSOX_ACTIVE = "pulsox_active";
	public static final String SETTINGS_ABI_ACTIVE = "abi_active";
	public static final String SETTINGS_INSTR_GLYC_BG5CODE = "instr_gyc_bg5c";
	public static final String SETTINGS_INSTR_GLYC_BG1CODE = "instr_gyc_bg1c";
	public static final String SETTINGS_INSTR_GLYC = "instr_glyc";
	public static final String SETTINGS_INSTR_PRESS = "instr_press";
	public static final String SETTINGS_INSTR_ECG = "instr_ecg";
	public static final String SETTINGS_INSTR_TRACK = "instr_track";
	public static final String SETTINGS_INSTR_PULSOX = "instr_pulsox";
	public static final String SETTINGS_INSTR_WEIGHT = "instr_weight";
	public static final String SETTINGS_INSTR_ABI = "instr_abi";
	public static final String SETTINGS_PATIENT_LIST = "patient_list";
	public static final String SETTINGS_LAST_NEW_READ = "last_new";
	public static final String SETTINGS_VOICE = "VOICE";
	public static final String SETTINGS_USERDATA_HEIGHT = "userdata_height";
	public static final String SETTINGS_USERDATA_WEIGHT = "userdata_weight";
	public static final String SETTINGS_USERDATA_ACTIVITY_LEVEL = "userdata_act_lev";
	public static final String SETTINGS_USERDATA_STEPS_TARGET = "userdata_st_targ";

	/**
	 * GLYC_VALUE and WEIGHT_VALUE both map to value, and the pressure, ECG and pulse oximetry
	 * _FREQ constants all map to value_freq. They do not clash because each lives in its own
	 * table.
	 */
	public static final String GLYC_VALUE = "value";
	public static final String GLYC_MED = "medicine";
	public static final String GLYC_MEAL = "meal";
	
	public static final String PRESS_VALUE_SIST = "value_sist";
	public static final String PRESS_VALUE_DIAST = "value_diast";
	public static final String PRESS_VALUE_FREQ = "value_freq";
	
	public static final String WEIGHT_VALUE = "value";
	public static final String WEIGHT_BMI = "bmi";
		
	public static final String THYR_VALUE_FT4 = "value_ft4";
	public static final String THYR_MU_FT4 = "mu_ft4";
	public static final String THYR_VALUE_ATPO = "value_atpo";
	public static final String THYR_MU_ATPO = "mu_atpo";
	public static final String THYR_VALUE_TSH = "value_tsh";
	public static final String THYR_MU_TSH = "mu_tsh";
	public static final String THYR_NOTE= "note";
	
	public static final String ECG_VALUE_FREQ = "value_freq";
	public static final String ECG_PLOT_POINTS = "plot_points";
	
	public static final String TRACK_VALUE_TYPE = "value_type";	
	public static final String TRACK_VALUE_STEPS = "value_steps";			
	public static final String TRACK_VALUE_CAL = "value_cal";				
	public static final String TRACK_VALUE_DIST = "value_dist";			
	public static final String TRACK_VALUE_SLTIM = "value_sltim";			
	public static final String TRACK_VALUE_SLEFF = "value_sleff";						
	public static final String TRACK_VALUE_NA = "value_na";			
	public static final String TRACK_VALUE_SDJ = "value_sdj";			
	public static final String TRACK_VALUE_STDATE = "value_stdate";			
	public static final String TRACK_VALUE_STTIME = "value_sttime";			
	public static final String TRACK_VALUE_ENDATE = "value_endate";			
	public static final String TRACK_VALUE_ENTIME = "value_entime";			

	public static final String PULSOX_VALUE_FREQ = "value_freq";
	public static final String PULSOX_VALUE_SAT = "value_sat";
	public static final String PULSOX_VALUE_PI = "value_pi";

	public static final String ABI_VALUE_SIST_ARM = "value_sist_arm";
	public static final String ABI_VALUE_DIAST_ARM = "value_diast_arm";
	public static final String ABI_VALUE_FREQ_ARM = "value_freq_arm";
	public static final String ABI_VALUE_SIST_LEG = "value_sist_leg";
	public static final String ABI_VALUE_DIAST_LEG = "value_diast_leg";
	public static final String ABI_VALUE_FREQ_LEG = "value_freq_leg";
	public static final String ABI_VALUE_ABI= "value_abi";
	public static final String ABI_VALUE_PP= "value_pp";
	public static final String ABI_VALUE_MAP= "value_map";
	public static final String ABI_VALUE_VS= "value_vs";
	public static final String ABI_VALUE_CO= "value_co";
	
	/**
	 * Used only for a new file. Upgraded files build the same columns through updateTo10 to
	 * updateTo14, but ALTER TABLE appends at the end, so column order differs: code reading this
	 * table should find columns by name, not by position.
	 */
	private static final String DATABASE_CREATE_SETTINGS = "create table " + TABLE_SETTINGS + 
		 	"(" + 
		 	_ID + " integer primary key autoincrement, " +
		 	SETTINGS_USER_ID + " text not null, " +
		 	SETTINGS_GLYC_ACTIVE + " integer not null, " +
		 	SETTINGS_PRESS_ACTIVE + " integer not null, " +
		 	SETTINGS_WEIGHT_ACTIVE + " integer not null, " +
		 	SETTINGS_THYR_ACTIVE + " integer not null, " +
		 	SETTINGS_ECG_ACTIVE + " integer not null, " +
		 	SETTINGS_TRACK_ACTIVE + " integer not null, " +
		 	SETTINGS_PULSOX_ACTIVE + " integer not null, " +
		 	SETTINGS_ABI_ACTIVE + " integer not null, " +
		 	SETTINGS_INSTR_GLYC + " text not null, " +						//INSTR
		 	SETTINGS_INSTR_GLYC_BG5CODE + " text not null, " +				//INSTR
		 	SETTINGS_INSTR_GLYC_BG1CODE + " text not null, " +				//INSTR
		 	SETTINGS_INSTR_PRESS + " text not null, " +						//INSTR
		 	SETTINGS_INSTR_ECG + " text not null, " +						//INSTR
		 	SETTINGS_INSTR_TRACK + " text not null, " +						//INSTR
		 	SETTINGS_INSTR_PULSOX + " text not null, " +					//INSTR
		 	SETTINGS_INSTR_WEIGHT + " text not null, " +					//INSTR
		 	SETTINGS_INSTR_ABI + " text not null, " +						//INSTR
		 	SETTINGS_PATIENT_LIST + " text not null, " +							
		 	SETTINGS_LAST_NEW_READ + " text not null, " +							
		 	SETTINGS_VOICE + " integer not null, " +
		 	SETTINGS_USERDATA_HEIGHT + " text not null, " +
		 	SETTINGS_USERDATA_WEIGHT + " text not null, " +					
		 	SETTINGS_USERDATA_ACTIVITY_LEVEL + " int not null, " +			
		 	SETTINGS_USERDATA_STEPS_TARGET + " text not null);";			

	/**
	 * medicine, meal, last_notify and date_send are the only nullable columns, and every value,
	 * numbers and dates included, is stored as text. Glycemia is the only table no upgrade step
	 * creates, so it must already exist in a file at version 1.
	 */
	private static final String DATABASE_CREATE_GLYC = "create table " + TABLE_GLYC + 
	 	"(" + 
	 	_ID + " integer primary key autoincrement, " +
	 	_PATIENT + " text not null, " +
	 	_DATEMIS + " text not null, " +
	 	GLYC_VALUE + " text not null, " +
	 	GLYC_MED + " text, " +
	 	GLYC_MEAL + " text, " +
	 	_INSTR + " text not null, " +						//INSTR
	 	_DATESENDREQ + " text not null, " +					
	 	_USERDATA + " text not null, " +
	 	_USERTYPE + " text not null, " +	
	 	_LASTNOTIFY + " text, " + 
	 	_DATESEND + " text ); ";					
	
	private static final String DATABASE_CREATE_PRESS = "create table " + TABLE_PRESS + 
	 	"(" + 
	 	_ID + " integer primary key autoincrement, " +
	 	_PATIENT + " text not null, " +
	 	_DATEMIS + " text not null, " +
	 	PRESS_VALUE_SIST + " text not null, " +
	 	PRESS_VALUE_DIAST + " text not null, " +
	 	PRESS_VALUE_FREQ + " text not null, " +
	 	_INSTR + " text not null, " +
	 	_DATESENDREQ + " text not null, " +
	 	_USERDATA + " text not null, " +
	 	_USERTYPE + " text not null, " +
	 	_LASTNOTIFY + " text, " + 
	 	_DATESEND + " text);";
	
	private static final String DATABASE_CREATE_WEIGHT = "create table " + TABLE_WEIGHT + 
	 	"(" + 
	 	_ID + " integer primary key autoincrement, " +
	 	_PATIENT + " text not null, " +
	 	_DATEMIS + " text not null, " +
	 	WEIGHT_VALUE + " text not null, " +
	 	WEIGHT_BMI + " text not null, " +
	 	_INSTR + " text not null, " +
	 	_DATESENDREQ + " text not null, " +
	 	_USERDATA + " text not null, " +
	 	_USERTYPE + " text not null, " +
	 	_LASTNOTIFY + " text, " + 
	 	_DATESEND + " text);";
	
	/**
	 * Unlike the other reading tables, thyroid has no instr column, so a query that selects _INSTR
	 * from every table fails on this one. updateTo12 also runs this string, so editing it changes
	 * what files upgraded from below 12 get.
	 */
	private static final String DATABASE_CREATE_THYR = "create table " + TABLE_THYR + 
	 	"(" + 
	 	_ID + " integer primary key autoincrement, " +
	 	_PATIENT + " text not null, " +						 
	 	THYR_VALUE_FT4 + " text not null, " +
	 	THYR_MU_FT4 + " text not null, " +
	 	THYR_VALUE_ATPO + " text not null, " +
	 	THYR_MU_ATPO + " text not null, " +
	 	THYR_VALUE_TSH + " text not null, " +
	 	THYR_MU_TSH + " text not null, " +
	 	THYR_NOTE + " text, " +
	 	_DATEMIS + " text not null, " +
	 	_DATESENDREQ + " text not null, " +
	 	_USERDATA + " text not null, " +
	 	_USERTYPE + " text not null, " +
	 	_LASTNOTIFY + " text, " + 
	 	_DATESEND + " text);"; 
	
	private static final String DATABASE_CREATE_ECG = "create table " + TABLE_ECG + 
	 	"(" + 
	 	_ID + " integer primary key autoincrement, " +
	 	_PATIENT + " text not null, " +
	 	_DATEMIS + " text not null, " +
	 	ECG_VALUE_FREQ + " text not null, " +
	 	ECG_PLOT_POINTS + " text not null, " +
	 	_INSTR + " text not null, " +
	 	_DATESENDREQ + " text not null, " +
	 	_USERDATA + " text not null, " +
	 	_USERTYPE + " text not null, " +
	 	_LASTNOTIFY + " text, " + 
	 	_DATESEND + " text);"; 
	
	/**
	 * Upgraded files reach this column set through updateTo8, updateTo10 and updateTo15, with the
	 * five columns of updateTo15 placed last.
	 */
	private static final String DATABASE_CREATE_TRACKING = "create table " + TABLE_TRACK + 
	 	"(" + 
	 	_ID + " integer primary key autoincrement, " +
	 	_PATIENT + " text not null, " +
	 	_DATEMIS + " text not null, " +	
	 	TRACK_VALUE_TYPE + " text not null, " +
	 	TRACK_VALUE_STEPS + " text not null, " +
	 	TRACK_VALUE_CAL + " text not null, " +
	 	TRACK_VALUE_DIST + " text not null, " +
	 	TRACK_VALUE_SLTIM + " text not null, " +
	 	TRACK_VALUE_SLEFF + " text not null, " +
	 	TRACK_VALUE_NA + " text not null, " +
	 	TRACK_VALUE_SDJ + " text not null, " +
	 	TRACK_VALUE_STDATE + " text not null, " +
	 	TRACK_VALUE_STTIME + " text not null, " +
	 	TRACK_VALUE_ENDATE + " text not null, " +
	 	TRACK_VALUE_ENTIME + " text not null, " +
	 	_INSTR + " text not null, " +
	 	_DATESENDREQ + " text not null, " +
	 	_USERDATA + " text not null, " +
	 	_USERTYPE + " text not null, " +
	 	_LASTNOTIFY + " text, " + 
	 	_DATESEND + " text);"; 

	/**
	 * updateTo10 runs this string unchanged, so it is the shape pulse oximetry gets both in new
	 * files and in files upgraded from below 10. A later column added here needs its own ALTER
	 * TABLE step for files already past 10.
	 */
	private static final String DATABASE_CREATE_PULSOX = "create table " + TABLE_PULSOX + 
	 	"(" + 
	 	_ID + " integer primary key autoincrement, " +
	 	_PATIENT + " text not null, " +
	 	_DATEMIS + " text not null, " +	
	 	PULSOX_VALUE_FREQ + " text not null, " +
	 	PULSOX_VALUE_SAT + " text not null, " +
	 	PULSOX_VALUE_PI + " text not null, " +
	 	_INSTR + " text not null, " +
	 	_DATESENDREQ + " text not null, " +
	 	_USERDATA + " text not null, " +
	 	_USERTYPE + " text not null, " +
	 	_LASTNOTIFY + " text, " + 
	 	_DATESEND + " text);"; 
	
	/**
	 * updateTo13 runs this same string, so editing it also changes what files upgraded from 12 or
	 * earlier receive. A column added here later needs its own ALTER TABLE step for files already
	 * at 13 or above.
	 */
	private static final String DATABASE_CREATE_ABI = "create table " + TABLE_ABI + 
	 	"(" + 
	 	_ID + " integer primary key autoincrement, " +
	 	_PATIENT + " text not null, " +						 
	 	_DATEMIS + " text not null, " +
	 	ABI_VALUE_SIST_ARM + " text not null, " +
	 	ABI_VALUE_DIAST_ARM + " text not null, " +
	 	ABI_VALUE_FREQ_ARM + " text not null, " +
	 	ABI_VALUE_SIST_LEG + " text not null, " +
	 	ABI_VALUE_DIAST_LEG + " text not null, " +
	 	ABI_VALUE_FREQ_LEG + " text not null, " +
	 	ABI_VALUE_ABI + " text not null, " +
	 	ABI_VALUE_PP + " text not null, " +
	 	ABI_VALUE_MAP + " text not null, " +
	 	ABI_VALUE_VS + " text not null, " +
	 	ABI_VALUE_CO + " text not null, " +
	 	_INSTR + " text not null, " +
	 	_DATESENDREQ + " text not null, " +
	 	_USERDATA + " text not null, " +
	 	_USERTYPE + " text not null, " +
	 	_LASTNOTIFY + " text, " + 
	 	_DATESEND + " text);"; 
	
	/**
	 * A null factory means the platform's default cursor factory. The file is opened, and onCreate
	 * or onUpgrade invoked, only on the first getReadableDatabase or getWritableDatabase call.
	 */
	public _MonitorDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the file has no schema yet, after which the helper records version 15, so
		// none of the updateToN steps run for it. No statement refers to another table, so their
		// order here does not matter.
		db.execSQL(DATABASE_CREATE_SETTINGS);
		db.execSQL(DATABASE_CREATE_GLYC);
		db.execSQL(DATABASE_CREATE_PRESS);
		db.execSQL(DATABASE_CREATE_WEIGHT);
		db.execSQL(DATABASE_CREATE_THYR);
		db.execSQL(DATABASE_CREATE_ECG);
		db.execSQL(DATABASE_CREATE_TRACKING);
		db.execSQL(DATABASE_CREATE_PULSOX);
		db.execSQL(DATABASE_CREATE_ABI);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The ifs are not chained with else and go upward, so a file at version v runs every step
		// from v+1 through 15. Example: oldVersion 9 runs updateTo10 to updateTo15, six steps;
		// oldVersion 14 runs only updateTo15. Order matters because later steps alter tables
		// earlier ones create, for instance updateTo15 alters tracking, which updateTo8 created.
		if(oldVersion < 2)
			updateTo2(db);
		
		if(oldVersion < 3)
			updateTo3(db);
		
		if(oldVersion < 4)
			updateTo4(db);
		
		if(oldVersion < 5)
			updateTo5(db);
		
		if(oldVersion < 6)
			updateTo6(db);
		
		if(oldVersion < 7)
			updateTo7(db);
		
		if(oldVersion < 8)
			updateTo8(db);
		
		if(oldVersion < 9)
			updateTo9(db);
		
		if(oldVersion < 10)
			updateTo10(db);
		
		if(oldVersion < 11)
			updateTo11(db);
		
		if(oldVersion < 12)
			updateTo12(db);
		
		if(oldVersion < 13)
			updateTo13(db);
		
		if(oldVersion < 14)
			updateTo14(db);	
		
		if(oldVersion < 15)
			updateTo15(db);	
		
	}

	  /**
	   * Adds the last five tracking columns. SQLite accepts ADD COLUMN with NOT NULL only when a
	   * non-null default is given, hence DEFAULT '' here and in every other not-null addition;
	   * rows already present get the empty string.
	   */
	  private void updateTo15(SQLiteDatabase db){
		  db.execSQL("ALTER TABLE "+ TABLE_TRACK +" ADD COLUMN "+TRACK_VALUE_TYPE+" text not null DEFAULT '';");
		  db.execSQL("ALTER TABLE "+ TABLE_TRACK +" ADD COLUMN "+TRACK_VALUE_STDATE+" text not null DEFAULT '';");
		  db.execSQL("ALTER TABLE "+ TABLE_TRACK +" ADD COLUMN "+TRACK_VALUE_STTIME+" text not null DEFAULT '';");
		  db.execSQL("ALTER TABLE "+ TABLE_TRACK +" ADD COLUMN "+TRACK_VALUE_ENDATE+" text not null DEFAULT '';");
		  db.execSQL("ALTER TABLE "+ TABLE_TRACK +" ADD COLUMN "+TRACK_VALUE_ENTIME+" text not null DEFAULT '';");
	  }
	
	  /**
	   * Completes the settings columns started in updateTo10 and updateTo12. Activity level is an
	   * int column defaulting to 0, and the other two are text defaulting to '', matching their
	   * types in DATABASE_CREATE_SETTINGS.
	   */
	  private void updateTo14(SQLiteDatabase db){
		  db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + SETTINGS_USERDATA_WEIGHT + " text not null DEFAULT '';");
		  db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + SETTINGS_USERDATA_ACTIVITY_LEVEL + " int not null DEFAULT 0;");
		  db.execSQL("ALTER TABLE " + TABLE_SETTINGS + " ADD COLUMN " + SETTINGS_USERDATA_STEPS_TARGET + " text not null DEFAULT '';");
	  }
	
	  /**
	   * Creates ABI from the current create string, then adds its two settings columns. The
	   * settings table exists by now because updateTo10 created it, and a settings row already
	   * present gets '0' and '' for them.
	   */
	  private void updateTo13(SQLiteDatabase db){
		  db.execSQL(DATABASE_CREATE_ABI);
		  db.execSQL("ALTER TABLE "+ TABLE_SETTINGS +" ADD COLUMN "+SETTINGS_ABI_ACTIVE+" integer not null DEFAULT '0';");
		  db.execSQL("ALTER TABLE "+ TABLE_SETTINGS +" ADD COLUMN "+SETTINGS_INSTR_ABI+" text not null DEFAULT '';");
	  }
	
	  private void updateTo12(SQLiteDatabase db){
		  // Drops thyroid along with all its rows and recreates it from the current
		  // DATABASE_CREATE_THYR. The columns updateTo4, updateTo9 and updateTo10 gave it are
		  // replaced wholesale, and no thyroid reading survives this step.
		  db.execSQL("DROP TABLE "+ TABLE_THYR+";");
		  db.execSQL(DATABASE_CREATE_THYR);
		  // Weight rows already present get '' for bmi; nothing here computes it from the stored
		  // value.
		  db.execSQL("ALTER TABLE "+ TABLE_WEIGHT +" ADD COLUMN "+WEIGHT_BMI+" text not null DEFAULT '';");
		  db.execSQL("ALTER TABLE "+ TABLE_SETTINGS +" ADD COLUMN "+SETTINGS_INSTR_WEIGHT+" text not null DEFAULT '';");
		  db.execSQL("ALTER TABLE "+ TABLE_SETTINGS +" ADD COLUMN "+SETTINGS_USERDATA_HEIGHT+" text not null DEFAULT '';");
	  }
	
	  /**
	   * The settings row, if any, gets 0 for VOICE.
	   */
	  private void updateTo11(SQLiteDatabase db){
		  db.execSQL("ALTER TABLE "+ TABLE_SETTINGS +" ADD COLUMN "+SETTINGS_VOICE+" integer not null DEFAULT 0;");
	  }
	
	  /**
	   * Creates pulse oximetry in full, adds user_data, user_type and last_notify to the six older
	   * tables, then fills date_send_req and last_notify row by row. The ALTERs must come before
	   * the fill calls, since updateSendDateReqFields writes last_notify, which would not exist
	   * yet.
	   */
	  private void updateTo10(SQLiteDatabase db){
		  db.execSQL(DATABASE_CREATE_PULSOX);
		  // user_settings as at version 10: updateTo11 to updateTo14 add the other columns
		  db.execSQL("create table " + TABLE_SETTINGS + "(" + _ID + " integer primary key autoincrement, " + SETTINGS_USER_ID + " text not null, " +
				  SETTINGS_GLYC_ACTIVE + " integer not null, " + SETTINGS_PRESS_ACTIVE + " integer not null, " + SETTINGS_WEIGHT_ACTIVE + " integer not null, " +
				  SETTINGS_THYR_ACTIVE + " integer not null, " + SETTINGS_ECG_ACTIVE + " integer not null, " + SETTINGS_TRACK_ACTIVE + " integer not null, " +
				  SETTINGS_PULSOX_ACTIVE + " integer not null, " + SETTINGS_INSTR_GLYC + " text not null, " + SETTINGS_INSTR_GLYC_BG5CODE + " text not null, " +
				  SETTINGS_INSTR_GLYC_BG1CODE + " text not null, " + SETTINGS_INSTR_PRESS + " text not null, " + SETTINGS_INSTR_ECG + " text not null, " +
				  SETTINGS_INSTR_TRACK + " text not null, " + SETTINGS_INSTR_PULSOX + " text not null, " + SETTINGS_PATIENT_LIST + " text not null, " +
				  SETTINGS_LAST_NEW_READ + " text not null);");
		  db.execSQL("ALTER TABLE "+ TABLE_GLYC +" ADD COLUMN "+_USERDATA+" text not null DEFAULT '';");
		  // Rows already present get user_type '1' and user_data ''. last_notify is added
		  // nullable, so it needs no default.
		  db.execSQL("ALTER TABLE "+ TABLE_GLYC +" ADD COLUMN "+_USERTYPE+" text not null DEFAULT '1';");
		  db.execSQL("ALTER TABLE "+ TABLE_GLYC +" ADD COLUMN "+_LASTNOTIFY+" text;");
		  db.execSQL("ALTER TABLE "+ TABLE_PRESS +" ADD COLUMN "+_USERDATA+" text not null DEFAULT '';");
		  db.execSQL("ALTER TABLE "+ TABLE_PRESS +" ADD COLUMN "+_USERTYPE+" text not null DEFAULT '1';");
		  db.execSQL("ALTER TABLE "+ TABLE_PRESS +" ADD COLUMN "+_LASTNOTIFY+" text;");
		  db.execSQL("ALTER TABLE "+ TABLE_WEIGHT +" ADD COLUMN "+_USERDATA+" text not null DEFAULT '';");
		  db.execSQL("ALTER TABLE "+ TABLE_WEIGHT +" ADD COLUMN "+_USERTYPE+" text not null DEFAULT '1';");
		  db.execSQL("ALTER TABLE "+ TABLE_WEIGHT +" ADD COLUMN "+_LASTNOTIFY+" text;");
		  db.execSQL("ALTER TABLE "+ TABLE_THYR +" ADD COLUMN "+_USERDATA+" text not null DEFAULT '';");
		  db.execSQL("ALTER TABLE "+ TABLE_THYR +" ADD COLUMN "+_USERTYPE+" text not null DEFAULT '1';");
		  db.execSQL("ALTER TABLE "+ TABLE_THYR +" ADD COLUMN "+_LASTNOTIFY+" text;");
		  db.execSQL("ALTER TABLE "+ TABLE_ECG +" ADD COLUMN "+_USERDATA+" text not null DEFAULT '';");
		  db.execSQL("ALTER TABLE "+ TABLE_ECG +" ADD COLUMN "+_USERTYPE+" text not null DEFAULT '1';");
		  db.execSQL("ALTER TABLE "+ TABLE_ECG +" ADD COLUMN "+_LASTNOTIFY+" text;");
		  db.execSQL("ALTER TABLE "+ TABLE_TRACK +" ADD COLUMN "+_USERDATA+" text not null DEFAULT '';");
		  db.execSQL("ALTER TABLE "+ TABLE_TRACK +" ADD COLUMN "+_USERTYPE+" text not null DEFAULT '1';");
		  db.execSQL("ALTER TABLE "+ TABLE_TRACK +" ADD COLUMN "+_LASTNOTIFY+" text;");
		  
		  // Pulse oximetry was created at the start of this step and has no rows, so the call on
		  // it changes nothing. Tracking's date_send_req is not null from updateTo8, so its rows
		  // keep their value and only copy it into last_notify.
		  updateSendDateReqFields(db, TABLE_GLYC);
		  updateSendDateReqFields(db, TABLE_PRESS);
		  updateSendDateReqFields(db, TABLE_WEIGHT);
		  updateSendDateReqFields(db, TABLE_THYR);
		  updateSendDateReqFields(db, TABLE_ECG);
		  updateSendDateReqFields(db, TABLE_TRACK);
		  updateSendDateReqFields(db, TABLE_PULSOX);
	  }
	
	  /**
	   * For each row, takes the first non-null of date_send_req, date_send and date_mis, and
	   * writes it to both date_send_req and last_notify. Example: date_send_req null, date_send S,
	   * date_mis M gives S in both. With date_send also null, it gives M. A row already holding R
	   * keeps R and gets R as last_notify.
	   */
	  private void updateSendDateReqFields(SQLiteDatabase db, String tableName){
		  Cursor c = db.query(tableName, new String[] { _ID, _DATEMIS, _DATESEND, _DATESENDREQ }, null, null, null, null, null);
		  // On an empty result the cursor is already after the last row, so the loop body does not
		  // run.
		  c.moveToFirst();
		  while(c.isAfterLast() == false){
			  Long tmpID = c.getLong(c.getColumnIndex(_ID));
			  String tmpDateMis = c.getString(c.getColumnIndex(_DATEMIS));
			  String tmpDateSendReq;
			  if(c.isNull(c.getColumnIndex(_DATESENDREQ))){
				  if(c.isNull(c.getColumnIndex(_DATESEND)))
					  tmpDateSendReq = tmpDateMis;
				  else
					  tmpDateSendReq = c.getString(c.getColumnIndex(_DATESEND));
			  }
			  else
				  tmpDateSendReq = c.getString(c.getColumnIndex(_DATESENDREQ));
			  ContentValues updateValues = new ContentValues();
			  updateValues.put(_DATESENDREQ, tmpDateSendReq);
			  // Seeding last_notify with the same value leaves every row in these tables with a
			  // non-null last_notify after the upgrade.
			  updateValues.put(_LASTNOTIFY, tmpDateSendReq);
			  // The where clause is built from the long id just read, so only that row changes and
			  // no quoting is needed.
			  db.update(tableName, updateValues, _ID+" = "+tmpID, null);
			  c.moveToNext();
		  }
		  c.close();
	  }
	  
	  /**
	   * Adds patient and date_send_req to the five tables present before version 8, apart from
	   * tracking, which updateTo8 built with them. It also adds instr to glycemia, pressure and
	   * weight; ECG already has it from updateTo7, and thyroid never gets it. date_send_req is
	   * added nullable, so in upgraded files it stays nullable while new files declare it not
	   * null; updateTo10 fills it.
	   */
	  private void updateTo9(SQLiteDatabase db){
		  db.execSQL("ALTER TABLE "+ TABLE_GLYC +" ADD COLUMN "+_PATIENT+" text not null DEFAULT '';");
		  db.execSQL("ALTER TABLE "+ TABLE_GLYC +" ADD COLUMN "+_INSTR+" text not null DEFAULT '';");
		  db.execSQL("ALTER TABLE "+ TABLE_GLYC +" ADD COLUMN "+_DATESENDREQ+" text;");
		  db.execSQL("ALTER TABLE "+ TABLE_PRESS +" ADD COLUMN "+_PATIENT+" text not null DEFAULT '';");
		  db.execSQL("ALTER TABLE "+ TABLE_PRESS +" ADD COLUMN "+_INSTR+" text not null DEFAULT '';");
		  db.execSQL("ALTER TABLE "+ TABLE_PRESS +" ADD COLUMN "+_DATESENDREQ+" text;");
		  db.execSQL("ALTER TABLE "+ TABLE_WEIGHT +" ADD COLUMN "+_PATIENT+" text not null DEFAULT '';");
		  db.execSQL("ALTER TABLE "+ TABLE_WEIGHT +" ADD COLUMN "+_INSTR+" text not null DEFAULT '';");
		  db.execSQL("ALTER TABLE "+ TABLE_WEIGHT +" ADD COLUMN "+_DATESENDREQ+" text;");
		  db.execSQL("ALTER TABLE "+ TABLE_THYR +" ADD COLUMN "+_PATIENT+" text not null DEFAULT '';");
		  db.execSQL("ALTER TABLE "+ TABLE_THYR +" ADD COLUMN "+_DATESENDREQ+" text;");
		  db.execSQL("ALTER TABLE "+ TABLE_ECG +" ADD COLUMN "+_PATIENT+" text not null DEFAULT '';");
		  db.execSQL("ALTER TABLE "+ TABLE_ECG +" ADD COLUMN "+_DATESENDREQ+" text;");
	  }
	
	  /**
	   * The tracking table is created as it was at version 8: updateTo10 and updateTo15 add the
	   * other columns.
	   */
	  private void updateTo8(SQLiteDatabase db){
		  // date_send_req is not null with no default here, which CREATE TABLE allows because the
		  // new table starts empty, unlike the ALTER TABLE additions elsewhere.
		  db.execSQL("create table " + TABLE_TRACK + "(" + _ID + " integer primary key autoincrement, " + _PATIENT + " text not null, " +
				  _DATEMIS + " text not null, " + TRACK_VALUE_STEPS + " text not null, " + TRACK_VALUE_CAL + " text not null, " +
				  TRACK_VALUE_DIST + " text not null, " + TRACK_VALUE_SLTIM + " text not null, " + TRACK_VALUE_SLEFF + " text not null, " +
				  TRACK_VALUE_NA + " text not null, " + TRACK_VALUE_SDJ + " text not null, " + _INSTR + " text not null, " +
				  _DATESENDREQ + " text not null, " + _DATESEND + " text);");
	  }
	  
	  /**
	   * Adds instr to ECG with '' for rows already present, then overwrites it on every one of
	   * those rows with one fixed string through updateEcgInstrFields. All of those rows predate
	   * the column.
	   */
	  private void updateTo7(SQLiteDatabase db){
		  db.execSQL("ALTER TABLE "+ TABLE_ECG +" ADD COLUMN "+_INSTR+" text not null DEFAULT '';");
		  updateEcgInstrFields(db);
	  }
	
	  /**
	   * Walks every ECG row by _ID and writes the same literal into instr on each. A table with no
	   * rows is left untouched.
	   */
	  private void updateEcgInstrFields(SQLiteDatabase db){
		  Cursor c = db.query(TABLE_ECG, new String[] { _ID, _INSTR }, null, null, null, null, null);
		  c.moveToFirst();
		  while(c.isAfterLast() == false){
			  Long tmpID = c.getLong(c.getColumnIndex(_ID));
			  ContentValues updateValues = new ContentValues();
			  updateValues.put(_INSTR, "PC300");
			  db.update(TABLE_ECG, updateValues, _ID+" = "+tmpID, null);
			  c.moveToNext();
		  }
		  c.close();
	  }
	
	
	  /**
	   * The ECG table is created as it was at version 6: updateTo7, updateTo9 and updateTo10 add
	   * the other columns.
	   */
	  private void updateTo6(SQLiteDatabase db){
		  db.execSQL("create table " + TABLE_ECG + "(" + _ID + " integer primary key autoincrement, " + _DATEMIS + " text not null, " +
				  ECG_VALUE_FREQ + " text not null, " + ECG_PLOT_POINTS + " text not null, " + _DATESEND + " text);");
	  }
	  
	  /**
	   * Converts the date columns of the four tables present at version 4. ECG, tracking, pulse
	   * oximetry and ABI are created by later steps, so their rows never pass through this
	   * conversion.
	   */
	  private void updateTo5(SQLiteDatabase db){
		  updateDateTimeFields(db,TABLE_GLYC, _ID, _DATEMIS, _DATESEND);
		  updateDateTimeFields(db,TABLE_PRESS, _ID, _DATEMIS, _DATESEND);
		  updateDateTimeFields(db,TABLE_WEIGHT, _ID, _DATEMIS, _DATESEND);
		  updateDateTimeFields(db,TABLE_THYR, _ID, _DATEMIS, _DATESEND);
	  }
	
	  /**
	   * Generic over the table and column names passed in. For each row it passes date_mis through
	   * Utility.datetimeToIso, and date_send too when it is not null, then writes both back to
	   * that row by id.
	   */
	  private void updateDateTimeFields(SQLiteDatabase db, String tableName, String id, String dateMis, String dateSend){
		  Cursor c = db.query(tableName, 
			  		  new String[] { id, dateMis, dateSend }, 
			  		  null, null, null, null, null);
		  c.moveToFirst();
		  while(c.isAfterLast() == false){
			  Long tmpID = c.getLong(c.getColumnIndex(id));
			  String tmpDateMis = c.getString(c.getColumnIndex(dateMis));
			  String tmpDateSend;
			  // A null date_send is left as null and never handed to the converter; only non-null
			  // values are rewritten.
			  if(c.isNull(c.getColumnIndex(dateSend)))
				  tmpDateSend = null;
			  else
				  tmpDateSend = c.getString(c.getColumnIndex(dateSend));
			  ContentValues updateValues = new ContentValues();
			  updateValues.put(dateMis, Utility.datetimeToIso(tmpDateMis));
			  if(tmpDateSend!= null)
				  updateValues.put(dateSend, Utility.datetimeToIso(tmpDateSend));
			  db.update(tableName, updateValues, id+" = "+tmpID, null);
			  c.moveToNext();
		  }
		  c.close();
	  }
	
	  /**
	   * The thyroid table is created as it was at version 4: updateTo9 and updateTo10 add the other
	   * columns.
	   */
	  private void updateTo4(SQLiteDatabase db){
		// Thyroid starts with a nullable note and no patient, user or instr columns. updateTo12
		// later drops and recreates the table, so rows stored here do not survive an upgrade that
		// passes version 12.
		db.execSQL("create table " + TABLE_THYR + "(" + _ID + " integer primary key autoincrement, " + THYR_VALUE_FT4 + " text not null, " +
				THYR_MU_FT4 + " text not null, " + THYR_VALUE_ATPO + " text not null, " + THYR_MU_ATPO + " text not null, " + THYR_VALUE_TSH + " text not null, " +
				THYR_MU_TSH + " text not null, " + THYR_NOTE + " text, " + _DATEMIS + " text not null, " + _DATESEND + " text);");
	  }
	  
	  /**
	   * The pressure table is created as it was at version 3: updateTo9 and updateTo10 add the
	   * other columns.
	   */
	  private void updateTo3(SQLiteDatabase db){
		db.execSQL("create table " + TABLE_PRESS + "(" + _ID + " integer primary key autoincrement, " + _DATEMIS + " text not null, " +
				PRESS_VALUE_SIST + " text not null, " + PRESS_VALUE_DIAST + " text not null, " + PRESS_VALUE_FREQ + " text not null, " + _DATESEND + " text);");
	  }
	  
	  /**
	   * medicine and meal are nullable, so existing glycemia rows need no default. The weight
	   * table is created as it was at version 2: updateTo9, updateTo10 and updateTo12 add the other
	   * columns.
	   */
	  private void updateTo2(SQLiteDatabase db){
		 db.execSQL("ALTER TABLE "+ TABLE_GLYC +" ADD COLUMN "+GLYC_MED+" text;");
		 db.execSQL("ALTER TABLE "+ TABLE_GLYC +" ADD COLUMN "+GLYC_MEAL+" text;");
		 // Weight starts with only _id, date_mis, value and date_send. bmi, patient, instr and the
		 // user columns are all appended by later steps, so their order differs from
		 // DATABASE_CREATE_WEIGHT.
		 db.execSQL("create table " + TABLE_WEIGHT + "(" + _ID + " integer primary key autoincrement, " + _DATEMIS + " text not null, " +
				 WEIGHT_VALUE + " text not null, " + _DATESEND + " text);");
	  }
}
